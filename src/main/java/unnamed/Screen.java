package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas shows: TitleScreen or GameMain.
 */
public abstract class Screen
{
	/**
	 * Sets the screen up when it is shown.
	 */
	public abstract void initMenu();

	/**
	 * Then starts its state; returns true.
	 */
	public abstract boolean isActive();

	/**
	 * Called on leaving the screen.
	 */
	public abstract void unload();

	/**
	 * The canvas was shown (true) or hidden (false).
	 */
	public abstract void setRunning(boolean shown);

	/**
	 * One frame's logic.
	 */
	public abstract void update();

	public abstract void paint(Graphics g);
}
