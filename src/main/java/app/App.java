/*
 * Starts the game on the first startApp call and provides static helpers for the rest of the game:
 * fixed-point math with 13 fraction bits, key checks that each test one or two key codes, and word
 * wrapping of text into lines no wider than a pixel width. The input checks read
 * GameCanvas.instance, so they work only after startApp has created it.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.TitleScreen;

public class App extends MIDlet
{

/*
   MIDP stuff                                                   
   
*/                                          

   public App()
   {
	}
   
   /**
    * Setup runs only while GameCanvas.instance is null, so a later restart keeps the screen that
    * is already running. Any exception during setup is swallowed.
    */
   public void startApp() throws MIDletStateChangeException
   {
		try
		{
			if (GameCanvas.instance == null)
			{
				GameCanvas.init(this);
				GameCanvas.frameTime = 61;

				font = new BitmapFont("/font.f");
				scene = new TitleScreen(); GameCanvas.instance.setScreen(scene);
			}
		}

		catch(Exception e)
		{
			return;
		}
   }
   
   public final void pauseApp()
   {
   }
   
   public final void destroyApp(boolean conditional) throws MIDletStateChangeException
   {
   }

/*
   Math routines
   
*/

   public static final int FIX_SHIFT = 13, FIX_UNIT = 1 << FIX_SHIFT;
   public static int lastLerp;

   /**
    * FIX_UNIT 8192 stands for 1.0. The product is formed in a long so it cannot overflow before
    * the shift: 2.0 times 1.5 is 16384 times 12288, shifted right 13, which gives 24576 (3.0).
    */
   public static int Mul(int a, int b)
   {
		 return ((a == 0) || (b == 0)) ? 0 : (int)(((long)a * b) >> FIX_SHIFT);
   }
   
   /**
    * 0.5 divided by 2.0 is (4096 << 13) / 16384 = 2048, or 0.25. Dividing by zero does not throw;
    * it returns the extreme value with the dividend's sign.
    */
   public static int Div(int a, int b)
   {
		if (a == 0) return 0;

		if (b == 0)
			return (a < 0) ? Integer.MIN_VALUE+1 : Integer.MAX_VALUE;

		 return (int)(((long)a << FIX_SHIFT) / b);
	}
	
   public static int Lerp(int a, int b, int t)
   {
		lastLerp = Mul(FIX_UNIT-t, a) + Mul(t, b);
		return lastLerp;
	}

	public static Random rnd = new Random();
		
	/**
	 * The remainder lies strictly between -n and n, and a negative one is negated, so a positive n
	 * gives a value from 0 to n-1.
	 */
	public static int GetRandom(int n)
	{
		int r1;

		return ((r1 = rnd.nextInt() % n) > 0) ? r1 : -r1;
	}
	
   /**
    * The angle and the result are both fixed-point values, the angle in radians. The angle is
    * reduced to 0..2pi and folded into 0..pi/2, with the sign flipped past pi. It then evaluates
    * x(1 - 0.166x² + 0.0076x⁴), taking the coefficients from 1360 and 62 over 8192. For example, n
    * = 12867 (pi/2) gives 8184, just under 1.0.
    */
   public static int Sin(int n)
   {
		int sn = 1, n2, n3, n4, ret;

	   // 25735 = pi, 12867 = pi/2	  
	   
		n2 = n % (25735<<1);
		if (n2 < 0) n2 += (25735<<1);

		if (n2 > 25735/2 && n2 <= 25735   ) { n2 = 25735           -n2; }                 else
		if (n2 > 25735   && n2 <= 25735+25735/2) { n2 -=           25735; sn = -1; }   else
		if (n2 > 25735+25735/2     ) { n2 = (25735<<1)-n2; sn = -1; };

		n3 = Mul(n2,n2);
		n4 = Mul(62, n3) - 1360; n4 = Mul(n4,n3) + FIX_UNIT;

	   ret = Mul(n4, n2);
	   

		return ret*sn;
	}
	
   public static int Cos(int n)
   {
		return Sin(25735/2 - n);
	}


	
/*
   Input
   
*/
	
   public static boolean IsFireA()
   {
		return (GameCanvas.instance.isKeyDown(12) || GameCanvas.instance.isKeyDown(4));
	}
   public static boolean IsFireB()
   {
		return (GameCanvas.instance.isKeyDown(13));
	}
   public static boolean IsOk()
   {
		return (IsFireA() || GameCanvas.instance.isKeyDown(13));
	}
   public static boolean IsCancel()
   {
		return (GameCanvas.instance.isKeyDown(14));
	}
	
   public static boolean IsLeft()
   {
		return (GameCanvas.instance.isKeyDown(10) || GameCanvas.instance.isKeyDown(2));
	}
	
   public static boolean IsRight()
   {
		return (GameCanvas.instance.isKeyDown(11) || GameCanvas.instance.isKeyDown(3));
	}
	
   public static boolean IsUp()
   {
		return (GameCanvas.instance.isKeyDown(8) || GameCanvas.instance.isKeyDown(0));
	}
	
   public static boolean IsDown()
   {
		return (GameCanvas.instance.isKeyDown(9) || GameCanvas.instance.isKeyDown(1));
	}
	
   public static BitmapFont font;
   

/*
   String utilities

 */

	public static String[] loadLines(String fileName, BitmapFont fnt, int width, String input)
	{
		// A width of 0 skips measuring and breaks lines only at newlines. chr holds the current
		// line, xq holds its pixel width, and anchor marks its last space or newline as the
		// preferred break. With width 24 and every advance 6, "ab cde" overflows at d: "ab" is
		// emitted, "c" moves to the front and d is retried, giving {"ab", "cde"}.
		int c = ' ', xq = 0, anchor = 0, tailc = 0, chrc = 0, inputPos = 1, adv;
		char chr[] = new char[256];
		String out[] = null;
		Vector lineTokens = new Vector();
		boolean wide = false;
		boolean advance;
		InputStream inputStream = null;
		DataInputStream data = null;

		if (fileName != null) inputStream = GameCanvas.instance.getClass().getResourceAsStream(fileName);

		if (inputStream != null && input == null)
		{
			data = new DataInputStream(inputStream);
			try
			{
				// A leading 0xFE byte marks 16-bit text: one more byte is skipped and the text is
				// then read with readChar. Otherwise each byte is one character.
				int b = data.readByte() & 0xFF;

				if (b == 0xFE)
				{
					data.readByte();
					// this is a wide file
					wide = true;
					c = data.readChar();
				}
				else c = b;
			}
			catch(Exception e) { }
		}
		else c = input.charAt(0);

		reading: for (;;)
		{
			try
			{
				// read the next character unless a wrapped line has to reprocess this one
				advance = true;
				chr[chrc] = (char)c;

				if (chrc == 0 && xq == 0 && c == ' ') chrc--;

				if (c == ' ' || c == '\n') anchor = chrc;

				adv = (width != 0) ? fnt.charAdvance((char)c) : 0;
				if (c == '\n' || xq + adv > width)
				{
					if (width != 0 && anchor < chrc)
					{
						xq = 0;
						/* word overrun */
						if (anchor > 0)
						{
							lineTokens.addElement(new String(chr, 0, anchor));

							for (tailc = 0, anchor++; anchor < chrc; anchor++)
								xq += fnt.charAdvance(chr[tailc++] = chr[anchor]);

							chrc = tailc;
						}
						else
						{
							lineTokens.addElement(new String(chr, 0, chrc));
							chrc = 0;
						}
					}
					else
					{
						lineTokens.addElement(new String(chr, 0, anchor));
						chrc = 0; xq = 0;
					}

					anchor = 0;
					// An overflowing character is not consumed, so it is measured again against
					// the new line.
					advance = (c == '\n');
				}
				else { chrc++; xq += adv; }

				if (advance)
				{
					// Reading past the end of string input throws, and the general catch below
					// treats that as the end of the text.
					if (input != null) c = (input.charAt(inputPos++));
					else c = (wide) ? data.readChar() : (data.readByte() & 0xFF);
				}
			}
			catch (java.io.EOFException e)
			{
				lineTokens.addElement(new String(chr, 0, chrc));
				out = new String[lineTokens.size()];
				lineTokens.copyInto(out);
				break reading;
			}
			catch (Exception e)
			{
				// For file input, any error other than end of file leaves out null, and the method
				// returns that null.
				if (input != null)
				{
					lineTokens.addElement(new String(chr, 0, chrc));
					out = new String[lineTokens.size()];
					lineTokens.copyInto(out);
				}

				break reading;
			}
		}

		try { data.close(); } catch(Exception e) { }

		lineTokens.removeAllElements(); 
		return out;
	}	
	
   public static int sgn(int n)
   {
		return (n >= 0) ? 1 : -1;
	}

	public static int limit(int n, int l, int h)
	{
		int t;

		if (l > h) { t = l; l = h; h = t; }

		if (n < l) n = l;
		if (n > h) n = h;

		return n;
	}
		
	/**
	 * Steps n toward v by d without passing it: toValue(7, 10, 5) gives 10.
	 */
	public static int toValue(int n, int v, int d)
	{
		if (n != v)
			if (n < v) { n += d; if (n > v) n = v; }
			else
			{ n -= d; if (n < v) n = v; }

		return n;
	}

	public TitleScreen scene;
	
	public static boolean sSoundOn = true, sSoundPlaying = false;
	
}
