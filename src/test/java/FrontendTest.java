import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GameEngine as the hub: step()'s results, the sound queue, the cheat codes typed in the menus. Quit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontendTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
    }

    /** The rows of the menu on screen as drawMenu draws them: "text=value locked|". */
    private static String menu() throws Exception {
        StringBuilder b = new StringBuilder();
        GameHarness.run(() -> {
            // buildRows must run first so the rows match the current state, not the last drawing.
            GameHarness.call(GameEngine.class, "buildRows");
            String[] text = (String[]) GameHarness.get(GameEngine.class, "rowText");
            String[] value = (String[]) GameHarness.get(GameEngine.class, "rowValue");
            boolean[] locked = (boolean[]) GameHarness.get(GameEngine.class, "rowLocked");
            for (int i = 0; i < (Integer) GameHarness.get(GameEngine.class, "rowCount"); i++) {
                b.append(text[i]).append(value[i] == null ? "" : "=" + value[i]).append(locked[i] ? " locked|" : "|");
            }
        });
        return b.toString();
    }

    /** Empties the six-key cheat buffer with '0' (no menu action), types the code, goes back to the main menu. */
    private static void typeCode(String code) throws Exception {
        // '0' does nothing in the menus, so pressing it until keyCount is 0 clears the buffer
        // without side effects.
        while ((Byte) GameHarness.get(GameScreen.class, "keyCount") != 0) {
            GameHarness.key('0');
        }
        GameHarness.keys(code);
        GameHarness.key(-7);
        GameHarness.waitFor(() -> GameHarness.screen() == 4, 2000);
    }

    @Test
    public void cheatDisplayShowsTheCheatsMenuAndTogglesBack() throws Exception {
        // The same code toggles: typed again later it clears cheatFlags[0] and the Cheats row
        // goes.
        typeCode("50*32#");
        assertEquals(1, GameScreen.cheatFlags[0]);
        assertEquals("Match|Challenge|Lessons|Options|Custom player locked|Cheats|Quit|", menu());
        // Five rows down from Match is Cheats.
        GameHarness.press(-2, -2, -2, -2, -2, -5);
        assertEquals("Display=On|Always win=Off|Full Auto=Off|Unlock BlueBeck=Off|Unlock All=Off|", menu());
        GameHarness.key(-7);
        typeCode("50*32#");
        assertEquals(0, GameScreen.cheatFlags[0]);
        assertFalse(menu().contains("Cheats"));
    }

    @Test
    public void cheatUnlocksOpenTheHardCourtAndEverythingLocked() throws Exception {
        // Match setup, court set to hard: locked, and Start only says so.
        GameHarness.press(-5, -2, -2, -3);
        assertTrue(menu(), menu().contains("Court=Hard locked|"));
        // With the court locked, Start only opens a dialog; the next two keys close it and go
        // back.
        GameHarness.press(-2, -2, -5);
        assertTrue(GameEngine.dialogActive);
        GameHarness.press(-5, -7);
        typeCode("92718#");
        GameHarness.key(-5);
        assertTrue(menu(), menu().contains("Court=Hard|"));
        GameHarness.key(-7);
        // Typed twice, the hard court code is off again, so the open court below comes from the
        // unlock-all code alone.
        typeCode("92718#");
        typeCode("95173#");
        assertEquals("Match|Challenge|Lessons|Options|Custom player|Quit|", menu());
        GameHarness.key(-5);
        assertTrue(menu(), menu().contains("Court=Hard|"));
        // Challenge, cup row switched to the Gold Cup.
        GameHarness.press(-7, -2, -5, -2, -4);
        assertTrue(menu(), menu().contains("Gold Cup=Round 1/5|"));
        // Custom player, now open, leads to screen 9.
        GameHarness.press(-7, -2, -2, -2, -2, -5);
        assertEquals(9, GameHarness.screen());
        GameHarness.key(-7);
        // Typing it again locks Custom player again, leaving the later tests with the normal menu.
        typeCode("95173#");
        assertTrue(menu(), menu().contains("Custom player locked|"));
    }

    /** Waits for the clip playing to end (no audio device: at once), then lets update() take the next. */
    private static int nextClip() throws Exception {
        // Waits at most 300 × 10 ms, 3 s, for each clip.
        for (int i = 0; i < 300 && (Boolean) GameHarness.get(GameEngine.class, "busy")
                && !(Boolean) GameHarness.get(GameEngine.class, "ended"); i++) {
            Thread.sleep(10);
        }
        GameScreen.soundPlayer.update();
        return (Integer) GameHarness.get(GameEngine.class, "soundId");
    }

    @Test
    public void soundCallsPlayInOrderAndStopFlushesTheQueue() throws Exception {
        int[] seen = new int[4];
        GameHarness.run(() -> {
            // Flushes whatever the menus queued, so the first clip taken is the first one called
            // here.
            GameEngine.stop(true);
            // As awardPoint calls a score: "fifteen", "all".
            GameScreen.soundPlayer.playSound(1);
            GameScreen.soundPlayer.playSound(6);
            seen[0] = nextClip();
            seen[1] = nextClip();
            // Forty calls against a queue that must hold at most 16.
            for (int i = 0; i < 40; i++) {
                GameScreen.soundPlayer.playSound(7);
            }
            seen[2] = (Integer) GameHarness.get(GameEngine.class, "queueSize");
            GameEngine.stop(true);
            seen[3] = nextClip();
        });
        assertEquals(1, seen[0]);
        assertEquals(6, seen[1]);
        assertTrue("queue of " + seen[2], seen[2] <= 16);
        // soundId is still 6, the last clip taken before the flush, not one of the 7s.
        assertEquals("a flushed clip played", 6, seen[3]);
        int frames = Tennis.frameCounter;
        // Frames still run after the sound calls, so the event thread is not stuck.
        GameHarness.waitFor(() -> Tennis.frameCounter > frames + 5, 2000);
    }

    /** Match setup on the clay court, Start. */
    private static void startMatch() throws Exception {
        GameHarness.press(-5, -2, -2);
        // Cycles the court with no bound; this hangs if Clay never shows.
        while (!menu().contains("Court=Clay|")) {
            GameHarness.key(-4);
        }
        GameHarness.press(-2, -2, -5);
        GameHarness.waitFor(() -> GameScreen.mode == 2, 2000);
    }

    /** The right softkey held over a frame opens the pause menu, whose second row leads to the main menu. */
    private static void toMainMenu() throws Exception {
        // The pause menu needs a match; from the result screen the keys below apply directly.
        if (GameScreen.mode == 2) {
            GameHarness.openPauseMenu();
        }
        GameHarness.press(-2, -5);
        GameHarness.waitFor(() -> GameHarness.screen() == 4, 2000);
    }

    @Test
    public void stepStartsTheChosenMatch() throws Exception {
        // Menu keys: step() gives 0, the frontend stays.
        GameHarness.press(-5, -7);
        assertEquals(1, GameScreen.mode);
        startMatch();
        // endRally -> restartRally: resetCourt, createSoftkeys (right softkey "Menu"), resetGame (players placed).
        assertEquals(1, GameScreen.gameMode);
        assertEquals(1, GameScreen.colorIndex);
        assertEquals(1, GameScreen.setCount);
        assertTrue(GameScreen.gameActive);
        assertEquals("Menu", GameEngine.labels[GameEngine.buttons[1]]);
        assertNull(GameEngine.labels[GameEngine.buttons[0]]);
        assertEquals(GameScreen.playerNames[0], GameScreen.playerNameLabels[0]);
        int frames = Tennis.frameCounter;
        // Waits ten frames so the match runs before mode is checked.
        GameHarness.waitFor(() -> Tennis.frameCounter > frames + 10, 3000);
        assertEquals(2, GameScreen.mode);
        toMainMenu();
    }

    @Test
    public void stepWithQuitEndsTheMidlet() throws Exception {
        // Name order runs this last: once the MIDlet ends, gameScreen is null and later tests
        // could not send keys.
        GameHarness.key(-1);
        // Quit ends the MIDlet while the key is down, so no release follows.
        GameHarness.run(() -> Tennis.gameScreen.keyPressed(-5));
        // Polls up to 100 × 20 ms, 2 s.
        for (int i = 0; i < 100 && Tennis.gameScreen != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Tennis.gameScreen);
        assertFalse(Tennis.running);
    }
}
