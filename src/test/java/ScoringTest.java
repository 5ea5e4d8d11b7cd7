import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scoring rules: GameScreen.awardPoint as the game calls it when a point ends, then
 * updateTimers once a tick until the point has counted up (32 ticks of 0x800).
 */
public class ScoringTest {

    /** Each step's call as placePlayers makes it for the next point: 67 Game, 68 Set, 69 Match point, 0 none. */
    private static int[] calls;

    /** The first sound each step's last point calls: 4 deuce, 6 all, 7 game, -1 none. */
    private static int[] sounds;

    @BeforeClass
    public static void startMatch() throws Exception {
        GameHarness.startAtMainMenu();
        GameHarness.keys("5" + "8888" + "5"); // Match, Start
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
    }

    /**
     * A new match (resetGame, as a match starts) of the given games per set and sets; each step's
     * points (the digit is the winner) and then the score.
     */
    private static String[] play(int games, int sets, String... steps) throws Exception {
        String[] score = new String[steps.length];
        calls = new int[steps.length];
        sounds = new int[steps.length];
        GameHarness.run(() -> {
            GameEngine.gamesToWin = games;
            GameScreen.setCount = sets;
            GameScreen.resetGame(false);
            for (int i = 0; i < steps.length; i++) {
                for (char p : steps[i].toCharArray()) {
                    GameHarness.set(GameScreen.class, "gameOver", false); // cleared after a set as the ball stops
                    GameScreen.rallyPhase = 3; // a rally
                    // '1' - p is the loser's slot: winner '0' gives 1, winner '1' gives 0.
                    GameScreen.activeSlot = '1' - p; // it ended on this side
                    GameHarness.set(GameScreen.class, "serving", false);
                    GameScreen.rallyOver = GameScreen.ballOut = false;
                    GameHarness.set(GameScreen.class, "faultCount", 0);
                    // An empty queue before each point leaves queue[queueHead] as the first sound
                    // of the step's last point.
                    GameHarness.set(GameEngine.class, "queueSize", 0);
                    GameHarness.call(GameScreen.class, "awardPoint");
                    // 32 ticks of 0x800 add 0x10000, one whole point in the 16.16 score.
                    for (int t = 0; t < 32; t++) {
                        GameHarness.call(GameScreen.class, "updateTimers");
                    }
                }
                int[] queue = (int[]) GameHarness.get(GameEngine.class, "queue");
                // -1 when the last point queued no sound.
                sounds[i] = (Integer) GameHarness.get(GameEngine.class, "queueSize") == 0 ? -1
                        : queue[(Integer) GameHarness.get(GameEngine.class, "queueHead")];
                int[][] c = GameScreen.cells;
                // The point count is the 16.16 value shifted right 16; during a tie-break it is
                // kept in cells[x][5].
                score[i] = ((Boolean) GameHarness.get(GameScreen.class, "tieBreak")
                        ? "tb" + (c[0][5] >> 16) + "-" + (c[1][5] >> 16)
                        : (c[0][0] >> 16) + "-" + (c[1][0] >> 16)) + " ad" + c[0][1] + "-" + c[1][1] + " g" + c[0][2] + "-"
                        + c[1][2] + " s" + GameScreen.setsWon[0] + "-" + GameScreen.setsWon[1];
                // Cleared so calls[i] shows only what placePlayers sets for the next point.
                c[0][4] = c[1][4] = 0;
                // placePlayers is private, so it is reached by reflection.
                Method place = GameScreen.class.getDeclaredMethod("placePlayers", int.class, int.class);
                place.setAccessible(true);
                place.invoke(null, -1, GameHarness.get(GameScreen.class, "idlePlayerSide"));
                // The call number sits in the high 16 bits of whichever side holds it.
                calls[i] = Math.max(c[0][4], c[1][4]) >> 16;
            }
        });
        return score;
    }

    @Test
    public void deuceAndAdvantageDecideAGame() throws Exception {
        // 40-40, advantage 0, deuce, advantage 1, game 1; then 40-15 and game 0
        assertArrayEquals(new String[] {"3-3 ad0-0 g0-0 s-1--1", "3-3 ad1-0 g0-0 s-1--1", "3-3 ad0-0 g0-0 s-1--1",
                "3-3 ad0-1 g0-0 s-1--1", "0-0 ad0-0 g0-1 s-1--1", "3-1 ad0-0 g0-1 s-1--1", "0-0 ad0-0 g1-1 s-1--1"},
                play(6, 1, "010101", "0", "1", "1", "1", "0001", "0"));
    }

    @Test
    public void aSetNeedsTwoGamesLeadAndTwoSetsWinAThreeSetMatch() throws Exception {
        // At three games a set, 3-2 is not yet the set but 4-2 is; a second set at 3-0 wins the
        // match 2-0.
        assertArrayEquals(new String[] {"0-0 ad0-0 g3-2 s-1--1", "0-0 ad0-0 g0-0 s1-0", "4-0 ad0-0 g3-0 s2-0"},
                play(3, 3, "00001111000011110000", "0000", "000000000000"));
        // 40-0 at 5-4 is a set point, at 5-5 only a game point, at 6-5 a set point again
        play(6, 3, "000011110000111100001111000011110000", "000", "11111", "000", "0000");
        assertArrayEquals(new int[] {0, 68, 0, 67, 68}, calls);
        // one game a set, one set: 40-0 at 0-0 is a game point, at 1-0 a match point
        play(1, 1, "000", "0", "000");
        assertArrayEquals(new int[] {67, 0, 69}, calls);
    }

    @Test
    public void aTieBreakAtGamesToWinAllIsPlayedToSevenByTwo() throws Exception {
        // 1-1 in games; 1-6, then 7-1 wins the tie-break and the set
        assertArrayEquals(new String[] {"tb0-0 ad0-0 g1-1 s-1--1", "tb0-1 ad0-0 g1-1 s-1--1",
                "tb6-1 ad0-0 g1-1 s-1--1", "0-0 ad0-0 g2-1 s1-0"}, play(1, 1, "00001111", "1", "000000", "0"));
        // 6-6, then 7-6, 7-7, 7-8 (advantage 1), 7-9
        String[] s = play(1, 1, "00001111010101010101", "011", "1");
        assertArrayEquals(new String[] {"tb6-6 ad0-0 g1-1 s-1--1", "tb6-6 ad0-1 g1-1 s-1--1", "0-0 ad0-0 g1-2 s0-1"}, s);
        assertEquals("6-6 is called deuce", 4, sounds[0]);
        // 6-0 in a 6-6 tie-break is a set point
        play(6, 3, "000011110000111100001111000011110000111100001111", "000000");
        assertArrayEquals(new int[] {0, 68}, calls);
    }

    @Test
    public void aBallThatHasBouncedAndMeetsTheNetIsTurnedBackAtItsHeight() throws Exception {
        int[] pos = new int[3];
        GameHarness.run(() -> {
            GameScreen.resetGame(false);
            GameScreen.rallyPhase = 3; // a rally
            GameScreen.adjustment = 1; // it has bounced once, on the ground
            GameScreen.ballOut = GameScreen.rallyOver = false;
            ((int[]) GameHarness.get(GameScreen.class, "surfaceNormal"))[1] = -65536;
            // low over the middle of the court, just short of the net, flying toward it
            int[] at = {0, -100000, -30000};
            Tennis.setViewFromVectors(GameScreen.ballMatrix, new int[3], at);
            Tennis.copyVec(GameScreen.ballPosition, at);
            GameScreen.ballState[0] = GameScreen.ballState[1] = GameScreen.ballState[3] = 0;
            GameScreen.ballState[2] = 65536;
            GameHarness.call(GameScreen.class, "updatePhysics");
            Tennis.copyVec(pos, GameScreen.ballPosition);
        });
        // Only the height changes, from -30000 to -65536.
        assertArrayEquals("put back before the net, at its height", new int[] {0, -100000, -65536}, pos);
    }
}
