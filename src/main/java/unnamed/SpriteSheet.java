/*
 * Groups a sheet image, a mask image, a frame table, a source rectangle, offsets, flags and a
 * loaded mark.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public Image image, maskImage;
	public short frameCount;
	public short[][] frameTable;
	public short srcX, srcY, width, height;
	public short offsetX, offsetY;
	public byte flags;
	public boolean loaded;
}
