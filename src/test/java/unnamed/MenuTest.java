package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void theMidletReachesTheMenuAndRightShowsTheNextLabel() throws Exception
	{
		Phone.toMenu();
		assertTrue(Phone.shows("New game"));

		// With no game and no save, Continue is skipped.
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.shows("Hi-score"));
		assertFalse(Phone.shows("New game"));
	}
}
