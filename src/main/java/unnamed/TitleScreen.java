/*
 * Runs the title sequence and main menu as a state machine on byte codes: a splash image, a
 * bouncing logo, a colour fade, growing rings with flashes and a tap prompt, then a menu leading
 * to a new or continued game, help and credit pages, the high-score table and three-letter name
 * entry. update asks updateState for the next state and, on a change, runs exitState on the old
 * one and then enterState on the new one. Menu choices instead write requestedState, which paint
 * compares with currentState and applies before drawing. currentState and requestedState are
 * static, so the place in the sequence outlives an instance. The sound option, the saved game and
 * the high scores live in named record stores read and written through GameCanvas.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TitleScreen extends Screen {

	/**
	 * The running game, created by enterState(7) when null; while it exists Continue stays
	 * reachable and no saved game is loaded.
	 */
	public GameMain game;

	/**
	 * Static, so initMenu starts the sequence at state 0 only while this is still -1.
	 */
	public static byte currentState = -1;

	/**
	 * Pending state; it differs from currentState only between a request and the next paint, which
	 * applies it.
	 */
	public static byte requestedState = -1;

	/**
	 * Fade colour channels in fixed point; paint shifts each right by 13 bits to get a 0 to 255
	 * value.
	 */
	private int bgRed;
	private int bgGreen;
	private int bgBlue;
	/**
	 * Lerp weight for state 2, raised from 0 by 409 per update and finally clamped to 8192.
	 */
	private int fadeProgress;

	/**
	 * Three orbit offsets recomputed by updateOrbit; drawRings picks one per ring by size, and
	 * name entry uses the first.
	 */
	private int[] orbitX;
	private int[] orbitY;
	/**
	 * Vertical shift of the rings, lowered one pixel per animated drawRings call until enough room
	 * is left below them.
	 */
	private int offsetY;

	/**
	 * Radius of the outermost ring the next drawRings call starts from; the call steps it down by
	 * 18 and then resets it.
	 */
	private int ringSize;
	private byte ringCount;
	private byte ringPhase;
	/**
	 * Number of ring pairs to add, width / 36, so a 176-pixel screen gives 4.
	 */
	private byte ringTotal;
	private byte ringColorFlip;

	private int timer;
	private int angle;

	private boolean introDone;
	/**
	 * Flashes seen in state 4: at 1 the title image shows, at 2 the second image too.
	 */
	private byte introStage;

	private Image antennaImage;
	private Image titleImage;
	private Image nengImage;
	/**
	 * Full screen width and one text line tall; drawTextLine renders the current menu line into it
	 * and paint copies it to textY.
	 */
	private Image textBuffer;

	private boolean flashOn;
	private boolean ringsDone;

	private short textY;
	private byte menuIndex;
	private short leftArrowX;
	private short rightArrowX;
	/**
	 * Bounces between -4 and 0 to wobble the menu arrows; arrowDir picks the direction.
	 */
	private short arrowOffset;
	private byte arrowDir;
	/**
	 * Set to 2 on a move and lowered once per update, pushing that arrow 6 pixels outward while
	 * above zero.
	 */
	private byte leftHighlight;
	private byte rightHighlight;

	/**
	 * Help, credit and high-score pages are painted only while this is set, then left on screen.
	 */
	private boolean needsRedraw;
	private boolean textAtEnd;
	private boolean tapSeen;
	private boolean saveExists;
	private byte pageCount;
	private byte pageNumber;
	/**
	 * firstLine to lineLimit is the window of help or credit lines the next paint draws.
	 */
	private byte firstLine;
	private short lineLimit;

	/**
	 * Static and loaded once; the last entries supply the sound on and off labels and the
	 * first-place message.
	 */
	public static String[] menuLabels;

	private String[] helpLines;
	private byte currentLetter;
	private int splashTimer;

	public static Object menuMusic;

	public StringBuffer letterDisplay = new StringBuffer();
	/**
	 * Starts as "- - -", with the three letters at indexes 0, 2 and 4.
	 */
	public StringBuffer nameInput = new StringBuffer();
	private byte letterPos;
	/**
	 * Table index the new score will take, 0 to 9, or -1 when it ranks nowhere.
	 */
	private byte rankSlot;

	private String[] rankNames;
	private int[] rankScores;
	/**
	 * Largest ring radius drawn so far, used by drawRings to measure the room left below the
	 * rings.
	 */
	private int maxRadius;

	public Graphics bufferGraphics;

	public Image logoImage;

	public int logoFrames;

	public Image sparkImage;

	/**
	 * Vertical offsets of the two logo images, each falling toward and bouncing off 13; sparkX is
	 * used as a vertical offset too.
	 */
	public int logoY;
	public int logoVelocity;
	public int sparkX;
	public int sparkVelocity;

	public final void initMenu() {
		if(menuLabels == null) {
			// Loaded once for all instances because the field is static.
			menuLabels = App.loadLines("/mainmenu.txt", App.font, GameCanvas.instance.getWidth(), null);
		}

		if(currentState == -1) {
			enterState((byte) 0);
		}
	}

	public final void unload() {
		// Stops the menu music, then drops the large images; paint reloads textBuffer and the
		// title images when they are needed again.
		if(App.sSoundPlaying) {
			if(menuMusic != null) {
				GameCanvas.instance.stopSound(menuMusic);
			}
			App.sSoundPlaying = false;
		}
		titleImage = null;
		nengImage = null;
		textBuffer = null;
		System.gc();
	}

	public final boolean isActive() {
		return true;
	}

	public final void setRunning(boolean running) {
		// A canvas that is not running is marked suspended.
		GameCanvas.instance.suspended = !running;
	}

	/* Sets up the given state and makes it the current one. */
	private void enterState(byte newState) {
		// Each case prepares fields before the new state is stored at the end; states 1 and 2 need
		// no setup here.
		switch(newState) {
		case 0: /* SYS_SPLASH */
	         try {
	        	 byte[][] record;
	        	 // The first byte of the sound record turns sound off at 0 and on at 1; a failed
	        	 // load turns it on, and other values leave the flag as it was.
	        	 if((record = GameCanvas.loadRecords("neng_sound_opt"))[0][0] == 0) {
	        		 App.sSoundOn = false;
	        	 }
	        	 if(record[0][0] == 1) {
	        		 App.sSoundOn = true;
	        	 }
	         }
	         catch(Exception ex) {
	            App.sSoundOn = true;
	         }
			try {
				// Title images are kept across visits; antennaImage is always reloaded because
				// leaving state 0 drops it.
				if(titleImage == null) {
					titleImage = Image.createImage("/title_scr.png");
				}
				if(nengImage == null) {
					nengImage = Image.createImage("/neng_scr.png");
				}
				antennaImage = Image.createImage("/antena.png");
				menuMusic = GameCanvas.instance.loadSound("/menu.mid", "audio/midi");
			}
			catch(Exception e) {}
			textBuffer = Image.createImage(GameCanvas.instance.getWidth(), App.font.lineHeight);
			loadLogo();
			break;
		case 3: /* SYS_MANDELBROT_INIT */
			orbitX = new int[3];
			orbitY = new int[3];
			ringTotal = (byte) (GameCanvas.instance.getWidth() / 36);
			introDone = false;
			break;
		case 4: /* SYS_MANDELBROT_TAP */
			tapSeen = false; 
			ringsDone = false;
			introStage = 0;
			timer = 0;
			break;
		case 5: /* SYS_BRING_TEXT */
			menuIndex = 0;
	         try {
	        	 byte[][] record;
	        	 // A first byte other than 0 marks a saved game; any failure to load counts as no
	        	 // save.
	        	 if((record = GameCanvas.loadRecords("neng_save"))[0][0] == 0) {
	        		 saveExists = false;
	        	 }
	        	 if(record[0][0] != 0) {
	        		 saveExists = true;
	        	 }
	         }
	         catch(Exception ex) {
	            saveExists = false;
	         }
			// The menu starts on Continue when there is something to continue.
			if(saveExists || game != null) {
				menuIndex = 1;
			}
			// Starting at the screen bottom lets state 5 slide the text up into place.
			textY = (short) GameCanvas.instance.getHeight();
			drawTextLine(menuLabels[menuIndex], 0);
			break;
		case 6: /* SYS_MENU */
			drawTextLine(menuLabels[menuIndex], 0);
			break;
		case 7: /* SYS_NEW */
			if(game == null) {
				game = new GameMain(this);
			}
			break;
		case 8: /* SYS_HELP */
			helpLines = App.loadLines("/help.txt", App.font, GameCanvas.instance.getWidth(), null);
			needsRedraw = true;
			textAtEnd = false;
			firstLine = 0;
			lineLimit = 0;
			pageNumber = 1;
			// Lines per page are the screen height less two lines, divided by the line height:
			// height 208 with 16-pixel lines gives 11, so 30 lines give pageCount 2.
			pageCount  = (byte) (helpLines.length / ((GameCanvas.instance.getHeight() - App.font.lineHeight * 2) / App.font.lineHeight));
			if(pageCount == 0) {
				pageCount = 1;
			}
			break;
		case 9: /* SYS_CREDITS */
			helpLines = App.loadLines("/credits.txt", App.font, GameCanvas.instance.getWidth(), null);
			needsRedraw = true;
			textAtEnd = false;
			firstLine = 0;
			lineLimit  = 0;
			pageNumber = 1;
			pageCount = (byte) (helpLines.length / ((GameCanvas.instance.getHeight() - App.font.lineHeight * 2) / App.font.lineHeight));
			if(pageCount == 0) {
				pageCount = 1;
			}
			break;
		case 10: /* SYS_HIGHSCORE */
			loadHighscores();
			needsRedraw = true;
			break;
		case 11: /* SYS_HI_ENTER */
			game = null;
			System.gc();
			// With no rank reached, newState is swapped to 10 so currentState becomes 10;
			// findRankSlot has already loaded the table that state shows.
			if((rankSlot = findRankSlot(GameMain.score)) == -1) {
				newState = 10; /* no rank reached, just show the table */
			}
			else {
				// Letters run over codes 65 to 90, starting at 'A'.
				currentLetter = 65;
				updateLetterDisplay();
				nameInput    = new StringBuffer("- - -");
				letterPos   = 0;
			}
			needsRedraw = true;
			break;
		}
		currentState = newState;
		requestedState = currentState;
	}

	private void updateLetterDisplay() {
		// Builds a strip of letters around the chosen one, wrapping at both ends: with 'A' and
		// cols 10 it reads "VWXYZ < A > BCDEF".
		int cols = GameCanvas.instance.getWidth() / App.font.stringWidth("W");
		letterDisplay.delete(0, letterDisplay.length());
		letterDisplay.append(" < ").append((char) currentLetter).append(" > ");
		char ch = (char) (currentLetter + 1);
		for (int idx = 0; idx < (cols >> 1); idx++) {
			if(ch > 90) {
				ch = 65;
			}
			letterDisplay.append(ch);
			ch++;
		}
		char prev = (char) (currentLetter - 1);
		// Each earlier letter goes in at the front, so the nearest ends up next to " < ".
		for (int idx = 0; idx < (cols >> 1); idx++) {
			if(prev < 65) {
				prev = 90;
			}
			letterDisplay.insert(0, prev);
			prev--;
		}
		drawTextLine(letterDisplay.toString(), 0);
	}

	/**
	 * Returns the state for the next update; returning currentState means stay, and update makes
	 * any change.
	 */
	private byte updateState(byte state) {
		switch(state) {
		case 0: /* SYS_SPLASH */
			// frameTime is added each update until 3000 ms have passed.
			if((splashTimer += GameCanvas.frameTime) >= 3000) {
				return 1;
			}
			break;
		case 1: /* SYS_NENG */
			if(updateLogo()) {
				return 2;
			}
			break;
		case 2: /* SYS_MANDELBROT_WHITE */
			// The endpoints shifted by 13 bits are 255,102,0 and 27,53,119, the logo backdrop
			// 0xFF6600 and the ring backdrop 0x1B3577.
			bgRed = App.Lerp(2088960, 221184, fadeProgress);
			bgGreen = App.Lerp(835584, 434176, fadeProgress);
			bgBlue = App.Lerp(0, 974848, fadeProgress);
			// With steps of 409 from 0 the weight passes 8192 after 21 steps, so state 3 is
			// returned on the 22nd update.
			if(fadeProgress < 8192) {
				fadeProgress += 409;
			}
			else {
				fadeProgress = 8192;
				return 3;
			}
			break;
		case 3: /* SYS_MANDELBROT_INIT */
			updateOrbit();
			if(introDone) { /* done with intro */
				return 4;
			}
			break;
		case 4: /* SYS_MANDELBROT_TAP */
			timer += GameCanvas.frameTime;
			// A flash lasts one update: it is set when the timer reaches 1000 ms and cleared on
			// the next update, which also raises introStage.
			if(flashOn) {
				flashOn = false;
				introStage++;
			}
			if(timer >= 1000 && introStage < 2) {
				flashOn = true;
				timer = 0;
			}
			if(GameCanvas.instance.keyStates != 0) {
				tapSeen = true;
			}
			updateOrbit();
			// Leaving needs the rings to have settled, which only starts once a key has been seen
			// after the first flash, plus both flashes and a key.
			if(ringsDone && introStage >= 2 && tapSeen) {
				GameCanvas.instance.keyStates = 0;
				return 5;
			}
			break;
		case 5: /* SYS_BRING_TEXT */
			updateOrbit();
			// Moves up 2 pixels per update until textY is within three line heights of the bottom.
			if(textY > GameCanvas.instance.getHeight() - (textBuffer.getHeight() * 3)) {
				textY -= 2;
			}
			else {
				return 6;
			}
			break;
		case 6: /* SYS_MENU */
			updateOrbit();
			boolean moved = false;
			if(App.IsLeft()) {
				menuIndex--;
				// Continue (item 1) is skipped when there is neither a running game nor a save.
				if(game == null && !saveExists && menuIndex == 1) {
					menuIndex -= 1;
				}
				if(menuIndex < 0) {
					// Seven items, 0 to 6, wrap at both ends.
					menuIndex = 6;
				}
				moved = true;
				leftHighlight  = 2;
				rightHighlight = 0;
			}
			if(App.IsRight()) {
				menuIndex++;
				if(game == null && !saveExists && menuIndex == 1) {
					menuIndex += 1;
				}
				if(menuIndex >= 7) {
					menuIndex = 0;
				}
				moved = true;
				rightHighlight = 2;
				leftHighlight  = 0;
			}
			if(moved) {
				GameCanvas.instance.keyStates = 0;
				if(menuIndex != 3) {
					drawTextLine(menuLabels[menuIndex], 0);
				}
				else {
					// The Sound item shows its label followed by the on or off word.
					drawTextLine(new StringBuffer().append(menuLabels[menuIndex]).append(" ").append(App.sSoundOn ? menuLabels[menuLabels.length - 4] : menuLabels[menuLabels.length - 3]).toString(), 0);
				}
			}
			if(leftHighlight > 0) {
				leftHighlight--;
			}
			if(rightHighlight > 0) {
				rightHighlight--;
			}
			// From 0 the offset falls to -4, then climbs back, and on reaching 1 flips and drops
			// to 0 in the same update, giving the range -4 to 0.
			if(arrowDir == 1) {
				arrowOffset++;
				if (arrowOffset > 0) {
					arrowDir = 0;
				}
			}
			if(arrowDir == 0) {
				arrowOffset--;
				if (arrowOffset < -3) {
					arrowDir = 1;
				}
			}
			if(App.IsOk()) {
				selectMenuItem(menuIndex);
			}
			break;
		case 7: /* SYS_NEW */
			// Hands the display to the game; the queued request makes the next paint return to the
			// menu with Continue selected.
			requestedState = 6;
			menuIndex = 1;
			drawTextLine(menuLabels[menuIndex], 0);
			GameCanvas.instance.setScreen(game);
			break;
		case 8:  /* SYS_HELP */
		case 9:  /* SYS_CREDITS */
			// A key before the end moves to the next page; a key on the last page returns to the
			// menu.
			if(!textAtEnd && GameCanvas.instance.keyStates != 0) {
				pageNumber++;
				GameCanvas.instance.keyStates = 0;
				needsRedraw = true;
			}
			if(textAtEnd && GameCanvas.instance.keyStates != 0) {
				GameCanvas.instance.keyStates = 0;
				return 6;
			}
			if(needsRedraw) {
				// Each redraw extends the window by one page: 11, 22, then 33, which is clamped to
				// 30 for 30 lines and marks the end.
				lineLimit += (short) ((GameCanvas.instance.getHeight() - App.font.lineHeight * 2) / App.font.lineHeight);
				if(lineLimit >= helpLines.length) {
					lineLimit = (short) helpLines.length;
					textAtEnd = true;
				}
			}
			break;
		case 10: /* SYS_HIGHSCORE */
			if(GameCanvas.instance.keyStates != 0) {
				if(game != null) {
					// Dropping the title image while a game exists keeps the menu from drawing it.
					titleImage = null;
				}
				else {
					menuIndex = 0;
				}
				GameCanvas.instance.keyStates = 0;
				return 6;
			}
			break;
		case 11: /* SYS_HI_ENTER */
			updateOrbit();
			// Left and right step through A to Z with wrap and rebuild the strip.
			if(App.IsLeft()) {
				currentLetter--;
				if(currentLetter < 65) {
					currentLetter = 90;
				}
				GameCanvas.instance.keyStates = 0;
				updateLetterDisplay();
			}
			if(App.IsRight()) {
				currentLetter++;
				if(currentLetter > 90) {
					currentLetter = 65;
				}
				GameCanvas.instance.keyStates = 0;
				updateLetterDisplay();
			}
			// OK moves to the next letter; pressing it on the third letter saves the name and
			// shows the table.
			if(App.IsOk()) {
				GameCanvas.instance.keyStates = 0;
				letterPos++;
				if(letterPos > 2) {
					letterPos = 2;
					insertHighscore(rankSlot, nameInput, GameMain.score);
					game = null;
					System.gc();
					return 10;
				}
			}
			// The letter being chosen is written into the name on each update, so the next
			// position takes the current letter as soon as OK is pressed.
			nameInput.setCharAt(letterPos << 1, (char) currentLetter);
			break;
		}
		return currentState;
	}

	private void selectMenuItem(int item) {
		// Choices only write requestedState; paint carries out the switch.
		GameCanvas.instance.keyStates = 0;
		switch(item) {
		case 0: /* New. */
			if(game != null) {
				// A new game first unloads any running one, then resets the shared game values.
				GameMain.loading = false;
				game.unload();
				game = null;
				System.gc();
			}
			GameMain.stage = 1;
			GameMain.round = 0;
			GameMain.lives = 5;
			GameMain.score = 0;
			GameMain.fuel = 8192;
			for (int idx = 0; idx < GameMain.unlockFlags.length; idx++) {
				GameMain.unlockFlags[idx] = 0;
			}
			requestedState = 7; /* SYS_NEW */
			break;
		case 1: /* Continue. */
			// Saved data is read only when no game is running; with a running game Continue just
			// returns to it.
			if(game == null && saveExists) {
				byte[][] record;
				// Save layout: stage at byte 0, round plus one at byte 1, fuel from byte 2,
				// score from byte 6, lives at byte 10, unlock flags from byte 11.
				GameMain.stage = (record = GameCanvas.loadRecords("neng_save"))[0][0];
				GameMain.round = record[0][1] - 1;
				GameMain.fuel = GameCanvas.readInt(record[0], 2);
				GameMain.score = GameCanvas.readInt(record[0], 6);
				GameMain.lives = record[0][10];
				System.arraycopy(record[0], 11, GameMain.unlockFlags, 0, GameMain.unlockFlags.length);
				System.gc();
			}
			requestedState = 7; /* SYS_NEW */
			break;
		case 2: /* Hi-score. */
			requestedState = 10; /* SYS_HIGHSCORE */
			break;
		case 3: /* Sound. */
			toggleSound();
			break;
		case 4: /* Help. */
			requestedState = 8; /* SYS_HELP */
			break;
		case 5: /* Credits. */
			requestedState = 9; /* SYS_CREDITS */
			break;
		case 6: /* Exit. */
			GameCanvas.instance.setRunning(false);
			break;
		}
	}

	/* Toggle sound option. */
	private void toggleSound() {
		// One byte, 1 for on and 0 for off, matching what enterState reads; update starts or stops
		// the music on its next call.
		App.sSoundOn = !App.sSoundOn;
		byte[][] record = new byte[1][1];
		record[0][0] = App.sSoundOn ? (byte) 0x01 : (byte) 0x00;
		GameCanvas.saveRecords("neng_sound_opt", record);
		drawTextLine(new StringBuffer().append(menuLabels[menuIndex]).append(" ").append(App.sSoundOn ? menuLabels[menuLabels.length - 4] : menuLabels[menuLabels.length - 3]).toString(), 0);
	}

	private byte findRankSlot(int score) {
		// Scores must be strictly higher, so a tie ranks below the stored score: 5000 against a
		// table holding 5000 at index 5 gives 6.
		loadHighscores();
		byte slot = -1;
		for (int idx = 0; idx < 10; idx++) {
			if(score > rankScores[idx]) {
				slot = (byte) idx;
				break;
			}
		}
		return slot; 
	}

	private void loadHighscores() {
		byte[][] records = null;
		// If opening the store throws, exists stays true and the load below is attempted anyway.
		boolean exists   = true;
		try { 
			RecordStore store = RecordStore.openRecordStore("neng_highscore", true);
			if(store.getNumRecords() == 0) {
				exists = false;
			 }
			 store.closeRecordStore();
		}
		catch(Exception ex) {}
		if(!exists) {
			// Each row is seven bytes: three name characters, then the score written from byte 3.
			records = new byte[10][7];
			// Default scores run from 10000 down to 1000 in steps of 1000.
			int score = 10000;
			for (int idx = 0; idx < 10; idx++) {
				records[idx][0] = 78;
				records[idx][1] = 78;
				records[idx][2] = 71;
				GameCanvas.writeInt(score, records[idx], 3);
				score -= 1000;
			}
			GameCanvas.saveRecords("neng_highscore", records);
		}
		else {
			records = GameCanvas.loadRecords("neng_highscore");
		}
		rankNames  = new String[10];
		rankScores = new int   [10];
		StringBuffer buffer = new StringBuffer();
		for (int idx = 0; idx < 10; idx++) {
			buffer.delete(0, buffer.length());
			buffer.append((char) records[idx][0]);
			buffer.append((char) records[idx][1]);
			buffer.append((char) records[idx][2]);
			rankNames[idx]  = buffer.toString();
			rankScores[idx] = GameCanvas.readInt(records[idx], 3);
		}
	}

	private void insertHighscore(int slot, StringBuffer name, int score) {
		// Removing indexes 1 and then 2 strips the spaces: "A B C" becomes "AB C", then "ABC".
		name.deleteCharAt(1);
		name.deleteCharAt(2);
		// Rows from the slot down move one place lower and the last entry is dropped.
		for (int idx = 9; idx > slot; idx--) {
			rankNames[idx] = rankNames[idx - 1];
			rankScores[idx] = rankScores[idx - 1];
		}
		rankNames[slot] = name.toString();
		rankScores[slot] = score;
		byte[][] records = new byte[10][7];
		for (int idx = 0; idx < 10; idx++) {
			records[idx][0] = (byte) rankNames[idx].charAt(0);
			records[idx][1] = (byte) rankNames[idx].charAt(1);
			records[idx][2] = (byte) rankNames[idx].charAt(2);
			GameCanvas.writeInt(rankScores[idx], records[idx], 3);
		}
		GameCanvas.saveRecords("neng_highscore", records);
	}

	private void updateOrbit() {
		// Three points 8192 apart in angle; each sine or cosine is scaled by 9 and shifted right
		// by 14 bits, and the angle advances 819 per update.
		orbitX[0] = (App.Cos(angle + 0) * 9) >> 14;
		orbitY[0] = (App.Sin(angle + 0) * 9) >> 14;
		orbitX[1] = (App.Cos(angle + 8192) * 9) >> 14;
		orbitY[1] = (App.Sin(angle + 8192) * 9) >> 14;
		orbitX[2] = (App.Cos(angle + 16384) * 9) >> 14;
		orbitY[2] = (App.Sin(angle + 16384) * 9) >> 14;
		angle += 819;
	}

	private void exitState(byte state) {
		// Frees what the state loaded; states with no case keep their resources.
		switch(state) {
		case 0: /* SYS_SPLASH */
			antennaImage = null;
			System.gc();
			break;
		case 1: /* SYS_NENG */
			unloadLogo();
			// Sets the fade colours to its start, 0xFF6600 in fixed point, before state 2 begins.
			bgRed = 2088960;
			bgGreen = 835584;
			bgBlue = 0;
			break;
		case 8: /* SYS_HELP */
		case 9: /* SYS_CREDITS */
			helpLines = null;
			System.gc();
			break;
		}
	}

	public final void update() {
		byte nextState;
		// Music starts only after the splash and logo, loading it first if needed.
		if(App.sSoundOn && App.sSoundPlaying == false && currentState > 1) /* past the splash and logo */ {
			if(menuMusic == null) {
				menuMusic = GameCanvas.instance.loadSound("/menu.mid", "audio/midi"); 
			}
			GameCanvas.instance.playSound(menuMusic, 1);
			App.sSoundPlaying = true;
		}
		if(App.sSoundOn == false && App.sSoundPlaying) {
			if(menuMusic != null) {
				GameCanvas.instance.stopSound(menuMusic);
			}
			App.sSoundPlaying = false;
		}
		// The old state is closed before the new one is set up.
		if((nextState = updateState(currentState)) != currentState) {
			exitState(currentState);
			enterState(nextState);
		}
	}

	/* Draws the background rings; returns false while more rings are still being added. */
	private boolean drawRings(Graphics graphics, boolean animate) {
		graphics.setColor(0x1B3577);
		graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		// Draws concentric rings from ringSize down in steps of 18, alternating two colours; rings
		// up to 18 use orbit 0, up to 54 orbit 1, larger ones orbit 2.
		while(ringSize >= 18) {
			if(ringSize <= 18) {
				ringPhase = 0;
			}
			else if(ringSize <= 54) {
				ringPhase = 1;
			}
			else {
				ringPhase = 2;
			}
			graphics.setColor(ringColorFlip == 0 ? 0x1B3577 : 0x4982C2);
			int width = GameCanvas.instance.getWidth();
			// Rings wider than the screen width plus 18 are skipped.
			if((ringSize << 1) < width + 18) {
				if(ringSize > maxRadius) {
					maxRadius = ringSize;
				}
				// Both coordinates of the top-left corner are derived from the width, so the rings
				// sit in the upper part of a tall screen, shifted by offsetY.
				graphics.fillArc((width - (ringSize << 1) >> 1) + orbitX[ringPhase], (width - (ringSize << 1) >> 1) + orbitY[ringPhase] + offsetY, ringSize << 1, ringSize << 1, 0, 360);
			}
			ringSize -= 18;
			ringColorFlip++;
			if(ringColorFlip > 1) {
				ringColorFlip = 0;
			}
		}
		// Each call adds one ring pair: ringSize goes 0, 36, 72, ... as ringCount rises to
		// ringTotal, and false is returned until then.
		if (ringCount < ringTotal) {
			ringSize = ringCount++ * 36;
			ringColorFlip = 0;
			return false;
		}
		ringSize = ringCount * 36;
		if(animate) {
			// When animating, rings move up one pixel per call until the gap below them fits three
			// text lines plus 9 pixels; then ringsDone is set.
			int top = (GameCanvas.instance.getHeight() - (maxRadius << 1) >> 1) + offsetY;
			if(GameCanvas.instance.getHeight() - (top + (maxRadius << 1)) < textBuffer.getHeight() * 3 + 9) {
				offsetY -= 1;
			}
			else {
				ringsDone = true;
			}
		}
		return true;
}

	public final void paint(Graphics graphics) {
		// requestedState is a pending state request. selectMenuItem and state 7 write a
		// target into it, and enterState sets it equal to currentState again. A difference here
		// therefore means a switch is queued, and it is carried out in this paint rather than in
		// update.
		if(requestedState != currentState) {
			drawRings(graphics, false);

			// drawIntro gets a real index only when a game is being started and none exists yet:
			// (stage - 1) * 4 + round, so stage 2, round 1 gives 5. Otherwise it gets -1.
			if(requestedState == 7 && game == null) { /* SYS_NEW */
				GameMain.drawIntro(graphics, (GameMain.stage - 1) * 4 + GameMain.round);
			}
			else {
				GameMain.drawIntro(graphics, -1);
			}
			exitState(currentState);
			enterState(requestedState);
			return;
		}
		switch(currentState) {
		case 0: /* SYS_SPLASH */
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			graphics.drawImage(antennaImage, GameCanvas.instance.getWidth() >> 1, GameCanvas.instance.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 1: /* SYS_NENG */
			drawLogo(graphics);
			break;
		case 2: /* SYS_MANDELBROT_WHITE */
			// Fixed-point channels drop to 0 to 255 by shifting 13 bits.
			graphics.setColor(bgRed >> 13, bgGreen >> 13, bgBlue >> 13);
			graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			break;
		case 3: /* SYS_MANDELBROT_INIT */
			introDone = drawRings(graphics, false);
			break;
		case 4: /* SYS_MANDELBROT_TAP */
			// The rings start to settle only after the first flash and a key.
			if(introStage >= 1 && tapSeen) {
				drawRings(graphics, true);
			}
			else {
				drawRings(graphics, false);
			}
			if(introStage >= 1) {
				graphics.drawImage(titleImage, GameCanvas.instance.getWidth() - titleImage.getWidth() >> 1, 16, 0);
			}
			if(introStage >= 2) {
				graphics.drawImage(nengImage, 1, 32, 0);
			}
			if(flashOn) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			}
			break;
		case 5: /* SYS_BRING_TEXT */
		case 6: /* SYS_MENU */
			drawRings(graphics, false);
			if(titleImage != null) {
				graphics.drawImage(titleImage, GameCanvas.instance.getWidth() - titleImage.getWidth() >> 1, 16, 0);
				// The second image is shown only on screens taller than 132 pixels.
				if(GameCanvas.instance.getHeight() > 132) {
					graphics.drawImage(nengImage, 1, 32, 0);
				}
			}
			// textBuffer is rebuilt here after unload has dropped it.
			if(textBuffer == null) {
				textBuffer = Image.createImage(GameCanvas.instance.getWidth(), App.font.lineHeight);
				drawTextLine(menuLabels[menuIndex], 0);
			}
			graphics.drawImage(textBuffer, 0, textY + App.font.lineHeight, 0);
			if(currentState == 6) { /* SYS_MENU */
				// Arrows wobble inward by arrowOffset, or sit 6 pixels further out while
				// highlighted.
				App.font.drawChar(graphics, '<', leftHighlight  == 0 ? leftArrowX - arrowOffset : leftArrowX - 6, textY + App.font.lineHeight - 1, 0);
				App.font.drawChar(graphics, '>', rightHighlight == 0 ? rightArrowX + arrowOffset : rightArrowX + 6, textY + App.font.lineHeight - 1, 0);
			}
			break;
		case 8: /* SYS_HELP */
		case 9: /* SYS_CREDITS */
			if(needsRedraw) {
				drawRings(graphics, false);
				int y = 0;
				for (int line = firstLine; line < lineLimit; line++) {
					if(currentState == 8) { /* SYS_HELP */
						App.font.drawString(graphics, helpLines[line], 2, y, 0);
					}
					else {
						App.font.drawString(graphics, helpLines[line], GameCanvas.instance.getWidth() >> 1, y, Graphics.HCENTER);
					}
					y += App.font.lineHeight;
				}
				// Shows page number over pageCount + 1, for example "1/3", in the bottom right
				// corner.
				App.font.drawString(graphics, new StringBuffer().append(pageNumber).append("/").append(pageCount + 1).toString(), GameCanvas.instance.getWidth() - App.font.stringWidth("1/3") - 2, GameCanvas.instance.getHeight() - App.font.lineHeight - 2, 0);
				// The next page starts where this one ended.
				firstLine = (byte) lineLimit;
				needsRedraw = false;
			}
			break;
		case 10: /* SYS_HIGHSCORE */
			if(needsRedraw) {
				drawRings(graphics, false);
				// Reloads title images that unload or leaving the table dropped.
				if(titleImage == null) {
					try {
						titleImage = Image.createImage("/title_scr.png");
						nengImage = Image.createImage("/neng_scr.png");
					}
					catch(Exception ex) {}
				}
				graphics.drawImage(titleImage, GameCanvas.instance.getWidth() - titleImage.getWidth() >> 1, 16, 0);
				// 99 matches no row, so all ten rows are drawn.
				drawHighscores(graphics, 99);
				needsRedraw = false;
			}
			break;
		case 11: /* SYS_HI_ENTER */
			drawRings(graphics, false);
			// Extra message when the new score takes first place.
			if(rankSlot == 0) {
				App.font.drawString(graphics, menuLabels[menuLabels.length - 1], GameCanvas.instance.getWidth() >> 1, 2 + App.font.lineHeight, Graphics.HCENTER);
			}
			// The name is centred and wobbles with the first orbit offset.
			App.font.drawString(graphics, nameInput.toString(), (GameCanvas.instance.getWidth() - App.font.stringWidth(nameInput.toString()) >> 1) + orbitX[0], (GameCanvas.instance.getHeight() - App.font.lineHeight >> 1) + orbitY[0] + offsetY, 0);
			graphics.drawImage(textBuffer, 0, textY + App.font.lineHeight, 0);
			break;
		}
	}

	private void drawHighscores(Graphics graphics, int skipRow) {
		StringBuffer buffer   = new StringBuffer();
		StringBuffer scoreBuf = new StringBuffer();
		// Rows start 16 pixels below the title image, one text line apart.
		int y = 16 + titleImage.getHeight() + 16;
		for (int row = 0; row < 10; row++) {
			if(row != skipRow) {
				scoreBuf.delete(0, scoreBuf.length());
				scoreBuf.append(rankScores[row]);
				buffer.delete(0, buffer.length());
				buffer.append(rankNames[row]);
				buffer.append(" * * * * ");
				while(buffer.length() + scoreBuf.length() < 12) {
					scoreBuf.insert(0, 0);
				}
				buffer.append((Object) scoreBuf);
				App.font.drawString(graphics, buffer.toString(), GameCanvas.instance.getWidth() >> 1, y, Graphics.HCENTER);
			}
			y += App.font.lineHeight;
		}
	}

	/**
	 * Clears the line and centres text; with a width of 176 and text 40 wide, text starts at 68,
	 * the left arrow sits two '<' widths before it and the right arrow one '<' width after its
	 * end.
	 */
	private void drawTextLine(String text, int line) {
		if(textBuffer == null) {
			textBuffer = Image.createImage(GameCanvas.instance.getWidth(), App.font.lineHeight);
		}
		bufferGraphics = textBuffer.getGraphics();
		bufferGraphics.setColor(0x1B3577);
		bufferGraphics.fillRect(0, line * App.font.lineHeight, textBuffer.getWidth(), App.font.lineHeight);
		leftArrowX = (short) (textBuffer.getWidth() - App.font.stringWidth(text) >> 1);
		App.font.drawString(bufferGraphics, text, leftArrowX, line * App.font.lineHeight, 0);
		rightArrowX = (short) (leftArrowX + App.font.stringWidth(text) + App.font.charWidth('<'));
		leftArrowX -= (short) (App.font.charWidth('<') << 1);
	}

	private void loadLogo() {
		// Cleared because any key ends the logo in updateLogo, so a leftover press would skip it.
		GameCanvas.instance.keyStates = 0;
		try {
			logoImage = Image.createImage("/m.png");
			sparkImage = Image.createImage("/p.png");
		}
		catch(Exception e) {}
		// Both images start above their resting offset of 13 and fall into place.
		logoY = -100;
		logoVelocity = 0;
		sparkX = -150;
		sparkVelocity = 0;
		// This is the number of frames in two seconds; a frameTime of 50 ms gives 40 frames of
		// rest.
		logoFrames = (int) (2L * (1000L / GameCanvas.frameTime));
	}

	private void unloadLogo() {
		sparkImage = null;
		logoImage  = null;
	}

	private boolean updateLogo() {
		// Speed grows by one per update up to 9; on passing 13 it reverses at three quarters, so 9
		// becomes -6.
		if((++logoVelocity) > 9) {
			logoVelocity = 9;
		}
		if((logoY += logoVelocity) > 13) {
			logoY = 13;
			logoVelocity = -logoVelocity * 3 / 4;
		}
		if((++sparkVelocity) > 9) {
			sparkVelocity = 9;
		}
		if((sparkX += sparkVelocity) > 13) {
			sparkX = 13;
			sparkVelocity = -sparkVelocity * 3 / 4;
		}
		// Rest frames count down only while both images sit at 13 with no speed.
		if(logoY == 13 && logoVelocity == 0 && sparkX == 13 && sparkVelocity == 0) {
			logoFrames--;
		}
		// True when the rest frames run out or any key is down.
		if(logoFrames != 0 && GameCanvas.instance.keyStates == 0) {
			return false;
		}
		return true;
	}

	private void drawLogo(Graphics graphics) {
		final int width  = GameCanvas.instance.getWidth();
		final int height = GameCanvas.instance.getHeight();
		// The logo is centred; the two smaller images sit 103 and 137 pixels across from its left
		// edge.
		final int x = width - logoImage.getWidth() >> 1;
		final int y = height - logoImage.getHeight() >> 1;
		graphics.setColor(0xFF6600);
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(logoImage, x, y, 0);
		graphics.drawImage(sparkImage, x + 103, y + logoY, 0);
		graphics.drawImage(sparkImage, x + 137, y + sparkX, 0);
	}
}
