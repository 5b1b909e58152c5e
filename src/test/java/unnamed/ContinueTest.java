package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest
{
	@Test(timeout = 120000)
	public void aGameSavedOnStageTwoIsContinuedAfterARestart() throws Exception
	{
		Phone.continueSaved(2, 1, 4096, 12345, 3);
		assertEquals(2, GameMain.stage);
		assertEquals(1, GameMain.round);
		assertEquals(12345, GameMain.score);
		assertEquals(3, GameMain.lives);
		assertEquals(4096, GameMain.fuel);
		assertEquals(1, GameMain.unlockFlags[3]);
		Phone.assertShows("12345");

		// Standing before the first wave, the pizza runner charges across at the player's depth;
		// his touch empties the fuel, which costs a life.
		long end = System.currentTimeMillis() + 30000;
		while (!Boolean.TRUE.equals(Phone.field("runnerActive")) && System.currentTimeMillis() < end)
			Phone.press(42);
		assertEquals(18, ((byte[]) Phone.field("enemyTypes"))[0]);
		while (GameMain.lives == 3 && System.currentTimeMillis() < end)
			Phone.press(42);
		assertEquals(2, GameMain.lives);
	}
}
