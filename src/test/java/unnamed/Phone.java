package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.App;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, once per test JVM, and works it as a user
 * does: keys go to the canvas, and the tests read what the screen and the record stores hold.
 */
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CANCEL = -7;

	public static void start() throws Exception
	{
		if (GameCanvas.instance == null)
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.App" });
	}

	/** Starts the MIDlet and waits for the main menu. */
	public static void toMenu() throws Exception
	{
		start();
		waitState(6, 20000);
		frames(2);
	}

	public static void frames(int n) throws InterruptedException
	{
		Thread.sleep(n * GameCanvas.frameTime + 20);
	}

	/** A key pressed for a few frames, then released. */
	public static void press(int keyCode) throws Exception
	{
		GameCanvas.instance.keyPressed(keyCode);
		frames(3);
		GameCanvas.instance.keyReleased(keyCode);
		frames(2);
	}

	public static void waitState(int state, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (TitleScreen.currentState != state && System.currentTimeMillis() < end)
			Thread.sleep(20);
		if (TitleScreen.currentState != state)
			throw new AssertionError("title state " + TitleScreen.currentState + ", waited for " + state);
	}

	public static Object get(Object target, String name) throws Exception
	{
		Field f = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target instanceof Class ? null : target);
	}

	public static TitleScreen title() throws Exception
	{
		return (TitleScreen) get(GameCanvas.instance, "screen");
	}

	/** The picture on the phone's screen. */
	public static int[] screen() throws Exception
	{
		Image im = (Image) get(GameCanvas.instance, "frameImage");
		int[] px = new int[im.getWidth() * im.getHeight()];
		im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
		return px;
	}

	/**
	 * True when the screen shows text drawn with the game's font in a line of the given
	 * background colour, centred across the screen.
	 */
	public static boolean shows(String text, int background) throws Exception
	{
		int w = ((Canvas) GameCanvas.instance).getWidth(), lh = App.font.lineHeight, tw = App.font.stringWidth(text);
		Image line = Image.createImage(w, lh);
		Graphics g = line.getGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, lh);
		App.font.drawString(g, text, w - tw >> 1, 0, 0);
		int[] want = new int[tw * lh], px = screen();
		line.getRGB(want, 0, tw, w - tw >> 1, 0, tw, lh);
		for (int y = 0; y + lh <= px.length / w; y++)
		{
			boolean same = true;
			for (int i = 0; i < want.length && same; i++)
				same = (px[(y + i / tw) * w + (w - tw >> 1) + i % tw] | 0xFF000000) == (want[i] | 0xFF000000);
			if (same) return true;
		}
		return false;
	}

	public static byte[][] records(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[][] r = new byte[store.getNumRecords()][];
		for (int i = 0; i < r.length; i++)
			r[i] = store.getRecord(i + 1);
		store.closeRecordStore();
		return r;
	}
}
