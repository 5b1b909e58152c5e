package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game, then every level from 1-1 to 3-4: each loads and draws, the walking levels are ended
 * by the key sequence and the car stages drive to their end, through the ending to the name entry.
 */
public class LevelsTest
{
	@Test(timeout = 600000)
	public void everyLevelLoadsDrawsAndEndsThenTheEndingComes() throws Exception
	{
		Phone.newGame();
		for (int level = 0; level < 12; level++)
		{
			int stage = GameMain.stage, round = GameMain.round;
			assertEquals(1 + level / 4, stage);
			assertEquals(1 + level % 4, round);
			// the HUD shows the lives and the score; on the bonus car stages the time covers the score
			boolean car = ((Boolean) Phone.field("carMode")).booleanValue() || ((Boolean) Phone.field("bonusStage")).booleanValue();
			Phone.assertShows("" + GameMain.lives);
			if (round != 4) Phone.assertShows("" + GameMain.score);
			// each level start is saved
			byte[] save = Phone.records("neng_save")[0];
			assertEquals(stage, save[0]);
			assertEquals(round, save[1]);

			assertEquals(round == 4 || stage == 2 && round == 3 || stage == 3 && round == 2, car);
			if (!car) Phone.cheat(48);
			Phone.waitFor("creditsDone", Boolean.TRUE, 90000);
			Phone.assertShows("STAGE CLEAR");
			Phone.assertShows("Total bonus");

			MapView map = GameMain.mapView;
			int score = GameMain.score;
			Phone.press(Phone.FIRE);
			if (level < 11)
			{
				Phone.waitLevel(map);
				assertTrue(GameMain.score > score);
			}
		}
		// each clear after the first unlocked the next car extra
		assertEquals(1, GameMain.unlockFlags[11 - 1]);

		// The ending: 10000 points, the final text with the score, then the name entry.
		long end = System.currentTimeMillis() + 20000;
		while (!((Boolean) Phone.field("endingShown")).booleanValue() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		int score = GameMain.score;
		// the text scrolls up from the bottom of the screen
		Phone.waitShows("CONGRATULATIONS!", 10000);
		Phone.waitShows("" + score, 10000);
		Phone.waitState(11, 120000);
	}
}
