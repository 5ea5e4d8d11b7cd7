import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo match the idle main menu starts, and the two key presses that end it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
    }

    /** Runs the main menu's 30 s idle timer out now, waits for the demo and sees it play a point. */
    private static void demo() throws Exception {
        // Waits until the menu has armed its 30 s timer, so the next line cannot race the arming.
        GameHarness.waitFor(() -> GameScreen.deadline - GameScreen.timerBase == 30000L, 1000); // the idle timer
        GameHarness.run(() -> GameScreen.deadline = System.currentTimeMillis());
        GameHarness.waitFor(() -> GameScreen.mode == 2 && GameScreen.demoMode, 3000);
        assertFalse(GameScreen.gameActive);
        String[] s = new String[1];
        GameHarness.run(() -> {
            // a point, at 66 ms of game time a tick (see MatchTest)
            long t0 = System.currentTimeMillis();
            int[][] c = GameScreen.cells;
            // A score sits in bit 16 and up of cells[n][0], so the loop stops at the first point
            // or after 5000 ticks.
            for (int i = 1; i < 5000 && (c[0][0] | c[1][0]) >> 16 == 0; i++) {
                // Game time moves at least 66 ms a tick even when the loop runs faster than real
                // time.
                GameScreen.frameStart = Math.max(System.currentTimeMillis(), t0 + i * 66L);
                GameHarness.call(GameScreen.class, "updatePhysics");
                GameEngine.tick();
            }
            s[0] = GameScreen.gameMode + " " + (GameScreen.playerIndices[0] != GameScreen.playerIndices[1]) + " "
                    + (c[0][0] >> 16) + "-" + (c[1][0] >> 16);
        });
        // Exactly one point, in gameMode 1, between two different players.
        assertTrue("the demo plays: " + s[0], s[0].equals("1 true 1-0") || s[0].equals("1 true 0-1"));
    }

    @Test
    public void a_theIdleMenuPlaysADemoUntilTwoKeysArePressed() throws Exception {
        demo();
        GameHarness.key(-5);
        // Gives the game frames to react before the check that the demo is still running.
        Thread.sleep(200);
        assertEquals("the first key only arms the exit", 2, GameScreen.mode);
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameHarness.screen() == 4 && GameScreen.mode == 1, 3000);
        assertFalse(GameScreen.demoMode);
        assertEquals("the idle timer again", 30000L, GameScreen.deadline - GameScreen.timerBase);
    }

    @Test
    public void b_afterADemoTheRightSoftkeyPausesTheNextMatch() throws Exception {
        demo();
        GameHarness.keys("55"); // leave the demo
        GameHarness.waitFor(() -> GameHarness.screen() == 4 && GameScreen.mode == 1, 3000);
        GameHarness.keys("5" + "8888" + "5"); // Match, Start
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
        GameHarness.run(() -> Tennis.gameScreen.keyPressed(-7));
        // The right softkey is held over several frames before release, as a thumb would.
        Thread.sleep(300);
        GameHarness.run(() -> Tennis.gameScreen.keyReleased(-7));
        assertEquals("the pause menu", 11, GameHarness.screen());
    }
}
