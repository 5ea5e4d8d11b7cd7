import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

/**
 * Full-screen canvas holding the match state in static fields, shared by both players; updateUnits
 * moves both players, advances their animations and resolves hits.
 */
public final class GameScreen extends FullCanvas implements Runnable, Constants {

    /**
     * Frame steps are scaled by movementSpeed / 32, so 24 plays animations at three quarters of
     * their table speed.
     */
    static int movementSpeed = 24;	//animation speed

    static long deadline;
    // key sequences ('0'-'9', '*', '#') that enter the cheats, zero-terminated
    static final byte cheatCodes[][] = {
        {
            0x35, 0x30, 0x2A, 0x33, 0x32, 0x23, 0x0
        }, {
            0x32, 0x38, 0x34, 0x36, 0x2A, 0x23, 0x0
        }, {
            0x33, 0x37, 0x39, 0x31, 0x35, 0x23, 0x0
        }, {
            0x39, 0x32, 0x37, 0x31, 0x38, 0x23, 0x0
        }, {
            0x39, 0x35, 0x31, 0x37, 0x33, 0x23, 0x0
        }, {
            0x0
        }
    };

    static final String menuItems[] = {
        "Display", "Always win", "Full Auto", "Unlock BlueBeck", "Unlock All"
    };
    /**
     * One flag per menu entry, so the array grows with menuItems; a non-zero value means the entry
     * is on.
     */
    static byte cheatFlags[] = new byte[menuItems.length];
    static Random random;

    /**
     * Keys down this tick; the code tests bit 1 and bit 2 for the two sideways directions.
     */
    static int keyHeld = 0;

    /**
     * Keys newly pressed; bits 1 and 2 pick a direction and any of the bits in 0x1c starts a swing
     * or serve.
     */
    static int keyPressed = 0;
    private static boolean ready;
    private static boolean
        bonusActive;
    private static int ballSpin;
    private static long minSwingTime;
    private static int
        serveState,
        currentAnim,
        currentFrame,
        frameCount;
    private static int animData[]; //data of the current animation


    static boolean gameActive;
    static boolean hasBonus;
    static boolean hasTurn;
    static boolean rallyPending;
    static boolean hasHitBall;
    static int difficulty;
    static int activeSlot;
    static int adjustment;
    static int bounceCooldown;
    static int shotType;
    static int facing;
    static int gameMode;
    static int playerStatus[];
    static int ballMatrix[][];
    static int ballPosition[];
    static int ballRotation[];
    static int ballTarget[];
    static int viewOffset[];
    static int playerPosition[][];
    static int playerAnim[][];      //[0] animation, [1] frame (16.16 fixed point)
    static int playerVelocity[][];
    static int playerRotation[][];
    static int playerMotion[][];
    static int playerMatrix[][][];
    static int playerTarget[][];
    static int reachOffset[];
    static int playerStats[][];
    static int playerEnergy[][];
    static boolean steeringLocked;
    private static int swingDuration[];
    private static int swingTimer[];
    private static int swingMark[];
    static int playerTicks[];
    static int curveMarker[];

    /**
     * Tells whether player input of kind s (0 move, 1 swing, 2 curve) is read this tick. False
     * means the AI drives slot 0 instead. Nothing is ever accepted while gameActive is false.
     */
    private static final boolean isActionAllowed(int s) {
        boolean flag = gameActive;

        if (!flag) {
            return flag;
        }
        if (gameMode == 0) {
            switch (GameEngine.scenario) {
                case 0:
                    if (difficulty >= 2) {
                        return false;
                    }
                    break;

                case 1:
                    // serveState <= 1 && > 0 is exactly serveState == 1.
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
                    if (serveState == 1 && s == 0) {
                        return false;
                    }
                    break;

                case 2:
                    if ((serveState != 1 && serveState > 0) || serveState == 0) {
                        if (s == 1) {
                            return false;
                        }
                    }
                    break;
            }
        }

        // This check runs after the mode switch, so it overrides every case above.
        if (GameEngine.assistMode == 4) {
            if (cheatFlags[2] != 0) {
                return false;
            }
        }
        return flag;
    }

    /**
     * Returns -1 when the target x is greater than the player's x and 1 when it is smaller. On a
     * tie it returns -1 for x >= 0 (including both at zero) and 1 for x < 0. It never returns 0.
     */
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

    /**
     * Restarts the frame only when the animation actually changes. The return value lets callers
     * charge energy once per swing rather than every tick.
     */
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
     * Per-tick update of both players. idx picks the movement mode: 0 and 2 slow down, 1 chases
     * the target, 3 shuffles sideways, 4 and 5 walk to a set spot. Any other value is logged and
     * treated as 0.
     */
    private static final void updateUnits(int idx) {
        //random number used in the AI's decisions
        int rnd = random.nextInt();
        // With slot 0 under player control and no bonus, mode 2 is run as mode 1 so the player can
        // still steer.
        if (isActionAllowed(0) && activeSlot == 0 && !hasBonus && idx == 2) {
            idx = 1;
        }
        for (int pn = 0; pn < 2; pn++) {
            //swing timing ran out
            if (pn == activeSlot && serveState >= 0 && swingTimer[pn] > 0 && swingTimer[pn] >= swingDuration[pn]) {
                swingDuration[pn] = swingTimer[pn] = swingMark[pn] = 0;
                serveState = -1;
            }
            // A player with a negative status is not moved or animated, but the energy clamps
            // below still apply.
            if (playerStatus[pn] >= 0) {
                switch (idx) {
                    default:
                        System.out.println((new StringBuffer()).append("WHO WHAT WHERE ").append(idx).toString());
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
                            // Stats wear down every tick by 3 / (level + 1) in integer division: 3
                            // at level 0, 1 at levels 1 and 2, 0 from level 3 up. At level 0, stat
                            // 2 loses 39829 * 3 / 100 = 1194 per tick.
                            if (playerStats[pn][2] > 9957) {
                                playerStats[pn][2] -= 39829 * (3 / (GameEngine.level + 1)) / 100;
                            }
                            if (playerStats[pn][3] > 0) {
                                playerStats[pn][3] -= 3 * (3 / (GameEngine.level + 1)) / 100;
                            }
                            if (playerStats[pn][4] > 1) {
                                playerStats[pn][4] -= 4 * (3 / (GameEngine.level + 1)) / 100;
                            }
                            if (playerStats[pn][5] > 25) {
                                playerStats[pn][5] -= 3 / (GameEngine.level + 1);
                            }
                        }
                        // Animations 8 and up are swings, and a swinging player does not run.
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
                                    // Bits 0x1c cost 131072 (2 << 16) energy. From serveState -1
                                    // they move the serve straight to state 2.
                                    if ((keyPressed & 0x1c) != 0) {
                                        playerEnergy[pn][0] -= 131072;
                                        if (serveState == -1) {
                                            serveState = 2;
                                            hasTurn = true;
                                            swingMark[activeSlot] = 0;
                                        }
                                    }
                                    break;
                                }
                                // Pressing toward the side where the target lies moves the target
                                // past the ball by reachOffset. The swing timing then shifts it
                                // further.
                                int side = compareTargetPosition(activeSlot);
                                if ((keyPressed & 1) != 0 && side <= 0) {
                                    hasTurn = true;
                                    swingMark[activeSlot] = swingTimer[activeSlot];
                                    playerTarget[activeSlot][0] = ballTarget[0] + Math.abs(reachOffset[activeSlot]);
                                    // Shift = 107806 * percent / 100, where percent = 100 * (mark
                                    // - duration/4) / (duration/2). With duration 40: mark 10
                                    // gives 0, mark 30 gives +107806, mark 0 gives -53903.
                                    playerTarget[activeSlot][0] += 107806 * (100 * (swingMark[activeSlot] - swingDuration[activeSlot] / 4) / (swingDuration[activeSlot] / 2)) / 100;
                                } else {
                                    if ((keyPressed & 2) == 0 || side < 0) {
                                        if ((keyPressed & 0x1c) != 0) {
                                            serveState = 2;
                                            swingMark[activeSlot] = 0;
                                            playerEnergy[pn][0] -= 131072;
                                            break;
                                        }
                                        if (serveState != 1) {}
                                        break;
                                    }
                                    hasTurn = true;
                                    swingMark[activeSlot] = swingTimer[activeSlot];
                                    playerTarget[activeSlot][0] = ballTarget[0] - Math.abs(reachOffset[activeSlot]);
                                    playerTarget[activeSlot][0] += 107806 * (100 * (swingMark[activeSlot] - swingDuration[activeSlot] / 4) / (swingDuration[activeSlot] / 2)) / 100;
                                }
                            }
                        } else if (pn == activeSlot && serveState == 1) {
                            // The AI waits a quarter of the swing duration before marking its
                            // serve.
                            if (swingTimer[activeSlot] < swingDuration[activeSlot] / 4) {
                                break;
                            }
                            if (swingMark[activeSlot] == 0) {
                                swingMark[activeSlot] = swingTimer[activeSlot];
                            }
                        }
                        Tennis.faceTowards(playerTarget[pn], playerPosition[pn], playerRotation[pn], true);

                        //target reached
                        if (distX <= playerVelocity[pn][2] && distZ <= playerVelocity[pn][2]) {
                            if (Math.abs(distX) <= playerVelocity[pn][2] && Math.abs(distZ) <= playerVelocity[pn][2]) {
                                Tennis.copyVec3(playerPosition[pn], playerTarget[pn]);
                                setAnimState(pn, 0);
                                // Arriving at the target ends the serve (state 2) only once half
                                // the swing duration has passed.
                                if (serveState < 2 && serveState >= 0 && pn == activeSlot && swingTimer[activeSlot] >= swingDuration[activeSlot] / 2) {
                                    serveState = 2;
                                    swingMark[activeSlot] = 0;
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
                        // A human player without the turn keeps his speed in mode 2 and does not
                        // decay.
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
                        // Sideways shuffling is skipped for difficulty 2 to 5 and for the active
                        // slot.
                        if (difficulty > 1 && difficulty < 6 || pn == activeSlot) {
                            break;
                        }
                        int step = 0;
                        if (isActionAllowed(0) && pn == 0 && !hasBonus) {
                            if ((keyHeld & 1) != 0) {
                                step = 32768;
                            } else if ((keyHeld & 2) != 0) {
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
                            // facing 0 keeps x within 0..1155072, any other facing within
                            // -1155072..0.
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
                        // Modes 4 and 5 refill energy by 4096 a tick and clear all turn and rally
                        // flags every tick.
                        playerTicks[pn] = 0;
                        playerEnergy[pn][0] += 4096;
                        int distX = Math.abs(playerPosition[pn][0] - playerTarget[pn][0]);
                        int distZ = Math.abs(playerPosition[pn][2] - playerTarget[pn][2]);
                        Tennis.faceTowards(playerTarget[pn], playerPosition[pn], playerRotation[pn], true);
                        // Close to the spot, speed halves each tick. The player is snapped into
                        // place once speed / 4 drops below 65536.
                        if (distX <= playerVelocity[pn][2] && distZ <= playerVelocity[pn][2]) {
                            playerVelocity[pn][2] -= playerVelocity[pn][2] / 2;
                            if (playerVelocity[pn][2] / 4 < 65536) {
                                // Holds the next swing off for one second after arrival.
                                minSwingTime = System.currentTimeMillis() + 1000L;
                                Tennis.copyVec3(playerPosition[pn], playerTarget[pn]);
                                setAnimState(pn, 0);
                                Tennis.setZeroVec3(playerVelocity[pn]);
                                Tennis.setViewFromVectors(playerMatrix[pn], playerRotation[pn], playerPosition[pn]);
                                Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);
                            }
                        } else {
                            // Speed builds by 36208 a tick up to 144834, about four ticks from
                            // rest.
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
                        rallyPending = false;
                        hasHitBall = false;
                        break;
                    }
                }
                Tennis.transformVec(playerVelocity[pn], playerMatrix[pn], playerMotion[pn]);

                // Running animations are 3 to 7; only these, with non-negative speed, move the
                // player.
                if (idx >= 3 && playerVelocity[pn][2] >= 0 && playerAnim[pn][0] >= 3 && playerAnim[pn][0] < 8) {
                    Tennis.addVec(playerPosition[pn], playerMotion[pn]);
                }

                if (idx == 1 && pn == activeSlot) {
                    if (playerAnim[pn][0] >= 3 && playerAnim[pn][0] < 8 && playerVelocity[pn][2] >= 0) {
                        Tennis.addVec(playerPosition[pn], playerMotion[pn]);
                    } else if (viewOffset[0] != viewOffset[3]) {
                        // Drifts the player and viewOffset[0] by the same share of the gap to
                        // viewOffset[3], so the two stay in step. A gap of 100000 with stat 25
                        // moves both by 25000.
                        playerPosition[pn][0] -= ((viewOffset[0] - viewOffset[3]) * playerStats[pn][5]) / 100;
                        viewOffset[0] -= ((viewOffset[0] - viewOffset[3]) * playerStats[pn][5]) / 100;
                    }

                    if (playerAnim[pn][0] < 9) {
                        rallyPending = false;
                    }
                    int swingAnim = -1;
                    // Distances to the ball for the hit test below. heightDiff measures the ball
                    // height against 668467.
                    int distX = Math.abs(playerPosition[pn][0] - ballPosition[0]);
                    int distZ = Math.abs(playerPosition[pn][2] - ballPosition[2]);
                    int heightDiff = Math.abs(Math.abs(ballPosition[1]) - 668467);
                    if (isActionAllowed(1) && pn == 0 && !hasBonus) {
                        // A swing needs serveState 2 and no swing already pending. Bits 0x1c start
                        // it.
                        if (!rallyPending && serveState == 2) {
                            hasTurn = false;
                            if ((keyPressed & 0x1c) != 0) {
                                rallyPending = true;
                                swingMark[activeSlot] = 0;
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
                                // gameMode 0 they need a full energy[2] bar and empty it.
                                if (gameMode == 0) {
                                    if ((keyPressed & 4) != 0) {
                                        swingAnim += 2;
                                    } else if ((keyPressed & 8) != 0) {
                                        swingAnim += 4;
                                    }
                                } else if (playerEnergy[pn][2] >= playerEnergy[pn][1]) {
                                    if ((keyPressed & 4) != 0) {
                                        swingAnim += 2;
                                        playerEnergy[pn][2] = 0;
                                    } else if ((keyPressed & 8) != 0) {
                                        swingAnim += 4;
                                        playerEnergy[pn][2] = 0;
                                    }
                                }
                            }
                            if (rallyPending) {
                                if (swingMark[activeSlot] == 0 && swingDuration[activeSlot] != 0) {
                                    // Without a timed mark, the swing is credited as landing
                                    // mid-window: half a duration before the current timer.
                                    swingMark[activeSlot] = swingTimer[activeSlot] - swingDuration[activeSlot] / 2;
                                }
                                if (setAnimState(pn, swingAnim) && gameMode != 0) {
                                    playerEnergy[pn][0] -= 524288;
                                }
                            }
                        }
                    } else if (playerVelocity[pn][2] == 0 && playerAnim[pn][0] < 9 && distZ < 401079) {
                        if (pn == activeSlot && swingMark[activeSlot] == 0 && swingDuration[activeSlot] != 0) {
                            swingMark[activeSlot] = swingTimer[activeSlot] - swingDuration[activeSlot] / 2;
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
                            if (GameEngine.scenario == 3) {
                                // The integer part (ballSpin >> 16) selects which special shot
                                // scenario 3 expects.
                                if ((ballSpin >> 16) == 152) {
                                    aiSwing += 4;
                                }
                                if ((ballSpin >> 16) == 153) {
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
                            // Starting a swing costs 262144 for 11-12, 196608 for 13-14 and 131072
                            // otherwise, i.e. 4, 3 and 2 times 65536.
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
                        // The contact frame animData[3] with tolerance animData[4], both whole
                        // frames. Hit frame 4 with tolerance 1 accepts positions 3.0 to 5.0.
                        if (frameDiff <= (animData[4] << 16)) {
                            if (activeSlot == 1) {
                                hasTurn = false;
                                rallyPending = false;
                            }
                            shotType = 1;
                            if (currentAnim >= 11 && currentAnim <= 12) {
                                shotType = 0;
                            } else if (currentAnim >= 13 && currentAnim <= 14) {
                                shotType = 2;
                            }
                            // shotType 0, 1, 2 gives bounceCooldown -10, 0, 10.
                            bounceCooldown = (shotType * 10) - 10;
                            if (gameMode == 0) {
                                bonusActive = false;
                                // In scenario 3 the bonus needs the shot matching the spin: 152
                                // with shot 2, 153 with shot 0.
                                if (GameEngine.scenario == 3) {
                                    if ((ballSpin >> 16) == 152 && shotType == 2) {
                                        bonusActive = true;
                                    }
                                    if ((ballSpin >> 16) == 153 && shotType == 0) {
                                        bonusActive = true;
                                    }
                                } else {
                                    bonusActive = true;
                                }
                            }
                            // (activeSlot + 1) & 1 is the other slot, 0 for 1 and 1 for 0; that
                            // slot's bar grows by its own rate.
                            playerEnergy[(activeSlot + 1) & 1][2] += playerEnergy[(activeSlot + 1) & 1][3];

                            // At difficulty 2 the hit is passed on only when adjustment is 1.
                            if (difficulty == 2) {
                                if (adjustment == 1) {
                                    performAction(pn, 4, -1, -1);
                                }
                            } else {
                                performAction(pn, 5, -1, -1);
                            }
                            // shotType is reset only after performAction, which sees the chosen
                            // type.
                            shotType = 1;
                        }
                    }
                } else if (idx < 3) {
                    //curve the ball while it flies
                    if (difficulty >= 3 && difficulty <= 5 && swingTimer[activeSlot] > -1 && gameMode != 0
                            && playerEnergy[pn][2] >= playerEnergy[pn][1] && adjustment < 2 && activeSlot != pn) {
                        if (isActionAllowed(2) && pn == 0 && !hasBonus && !steeringLocked) {
                            if ((keyHeld & 1) != 0) {
                                // The human turn shrinks with level, (3 - level) * 5 degrees: 15
                                // at level 0, 5 at level 2.
                                ballRotation[1] -= Tennis.degreesToFixed((3 - GameEngine.level) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballRotation, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6492160;
                            } else if ((keyHeld & 2) != 0) {
                                ballRotation[1] += Tennis.degreesToFixed((3 - GameEngine.level) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballRotation, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6557696;
                            }
                        } else if (((rnd >> 12) & 3) == 0 && ((rnd >> 10) & 1) == 0) {
                            if (pn == 0 && ballPosition[0] >= 0 || pn == 1 && ballPosition[0] <= 0) {
                                // The AI turn grows with level, (level + 1) * 5 degrees: 5 at
                                // level 0, 15 at level 2.
                                ballRotation[1] += Tennis.degreesToFixed((GameEngine.level + 1) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballRotation, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6557696;
                            } else if (pn == 0 && ballPosition[0] <= 0 || pn == 1 && ballPosition[0] >= 0) {
                                ballRotation[1] -= Tennis.degreesToFixed((GameEngine.level + 1) * 5);
                                Tennis.setViewFromVectors(ballMatrix, ballRotation, ballPosition);
                                playerEnergy[pn][2] -= playerEnergy[pn][3] * 2;
                                curveMarker[pn] = 6492160;
                            }
                        }
                    }

                    if (playerAnim[pn][0] >= 3 && playerAnim[pn][0] < 8) {
                        // A human player in slot 0 only moves while he has the turn; everyone else
                        // moves freely.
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
                if (idx < 4) {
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
                // Frame data starts at index 6. Index 1 is the next animation (-1 for none), 2 the
                // step per tick, 3 and 4 the hit frame and tolerance, 5 the hold frame.
                frameCount = animData.length - 6;

                // A frame reached from below parks at animData[5]. The switch below can only fire
                // when animData[5] is at least frameCount or the frame was already past it.
                if (playerAnim[pn][1] <= (animData[5] << 16)) {
                    // With movementSpeed 24, a step of 65536 advances 49152, three quarters of a
                    // frame per tick.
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
                        // Wrapping by subtraction keeps the fraction: 8.5 with 8 frames becomes
                        // 0.5.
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

            // gameMode 0 overrides the bar each tick: always full in scenario 3, always empty
            // otherwise.
            if (gameMode == 0) {
                if (GameEngine.scenario == 3) {
                    playerEnergy[pn][2] = playerEnergy[pn][1];
                } else {
                    playerEnergy[pn][2] = 0;
                }
            }
        }
    }
}
