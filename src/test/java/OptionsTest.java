import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options and custom player screens, and what they hand to the match. */
public class OptionsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
    }

    /** Normal gives the user 96 % and the computer 91 %; Hard gives both 95 %. */
    @Test
    public void hardDifficultyFromTheOptionsReachesTheMatch() throws Exception {
        menu(3);
        // Right once moves Normal to Hard; the right softkey leaves the options.
        GameHarness.key(-4);
        GameHarness.key(-7);
        assertEquals(2, GameEngine.difficulty);
        menu(0);
        // Right on the first player until both rows name the same player.
        while (!GameHarness.rows()[0].equals(GameHarness.rows()[1])) {
            GameHarness.key(-4);
        }
        int[][] stats = startMatch(4);
        // Same player and same difficulty, so these stats match only if Hard gives the computer
        // the user's 95 %.
        assertArrayEquals("the same player on both sides", stats[0], stats[1]);
    }

    @Test
    public void customNameAndRatingsReachTheMatch() throws Exception {
        openCustom();
        // Multi-tap: three presses each of 3, 7 and 9 give F, R and Y; '#' ends the name.
        GameHarness.keys("333777999#");
        GameHarness.key(-2);
        GameHarness.key(-3);
        GameHarness.key(-2);
        GameHarness.key(-4);
        // Down, left, down, right leave the name and ratings as listed.
        assertEquals(Arrays.asList("FRY", "2", "4", "3", "3"), Arrays.asList(GameHarness.rows()).subList(0, 5));
        GameHarness.key(-7);
        menu(0);
        // Left once on the player row selects the custom player.
        GameHarness.key(-3);
        assertEquals("FRY", GameHarness.rows()[0]);
        startMatch(4);
        String name = GameScreen.playerNameLabels[0];
        // Percent by difficulty: 96 on Normal (1), 95 on Hard (2).
        int j = 95 + 2 - GameEngine.difficulty;
        int[] base = GameScreen.playerProfiles[10];
        assertEquals(9, GameScreen.playerIndices[0]);
        // Each rating point adds half a percent of the base: base 100, j 96, rating 2 gives 96 + 1
        // = 97.
        assertEquals(base[2] * j / 100 + base[2] * 2 / 200, GameScreen.playerStats[0][2]);
        assertEquals(base[3] * j / 100 + base[3] * 4 / 200, GameScreen.playerStats[0][3]);
        assertEquals("FRY", name.trim());
    }

    // To the custom player screen (Unlock All typed first), name cleared.
    private static void openCustom() throws Exception {
        if (GameScreen.cheatFlags[4] == 0) {
            // Press '0' until the typed-key count is zero, so the code below is read from its
            // first key.
            while ((Byte) GameHarness.get(GameScreen.class, "keyCount") != 0) {
                GameHarness.key('0');
            }
            GameHarness.keys("95173#");
            GameHarness.key(-7); // '5' is also fire and opened the match setup
            assertEquals(1, GameScreen.cheatFlags[4]);
        }
        menu(4);
        // Screen 9 is the custom player screen.
        assertEquals(9, GameHarness.screen());
        // '*' deletes a character; the name must be blank before FRY is typed.
        while (new String(GameEngine.nameChars).trim().length() > 0) {
            GameHarness.key('*');
        }
    }

    // Match setup: down to Start, start, keep both players' stats, leave by the pause menu's Main menu.
    private static int[][] startMatch(int down) throws Exception {
        for (int i = 0; i < down; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
        int[][] stats = { GameScreen.playerStats[0].clone(), GameScreen.playerStats[1].clone() };
        // Pause menu, down to Main menu, fire; screen 4 is the main menu.
        GameHarness.openPauseMenu();
        GameHarness.key(-2);
        GameHarness.key(-5);
        assertEquals(4, GameHarness.screen());
        return stats;
    }

    // Main menu row n (Match, Challenge, Lessons, Options, Custom player), selected with fire.
    private static void menu(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
    }
}
