/*
 * Plays one game on level 1-1 through a chain of fighting checks: combo damage and kill scoring,
 * jumping, fuel loss and a lost life, the special, leaving to the menu and resuming, breaking a
 * crate into an item, and the lives key sequence. The tests run in name order, so the first starts
 * the game and each later one inherits the position, lives and score left by the one before. The
 * helpers poll flowState so that inputs arrive only while the player is free.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fighting jobs on level 1-1 of one running game; the tests run in order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest
{
	private static int[] health() throws Exception
	{
		return (int[]) Phone.field("enemyHealth");
	}

	/** The slot of an enemy standing within reach of the player, turning the player to it. */
	private static int enemyInReach(long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		SpriteManager sprites = (SpriteManager) Phone.field("sprites");
		byte[] states = (byte[]) Phone.field("enemyStates");
		while (System.currentTimeMillis() < end)
		{
			SpriteInstance player = sprites.sprites[0];
			for (int slot = 0; slot < 3; slot++)
			{
				// Enemy slot n is sprite 2 + 2n, so slots 0 to 2 are sprites 2, 4 and 6; the
				// player is sprite 0.
				SpriteInstance enemy = sprites.sprites[2 + slot * 2];
				int dx = enemy.posX - player.posX, dz = enemy.baseOffset - player.baseOffset;
				// An enemy is within reach when it is at most 34 apart on x and 3 apart in depth,
				// its state is neither 0 nor 4, and the player is free (flowState 0).
				if (enemy.active != 0 && states[slot] > 0 && states[slot] != 4 && Math.abs(dx) <= 34 && Math.abs(dz) <= 3
						&& Phone.number("flowState") == 0)
				{
					// A turn key is pressed only when the player faces away; facing 0 counts as
					// facing left, so dx = -20 with facing 0 needs no press.
					if ((dx < 0) != (Phone.number("facing") == 0))
						Phone.press(dx < 0 ? Phone.LEFT : Phone.RIGHT);
					return slot;
				}
			}
			// Between polls, an idle hop is stopped so that the player keeps his place.
			Phone.standStill();
			Thread.sleep(20);
		}
		throw new AssertionError("no enemy came within reach");
	}

	/**
	 * Polls until flowState is 0 and gives up after 3 s without failing, so the caller's next key
	 * is not swallowed by a running action.
	 */
	private static void waitFree() throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		while (Phone.number("flowState") != 0 && System.currentTimeMillis() < end)
		{
			Phone.standStill();
			Thread.sleep(10);
		}
	}

	@Test(timeout = 120000)
	public void aFireStrikesInACombo10And10And30ThenTheLauncher50AndAKillScoresByType() throws Exception
	{
		Phone.newGame();
		// on the way the invulnerability site is taken, so the combo is not cut
		Phone.hold(Phone.RIGHT, 3000);
		assertEquals(Boolean.TRUE, Phone.field("spawning"));
		assertTrue(Phone.number("invulnTimer") > 0);

		// These are the health drops of the four strikes, and they sum to 100, which is why a Hans
		// ends 100 below his starting health.
		int[] want = { 10, 10, 30, 50 };
		for (int attempt = 0; attempt < 5; attempt++)
		{
			int slot = enemyInReach(20000), before = health()[slot], fuel = GameMain.fuel, score = GameMain.score;
			byte type = ((byte[]) Phone.field("enemyTypes"))[slot];
			int i = 0;
			// The loop stops early when the fuel changes, which means the player was hit and the
			// combo broke.
			for (; i < 4 && GameMain.fuel == fuel; i++)
			{
				int h = health()[slot];
				waitFree();
				// FIRE is held for one frame and then released, so that each strike is a separate
				// press.
				GameCanvas.instance.keyPressed(Phone.FIRE);
				Phone.frames(1);
				GameCanvas.instance.keyReleased(Phone.FIRE);
				Phone.frames(2);
				// The fourth strike, the launcher, keeps flowState at 1 while it runs, so its
				// damage is read only after it ends.
				while (i == 3 && Phone.number("flowState") == 1)
					Thread.sleep(10);
				if (GameMain.fuel != fuel) break;
				assertEquals("strike " + i, want[i], h - health()[slot]);
			}
			if (i < 4) continue; // the player was hit in between: the combo starts again
			// 100 health: the launcher finishes this Hans and any other in reach, each worth 100
			// whatever slot he is in
			assertEquals(2, type);
			assertEquals(before - 100, health()[slot]);
			int kills = 0;
			// Kills are counted over all three slots because the launcher can finish other enemies
			// in reach; two beaten slots, for example, mean score + 200.
			for (int other = 0; other < 3; other++)
				if (((byte[]) Phone.field("enemyStates"))[other] == 4) kills++;
			assertEquals(score + 100 * kills, GameMain.score);
			Phone.assertShows("Hans");
			return;
		}
		fail("the combo was always interrupted");
	}

	@Test(timeout = 60000)
	public void bTheJumpButtonJumpsAndLands() throws Exception
	{
		waitFree();
		SpriteManager sprites = (SpriteManager) Phone.field("sprites");
		// Key 48 is the 0 key. The test expects flowState 3 at once, a negative posY on sprite 1
		// after three frames, and posY 0 once the player is free again.
		Phone.press(48);
		assertEquals(3, Phone.number("flowState"));
		Phone.frames(3);
		assertTrue(sprites.sprites[1].posY < 0);
		waitFree();
		assertEquals(0, sprites.sprites[1].posY);
	}

	@Test(timeout = 60000)
	public void cEnemyHitsCostFuelAndAnEmptyBarCostsALife() throws Exception
	{
		int lives = GameMain.lives;
		// The invulnerability from the first test is waited out, because otherwise no hit would
		// register.
		while (Phone.number("invulnTimer") > 0)
			Thread.sleep(20);
		// on to the next wave, once this one is beaten
		while (Phone.field("spawning").equals(Boolean.TRUE))
			if (!Phone.fight(0)) Phone.press(42);
		while (Phone.field("spawning").equals(Boolean.FALSE))
			Phone.hold(Phone.RIGHT, 300);
		// Fuel is set to 8192, the value it is refilled to after a lost life, so any hit shows as
		// a drop.
		GameMain.fuel = 8192;
		long end = System.currentTimeMillis() + 30000;
		// a key with no action keeps the player from hopping about while idle
		while (GameMain.fuel == 8192 && System.currentTimeMillis() < end)
			Phone.press(42);
		assertTrue(GameMain.fuel < 8192);
		assertEquals(lives, GameMain.lives);

		// With fuel 1 the next hit empties the bar, which costs a life, refills the fuel to 8192
		// and sets flowState 8.
		GameMain.fuel = 1;
		while (GameMain.lives == lives && System.currentTimeMillis() < end + 30000)
			Phone.press(42);
		assertEquals(lives - 1, GameMain.lives);
		assertEquals(8192, GameMain.fuel);
		assertEquals(8, Phone.number("flowState"));
		Phone.frames(4);
		Phone.assertShows("" + (lives - 1));
	}

	@Test(timeout = 60000)
	public void dAFullGaugeMakesFireStartTheSpecial() throws Exception
	{
		waitFree();
		// powerGauge is private, so reflection fills it to 8192.
		java.lang.reflect.Field gauge = GameMain.class.getDeclaredField("powerGauge");
		gauge.setAccessible(true);
		gauge.setInt(Phone.game(), 8192);
		Phone.press(Phone.FIRE);
		assertEquals(Boolean.TRUE, Phone.field("poweredUp"));
		// After twenty frames the special is still on; it must then end within 8 s and leave the
		// gauge at 0.
		Phone.frames(20);
		assertEquals(Boolean.TRUE, Phone.field("poweredUp"));
		Phone.waitFor("poweredUp", Boolean.FALSE, 8000);
		assertEquals(0, Phone.number("powerGauge"));
	}

	@Test(timeout = 60000)
	public void eCancelReturnsToTheMenuOnContinueWhichResumesTheLevel() throws Exception
	{
		MapView map = GameMain.mapView;
		int column = map.column, score = GameMain.score;
		Phone.press(Phone.CANCEL);
		// Title state 6 is the menu. Finding the same MapView object at the same column afterwards
		// shows that the level was resumed rather than reloaded.
		Phone.waitState(6, 5000);
		Phone.frames(2);
		Phone.assertShows("Continue");
		Phone.press(Phone.FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (!(Phone.get(GameCanvas.instance, "screen") instanceof GameMain) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Phone.frames(3);
		assertSame(map, GameMain.mapView);
		assertEquals(column, map.column);
		assertEquals(score, GameMain.score);
		assertFalse(GameMain.loading);
	}

	@Test(timeout = 120000)
	public void fTheLauncherBreaksACrateIntoAnItemThatIsTaken() throws Exception
	{
		// the crate stands at column 30, past the second wave
		SpriteInstance crate = null;
		long end = System.currentTimeMillis() + 90000;
		while (crate == null && System.currentTimeMillis() < end)
		{
			if (!Phone.fight(0)) Phone.press(42);
			SpriteInstance[] pickups = (SpriteInstance[]) Phone.field("pickups");
			// The six pickup slots are scanned for an active crate (kind 1) with posX under 170.
			for (int i = 0; pickups != null && i < 6; i++)
				if (pickups[i] != null && pickups[i].active != 0 && pickups[i].kind == 1 && pickups[i].posX < 170) crate = pickups[i];
		}
		assertNotNull(crate);
		SpriteInstance player = ((SpriteManager) Phone.field("sprites")).sprites[0];
		// The player first lines up in depth to within 3, then comes within 30 on x, before
		// striking.
		while (Math.abs(crate.baseOffset - player.baseOffset) > 3)
			Phone.hold(crate.baseOffset < player.baseOffset ? Phone.UP : Phone.DOWN, 60);
		while (Math.abs(crate.posX - player.posX) > 30)
			Phone.hold(crate.posX < player.posX ? Phone.LEFT : Phone.RIGHT, 60);
		// Four presses run the combo through to the launcher, which breaks the crate.
		for (int i = 0; i < 4; i++)
		{
			waitFree();
			Phone.press(Phone.FIRE);
		}
		Phone.frames(15);
		// the crate's place now holds an item: 1000 points, a life or a quarter of the fuel
		assertTrue(crate.kind >= 3 && crate.kind <= 5);
		int kind = crate.kind, score = GameMain.score, lives = GameMain.lives;
		// Fuel 4000 leaves room for the fuel item: 4000 + 2048 = 6048, a quarter of 8192 added.
		GameMain.fuel = 4000;
		while (crate.active != 0 && System.currentTimeMillis() < end)
		{
			// While walking into the item to take it, the depth window tightens to 2.
			if (Math.abs(crate.baseOffset - player.baseOffset) > 2)
				Phone.hold(crate.baseOffset < player.baseOffset ? Phone.UP : Phone.DOWN, 60);
			else
				Phone.hold(crate.posX < player.posX ? Phone.LEFT : Phone.RIGHT, 60);
		}
		assertEquals(kind == 3 ? score + 1000 : score, GameMain.score);
		assertEquals(kind == 4 ? lives + 1 : lives, GameMain.lives);
		assertEquals(kind == 5 ? 6048 : 4000, GameMain.fuel);
	}

	@Test(timeout = 60000)
	public void gTheKeySequenceThenFireSetsTheLivesToFive() throws Exception
	{
		// Lives are set to 2 first, so that the change to 5 shows the sequence took effect.
		GameMain.lives = 2;
		Phone.cheat(Phone.FIRE);
		assertEquals(5, GameMain.lives);
	}
}
