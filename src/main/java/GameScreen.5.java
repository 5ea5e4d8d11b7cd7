import com.nokia.mid.ui.FullCanvas;

public final class GameScreen extends FullCanvas implements Runnable, Constants {

    static GameEngine soundPlayer;
    static int mode = -1;
    static int level = 3;
    static int handicap;
    static boolean hasBonus;
    static int combo;
    static boolean serving;
    static boolean blocked;
    static boolean ballOut;
    static boolean fast;
    public static boolean dirty = false;
    static int pointTimer = 0;
    static byte cheatFlags[] = new byte[5];
    private static boolean ready;
    private static boolean ballHit;
    static int activeSlot;
    static int adjustment;
    static int matchFlag;
    static int idlePlayerSide;
    static int facing;
    static int gameMode;
    static int lapCount;
    static int currentCourt;
    static int cells[][];
    static int commands[][];
    static int cameraX;
    static int cameraZ;
    private static int serveTimer;
    private static boolean gameOver;
    static int difficulty;
    static int baseSpeed;

    final static int[][] palette = {{-12290532, -8869844, -13285858, -14399988, -4860322},
            {-6670049, -5680338, -12505825, -9819889, -3044001},
            {-6670049, -5680338, -12505825, -15262959, -12083629},
    };

    private final static void advanceTurn() {
        // Outside difficulty 1..5 the call changes nothing.
        if (difficulty < 1 || difficulty > 5) {
            return;
        }
        if (serving && gameOver) {
            return;
        }
        if (ballOut && !blocked || serving || blocked && combo < 2) {
            if (adjustment >= 1) {
                if (blocked && combo > 0) {
                    cells[0][4] = cells[1][4] = 0;
                    // The upper 16 bits hold 62 + combo and the lower bits 0x1000; with combo 1
                    // this is (63 << 16) + 4096 = 4132864.
                    cells[activeSlot][4] = ((62 + combo) << 16) + 0x1000;
                    soundPlayer.playSound(9);
                }
            } else if (adjustment == 0) {
                if (ballOut && (cells[0][4] | cells[1][4]) == 0) {
                    // Same encoding as the combo marker with combo 0: (62 << 16) + 0x1000 =
                    // 4067328. Set only while both slots' column 4 is zero.
                    cells[activeSlot][4] = 4067328;
                }
            }
        } else if (blocked) {
            cells[0][4] = cells[1][4] = 0;
            cells[activeSlot][4] = ((62 + combo) << 16) + 0x1000;
            soundPlayer.playSound(9);
        }
        // Set before the early returns, so a later call with gameOver set leaves at the check
        // above.
        serving = true;
        // These returns keep activeSlot and combo unchanged; combo is reset only when the turn
        // fully advances.
        if (ballOut && combo < 2) {
            return;
        }
        if (blocked && combo < 2) {
            return;
        }
        // Toggles between 0 and 1.
        activeSlot = (activeSlot + 1) & 1;
        if (ready) {
            // A nonzero cheatFlags[1] always hands the turn to slot 0.
            if (cheatFlags[1] != 0) {
                activeSlot = 0;
            }
            // Each turn adds 0x800, so the value read as >> 16 rises by one every 32 additions.
            cells[activeSlot][5] += 0x1 << 11;
            if (((cells[0][5] + cells[1][5]) >> 16 & 1) != 0) {
                activeSlot = idlePlayerSide;
                idlePlayerSide = (idlePlayerSide + 1) & 1;
                // Toggles facing between 0 and 2; (2 + 2) & 2 gives 0.
                facing = (facing + (0x1 << 1)) & (0x1 << 1);
            }
        } else {
            facing = (facing + (0x1 << 1)) & (0x1 << 1);
            if (cheatFlags[1] != 0) {
                activeSlot = 0;
            }
            cells[activeSlot][0] += 0x1 << 11;
        }

        if (!ballOut && !blocked && combo == 0 && gameMode != 0) {
            if (activeSlot == idlePlayerSide && matchFlag == 1) {
                // Same encoding with 66 in the upper 16 bits: (66 << 16) + 0x1000 = 4329472.
                cells[activeSlot][4] = 4329472;
            }
            if (!ready) {
                // Counts are compared in >> 16 units, with 3 as the limit here and 6 in the ready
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
                            soundPlayer.playSound(0 + (cells[activeSlot][0] >> 16) + 1);
                            soundPlayer.playSound(6);
                        }
                    } else if (activeSlot == idlePlayerSide) {
                        soundPlayer.playSound(0 + (cells[activeSlot][0] >> 16) + 1);
                        soundPlayer.playSound(0 + (cells[((activeSlot + 1) & 1)][0] >> 16));
                    } else {
                        soundPlayer.playSound(0 + (cells[((activeSlot + 1) & 1)][0] >> 16));
                        soundPlayer.playSound(0 + (cells[activeSlot][0] >> 16) + 1);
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
                    if (((cells[activeSlot][0] >> 16) + 1) == 6) {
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
        combo = 0;
    }

    /**
     * steps 0 reapplies the current command row without moving on or ending the list.
     */
    private final static void advanceFrame(final int steps) {
        if (commands == null) {
            return;
        }
        currentCourt += steps;
        GameEngine.dirty = false;
        // An empty row ends the list; it is cleared only when steps is nonzero.
        if (commands[currentCourt].length > 0) {
            // Bits 0x100 and 0x200 of column 3 reset cameraX and cameraZ to 0x800.
            if ((commands[currentCourt][3] & 0x100) != 0) {
                cameraX = 0x1 << 11;
            }
            if ((commands[currentCourt][3] & 0x200) != 0) {
                cameraZ = 0x1 << 11;
            }
            if (commands[currentCourt][1] != -1) {
                serveTimer = 0;
                fast = false;
                // Action code 5 re-places the players only when actually advancing, not on a
                // reapply.
                if (steps != 0 && commands[currentCourt][1] == 5) {
                    hasBonus = false;
                    placePlayers(-1, idlePlayerSide);
                    performAction(0x1, 6, 0, 0);
                    if (mode == 2) {
                        GameEngine.playClip(GameEngine.ballHit[0], 0, null);
                    }
                }
            }
            updateLayout();
            return;
        } else if (steps != 0) {
            commands = null;
            serveTimer = 0;
            fast = false;
            if (lapCount >= 10 || handicap == 0) {
                // A handicap of zero or below forces lapCount to 10 and clears pointTimer.
                if (handicap <= 0) {
                    lapCount = 10;
                    pointTimer = 0;
                } else {
                    pointTimer = 1;
                }
            }
            // level returns to baseSpeed once the list ends.
            level = baseSpeed;
        }
    }

}
