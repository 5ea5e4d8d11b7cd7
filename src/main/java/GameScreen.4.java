import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

public final class GameScreen extends FullCanvas implements Runnable, Constants
{
    static int movementSpeed = 24;

    static boolean reverse;

    private static int dotScale;

    private static int[] axis = new int[3];

    private static int[] offset = new int[3];

    private static int[] scratchC = new int[3];

    private static int[] scratchD = new int[4];

    static Random random;

    static GameEngine soundPlayer;

    static int mode = -1;

    static int level = 3;

    private static boolean gameOver;

    private static boolean ballHit;

    private static boolean ready;

    private static boolean serve;

    static int shotPower;

    static int lift;

    private static int ballSpin;

    static int handicap;

    private static int serveState;

    static boolean gameActive;

    static boolean hasBonus;

    static int combo;

    static int difficulty;

    static int activeSlot;

    static int actionTicks;

    static int adjustment;

    static int landed;

    static int hit;

    static int shotType;

    static int lastSwing;

    static boolean ballNetted;

    static boolean ballOut;

    static boolean blocked;

    static int idlePlayerSide;

    static int facing;

    static int gameMode;

    static int lapCount;

    static int ballSpeed;

    static int[][] rotation;

    static int[][] cameraMatrix2;

    static int[] ballPos2;

    static int[] ballVelocity2;

    static int[] ballPos;

    static int[] ballAcc;

    static int[] angVel;

    static int[] courtPosition;

    static int[][] aiTargetPos;

    static int[][] offsets;

    static int[][] playerState;

    static int[] shotOffset;

    static int[][] playerStats;

    static int baseSpeed;

    static int[][] cells;

    static int[][][] cellData;

    static int[] hitCount;

    static boolean aiDisabled;

    private static int[] power;

    private static int[] shotCounters;

    private static int[] bonusValues;

    private static int[] courtX;

    static int[] badgeColors;

    static int[] facingDirection;

    // Steps the ball flight until it has bounced and risen back above the
    // ground, then places the receiving player relative to the bounce point.
    private static final void simulateShot()
    {
        int r = random.nextInt();
        int[] ballPosT = {
                ballPos[0], ballPos[1], ballPos[2], ballPos[3]
        };
        Tennis.copyVec(angVel, ballPos2);
        int[] posi = {
                ballAcc[0], ballAcc[1], ballAcc[2]
        };
        boolean moving = true;
        boolean startGame = false;

        axis[2] = 0;
        axis[0] = 0;
        axis[1] = -65536;

        // Per-shot counters restart here. Action 1 keeps shotCounters and serveState.
        switch (difficulty)
        {
        case 5:
        case 4:
        case 2:
            bonusValues[activeSlot] = 0;
            shotCounters[activeSlot] = 0;
            power[activeSlot] = 0;
            serveState = 1;
            break;
        case 1:
            bonusValues[activeSlot] = 0;
            power[activeSlot] = 0;
            break;
        }

        // Positive y is downward: gravity adds to posi[1], and angVel[1] > 0 counts as reaching
        // the ground. The loop exits only after a bounce, on the first step whose y is positive
        // again, near the top of the rebound. Without a bounce it never exits.
        while (moving)
        {
            // Ticks stay frozen for actions 0 and 6. performAction returns before simulating
            // either of them.
            if ((difficulty != 0) && (difficulty != 6))
            {
                ballPosT[3]++;
            }
            Tennis.transformVec(ballPosT, cameraMatrix2, posi);
            // Gravity grows with the tick count in ballPosT[3], which each bounce resets to 0. At
            // movementSpeed 24 the term is t*45864*576/1024, about 25798 per tick. The product is
            // evaluated left to right, so t*26417664 passes 2^31 once t reaches 82.
            posi[1] += ballPosT[3] * 45864 * (movementSpeed * movementSpeed)
                    / 1024;

            Tennis.addVec(angVel, posi);

            // power counts every step for actions 5, 4 and 2. For action 1 it counts only downward
            // steps before the first bounce.
            if ((difficulty == 5) || (difficulty == 4) || (difficulty == 2))
            {
                power[activeSlot]++;
            }
            else if ((difficulty == 1) && (posi[1] >= 0) && !startGame)
            {
                power[activeSlot]++;
            }
            if (angVel[1] > 0)
            {
                // Only the first bounce is recorded, so later bounces keep the first landing spot
                // in courtPosition.
                if (!startGame)
                {
                    courtPosition[0] = angVel[0];
                    courtPosition[1] = 0;
                    courtPosition[2] = angVel[2];
                    courtPosition[3] = courtPosition[0];
                }
                int v = Tennis.vecLength(angVel);
                angVel[1] = 0;
                Tennis.scaleVec(posi, 65536, offset);
                // With axis a unit normal, offset - 2(offset·axis)axis mirrors the incoming step
                // across the ground plane, which gives the rebound direction.
                dotScale = 2 * Tennis.dotVec(axis, offset);
                offset[0] -= Tennis.fixedMul(dotScale, axis[0]);
                offset[1] -= Tennis.fixedMul(dotScale, axis[1]);
                offset[2] -= Tennis.fixedMul(dotScale, axis[2]);

                Tennis.computeDistance(Constants.emptyTriplet, offset,
                        scratchC, false);
                Tennis.setViewFromVectors(rotation, scratchC, angVel);
                scratchC[0] = 0;
                scratchC[1] = 0;
                scratchC[2] = v;
                Tennis.transformVec(scratchC, rotation, posi);
                // The z entry that transformVec turns into the step loses a quarter per bounce,
                // e.g. 400000 becomes 300000.
                ballPosT[2] -= ballPosT[2] / 4;
                ballPosT[3] = 0;
                ballPosT[1] = 0;
                startGame = true;
            }
            if (startGame)
            {
                if ((posi[1] > 0) && (angVel[1] <= 668467))
                {
                    moving = false;
                }
            }
        }

        angVel[1] = 0;

        Tennis.copyVec(playerState[activeSlot], angVel);
        shotOffset[activeSlot] = 0;
        int dif = playerState[activeSlot][0] - aiTargetPos[activeSlot][0];

        // 1048576 is 16.0 in 16.16. The sign of dif picks the side the receiver is offset to.
        if (Math.abs(dif) >= 1048576)
        {
            if (dif > 0)
            {
                // Offset is 338820 adjusted by the integer part of x times 107806/47. With x at
                // 3.0, that is 6881, giving 331939.
                shotOffset[activeSlot] = -(338820
                        - 107806 * (angVel[0] >> 16) / 47);
            }
            else
            {
                shotOffset[activeSlot] = 338820
                        + 107806 * (angVel[0] >> 16) / 47;
            }
        }
        else
        {
            if (Math.abs(playerState[activeSlot][0]) < 616038)
            {
                // (r >> 1) & 3 equals 1 one time in four, choosing the positive offset.
                if (((r >> 1) & 3) == 1)
                {
                    shotOffset[activeSlot] = 338820
                            - 107806 * (angVel[0] >> 16) / 47;
                }
                else
                {
                    shotOffset[activeSlot] = -(338820
                            + 107806 * (angVel[0] >> 16) / 47);
                }
            }
            else
            {
                if (playerState[activeSlot][2] > 0)
                {
                    if (playerState[activeSlot][0] < 0)
                    {
                        shotOffset[activeSlot] = -(338820
                                - 107806 * (angVel[0] >> 16) / 47);
                    }
                    else
                    {
                        shotOffset[activeSlot] = 338820
                                + 107806 * (angVel[0] >> 16) / 47;
                    }
                }
                else
                {
                    if (playerState[activeSlot][0] > 0)
                    {
                        shotOffset[activeSlot] = -(338820
                                - 107806 * (angVel[0] >> 16) / 47);
                    }
                    else
                    {
                        shotOffset[activeSlot] = 338820
                                + 107806 * (angVel[0] >> 16) / 47;
                    }
                }
            }
        }

        if (playerState[activeSlot][2] > 0)
        {
            playerState[activeSlot][0] = angVel[0] + shotOffset[activeSlot];
        }
        else
        {
            playerState[activeSlot][0] = angVel[0] - shotOffset[activeSlot];
        }

        // (activeSlot + 1) & 1 is the other slot. It only works while activeSlot stays 0 or 1.
        Tennis.copyVec(playerState[(activeSlot + 1) & 1], aiTargetPos[(activeSlot + 1) & 1]);

        // Clamps z to ±3119513, about ±47.6 in 16.16.
        if (playerState[activeSlot][2] < -3119513)
        {
            playerState[activeSlot][2] = -3119513;
        }
        else
        {
            if (playerState[activeSlot][2] > 3119513)
            {
                playerState[activeSlot][2] = 3119513;
            }
        }
    }

    /**
     * A negative controlPower or controlLiftAngle means the value is derived from courtX and
     * ballSpeed and clamped to 0..100. Otherwise the given value is used as is.
     */
    static final void performAction(int player, int action,
            int controlPower,
            int controlLiftAngle)
    {
        // Both reset to 50 on every call, so actions that don't set them leave the midpoint.
        lift = 50;
        shotPower = 50;
        if (player >= 0 && activeSlot != player)
        {
            activeSlot = player;
        }

        switch (action)
        {
        case 0:
            serve = false;
            Tennis.setZeroVec4(ballPos);
            Tennis.transformVec(ballPos, cameraMatrix2, ballAcc);
            break;
        case 1:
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

            ballVelocity2[0] = offsets[activeSlot][0]
                    + Tennis.degreesToFixed(90);
            ballVelocity2[1] = offsets[activeSlot][1];
            ballVelocity2[2] = offsets[activeSlot][2];

            Tennis.setZeroVec4(ballPos);
            // 412776*24/32 = 309582 at the default movementSpeed.
            ballPos[2] = (412776 * movementSpeed) / 32;
            hit = 0;
            landed = 0;
            lastSwing = 1;
            ballNetted = false;
            blocked = false;
            ballOut = false;

            Tennis.setViewFromVectors(cameraMatrix2, ballVelocity2, ballPos2);
            break;
        case 2:
        {
            if (aiDisabled)
            {
                break;
            }
            serve = true;
            if (controlPower < 0)
            {
                // courtX 256 gives 50. With ballSpeed 100 and courtX 416, 100*160/320 = 50, so
                // shotPower becomes 100.
                shotPower = 50
                        + (ballSpeed * (courtX[activeSlot] - 256) / 320);
                if (shotPower < 0)
                {
                    shotPower = 0;
                }
                if (shotPower > 100)
                {
                    shotPower = 100;
                }
            }
            else
            {
                shotPower = controlPower;
            }
            if (controlLiftAngle < 0)
            {
                lift = 50
                        + (ballSpeed * (256 - courtX[activeSlot]) / 368);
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

            // Capped at 1, so xx is 28 or 42. The launch angle then spans xx-7 (power 0) to xx+7
            // (power 100).
            if (shotType > 1)
            {
                shotType = 1;
            }
            int xx = 28 + (14 * shotType);
            ballVelocity2[0] = Tennis.degreesToFixed(xx
                    + (((shotPower * 14) / 100) - 7));

            if (idlePlayerSide == 0)
            {
                if (facing != 0)
                {
                    ballVelocity2[1] = offsets[activeSlot][1]
                            + Tennis.degreesToFixed(
                                    22 - (16 * lift) / 100);
                }
                else
                {
                    ballVelocity2[1] = offsets[activeSlot][1]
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
                        ballVelocity2[1] = offsets[activeSlot][1]
                                - Tennis.degreesToFixed(11
                                        + ((16 * (50 - lift)) / 100));
                    }
                    else
                    {
                        ballVelocity2[1] = offsets[activeSlot][1]
                                + Tennis.degreesToFixed(11
                                        + ((16 * (50 - lift)) / 100));
                    }
                }
                else
                {
                    if (facing != 0)
                    {
                        ballVelocity2[1] = offsets[activeSlot][1]
                                - Tennis
                                        .degreesToFixed(11
                                                + ((16 * lift) / 100));
                    }
                    else
                    {
                        ballVelocity2[1] = offsets[activeSlot][1]
                                + Tennis.degreesToFixed(11
                                        + ((16 * lift) / 80));
                    }
                }
            }

            ballVelocity2[2] = offsets[activeSlot][2];
            Tennis.setZeroVec4(ballPos);
            ballPos[2] = ((playerStats[activeSlot][4] * 90) / 100)
                    + ((((playerStats[activeSlot][4] * 4) / 100)
                            - ((playerStats[activeSlot][4]
                                    * shotType * 2)
                                    / 100))
                            + (((shotPower - 50)
                                    * playerStats[activeSlot][4]) / 400)
                            + ((Math.abs(lift - 50)
                                    * playerStats[activeSlot][4])
                                    / 2000));

            ballPos[2] = (ballPos[2] * movementSpeed) / 32;

            if (gameMode == 0 && GameEngine.gameType != 0)
            {
                ballPos[2] += playerStats[activeSlot][4] * 12 / 100
                        * movementSpeed / 32;
            }

            // Packs two codes: the low byte is 1 or 2 from facing, and the next byte is 1 or 2
            // from idlePlayerSide.
            hit = ((facing == 0) ? 2 : 1)
                    | ((idlePlayerSide == 0) ? (1 << 8) : (2 << 8));
            // Switching to the receiver before simulateShot matters, because simulateShot places
            // playerState[activeSlot].
            activeSlot = (activeSlot + 1) & 1;
            landed++;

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
        // Clears ballOut, blocked and combo, then falls into case 4.
        case 5:
            if (aiDisabled)
            {
                break;
            }
            ballOut = false;
            blocked = false;
            combo = 0;
            // falls through
        case 4:
        {
            if (aiDisabled)
            {
                break;
            }
            int dis = ballPos2[2] - aiTargetPos[activeSlot][2];
            int dif = ballPos2[0] - aiTargetPos[activeSlot][0];

            // A dead zone of 338820 toward zero. A smaller value crosses zero, e.g. 100000 becomes
            // -238820.
            if (dif > 0)
            {
                dif -= 338820;
            }
            else
            {
                if (dif < 0)
                {
                    dif += 338820;
                }
            }

            if (controlPower < 0)
            {
                shotPower = 50
                        + (dis * 50 / 1069544);
                shotPower += (ballSpeed / 10)
                        * (256 - courtX[activeSlot]) / 256;

                if (shotPower < 0)
                {
                    shotPower = 0;
                }
                if (shotPower > 100)
                {
                    shotPower = 100;
                }
            }
            else
            {
                shotPower = controlPower;
            }

            if (controlLiftAngle < 0)
            {
                lift = (dif * 50 / 431227);

                // The side is taken from the raw difference, not the dead-zoned dif.
                if (ballPos2[0] - aiTargetPos[activeSlot][0] >= 0)
                {
                    lift -= (ballSpeed / 4)
                            * (256 - courtX[activeSlot]) / 256;
                    lift = 75 - lift;
                }
                else
                {
                    lift += (ballSpeed / 4)
                            * (256 - courtX[activeSlot]) / 256;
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

            scratchD[0] = playerState[activeSlot][0];
            scratchD[1] = courtPosition[1];
            scratchD[2] = courtPosition[2];

            Tennis.computeDistance(scratchD, playerState[activeSlot],
                    ballVelocity2, true);

            int tmpTime;

            // The divisor below is tmpTime*68/100, so tmpTime must stay at 2 or more. For slot 0
            // unreversed that needs skill 9 or less.
            if ((activeSlot == 0) && !reverse)
            {
                tmpTime = 30 - GameEngine.skill * 3;
            }
            else
            {
                tmpTime = 24 + GameEngine.skill * 3;
            }

            // Example: z at 20.0 with tmpTime 24 gives divisor 16 and pp = 20*25/16 = 31. With
            // lift 50, data = 15 - 20 = -5 degrees.
            int pp = ((aiTargetPos[activeSlot][2] >> 16) * 25)
                    / ((tmpTime * 68) / 100);

            int data = (lift * pp) / 100 - ((2 * pp) / 3);

            data = Tennis.degreesToFixed(data);

            if ((activeSlot == 0) && !reverse)
            {
                ballVelocity2[1] -= ((data * ballSpeed) / 100);
            }
            else
            {
                ballVelocity2[1] -= data;
            }

            // shotType 0, 1 and 2 give -14, 0 and 14. lastSwing adds -3, 0 or 3, since -14/4
            // truncates to -3.
            int zz = (shotType * 14) - 14;
            int xx = zz + (((14 * lastSwing) - 14) / 4);

            ballVelocity2[0] = Tennis.degreesToFixed(55 + xx
                    + (((shotPower * 20) / 100) - 10));

            ballVelocity2[2] = offsets[activeSlot][2];

            Tennis.setZeroVec4(ballPos);
            ballPos[2] = (
                    (playerStats[activeSlot][4]
                            * 82) / 100)
                    + ((((playerStats[activeSlot][4]
                            * 8) / 100)
                            - ((playerStats[activeSlot][4]
                                    * (shotType * 8)) / 100))
                            + ((Math.abs(ballPos2[2] >> 16)
                                    * playerStats[activeSlot][4]
                                    / 272))
                            + ((Math.abs(shotPower)
                                    * playerStats[activeSlot][4]
                                    / 600))
                            + ((Math.abs(lift - 50)
                                    * playerStats[activeSlot][4]
                                    / 600)));

            // Scales by movementSpeed/32, which is three quarters at 24.
            ballPos[2] = (ballPos[2] * movementSpeed) / 32;

            if ((shotType == 2) && (gameMode == 0))
            {
                ballPos[2] += playerStats[activeSlot][4] * 25 / 100
                        * movementSpeed / 32;
            }

            hit = ((aiTargetPos[activeSlot][0] > 0) ? 1 : 2)
                    | ((activeSlot == 0) ? (1 << 8) : (2 << 8));

            activeSlot = (activeSlot + 1) & 1;
            landed++;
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
            serve = false;
            Tennis.setZeroVec4(ballPos);
            ballPos2[1] = 0;
            Tennis.transformVec(ballPos, cameraMatrix2, ballAcc);
            Tennis.setViewFromVectors(cameraMatrix2, ballVelocity2, ballPos2);
            ballOut = false;
            blocked = false;
            break;
        }

        // simulateShot branches on difficulty, so it must hold this action before the call.
        difficulty = action;
        adjustment = 0;
        actionTicks = 0;

        Tennis.setViewFromVectors(cameraMatrix2, ballVelocity2, ballPos2);
        // Actions 6 and 0 reposition without predicting the flight.
        if (action == 6)
        {
            return;
        }
        if (difficulty == 0)
        {
            return;
        }

        // simulateShot starts its step from ballAcc, so ballAcc is refreshed from the new ballPos
        // first.
        Tennis.transformVec(ballPos, cameraMatrix2, ballAcc);
        simulateShot();
    }

    /**
     * Each packed counter holds a whole count in the high 16 bits and progress in the low 16. It
     * advances only while the low half is non-zero. Otherwise the whole value is cleared to 0.
     */
    private static final void updateTimers()
    {

        if (((ballSpin & 0xFFFF) != 0))
        {
            ballSpin += 2 << 10;
            // When the low half wraps, the step is undone and the low half set to 0xFFFF. The
            // counter then holds at its whole count and stays live instead of advancing. From low
            // 1, steps of 2048 wrap after 32 ticks.
            if (((ballSpin & 0xFFFF) <= (2 << 10)))
            {
                ballSpin -= 2 << 10;
                ballSpin |= 0xffff;
            }
        }
        else
        {
            ballSpin = 0;
        }

        if (((facingDirection[0] & 0xFFFF) != 0))
        {
            facingDirection[0] += 4 << 10;
            // Here a wrap ends the counter. From low 1, steps of 4096 take 16 ticks.
            if (((facingDirection[0] & 0xFFFF) <= (4 << 10)))
            {
                facingDirection[0] = 0;
            }
        }
        else
        {
            facingDirection[0] = 0;
        }

        if (((facingDirection[1] & 0xFFFF) != 0))
        {
            facingDirection[1] += 4 << 10;
            if (((facingDirection[1] & 0xFFFF) <= (4 << 10)))
            {
                facingDirection[1] = 0;
            }
        }
        else
        {
            facingDirection[1] = 0;
        }

        if (((badgeColors[0] & 0xFFFF) != 0))
        {
            // At high part 150 the step is 256, eight times slower than 2048.
            if ((badgeColors[0] >> 16) == 150)
            {
                badgeColors[0] += 1 << 8;
                if (((badgeColors[0] & 0xFFFF) <= (1 << 8)))
                {
                    badgeColors[0] -= 1 << 8;
                    badgeColors[0] |= 0xffff;
                }
            }
            else
            {
                badgeColors[0] += 2 << 10;
                if (((badgeColors[0] & 0xFFFF) <= (2 << 10)))
                {
                    badgeColors[0] -= 2 << 10;
                    badgeColors[0] |= 0xffff;
                }
            }
        }
        else
        {
            badgeColors[0] = 0;
        }

        if (((cells[0][4] & 0xFFFF) != 0))
        {
            cells[0][4] += 4 << 10;
            if (((cells[0][4] & 0xFFFF) <= (4 << 10)))
            {
                cells[0][4] = 0;
            }
        }
        else
        {
            cells[0][4] = 0;
        }
        if (((cells[1][4] & 0xFFFF) != 0))
        {
            cells[1][4] += 4 << 10;
            if (((cells[1][4] & 0xFFFF) <= (4 << 10)))
            {
                cells[1][4] = 0;
            }
        }
        else
        {
            cells[1][4] = 0;
        }

        // True while any of these six counters is live. Actions 2, 4 and 5 of performAction do
        // nothing meanwhile.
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
                // Counts only when serve is set and not both hasBonus and gameActive. The count
                // saturates at 10.
                if ((!hasBonus || !gameActive) && serve)
                {
                    lapCount++;
                    if (lapCount >= 10)
                    {
                        lapCount = 10;
                        gameOver = true;

                        if (GameEngine.gameType < 3)
                        {
                            // gameType 0..2 sets flags 16..18. Any other value sets flag 11.
                            GameEngine.flags[15 + GameEngine.gameType + 1] = 1;
                        }
                        else
                        {
                            GameEngine.flags[11] = 1;
                        }
                    }
                }
                if (handicap >= 0)
                {
                    // A handicap of 0 ends on any such point before 10. A positive handicap ends
                    // once 10 - lapCount reaches it.
                    if (((handicap == 0) && lapCount < 10) || ((10 - lapCount) >= handicap))
                    {
                        level = baseSpeed;
                        gameOver = true;
                    }
                }
            }
            else if ((cells[1][0] & 0xFFFF) != 0)
            {
                cells[1][0] &= ~0xFFFF;

                if (handicap >= 0)
                {
                    if (((handicap == 0) && lapCount < 10) || ((10 - lapCount) >= handicap))
                    {
                        level = baseSpeed;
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
            // Play continues only while the index baseSpeed is below level.
            if (baseSpeed < level)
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

                if (ready)
                {
                    // Exact equality needs the low half at zero. Since cells[x][5] advances in
                    // steps of 2048, it hits 7 << 16 only when the low half wraps to exactly 0.
                    if (cells[activeSlot][5] == (7 << 16))
                    {
                        ballHit = true;
                        // Against an opponent at 6 or more, reaching 7 takes a second point. The
                        // first increment of cells[s][1] drops the counter back to 6. If the
                        // opponent held that extra point, both are cleared instead.
                        if ((cells[(activeSlot + 1) & 1][5] >= (6 << 16)))
                        {
                            if (cells[(activeSlot + 1) & 1][1] == 0)
                            {
                                cells[activeSlot][1]++;
                                if (cells[activeSlot][1] <= 1)
                                {
                                    ballHit = false;
                                }
                            }
                            else
                            {
                                cells[1][1] = cells[0][1] = 0;
                                ballHit = false;
                            }

                            if (((ballHit == false)))
                            {
                                cells[activeSlot][5] = 6 << 16;
                            }
                        }
                    }
                }
                else
                {
                    // Same rule as above for cells[x][0], at 4 against 3.
                    if ((cells[activeSlot][0] == (4 << 16)))
                    {
                        ballHit = true;
                        if ((cells[(activeSlot + 1) & 1][0] == (3 << 16)))
                        {
                            if (cells[(activeSlot + 1) & 1][1] == 0)
                            {
                                cells[activeSlot][1]++;
                                if (cells[activeSlot][1] <= 1)
                                {
                                    ballHit = false;
                                }
                            }
                            else
                            {
                                cells[1][1] = cells[0][1] = 0;
                                ballHit = false;
                            }

                            if (((ballHit == false)))
                            {
                                cells[activeSlot][0] = 3 << 16;
                            }
                        }
                    }
                }

                if (ballHit)
                {
                    facing = 0;
                    idlePlayerSide = (idlePlayerSide + 1) & 1;
                    cells[activeSlot][2]++;

                    cells[0][6] = cells[0][2];
                    cells[1][6] = cells[1][2];
                    if (ready)
                    {
                        ready = false;
                        gameOver = true;
                    }
                    else
                    {
                        // Equal at gamesToWin switches to ready, and the next game decides.
                        // Otherwise a win needs gamesToWin and a lead of 2: with 6, 6-4 ends and
                        // 6-5 does not.
                        if ((cells[activeSlot][2] == GameEngine.gamesToWin)
                                && (cells[(activeSlot + 1) & 1][2] == GameEngine.gamesToWin))
                        {
                            ready = true;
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
                        boolean tmp = false;
                        ballHit = false;

                        // Negative counts are clamped to 0 before the winner's increment.
                        if (cells[0][3] < 0)
                        {
                            cells[0][3] = 0;
                        }

                        if (cells[1][3] < 0)
                        {
                            cells[1][3] = 0;
                        }

                        cells[activeSlot][3]++;
                        if (hitCount[0] < 0)
                        {
                            hitCount[0] = 0;
                        }

                        if (hitCount[1] < 0)
                        {
                            hitCount[1] = 0;
                        }

                        hitCount[activeSlot]++;

                        for (int j = 0; j < 2; j++)
                        {
                            // cellData needs at least level rows, one per baseSpeed value.
                            cellData[baseSpeed][j][0] = cells[j][6];
                            cellData[baseSpeed][j][1] = cells[j][2];
                        }

                        baseSpeed++;

                        if (baseSpeed >= level)
                        {
                            tmp = true;
                            // Stepping back and setting level equal fails the check at the top.
                            // baseSpeed then stays on the last row written.
                            baseSpeed--;
                            level = baseSpeed;
                        }
                        else
                        {
                            // Ends early when the lead exceeds the sets left. With level 3 and a
                            // 2-0 lead, baseSpeed is 2 and 2 > 1.
                            if (Math.abs(hitCount[0] - hitCount[1]) > Math
                                    .abs(level - baseSpeed))
                            {
                                baseSpeed--;
                                level = baseSpeed;
                                tmp = true;
                            }
                        }

                        if (!tmp)
                        {
                            // Games and points restart for the next set. cells[x][3] restarts only
                            // in mode 1.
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
                        if (ballHit)
                        {
                            ballHit = false;
                            cells[1][0] = cells[0][0] = 0;
                        }
                    }
                    // The next server follows idlePlayerSide, which flips after every game.
                    activeSlot = idlePlayerSide;
                }
            }
        }

    }

}
