import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable, Constants {
    static long deadline;
    static boolean paused2;
    static long lastTick;
    static final byte[][] cheatCodes = new byte[][]{{0x35, 0x30, 0x2a, 0x33, 0x32, 0x23, '\u0000'}, {0x32, 0x38, 0x34, 0x36, 0x2a, 0x23, '\u0000'}, {0x33, 0x37, 0x39, 0x31, 0x35, 0x23, '\u0000'}, {0x39, 0x32, 0x37, 0x31, 0x38, 0x23, '\u0000'}, {0x39, 0x35, 0x31, 0x37, 0x33, 0x23, '\u0000'}, {'\u0000'}};
    static final String[] menuItems = new String[]{"Display", "Always win", "Full Auto", "Unlock BlueBeck", "Unlock All"};
    static byte[] cheatFlags = new byte[5];
    static Graphics graphics;
    static final String[] pointNames = {"0", "15", "30", "40", "40", "40"};
    private static int serveTimer;
    /** When set, the scoreboard shows raw point counts instead of 0/15/30/40. */
    private static boolean tieBreak;
    private static int centerX;
    static int handicap;
    private static int serveState;
    private static int currentShot;
    private static int ballSpin;
    private static final int[][] palette = {{-12290532, -8869844, -13285858, -14399988, -4860322},
            {-6670049, -5680338, -12505825, -9819889, -3044001}, {-6670049, -5680338, -12505825, -15262959, -12083629}};
    static boolean gameActive;
    static boolean hasBonus;
    static int combo;
    static int activeSlot;
    static boolean ready;
    static boolean ballOut;
    static int idlePlayerSide;
    static int gameMode;
    static int colorIndex;
    static int lapCount;
    static int[][] courtTransform;
    static int[][] markerPos;
    static int[][] animState;
    static int[][] phases;
    static int[][] cells;
    static int[][][] cellData;
    static String[] playerNameLabels;
    private static int[] shotPower;
    private static int[] chargePower;
    private static int[] bonusValues;
    static boolean fast;
    static int ballHeight;
    /** Scoreboard slide animation state, 16.16 fixed point per stage. */
    static int scoreboardSlide;
    static int cameraY;
    static final int[][] layout;
    /** Per-player meter fill, 0..60. */
    static int[] meterFill;
    /** Per-player rating label: string index in bits 16..23, blend amount in the low 16 bits, flags in the top byte. */
    static int[] badgeColors;
    static int[] facingDirection;
    static int xOffset;

    private static final void drawLabel(int value, int yOffset) {
        if ((value & 0xffff) == 0) return;
        if ((value & 0xffff) == 0xffff) return;
        Graphics g = graphics;
        g.setColor(Tennis.blendColor(0xffffff, palette[colorIndex][1], value & 0xffff, 65536));
        g.setFont(GameEngine.fonts[2]);
        g.drawString(Tennis.strings[(value & 0xffffff) >> 16], xOffset + 0, 104 + yOffset + 0, 17);
    }

    private static final void paintHud(int scoreboardY) {
        int screenScale = ballHeight * 2;

        // Start or stop the scoreboard slide depending on the match state
        if ((cells[0][0] & 0xffff | cells[1][0] & 0xffff | cells[0][5] & 0xffff | cells[1][5] & 0xffff) == 0 && serveTimer == 0 && !fast) {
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
                    screenScale = 0;
                } else {
                    screenScale = Math.abs(Tennis.cosFixed(411774 + (scoreboardSlide >> 8 & 255) * 411774 / 1024) * (ballHeight * 2)) >> 16;
                }
            } else if (scoreboardSlide < 0x20000) {
                // Hold
                scoreboardSlide = (int) (scoreboardSlide + 4096L * Tennis.elapsed);
                if (serveTimer != 0 || fast
                        || (cells[0][0] & 0xffff | cells[1][0] & 0xffff | cells[0][5] & 0xffff | cells[1][5] & 0xffff) != 0) {
                    scoreboardSlide = 0x10000;
                }

                if (scoreboardSlide >= 0x20000) {
                    scoreboardSlide = 0x20000;
                }

                screenScale = 0;
            } else if (scoreboardSlide < 0x30000) {
                // Slide out
                scoreboardSlide = (int) (scoreboardSlide + 2560L * Tennis.elapsed);

                if (scoreboardSlide >= 0x30000) {
                    scoreboardSlide = 0x40000;
                    screenScale = ballHeight * 2;
                } else {
                    screenScale = ballHeight * 2 - (Math.abs(Tennis.cosFixed(411774 + (scoreboardSlide >> 8 & 255) * 411774 / 1024) * (ballHeight * 2)) >> 16);
                }
            }
        }

        if (gameMode != 0 && gameActive) {
            scoreboardY -= screenScale;
        }

        switch (serveState) {
            case 0:
                meterFill[activeSlot] = 0;

                if (chargePower[activeSlot] >= shotPower[activeSlot] * 24 / 100) {
                    int adjustedVal = (bonusValues[activeSlot] != 0)
                            ? bonusValues[activeSlot] - shotPower[activeSlot] * 24 / 100
                            : chargePower[activeSlot] - shotPower[activeSlot] * 24 / 100;

                    int maxLimit = shotPower[activeSlot] * 17 / 32;

                    if (maxLimit > 0) {
                        adjustedVal = Math.min(adjustedVal, maxLimit);

                        meterFill[activeSlot] = adjustedVal * 60 / maxLimit;
                    }
                }
                break;

            case 1:
                meterFill[activeSlot] = 0;

                if (chargePower[activeSlot] >= shotPower[activeSlot] / 2) {
                    int adjustedVal = (bonusValues[activeSlot] != 0)
                            ? bonusValues[activeSlot] - shotPower[activeSlot] / 2
                            : chargePower[activeSlot] - shotPower[activeSlot] / 2;

                    int maxLimit = shotPower[activeSlot] / 2;

                    if (maxLimit > 0) {
                        adjustedVal = Math.min(adjustedVal, maxLimit);

                        meterFill[activeSlot] = adjustedVal * 60 / maxLimit;
                    }
                }
                break;

            case 2:
                meterFill[activeSlot] = 0;

                if (chargePower[activeSlot] > 0) {
                    int currentStamina = (bonusValues[activeSlot] != 0)
                            ? bonusValues[activeSlot]
                            : chargePower[activeSlot] - shotPower[activeSlot] / 2;

                    int staminaMax = shotPower[activeSlot] * 70 / 100;

                    if (staminaMax > 0) {
                        currentStamina = Math.min(currentStamina, staminaMax);

                        meterFill[activeSlot] = currentStamina * 60 / staminaMax;
                    }
                }
                break;

            default:
                break;
        }

        Graphics g = graphics;

        // Draw stamina bar
        if (gameMode != 0 && !paused2 || gameMode == 0 && GameEngine.stage == 3) {
            int color;
            if (phases[0][2] >= phases[0][1]) {
                // Pulse when full
                color = Tennis.blendColor(-20215, 255, 65536 + Tennis.sinFixed((int) ((Tennis.pauseTime & 7L) * 2L * 411774L) / 16), 131072);
            } else {
                color = -20215;
            }

            int filledWidth = 52 * (phases[0][2] >> 16) / (phases[0][1] >> 16);
            int screenY = 196 + (208 * cameraY >> 16);

            g.setColor(palette[colorIndex][0]);
            g.fillRect(62, screenY, 51, 5);

            g.setColor(color);
            g.fillRect(62, screenY + 1, filledWidth - 1, 4);

            g.setColor(0xffffff);
            g.drawRect(62, screenY, 51, 5);
        }

        if (facingDirection[0] != 0 && !paused2) {
            g.setClip(4, 0, ImageLoader.images[8].getWidth() / 2, 208);
            if (facingDirection[0] >> 16 == 99) {
                g.drawImage(ImageLoader.images[8], 4 - ImageLoader.images[8].getWidth() / 2, 53, 0);
            } else if (facingDirection[0] >> 16 == 100) {
                g.drawImage(ImageLoader.images[8], 4, 53, 0);
            }
            g.setClip(0, 0, 176, 208);
        }

        if (gameMode == 0) {
            // Hit rating logic
            rating: {
                switch (GameEngine.stage) {
                    case 0:
                    case 1:
                    case 3:
                        break;

                    case 2:
                        if (serveState == 1 && bonusValues[activeSlot] != 0 && activeSlot == 0 && badgeColors[activeSlot] == 0 && meterFill[activeSlot] != 0) {
                            int adjustedVal = bonusValues[0];
                            int maxLimit = shotPower[0] * 60 / 100;

                            if (maxLimit > 0) {
                                adjustedVal = Math.min(adjustedVal, maxLimit);

                                int hitQuality = adjustedVal * 60 / maxLimit;

                                if (hitQuality < 16) {
                                    badgeColors[activeSlot] = 0x950800;
                                } else if (hitQuality > 48) {
                                    badgeColors[activeSlot] = 0x970800;
                                } else if (hitQuality >= 29 && hitQuality <= 34) {
                                    badgeColors[activeSlot] = 0x960800;
                                } else {
                                    badgeColors[activeSlot] = 0x160800;
                                }

                                if (badgeColors[activeSlot] != 0) {
                                    badgeColors[activeSlot] |= serveState + 1 << 24;
                                }
                            }
                        }
                        break;

                    default:
                        break rating;
                }

                if (badgeColors[activeSlot] == 0 || (badgeColors[activeSlot] >> 24) == 2) {
                    if (serveState == 3) {
                        if (GameEngine.stage >= 2) {
                            if ((badgeColors[activeSlot] >> 24) == 2) {
                                badgeColors[activeSlot] = 0x970800;
                                badgeColors[activeSlot] |= (64 + serveState) << 24;
                            }
                        } else if (badgeColors[activeSlot] == 0) {
                            badgeColors[activeSlot] = 0x970800;
                            badgeColors[activeSlot] |= (64 + serveState) << 24;
                        }
                    } else if (serveState != 2 && serveState != 0) {
                        if ((ready || ballOut) && badgeColors[activeSlot] == 0 && combo > 0) {
                            badgeColors[activeSlot] = 0x950800;
                        }
                    } else if (bonusValues[activeSlot] != 0 && activeSlot == 0) {
                        if (meterFill[activeSlot] != 0) {
                            if (meterFill[activeSlot] < 15) {
                                badgeColors[activeSlot] = 0x950800;
                            } else if (meterFill[activeSlot] > 45) {
                                badgeColors[activeSlot] = 0x970800;
                            } else if (meterFill[activeSlot] >= 27 && meterFill[activeSlot] <= 32) {
                                badgeColors[activeSlot] = 0x960800;
                            } else {
                                badgeColors[activeSlot] = 0x160800;
                            }
                        } else if (ready || ballOut) {
                            badgeColors[activeSlot] = 0x950800;
                        }
                    }

                    if (badgeColors[activeSlot] != 0 && (badgeColors[activeSlot] >> 24) == 0) {
                        if (GameEngine.stage == 3) {
                            // The shot must match the indicated direction
                            currentShot = animState[activeSlot][0];
                            if (currentShot >= 11 && currentShot <= 12) {
                                if ((centerX >> 16) != 153) {
                                    badgeColors[activeSlot] = 0x9a0800;
                                }
                            } else if (currentShot >= 13 && currentShot <= 14) {
                                if ((centerX >> 16) != 152) {
                                    badgeColors[activeSlot] = 0x9a0800;
                                }
                            } else {
                                badgeColors[activeSlot] = 0x9a0800;
                            }
                        }

                        badgeColors[activeSlot] |= serveState + 1 << 24;
                    }
                }
            }

            // Draw background
            g.setClip(0, 0, 176, ballHeight);
            drawBackground();
            g.setClip(0, 0, 176, 208);

            g.setColor(0xffffff);
            g.setFont(GameEngine.fonts[2]);
            g.drawString(Integer.toString(lapCount), 156, 10, 17);
            if (handicap >= 0) {
                g.drawString(Integer.toString(handicap), 20, 10, 17);
            }

            if (!hasBonus && !fast) {
                drawLabel(badgeColors[0], 8);

                // Direction indicator
                int imgW = ImageLoader.images[50].getWidth();
                g.setClip(88 - imgW / 4 + 0, 0, imgW / 2, 208);

                if ((centerX >> 16) == 153) {
                    g.drawImage(ImageLoader.images[50], 88 - imgW / 4 + 0, 53, 0);
                } else if ((centerX >> 16) == 152) {
                    g.drawImage(ImageLoader.images[50], 88 - imgW * 3 / 4 + 0, 53, 0);
                }
                g.setClip(0, 0, 176, 208);
                drawLabel(centerX, -29);
            }
        }

        if (gameMode != 0 && scoreboardY > -ballHeight && !paused2) {
            // Draw scoreboard
            g.drawImage(ImageLoader.images[9], 88, scoreboardY + 0, 17);
            g.setFont(GameEngine.fonts[1]);

            for (int row = 0; row < 2; row++) {
                int yPos = scoreboardY + 0;
                if (row == 0) {
                    yPos += 13;
                }

                for (int i = 0; i < layout.length; i++) {
                    switch (layout[i][0]) {
                        case 0:
                            g.setColor(-16352);
                            for (int op = 0; op < 2; op++) {
                                if (cellData[op][row][0] != -1) {
                                    g.drawString(Integer.toString(cellData[op][row][0]),
                                            0 + layout[i][1] + op * 9,
                                            layout[i][2] + yPos, 17);
                                }
                            }
                            break;

                        case 1: // serving indicator
                            if (row == idlePlayerSide) {
                                g.setColor(-256);
                                g.fillArc(0 + layout[i][1] - 7, layout[i][2] + yPos - 2, 5, 5, 0, 360);
                            }
                            break;

                        case 2: // player name
                            g.setColor(0);
                            g.drawString(playerNameLabels[row], 0 + layout[i][1], layout[i][2] + yPos, 17);
                            break;

                        case 3:
                            g.setColor(0);
                            if (cells[row][3] != -1) {
                                g.drawString(Integer.toString(cells[row][3]), 0 + layout[i][1], layout[i][2] + yPos, 17);
                            }
                            break;

                        case 4:
                            g.setColor(-16352);
                            g.drawString(Integer.toString(cells[row][2]), 0 + layout[i][1], layout[i][2] + yPos, 17);
                            break;

                        case 5: // points
                            g.setColor(0);
                            if (cells[row][1] != 0) {
                                g.drawString(Tennis.strings[32], 0 + layout[i][1], layout[i][2] + yPos, 17);
                            } else if (tieBreak) {
                                g.drawString(Integer.toString(cells[row][5] >> 16), 0 + layout[i][1], layout[i][2] + yPos, 17);
                            } else {
                                // Normal point display (0, 15, 30, 40)
                                g.drawString(pointNames[cells[row][0] >> 16], 0 + layout[i][1], layout[i][2] + yPos, 17);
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
                    int adjustedVal = (bonusValues[activeSlot] != 0)
                            ? bonusValues[activeSlot]
                            : chargePower[activeSlot];

                    int maxLimit = shotPower[activeSlot] * 60 / 100;

                    if (maxLimit > 0) {
                        adjustedVal = Math.min(adjustedVal, maxLimit);

                        if (isActionAllowed(0) && bonusValues[activeSlot] == 0) {
                            int triY = markerPos[0][1];
                            if (triY > 173) {
                                triY = 173;
                            }

                            int intensity = Math.abs(Tennis.sinFixed(adjustedVal * 205887 / maxLimit) * 255 / 65536);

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
}
