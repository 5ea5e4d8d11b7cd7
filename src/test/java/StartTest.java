/*
 * Starts the game and drives it, by key presses and waits on its engine state, to the main menu,
 * checking that the strings and images are loaded on the way. A second test loads each of the five
 * language files in turn and checks that every file fills all 155 string slots with text of its
 * own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: Tennis() -> initGame -> startApp -> showNotify -> frames, language, loading, intro, menu. */
public class StartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void startsAndReachesTheMainMenuInTheChosenLanguage() throws Exception {
        assertEquals("1.0.0", Tennis.version);
        assertEquals(1, GameScreen.mode);
        GameHarness.key(-6);
        GameHarness.waitFor(() -> ImageLoader.loadingDone, 20000);
        for (int i = 0; i < 155; i++) {
            assertNotNull("string " + i, Tennis.strings[i]);
        }
        assertNotNull(ImageLoader.images[51]);
        GameHarness.waitFor(() -> (Integer) GameHarness.get(GameEngine.class, "screen") == 3, 10000);
        GameHarness.key(-5);
        GameHarness.waitFor(() -> (Integer) GameHarness.get(GameEngine.class, "screen") == 4, 5000);
        assertTrue(Tennis.frameCounter > 10);
    }

    @Test
    public void eachLanguageFileLoadsAll155Strings() throws Exception {
        String[][] loaded = new String[5][];
        GameHarness.run(() -> {
            for (int i = 0; i < 5; i++) {
                // Clearing first means a null left after the load marks a slot this file did not
                // fill, not one kept from the previous language.
                Arrays.fill(Tennis.strings, null);
                Tennis.loadResource(i);
                loaded[i] = Tennis.strings.clone();
            }
            // Reloading file 0 keeps the shared Tennis.strings from being left in the last
            // language tried.
            Tennis.loadResource(0);
        });
        Set<String> challenge = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertEquals(155, loaded[i].length);
            assertFalse(Tennis.resourceFiles[i], Arrays.asList(loaded[i]).contains(null));
            // strings[2] is "Match" in English, French and German alike; "Challenge" differs in all five.
            challenge.add(loaded[i][3]);
        }
        // Five different entries at index 3 show that each index really loaded a different file.
        assertEquals(5, challenge.size());
    }
}
