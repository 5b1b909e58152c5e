/*
 * Holds one sprite slot's state, which SpriteManager reads and writes: lifecycle state, position,
 * velocity, current frame, draw offsets, animation counters and ordering keys.
 */
package unnamed;

public final class SpriteInstance
{
	public static final byte STATE_AVAIL = 0, STATE_STATIC = 1, STATE_FRAME = 2, STATE_CHAR = 3;
	public byte active, layer;
	public FrameSet frameSet;
	public int posX, posY, baseOffset;
	public byte zOrder;
	public int jumpState, jumpValue;
	public byte dieCode, ownerIndex, kind;
	public int velX, velY;
	public short frameIndex;
	public byte flipFlags;
	public Frame animData;
	public byte frameNo, dx, dy, animState, animFlags, speedScale;
};
