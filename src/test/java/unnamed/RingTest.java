package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class RingTest
{
	@Test(timeout = 180000)
	public void aThrownRingHoldsThePlayerUntilFourKeyPresses() throws Exception
	{
		// level 1-2, whose second wave brings a ring thrower
		Phone.continueSaved(1, 2, 8192, 0, 5);

		long end = System.currentTimeMillis() + 120000;
		byte[] types = (byte[]) Phone.field("enemyTypes");
		while (!(GameMain.mapView.column == 28 && (types[0] == 10 || types[1] == 10 || types[2] == 10)) && System.currentTimeMillis() < end)
			if (!Phone.fight(10)) Phone.press(42);
		// the ring comes down about 100 px from where it is thrown
		SpriteInstance player = ((SpriteManager) Phone.field("sprites")).sprites[0];
		while (Math.abs(player.posX - 128) > 3)
			Phone.hold(player.posX < 128 ? Phone.RIGHT : Phone.LEFT, 60);
		GameMain.fuel = 8192;
		while (Phone.number("flowState") != 7 && System.currentTimeMillis() < end)
			Phone.press(42);
		assertEquals(7, Phone.number("flowState"));
		SpriteInstance body = ((SpriteManager) Phone.field("sprites")).sprites[1];
		assertEquals(-1, body.dieCode);
		// the presses start just after the 2000 ms window has restarted, so that all four fall in it
		while (!(Phone.number("ringPresses") == 0 && Phone.number("ringTimer") >= 2000 - GameCanvas.frameTime) && System.currentTimeMillis() < end)
			Thread.sleep(5);
		// presses count while he stands ringed (an enemy's hit may come between them)
		int presses = 0;
		while (body.dieCode == -1 && System.currentTimeMillis() < end)
		{
			if (Phone.number("flowState") == 7)
			{
				Phone.press(52);
				presses++;
			}
			Thread.sleep(10);
		}
		assertEquals(4, presses);
		assertTrue(Phone.number("flowState") != 7);
	}
}
