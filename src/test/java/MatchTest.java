import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** A match set up in the frontend, played by the AI on both sides to its result. */
public class MatchTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
    }

    @Test
    public void aOneSetMatchPlaysToItsEndAndItsResultLeadsToTheMainMenu() throws Exception {
        GameHarness.run(() -> {
            // Two games a set, so the match ends well inside the tick cap below.
            GameEngine.gamesToWin = 2;
            GameEngine.assistMode = 4; // Full Auto: with its cheat on, the AI plays slot 0 too
            GameScreen.cheatFlags[2] = 1;
        });
        GameHarness.keys("5" + "8888" + "5"); // Match, Start: player 0, opponent 1, grass, 1 set
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
        // Game mode 1, players 0 and 1, colour 0 (grass) and one set, as the keys chose them.
        assertEquals("1 [0, 1] 0 1", GameScreen.gameMode + " " + Arrays.toString(GameScreen.playerIndices) + " "
                + GameScreen.colorIndex + " " + GameScreen.setCount);

        int[][] end = new int[3][];
        GameHarness.run(() -> {
            // Ticks as the frame loop runs them, 66 ms of game time each: the AI serves only once
            // its minSwingTime (wall clock + 1 s on arrival) has passed.
            long t0 = System.currentTimeMillis();
            // At most 40000 ticks, about 44 minutes of game time; the loop ends as soon as the
            // game pauses at the match's end.
            for (int i = 1; i < 40000 && !GameScreen.paused; i++) {
                // Game time never falls behind the wall clock, and a fast loop still advances 66
                // ms a tick.
                GameScreen.frameStart = Math.max(System.currentTimeMillis(), t0 + i * 66L);
                GameHarness.call(GameScreen.class, "updatePhysics");
                GameEngine.tick();
            }
            end[0] = GameScreen.cells[0].clone();
            end[1] = GameScreen.cells[1].clone();
            // -1 if the tick cap ran out first, which fails the check below.
            end[2] = new int[] {GameScreen.paused ? GameScreen.pointTimer : -1, GameScreen.setsWon[0], GameScreen.setsWon[1]};
        });
        int w = end[2][0];
        assertTrue("the match ended, pointTimer names the winner: " + w, w == 0 || w == 1);
        int won = end[w][2];
        int lost = end[1 - w][2];
        // A set needs a two-game lead, except 3-2, reached through a tie-break at 2-2.
        assertTrue("games " + won + "-" + lost, won >= 2 && won - lost >= 2 || won == 3 && lost == 2);
        assertEquals("sets, sets won", "1-0 1-0", end[w][3] + "-" + end[1 - w][3] + " " + end[2][1 + w] + "-" + end[2][2 - w]);

        // Screen 12 is the result; fire on it leads to the main menu, screen 4.
        GameHarness.waitFor(() -> GameHarness.screen() == 12, 5000);
        assertEquals(1, GameScreen.mode);
        // The title follows the winner: string 57 for player 0, 58 for player 1.
        assertEquals(Tennis.strings[57 + w], GameHarness.get(GameEngine.class, "resultTitle"));
        assertEquals(w == 0 ? "1 - 0" : "0 - 1", GameHarness.get(GameEngine.class, "resultLine"));
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameHarness.screen() == 4, 5000);
    }
}
