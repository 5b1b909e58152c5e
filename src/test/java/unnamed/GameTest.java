package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest
{
	@Test(timeout = 120000)
	public void newGameShowsTheCardThenLevelOneOneScrollsToItsFirstWave() throws Exception
	{
		Phone.toMenu();
		Phone.choose("New game");
		Phone.frames(2);
		Phone.assertShows("Loading...");
		Phone.assertShows("Stage 1-1. The beach:");
		Phone.waitLevel(null);
		assertEquals(1, GameMain.stage);
		assertEquals(1, GameMain.round);
		Phone.assertShows("5");
		assertEquals(12, GameMain.levelMusic.column);

		// walking right past mid screen scrolls the map until the first wave's column
		Phone.hold(Phone.RIGHT, 3000);
		assertEquals(16, GameMain.levelMusic.column);
		assertEquals(Boolean.TRUE, Phone.field("spawning"));
		Phone.frames(20);
		SpriteInstance enemy = ((SpriteManager) Phone.field("sprites")).sprites[2];
		assertEquals(SpriteInstance.STATE_FRAME, enemy.active);
	}
}
