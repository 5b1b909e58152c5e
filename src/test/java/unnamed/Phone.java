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
		tapToMenu();
	}

	/** The title waits for a key before its rings rise and the menu comes. */
	private static void tapToMenu() throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (TitleScreen.currentState < 5 && System.currentTimeMillis() < end)
			if (TitleScreen.currentState == 4) press(UP);
			else Thread.sleep(20);
		waitState(6, 20000);
		frames(2);
	}

	/**
	 * Runs the MIDlet in a process of its own, with its record stores in files under the folder
	 * given, so that a second run is a restart. Each word is a key to press at the menu (UP, DOWN,
	 * LEFT, RIGHT, FIRE), or "?text", which prints whether the screen shows that text. "--quit"
	 * makes the emulator close when the MIDlet ends; the process is then left to end by itself.
	 */
	public static Process run(java.io.File home, String[] words) throws Exception
	{
		java.util.List command = new java.util.ArrayList(java.util.Arrays.asList(new String[] { "java",
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "unnamed.Phone" }));
		command.addAll(java.util.Arrays.asList(words));
		ProcessBuilder b = new ProcessBuilder(command);
		b.redirectErrorStream(true);
		return b.start();
	}

	public static void main(String[] args) throws Exception
	{
		String[] words = args;
		boolean quit = words[0].equals("--quit");
		org.microemu.app.Headless.main(quit ? new String[] { "--rms", "file", "--quit", "--appclassloader", "system", "app.App" }
				: new String[] { "--rms", "file", "--appclassloader", "system", "app.App" });
		tapToMenu();
		for (int i = quit ? 1 : 0; i < words.length; i++)
		{
			if (words[i].startsWith("?"))
				System.out.println("shows " + words[i].substring(1) + ": " + shows(words[i].substring(1)));
			else
				press(Phone.class.getField(words[i]).getInt(null));
		}
		if (!quit) System.exit(0);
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

	/** Moves along the menu until it shows the label, then takes it. */
	public static void choose(String label) throws Exception
	{
		for (int i = 0; i < 7 && !shows(label); i++)
			press(RIGHT);
		assertShows(label);
		press(FIRE);
		frames(3);
	}

	public static void waitShows(String text, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!showsNow(text) && System.currentTimeMillis() < end)
			frames(1);
		assertShows(text);
	}

	public static void assertShows(String text) throws Exception
	{
		if (shows(text)) return;
		// the screen goes to target/ for a look
		int w = ((Canvas) GameCanvas.instance).getWidth(), h = ((Canvas) GameCanvas.instance).getHeight();
		java.awt.image.BufferedImage shot = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		shot.setRGB(0, 0, w, h, screen(), 0, w);
		javax.imageio.ImageIO.write(shot, "png", new java.io.File("target/not-shown.png"));
		throw new AssertionError("the screen does not show \"" + text + "\"");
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
	 * True when the screen shows this text, drawn with the game's font, anywhere. The picture is
	 * read while the game draws the next frame, so a few frames are looked at.
	 */
	public static boolean shows(String text) throws Exception
	{
		for (int i = 0; i < 4; i++)
		{
			if (showsNow(text)) return true;
			frames(1);
		}
		return false;
	}

	private static boolean showsNow(String text) throws Exception
	{
		int w = ((Canvas) GameCanvas.instance).getWidth(), h = ((Canvas) GameCanvas.instance).getHeight();
		int tw = App.font.stringWidth(text), lh = App.font.lineHeight, n = 0;
		Image line = Image.createImage(tw, lh);
		Graphics g = line.getGraphics();
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, tw, lh);
		App.font.drawString(g, text, 0, 0, 0);
		int[] want = new int[tw * lh], at = new int[tw * lh], px = screen();
		line.getRGB(want, 0, tw, 0, 0, tw, lh);
		// only the pixels of the letters count; the background may be anything
		for (int i = 0; i < want.length; i++)
			if ((want[i] & 0xFFFFFF) != 0xFF00FF) { at[n] = (i / tw) * w + i % tw; want[n++] = want[i] | 0xFF000000; }
		for (int p = 0; p <= w * (h - lh); p++)
		{
			int i = 0;
			while (i < n && (px[p + at[i]] | 0xFF000000) == want[i]) i++;
			if (i == n && p % w + tw <= w) return true;
		}
		return false;
	}

	public static GameMain game() throws Exception
	{
		return (GameMain) get(GameCanvas.instance, "screen");
	}

	public static Object field(String name) throws Exception
	{
		return get(game(), name);
	}

	public static int number(String name) throws Exception
	{
		return ((Number) field(name)).intValue();
	}

	/** Presses a key with no action when the idle player hops about, so that he stands still. */
	public static void standStill() throws Exception
	{
		if (number("flowState") == 10) press(42);
	}

	/**
	 * One step of a fight with the nearest enemy that is not of the given type: to its depth, to
	 * its side, then a strike; walks right while no wave is on. False when no such enemy is near.
	 */
	public static boolean fight(int sparedType) throws Exception
	{
		if (Boolean.FALSE.equals(field("spawning")))
		{
			hold(RIGHT, 200);
			return true;
		}
		SpriteInstance[] sprites = ((SpriteManager) field("sprites")).sprites;
		byte[] states = (byte[]) field("enemyStates"), types = (byte[]) field("enemyTypes");
		SpriteInstance player = sprites[0], enemy = null;
		for (int slot = 0; slot < 3; slot++)
			if (sprites[2 + slot * 2].active != 0 && states[slot] > 0 && states[slot] != 4 && types[slot] != sparedType)
				enemy = sprites[2 + slot * 2];
		if (enemy == null) return false;
		if (Math.abs(enemy.baseOffset - player.baseOffset) > 3)
			hold(enemy.baseOffset < player.baseOffset ? UP : DOWN, 60);
		else if (Math.abs(enemy.posX - player.posX) > 34 || (enemy.posX < player.posX) != (number("facing") == 0))
			hold(enemy.posX < player.posX ? LEFT : RIGHT, 60);
		else
			press(FIRE);
		return true;
	}

	/** Waits until a level other than the given map is shown and the player stands in it. */
	public static void waitLevel(MapView previous) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && (!(get(GameCanvas.instance, "screen") instanceof GameMain)
				|| GameMain.mapView == previous || field("enemyTypes") == null || GameCanvas.instance.suspended))
			Thread.sleep(50);
		frames(3);
		while (System.currentTimeMillis() < end && !((Boolean) field("bonusStage")).booleanValue() && number("flowState") != 0)
			Thread.sleep(50);
		if (System.currentTimeMillis() >= end) throw new AssertionError("no level after " + previous);
	}

	/**
	 * Starts the MIDlet with a game saved at the start of the given level, as a level start
	 * saves it, and continues it from the menu.
	 */
	public static void continueSaved(int stage, int round, int fuel, int score, int lives) throws Exception
	{
		start();
		// written before the menu looks for it
		byte[] save = new byte[23];
		save[0] = (byte) stage;
		save[1] = (byte) round;
		GameCanvas.writeInt(fuel, save, 2);
		GameCanvas.writeInt(score, save, 6);
		save[10] = (byte) lives;
		save[11 + 3] = 1;
		RecordStore store = RecordStore.openRecordStore("neng_save", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();
		toMenu();
		assertShows("Continue");
		press(FIRE);
		waitLevel(null);
	}

	/** Starts a new game from the menu and waits for level 1-1. */
	public static void newGame() throws Exception
	{
		toMenu();
		choose("New game");
		waitLevel(null);
	}

	/** The number keys 2 8 2 8 4 6 4 6, then the given key. */
	public static void cheat(int last) throws Exception
	{
		int[] keys = { 50, 56, 50, 56, 52, 54, 52, 54, last };
		for (int i = 0; i < keys.length; i++)
			press(keys[i]);
	}

	public static void hold(int keyCode, long ms) throws Exception
	{
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(ms);
		GameCanvas.instance.keyReleased(keyCode);
		frames(1);
	}

	public static void waitFor(String field, Object value, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!value.equals(field(field)) && System.currentTimeMillis() < end)
			Thread.sleep(30);
		if (!value.equals(field(field))) throw new AssertionError(field + " is " + field(field) + ", waited for " + value);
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
