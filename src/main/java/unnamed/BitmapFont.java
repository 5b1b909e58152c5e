/*
 * Loads a font from a resource that holds one glyph image and a table of glyph boxes, then draws
 * and measures strings with it. glyphIndex maps the low byte of a character to that glyph's offset
 * in glyphData. Each glyph takes six bytes there: sheet x, sheet y, width, height, vertical offset
 * and advance. Five marker characters draw nothing themselves; instead, each overlays its own
 * glyph onto the next character drawn.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public BitmapFont(String path)
	{
		DataInputStream ss;
		int len, i;

		try
		{
			ss = new DataInputStream(this.getClass().getResourceAsStream(path));
			
			ss.readByte();

			len = ss.readInt();
			byte[] temp = new byte[len];

			GameCanvas.readFully(ss, temp, 0, len);

			image = Image.createImage(temp, 0, len);

			// The count byte stores one less than the number of glyphs. Each glyph record is a
			// character code followed by its six data bytes.
			len = (ss.readByte() & 0xFF)+1;

			glyphData = new byte[len*6];
			// Characters without a record keep offset 0, so they draw the first glyph read.
			glyphIndex = new short[256];
			lineHeight = 0;

			for (i = 0; i < len; i++)
			{
				int c = i*6;

				glyphIndex[ss.readByte() & 0xFF] = (short) c;

				glyphData[c+0] = ss.readByte();
				glyphData[c+1] = ss.readByte();
				glyphData[c+2] = ss.readByte(); // width

				// height
				if ((glyphData[c+3] = ss.readByte()) > lineHeight)
					lineHeight = glyphData[c+3];

				glyphData[c+4] = ss.readByte();
				glyphData[c+5] = ss.readByte(); // advance width
			}

			ss.close();

			blankIndex = glyphIndex[CMD_BLANK];
			redIndex = glyphIndex[CMD_RED];
			greenIndex = glyphIndex[CMD_GREEN];
			blueIndex = glyphIndex[CMD_BLUE];
			yellowIndex = glyphIndex[CMD_YELLOW];
		}
		catch (Exception e) { return; }
	}

	private static final int CMD_RED = '\u00a8', CMD_GREEN = '`', CMD_BLUE = '^', CMD_YELLOW = '~', CMD_BLANK = '\u00b4';
   /**
    * The low nibble of anchor shifts x left by that many half string widths, and the high nibble
    * shifts y by that many half line heights. For a 40-pixel string, 0x01 centres it and 0x02
    * right-aligns it. The caller's clip is saved and reset before each glyph, so clipRect limits
    * drawing to that glyph's box.
    */
   public final void drawString(Graphics g, String str, int x, int y, int anchor)
   {
		int color = 0;
		int sx, sy, cx, cy, cw, ch;
		int i, c, len;

		if ((anchor & 0x0F) != 0) x -= (stringWidth(str)>>1)*(anchor & 0x0F);
		if ((anchor & 0xF0) != 0) y -= (lineHeight>>1)*((anchor>>4) & 0x0F);

		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();

		for (i = 0, len = str.length(); len != 0; len--, i++)
		{
			switch(c = str.charAt(i))
			{
				case CMD_RED   : color = redIndex   ; break;
				case CMD_GREEN : color = greenIndex ; break;
				case CMD_BLUE  : color = blueIndex  ; break;
				case CMD_YELLOW: color = yellowIndex; break;
				case CMD_BLANK : color =  blankIndex; break;

				default        :
				
					c = glyphIndex[c & 0xFF];

					g.setClip(cx, cy, cw, ch);
					g.clipRect(x, y+glyphData[c+4], glyphData[c+2], glyphData[c+3]);
					g.drawImage(image,
								x-(glyphData[c+0] & 0xFF), y+glyphData[c+4]-(glyphData[c+1] & 0xFF),
								0);

					// draw overpainting character
					if (color != 0)
					{
						// The overlay glyph is right-aligned to the base glyph's advance and
						// placed at its own vertical offset. Resetting color to 0 afterwards means
						// each marker affects one character only.
						sx = x+glyphData[c+5]-glyphData[color+5];
						sy = y+glyphData[color+4];

						g.setClip(cx, cy, cw, ch);
						g.clipRect(sx, sy, glyphData[color+2], glyphData[color+3]);
						g.drawImage(image,
										sx-(glyphData[color+0] & 0xFF),
										sy-(glyphData[color+1] & 0xFF),
										0);

						color = 0;
					}
					
					x += glyphData[c+5];

					break;
			}
		}

		g.setClip(cx, cy, cw, ch);
	}
	
	public final void drawChar(Graphics g, char c, int x, int y, int anchor)
	{
		int cx, cy, cw, ch, gi;

		if ((anchor & 0x0F) != 0) x -= (charAdvance(c)>>1)*(anchor & 0x0F);
		if ((anchor & 0xF0) != 0) y -= (lineHeight>>1)*((anchor>>4) & 0x0F);

		gi = glyphIndex[c & 0xFF];

		cx = g.getClipX();
		cy = g.getClipY();
		cw = g.getClipWidth();
		ch = g.getClipHeight();

		g.clipRect(x, y+glyphData[gi+4], glyphData[gi+2], glyphData[gi+3]);
		g.drawImage(image,
						   x-(glyphData[gi+0] & 0xFF),
						   y+glyphData[gi+4]-(glyphData[gi+1] & 0xFF),
						   0);

		g.setClip(cx, cy, cw, ch);
	}

	public final int charWidth(char c)
	{
		return glyphData[glyphIndex[c & 0xFF]+2];
	}
		
	public final int charAdvance(char c)
	{
		return glyphData[glyphIndex[c & 0xFF]+5];
	}
	
	/**
	 * Marker characters add no width. The last character adds its visible width instead of its
	 * advance, so trailing spacing is not counted.
	 */
	public final int stringWidth(String str)
	{
		int x = 0;
		int i, c, len;

		for (i = 0, len = str.length(); len != 0; len--, i++)
		{
			if ((c = glyphIndex[str.charAt(i)&0xFF]) != blankIndex && c != redIndex && c != greenIndex
					&& c != blueIndex && c != yellowIndex)
				x += (len > 1) ? glyphData[c+5] : glyphData[c+2];
		}

		return x;
	}
	
	public Image image;
	public byte[] glyphData;
	public short[] glyphIndex;
	public int blankIndex, redIndex, greenIndex, blueIndex, yellowIndex;
	public int lineHeight;
};
