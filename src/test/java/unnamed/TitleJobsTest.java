package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * Title screen jobs that need a restart or the end of the program: each runs the MIDlet in a
 * process of its own.
 */
public class TitleJobsTest
{
	private static String output(Process p) throws Exception
	{
		InputStream in = p.getInputStream();
		StringBuffer out = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) out.append((char) c);
		return out.toString();
	}

	@Test(timeout = 120000)
	public void theSoundOptionIsSavedAndReadBackAtTheNextStart() throws Exception
	{
		File home = new File("target/home-sound-" + System.currentTimeMillis());
		String first = output(Phone.run(home, new String[] { "RIGHT", "RIGHT", "FIRE", "?Sound off" }));
		assertTrue(first, first.indexOf("shows Sound off: true") >= 0);

		String second = output(Phone.run(home, new String[] { "RIGHT", "RIGHT", "?Sound off" }));
		assertTrue(second, second.indexOf("shows Sound off: true") >= 0);
	}

	@Test(timeout = 120000)
	public void exitEndsTheMidletAndTheEmulatorClosesIt() throws Exception
	{
		// Left from New game wraps to Exit.
		Process p = Phone.run(new File("target/home-exit-" + System.currentTimeMillis()), new String[] { "--quit", "LEFT", "?Exit", "FIRE" });
		String out = output(p);
		assertTrue(out, out.indexOf("shows Exit: true") >= 0);
		assertEquals(0, p.waitFor());
	}
}
