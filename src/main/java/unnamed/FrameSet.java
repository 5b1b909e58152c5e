package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A set of sprite frames cut from one image.
 *
 * Sprite set file (.s), big-endian:
 *   int    PNG length n, then n bytes of PNG (the sheet all frames are cut from)
 *   short  frame count
 *   per frame: short id, short x, short y, short width, short height (the frame's rectangle in
 *              the sheet), short offsetX, short offsetY (where the frame's top-left corner sits
 *              from the point it is drawn at, unmirrored)
 *
 * Palette file (.pal): 3 bytes (red, green, blue) per palette entry, for the entries that it
 * replaces. The sheet must then be an indexed PNG whose PLTE chunk follows IHDR (byte 33).
 */
public final class FrameSet
{
	public SpriteSheet[] frames;
	private short[] ids;

	public final FrameSet load(String path) throws IOException
	{
		return loadWithPalette(path, null, -1, -1);
	}

	/**
	 * Loads the set with palette entries first..last of its sheet taken from the palette file;
	 * a first of -1 replaces every entry.
	 */
	public final FrameSet loadWithPalette(String path, String palettePath, int first, int last) throws IOException
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		byte[] png = new byte[in.readInt()];
		Image image;
		int i;

		in.readFully(png);
		if (palettePath != null)
		{
			int length = GameCanvas.readInt(png, 33);
			if (first == -1) { first = 0; last = length / 3 - 1; }

			InputStream pal = getClass().getResourceAsStream(palettePath);
			GameCanvas.readFully(pal, png, 41 + first * 3, (last - first + 1) * 3);
			pal.close();
			GameCanvas.writeInt(crc(png, 37, 4 + length), png, 41 + length);
		}
		image = Image.createImage(png, 0, png.length);

		frames = new SpriteSheet[in.readShort()];
		ids = new short[frames.length];
		for (i = 0; i < frames.length; i++)
		{
			SpriteSheet f = frames[i] = new SpriteSheet();
			f.image = image;
			ids[i] = in.readShort();
			f.srcX = in.readShort();
			f.srcY = in.readShort();
			f.width = in.readShort();
			f.height = in.readShort();
			f.offsetX = in.readShort();
			f.offsetY = in.readShort();
		}
		in.close();
		return this;
	}

	private static int crc(byte[] data, int offset, int length)
	{
		int c = 0xFFFFFFFF, k;

		while (length-- > 0)
		{
			c ^= data[offset++] & 0xFF;
			for (k = 0; k < 8; k++)
				c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
		}
		return ~c;
	}

	/**
	 * The index of the frame with this id, or -1.
	 */
	public final int mapFrame(int id)
	{
		int i;

		for (i = frames.length - 1; i >= 0 && ids[i] != id; i--);
		return i;
	}

	/**
	 * Bit 1 of flip mirrors the frame left-right around x, bit 2 up-down around y.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int flip)
	{
		SpriteSheet f = frames[frame];
		int transform = Sprite.TRANS_NONE;

		x = ((flip & 1) != 0) ? x - f.offsetX - f.width : x + f.offsetX;
		y = ((flip & 2) != 0) ? y - f.offsetY - f.height : y + f.offsetY;
		switch (flip & 3)
		{
			case 1: transform = Sprite.TRANS_MIRROR; break;
			case 2: transform = Sprite.TRANS_MIRROR_ROT180; break;
			case 3: transform = Sprite.TRANS_ROT180; break;
		}
		g.drawRegion(f.image, f.srcX, f.srcY, f.width, f.height, transform, x, y, 0);
	}

	public final void release()
	{
		frames = null;
	}
}
