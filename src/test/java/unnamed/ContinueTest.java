package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
	@Test(timeout = 120000)
	public void aGameSavedOnStageTwoIsContinuedAfterARestart() throws Exception
	{
		Phone.start();
		// the save as a level start on 2-1 writes it, before the menu looks for it
		byte[] save = new byte[23];
		save[0] = 2;
		save[1] = 1;
		GameCanvas.writeScore(4096, save, 2);
		GameCanvas.writeScore(12345, save, 6);
		save[10] = 3;
		save[11 + 3] = 1;
		RecordStore store = RecordStore.openRecordStore("neng_save", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();

		Phone.toMenu();
		Phone.assertShows("Continue");
		Phone.press(Phone.FIRE);
		Phone.waitLevel(null);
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
		while (!Boolean.TRUE.equals(Phone.field("specialActive")) && System.currentTimeMillis() < end)
			Phone.press(42);
		assertEquals(18, ((byte[]) Phone.field("enemyTypes"))[0]);
		while (GameMain.lives == 3 && System.currentTimeMillis() < end)
			Phone.press(42);
		assertEquals(2, GameMain.lives);
	}
}
