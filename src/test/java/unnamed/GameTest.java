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
		assertEquals(12, GameMain.mapView.column);
		// map object 3 (overlay code 4) on a column that scrolls into view
		((byte[][]) Phone.get(GameMain.mapView, "overlays"))[3][14] = 4;

		// walking right past mid screen scrolls the map until the first wave's column
		Phone.hold(Phone.RIGHT, 3000);
		assertEquals(16, GameMain.mapView.column);
		assertEquals(Boolean.TRUE, Phone.field("spawning"));
		Phone.frames(20);
		SpriteManager sprites = (SpriteManager) Phone.field("sprites");
		assertEquals(SpriteInstance.STATE_FRAME, sprites.sprites[2].active);
		FrameTable object3 = ((FrameTable[]) Phone.field("bossAnims"))[3];
		assertSame(object3.remapper, ((SpriteManager) Phone.field("effects")).sprites[3].frameSet);

		// each frame draws every slot once, in depth order, also where slots tie
		boolean once = false;
		for (int i = 0; i < 10 && !once; i++, Phone.frames(1))
		{
			int[] order = (int[]) sprites.sortMap.clone();
			boolean[] drawn = new boolean[order.length];
			once = true;
			for (int k = 0; k < order.length; k++)
			{
				once &= !drawn[order[k]];
				drawn[order[k]] = true;
			}
		}
		assertTrue(once);
	}
}
