/*
 * Drives the challenge ladder through the game's event thread. Setup opens the Challenge list once
 * for all tests, and cupAt writes a cup and rung straight into GameEngine state. play then starts
 * the match and steps frames itself until the result screen (12) shows. Wins are forced with AI on
 * both sides plus Always win; losses come from slot 0 only serving. The tests share one game and
 * its static state, and no method order is fixed, so each test sets its own cup and rung first.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The challenge ladder (gameMode 2): two cups of five rungs; a win moves up one, a loss keeps the place. */
public class ChallengeTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
        // Main menu rows begin Match, Challenge, so one step down reaches Challenge, which -5
        // opens.
        GameHarness.key(-2);
        GameHarness.key(-5);
    }

    @Test
    public void wonMatchMovesUpOneRungAndIsSaved() throws Exception {
        cupAt(0, 0);
        // Row 2 of the value column is the opponent of the rung in view, read before play so it
        // can be matched against the name label afterwards.
        String opponent = GameHarness.rows()[2];
        play(true);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(opponent, GameScreen.playerNameLabels[1]);
        assertEquals(1, GameEngine.flags[3]);
        // Zeroing the rung and building a new GameData reloads it from the record store, so
        // reading 1 afterwards proves the win was written there and not only held in memory.
        GameHarness.run(() -> {
            GameEngine.flags[3] = 0;
            new GameData();
        });
        assertEquals("the rung is kept in the record store", 1, GameEngine.flags[3]);
        // Leaves the result screen for the list, whose row 1 shows the next rung: rung 0 won gives
        // flags[3] = 1, shown as "2/5".
        GameHarness.key(-5);
        assertEquals(Tennis.strings[25] + " 2/5", GameHarness.rows()[1]);
    }

    @Test
    public void lossKeepsThePlaceAndTheFifthWinOpensTheGoldCup() throws Exception {
        cupAt(0, 2);
        GameHarness.run(() -> GameEngine.gamesToWin = 1);
        play(false);
        assertEquals(Tennis.strings[58], GameHarness.get(GameEngine.class, "resultTitle"));
        // Opponent stat at rung 2, kept to compare with the rung 4 opponent later.
        int rungTwo = GameScreen.playerStats[1][3];
        GameHarness.key(-5);
        assertEquals(Tennis.strings[25] + " 3/5", GameHarness.rows()[1]);
        cupAt(0, 4);
        play(true);
        // Worked value: 4 << 4 | 4 = 0x44 = 68.
        assertEquals(4 << 4 | 4, GameEngine.challengeCode);
        assertTrue("a higher rung brings a stronger opponent", GameScreen.playerStats[1][3] > rungTwo);
        // The fifth Silver Cup win leaves flags[3] at 5 and moves challengeTier to 1, so the list
        // now shows the Gold Cup's first rung.
        assertEquals(5, GameEngine.flags[3]);
        assertEquals(1, GameEngine.challengeTier);
        GameHarness.key(-5);
        assertEquals(Tennis.strings[25] + " 1/5", GameHarness.rows()[1]);
    }

    /** README: each cup has five opponents in a row, and a win moves you to the next one. */
    @Test
    public void eachCupBringsFiveDifferentOpponents() throws Exception {
        for (int cup = 0; cup < 2; cup++) {
            Set<String> names = new HashSet<>(Arrays.asList(GameHarness.rows()[0]));
            for (int rung = 0; rung < 5; rung++) {
                cupAt(cup, rung);
                names.add(GameHarness.rows()[2]);
            }
            // Row 0 (the user) plus five opponents must make six distinct names; any repeat
            // shrinks the set.
            assertEquals("user and opponents of cup " + cup + ": " + names, 6, names.size());
        }
    }

    /**
     * Cup 0 keeps its rung in flags[3]. Cup 1 needs flags[3] at 5, a finished first cup, and keeps
     * its own rung in flags[4]. cupView picks which cup the list shows.
     */
    private static void cupAt(int cup, int rung) throws Exception {
        GameHarness.run(() -> {
            GameHarness.set(GameEngine.class, "cupView", cup);
            GameEngine.challengeTier = cup;
            GameEngine.flags[3] = (byte) (cup == 0 ? rung : 5);
            GameEngine.flags[4] = (byte) (cup == 0 ? 0 : rung);
        });
    }

    // Plays the next cup match: to win, AI on both sides and Always win; to lose, slot 0 only serves.
    private static void play(boolean win) throws Exception {
        GameHarness.run(() -> {
            GameScreen.cheatFlags[1] = GameScreen.cheatFlags[2] = (byte) (win ? 1 : 0);
            GameEngine.assistMode = win ? 4 : 0;
            // Cursor row 3 is the row whose -5 starts the match.
            GameHarness.set(GameEngine.class, "cursor", 3);
        });
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
        long end = System.currentTimeMillis() + 90000;
        // The match can end in mode 2 before the result screen is up, so the loop waits for both
        // conditions, with a 90 s limit.
        while (GameScreen.mode == 2 || GameHarness.screen() != 12) {
            assertTrue("match did not end", System.currentTimeMillis() < end);
            GameHarness.run(() -> {
                // At most 100 frames per job, so the game's own frames and callbacks run between
                // batches.
                for (int i = 0; i < 100 && GameScreen.mode == 2; i++) {
                    // Losing: a press on every eighth frame while slot 0 is active and rallyPhase
                    // is at most 1 lets slot 0 serve but never play a rally.
                    if (!win && GameScreen.activeSlot == 0 && GameScreen.rallyPhase <= 1 && i % 8 == 0) {
                        Tennis.gameScreen.keyPressed(-5);
                        GameHarness.frame();
                        Tennis.gameScreen.keyReleased(-5);
                    }
                    GameHarness.frame();
                }
            });
        }
    }
}
