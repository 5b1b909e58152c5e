/*
 * Checks menu movement, the saved sound option, the help and credits pages, how the font draws
 * characters above 255, the default hi-score table, and what hiding, pausing and resuming the
 * display do to the frame loop. Each test drives key events and frame steps through Phone, then
 * reads the screen with assertShows and the state through TitleScreen.currentState, GameCanvas
 * fields and record stores. The tests run in name order on one MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.App;

/**
 * The title screen's jobs, on one running MIDlet; each test starts and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest
{
	@Test
	public void aHeldKeyMovesTheMenuOnceAndTheLabelsWrap() throws Exception
	{
		Phone.toMenu();
		Phone.assertShows("New game");
		// The key is held for eight frames and then released, yet the label moves only one step,
		// from New game to Exit.
		GameCanvas.instance.keyPressed(Phone.LEFT);
		Phone.frames(8);
		GameCanvas.instance.keyReleased(Phone.LEFT);
		Phone.frames(2);
		Phone.assertShows("Exit");
		Phone.press(Phone.RIGHT);
		Phone.assertShows("New game");
	}

	@Test
	public void soundTurnsOffAndOnAndIsSaved() throws Exception
	{
		Phone.toMenu();
		Phone.choose("Sound on");
		Phone.assertShows("Sound off");
		// The first byte of the sound record holds 0 when sound is off and 1 when it is on.
		assertEquals(0, Phone.records("neng_sound_opt")[0][0]);
		Phone.press(Phone.FIRE);
		Phone.assertShows("Sound on");
		assertEquals(1, Phone.records("neng_sound_opt")[0][0]);
	}

	@Test
	public void helpTurnsItsPagesThenReturnsAndCreditsShow() throws Exception
	{
		Phone.toMenu();
		Phone.choose("Help");
		// currentState is 8 while the help pages show and returns to 6, the main menu, after the
		// last page.
		assertEquals(8, TitleScreen.currentState);
		Phone.assertShows("HOW TO PLAY");
		Phone.assertShows("1/3");
		Phone.press(Phone.FIRE);
		Phone.assertShows("2/3");
		assertFalse(Phone.shows("HOW TO PLAY"));
		// Help has three pages, so FIRE is pressed until the state leaves 8.
		while (TitleScreen.currentState == 8)
			Phone.press(Phone.FIRE);
		assertEquals(6, TitleScreen.currentState);
		Phone.assertShows("Help");

		Phone.choose("Credits");
		Phone.assertShows("CREDITS");
		Phone.press(Phone.FIRE);
		// Two frames let the menu redraw before its label is checked.
		Phone.frames(2);
		Phone.assertShows("Credits");

		// A wide text file may hold characters above 255; each draws as the glyph of its low
		// byte, which is the glyph that measures it.
		assertTrue(java.util.Arrays.equals(drawn("A"), drawn("\u0141")));
	}

	private static int[] drawn(String text)
	{
		int w = App.font.stringWidth(text), h = App.font.lineHeight;
		Image line = Image.createImage(w, h);
		App.font.drawString(line.getGraphics(), text, 0, 0, 0);
		int[] px = new int[w * h];
		line.getRGB(px, 0, w, 0, 0, w, h);
		return px;
	}

	@Test
	public void hiScoreShowsTheDefaultTableItSavesThenNewIsSelected() throws Exception
	{
		Phone.toMenu();
		Phone.choose("Hi-score");
		Phone.assertShows("NNG * * * * 10000");
		Phone.assertShows("NNG * * * * 1000");
		byte[][] table = Phone.records("neng_highscore");
		assertEquals(10, table.length);
		// Each record holds a 3-byte name followed by an int read from offset 3, and record 9 is
		// the last and lowest row.
		assertEquals("NNG", new String(table[9], 0, 3));
		assertEquals(1000, GameCanvas.readInt(table[9], 3));
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		Phone.assertShows("New game");
	}

	@Test
	public void hidingTheCanvasStopsTheFramesAndShowingItGoesOn() throws Exception
	{
		Phone.toMenu();
		TitleScreen title = Phone.title();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing a Form hides the canvas, and the angle field staying the same over five frames
		// shows that the title stopped updating.
		display.setCurrent(new Form("Call"));
		Phone.frames(3);
		assertTrue(GameCanvas.instance.suspended);
		Object angle = Phone.get(title, "angle");
		Phone.frames(5);
		assertEquals(angle, Phone.get(title, "angle"));

		display.setCurrent(GameCanvas.instance);
		Phone.frames(5);
		assertFalse(GameCanvas.instance.suspended);
		assertFalse(angle.equals(Phone.get(title, "angle")));

		// The emulator's pause and resume keep the running canvas and screen.
		GameCanvas canvas = GameCanvas.instance;
		// Calls pauseApp and startApp directly, then checks that the same canvas and TitleScreen
		// instances are still in use.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(canvas, GameCanvas.instance);
		assertSame(title, Phone.title());
		Phone.press(Phone.RIGHT);
		Phone.assertShows("Hi-score");
		// Moves the highlight back from Hi-score to New game, so the next test begins there.
		Phone.press(Phone.LEFT);
	}
}
