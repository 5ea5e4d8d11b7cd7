import com.nokia.mid.ui.FullCanvas;

public final class GameScreen extends FullCanvas implements Runnable, Constants
{
	static long lastAutoKeyTime;
	static long autoKeyTime;
	static boolean gameOver2;
	static boolean paused2;
	static long lastUpdateTime;
	private static final byte[] keyBuffer = new byte[7];
	private static byte keyCount = 0;
	// key sequences typed in the frontend; a complete match toggles the entry of cheatFlags with the same index
	static final byte[][] cheatCodes = {{53, 48, 42, 51, 50, 35, 0}, {50, 56, 52, 54, 42, 35, 0}, {51, 55, 57, 49, 53, 35, 0},
			{57, 50, 55, 49, 56, 35, 0}, {57, 53, 49, 55, 51, 35, 0}, {0}};
	static byte[] cheatFlags = new byte[5];
	private static int[] axis = new int[3];
	private static int[] offset = new int[3];
	private static int[] scratchC = new int[3];
	private static int[] scratchD = new int[4];
	static long frameStart;
	static boolean playing = false;
	static boolean wasPlaying = false;
	static int inputBits = 0;
	static int lastInputBits = 0;
	static int buttonFlags = 0;
	static boolean paused = true;
	static int pointTimer = 0;
	private static int delayTicks;
	private static int delayReset;
	static GameEngine soundPlayer;
	static int mode = -1;
	static int level = 3;
	static int lastAction = 0;
	static final String[] playerNames = {"R. Ostrowski", "T. Lindqvist", "M. Okafor", "J. P. Delgado", "S. Varga",
			"G. Fletcher", "P. Harmon", "F. Brandt", "C. Moody"};
	private static int serveTimer;
	private static boolean gameOver;
	private static boolean hasTurn;
	private static boolean ready;
	static int stageValue;
	private static int aimOffset;
	private static int ballSpin;
	static int handicap;
	private static int serveState;
	private static int frameCounter;
	static final int[][] palette = {{-12290532, -8869844, -13285858, -14399988, -4860322},
			{-6670049, -5680338, -12505825, -9819889, -3044001}, {-6670049, -5680338, -12505825, -15262959, -12083629}};
	private static final int[][] shapeDefs = {{4, 0, 1, 0, 360, -788368}};
	private static final int[][] sideVectorsB;
	private static final int[][] courtVectors;
	private static final int[][] courtIndexPairs;
	private static int[][] hitBoxes;
	private static int ballTrailIndex;
	static boolean hasBonus;
	static boolean enabled;
	static int combo;
	static int rallyCount;
	static int activeSlot;
	static int adjustment;
	static int bounceCount;
	static int matchFlag;
	static int bounceCooldown;
	static int idlePlayerSide;
	static int facing;
	static int gameState;
	static int gameMode;
	static int lapCount;
	static int ballSpeed;
	static int pointResult;
	static int[] playerIndices;
	static int[][] courtTransform;
	static int[][] cameraMatrix;
	static int[][] cameraMatrix2;
	static int[][] projectionMatrix;
	static int[][] courtOffsets;
	static int[] modelMatrix;
	static int[] ballPos2;
	static int[] ballVelocity2;
	static int[][] ballSpinData;
	static int[][] aiTargetPos;
	static int[][] opponentHitbox;
	static int[][] offsets;
	static int[][] playerOffsets;
	static int[][][] charMap;
	static int[][] playerState;
	static int[][] playerStats;
	static int[][] playerFrame;
	static int baseSpeed;
	static int[][] cells;
	static int[][][] cellData;
	static int[] setScores;
	static String[] playerNameLabels;
	static int[] effectTimers;
	private static int[] shotPower;
	private static int[] chargePower;
	private static int[] bonusValues;
	static boolean fast;
	static int currentCourt;
	static int playerLevel;
	static int[][] commands;
	static int[][][][] animTables;
	static int ballHeight;
	static int courtWidth;
	static int cameraZoom;
	static int cameraZ;
	static int cameraY;
	static int cameraX;
	static int[] barLengths;
	static int[] badgeColors;
	static int[] facingDirection;

	/**
	 * Runs once per screen update. Work happens only when delayTicks has counted down to zero or
	 * below, and then the catch-up loop runs Tennis.elapsed steps. With delayReset at 1, every
	 * call does the work.
	 */
	private final void updateGame()
	{
		long frames = Tennis.elapsed;

		// a scheduled time has been reached: act as if the right soft key was pressed
		if (!gameOver2 && autoKeyTime > lastAutoKeyTime && System.currentTimeMillis() >= autoKeyTime)
		{
			lastAutoKeyTime = autoKeyTime;
			gameOver2 = true;
			if (GameEngine.dialogActive && GameEngine.dialogState != 2)
			{
				GameEngine.closeDialog(true, 0);
			}
			// Sets bit 0x20, which updateInput then reports as a new press and so toggles play.
			keyPressed(-7);
		}
		delayTicks--;
		if (mode == 2)
		{
			try
			{
				buttonFlags = 0;
				updateInput();
				if (delayTicks <= 0)
				{
					// The do-while always runs at least one step, even when elapsed is zero or
					// negative.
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
			// Stops before drawing once the program is shutting down.
			if (!Tennis.running)
			{
				return;
			}
			drawScene(0, 0, true);
			drawScoreboard();
			GameEngine.present();
			if (paused)
			{
				gameOver2 = false;
				GameEngine.onResume();
				paused2 = false;
			}
		}
		else if (mode == 1)
		{
			int result = 0;
			try
			{
				if (delayTicks <= 0)
				{
					// Stops early when step returns nonzero or the loader or engine is not ready
					// (frames forced to -1). A result of 1 ends the rally and -1 stops the
					// program.
					do
					{
						frameStart = System.currentTimeMillis();
						result = soundPlayer.step();
						GameEngine.tick();
						frames--;
						if (!ImageLoader.loaded || !GameEngine.playing || !GameEngine.visible)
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
			// A playing flag changed elsewhere is reconciled here by calling the matching start or
			// stop routine.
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
		// Reloads the countdown only after it expired, so a positive count keeps skipping updates.
		if (delayTicks <= 0)
		{
			delayTicks = delayReset;
		}
	}

	/**
	 * Same state reset as stopPlay, but it keeps the input bits and does not rebuild the menu.
	 */
	private static final void endRally()
	{
		finishRally();
		playing = false;
		wasPlaying = false;
		startRound(2, false);
	}

	private static final void updateInput()
	{
		// & binds tighter than ^, so this is inputBits & ~lastInputBits: only bits newly set since
		// the previous call. For example, last 0x10 and now 0x30 gives 0x20.
		buttonFlags = lastInputBits & inputBits ^ inputBits;
		lastInputBits = inputBits;
		if (paused2)
		{
			return;
		}
		// A fresh 0x20 press (right soft key) toggles between playing and stopped.
		if ((buttonFlags & 0x20) != 0 || wasPlaying != playing)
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
		buttonFlags = 0;
		lastInputBits = 0;
		inputBits = 0;
	}

	private static final void startPlay()
	{
		startRound(1, false);
		playing = true;
		wasPlaying = true;
		GameEngine.openMenu();
	}

	/**
	 * clearInput must follow startRound so a key still held is not read as a new press.
	 */
	static final void stopPlay()
	{
		playing = false;
		wasPlaying = false;
		startRound(2, false);
		clearInput();
		initMenu();
	}

	/**
	 * Maps soft and direction codes and keypad digits to actions 8, 1, 6, 2 and 5. Small devices
	 * use a different digit layout. 0 means no action.
	 */
	public final int getGameAction(int key)
	{
		if (key == -5)
		{
			return 8;
		}
		if (key == -1)
		{
			return 1;
		}
		if (key == -2)
		{
			return 6;
		}
		if (key == -3)
		{
			return 2;
		}
		if (key == -4)
		{
			return 5;
		}
		if (Tennis.isSmallDevice)
		{
			if (key == 35)
			{
				return 8;
			}
			if (key == 49)
			{
				return 1;
			}
			if (key == 51)
			{
				return 6;
			}
			if (key == 50)
			{
				return 2;
			}
			if (key == 42)
			{
				return 5;
			}
		}
		else
		{
			if (key == 53)
			{
				return 8;
			}
			if (key == 50)
			{
				return 1;
			}
			if (key == 56)
			{
				return 6;
			}
			if (key == 52)
			{
				return 2;
			}
			if (key == 54)
			{
				return 5;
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
			else if (paused2)
			{
				// While paused2, the first press only arms a 10 second window and is swallowed. A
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
			// The buffer holds at most six keys plus a 0 terminator, which the comparison below
			// also matches.
			if (keyCount < 6)
			{
				keyBuffer[keyCount++] = (byte) key;
				keyBuffer[keyCount] = 0;
			}
			if (keyCount == 6)
			{
				// The {0} entry ends the list. A mismatch pushes j past the end to leave the inner
				// loop. Only a match that reaches both terminators toggles a flag.
				for (int i = 0; cheatCodes[i][0] != 0 && found == false; i++)
				{
					for (int j = 0; j <= keyCount && found == false; j++)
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
				byte keyBufferRef[] = keyBuffer;
				// The buffer is emptied after every six keys, matched or not.
				keyBufferRef[0] = keyCount = 0;
			}
		}
		lastAction = getGameAction(key);
		if (lastAction != 0)
		{
			// Action bits: 8 -> 0x10, 1 -> 4, 6 -> 8, 2 -> 1, 5 -> 2. keyReleased clears the same
			// bits.
			if (lastAction == 8)
			{
				inputBits |= 0x10;
			}
			else if (lastAction == 1)
			{
				inputBits |= 4;
			}
			else if (lastAction == 6)
			{
				inputBits |= 8;
			}
			else if (lastAction == 2)
			{
				inputBits |= 1;
			}
			else if (lastAction == 5)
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
			// 65503 is 0xFFDF and clears bit 0x20. The other masks below clear one bit each in the
			// same way.
			inputBits &= 65503;
		}
		else if (key == -6)
		{
			inputBits &= 65471;
		}
		lastAction = getGameAction(key);
		if (lastAction == 1)
		{
			inputBits &= 65531;
			return;
		}
		if (lastAction == 6)
		{
			inputBits &= 65527;
			return;
		}
		if (lastAction == 2)
		{
			inputBits &= 65534;
			return;
		}
		if (lastAction == 5)
		{
			inputBits &= 65533;
			return;
		}
		if (lastAction == 8)
		{
			inputBits &= 65519;
		}
	}

	/**
	 * Order matters here. fast and commands are set before placePlayers because checkServe reads
	 * them. ballPos2 is taken from aiTargetPos, which placePlayers fills.
	 */
	static final void resetGame(boolean highToss)
	{
		gameState = 0;
		rallyCount = 0;
		adjustment = 0;
		bounceCount = 0;
		matchFlag = 0;
		bounceCooldown = 0;
		paused = false;
		pointTimer = -1;
		courtWidth = 0;
		hasTurn = false;
		gameOver = false;
		ready = false;
		serveTimer = 0;
		baseSpeed = 0;
		GameEngine.animFrame = 0;
		GameEngine.animTimer = 0;
		pointResult = 0;
		GameEngine.dialogState = 0;
		handicap = -1;
		Tennis.setViewFromVectors(cameraMatrix, Constants.emptyTriplet, Constants.emptyTriplet);
		currentCourt = 0;
		playerLevel = 0;
		commands = (int[][]) null;
		if (gameMode == 0)
		{
			playerLevel = GameEngine.lessonIndex;
		}
		fast = false;
		cameraZoom = 65536;
		cameraY = 65536;
		if (animTables[gameMode].length > 0)
		{
			if (animTables[gameMode][playerLevel].length > 0)
			{
				currentCourt = 0;
				cameraZ = cameraX = 0;
				commands = animTables[gameMode][playerLevel];
				// Bit 0x40 of the first command turns on the handicap countdown at 20.
				if ((commands[currentCourt][3] & 0x40) == 64)
				{
					handicap = 20;
				}
				advanceFrame(0);
			}
		}
		else
		{
			cameraZ = 2048;
			cameraX = 2048;
		}
		placePlayers(4, 5);
		if (gameMode == 0 && GameEngine.lessonIndex != 0)
		{
			performAction(1, 6, 0, 0);
			// Replaces the idlePlayerSide that placePlayers(4, 5) set.
			idlePlayerSide = 1;
		}
		else
		{
			performAction(0, 6, 0, 0);
			idlePlayerSide = 0;
		}
		if (aiTargetPos[activeSlot][2] < 0)
		{
			ballPos2[0] = aiTargetPos[activeSlot][0] + 123207;
		}
		else
		{
			ballPos2[0] = aiTargetPos[activeSlot][0] - 123207;
			if (aiTargetPos[activeSlot][0] > 0)
			{
				ballPos2[0] -= 123207;
			}
		}
		ballPos2[1] = aiTargetPos[activeSlot][1] - 668467;
		ballPos2[2] = aiTargetPos[activeSlot][2];
		Tennis.setViewFromVectors(cameraMatrix2, ballVelocity2, ballPos2);
		for (int i = 0; i < courtIndexPairs.length; i++)
		{
			Tennis.copyVec(scratchD, courtVectors[courtIndexPairs[i][1]]);
			Tennis.copyVec(offset, courtVectors[courtIndexPairs[i][2]]);
			Tennis.copyVec(scratchC, courtVectors[courtIndexPairs[i][3]]);
			Tennis.subVec(offset, scratchD);
			Tennis.subVec(scratchC, scratchD);
			// Each plane's normal is the cross product of two edges from its first point. Odd
			// entries swap the operands, which reverses the normal. The fourth value makes
			// dot(normal, p) + d zero for points on the plane.
			if ((i & 1) != 0)
			{
				Tennis.crossVec(axis, scratchC, offset);
			}
			else
			{
				Tennis.crossVec(axis, offset, scratchC);
			}
			Tennis.normalizeVec(axis);
			Tennis.copyVec(hitBoxes[i], axis);
			hitBoxes[i][3] = -Tennis.dotVec(axis, scratchD);
		}
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				cellData[j][i][0] = -1;
				cellData[j][i][1] = -1;
			}
			for (int j = 0; j < 7; j++)
			{
				cells[i][j] = 0;
			}
			setScores[i] = -1;
			cells[i][3] = -1;
			cells[i][6] = -1;
			playerFrame[i][0] = playerFrame[i][1] = playerStats[i][6] * playerStats[i][5];
			playerFrame[i][2] = 0;
			int j = 10;
			if (!paused2)
			{
				if (i == 0)
				{
					int k = 5;
					if (gameMode == 2)
					{
						k = 5 + (GameEngine.challengeTier * 5 + (GameEngine.challengeCode & 15));
					}
					// Divisor for playerFrame[i][3]. With difficulty 1, player 0 gets 5 and player
					// 1 gets 6. With difficulty 0 they get 3 and 8. While paused2 it stays 10.
					j = k - (1 - GameEngine.difficulty) * 2;
				}
				else
				{
					j = 10 - (1 + GameEngine.difficulty) * 2;
				}
			}
			playerFrame[i][3] = playerFrame[i][1] / j;
		}
		for (int i = 0; i < effectTimers.length; i++)
		{
			effectTimers[i] = 0;
		}
		for (int i = 0; i < ballSpinData.length; i++)
		{
			int[] spin = ballSpinData[i];
			ballTrailIndex = 0;
			spin[3] = 0;
		}
		delayReset = 1;
		delayTicks = delayReset;
		// Difficulty 0 gives 90, 1 gives 100, 2 gives 110.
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
		Tennis.invertTransform(courtVectors, scratchD, courtOffsets);
		int barLengths_1[] = barLengths;
		badgeColors[0] = barLengths_1[0] = 0;
		barLengths_1 = barLengths;
		badgeColors[1] = barLengths_1[1] = 0;
		barLengths_1 = facingDirection;
		int shotPowers[] = shotPower;
		int chargePowers[] = chargePower;
		bonusValues[0] = chargePowers[0] = shotPowers[0] = barLengths_1[0] = 0;
		barLengths_1 = facingDirection;
		shotPowers = shotPower;
		chargePowers = chargePower;
		bonusValues[1] = chargePowers[1] = shotPowers[1] = barLengths_1[1] = 0;
		serveState = -1;
		ballSpin = 0;
		ballHeight = ImageLoader.images[9].getHeight();
		aimOffset = 4;
		lastUpdateTime = System.currentTimeMillis();
		combo = 0;
	}

	private static final void initCourt(int serve)
	{
		scratchD[0] = 0;
		scratchD[1] = -4587520;
		scratchD[2] = 4456448;
		Tennis.computeDistance(Constants.emptyTriplet, scratchD, modelMatrix, false);
		Tennis.setViewFromVectors(courtTransform, modelMatrix, scratchD);
		Tennis.invertMatrix(projectionMatrix, courtTransform);
	}

	private static final void checkServe(int state)
	{
		// Fires once per reset: it sets fast. State 0 or 1 also matches a command whose step is 0.
		// With bit 0x80 and the lap condition met, it skips two command entries.
		if (commands != null && !fast && (commands[currentCourt][1] == state || (state == 0 || state == 1) && commands[currentCourt][1] == 0))
		{
			if ((commands[currentCourt][3] & 0x80) != 0 && (handicap == 0 && lapCount < 10 || 10 - lapCount >= handicap))
			{
				currentCourt += 2;
			}
			GameEngine.hintVisible = false;
			fast = true;
			serveTimer = -1;
			updateLayout();
		}
	}

	private static final void placePlayers(int animation, int animToPlay)
	{
		if (animation > 0)
		{
			idlePlayerSide = animation;
			if (animation > 1)
			{
				facing = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			int p2_d = 0;
			int k = 0;
			int j;
			// Percentage for scaled stats. For difficulty 1, player 0 gets 96 and player 1 gets
			// 87. Challenge mode adds tier*5 plus the low nibble of the code to player 1, which is
			// then clamped to 80..105.
			if (i == 0)
			{
				j = 95 + (2 - GameEngine.difficulty);
			}
			else
			{
				j = 95 - ((2 - GameEngine.difficulty) << 2);
				if (gameMode == 2)
				{
					j += GameEngine.challengeTier * 5 + (GameEngine.challengeCode & 15);
				}
				if (j < 80)
				{
					j = 80;
				}
				if (j > 105)
				{
					j = 105;
				}
			}
			playerNameLabels[i] = "";
			if (playerIndices[i] >= 9) // entered name
			{
				for (int j2 = 0; j2 < 10; j2++)
				{
					String s1 = new StringBuffer().append(playerNameLabels[i]).append((char) GameEngine.nameChars[j2]).toString();
					playerNameLabels[i] = s1;
				}
				for (int j2 = 0; j2 < 11; j2++)
				{
					// Where row 10 holds 0 the stat is copied as is. Otherwise it is base*j/100 +
					// base*(value>>16)/200, and index 4 always uses 95. For example, base 100, j
					// 96 and value>>16 of 20 give 96 + 10 = 106.
					if (playerProfiles[10][j2] == 0)
					{
						playerStats[i][j2] = GameEngine.customStats[j2];
					}
					else if (j2 != 4)
					{
						playerStats[i][j2] = (playerProfiles[10][j2] * j / 100) + (playerProfiles[10][j2] * (GameEngine.customStats[j2] >> 16) / 200);
					}
					else
					{
						playerStats[i][j2] = (playerProfiles[10][j2] * 95 / 100) + (playerProfiles[10][j2] * (GameEngine.customStats[j2] >> 16) / 200);
					}
				}
			}
			else if (playerIndices[i] >= 0) // a name from the list
			{
				p2_d = playerIndices[i];
				int l = 0;
				playerStats[i][0] = playerProfiles[p2_d][0];
				if (paused2)
				{
					// While paused2, stats come from profile 7, but the name still follows index 0
					// of the chosen profile.
					p2_d = 7;
				}
				for (int j2 = 1; j2 < 11; j2++)
				{
					if (gameMode == 2 && j2 >= 2 && j2 <= 5)
					{
						if (playerProfiles[10][j2] == 0)
						{
							playerStats[i][j2] = challengeStats[(GameEngine.challengeCode >> 4) + (5 * GameEngine.challengeTier)][j2 - 2];
						}
						else if (j2 != 4)
						{
							playerStats[i][j2] = (playerProfiles[10][j2] * j / 100)
									+ (playerProfiles[10][j2] * (challengeStats[(GameEngine.challengeCode >> 4) + (5 * GameEngine.challengeTier)][j2 - 2] >> 16) / 200);
						}
						else
						{
							playerStats[i][j2] = (playerProfiles[10][j2] * 95 / 100)
									+ (playerProfiles[10][j2] * (challengeStats[(GameEngine.challengeCode >> 4) + (5 * GameEngine.challengeTier)][j2 - 2] >> 16) / 200);
						}
					}
					else
					{
						if (playerProfiles[10][j2] == 0)
						{
							playerStats[i][j2] = playerProfiles[p2_d][j2];
						}
						else if (j2 != 4)
						{
							playerStats[i][j2] = (playerProfiles[10][j2] * j / 100) + (playerProfiles[10][j2] * (playerProfiles[p2_d][j2] >> 16) / 200);
						}
						else
						{
							playerStats[i][j2] = (playerProfiles[10][j2] * 95 / 100) + (playerProfiles[10][j2] * (playerProfiles[p2_d][j2] >> 16) / 200);
						}
					}
				}
				playerNameLabels[i] = playerNames[playerStats[i][0]];
			}
			else
			{
				for (int j2 = 0; j2 < 11; j2++)
				{
					if (playerProfiles[10][j2] == 0)
					{
						playerStats[i][j2] = playerProfiles[9][j2];
					}
					else
					{
						playerStats[i][j2] = (playerProfiles[10][j2] * 95 / 100) + (playerProfiles[10][j2] * (playerProfiles[9][j2] >> 16) / 200);
					}
				}
				playerNameLabels[i] = "Trainer";
			}
		}
		checkServe(animToPlay);
		gameState = animToPlay;
		if (animToPlay == 5)
		{
			serveTimer = -1;
			updateLayout();
		}
		else if (animToPlay == 0 || animToPlay == 1)
		{
			int j = 0;
			ballSpin = 0;
			badgeColors[1] = 0;
			badgeColors[0] = 0;
			barLengths[1] = 0;
			barLengths[0] = 0;
			facingDirection[1] = 0;
			facingDirection[0] = 0;
			if (ready)
			{
				int j1 = (cells[0][5] >> 16) + 1;
				int k2 = (cells[1][5] >> 16) + 1;

				// 65 marks player 0 (bit 64) and 129 marks player 1 (bit 128). The ready branch
				// compares cells[][5] against 7, the other branch compares cells[][0] against 4.
				if (j1 == 7 && (k2 < 5 || cells[0][1] >= 1))
				{
					j = 65;
				}
				else if (k2 == 7 && (j1 < 5 || cells[1][1] >= 1))
				{
					j = 129;
				}
				else if (j1 == 7 && k2 == 6 && cells[1][1] == 0)
				{
					j = 65;
				}
				else if (k2 == 7 && j1 == 6 && cells[0][1] == 0)
				{
					j = 129;
				}
			}
			else
			{
				int j1 = (cells[0][0] >> 16) + 1;
				int k2 = (cells[1][0] >> 16) + 1;
				if (j1 == 4 && (k2 < 3 || cells[0][1] >= 1))
				{
					j = 65;
				}
				else if (k2 == 4 && (j1 < 3 || cells[1][1] >= 1))
				{
					j = 129;
				}
				else if (j1 == 4 && k2 == 3 && cells[1][1] == 0)
				{
					j = 65;
				}
				else if (k2 == 4 && j1 == 3 && cells[0][1] == 0)
				{
					j = 129;
				}
			}
			if (j != 0)
			{
				pointResult = 1;
				int k2 = cells[0][2] + ((j & 64) == 64 ? 1 : 0);
				int l2 = cells[1][2] + ((j & 128) == 128 ? 1 : 0);
				if (k2 < 0)
				{
					k2 = 0;
				}
				if (l2 < 0)
				{
					l2 = 0;
				}
				k2 += (j & 64) == 64 ? 1 : 0;
				l2 += (j & 128) == 128 ? 1 : 0;
				// Escalates pointResult to 2 when the winner exceeds setLength with a lead of at
				// least 2.
				if ((k2 > GameEngine.setLength && k2 - l2 >= 2 && (j & 64) == 64) || (l2 > GameEngine.setLength && l2 - k2 >= 2 && (j & 128) == 128))
				{
					pointResult = 2;
					int k3 = setScores[0] + ((j & 64) == 64 ? 1 : 0);
					int l3 = setScores[1] + ((j & 128) == 128 ? 1 : 0);
					if (k3 < 0)
					{
						k3 = 0;
					}
					if (l3 < 0)
					{
						l3 = 0;
					}
					// pointResult becomes 3 when baseSpeed + 1 has reached level, or when the set
					// difference is larger than what remains.
					if (baseSpeed + 1 >= level || Math.abs(k3 - l3) > Math.abs(level - (baseSpeed + 1)))
					{
						pointResult = 3;
					}
				}
			}
			if (pointResult != 0)
			{
				cells[1][4] = 0;
				cells[0][4] = 0;
				// Only cells[activeSlot][4] carries the result, with integer part 66 + pointResult
				// and fraction 4096. pointResult itself is then cleared.
				cells[activeSlot][4] = 65536 * (67 + pointResult - 1) + 4096;
				pointResult = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			if (playerIndices[i] < 0)
			{
				// A negative index places the trainer. States 4 and above use row 4 with x
				// mirrored.
				if (animToPlay < 4)
				{
					aimOffset = 4;
					Tennis.setZeroVec3(aiTargetPos[i]);
					aiTargetPos[i][2] = courtPositions[idlePlayerSide][i + facing][1];
				}
				else
				{
					Tennis.copyVecFlat(aiTargetPos[i], courtPositions[4][i + facing]);
					aiTargetPos[i][0] = 0 - aiTargetPos[i][0];
				}
				Tennis.copyVec(offsets[i], sideVectorsB[i]);
			}
			else
			{
				if (animation >= 0)
				{
					Tennis.copyVecFlat(aiTargetPos[i], courtPositions[idlePlayerSide][i + facing]);
				}
				// Outside states 0..5 there is no courtPositions row, so the player stands at its
				// target.
				if (gameState < 0 || gameState > 5)
				{
					Tennis.copyVec(playerState[i], aiTargetPos[i]);
					Tennis.copyVec(offsets[i], sideVectorsB[i]);
				}
				else
				{
					Tennis.copyVecFlat(playerState[i], courtPositions[gameState][i + facing]);
					Tennis.computeDistance(playerState[i], aiTargetPos[i], offsets[i], true);
				}
			}
			Tennis.setZeroVec3(opponentHitbox[i]);
			Tennis.setViewFromVectors(charMap[i], offsets[i], aiTargetPos[i]);
			Tennis.transformVec(opponentHitbox[i], charMap[i], playerOffsets[i]);
		}
	}
}
