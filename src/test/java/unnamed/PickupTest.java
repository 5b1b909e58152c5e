/*
 * Drives a new game through the Phone helper: walks the player onto a weapon site until pickupType
 * is 1, turns him toward an enemy that is in line with him, and presses FIRE until the weapon
 * leaves his hand. It then waits for bomb slot 1 to land, checks the hits left and the score gain,
 * and steers the player back over the weapon until he holds it again. Every wait shares the one
 * 40-second deadline held in end.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PickupTest
{
	@Test(timeout = 120000)
	public void aWeaponSiteGivesTheWeaponFireThrowsItAtAnEnemyAndItIsPickedUpAgain() throws Exception
	{
		Phone.newGame();
		// the weapon site lies at column 8 of the bottom street row
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.hold(Phone.RIGHT, 2500);
		// pickupType 1 means the weapon is held, and it drops to 0 once it has been thrown.
		assertEquals(1, Phone.number("pickupType"));

		SpriteManager sprites = (SpriteManager) Phone.field("sprites");
		byte[] bombs = (byte[]) Phone.field("bombState");
		int[] health = (int[]) Phone.field("enemyHealth");
		long end = System.currentTimeMillis() + 40000;
		int target = -1;
		while (target == -1 && System.currentTimeMillis() < end)
		{
			SpriteInstance player = sprites.sprites[0];
			for (int slot = 0; slot < 3; slot++)
			{
				// Enemy slots 0 to 2 map to sprites 2, 4 and 6, so slot 1 is sprites[4], while
				// health is indexed by slot.
				SpriteInstance enemy = sprites.sprites[2 + slot * 2];
				// A baseOffset gap under 4 counts as the same row, a posX gap over 24 leaves room
				// for the throw, and flowState must be 0.
				if (enemy.active != 0 && health[slot] > 0 && Math.abs(enemy.baseOffset - player.baseOffset) < 4
						&& Math.abs(enemy.posX - player.posX) > 24 && Phone.number("flowState") == 0)
				{
					target = slot;
					// The scan goes on after a match, so a later slot can replace target and press
					// again.
					Phone.press(enemy.posX < player.posX ? Phone.LEFT : Phone.RIGHT);
				}
			}
			// Stops the player after each pass so that no direction key stays held between checks.
			Phone.standStill();
			Thread.sleep(10);
		}
		assertTrue("no enemy in line", target != -1);
		// Taken before the throw so the gain from the hit can be measured.
		int score = GameMain.score;
		while (Phone.number("pickupType") != 0 && System.currentTimeMillis() < end)
			Phone.press(Phone.FIRE);
		assertEquals(0, Phone.number("pickupType"));
		while (bombs[1] != 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("the thrown weapon hit and landed", 2, bombs[1]);
		// it struck the first enemy on its way, a Hans, whom its 150 finished; it has 4 hits left
		assertEquals(4, ((byte[]) Phone.field("bombHits"))[1]);
		assertEquals(score + 100, GameMain.score);

		// walking over it takes it again
		SpriteInstance bomb = ((SpriteInstance[]) Phone.field("bulletSprites"))[1];
		while (Phone.number("pickupType") == 0 && System.currentTimeMillis() < end)
		{
			SpriteInstance player = sprites.sprites[0];
			// Closes a baseOffset gap above 3 first with 60 ms UP or DOWN holds, then lines up
			// posX.
			if (Math.abs(bomb.baseOffset - player.baseOffset) > 3)
				Phone.hold(bomb.baseOffset < player.baseOffset ? Phone.UP : Phone.DOWN, 60);
			else
				Phone.hold(bomb.posX < player.posX ? Phone.LEFT : Phone.RIGHT, 60);
		}
		assertEquals(1, Phone.number("pickupType"));
		// Taking the weapon again resets bomb slot 1 from 2 to 0.
		assertEquals(0, bombs[1]);
	}
}
