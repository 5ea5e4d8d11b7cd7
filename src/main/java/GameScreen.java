import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable, Constants {
	static int matchLength = 24;
	static long timerBase;
	static long deadline;
	static boolean timerDone;
	static boolean compactLabels;
	static long lastUpdateTime;
	private static final byte[] keyBuffer = new byte[7];
	private static byte keyIndex = 0;
	/**
	 * Each full row is as long as keyBuffer (7 entries), and the last row has a single entry. The
	 * first five rows line up with the five menuItems and the five cheatFlags slots.
	 */
	static final byte[][] cheatCodes = {
			{ 53, 48, 42, 51, 50, 35, 0 },
			{ 50, 56, 52, 54, 42, 35, 0 },
			{ 51, 55, 57, 49, 53, 35, 0 },
			{ 57, 50, 55, 49, 56, 35, 0 },
			{ 57, 53, 49, 55, 51, 35, 0 },
			{ 0 } };
	static final String[] menuItems = { "Display", "Always win", "Full Auto", "Unlock BlueBeck",
			"Unlock All" };
	/**
	 * One flag per menuItems entry; the lengths must stay equal.
	 */
	static byte[] cheatFlags = new byte[5];
	private static int rowCarry;
	private static int[] axis = new int[3];
	private static int[] offset = new int[3];
	private static int[] scratchC = new int[3];
	private static int[] scratchD = new int[4];
	private static int[] tempState = new int[4];
	static long frameStart;
	static Random random;
	static boolean playing = false;
	static boolean wasPlaying = false;
	static int inputBits = 0;
	static int lastInputBits = 0;
	static int buttonFlags = 0;
	static boolean paused = true;
	static int pointTimer = 0;
	static Graphics graphics;
	public static boolean initialized = false;
	public static boolean dirty = false;
	private static int blinkCounter;
	private static int frameTicksReset;
	static GameEngine soundPlayer;
	static int mode = -1;
	static int level = 3;
	static int lastAction = 0;
	private static int[][] ballStates = new int[96][3];
	static int[][] points = new int[96][2];
	/**
	 * Indexes 3, 4 and 5 all read "40", so a point count above 3 still shows 40.
	 */
	static final String[] pointNames = { "0", "15", "30", "40", "40", "40" };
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
	private static int serveTimer;
	private static boolean gameOver;
	private static boolean ballHit;
	private static boolean ready;
	private static boolean bonusActive;
	static int power;
	static int lift;
	private static int aimOffset;
	private static int ballSpin;
	static int handicap;
	private static long minSwingTime;
	private static int serveState;
	private static int shadowColor;
	private static int currentShot;
	private static int animFrame;
	private static int offsetX;
	private static int labels;
	private static int frameCount;
	private static int netFrames;
	private static int[] currentShotData;
	static int[][][] animData = {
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
	static final int[][] pieceTable = {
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
	static final int[][] scaleTable = {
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
	private static final int[][] shadowTable = {
			{
					-40960,
					81920,
					0 },
			{
					40960,
					0,
					0 } };
	private static final int[][] defaultCourt = {
			{
					4,
					0,
					1,
					0,
					360,
					-788368 } };
	private static final int[][] racketShadowTable = {
			{
					4,
					0,
					1,
					0,
					360,
					-16777216 } };
	private static final int[][] ballTable = {
			{
					4,
					0,
					1,
					0,
					360,
					-8421569 } };
	private static final int[][] netPoints = {
			{
					-196608,
					196608,
					0 },
			{
					196608,
					-65536,
					0 } };
	private static final int[][] playerTableB = {
			{
					4,
					0,
					1,
					0,
					360,
					-16769024 } };
	private static final int[][] sideVectorsB = {
			{
					0,
					205887,
					0 },
			{
					0,
					0,
					0 } };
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
	private static final int[][] courtIndexPairs = {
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
	 * Needs one row per courtIndexPairs entry. It must stay declared below that table, because
	 * static fields initialise in source order.
	 */
	private static int[][] hitBoxes = new int[courtIndexPairs.length][4];
	private static final int[][] courtTableA = {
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
	private static final int[][] courtTableB = {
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
	private static final int[][] courtTableC = {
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
	private static int ballTrailIndex;
	private static int powerCharge = 0;
	static boolean autoPlay = false;
	static boolean gameActive;
	static boolean hasBonus;
	static boolean hasTurn;
	static boolean rallyPending;
	static boolean hasHitBall;
	static int combo;
	static int difficulty;
	static int activeSlot;
	static int effectMask;
	static int adjustment;
	static int bounceCount;
	static int matchFlag;
	static int shotFlags;
	static int bounceCooldown;
	static int shotType;
	static int lastSwing;
	static boolean serving;
	static boolean blocked;
	static boolean ballOut;
	static int idlePlayerSide;
	static int facing;
	static int gameState;
	static int gameMode;
	static int colorIndex;
	static int lapCount;
	static int ballSpeed;
	static int rallyCount;
	static int[] touchPos = new int[2];
	static int[][] courtTransform = new int[4][4];
	static int[][] rotation = new int[4][4];
	static int[][] transformedBall = new int[4][4];
	static int[][] cameraMatrix = new int[4][4];
	static int[][] cameraMatrix2 = new int[4][4];
	static int[][] projectionMatrix = new int[4][4];
	static int[][][] pieceMatrices = new int[5][4][4];
	static int[] drawOrder = new int[5];
	static int[][] tempMatrix = new int[4][4];
	static int[][] courtOffsets = new int[4][4];
	static int[] ballPosPrev = new int[3];
	static int[] ballPos2 = new int[3];
	static int[] ballVelocity2 = new int[3];
	static int[][] ballSpinData = new int[20][4];
	static int[] ballPos = new int[4];
	static int[] ballAcc = new int[3];
	static int[] angVel = new int[3];
	static int[] cornerDir = new int[4];
	static int[][] playerPos = new int[2][3];
	static int[][] markerPos = new int[2][3];
	static int[] ballScreenPos = new int[3];
	static int[][] animState = new int[2][2];
	static int[][] opponentHitbox = new int[2][3];
	static int[][] offsets = new int[2][3];
	static int[][] playerOffsets = new int[2][3];
	static int[][][] charMap = new int[2][4][4];
	static int[][] playerLocal = new int[2][3];
	static int[] shotOffset = new int[2];
	static int[][] playerStats = new int[2][11];
	static int[][] cameraOffset = new int[2][4];
	static int idleFrames;
	static int[][] cells = new int[2][7];
	static int[][][] cellData = new int[3][2][2];
	static int[] hitCount = new int[2];
	static boolean aiDisabled;
	static String[] playerNameLabels = new String[2];
	static int[] effectTimers = new int[11];
	private static int[] serveTimers = new int[2];
	private static int[] hitTimers = new int[2];
	private static int[] swingTimers = new int[2];
	private static int[] bonusValues = new int[2];
	private static int[] courtX = new int[2];
	static boolean fast;
	static int currentCourt;
	static int playerLevel;
	static int[][] commands;
	/**
	 * Only the first entry holds data. Entries 1 to 3 are empty, so anything read from them has
	 * length 0.
	 */
	static int[][][][] animTables = {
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
	static int courtWidth = 0;
	static int cameraZoom;
	static int cameraX;
	static int cameraY;
	static int cameraZ;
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
	static int[] barLengths = new int[2];
	static int[] badgeColors = new int[2];
	static int[] facingDirection = new int[2];
	static int centerX;
	static int centerY;

	final void initGame() {
		random = new Random();
		// A fixed seed makes the random sequence repeat on every launch until restartRally reseeds
		// from the clock.
		random.setSeed(19088760L);
		wasPlaying = false;
		playing = false;
		setMode(1, false);
		new GameData();
		soundPlayer = new GameEngine();
	}

	static final void setMode(int newMode, boolean delayed) {
		// A negative newMode keeps the current mode but still restarts the timer and resets the
		// tick counters.
		if (newMode >= 0) {
			mode = newMode;
		}
		if (delayed) {
			// mode has already been replaced by any non-negative newMode. The 30-second timer is
			// used only when the mode in effect is 1. Every other case starts a timer whose
			// deadline equals its start.
			if (newMode != 1 && mode != 1) {
				startTimer(0);
			} else {
				startTimer(30);
			}
		} else {
			startTimer(0);
		}
		Tennis.resumeTime = System.currentTimeMillis();
		Tennis.frameTicks = Tennis.elapsedTicks;
		Tennis.elapsedTicks = 0;
		Tennis.tickStep = 0L;
		frameTicksReset = 1;
		blinkCounter = 1;
	}

	// starts a countdown that ends the given number of seconds from now
	static final void startTimer(int seconds) {
		timerBase = System.currentTimeMillis();
		timerDone = false;
		// The multiply is done in int before widening to long, so seconds must stay below
		// 2,147,483 to avoid overflow.
		deadline = timerBase + seconds * 1000;
	}

	protected final void showNotify() {
		if (!initialized) {
			try {
				wasPlaying = false;
				playing = false;
				setMode(1, false);
				// soundPlayer is only created by initGame, so that must run before the first
				// showNotify. If loading fails, the method returns before active is set.
				// initialized stays false, the next showNotify tries again, and paint draws
				// nothing meanwhile.
				soundPlayer.load();
				initialized = true;
			} catch (Exception e1) {
				System.out.println("**ERROR** no image to animate : " + e1.toString());
				return;
			}
		}
		Tennis.resumeTime = System.currentTimeMillis();
		Tennis.frameStart = Tennis.resumeTime;
		Tennis.frameTicks = Tennis.elapsedTicks;
		Tennis.elapsedTicks = 0;
		Tennis.tickStep = 0L;
		// shift the running countdown by the time spent hidden
		deadline -= timerBase;
		timerBase = Tennis.resumeTime;
		deadline += timerBase;
		GameEngine.lastTime = Tennis.resumeTime;
		Tennis.suspended = false;
		Tennis.active = true;
	}

	protected final void hideNotify() {
		if (mode == 2) {
			// Only mode 2 pauses on hide. With compactLabels the flag is set directly. Otherwise
			// enterPause runs only when playing is false.
			if (compactLabels) {
				paused = true;
			} else if (!playing) {
				enterPause();
			}
		}
		// Sound is stopped before the canvas is marked suspended. run and paint both return early
		// while suspended is true.
		GameEngine.stop(true);
		Tennis.suspended = true;
		Tennis.wasHidden = true;
	}

	final void shutdown() {
		Tennis.active = false;
		dirty = false;
		// Sound is stopped before the player is released, and game data is closed last. active is
		// cleared first, so paint stops drawing during teardown.
		GameEngine.stop(true);
		GameEngine.release();
		GameData.close();
	}

	private static final void createSoftkeys() {
		GameEngine.clearButtons();
		GameEngine.buttons[0] = GameEngine.createButton(256, 17, 0, 3, 208, 0, 17, 0, -1, null);
		if (!compactLabels) {
			// The label width is four units per character of texts[17]; a 5-character label gives
			// 20. With compactLabels the right softkey has no text and zero width.
			GameEngine.buttons[1] = GameEngine.createButton(256, 17, 49, 167, 208, Tennis.texts[17].length() << 2, 17, 0, -1,
					Tennis.texts[17]);
			return;
		}
		GameEngine.buttons[1] = GameEngine.createButton(256, 17, 56, 167, 208, 0, 17, 0, -1, null);
	}

	private static final void restartRally() {
		// The seed mixes the clock with the frame counter, which run keeps non-zero.
		random.setSeed(System.currentTimeMillis() * Tennis.frameCounter);
		resetCourt();
		createSoftkeys();
		startPoint(false);
	}

	/**
	 * Runs one frame per call: render synchronously, then sleep or yield and record how many ticks
	 * this frame stands for in tickStep.
	 */
	public final void run() {
		if (Tennis.suspended) {
			return;
		}
		try {
			Tennis.frameStart = System.currentTimeMillis();
			// Set before repainting and cleared by paint only after render returns. If render
			// throws, the flag stays true. serviceRepaints makes paint run now, so the elapsed
			// time below includes rendering.
			dirty = true;
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - Tennis.frameStart;
			Tennis.frameCounter += 1L;
			// Skips zero on wrap-around. restartRally multiplies the time by this counter for its
			// seed, so a zero here would seed with 0 every time.
			if (Tennis.frameCounter == 0L) {
				Tennis.frameCounter += 1L;
			}
			// each frame is budgeted 66 ms; a late frame advances the game by more ticks
			Tennis.sleepTime = 66L - elapsed;
			// Sleeps only half of the spare budget, so a frame that took 30 ms sleeps 18 ms rather
			// than 36 ms. A frame with more than 2 ms to spare always advances exactly one tick.
			if (Tennis.sleepTime > 2L) {
				Tennis.tickStep = 1L;
				Thread.sleep(Tennis.sleepTime / 2L);
			} else {
				Thread.yield();
				// An overrun frame advances more than one tick. Elapsed 100 ms gives a sleepTime
				// of -34 and a tickStep of 0 + 1 = 1. Elapsed 200 ms gives -134, which is 2 + 1 =
				// 3 and is clamped to 2. A slow frame never advances more than two ticks.
				Tennis.tickStep = Math.abs(Tennis.sleepTime / 66L) + 1L;
				if (Tennis.tickStep > 2L) {
					Tennis.tickStep = 2L;
				}
				if (Tennis.tickStep < 0L) {
					Tennis.tickStep = 1L;
				}
			}
			Tennis.frameTicks++;
			Tennis.elapsedTicks = (int) (Tennis.elapsedTicks + Tennis.tickStep);
			// The tick accumulators wrap together every 15 ticks, so both stay in the range 0..14.
			if (Tennis.elapsedTicks >= 15) {
				Tennis.elapsedTicks = 0;
				Tennis.frameTicks = 0;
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
				// Draws only after initialisation and only when run has requested a frame.
				// graphics holds this frame's context for render.
				if (initialized && dirty) {
					graphics = screen;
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
}
