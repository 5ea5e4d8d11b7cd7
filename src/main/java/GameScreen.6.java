import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

/**
 * Game canvas and match logic. All state is static, so every instance shares one match.
 */
public final class GameScreen extends FullCanvas implements Runnable, Constants {
    /**
     * speedFactor is read as a fraction of 32, so 24 scales serve speeds by 0.75 and gravity by
     * 0.5625.
     */
    static int speedFactor = 24;
    static long lastTick;
    static long frameStart;
    /**
     * Each key sequence ends with 0, and the last row holds no keys. cheatNames and cheatStates
     * have one entry for each sequence before it.
     */
    static final byte[][] cheatCodes = {{53, 48, 42, 51, 50, 35, 0}, {50, 56, 52, 54, 42, 35, 0}, {51, 55, 57, 49, 53, 35, 0},
            {57, 50, 55, 49, 56, 35, 0}, {57, 53, 49, 55, 51, 35, 0}, {0}};
    static final String[] cheatNames = {"Display", "Always win", "Full Auto", "Unlock BlueBeck", "Unlock All"};
    static byte[] cheatStates = new byte[5];
    private static int reflectDot;
    private static int[] surfaceNormal = new int[3];
    private static int[] reflected = new int[3];
    private static int[] impulse = new int[4];
    static Random random;
    static int keysHeld = 0;
    static int keysPressed = 0;
    static boolean halted = true;
    static int winner = 0;
    static SoundConst sound;
    static int popupState = -1;
    static int scoreLimit = 3;
    private static int timer;
    private static boolean onUserActionStart;
    private static boolean actionPending;
    private static boolean suspended;
    private static int aimOffset;
    private static int serveSpeed;
    static int serveCounter;
    private static long nextServeTime;
    private static int swingMode;
    private static int meterColor;
    private static int animFrame;
    private static int swingDelay;
    private static int[] animData;
    private static final int[][] colliderShapes;
    private static int[][] colliders;
    private static int trailIndex;
    private static int impactScale;
    static boolean zoneMode;
    static boolean autoMode;
    static boolean swingLocked;
    static boolean swingStarted;
    static int faultCount;
    static int phase;
    static int activeSlot;
    static int zoneMask;
    static int adjustment;
    static int lastAdjustment;
    static int serveSide;
    static int serveTarget;
    static int spin;
    static int shotType;
    static boolean pointHandled;
    static boolean rallyOver;
    static boolean netHit;
    static int idlePlayerSide;
    static int courtSide;
    static int matchState;
    static int gameMode;
    static int[] cameraPos;
    static int[][] ballMatrix;
    static int[] ballPos;
    static int[] ballDir;
    static int[][] trail;
    static int[] ballState;
    static int[] ballVelocity;
    static int[] bounceMarks;
    static int[][] playerPos;
    static int[][] playerAnimState;
    static int[][] playerMotion;
    static int[][] playerDir;
    static int[][][] playerMatrix;
    static int[][] playerAngles;
    static int baseSpeed;
    static int[][] playerLabels;
    static int[] scores;
    static boolean aiDisabled;
    static int[] zoneFlash;
    private static int[] swingDurations;
    private static int[] swingTimers;
    private static int[] swingRelease;
    private static int[] swingPower;
    static boolean menuOpen;
    static int menuIndex;
    static int[][] commands;
    static int scrollX;
    static int scrollXSpeed;
    static int scrollY;
    static int scrollYSpeed;

    /**
     * One simulation tick, in order: players, trail and effects, ball flight and collisions,
     * bounce and zone scoring, point handling, then menu text, scrolling and the swing meter.
     * Nothing happens while halted.
     */
    private static final void updateGame() {
        int scratch = 0;
        int bounced = 0;
        int rightSide = 0;
        int leftSide = 0;
        int farHalf = 0;
        int nearHalf = 0;
        int netContact = 0;
        // The roll is drawn before the halted check, so the random sequence advances every tick,
        // even while halted.
        int roll = random.nextInt();
        if (halted) {
            return;
        }
        updatePlayers();
        // Trail lifetimes count down only while the ball moves; a stopped ball clears them all at
        // once.
        for (int i = 0; i < trail.length; i++) {
            if (ballState[2] > 0) {
                if (trail[i][3] > 0) {
                    trail[i][3]--;
                }
            } else {
                trail[i][3] = 0;
            }
        }
        // Only values above 1 grow, by 0.5 per tick up to 4.0 (262144); 65536 reaches the cap
        // after 6 ticks. The value 1 set on a hard bounce does not grow here.
        if (impactScale > 1) {
            impactScale += 32768;
            if (impactScale >= 262144) {
                impactScale = 262144;
            }
        }
        // Flight time advances only outside phases 0 and 6.
        if (phase != 0 && phase != 6) {
            ballState[3]++;
        }
        Tennis.transformVec(ballState, ballMatrix, ballVelocity);
        // gravity grows with the time the ball has been in flight
        ballVelocity[1] += ballState[3] * 45864 * (speedFactor * speedFactor) / 1024;
        for (int i = 0; i < colliderShapes.length; i++) {
            int hitDistance;
            // On a collider hit the velocity is rebuilt from hitDistance along the direction left
            // in ballDir. The stored speed ballState[2] loses 1/16, e.g. 65536 becomes 61440, and
            // flight time restarts at 0.
            if ((hitDistance = Tennis.computeDistance(ballPos, ballVelocity, colliders[i], ballDir, false)) != 0
                    && ballState[2] != 0) {
                Tennis.setViewFromVectors(ballMatrix, ballDir, ballPos);
                impulse[0] = impulse[1] = 0;
                impulse[2] = hitDistance;
                Tennis.transformVec(impulse, ballMatrix, ballVelocity);
                if (ballState[2] > ballState[2] / 16) {
                    ballState[2] -= ballState[2] / 16;
                } else {
                    ballState[2] = 0;
                }
                ballState[1] = ballState[3] = 0;
                // Outside phase 2 a collider hit counts as a bounce and adds 2 to adjustment,
                // enough to end the rally at the check below.
                if (phase != 2) {
                    bounced = 1;
                    adjustment += 2;
                }
                // zoneFlash[i] pairs with bit 1 << i of zoneMask, so index 10 is 1024. zoneMask is
                // written only while it is 0, which keeps the first zone of the point.
                zoneFlash[10] = 63;
                if (zoneMask == 0) {
                    zoneMask = 1024;
                }
            }
        }
        // net contact: bounce the ball back off the net plane
        if ((Math.abs(ballPos[0]) <= 3696230 || Math.abs(ballPos[0] + ballVelocity[0]) <= 3696230 && ballState[2] != 0)
                && ballPos[1] + ballVelocity[1] >= -327680 && !netHit) {
            // Lower than -273066 the ball meets the net face and is turned back along z. Between
            // that and -327680 it clips the top band and is deflected along y.
            if (ballPos[1] + ballVelocity[1] > -273066) {
                surfaceNormal[2] = 65536;
            } else {
                surfaceNormal[1] = 65536;
            }
            // Contact counts only when the sign of z changes during this step. For a ball crossing
            // from positive z the z component of the normal is negated.
            if (ballPos[2] < 0 && ballPos[2] + ballVelocity[2] >= 0) {
                netHit = true;
            } else if (ballPos[2] > 0 && ballPos[2] + ballVelocity[2] <= 0) {
                surfaceNormal[2] *= -1;
                netHit = true;
            }
            if (netHit) {
                // The ball is put back 1.0 on the side it came from. netContact then skips the
                // usual position step, so the ball never ends the tick across the net.
                if (ballPos[2] <= 0) {
                    ballPos[2] = -65536;
                } else {
                    ballPos[2] = 65536;
                }
                if (surfaceNormal[1] != 0) {
                    ballPos[1] = -327680;
                }
                // Flight time drops to 12/128, so gravity restarts almost from zero (40 ticks
                // become 3). Speed is then halved, e.g. 65536 becomes 32768.
                ballState[3] = ballState[3] * 12 / 128;
                // The guard is true for any positive speed and sends zero or negative speeds to 0,
                // so the speed never goes below 0 here.
                if (ballState[2] > ballState[2] / 2) {
                    ballState[2] -= ballState[2] / 2;
                } else {
                    ballState[2] = 0;
                }
                ballState[1] = 0;
                impulse[2] = ballState[2];
                Tennis.scaleVec(ballVelocity, 65536, reflected);
                // The copied velocity is mirrored about the unit surface normal as r - 2(n·r)n.
                // ballMatrix is then rebuilt along the new direction, and the velocity is
                // re-derived from the reduced speed.
                reflectDot = Tennis.dotVec(surfaceNormal, reflected) * 2;
                reflected[0] -= Tennis.fixedMul(reflectDot, surfaceNormal[0]);
                reflected[1] -= Tennis.fixedMul(reflectDot, surfaceNormal[1]);
                reflected[2] -= Tennis.fixedMul(reflectDot, surfaceNormal[2]);
                Tennis.computeDirection(Constants.REFERENCE_AXIS, reflected, ballDir, false);
                Tennis.setViewFromVectors(ballMatrix, ballDir, ballPos);
                Tennis.transformVec(impulse, ballMatrix, ballVelocity);
                // Outside the serve phases 1 and 2, a net touch keeps the rally going and clears
                // the fault state. During a serve it is a fault. rallyOver lets faultCount rise
                // only once per point, and on the second fault the serve passes to the other slot.
                if (phase != 2 && phase != 1) {
                    netHit = false;
                    rallyOver = false;
                    faultCount = 0;
                } else {
                    if (!rallyOver) {
                        if (faultCount == 1) {
                            // This parses as (activeSlot + 1) & 1, so 0 and 1 swap and -1 becomes
                            // 0.
                            activeSlot = activeSlot + 1 & 1;
                        }
                        faultCount++;
                    }
                    rallyOver = true;
                }
                netContact = 1;
            }
        }
        // Trail points are added only while the ball moves and spin is nonzero, and each lasts 10
        // ticks.
        if (ballState[2] > 0 && spin != 0) {
            Tennis.copyVec(trail[trailIndex], ballPos);
            trail[trailIndex++][3] = 10;
        }
        // The index wraps after 20, so trail needs at least 20 rows.
        if (trailIndex >= 20) {
            trailIndex -= 20;
        }
        if (netContact == 0) {
            Tennis.addVec(ballPos, ballVelocity);
        }
        // Flashes fade by 8 per tick and stop at 0, so 127 lasts 16 ticks and 63 lasts 8.
        for (int i = 0; i < zoneFlash.length; i++) {
            if (zoneFlash[i] > 0) {
                zoneFlash[i] -= 8;
                if (zoneFlash[i] < 0) {
                    zoneFlash[i] = 0;
                }
            }
        }
        // ground bounce
        if (ballPos[1] > 0 && phase >= 1 && netContact == 0 && ballState[2] != 0) {
            bounced = 1;
            adjustment++;
            int speed = Tennis.vecLength(ballPos);
            surfaceNormal[0] = surfaceNormal[2] = 0;
            surfaceNormal[1] = -65536;
            ballPos[1] = 0;
            if (adjustment == 1) {
                bounceMarks[3] = ballPos[0];
            } else {
                bounceMarks[3] = bounceMarks[0];
            }
            Tennis.scaleVec(ballVelocity, 65536, reflected);
            reflectDot = Tennis.dotVec(surfaceNormal, reflected) * 2;
            reflected[0] -= Tennis.fixedMul(reflectDot, surfaceNormal[0]);
            reflected[1] -= Tennis.fixedMul(reflectDot, surfaceNormal[1]);
            reflected[2] -= Tennis.fixedMul(reflectDot, surfaceNormal[2]);
            Tennis.computeDirection(Constants.REFERENCE_AXIS, reflected, ballDir, false);
            Tennis.setViewFromVectors(ballMatrix, ballDir, ballPos);
            impulse[0] = impulse[1] = 0;
            impulse[2] = speed;
            Tennis.transformVec(impulse, ballMatrix, ballVelocity);
            // Outside phase 1 the landing spot is classified. It is in play only within |x| <
            // 1540096 and |z| < 2228224.
            if (phase != 1) {
                // Positive z lights zones 0 to 4, negative z lights zones 5 to 9, and z exactly 0
                // lights the matching zones of both halves. Lanes with |x| at or beyond 1155072
                // count as in only when zoneMode is set.
                if (Math.abs(ballMatrix[3][0]) < 1540096 && Math.abs(ballMatrix[3][2]) < 2228224) {
                    if (ballMatrix[3][2] > 0) {
                        if (ballMatrix[3][0] <= -1155072) {
                            if (!zoneMode) {
                                zoneFlash[10] = 63;
                                if (zoneMask == 0) {
                                    zoneMask = 1024;
                                }
                                // An out first bounce (adjustment 1) passes activeSlot to the
                                // other slot and moves the 4263936 label to it. The extra
                                // increment brings adjustment to 2, so the rally ends.
                                if (adjustment == 1) {
                                    activeSlot = activeSlot + 1 & 1;
                                    playerLabels[activeSlot + 1 & 1][4] = 0;
                                    playerLabels[activeSlot][4] = 4263936;
                                    sound.playSound(10);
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
                                    playerLabels[activeSlot + 1 & 1][4] = 0;
                                    playerLabels[activeSlot][4] = 4263936;
                                    sound.playSound(10);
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
                                    playerLabels[activeSlot + 1 & 1][4] = 0;
                                    playerLabels[activeSlot][4] = 4263936;
                                    sound.playSound(10);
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
                                    playerLabels[activeSlot + 1 & 1][4] = 0;
                                    playerLabels[activeSlot][4] = 4263936;
                                    sound.playSound(10);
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
                        playerLabels[activeSlot + 1 & 1][4] = 0;
                        playerLabels[activeSlot][4] = 4263936;
                        sound.playSound(10);
                    }
                    if (adjustment == 1) {
                        activeSlot = activeSlot + 1 & 1;
                    }
                    adjustment++;
                }
            } else {
                // During the toss phase a ground touch costs one fault per point. If no swing had
                // started, the fault count is cleared instead.
                if (!rallyOver) {
                    faultCount++;
                    zoneFlash[10] = 63;
                    if (zoneMask == 0) {
                        zoneMask = 1024;
                    }
                    adjustment++;
                }
                rallyOver = true;
                if (phase == 1 && !swingStarted) {
                    faultCount = 0;
                }
            }
            // A ground bounce keeps 3/4 of the speed, e.g. 65536 becomes 49152.
            if (ballState[2] > 0) {
                if (ballState[2] > ballState[2] / 4) {
                    ballState[2] -= ballState[2] / 4;
                } else {
                    ballState[2] = 0;
                }
                // impactScale becomes 1 here, so while it stays nonzero the bounce sound does not
                // repeat. aiDisabled mutes the sound.
                if (impactScale == 0 && ballState[2] > 65536) {
                    if (!aiDisabled) {
                        sound.playSound(8);
                    }
                    impactScale = 1;
                }
            }
            ballState[1] = ballState[3] = 0;
        }
        // Row 3 of ballMatrix carries the ball position, and the zone tests read it, so it is
        // synced after every move.
        ballMatrix[3][0] = ballPos[0];
        ballMatrix[3][1] = ballPos[1];
        ballMatrix[3][2] = ballPos[2];
        // The point ends on any of four conditions: a second bounce (adjustment 2 or more), a
        // fault or out call (rallyOver), baseSpeed reaching scoreLimit, or onUserActionStart. The
        // ball itself is stopped only once its speed is 1.0 (65536) or less.
        if (bounced != 0 && adjustment >= 2 || rallyOver || baseSpeed >= scoreLimit || onUserActionStart) {
            switch (phase) {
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
                    updateUnits(3);
                    break;
                case 2:
                    if (ballState[2] <= 65536 && !aiDisabled) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                        activeSlot = idlePlayerSide;
                        if (onUserActionStart) {
                            placePlayers(-1, 5);
                            onUserActionStart = false;
                        } else {
                            placePlayers(-1, idlePlayerSide);
                        }
                        performAction(idlePlayerSide, 6, 0, 0);
                        break;
                    }
                    updateUnits(2);
                    break;
                case 3:
                case 4:
                case 5:
                    if (ballState[2] <= 65536 && !aiDisabled) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                        // After two faults no slot is active (-1).
                        if (rallyOver && faultCount == 2) {
                            activeSlot = -1;
                        } else {
                            activeSlot = idlePlayerSide;
                        }
                        if (onUserActionStart) {
                            placePlayers(-1, 5);
                            onUserActionStart = false;
                            actionPending = false;
                        } else {
                            placePlayers(-1, idlePlayerSide);
                        }
                        performAction(idlePlayerSide, 6, 0, 0);
                        break;
                    }
                    updateUnits(2);
                    break;
                case 6:
                    if (ballState[2] <= 65536) {
                        ballState[0] = ballState[1] = ballState[2] = ballState[3] = 0;
                    }
                    if (!onUserActionStart) {
                        updateUnits(4);
                    }
                    // Phase 6 waits until neither player is moving (both playerMotion[*][2] are 0)
                    // before setting up the next point.
                    if ((playerMotion[0][2] | playerMotion[1][2]) == 0 && !aiDisabled) {
                        if (onUserActionStart) {
                            placePlayers(-1, 5);
                            onUserActionStart = false;
                            break;
                        }
                        switch (matchState) {
                            case 0:
                            case 1:
                                placePlayers(idlePlayerSide, -1);
                                performAction(idlePlayerSide, 0, 0, 0);
                                // With gameMode 0 and a nonzero controlMode the ball is held
                                // 334233 above the server, half the 668467 toss height.
                                if (gameMode == 0 && SoundConst.controlMode != 0) {
                                    ballPos[0] = playerPos[idlePlayerSide][0];
                                    ballPos[1] = playerPos[idlePlayerSide][1] - 334233;
                                    ballPos[2] = playerPos[idlePlayerSide][2];
                                }
                                break;
                            case 4:
                                if (timer <= 0) {
                                    halted = true;
                                    if (gameMode != 0) {
                                        winner = 1;
                                        // Ties go to slot 1; slot 0 wins only with a strictly
                                        // higher score.
                                        if (scores[0] > scores[1]) {
                                            winner = 0;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if (timer <= 0 && !aiDisabled) {
                                    // Reaching scoreLimit leads to placePlayers(-1, 4). Otherwise
                                    // the next point starts on courtSide 0 with idlePlayerSide
                                    // serving.
                                    if (baseSpeed >= scoreLimit) {
                                        placePlayers(-1, 4);
                                        break;
                                    }
                                    courtSide = 0;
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
            switch (phase) {
                case 0:
                    {
                        int moved = 0;
                        // A human serves only from slot 0 outside autoMode. Held keys 1 and 2 move
                        // x by 1.0, and any of the three shot keys (0x1c covers 4, 8 and 0x10)
                        // starts the toss.
                        if (isHumanTurn(0) && activeSlot == 0 && !autoMode) {
                            if ((keysHeld & 1) != 0) {
                                playerPos[activeSlot][0] += 65536;
                                moved = 1;
                            } else if ((keysHeld & 2) != 0) {
                                playerPos[activeSlot][0] -= 65536;
                                moved = 1;
                            }
                            if ((keysPressed & 0x1c) != 0) {
                                performAction(-1, 1, 0, 0);
                            }
                        } else if ((roll >> 12 & 1) == 0) {
                            if ((roll >> 10 & 1) == 0) {
                                if (gameMode == 0 && SoundConst.controlMode != 0) {
                                    if (courtSide == 0) {
                                        // These clamps keep aimOffset within 0..3 on courtSide 0
                                        // and 5..8 on courtSide 1.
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
                                    playerPos[activeSlot][0] -= 16384;
                                }
                                moved = 1;
                            } else if ((roll >> 6 & 1) == 0) {
                                if (gameMode == 0 && SoundConst.controlMode != 0) {
                                    if (courtSide == 0) {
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
                                    playerPos[activeSlot][0] += 16384;
                                }
                                moved = 1;
                            }
                        } else if (Tennis.currentTime >= nextServeTime) {
                            if (gameMode == 0 && SoundConst.controlMode != 0) {
                                shotType = 1;
                                if (SoundConst.controlMode == 3) {
                                    // controlMode 3 adds either 0 or 1.0 to serveSpeed, taken from
                                    // bit 10 of the roll.
                                    serveSpeed = 9963520 + (roll << 6 & 0x10000);
                                }
                                if (!autoMode && serveCounter > 0) {
                                    serveCounter--;
                                }
                                // The toss starts 123207 to one side of the server, the side
                                // depending on the sign of their z. At positive z with positive x
                                // it moves twice as far.
                                if (playerPos[activeSlot][2] < 0) {
                                    ballPos[0] = playerPos[activeSlot][0] + 123207;
                                } else {
                                    ballPos[0] = playerPos[activeSlot][0] - 123207;
                                    if (playerPos[activeSlot][0] > 0) {
                                        ballPos[0] -= 123207;
                                    }
                                }
                                ballPos[1] = playerPos[activeSlot][1] - 668467;
                                ballPos[2] = playerPos[activeSlot][2];
                                ballDir[0] = playerDir[activeSlot][0] + Tennis.toAngle(90);
                                ballDir[1] = playerDir[activeSlot][1];
                                ballDir[2] = playerDir[activeSlot][2];
                                ballState[0] = ballState[1] = ballState[3] = 0;
                                // Serve speed is 412776 scaled by speedFactor / 32, which gives
                                // 309582 at speedFactor 24.
                                ballState[2] = 412776 * speedFactor / 32;
                                serveTarget = 0;
                                serveSide = 0;
                                pointHandled = false;
                                netHit = false;
                                rallyOver = false;
                                Tennis.setViewFromVectors(ballMatrix, ballDir, ballPos);
                                if (courtSide == 0) {
                                    // The first argument is 47 to 54, from three random bits. The
                                    // second runs from 6 (aimOffset 0, or 5 on courtSide 1) to 30
                                    // (aimOffset 3, or 8 on courtSide 1), so both ends of the
                                    // court aim over the same range.
                                    performAction(-1, 2, 50 + ((random.nextInt() & 7) - 3), 50 + ((aimOffset - 5) * 8 - 4));
                                } else {
                                    performAction(-1, 2, 50 + ((random.nextInt() & 7) - 3), 50 + ((aimOffset - 10) * 8 - 4));
                                }
                                // The serve fields are set again after performAction, so the new
                                // point starts with them cleared whatever that call left in them.
                                serveTarget = 0;
                                serveSide = 0;
                                pointHandled = false;
                                rallyOver = false;
                                netHit = false;
                            } else {
                                performAction(-1, 1, 0, 0);
                            }
                        }
                        if (moved != 0) {
                            if (gameMode == 0 && SoundConst.controlMode != 0) {
                                ballPos[0] = playerPos[activeSlot][0];
                                ballPos[1] = playerPos[activeSlot][1] - 334233;
                                ballPos[2] = playerPos[activeSlot][2];
                            } else {
                                applyAnimation(activeSlot, 2);
                                // A moving server is kept on their half of the baseline: x within
                                // -1155072..0 on courtSide 0 and 0..1155072 on courtSide 1.
                                if (courtSide == 0) {
                                    if (playerPos[activeSlot][0] > 0) {
                                        playerPos[activeSlot][0] = 0;
                                    }
                                    if (playerPos[activeSlot][0] < -1155072) {
                                        playerPos[activeSlot][0] = -1155072;
                                    }
                                } else {
                                    if (playerPos[activeSlot][0] < 0) {
                                        playerPos[activeSlot][0] = 0;
                                    }
                                    if (playerPos[activeSlot][0] > 1155072) {
                                        playerPos[activeSlot][0] = 1155072;
                                    }
                                }
                                Tennis.setViewFromVectors(playerMatrix[activeSlot], playerDir[activeSlot], playerPos[activeSlot]);
                            }
                        } else {
                            applyAnimation(activeSlot, 0);
                        }
                        updateUnits(3);
                        break;
                    }
                case 1:
                    {
                        // heightGap is the ball's distance from height 1336934. A hit needs three
                        // things: heightGap within 222822, the ball falling (positive y velocity),
                        // and the swing time within animData[4] of animData[3], all in 16.16.
                        int heightGap = Math.abs(Math.abs(ballPos[1]) - 1336934);
                        animFrame = playerAnimState[activeSlot][0];
                        animData = animTables[activeSlot][animFrame];
                        // Once the ball no longer rises, swingMode and this slot's release and
                        // timer go back to 0.
                        if (swingMode != 0 && ballVelocity[1] >= 0) {
                            swingRelease[activeSlot] = swingTimers[activeSlot] = 0;
                            swingMode = 0;
                        }
                        // The shot can be chosen only until the swing reaches its hold frame
                        // animData[5]. Key 0x10 picks shot 1, key 4 shot 0 and key 8 shot 2, and
                        // the timer value at the press becomes the release point.
                        if (playerAnimState[activeSlot][1] <= animData[5] << 16) {
                            if (isHumanTurn(1) && activeSlot == 0 && !autoMode) {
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
                                        swingRelease[activeSlot] = swingTimers[activeSlot];
                                    }
                                }
                            } else if (ballVelocity[1] > 206388 * speedFactor / 32) {
                                swingRelease[activeSlot] = swingTimers[activeSlot];
                            }
                        }
                        // The animation waits at the hold frame until a release exists. Stepping
                        // one unit past it starts the swing and sets swingStarted.
                        if (!applyAnimation(activeSlot, 8) && swingRelease[activeSlot] != 0
                                && playerAnimState[activeSlot][1] == animData[5] << 16) {
                            playerAnimState[activeSlot][1]++;
                            swingLocked = false;
                            swingStarted = true;
                        }
                        int timingGap;
                        if (playerAnimState[activeSlot][0] == 8 && playerAnimState[activeSlot][1] > animData[5] << 16
                                && heightGap <= 222822 && ballVelocity[1] > 0
                                && (timingGap = Math.abs(playerAnimState[activeSlot][1] - (animData[3] << 16))) <= animData[4] << 16) {
                            if (activeSlot == 0) {
                                swingLocked = false;
                            }
                            playerAngles[activeSlot][0] -= 87381;
                            performAction(-1, 2, -1, -1);
                            // spin becomes -10, 0 or 10 for shots 0, 1 and 2 and decays by one per
                            // tick toward 0. The shot type returns to 1 for the next swing.
                            spin = shotType * 10 - 10;
                            shotType = 1;
                        }
                        updateUnits(3);
                        break;
                    }
                case 2:
                    if (adjustment < 2 && !rallyOver) {
                        if (adjustment == 1 && adjustment != lastAdjustment) {
                            // serveTarget holds a half in its high byte (1 or 2) and a side in its
                            // low byte (1 or 2). The first bounce must set exactly the expected
                            // half and side flags. Anything else is a fault, counted once per
                            // point, and the second fault passes the serve to the other slot.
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
                            if (!rallyOver && !netHit) {
                                updateUnits(1);
                                break;
                            }
                            updateUnits(2);
                            break;
                        }
                        updateUnits(1);
                        break;
                    }
                    updateUnits(2);
                    break;
                case 3:
                case 4:
                case 5:
                    if (adjustment < 2 && !rallyOver) {
                        // In a rally the first bounce only has to land in the half given by
                        // serveTarget >> 8. A miss passes activeSlot to the other slot and raises
                        // adjustment to 2, which ends the rally.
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
                                updateUnits(1);
                                break;
                            }
                            updateUnits(2);
                            break;
                        }
                        updateUnits(1);
                        break;
                    }
                    updateUnits(2);
                    break;
                case 6:
                    if (!onUserActionStart) {
                        updateUnits(4);
                    }
                    if ((playerMotion[0][2] | playerMotion[1][2]) == 0 && !aiDisabled) {
                        actionPending = false;
                        if (onUserActionStart) {
                            adjustment += 2;
                            break;
                        }
                        switch (matchState) {
                            case 0:
                            case 1:
                                activeSlot = -1;
                                placePlayers(idlePlayerSide, -1);
                                performAction(idlePlayerSide, 0, 0, 0);
                                if (gameMode == 0 && SoundConst.controlMode != 0) {
                                    ballPos[0] = playerPos[idlePlayerSide][0];
                                    ballPos[1] = playerPos[idlePlayerSide][1] - 334233;
                                    ballPos[2] = playerPos[idlePlayerSide][2];
                                }
                                break;
                            case 5:
                                if (timer <= 0 && !aiDisabled) {
                                    if (baseSpeed >= scoreLimit) {
                                        placePlayers(-1, 4);
                                        break;
                                    }
                                    courtSide = 0;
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
            updateUnits(2);
        }
        // A net contact outside the serve phases, with no fault, only clears the fault count and
        // the net flag. Every other ending awards the point, gated by pointHandled.
        if ((bounced != 0 && adjustment >= 2 || rallyOver || netContact != 0 && netHit) && !pointHandled) {
            if (!rallyOver && phase != 2 && phase != 1 && adjustment != 0 && netHit) {
                faultCount = 0;
                netHit = false;
            } else {
                awardPoint();
            }
        }
        // lastAdjustment lets the first-bounce checks run only on the tick when adjustment becomes
        // 1.
        lastAdjustment = adjustment;
        if (gameMode == 0) {
            if (menuOpen) {
                if (SoundConst.scrollState >= 2) {
                    if (SoundConst.images[SoundConst.imageIds[0]] == null) {
                        SoundConst.imageIds[0] = SoundConst.createText(256, 17, 49, 3, 208, Tennis.strings[0].length() << 2, 17, 0, -1, Tennis.strings[0]);
                    }
                    if ((keysPressed & 0x40) != 0) {
                        selectMenu(1);
                        // Clearing bit 0x40 from keysHeld and all of keysPressed keeps the
                        // selection from repeating or reaching other handlers this tick.
                        keysHeld &= 0xffbf;
                        keysPressed = 0;
                    } else if ((keysPressed & 0x10) != 0) {
                        if (SoundConst.offset < SoundConst.limit && (commands[menuIndex][3] & 4) == 4) {
                            SoundConst.scrollState = 1;
                        }
                    } else if ((keysPressed & 8) != 0) {
                        if (SoundConst.offset < SoundConst.limit) {
                            SoundConst.offset += 15;
                        }
                    } else if ((keysPressed & 4) != 0 && SoundConst.offset > 0) {
                        SoundConst.offset -= 15;
                    }
                } else {
                    if (popupState == 2) {
                        SoundConst.setImage(SoundConst.imageIds[0], 0, null);
                    }
                    if (keysPressed != 0) {
                        SoundConst.scrollTo(true, SoundConst.limit);
                        SoundConst.target = SoundConst.offset + SoundConst.limit;
                    } else if (SoundConst.scrollState == 0) {
                        if (SoundConst.offset >= -SoundConst.margin) {
                            SoundConst.offset -= SoundConst.step();
                            if (SoundConst.offset <= -SoundConst.margin) {
                                // This toggles scrollState between 0 and 1. State 2 means the text
                                // has stopped, and command flag 8 keeps it cycling instead.
                                SoundConst.scrollState = SoundConst.scrollState + 1 & 1;
                            }
                        } else {
                            SoundConst.offset += SoundConst.step();
                            if (SoundConst.offset >= -SoundConst.margin) {
                                SoundConst.scrollState = SoundConst.scrollState + 1 & 1;
                            }
                        }
                    } else if (SoundConst.scrollState == 1) {
                        if (SoundConst.offset < SoundConst.limit + SoundConst.margin - 14) {
                            if (SoundConst.offset < SoundConst.target) {
                                SoundConst.offset += SoundConst.step();
                                if (SoundConst.offset >= SoundConst.target) {
                                    if ((commands[menuIndex][3] & 8) == 8) {
                                        SoundConst.scrollState = SoundConst.scrollState + 1 & 1;
                                    } else {
                                        SoundConst.scrollState = 2;
                                    }
                                    SoundConst.target = SoundConst.offset + SoundConst.limit - 14;
                                }
                            } else {
                                SoundConst.offset += SoundConst.step();
                                if (SoundConst.offset >= SoundConst.limit + SoundConst.margin - 14) {
                                    if ((commands[menuIndex][3] & 8) == 8) {
                                        SoundConst.scrollState = SoundConst.scrollState + 1 & 1;
                                    } else {
                                        SoundConst.scrollState = 2;
                                    }
                                    SoundConst.target = SoundConst.offset + SoundConst.limit - 14;
                                }
                            }
                        } else {
                            SoundConst.scrollState = 2;
                            SoundConst.target = SoundConst.offset;
                        }
                    }
                }
            } else if (timer != 0) {
                if (SoundConst.scrollState >= 2) {
                    if ((keysPressed & 0x10) != 0) {
                        timer = 0;
                    } else if ((keysHeld & 8) != 0) {
                        if (SoundConst.offset < SoundConst.limit) {
                            SoundConst.offset += 15;
                        }
                    } else if ((keysHeld & 4) != 0 && SoundConst.offset > 0) {
                        SoundConst.offset -= 15;
                        SoundConst.offset -= 15;
                    }
                } else if (keysHeld != 0) {
                    SoundConst.scrollTo(true, SoundConst.limit);
                } else {
                    SoundConst.resetScroll(0);
                }
            }
        } else if (timer > 0 && !menuOpen) {
            // Outside gameMode 0 the timer counts down by Tennis.elapsed while the menu is closed,
            // and it stops at 0.
            timer = (int) (timer - 1L * Tennis.elapsed);
            if (timer < 0) {
                timer = 0;
            }
        }
        // Scroll speed grows by half each tick while scrollY is above 16384, up to 4096, and
        // shrinks by a third below that, down to 1024. From 1024 it runs 1536, 2304, 3456, 4096.
        // Reaching 0 stops it.
        if (scrollYSpeed != 0) {
            scrollY -= scrollYSpeed;
            if (scrollY > 16384) {
                scrollYSpeed = scrollYSpeed * 3 / 2;
                if (scrollYSpeed > 4096) {
                    scrollYSpeed = 4096;
                }
            } else {
                scrollYSpeed = scrollYSpeed * 2 / 3;
                if (scrollYSpeed < 1024) {
                    scrollYSpeed = 1024;
                }
            }
            if (scrollY < 0) {
                scrollY = 0;
                scrollYSpeed = 0;
            }
        }
        if (scrollXSpeed != 0) {
            scrollX -= scrollXSpeed;
            if (scrollY > 16384) {
                scrollXSpeed = scrollXSpeed * 3 / 2;
                if (scrollXSpeed > 4096) {
                    scrollXSpeed = 4096;
                }
            } else {
                scrollXSpeed = scrollXSpeed * 2 / 3;
                if (scrollXSpeed < 1024) {
                    scrollXSpeed = 1024;
                }
            }
            if (scrollX < 0) {
                scrollX = 0;
                scrollXSpeed = 0;
            }
        }
        swingTimers[0]++;
        swingTimers[1]++;
        if (spin > 0) {
            spin--;
        }
        if (spin < 0) {
            spin++;
        }
        int meterValue = 0;
        swingPower[activeSlot] = 0;
        // power meter level for the current swing
        switch (swingMode) {
            case 0:
                // The mode 0 window opens at 25% of the swing duration and spans 50%. A recorded
                // release freezes the progress. With a duration of 100 the meter rises from tick
                // 25, peaks at 50 and is back at 0 by 75.
                if (swingTimers[activeSlot] >= swingDurations[activeSlot] * 25 / 100) {
                    int progress;
                    if (swingRelease[activeSlot] != 0) {
                        progress = swingRelease[activeSlot] - swingDurations[activeSlot] * 25 / 100;
                    } else {
                        progress = swingTimers[activeSlot] - swingDurations[activeSlot] * 25 / 100;
                    }
                    int range;
                    if ((range = swingDurations[activeSlot] / 2) > 0) {
                        if (progress > range) {
                            progress = range;
                        }
                        swingPower[activeSlot] = Math.abs(Tennis.sinFixed(progress * 205887 / range) * 255 / 65536);
                    }
                }
                break;
            case 1:
                // The mode 1 window opens at half the duration, spans 60%, and ignores any
                // release.
                if (swingTimers[activeSlot] >= swingDurations[activeSlot] / 2) {
                    int progress = swingTimers[activeSlot] - swingDurations[activeSlot] / 2;
                    int range;
                    if ((range = swingDurations[activeSlot] * 60 / 100) > 0) {
                        if (progress > range) {
                            progress = range;
                        }
                        swingPower[activeSlot] = Math.abs(Tennis.sinFixed(progress * 205887 / range) * 255 / 65536);
                    }
                }
                break;
            case 2:
                {
                    // Mode 2 uses the raw release value as the progress whenever one exists.
                    int progress;
                    if (swingRelease[activeSlot] != 0) {
                        progress = swingRelease[activeSlot];
                    } else {
                        progress = swingTimers[activeSlot] - swingDurations[activeSlot] / 2;
                    }
                    int range;
                    if ((range = swingDurations[activeSlot] * 60 / 100) > 0) {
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
        // Only slot 0 gets a meter colour.
        if (activeSlot == 0) {
            if (swingPower[activeSlot] == 0) {
                meterColor = 0;
            } else {
                // Shift binds looser than subtraction, so this is (255 - p) << 16. Red fades and
                // green grows with power, fully opaque; a power of 255 gives 0xFF00FF00. Zero
                // power leaves the colour at 0.
                meterColor = 255 - swingPower[activeSlot] << 16 | swingPower[activeSlot] << 8 | 0xff000000;
            }
        }
        if (activeSlot != 0) {
            meterColor = 0;
        }
    }
}
