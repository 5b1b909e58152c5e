package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void theMidletReachesTheMenuAndRightShowsTheNextLabel() throws Exception
	{
		Phone.toMenu();
		assertTrue(Phone.shows("New game", 0x1B3577));

		// With no game and no save, Continue is skipped.
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.shows("Hi-score", 0x1B3577));
		assertFalse(Phone.shows("New game", 0x1B3577));
	}
}
