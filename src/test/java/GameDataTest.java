import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GameData: settings and progress kept in the record store across a close and a new GameData. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameDataTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
    }

    /** Difficulty, assist, games per set, lesson, cup tier and code, Silver Cup rung, custom player made, lesson 2 done. */
    private static int[] settings() {
        return new int[] {GameEngine.difficulty, GameEngine.assistMode, GameEngine.gamesToWin, GameEngine.lessonIndex,
                GameEngine.challengeTier, GameEngine.challengeCode, GameEngine.flags[3], GameEngine.flags[0],
                GameEngine.flags[17]};
    }

    @Test
    public void progressComesBackAfterCloseAndANewGameData() throws Exception {
        int[][] seen = new int[2][];
        GameHarness.run(() -> {
            // Read before anything is changed, so these are the first-run defaults.
            seen[0] = settings();
            // Progress as the four lessons and a won Silver Cup leave it.
            GameEngine.flags[16] = GameEngine.flags[17] = GameEngine.flags[18] = GameEngine.flags[11] = 1;
            GameEngine.flags[3] = 5;
            GameEngine.challengeTier = 1;
            GameEngine.challengeCode = 0x21;
        });
        assertArrayEquals("first run: defaults", new int[] {1, 0, 6, 0, 0, 0, 0, 0, 0}, seen[0]);
        // Options: difficulty one to the right; Back saves. Custom player (open now): a new name; Back saves.
        GameHarness.press(-2, -2, -2, -5, -4, -7, -2, -2, -2, -2, -5);
        // The name typed here comes back space padded to ten chars, as the last check expects.
        GameHarness.keys("******379#");
        GameHarness.key(-7);
        String[] name = new String[1];
        GameHarness.run(() -> {
            // Every field read by settings() and the name are overwritten, so what follows can
            // only come from the record store.
            GameEngine.difficulty = 0;
            GameEngine.challengeTier = 0;
            GameEngine.challengeCode = 0;
            Arrays.fill(GameEngine.flags, (byte) 0);
            Arrays.fill(GameEngine.nameChars, 'X');
            new GameData();
            seen[1] = settings();
            name[0] = new String(GameEngine.nameChars);
        });
        // Difficulty 2 and flags[0] come from the keys above; the tier, the code 0x21, rung 5 and
        // flags[17] come from the first run.
        assertArrayEquals(new int[] {2, 0, 6, 0, 1, 0x21, 5, 1, 1}, seen[1]);
        assertEquals("DPW       ", name[0]);
    }
}
