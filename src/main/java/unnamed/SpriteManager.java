/*
 * Keeps a fixed pool of sprite slots and animates and draws them. allocSlot, spawn and place fill
 * slots. update, called once per tick, moves each animating sprite by its velocity and steps
 * through its frame list. draw paints the pool either in slot order or sorted by depth. Only
 * animating slots are drawn as frames; character slots and some negative dieCode values are handed
 * to the static renderer, which must be set before draw reaches them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
	public static GameMain renderer;

	public SpriteManager(int numSprites)
	{
		int i;

		capacity = numSprites;
		sprites = new SpriteInstance[numSprites];

		for (i = 0; i < numSprites; i++)
		{
			sprites[i] = new SpriteInstance();
			sprites[i].active = 0;
		}
	}

	/**
	 * With slot -1 the first free slot is taken, and the method returns -1 when none is free. Any
	 * other slot number is overwritten whatever it holds. A frame of -1 makes the slot static.
	 */
	private int allocSlot(FrameSet sprSet, int slot, int frame, int x, int y, int flip, int sizeFilter)
	{
		int i;

		// find a free slot
		if (slot == -1)
		{
			for (i = 0; i < capacity; i++)
			{
				if (sprites[i].active == 0) break;
			}
			if (i >= capacity) return -1;

			slot = i;
		}

		// initialise the slot
		if (slot != -1)
		{
			if (frame == -1)
			{
				sprites[slot].active = SpriteInstance.STATE_STATIC;
				sprites[slot].frameIndex = -1;
			}
			else
			{
				sprites[slot].active = SpriteInstance.STATE_FRAME;
				sprites[slot].frameIndex = (short)sprSet.mapFrame(frame);
			}
			sprites[slot].frameSet = sprSet;
			sprites[slot].animData = null;
			sprites[slot].posX = x;
			sprites[slot].posY = y;
			sprites[slot].velY = 0;
			sprites[slot].velX = 0;
			sprites[slot].flipFlags = (byte) flip;
		}

		return slot;
	}

	/**
	 * Puts sp itself into the slot, replacing the instance that was there. It is marked as a
	 * character, which draw passes to renderer.drawGlyph.
	 */
	public final void place(SpriteInstance sp, int slot, byte sprite)
	{
		sp.kind = sprite;
		sprites[slot] = sp;
		sprites[slot].active = SpriteInstance.STATE_CHAR;
	}
	
	/**
	 * Returns the slot used, or -1 when the pool is full; in that case no animation starts.
	 */
	public final short spawn(FrameTable sprSet, int slot, int sequence, int x, int y, int flags, int sizeFilter, int speed)
	{
		int n = allocSlot(sprSet.remapper, slot, 0, x, y, 0, sizeFilter);

		if (n != -1)
			startAnim(n, sprSet, sequence, flags, sizeFilter, speed);

		return (short) n;
	}

	public final void clear()
	{
		int i;

		for (i = 0; i < capacity; i++)
			sprites[i].active = SpriteInstance.STATE_AVAIL;
	}

	public final void scrollSlot(int slot, int x, int y)
	{
		sprites[slot].velX = x;
		sprites[slot].velY = y;
	}

	// flags: bits 0-1 mirror the frames, 0x10 stops and 0x20 holds at the end of the sequence
	public final void startAnim(int slot, FrameTable sprSet, int sequence, int flags, int sizeFilter, int speed)
	{
		sprites[slot].active = SpriteInstance.STATE_FRAME;
		sprites[slot].frameSet = sprSet.remapper;
		sprites[slot].animData = sprSet.frames[sprSet.indexOf(sequence)];
		sprites[slot].animFlags = (byte) flags;
		sprites[slot].speedScale = (byte) speed;
		sprites[slot].frameNo = 0;
		applyFrame(sprites[slot]);
	}

	/**
	 * Each frame takes four shorts in boxes: frame index, x offset, y offset, and a word whose
	 * high byte holds flip flags and whose low byte holds the duration in ticks. The mirror bits
	 * of animFlags negate the offsets and toggle the flip bits. The duration is multiplied by
	 * speedScale, so 3 ticks at speed 2 last 6.
	 */
	private static void applyFrame(SpriteInstance sp)
	{
		int i = sp.frameNo<<2;

		sp.frameIndex = sp.animData.boxes[i+0];
		sp.flipFlags = (byte) ((sp.animData.boxes[i+3]>>8 & 255) ^ (sp.animFlags & 3));
		sp.dx = (byte) sp.animData.boxes[i+1];
		sp.dy = (byte) sp.animData.boxes[i+2];
		if ((sp.animFlags & 1) != 0) sp.dx = (byte)-sp.dx;
		if ((sp.animFlags & 2) != 0) sp.dy = (byte)-sp.dy;

		sp.animState = (byte) ((sp.animData.boxes[i+3] & 255)*sp.speedScale);
	}

	public final void update()
	{
		int i;

		for (i = capacity-1; i >= 0; i--)
		{
			if (sprites[i].active == SpriteInstance.STATE_FRAME)
			{
				SpriteInstance sp = sprites[i];
				
				sp.posX += sp.velX;
				sp.posY += sp.velY;

				if (sp.animData != null)
				{
					if (sp.animState > 0) sp.animState--;
					if (sp.animState == 0)
					{
						// With 12 shorts in boxes there are 3 frames, so frameNo 3 ends the
						// sequence. A flags value other than -1 loops back to that frame;
						// otherwise the high nibble of animFlags decides what happens. Hold sets
						// animState to -1, which is never decremented, so the last frame stays on
						// screen. Stop makes the slot static, which draw skips.
						if ((++sp.frameNo) >= sp.animData.boxes.length/4)
						{
							if (sp.animData.flags != -1)
							{
								sp.frameNo = sp.animData.flags;
								applyFrame(sp);
							}
							else
							{
								/* Wrap */

								switch(sp.animFlags & 0xF0)
								{
									/* stop on end */
									case 0x10: sp.active = SpriteInstance.STATE_STATIC; break;

									/* hold on end */
									case 0x20: sp.frameNo--; sp.animState = (byte)-1; break;

									/* inactive */
									default: sp.active = SpriteInstance.STATE_AVAIL; break;
								}
							}
						}
						else
						{
							applyFrame(sp);
						}
					}
				}
			}
		}
	}

	public final void drawRange(Graphics g, int first, int last)
	{
		SpriteInstance sp;

		int i = first;
		// Draws animating slots from first up to, but not including, last, regardless of layer.
		while (i < capacity && i < last)
		{
			if ((sp = sprites[i]).active == SpriteInstance.STATE_FRAME)
			{
				sp.frameSet.drawFrame(g, sp.frameIndex, sp.dx+sp.posX, sp.dy+sortY+sp.posY+sp.baseOffset, sp.flipFlags);
			}
			i++;
		}
	}

	public final void drawSlot(Graphics g, int i)
	{
		SpriteInstance sp;
		
		if ((sp = sprites[i]).active == SpriteInstance.STATE_FRAME)
		{
			sp.frameSet.drawFrame(g, sp.frameIndex, sp.dx+sp.posX, sp.dy+sortY+sp.posY+sp.baseOffset, sp.flipFlags);
		}
	}

	public final void draw(Graphics g, boolean transform)
	{
		int i;
		SpriteInstance sp;

		if (sortMap == null) sortMap = new int[capacity];

		// Ties fall back to slot index, so every rank is distinct and sortMap becomes a full
		// permutation. For example, a sprite with baseOffset 5 is drawn before one with 10.
		if (transform)
		{
			// Rank sort by baseOffset, then zOrder, then slot: each sprite's position is the number
			// of sprites ordered before it, free slots included.
			for (i = 0; i < capacity; i++)
			{
				sortRef = 0;
				for (int k = 0; k < capacity; k++)
				{
					if (sprites[i].baseOffset > sprites[k].baseOffset) sortRef++;
					if ((sprites[i].baseOffset == sprites[k].baseOffset && sprites[i].zOrder > sprites[k].zOrder)) sortRef++;
					if (sprites[i].baseOffset == sprites[k].baseOffset && sprites[i].zOrder == sprites[k].zOrder && i > k) sortRef++;
				}

				sortMap[sortRef] = i;
			}
		}

		g.setColor(0);
		for (i = 0; i < capacity; i++)
		{
			sp = transform ? sprites[sortMap[i]] : sprites[i];
			if (sp.active == SpriteInstance.STATE_FRAME && sp.layer == 0)
			{
				sp.frameSet.drawFrame(g, sp.frameIndex, sp.dx+sp.posX, sp.dy+sortY+sp.posY+sp.baseOffset, sp.flipFlags);
			}

			sp = transform ? sprites[sortMap[i]] : sprites[i];
			if (sp.active == SpriteInstance.STATE_CHAR)
			{
				renderer.drawGlyph(g, sp.kind, sp.dx+sp.posX, sp.dy+sortY+sp.posY+sp.baseOffset);
				
			}

			// These dieCode checks run for every slot in draw order, whatever its state.
			if (sp.dieCode == -1) renderer.drawSpecial(g);
			if (sp.dieCode == -2) renderer.drawSpecialSprite(g, sp);
			if (sp.dieCode == -3) renderer.drawSpecialSprite(g, sp);
			if (sp.dieCode == -5) renderer.drawSpecialSprite(g, sp);
		}
	}

	/**
	 * sortY is added to every drawn y position. sortMap is created on the first draw and reused
	 * after that.
	 */
	public int sortY, sortRef, sortMap[], capacity;
	public SpriteInstance[] sprites;
}
