import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu of a match (right softkey, hideNotify), resume, the main menu, quit. */
public class PauseTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
    }

    private static void startMatch() throws Exception {
        GameHarness.keys("5" + "8888" + "5"); // Match, Start
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
    }

    /** The right softkey, held over a frame as a finger holds it. */
    private static void pause() throws Exception {
        GameHarness.openPauseMenu();
        // Screen 11 is the pause menu.
        assertEquals(11, GameHarness.screen());
    }

    private static String score() throws Exception {
        String[] s = new String[1];
        GameHarness.run(() -> {
            int[][] c = GameScreen.cells;
            // Points sit in the high 16 bits of cells[x][0]; games, sets and sets won are read as
            // they are.
            s[0] = (c[0][0] >> 16) + "-" + (c[1][0] >> 16) + " g" + c[0][2] + "-" + c[1][2] + " s" + c[0][3] + "-"
                    + c[1][3] + " " + GameScreen.setsWon[0] + "-" + GameScreen.setsWon[1] + " " + GameScreen.successCount;
        });
        return s[0];
    }

    @Test
    public void pauseResumeLeaveAndQuit() throws Exception {
        GameHarness.run(() -> {
            GameEngine.assistMode = 4; // Full Auto
            GameScreen.cheatFlags[2] = 1;
        });
        startMatch();
        GameHarness.run(() -> {
            // a point, at 66 ms of game time a tick (see MatchTest)
            long t0 = System.currentTimeMillis();
            // Stops as soon as either side has a point, or after 5000 ticks.
            for (int i = 1; i < 5000 && (GameScreen.cells[0][0] | GameScreen.cells[1][0]) >> 16 == 0; i++) {
                GameScreen.frameStart = Math.max(System.currentTimeMillis(), t0 + i * 66L);
                GameHarness.call(GameScreen.class, "updatePhysics");
                GameEngine.tick();
            }
        });
        String score = score();
        assertTrue(score, score.startsWith("1-0 ") || score.startsWith("0-1 "));
        pause();
        // Fire on the first row resumes.
        GameHarness.key(-5); // Resume
        GameHarness.waitFor(() -> GameScreen.mode == 2, 3000);
        assertEquals("the paused match keeps its score", score, score());

        pause();
        GameHarness.keys("85"); // Main menu
        // Waiting for gameActive to clear as well makes the next Start begin a new match.
        GameHarness.waitFor(() -> GameHarness.screen() == 4 && !GameScreen.gameActive, 3000);
        startMatch();
        // A new match starts at love-all, whatever the last one reached.
        assertEquals("love-all", "0-0 g0-0 s-1--1 -1--1 0", score());

        // hideNotify alone must suspend the game and open the pause menu.
        GameHarness.run(() -> Tennis.gameScreen.hideNotify());
        assertTrue(Tennis.suspended);
        assertEquals(11, GameHarness.screen());
        int frames = Tennis.frameCounter;
        // 300 ms without a counted frame shows the frame loop stops while hidden.
        Thread.sleep(300);
        assertEquals("no frames while hidden", frames, Tennis.frameCounter);
        GameHarness.run(() -> Tennis.gameScreen.showNotify());
        // More than three new frames show the loop running again after showNotify.
        GameHarness.waitFor(() -> Tennis.frameCounter > frames + 3, 3000);
        // the host's pause and resume, as MicroEmulator gives them when its window is iconified and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        host.startApp();
        int resumed = Tennis.frameCounter;
        GameHarness.waitFor(() -> Tennis.frameCounter > resumed + 3, 3000);

        GameHarness.keys("85" + "2"); // Main menu, up to Quit
        // Quit destroys the MIDlet and its event thread, which may then not answer: poll.
        Tennis.display.callSerially(() -> Tennis.gameScreen.keyPressed('5'));
        // Up to 3 s (100 x 30 ms) for the quit to clear gameScreen.
        for (int i = 0; i < 100 && Tennis.gameScreen != null; i++) {
            Thread.sleep(30);
        }
        assertNull(Tennis.gameScreen);
        assertFalse(Tennis.running);
        assertFalse(Tennis.active);
        // Quitting leaves sound off.
        assertTrue((Boolean) GameHarness.get(GameEngine.class, "soundOff"));
    }
}
