/*
 * Runs a tennis match on a full-screen canvas, with all state in static fields that every method
 * shares. run() forces a synchronous repaint and turns the frame's duration into Tennis.elapsed
 * ticks. paint then calls render, which in mode 2 reads keys, runs updatePhysics once per owed
 * tick and draws the scene and HUD, and in mode 1 steps and draws the frontend through GameEngine.
 * updatePhysics moves the ball in 16.16 fixed point, bounces it off the colliders, the net and the
 * ground, drives the players through updatePlayers and scores through awardPoint and updateTimers.
 * performAction launches each shot and simulateShot predicts where it lands. resetGame builds the
 * players, colliders and scores that play relies on.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so the host loop can call run() once per frame. Constants supplies the
 * emptyTriplet zero vector that many Tennis helper calls here receive as an origin or as zero
 * angles.
 */
public final class GameScreen extends FullCanvas implements Runnable, Constants {
	/**
	 * Speed scale out of 32. Ball speeds and animation steps are multiplied by movementSpeed / 32,
	 * and gravity by its square over 1024. At 24 the toss speed 412776 becomes 309582, and an
	 * animation step of 46694 becomes 35020.
	 */
	static int movementSpeed = 24;
	/**
	 * Reference time for the scheduled soft key press. hideNotify stamps it when the canvas hides,
	 * and showNotify moves both it and deadline forward by the hidden time so that the countdown
	 * does not run while hidden.
	 */
	static long timerBase;
	/**
	 * Absolute time at which render fakes a right soft key press. render fires only while deadline
	 * is later than timerBase, so startTimer(0) leaves nothing scheduled.
	 */
	static long deadline;
	/**
	 * Set once the scheduled press has fired, so each startTimer call fires at most once. A paused
	 * match frame clears it again.
	 */
	static boolean timerDone;
	/**
	 * Demo play: the right soft key has no label, updateInput skips its menu toggle, stats come
	 * from profile 7, the HUD hides several parts, and key presses only arm a window or set
	 * paused.
	 */
	static boolean demoMode;
	/**
	 * In the demo this is the time until which a second key press sets paused. resetGame sets it
	 * to the current time, so the first press after a reset only arms the 10 second window.
	 */
	static long lastUpdateTime;
	/**
	 * Holds up to six key codes typed in the frontend. Each store also writes a 0 after the newest
	 * key, so slot 6 serves as the terminator that the comparison with cheatCodes reaches.
	 */
	private static final byte[] keyBuffer = new byte[7];
	/**
	 * Number of keys buffered. keyPressed clears it after every sixth key, matched or not, so a
	 * code matches only when it is typed as one aligned group of six.
	 */
	private static byte keyCount = 0;
	/**
	 * Rows of six key bytes plus a 0 terminator, compared against keyBuffer. The last row starts
	 * with 0 and stops the search. A match on row i toggles cheatFlags[i].
	 */
	static final byte[][] cheatCodes = {
			{ 53, 48, 42, 51, 50, 35, 0 },
			{ 50, 56, 52, 54, 42, 35, 0 },
			{ 51, 55, 57, 49, 53, 35, 0 },
			{ 57, 50, 55, 49, 56, 35, 0 },
			{ 57, 53, 49, 55, 51, 35, 0 },
			{ 0 } };
	/**
	 * Five labels, as many as cheatFlags has entries.
	 */
	static final String[] menuItems = { "Display", "Always win", "Full Auto", "Unlock BlueBeck",
			"Unlock All" };
	/**
	 * Each entry is toggled between 0 and 1 by typing its code. Entry 1 makes awardPoint give
	 * every point to slot 0. Entry 2, together with assistMode 4, makes isActionAllowed refuse all
	 * player input, so slot 0 is played by the AI code.
	 */
	static byte[] cheatFlags = new byte[5];
	private static int rowCarry;
	/**
	 * axis, offset, scratchC and scratchD are scratch space for resetGame, initCourt, simulateShot
	 * and performAction. None of them keeps a value from one call to the next, so any of those
	 * methods may overwrite them.
	 */
	private static int[] axis = new int[3];
	private static int[] offset = new int[3];
	private static int[] scratchC = new int[3];
	private static int[] scratchD = new int[4];
	private static int[] tempState = new int[4];
	/**
	 * Time stamp taken before each physics or frontend step. The AI serve in updatePhysics waits
	 * until it reaches minSwingTime.
	 */
	static long frameStart;
	static Random random;
	/**
	 * playing and wasPlaying are set together by startPlay and stopPlay. When they differ, render
	 * or updateInput calls whichever of the two brings them back in step.
	 */
	static boolean playing = false;
	static boolean wasPlaying = false;
	/**
	 * Held-key bits: 1 LEFT, 2 RIGHT, 4 UP, 8 DOWN, 0x10 FIRE, 0x20 right soft key, 0x40 left soft
	 * key. keyPressed sets them and keyReleased clears them.
	 */
	static int inputBits = 0;
	static int lastInputBits = 0;
	/**
	 * Bits newly set since the previous updateInput. Single-press actions such as swings, serve
	 * keys and menu toggles read this rather than inputBits, so holding a key acts only once.
	 */
	static int keysPressed = 0;
	/**
	 * While true, updatePhysics returns before doing anything, which freezes the match. resetGame
	 * clears it. The demo, hideNotify in the demo, and the end of a match set it.
	 */
	static boolean paused = true;
	/**
	 * -1 after resetGame. The end of a match sets it to 1, or to 0 when player 0 has won more
	 * sets. advanceScript sets it when a lesson script ends with ten successes or no tries left.
	 */
	static int pointTimer = 0;
	static Graphics graphics;
	// The intro draws on this; paint points it at the screen with graphics.
	static Graphics scratch;
	static boolean quitRequested;
	/**
	 * paint renders only when initialized and dirty are both set. showNotify sets initialized once
	 * assets load. run sets dirty before each repaint and paint clears it after rendering, so a
	 * repaint the system asks for on its own draws nothing.
	 */
	public static boolean initialized = false;
	public static boolean dirty = false;
	/**
	 * render decrements delayTicks on every call and runs the game or frontend steps only once it
	 * reaches 0 or below, then reloads it from frameTicksReset. setMode and resetGame set both to
	 * 1, so every call then does the work.
	 */
	private static int delayTicks;
	private static int frameTicksReset;
	/**
	 * A GameEngine instance. render steps the frontend and its sound updates through it, and every
	 * shot and score call plays its sound on it.
	 */
	static GameEngine soundPlayer;
	/**
	 * -1 until the first setMode. In render, 2 runs the match loop and 1 the frontend loop.
	 * keyPressed collects cheat input and forwards menu keys only in mode 1.
	 */
	static int mode = -1;
	/**
	 * How many sets the match plays. Ending a match or a lesson lowers it to setsPlayed, and
	 * updatePhysics treats setsPlayed reaching it as the end of play for the current point.
	 */
	static int setCount = 3;
	static int lastAction = 0;
	/**
	 * Camera-space vertices that drawMesh fills, one row per mesh vertex, so no mesh may have more
	 * than 96 vertices.
	 */
	private static int[][] viewVertices = new int[96][3];
	/**
	 * Screen coordinates projected by drawMesh. drawShapes reads them through the vertex indices
	 * stored in each shape row.
	 */
	static int[][] points = new int[96][2];
	/**
	 * Indexed by a player's finished point count, cells[i][0] >> 16. Counts 3 to 5 all read the
	 * same, so a count above 3 still has a label.
	 */
	static final String[] pointNames = { "0", "15", "30", "40", "40", "40" };
	/**
	 * Indexed by playerStats[i][0], which for a listed profile is column 0 of its playerProfiles
	 * row, 0 to 8.
	 */
	static final String[] playerNames = {
			"E. Matveyev",
			"N. Phillips",
			"N. Nakashima",
			"A. M. Torres",
			"L. Cervenka",
			"K. Stevens",
			"V. Williams",
			"H. Weissburg",
			"D. Bailey" };
	/**
	 * Countdown for the score card and lesson text. -1 asks drawScoreboard to restart it at 60.
	 * Outside lessons updatePhysics lowers it by the elapsed ticks while no message is open, and
	 * the next point waits for it to reach 0.
	 */
	private static int serveTimer;
	private static boolean gameOver;
	private static boolean gameWon;
	private static boolean tieBreak;
	private static boolean bonusActive;
	/**
	 * power and lift are 0..100 shot controls. performAction resets both to 50 on every call, then
	 * derives them or takes the given values for serves and returns.
	 */
	static int power;
	static int lift;
	/**
	 * Trainer aim step 0..8. drawScene uses it as the frame of the nine-frame trainer sprite in
	 * image 16, and the lesson serve turns it into the lift argument. resetGame and the trainer
	 * placement start it at 4.
	 */
	private static int aimOffset;
	/**
	 * A label in 16.16 form: the integer part is a Tennis.strings index and the low 16 bits a fade
	 * that updateTimers advances. 0xffff in the low bits hides it but keeps the index, which
	 * lesson 3 keeps reading to check the shot kind.
	 */
	private static int specialShotLabel;
	/**
	 * Lesson attempt counter, with -1 meaning no limit. It starts at 20 when the script's first
	 * command has bit 0x40, and each trainer feed takes one away.
	 */
	static int triesLeft;
	/**
	 * Set one second ahead when a player reaches its placement spot. The AI serve waits until
	 * frameStart passes it, so a new point never starts while a player is still arriving.
	 */
	private static long minSwingTime;
	/**
	 * -1 while no meter runs. 0, 1 and 2 are meter phases that updatePhysics and paintHud use to
	 * turn swingTimer into a swing power and a fill. updatePlayers sets it back to -1 once the
	 * active slot's timer reaches swingDuration.
	 */
	private static int serveState;
	/**
	 * ARGB colour of the ball while slot 0's meter runs, shading from red at power 0 to green at
	 * 255. It is 0 otherwise, which drawShapes treats as meaning the shape's own colour.
	 */
	private static int ballColor;
	private static int currentShot;
	private static int animFrame;
	private static int offsetX;
	private static int frameWidth;
	private static int frameCount;
	private static int spriteImage;
	private static int[] currentShotData;
	/**
	 * Animation rows per player and animation: 0 sprite image, 1 the animation that follows at the
	 * end (its own index loops), 2 frame step in 16.16 per tick at movementSpeed 32, 3 hit frame,
	 * 4 hit tolerance in frames, 5 frame to hold on (-1 for none), then one packed entry per frame
	 * with the width above bit 8 and the x offset in the low 8 bits. For example, 4626 gives width
	 * 18 and offset 18.
	 */
	static int[][][] shotFrames = {
			{
					{
							17,
							0,
							46694,
							-1,
							0,
							-1,
							4864 },
					{
							17,
							1,
							23347,
							-1,
							0,
							-1,
							4608,
							4626,
							4644,
							5174,
							4938,
							4701 },
					{
							18,
							0,
							70041,
							-1,
							0,
							-1,
							4608,
							3346,
							3359,
							3628,
							5178 },
					{
							17,
							0,
							46694,
							-1,
							0,
							-1,
							4864 },
					{
							19,
							4,
							46694,
							-1,
							0,
							-1,
							4864,
							5395,
							5416,
							3901,
							4428,
							4957,
							6000,
							3463,
							4761 },
					{
							20,
							5,
							46694,
							-1,
							0,
							-1,
							5888,
							4631,
							4905,
							5436,
							3409,
							4446,
							5999,
							2950,
							4241 },
					{
							19,
							6,
							46694,
							-1,
							0,
							-1,
							4864,
							5395,
							5416,
							3901,
							4428,
							4957,
							6000,
							3463,
							4761 },
					{
							20,
							7,
							46694,
							-1,
							0,
							-1,
							5888,
							4631,
							4905,
							5436,
							3409,
							4446,
							5999,
							2950,
							4241 },
					{
							21,
							0,
							93388,
							7,
							4,
							4,
							3072,
							3340,
							3353,
							3622,
							5940,
							5707,
							5473,
							4214,
							3974,
							3989,
							3748,
							4530,
							4803 },
					{
							22,
							0,
							46694,
							2,
							2,
							-1,
							5376,
							6677,
							5423,
							3396,
							3921,
							5216,
							4980 },
					{
							23,
							0,
							46694,
							1,
							2,
							-1,
							4864,
							6419,
							3884,
							7739,
							8281,
							6521,
							3730,
							4512 },
					{
							24,
							0,
							46694,
							2,
							2,
							-1,
							2816,
							5131,
							5407,
							5428,
							4425 },
					{
							25,
							0,
							46694,
							3,
							2,
							-1,
							4608,
							5394,
							6439,
							8000,
							6495 },
					{
							26,
							0,
							46694,
							3,
							2,
							-1,
							4352,
							7953,
							9776,
							10070,
							8829,
							5535,
							5556,
							4041 },
					{
							27,
							0,
							46694,
							4,
							2,
							-1,
							6400,
							5657,
							7727,
							9805,
							5747,
							2953,
							5524,
							5545,
							5566,
							4051 } },

			{
					{
							28,
							0,
							46694,
							-1,
							0,
							-1,
							4096 },
					{
							28,
							1,
							23347,
							-1,
							0,
							-1,
							4096,
							4112,
							4128,
							4144,
							4160,
							4176 },
					{
							29,
							0,
							70041,
							-1,
							0,
							-1,
							4352,
							2833,
							2588,
							3110,
							3890 },
					{
							28,
							0,
							46694,
							-1,
							0,
							-1,
							4096 },
					{
							30,
							4,
							46694,
							-1,
							0,
							-1,
							4608,
							3346,
							2335,
							4648,
							3130,
							3910,
							2901,
							4448,
							3697 },
					{
							31,
							5,
							46694,
							-1,
							0,
							-1,
							3584,
							4366,
							4127,
							3119,
							3387,
							4168,
							4952,
							3691,
							3449 },
					{
							30,
							6,
							46694,
							-1,
							0,
							-1,
							4608,
							3346,
							2335,
							4648,
							3130,
							3910,
							2901,
							4448,
							3697 },
					{
							31,
							7,
							46694,
							-1,
							0,
							-1,
							3584,
							4366,
							4127,
							3119,
							3387,
							4168,
							4952,
							3691,
							3449 },
					{
							32,
							0,
							93388,
							7,
							4,
							4,
							2560,
							2570,
							2580,
							3102,
							4650,
							4668,
							4686,
							3168,
							3436,
							2937,
							3460,
							3729,
							4255 },
					{
							33,
							0,
							46694,
							2,
							2,
							-1,
							4352,
							4369,
							4642,
							2868,
							3135,
							4171,
							3675 },
					{
							34,
							0,
							46694,
							1,
							2,
							-1,
							3840,
							5391,
							3108,
							6704,
							6730,
							5476,
							3193,
							3973 },
					{
							35,
							0,
							46694,
							2,
							2,
							-1,
							2816,
							4619,
							4125,
							4141,
							4157 },
					{
							36,
							0,
							46694,
							3,
							2,
							-1,
							3840,
							4367,
							5408,
							6709,
							5455 },
					{
							37,
							0,
							46694,
							1,
							2,
							-1,
							3840,
							6927,
							7978,
							8265,
							6761,
							4227,
							5011,
							3494 },
					{
							38,
							0,
							46694,
							3,
							2,
							-1,
							5376,
							4885,
							6184,
							7488,
							4189,
							2669,
							4727,
							4489,
							4250,
							3498 } } };
	/**
	 * Standing spots as [row][player + facing][x, z]. placePlayers picks the start row from
	 * idlePlayerSide and the walking-target row from gameState, so rows 4 and 5 serve the
	 * end-of-match and score-card states. facing is 0 or 2, so the second index runs 0..3.
	 */
	static int[][][] cornerPositions = {
			{
					{
							-577536,
							2317352 },
					{
							577536,
							-2317352 },
					{
							577536,
							2317352 },
					{
							-577536,
							-2317352 } },
			{
					{
							577536,
							2317352 },
					{
							-577536,
							-2317352 },
					{
							-577536,
							2317352 },
					{
							577536,
							-2317352 } },
			{
					{
							-577536,
							2317352 },
					{
							577536,
							-2317352 },
					{
							577536,
							2317352 },
					{
							-577536,
							-2317352 } },
			{
					{
							577536,
							2317352 },
					{
							-577536,
							-2317352 },
					{
							-577536,
							2317352 },
					{
							577536,
							-2317352 } },
			{
					{
							-3080192,
							445644 },
					{
							-3080192,
							-445644 },
					{
							-3080192,
							445644 },
					{
							-3080192,
							-445644 } },
			{
					{
							-1848115,
							445644 },
					{
							-1848115,
							-445644 },
					{
							-1848115,
							445644 },
					{
							-1848115,
							-445644 } } };
	/**
	 * Rows 0..8 are the listed players, row 9 the trainer, and row 10 a scale per column. Where
	 * row 10 holds 0 a value is copied as is; otherwise it becomes scale*percent/100 +
	 * scale*(value>>16)/200. Column 0 indexes playerNames, 1 switches the sprite set, 2 and 3 are
	 * acceleration and top speed, 4 is shot speed, and 5 times 6 gives the energy maximum.
	 */
	static final int[][] playerProfiles = {
			{
					0,
					0,
					196608,
					262144,
					65536,
					262144,
					1258291,
					36,
					0,
					12,
					1 },
			{
					1,
					0,
					131072,
					327680,
					131072,
					655360,
					1336934,
					36,
					5,
					12,
					3 },
			{
					2,
					0,
					196608,
					196608,
					65536,
					393216,
					1415577,
					36,
					7,
					12,
					9 },
			{
					3,
					0,
					65536,
					65536,
					196608,
					524288,
					1494220,
					36,
					10,
					12,
					15 },
			{
					4,
					0,
					196608,
					131072,
					131072,
					393216,
					1572864,
					36,
					14,
					12,
					21 },
			{
					5,
					0,
					327680,
					327680,
					262144,
					262144,
					1651507,
					36,
					18,
					12,
					30 },
			{
					6,
					1,
					131072,
					131072,
					327680,
					655360,
					1730150,
					36,
					21,
					12,
					48 },
			{
					7,
					0,
					196608,
					196608,
					131072,
					393216,
					1808793,
					36,
					28,
					12,
					37 },
			{
					8,
					1,
					327680,
					327680,
					327680,
					589824,
					1887436,
					36,
					32,
					12,
					45 },
			{
					0,
					0,
					6,
					6,
					6,
					11,
					1966080,
					36,
					36,
					12,
					60 },
			{
					0,
					0,
					39829,
					94142,
					359115,
					95,
					0,
					0,
					0,
					0,
					0,
					0 } };
	/**
	 * Three colour sets chosen by colorIndex. Column 0 is the stamina bar background, 1 the colour
	 * labels fade toward, 3 the shadow colour and 4 the bounce mark colour.
	 */
	static final int[][] palette = {
			{
					-12290532,
					-8869844,
					-13285858,
					-14399988,
					-4860322 },
			{
					-6670049,
					-5680338,
					-12505825,
					-9819889,
					-3044001 },
			{
					-6670049,
					-5680338,
					-12505825,
					-15262959,
					-12083629 } };
	/**
	 * Challenge opponent values for stats 2..5 from columns 0..3, on row (challengeCode >> 4) + 5
	 * * challengeTier. They are scaled through playerProfiles row 10 the same way as the listed
	 * profiles.
	 */
	static final int[][] challengeStats = {
			{
					81920,
					81920,
					81920,
					81920,
					98304 },
			{
					114688,
					114688,
					114688,
					114688,
					131072 },
			{
					147456,
					147456,
					147456,
					147456,
					163840 },
			{
					180224,
					180224,
					180224,
					180224,
					196608 },
			{
					278528,
					278528,
					278528,
					278528,
					294912 },
			{
					360448,
					360448,
					360448,
					360448,
					327680 },
			{
					409600,
					409600,
					409600,
					409600,
					360448 },
			{
					442368,
					442368,
					442368,
					442368,
					393216 },
			{
					475136,
					475136,
					475136,
					475136,
					425984 },
			{
					573440,
					573440,
					573440,
					573440,
					524288 } };
	/**
	 * Two corners spanning the ball ellipse. drawShapes type 4 fills the box between their
	 * projected points, and the multiplier passed to drawMesh scales them.
	 */
	private static final int[][] ballCorners = {
			{
					-40960,
					81920,
					0 },
			{
					40960,
					0,
					0 } };
	/**
	 * Type-4 filled ellipse over corners 0 and 1, with start angle 0, an arc of 360 and then its
	 * ARGB colour.
	 */
	private static final int[][] ballShape = {
			{
					4,
					0,
					1,
					0,
					360,
					-788368 } };
	private static final int[][] ballShadowShape = {
			{
					4,
					0,
					1,
					0,
					360,
					-16777216 } };
	private static final int[][] bounceMarkShape = {
			{
					4,
					0,
					1,
					0,
					360,
					-8421569 } };
	/**
	 * Flat box under each player, drawn through the shadow projection in the first pass of
	 * drawScene.
	 */
	private static final int[][] playerShadowCorners = {
			{
					-196608,
					196608,
					0 },
			{
					196608,
					-65536,
					0 } };
	private static final int[][] playerShadowShape = {
			{
					4,
					0,
					1,
					0,
					360,
					-16769024 } };
	/**
	 * Start rotation per player. Slot 0's second angle is 205887, which is π × 65536, so it is
	 * turned half a circle from slot 1.
	 */
	private static final int[][] sideRotations = {
			{
					0,
					205887,
					0 },
			{
					0,
					0,
					0 } };
	/**
	 * Eight corners of the collision box: four at ground level y 0 and four at y -8912896, which
	 * is above the ground since positive y points down. resetGame builds colliderPlanes from them,
	 * and their ±3119513 z and ±2156134 x also bound player positions and targets.
	 */
	private static final int[][] courtVectors = {
			{
					-2156134,
					0,
					3119513 },
			{
					2156134,
					0,
					3119513 },
			{
					2156134,
					0,
					-3119513 },
			{
					-2156134,
					0,
					-3119513 },
			{
					-5390335,
					-8912896,
					7798782 },
			{
					5390335,
					-8912896,
					7798782 },
			{
					5390335,
					-8912896,
					-7798782 },
			{
					-5390335,
					-8912896,
					-7798782 } };
	private static final int[][] colliderFaces = {
			{
					3,
					1,
					0,
					4,
					5,
					-65536 },
			{
					3,
					2,
					3,
					7,
					6,
					-16711936 },
			{
					3,
					2,
					1,
					5,
					6,
					-16776961 },
			{
					3,
					3,
					0,
					4,
					7,
					-16711681 } };
	/**
	 * Needs one row per colliderFaces entry. It must stay declared below that table, because
	 * static fields initialise in source order.
	 */
	private static int[][] colliderPlanes = new int[colliderFaces.length][4];
	private static final int[][] courtVertices = {
			{
					-1540096,
					0,
					2228224 },
			{
					1540096,
					0,
					2228224 },
			{
					1540096,
					0,
					-2228224 },
			{
					-1540096,
					0,
					-2228224 },
			{
					-1155072,
					0,
					2228224 },
			{
					1155072,
					0,
					2228224 },
			{
					1155072,
					0,
					-2228224 },
			{
					-1155072,
					0,
					-2228224 },
			{
					-1155072,
					0,
					1199809 },
			{
					1155072,
					0,
					1199809 },
			{
					-1155072,
					0,
					-1199809 },
			{
					1155072,
					0,
					-1199809 },
			{
					-1601699,
					0,
					0 },
			{
					1601699,
					0,
					0 },
			{
					0,
					0,
					1199809 },
			{
					0,
					0,
					-1199809 },
			{
					-1155072,
					0,
					0 },
			{
					-1540096,
					0,
					0 },
			{
					1155072,
					0,
					0 },
			{
					1540096,
					0,
					0 },
			{
					0,
					0,
					0 },
			{
					-2156134,
					0,
					-3787980 },
			{
					2156134,
					0,
					-3787980 },
			{
					2156134,
					0,
					3787980 },
			{
					-2156134,
					0,
					3787980 } };
	private static final int[][] zoneShapes = {
			{
					32,
					1,
					19,
					18,
					5,
					-8454144 },
			{
					32,
					0,
					4,
					16,
					17,
					-8454144 },
			{
					32,
					5,
					9,
					8,
					4,
					-16744704 },
			{
					32,
					9,
					18,
					20,
					14,
					-8454017 },
			{
					32,
					14,
					20,
					16,
					8,
					-16744577 },
			{
					32,
					2,
					6,
					18,
					19,
					-16777089 },
			{
					32,
					3,
					17,
					16,
					7,
					-16777089 },
			{
					32,
					6,
					7,
					10,
					11,
					-16744704 },
			{
					32,
					11,
					15,
					20,
					18,
					-8421632 },
			{
					32,
					15,
					10,
					16,
					20,
					-8454017 } };
	private static final int[][] courtLineShapes = {
			{
					16,
					0,
					1,
					-4210753 },
			{
					16,
					1,
					2,
					-4210753 },
			{
					16,
					2,
					3,
					-4210753 },
			{
					16,
					3,
					0,
					-4210753 },
			{
					16,
					4,
					7,
					-4210753 },
			{
					16,
					5,
					6,
					-4210753 },
			{
					16,
					8,
					9,
					-4210753 },
			{
					16,
					10,
					11,
					-4210753 },
			{
					16,
					12,
					13,
					-4210753 },
			{
					16,
					14,
					15,
					-4210753 } };
	private static int trailIndex;
	private static int powerCharge = 0;
	static boolean autoPlay = false;
	static boolean gameActive;
	static boolean hasBonus;
	static boolean hasTurn;
	static boolean swingLocked;
	static boolean swingStarted;
	static int faultCount;
	static int rallyPhase;
	static int activeSlot;
	static int zoneMask;
	static int adjustment;
	static int lastAdjustment;
	static int matchFlag;
	static int serveTarget;
	static int spin;
	static int shotType;
	static int lastSwing;
	static boolean serving;
	static boolean rallyOver;
	static boolean ballOut;
	static int idlePlayerSide;
	static int facing;
	static int gameState;
	static int gameMode;
	static int colorIndex;
	static int successCount;
	static int ballSpeed;
	static int rallyCount;
	static int[] playerIndices = new int[2];
	static int[][] cameraTransform = new int[4][4];
	static int[][] rotation = new int[4][4];
	static int[][] scratchMatrix = new int[4][4];
	static int[][] courtMatrix = new int[4][4];
	static int[][] ballMatrix = new int[4][4];
	static int[][] projectionMatrix = new int[4][4];
	static int[][][] pieceMatrices = new int[5][4][4];
	static int[] drawOrder = new int[5];
	static int[][] tempMatrix = new int[4][4];
	static int[][] shadowProjection = new int[4][4];
	static int[] cameraAngles = new int[3];
	static int[] ballPosition = new int[3];
	static int[] ballDirection = new int[3];
	static int[][] ballTrail = new int[20][4];
	static int[] ballState = new int[4];
	static int[] ballVelocity = new int[3];
	static int[] ballTarget = new int[3];
	static int[] bouncePoint = new int[4];
	static int[][] playerPosition = new int[2][3];
	static int[][] markerPos = new int[2][3];
	static int[] ballScreenPos = new int[3];
	static int[][] playerAnim = new int[2][2]; // [0] animation, [1] frame (16.16 fixed point)
	static int[][] playerVelocity = new int[2][3];
	static int[][] playerRotation = new int[2][3];
	static int[][] playerMotion = new int[2][3];
	static int[][][] playerMatrix = new int[2][4][4];
	static int[][] playerTarget = new int[2][3];
	static int[] reachOffset = new int[2];
	static int[][] playerStats = new int[2][11];
	static int[][] playerEnergy = new int[2][4];
	static int idleFrames;
	static int[][] cells = new int[2][7];
	static int[][][] setHistory = new int[3][2][2];
	static int[] setsWon = new int[2];
	static boolean aiDisabled;
	static String[] playerNameLabels = new String[2];
	static int[] zoneFlash = new int[11];
	private static int[] swingDuration = new int[2];
	private static int[] hitTimers = new int[2];
	private static int[] swingTimer = new int[2];
	private static int[] swingRelease = new int[2];
	private static int[] swingPower = new int[2];
	static boolean messageOpen;
	static int commandIndex;
	static int scriptIndex;
	static int[][] commands;
	static int[][][][] lessonScripts = {
			{
					{
							{
									130,
									5,
									-1,
									22,
									84 },
							{
									132,
									-1,
									-1,
									22,
									125 },
							{
									133,
									0,
									-1,
									288,
									-1 },
							{
									134,
									-1,
									-1,
									32,
									-1 },
							{
									135,
									-1,
									-1,
									32,
									-1 },
							{
									136,
									5,
									-1,
									18,
									125 },
							new int[0],
							{
									131,
									5,
									-1,
									18,
									125 },
							new int[0] },
					{
							{
									137,
									5,
									-1,
									86,
									126 },
							{
									138,
									0,
									-1,
									288,
									-1 },
							{
									139,
									-1,
									-1,
									32,
									-1 },
							{
									140,
									5,
									-1,
									146,
									126 },
							new int[0],
							{
									131,
									5,
									-1,
									18,
									126 },
							new int[0] },
					{
							{
									141,
									5,
									-1,
									86,
									127 },
							{
									142,
									0,
									-1,
									288,
									-1 },
							{
									143,
									-1,
									-1,
									32,
									-1 },
							{
									144,
									-1,
									-1,
									32,
									-1 },
							{
									145,
									5,
									-1,
									146,
									127 },
							new int[0],
							{
									131,
									5,
									-1,
									18,
									127 },
							new int[0] },
					{
							{
									146,
									5,
									-1,
									86,
									128 },
							{
									147,
									-1,
									-1,
									800,
									-1 },
							{
									148,
									5,
									-1,
									146,
									128 },
							new int[0],
							{
									131,
									5,
									-1,
									18,
									128 },
							new int[0] } },
			new int[0][][],
			new int[0][][],
			new int[0][][] };
	static int ballHeight;
	static int scoreboardSlide = 0;
	static int gaugeSlide;
	static int gaugeSlideSpeed;
	static int barSlide;
	static int barSlideSpeed;
	static final int[][] courtLayout = {
			{
					0,
					7,
					9 },
			{
					1,
					29,
					14 },
			{
					2,
					68,
					9 },
			{
					3,
					121,
					9 },
			{
					4,
					136,
					9 },
			{
					5,
					165,
					9 } };
	/** Per-player meter fill, 0..60. */
	static int[] meterFill = new int[2];
	static int[] timingLabels = new int[2];
	static int[] curveMarker = new int[2];
	static int centerX;
	static int centerY;
	static int stageValue;
	private static int frameCounter;
	static boolean enabled;
	static int pointResult;
	static int setsPlayed;
	private static int currentAnim, currentFrame;
    private static int animData[];
    static int playerTicks[] = new int[2];
    private static int dotScale;
    private static int reflectDot;
    private static int[] surfaceNormal = new int[3];
    private static int[] reflected = new int[3];
    private static int[] impulse = new int[4];
    private static boolean actionPending;
    private static boolean suspended;
    private static int swingDelay;
    static boolean zoneMode;
    static int[] cameraPos;
    static int[][] playerAngles = new int[2][3];

	static long frameTime;
	private static int[] trailScreenPos = new int[2];

	final void initGame() {
		random = new Random();
		random.setSeed(19088760L);
		wasPlaying = false;
		playing = false;
		setMode(1, false);
		new GameData();
		soundPlayer = new GameEngine();
	}

	static final void setMode(int newMode, boolean delayed) {
		if (newMode >= 0) {
			mode = newMode;
		}
		if (delayed) {
			if (newMode != 1 && mode != 1) {
				startTimer(0);
			} else {
				startTimer(30);
			}
		} else {
			startTimer(0);
		}
		Tennis.startTime = System.currentTimeMillis();
		Tennis.stateCounter = Tennis.elapsedTicks;
		Tennis.elapsedTicks = 0;
		Tennis.elapsed = 0L;
		frameTicksReset = 1;
		delayTicks = 1;
	}

	// starts a countdown that ends the given number of seconds from now
	static final void startTimer(int seconds) {
		timerBase = System.currentTimeMillis();
		timerDone = false;
		deadline = timerBase + seconds * 1000;
	}

	protected final void showNotify() {
		if (!initialized) {
			try {
				wasPlaying = false;
				playing = false;
				setMode(1, false);
				soundPlayer.load();
				initialized = true;
			} catch (Exception e) {
				System.out.println("**ERROR** no image to animate : " + e.toString());
				return;
			}
		}
		Tennis.startTime = System.currentTimeMillis();
		Tennis.frameStart = Tennis.startTime;
		Tennis.stateCounter = Tennis.elapsedTicks;
		Tennis.elapsedTicks = 0;
		Tennis.elapsed = 0L;
		// shift the running countdown by the time spent hidden
		deadline -= timerBase;
		timerBase = Tennis.startTime;
		deadline += timerBase;
		GameEngine.lastTime = Tennis.startTime;
		Tennis.suspended = false;
		Tennis.active = true;
	}

	protected final void hideNotify() {
		if (mode == 2) {
			// Only mode 2 pauses on hide. In the demo the flag is set directly. Otherwise
			// startPlay runs only when playing is false.
			if (demoMode) {
				paused = true;
			} else if (!playing) {
				startPlay();
			}
		}
		GameEngine.stop(true);
		// the countdown stands still from here until showNotify shifts it
		timerBase = System.currentTimeMillis();
		Tennis.suspended = true;
		Tennis.paused = true;
	}

	final void shutdown() {
		Tennis.active = false;
		dirty = false;
		GameEngine.stop(true);
		GameEngine.release();
		GameData.close();
	}

	private static final void createSoftkeys() {
		GameEngine.clearButtons();
		GameEngine.buttons[0] = GameEngine.createButton(256, 17, 0, 3, 208, 0, 17, 0, -1, null);
		if (!demoMode) {
			// The label width is four units per character of Tennis.strings[17]; a 5-character
			// label gives 20. In the demo the right softkey has no text and zero width.
			GameEngine.buttons[1] = GameEngine.createButton(256, 17, 49, 167, 208, Tennis.strings[17].length() << 2, 17, 0, -1,
					Tennis.strings[17]);
			return;
		}
		GameEngine.buttons[1] = GameEngine.createButton(256, 17, 56, 167, 208, 0, 17, 0, -1, null);
	}

	/**
	 * What a new match needs beyond resetGame: the lesson count. The frontend sets the number of
	 * sets in setCount before each match.
	 */
	private static final void resetCourt() {
		successCount = 0;
	}

	private static final void restartRally() {
		random.setSeed(System.currentTimeMillis() * Tennis.frameCounter);
		resetCourt();
		createSoftkeys();
		resetGame(false);
	}

	/**
	 * Runs one frame per call: render synchronously, then sleep or yield and record how many ticks
	 * this frame stands for in Tennis.elapsed.
	 */
	public final void run() {
		if (Tennis.suspended) {
			return;
		}
		try {
			Tennis.frameStart = System.currentTimeMillis();
			dirty = true;
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - Tennis.frameStart;
			Tennis.frameCounter += 1L;
			if (Tennis.frameCounter == 0L) {
				Tennis.frameCounter += 1L;
			}
			// each frame is budgeted 66 ms; a late frame advances the game by more ticks
			Tennis.frameDelay = 66L - elapsed;
			if (Tennis.frameDelay > 2L) {
				Tennis.elapsed = 1L;
				Thread.sleep(Tennis.frameDelay / 2L);
			} else {
				Thread.yield();
				// An overrun frame advances more than one tick. Elapsed 100 ms gives a frameDelay
				// of -34 and an elapsed of 0 + 1 = 1. Elapsed 200 ms gives -134, which is 2 + 1 =
				// 3 and is clamped to 2. A slow frame never advances more than two ticks.
				Tennis.elapsed = Math.abs(Tennis.frameDelay / 66L) + 1L;
				if (Tennis.elapsed > 2L) {
					Tennis.elapsed = 2L;
				}
				if (Tennis.elapsed < 0L) {
					Tennis.elapsed = 1L;
				}
			}
			Tennis.stateCounter++;
			Tennis.elapsedTicks = (int) (Tennis.elapsedTicks + Tennis.elapsed);
			if (Tennis.elapsedTicks >= 15) {
				Tennis.elapsedTicks = 0;
				Tennis.stateCounter = 0;
			}
			return;
		} catch (Exception e1) {
			System.out.println("Game: Run Error : " + e1);
			return;
		}
	}

	public final void paint(Graphics screen) {
		if (Tennis.active && !Tennis.suspended) {
			try {
				if (initialized && dirty) {
					graphics = screen;
					scratch = screen;
					render();
					dirty = false;
				}
				return;
			} catch (Exception e1) {
				System.out.println("Paint: Run Error : " + e1);
				return;
			}
		}
	}

	/**
	 * Runs once per screen update. Work happens only when delayTicks has counted down to zero or
	 * below, and then the catch-up loop runs Tennis.elapsed steps. With frameTicksReset at 1, every
	 * call does the work.
	 */
	private final void render()
	{
		long frames = Tennis.elapsed;

		// a scheduled time has been reached: act as if the right soft key was pressed
		if (!timerDone && deadline > timerBase && System.currentTimeMillis() >= deadline)
		{
			timerBase = deadline;
			timerDone = true;
			if (GameEngine.dialogActive && GameEngine.dialogState != 2)
			{
				GameEngine.closeDialog(true, 0);
			}
			keyPressed(-7);
			// The menu takes the key at once, and nothing would release it.
			if (mode == 1)
			{
				keyReleased(-7);
			}
		}
		delayTicks--;
		if (mode == 2)
		{
			try
			{
				keysPressed = 0;
				updateInput();
				if (delayTicks <= 0)
				{
					do
					{
						frameStart = System.currentTimeMillis();
						updatePhysics();
						GameEngine.tick();
					}
					while (--frames > 0L);
				}
			}
			catch (Exception exception)
			{
				System.out.println("updateScreen: GS_GAME LOOP : " + exception);
			}
			if (!Tennis.running)
			{
				return;
			}
			drawScene(0, 0, true);
			drawScoreboard();
			GameEngine.present();
			if (paused)
			{
				timerDone = false;
				GameEngine.onResume();
				demoMode = false;
			}
		}
		else if (mode == 1)
		{
			int result = 0;
			try
			{
				if (delayTicks <= 0)
				{
					do
					{
						frameStart = System.currentTimeMillis();
						result = soundPlayer.step();
						GameEngine.tick();
						frames--;
						if (!ImageLoader.loadingDone || !GameEngine.playing || !GameEngine.visible)
						{
							frames = -1L;
						}
					}
					while (frames > 0L && result == 0);
				}
			}
			catch (Exception exception)
			{
				System.out.println("updateScreen: GS_FRONTEND LOOP : " + exception);
			}
			if (!Tennis.running)
			{
				return;
			}
			GameEngine.drawFrontend();
			GameEngine.present();
			if (wasPlaying != playing)
			{
				if (!playing)
				{
					startPlay();
				}
				else
				{
					stopPlay();
				}
			}
			if (result == 1)
			{
				endRally();
			}
			else if (result == -1)
			{
				Tennis.running = false;
			}
		}
		soundPlayer.update();
		if (delayTicks <= 0)
		{
			delayTicks = frameTicksReset;
		}
	}

	private static final void endRally()
	{
		restartRally();
		playing = false;
		wasPlaying = false;
		setMode(2, false);
	}

	private static final void updateInput()
	{
		keysPressed = lastInputBits & inputBits ^ inputBits;
		lastInputBits = inputBits;
		if (demoMode)
		{
			return;
		}
		if ((keysPressed & 0x20) != 0 || wasPlaying != playing)
		{
			if (!playing)
			{
				startPlay();
				return;
			}
			stopPlay();
		}
	}

	private static final void clearInput()
	{
		keysPressed = 0;
		lastInputBits = 0;
		inputBits = 0;
	}

	private static final void startPlay()
	{
		setMode(1, false);
		playing = true;
		wasPlaying = true;
		GameEngine.openMenu();
	}

	/**
	 * clearInput must follow setMode so a key still held is not read as a new press.
	 */
	static final void stopPlay()
	{
		playing = false;
		wasPlaying = false;
		setMode(2, false);
		clearInput();
		createSoftkeys();
	}

	/**
	 * Maps soft and direction codes and keypad digits to FIRE, UP, DOWN, LEFT and RIGHT. Small
	 * devices use a different digit layout. 0 means no action.
	 */
	public final int getGameAction(int key)
	{
		if (key == -5)
		{
			return FIRE;
		}
		if (key == -1)
		{
			return UP;
		}
		if (key == -2)
		{
			return DOWN;
		}
		if (key == -3)
		{
			return LEFT;
		}
		if (key == -4)
		{
			return RIGHT;
		}
		if (Tennis.isSmallDevice)
		{
			if (key == KEY_POUND)
			{
				return FIRE;
			}
			if (key == KEY_NUM1)
			{
				return UP;
			}
			if (key == KEY_NUM3)
			{
				return DOWN;
			}
			if (key == KEY_NUM2)
			{
				return LEFT;
			}
			if (key == KEY_STAR)
			{
				return RIGHT;
			}
		}
		else
		{
			if (key == KEY_NUM5)
			{
				return FIRE;
			}
			if (key == KEY_NUM2)
			{
				return UP;
			}
			if (key == KEY_NUM8)
			{
				return DOWN;
			}
			if (key == KEY_NUM4)
			{
				return LEFT;
			}
			if (key == KEY_NUM6)
			{
				return RIGHT;
			}
		}
		return 0;
	}

	public final void keyPressed(int key)
	{
		if (Tennis.paused && !Tennis.destroying)
		{
			if (mode == 1)
			{
				GameEngine.setPaused(false);
			}
			Tennis.paused = false;
		}
		if (key == -7)
		{
			inputBits |= 0x20;
		}
		else if (key == -6)
		{
			inputBits |= 0x40;
		}
		if (mode == 2)
		{
			if (gameMode == 0)
			{
				if (hasBonus)
				{
				}
			}
			else if (demoMode)
			{
				// In the demo, the first press only arms a 10 second window and is swallowed. A
				// second press inside that window sets paused.
				if (System.currentTimeMillis() >= lastUpdateTime)
				{
					lastUpdateTime = System.currentTimeMillis() + 10000L;
					return;
				}
				paused = true;
				return;
			}
		}
		if (mode == 1)
		{
			boolean found = false;
			if (keyCount < 6)
			{
				keyBuffer[keyCount++] = (byte) key;
				keyBuffer[keyCount] = 0;
			}
			if (keyCount == 6)
			{
				for (int i = 0; cheatCodes[i][0] != 0 && !found; i++)
				{
					for (int j = 0; j <= keyCount && !found; j++)
					{
						if (cheatCodes[i][j] != keyBuffer[j])
						{
							j = keyCount * 2;
						}
						else if (cheatCodes[i][j] == 0 && keyBuffer[j] == 0)
						{
							cheatFlags[i] ^= 1;
							found = true;
						}
					}
				}
				keyBuffer[0] = keyCount = 0;
			}
		}
		lastAction = getGameAction(key);
		if (lastAction != 0)
		{
			// Action bits: FIRE -> 0x10, UP -> 4, DOWN -> 8, LEFT -> 1, RIGHT -> 2. keyReleased
			// clears the same bits.
			if (lastAction == FIRE)
			{
				inputBits |= 0x10;
			}
			else if (lastAction == UP)
			{
				inputBits |= 4;
			}
			else if (lastAction == DOWN)
			{
				inputBits |= 8;
			}
			else if (lastAction == LEFT)
			{
				inputBits |= 1;
			}
			else if (lastAction == RIGHT)
			{
				inputBits |= 2;
			}
			key = lastAction;
		}
		if (mode == 1)
		{
			GameEngine.handleMenuKey(key);
		}
	}

	public final void keyReleased(int key)
	{
		if (key == -7)
		{
			inputBits &= 65503;
		}
		else if (key == -6)
		{
			inputBits &= 65471;
		}
		lastAction = getGameAction(key);
		if (lastAction == UP)
		{
			inputBits &= 65531;
			return;
		}
		if (lastAction == DOWN)
		{
			inputBits &= 65527;
			return;
		}
		if (lastAction == LEFT)
		{
			inputBits &= 65534;
			return;
		}
		if (lastAction == RIGHT)
		{
			inputBits &= 65533;
			return;
		}
		if (lastAction == FIRE)
		{
			inputBits &= 65519;
		}
	}

	/**
	 * Order matters here. messageOpen and commands are set before placePlayers because checkCommand
	 * reads them. ballPosition is taken from playerPosition, which placePlayers fills.
	 */
	static final void resetGame(boolean highToss)
	{
		gameState = 0;
		rallyCount = 0;
		adjustment = 0;
		lastAdjustment = 0;
		matchFlag = 0;
		spin = 0;
		paused = false;
		pointTimer = -1;
		scoreboardSlide = 0;
		gameWon = false;
		gameOver = false;
		tieBreak = false;
		serveTimer = 0;
		setsPlayed = 0;
		GameEngine.animFrame = 0;
		GameEngine.animTimer = 0;
		pointResult = 0;
		GameEngine.dialogState = 0;
		triesLeft = -1;
		Tennis.setViewFromVectors(courtMatrix, Constants.emptyTriplet, Constants.emptyTriplet);
		commandIndex = 0;
		scriptIndex = 0;
		commands = null;
		if (gameMode == 0)
		{
			scriptIndex = GameEngine.lessonIndex;
		}
		messageOpen = false;
		gaugeSlide = 65536;
		barSlide = 65536;
		if (lessonScripts[gameMode].length > 0)
		{
			if (lessonScripts[gameMode][scriptIndex].length > 0)
			{
				commandIndex = 0;
				barSlideSpeed = gaugeSlideSpeed = 0;
				commands = lessonScripts[gameMode][scriptIndex];
				// Bit 0x40 of the first command turns on the triesLeft countdown at 20.
				if ((commands[commandIndex][3] & 0x40) == 64)
				{
					triesLeft = 20;
				}
				advanceScript(0);
			}
		}
		else
		{
			barSlideSpeed = 2048;
			gaugeSlideSpeed = 2048;
		}
		placePlayers(4, 5);
		if (gameMode == 0 && GameEngine.lessonIndex != 0)
		{
			performAction(1, 6, 0, 0);
			idlePlayerSide = 1;
		}
		else
		{
			performAction(0, 6, 0, 0);
			idlePlayerSide = 0;
		}
		if (playerPosition[activeSlot][2] < 0)
		{
			ballPosition[0] = playerPosition[activeSlot][0] + 123207;
		}
		else
		{
			ballPosition[0] = playerPosition[activeSlot][0] - 123207;
			if (playerPosition[activeSlot][0] > 0)
			{
				ballPosition[0] -= 123207;
			}
		}
		ballPosition[1] = playerPosition[activeSlot][1] - 668467;
		ballPosition[2] = playerPosition[activeSlot][2];
		Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
		for (int i = 0; i < colliderFaces.length; i++)
		{
			Tennis.copyVec(scratchD, courtVectors[colliderFaces[i][1]]);
			Tennis.copyVec(offset, courtVectors[colliderFaces[i][2]]);
			Tennis.copyVec(scratchC, courtVectors[colliderFaces[i][3]]);
			Tennis.subVec(offset, scratchD);
			Tennis.subVec(scratchC, scratchD);
			if ((i & 1) != 0)
			{
				Tennis.crossVec(axis, scratchC, offset);
			}
			else
			{
				Tennis.crossVec(axis, offset, scratchC);
			}
			Tennis.normalizeVec(axis);
			Tennis.copyVec(colliderPlanes[i], axis);
			colliderPlanes[i][3] = -Tennis.dotVec(axis, scratchD);
		}
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				setHistory[j][i][0] = -1;
				setHistory[j][i][1] = -1;
			}
			for (int j = 0; j < 7; j++)
			{
				cells[i][j] = 0;
			}
			setsWon[i] = -1;
			cells[i][3] = -1;
			cells[i][6] = -1;
			playerEnergy[i][0] = playerEnergy[i][1] = playerStats[i][6] * playerStats[i][5];
			playerEnergy[i][2] = 0;
			int j = 10;
			if (!demoMode)
			{
				if (i == 0)
				{
					int k = 5;
					if (gameMode == 2)
					{
						k = 5 + (GameEngine.challengeTier * 5 + (GameEngine.challengeCode & 15));
					}
					// Divisor for playerEnergy[i][3]. With difficulty 1, player 0 gets 5 and player
					// 1 gets 6. With difficulty 0 they get 3 and 8. In the demo it stays 10.
					j = k - (1 - GameEngine.difficulty) * 2;
				}
				else
				{
					j = 10 - (1 + GameEngine.difficulty) * 2;
				}
			}
			playerEnergy[i][3] = playerEnergy[i][1] / j;
		}
		for (int i = 0; i < zoneFlash.length; i++)
		{
			zoneFlash[i] = 0;
		}
		for (int i = 0; i < ballTrail.length; i++)
		{
			int[] spin = ballTrail[i];
			trailIndex = 0;
			spin[3] = 0;
		}
		frameTicksReset = 1;
		delayTicks = frameTicksReset;
		ballSpeed = 100 - ((1 - GameEngine.difficulty) * 10);
		if (highToss)
		{
			initCourt(8);
		}
		else
		{
			initCourt(0);
		}
		scratchD[0] = 655360;
		scratchD[1] = -7536640;
		scratchD[2] = -2031616;
		Tennis.shadowMatrix(courtVectors, scratchD, shadowProjection);
		timingLabels[0] = meterFill[0] = 0;
		timingLabels[1] = meterFill[1] = 0;
		swingRelease[0] = swingTimer[0] = swingDuration[0] = curveMarker[0] = 0;
		swingRelease[1] = swingTimer[1] = swingDuration[1] = curveMarker[1] = 0;
		serveState = -1;
		specialShotLabel = 0;
		ballHeight = ImageLoader.images[9].getHeight();
		aimOffset = 4;
		lastUpdateTime = System.currentTimeMillis();
		faultCount = 0;
	}

	private static final void initCourt(int serve)
	{
		scratchD[0] = 0;
		scratchD[1] = -4587520;
		scratchD[2] = 4456448;
		Tennis.computeDistance(Constants.emptyTriplet, scratchD, cameraAngles, false);
		Tennis.setViewFromVectors(cameraTransform, cameraAngles, scratchD);
		Tennis.invertMatrix(cameraTransform, projectionMatrix);
	}

	private static final void checkCommand(int state)
	{
		// Fires once per reset: it sets messageOpen. State 0 or 1 also matches a command whose step
		// is 0. With bit 0x80 and the successCount condition met, it skips two command entries.
		if (commands != null && !messageOpen && (commands[commandIndex][1] == state || (state == 0 || state == 1) && commands[commandIndex][1] == 0))
		{
			if ((commands[commandIndex][3] & 0x80) != 0 && (triesLeft == 0 && successCount < 10 || 10 - successCount > triesLeft))
			{
				commandIndex += 2;
			}
			GameEngine.hintVisible = false;
			messageOpen = true;
			serveTimer = -1;
			updateLayout();
		}
	}

	private static final void placePlayers(int placement, int state)
	{
		if (placement > 0)
		{
			idlePlayerSide = placement;
			if (placement > 1)
			{
				facing = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			int profile = 0;
			int percent;
			if (i == 0)
			{
				percent = 95 + (2 - GameEngine.difficulty);
			}
			else
			{
				percent = 95 - ((2 - GameEngine.difficulty) << 2);
				if (gameMode == 2)
				{
					percent += GameEngine.challengeTier * 5 + (GameEngine.challengeCode & 15);
				}
				if (percent < 80)
				{
					percent = 80;
				}
				if (percent > 105)
				{
					percent = 105;
				}
			}
			playerNameLabels[i] = "";
			if (playerIndices[i] >= 9) // entered name
			{
				for (int stat = 0; stat < 10; stat++)
				{
					playerNameLabels[i] = new StringBuffer().append(playerNameLabels[i]).append((char) GameEngine.nameChars[stat]).toString();
				}
				for (int stat = 0; stat < 11; stat++)
				{
					// Where row 10 holds 0 the stat is copied as is. Otherwise it is
					// base*percent/100 + base*(value>>16)/200, and index 4 always uses 95. For
					// example, base 100, percent 96 and value>>16 of 20 give 96 + 10 = 106.
					if (playerProfiles[10][stat] == 0)
					{
						playerStats[i][stat] = GameEngine.customStats[stat];
					}
					else if (stat != 4)
					{
						playerStats[i][stat] = (playerProfiles[10][stat] * percent / 100) + (playerProfiles[10][stat] * (GameEngine.customStats[stat] >> 16) / 200);
					}
					else
					{
						playerStats[i][stat] = (playerProfiles[10][stat] * 95 / 100) + (playerProfiles[10][stat] * (GameEngine.customStats[stat] >> 16) / 200);
					}
				}
			}
			else if (playerIndices[i] >= 0) // a name from the list
			{
				profile = playerIndices[i];
				playerStats[i][0] = playerProfiles[profile][0];
				if (demoMode)
				{
					// In the demo, stats come from profile 7, but the name still follows index 0
					// of the chosen profile.
					profile = 7;
				}
				for (int stat = 1; stat < 11; stat++)
				{
					if (gameMode == 2 && stat >= 2 && stat <= 5)
					{
						if (playerProfiles[10][stat] == 0)
						{
							playerStats[i][stat] = challengeStats[(GameEngine.challengeCode >> 4) + (5 * GameEngine.challengeTier)][stat - 2];
						}
						else if (stat != 4)
						{
							playerStats[i][stat] = (playerProfiles[10][stat] * percent / 100)
									+ (playerProfiles[10][stat] * (challengeStats[(GameEngine.challengeCode >> 4) + (5 * GameEngine.challengeTier)][stat - 2] >> 16) / 200);
						}
						else
						{
							playerStats[i][stat] = (playerProfiles[10][stat] * 95 / 100)
									+ (playerProfiles[10][stat] * (challengeStats[(GameEngine.challengeCode >> 4) + (5 * GameEngine.challengeTier)][stat - 2] >> 16) / 200);
						}
					}
					else
					{
						if (playerProfiles[10][stat] == 0)
						{
							playerStats[i][stat] = playerProfiles[profile][stat];
						}
						else if (stat != 4)
						{
							playerStats[i][stat] = (playerProfiles[10][stat] * percent / 100) + (playerProfiles[10][stat] * (playerProfiles[profile][stat] >> 16) / 200);
						}
						else
						{
							playerStats[i][stat] = (playerProfiles[10][stat] * 95 / 100) + (playerProfiles[10][stat] * (playerProfiles[profile][stat] >> 16) / 200);
						}
					}
				}
				playerNameLabels[i] = playerNames[playerStats[i][0]];
			}
			else
			{
				for (int stat = 0; stat < 11; stat++)
				{
					if (playerProfiles[10][stat] == 0)
					{
						playerStats[i][stat] = playerProfiles[9][stat];
					}
					else
					{
						playerStats[i][stat] = (playerProfiles[10][stat] * 95 / 100) + (playerProfiles[10][stat] * (playerProfiles[9][stat] >> 16) / 200);
					}
				}
				playerNameLabels[i] = "Trainer";
			}
		}
		checkCommand(state);
		gameState = state;
		if (state == 5)
		{
			serveTimer = -1;
			updateLayout();
		}
		else if (state == 0 || state == 1)
		{
			int call = 0;
			specialShotLabel = 0;
			timingLabels[1] = 0;
			timingLabels[0] = 0;
			meterFill[1] = 0;
			meterFill[0] = 0;
			curveMarker[1] = 0;
			curveMarker[0] = 0;
			if (tieBreak)
			{
				int points0 = (cells[0][5] >> 16) + 1;
				int points1 = (cells[1][5] >> 16) + 1;

				// 65 marks player 0 (bit 64) and 129 marks player 1 (bit 128). The tieBreak branch
				// compares cells[][5] against 7, the other branch compares cells[][0] against 4.
				if (points0 == 7 && (points1 < 5 || cells[0][1] >= 1))
				{
					call = 65;
				}
				else if (points1 == 7 && (points0 < 5 || cells[1][1] >= 1))
				{
					call = 129;
				}
				else if (points0 == 7 && points1 == 6 && cells[1][1] == 0)
				{
					call = 65;
				}
				else if (points1 == 7 && points0 == 6 && cells[0][1] == 0)
				{
					call = 129;
				}
			}
			else
			{
				int points0 = (cells[0][0] >> 16) + 1;
				int points1 = (cells[1][0] >> 16) + 1;
				if (points0 == 4 && (points1 < 3 || cells[0][1] >= 1))
				{
					call = 65;
				}
				else if (points1 == 4 && (points0 < 3 || cells[1][1] >= 1))
				{
					call = 129;
				}
				else if (points0 == 4 && points1 == 3 && cells[1][1] == 0)
				{
					call = 65;
				}
				else if (points1 == 4 && points0 == 3 && cells[0][1] == 0)
				{
					call = 129;
				}
			}
			if (call != 0)
			{
				pointResult = 1;
				int games0 = cells[0][2] + ((call & 64) == 64 ? 1 : 0);
				int games1 = cells[1][2] + ((call & 128) == 128 ? 1 : 0);
				if (games0 < 0)
				{
					games0 = 0;
				}
				if (games1 < 0)
				{
					games1 = 0;
				}
				games0 += (call & 64) == 64 ? 1 : 0;
				games1 += (call & 128) == 128 ? 1 : 0;
				// Escalates pointResult to 2 when this game wins the set. games0 and games1 count it
				// twice, so the lead must reach 3, or 2 in a tie-break.
				if ((games0 > GameEngine.gamesToWin && games0 - games1 >= (tieBreak ? 2 : 3) && (call & 64) == 64) || (games1 > GameEngine.gamesToWin && games1 - games0 >= (tieBreak ? 2 : 3) && (call & 128) == 128))
				{
					pointResult = 2;
					int sets0 = setsWon[0] + ((call & 64) == 64 ? 1 : 0);
					int sets1 = setsWon[1] + ((call & 128) == 128 ? 1 : 0);
					if (sets0 < 0)
					{
						sets0 = 0;
					}
					if (sets1 < 0)
					{
						sets1 = 0;
					}
					// pointResult becomes 3 when setsPlayed + 1 has reached setCount, or when the
					// set difference is larger than what remains.
					if (setsPlayed + 1 >= setCount || Math.abs(sets0 - sets1) > Math.abs(setCount - (setsPlayed + 1)))
					{
						pointResult = 3;
					}
				}
			}
			if (pointResult != 0)
			{
				cells[1][4] = 0;
				cells[0][4] = 0;
				cells[activeSlot][4] = 65536 * (67 + pointResult - 1) + 4096;
				pointResult = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			if (playerIndices[i] < 0)
			{
				if (state < 4)
				{
					aimOffset = 4;
					Tennis.setZeroVec3(playerPosition[i]);
					playerPosition[i][2] = cornerPositions[idlePlayerSide][i + facing][1];
				}
				else
				{
					Tennis.copyVecFlat(playerPosition[i], cornerPositions[4][i + facing]);
					playerPosition[i][0] = 0 - playerPosition[i][0];
				}
				Tennis.copyVec(playerRotation[i], sideRotations[i]);
			}
			else
			{
				if (placement >= 0)
				{
					Tennis.copyVecFlat(playerPosition[i], cornerPositions[idlePlayerSide][i + facing]);
				}
				// Outside states 0..5 there is no cornerPositions row, so the player stands at its
				// target.
				if (gameState < 0 || gameState > 5)
				{
					Tennis.copyVec(playerTarget[i], playerPosition[i]);
					Tennis.copyVec(playerRotation[i], sideRotations[i]);
				}
				else
				{
					Tennis.copyVecFlat(playerTarget[i], cornerPositions[gameState][i + facing]);
					Tennis.computeDistance(playerTarget[i], playerPosition[i], playerRotation[i], true);
				}
			}
			Tennis.setZeroVec3(playerVelocity[i]);
			Tennis.setViewFromVectors(playerMatrix[i], playerRotation[i], playerPosition[i]);
			Tennis.transformVec(playerVelocity[i], playerMatrix[i], playerMotion[i]);
		}
	}

    /**
     * Tells whether player input of the given kind (0 move, 1 swing, 2 curve) is read this tick.
     * False means the AI drives slot 0 instead. Nothing is ever accepted while gameActive is false.
     */
    private static final boolean isActionAllowed(int kind) {
        if (!gameActive) {
            return false;
        }
        if (gameMode == 0) {
            switch (GameEngine.lessonIndex) {
                case 0:
                    if (rallyPhase >= 2) {
                        return false;
                    }
                    break;

                case 1:
                    if (serveState <= 1 && serveState > 0) {
                        return false;
                    }
                    break;

                case 3:
                    if (serveState <= 1 && serveState > 0) {
                        return false;
                    }
                    break;
            }
        } else {
            switch (GameEngine.assistMode) {
                case 1:
                    if (serveState == 1 && kind == 0) {
                        return false;
                    }
                    break;

                case 2:
                    if ((serveState != 1 && serveState > 0) || serveState == 0) {
                        if (kind == 1) {
                            return false;
                        }
                    }
                    break;
            }
        }

        if (GameEngine.assistMode == 4) {
            if (cheatFlags[2] != 0) {
                return false;
            }
        }
        return true;
    }

    private static final int compareTargetPosition(int i) {
        int side;
        if (playerTarget[i][0] >= 0 && playerPosition[i][0] >= 0) {
            if (playerTarget[i][0] >= playerPosition[i][0]) {
                side = -1;
            } else {
                side = 1;
            }
        } else if (playerTarget[i][0] <= 0 && playerPosition[i][0] <= 0) {
            if (playerTarget[i][0] <= playerPosition[i][0]) {
                side = 1;
            } else {
                side = -1;
            }
        } else if (playerTarget[i][0] >= 0) {
            side = -1;
        } else {
            side = 1;
        }
        return side;
    }

    private static final boolean setAnimState(int ap, int ai) {
        if (playerAnim[ap][0] != ai) {
            playerAnim[ap][1] = 0;
            playerAnim[ap][0] = ai;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-tick update of both players. movement picks the mode: 0 and 2 slow down, 1 chases
     * the target, 3 shuffles sideways, 4 and 5 walk to a set spot. Any other value is logged and
     * treated as 0.
     */
    private static final void updatePlayers(int movement) {
        //random number used in the AI's decisions
        int rnd = random.nextInt();
        if (isActionAllowed(0) && activeSlot == 0 && !hasBonus && movement == 2) {
            movement = 1;
        }
        for (int pn = 0; pn < 2; pn++) {
            //swing timing ran out
            if (pn == activeSlot && serveState >= 0 && swingTimer[pn] > 0 && swingTimer[pn] >= swingDuration[pn]) {
                swingDuration[pn] = swingTimer[pn] = swingRelease[pn] = 0;
                serveState = -1;
            }
            if (playerIndices[pn] >= 0) {
                switch (movement) {
                    default:
                        System.out.println((new StringBuffer()).append("WHO WHAT WHERE ").append(movement).toString());
                        // falls through
                    case 0:
                        //slow the player down
                        playerVelocity[pn][2] -= playerVelocity[pn][2] / 8;

                        //stop once the speed is small enough
                        if ((playerVelocity[pn][2] / 8) <= 65536) {
                            setAnimState(pn, 0);
                            Tennis.setZeroVec3(playerVelocity[pn]);
                            Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);
                            Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);
                        }
                        break;

                    case 1: {
                        if (isActionAllowed(0) && pn == activeSlot && pn == 1 && !hasBonus || !isActionAllowed(0)) {
                            if (playerStats[pn][2] > 9957) {
                                playerStats[pn][2] -= 39829 * (3 / (GameEngine.difficulty + 1)) / 100;
                            }
                            if (playerStats[pn][3] > 0) {
                                playerStats[pn][3] -= 3 * (3 / (GameEngine.difficulty + 1)) / 100;
                            }
                            if (playerStats[pn][4] > 1) {
                                playerStats[pn][4] -= 4 * (3 / (GameEngine.difficulty + 1)) / 100;
                            }
                            if (playerStats[pn][5] > 25) {
                                playerStats[pn][5] -= 3 / (GameEngine.difficulty + 1);
                            }
                        }
                        if (playerAnim[pn][0] >= 8) {
                            break;
                        }
                        //distance between player and target
                        int distX = Math.abs(playerPosition[pn][0] - playerTarget[pn][0]);
                        int distZ = Math.abs(playerPosition[pn][2] - playerTarget[pn][2]);
                        Math.abs(Math.abs(ballPosition[1]) - 668467);
                        if (isActionAllowed(0) && pn == 0 && !hasBonus) {
                            if (!hasTurn) {
                                if (pn != activeSlot || serveState != 1) {
                                    if ((keysPressed & 0x1c) != 0) {
                                        playerEnergy[pn][0] -= 131072;
                                        if (serveState == -1) {
                                            serveState = 2;
                                            hasTurn = true;
                                            swingRelease[activeSlot] = 0;
                                        }
                                    }
                                    break;
                                }
                                int side = compareTargetPosition(activeSlot);
                                if ((keysPressed & 1) != 0 && side <= 0) {
                                    hasTurn = true;
                                    swingRelease[activeSlot] = swingTimer[activeSlot];
                                    playerTarget[activeSlot][0] = ballTarget[0] + Math.abs(reachOffset[activeSlot]);
                                    playerTarget[activeSlot][0] += 107806 * (100 * (swingRelease[activeSlot] - swingDuration[activeSlot] / 4) / (swingDuration[activeSlot] / 2)) / 100;
                                } else {
                                    if ((keysPressed & 2) == 0 || side < 0) {
                                        if ((keysPressed & 0x1c) != 0) {
                                            serveState = 2;
                                            swingRelease[activeSlot] = 0;
                                            playerEnergy[pn][0] -= 131072;
                                            break;
                                        }
                                        if (serveState != 1) {}
                                        break;
                                    }
                                    hasTurn = true;
                                    swingRelease[activeSlot] = swingTimer[activeSlot];
                                    playerTarget[activeSlot][0] = ballTarget[0] - Math.abs(reachOffset[activeSlot]);
                                    playerTarget[activeSlot][0] += 107806 * (100 * (swingRelease[activeSlot] - swingDuration[activeSlot] / 4) / (swingDuration[activeSlot] / 2)) / 100;
                                }
                            }
                        } else if (pn == activeSlot && serveState == 1) {
                            if (swingTimer[activeSlot] < swingDuration[activeSlot] / 4) {
                                break;
                            }
                            if (swingRelease[activeSlot] == 0) {
                                swingRelease[activeSlot] = swingTimer[activeSlot];
                            }
                        }
                        Tennis.computeDistance(playerTarget[pn], playerPosition[pn], playerRotation[pn], true);

                        //target reached
                        if (distX <= playerVelocity[pn][2] && distZ <= playerVelocity[pn][2]) {
                            if (Math.abs(distX) <= playerVelocity[pn][2] && Math.abs(distZ) <= playerVelocity[pn][2]) {
                                Tennis.copyVec(playerPosition[pn], playerTarget[pn]);
                                setAnimState(pn, 0);
                                if (serveState < 2 && serveState >= 0 && pn == activeSlot && swingTimer[activeSlot] >= swingDuration[activeSlot] / 2) {
                                    serveState = 2;
                                    swingRelease[activeSlot] = 0;
                                    hasTurn = false;
                                }
                                Tennis.setZeroVec3(playerVelocity[pn]);
                                Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);
                                Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);
                            }
                            break;
                        }

                        //accelerate towards the target
                        if (isActionAllowed(0) && pn == 0 && !hasBonus || gameMode == 0) {
                            playerVelocity[pn][2] += playerStats[pn][2] * 2;

                            if (playerVelocity[pn][2] > (playerStats[pn][3] * 2)) {
                                playerVelocity[pn][2] = playerStats[pn][3] * 2;
                            }
                        } else {
                            playerVelocity[pn][2] += playerStats[pn][2];

                            if (playerVelocity[pn][2] > playerStats[pn][3]) {
                                playerVelocity[pn][2] = playerStats[pn][3];
                            }
                        }

                        //side move animation when the target is off to the side
                        if (playerTarget[pn][0] > (playerPosition[pn][0] + 65536)) {
                            setAnimState(pn, 7);
                            break;
                        }
                        if (playerTarget[pn][0] < (playerPosition[pn][0] - 65536)) {
                            setAnimState(pn, 6);
                            break;
                        }
                        setAnimState(pn, 3);
                        break;
                    }

                    case 2:
                        if (isActionAllowed(0) && pn == 0 && !hasBonus && !hasTurn) {
                            break;
                        }
                        //slow the player down
                        playerVelocity[pn][2] -= playerVelocity[pn][2] / 8;

                        //stop once the speed is small enough
                        if ((playerVelocity[pn][2] / 8) <= 65536) {
                            setAnimState(pn, 0);
                            Tennis.setZeroVec3(playerVelocity[pn]);
                            Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);
                            Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);
                        }
                        break;

                    case 3: {
                        // Sideways shuffling is skipped for rallyPhase 2 to 5 and for the active
                        // slot.
                        if (rallyPhase > 1 && rallyPhase < 6 || pn == activeSlot) {
                            break;
                        }
                        int step = 0;
                        if (isActionAllowed(0) && pn == 0 && !hasBonus) {
                            if ((inputBits & 1) != 0) {
                                step = 32768;
                            } else if ((inputBits & 2) != 0) {
                                step = -32768;
                            }
                        } else if (((rnd >> 12) & 3) == 0) {
                            if (((rnd >> 10) & 1) == 0) {
                                if (facing == 0) {
                                    if (playerPosition[pn][0] > 261816) {
                                        step = -16384;
                                    } else {
                                        step = 16384;
                                    }
                                } else if (playerPosition[pn][0] < -847052) {
                                    step = -16384;
                                } else {
                                    step = 16384;
                                }
                            } else if (((rnd >> 6) & 1) == 0) {
                                if (facing == 0) {
                                    if (playerPosition[pn][0] < 847052) {
                                        step = 16384;
                                    } else {
                                        step = -16384;
                                    }
                                } else if (playerPosition[pn][0] > -261816) {
                                    step = 16384;
                                } else {
                                    step = -16384;
                                }
                            }
                        }
                        if (step != 0) {
                            playerPosition[pn][0] += step;
                            setAnimState(pn, 2);
                            if (facing == 0) {
                                if (playerPosition[pn][0] < 0) {
                                    playerPosition[pn][0] = 0;
                                }
                                if (playerPosition[pn][0] > 1155072) {
                                    playerPosition[pn][0] = 1155072;
                                }
                            } else {
                                if (playerPosition[pn][0] > 0) {
                                    playerPosition[pn][0] = 0;
                                }
                                if (playerPosition[pn][0] < -1155072) {
                                    playerPosition[pn][0] = -1155072;
                                }
                            }
                            Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);
                            break;
                        }
                        setAnimState(pn, 1);
                        break;
                    }

                    case 4:
                    case 5: {
                        playerTicks[pn] = 0;
                        playerEnergy[pn][0] += 4096;
                        int distX = Math.abs(playerPosition[pn][0] - playerTarget[pn][0]);
                        int distZ = Math.abs(playerPosition[pn][2] - playerTarget[pn][2]);
                        Tennis.computeDistance(playerTarget[pn], playerPosition[pn], playerRotation[pn], true);
                        if (distX <= playerVelocity[pn][2] && distZ <= playerVelocity[pn][2]) {
                            playerVelocity[pn][2] -= playerVelocity[pn][2] / 2;
                            if (playerVelocity[pn][2] / 4 < 65536) {
                                minSwingTime = System.currentTimeMillis() + 1000L;
                                Tennis.copyVec(playerPosition[pn], playerTarget[pn]);
                                setAnimState(pn, 0);
                                Tennis.setZeroVec3(playerVelocity[pn]);
                                Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);
                                Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);
                            }
                        } else {
                            playerVelocity[pn][2] += 36208;
                            if (playerVelocity[pn][2] > 144834) {
                                playerVelocity[pn][2] = 144834;
                            }
                            if (playerTarget[pn][0] > playerPosition[pn][0]) {
                                setAnimState(pn, 5);
                            } else if (playerTarget[pn][0] < playerPosition[pn][0]) {
                                setAnimState(pn, 4);
                            } else {
                                setAnimState(pn, 3);
                            }
                        }
                        hasTurn = false;
                        swingLocked = false;
                        swingStarted = false;
                        break;
                    }
                }
                Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);

                if (movement >= 3 && playerVelocity[pn][2] >= 0 && playerAnim[pn][0] >= 3 && playerAnim[pn][0] < 8) {
                    Tennis.addVec(playerPosition[pn], playerMotion[pn]);
                }

                if (movement == 1 && pn == activeSlot) {
                    if (playerAnim[pn][0] >= 3 && playerAnim[pn][0] < 8 && playerVelocity[pn][2] >= 0) {
                        Tennis.addVec(playerPosition[pn], playerMotion[pn]);
                    } else if (bouncePoint[0] != bouncePoint[3]) {
                        // Drifts the player and bouncePoint[0] by the same share of the gap to
                        // bouncePoint[3], so the two stay in step. A gap of 100000 with stat 25
                        // moves both by 25000.
                        playerPosition[pn][0] -= ((bouncePoint[0] - bouncePoint[3]) * playerStats[pn][5]) / 100;
                        bouncePoint[0] -= ((bouncePoint[0] - bouncePoint[3]) * playerStats[pn][5]) / 100;
                    }

                    if (playerAnim[pn][0] < 9) {
                        swingLocked = false;
                    }
                    int swingAnim = -1;
                    int distX = Math.abs(playerPosition[pn][0] - ballPosition[0]);
                    int distZ = Math.abs(playerPosition[pn][2] - ballPosition[2]);
                    int heightDiff = Math.abs(Math.abs(ballPosition[1]) - 668467);
                    if (isActionAllowed(1) && pn == 0 && !hasBonus) {
                        if (!swingLocked && serveState == 2) {
                            hasTurn = false;
                            if ((keysPressed & 0x1c) != 0) {
                                swingLocked = true;
                                swingRelease[activeSlot] = 0;
                                //forehand or backhand
                                if (playerPosition[pn][2] < 0) {
                                    if (ballPosition[0] > playerPosition[pn][0]) {
                                        swingAnim = 9;
                                    } else {
                                        swingAnim = 10;
                                    }
                                } else if (ballPosition[0] < playerPosition[pn][0]) {
                                    swingAnim = 9;
                                } else {
                                    swingAnim = 10;
                                }

                                // Swing + 2 and + 4 pick the 11-12 and 13-14 shots. Outside
                                // gameMode 0 they need a full playerEnergy[..][2] bar and empty it.
                                if (gameMode == 0) {
                                    if ((keysPressed & 4) != 0) {
                                        swingAnim += 2;
                                    } else if ((keysPressed & 8) != 0) {
                                        swingAnim += 4;
                                    }
                                } else if (playerEnergy[pn][2] >= playerEnergy[pn][1]) {
                                    if ((keysPressed & 4) != 0) {
                                        swingAnim += 2;
                                        playerEnergy[pn][2] = 0;
                                    } else if ((keysPressed & 8) != 0) {
                                        swingAnim += 4;
                                        playerEnergy[pn][2] = 0;
                                    }
                                }
                            }
                            if (swingLocked) {
                                if (swingRelease[activeSlot] == 0 && swingDuration[activeSlot] != 0) {
                                    swingRelease[activeSlot] = swingTimer[activeSlot] - swingDuration[activeSlot] / 2;
                                }
                                if (setAnimState(pn, swingAnim) && gameMode != 0) {
                                    playerEnergy[pn][0] -= 524288;
                                }
                            }
                        }
                    } else if (playerVelocity[pn][2] == 0 && playerAnim[pn][0] < 9 && distZ < 401079) {
                        if (pn == activeSlot && swingRelease[activeSlot] == 0 && swingDuration[activeSlot] != 0) {
                            swingRelease[activeSlot] = swingTimer[activeSlot] - swingDuration[activeSlot] / 2;
                        }
                        int aiSwing;
                        //forehand or backhand
                        if (playerPosition[pn][2] < 0) {
                            if (ballPosition[0] > playerPosition[pn][0]) {
                                aiSwing = 9;
                            } else {
                                aiSwing = 10;
                            }
                        } else if (ballPosition[0] < playerPosition[pn][0]) {
                            aiSwing = 9;
                        } else {
                            aiSwing = 10;
                        }

                        if (gameMode == 0) {
                            if (GameEngine.lessonIndex == 3) {
                                // The integer part (specialShotLabel >> 16) selects which special
                                // shot scenario 3 expects.
                                if ((specialShotLabel >> 16) == 152) {
                                    aiSwing += 4;
                                }
                                if ((specialShotLabel >> 16) == 153) {
                                    aiSwing += 2;
                                }
                            }
                        } else if (((rnd >> 14) & 1) == 0 && ((rnd >> 5) & 1) == 0 && playerEnergy[pn][2] >= playerEnergy[pn][1]) {
                            if (Math.abs(playerPosition[pn][2]) > 1782579) {
                                aiSwing += 2;
                                playerEnergy[pn][2] = 0;
                            } else if (Math.abs(playerPosition[pn][2]) < 1336934) {
                                aiSwing += 4;
                                playerEnergy[pn][2] = 0;
                            }
                        }

                        if (setAnimState(pn, aiSwing)) {
                            if (aiSwing >= 11 && aiSwing <= 12) {
                                playerEnergy[pn][0] -= 262144;
                            } else if (aiSwing >= 13 && aiSwing <= 14) {
                                playerEnergy[pn][0] -= 196608;
                            } else {
                                playerEnergy[pn][0] -= 131072;
                            }
                        }
                    }

                    //is the swing close enough to hit the ball
                    if (playerAnim[pn][0] >= 9 && playerAnim[pn][0] <= 14 && distZ < 267386 && distX >= 107807 && distX <= 569834
                            && heightDiff <= 668466) {
                        currentAnim = playerAnim[pn][0];
                        animData = shotFrames[pn][currentAnim];

                        //is the swing on its hitting frame
                        int frameDiff = Math.abs(playerAnim[pn][1] - (animData[3] << 16));
                        if (frameDiff <= (animData[4] << 16)) {
                            if (activeSlot == 1) {
                                hasTurn = false;
                                swingLocked = false;
                            }
                            shotType = 1;
                            if (currentAnim >= 11 && currentAnim <= 12) {
                                shotType = 0;
                            } else if (currentAnim >= 13 && currentAnim <= 14) {
                                shotType = 2;
                            }
                            // shotType 0, 1, 2 gives spin -10, 0, 10.
                            spin = (shotType * 10) - 10;
                            if (gameMode == 0) {
                                bonusActive = false;
                                if (GameEngine.lessonIndex == 3) {
                                    if ((specialShotLabel >> 16) == 152 && shotType == 2) {
                                        bonusActive = true;
                                    }
                                    if ((specialShotLabel >> 16) == 153 && shotType == 0) {
                                        bonusActive = true;
                                    }
                                } else {
                                    bonusActive = true;
                                }
                            }
                            playerEnergy[(activeSlot + 1) & 1][2] += playerEnergy[(activeSlot + 1) & 1][3];

                            // At rallyPhase 2 the hit is passed on only when adjustment is 1.
                            if (rallyPhase == 2) {
                                if (adjustment == 1) {
                                    performAction(pn, 4, -1, -1);
                                }
                            } else {
                                performAction(pn, 5, -1, -1);
                            }
                            shotType = 1;
                        }
                    }
                } else if (movement < 3) {
                    //curve the ball while it flies
                    if (rallyPhase >= 3 && rallyPhase <= 5 && swingTimer[activeSlot] > -1 && gameMode != 0
                            && playerEnergy[pn][2] >= playerEnergy[pn][1] && adjustment < 2 && activeSlot != pn) {
                        if (isActionAllowed(2) && pn == 0 && !hasBonus && !aiDisabled) {
                            if ((inputBits & 1) != 0) {
                                ballDirection[1] -= Tennis.degreesToFixed((3 - GameEngine.difficulty) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6492160;
                            } else if ((inputBits & 2) != 0) {
                                ballDirection[1] += Tennis.degreesToFixed((3 - GameEngine.difficulty) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6557696;
                            }
                        } else if (((rnd >> 12) & 3) == 0 && ((rnd >> 10) & 1) == 0) {
                            if (pn == 0 && ballPosition[0] >= 0 || pn == 1 && ballPosition[0] <= 0) {
                                ballDirection[1] += Tennis.degreesToFixed((GameEngine.difficulty + 1) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6557696;
                            } else if (pn == 0 && ballPosition[0] <= 0 || pn == 1 && ballPosition[0] >= 0) {
                                ballDirection[1] -= Tennis.degreesToFixed((GameEngine.difficulty + 1) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6492160;
                            }
                        }
                    }

                    if (playerAnim[pn][0] >= 3 && playerAnim[pn][0] < 8) {
                        if (isActionAllowed(0) && pn == 0 && !hasBonus) {
                            if (hasTurn) {
                                Tennis.addVec(playerPosition[pn], playerMotion[pn]);
                            }
                        } else {
                            Tennis.addVec(playerPosition[pn], playerMotion[pn]);
                        }
                    }
                }

                //keep the player inside his half of the court
                if (movement < 4) {
                    if (pn == 0) {
                        if (playerPosition[pn][2] < 534773) {
                            playerPosition[pn][2] = 534773;
                        }
                    } else {
                        if (playerPosition[pn][2] > -534773) {
                            playerPosition[pn][2] = -534773;
                        }
                    }

                    if (playerPosition[pn][2] < -3119513) {
                        playerPosition[pn][2] = -3119513;
                    } else if (playerPosition[pn][2] > 3119513) {
                        playerPosition[pn][2] = 3119513;
                    }

                    if (playerPosition[pn][0] < -2156134) {
                        playerPosition[pn][0] = -2156134;
                    } else if (playerPosition[pn][0] > 2156134) {
                        playerPosition[pn][0] = 2156134;
                    }
                }

                Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);

                //advance the animation frame
                currentAnim = playerAnim[pn][0];
                animData = shotFrames[pn][currentAnim];
                frameCount = animData.length - 6;

                if (playerAnim[pn][1] <= (animData[5] << 16)) {
                    playerAnim[pn][1] += (animData[2] * movementSpeed / 32);

                    //hold on the last frame
                    if (playerAnim[pn][1] > (animData[5] << 16)) {
                        playerAnim[pn][1] = animData[5] << 16;
                    }
                } else {
                    playerAnim[pn][1] += (animData[2] * movementSpeed / 32);
                }

                //at the end switch to the next animation or loop
                currentFrame = playerAnim[pn][1] >> 16;
                if (currentFrame >= frameCount) {
                    if (playerAnim[pn][0] != animData[1] && animData[1] != -1) {
                        playerAnim[pn][1] = 0;
                        playerAnim[pn][0] = animData[1];
                    } else {
                        playerAnim[pn][1] -= frameCount << 16;
                    }
                }
            }

            //keep the energy values in range
            if (playerEnergy[pn][0] < 0) {
                playerEnergy[pn][0] = 0;
            }

            if (playerEnergy[pn][0] > playerEnergy[pn][1]) {
                playerEnergy[pn][0] = playerEnergy[pn][1];
            }

            if (playerEnergy[pn][2] >= playerEnergy[pn][1]) {
                playerEnergy[pn][2] = playerEnergy[pn][1];
            }

            if (playerEnergy[pn][2] < 0) {
                playerEnergy[pn][2] = 0;
            }

            if (gameMode == 0) {
                if (GameEngine.lessonIndex == 3) {
                    playerEnergy[pn][2] = playerEnergy[pn][1];
                } else {
                    playerEnergy[pn][2] = 0;
                }
            }
        }
    }

    // Steps the ball flight until it has bounced and risen back above the
    // ground, then places the receiving player relative to the bounce point.
    private static final void simulateShot()
    {
        int roll = random.nextInt();
        int[] flight = {
                ballState[0], ballState[1], ballState[2], ballState[3]
        };
        Tennis.copyVec(ballTarget, ballPosition);
        int[] step = {
                ballVelocity[0], ballVelocity[1], ballVelocity[2]
        };
        boolean flying = true;
        boolean bounced = false;

        axis[2] = 0;
        axis[0] = 0;
        axis[1] = -65536;

        // Per-shot counters restart here. Action 1 keeps swingTimer and serveState.
        switch (rallyPhase)
        {
        case 5:
        case 4:
        case 2:
            swingRelease[activeSlot] = 0;
            swingTimer[activeSlot] = 0;
            swingDuration[activeSlot] = 0;
            serveState = 1;
            break;
        case 1:
            swingRelease[activeSlot] = 0;
            swingDuration[activeSlot] = 0;
            break;
        }

        // Positive y is downward: gravity adds to step[1], and ballTarget[1] > 0 counts as reaching
        // the ground. The loop exits only after a bounce, on the first step whose y is positive
        // again, near the top of the rebound. Without a bounce it never exits.
        while (flying)
        {
            if ((rallyPhase != 0) && (rallyPhase != 6))
            {
                flight[3]++;
            }
            Tennis.transformVec(flight, ballMatrix, step);
            // Gravity grows with the tick count in flight[3], which each bounce resets to 0. At
            // movementSpeed 24 the term is t*45864*576/1024, about 25798 per tick. The product is
            // evaluated left to right, so t*26417664 passes 2^31 once t reaches 82.
            step[1] += flight[3] * 45864 * (movementSpeed * movementSpeed)
                    / 1024;

            Tennis.addVec(ballTarget, step);

            // swingDuration counts every step for actions 5, 4 and 2. For action 1 it counts only
            // downward steps before the first bounce.
            if ((rallyPhase == 5) || (rallyPhase == 4) || (rallyPhase == 2))
            {
                swingDuration[activeSlot]++;
            }
            else if ((rallyPhase == 1) && (step[1] >= 0) && !bounced)
            {
                swingDuration[activeSlot]++;
            }
            if (ballTarget[1] > 0)
            {
                // Only the first bounce is recorded, so later bounces keep the first landing spot
                // in bouncePoint.
                if (!bounced)
                {
                    bouncePoint[0] = ballTarget[0];
                    bouncePoint[1] = 0;
                    bouncePoint[2] = ballTarget[2];
                    bouncePoint[3] = bouncePoint[0];
                }
                int targetLength = Tennis.vecLength(ballTarget);
                ballTarget[1] = 0;
                Tennis.scaleVec(step, 65536, offset);
                dotScale = 2 * Tennis.dotVec(axis, offset);
                offset[0] -= Tennis.fixedMul(dotScale, axis[0]);
                offset[1] -= Tennis.fixedMul(dotScale, axis[1]);
                offset[2] -= Tennis.fixedMul(dotScale, axis[2]);

                Tennis.computeDistance(Constants.emptyTriplet, offset,
                        scratchC, false);
                Tennis.setViewFromVectors(rotation, scratchC, ballTarget);
                scratchC[0] = 0;
                scratchC[1] = 0;
                scratchC[2] = targetLength;
                Tennis.transformVec(scratchC, rotation, step);
                flight[2] -= flight[2] / 4;
                flight[3] = 0;
                flight[1] = 0;
                bounced = true;
            }
            if (bounced)
            {
                if ((step[1] > 0) && (ballTarget[1] <= 668467))
                {
                    flying = false;
                }
            }
        }

        ballTarget[1] = 0;

        Tennis.copyVec(playerTarget[activeSlot], ballTarget);
        reachOffset[activeSlot] = 0;
        int runX = playerTarget[activeSlot][0] - playerPosition[activeSlot][0];

        // 1048576 is 16.0 in 16.16. The sign of runX picks the side the receiver is offset to.
        if (Math.abs(runX) >= 1048576)
        {
            if (runX > 0)
            {
                reachOffset[activeSlot] = -(338820
                        - 107806 * (ballTarget[0] >> 16) / 47);
            }
            else
            {
                reachOffset[activeSlot] = 338820
                        + 107806 * (ballTarget[0] >> 16) / 47;
            }
        }
        else
        {
            if (Math.abs(playerTarget[activeSlot][0]) < 616038)
            {
                // (roll >> 1) & 3 equals 1 one time in four, choosing the positive offset.
                if (((roll >> 1) & 3) == 1)
                {
                    reachOffset[activeSlot] = 338820
                            - 107806 * (ballTarget[0] >> 16) / 47;
                }
                else
                {
                    reachOffset[activeSlot] = -(338820
                            + 107806 * (ballTarget[0] >> 16) / 47);
                }
            }
            else
            {
                if (playerTarget[activeSlot][2] > 0)
                {
                    if (playerTarget[activeSlot][0] < 0)
                    {
                        reachOffset[activeSlot] = -(338820
                                - 107806 * (ballTarget[0] >> 16) / 47);
                    }
                    else
                    {
                        reachOffset[activeSlot] = 338820
                                + 107806 * (ballTarget[0] >> 16) / 47;
                    }
                }
                else
                {
                    if (playerTarget[activeSlot][0] > 0)
                    {
                        reachOffset[activeSlot] = -(338820
                                - 107806 * (ballTarget[0] >> 16) / 47);
                    }
                    else
                    {
                        reachOffset[activeSlot] = 338820
                                + 107806 * (ballTarget[0] >> 16) / 47;
                    }
                }
            }
        }

        if (playerTarget[activeSlot][2] > 0)
        {
            playerTarget[activeSlot][0] = ballTarget[0] + reachOffset[activeSlot];
        }
        else
        {
            playerTarget[activeSlot][0] = ballTarget[0] - reachOffset[activeSlot];
        }

        Tennis.copyVec(playerTarget[(activeSlot + 1) & 1], playerPosition[(activeSlot + 1) & 1]);

        if (playerTarget[activeSlot][2] < -3119513)
        {
            playerTarget[activeSlot][2] = -3119513;
        }
        else
        {
            if (playerTarget[activeSlot][2] > 3119513)
            {
                playerTarget[activeSlot][2] = 3119513;
            }
        }
    }

    /**
     * A negative controlPower or controlLiftAngle means the value is derived from swingPower and
     * ballSpeed and clamped to 0..100. Otherwise the given value is used as is.
     */
    static final void performAction(int player, int action,
            int controlPower,
            int controlLiftAngle)
    {
        lift = 50;
        power = 50;
        if (player >= 0 && activeSlot != player)
        {
            activeSlot = player;
        }

        switch (action)
        {
        case 0:
            bonusActive = false;
            Tennis.setZeroVec4(ballState);
            Tennis.transformVec(ballState, ballMatrix, ballVelocity);
            break;
        case 1:
            if (playerPosition[activeSlot][2] < 0)
            {
                ballPosition[0] = playerPosition[activeSlot][0] + 123207;
            }
            else
            {
                ballPosition[0] = playerPosition[activeSlot][0] - 123207;
                if (playerPosition[activeSlot][0] > 0)
                {
                    ballPosition[0] -= 123207;
                }
            }
            ballPosition[1] = playerPosition[activeSlot][1] - 668467;
            ballPosition[2] = playerPosition[activeSlot][2];

            ballDirection[0] = playerRotation[activeSlot][0]
                    + Tennis.degreesToFixed(90);
            ballDirection[1] = playerRotation[activeSlot][1];
            ballDirection[2] = playerRotation[activeSlot][2];

            Tennis.setZeroVec4(ballState);
            ballState[2] = (412776 * movementSpeed) / 32;
            serveTarget = 0;
            matchFlag = 0;
            lastSwing = 1;
            serving = false;
            rallyOver = false;
            ballOut = false;

            Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
            break;
        case 2:
        {
            if (aiDisabled)
            {
                break;
            }
            bonusActive = true;
            if (controlPower < 0)
            {
                // swingPower 256 gives 50. With ballSpeed 100 and swingPower 416, 100*160/320 = 50,
                // so power becomes 100.
                power = 50
                        + (ballSpeed * (swingPower[activeSlot] - 256) / 320);
                if (power < 0)
                {
                    power = 0;
                }
                if (power > 100)
                {
                    power = 100;
                }
            }
            else
            {
                power = controlPower;
            }
            if (controlLiftAngle < 0)
            {
                lift = 50
                        + (ballSpeed * (256 - swingPower[activeSlot]) / 368);
                if (lift < 0)
                {
                    lift = 0;
                }
                if (lift > 100)
                {
                    lift = 100;
                }
            }
            else
            {
                lift = controlLiftAngle;
            }

            // Capped at 1, so pitch is 28 or 42. The launch angle then spans pitch-7 (power 0) to
            // pitch+7 (power 100).
            if (shotType > 1)
            {
                shotType = 1;
            }
            int pitch = 28 + (14 * shotType);
            ballDirection[0] = Tennis.degreesToFixed(pitch
                    + (((power * 14) / 100) - 7));

            if (idlePlayerSide == 0)
            {
                if (facing != 0)
                {
                    ballDirection[1] = playerRotation[activeSlot][1]
                            + Tennis.degreesToFixed(
                                    22 - (16 * lift) / 100);
                }
                else
                {
                    ballDirection[1] = playerRotation[activeSlot][1]
                            - Tennis
                                    .degreesToFixed(11 + ((16 * lift) / 80));
                }
            }
            else
            {
                if (gameMode == 0)
                {
                    if (facing != 0)
                    {
                        ballDirection[1] = playerRotation[activeSlot][1]
                                - Tennis.degreesToFixed(11
                                        + ((16 * (50 - lift)) / 100));
                    }
                    else
                    {
                        ballDirection[1] = playerRotation[activeSlot][1]
                                + Tennis.degreesToFixed(11
                                        + ((16 * (50 - lift)) / 100));
                    }
                }
                else
                {
                    if (facing != 0)
                    {
                        ballDirection[1] = playerRotation[activeSlot][1]
                                - Tennis
                                        .degreesToFixed(11
                                                + ((16 * lift) / 100));
                    }
                    else
                    {
                        ballDirection[1] = playerRotation[activeSlot][1]
                                + Tennis.degreesToFixed(11
                                        + ((16 * lift) / 80));
                    }
                }
            }

            ballDirection[2] = playerRotation[activeSlot][2];
            Tennis.setZeroVec4(ballState);
            ballState[2] = ((playerStats[activeSlot][4] * 90) / 100)
                    + ((((playerStats[activeSlot][4] * 4) / 100)
                            - ((playerStats[activeSlot][4]
                                    * shotType * 2)
                                    / 100))
                            + (((power - 50)
                                    * playerStats[activeSlot][4]) / 400)
                            + ((Math.abs(lift - 50)
                                    * playerStats[activeSlot][4])
                                    / 2000));

            ballState[2] = (ballState[2] * movementSpeed) / 32;

            if (gameMode == 0 && GameEngine.lessonIndex != 0)
            {
                ballState[2] += playerStats[activeSlot][4] * 12 / 100
                        * movementSpeed / 32;
            }

            serveTarget = ((facing == 0) ? 2 : 1)
                    | ((idlePlayerSide == 0) ? (1 << 8) : (2 << 8));
            // Switching to the receiver before simulateShot matters, because simulateShot places
            // playerTarget[activeSlot].
            activeSlot = (activeSlot + 1) & 1;
            matchFlag++;

            if (!aiDisabled)
            {
                if (shotType == 0)
                {
                    soundPlayer.playSound(12);
                }
                else
                {
                    if (shotType == 2)
                    {
                        soundPlayer.playSound(13);
                    }
                    else
                    {
                        soundPlayer.playSound(11);
                    }
                }
            }
            lastSwing = shotType;
            break;
        }
        case 5:
            if (aiDisabled)
            {
                break;
            }
            ballOut = false;
            rallyOver = false;
            faultCount = 0;
            // falls through
        case 4:
        {
            if (aiDisabled)
            {
                break;
            }
            int gapZ = ballPosition[2] - playerPosition[activeSlot][2];
            int gapX = ballPosition[0] - playerPosition[activeSlot][0];

            if (gapX > 0)
            {
                gapX -= 338820;
            }
            else
            {
                if (gapX < 0)
                {
                    gapX += 338820;
                }
            }

            if (controlPower < 0)
            {
                power = 50
                        + (gapZ * 50 / 1069544);
                power += (ballSpeed / 10)
                        * (256 - swingPower[activeSlot]) / 256;

                if (power < 0)
                {
                    power = 0;
                }
                if (power > 100)
                {
                    power = 100;
                }
            }
            else
            {
                power = controlPower;
            }

            if (controlLiftAngle < 0)
            {
                lift = (gapX * 50 / 431227);

                // The side is taken from the raw difference, not the dead-zoned gapX.
                if (ballPosition[0] - playerPosition[activeSlot][0] >= 0)
                {
                    lift -= (ballSpeed / 4)
                            * (256 - swingPower[activeSlot]) / 256;
                    lift = 75 - lift;
                }
                else
                {
                    lift += (ballSpeed / 4)
                            * (256 - swingPower[activeSlot]) / 256;
                    lift += 50;
                }
                if (lift < 0)
                {
                    lift = 0;
                }

                if (lift > 100)
                {
                    lift = 100;
                }
            }
            else
            {
                lift = controlLiftAngle;
            }

            scratchD[0] = playerTarget[activeSlot][0];
            scratchD[1] = bouncePoint[1];
            scratchD[2] = bouncePoint[2];

            Tennis.computeDistance(scratchD, playerTarget[activeSlot],
                    ballDirection, true);

            int flightTime;

            // The divisor below is flightTime*68/100, so flightTime must stay at 2 or more. For slot
            // 0 unreversed that needs skill 9 or less.
            if ((activeSlot == 0) && !demoMode)
            {
                flightTime = 30 - GameEngine.difficulty * 3;
            }
            else
            {
                flightTime = 24 + GameEngine.difficulty * 3;
            }

            // Example: z at 20.0 with flightTime 24 gives divisor 16 and reach = 20*25/16 = 31. With
            // lift 50, yawCorrection = 15 - 20 = -5 degrees.
            int reach = ((playerPosition[activeSlot][2] >> 16) * 25)
                    / ((flightTime * 68) / 100);

            int yawCorrection = (lift * reach) / 100 - ((2 * reach) / 3);

            yawCorrection = Tennis.degreesToFixed(yawCorrection);

            if ((activeSlot == 0) && !demoMode)
            {
                ballDirection[1] -= ((yawCorrection * ballSpeed) / 100);
            }
            else
            {
                ballDirection[1] -= yawCorrection;
            }

            int shotAngle = (shotType * 14) - 14;
            int pitch = shotAngle + (((14 * lastSwing) - 14) / 4);

            ballDirection[0] = Tennis.degreesToFixed(55 + pitch
                    + (((power * 20) / 100) - 10));

            ballDirection[2] = playerRotation[activeSlot][2];

            Tennis.setZeroVec4(ballState);
            ballState[2] = (
                    (playerStats[activeSlot][4]
                            * 82) / 100)
                    + ((((playerStats[activeSlot][4]
                            * 8) / 100)
                            - ((playerStats[activeSlot][4]
                                    * (shotType * 8)) / 100))
                            + ((Math.abs(ballPosition[2] >> 16)
                                    * playerStats[activeSlot][4]
                                    / 272))
                            + ((Math.abs(power)
                                    * playerStats[activeSlot][4]
                                    / 600))
                            + ((Math.abs(lift - 50)
                                    * playerStats[activeSlot][4]
                                    / 600)));

            ballState[2] = (ballState[2] * movementSpeed) / 32;

            if ((shotType == 2) && (gameMode == 0))
            {
                ballState[2] += playerStats[activeSlot][4] * 25 / 100
                        * movementSpeed / 32;
            }

            serveTarget = ((playerPosition[activeSlot][0] > 0) ? 1 : 2)
                    | ((activeSlot == 0) ? (1 << 8) : (2 << 8));

            activeSlot = (activeSlot + 1) & 1;
            matchFlag++;
            if (!aiDisabled)
            {
                if (shotType == 0)
                {
                    soundPlayer.playSound(12);
                }
                else
                {
                    if (shotType == 2)
                    {
                        soundPlayer.playSound(13);
                    }
                    else
                    {
                        soundPlayer.playSound(11);
                    }
                }
            }
            lastSwing = shotType;
            break;
        }
        case 6:
            bonusActive = false;
            Tennis.setZeroVec4(ballState);
            ballPosition[1] = 0;
            Tennis.transformVec(ballState, ballMatrix, ballVelocity);
            Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
            ballOut = false;
            rallyOver = false;
            break;
        }

        // simulateShot branches on rallyPhase, so it must hold this action before the call.
        rallyPhase = action;
        adjustment = 0;
        zoneMask = 0;

        Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
        if (action == 6)
        {
            return;
        }
        if (rallyPhase == 0)
        {
            return;
        }

        // simulateShot starts its step from ballVelocity, so ballVelocity is refreshed from the new
        // ballState first.
        Tennis.transformVec(ballState, ballMatrix, ballVelocity);
        simulateShot();
    }

    private static final void updateTimers()
    {

        if ((specialShotLabel & 0xFFFF) != 0)
        {
            specialShotLabel += 2 << 10;
            if ((specialShotLabel & 0xFFFF) <= (2 << 10))
            {
                specialShotLabel -= 2 << 10;
                specialShotLabel |= 0xffff;
            }
        }
        else
        {
            specialShotLabel = 0;
        }

        if ((curveMarker[0] & 0xFFFF) != 0)
        {
            curveMarker[0] += 4 << 10;
            if ((curveMarker[0] & 0xFFFF) <= (4 << 10))
            {
                curveMarker[0] = 0;
            }
        }
        else
        {
            curveMarker[0] = 0;
        }

        if ((curveMarker[1] & 0xFFFF) != 0)
        {
            curveMarker[1] += 4 << 10;
            if ((curveMarker[1] & 0xFFFF) <= (4 << 10))
            {
                curveMarker[1] = 0;
            }
        }
        else
        {
            curveMarker[1] = 0;
        }

        if ((timingLabels[0] & 0xFFFF) != 0)
        {
            if ((timingLabels[0] >> 16) == 150)
            {
                timingLabels[0] += 1 << 8;
                if ((timingLabels[0] & 0xFFFF) <= (1 << 8))
                {
                    timingLabels[0] -= 1 << 8;
                    timingLabels[0] |= 0xffff;
                }
            }
            else
            {
                timingLabels[0] += 2 << 10;
                if ((timingLabels[0] & 0xFFFF) <= (2 << 10))
                {
                    timingLabels[0] -= 2 << 10;
                    timingLabels[0] |= 0xffff;
                }
            }
        }
        else
        {
            timingLabels[0] = 0;
        }

        if ((cells[0][4] & 0xFFFF) != 0)
        {
            cells[0][4] += 4 << 10;
            if ((cells[0][4] & 0xFFFF) <= (4 << 10))
            {
                cells[0][4] = 0;
            }
        }
        else
        {
            cells[0][4] = 0;
        }
        if ((cells[1][4] & 0xFFFF) != 0)
        {
            cells[1][4] += 4 << 10;
            if ((cells[1][4] & 0xFFFF) <= (4 << 10))
            {
                cells[1][4] = 0;
            }
        }
        else
        {
            cells[1][4] = 0;
        }

        aiDisabled = (((cells[0][0]
                & 0xFFFF)
                | (cells[1][0]
                        & 0xFFFF)
                | (cells[0][4]
                        & 0xFFFF)
                | (cells[1][4]
                        & 0xFFFF)
                | (cells[0][5]
                        & 0xFFFF)
                | (cells[1][5]
                        & 0xFFFF)) != 0);

        if (gameMode == 0)
        {
            if ((cells[0][0] & 0xFFFF) != 0)
            {
                cells[0][0] &= ~0xFFFF;
                if ((!hasBonus || !gameActive) && bonusActive)
                {
                    successCount++;
                    if (successCount >= 10)
                    {
                        successCount = 10;
                        gameOver = true;

                        if (GameEngine.lessonIndex < 3)
                        {
                            // lessonIndex 0..2 sets flags 16..18. Any other value sets flag 11.
                            GameEngine.flags[15 + GameEngine.lessonIndex + 1] = 1;
                        }
                        else
                        {
                            GameEngine.flags[11] = 1;
                        }
                    }
                }
                if (triesLeft >= 0)
                {
                    // A triesLeft of 0 ends on any such point before 10. A positive triesLeft ends
                    // once 10 - successCount exceeds it.
                    if (((triesLeft == 0) && successCount < 10) || ((10 - successCount) > triesLeft))
                    {
                        setCount = setsPlayed;
                        gameOver = true;
                    }
                }
            }
            else if ((cells[1][0] & 0xFFFF) != 0)
            {
                cells[1][0] &= ~0xFFFF;

                if (triesLeft >= 0)
                {
                    if (((triesLeft == 0) && successCount < 10) || ((10 - successCount) > triesLeft))
                    {
                        setCount = setsPlayed;
                        gameOver = true;
                    }
                }
            }

            if (cells[0][4] >= (66 << 16))
            {
                cells[0][4] = 0;
            }
            if (cells[1][4] >= (66 << 16))
            {
                cells[1][4] = 0;
            }
        }
        else
        {
            // Play continues only while the index setsPlayed is below setCount.
            if (setsPlayed < setCount)
            {
                if ((cells[0][0] & 0xFFFF) != 0)
                {
                    cells[0][0] += 2 << 10;
                }
                if ((cells[1][0] & 0xFFFF) != 0)
                {
                    cells[1][0] += 2 << 10;
                }
                if ((cells[0][5] & 0xFFFF) != 0)
                {
                    cells[0][5] += 2 << 10;
                }
                if ((cells[1][5] & 0xFFFF) != 0)
                {
                    cells[1][5] += 2 << 10;
                }

                if (tieBreak)
                {
                    if (cells[activeSlot][5] == (7 << 16))
                    {
                        gameWon = true;
                        if ((cells[(activeSlot + 1) & 1][5] >= (6 << 16)))
                        {
                            if (cells[(activeSlot + 1) & 1][1] == 0)
                            {
                                cells[activeSlot][1]++;
                                if (cells[activeSlot][1] <= 1)
                                {
                                    gameWon = false;
                                }
                            }
                            else
                            {
                                cells[1][1] = cells[0][1] = 0;
                                gameWon = false;
                            }

                            if (!gameWon)
                            {
                                cells[activeSlot][5] = 6 << 16;
                            }
                        }
                    }
                }
                else
                {
                    if ((cells[activeSlot][0] == (4 << 16)))
                    {
                        gameWon = true;
                        if ((cells[(activeSlot + 1) & 1][0] == (3 << 16)))
                        {
                            if (cells[(activeSlot + 1) & 1][1] == 0)
                            {
                                cells[activeSlot][1]++;
                                if (cells[activeSlot][1] <= 1)
                                {
                                    gameWon = false;
                                }
                            }
                            else
                            {
                                cells[1][1] = cells[0][1] = 0;
                                gameWon = false;
                            }

                            if (!gameWon)
                            {
                                cells[activeSlot][0] = 3 << 16;
                            }
                        }
                    }
                }

                if (gameWon)
                {
                    facing = 0;
                    idlePlayerSide = (idlePlayerSide + 1) & 1;
                    cells[activeSlot][2]++;

                    cells[0][6] = cells[0][2];
                    cells[1][6] = cells[1][2];
                    if (tieBreak)
                    {
                        tieBreak = false;
                        gameOver = true;
                    }
                    else
                    {
                        // Equal at gamesToWin switches to tieBreak, and the next game decides.
                        // Otherwise a win needs gamesToWin and a lead of 2: with 6, 6-4 ends and
                        // 6-5 does not.
                        if ((cells[activeSlot][2] == GameEngine.gamesToWin)
                                && (cells[(activeSlot + 1) & 1][2] == GameEngine.gamesToWin))
                        {
                            tieBreak = true;
                        }
                        else
                        {
                            if ((cells[activeSlot][2] >= GameEngine.gamesToWin)
                                    && (cells[activeSlot][2]
                                            - cells[(activeSlot + 1) & 1][2]
                                                    >= 2))
                            {
                                gameOver = true;
                            }
                        }
                    }

                    cells[1][5] = cells[0][5] = 0;

                    cells[1][1] = cells[0][1] = 0;

                    if (gameOver)
                    {
                        boolean matchOver = false;
                        gameWon = false;

                        if (cells[0][3] < 0)
                        {
                            cells[0][3] = 0;
                        }

                        if (cells[1][3] < 0)
                        {
                            cells[1][3] = 0;
                        }

                        cells[activeSlot][3]++;
                        if (setsWon[0] < 0)
                        {
                            setsWon[0] = 0;
                        }

                        if (setsWon[1] < 0)
                        {
                            setsWon[1] = 0;
                        }

                        setsWon[activeSlot]++;

                        for (int j = 0; j < 2; j++)
                        {
                            // setHistory needs at least setCount rows, one per setsPlayed value.
                            setHistory[setsPlayed][j][0] = cells[j][6];
                            setHistory[setsPlayed][j][1] = cells[j][2];
                        }

                        setsPlayed++;

                        if (setsPlayed >= setCount)
                        {
                            matchOver = true;
                            // Stepping back and setting setCount equal fails the check at the top.
                            // setsPlayed then stays on the last row written.
                            setsPlayed--;
                            setCount = setsPlayed;
                        }
                        else
                        {
                            // Ends early when the lead exceeds the sets left. With setCount 3 and a
                            // 2-0 lead, setsPlayed is 2 and 2 > 1.
                            if (Math.abs(setsWon[0] - setsWon[1]) > Math
                                    .abs(setCount - setsPlayed))
                            {
                                setsPlayed--;
                                setCount = setsPlayed;
                                matchOver = true;
                            }
                        }

                        if (!matchOver)
                        {
                            cells[1][0] = cells[0][0] = 0;
                            cells[1][6] = cells[0][6] = 0;
                            cells[1][2] = cells[0][2] = 0;
                            if (mode == 1)
                            {
                                cells[1][3] = cells[0][3] = 0;
                            }
                        }
                    }
                    else
                    {
                        if (gameWon)
                        {
                            gameWon = false;
                            cells[1][0] = cells[0][0] = 0;
                        }
                    }
                    activeSlot = idlePlayerSide;
                }
            }
        }

    }

    private final static void awardPoint() {
        // Outside rallyPhase 1..5 the call changes nothing.
        if (rallyPhase < 1 || rallyPhase > 5) {
            return;
        }
        if (serving && gameOver) {
            return;
        }
        if (ballOut && !rallyOver || serving || rallyOver && faultCount < 2) {
            if (adjustment >= 1) {
                if (rallyOver && faultCount > 0) {
                    cells[0][4] = cells[1][4] = 0;
                    cells[activeSlot][4] = ((62 + faultCount) << 16) + 0x1000;
                    soundPlayer.playSound(9);
                }
            } else if (adjustment == 0) {
                if (ballOut && (cells[0][4] | cells[1][4]) == 0) {
                    cells[activeSlot][4] = 4067328;
                }
            }
        } else if (rallyOver) {
            cells[0][4] = cells[1][4] = 0;
            cells[activeSlot][4] = ((62 + faultCount) << 16) + 0x1000;
            soundPlayer.playSound(9);
        }
        serving = true;
        if (ballOut && faultCount < 2) {
            return;
        }
        if (rallyOver && faultCount < 2) {
            return;
        }
        activeSlot = (activeSlot + 1) & 1;
        if (tieBreak) {
            if (cheatFlags[1] != 0) {
                activeSlot = 0;
            }
            cells[activeSlot][5] += 0x1 << 11;
            if (((cells[0][5] + cells[1][5]) >> 16 & 1) != 0) {
                idlePlayerSide = (idlePlayerSide + 1) & 1;
                facing = (facing + (0x1 << 1)) & (0x1 << 1);
            }
        } else {
            facing = (facing + (0x1 << 1)) & (0x1 << 1);
            if (cheatFlags[1] != 0) {
                activeSlot = 0;
            }
            cells[activeSlot][0] += 0x1 << 11;
        }

        if (!ballOut && !rallyOver && faultCount == 0 && gameMode != 0) {
            if (activeSlot == idlePlayerSide && matchFlag == 1) {
                cells[activeSlot][4] = 4329472;
            }
            if (!tieBreak) {
                // Counts are compared in >> 16 units, with 3 as the limit here and 6 in the tieBreak
                // branch.
                if ((cells[activeSlot][0] >> 16) + 1 <= 3) {
                    if (((cells[activeSlot][0] >> 16) + 1) == (cells[((activeSlot + 1) & 1)][0] >> 16)) {
                        if (((cells[activeSlot][0] >> 16) + 1) == 3) {
                            soundPlayer.playSound(4);
                            if (idlePlayerSide == 0) {
                                facing = 0;
                            } else {
                                facing = 2;
                            }
                        } else {
                            soundPlayer.playSound((cells[activeSlot][0] >> 16) + 1);
                            soundPlayer.playSound(6);
                        }
                    } else if (activeSlot == idlePlayerSide) {
                        soundPlayer.playSound((cells[activeSlot][0] >> 16) + 1);
                        soundPlayer.playSound((cells[((activeSlot + 1) & 1)][0] >> 16));
                    } else {
                        soundPlayer.playSound((cells[((activeSlot + 1) & 1)][0] >> 16));
                        soundPlayer.playSound((cells[activeSlot][0] >> 16) + 1);
                    }
                } else {
                    if ((cells[((activeSlot + 1) & 1)][0] >> 16) == 3) {
                        if (cells[activeSlot][1] != 0) {
                            soundPlayer.playSound(7);
                        } else if (cells[((activeSlot + 1) & 1)][1] != 0) {
                            soundPlayer.playSound(4);
                            if (idlePlayerSide == 0) {
                                facing = 0;
                            } else {
                                facing = 2;
                            }
                        } else {
                            soundPlayer.playSound(5);
                        }
                    } else {
                        soundPlayer.playSound(7);
                    }
                }
            } else if ((cells[activeSlot][5] >> 16) + 1 <= 6) {
                if (((cells[activeSlot][5] >> 16) + 1) == (cells[((activeSlot + 1) & 1)][5] >> 16)) {
                    if (((cells[activeSlot][5] >> 16) + 1) == 6) {
                        soundPlayer.playSound(4);
                        if (idlePlayerSide == 0) {
                            facing = 0;
                        } else {
                            facing = 2;
                        }
                    } else {
                        soundPlayer.playSound(6);
                    }
                }
            } else {
                if ((cells[((activeSlot + 1) & 1)][5] >> 16) == 6) {
                    if (cells[activeSlot][1] != 0) {
                        soundPlayer.playSound(7);
                    } else if (cells[((activeSlot + 1) & 1)][1] != 0) {
                        soundPlayer.playSound(4);
                        if (idlePlayerSide == 0) {
                            facing = 0;
                        } else {
                            facing = 2;
                        }
                    } else {
                        soundPlayer.playSound(5);
                    }
                } else {
                    soundPlayer.playSound(7);
                }
            }
        }
        faultCount = 0;
    }

    private final static void advanceScript(final int steps) {
        if (commands == null) {
            return;
        }
        commandIndex += steps;
        GameEngine.dirty = false;
        if (commands[commandIndex].length > 0) {
            // Bits 0x100 and 0x200 of column 3 reset gaugeSlideSpeed and barSlideSpeed to 0x800.
            if ((commands[commandIndex][3] & 0x100) != 0) {
                gaugeSlideSpeed = 0x1 << 11;
            }
            if ((commands[commandIndex][3] & 0x200) != 0) {
                barSlideSpeed = 0x1 << 11;
            }
            if (commands[commandIndex][1] != -1) {
                serveTimer = 0;
                messageOpen = false;
                if (steps != 0 && commands[commandIndex][1] == 5) {
                    hasBonus = false;
                    placePlayers(-1, idlePlayerSide);
                    performAction(0x1, 6, 0, 0);
                    if (mode == 2) {
                        GameEngine.setImage(GameEngine.buttons[0], 0, null);
                    }
                }
            }
            updateLayout();
            return;
        } else if (steps != 0) {
            commands = null;
            serveTimer = 0;
            messageOpen = false;
            if (successCount >= 10 || triesLeft == 0) {
                // A triesLeft of zero or below forces successCount to 10 and clears pointTimer.
                if (triesLeft <= 0) {
                    successCount = 10;
                    pointTimer = 0;
                } else {
                    pointTimer = 1;
                }
            }
            // setCount returns to setsPlayed once the list ends.
            setCount = setsPlayed;
        }
    }

    private static final void updatePhysics() {
        int bounced = 0;
        int rightSide = 0;
        int leftSide = 0;
        int farHalf = 0;
        int nearHalf = 0;
        int netContact = 0;
        int roll = random.nextInt();
        if (paused) {
            return;
        }
        updateTimers();
        for (int i = 0; i < ballTrail.length; i++) {
            if (ballState[2] > 0) {
                if (ballTrail[i][3] > 0) {
                    ballTrail[i][3]--;
                }
            } else {
                ballTrail[i][3] = 0;
            }
        }
        if (powerCharge > 1) {
            powerCharge += 32768;
            if (powerCharge >= 262144) {
                powerCharge = 262144;
            }
        }
        if (rallyPhase != 0 && rallyPhase != 6) {
            ballState[3]++;
        }
        Tennis.transformVec(ballState, ballMatrix, ballVelocity);
        // gravity grows with the time the ball has been in flight
        ballVelocity[1] += ballState[3] * 45864 * (movementSpeed * movementSpeed) / 1024;
        for (int i = 0; i < colliderFaces.length; i++) {
            int hitDistance;
            // On a collider hit the velocity is rebuilt from hitDistance along the direction left
            // in ballDirection. The stored speed ballState[2] loses 1/16, e.g. 65536 becomes 61440,
            // and flight time restarts at 0.
            if ((hitDistance = Tennis.collidePlane(ballPosition, ballVelocity, colliderPlanes[i], ballDirection, false)) != 0
                    && ballState[2] != 0) {
                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                impulse[0] = impulse[1] = 0;
                impulse[2] = hitDistance;
                Tennis.transformVec(impulse, ballMatrix, ballVelocity);
                if (ballState[2] > ballState[2] / 16) {
                    ballState[2] -= ballState[2] / 16;
                } else {
                    ballState[2] = 0;
                }
                ballState[1] = ballState[3] = 0;
                if (rallyPhase != 2) {
                    bounced = 1;
                    adjustment += 2;
                }
                zoneFlash[10] = 63;
                if (zoneMask == 0) {
                    zoneMask = 1024;
                }
            }
        }
        // net contact: bounce the ball back off the net plane
        if ((Math.abs(ballPosition[0]) <= 3696230 || Math.abs(ballPosition[0] + ballVelocity[0]) <= 3696230 && ballState[2] != 0)
                && ballPosition[1] + ballVelocity[1] >= -327680 && !ballOut) {
            Tennis.setZeroVec3(surfaceNormal);
            if (ballPosition[1] + ballVelocity[1] > -273066) {
                surfaceNormal[2] = 65536;
            } else {
                surfaceNormal[1] = 65536;
            }
            if (ballPosition[2] < 0 && ballPosition[2] + ballVelocity[2] >= 0) {
                ballOut = true;
            } else if (ballPosition[2] > 0 && ballPosition[2] + ballVelocity[2] <= 0) {
                surfaceNormal[2] *= -1;
                ballOut = true;
            }
            if (ballOut) {
                if (ballPosition[2] <= 0) {
                    ballPosition[2] = -65536;
                } else {
                    ballPosition[2] = 65536;
                }
                if (surfaceNormal[1] != 0) {
                    ballPosition[1] = -327680;
                }
                ballState[3] = ballState[3] * 12 / 128;
                if (ballState[2] > ballState[2] / 2) {
                    ballState[2] -= ballState[2] / 2;
                } else {
                    ballState[2] = 0;
                }
                ballState[1] = 0;
                impulse[2] = ballState[2];
                Tennis.scaleVec(ballVelocity, 65536, reflected);
                reflectDot = Tennis.dotVec(surfaceNormal, reflected) * 2;
                reflected[0] -= Tennis.fixedMul(reflectDot, surfaceNormal[0]);
                reflected[1] -= Tennis.fixedMul(reflectDot, surfaceNormal[1]);
                reflected[2] -= Tennis.fixedMul(reflectDot, surfaceNormal[2]);
                Tennis.computeDistance(Constants.emptyTriplet, reflected, ballDirection, false);
                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                Tennis.transformVec(impulse, ballMatrix, ballVelocity);
                if (rallyPhase != 2 && rallyPhase != 1) {
                    ballOut = false;
                    rallyOver = false;
                    faultCount = 0;
                } else {
                    if (!rallyOver) {
                        if (faultCount == 1) {
                            activeSlot = activeSlot + 1 & 1;
                        }
                        faultCount++;
                    }
                    rallyOver = true;
                }
                netContact = 1;
            }
        }
        if (ballState[2] > 0 && spin != 0) {
            Tennis.copyVec(ballTrail[trailIndex], ballPosition);
            ballTrail[trailIndex++][3] = 10;
        }
        // The index wraps after 20, so ballTrail needs at least 20 rows.
        if (trailIndex >= 20) {
            trailIndex -= 20;
        }
        if (netContact == 0) {
            Tennis.addVec(ballPosition, ballVelocity);
        }
        for (int i = 0; i < zoneFlash.length; i++) {
            if (zoneFlash[i] > 0) {
                zoneFlash[i] -= 8;
                if (zoneFlash[i] < 0) {
                    zoneFlash[i] = 0;
                }
            }
        }
        // ground bounce
        if (ballPosition[1] > 0 && rallyPhase >= 1 && netContact == 0 && ballState[2] != 0) {
            bounced = 1;
            adjustment++;
            int speed = Tennis.vecLength(ballPosition);
            surfaceNormal[0] = surfaceNormal[2] = 0;
            surfaceNormal[1] = -65536;
            ballPosition[1] = 0;
            if (adjustment == 1) {
                bouncePoint[3] = ballPosition[0];
            } else {
                bouncePoint[3] = bouncePoint[0];
            }
            Tennis.scaleVec(ballVelocity, 65536, reflected);
            reflectDot = Tennis.dotVec(surfaceNormal, reflected) * 2;
            reflected[0] -= Tennis.fixedMul(reflectDot, surfaceNormal[0]);
            reflected[1] -= Tennis.fixedMul(reflectDot, surfaceNormal[1]);
            reflected[2] -= Tennis.fixedMul(reflectDot, surfaceNormal[2]);
            Tennis.computeDistance(Constants.emptyTriplet, reflected, ballDirection, false);
            Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
            impulse[0] = impulse[1] = 0;
            impulse[2] = speed;
            Tennis.transformVec(impulse, ballMatrix, ballVelocity);
            if (rallyPhase != 1) {
                if (Math.abs(ballMatrix[3][0]) < 1540096 && Math.abs(ballMatrix[3][2]) < 2228224) {
                    if (ballMatrix[3][2] > 0) {
                        if (ballMatrix[3][0] <= -1155072) {
                            if (!zoneMode) {
                                zoneFlash[10] = 63;
                                if (zoneMask == 0) {
                                    zoneMask = 1024;
                                }
                                if (adjustment == 1) {
                                    activeSlot = activeSlot + 1 & 1;
                                    cells[activeSlot + 1 & 1][4] = 0;
                                    cells[activeSlot][4] = 4263936;
                                    soundPlayer.playSound(10);
                                }
                                adjustment++;
                            } else {
                                zoneFlash[1] = 127;
                                if (zoneMask == 0) {
                                    zoneMask = 2;
                                }
                                nearHalf = 1;
                            }
                        } else if (ballMatrix[3][0] >= 1155072) {
                            if (!zoneMode) {
                                zoneFlash[10] = 63;
                                if (zoneMask == 0) {
                                    zoneMask = 1024;
                                }
                                if (adjustment == 1) {
                                    activeSlot = activeSlot + 1 & 1;
                                    cells[activeSlot + 1 & 1][4] = 0;
                                    cells[activeSlot][4] = 4263936;
                                    soundPlayer.playSound(10);
                                }
                                adjustment++;
                            } else {
                                zoneFlash[0] = 127;
                                if (zoneMask == 0) {
                                    zoneMask = 1;
                                }
                                nearHalf = 1;
                            }
                        } else if (Math.abs(ballMatrix[3][2]) >= 1199809) {
                            zoneFlash[2] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 4;
                            }
                            nearHalf = 1;
                        } else if (ballMatrix[3][0] < 0) {
                            zoneFlash[4] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 16;
                            }
                            nearHalf = 1;
                            leftSide = 1;
                        } else if (ballMatrix[3][0] > 0) {
                            zoneFlash[3] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 8;
                            }
                            nearHalf = 1;
                            rightSide = 1;
                        } else {
                            zoneFlash[3] = zoneFlash[4] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 24;
                            }
                            nearHalf = 1;
                            leftSide = 1;
                            rightSide = 1;
                        }
                    } else if (ballMatrix[3][2] < 0) {
                        if (ballMatrix[3][0] <= -1155072) {
                            if (!zoneMode) {
                                zoneFlash[10] = 63;
                                if (zoneMask == 0) {
                                    zoneMask = 1024;
                                }
                                if (adjustment == 1) {
                                    activeSlot = activeSlot + 1 & 1;
                                    cells[activeSlot + 1 & 1][4] = 0;
                                    cells[activeSlot][4] = 4263936;
                                    soundPlayer.playSound(10);
                                }
                                adjustment++;
                            } else {
                                zoneFlash[6] = 127;
                                if (zoneMask == 0) {
                                    zoneMask = 64;
                                }
                                farHalf = 1;
                            }
                        } else if (ballMatrix[3][0] >= 1155072) {
                            if (!zoneMode) {
                                zoneFlash[10] = 63;
                                if (zoneMask == 0) {
                                    zoneMask = 1024;
                                }
                                if (adjustment == 1) {
                                    activeSlot = activeSlot + 1 & 1;
                                    cells[activeSlot + 1 & 1][4] = 0;
                                    cells[activeSlot][4] = 4263936;
                                    soundPlayer.playSound(10);
                                }
                                adjustment++;
                            } else {
                                zoneFlash[5] = 127;
                                if (zoneMask == 0) {
                                    zoneMask = 32;
                                }
                                farHalf = 1;
                            }
                        } else if (Math.abs(ballMatrix[3][2]) >= 1199809) {
                            zoneFlash[7] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 128;
                            }
                            farHalf = 1;
                        } else if (ballMatrix[3][0] < 0) {
                            zoneFlash[9] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 512;
                            }
                            farHalf = 1;
                            leftSide = 1;
                        } else if (ballMatrix[3][0] > 0) {
                            zoneFlash[8] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 256;
                            }
                            farHalf = 1;
                            rightSide = 1;
                        } else {
                            zoneFlash[8] = zoneFlash[9] = 127;
                            if (zoneMask == 0) {
                                zoneMask = 768;
                            }
                            farHalf = 1;
                            leftSide = 1;
                            rightSide = 1;
                        }
                    } else if (ballMatrix[3][0] <= -1155072) {
                        zoneFlash[1] = zoneFlash[6] = 127;
                        if (zoneMask == 0) {
                            zoneMask = 66;
                        }
                        farHalf = 1;
                        nearHalf = 1;
                    } else if (ballMatrix[3][0] >= 1155072) {
                        zoneFlash[0] = zoneFlash[5] = 127;
                        farHalf = 1;
                        nearHalf = 1;
                        if (zoneMask == 0) {
                            zoneMask = 33;
                        }
                    } else if (ballMatrix[3][0] < 0) {
                        zoneFlash[4] = zoneFlash[9] = 127;
                        if (zoneMask == 0) {
                            zoneMask = 528;
                        }
                        farHalf = 1;
                        nearHalf = 1;
                    } else if (ballMatrix[3][0] > 0) {
                        zoneFlash[3] = zoneFlash[8] = 127;
                        if (zoneMask == 0) {
                            zoneMask = 264;
                        }
                        farHalf = 1;
                        nearHalf = 1;
                    } else {
                        zoneFlash[3] = zoneFlash[8] = zoneFlash[4] = zoneFlash[9] = 127;
                        farHalf = 1;
                        nearHalf = 1;
                        if (zoneMask == 0) {
                            zoneMask = 792;
                        }
                    }
                } else {
                    zoneFlash[10] = 63;
                    if (zoneMask == 0) {
                        zoneMask = 1024;
                    }
                    if (adjustment == 1) {
                        cells[activeSlot][4] = 0;
                        cells[activeSlot + 1 & 1][4] = 4263936;
                        soundPlayer.playSound(10);
                    }
                    if (adjustment == 1) {
                        activeSlot = activeSlot + 1 & 1;
                    }
                    adjustment++;
                }
            } else {
                if (!rallyOver) {
                    faultCount++;
                    zoneFlash[10] = 63;
                    if (zoneMask == 0) {
                        zoneMask = 1024;
                    }
                    adjustment++;
                }
                rallyOver = true;
                if (rallyPhase == 1 && !swingStarted) {
                    faultCount = 0;
                }
            }
            if (ballState[2] > 0) {
                if (ballState[2] > ballState[2] / 4) {
                    ballState[2] -= ballState[2] / 4;
                } else {
                    ballState[2] = 0;
                }
                // powerCharge becomes 1 here, so while it stays nonzero the bounce sound does not
                // repeat. aiDisabled mutes the sound.
                if (powerCharge == 0 && ballState[2] > 65536) {
                    if (!aiDisabled) {
                        soundPlayer.playSound(8);
                    }
                    powerCharge = 1;
                }
            }
            ballState[1] = ballState[3] = 0;
        }
        ballMatrix[3][0] = ballPosition[0];
        ballMatrix[3][1] = ballPosition[1];
        ballMatrix[3][2] = ballPosition[2];
        // The point ends on any of four conditions: a second bounce (adjustment 2 or more), a
        // fault or out call (rallyOver), setsPlayed reaching setCount, or gameOver. The
        // ball itself is stopped only once its speed is 1.0 (65536) or less.
        if (bounced != 0 && adjustment >= 2 || rallyOver || setsPlayed >= setCount || gameOver) {
            switch (rallyPhase) {
                case 1:
                    if (ballState[2] <= 65536 && !aiDisabled) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                        if (!swingStarted) {
                            rallyOver = false;
                            faultCount = 0;
                        }
                        activeSlot = idlePlayerSide;
                        placePlayers(-1, idlePlayerSide);
                        performAction(idlePlayerSide, 6, 0, 0);
                    }
                    updatePlayers(3);
                    break;
                case 2:
                    if (ballState[2] <= 65536 && !aiDisabled) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                        activeSlot = idlePlayerSide;
                        if (gameOver) {
                            placePlayers(-1, 5);
                            gameOver = false;
                        } else {
                            placePlayers(-1, idlePlayerSide);
                        }
                        performAction(idlePlayerSide, 6, 0, 0);
                        break;
                    }
                    updatePlayers(2);
                    break;
                case 3:
                case 4:
                case 5:
                    if (ballState[2] <= 65536 && !aiDisabled) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                        if (rallyOver && faultCount == 2) {
                            activeSlot = -1;
                        } else {
                            activeSlot = idlePlayerSide;
                        }
                        if (gameOver) {
                            placePlayers(-1, 5);
                            gameOver = false;
                            actionPending = false;
                        } else {
                            placePlayers(-1, idlePlayerSide);
                        }
                        performAction(idlePlayerSide, 6, 0, 0);
                        break;
                    }
                    updatePlayers(2);
                    break;
                case 6:
                    if (ballState[2] <= 65536) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                    }
                    if (!gameOver) {
                        updatePlayers(4);
                    }
                    if ((playerMotion[0][2] | playerMotion[1][2]) == 0 && !aiDisabled) {
                        if (gameOver) {
                            placePlayers(-1, 5);
                            gameOver = false;
                            break;
                        }
                        switch (gameState) {
                            case 0:
                            case 1:
                                placePlayers(idlePlayerSide, -1);
                                performAction(idlePlayerSide, 0, 0, 0);
                                // With gameMode 0 and a nonzero lessonIndex the ball is held
                                // 334233 above the server, half the 668467 toss height.
                                if (gameMode == 0 && GameEngine.lessonIndex != 0) {
                                    ballPosition[0] = playerPosition[idlePlayerSide][0];
                                    ballPosition[1] = playerPosition[idlePlayerSide][1] - 334233;
                                    ballPosition[2] = playerPosition[idlePlayerSide][2];
                                }
                                break;
                            case 4:
                                if (serveTimer <= 0) {
                                    paused = true;
                                    if (gameMode != 0) {
                                        pointTimer = 1;
                                        if (setsWon[0] > setsWon[1]) {
                                            pointTimer = 0;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (serveTimer <= 0 && !aiDisabled) {
                                    // Reaching setCount leads to placePlayers(-1, 4). Otherwise
                                    // the next point starts on facing 0 with idlePlayerSide
                                    // serving.
                                    if (setsPlayed >= setCount) {
                                        placePlayers(-1, 4);
                                        break;
                                    }
                                    facing = 0;
                                    activeSlot = idlePlayerSide;
                                    placePlayers(-1, idlePlayerSide);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    if (ballState[2] <= 65536) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                    }
                    break;
            }
        } else if (adjustment < 2) {
            switch (rallyPhase) {
                case 0:
                    {
                        int moved = 0;
                        // A human serves only from slot 0 while hasBonus is clear. Held keys 1 and
                        // 2 move x by 1.0, and any of the three shot keys (0x1c covers 4, 8 and
                        // 0x10) starts the toss.
                        if (isActionAllowed(0) && activeSlot == 0 && !hasBonus) {
                            if ((inputBits & 1) != 0) {
                                playerPosition[activeSlot][0] += 65536;
                                moved = 1;
                            } else if ((inputBits & 2) != 0) {
                                playerPosition[activeSlot][0] -= 65536;
                                moved = 1;
                            }
                            if ((keysPressed & 0x1c) != 0) {
                                performAction(-1, 1, 0, 0);
                            }
                        } else if ((roll >> 12 & 1) == 0) {
                            if ((roll >> 10 & 1) == 0) {
                                if (gameMode == 0 && GameEngine.lessonIndex != 0) {
                                    if (facing == 0) {
                                        // These clamps keep aimOffset within 0..3 on facing 0
                                        // and 5..8 on facing 1.
                                        aimOffset++;
                                        if (aimOffset > 3) {
                                            aimOffset = 3;
                                        }
                                    } else {
                                        aimOffset--;
                                        if (aimOffset < 5) {
                                            aimOffset = 5;
                                        }
                                    }
                                } else {
                                    playerPosition[activeSlot][0] -= 16384;
                                }
                                moved = 1;
                            } else if ((roll >> 6 & 1) == 0) {
                                if (gameMode == 0 && GameEngine.lessonIndex != 0) {
                                    if (facing == 0) {
                                        aimOffset--;
                                        if (aimOffset < 0) {
                                            aimOffset = 0;
                                        }
                                    } else {
                                        aimOffset++;
                                        if (aimOffset > 8) {
                                            aimOffset = 8;
                                        }
                                    }
                                } else {
                                    playerPosition[activeSlot][0] += 16384;
                                }
                                moved = 1;
                            }
                        } else if (frameStart >= minSwingTime) {
                            if (gameMode == 0 && GameEngine.lessonIndex != 0) {
                                shotType = 1;
                                if (GameEngine.lessonIndex == 3) {
                                    // Lesson 3 adds either 0 or 1.0 to specialShotLabel, taken from
                                    // bit 10 of the roll.
                                    specialShotLabel = 9963520 + (roll << 6 & 0x10000);
                                }
                                if (!hasBonus && triesLeft > 0) {
                                    triesLeft--;
                                }
                                if (playerPosition[activeSlot][2] < 0) {
                                    ballPosition[0] = playerPosition[activeSlot][0] + 123207;
                                } else {
                                    ballPosition[0] = playerPosition[activeSlot][0] - 123207;
                                    if (playerPosition[activeSlot][0] > 0) {
                                        ballPosition[0] -= 123207;
                                    }
                                }
                                ballPosition[1] = playerPosition[activeSlot][1] - 668467;
                                ballPosition[2] = playerPosition[activeSlot][2];
                                ballDirection[0] = playerRotation[activeSlot][0] + Tennis.degreesToFixed(90);
                                ballDirection[1] = playerRotation[activeSlot][1];
                                ballDirection[2] = playerRotation[activeSlot][2];
                                ballState[0] = ballState[1] = ballState[3] = 0;
                                // Serve speed is 412776 scaled by movementSpeed / 32, which gives
                                // 309582 at movementSpeed 24.
                                ballState[2] = 412776 * movementSpeed / 32;
                                serveTarget = 0;
                                matchFlag = 0;
                                serving = false;
                                ballOut = false;
                                rallyOver = false;
                                Tennis.setViewFromVectors(ballMatrix, ballDirection, ballPosition);
                                if (facing == 0) {
                                    // The first argument is 47 to 54, from three random bits. The
                                    // second runs from 6 (aimOffset 0, or 5 on facing 1) to 30
                                    // (aimOffset 3, or 8 on facing 1), so both ends of the
                                    // court aim over the same range.
                                    performAction(-1, 2, 50 + ((random.nextInt() & 7) - 3), 50 + ((aimOffset - 5) * 8 - 4));
                                } else {
                                    performAction(-1, 2, 50 + ((random.nextInt() & 7) - 3), 50 + ((aimOffset - 10) * 8 - 4));
                                }
                                serveTarget = 0;
                                matchFlag = 0;
                                serving = false;
                                rallyOver = false;
                                ballOut = false;
                            } else {
                                performAction(-1, 1, 0, 0);
                            }
                        }
                        if (moved != 0) {
                            if (gameMode == 0 && GameEngine.lessonIndex != 0) {
                                ballPosition[0] = playerPosition[activeSlot][0];
                                ballPosition[1] = playerPosition[activeSlot][1] - 334233;
                                ballPosition[2] = playerPosition[activeSlot][2];
                            } else {
                                setAnimState(activeSlot, 2);
                                // A moving server is kept on their half of the baseline: x within
                                // -1155072..0 on facing 0 and 0..1155072 on facing 1.
                                if (facing == 0) {
                                    if (playerPosition[activeSlot][0] > 0) {
                                        playerPosition[activeSlot][0] = 0;
                                    }
                                    if (playerPosition[activeSlot][0] < -1155072) {
                                        playerPosition[activeSlot][0] = -1155072;
                                    }
                                } else {
                                    if (playerPosition[activeSlot][0] < 0) {
                                        playerPosition[activeSlot][0] = 0;
                                    }
                                    if (playerPosition[activeSlot][0] > 1155072) {
                                        playerPosition[activeSlot][0] = 1155072;
                                    }
                                }
                                Tennis.setViewFromVectors(playerMatrix[activeSlot], playerRotation[activeSlot], playerPosition[activeSlot]);
                            }
                        } else {
                            setAnimState(activeSlot, 0);
                        }
                        updatePlayers(3);
                        break;
                    }
                case 1:
                    {
                        int heightGap = Math.abs(Math.abs(ballPosition[1]) - 1336934);
                        animFrame = playerAnim[activeSlot][0];
                        animData = shotFrames[activeSlot][animFrame];
                        // Once the ball no longer rises, serveState and this slot's release and
                        // timer go back to 0.
                        if (serveState != 0 && ballVelocity[1] >= 0) {
                            swingRelease[activeSlot] = swingTimer[activeSlot] = 0;
                            serveState = 0;
                        }
                        if (playerAnim[activeSlot][1] <= animData[5] << 16) {
                            if (isActionAllowed(1) && activeSlot == 0 && !hasBonus) {
                                if (!swingLocked) {
                                    if ((keysPressed & 0x10) != 0) {
                                        swingLocked = true;
                                        shotType = 1;
                                    } else if ((keysPressed & 4) != 0) {
                                        swingLocked = true;
                                        shotType = 0;
                                    } else if ((keysPressed & 8) != 0) {
                                        swingLocked = true;
                                        shotType = 2;
                                    }
                                    if (swingLocked) {
                                        swingRelease[activeSlot] = swingTimer[activeSlot];
                                    }
                                }
                            } else if (ballVelocity[1] > 206388 * movementSpeed / 32) {
                                swingRelease[activeSlot] = swingTimer[activeSlot];
                            }
                        }
                        if (!setAnimState(activeSlot, 8) && swingRelease[activeSlot] != 0
                                && playerAnim[activeSlot][1] == animData[5] << 16) {
                            playerAnim[activeSlot][1]++;
                            swingLocked = false;
                            swingStarted = true;
                        }
                        int timingGap;
                        if (playerAnim[activeSlot][0] == 8 && playerAnim[activeSlot][1] > animData[5] << 16
                                && heightGap <= 222822 && ballVelocity[1] > 0
                                && (timingGap = Math.abs(playerAnim[activeSlot][1] - (animData[3] << 16))) <= animData[4] << 16) {
                            if (activeSlot == 0) {
                                swingLocked = false;
                            }
                            playerAngles[activeSlot][0] -= 87381;
                            performAction(-1, 2, -1, -1);
                            spin = shotType * 10 - 10;
                            shotType = 1;
                        }
                        updatePlayers(3);
                        break;
                    }
                case 2:
                    if (adjustment < 2 && !rallyOver) {
                        if (adjustment == 1 && adjustment != lastAdjustment) {
                            if (serveTarget >> 8 == 1) {
                                if ((serveTarget & 0xff) == 2) {
                                    if (farHalf == 0 || rightSide == 0 || nearHalf != 0 || leftSide != 0) {
                                        if (!rallyOver) {
                                            if (faultCount == 1) {
                                                activeSlot = activeSlot + 1 & 1;
                                            }
                                            faultCount++;
                                        }
                                        rallyOver = true;
                                    }
                                } else if ((serveTarget & 0xff) == 1 && (farHalf == 0 || leftSide == 0 || nearHalf != 0 || rightSide != 0)) {
                                    if (!rallyOver) {
                                        if (faultCount == 1) {
                                            activeSlot = activeSlot + 1 & 1;
                                        }
                                        faultCount++;
                                    }
                                    rallyOver = true;
                                }
                            } else if (serveTarget >> 8 == 2) {
                                if ((serveTarget & 0xff) == 1) {
                                    if (nearHalf == 0 || leftSide == 0 || farHalf != 0 || rightSide != 0) {
                                        if (!rallyOver) {
                                            if (faultCount == 1) {
                                                activeSlot = activeSlot + 1 & 1;
                                            }
                                            faultCount++;
                                        }
                                        rallyOver = true;
                                    }
                                } else if ((serveTarget & 0xff) == 2 && (nearHalf == 0 || rightSide == 0 || farHalf != 0 || leftSide != 0)) {
                                    if (!rallyOver) {
                                        if (faultCount == 1) {
                                            activeSlot = activeSlot + 1 & 1;
                                        }
                                        faultCount++;
                                    }
                                    rallyOver = true;
                                }
                            }
                            if (!rallyOver && !ballOut) {
                                updatePlayers(1);
                                break;
                            }
                            updatePlayers(2);
                            break;
                        }
                        updatePlayers(1);
                        break;
                    }
                    updatePlayers(2);
                    break;
                case 3:
                case 4:
                case 5:
                    if (adjustment < 2 && !rallyOver) {
                        if (adjustment == 1 && adjustment != lastAdjustment) {
                            if (serveTarget >> 8 == 1) {
                                if (farHalf == 0 || nearHalf != 0) {
                                    activeSlot = activeSlot + 1 & 1;
                                    adjustment++;
                                }
                            } else if (serveTarget >> 8 == 2 && (farHalf != 0 || nearHalf != 1)) {
                                activeSlot = activeSlot + 1 & 1;
                                adjustment++;
                            }
                            if (adjustment < 2) {
                                updatePlayers(1);
                                break;
                            }
                            updatePlayers(2);
                            break;
                        }
                        updatePlayers(1);
                        break;
                    }
                    updatePlayers(2);
                    break;
                case 6:
                    if (!gameOver) {
                        updatePlayers(4);
                    }
                    if ((playerMotion[0][2] | playerMotion[1][2]) == 0 && !aiDisabled) {
                        actionPending = false;
                        if (gameOver) {
                            adjustment += 2;
                            break;
                        }
                        switch (gameState) {
                            case 0:
                            case 1:
                                activeSlot = -1;
                                placePlayers(idlePlayerSide, -1);
                                performAction(idlePlayerSide, 0, 0, 0);
                                if (gameMode == 0 && GameEngine.lessonIndex != 0) {
                                    ballPosition[0] = playerPosition[idlePlayerSide][0];
                                    ballPosition[1] = playerPosition[idlePlayerSide][1] - 334233;
                                    ballPosition[2] = playerPosition[idlePlayerSide][2];
                                }
                                break;
                            case 5:
                                if (serveTimer <= 0 && !aiDisabled) {
                                    if (setsPlayed >= setCount) {
                                        placePlayers(-1, 4);
                                        break;
                                    }
                                    facing = 0;
                                    placePlayers(-1, idlePlayerSide);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            updatePlayers(2);
        }
        // A net contact outside the serve phases, with no fault, only clears the fault count and
        // the net flag. Every other ending awards the point, gated by serving.
        if ((bounced != 0 && adjustment >= 2 || rallyOver || netContact != 0 && ballOut) && !serving) {
            if (!rallyOver && rallyPhase != 2 && rallyPhase != 1 && adjustment != 0 && ballOut) {
                faultCount = 0;
                ballOut = false;
            } else {
                awardPoint();
            }
        }
        lastAdjustment = adjustment;
        if (gameMode == 0) {
            if (messageOpen) {
                if (GameEngine.scrollState >= 2) {
                    if (GameEngine.labels[GameEngine.buttons[0]] == null) {
                        GameEngine.buttons[0] = GameEngine.createButton(256, 17, 49, 3, 208, Tennis.strings[0].length() << 2, 17, 0, -1, Tennis.strings[0]);
                    }
                    if ((keysPressed & 0x40) != 0) {
                        advanceScript(1);
                        // Clearing bit 0x40 from inputBits and all of keysPressed keeps the
                        // selection from repeating or reaching other handlers this tick.
                        inputBits &= 0xffbf;
                        keysPressed = 0;
                    } else if ((keysPressed & 0x10) != 0) {
                        if (GameEngine.scrollY < GameEngine.limit && (commands[commandIndex][3] & 4) == 4) {
                            GameEngine.scrollState = 1;
                        }
                    } else if ((keysPressed & 8) != 0) {
                        if (GameEngine.scrollY < GameEngine.limit) {
                            GameEngine.scrollY += 15;
                        }
                    } else if ((keysPressed & 4) != 0 && GameEngine.scrollY > 0) {
                        GameEngine.scrollY -= 15;
                    }
                } else {
                    if (mode == 2) {
                        GameEngine.setImage(GameEngine.buttons[0], 0, null);
                    }
                    if (keysPressed != 0) {
                        GameEngine.scrollTo(true, GameEngine.limit);
                        GameEngine.target = GameEngine.scrollY + GameEngine.limit;
                    } else if (GameEngine.scrollState == 0) {
                        if (GameEngine.scrollY >= -GameEngine.margin) {
                            GameEngine.scrollY -= GameEngine.scrollStep();
                            if (GameEngine.scrollY <= -GameEngine.margin) {
                                GameEngine.scrollState = GameEngine.scrollState + 1 & 1;
                            }
                        } else {
                            GameEngine.scrollY += GameEngine.scrollStep();
                            if (GameEngine.scrollY >= -GameEngine.margin) {
                                GameEngine.scrollState = GameEngine.scrollState + 1 & 1;
                            }
                        }
                    } else if (GameEngine.scrollState == 1) {
                        if (GameEngine.scrollY < GameEngine.limit + GameEngine.margin - 14) {
                            if (GameEngine.scrollY < GameEngine.target) {
                                GameEngine.scrollY += GameEngine.scrollStep();
                                if (GameEngine.scrollY >= GameEngine.target) {
                                    if ((commands[commandIndex][3] & 8) == 8) {
                                        GameEngine.scrollState = GameEngine.scrollState + 1 & 1;
                                    } else {
                                        GameEngine.scrollState = 2;
                                    }
                                    GameEngine.target = GameEngine.scrollY + GameEngine.limit - 14;
                                }
                            } else {
                                GameEngine.scrollY += GameEngine.scrollStep();
                                if (GameEngine.scrollY >= GameEngine.limit + GameEngine.margin - 14) {
                                    if ((commands[commandIndex][3] & 8) == 8) {
                                        GameEngine.scrollState = GameEngine.scrollState + 1 & 1;
                                    } else {
                                        GameEngine.scrollState = 2;
                                    }
                                    GameEngine.target = GameEngine.scrollY + GameEngine.limit - 14;
                                }
                            }
                        } else {
                            GameEngine.scrollState = 2;
                            GameEngine.target = GameEngine.scrollY;
                        }
                    }
                }
            } else if (serveTimer != 0) {
                if (GameEngine.scrollState >= 2) {
                    if ((keysPressed & 0x10) != 0) {
                        serveTimer = 0;
                    } else if ((inputBits & 8) != 0) {
                        if (GameEngine.scrollY < GameEngine.limit) {
                            GameEngine.scrollY += 15;
                        }
                    } else if ((inputBits & 4) != 0 && GameEngine.scrollY > 0) {
                        GameEngine.scrollY -= 15;
                    }
                } else if (inputBits != 0) {
                    GameEngine.scrollTo(true, GameEngine.limit);
                } else {
                    GameEngine.resetScroll(0);
                }
            }
        } else if (serveTimer > 0 && !messageOpen) {
            serveTimer = (int) (serveTimer - 1L * Tennis.elapsed);
            if (serveTimer < 0) {
                serveTimer = 0;
            }
        }
        // Slide speed grows by half each tick while barSlide is above 16384, up to 4096, and
        // shrinks by a third below that, down to 1024. From 1024 it runs 1536, 2304, 3456, 4096.
        // Reaching 0 stops it.
        if (barSlideSpeed != 0) {
            barSlide -= barSlideSpeed;
            if (barSlide > 16384) {
                barSlideSpeed = barSlideSpeed * 3 / 2;
                if (barSlideSpeed > 4096) {
                    barSlideSpeed = 4096;
                }
            } else {
                barSlideSpeed = barSlideSpeed * 2 / 3;
                if (barSlideSpeed < 1024) {
                    barSlideSpeed = 1024;
                }
            }
            if (barSlide < 0) {
                barSlide = 0;
                barSlideSpeed = 0;
            }
        }
        if (gaugeSlideSpeed != 0) {
            gaugeSlide -= gaugeSlideSpeed;
            if (gaugeSlide > 16384) {
                gaugeSlideSpeed = gaugeSlideSpeed * 3 / 2;
                if (gaugeSlideSpeed > 4096) {
                    gaugeSlideSpeed = 4096;
                }
            } else {
                gaugeSlideSpeed = gaugeSlideSpeed * 2 / 3;
                if (gaugeSlideSpeed < 1024) {
                    gaugeSlideSpeed = 1024;
                }
            }
            if (gaugeSlide < 0) {
                gaugeSlide = 0;
                gaugeSlideSpeed = 0;
            }
        }
        swingTimer[0]++;
        swingTimer[1]++;
        if (spin > 0) {
            spin--;
        }
        if (spin < 0) {
            spin++;
        }
        swingPower[activeSlot] = 0;
        // power meter level for the current swing
        switch (serveState) {
            case 0:
                if (swingTimer[activeSlot] >= swingDuration[activeSlot] * 25 / 100) {
                    int progress;
                    if (swingRelease[activeSlot] != 0) {
                        progress = swingRelease[activeSlot] - swingDuration[activeSlot] * 25 / 100;
                    } else {
                        progress = swingTimer[activeSlot] - swingDuration[activeSlot] * 25 / 100;
                    }
                    int range;
                    if ((range = swingDuration[activeSlot] / 2) > 0) {
                        if (progress > range) {
                            progress = range;
                        }
                        swingPower[activeSlot] = Math.abs(Tennis.sinFixed(progress * 205887 / range) * 255 / 65536);
                    }
                }
                break;
            case 1:
                if (swingTimer[activeSlot] >= swingDuration[activeSlot] / 2) {
                    int progress = swingTimer[activeSlot] - swingDuration[activeSlot] / 2;
                    int range;
                    if ((range = swingDuration[activeSlot] * 60 / 100) > 0) {
                        if (progress > range) {
                            progress = range;
                        }
                        swingPower[activeSlot] = Math.abs(Tennis.sinFixed(progress * 205887 / range) * 255 / 65536);
                    }
                }
                break;
            case 2:
                {
                    int progress;
                    if (swingRelease[activeSlot] != 0) {
                        progress = swingRelease[activeSlot];
                    } else {
                        progress = swingTimer[activeSlot] - swingDuration[activeSlot] / 2;
                    }
                    int range;
                    if ((range = swingDuration[activeSlot] * 60 / 100) > 0) {
                        if (progress > range) {
                            progress = range;
                        }
                        swingPower[activeSlot] = Math.abs(Tennis.sinFixed(progress * 205887 / range) * 255 / 65536);
                    }
                    break;
                }
            default:
                break;
        }
        if (activeSlot == 0) {
            if (swingPower[activeSlot] == 0) {
                ballColor = 0;
            } else {
                ballColor = 255 - swingPower[activeSlot] << 16 | swingPower[activeSlot] << 8 | 0xff000000;
            }
        }
        if (activeSlot != 0) {
            ballColor = 0;
        }
    }

    private static final void drawLabel(int value, int yOffset) {
        if ((value & 0xffff) == 0) return;
        if ((value & 0xffff) == 0xffff) return;
        Graphics g = graphics;
        g.setColor(Tennis.blendColor(0xffffff, palette[colorIndex][1], value & 0xffff, 65536));
        g.setFont(GameEngine.fonts[2]);
        g.drawString(Tennis.strings[(value & 0xffffff) >> 16], centerX, 104 + yOffset, Graphics.TOP|Graphics.HCENTER);
    }

    private static final void paintHud(int scoreboardY) {
        int slideOffset = ballHeight * 2;

        // Start or stop the scoreboard slide depending on the match state
        if ((cells[0][0] & 0xffff | cells[1][0] & 0xffff | cells[0][5] & 0xffff | cells[1][5] & 0xffff) == 0 && serveTimer == 0 && !messageOpen) {
            if (scoreboardSlide >= 0x40000) {
                scoreboardSlide = 0;
            }
        } else if (scoreboardSlide == 0) {
            scoreboardSlide = 1;
        }

        if (scoreboardSlide != 0) {
            if (scoreboardSlide < 0x10000) {
                // Slide in
                scoreboardSlide = (int) (scoreboardSlide + 3840L * Tennis.elapsed);
                if (scoreboardSlide >= 0x10000) {
                    scoreboardSlide = 0x10000;
                    slideOffset = 0;
                } else {
                    slideOffset = Math.abs(Tennis.cosFixed(411774 + (scoreboardSlide >> 8 & 255) * 411774 / 1024) * (ballHeight * 2)) >> 16;
                }
            } else if (scoreboardSlide < 0x20000) {
                // Hold
                scoreboardSlide = (int) (scoreboardSlide + 4096L * Tennis.elapsed);
                if (serveTimer != 0 || messageOpen
                        || (cells[0][0] & 0xffff | cells[1][0] & 0xffff | cells[0][5] & 0xffff | cells[1][5] & 0xffff) != 0) {
                    scoreboardSlide = 0x10000;
                }

                if (scoreboardSlide >= 0x20000) {
                    scoreboardSlide = 0x20000;
                }

                slideOffset = 0;
            } else if (scoreboardSlide < 0x30000) {
                // Slide out
                scoreboardSlide = (int) (scoreboardSlide + 2560L * Tennis.elapsed);

                if (scoreboardSlide >= 0x30000) {
                    scoreboardSlide = 0x40000;
                    slideOffset = ballHeight * 2;
                } else {
                    slideOffset = ballHeight * 2 - (Math.abs(Tennis.cosFixed(411774 + (scoreboardSlide >> 8 & 255) * 411774 / 1024) * (ballHeight * 2)) >> 16);
                }
            }
        }

        if (gameMode != 0 && gameActive) {
            scoreboardY -= slideOffset;
        }

        switch (serveState) {
            case 0:
                meterFill[activeSlot] = 0;

                if (swingTimer[activeSlot] >= swingDuration[activeSlot] * 24 / 100) {
                    int meterValue = (swingRelease[activeSlot] != 0)
                            ? swingRelease[activeSlot] - swingDuration[activeSlot] * 24 / 100
                            : swingTimer[activeSlot] - swingDuration[activeSlot] * 24 / 100;

                    int meterMax = swingDuration[activeSlot] * 17 / 32;

                    if (meterMax > 0) {
                        meterValue = Math.min(meterValue, meterMax);

                        meterFill[activeSlot] = meterValue * 60 / meterMax;
                    }
                }
                break;

            case 1:
                meterFill[activeSlot] = 0;

                if (swingTimer[activeSlot] >= swingDuration[activeSlot] / 2) {
                    int meterValue = (swingRelease[activeSlot] != 0)
                            ? swingRelease[activeSlot] - swingDuration[activeSlot] / 2
                            : swingTimer[activeSlot] - swingDuration[activeSlot] / 2;

                    int meterMax = swingDuration[activeSlot] / 2;

                    if (meterMax > 0) {
                        meterValue = Math.min(meterValue, meterMax);

                        meterFill[activeSlot] = meterValue * 60 / meterMax;
                    }
                }
                break;

            case 2:
                meterFill[activeSlot] = 0;

                if (swingTimer[activeSlot] > 0) {
                    int meterValue = (swingRelease[activeSlot] != 0)
                            ? swingRelease[activeSlot]
                            : swingTimer[activeSlot] - swingDuration[activeSlot] / 2;

                    int meterMax = swingDuration[activeSlot] * 70 / 100;

                    if (meterMax > 0) {
                        meterValue = Math.min(meterValue, meterMax);

                        meterFill[activeSlot] = meterValue * 60 / meterMax;
                    }
                }
                break;

            default:
                break;
        }

        Graphics g = graphics;

        // Draw stamina bar
        if (gameMode != 0 && !demoMode || gameMode == 0 && GameEngine.lessonIndex == 3) {
            int color;
            if (playerEnergy[0][2] >= playerEnergy[0][1]) {
                // Pulse when full
                color = Tennis.blendColor(-20215, 255, 65536 + Tennis.sinFixed((int) ((Tennis.pauseTime & 7L) * 2L * 411774L) / 16), 131072);
            } else {
                color = -20215;
            }

            int filledWidth = 52 * (playerEnergy[0][2] >> 16) / (playerEnergy[0][1] >> 16);
            int screenY = 196 + (208 * barSlide >> 16);

            g.setColor(palette[colorIndex][0]);
            g.fillRect(62, screenY, 51, 5);

            g.setColor(color);
            g.fillRect(62, screenY + 1, filledWidth - 1, 4);

            g.setColor(0xffffff);
            g.drawRect(62, screenY, 51, 5);
        }

        if (curveMarker[0] != 0 && !demoMode) {
            g.setClip(4, 0, ImageLoader.images[8].getWidth() / 2, 208);
            if (curveMarker[0] >> 16 == 99) {
                g.drawImage(ImageLoader.images[8], 4 - ImageLoader.images[8].getWidth() / 2, 53, 0);
            } else if (curveMarker[0] >> 16 == 100) {
                g.drawImage(ImageLoader.images[8], 4, 53, 0);
            }
            g.setClip(0, 0, 176, 208);
        }

        if (gameMode == 0) {
            // Hit rating logic
            rating: {
                switch (GameEngine.lessonIndex) {
                    case 0:
                    case 1:
                    case 3:
                        break;

                    case 2:
                        if (serveState == 1 && swingRelease[activeSlot] != 0 && activeSlot == 0 && timingLabels[activeSlot] == 0 && meterFill[activeSlot] != 0) {
                            int meterValue = swingRelease[0];
                            int meterMax = swingDuration[0] * 60 / 100;

                            if (meterMax > 0) {
                                meterValue = Math.min(meterValue, meterMax);

                                int hitQuality = meterValue * 60 / meterMax;

                                if (hitQuality < 16) {
                                    timingLabels[activeSlot] = 0x950800;
                                } else if (hitQuality > 48) {
                                    timingLabels[activeSlot] = 0x970800;
                                } else if (hitQuality >= 29 && hitQuality <= 34) {
                                    timingLabels[activeSlot] = 0x960800;
                                } else {
                                    timingLabels[activeSlot] = 0x160800;
                                }

                                if (timingLabels[activeSlot] != 0) {
                                    timingLabels[activeSlot] |= serveState + 1 << 24;
                                }
                            }
                        }
                        break;

                    default:
                        break rating;
                }

                if (timingLabels[activeSlot] == 0 || (timingLabels[activeSlot] >> 24) == 2) {
                    if (serveState == 3) {
                        if (GameEngine.lessonIndex >= 2) {
                            if ((timingLabels[activeSlot] >> 24) == 2) {
                                timingLabels[activeSlot] = 0x970800;
                                timingLabels[activeSlot] |= (64 + serveState) << 24;
                            }
                        } else if (timingLabels[activeSlot] == 0) {
                            timingLabels[activeSlot] = 0x970800;
                            timingLabels[activeSlot] |= (64 + serveState) << 24;
                        }
                    } else if (serveState != 2 && serveState != 0) {
                        if ((rallyOver || ballOut) && timingLabels[activeSlot] == 0 && faultCount > 0) {
                            timingLabels[activeSlot] = 0x950800;
                        }
                    } else if (swingRelease[activeSlot] != 0 && activeSlot == 0) {
                        if (meterFill[activeSlot] != 0) {
                            if (meterFill[activeSlot] < 15) {
                                timingLabels[activeSlot] = 0x950800;
                            } else if (meterFill[activeSlot] > 45) {
                                timingLabels[activeSlot] = 0x970800;
                            } else if (meterFill[activeSlot] >= 27 && meterFill[activeSlot] <= 32) {
                                timingLabels[activeSlot] = 0x960800;
                            } else {
                                timingLabels[activeSlot] = 0x160800;
                            }
                        } else if (rallyOver || ballOut) {
                            timingLabels[activeSlot] = 0x950800;
                        }
                    }

                    if (timingLabels[activeSlot] != 0 && (timingLabels[activeSlot] >> 24) == 0) {
                        if (GameEngine.lessonIndex == 3) {
                            // The shot must match the indicated direction
                            currentShot = playerAnim[activeSlot][0];
                            if (currentShot >= 11 && currentShot <= 12) {
                                if ((specialShotLabel >> 16) != 153) {
                                    timingLabels[activeSlot] = 0x9a0800;
                                }
                            } else if (currentShot >= 13 && currentShot <= 14) {
                                if ((specialShotLabel >> 16) != 152) {
                                    timingLabels[activeSlot] = 0x9a0800;
                                }
                            } else {
                                timingLabels[activeSlot] = 0x9a0800;
                            }
                        }

                        timingLabels[activeSlot] |= serveState + 1 << 24;
                    }
                }
            }

            // Draw background
            g.setClip(0, 0, 176, ballHeight);
            drawBackground();
            g.setClip(0, 0, 176, 208);

            g.setColor(0xffffff);
            g.setFont(GameEngine.fonts[2]);
            g.drawString(Integer.toString(successCount), 156, 10, Graphics.TOP|Graphics.HCENTER);
            if (triesLeft >= 0) {
                g.drawString(Integer.toString(triesLeft), 20, 10, Graphics.TOP|Graphics.HCENTER);
            }

            if (!hasBonus && !messageOpen) {
                drawLabel(timingLabels[0], 8);

                // Direction indicator
                int imgW = ImageLoader.images[50].getWidth();
                g.setClip(88 - imgW / 4, 0, imgW / 2, 208);

                if ((specialShotLabel >> 16) == 153) {
                    g.drawImage(ImageLoader.images[50], 88 - imgW / 4, 53, 0);
                } else if ((specialShotLabel >> 16) == 152) {
                    g.drawImage(ImageLoader.images[50], 88 - imgW * 3 / 4, 53, 0);
                }
                g.setClip(0, 0, 176, 208);
                drawLabel(specialShotLabel, -29);
            }
        }

        if (gameMode != 0 && scoreboardY > -ballHeight && !demoMode) {
            // Draw scoreboard
            g.drawImage(ImageLoader.images[9], 88, scoreboardY, Graphics.TOP|Graphics.HCENTER);
            g.setFont(GameEngine.fonts[1]);

            for (int row = 0; row < 2; row++) {
                int yPos = scoreboardY + 0;
                if (row == 0) {
                    yPos += 13;
                }

                for (int i = 0; i < courtLayout.length; i++) {
                    switch (courtLayout[i][0]) {
                        case 0:
                            g.setColor(-16352);
                            for (int op = 0; op < 2; op++) {
                                if (setHistory[op][row][0] != -1) {
                                    g.drawString(Integer.toString(setHistory[op][row][0]),
                                            courtLayout[i][1] + op * 9,
                                            courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                                }
                            }
                            break;

                        case 1: // serving indicator
                            if (row == idlePlayerSide) {
                                g.setColor(-256);
                                g.fillArc(courtLayout[i][1] - 7, courtLayout[i][2] + yPos - 2, 5, 5, 0, 360);
                            }
                            break;

                        case 2: // player name
                            g.setColor(0);
                            g.drawString(playerNameLabels[row], courtLayout[i][1], courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                            break;

                        case 3:
                            g.setColor(0);
                            if (cells[row][3] != -1) {
                                g.drawString(Integer.toString(cells[row][3]), courtLayout[i][1], courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                            }
                            break;

                        case 4:
                            g.setColor(-16352);
                            g.drawString(Integer.toString(cells[row][2]), courtLayout[i][1], courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                            break;

                        case 5: // points
                            g.setColor(0);
                            if (cells[row][1] != 0) {
                                g.drawString(Tennis.strings[32], courtLayout[i][1], courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                            } else if (tieBreak) {
                                g.drawString(Integer.toString(cells[row][5] >> 16), courtLayout[i][1], courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                            } else {
                                // Normal point display (0, 15, 30, 40)
                                g.drawString(pointNames[cells[row][0] >> 16], courtLayout[i][1], courtLayout[i][2] + yPos, Graphics.TOP|Graphics.HCENTER);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Draw aim arrow for serve
        if (activeSlot == 0) {
            switch (serveState) {
                case 1: {
                    int meterValue = (swingRelease[activeSlot] != 0)
                            ? swingRelease[activeSlot]
                            : swingTimer[activeSlot];

                    int meterMax = swingDuration[activeSlot] * 60 / 100;

                    if (meterMax > 0) {
                        meterValue = Math.min(meterValue, meterMax);

                        if (isActionAllowed(0) && swingRelease[activeSlot] == 0) {
                            int triY = markerPos[0][1];
                            if (triY > 173) {
                                triY = 173;
                            }

                            int intensity = Math.abs(Tennis.sinFixed(meterValue * 205887 / meterMax) * 255 / 65536);

                            int triColor = (255 - intensity) << 16 | intensity << 8;

                            if (triColor > 0) {
                                g.setClip(0, 0, 176, 208);

                                triColor |= 0xff000000;

                                if (compareTargetPosition(0) <= 0) {
                                    int triX = markerPos[0][0] - 23;

                                    g.setColor(triColor);
                                    g.fillRect(triX, triY - 5, 11, 11);

                                    Tennis.fillTriangle(triX - 17, triY, triX, triY - 11, triX, triY + 11, triColor);
                                    return;
                                }

                                int triX = markerPos[0][0] + 23;

                                g.setColor(triColor);
                                g.fillRect(triX - 11, triY - 5, 11, 11);

                                Tennis.fillTriangle(triX, triY - 11, triX, triY + 11, triX + 17, triY, triColor);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    static final void drawBackground() {
        graphics.drawImage(ImageLoader.images[51], 0, 0, 0);
    }


	// draw scoreboard
	private static final void drawScoreboard() {
		centerX = 88;
		centerY = 104;

		// Point message
		if( gameState != 5 && ((cells[0][4]&0x0000FFFF) | (cells[1][4]&0x0000FFFF)) != 0 ) {
			graphics.setClip( centerX - 52, 34, 105, 34 );
			drawBackground();
			graphics.setClip( 0, 0, 176, 208 );

			// Points
			graphics.setColor( 0x00FFFFFF );
			graphics.setFont( GameEngine.fonts[2] );

			if( (cells[0][4]&0x0000FFFF) != 0 )
				graphics.drawString( Tennis.strings[cells[0][4] >> 16], centerX, 42, Graphics.TOP|Graphics.HCENTER );
			if( (cells[1][4]&0x0000FFFF) != 0 )
				graphics.drawString( Tennis.strings[cells[1][4] >> 16], centerX, 42, Graphics.TOP|Graphics.HCENTER );
		}

		if( gameMode == 0 ) {
			if( serveTimer < 0 )
				serveTimer = 60;
			if( messageOpen ) {
				if( (commands[commandIndex][3]&0x20) != 0 ) {
					// Place name
					graphics.setColor( 0x00FFFFFF );
					graphics.setFont( GameEngine.fonts[0] );
					GameEngine.drawText( Tennis.strings[commands[commandIndex][0]], centerX, ballHeight, true, false, false, true );
				} else {
					graphics.setColor( 0x00FFFFFF );
					graphics.setClip( 0, 20, 176, 166 );
					drawBackground();

					if( (commands[commandIndex][3]&0x20) == 0 && commands[commandIndex][4] != -1 ) {
						graphics.setFont( GameEngine.fonts[2] );
						graphics.drawString( Tennis.strings[commands[commandIndex][4]].toUpperCase(), centerX, 29, Graphics.TOP|Graphics.HCENTER );
					}

					// Place name
					graphics.setFont( GameEngine.fonts[1] );
					GameEngine.drawText( Tennis.strings[commands[commandIndex][0]], centerX, GameEngine.textTop+2 - GameEngine.scrollY, true, false, false, false );

					GameEngine.drawHints( true, false, false, false );
				}
			}
		} else {
			// Draw match score
			if( aiDisabled ) {
				graphics.setColor( 0x00FFFFFF );
				graphics.setFont( GameEngine.fonts[2] );
				int games0 = cells[0][6];
				int games1 = cells[1][6];
				// Protect from drawing (-1)
				if( games0 < 0 )
					games0 = 0;
				if( games1 < 0 )
					games1 = 0;

				if( tieBreak ) {
					if( ((cells[0][5]&0x0000FFFF) | (cells[1][5]&0x0000FFFF)) != 0 ) {
						int points0 = (cells[0][5]&0x0000FFFF) != 0 ? ((cells[0][5] >> 16) +1) : (cells[0][5] >> 16);
						int points1 = (cells[1][5]&0x0000FFFF) != 0 ? ((cells[1][5] >> 16) +1) : (cells[1][5] >> 16);

						if( points0 == 7 && (points1 < 5 || cells[0][1] >= 1) ) {
							// 1st player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[0], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(games0 + 1)+" - "+games1, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( points1 == 7 && (points0 < 5 || cells[1][1] >= 1) ) {
							// 2nd player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[1], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(games1 + 1)+" - "+games0, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( points0 == 7 && points1 == 6 && cells[1][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[0], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( points1 == 7 && points0 == 6 && cells[0][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[1], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( points0 >= 6 && points1 >= 6 ){
							// Deuce
							graphics.setClip( centerX - 79, centerY - 12, 158, 25 );
							drawBackground();
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[40], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
						} else {
							// Plain score
							graphics.setClip( centerX - 26, centerY - 12, 52, 25 );
							drawBackground();
							if( (idlePlayerSide ) == 0 )
								graphics.drawString( points0+"-"+points1, centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							else
								graphics.drawString( points1+"-"+points0, centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
						}
					}
				} else {
					if( ((cells[0][0]&0x0000FFFF) | (cells[1][0]&0x0000FFFF)) != 0 ) {
						int points0 = (cells[0][0]&0x0000FFFF) != 0 ? ((cells[0][0] >> 16) +1) : (cells[0][0] >> 16);
						int points1 = (cells[1][0]&0x0000FFFF) != 0 ? ((cells[1][0] >> 16) +1) : (cells[1][0] >> 16);
						
						if( points0 == 4 && (points1 < 3 || cells[0][1] >= 1) ) {
							// 1st player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[0], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(games0 + 1)+" - "+games1, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( points1 == 4 && (points0 < 3 || cells[1][1] >= 1) ) {
							// 2nd player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[1], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(games1 + 1)+" - "+games0, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( points0 == 4 && points1 == 3 && cells[1][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[0], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( points1 == 4 && points0 == 3 && cells[0][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[1], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( points0 >= 3 && points1 >= 3 ) {
							// Deuce
							graphics.setClip( centerX - 35, centerY - 12, 70, 25 );
							drawBackground();
							graphics.drawString( Tennis.strings[40], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
						} else {
							// Ordinal points
							graphics.setClip( centerX - 26, centerY - 12, 52, 25 );
							drawBackground();
							if( (idlePlayerSide ) == 0 )
								graphics.drawString( pointNames[points0]+"-"+pointNames[points1],
													 centerX,
													 centerY - 8,
													 Graphics.TOP|Graphics.HCENTER );
							else
								graphics.drawString( pointNames[points1]+"-"+pointNames[points0],
													 centerX,
													 centerY - 8,
													 Graphics.TOP|Graphics.HCENTER );
						}
					}
				}
			}

			// If it is time to display game statistics
			if( gameState == 5 || serveTimer > 0 ) {
				// Clamp negative values
				int sets0 = cells[0][3];
				int sets1 = cells[1][3];
				if( sets0 < 0 )
					sets0 = 0;
				if( sets1 < 0 )
					sets1 = 0;
				// Protection from error
				if( serveTimer < 0 )
					serveTimer = 60;
				centerX = 88;
				centerY = 104;

				// Display stats (table)
				graphics.setColor( 0x00FFFFFF );
				// When both counts are 0 or below and setsPlayed is 0, a name/string/name card is
				// shown instead of the table.
				if( cells[0][3] <= 0 && cells[1][3] <= 0 && setsPlayed == 0 ) {
					graphics.setClip( centerX - 71, centerY - 52, 140, 104 );
					drawBackground();
					graphics.setFont( GameEngine.fonts[2] );
					graphics.drawString( playerNameLabels[1], centerX, centerY - 34, Graphics.TOP|Graphics.HCENTER );
					graphics.drawString( Tennis.strings[33], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
					graphics.drawString( playerNameLabels[0], centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
				}
				// Normal state
				else {
					// Fill our state card
					graphics.setClip( centerX - 80, centerY - 42, 158, 83 );
					drawBackground();
					graphics.setFont( GameEngine.fonts[1] );
					graphics.drawString( Tennis.strings[35], centerX - 71, centerY - 28, Graphics.TOP|Graphics.LEFT );
					graphics.drawString( Tennis.strings[36], centerX, centerY - 28, Graphics.TOP|Graphics.HCENTER );
					graphics.drawString( Tennis.strings[34], centerX + 70, centerY - 28, Graphics.TOP|Graphics.RIGHT );
					String gamesRow0 = "";
					// The setHistory entries are joined as digits, and -1 entries are skipped. An
					// all -1 row prints an empty string.
					for( int set = 0; set < 3; set++ )
						if( setHistory[set][0][1] != -1 )
							gamesRow0 += "" + setHistory[set][0][1];
					graphics.drawString( gamesRow0, centerX - 71, centerY, Graphics.TOP|Graphics.LEFT );

					// Display player names
					graphics.drawString( playerNameLabels[0], centerX, centerY, Graphics.TOP|Graphics.HCENTER );
					// Display score
					graphics.drawString( "" + sets0 + " ", centerX + 70, centerY, Graphics.TOP|Graphics.RIGHT );

					String gamesRow1 = "";
					for( int set = 0; set < 3; set++ )
						if( setHistory[set][1][1] != -1 )
							gamesRow1 += "" + setHistory[set][1][1];
					graphics.drawString( gamesRow1, centerX - 71, centerY + 14, Graphics.TOP|Graphics.LEFT );

					// Display player names
					graphics.drawString( playerNameLabels[1], centerX, centerY + 14, Graphics.TOP|Graphics.HCENTER );
					// Display score
					graphics.drawString( "" + sets1 + " ", centerX + 70, centerY + 14, Graphics.TOP|Graphics.RIGHT );
				}
			}
		}

		// Clip region
		graphics.setClip( 0, 0, 176, 208 );

		// The "R xN" label shows only on odd delayTicks values, which makes it flash.
		if( frameTicksReset > 1 ) {
			if( (delayTicks & 0x1) == 1 ) {
				// Display text info
				graphics.setColor( 0xFFFFFF00 );
				graphics.setFont( GameEngine.fonts[2] );
				graphics.drawString( "R", 154, ballHeight * 3 / 2, Graphics.TOP|Graphics.HCENTER );
				graphics.drawString( "x" + frameTicksReset,
									 154,
									 ballHeight * 3 / 2 + 17,
									 Graphics.TOP|Graphics.HCENTER );
			}
		}
	}

	private static final void drawScene( int i, int yOffset, boolean withHud ) {
		centerX = 88;
		// centerY = 104 + yOffset, so yOffset shifts the whole scene and every projected point
		// vertically.
		centerY = centerX + 16 + yOffset;

		// Background images
		if( mode == 2 ) {
			graphics.drawImage( ImageLoader.images[10 + colorIndex], 0, 208 + yOffset, Graphics.BOTTOM|Graphics.LEFT );
			graphics.drawImage( ImageLoader.images[13], 0, yOffset, Graphics.LEFT|Graphics.TOP );
		}

		// Court
		Tennis.multiplyMatrix( courtMatrix, projectionMatrix, pieceMatrices[0] );
		if( gameMode == 0 ) {
			drawMesh( pieceMatrices[0], courtVertices, zoneShapes, 1 << 16, null, false, 0 );
		}
		drawMesh( pieceMatrices[0], courtVertices, courtLineShapes, 1 << 16, null, false, 0 );

		if( withHud )
			paintHud( yOffset );

		Tennis.multiplyMatrix( courtMatrix, projectionMatrix, pieceMatrices[2] );
		Tennis.setViewFromVectors( rotation, cameraAngles, ballMatrix[3] );
		Tennis.multiplyMatrix( rotation, projectionMatrix, pieceMatrices[1] );
		for( int side = 0; side < 2; side++ ) {
			Tennis.setViewFromVectors( rotation, cameraAngles, playerMatrix[side][3] );
			Tennis.multiplyMatrix( rotation, projectionMatrix, pieceMatrices[3 + side] );
		}

		if( rallyPhase >= 2 && rallyPhase <= 5 ) {
			Tennis.setViewAndOffset( rotation, Tennis.degreesToFixed( 90 ), 0, 0, bouncePoint[0], bouncePoint[1], bouncePoint[2] );
			Tennis.multiplyMatrix( rotation, projectionMatrix, scratchMatrix );
			if( !demoMode )
				drawMesh( scratchMatrix, ballCorners, bounceMarkShape, (1 << 16) * 3, null, false, palette[colorIndex][4] );
		}

		// Sort pieces by depth (painter's algorithm)
		for( int nodeI = 0; nodeI < 5; nodeI++ ) {
			// Fill indexes
			drawOrder[nodeI] = nodeI;
		}

		for( int bubbleI = 1; bubbleI < 5; bubbleI++ ) {
			int nodeZ = pieceMatrices[drawOrder[bubbleI]][3][2];
			for( int bubbleJ = 1; bubbleJ < 5; bubbleJ++ ) {
				// Compare and swap
				if( nodeZ < pieceMatrices[drawOrder[bubbleJ]][3][2] ) {
					int nodeX = drawOrder[bubbleI];
					drawOrder[bubbleI] = drawOrder[bubbleJ];
					drawOrder[bubbleJ] = nodeX;
					// Restart from first node
					nodeZ = pieceMatrices[drawOrder[bubbleI]][3][2];
					bubbleJ = 0;
				}
			}
		}

		// 3D displaying in the right order
		for( int pass = 0; pass < 2; pass++ ) {
			for( int slot = 1; slot < 5; slot++ ) {
				switch( drawOrder[slot] ) {
					case 1:
						if( pass == 0 ) {
							// Scale in 16.16 is 1.5 plus ballPosition[1]*5/32, so the shadow grows
							// with height. For example, ballPosition[1] = 65536 adds 10240, giving
							// about 1.66.
							drawMesh( pieceMatrices[drawOrder[slot]], ballCorners, ballShadowShape, 6 * (1 << 14) + ((ballPosition[1] * 5) >> 5), ballShadowShape, true, palette[colorIndex][3] );
						} else {
							// Draw ball trail
							for( int traceI = 0; traceI < ballTrail.length; traceI += 1 ) {
								if( ballTrail[traceI][3] > 0 ) {
									Tennis.setViewFromVectors( rotation, cameraAngles, ballTrail[traceI] );
									Tennis.multiplyMatrix( rotation, projectionMatrix, scratchMatrix );
									drawMesh( scratchMatrix, ballCorners, ballShape, (1 << 16) * ballTrail[traceI][3] / 10, null, true, 0 );
								}
							}

							drawMesh( pieceMatrices[drawOrder[slot]], ballCorners, ballShape, 1 << 16, null, true, ballColor );

							int depth = -Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][2], Tennis.toFixed( 2 ) );
							// Offset (x,y) from perspective projection
							ballScreenPos[0] = centerX + (Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][0], depth) >> 9);
							ballScreenPos[1] = centerY - (Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][1], depth) >> 9);
							if( (powerCharge <= 1) || (powerCharge >= (1 << 18)) ) {
								// Remember position
								trailScreenPos[0] = ballScreenPos[0];
								trailScreenPos[1] = ballScreenPos[1];
								if( powerCharge > 0 ) // If trail displaying
									powerCharge++; // Inc trail counter
							}
							// If trail displaying
							if( powerCharge > 0 ) {
								// Set clip
								graphics.setClip(
									trailScreenPos[0] - ImageLoader.images[14].getWidth() / 8,
									0,
									ImageLoader.images[14].getWidth() / 4,
									208
								);
								// Draw animation frame
								graphics.drawImage(
									ImageLoader.images[14],
									trailScreenPos[0] - (powerCharge >> 16 & 3) * (ImageLoader.images[14].getWidth() / 4),
									trailScreenPos[1],
									Graphics.VCENTER|Graphics.HCENTER
								);
								// Remove clip
								graphics.setClip( 0, 0, 176, 208 );
								// If ball trail ended
								if( powerCharge >= (1 << 18) ) {
									// Stop displaying it
									powerCharge = 0;
								}
							}
						}
						break;

					case 2:
						if( pass == 0 )
							break;
						graphics.drawImage( ImageLoader.images[15],
										centerX + 5,
										centerY - 5,
										Graphics.VCENTER|Graphics.HCENTER
									   );
						break;

					case 3: // Player 1
					case 4: // Player 2
						// A negative playerIndices entry for this side swaps the player mesh and
						// sprite for a single frame from image 16, and no shadow is drawn.
						if( playerIndices[drawOrder[slot] - 3] < 0 ) {
							if( GameEngine.lessonIndex != 0 ) {
								// Perspective divisor
								int depth = -Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][2], Tennis.toFixed( 2 ) );
								spriteImage = 16;
								animFrame = aimOffset;
								frameWidth = ImageLoader.images[spriteImage].getWidth() / 9;
								offsetX = animFrame * frameWidth;
								// Offset x
								markerPos[drawOrder[slot] - 3][0] = (centerX + (Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][0], depth ) >> 9)) - frameWidth / 2;
								// Offset y
								markerPos[drawOrder[slot] - 3][1] = (centerY - (Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][1], depth ) >> 9)) - ImageLoader.images[spriteImage].getHeight();
								// Set screen clip
								graphics.setClip( markerPos[drawOrder[slot] - 3][0], markerPos[drawOrder[slot] - 3][1], frameWidth, ImageLoader.images[spriteImage].getHeight() );
								// Draw sprite frame
								graphics.drawImage( ImageLoader.images[spriteImage],
												markerPos[drawOrder[slot] - 3][0] - offsetX,
												markerPos[drawOrder[slot] - 3][1],
												0
												);
								// Reset clip
								graphics.setClip( 0, 0, 176, 208 );
							}
						} else {
							if( pass == 0 ) {
								drawMesh( pieceMatrices[drawOrder[slot]], playerShadowCorners, playerShadowShape, 1 << 16, playerShadowShape, true, palette[colorIndex][3] );
							} else {
								// Get character state
								currentShot = playerAnim[drawOrder[slot] - 3][0];
								// Get current character's frame
								animFrame = playerAnim[drawOrder[slot] - 3][1] >> 16;
								// Get animation data
								currentShotData = shotFrames[drawOrder[slot] - 3][currentShot];
								// Get current frame image from current animation
								spriteImage = currentShotData[0];
								if( (spriteImage < 28) ) {
									if(  playerStats[drawOrder[slot] - 3][1] != 0 )
										spriteImage = 39 + (spriteImage - 17);
								}
								// Get num frames in animation
								frameCount = currentShotData.length - 6;
								// Wrap frame number
								while( animFrame >= frameCount )
									animFrame -= frameCount;
								// Get frame offset and width
								offsetX = currentShotData[animFrame + 6] & 0xFF;
								frameWidth = currentShotData[animFrame + 6] >> 8;
								// Perspective divisor
								int depth = -Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][2], Tennis.toFixed( 2 ) );
								// Offset x
								markerPos[drawOrder[slot] - 3][0] = (centerX + (Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][0], depth ) >> 9)) - frameWidth / 2;
								// Offset y
								markerPos[drawOrder[slot] - 3][1] = (centerY - (Tennis.fixedDiv( pieceMatrices[drawOrder[slot]][3][1], depth ) >> 9)) - ImageLoader.images[spriteImage].getHeight();
								// frameWidth / 2 rounds down, so odd widths move one pixel left to
								// stay centred.
								if( (frameWidth & 0x1) == 1 )
									markerPos[drawOrder[slot] - 3][0]--;
								if( markerPos[drawOrder[slot] - 3][0] < 176 ) {
									// Set screen clip
									graphics.setClip( markerPos[drawOrder[slot] - 3][0], markerPos[drawOrder[slot] - 3][1], frameWidth, ImageLoader.images[spriteImage].getHeight() );
									// Draw frame from player sprite
									graphics.drawImage( ImageLoader.images[spriteImage],
													markerPos[drawOrder[slot] - 3][0] - offsetX,
													markerPos[drawOrder[slot] - 3][1],
													0
													);
									// Reset clip
									graphics.setClip( 0, 0, 176, 208 );
								}
								// Move marker to the sprite's bottom centre
								markerPos[drawOrder[slot] - 3][0] = markerPos[drawOrder[slot] - 3][0] + frameWidth / 2;
								markerPos[drawOrder[slot] - 3][1] = markerPos[drawOrder[slot] - 3][1] + ImageLoader.images[spriteImage].getHeight();
							}
						}
						break;
				}
			}
		}

		// Pulsing message
		if( withHud && !gameActive ) {
			// Calculate text color
			int pulseColor = 0xFF000000 | Tennis.sinFixed( (int)((Tennis.pauseTime & 0xFL) * 411774L) / 16 ) * 128 + 8323072 & 0x00FF0000;
			// Set color
			graphics.setColor( pulseColor );
			graphics.setFont( GameEngine.fonts[2] );
			graphics.drawString( Tennis.strings[15], 4, 104, 0 );
		}

		// Side gauge
		if( !demoMode ) {
			int pointerY = 118;
			// gaugeSlide is a 16.16 fraction of the screen width added to x 166. For example,
			// gaugeSlide 0 puts the gauge centre at 166.
			int gaugeX = 166 + (gaugeSlide * 176 >> 16);
			graphics.setColor( 0xFFBF0000 );
			graphics.fillRect( gaugeX - 5, 118, 10, 60 );
			graphics.setColor( 0xFF00BF00 );
			graphics.fillRect( gaugeX - 5, 133, 10, 30 );
			graphics.setColor( 0 );
			graphics.drawRect( gaugeX - 5, 118, 10, 60 );
			graphics.fillRect( gaugeX - 6, 148, 13, 2 );

			// Pointer beside the gauge
			gaugeX -= 15;
			pointerY += 60;
			// The gauge spans y 118..178. A non-negative meterFill[0] of 0..60 keeps the pointer
			// beside it, while a negative value leaves it at the bottom.
			if( meterFill[0] >= 0 )
				pointerY = 178 - meterFill[0];
			Tennis.fillTriangle( gaugeX, pointerY - 5, gaugeX, pointerY + 5, gaugeX + 5, pointerY, -1 );
		}
	}

	
	/**
	 * Transforms each vertex with multiplier as a 16.16 scale, projects it into points, and then
	 * draws the face list. A non-null shadowFaces chains cameraTransform, shadowProjection and
	 * projectionMatrix into tempMatrix and draws shadowFaces as faces. That path overwrites the
	 * shared rotation and scratchMatrix, so callers must rebuild them afterwards.
	 */
	private static final void drawMesh( int[][] matrix, int[][] vertices,
									    int[][] faces, int multiplier,
									    int[][] shadowFaces, boolean flag, int color ) {
		int[][] drawnFaces = faces;
		int[][] drawnMatrix = matrix;

		if( shadowFaces != null ) {
			Tennis.multiplyMatrix( matrix, cameraTransform, rotation );
			Tennis.multiplyMatrix( rotation, shadowProjection, scratchMatrix );
			Tennis.multiplyMatrix( scratchMatrix, projectionMatrix, tempMatrix );

			drawnFaces = shadowFaces;
			drawnMatrix = tempMatrix;
		}

		for( int k = 0; k < vertices.length; k++ ) {
			Tennis.transformVecOffset( vertices[k], drawnMatrix, viewVertices[k], multiplier );
		}

		for( int l = 0; l < vertices.length; l++ ) {
			int depth = -Tennis.fixedDiv( viewVertices[l][2], Tennis.toFixed( 2 ) );
			points[l][0] = centerX + (Tennis.fixedDiv( viewVertices[l][0], depth ) >> 9);
			points[l][1] = centerY - (Tennis.fixedDiv( viewVertices[l][1], depth ) >> 9);
		}
		
		drawShapes( drawnFaces, color, 0, 0 );
	}

    /**
     * Does nothing unless serveTimer is nonzero or messageOpen is set, so GameEngine keeps its
     * earlier margins otherwise. When it runs, menuY = 166 - 52 = 114 and hintY = 176.
     */
    static final void updateLayout() {
        if (serveTimer != 0 || messageOpen) {
            GameEngine.topMargin = 52;
            GameEngine.baseline = 166;
            GameEngine.menuY = GameEngine.baseline - GameEngine.topMargin;
            GameEngine.hintY = GameEngine.baseline + 10;
            if (gameMode == 0) {
                if (messageOpen) {
                    // Only read when messageOpen is set in mode 0, so commands[commandIndex] must be
                    // valid then. The panel flag is false when bit value 2 of entry 3 is set, and
                    // true when it is clear.
                    if ((commands[commandIndex][3] & 2) == 2) {
                        GameEngine.layoutPanel(false, GameEngine.menuY);
                    } else {
                        GameEngine.layoutPanel(true, GameEngine.menuY);
                    }
                } else {
                    GameEngine.layoutPanel(false, GameEngine.menuY);
                }
            } else {
                GameEngine.layoutPanel(true, 0);
            }
        }
    }

    /**
     * Draws a list of shapes whose corners index into {@code points}, shifted by the given offset.
     * A color of 0 means each shape uses the color stored in its own entry.
     */
    static final void drawShapes(int[][] shapes, int color, int offsetX, int offsetY) {
        int currentColor = color;
        for (int index = 0; index < shapes.length; index++) {
            switch (shapes[index][0]) {
                case 0: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][3];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    break;
                }

                case 1: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][4];
                    }
                    Tennis.fillTriangle(x1, y1, x2, y2, x3, y3, currentColor);
                    break;
                }

                case 2: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    int x4 = points[shapes[index][4]][0] + offsetX;
                    int y4 = points[shapes[index][4]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    Tennis.fillQuad(x1, y1, x2, y2, x3, y3, x4, y4, currentColor);
                    break;
                }

                case 32:
                    // zoneFlash is indexed by shape position, so it must be at least as long as
                    // any table that holds a type 32 entry. A timer of 0 or less draws nothing.
                    if (zoneFlash[index] > 0) {
                        int effectColor = -14713057 + (zoneFlash[index] << 8);
                        Tennis.fillQuad(points[shapes[index][1]][0] + offsetX, points[shapes[index][1]][1] + offsetY + 2, points[shapes[index][2]][0] + offsetX, points[shapes[index][2]][1] + offsetY + 2, points[shapes[index][3]][0] + offsetX, (points[shapes[index][3]][1] + offsetY) - 1, points[shapes[index][4]][0] + offsetX, (points[shapes[index][4]][1] + offsetY) - 1, effectColor);
                    }
                    break;

                case 16: {
                    // Thick line: a second line is drawn one pixel beside the first
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][3];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    if (Math.abs(y1 - y2) > Math.abs(x1 - x2)) {
                        if (x1 < 88) {
                            graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
                        } else {
                            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                        }
                    } else if (y1 < 104) {
                        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                    } else {
                        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
                    }
                    break;
                }

                case 3: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    int x4 = points[shapes[index][4]][0] + offsetX;
                    int y4 = points[shapes[index][4]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x2, y2, x3, y3);
                    graphics.drawLine(x3, y3, x4, y4);
                    graphics.drawLine(x4, y4, x1, y1);
                    break;
                }

                case 4: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    graphics.setColor(currentColor);
                    int width = 0;
                    int height = 0;
                    if (x1 > x2) {
                        width = x1 - x2;
                        x1 = x2;
                    } else {
                        width = x2 - x1;
                    }
                    if (y1 > y2) {
                        height = y1 - y2;
                        y1 = y2;
                    } else {
                        height = y2 - y1;
                    }
                    graphics.fillArc(x1, y1, width, height, shapes[index][3], shapes[index][4]);
                    break;
                }

                case 5: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][3];
                    }
                    graphics.setColor(currentColor);
                    int width = 0;
                    int height = 0;
                    if (x1 > x2) {
                        width = x1 - x2;
                        x1 = x2;
                    } else {
                        width = x2 - x1;
                    }
                    if (y1 > y2) {
                        height = y1 - y2;
                        y1 = y2;
                    } else {
                        height = y2 - y1;
                    }
                    graphics.fillRect(x1, y1, width, height);
                    break;
                }

                case 6: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][5];
                    }
                    graphics.setColor(currentColor);
                    int width = 0;
                    int height = 0;
                    if (x1 > x2) {
                        width = x1 - x2;
                        x1 = x2;
                    } else {
                        width = x2 - x1;
                    }
                    if (y1 > y2) {
                        height = y1 - y2;
                        y1 = y2;
                    } else {
                        height = y2 - y1;
                    }
                    graphics.drawArc(x1, y1, width, height, shapes[index][3], shapes[index][4]);
                    break;
                }

                case 7: {
                    int x1 = points[shapes[index][1]][0] + offsetX;
                    int y1 = points[shapes[index][1]][1] + offsetY;
                    int x2 = points[shapes[index][2]][0] + offsetX;
                    int y2 = points[shapes[index][2]][1] + offsetY;
                    int x3 = points[shapes[index][3]][0] + offsetX;
                    int y3 = points[shapes[index][3]][1] + offsetY;
                    if (color == 0) {
                        currentColor = shapes[index][4];
                    }
                    graphics.setColor(currentColor);
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x2, y2, x3, y3);
                    graphics.drawLine(x3, y3, x1, y1);
                    break;
                }
            }
        }
    }
}
