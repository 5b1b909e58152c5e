package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that every screen draws on and reads keys from. A thread calls the
 * shown screen's update and paint once a frame and then waits out the rest of frameTime. Screens
 * draw into an image that is kept from frame to frame, so they redraw only what changes.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;

	/**
	 * The time one frame stands for, in ms.
	 */
	public static long frameTime;

	/**
	 * Keys pressed and not yet taken, one bit per key index (see keyIndex). A caller sets it to 0
	 * to take the press; a released key clears its bit once a frame has seen it.
	 */
	public int keyStates;
	private int released;

	/**
	 * Time since the last key press, in ms.
	 */
	public int idleTime;

	/**
	 * Set while the canvas is hidden; frames are not updated then.
	 */
	public boolean suspended;

	private boolean running = true;
	private MIDlet midlet;
	private Screen screen;
	private Image frameImage;

	public static void init(MIDlet midlet)
	{
		instance = new GameCanvas();
		instance.midlet = midlet;
		instance.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(instance);
		new Thread(instance).start();
	}

	/**
	 * Leaves the shown screen and shows s, also when s is the screen already shown.
	 */
	public final void setScreen(Screen s)
	{
		if (screen != null) screen.unload();
		screen = s;
		s.initMenu();
		s.isActive();
	}

	/**
	 * false ends the frame loop and the MIDlet.
	 */
	public final void setRunning(boolean run)
	{
		running = run;
		if (!run) midlet.notifyDestroyed();
	}

	public void run()
	{
		long start, wait;
		int up;

		while (running)
		{
			start = System.currentTimeMillis();
			if (!suspended && screen != null)
			{
				if (frameImage == null || frameImage.getWidth() != getWidth() || frameImage.getHeight() != getHeight())
					frameImage = Image.createImage(getWidth(), getHeight());

				up = released;
				released = 0;
				screen.update();
				screen.paint(frameImage.getGraphics());
				keyStates &= ~up;
				repaint();
				serviceRepaints();
			}
			idleTime += frameTime;

			wait = frameTime - (System.currentTimeMillis() - start);
			try { Thread.sleep(wait > 0 ? wait : 1); } catch (InterruptedException e) { }
		}
	}

	protected void paint(Graphics g)
	{
		if (frameImage != null) g.drawImage(frameImage, 0, 0, 0);
	}

	protected void hideNotify()
	{
		if (screen != null) screen.setRunning(false);
	}

	protected void showNotify()
	{
		if (screen != null) screen.setRunning(true);
	}

/*
   Keys: 0-3 up, down, left, right and 4 fire (the game actions); 8-11 the number keys 2, 8, 4,
   6 and 12 the 5; 13 the 0 key (second button), 14 the right soft key (cancel).
*/

	private int keyIndex(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM2: return 8;
			case KEY_NUM8: return 9;
			case KEY_NUM4: return 10;
			case KEY_NUM6: return 11;
			case KEY_NUM5: return 12;
			case KEY_NUM0: return 13;
			case -7: return 14;
		}
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP: return 0;
				case DOWN: return 1;
				case LEFT: return 2;
				case RIGHT: return 3;
				case FIRE: return 4;
			}
		}
		catch (IllegalArgumentException e) { }
		return -1;
	}

	protected void keyPressed(int keyCode)
	{
		int i = keyIndex(keyCode);

		idleTime = 0;
		if (i == -1) return;
		keyStates |= 1 << i;
		released &= ~(1 << i);
	}

	protected void keyReleased(int keyCode)
	{
		int i = keyIndex(keyCode);

		if (i != -1) released |= 1 << i;
	}

	public final boolean isKeyDown(int i)
	{
		return (keyStates & (1 << i)) != 0;
	}

/*
   Sound: a player that cannot be made is null, and a player that fails to play is left silent.
*/

	public final Object loadSound(String path, String type)
	{
		try
		{
			Player p = Manager.createPlayer(getClass().getResourceAsStream(path), type);
			p.realize();
			return p;
		}
		catch (Throwable e) { return null; }
	}

	public final void playSound(Object player, int loops)
	{
		if (player == null) return;
		try
		{
			((Player) player).setLoopCount(loops);
			((Player) player).start();
		}
		catch (Throwable e) { }
	}

	public final void stopSound(Object player)
	{
		if (player == null) return;
		try { ((Player) player).stop(); } catch (Throwable e) { }
	}

/*
   Records
*/

	/**
	 * All records of the store, or null when it cannot be read (no such store).
	 */
	public static byte[][] loadRecords(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[][] records = new byte[store.getNumRecords()][];

			for (int i = 0; i < records.length; i++)
				records[i] = store.getRecord(i + 1);
			store.closeRecordStore();
			return records;
		}
		catch (Exception e) { return null; }
	}

	/**
	 * Replaces the store's records with these.
	 */
	public static void saveRecords(String name, byte[][] records)
	{
		try { RecordStore.deleteRecordStore(name); } catch (Exception e) { }
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);

			for (int i = 0; i < records.length; i++)
				store.addRecord(records[i], 0, records[i].length);
			store.closeRecordStore();
		}
		catch (Exception e) { }
	}

	/**
	 * Writes value as a big-endian 4-byte int at offset.
	 */
	public static void writeInt(int value, byte[] bytes, int offset)
	{
		for (int i = 3; i >= 0; i--, value >>= 8)
			bytes[offset + i] = (byte) value;
	}

	public static int readInt(byte[] bytes, int offset)
	{
		int value = 0;

		for (int i = 0; i < 4; i++)
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		return value;
	}

	public static void readFully(InputStream stream, byte[] bytes, int offset, int length) throws IOException
	{
		int n;

		while (length > 0)
		{
			if ((n = stream.read(bytes, offset, length)) < 0) throw new IOException();
			offset += n;
			length -= n;
		}
	}
}
