/*
 * Continues a saved game on level 1-3 and fights through to its boss, checking the column where he
 * appears, that two helpers join him, that beating him scores at least 1000, and that the level
 * end follows. Each loop step is one Phone.fight round, or a press of a key with no action when no
 * target is near, and all loops share one deadline.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest
{
	@Test(timeout = 300000)
	public void theBossOfOneThreeComesAtColumn65WithHelpersAndIsBeaten() throws Exception
	{
		// level 1-3, continued with lives to spare
		Phone.continueSaved(1, 3, 8192, 0, 30);

		long end = System.currentTimeMillis() + 270000;
		byte[] types = (byte[]) Phone.field("enemyTypes"), states = (byte[]) Phone.field("enemyStates");
		while (!Boolean.TRUE.equals(Phone.field("bossEngaged")) && System.currentTimeMillis() < end)
			if (!Phone.fight(0)) Phone.press(42);
		assertEquals(65, GameMain.mapView.column);
		assertEquals(10, types[0]);

		// he brings two helpers (type 6); beaten, he is worth 1000
		boolean helpers = false;
		int score = GameMain.score;
		while (states[0] != 4 && System.currentTimeMillis() < end)
		{
			helpers |= types[1] == 6 && types[2] == 6;
			// Sparing type 6 points the strikes away from the helpers, so the loop runs until the
			// boss in slot 0 reaches state 4.
			if (!Phone.fight(6)) Phone.press(42);
		}
		assertTrue(helpers);
		assertEquals(4, states[0]);
		assertTrue(GameMain.score >= score + 1000);
		while (!Boolean.TRUE.equals(Phone.field("endReached")) && System.currentTimeMillis() < end)
			if (!Phone.fight(0)) Phone.press(42);
		assertEquals(Boolean.TRUE, Phone.field("endReached"));
	}
}
