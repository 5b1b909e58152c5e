package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest
{
	/** Lets the first enemy knock the last life out. */
	private static void loseTheLastLife(int score) throws Exception
	{
		Phone.hold(Phone.RIGHT, 3000);
		GameMain.lives = 1;
		GameMain.score = score;
		GameMain.fuel = 1;
		long end = System.currentTimeMillis() + 40000;
		// a key with no action keeps the player from hopping about while idle
		while (!((Boolean) Phone.field("gameOver")).booleanValue() && System.currentTimeMillis() < end)
			Phone.press(42);
		Phone.frames(2);
		Phone.assertShows("GAME OVER");
	}

	@Test(timeout = 180000)
	public void gameOverLeadsToTheNameEntryWhichSavesTheScoreOrToTheTable() throws Exception
	{
		Phone.newGame();
		loseTheLastLife(5000);
		Phone.waitState(11, 5000);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.assertShows("C - -");
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitState(10, 2000);
		Phone.frames(2);
		Phone.assertShows("CCC * * * * 5000");
		byte[][] table = Phone.records("neng_highscore");
		assertEquals("CCC", new String(table[6], 0, 3));
		assertEquals(5000, GameCanvas.readInt(table[6], 3));
		assertEquals(4000, GameCanvas.readInt(table[7], 3));

		// a score that ranks nowhere goes straight to the table
		Phone.press(Phone.FIRE);
		Phone.waitState(6, 3000);
		Phone.choose("New game");
		Phone.waitLevel(null);
		loseTheLastLife(0);
		Phone.waitState(10, 5000);
		Phone.frames(2);
		Phone.assertShows("CCC * * * * 5000");
	}
}
