import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that draws one match frame on a fixed 176x208 screen. All state is static, so
 * one instance's drawing sees what the game logic last wrote.
 */
public final class GameScreen extends FullCanvas implements Runnable, Constants {

	// Переменные ========================================================

	static long frameTime;
	static boolean paused2;
	static long lastTime;

	// Графика и окружение
	static Graphics graphics;
	private static int blinkCounter;
	private static int frameTicksReset;
	static int mode = -1;
	/**
	 * Scratch buffer of transformed vertices, one row per vertex. No mesh passed to drawMesh may
	 * have more than 96 vertices.
	 */
	private static int[][] ballStates = new int[96][3];
	/**
	 * Projected screen x,y for each vertex, filled by drawMesh and read by drawShapes. Same
	 * 96-vertex limit.
	 */
	static int[][] points = new int[96][2];
	/**
	 * Indexes 4 and 5 also read "40", so a point count of 4 or 5 that reaches the ordinal branch
	 * still prints instead of throwing.
	 */
	static final String[] pointNames = { "0", "15", "30", "40", "40", "40" };

	// Состояние игры и игроков ==================================
	static boolean gameActive;
	static int difficulty;
	static int idlePlayerSide;
	static int gameState;

	// Режимы и настройки
	static int gameMode;
	static int colorIndex;
	static int[] ballVelocity;

	// Камера и вращение
	static int[][] courtTransform;
	static int[][] rotation;
	static int[][] transformedBall;
	static int[][] cameraMatrix;
	static int[][] cameraMatrix2;
	static int[][] projectionMatrix;
	static int[][][] pieceMatrices;
	static int[] drawOrder;
	static int[][] tempMatrix;

	// Общее
	static int[][] courtOffsets;
	static int[] modelMatrix;
	static int[] ballPos2;
	static int[][] ballSpinData;
	static int[] courtPosition;
	static int[][] markerPos;
	static int[] ballScreenPos;

	// Остальное
	static int[][] animState;
	static int[][][] charMap;
	static int[][] playerStats;
	static int baseSpeed;
	static int[][] cells;
	static int[][][] cellData;
	static boolean aiDisabled;
	static String[] playerNameLabels;
	private static int[] trailScreenPos;
	static boolean fast;
	static int currentCourt;
	static int[][] commands;
	static int ballHeight;
	static int cameraZoom;
	static int[] barLengths;
	static int centerX;
	static int centerY;

	//----------------------------------------------------------------------
	// Блок: Рендеринг геймплея (рисование кадра) =========================
	private static final int[][] shadowTable = { { -40960, 81920, 0 }, { 40960, 0, 0 } };
	private static final int[][] defaultCourt = { { 4, 0, 1, 0, 360, -788368 } };
	private static final int[][] racketShadowTable = { { 4, 0, 1, 0, 360, -16777216 } };
	private static final int[][] ballTable = { { 4, 0, 1, 0, 360, -8421569 } };
	//----------------------------------------------------------------------

	// Рендеринг предметов
	static final int[][] palette = {
		{-12290532, -8869844, -13285858, -14399988, -4860322},
		{-6670049, -5680338, -12505825, -9819889, -3044001},
		{-6670049, -5680338, -12505825, -15262959, -12083629},
	};

	private static final int[][] playerTableA, playerTableB;
	private static final int[][] courtTableA, courtTableB, courtTableC;

	//----------------------------------------------------------------------
	private static int powerCharge;

	private static int serveTimer;
	private static boolean ready;
	private static int aimOffset;
	private static int shadowColor;
	private static int currentShot;
	private static int animFrame;
	private static int offsetX;
	private static int labels;
	private static int frameCount;
	private static int netFrames;
	private static int[] currentShotData;


	// draw scoreboard
	private static final void drawScoreboard() {
		// Screen centre for the 176x208 canvas. drawScene moves centerY, so it is reset here
		// before any message is placed.
		centerX = 88;
		centerY = 104;

		// Point message
		if( gameState != 5 && ((cells[0][4]&0x0000FFFF) | (cells[1][4]&0x0000FFFF)) != 0 ) {
			int i = 0;
			graphics.setClip( centerX - 52, 34, 105, 34 );
			drawBackground();
			graphics.setClip( 0, 0, 176, 208 );

			// Points
			graphics.setColor( 0x00FFFFFF );
			graphics.setFont( Ui.fonts[2] );

			// Each cell word is packed: a nonzero low 16 bits means "show", and the high 16 bits
			// index Tennis.strings.
			if( (cells[0][4]&0x0000FFFF) != 0 )
				graphics.drawString( Tennis.strings[cells[0][4] >> 16], centerX, 42, Graphics.TOP|Graphics.HCENTER );
			if( (cells[1][4]&0x0000FFFF) != 0 )
				graphics.drawString( Tennis.strings[cells[1][4] >> 16], centerX, 42, Graphics.TOP|Graphics.HCENTER );
		}

		if( gameMode == 0 ) {
			// A negative timer is turned into a fresh 60-frame countdown.
			if( serveTimer < 0 )
				serveTimer = 60;
			if( fast ) {
				if( (commands[currentCourt][3]&0x20) != 0 ) {
					// Place name
					graphics.setColor( 0x00FFFFFF );
					graphics.setFont( Ui.fonts[0] );
					Ui.drawText( Tennis.strings[commands[currentCourt][0]], centerX, ballHeight, true, false, false, true );
				} else {
					graphics.setColor( 0x00FFFFFF );
					graphics.setClip( 0, 20, 176, 166 );
					drawBackground();

					if( (commands[currentCourt][3]&0x20) == 0 && commands[currentCourt][4] != -1 ) {
						graphics.setFont( Ui.fonts[2] );
						graphics.drawString( Tennis.strings[commands[currentCourt][4]].toUpperCase(), centerX, 29, Graphics.TOP|Graphics.HCENTER );
					}

					// Place name
					graphics.setFont( Ui.fonts[1] );
					Ui.drawText( Tennis.strings[commands[currentCourt][0]], centerX, Ui.textTop+2 - Ui.scrollY, true, false, false, false );

					Ui.drawHints( true, false, false, false );
				}
			}
		} else {
			// Draw match score
			if( aiDisabled ) {
				graphics.setColor( 0x00FFFFFF );
				graphics.setFont( Ui.fonts[2] );
				int i = cells[0][6];
				// Stored counts may be -1, so they are clamped to 0 before being printed.
				int j = cells[1][6];
				// Protect from drawing (-1)
				if( i < 0 )
					i = 0;
				if( j < 0 )
					j = 0;
				int k = 0;
				int l = 0;

				if( ready ) {
					if( ((cells[0][5]&0x0000FFFF) | (cells[1][5]&0x0000FFFF)) != 0 ) {
						// The displayed count is the high half, plus one while the low half is
						// set. For example 0x00050001 gives 6 and 0x00050000 gives 5.
						int i1 = (cells[0][5]&0x0000FFFF) != 0 ? ((cells[0][5] >> 16) +1) : (cells[0][5] >> 16);
						int j1 = (cells[1][5]&0x0000FFFF) != 0 ? ((cells[1][5] >> 16) +1) : (cells[1][5] >> 16);

						// In this branch a side wins on reaching 7 when the other has under 5, or
						// when cells[side][1] is at least 1. These checks run in order, so win is
						// tested before advantage and deuce.
						if( i1 == 7 && (j1 < 5 || cells[0][1] >= 1) ) {
							// 1st player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[0], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(i + 1)+" - "+j, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( j1 == 7 && (i1 < 5 || cells[1][1] >= 1) ) {
							// 2nd player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[1], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(j + 1)+" - "+i, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( i1 == 7 && j1 == 6 && cells[1][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[0], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( j1 == 7 && i1 == 6 && cells[0][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[1], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( i1 >= 6 && j1 >= 6 ){
							// Deuce
							graphics.setClip( centerX - 79, centerY - 12, 158, 25 );
							drawBackground();
							graphics.drawString( Tennis.strings[37]+" "+Tennis.strings[40], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
						} else {
							// Plain score
							graphics.setClip( centerX - 26, centerY - 12, 52, 25 );
							drawBackground();
							// idlePlayerSide picks which side's count is printed first.
							if( (idlePlayerSide ) == 0 )
								graphics.drawString( i1+"-"+j1, centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							else
								graphics.drawString( j1+"-"+i1, centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
						}
					}
				} else {
					if( ((cells[0][0]&0x0000FFFF) | (cells[1][0]&0x0000FFFF)) != 0 ) {
						// Same packing as above, but with thresholds 4 and 3 and names taken from
						// pointNames.
						int i1 = (cells[0][0]&0x0000FFFF) != 0 ? ((cells[0][0] >> 16) +1) : (cells[0][0] >> 16);
						int j1 = (cells[1][0]&0x0000FFFF) != 0 ? ((cells[1][0] >> 16) +1) : (cells[1][0] >> 16);
						
						if( i1 == 4 && (j1 < 3 || cells[0][1] >= 1) ) {
							// 1st player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[0], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(i + 1)+" - "+j, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( j1 == 4 && (i1 < 3 || cells[1][1] >= 1) ) {
							// 2nd player wins
							graphics.setClip( centerX - 79, centerY - 34, 158, 76 );
							drawBackground();
							graphics.drawString( playerNameLabels[1], centerX, centerY - 25, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[38], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( Tennis.strings[35]+": "+(j + 1)+" - "+i, centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
						} else if( i1 == 4 && j1 == 3 && cells[1][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[0], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( j1 == 4 && i1 == 3 && cells[0][1] == 0 ) {
							// Advantage
							graphics.setClip( centerX - 79, centerY - 25, 158, 59 );
							drawBackground();
							graphics.drawString( Tennis.strings[39], centerX, centerY - 17, Graphics.TOP|Graphics.HCENTER );
							graphics.drawString( playerNameLabels[1], centerX, centerY + 8, Graphics.TOP|Graphics.HCENTER );
						} else if( i1 >= 3 && j1 >= 3 ) {
							// Deuce
							graphics.setClip( centerX - 35, centerY - 12, 70, 25 );
							drawBackground();
							graphics.drawString( Tennis.strings[40], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
						} else {
							// Ordinal points
							graphics.setClip( centerX - 26, centerY - 12, 52, 25 );
							drawBackground();
							if( (idlePlayerSide ) == 0 )
								graphics.drawString( pointNames[i1]+"-"+pointNames[j1],
													 centerX,
													 centerY - 8,
													 Graphics.TOP|Graphics.HCENTER );
							else
								graphics.drawString( pointNames[j1]+"-"+pointNames[i1],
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
				int l1 = cells[0][3];
				int i2 = cells[1][3];
				if( l1 < 0 )
					l1 = 0;
				if( i2 < 0 )
					i2 = 0;
				// Protection from error
				if( serveTimer < 0 )
					serveTimer = 60;
				centerX = 88;
				centerY = 104;

				// Display stats (table)
				graphics.setColor( 0x00FFFFFF );
				// When both counts are 0 or below and baseSpeed is 0, a name/string/name card is
				// shown instead of the table.
				if( cells[0][3] <= 0 && cells[1][3] <= 0 && baseSpeed == 0 ) {
					graphics.setClip( centerX - 71, centerY - 52, 140, 104 );
					drawBackground();
					graphics.setFont( Ui.fonts[2] );
					graphics.drawString( playerNameLabels[1], centerX, centerY - 34, Graphics.TOP|Graphics.HCENTER );
					graphics.drawString( Tennis.strings[33], centerX, centerY - 8, Graphics.TOP|Graphics.HCENTER );
					graphics.drawString( playerNameLabels[0], centerX, centerY + 17, Graphics.TOP|Graphics.HCENTER );
				}
				// Normal state
				else {
					// Fill our state card
					graphics.setClip( centerX - 80, centerY - 42, 158, 83 );
					drawBackground();
					graphics.setFont( Ui.fonts[1] );
					graphics.drawString( Tennis.strings[35], centerX - 71, centerY - 28, Graphics.TOP|Graphics.LEFT );
					graphics.drawString( Tennis.strings[36], centerX, centerY - 28, Graphics.TOP|Graphics.HCENTER );
					graphics.drawString( Tennis.strings[34], centerX + 70, centerY - 28, Graphics.TOP|Graphics.RIGHT );
					String s3 = "";
					// The cellData entries are joined as digits, and -1 entries are skipped. An
					// all -1 row prints an empty string.
					for( int j2 = 0; j2 < 3; j2++ )
						if( cellData[j2][0][1] != -1 )
							s3 += "" + cellData[j2][0][1];
					graphics.drawString( s3, centerX - 71, centerY, Graphics.TOP|Graphics.LEFT );

					// Display player names
					graphics.drawString( playerNameLabels[0], centerX, centerY, Graphics.TOP|Graphics.HCENTER );
					// Display score
					graphics.drawString( "" + l1 + " ", centerX + 70, centerY, Graphics.TOP|Graphics.RIGHT );

					String s4 = "";
					for( int j2 = 0; j2 < 3; j2++ )
						if( cellData[j2][1][1] != -1 )
							s4 += "" + cellData[j2][1][1];
					graphics.drawString( s4, centerX - 71, centerY + 14, Graphics.TOP|Graphics.LEFT );

					// Display player names
					graphics.drawString( playerNameLabels[1], centerX, centerY + 14, Graphics.TOP|Graphics.HCENTER );
					// Display score
					graphics.drawString( "" + i2 + " ", centerX + 70, centerY + 14, Graphics.TOP|Graphics.RIGHT );
				}
			}
		}

		// Clip region
		graphics.setClip( 0, 0, 176, 208 );

		// The "R xN" label shows only on odd blinkCounter values, which makes it flash.
		if( frameTicksReset > 1 ) {
			if( (blinkCounter & 0x1) == 1 ) {
				// Display text info
				graphics.setColor( 0xFFFFFF00 );
				graphics.setFont( Ui.fonts[2] );
				graphics.drawString( "R", 154, ballHeight * 3 / 2, Graphics.TOP|Graphics.HCENTER );
				graphics.drawString( "x" + frameTicksReset,
									 154,
									 ballHeight * 3 / 2 + 17,
									 Graphics.TOP|Graphics.HCENTER );
			}
		}
	}

	private static final void drawScene( int i, int j, boolean istextscore ) {
		centerX = 88;
		// centerY = 104 + j, so j shifts the whole scene and every projected point vertically.
		centerY = centerX + 16 + j;

		// Background images
		if( mode == 2 ) {
			graphics.drawImage( Sprites.images[10 + colorIndex], 0, 208 + j, Graphics.BOTTOM|Graphics.LEFT );
			graphics.drawImage( Sprites.images[13], 0, j, Graphics.LEFT|Graphics.TOP );
		}

		// Court
		Tennis.multiplyMatrix( cameraMatrix, projectionMatrix, pieceMatrices[0] );
		if( gameMode == 0 ) {
			drawMesh( pieceMatrices[0], courtTableA, courtTableB, 1 << 16, (int[][])null, false, 0 );
		}
		drawMesh( pieceMatrices[0], courtTableA, courtTableC, 1 << 16, (int[][])null, false, 0 );

		if( istextscore != false )
			paintHud( j );

		// pieceMatrices[1..4] must be filled before sorting, because the sort reads their z at
		// [3][2].
		Tennis.multiplyMatrix( cameraMatrix, projectionMatrix, pieceMatrices[2] );
		Tennis.setViewFromVectors( rotation, modelMatrix, cameraMatrix2[3] );
		Tennis.multiplyMatrix( rotation, projectionMatrix, pieceMatrices[1] );
		for( int k2 = 0; k2 < 2; k2++ ) {
			Tennis.setViewFromVectors( rotation, modelMatrix, charMap[k2][3] );
			Tennis.multiplyMatrix( rotation, projectionMatrix, pieceMatrices[3 + k2] );
		}

		if( difficulty >= 2 && difficulty <= 5 ) {
			Tennis.setViewAndOffset( rotation, Tennis.degreesToFixed( 90 ), 0, 0, courtPosition[0], courtPosition[1], courtPosition[2] );
			Tennis.multiplyMatrix( rotation, projectionMatrix, transformedBall );
			if( paused2 == false )
				drawMesh( transformedBall, shadowTable, ballTable, (1 << 16) * 3, (int[][])null, false, palette[colorIndex][4] );
		}

		// Sort pieces by depth (painter's algorithm)
		for( int nodeI = 0; nodeI < 5; nodeI++ ) {
			// Fill indexes
			drawOrder[nodeI] = nodeI;
		}

		// Pieces 1..4 are sorted by z, excluding piece 0 (the court). After a swap, bubbleJ is
		// reset so the loop starts again at 1. The result is ascending z, and the projection
		// divides by -z/2, so the most negative (farthest) z is drawn first.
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
		for( int k = 0; k < 2; k++ ) {
			for( int l2 = 1; l2 < 5; l2++ ) {
				switch( drawOrder[l2] ) {
					case 1:
						if( k == 0 ) {
							// Scale in 16.16 is 1.5 plus ballPos2[1]*5/32, so the shadow grows
							// with height. For example, ballPos2[1] = 65536 adds 10240, giving
							// about 1.66.
							drawMesh( pieceMatrices[drawOrder[l2]], shadowTable, racketShadowTable, 6 * (1 << 14) + ((ballPos2[1] * 5) >> 5), racketShadowTable, true, palette[colorIndex][3] );
						} else {
							// Draw ball trail
							for( int traceI = 0; traceI < ballSpinData.length; traceI += 1 ) {
								if( ballSpinData[traceI][3] > 0 ) {
									Tennis.setViewFromVectors( rotation, modelMatrix, ballSpinData[traceI] );
									Tennis.multiplyMatrix( rotation, projectionMatrix, transformedBall );
									// Trail scale is value/10 in 16.16: a value of 5 gives 32768,
									// which is 0.5. Only entries with a positive value are drawn.
									drawMesh( transformedBall, shadowTable, defaultCourt, (1 << 16) * ballSpinData[traceI][3] / 10, (int[][])null, true, 0 );
								}
							}

							drawMesh( pieceMatrices[drawOrder[l2]], shadowTable, defaultCourt, 1 << 16, (int[][])null, true, shadowColor );

							// Perspective divisor -z/2. Coordinates divided by it are shifted
							// right by 9 to get pixel offsets from the centre.
							int i1 = -Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][2], Tennis.toFixed( 2 ) );
							// Offset (x,y) from perspective projection
							ballScreenPos[0] = centerX + (Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][0], i1) >> 9);
							ballScreenPos[1] = centerY - (Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][1], i1) >> 9);
							// The effect position is latched only at counter values 0..1 and from
							// 1<<18 upward. In between it stays where it was first drawn. Bits
							// 16-17 of powerCharge pick a quarter of image 14, and reaching 1<<18
							// resets the counter to 0 after the draw.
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
									trailScreenPos[0] - Sprites.images[14].getWidth() / 8,
									0,
									Sprites.images[14].getWidth() / 4,
									208
								);
								// Draw animation frame
								graphics.drawImage(
									Sprites.images[14],
									trailScreenPos[0] - (powerCharge >> 16 & 3) * (Sprites.images[14].getWidth() / 4),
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
						if( k == 0 )
							break;
						graphics.drawImage( Sprites.images[15],
										centerX + 5,
										centerY - 5,
										Graphics.VCENTER|Graphics.HCENTER
									   );
						break;

					case 3: // Player 1
					case 4: // Player 2
						// A negative ballVelocity for this side swaps the player mesh and sprite
						// for a single frame from image 16, and no shadow is drawn.
						if( ballVelocity[drawOrder[l2] - 3] < 0 ) {
							if( Ui.markerMode != 0 ) {
								// Perspective divisor
								int i1 = -Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][2], Tennis.toFixed( 2 ) );
								netFrames = 16;
								animFrame = aimOffset;
								// Image 16 is a strip nine frames wide, and aimOffset selects the
								// frame.
								labels = Sprites.images[netFrames].getWidth() / 9;
								offsetX = animFrame * labels;
								// Offset x
								markerPos[drawOrder[l2] - 3][0] = (centerX + (Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][0], i1 ) >> 9)) - labels / 2;
								// Offset y
								markerPos[drawOrder[l2] - 3][1] = (centerY - (Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][1], i1 ) >> 9)) - Sprites.images[netFrames].getHeight();
								// Set screen clip
								graphics.setClip( markerPos[drawOrder[l2] - 3][0], markerPos[drawOrder[l2] - 3][1], labels, Sprites.images[netFrames].getHeight() );
								// Draw sprite frame
								graphics.drawImage( Sprites.images[netFrames],
												markerPos[drawOrder[l2] - 3][0] - offsetX,
												markerPos[drawOrder[l2] - 3][1],
												0
												);
								// Reset clip
								graphics.setClip( 0, 0, 176, 208 );
							}
						} else {
							if( k == 0 ) {
								drawMesh( pieceMatrices[drawOrder[l2]], playerTableA, playerTableB, 1 << 16, playerTableB, true, palette[colorIndex][3] );
							} else {
								// Get character state
								currentShot = animState[drawOrder[l2] - 3][0];
								// Get current character's frame
								animFrame = animState[drawOrder[l2] - 3][1] >> 16;
								// Get animation data
								currentShotData = pieceFrames[drawOrder[l2] - 3][currentShot];
								// Get current frame image from current animation
								netFrames = currentShotData[0];
								// Images below 28 are moved to an alternate set when
								// playerStats[side][1] is nonzero. For example, image 20 becomes
								// 42.
								if( (netFrames < 28) ) {
									if(  playerStats[drawOrder[l2] - 3][1] != 0 )
										netFrames = 39 + (netFrames - 17);
								}
								// Get num frames in animation
								frameCount = currentShotData.length - 6;
								// Wrap frame number
								while( animFrame > frameCount )
									animFrame -= frameCount;
								// Get frame offset and width
								offsetX = currentShotData[animFrame + 6] & 0xFF;
								labels = currentShotData[animFrame + 6] >> 8;
								// Perspective divisor
								int i1 = -Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][2], Tennis.toFixed( 2 ) );
								// Offset x
								markerPos[drawOrder[l2] - 3][0] = (centerX + (Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][0], i1 ) >> 9)) - labels / 2;
								// Offset y
								markerPos[drawOrder[l2] - 3][1] = (centerY - (Tennis.fixedDiv( pieceMatrices[drawOrder[l2]][3][1], i1 ) >> 9)) - Sprites.images[netFrames].getHeight();
								// labels / 2 rounds down, so odd widths move one pixel left to
								// stay centred.
								if( (labels & 0x1) == 1 )
									markerPos[drawOrder[l2] - 3][0]--;
								// Sprites whose left edge is at or past the right screen edge are
								// not drawn, but the marker is still updated below.
								if( markerPos[drawOrder[l2] - 3][0] < 176 ) {
									// Set screen clip
									graphics.setClip( markerPos[drawOrder[l2] - 3][0], markerPos[drawOrder[l2] - 3][1], labels, Sprites.images[netFrames].getHeight() );
									// Draw frame from player sprite
									graphics.drawImage( Sprites.images[netFrames],
													markerPos[drawOrder[l2] - 3][0] - offsetX,
													markerPos[drawOrder[l2] - 3][1],
													0
													);
									// Reset clip
									graphics.setClip( 0, 0, 176, 208 );
								}
								// Move marker to the sprite's bottom centre
								markerPos[drawOrder[l2] - 3][0] = markerPos[drawOrder[l2] - 3][0] + labels / 2;
								markerPos[drawOrder[l2] - 3][1] = markerPos[drawOrder[l2] - 3][1] + Sprites.images[netFrames].getHeight();
							}
						}
						break;
				}
			}
		}

		// Pulsing message
		if( istextscore != false && gameActive == false ) {
			// Calculate text color
			int i1 = 0xFF000000 | Tennis.sinFixed( (int)((Tennis.pauseTime & 0xFL) * 411774L) / 16 ) * 128 + 8323072 & 0x00FF0000;
			// Set color
			graphics.setColor( i1 );
			graphics.setFont( Ui.fonts[2] );
			graphics.drawString( Tennis.strings[15], 4, 104, 0 );
		}

		// Side gauge
		if( paused2 == false ) {
			int i3 = 118;
			// cameraZoom is a 16.16 fraction of the screen width added to x 166. For example,
			// cameraZoom 0 puts the gauge centre at 166.
			int i4 = 166 + (cameraZoom * 176 >> 16);
			graphics.setColor( 0xFFBF0000 );
			graphics.fillRect( i4 - 5, 118, 10, 60 );
			graphics.setColor( 0xFF00BF00 );
			graphics.fillRect( i4 - 5, 133, 10, 30 );
			graphics.setColor( 0 );
			graphics.drawRect( i4 - 5, 118, 10, 60 );
			graphics.fillRect( i4 - 6, 148, 13, 2 );

			// Pointer beside the gauge
			i4 -= 15;
			i3 += 60;
			// The gauge spans y 118..178. A non-negative barLengths[0] of 0..60 keeps the pointer
			// beside it, while a negative value leaves it at the bottom.
			if( barLengths[0] >= 0 )
				i3 = 178 - barLengths[0];
			Tennis.fillTriangle( i4, i3 - 5, i4, i3 + 5, i4 + 5, i3, -1 );
		}
	}

	
	/**
	 * Transforms each vertex with multiplier as a 16.16 scale, projects it into points, and then
	 * draws the face list. A non-null vertices2 chains courtTransform, courtOffsets and
	 * projectionMatrix into tempMatrix and draws vertices2 as faces. That path overwrites the
	 * shared rotation and transformedBall, so callers must rebuild them afterwards.
	 */
	private static final void drawMesh( int[][] rotationParams, int[][] vertices,
									    int[][] faces, int multiplier,
									    int[][] vertices2, boolean flag, int color ) {
		int[][] vertices3 = faces;
		int[][] rotationParams2 = rotationParams;

		if( vertices2 != null ) {
			Tennis.multiplyMatrix( rotationParams, courtTransform, rotation );
			Tennis.multiplyMatrix( rotation, courtOffsets, transformedBall );
			Tennis.multiplyMatrix( transformedBall, projectionMatrix, tempMatrix );

			vertices3 = vertices2;
			rotationParams2 = tempMatrix;
		}

		for( int k = 0; k < vertices.length; k++ ) {
			Tennis.transformVecOffset( vertices[k], rotationParams2, ballStates[k], multiplier );
		}

		for( int l = 0; l < vertices.length; l++ ) {
			// Same perspective divide as the sprites, so mesh points and sprite positions line up.
			int i = -Tennis.fixedDiv( ballStates[l][2], Tennis.toFixed( 2 ) );
			points[l][0] = centerX + (Tennis.fixedDiv( ballStates[l][0], i ) >> 9);
			points[l][1] = centerY - (Tennis.fixedDiv( ballStates[l][1], i ) >> 9);
		}
		
		drawShapes( vertices3, color, 0, 0 );
	}



}
