/*
 * Runs the in-game screen: initMenu advances the stage and round and loads the sprite sets,
 * animation tables, spawn script and map for it, isActive saves progress and resets per-level
 * state, update advances play once per frame and paint draws it. In normal rounds, update starts a
 * wave when the map column matches the spawn script, then runs each enemy slot's state machine,
 * the projectiles, the player's flowState machine and input, while car and bonus rounds go through
 * updateCar instead. The player is a pair of sprites in bodies and each enemy slot owns a pair in
 * enemyBodies; move, moveDepth, setPosition and setDepth always change both sprites of a pair
 * together. When a level ends, paint switches to drawEndScreen, and after the last stage the
 * credits scroll instead. The static loading flag marks a pause exit, so initMenu, isActive and
 * unload then keep the level as it was.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Screen {
	/**
	 * round runs 1 to 4 inside a stage and stage runs 1 to 3; initMenu advances both before
	 * loading, and round 4 is the bonus round.
	 */
	public static int stage = 1, round = 0;

	/**
	 * Screen shown again when the player pauses, when the game is over and when the credits end.
	 */
	public static TitleScreen navigator;

	/**
	 * Slots in sprites: 0 and 1 hold the player pair, 2 to 7 the three enemy pairs, 8 to 11 enemy
	 * projectiles, spriteBase to spriteBase+5 the pickups, 18 the held weapon and 19 and 20 thrown
	 * weapons or the stage 2 round 2 ball.
	 */
	private SpriteManager sprites;
	/**
	 * Background layer: slot 0 carries the passing sea creature and spawnMapObject fills the rest.
	 */
	private SpriteManager effects;
	/**
	 * Overlay layer: slots 0 to 2 carry each enemy slot's extra sprite, slot 4 explosions and
	 * slots 5 to 8 the bonus round smoke.
	 */
	private SpriteManager effectSprites;
	/**
	 * Two tables loaded from one file, picked as weaponAnims[pickupType - 1] for held and thrown
	 * weapons.
	 */
	private FrameSet[] weaponSets;
	/**
	 * Indexed by typeIndex of an enemy type id; a set is loaded only in the rounds that use it.
	 */
	private FrameSet[] enemyAnimSets;
	/**
	 * Entries 0 to 2 are palette variants drawn by spawnMapObject types 0 to 2; entry 3 is the
	 * only one loaded for the bonus round.
	 */
	public FrameSet[] bossAnimSets;
	/**
	 * Entry 0 draws the car body and entry 1 the parts that unlock over time.
	 */
	private FrameSet[] carSpriteSet;
	private FrameSet nengSet;
	public FrameSet explosionSet, smokeSet, progressAnimSet, atrSet;
	private FrameTable[] weaponAnims;
	private FrameTable[] enemyAnims;
	private FrameTable[] bossAnims;
	private FrameTable[] carAnims;
	private FrameTable nengAnims, hitAnims, smokeAnims, progressAnims, atrAnims;
	/**
	 * Two sprites for the player in normal rounds; spawnCar replaces it with thirteen entries for
	 * the car and its parts.
	 */
	private SpriteInstance[] bodies;
	/**
	 * Six entries, two per enemy slot: the even one carries ownerIndex and is used for every
	 * distance test, the odd one follows it.
	 */
	private SpriteInstance[] enemyBodies;
	/**
	 * Entry 0 is the weapon the player holds; entries 1 and 2 are thrown weapons tracked by
	 * bombState.
	 */
	private SpriteInstance[] bulletSprites;
	/**
	 * Four enemy projectiles, created on the first throw and drawn through sprite slots 8 to 11.
	 */
	private SpriteInstance[] bullets;
	/**
	 * Only used in stage 2 round 2, moved through its cycle by updateBoss and drawn by drawBall.
	 */
	private SpriteInstance ballSprite;
	private Image[] flotadorImages;
	public Image shadowImage;
	private Image silverImage, whiteImage, goImage, timeImage, bolaImage, endImage;

	/**
	 * spawning is true while a wave runs; it stops the automatic scroll and keeps move from
	 * scrolling the map, so the player stays on screen with the enemies.
	 */
	private boolean spawning, gameOver;

	/**
	 * spriteBase is the first pickup slot: 12 in normal rounds and 13 in the bonus round.
	 * shotWindow counts down from 800 ms after each attack, and updateCombo resets the combo when
	 * it runs out.
	 */
	private int spriteBase, shotWindow;

	/**
	 * Milliseconds left after game over before returning to the title; after the first 1000 ms a
	 * key press ends the wait early.
	 */
	private int gameOverTimer;
	/**
	 * fireState records which attack is running: 0 light, 1 strong, 2 combo finisher, 3 weapon
	 * throw. flowState is the player's state in updatePlayer, where 0 is free control, 8 dropping
	 * in and 5 knocked out.
	 */
	private byte fireState, shotIndex, flowState;
	/**
	 * powerGauge is fixed point with 8192 as full; each enemy defeated adds 409, so 20 kills reach
	 * 8180 and the 21st fills it. powerTimer counts the milliseconds spent powered up.
	 */
	private int powerGauge, powerTimer;
	private boolean poweredUp;

	/**
	 * Player health in the same fixed point as powerGauge: 8192 is full, and drawHud shows 124 *
	 * fuel >> 13 pixels, so 4096 draws 62.
	 */
	public static int fuel = 8192;
	public static int lives = 10;
	/**
	 * Damage dealt by the player's current hit; startAttack and updatePlayer set it to 10, 30 or
	 * 50 before each call to hitEnemies.
	 */
	public static short shotPower = 2048;
	/**
	 * 0 when empty handed, otherwise 1 or 2 for the weapon held.
	 */
	private byte pickupType = 0;
	private int effectSlot;

	/**
	 * Per thrown weapon, only entries 1 and 2 are used: 0 idle, 1 flying, 2 lying on the ground, 3
	 * falling.
	 */
	private byte[] bombState;
	/**
	 * Hits a thrown weapon has left; a weapon lands back to idle instead of lying on the ground
	 * once this reaches 0.
	 */
	private byte[] bombHits;
	private byte[] bombSide;

	/**
	 * Set when the level is over; paint then draws only drawEndScreen.
	 */
	private boolean endScreen;
	private boolean creditsDone;
	public static int score;
	private String[] endStats;
	/**
	 * invulnTimer runs 10000 ms after picking up tile 3 and makes the player blink. timeLeft
	 * starts at 20000 + stage * 10000 ms and its half is the time bonus.
	 */
	private int invulnTimer, timeLeft;
	/**
	 * Per enemy slot: 0 empty, -1 removed, 1 waiting, 2 approaching, 3 staggered, 4 knocked
	 * flying, 5 acting, 6 leaving, 7 blinking before exploding, 8 standing still.
	 */
	private byte[] enemyStates;
	private int[] enemyHealth;

	/**
	 * hintTimer is how long the go image shows after a wave; hintBlink swings between about 200
	 * and -200 so the image shows only while it is not negative.
	 */
	private int hintTimer, hintBlink;
	/**
	 * Set in stage 2 round 3 and stage 3 round 2, where a pursuing enemy drives the player along.
	 */
	private boolean carMode;
	private boolean bonusStage;
	/**
	 * bonusTenths grows once per counted update and every 10 roll into bonusSeconds, so the shown
	 * clock counts updates, not milliseconds.
	 */
	private short bonusSeconds, bonusTenths;
	/**
	 * speedCap starts at 4 and spawnCar adds one per unlocked car part.
	 */
	private int carSpeed, speedCap;

	/**
	 * Update counter that paces acceleration in updateCar; updateBonus starts it at -32 to delay
	 * the start, and updateBoss reuses it as the ball's falling speed.
	 */
	private byte accelTimer;
	/**
	 * Stage 2 round 1 only: runnerTimer builds up while no enemy is alive between waves, and
	 * runnerActive is true while the type 18 enemy it spawns is on screen.
	 */
	private int runnerTimer;
	private boolean runnerActive;
	/**
	 * Set after the last round of stage 3; from then on update and paint only scroll the credits.
	 */
	private boolean endingShown;
	private String[] creditLines;
	/**
	 * Index of the intro text for the next level, computed in initMenu; -1 means none.
	 */
	private byte introIndex;
	private Object midiHandle;
	private FrameSet seaAnimSet;
	private FrameTable seaAnims;
	/**
	 * 0 moves the sea creature left to right, 1 right to left.
	 */
	private byte seaDirection;
	private int seaTimer;

	/**
	 * cheatStep is how far a key sequence has got; cheatTimer gives 1000 ms for each next key
	 * before the step resets to -1.
	 */
	private int cheatTimer, cheatStep;
	/**
	 * Set at the first level end; afterwards the car is loaded without its palette file.
	 */
	private boolean altCar = false;
	// spawn lanes per wave entry (0-2 enter from the left, 3-5 from the right)
	private static final byte[][] spawnLanes = { { 1 }, { 4 }, { 0, 2 }, { 0, 1 }, { 1, 2 }, { 3, 5 }, { 3, 4 },
			{ 4, 5 }, { 0, 1, 2 }, { 3, 4, 5 }, { 0, 2, 4 }, { 3, 5, 1 }, { 1, 4 }, { 0, 5 }, { 2, 3 }, { 0, 3 },
			{ 2, 5 } };
	/**
	 * State last passed to setPlayerState; setting it to -1 forces the next call to restart the
	 * animations.
	 */
	private int playerState;
	/**
	 * While powered up, 1 if the walk animation is on sprite slot 0 and 0 if the idle one is.
	 */
	private int moving;
	/**
	 * 1 for right and 0 for left, for the player and for enemyFacing alike.
	 */
	private int facing = 1;

	/**
	 * Transform passed to startAnim: 0 when facing right, 1 when facing left, with 32 added for
	 * some animations.
	 */
	private int flipFlag;
	/**
	 * Set when the map reaches its end; it stops new waves and starts the exit jump.
	 */
	private boolean endReached;
	/**
	 * True while drawEndScreen is drawing the circle transition.
	 */
	private boolean transitionActive;
	/**
	 * The bonus round adds a puff behind the car every 400 ms, cycling smokeFrame through overlay
	 * slots 5 to 8.
	 */
	private int smokeTimer;
	private byte smokeFrame;
	public boolean levelDone;
	public boolean playerMoved;

	/**
	 * Each CELL array is the list of enemy type ids placed by one spawn entry; the ids are even
	 * numbers from 2 to 22 that typeIndex turns into set indexes.
	 */
	private static final byte[] CELL_0 = { 2 };
	private static final byte[] CELL_1 = { 2, 2 };
	private static final byte[] CELL_2 = { 2, 2, 2 };
	private static final byte[] CELL_3 = { 2, 4 };
	private static final byte[] CELL_4 = { 4, 4 };
	private static final byte[] CELL_5 = { 4, 4, 4 };
	private static final byte[] CELL_6 = { 2, 10 };
	private static final byte[] CELL_7 = { 10, 2, 2 };
	private static final byte[] CELL_8 = { 10, 4, 4 };
	private static final byte[] CELL_9 = { 6 };
	private static final byte[] CELL_10 = { 6, 6 };
	private static final byte[] CELL_11 = { 6, 6, 6 };
	private static final byte[] CELL_12 = { 2, 4, 6 };
	private static final byte[] CELL_13 = { 2, 6, 2 };
	private static final byte[] CELL_14 = { 4, 6, 4 };
	private static final byte[] CELL_15 = { 6, 10, 6 };
	private static final byte[] CELL_16 = { 8 };
	private static final byte[] CELL_17 = { 8, 8 };
	private static final byte[] CELL_18 = { 8, 2 };
	private static final byte[] CELL_19 = { 8, 2, 2 };
	private static final byte[] CELL_20 = { 8, 4, 4 };
	private static final byte[] CELL_21 = { 10, 8 };
	private static final byte[] CELL_22 = { 10, 8, 4 };
	private static final byte[] CELL_23 = { 8, 20 };
	private static final byte[] CELL_24 = { 8, 6, 20 };
	private static final byte[] CELL_25 = { 14 };
	private static final byte[] CELL_26 = { 8, 14, 20 };
	private static final byte[] CELL_27 = { 6, 14, 6 };
	private static final byte[] CELL_28 = { 8, 20, 8 };
	private static final byte[] CELL_29 = { 20, 8, 20 };
	private static final byte[] CELL_30 = { 20, 20 };
	private static final byte[] CELL_31 = { 14, 20 };
	private static final byte[] CELL_32 = { 6, 14 };
	private static final byte[] CELL_33 = { 20, 14, 20 };
	private static final byte[] CELL_34 = { 8, 8 };
	private static final byte[] CELL_35 = { 8, 8, 14 };
	private static final byte[] CELL_36 = { 20, 20, 20 };
	private static final byte[] CELL_37 = { 8, 8, 8 };
	private static final byte[] CELL_38 = { 16, 16 };
	private static final byte[] CELL_39 = { 16, 16, 16 };
	private static final byte[] CELL_40 = { 16, 20, 16 };
	private static final byte[] CELL_41 = { 20, 16, 20 };
	private static final byte[] CELL_42 = { 20, 12, 20 };
	private static final byte[] CELL_43 = { 16, 12, 20 };
	private static final byte[] CELL_44 = { 20, 12, 16 };
	private static final byte[] CELL_45 = { 12, 20 };
	private static final byte[] CELL_46 = { 22 };
	private static final byte[] CELL_47 = { 12 };
	private static final byte[] CELL_48 = { 6, 12, 6 };
	private static final byte[] CELL_49 = { 6, 16, 6 };
	private static final byte[] CELL_50 = { 20, 6, 20 };
	private static final byte[] CELL_51 = { 10 };
	// enemy type ids per wave entry
	private static final byte[][] spawnTypes = { CELL_0, CELL_1, CELL_2, CELL_3, CELL_4, CELL_5, CELL_6, CELL_7,
			CELL_8, CELL_9, CELL_10, CELL_11, CELL_12, CELL_13, CELL_14, CELL_15, CELL_16, CELL_17, CELL_18, CELL_19,
			CELL_20, CELL_21, CELL_22, CELL_23, CELL_24, CELL_25, CELL_26, CELL_27, CELL_28, CELL_29, CELL_30, CELL_31,
			CELL_32, CELL_33, CELL_34, CELL_35, CELL_36, CELL_37, CELL_38, CELL_39, CELL_40, CELL_41, CELL_42, CELL_43,
			CELL_44, CELL_45, CELL_46, CELL_47, CELL_48, CELL_49, CELL_50, CELL_51 };

	/**
	 * seqStep is the entry of the wave in progress, waveGroup how many of its enemies have been
	 * placed (at most 3), aliveCount how many are alive and spawnCount how many have been removed.
	 */
	private byte seqStep, waveGroup, aliveCount, spawnCount;
	/**
	 * Built by loadWave: the type list, lane list and alive limit of each entry in the current
	 * wave.
	 */
	private byte[][] seqTypes;

	private byte[][] seqLanes;
	private byte[] seqLimits;
	/**
	 * Map column at which each wave starts; it holds one more element than there are waves and
	 * that extra one stays 0.
	 */
	private short[] spawnTimes;
	private int seqLength;
	private byte spawnIndex;
	/**
	 * Per wave, triples of (spawnLanes index, spawnTypes index, alive limit) read by
	 * loadSpawnScript.
	 */
	private byte[][] spawnScript;

	public static StringBuffer numberBuffer = new StringBuffer();

	/**
	 * The byte read after the previous number, so readNumber starts from it; -1 forces a fresh
	 * read. It is static and carries over between files.
	 */
	public static byte lastByte = -1;

	/**
	 * Holds back further spawns after a boss-engaging spawn until all enemies of the entry are
	 * gone.
	 */
	public boolean waveHold;
	/**
	 * Set by modeForType for type 22, or types 10 and 12 at column 65 in round 3; it makes types
	 * 10 and 12 damageable and changes where chargers go when they leave the screen.
	 */
	private boolean bossEngaged;
	private byte[] enemyTypes;
	/**
	 * -1 for a free enemy slot, otherwise the slot's own index.
	 */
	private byte[] slotUsed;
	/**
	 * Behaviour chosen by modeForType: 0 to 2 melee with different speeds, 3 thrower, 4 charger, 5
	 * car pursuer, 6 bomber, 7 boss.
	 */
	private byte[] enemyMode;
	private byte curSlot;
	/**
	 * Blink step counter for state 7, advanced together with enemyTicks.
	 */
	private byte[] enemyPhase;

	private int[] enemyTicks;
	/**
	 * Both tables are indexed by typeIndex; a defeated enemy of index 6 subtracts 1000 from the
	 * score.
	 */
	public static final int[] enemyMaxHealth = { 100, 125, 150, 100, 500, 1000, 100, 100, 100, 200, 1000 };
	public static final int[] enemyScore = { 100, 150, 300, 200, 1000, 5000, -1000, 200, 100, 500, 2500 };
	/**
	 * Scratch values for updateEnemy, overwritten for every slot.
	 */
	private int moveX, moveY, animDir;
	/**
	 * Jump target for a knocked-out enemy in 13-bit fixed point, set to twice jumpHeight and
	 * halved after each bounce while above 131072 (16 pixels).
	 */
	private int[] bounceHeight;
	/**
	 * Counts down the wait in state 1 and up for the pursuer's and charger's timing.
	 */
	private int[] enemyTimers;
	/**
	 * Ball cycle in updateBoss: 0 wait, 1 track the player, 2 drop, 3 lift; bossTimer holds the
	 * negative delays between them.
	 */
	private byte bossPhase;
	private int bossTimer;
	/**
	 * Swing count for melee attackers; thrower code reuses it to hold the current frame number.
	 */
	private byte[] enemyHits;
	/**
	 * Set once an attack animation reaches its hit frame, so each swing damages the player at most
	 * once.
	 */
	private boolean[] enemyHitReady = new boolean[3];
	/**
	 * Per throwKind, (x, y) offsets from the thrower for frames 0, 1 and 2; x is mirrored by
	 * throwDir.
	 */
	private static final short[][] attackOffsets = { { 28, -40, 0, -40, -19, -38 }, { 1000, 1000, 1000, 1000, -32, -32 },
			{ 1000, 1000, -26, -52, -15, -34 } };

	/**
	 * One shared throw in progress: throwing stays true until the thrower's animation ends, so
	 * only one enemy holds a projectile at a time.
	 */
	private byte throwDir = 1, throwKind, throwSlot;
	private boolean throwing;
	/**
	 * Scratch values written by horizontalStep, separateEnemy, inFront and hitEnemies;
	 * verticalStep reads the moveStep that horizontalStep left, so that call must come first.
	 */
	private int deltaX, absDeltaX, moveStep, rangeLimit, edgeMargin;
	/**
	 * -1 lets enemies face the player; updateCar sets 1 so the pursuer always faces right.
	 */
	private byte forcedDir = -1;
	/**
	 * Per projectile: 0 free, 1 arcing ring, 2 flying straight, 3 ring stuck on the player, 4
	 * still held by the thrower.
	 */
	private byte[] bulletStates;
	private byte[] bulletDirs;

	/**
	 * Last animation id started per slot; setEnemyAnim skips repeats of the same id and facing,
	 * and -1 forces a restart.
	 */
	private int[] enemyAnimKey;
	/**
	 * 1 once the hit flash has started on a slot's second sprite, so separateEnemy does not
	 * restart it every update.
	 */
	private byte[] layerFlags;
	private int[] enemyFacing;
	/**
	 * Presses counted while a ring is stuck and the window (2000 ms) after which they reset.
	 */
	private int ringPresses, ringTimer;

	/**
	 * dropDir picks the depth direction of the idle hop. pendingPickup remembers which weapon was
	 * thrown so picking it up again restores it.
	 */
	private byte dropDir, pendingPickup;
	private int pairBase;
	/**
	 * barsDirty asks drawHud to redraw the top bars; colorIndex alternates the flashing full
	 * gauge.
	 */
	private boolean barsDirty;
	private int colorIndex, barHeight;
	/**
	 * Asks drawEnemyHud to refresh the enemy panel.
	 */
	private boolean hudRedraw;
	/**
	 * hitEnemyIndex is the slot shown in the enemy panel, -1 for none; hudIndex is its typeIndex
	 * and lastHudIndex the one last built, so a change rebuilds the panel.
	 */
	private int hitEnemyIndex, hudIndex, lastHudIndex;

	/**
	 * Five rows of colour for the fuel bar and the enemy health bar.
	 */
	public static final int[] hudBarColors = { 0xB85F00, 0xD69900, 0xFFE600, 0xEBC000, 0xC37300 };

	/**
	 * gaugeColors paints the three rows of the power gauge; flashColors alternate over it while it
	 * is full.
	 */
	public static final int[] gaugeColors = { 0x24762C, 0x14AE24, 0x24762C };
	public static final int[] flashColors = { 0x14AE24, 0xAAFFAA };
	/**
	 * Name drawn in the enemy panel, indexed by typeIndex.
	 */
	public static final String[] characterNames = { "Hans", "Jurgen", "Florian", "Coco", "Jaseljof", "Gorila", "Policia",
			"Oso", "Pizzero", "Laco", "Tommy" };
	/**
	 * Pairs of (x, y) offsets per typeIndex for drawing the portrait frame in the 16 by 16 box.
	 */
	public static final int[] hudOffsets = { 5, 53, 5, 53, 5, 53, 0, 48, 6, 55, -6, 52, 0, 0, 6, 40, 0, 0, 0, 48, 0, 48 };
	/**
	 * Off-screen 76 by 18 image the enemy panel is built in, then drawn in one call by paint.
	 */
	private Image hudImage;
	private Graphics hudGraphics;
	private static boolean hudRebuild;
	/**
	 * Next effects slot used by spawnMapObject.
	 */
	private byte effectCounter;
	private byte itemSlot;

	/**
	 * Six map items whose kind picks behaviour: 1 and 2 breakable, 3 score, 4 life, 5 fuel, 6 and
	 * 7 obstacles.
	 */
	private SpriteInstance[] pickups;

	/**
	 * Circle transition: ringCount grows each frame and circleRadius is the largest ring still to
	 * draw; ringColor alternates circleColors.
	 */
	private int circleRadius;
	private byte ringCount, ringColor;
	/**
	 * endTimer times the pauses on the end screen; scrollStep is the car's speed as it drives off,
	 * growing by 1 per frame.
	 */
	private int endTimer;
	private short scrollStep;
	private boolean carShown, statsShown;
	public static final int[] circleColors = { 0x4982C2, 0x1B3577 };
	public static boolean loading = false;
	public static MapView mapView;
	/**
	 * The player's depth must stay strictly between scrollMin and scrollMax; moveDepth and moveCar
	 * undo a step that reaches either.
	 */
	private short scrollMin, scrollMax;

	/**
	 * jumpHeight is the jump target in 13-bit fixed point; jumpTarget is the target of the current
	 * special jump.
	 */
	private int jumpHeight, jumpTarget;

	public boolean finalCardShown;
	/**
	 * Credits offset in pixels during the ending, and milliseconds accumulated by the stats reveal
	 * on the end screen.
	 */
	private int creditScroll;
	/**
	 * z order for car parts 0 to 11 in spawnCar.
	 */
	public static final byte[] zOrderTable = { 100, 99, 98, 101, 102, 121, 122, 123, 124, 125, 126, 127 };

	/**
	 * Car parts 3 to 11 that have been unlocked; saved by isActive and read by spawnCar.
	 */
	public static byte[] unlockFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static String[] introLines;
	/**
	 * Shared state for drawLines, drawScrollingLines and clearLines: the texts, their centred x,
	 * the size and last scroll of the two buffers.
	 */
	public static short lineCount = 0;
	public static short[] lineOffsets = null;
	public static String[] lineTexts = null;
	public static int linesWidth;
	public static int linesHeight;
	public static int linesScroll;
	public static Image linesImage = null;
	private static Graphics linesGraphics = null;
	public static Image linesBackImage = null;
	private static Graphics linesBackGraphics = null;

	/**
	 * Called when the screen is shown or hidden: showing asks for a full HUD redraw, hiding stops
	 * the music, and both set the canvas's suspended flag.
	 */
	public final void setRunning(boolean shown) {
		if(shown) {
			this.barsDirty = this.hudRedraw = true;
		} else {
			if(App.sSoundOn) {
				if(this.midiHandle != null) {
					GameCanvas.instance.stopSound(this.midiHandle);
				}

				App.sSoundPlaying = false;
			}

		}
		GameCanvas.instance.suspended = !shown;
	}

	/**
	 * Prepares a level: on a pause return (loading) it only makes sure the music is loaded;
	 * otherwise it advances round and stage, then either sets up the ending or loads every
	 * resource the new round needs.
	 */
	public final void initMenu() {
		if(this.midiHandle == null) {
			this.midiHandle = GameCanvas.instance.loadSound("/ingame.mid", "audio/midi");
		}
		if(loading) {
			return;
		}
		long startTime = System.currentTimeMillis();
		// Round 4 rolls into round 1 of the next stage, so stage 1 round 4 is followed by stage 2
		// round 1; after stage 3 everything wraps to stage 1 round 0, the ending is shown and
		// 10000 points are added.
		++round;
		if(round > 4) {
			round = 1;
			++stage;
		}

		if(stage > 3) {
			stage = 1;
			round = 0;
			this.endingShown = true;
			score += 10000;
		}

		if(!this.endingShown) {
			// Four intro texts per stage, so stage 2 round 3 gives index 7.
			this.introIndex = (byte)((stage - 1) * 4 + round);
		} else {
			this.introIndex = -1;
		}

		if(this.endingShown) {
			try {
				endImage = Image.createImage("/neng_final.png");
			} catch(Exception e) {
			}

			String[] finalLines;
			(finalLines = App.loadLines("/final.txt", App.font, GameCanvas.instance.getWidth(), null))[6] = "" + score;
			String[] creditText = App.loadLines("/credits.txt", App.font, GameCanvas.instance.getWidth(), null);
			// The final text comes first and the credits follow it in one list.
			this.creditLines = new String[finalLines.length + creditText.length];

			for(int i = 0; i < this.creditLines.length; ++i) {
				if(i < finalLines.length) {
					this.creditLines[i] = finalLines[i];
				} else {
					this.creditLines[i] = creditText[i - finalLines.length];
				}
			}

			System.gc();
			// drawLines caches the centred positions; creditScroll starts at the screen height so
			// the text begins just below the screen and rises.
			drawLines(this.creditLines, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			GameCanvas.instance.keyStates = 0;
			this.creditScroll = GameCanvas.instance.getHeight();
		} else {
			bonusStage = false;
			if(round == 4) {
				bonusStage = true;
			}

			// renderer is set so the manager can call back into drawGlyph and drawSpecialSprite.
			sprites = new SpriteManager(21);
			SpriteManager.renderer = this;

			try {
				if(!bonusStage) {
					this.spriteBase = 12;
					this.itemSlot = (byte)this.spriteBase;
					// The player sets are loaded once, the first time, and kept for later rounds.
					if(nengSet == null) {
						nengSet = (new FrameSet()).load("/neng.s");
						this.weaponSets = new FrameSet[2];
						this.weaponSets[0] = (new FrameSet()).load("/neng_weapons.s");
						this.weaponSets[1] = (new FrameSet()).load("/neng_weapons.s");
						this.weaponAnims = new FrameTable[2];
						this.weaponAnims[0] = (new FrameTable()).load("/neng_weapons.a", this.weaponSets[0]);
						this.weaponAnims[1] = (new FrameTable()).load("/neng_weapons.a", this.weaponSets[1]);
						this.nengAnims = (new FrameTable()).load("/neng.a", nengSet);
					}

					if(this.enemyAnimSets == null) {
						this.enemyAnimSets = new FrameSet[12];
						this.enemyAnims = new FrameTable[12];
					}

					// Each enemy set is loaded the first time a round that uses it starts and is
					// kept afterwards.
					if(this.enemyAnimSets[0] == null && stage == 1) {
						this.enemyAnimSets[0] = (new FrameSet()).load("/hans.s");
						this.enemyAnims[0] = (new FrameTable()).load("/hans.a", this.enemyAnimSets[0]);
					}

					if(this.enemyAnimSets[1] == null && stage == 1) {
						this.enemyAnimSets[1] = (new FrameSet()).loadWithPalette("/hans.s", "/hans_b.pal", -1, -1);
						this.enemyAnims[1] = (new FrameTable()).load("/hans.a", this.enemyAnimSets[1]);
					}

					// && binds tighter than ||, so the null check only guards the stage 1 case;
					// stage 2 round 1 and stage 3 round 3 load this set again every time.
					if(this.enemyAnimSets[2] == null && stage == 1 && (round == 1 || round == 2 || round == 3) || stage == 2 && round == 1 || stage == 3 && round == 3) {
						this.enemyAnimSets[2] = (new FrameSet()).loadWithPalette("/hans.s", "/hans_c.pal", -1, -1);
						this.enemyAnims[2] = (new FrameTable()).load("/hans.a", this.enemyAnimSets[2]);
					}

					if(this.enemyAnimSets[4] == null && stage == 1) {
						this.enemyAnimSets[4] = (new FrameSet()).load("/hasselhoff.s");
						this.enemyAnims[4] = (new FrameTable()).load("/hasselhoff.a", this.enemyAnimSets[4]);
						// Only index 0 is loaded and every reader uses index 0.
						this.flotadorImages = new Image[4];
						this.flotadorImages[0] = Image.createImage("/flotador.png");
					}

					if(this.enemyAnimSets[3] == null && (stage == 1 && round == 3 || stage == 2 && round <= 2)) {
						this.enemyAnimSets[3] = (new FrameSet()).load("/crocodile.s");
						this.enemyAnims[3] = (new FrameTable()).load("/crocodile.a", this.enemyAnimSets[3]);
					}

					if(this.enemyAnimSets[9] == null && (stage == 2 && round < 3 || stage == 3 && (round == 1 || round == 3))) {
						this.enemyAnimSets[9] = (new FrameSet()).loadWithPalette("/crocodile.s", "/coco_b.pal", -1, -1);
						this.enemyAnims[9] = (new FrameTable()).load("/crocodile.a", this.enemyAnimSets[9]);
					}

					if(this.enemyAnimSets[10] == null && stage == 3 && (round == 1 || round == 3)) {
						this.enemyAnimSets[10] = (new FrameSet()).loadWithPalette("/crocodile.s", "/coco_c.pal", -1, -1);
						this.enemyAnims[10] = (new FrameTable()).load("/crocodile.a", this.enemyAnimSets[10]);
					}

					if(this.enemyAnimSets[6] == null && stage == 2) {
						this.enemyAnimSets[6] = (new FrameSet()).load("/police.s");
						this.enemyAnims[6] = (new FrameTable()).load("/police.a", this.enemyAnimSets[6]);
					}

					if(this.enemyAnimSets[5] == null && stage == 3) {
						this.enemyAnimSets[5] = (new FrameSet()).load("/gorila.s");
						this.enemyAnims[5] = (new FrameTable()).load("/gorila.a", this.enemyAnimSets[5]);
					}

					if(this.enemyAnimSets[7] == null && stage == 3 && (round == 1 || round == 3)) {
						this.enemyAnimSets[7] = (new FrameSet()).load("/oso.s");
						this.enemyAnims[7] = (new FrameTable()).load("/oso.a", this.enemyAnimSets[7]);
					}

					if(this.enemyAnimSets[8] == null && stage == 2 && round == 1) {
						this.enemyAnimSets[8] = (new FrameSet()).load("/pizzaman.s");
						this.enemyAnims[8] = (new FrameTable()).load("/pizzaman.a", this.enemyAnimSets[8]);
					}

					// The ball in stage 2 round 2 restarts its cycle at phase 0 each time the
					// round loads.
					if(stage == 2 && round == 2) {
						this.bolaImage = Image.createImage("/bola.png");
						this.bossPhase = 0;
						this.bossTimer = 0;
					}

					if(this.bossAnimSets == null) {
						this.bossAnimSets = new FrameSet[4];
						this.bossAnims = new FrameTable[4];
						this.bossAnimSets[0] = (new FrameSet()).loadWithPalette("/buenafuente_b.s", "/buenafuente_b_3.pal", 1, 5);
						this.bossAnimSets[1] = (new FrameSet()).load("/buenafuente_b.s");
						this.bossAnimSets[2] = (new FrameSet()).loadWithPalette("/buenafuente_b.s", "/buenafuente_b_2.pal", 1, 5);
						this.bossAnimSets[3] = (new FrameSet()).load("/angie.s");
						this.bossAnims[0] = (new FrameTable()).load("/buenafuente_b.a", this.bossAnimSets[0]);
						this.bossAnims[1] = (new FrameTable()).load("/buenafuente_b.a", this.bossAnimSets[1]);
						this.bossAnims[2] = (new FrameTable()).load("/buenafuente_b.a", this.bossAnimSets[2]);
						this.bossAnims[3] = (new FrameTable()).load("/angie.a", this.bossAnimSets[3]);
						this.progressAnimSet = (new FrameSet()).load("/buenafuente_p.s");
						this.progressAnims = (new FrameTable()).load("/buenafuente_p.a", this.progressAnimSet);
					}

					if(stage == 1 && this.seaAnimSet == null) {
						this.seaAnimSet = (new FrameSet()).load("/sea_anims.s");
						this.seaAnims = (new FrameTable()).load("/sea_anims.a", this.seaAnimSet);
					}
				} else {
					if(this.bossAnimSets == null) {
						this.bossAnimSets = new FrameSet[4];
						this.bossAnims = new FrameTable[4];
						this.bossAnimSets[3] = (new FrameSet()).load("/angie.s");
						this.bossAnims[3] = (new FrameTable()).load("/angie.a", this.bossAnimSets[3]);
					}

					// The bonus round keeps its pickups from slot 13 on and reloads the car sets
					// every time.
					this.spriteBase = 13;
					this.itemSlot = (byte)this.spriteBase;
					this.carSpriteSet = new FrameSet[2];
					if(!this.altCar) {
						this.carSpriteSet[0] = (new FrameSet()).loadWithPalette("/coche.s", "/coche.pal", 1, 1);
					} else {
						this.carSpriteSet[0] = (new FrameSet()).load("/coche.s");
					}
					this.carSpriteSet[1] = (new FrameSet()).load("/coche_p.s");
					this.carAnims = new FrameTable[2];
					this.carAnims[0] = (new FrameTable()).load("/coche.a", this.carSpriteSet[0]);
					this.carAnims[1] = (new FrameTable()).load("/coche_p.a", this.carSpriteSet[1]);
					if(this.smokeSet == null) {
						this.smokeSet = (new FrameSet()).load("/humo.s");
						this.smokeAnims = (new FrameTable()).load("/humo.a", this.smokeSet);
					}

					if(this.timeImage == null) {
						this.timeImage = Image.createImage("/time.png");
					}
				}

				if(this.explosionSet == null) {
					this.explosionSet = (new FrameSet()).load("/explosion.s");
					this.hitAnims = (new FrameTable()).load("/explosion.a", this.explosionSet);
				}

				if(this.atrSet == null) {
					this.atrSet = (new FrameSet()).load("/atr.s");
					this.atrAnims = (new FrameTable()).load("/atr.a", this.atrSet);
				}

				// New managers each level, so no effect from the last level carries over.
				this.effects = new SpriteManager(10);
				this.effectSprites = new SpriteManager(10);
				if(this.goImage == null) {
					this.goImage = Image.createImage("/go.png");
					this.shadowImage = Image.createImage("/sombra_t.png");
					this.silverImage = Image.createImage("/marcador.png");
				}

				if(this.whiteImage == null) {
					this.whiteImage = Image.createImage("/marcador_2.png");
				}

				if(this.hudImage == null) {
					this.hudImage = Image.createImage(76, 18);
				}

				// Level files are named stage_round, so stage 2 round 3 reads /2_3.txt and
				// /2_3.m3.
				this.loadSpawnScript("/" + stage + "_" + round + ".txt");
				mapView = new MapView("/" + stage + "_" + round + ".m3", 16, 0, 0, this);
				if(this.endStats == null) {
					this.endStats = App.loadLines("/endstats.txt", App.font, GameCanvas.instance.getWidth(), null);
				}
			} catch(Exception e) {
			}

			long elapsed = System.currentTimeMillis();
			// The loading screen lasts at least 5000 ms: if loading took 1200 ms, the thread
			// sleeps another 3800.
			if((elapsed -= startTime) < 5000L) {
				try {
					Thread.sleep(5000L - elapsed);
				} catch(InterruptedException e) {
				}
			}

		}
	}

	/**
	 * Creates the slot arrays that survive between levels and stores the screen to return to.
	 */
	public GameMain(TitleScreen screen) {
		this.enemyAnimKey = new int[3];
		this.layerFlags = new byte[3];
		this.enemyFacing = new int[3];
		this.barsDirty = true;
		this.barHeight = 0;
		this.hudRedraw = true;
		this.hitEnemyIndex = -1;
		this.hudIndex = this.lastHudIndex = -1;
		this.creditScroll = 0;
		navigator = screen;
	}

	/**
	 * Stops the music and drops the ending text; unless the game is only paused, it also drops the
	 * per-enemy arrays so isActive builds them fresh.
	 */
	public final void unload() {
		if(App.sSoundPlaying) {
			if(this.midiHandle != null) {
				GameCanvas.instance.stopSound(this.midiHandle);
			}

			App.sSoundPlaying = false;
		}

		if(this.endImage != null || lineTexts != null) {
			this.endImage = null;
			clearLines();
		}

		if(!loading) {
			this.enemyTypes = null;
			this.enemyHealth = null;
			this.bounceHeight = null;
			this.slotUsed = null;
			this.enemyTimers = null;
			this.enemyHits = null;
			this.enemyMode = null;
			this.spawnScript = null;
			this.seqLanes = null;
			this.seqTypes = null;
			this.seqLimits = null;
			System.gc();
		}

	}

	/**
	 * Starts a level after initMenu: it saves progress, resets the level counters, builds the
	 * enemy slots and the player pair, and sets up car or ball rounds; pause returns and the
	 * ending skip all of it.
	 */
	public final boolean isActive() {
		if(loading) {
			return true;
		}
		if(this.endingShown) {
			return true;
		}
		if(mapView != null) {
			mapView.renderBuffer(true);
		}

		byte[][] saveData;
		(saveData = new byte[1][11 + unlockFlags.length])[0][0] = (byte)stage;
		saveData[0][1] = (byte)round;
		GameCanvas.writeInt(fuel, saveData[0], 2);
		GameCanvas.writeInt(score, saveData[0], 6);
		saveData[0][10] = (byte)lives;
		System.arraycopy(unlockFlags, 0, saveData[0], 11, unlockFlags.length);
		GameCanvas.saveRecords("neng_save", saveData);
		// The player walks in a 48-pixel band at the bottom of the view.
		this.scrollMin = (short)(mapView.viewHeight - 48);
		this.scrollMax = mapView.viewHeight;
		this.creditScroll = 0;
		this.accelTimer = 0;
		this.endScreen = this.creditsDone = this.spawning = this.endReached = this.carMode = false;
		this.barsDirty = this.hudRedraw = true;
		this.pickupType = 0;
		this.bossEngaged = false;
		hudRebuild = true;
		this.gameOver = false;
		this.levelDone = false;
		this.gameOverTimer = 2000;
		// Stage 2 gives 40000 ms.
		this.timeLeft = 20000 + stage * 10000;
		this.bonusSeconds = this.bonusTenths = 0;
		this.forcedDir = -1;
		this.seqStep = this.waveGroup = this.aliveCount = this.spawnCount = this.spawnIndex = 0;
		this.seqLength = 0;
		// Slot arrays are built only after unload has cleared them, so a pause return keeps
		// enemies as they were.
		if(this.enemyTypes == null) {
			this.enemyTypes = new byte[3];
			this.enemyHealth = new int[3];
			this.bounceHeight = new int[3];
			this.slotUsed = new byte[3];
			this.enemyTimers = new int[3];
			this.enemyHits = new byte[3];
			this.enemyMode = new byte[3];
			this.enemyPhase = new byte[3];
			this.enemyTicks = new int[3];

			for(int i = 0; i < 3; ++i) {
				this.slotUsed[i] = -1;
			}
		}

		// The bonus round builds the car instead of the player.
		if(bonusStage) {
			return this.updateBonus();
		}
		// Ground depth is a fifth of the view above its bottom: a 120-pixel view gives 96.
		int groundY = mapView.viewHeight - mapView.viewHeight / 5;
		if(this.sprites == null) {
			this.sprites = new SpriteManager(21);
		}
		this.effectSlot = 18;
		// bodies[0] is sprite slot 1 and bodies[1] slot 0; zOrder 120 on bodies[1] is how move and
		// moveDepth tell the player's pair from an enemy's.
		this.bodies = new SpriteInstance[2];
		this.bodies[0] = this.sprites.sprites[1];
		this.bodies[1] = this.sprites.sprites[0];
		this.bodies[1].zOrder = 120;
		this.bodies[0].zOrder = 121;
		setDepth(this.bodies, 0, groundY);

		this.bulletSprites = new SpriteInstance[3];
		this.enemyBodies = new SpriteInstance[6];
		this.resetPlayerPosition();
		this.flowState = 8;
		// + binds before <<, so two frames of 20 and 24 pixels give 44 << 12 = 180224, which is 22
		// pixels in updateJump's 13-bit scale.
		this.jumpHeight = this.nengSet.frames[1].height + this.nengSet.frames[2].height << 12;
		this.enemyStates = new byte[3];
		this.bullets = new SpriteInstance[4];
		this.bombState = new byte[3];
		this.bombSide = new byte[3];
		this.bombHits = new byte[3];
		this.bulletStates = new byte[4];
		this.bulletDirs = new byte[4];

		// Car rounds start with a pursuer in enemy slot 0: type 14 in stage 2 and type 12 in stage
		// 3, both in mode 5.
		if(stage == 2 && round == 3 || stage == 3 && round == 2) {
			this.speedCap = 4;
			this.carSpeed = 0;
			this.carMode = true;
			this.carSpriteSet = new FrameSet[2];
			this.carSpriteSet[0] = new FrameSet();
			this.carSpriteSet[1] = new FrameSet();
			if(stage == 2) {
				this.spawnEnemy((byte)14, 1, (byte)5);
			}

			if(stage == 3) {
				this.spawnEnemy((byte)12, 1, (byte)5);
			}
		}

		// Glyph 23 routes the ball's drawing to drawBall; starting at x -100 keeps it off screen
		// until phase 0 ends.
		if(stage == 2 && round == 2) {
			(this.ballSprite = new SpriteInstance()).dieCode = -4;
			this.sprites.place(this.ballSprite, 20, (byte)23);
			this.ballSprite.posX = -100;
			this.ballSprite.posY = 0;
			this.ballSprite.baseOffset = mapView.viewHeight - mapView.viewHeight / 5;
			this.ballSprite.zOrder = 126;
		}

		return true;
	}

	/**
	 * Starts the bonus round: accelTimer -32 holds the count for 32 updates, and the car is placed
	 * just inside the left edge at a sixth above the view bottom.
	 */
	private boolean updateBonus() {
		this.accelTimer = -32;
		this.carSpeed = 0;
		int groundY = mapView.viewHeight - mapView.viewHeight / 6;
		this.spawnCar(this.carSpriteSet[0].frames[0].width / 2 + 8, 0, groundY, false);
		return true;
	}

	/**
	 * Rebuilds the sprite list as the car: parts 0 to 2 always, parts 3 to 11 only when unlocked,
	 * each unlocked part adding 1 to speedCap, so two unlocked parts give a cap of 6. With reload
	 * set, the car sets are released and loaded again so a change of altCar takes effect.
	 */
	private void spawnCar(int x, int y, int depth, boolean reload) {
		this.speedCap = 4;
		this.sprites.clear();

		if(this.carSpriteSet == null || reload) {
			if(reload && this.carSpriteSet != null) {
				this.carSpriteSet[0].release();
				this.carSpriteSet[1].release();
				if(this.carAnims != null) {
					this.carAnims[0].release();
					this.carAnims[1].release();
				}

				this.carSpriteSet = null;
				this.carAnims = null;
				System.gc();
			}

			this.carSpriteSet = new FrameSet[2];

			try {
				if(!this.altCar) {
					this.carSpriteSet[0] = (new FrameSet()).loadWithPalette("/coche.s", "/coche.pal", 1, 1);
				} else {
					this.carSpriteSet[0] = (new FrameSet()).load("/coche.s");
				}

				this.carSpriteSet[1] = (new FrameSet()).load("/coche_p.s");
				this.carAnims = new FrameTable[2];
				this.carAnims[0] = (new FrameTable()).load("/coche.a", this.carSpriteSet[0]);
				this.carAnims[1] = (new FrameTable()).load("/coche_p.a", this.carSpriteSet[1]);
			} catch(Exception e) {
			}
		}

		// Thirteen entries leave room for index 12 although the loops below fill at most 0 to 11.
		this.bodies = null;
		System.gc();
		this.bodies = new SpriteInstance[13];
		this.sprites.spawn(this.carAnims[1], 2, 1, x, y, 0, 0, 2);
		this.sprites.spawn(this.carAnims[1], 1, 0, x, y, 0, 0, 2);
		this.sprites.spawn(this.carAnims[0], 0, 0, x, y, 0, 0, 2);

		int i;
		for(i = 0; i < 3; ++i) {
			this.bodies[i] = this.sprites.sprites[i];
			this.bodies[i].zOrder = zOrderTable[i];
			this.bodies[i].baseOffset = depth;
		}

		for(i = 3; i <= 11; ++i) {
			if(unlockFlags[i] != 0) {
				this.sprites.spawn(this.carAnims[1], i, i, x, 0, 0, 0, 2);
				this.bodies[i] = this.sprites.sprites[i];
				this.bodies[i].zOrder = zOrderTable[i];
				this.bodies[i].baseOffset = depth;
				++this.speedCap;
			}
		}

	}

	/**
	 * Starts the animations for a player state, but only when the state or direction changes;
	 * callers set playerState to -1 to force a restart. States 2 to 4 also set flowState 1 so
	 * updatePlayer waits for the attack to end, and state 8 sets flowState 4 for the hurt pause.
	 */
	private void setPlayerState(int state, int direction) {
		if(this.playerState != state || this.facing != direction) {
			this.flipFlag = direction == 1 ? 0 : 1;
			switch(state) {
			case 0:
				this.sprites.startAnim(1, this.nengAnims, 0, this.flipFlag, 0, 1);
				// While powered up, handleMovement chooses sprite slot 0's animation, so states 0
				// and 1 leave it alone.
				if(!this.poweredUp) {
					this.sprites.startAnim(0, this.nengAnims, 1, this.flipFlag, 0, 1);
				}

				if(this.pickupType != 0) {
					this.sprites.sprites[this.effectSlot].layer = 0;
					// Each weapon has three animations in a row: (pickupType - 1) * 3 is idle, +1
					// walk and +2 throw.
					this.sprites.startAnim(this.effectSlot, this.weaponAnims[this.pickupType - 1], 0 + (this.pickupType - 1) * 3, this.flipFlag, 0, 1);
				}
				break;
			case 1:
				if(!this.poweredUp) {
					this.sprites.startAnim(1, this.nengAnims, 2, this.flipFlag, 0, 2);
					this.sprites.startAnim(0, this.nengAnims, 3, this.flipFlag, 0, 2);
				} else if(direction != this.facing) {
					this.sprites.startAnim(0, this.nengAnims, 3, this.flipFlag, 0, 2);
				}

				if(this.pickupType != 0) {
					this.sprites.startAnim(this.effectSlot, this.weaponAnims[this.pickupType - 1], 1 + (this.pickupType - 1) * 3, this.flipFlag, 0, 2);
					this.sprites.sprites[this.effectSlot].layer = 0;
				}
				break;
			case 2:
				this.sprites.startAnim(1, this.nengAnims, 4, 32 | this.flipFlag, 0, 1);
				this.flowState = 1;
				break;
			case 3:
				this.sprites.startAnim(1, this.nengAnims, 5, 32 | this.flipFlag, 0, 1);
				this.flowState = 1;
				break;
			case 4:
				this.sprites.startAnim(1, this.nengAnims, 9, 32 | this.flipFlag, 0, 2);
				this.sprites.startAnim(0, this.nengAnims, 8, 32 | this.flipFlag, 0, 2);
				this.flowState = 1;
				break;
			case 5:
				this.sprites.startAnim(1, this.nengAnims, 11, 32 | this.flipFlag, 0, 2);
				this.sprites.startAnim(0, this.nengAnims, 10, 32 | this.flipFlag, 0, 2);
				break;
			case 6:
				this.sprites.startAnim(0, this.nengAnims, 7, this.flipFlag, 0, 1);
				this.sprites.startAnim(1, this.nengAnims, 6, this.flipFlag, 0, 1);
				if(this.pickupType != 0) {
					this.sprites.sprites[this.effectSlot].layer = 1;
				}
				break;
			case 7:
				this.sprites.startAnim(0, this.nengAnims, 12, 32 | this.flipFlag, 0, 3);
				this.sprites.startAnim(1, this.nengAnims, 6, 32 | this.flipFlag, 0, 3);
				break;
			case 8:
				this.sprites.startAnim(0, this.nengAnims, 14, 32 | this.flipFlag, 0, 1);
				this.sprites.startAnim(1, this.nengAnims, 13, 32 | this.flipFlag, 0, 1);
				this.flowState = 4;
				if(this.pickupType != 0) {
					this.sprites.sprites[this.effectSlot].layer = 1;
				}
				break;
			case 9:
				this.sprites.startAnim(0, this.nengAnims, 1, 32 | this.flipFlag, 0, 3);
				this.sprites.startAnim(1, this.nengAnims, 15, 32 | this.flipFlag, 0, 3);
				if(this.pickupType != 0) {
					this.sprites.sprites[this.effectSlot].layer = 1;
				}
				break;
			case 10:
				this.sprites.startAnim(1, this.nengAnims, 16, 32 | this.flipFlag, 0, 2);
				this.sprites.startAnim(0, this.nengAnims, 1, this.flipFlag, 0, 2);
				this.flowState = 1;
				if(this.pickupType != 0) {
					this.sprites.sprites[this.effectSlot].layer = 0;
					this.sprites.startAnim(this.effectSlot, this.weaponAnims[this.pickupType - 1], 2 + (this.pickupType - 1) * 3, 32 | this.flipFlag, 0, 2);
				}
				break;
			default:
				break;
			}

			this.playerState = state;
			this.facing = direction;
		}

	}

	/**
	 * Advances one frame: keeps the music in step with the sound setting, scrolls the credits
	 * during the ending, and otherwise runs the normal-round update or the car and bonus update.
	 */
	public final void update() {
		if(App.sSoundOn && !App.sSoundPlaying) {
			if(midiHandle == null) {
				midiHandle = GameCanvas.instance.loadSound("/ingame.mid", "audio/midi");
			}
			GameCanvas.instance.playSound(midiHandle, 1);
			App.sSoundPlaying = true;
		}
		if(!App.sSoundOn && App.sSoundPlaying) {
			if(midiHandle != null) {
				GameCanvas.instance.stopSound(midiHandle);
			}
			App.sSoundPlaying = false;
		}
		if(endingShown) {
			// Credits scroll 1 px per update. Once the last line has passed the top, control
			// returns to the title screen with state 11 requested.
			if(creditScroll-- < -creditLines.length * App.font.lineHeight + 4) {
				GameCanvas.instance.keyStates = 0;
				TitleScreen.requestedState = 11;
				endingShown = false;
				introIndex = -1;
				GameCanvas.instance.setScreen(navigator);
			}
			return;
		}
		if(!mapView.finished) {
			if(timeLeft > 0) {
				// The level timer only runs while the map has not reached its end and stops at 0.
				timeLeft -= GameCanvas.frameTime;
			} else {
				timeLeft = 0;
			}
		}
		// loading = true marks a pause-menu exit, so initMenu, isActive and unload keep
		// the level state for the return.
		if(App.IsCancel()) {
			loading = true;
			barsDirty = true;
			hudRedraw = true;
			hudRebuild = true;
			GameCanvas.instance.setScreen(navigator);
			return;
		}
		loading = false;
		// After the intro card was shown, the screen is set again to start the next level.
		if(finalCardShown) {
			finalCardShown = false;
			GameCanvas.instance.setScreen(this);
			if(endingShown) {
				return;
			}
		}
		// sea creatures crossing the background
		if(stage == 1 && round < 3) {
			// A creature appears when more than 2000 ms have passed and slot 0 is free; the timer
			// then restarts at minus a random amount, spacing crossings by at least 2000 ms.
			if((seaTimer += GameCanvas.frameTime) > 2000) {
				if(effects.sprites[0].active == 0) {
					seaDirection = (byte)App.GetRandom(2);
					int anim;
					// Animation 1 runs at y 24 and the others lower, at 32 + anim * 16, so
					// animation 3 runs at 80; each starts 64 pixels outside the side it enters
					// from.
					if((anim = 1 + App.GetRandom(3)) == 1) {
						effects.spawn(seaAnims, 0, anim, -64 + (GameCanvas.instance.getWidth() + 64) * seaDirection, 24, seaDirection == 0 ? 1 : 0, 0, 2);
					} else {
						effects.spawn(seaAnims, 0, anim, -64 + (GameCanvas.instance.getWidth() + 64) * seaDirection, 32 + anim * 16, seaDirection == 1 ? 1 : 0, 0, 2);
					}
				}
				seaTimer = -App.GetRandom(2000);
			}
			SpriteInstance seaSprite;
			if((seaSprite = effects.sprites[0]).active != 0) {
				if(seaDirection == 0) {
					seaSprite.posX++;
					if(seaSprite.posX > GameCanvas.instance.getWidth() + 64) {
						seaSprite.active = 0;
					}
				} else {
					seaSprite.posX--;
					if(seaSprite.posX < -64) {
						seaSprite.active = 0;
					}
				}
			}
		}
		if(!bonusStage && !carMode) {
			// At the end of the map the player jumps out to the right with a quarter of the normal
			// jump height.
			if(mapView.finished) {
				endReached = true;
				spawning = true;
				if(flowState != 9) {
					bodies[0].jumpState = -1;
					jumpTarget = jumpHeight >> 2;
					flowState = 9;
				}
			}
			// A wave starts when the map column equals the next wave's column, and all wave
			// counters restart.
			if(mapView.column == spawnTimes[spawnIndex] && !endReached) {
				loadWave(spawnIndex++);
				hudRebuild = true;
				aliveCount = 0;
				waveGroup = 0;
				spawnCount = 0;
				seqLength = 0;
				curSlot = 0;
				hintTimer = 3000;
				hitEnemyIndex = -1;
				spawning = true;
			}
			if(spawning && !endReached && !runnerActive) {
				updateWave();
			}
			// Between waves a player past the middle drifts back 3 pixels while the map scrolls 3,
			// so the view follows; not while knocked out or between lives.
			if(!spawning && bodies[0].posX > GameCanvas.instance.getWidth() >> 1 && flowState != 5 && flowState != 6) {
				bodies[0].posX -= 3;
				bodies[1].posX -= 3;
				mapView.scroll(3);
			}
			if(stage == 2 && round == 1) {
				// runnerTimer only grows while no enemy is alive and the player is not dropping
				// in; after 2500 ms it restarts at minus a random amount, and a value below -500
				// puts the runner on the right lane 4 instead of left lane 1.
				if(!spawning && !endReached && mapView.column < mapView.mapWidth - 10) {
					if(flowState != 8 && aliveCount == 0) {
						runnerTimer += GameCanvas.frameTime;
					} else {
						runnerTimer = 0;
					}
					if(runnerTimer >= 2500 && aliveCount == 0 && hintTimer <= 0) {
						runnerTimer = -App.GetRandom(1000);
						runnerActive = true;
						spawnEnemy((byte)18, runnerTimer < -500 ? 4 : 1, (byte)4);
					}
				}
				if(runnerActive) {
					updateEnemy(0);
				}
			}
			if(stage == 2 && round == 2 && !endReached) {
				updateBoss();
			}
			// updateSprites also runs updatePlayer, so the player moves before bullets, input and
			// thrown weapons are updated.
			updateCombo();
			updateSprites();
			updateBullets();
			handleInput();
			updateBombs();
			return;
		}
		// Car and bonus rounds: the car moves until the level is done, and only the car round
		// moves projectiles.
		if(!levelDone && !endScreen) {
			updateCar();
		}
		updateSprites();
		if(carMode) {
			updateBullets();
			return;
		}
		// Puffs are placed half a car width behind bodies[0] and use overlay slots 5 to 8 in turn.
		if((smokeTimer += GameCanvas.frameTime) >= 400) {
			smokeTimer = 0;
			effectSprites.spawn(smokeAnims, 5 + smokeFrame++, 0, bodies[0].posX - (carSpriteSet[0].frames[0].width >> 1), bodies[0].baseOffset, 0, 0, 2);
			if(smokeFrame > 3) {
				smokeFrame = 0;
			}
		}
	}

	/**
	 * Drives the car: the pursuer is updated in car mode, the car only moves forward once the map
	 * has ended, and reaching the right edge ends the level. It also counts bonus time, raises
	 * speed and checks collisions with pickups.
	 */
	private void updateCar() {
		if(carMode) {
			if(flowState == 0) {
				setPlayerState(1, facing);
			}
			forcedDir = 1;
			updateEnemy(0);
		}
		if(playerMoved && carSpeed <= 0) {
			carSpeed = 1;
		}
		if(mapView.finished) {
			moveCar(carSpeed, 0);
		} else {
			levelDone = false;
		}
		// In car mode the level ends when the pursuer, not the car, leaves 16 pixels past the
		// right edge.
		if(!carMode && bodies[0].posX >= GameCanvas.instance.getWidth() + carSpriteSet[0].frames[0].width
				|| carMode && enemyBodies[0].posX >= GameCanvas.instance.getWidth() + 16) {
			levelDone = true;
			endScreen = true;
			transitionActive = true;
			playerMoved = false;
			spawnCar(GameCanvas.instance.getWidth() >> 1, 0, (GameCanvas.instance.getHeight() >> 1) + 16, true);
		}
		mapView.scroll(carSpeed);
		if(App.IsUp()) {
			moveCar(0, -3);
		}
		if(App.IsDown()) {
			moveCar(0, 3);
		}
		if(App.IsFireB() && !bonusStage) {
			bodies[0].jumpState = -1;
			GameCanvas.instance.keyStates = 0;
			setPlayerState(6, facing);
			flowState = 3;
		}
		// Counting only starts once accelTimer is not negative, so the bonus clock waits for the
		// -32 delay.
		if(accelTimer >= 0) {
			playerMoved = true;
			bonusTenths++;
		}
		if(bonusTenths == 10) {
			bonusTenths = 0;
			bonusSeconds++;
		}
		// After each speed step accelTimer restarts at 1, so speed rises by 1 every two counted
		// updates up to speedCap.
		if(carSpeed < speedCap && accelTimer >= 3) {
			carSpeed++;
			accelTimer = 1;
		}
		// Car mode counts only while the car is on the ground; the bonus round counts every
		// update.
		if(bodies[0].posY == 0 && carMode || bonusStage) {
			accelTimer++;
		}
		for(int i = 0; i < 6 && pickups != null; i++) {
			int dz;
			// An item is hit when within 8 depth units and inside the car's width measured from
			// the car's position.
			if(pickups[i] != null && pickups[i].active != 0 && (dz = bodies[0].baseOffset - pickups[i].baseOffset) <= 8 && dz >= -8) {
				int dx = bodies[0].posX - pickups[i].posX;
				if(bonusStage) {
					dx += bodies[0].frameSet.frames[0].width - 16;
				}
				if(carMode) {
					dx += bodies[0].frameSet.frames[4].width;
				}
				if(bonusStage && dx >= 0 && dx <= bodies[0].frameSet.frames[0].width + 16 || carMode && dx >= 0 && dx <= bodies[0].frameSet.frames[4].width) {
					if(carMode) {
						// In car mode a hit is ignored during knockback or the hurt pause;
						// hitObstacle handles obstacles and anything else is destroyed.
						if(flowState != 11 && flowState != 4) {
							hurtPlayer(0, false);
							if(!hitObstacle(i)) {
								destroyItem(i);
							}
						}
					} else {
						destroyItem(i);
					}
					// Any hit costs 1000 points, never below 0, and drops speed back to 1.
					score -= 1000;
					if(score < 0) {
						score = 0;
					}
					carSpeed = 1;
					accelTimer = 1;
					break;
				}
			}
		}
		// Overlay effects drift left at the car's speed so they stay put on the ground.
		for(int i = 0; i < effectSprites.capacity; i++) {
			if(effectSprites.sprites[i].active == 2) {
				effectSprites.sprites[i].posX -= carSpeed;
			}
		}
	}

	/**
	 * Shows an explosion in overlay slot 4, 16 pixels above the item's ground point, and removes
	 * the item.
	 */
	private void destroyItem(int index) {
		effectSprites.spawn(hitAnims, 4, 0, pickups[index].posX, pickups[index].baseOffset - 16, 0, 0, 3);
		pickups[index].active = 0;
	}

	/**
	 * Blows up a bomber: an explosion at its body, area damage to the player (2048) and enemies
	 * (25) within 32 pixels in both axes, a gauge bonus and removal of the slot.
	 */
	private void explodeEnemy(int slot) {
		effectSprites.spawn(hitAnims, 4, 0, enemyBodies[slot << 1].posX, enemyBodies[slot << 1].baseOffset - (explosionSet.frames[1].height >> 1), 0, 0, 3);
		hitArea(enemyBodies[slot << 1], 32, 32, 2048, 25);
		barsDirty = true;
		powerGauge += 409;
		if(powerGauge >= 8192) {
			powerGauge = 8192;
		}
		enemyStates[slot] = -1;
		removeEnemy(slot);
	}

	// damages the player and every enemy within the given range of the sprite
	private void hitArea(SpriteInstance center, int rangeX, int rangeY, int playerDamage, int enemyDamage) {
		// Sprite slot 0 is the player and slots 2, 4 and 6 are enemy bodies; the player is spared
		// while dropping in.
		for(int i = 0; i < 8; i += 2) {
			if(sprites.sprites[i].active != 0) {
				int dx;
				if((dx = sprites.sprites[i].posX - center.posX) < 0) {
					dx = -dx;
				}
				int dz;
				if((dz = sprites.sprites[i].baseOffset - center.baseOffset) < 0) {
					dz = -dz;
				}
				if(dx <= rangeX && dz <= rangeY) {
					if(i > 0) {
						damageEnemy(sprites.sprites[i].ownerIndex, enemyDamage);
					} else if(flowState != 8) {
						hurtPlayer(playerDamage, false);
					}
				}
			}
		}
	}

	/**
	 * Moves every car part by (dx, dz); in car mode the loop stops at index 2, so only parts 0 and
	 * 1 move. If the car leaves the depth band the depth step is undone.
	 */
	private void moveCar(int dx, int dz) {
		// No steering while knocked out or dropping in, and the bonus car cannot move before the
		// player has moved.
		if(carMode && (flowState == 5 || flowState == 8)) {
			return;
		}
		if(bonusStage && !playerMoved) {
			return;
		}
		for(int i = 0; i <= 11 && (!carMode || i != 2); i++) {
			if(bodies[i] != null) {
				bodies[i].posX += dx;
				bodies[i].baseOffset += dz;
			}
		}
		if(bodies[0].baseOffset <= scrollMin || bodies[0].baseOffset >= scrollMax) {
			for(int i = 0; i <= 11; i++) {
				if(carMode && i == 2) {
					return;
				}
				if(bodies[i] != null) {
					bodies[i].baseOffset -= dz;
				}
			}
		}
	}

	/**
	 * Reads the wave script: a wave count, then per wave its start column, its entry count and
	 * three numbers per entry. For example "1 40 2 0 1 3 5 2 2" gives one wave at column 40 with
	 * entries (0, 1, 3) and (5, 2, 2).
	 */
	private void loadSpawnScript(String path) {
		InputStream resourceAsStream = getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try {
			spawnTimes = new short[readNumber(stream) + 1];
			spawnScript = new byte[spawnTimes.length - 1][];
			for(int i = 0; i < spawnTimes.length - 1; i++) {
				spawnTimes[i] = (short)(byte)readNumber(stream);
				spawnScript[i] = new byte[readNumber(stream) * 3];
				for(int j = 0; j < spawnScript[i].length / 3; j++) {
					spawnScript[i][j * 3 + 0] = (byte)readNumber(stream);
					spawnScript[i][j * 3 + 1] = (byte)readNumber(stream);
					spawnScript[i][j * 3 + 2] = (byte)readNumber(stream);
				}
			}
			stream.close();
			System.gc();
		} catch(IOException e) {
		}
	}

	// reads the next decimal number, skipping any non-digit bytes before it
	public static int readNumber(DataInputStream stream) throws IOException {
		// The loop that collects digits reads one byte past the number, so a file must end with a
		// non-digit after its last number or that read throws.
		numberBuffer.delete(0, numberBuffer.length());
		while(lastByte < 48 || lastByte > 57) {
			lastByte = stream.readByte();
		}
		while(lastByte >= 48 && lastByte <= 57) {
			numberBuffer.append((char)lastByte);
			lastByte = stream.readByte();
		}
		return Integer.parseInt(numberBuffer.toString());
	}

	private void loadWave(int wave) {
		// Each triple picks a lane group from spawnLanes and a type list from spawnTypes.
		// Its third value is the number of enemies from that entry that may be alive at once,
		// compared against aliveCount.
		seqLanes = new byte[spawnScript[wave].length / 3][];
		// Three numbers per entry, so a wave with 6 values has 2 entries.
		seqTypes = new byte[spawnScript[wave].length / 3][];
		seqLimits = new byte[spawnScript[wave].length / 3];
		for(int i = 0; i < seqLanes.length; i++) {
			byte lane = spawnScript[wave][i * 3 + 0];
			seqLanes[i] = spawnLanes[lane];
			byte type = spawnScript[wave][i * 3 + 1];
			seqTypes[i] = spawnTypes[type];
			seqLimits[i] = spawnScript[wave][i * 3 + 2];
		}
	}

	private void updateWave() {
		// Number of enemies in the current entry.
		seqLength = seqLanes[seqStep].length;
		// Spawns the next enemy of the current entry while the entry still has enemies to place
		// and the live count aliveCount is under its limit. waveGroup is both the spawn cursor and
		// the number of slots updated at the end.
		if(waveGroup < seqLength && aliveCount < seqLimits[seqStep] && !waveHold) {
			spawnEnemy(seqTypes[seqStep][waveGroup], seqLanes[seqStep][waveGroup], modeForType(seqTypes[seqStep][waveGroup]));
			if(bossEngaged) {
				waveHold = true;
			}
		}
		// During a boss fight the entry only counts as complete once nothing is alive.
		if(bossEngaged && aliveCount == 0) {
			spawnCount = (byte)seqLength;
			waveHold = false;
		}
		// An entry is done when as many enemies were removed as it placed; after the last entry
		// the wave ends, enemy sprites and overlays are cleared, and idleTime 5000 lets the idle
		// hop start at once.
		if(spawnCount == seqLength && !waveHold) {
			waveGroup = 0;
			spawnCount = 0;
			seqStep++;
			if(seqStep == seqLanes.length) {
				waveHold = false;
				waveGroup = 0;
				spawnCount = 0;
				seqStep = 0;
				spawning = false;
				hudRedraw = true;
				hudRebuild = true;
				GameCanvas.instance.idleTime = 5000;
				for(int i = 0; i < 6; i++) {
					if(enemyBodies[i] != null) {
						enemyBodies[i].active = 0;
					}
				}
				effectSprites.clear();
			}
		}
		// In round 3, when only the boss remains and is active, two type 6 enemies join from lanes
		// 1 and 4; aliveCount then rises to 3, so this runs once each time the boss is left alone.
		if(round == 3 && bossEngaged && aliveCount == 1 && enemyStates[0] > 0) {
			spawnEnemy((byte)6, 1, (byte)1);
			spawnEnemy((byte)6, 4, (byte)1);
		}
		// Only the slots placed so far are updated; after game over they just stand idle.
		for(int i = 0; i < waveGroup; i++) {
			if(!gameOver) {
				updateEnemy(i);
			} else {
				setEnemyAnim(i, enemyTypes[i], 0, enemyFacing[i]);
			}
		}
	}

	/**
	 * Chooses the behaviour mode for an enemy type; types 22, and 10 or 12 at column 65 in round
	 * 3, also start the boss fight as a side effect.
	 */
	private byte modeForType(int type) {
		switch(type) {
		case 2:
			return 1;
		case 4:
			return 0;
		case 6:
			return 0;
		case 8:
			if(stage == 2 && round == 2) {
				return 0;
			}
			return 2;
		case 10:
			if(round == 3 && mapView.column == 65) {
				bossEngaged = true;
				return 0;
			}
			return 3;
		case 12:
			if(round == 3 && mapView.column == 65) {
				bossEngaged = true;
			}
			return 3;
		case 14:
			return 3;
		case 16:
			return 6;
		case 18:
			return 4;
		case 20:
			return 0;
		case 22:
			bossEngaged = true;
			return 7;
		default:
			return 0;
		}
	}

	/**
	 * Places an enemy in the first free slot and builds its sprite pair. Lanes 0 to 2 enter at x
	 * -16 facing right and 3 to 5 at the right edge facing left; lanes 0 and 3 are 44 above the
	 * view bottom, 1 and 4 are 24 above, 2 and 5 on it.
	 */
	private void spawnEnemy(byte type, int lane, byte mode) {
		if(waveGroup < 3) {
			waveGroup++;
		}
		aliveCount++;
		byte slot;
		for(slot = 0; slotUsed[slot] != -1 && slot < slotUsed.length; slot++) {
		}
		curSlot = slot;
		enemyTypes[curSlot] = type;
		enemyMode[curSlot] = mode;
		int depth = 0;
		int startX;
		if(lane < 3) {
			startX = -16;
			enemyFacing[curSlot] = 1;
		} else {
			startX = GameCanvas.instance.getWidth() + 16;
			enemyFacing[curSlot] = 0;
		}
		switch(lane) {
		case 0:
		case 3:
			depth = mapView.viewHeight - 44;
			break;
		case 1:
		case 4:
			depth = mapView.viewHeight - 24;
			break;
		case 2:
		case 5:
			depth = mapView.viewHeight;
			break;
		default:
			break;
		}
		// A slot's pair sits in sprite slots 2 + 2 * slot and the one after; type 18 starts with
		// its own animations 7 and 6.
		int base = 2 + 2 * curSlot;
		if(type != 18) {
			sprites.spawn(enemyAnims[typeIndex(type)], base, 1, startX, 0, 0, 0, 2);
			sprites.spawn(enemyAnims[typeIndex(type)], base + 1, 0, startX, 0, 0, 0, 2);
		} else {
			sprites.spawn(enemyAnims[typeIndex(type)], base, 7, startX, 0, 0, 0, 2);
			sprites.spawn(enemyAnims[typeIndex(type)], base + 1, 6, startX, 0, 0, 0, 2);
		}
		// Types 6 and 18 and the thrower of type 12 get an overlay in effectSprites at the slot's
		// index, which updateEnemy keeps on the body.
		if(type == 6) {
			effectSprites.spawn(enemyAnims[typeIndex(type)], curSlot, 6, startX, 0, 0, 0, 2);
		}
		if(type == 18) {
			effectSprites.spawn(enemyAnims[typeIndex(type)], curSlot, 0, startX, 0, 0, 0, 2);
		}
		if(type == 12 && mode == 3) {
			effectSprites.spawn(enemyAnims[typeIndex(type)], curSlot, 7, startX, 0, 0, 0, 2);
			effectSprites.sprites[curSlot].ownerIndex = curSlot;
		}
		enemyBodies[curSlot * 2] = sprites.sprites[2 + curSlot * 2];
		enemyBodies[curSlot * 2 + 1] = sprites.sprites[3 + curSlot * 2];
		enemyBodies[curSlot * 2].zOrder = (byte)(curSlot * 2 + 1);
		enemyBodies[curSlot * 2 + 1].zOrder = (byte)(curSlot * 2);
		enemyBodies[curSlot * 2].ownerIndex = curSlot;
		enemyHealth[curSlot] = enemyMaxHealth[typeIndex(type)];
		// A charger starts at the player's depth and goes straight to state 5; all others start
		// approaching from their lane.
		if(mode != 4) {
			setDepth(enemyBodies, curSlot, depth);
		} else {
			setDepth(enemyBodies, curSlot, bodies[0].baseOffset);
		}
		slotUsed[curSlot] = curSlot;
		enemyStates[curSlot] = mode != 4 ? (byte)2 : (byte)5;
		enemyHitReady[curSlot] = false;
		enemyPhase[curSlot] = 0;
		enemyTicks[curSlot] = 0;
		// The dieCode values mark which sprites carry an overlay or a special look for the sprite
		// manager.
		if(type == 6) {
			enemyBodies[curSlot * 2].dieCode = -2;
		}
		if(type == 18) {
			enemyBodies[curSlot * 2].dieCode = -3;
		}
		if(type == 12 && mode == 3) {
			enemyBodies[curSlot * 2].dieCode = -5;
		}
	}

	// maps an enemy type id to its animation / character index
	private static int typeIndex(int type) {
		// Type ids are even, so the result is type / 2 - 1: type 14 gives 6; unknown ids give 0.
		switch(type) {
		case 2:
			return 0;
		case 4:
			return 1;
		case 6:
			return 2;
		case 8:
			return 3;
		case 10:
			return 4;
		case 12:
			return 5;
		case 14:
			return 6;
		case 16:
			return 7;
		case 18:
			return 8;
		case 20:
			return 9;
		case 22:
			return 10;
		default:
			return 0;
		}
	}

	/**
	 * Frees an enemy slot and hides its pair; every removal adds to spawnCount and takes one from
	 * aliveCount, which updateWave uses to finish entries.
	 */
	private void removeEnemy(int slot) {
		int i = 0;
		spawnCount++;
		aliveCount--;
		// Removal counts toward the current entry (spawnCount) and frees a live place (aliveCount).
		// Type 18 also resets the wave counters, because it appears while no wave is running.
		enemyAnimKey[slot] = -1;
		enemyFacing[slot] = -1;
		enemyBodies[slot << 1].active = 0;
		enemyBodies[(slot << 1) + 1].active = 0;
		if(enemyTypes[slot] == 18) {
			runnerActive = false;
			curSlot = 0;
			aliveCount = 0;
			spawnCount = 0;
		}
		enemyBodies[slot << 1].active = 0;
		enemyBodies[(slot << 1) + 1].active = 0;
		if(enemyTypes[slot] == 6) {
			effectSprites.sprites[slot].active = 0;
		}
		// Finds the slotUsed entry holding this slot's index; the search stops at the last entry.
		for(; slotUsed[i] != slot && i < slotUsed.length - 1; i++) {
		}
		slotUsed[i] = -1;
	}

	/**
	 * One step of an enemy slot's state machine, followed by separation from the player for melee
	 * modes and moving the overlay onto the body.
	 */
	private void updateEnemy(int slot) {
		switch(enemyStates[slot]) {
		case 1:
			// In state 1 the enemy waits only while it still needs no step; a thrower ignores
			// depth. When the timer runs out it starts its action in state 5.
			if(horizontalStep(slot) == 0 && (verticalStep(slot) == 0 || enemyMode[slot] == 3)) {
				enemyTimers[slot] -= GameCanvas.frameTime;
				if(enemyTimers[slot] <= 0) {
					enemyHits[slot] = 0;
					enemyStates[slot] = 5;
					if(enemyMode[slot] != 4) {
						if(enemyMode[slot] == 7) {
							// A boss left alone plays animation 7 instead of its normal attack.
							if(aliveCount == 1) {
								setEnemyAnim(slot, enemyTypes[slot], 7, enemyFacing[slot]);
								break;
							}
							setEnemyAnim(slot, enemyTypes[slot], 2, enemyFacing[slot]);
							break;
						}
						setEnemyAnim(slot, enemyTypes[slot], 2, enemyFacing[slot]);
					}
					break;
				}
				setEnemyAnim(slot, enemyTypes[slot], 0, enemyFacing[slot]);
				break;
			}
			enemyStates[slot] = 2;
			break;
		case 2:
			moveX = horizontalStep(slot);
			moveY = verticalStep(slot);
			animDir = enemyFacing[slot];
			// Faces the player unless forcedDir is set.
			if(bodies[0].posX < enemyBodies[slot << 1].posX && forcedDir == -1) {
				animDir = 0;
			}
			if(bodies[0].posX > enemyBodies[slot << 1].posX && forcedDir == -1) {
				animDir = 1;
			}
			if(forcedDir != -1) {
				animDir = forcedDir;
			}
			if(enemyMode[slot] != 5 && enemyMode[slot] != 6) {
				if(moveX == 0 && moveY == 0 || enemyMode[slot] == 3 && moveX == 0) {
					// Stopped enemies wait wait plus App.GetRandom(wait) ms, so a type 2 waits at
					// least 300 ms.
					int wait = waitTimeFor(slot);
					enemyTimers[slot] = wait + App.GetRandom(wait);
					enemyStates[slot] = 1;
					break;
				}
				setEnemyAnim(slot, enemyTypes[slot], 1, animDir);
			} else if(enemyMode[slot] == 5) {
				setEnemyAnim(slot, enemyTypes[slot], 4, animDir);
				// The pursuer's timer runs only while the player is not dropping in; once above 0,
				// with the map still running and the pursuer at least 16 pixels in, it attacks and
				// restarts between -300 and -800 ms.
				if(flowState != 8) {
					enemyTimers[slot] += GameCanvas.frameTime;
				} else {
					enemyTimers[slot] = -1000;
				}
				if(enemyTimers[slot] > 0 && !mapView.finished && enemyBodies[slot << 1].posX >= 16) {
					enemyHits[slot] = 0;
					enemyTimers[slot] = -300 - App.GetRandom(500);
					enemyStates[slot] = 5;
					setEnemyAnim(slot, enemyTypes[slot], 2, enemyFacing[slot]);
				}
			} else {
				setEnemyAnim(slot, enemyTypes[slot], 1, animDir);
				// A bomber that has reached the player stops and waits in state 8.
				if(moveX == 0 && moveY == 0) {
					enemyStates[slot] = 8;
				}
			}
			move(enemyBodies, slot, moveX, 0, false, false);
			// A thrower keeps to the player's depth instead of stepping towards it.
			if(enemyMode[slot] != 3) {
				moveDepth(enemyBodies, slot, moveY);
				break;
			}
			setDepth(enemyBodies, slot, bodies[0].baseOffset);
			break;
		case 3:
			// A hit bomber goes straight to blinking; others stay staggered until the body
			// animation ends.
			if(enemyMode[slot] == 6) {
				enemyStates[slot] = 7;
				break;
			}
			if(enemyMode[slot] == 5) {
				move(enemyBodies, slot, -carSpeed, 0, false, false);
			}
			if(enemyBodies[(slot << 1) + 0].animState != -1) {
				break;
			}
			enemyStates[slot] = 2;
			break;
		case 4: {
			// A knocked-out enemy bounces and drifts 3 pixels per update away from the side it
			// faces; it is removed once more than 24 pixels past either edge.
			int height = updateJump(enemyBodies[slot << 1], bounceHeight[slot]);
			setPosition(enemyBodies, slot, -999999, -enemyBodies[slot << 1].jumpValue >> 13);
			if(enemyFacing[slot] == 0) {
				move(enemyBodies, slot, 3, 0, false, false);
			} else {
				move(enemyBodies, slot, -3, 0, false, false);
			}
			if(height == 0) {
				enemyBodies[slot << 1].jumpState = -1;
				if(bounceHeight[slot] > 131072) {
					bounceHeight[slot] >>= 1;
				}
			}
			if(enemyBodies[slot << 1].posX >= -24 && enemyBodies[slot << 1].posX <= GameCanvas.instance.getWidth() + 24) {
				break;
			}
			removeEnemy(slot);
			enemyStates[slot] = -1;
			break;
		}
		case 5:
			updateEnemyAction(slot);
			break;
		case 6:
			// A leaving enemy runs 6 pixels per update to the nearer edge: right if at or past the
			// middle.
			if(enemyBodies[slot << 1].posX >= GameCanvas.instance.getWidth() >> 1) {
				moveX = 6;
				animDir = 1;
			} else {
				moveX = -6;
				animDir = 0;
			}
			setEnemyAnim(slot, enemyTypes[slot], 1, animDir);
			move(enemyBodies, slot, moveX, 0, false, false);
			if(enemyBodies[slot << 1].posX >= -24 && enemyBodies[slot << 1].posX <= GameCanvas.instance.getWidth() + 24) {
				break;
			}
			removeEnemy(slot);
			enemyStates[slot] = -1;
			break;
		case 7: {
			// The blink counter rises every 100 ms up to 16, taking about 1.6 s, then once per
			// update until 30, when the bomber explodes; odd values show animation 6 and even ones
			// animation 0.
			if((enemyTicks[slot] += GameCanvas.frameTime) > 100 && enemyPhase[slot] <= 15) {
				enemyPhase[slot]++;
				enemyTicks[slot] = 0;
			}
			if(enemyPhase[slot] > 15) {
				enemyPhase[slot]++;
			}
			if(enemyPhase[slot] >= 30) {
				explodeEnemy(slot);
				break;
			}
			if((enemyPhase[slot] & 1) == 0) {
				setEnemyAnim(slot, enemyTypes[slot], 0, enemyFacing[slot]);
				break;
			}
			setEnemyAnim(slot, enemyTypes[slot], 6, enemyFacing[slot]);
			break;
		}
		case 8: {
			moveX = horizontalStep(slot);
			moveY = verticalStep(slot);
			int dx;
			if((dx = bodies[0].posX - enemyBodies[slot << 1].posX) < 0) {
				dx = -dx;
			}
			int dz;
			if((dz = bodies[0].baseOffset - enemyBodies[slot << 1].baseOffset) < 0) {
				dz = -dz;
			}
			// Both checks can fire: a bomber 10 pixels away is set to 7 and then to 2, because
			// horizontalStep still steps while the distance exceeds 8.
			if(dx < 16 && dz < 3) {
				enemyStates[slot] = 7;
			}
			if(moveX != 0 || moveY != 0) {
				enemyStates[slot] = 2;
			}
			setEnemyAnim(slot, enemyTypes[slot], 0, enemyFacing[slot]);
			break;
		}
		default:
			break;
		}
		// Chargers, throwers, pursuers, bombers and bosses are never pushed aside by the player.
		if(enemyStates[slot] != 4 && enemyMode[slot] < 3) {
			separateEnemy(slot);
		}
		if(enemyTypes[slot] == 6 || enemyTypes[slot] == 18 || enemyTypes[slot] == 12 && enemyMode[slot] == 3) {
			effectSprites.sprites[slot].posX = enemyBodies[slot << 1].posX;
			effectSprites.sprites[slot].posY = enemyBodies[slot << 1].posY;
			effectSprites.sprites[slot].baseOffset = enemyBodies[slot << 1].baseOffset;
		}
	}

	/**
	 * Base wait in milliseconds before an enemy acts, by type; unlisted types wait 1.
	 */
	private int waitTimeFor(int slot) {
		switch(enemyTypes[slot]) {
		case 2:
			return 300;
		case 4:
			return 130;
		case 6:
			return 100;
		case 8:
			return 60;
		case 10:
			return 1;
		case 20:
			return 60;
		default:
			return 1;
		}
	}

	/**
	 * Drives the stage 2 round 2 ball: phase 0 hangs it above the view at the player's depth,
	 * phase 1 tracks the player 2 pixels per update, phase 2 drops it after the delay set in phase
	 * 0, and phase 3 shakes the map, lifts it and sends it off to a random side.
	 */
	private void updateBoss() {
		switch(bossPhase) {
		case 0:
			bossTimer += GameCanvas.frameTime;
			if(bossTimer >= 0) {
				ballSprite.baseOffset = bodies[0].baseOffset;
				ballSprite.posY = (-mapView.viewHeight >> 1) - bolaImage.getHeight();
				bossTimer = -(500 + App.GetRandom(500));
				bossPhase = 1;
				return;
			}
			break;
		case 1: {
			int adjusting = 0;
			// Phase 1 ends once the ball is within 8 pixels across and 4 depth units of the
			// player.
			if(bodies[0].posX - ballSprite.posX < -8 || bodies[0].posX - ballSprite.posX > 8) {
				ballSprite.posX += bodies[0].posX - ballSprite.posX < 0 ? -2 : 2;
				adjusting = 1;
			}
			if(bodies[0].baseOffset - ballSprite.baseOffset < -4 || bodies[0].baseOffset - ballSprite.baseOffset > 4) {
				ballSprite.baseOffset += bodies[0].baseOffset - ballSprite.baseOffset < 0 ? -2 : 2;
				adjusting = 1;
			}
			if(adjusting == 0) {
				bossPhase = 2;
			}
			return;
		}
		case 2:
			if((bossTimer += GameCanvas.frameTime) < 0) {
				return;
			}
			if(ballSprite.posY < 0) {
				// Fall speed grows by 2 each update (2, 4, 6 pixels) through the shared
				// accelTimer.
				ballSprite.posY += accelTimer += 2;
				return;
			}
			// Java's nextInt() % 4 gives -3 to 3 pixels of shake.
			mapView.shake = App.rnd.nextInt() % 4;
			// Landing drains the whole fuel of a player within 26 pixels across and 16 in depth
			// and deals 200 to enemies there.
			hitArea(ballSprite, 26, 16, 8192, 200);
			ballSprite.posY = 0;
			accelTimer = 0;
			bossTimer = -500;
			bossPhase = 3;
			return;
		case 3:
			if((bossTimer += GameCanvas.frameTime) < 0) {
				mapView.shake = App.rnd.nextInt() % 2;
				return;
			}
			mapView.shake = 0;
			if(ballSprite.posY > (-mapView.viewHeight >> 1) - bolaImage.getHeight()) {
				ballSprite.posY -= 3;
				return;
			}
			// The next drop waits between 1000 and 4000 ms and starts from either side.
			bossTimer = -(1000 + App.GetRandom(3000));
			ballSprite.posX = -bolaImage.getWidth();
			if(App.GetRandom(100) < 50) {
				ballSprite.posX = GameCanvas.instance.getWidth() + bolaImage.getWidth();
			}
			bossPhase = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Deals a melee hit once the attack reaches frame 1, if the player is in front; the swing is
	 * marked as used even when it misses. A powered-up or invulnerable player is never hit.
	 */
	private void enemyAttack(int slot) {
		if(!poweredUp && invulnTimer <= 0) {
			if(enemyBodies[slot << 1].frameNo == 1) {
				if(inFront(enemyBodies[slot << 1], enemyFacing[slot])) {
					hurtPlayer(damageFor(slot), false);
					hudRedraw = true;
					hitEnemyIndex = slot;
				}
				enemyHitReady[slot] = true;
			}
			return;
		}
	}

	/**
	 * Plays melee swings back to back: type 8 swings twice and the others three times before
	 * approaching again; a type 12 finishing its swings turns into a charger.
	 */
	private void updateAttack(int slot, int type) {
		switch(type) {
		case 8:
			if(!enemyHitReady[slot]) {
				enemyAttack(slot);
			}
			if(enemyBodies[(slot << 1) + 0].animState != -1) {
				return;
			}
			enemyHitReady[slot] = false;
			if(++enemyHits[slot] >= 2) {
				enemyHits[slot] = 0;
				enemyStates[slot] = 2;
				return;
			}
			enemyAnimKey[slot] = -1;
			setEnemyAnim(slot, enemyTypes[slot], 2, enemyFacing[slot]);
			return;
		default:
			if(!enemyHitReady[slot]) {
				enemyAttack(slot);
			}
			if(enemyBodies[(slot << 1) + 0].animState != -1) {
				return;
			}
			enemyHitReady[slot] = false;
			if(++enemyHits[slot] >= 3) {
				enemyHits[slot] = 0;
				enemyStates[slot] = 2;
				if(enemyTypes[slot] == 12) {
					enemyMode[slot] = 4;
					enemyStates[slot] = 5;
					return;
				}
			} else {
				enemyAnimKey[slot] = -1;
				setEnemyAnim(slot, enemyTypes[slot], 2, enemyFacing[slot]);
			}
			return;
		}
	}

	/**
	 * Runs state 5: melee for modes 0 to 2, the throw for modes 3 and 5, the charge for mode 4 and
	 * the boss routine for mode 7.
	 */
	private void updateEnemyAction(int slot) {
		if(enemyMode[slot] < 3) {
			updateAttack(slot, enemyTypes[slot]);
		}
		if(enemyMode[slot] == 3 || enemyMode[slot] == 5) {
			if(bullets[0] == null) {
				for(int i = 0; i < 4; i++) {
					(bullets[i] = new SpriteInstance()).active = 0;
				}
			}
			int drawId = 0;
			// The thrower's type picks the projectile: type 10 throws a ring (glyph 20), types 12
			// and 14 draw frames of their own sets (glyphs 21 and 22).
			switch(enemyTypes[slot]) {
			case 10:
				throwKind = 0;
				drawId = 20;
				break;
			case 12:
				throwKind = 1;
				drawId = 21;
				break;
			case 14:
				throwKind = 2;
				drawId = 22;
				break;
			default:
				break;
			}
			throwDir = enemyFacing[slot] == 1 ? (byte)-1 : (byte)1;
			if(!throwing) {
				throwing = true;
				throwSlot = spawnBullet(enemyBodies[slot << 1].posX + attackOffsets[throwKind][enemyHits[slot] << 1] * throwDir,
						enemyBodies[slot << 1].posY + attackOffsets[throwKind][(enemyHits[slot] << 1) + 1], enemyBodies[slot << 1].baseOffset, drawId);
			}
			// While held, the projectile sticks to the thrower's hand; at frame 2 it is released,
			// rings in an arc (state 1) and the others straight (state 2), both towards the side
			// the thrower faces.
			if(bulletStates[throwSlot] == 4) {
				bullets[throwSlot].posX = enemyBodies[slot << 1].posX + attackOffsets[throwKind][enemyHits[slot] << 1] * throwDir;
				bullets[throwSlot].posY = enemyBodies[slot << 1].posY + attackOffsets[throwKind][(enemyHits[slot] << 1) + 1];
				if(enemyHits[slot] == 2) {
					bulletStates[throwSlot] = throwKind == 0 ? (byte)1 : (byte)2;
					bulletDirs[throwSlot] = (byte)-throwDir;
					// -49152 is -6 pixels per update upwards in 13-bit fixed point; updateBullets
					// adds 4096 each update so the ring rises and then falls.
					bullets[throwSlot].jumpState = -49152;
				}
			}
			// The frame number picks the offset pair for the next update; type 14 skips from frame
			// 1 to offset 2 and releases early.
			enemyHits[slot] = enemyBodies[(slot << 1) + 0].frameNo;
			if(throwKind == 2 && enemyHits[slot] == 1) {
				enemyHits[slot] = 2;
			}
			if(enemyBodies[(slot << 1) + 0].animState != -1) {
				return;
			}
			// After the throw, ring throwers leave, a type 12 turns into a charger in a boss fight
			// or otherwise approaches in round 2 and leaves elsewhere, and type 14 approaches in
			// round 3 and leaves otherwise.
			throwing = false;
			if(throwKind == 0) {
				enemyStates[slot] = 6;
			}
			if(throwKind == 1) {
				if(bossEngaged) {
					enemyBodies[slot << 1].dieCode = 0;
					enemyMode[slot] = 4;
					enemyStates[slot] = 5;
				} else if(round != 2) {
					enemyStates[slot] = 6;
				} else {
					enemyStates[slot] = 2;
				}
			}
			if(throwKind == 2) {
				if(round == 3) {
					enemyStates[slot] = 2;
				} else {
					enemyStates[slot] = 6;
				}
			}
		}
		if(enemyMode[slot] == 4) {
			enemyTimers[slot] += GameCanvas.frameTime;
			setEnemyAnim(slot, enemyTypes[slot], 4, enemyFacing[slot]);
			// The charge starts after 1000 ms (at once for type 18) and runs 6 pixels per update;
			// 40 pixels past the edge the charger is removed, or in a boss fight turns back into a
			// mode 0 attacker.
			if(enemyFacing[slot] == 0 && (enemyTimers[slot] >= 1000 || enemyTypes[slot] == 18)) {
				move(enemyBodies, slot, -6, 0, false, false);
				if(enemyBodies[slot << 1].posX < -40) {
					if(!bossEngaged) {
						removeEnemy(slot);
					} else {
						enemyMode[slot] = 0;
						enemyStates[slot] = 2;
					}
				}
			}
			if(enemyFacing[slot] == 1 && (enemyTimers[slot] >= 1000 || enemyTypes[slot] == 18)) {
				move(enemyBodies, slot, 6, 0, false, false);
				if(enemyBodies[slot << 1].posX > GameCanvas.instance.getWidth() + 40) {
					if(!bossEngaged) {
						removeEnemy(slot);
					} else {
						enemyMode[slot] = 0;
						enemyStates[slot] = 2;
					}
				}
			}
			if(flowState != 6 && flowState != 5 && flowState != 8) {
				rangeLimit = enemyAnimSets[typeIndex(enemyTypes[slot])].frames[3].width;
				int dx;
				if((dx = enemyBodies[slot << 1].posX - bodies[0].posX) < 0) {
					dx = -dx;
				}
				int dz;
				if((dz = enemyBodies[slot << 1].baseOffset - bodies[0].baseOffset) < 0) {
					dz = -dz;
				}
				// Contact is measured against the charger's body within its frame 3 width and 8
				// depth units. It empties the fuel unless the player is hurt, down, dropping in or
				// powered up.
				if(dx < rangeLimit && flowState != 4 && dz < 8 && !poweredUp) {
					hurtPlayer(8192, false);
				}
			}
		}
		if(enemyMode[slot] == 7) {
			// A boss left alone calls in two bombers from lanes 3 and 5.
			if(aliveCount == 1) {
				System.out.println("osoooooo");
				spawnEnemy((byte)16, 3, (byte)6);
				spawnEnemy((byte)16, 5, (byte)6);
				enemyStates[slot] = 2;
				return;
			}
			if(enemyBodies[(slot << 1) + 0].animState != -1) {
				return;
			}
			updateAttack(slot, 22);
		}
	}

	// pushes an enemy that overlaps the player back out of the way
	private void separateEnemy(int slot) {
		// Pushes an enemy within 31 pixels across and 3 depth units of the player 3 pixels away
		// from it, 4 while the player walks, and starts the hit flash once.
		if(enemyStates[slot] != 4 && enemyStates[slot] != 0) {
			deltaX = bodies[0].posX - enemyBodies[slot << 1].posX;
			absDeltaX = deltaX < 0 ? -deltaX : deltaX;
			rangeLimit = 31;
			int dz;
			if(absDeltaX < rangeLimit && ((dz = enemyBodies[slot << 1].baseOffset - bodies[1].baseOffset) < 0 ? -dz : dz) <= 3) {
				int push = 3 + (playerState == 1 ? 1 : 0);
				setEnemyHitAnim(slot, enemyTypes[slot], enemyFacing[slot]);
				move(enemyBodies, slot, deltaX < 0 ? push : -push, 0, false, true);
			}
			return;
		}
	}

	/**
	 * Returns the signed x step towards the player, or 0 when already within rangeLimit (33 by
	 * default). The mode chooses the speed; moveStep is kept for verticalStep.
	 */
	private int horizontalStep(int slot) {
		moveStep = 1;
		deltaX = bodies[0].posX - enemyBodies[slot << 1].posX;
		absDeltaX = deltaX < 0 ? -deltaX : deltaX;
		rangeLimit = 33;
		switch(enemyMode[slot]) {
		case 1:
			// Mode 1 creeps at 1 and speeds to 3 when the player faces the same way as the enemy,
			// within 132 pixels and while the enemy is 16 pixels inside the screen.
			if(absDeltaX < rangeLimit << 2 && enemyBodies[slot << 1].posX < GameCanvas.instance.getWidth() - 16 && enemyBodies[slot << 1].posX > 16) {
				if(facing != enemyFacing[slot]) {
					moveStep = 1;
					break;
				}
				if(absDeltaX > rangeLimit) {
					moveStep = 3;
				}
			}
			break;
		case 2:
			moveStep = 3;
			// Mode 2 walks at 3 and runs at 6 while the player faces the same way as the enemy.
			if(facing == enemyFacing[slot] && absDeltaX > rangeLimit) {
				moveStep = 6;
			}
			break;
		case 3:
			// A thrower stops once it is on screen and an eighth of the width in from its entry
			// side: with a 176-pixel screen, one from the right stops below x 154.
			edgeMargin = GameCanvas.instance.getWidth() >> 3;
			if(enemyBodies[slot << 1].posX > 0 && enemyBodies[slot << 1].posX < GameCanvas.instance.getWidth()
					&& (enemyFacing[slot] == 0 && enemyBodies[slot << 1].posX < GameCanvas.instance.getWidth() - edgeMargin
							|| enemyFacing[slot] == 1 && enemyBodies[slot << 1].posX > edgeMargin)) {
				moveStep = 0;
			}
			break;
		case 5:
			// The pursuer walks to x 20 and is held there while the map runs, then moves at
			// speedCap once the map ends.
			if(enemyBodies[slot << 1].posX < 20) {
				moveStep = 1;
			} else {
				moveStep = 0;
				if(!mapView.finished) {
					enemyBodies[slot << 1].posX = 20;
					enemyBodies[(slot << 1) + 1].posX = enemyBodies[slot << 1].posX;
				}
			}
			if(mapView.finished) {
				moveStep = speedCap;
			}
			break;
		case 7:
			if(enemyBodies[slot << 1].posX < GameCanvas.instance.getWidth() - 16 && aliveCount == 1) {
				moveStep = 0;
				break;
			}
			moveStep = 3;
			break;
		default:
			moveStep = 3;
			if(enemyMode[slot] == 6) {
				rangeLimit = 8;
			}
			break;
		}
		if((deltaX < 0 ? -deltaX : deltaX) > rangeLimit) {
			if(deltaX < 0) {
				return -moveStep;
			}
			return moveStep;
		}
		return 0;
	}

	/**
	 * Returns the depth step towards one unit above the player, using half of moveStep and at
	 * least 1. Shifting a negative rounds down, so moveStep 3 gives -2 upwards but 1 downwards;
	 * the enemy settles 1 to 2 units above the player.
	 */
	private int verticalStep(int slot) {
		// No depth step while staggered, for a lone boss, or more than 64 pixels away unless a
		// thrower or pursuer.
		if(enemyAnimKey[slot] == 3) {
			return 0;
		}
		int dz = bodies[0].baseOffset - 1 - enemyBodies[slot << 1].baseOffset;
		if(enemyMode[slot] == 7 && aliveCount == 1) {
			return 0;
		}
		int dx;
		if((dx = bodies[0].posX - enemyBodies[slot << 1].posX) < 0) {
			dx = -dx;
		}
		if(dx > 64 && enemyMode[slot] != 3 && enemyMode[slot] != 5) {
			return 0;
		}
		if(stage == 3 && round == 2) {
			moveStep = 3;
		}
		if(dz < 0) {
			int step;
			if((step = -moveStep >> 1) != 0) {
				return step;
			}
			return -1;
		}
		if(dz > 1) {
			int step;
			if((step = moveStep >> 1) != 0) {
				return step;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Places a held projectile in the first free entry, or in entry 0 when none is free, drawn
	 * through sprite slot 8 + entry just in front of the thrower's depth.
	 */
	private byte spawnBullet(int x, int y, int depth, int drawId) {
		byte slot = 0;
		for(byte i = 0; i < 4; i++) {
			if(bulletStates[i] == 0) {
				slot = i;
				break;
			}
		}
		sprites.place(bullets[slot], 8 + slot, (byte)drawId);
		bullets[slot].posX = x;
		bullets[slot].posY = y;
		bullets[slot].baseOffset = depth + 2;
		bullets[slot].zOrder = (byte)(100 + slot);
		bulletStates[slot] = 4;
		return slot;
	}

	private void removeBullet(int slot) {
		if(bullets[slot] != null) {
			bullets[slot].active = 0;
		}
	}

	/**
	 * Moves the enemy projectiles: rings arc 3 pixels per update until they reach the ground,
	 * straight ones fly 6, and a stuck ring follows the player.
	 */
	private void updateBullets() {
		for(int i = 0; i < 4; i++) {
			switch(bulletStates[i]) {
			case 1: {
				bullets[i].posX += 3 * bulletDirs[i];
				bullets[i].posY += (bullets[i].jumpState += 4096) >> 13;
				if(bullets[i].posY >= 0) {
					removeBullet(i);
					bulletStates[i] = 0;
					break;
				}
				// A ring that meets the player sticks: flowState 7 starts the shaking off and
				// dieCode -1 marks the player.
				if(overlaps(bodies[0], bullets[i], flotadorImages[0].getWidth(), flotadorImages[0].getHeight(), flotadorImages[0].getHeight() >> 1)) {
					flowState = 7;
					bulletStates[i] = 3;
					bodies[0].dieCode = -1;
				}
				break;
			}
			case 2: {
				if(overlaps(bodies[0], bullets[i], 8, 8, 4)) {
					// Glyph 22 costs 1000 points and 1 fuel; the others take half the fuel (4096).
					if(bullets[i].kind == 22) {
						score -= 1000;
						if(score < 0) {
							score = 0;
						}
						hurtPlayer(1, false);
					} else {
						hurtPlayer(4096, false);
					}
					removeBullet(i);
					bulletStates[i] = 0;
					break;
				}
				// * binds before <<, so the step is (3 * direction) << 1, 6 pixels.
				bullets[i].posX += 3 * bulletDirs[i] << 1;
				if(bullets[i].posX >= -32 && bullets[i].posX <= GameCanvas.instance.getWidth() + 32) {
					break;
				}
				removeBullet(i);
				bulletStates[i] = 0;
				break;
			}
			case 3:
				if(gameOver) {
					break;
				}
				bullets[i].posX = bodies[0].posX + (facing == 0 ? -1 : 1);
				// Keeps the stuck ring around the player just in front of its depth.
				bullets[i].posY = bodies[1].posY - bodies[1].frameSet.frames[3].height + flotadorImages[0].getHeight();
				bullets[i].baseOffset = bodies[0].baseOffset - 1;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * True when the two sprites are within rangeX across and rangeZ in depth, and their height gap
	 * plus rangeY does not exceed twice the height of first's frame 3.
	 */
	private boolean overlaps(SpriteInstance first, SpriteInstance second, int rangeX, int rangeY, int rangeZ) {
		int dx;
		if((dx = first.posX - second.posX) < 0) {
			dx = -dx;
		}
		if(dx > rangeX) {
			return false;
		}
		int dz;
		if((dz = first.baseOffset - second.baseOffset) < 0) {
			dz = -dz;
		}
		if(dz > rangeZ) {
			return false;
		}
		int dy;
		if((dy = first.posY - second.posY) < 0) {
			dy = -dy;
		}
		if(dy + rangeY > first.frameSet.frames[3].height * 2) {
			return false;
		}
		return true;
	}

	/**
	 * Applies damage to an enemy slot, staggers it and, at 0 health, scores it and sends it
	 * flying. Types 10 and 12 take no damage outside a boss fight, type 18 never does, and type 14
	 * only as the pursuer.
	 */
	private void damageEnemy(int slot, int damage) {
		if(slot == -1) {
			return;
		}
		if(enemyStates[slot] != 4 && enemyStates[slot] > 0) {
			if(enemyTypes[slot] == 10 && !bossEngaged) {
				return;
			}
			if(enemyTypes[slot] == 12 && !bossEngaged) {
				return;
			}
			if(enemyTypes[slot] == 18) {
				return;
			}
			if(enemyTypes[slot] == 14 && enemyMode[slot] != 5) {
				return;
			}
			hudRedraw = true;
			enemyHealth[slot] -= damage;
			enemyAnimKey[slot] = -1;
			hitEnemyIndex = slot;
			if(enemyMode[slot] != 6) {
				setEnemyAnim(slot, enemyTypes[slot], 3, enemyFacing[slot]);
				enemyStates[slot] = 3;
			} else {
				// A bomber's health is given back; being hit starts its blink towards the
				// explosion instead.
				enemyHealth[slot] += damage;
				enemyStates[slot] = 7;
			}
			if(enemyHealth[slot] <= 0) {
				score += enemyScore[typeIndex(enemyTypes[slot])];
				enemyBodies[slot << 1].jumpState = -1;
				enemyBodies[slot << 1].jumpValue = 0;
				enemyStates[slot] = 4;
				powerGauge += 409;
				if(powerGauge >= 8192) {
					powerGauge = 8192;
				}
				barsDirty = true;
				// A defeated enemy bounces up to twice the player's jump height.
				bounceHeight[slot] = jumpHeight * 2;
				// Defeating a thrower type also deactivates the sprite of projectile 0.
				if(enemyTypes[slot] == 10 || enemyTypes[slot] == 22 || enemyTypes[slot] == 12) {
					removeBullet(0);
				}
			}
			return;
		}
	}

	/**
	 * Resets the combo to its first hit when no attack came within shotWindow.
	 */
	private void updateCombo() {
		shotWindow -= GameCanvas.frameTime;
		if(shotWindow <= 0) {
			shotIndex = 0;
		}
	}

	/**
	 * Subtracts damage from fuel and restarts the hurt animation; at 0 fuel it drops a stuck ring
	 * and starts the knock-out bounce, otherwise knockback starts the flowState 11 jump.
	 */
	private void hurtPlayer(int damage, boolean knockback) {
		barsDirty = true;
		fuel -= damage;
		playerState = -1;
		setPlayerState(8, facing);
		if(fuel <= 0) {
			fuel = 0;
			releaseFloater();
			bodies[0].jumpState = -1;
			jumpTarget = jumpHeight * 2;
			flowState = 5;
			return;
		}
		if(knockback && fuel > 0) {
			bodies[0].jumpState = -1;
			flowState = 11;
		}
	}

	/**
	 * Hides any ring stuck on the player and clears the player's ring mark.
	 */
	private void releaseFloater() {
		for(int i = 0; i < 4; i++) {
			if(bulletStates != null && bulletStates[i] == 3) {
				removeBullet(i);
				bodies[0].dieCode = 0;
			}
		}
	}

	/**
	 * Flashes the second sprite of a slot's pair once; setEnemyAnim clears layerFlags so the next
	 * overlap can flash again.
	 */
	private void setEnemyHitAnim(int slot, int type, int direction) {
		if(layerFlags[slot] != 0) {
			return;
		}
		flipFlag = direction == 1 ? 0 : 1;
		int index = typeIndex(type);
		sprites.startAnim(2 + (slot << 1) + 1, enemyAnims[index], 3, flipFlag, 0, 2);
		layerFlags[slot] = 1;
	}

	/**
	 * Starts a slot's animation pair and overlay for animation id 0 (idle), 1 (walk), 2 (attack),
	 * 3 (hurt), 4 (charge), 5, 6 or 7, unless the same id and facing are already playing.
	 */
	private void setEnemyAnim(int slot, int type, int anim, int direction) {
		if(enemyAnimKey[slot] == anim && enemyFacing[slot] == direction) {
			return;
		}
		layerFlags[slot] = 0;
		flipFlag = direction == 1 ? 0 : 1;
		int index = typeIndex(type);
		int base = 2 + slot * 2;
		switch(anim) {
		case 0:
			sprites.startAnim(base, enemyAnims[index], 0, flipFlag, 0, 1);
			sprites.startAnim(base + 1, enemyAnims[index], 1, flipFlag, 0, 1);
			if(index == 2) {
				effectSprites.startAnim(slot, enemyAnims[index], 6, flipFlag, 0, 1);
			}
			if(index == 5) {
				effectSprites.startAnim(slot, enemyAnims[index], 7, flipFlag, 0, 1);
			}
			break;
		case 1:
			sprites.startAnim(base, enemyAnims[index], 2, flipFlag, 0, enemyStates[slot] != 6 ? 2 : 1);
			sprites.startAnim(base + 1, enemyAnims[index], 3, flipFlag, 0, enemyStates[slot] != 6 ? 2 : 1);
			if(index == 2) {
				effectSprites.startAnim(slot, enemyAnims[index], 7, flipFlag, 0, 2);
			}
			if(index == 5 && enemyMode[slot] == 3 && enemyStates[slot] != 6) {
				effectSprites.startAnim(slot, enemyAnims[index], 8, flipFlag, 0, 2);
			}
			break;
		case 2:
			sprites.startAnim(base, enemyAnims[index], 4, flipFlag | 0x20, 0, 2);
			if(index != 6) {
				sprites.startAnim(base + 1, enemyAnims[index], 1, flipFlag, 0, 2);
			}
			if(index == 2) {
				effectSprites.startAnim(slot, enemyAnims[index], 8, flipFlag | 0x20, 0, 2);
			}
			if(index == 5) {
				effectSprites.startAnim(slot, enemyAnims[index], 9, flipFlag | 0x20, 0, 2);
			}
			break;
		case 3:
			sprites.startAnim(base, enemyAnims[index], 5, flipFlag | 0x20, 0, 2);
			sprites.startAnim(base + 1, enemyAnims[index], 1, flipFlag, 0, 2);
			if(index == 2) {
				effectSprites.startAnim(slot, enemyAnims[index], 9, flipFlag | 0x20, 0, 2);
			}
			break;
		case 4:
			if(index != 5) {
				sprites.startAnim(base, enemyAnims[index], 7, flipFlag, 0, 1);
			} else {
				sprites.startAnim(base, enemyAnims[index], 2, flipFlag, 0, 1);
			}
			sprites.startAnim(base + 1, enemyAnims[index], 6, flipFlag, 0, 1);
			if(index == 8) {
				effectSprites.startAnim(slot, enemyAnims[index], 0, flipFlag, 0, 2);
			}
			break;
		case 5:
			sprites.startAnim(base + 1, enemyAnims[index], 3, flipFlag, 0, 1);
			break;
		case 6:
			sprites.startAnim(base, enemyAnims[index], 4, flipFlag, 0, 1);
			break;
		case 7:
			sprites.startAnim(base, enemyAnims[index], 6, flipFlag | 0x20, 0, 1);
			sprites.startAnim(base + 1, enemyAnims[index], 1, flipFlag, 0, 1);
			break;
		default:
			break;
		}
		enemyAnimKey[slot] = anim;
		enemyFacing[slot] = direction;
	}

	// picks the attack for the current combo step and returns the player state to show
	private int startAttack(byte combo) {
		// The first hit opens an 800 ms window, and each press within it moves shotIndex on: steps
		// 0 and 1 are light (10), step 2 strong (30) and step 3 the finisher, whose 50 damage
		// lands in updatePlayer when its animation ends.
		shotWindow = 800;
		if(pickupType != 0) {
			fireState = 3;
			return 10;
		}
		// Powered up, strikes alternate between 10 and 30 damage.
		if(poweredUp) {
			if(shotIndex > 1) {
				shotIndex = 0;
			}
			if(shotIndex == 0) {
				fireState = 0;
				shotPower = 10;
				hitEnemies();
				return 2;
			}
			fireState = 1;
			shotPower = 30;
			hitEnemies();
			return 3;
		}
		switch(combo) {
		case 0:
		case 1: {
			fireState = 0;
			shotPower = 10;
			hitEnemies();
			return 2;
		}
		case 2: {
			fireState = 1;
			shotPower = 30;
			hitEnemies();
			return 3;
		}
		default:
			shotIndex = 0;
			fireState = 2;
			return 4;
		}
	}

	/**
	 * Damages every enemy body in front of the player within 36 pixels across and 3 depth units
	 * with shotPower; returns whether any was in range.
	 */
	private boolean hitEnemies() {
		boolean hit = false;
		if(aliveCount == 0) {
			return false;
		}
		for(int i = 2; i < 8; i += 2) {
			int dx;
			// Facing left only counts enemies at or left of the player, facing right those at or
			// right.
			if(((dx = sprites.sprites[i].posX - bodies[1].posX) <= 0 || facing != 0) && (dx >= 0 || facing != 1)) {
				rangeLimit = 36;
				int dz;
				if((dx < 0 ? -dx : dx) <= rangeLimit && ((dz = sprites.sprites[i].baseOffset - bodies[1].baseOffset) < 0 ? -dz : dz) <= 3) {
					damageEnemy(sprites.sprites[i].ownerIndex, shotPower);
					hit = true;
				}
			}
		}
		return hit;
	}

	/**
	 * True when the sprite faces the player from within 33 pixels across and 3 depth units; a
	 * sprite facing right must be left of the player.
	 */
	private boolean inFront(SpriteInstance sprite, int direction) {
		int dx;
		if((dx = sprite.posX - bodies[1].posX) > 0 && direction == 1) {
			return false;
		}
		if(dx < 0 && direction == 0) {
			return false;
		}
		rangeLimit = 33;
		if((dx < 0 ? -dx : dx) > rangeLimit) {
			return false;
		}
		int dz;
		if(((dz = sprite.baseOffset - bodies[1].baseOffset) < 0 ? -dz : dz) > 3) {
			return false;
		}
		return true;
	}

	/**
	 * Fuel lost per melee hit, by type: 819 is about a tenth of full fuel, 2048 a quarter, 4096
	 * half and 8192 all of it.
	 */
	private int damageFor(int slot) {
		switch(enemyTypes[slot]) {
		case 2:
			return 819;
		case 4:
			return 910;
		case 6:
			return 1024;
		case 8:
			if(stage == 2 && round == 2) {
				return 910;
			}
			return 2048;
		case 10:
			if(enemyMode[slot] == 3) {
				return 0;
			}
			return 2048;
		case 12:
			if(enemyMode[slot] == 4) {
				return 8192;
			}
			if(enemyMode[slot] == 3) {
				return 2048;
			}
			return 4096;
		case 14:
			return 819;
		case 20:
			return 1024;
		case 22:
			return 819;
		default:
			return 0;
		}
	}

	// rises towards the target height, then falls back; returns the current height
	private static int updateJump(SpriteInstance sprite, int target) {
		// jumpState -1 means rising, 1 and above falling, 0 on the ground; heights are in 13-bit
		// fixed point. Rising eases towards target through App.Lerp until within 3 pixels, then
		// the fall speed grows by 1 pixel per update starting at 2.
		if(sprite.jumpState == -1) {
			sprite.jumpValue = App.Lerp(sprite.jumpValue, target, 2048);
			if((target >> 13) - (sprite.jumpValue >> 13) <= 3) {
				sprite.jumpState = 1;
			}
		} else if(sprite.jumpState >= 1) {
			sprite.jumpState++;
			sprite.jumpValue -= sprite.jumpState << 13;
			if(sprite.jumpValue <= 0) {
				sprite.jumpState = 0;
			}
		}
		if(sprite.jumpState == 0) {
			sprite.jumpValue = 0;
		}
		return sprite.jumpValue;
	}

	/**
	 * Advances all three sprite managers and then the player, except in the bonus round.
	 */
	private void updateSprites() {
		sprites.update();
		effects.update();
		effectSprites.update();
		if(!bonusStage) {
			updatePlayer();
		}
	}

	private void updatePlayer() {
		// poweredUp is entered with Fire A on a full gauge and lasts 7500 ms. During it the
		// player strikes every update, alternating 10 and 30 damage, and the gauge is emptied at
		// the end.
		if(poweredUp && (powerTimer += GameCanvas.frameTime) >= 7500) {
			powerGauge = 0;
			poweredUp = false;
			powerTimer = 0;
			barsDirty = true;
		}
		// The player blinks by switching layer every update while invulnerable.
		if(invulnTimer > 0) {
			invulnTimer -= GameCanvas.frameTime;
			if(bodies[0].layer == 0) {
				bodies[1].layer = 1;
				bodies[0].layer = 1;
			} else {
				bodies[1].layer = 0;
				bodies[0].layer = 0;
			}
			if(invulnTimer <= 0) {
				bodies[1].layer = 0;
				bodies[0].layer = 0;
			}
		}
		switch(flowState) {
		case 1:
			// The finisher lands when its animation ends: 50 damage, and the first breakable item
			// in front within the body width plus 16 pixels is destroyed and replaced by a kind 3,
			// 4 or 5 item.
			if(bodies[1].animState == -1 && fireState == 2) {
				shotPower = 50;
				hitEnemies();
				setPlayerState(5, facing);
				for(int i = 0; i < 6 && pickups != null; i++) {
					int dz;
					int dx;
					if(pickups[i] != null && pickups[i].active != 0 && (pickups[i].kind == 1 || pickups[i].kind == 2)
							&& (dz = bodies[0].baseOffset - pickups[i].baseOffset) <= 8 && dz >= -8
							&& ((dx = bodies[0].posX - pickups[i].posX) >= 0 || facing != 0) && (dx <= 0 || facing != 1)) {
						if(dx < 0) {
							dx = -dx;
						}
						if(dx <= bodies[0].frameSet.frames[4].width + 16) {
							destroyItem(i);
							if(App.GetRandom(100) < 100) {
								spawnItem(3 + App.GetRandom(3), pickups[i].posX, pickups[i].baseOffset, 0);
							}
							break;
						}
					}
				}
				flowState = 2;
			}
			// After a light or strong hit, keys are cleared so a held key does not chain attacks,
			// except while powered up.
			if(bodies[0].animState == -1 && fireState != 2 && fireState != 3) {
				if(!poweredUp) {
					GameCanvas.instance.keyStates = 0;
				}
				setPlayerState(0, facing);
				flowState = 0;
			}
			// A throw fills the first idle thrown-weapon entry (1 or 2), starting 18 pixels in
			// front and 44 above the player, and leaves the player empty handed.
			if(fireState == 3 && bodies[0].frameNo >= 1 && bodies[0].animState == -1) {
				int i = 1;
				while(i < 3) {
					if(bombState[i] != 0) {
						i++;
						continue;
					}
					pendingPickup = pickupType;
					bombState[i] = 1;
					bombSide[i] = (byte)facing;
					sprites.spawn(weaponAnims[pickupType - 1], sprites.capacity - 3 + i, 6 + (pickupType - 1), 0, 0, 0, 0, 2);
					bulletSprites[i] = sprites.sprites[sprites.capacity - 3 + i];
					bulletSprites[i].posX = bodies[0].posX + (facing == 1 ? 18 : -18);
					bulletSprites[i].posY = bodies[0].posY - 44;
					bulletSprites[i].baseOffset = bodies[0].baseOffset;
					bulletSprites[i].zOrder = (byte)(124 + i);
					bulletSprites[i].ownerIndex = (byte)(effectSlot + i);
					break;
				}
				setPlayerState(0, facing);
				flowState = 0;
				pickupType = 0;
				return;
			}
			break;
		case 2:
			if(bodies[1].animState != -1) {
				return;
			}
			setPlayerState(0, facing);
			flowState = 0;
			return;
		case 3:
			// A jump carries the player 3 pixels per update in the facing direction; a jump kick
			// from frame 2 on deals 50 damage and, if it lands, returns to the jump pose.
			if(updateJump(bodies[0], jumpHeight) == 0) {
				flowState = 0;
			}
			setPosition(bodies, 0, -999999, -bodies[0].jumpValue >> 13);
			if(carMode) {
				return;
			}
			if(facing == 1) {
				move(bodies, 0, 3, 0, !spawning, true);
			} else {
				move(bodies, 0, -3, 0, !spawning, true);
			}
			if(playerState == 7 && bodies[1].frameNo >= 2) {
				shotPower = 50;
				if(hitEnemies()) {
					setPlayerState(6, facing);
					return;
				}
			}
			break;
		case 4:
			// During the hurt pause the player is held on the ground; a stuck ring then leads into
			// the shaking off.
			setPosition(bodies, 0, bodies[0].posX, 0);
			if(bodies[0].animState != -1) {
				return;
			}
			setPlayerState(0, facing);
			if(bodies[0].dieCode != -1) {
				flowState = 0;
				return;
			}
			flowState = 7;
			return;
		case 5: {
			// Knocked out, the player bounces with a target halved each landing and slides 4
			// pixels per update; 30 pixels off screen it moves on to flowState 6.
			setPlayerState(8, facing);
			flowState = 5;
			int height = updateJump(bodies[0], jumpTarget);
			setPosition(bodies, 0, -999999, -bodies[0].jumpValue >> 13);
			if(facing == 0) {
				move(bodies, 0, 4, 0, false, false);
			} else {
				move(bodies, 0, -4, 0, false, false);
			}
			if(height == 0) {
				bodies[0].jumpState = -1;
				jumpTarget >>= 1;
			}
			if(bodies[0].posX < -30 || bodies[0].posX > GameCanvas.instance.getWidth() + 30) {
				flowState = 6;
			}
			return;
		}
		case 6:
			// After game over the title returns after 2000 ms, or on a key press after the first
			// 1000 ms.
			if(gameOver) {
				gameOverTimer -= GameCanvas.frameTime;
				if(gameOverTimer > 0 && (gameOverTimer > 1000 || GameCanvas.instance.keyStates == 0)) {
					break;
				}
				GameCanvas.instance.keyStates = 0;
				TitleScreen.requestedState = 11;
				GameCanvas.instance.setScreen(navigator);
				return;
			}
			// Otherwise a life is used: full fuel and a new drop-in, or game over when none are
			// left.
			lives--;
			if(lives > 0) {
				fuel = 8192;
				resetPlayerPosition();
				flowState = 8;
				return;
			}
			gameOver = true;
			return;
		case 7:
			// shaking off a ring: each key press flips the player
			setPosition(bodies, 0, -999999, 0);
			// Any key counts as a press and flips the player; four presses within the 2000 ms
			// window free the player.
			if(GameCanvas.instance.keyStates != 0) {
				ringPresses++;
				playerState = -1;
				facing = facing == 0 ? 1 : 0;
				GameCanvas.instance.keyStates = 0;
			}
			if(ringPresses >= 4) {
				ringPresses = 0;
				ringTimer = 0;
				releaseFloater();
				flowState = 0;
				return;
			}
			if((ringTimer -= GameCanvas.frameTime) <= 0) {
				ringPresses = 0;
				ringTimer = 2000;
			}
			setPlayerState(9, facing);
			return;
		case 8: {
			int dying = 0;
			// The drop-in waits while any enemy is still flying from a knock-out.
			for(int i = 0; i < 3; i++) {
				if(enemyStates[i] == 4) {
					dying = 1;
				}
			}
			if(dying != 0) {
				return;
			}
			GameCanvas.instance.idleTime = 0;
			int depth = mapView.viewHeight - mapView.viewHeight / 6;
			setDepth(bodies, 0, depth);
			// The fall speed, kept in jumpState, grows by 1 pixel per update up to 16.
			move(bodies, 0, 0, bodies[0].jumpState, false, false);
			if(bodies[0].jumpState < 16) {
				bodies[0].jumpState++;
			}
			setPlayerState(6, 1);
			if(bodies[0].posY >= 0) {
				setPosition(bodies, 0, -999999, 0);
				flowState = 0;
				hintTimer = 3000;
			}
			if(enemyStates == null) {
				return;
			}
			// Nearby enemies are staggered each update of the drop-in, except those idle, already
			// staggered, acting, or of type 16.
			for(int i = 0; i < 3 && !carMode; i++) {
				if(enemyStates[i] != 0 && enemyStates[i] != 3 && enemyStates[i] != 5 && slotUsed[i] != -1 && enemyTypes[i] != 16) {
					setEnemyAnim(i, enemyTypes[i], 3, bodies[0].posX > enemyBodies[i << 1].posX ? 1 : 0);
					move(enemyBodies, i, enemyFacing[i] == 0 ? 1 : -1, 0, false, true);
					enemyStates[i] = 3;
				}
			}
			return;
		}
		case 9: {
			if(endScreen) {
				return;
			}
			// The exit jump heads right 3 pixels per update; 30 pixels past the edge the end
			// screen starts.
			int height = updateJump(bodies[0], jumpTarget);
			setPlayerState(6, 1);
			setPosition(bodies, 0, -999999, -bodies[0].jumpValue >> 13);
			move(bodies, 0, 3, 0, false, false);
			if(height == 0) {
				bodies[0].jumpState = -1;
			}
			if(bodies[0].posX > GameCanvas.instance.getWidth() + 30) {
				endScreen = true;
				transitionActive = true;
				spawnCar(GameCanvas.instance.getWidth() >> 1, 0, (GameCanvas.instance.getHeight() >> 1) + 16, false);
			}
			return;
		}
		case 10: {
			// The idle hop picks a new facing and depth direction on each landing and continues
			// while the player stays idle for 2000 ms or more.
			int height = updateJump(bodies[0], jumpTarget);
			setPlayerState(6, facing);
			setPosition(bodies, 0, -999999, -bodies[0].jumpValue >> 13);
			move(bodies, 0, facing == 1 ? 1 : -1, 0, !spawning, true);
			moveDepth(bodies, 0, dropDir == 0 ? -1 : 1);
			if(height == 0) {
				facing = App.GetRandom(2);
				dropDir = (byte)App.GetRandom(2);
				if(GameCanvas.instance.idleTime >= 2000) {
					bodies[0].jumpState = -1;
				} else {
					flowState = 0;
				}
			}
			return;
		}
		case 11:
			setPlayerState(8, facing);
			if(updateJump(bodies[0], jumpHeight) == 0) {
				flowState = 0;
			} else {
				flowState = 11;
			}
			setPosition(bodies, 0, -999999, -bodies[0].jumpValue >> 13);
			if(!carMode) {
				if(facing == 0) {
					move(bodies, 0, 3, 0, !spawning, true);
					return;
				}
				move(bodies, 0, -3, 0, !spawning, true);
				return;
			}
			break;
		default: {
			if(carMode) {
				return;
			}
			// Foot position used to read the map overlay: tiles 1 and 2 give that weapon with 5
			// throws, tile 3 gives 10000 ms of invulnerability.
			int footX = bodies[1].dx + bodies[1].posX;
			int footY = bodies[1].dy + bodies[1].posY + bodies[1].baseOffset;
			if(pickupType == 0 && bodies[0].posY == 0) {
				int tile;
				if((tile = mapView.takeOverlay(footX, footY)) != 0 && tile <= 2) {
					pickupType = (byte)tile;
					bombHits[1] = 5;
					sprites.spawn(weaponAnims[pickupType - 1], effectSlot, 0 + (pickupType - 1) * 3, 0, 0, facing == 1 ? 0 : 1, 0, 2);
					bulletSprites[0] = sprites.sprites[effectSlot];
					bulletSprites[0].zOrder = (byte)(bodies[1].zOrder + 1);
				}
				if(tile == 3) {
					invulnTimer = 10000;
				}
			}
			// Powered up, the player strikes on every update.
			if(poweredUp) {
				setPlayerState(startAttack(shotIndex++), facing);
			}
			if(GameCanvas.instance.idleTime >= 2000 && flowState == 0 && !poweredUp) {
				jumpTarget = 131072;
				flowState = 10;
				bodies[0].jumpState = -1;
				setPlayerState(6, facing);
			}
			break;
		}
		}
	}

	/**
	 * Puts the player at the screen middle one screen height above the view, ready for the
	 * drop-in.
	 */
	private void resetPlayerPosition() {
		playerState = -1;
		setPosition(bodies, 0, GameCanvas.instance.getWidth() >> 1, -GameCanvas.instance.getHeight());
		bodies[0].jumpValue = bodies[0].posY;
		barsDirty = true;
	}

	/**
	 * Moves the held weapon with the player, or hides it at depth -100, then runs each thrown
	 * weapon's state.
	 */
	private void updateBombs() {
		if(pickupType != 0) {
			bulletSprites[0].posX = bodies[0].posX;
			bulletSprites[0].posY = bodies[0].posY;
			bulletSprites[0].baseOffset = bodies[0].baseOffset + 1;
		} else if(bulletSprites[0] != null) {
			bulletSprites[0].baseOffset = -100;
		}
		for(int i = 1; i < 3; i++) {
			switch(bombState[i]) {
			case 0:
				if(bulletSprites[i] != null) {
					bulletSprites[i].active = 0;
				}
				break;
			case 1: {
				// A thrown weapon flies 6 pixels per update; past the left edge it is gone, and
				// past the right edge or after hitting an enemy it falls.
				bulletSprites[i].posX += bombSide[i] == 1 ? 6 : -6;
				if(bulletSprites[i].posX <= -20) {
					bombState[i] = 0;
				}
				bombHitsEnemy(i);
				if(bulletSprites[i].posX >= GameCanvas.instance.getWidth() + 32) {
					bombState[i] = 3;
				}
				break;
			}
			case 2: {
				// A weapon lying on the ground is picked up when the player is within 6 depth
				// units and the width of its frame 1.
				int dx = bulletSprites[i].posX - bodies[1].posX;
				int dz = bulletSprites[i].baseOffset - bodies[1].baseOffset;
				if(dx < 0) {
					dx = -dx;
				}
				if(dz < 0) {
					dz = -dz;
				}
				if(dz < 6 && dx < bulletSprites[i].frameSet.frames[1].width) {
					pickupType = pendingPickup;
					bombState[i] = 0;
					bulletSprites[i].active = 0;
					sprites.spawn(weaponAnims[pickupType - 1], effectSlot, 0 + (pickupType - 1) * 3, 0, 0, facing == 1 ? 0 : 1, 0, 2);
					bulletSprites[0] = sprites.sprites[effectSlot];
					bulletSprites[0].zOrder = (byte)(bodies[1].zOrder + 1);
				}
				break;
			}
			case 3:
				// The fall speed grows by 1 pixel per update; on landing the weapon lies there if
				// hits remain, otherwise it is gone.
				bulletSprites[i].posY += bulletSprites[i].jumpState;
				bulletSprites[i].jumpState++;
				if(bulletSprites[i].posY >= 0) {
					bulletSprites[i].jumpState = 0;
					bulletSprites[i].posY = 0;
					bombState[i] = 2;
					if(bombHits[i] <= 0) {
						bombState[i] = 0;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Deals 150 to the first enemy in range, starts the weapon falling and uses one of its hits.
	 */
	private boolean bombHitsEnemy(int bomb) {
		for(int i = 0; i < 3; i++) {
			if(enemyStates[i] != 0) {
				int dx = bulletSprites[bomb].posX - enemyBodies[i << 1].posX;
				int dz = bulletSprites[bomb].baseOffset - enemyBodies[i << 1].baseOffset;
				if(dx < 0) {
					dx = -dx;
				}
				if(dz < 0) {
					dz = -dz;
				}
				if(dz < 6 && dx < bulletSprites[bomb].frameSet.frames[1].width) {
					bombState[bomb] = 3;
					bombHits[bomb]--;
					System.out.println(bombHits[bomb]);
					damageEnemy(enemyBodies[i << 1].ownerIndex, 150);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles a frame of normal-round input: a timed key sequence first, then attacks, jumps and
	 * movement depending on flowState.
	 */
	private void handleInput() {
		if((cheatTimer -= GameCanvas.frameTime) <= 0) {
			cheatStep = -1;
		}
		// The sequence is keys 8, 9, 8, 9, 10, 11, 10, 11, each within 1000 ms of the last; then
		// Fire B ends the map and Fire A sets lives to 5.
		if(GameCanvas.instance.keyStates != 0) {
			switch(cheatStep) {
			case -1:
				if(GameCanvas.instance.isKeyDown(8)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 0:
				if(GameCanvas.instance.isKeyDown(9)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 1:
				if(GameCanvas.instance.isKeyDown(8)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 2:
				if(GameCanvas.instance.isKeyDown(9)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 3:
				if(GameCanvas.instance.isKeyDown(10)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 4:
				if(GameCanvas.instance.isKeyDown(11)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 5:
				if(GameCanvas.instance.isKeyDown(10)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 6:
				if(GameCanvas.instance.isKeyDown(11)) {
					cheatTimer = 1000;
					cheatStep++;
				}
				break;
			case 7:
				if(App.IsFireB()) {
					GameCanvas.instance.keyStates = 0;
					mapView.finished = true;
					cheatStep = -1;
					return;
				}
				if(App.IsFireA()) {
					lives = 5;
					cheatStep = -1;
					barsDirty = true;
				}
				break;
			default:
				break;
			}
		}
		if(poweredUp) {
			handleMovement();
			return;
		}
		switch(flowState) {
		case 0:
			// Fire A on a full gauge starts the power-up instead of an attack.
			if(App.IsFireA() && !poweredUp) {
				if(powerGauge < 8192) {
					GameCanvas.instance.keyStates = 0;
					setPlayerState(startAttack(shotIndex++), facing);
					return;
				}
				poweredUp = true;
				return;
			}
			if(App.IsFireB() && !poweredUp) {
				bodies[0].jumpState = -1;
				GameCanvas.instance.keyStates = 0;
				setPlayerState(6, facing);
				flowState = 3;
				return;
			}
			handleMovement();
			if(GameCanvas.instance.keyStates == 0) {
				setPlayerState(0, facing);
				return;
			}
			break;
		case 3:
			// Fire A during a jump turns it into a jump kick.
			if(App.IsFireA()) {
				setPlayerState(7, facing);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the player 3 pixels per update in depth or across for each direction held; while
	 * powered up it also switches sprite slot 0 between walk and idle, since setPlayerState leaves
	 * that slot alone then.
	 */
	private void handleMovement() {
		int moved = 0;
		if(App.IsUp()) {
			moveDepth(bodies, 0, -3);
			setPlayerState(1, facing);
			moved = 1;
		}
		if(App.IsDown()) {
			moveDepth(bodies, 0, 3);
			setPlayerState(1, facing);
			moved = 1;
		}
		if(App.IsRight()) {
			setPlayerState(1, 1);
			move(bodies, 0, 3, 0, !spawning, true);
			moved = 1;
		}
		if(App.IsLeft()) {
			move(bodies, 0, -3, 0, !spawning, true);
			setPlayerState(1, 0);
			moved = 1;
		}
		if(poweredUp) {
			if(moving != 1 && moved != 0) {
				sprites.startAnim(0, nengAnims, 3, flipFlag, 0, 2);
				moving = 1;
			}
			if(moving != 0 && moved == 0) {
				sprites.startAnim(0, nengAnims, 1, flipFlag, 0, 2);
				moving = 0;
			}
		}
	}

	// moves a body/head pair, scrolling the map instead when the player reaches the middle
	private void move(SpriteInstance[] group, int index, int dx, int dy, boolean scroll, boolean collide) {
		pairBase = index << 1;
		group[0 + pairBase].posY += dy;
		group[1 + pairBase].posY += dy;
		if(dx > 0) {
			// Moving right from the middle scrolls the map instead, when scroll is set.
			if(group[0 + pairBase].posX >= GameCanvas.instance.getWidth() >> 1 && scroll) {
				mapView.scroll(3);
			} else {
				group[0 + pairBase].posX += dx;
				group[1 + pairBase].posX += dx;
			}
		} else {
			group[0 + pairBase].posX += dx;
			group[1 + pairBase].posX += dx;
		}
		if(collide) {
			// With collide set, a step that reaches a screen edge is undone, height change
			// included.
			if(group[0 + pairBase].posX <= 0 && dx < 0 || group[0 + pairBase].posX >= GameCanvas.instance.getWidth() && dx > 0) {
				group[0 + pairBase].posX -= dx;
				group[1 + pairBase].posX -= dx;
				group[0 + pairBase].posY -= dy;
				group[1 + pairBase].posY -= dy;
			}
			for(int i = 0; i < 6; i++) {
				// Pickups only block the player's pair or a pursuer; for others the loop leaves at
				// once.
				if(group[1].zOrder != 120 && enemyMode[index] != 5) {
					return;
				}
				if(pickups == null) {
					return;
				}
				if(pickups[i] != null && pickups[i].active != 0) {
					int distX = group[0 + pairBase].posX - pickups[i].posX;
					int dz;
					if((dz = group[0 + pairBase].baseOffset - pickups[i].baseOffset) <= 3 && dz >= -3) {
						if(distX < 0) {
							distX = -distX;
						}
						// An item within 16 pixels across and 3 depth units blocks the step and
						// nudges the mover one depth unit away from it; the player collects it or
						// hits it as an obstacle, and the pursuer smashes it.
						if(distX <= 16) {
							group[0 + pairBase].posX -= dx;
							group[1 + pairBase].posX -= dx;
							if(group[1].zOrder == 120 && flowState != 5) {
								collectItem(i);
								hitObstacle(i);
							}
							if(enemyMode != null && enemyMode[index] == 5) {
								destroyItem(i);
								damageEnemy(index, 0);
							}
							if(dz <= 0) {
								group[0 + pairBase].baseOffset--;
								group[1 + pairBase].baseOffset--;
							} else {
								group[0 + pairBase].baseOffset++;
								group[1 + pairBase].baseOffset++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true, without further effect, when the player is more than 16 pixels up, in
	 * knockback or invulnerable. Obstacles of kinds 6 and 7 pull the player to their depth and
	 * hurt with knockback, and kind 7 turns into an animated item; other kinds return false.
	 */
	private boolean hitObstacle(int index) {
		if(bodies[0].posY > 16) {
			return true;
		}
		if(flowState == 11) {
			return true;
		}
		if(invulnTimer > 0) {
			return true;
		}
		switch(pickups[index].kind) {
		case 6:
		case 7:
			bodies[0].baseOffset = pickups[index].baseOffset;
			bodies[1].baseOffset = pickups[index].baseOffset;
			hurtPlayer(1024, true);
			if(pickups[index].kind == 7) {
				pickups[index].active = 0;
				spawnItem(7, pickups[index].posX, pickups[index].baseOffset, 1);
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Kind 3 adds 1000 points, kind 4 a life and kind 5 2048 fuel up to full; other kinds stay in
	 * place.
	 */
	private void collectItem(int index) {
		switch(pickups[index].kind) {
		case 3:
			score += 1000;
			pickups[index].active = 0;
			barsDirty = true;
			return;
		case 4:
			lives++;
			pickups[index].active = 0;
			barsDirty = true;
			return;
		case 5:
			fuel += 2048;
			if(fuel > 8192) {
				fuel = 8192;
			}
			pickups[index].active = 0;
			barsDirty = true;
			break;
		default:
			break;
		}
	}

	// -999999 leaves that coordinate unchanged
	private static void setPosition(SpriteInstance[] group, int index, int x, int y) {
		int base = index << 1;
		if(x != -999999) {
			group[0 + base].posX = x;
			group[1 + base].posX = x;
		}
		if(y != -999999) {
			group[0 + base].posY = y;
			group[1 + base].posY = y;
		}
	}

	/**
	 * Moves a pair in depth; the player's pair cannot reach the band limits, and items within 16
	 * pixels and 3 depth units block it like they do in move.
	 */
	private void moveDepth(SpriteInstance[] group, int index, int dz) {
		pairBase = index << 1;
		group[0 + pairBase].baseOffset += dz;
		group[1 + pairBase].baseOffset += dz;
		if((group[0 + pairBase].baseOffset <= scrollMin || group[0 + pairBase].baseOffset >= scrollMax) && group[1].zOrder == 120) {
			group[0 + pairBase].baseOffset -= dz;
			group[1 + pairBase].baseOffset -= dz;
		}
		for(int i = 0; i < 6; i++) {
			if(group[1].zOrder != 120 && enemyMode[index] != 5) {
				return;
			}
			if(pickups == null) {
				return;
			}
			int dx;
			if(pickups[i] != null && pickups[i].active != 0 && (dx = group[0 + pairBase].posX - pickups[i].posX) <= 16 && dx >= -16) {
				int distZ;
				if((distZ = group[0 + pairBase].baseOffset - pickups[i].baseOffset) < 0) {
					distZ = -distZ;
				}
				if(distZ <= 3) {
					group[0 + pairBase].baseOffset -= dz;
					group[1 + pairBase].baseOffset -= dz;
					if(group[1].zOrder == 120 && flowState != 5) {
						collectItem(i);
						hitObstacle(i);
					}
					if(enemyMode != null && enemyMode[index] == 5) {
						damageEnemy(index, 0);
						destroyItem(i);
					}
				}
			}
		}
	}

	private static void setDepth(SpriteInstance[] group, int index, int depth) {
		group[0 + (index << 1)].baseOffset = depth;
		group[1 + (index << 1)].baseOffset = depth;
	}

	/**
	 * Draws the overlay slot named by the sprite's ownerIndex.
	 */
	public final void drawSpecialSprite(Graphics graphics, SpriteInstance sprite) {
		effectSprites.drawSlot(graphics, sprite.ownerIndex);
	}

	/**
	 * Draws the ball, its shadow after phase 0 and its chain: the ball is clipped below the HUD
	 * and above the view bottom, and enough copies are stacked above it to reach the top, so top
	 * 50 with a 20-pixel image gives 3.
	 */
	private void drawBall(Graphics graphics) {
		int x = ballSprite.posX;
		int depth = ballSprite.baseOffset;
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		if(bossPhase != 0) {
			graphics.setClip(0, depth - 6, GameCanvas.instance.getWidth(), 12);
			graphics.drawImage(shadowImage, x - (shadowImage.getWidth() >> 1), depth - 6, 0);
		}
		int bottom = ballSprite.dy + ballSprite.posY + ballSprite.baseOffset;
		int left = x - (bolaImage.getWidth() >> 1);
		int top = bottom - bolaImage.getHeight();
		int height = bolaImage.getHeight();
		if(top + height > mapView.viewHeight) {
			height += mapView.viewHeight - (top + height);
		}
		int hudBottom = silverImage.getHeight() - graphics.getTranslateY();
		graphics.setClip(left, top > hudBottom ? top : hudBottom, 42, height);
		graphics.drawImage(bolaImage, left, top, 0);
		// chain links above the ball
		int links = top / bolaImage.getHeight() + 1;
		int chainX = left - 21 - 1;
		int chainY = top - bolaImage.getHeight();
		// Copies are drawn 22 pixels left of the ball and clipped from 21 pixels right of its left
		// edge, so only their right part shows.
		graphics.setClip(left + 21, clipY, 100, clipHeight);
		for(int i = 0; i < links; i++) {
			graphics.drawImage(bolaImage, chainX, chainY, 0);
			chainY -= bolaImage.getHeight();
		}
		graphics.setClip(0, clipY, GameCanvas.instance.getWidth(), clipHeight);
	}

	/**
	 * Glyph ids 20 to 23 draw projectiles and the ball; any other id draws frame id - 1 of atrSet,
	 * so an item of kind k uses frame k - 1.
	 */
	public final void drawGlyph(Graphics graphics, int id, int x, int y) {
		switch(id) {
		case 20:
			graphics.drawImage(flotadorImages[0], x, y, 3);
			return;
		case 21:
			enemyAnimSets[5].drawFrame(graphics, 17, x, y, 0);
			return;
		case 22:
			enemyAnimSets[6].drawFrame(graphics, 14, x, y, 0);
			return;
		case 23:
			drawBall(graphics);
			return;
		default:
			atrSet.drawFrame(graphics, id - 1, x, y, 0);
			return;
		}
	}

	/**
	 * Draws the first ring stuck on the player, clipped to its own size starting 4 pixels below
	 * its top.
	 */
	public final void drawSpecial(Graphics graphics) {
		for(int i = 0; i < 4; i++) {
			if(bulletStates[i] == 3) {
				SpriteInstance bullet;
				int x = (bullet = bullets[i]).dx + bullet.posX;
				int y = bullet.dy + bullet.posY + bullet.baseOffset;
				graphics.setClip(x - (flotadorImages[0].getWidth() >> 1), y - (flotadorImages[0].getHeight() >> 1) + 4,
						flotadorImages[0].getWidth(), flotadorImages[0].getHeight());
				graphics.drawImage(flotadorImages[0], x, y, 3);
				graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
				return;
			}
		}
	}

	/**
	 * The full gauge flashes every frame; the rest of the top HUD is drawn only when barsDirty,
	 * with widths 124 * value >> 13, so fuel 2048 draws 31 pixels.
	 */
	private void drawHud(Graphics graphics) {
		if(powerGauge >= 8192) {
			graphics.setColor(flashColors[colorIndex++]);
			if(colorIndex > 1) {
				colorIndex = 0;
			}
			graphics.fillRect(47, 13, 124, gaugeColors.length);
		}
		if(!barsDirty) {
			return;
		}
		if(barHeight == 0) {
			barHeight = silverImage.getHeight();
		}
		graphics.drawImage(silverImage, 0, 0, 0);
		int fuelWidth = 124 * fuel >> 13;
		for(int i = 0; i < hudBarColors.length; i++) {
			graphics.setColor(hudBarColors[i]);
			graphics.fillRect(47, 5 + i, fuelWidth, 1);
		}
		int gaugeWidth = 124 * powerGauge >> 13;
		for(int i = 0; i < gaugeColors.length; i++) {
			graphics.setColor(gaugeColors[i]);
			graphics.fillRect(47, 13 + i, gaugeWidth, 1);
		}
		App.font.drawString(graphics, "" + lives, 91, 21, 0);
		App.font.drawString(graphics, "" + score, 171 - App.font.stringWidth("" + score), 21, 0);
		barsDirty = false;
	}

	/**
	 * Builds and refreshes the enemy panel in hudImage: background copied from the map buffer,
	 * portrait, name and a health bar.
	 */
	private void drawEnemyHud(Graphics graphics) {
		if(hudRedraw) {
			if(hitEnemyIndex != -1 && spawning) {
				hudIndex = typeIndex(enemyTypes[hitEnemyIndex]);
			}
			if(lastHudIndex != hudIndex) {
				hudRebuild = true;
				lastHudIndex = hudIndex;
			}
			if(hudRebuild) {
				hudGraphics = hudImage.getGraphics();
				int offset = silverImage.getHeight()
						- (GameCanvas.instance.getHeight() - whiteImage.getHeight() - mapView.viewHeight - graphics.getTranslateY());
				hudGraphics.drawImage(MapView.buffer, -1, -3 - offset, 0);
				graphics.drawImage(whiteImage, 0, GameCanvas.instance.getHeight() - whiteImage.getHeight() - graphics.getTranslateY(), 0);
				if(lastHudIndex == -1) {
					hudRebuild = false;
					return;
				}
			}
			hudRedraw = false;
			if(hitEnemyIndex != -1 && spawning) {
				if(hudRebuild) {
					hudGraphics.setColor(0);
					hudGraphics.fillRect(0, 0, 18, 18);
					hudGraphics.drawRect(19, 0, 56, hudBarColors.length + 1);
					hudGraphics.setColor(0x4982C2);
					hudGraphics.fillRect(1, 1, 16, 16);
					hudGraphics.setClip(1, 1, 16, 16);
					enemyAnimSets[typeIndex(enemyTypes[hitEnemyIndex])].drawFrame(hudGraphics, enemyTypes[hitEnemyIndex] != 16 ? 3 : 0,
							1 + hudOffsets[hudIndex << 1], 1 + hudOffsets[hudIndex * 2 + 1], 0);
					hudGraphics.setClip(0, 0, hudImage.getWidth(), hudImage.getHeight());
					App.font.drawString(hudGraphics, characterNames[hudIndex], 19, hudImage.getHeight() - App.font.lineHeight + 1, 0);
				}
				// Health as a fraction in 13-bit fixed point: 50 of 100 gives 4096, and 55 * 4096
				// >> 13 gives a 27-pixel bar.
				int barWidth = 55 * App.Div(enemyHealth[hitEnemyIndex] << 13, enemyMaxHealth[hudIndex] << 13) >> 13;
				hudGraphics.setColor(0x4982C2);
				hudGraphics.fillRect(20, 1, 55, hudBarColors.length);
				for(int i = 0; i < hudBarColors.length; i++) {
					hudGraphics.setColor(hudBarColors[i]);
					hudGraphics.fillRect(20, 1 + i, barWidth, 1);
				}
			}
		}
		hudRebuild = false;
		// Outside a wave the panel forgets the last enemy.
		if(!spawning) {
			hitEnemyIndex = -1;
			lastHudIndex = -1;
		}
	}

	/**
	 * Places a map object: types 0 to 2 use four effects slots starting after the first free one,
	 * type 3 uses slots 0 to 3, and other types place pickups[0] with that glyph.
	 */
	public final void spawnMapObject(byte type, int x, int y) {
		switch(type) {
		case 0:
		case 1:
		case 2: {
			for(int i = 0; i < effects.capacity; i++) {
				if(effects.sprites[i].active == 0) {
					effectCounter = (byte)(i + 1);
					break;
				}
			}
			effects.spawn(bossAnims[type], effectCounter++, 1, x, y, 0, 0, 2);
			effects.spawn(bossAnims[type], effectCounter++, 2, x, y, 0, 0, 2);
			effects.spawn(progressAnims, effectCounter++, 1 + type * 2, x, y, 0, 0, 2);
			effects.spawn(progressAnims, effectCounter++, 0, x, y, 0, 0, 2);
			return;
		}
		case 3: {
			effectCounter = 0;
			effects.spawn(bossAnims[type], effectCounter++, 0, x, y, 0, 0, 2);
			effects.spawn(bossAnims[type], effectCounter++, 1, x, y, 0, 0, 2);
			effects.spawn(bossAnims[type], effectCounter++, 2, x, y, 0, 0, 2);
			effects.spawn(bossAnims[type], effectCounter++, 3, x, y, 0, 0, 2);
			return;
		}
		default:
			effects.place(pickups[0], effectCounter++, type);
			return;
		}
	}

	/**
	 * Shifts background effects, lying weapons and items left by the scroll amount; a lying weapon
	 * past -16 is gone and an item goes once its whole frame has left the screen.
	 */
	public final void scrollObjects(int dx) {
		for(int i = 0; i < effects.capacity; i++) {
			effects.sprites[i].posX -= dx;
		}
		if(!bonusStage) {
			for(int i = 0; i < 3; i++) {
				if(bombState[i] == 2) {
					bulletSprites[i].posX -= dx;
					if(bulletSprites[i].posX < -16) {
						bulletSprites[i].active = 0;
						bombState[i] = 0;
					}
				}
			}
		}
		for(int i = 0; i < 6; i++) {
			if(pickups == null) {
				return;
			}
			if(pickups[i] != null && pickups[i].active != 0) {
				pickups[i].posX -= dx;
				if(pickups[i].posX < -atrSet.frames[pickups[i].kind - 1].width) {
					pickups[i].active = 0;
				}
			}
		}
	}

	/**
	 * Fills the first free item slot with an item at (x, depth): mode 0 draws the glyph of kind,
	 * mode 1 plays atrSet animation 0 and mode 2 shows the glyph with animation 1.
	 */
	public final void spawnItem(int kind, int x, int depth, int mode) {
		if(pickups == null) {
			pickups = new SpriteInstance[6];
		}
		// When no slot is free the last chosen itemSlot is reused.
		for(int i = 0; i < 6; i++) {
			if(sprites.sprites[i + spriteBase].active == 0) {
				itemSlot = (byte)i;
				break;
			}
		}
		if(pickups[itemSlot] == null) {
			pickups[itemSlot] = new SpriteInstance();
		}
		pickups[itemSlot].posX = x;
		pickups[itemSlot].baseOffset = depth;
		pickups[itemSlot].zOrder = (byte)(80 + itemSlot);
		if(mode == 0) {
			sprites.place(pickups[itemSlot], spriteBase + itemSlot, (byte)kind);
			return;
		}
		if(mode == 1) {
			sprites.spawn(atrAnims, spriteBase + itemSlot, 0, pickups[itemSlot].posX, 0, 0, 0, 2);
		}
		if(mode == 2) {
			sprites.place(pickups[itemSlot], spriteBase + itemSlot, (byte)kind);
			sprites.spawn(atrAnims, spriteBase + itemSlot, 1, pickups[itemSlot].posX, 0, 0, 0, 2);
		}
	}

	/**
	 * Draws the level end: a closing circle transition, then the car with a newly unlocked part
	 * driving off, then the score table; a key press after the table adds the bonus and shows the
	 * next intro.
	 */
	private void drawEndScreen(Graphics graphics) {
		if(finalCardShown) {
			return;
		}
		Graphics screen = graphics;
		int buffered = 0;
		// Once the rings are done, drawing goes to the map buffer, which is then copied to the
		// screen.
		if(ringCount > GameCanvas.instance.getHeight() / 36) {
			graphics = MapView.buffer.getGraphics();
			buffered = 1;
		} else if(transitionActive) {
			buffered = 0;
			statsShown = false;
		}
		// closing circles transition
		while(circleRadius >= 18 && transitionActive) {
			graphics.setColor(circleColors[ringColor]);
			graphics.fillArc(GameCanvas.instance.getWidth() - (circleRadius << 1) >> 1, GameCanvas.instance.getHeight() - (circleRadius << 1) >> 1,
					circleRadius << 1, circleRadius << 1, 0, 360);
			circleRadius -= 18;
			ringColor++;
			if(ringColor > 1) {
				ringColor = 0;
			}
		}
		if(ringCount - 1 < GameCanvas.instance.getHeight() / 36) {
			circleRadius = ringCount++ * 36;
			ringColor = 0;
		} else {
			transitionActive = false;
		}
		Graphics target = screen;
		if(buffered != 0 && !statsShown) {
			target.drawImage(MapView.buffer, 0, 0, 0);
		}
		if(carMode) {
			levelDone = false;
		}
		if(!transitionActive && !levelDone) {
			sprites.draw(target, true);
			endTimer += GameCanvas.frameTime;
			if(!carShown && endTimer >= 1500 && !statsShown) {
				// The first level end only switches to the car without its palette; later ones
				// unlock the first locked part from 3 to 11, and unlocking 10 also unlocks 11.
				boolean reload = false;
				int i = 3;
				while(i <= 11) {
					if(!altCar) {
						reload = true;
						altCar = true;
						break;
					}
					if(unlockFlags[i] != 0) {
						i++;
						continue;
					}
					unlockFlags[i] = 1;
					if(i == 10) {
						unlockFlags[i + 1] = 1;
					}
					break;
				}
				spawnCar(GameCanvas.instance.getWidth() >> 1, 0, (GameCanvas.instance.getHeight() >> 1) + 16, reload);
				carShown = true;
				endTimer = 0;
			}
		}
		if(levelDone && !carShown && !transitionActive) {
			carShown = true;
			endTimer = 1500;
			statsShown = true;
		}
		if(carShown && !statsShown && endTimer >= 1500) {
			for(int i = 0; i < sprites.capacity; i++) {
				sprites.scrollSlot(i, scrollStep, 0);
			}
			scrollStep++;
			if(bodies[0].posX >= GameCanvas.instance.getWidth() + carSpriteSet[0].frames[0].width) {
				statsShown = true;
			}
		}
		if(statsShown) {
			int y = GameCanvas.instance.getHeight() - endStats.length * App.font.lineHeight >> 1;
			int right = GameCanvas.instance.getWidth() - 2;
			int value = 0;
			// creditScroll grows by the frame time on every loop test, and line i shows once it
			// reaches 1000 * i.
			for(int i = 0; i < endStats.length && (creditScroll += GameCanvas.frameTime) >= 1000 * i; i++) {
				if(i > 0 && endStats[i].length() > 1 && i < endStats.length - 1) {
					if(i == 2) {
						value = timeLeft / 2;
					}
					if(i == 3) {
						value = fuel / 4;
					}
					if(i == 4) {
						value = timeLeft / 2 + fuel / 4;
					}
					if(i == 5) {
						value = score + timeLeft / 2 + fuel / 4;
					}
					App.font.drawString(target, endStats[i], 2, y, 0);
					App.font.drawString(target, "" + value, right - App.font.stringWidth("" + value), y, 0);
				} else {
					int centerX = GameCanvas.instance.getWidth() - App.font.stringWidth(endStats[i]) >> 1;
					if(y + App.font.lineHeight > MapView.buffer.getHeight()) {
						y = MapView.buffer.getHeight() - App.font.lineHeight;
					}
					App.font.drawString(target, endStats[i], centerX, y, 0);
				}
				y += App.font.lineHeight + 1;
				if(i == endStats.length - 1) {
					creditsDone = true;
					circleRadius = 0;
					ringCount = 0;
					ringColor = 0;
					endTimer = 0;
					scrollStep = 0;
					carShown = false;
				}
			}
		}
		if(GameCanvas.instance.keyStates != 0 && creditsDone && !finalCardShown) {
			score += timeLeft / 2 + fuel / 4;
			target.drawImage(MapView.buffer, 0, 0, 0);
			showIntroCard(target);
		}
	}

	/**
	 * Draws the next level's intro card at once and marks it, so update starts the next level.
	 */
	private void showIntroCard(Graphics graphics) {
		finalCardShown = true;
		drawIntro(graphics, introIndex);
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
	}

	/**
	 * Draws a frame: the credits during the ending, the end screen after a level, otherwise the
	 * HUD, then the map view moved to sit above the bottom panel and clipped below the top HUD.
	 */
	public final void paint(Graphics graphics) {
		if(endingShown) {
			graphics.setColor(0x4982C2);
			graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			drawScrollingLines(graphics, 0, 0, creditScroll, 0x4982C2);
			if(endImage != null) {
				graphics.drawImage(endImage, 0, GameCanvas.instance.getHeight() - endImage.getHeight(), 0);
			}
			return;
		}
		if(endScreen) {
			drawEndScreen(graphics);
			return;
		}
		drawHud(graphics);
		if(bonusStage) {
			graphics.drawImage(timeImage, 101, 21, 0);
			App.font.drawString(graphics, "" + bonusSeconds + "." + bonusTenths, 146, 21, 0);
		}
		drawEnemyHud(graphics);
		graphics.translate(0, GameCanvas.instance.getHeight() - whiteImage.getHeight() - mapView.viewHeight - graphics.getTranslateY());
		int top = silverImage.getHeight() - graphics.getTranslateY();
		graphics.setClip(0, top, GameCanvas.instance.getWidth(), mapView.viewHeight - top);
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		mapView.paint(graphics);
		effects.draw(graphics, false);
		if(!bonusStage) {
			// Shadows go under the player and each active enemy except type 18, with enemy shadows
			// cut at the bottom of the view.
			int shadowY = bodies[1].dy + bodies[1].baseOffset - 19;
			graphics.clipRect(bodies[1].posX - (shadowImage.getWidth() >> 1), shadowY + 12, shadowImage.getWidth(), 11);
			graphics.drawImage(shadowImage, bodies[1].posX, shadowY, 17);
			for(int i = 0; i < 3; i++) {
				if(enemyStates[i] != 0 && enemyBodies[i << 1].active != 0 && enemyTypes[i] != 18) {
					int enemyShadowY = enemyBodies[i << 1].dy + enemyBodies[i << 1].baseOffset - 19;
					int shadowHeight = 12;
					if(enemyShadowY + 24 > clipY + clipHeight) {
						shadowHeight = 12 + (clipY + clipHeight - (enemyShadowY + 24));
					}
					graphics.setClip(enemyBodies[i << 1].posX - (shadowImage.getWidth() >> 1), enemyShadowY + 12, shadowImage.getWidth(), shadowHeight);
					graphics.drawImage(shadowImage, enemyBodies[i << 1].posX, enemyShadowY, 17);
				}
			}
		}
		graphics.setClip(0, clipY, GameCanvas.instance.getWidth(), clipHeight);
		sprites.draw(graphics, true);
		effectSprites.drawRange(graphics, 3, 99);
		if(hintTimer > 0 && !spawning) {
			if(hintBlink >= 0) {
				graphics.drawImage(goImage, GameCanvas.instance.getWidth() - goImage.getWidth() - 2, clipY + 2, 0);
			}
			hintTimer -= GameCanvas.frameTime;
			hintBlink -= GameCanvas.frameTime;
			if(hintBlink < -200) {
				hintBlink += 400;
			}
		}
		if(gameOver) {
			App.font.drawString(graphics, "GAME OVER", GameCanvas.instance.getWidth() >> 1, clipY + mapView.viewHeight >> 1, 1);
		}
		if(spawning && !endReached && hitEnemyIndex != -1) {
			graphics.drawImage(hudImage, 1, clipY + 3, 0);
		}
	}

	// draws the intro text for the given level, word-wrapped to the screen width
	public static void drawIntro(Graphics graphics, int index) {
		System.out.println(index);
		App.font.drawString(graphics, TitleScreen.menuLabels[TitleScreen.menuLabels.length - 2],
				GameCanvas.instance.getWidth() - App.font.stringWidth(TitleScreen.menuLabels[TitleScreen.menuLabels.length - 2]) >> 1,
				GameCanvas.instance.getHeight() - App.font.lineHeight - 2, 0);
		if(introLines == null) {
			introLines = App.loadLines("/intros.txt", App.font, 0, null);
		}
		if(index != -1 && index < introLines.length) {
			StringBuffer text = new StringBuffer(introLines[index]);
			StringBuffer line = new StringBuffer();
			StringBuffer word = new StringBuffer();
			// The start y centres an estimate of the line count: total text width over screen
			// width, plus 2.
			int y = GameCanvas.instance.getHeight() - (App.font.stringWidth(introLines[index]) / GameCanvas.instance.getWidth() + 2) * App.font.lineHeight
					>> 1;
			int pos = 0;
			do {
				word.delete(0, word.length());
				while(text.charAt(pos) != ' ' && pos < text.length() - 1) {
					word.append(text.charAt(pos++));
				}
				word.append(text.charAt(pos++));
				// A word that would overflow draws the line so far, and pos is moved back so the
				// same word starts the next line.
				if(App.font.stringWidth(line.toString() + word.toString()) >= GameCanvas.instance.getWidth()) {
					App.font.drawString(graphics, line.toString(), GameCanvas.instance.getWidth() >> 1, y, 1);
					line.delete(0, line.length());
					pos -= word.length();
					y += App.font.lineHeight;
				} else {
					line.append(word);
				}
			} while(pos < text.length() - 1);
			App.font.drawString(graphics, line.toString(), GameCanvas.instance.getWidth() >> 1, y, 1);
			return;
		}
	}

	/**
	 * Stores the texts and each line's centred x; linesScroll MAX_VALUE makes the next
	 * drawScrollingLines redraw every visible row.
	 */
	private static void drawLines(String[] texts, int width, int height) {
		linesScroll = Integer.MAX_VALUE;
		linesWidth = width;
		linesHeight = height;
		lineTexts = texts;
		lineCount = (short)texts.length;
		if(lineOffsets == null || lineOffsets.length < texts.length) {
			lineOffsets = new short[lineCount];
		}
		for(int i = 0; i < lineCount; i++) {
			lineOffsets[i] = (short)(width - App.font.stringWidth(lineTexts[i]) >> 1);
		}
	}

	/**
	 * Drops the cached texts and both buffers so drawScrollingLines does nothing until drawLines
	 * runs again.
	 */
	private static void clearLines() {
		if(lineCount != 0) {
			for(int i = 0; i < lineCount; i++) {
				lineTexts[i] = null;
			}
			lineTexts = null;
			linesBackImage = null;
			linesImage = null;
			linesBackGraphics = null;
			linesGraphics = null;
			lineCount = 0;
		}
	}

	// redraws only the rows uncovered by the scroll, using two swapped buffers
	private static void drawScrollingLines(Graphics graphics, int x, int y, int scroll, int color) {
		if(lineCount != 0) {
			if(scroll != linesScroll) {
				if(linesImage == null) {
					linesGraphics = (linesImage = Image.createImage(linesWidth, linesHeight)).getGraphics();
					linesBackGraphics = (linesBackImage = Image.createImage(linesWidth, linesHeight)).getGraphics();
				}
				// Only the band the scroll exposed is redrawn, at most the buffer height; the old
				// image is copied shifted into the back buffer first.
				int delta = Math.min(Math.abs(linesScroll - scroll), linesHeight);
				int last;
				int first;
				if(scroll < linesScroll) {
					// Example: scroll from 100 to 99 with a 200-pixel buffer and 10-pixel lines
					// gives first and last 100, so row 10 is drawn into the bottom pixel row at y
					// 199.
					first = (last = -scroll + linesHeight - 1) - delta + 1;
				} else {
					last = (first = -scroll) + delta - 1;
				}
				int firstRow = first / App.font.lineHeight;
				int lastRow = last / App.font.lineHeight;
				int row = App.limit(firstRow, 0, lineCount - 1);
				int endRow = App.limit(lastRow, 0, lineCount - 1);
				linesBackGraphics.drawImage(linesImage, 0, scroll - linesScroll, 0);
				linesScroll = scroll;
				linesBackGraphics.setColor(color);
				linesBackGraphics.fillRect(0, first + scroll, linesWidth, last - first + 1);
				int lineY = scroll + row * App.font.lineHeight;
				for(; row <= endRow; row++) {
					App.font.drawString(linesBackGraphics, lineTexts[row], lineOffsets[row], lineY, 0);
					lineY += App.font.lineHeight;
				}
				// The buffers swap so the freshly drawn one is shown and the old one becomes the
				// next back buffer.
				Image swapImage = linesImage;
				linesImage = linesBackImage;
				linesBackImage = swapImage;
				Graphics swapGraphics = linesGraphics;
				linesGraphics = linesBackGraphics;
				linesBackGraphics = swapGraphics;
			}
			graphics.drawImage(linesImage, x, y, 0);
		}
	}
}
