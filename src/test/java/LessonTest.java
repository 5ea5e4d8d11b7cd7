/*
 * Plays lessons end to end on the event thread. Setup opens the Lessons list, and lesson() picks a
 * row, starts it and steps frames itself. Whenever a message page offers the left softkey, it
 * records the page's command id and turns the page. Full Auto and assist 4 switch on once
 * triesLeft falls to aiFrom, so a test chooses how many balls go unplayed before the AI takes
 * over. The returned page list lets tests check the script's order and its final page.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Lessons (gameMode 0): scripted pages turned with Next, the trainer or ball machine, 10 successes, the lesson list. */
public class LessonTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startAtMainMenu();
        // Two steps down from Match reach Lessons.
        GameHarness.key(-2);
        GameHarness.key(-2);
        GameHarness.key(-5);
    }

    @Test
    public void servingLessonTurnsPagesWithNextCountsToTenAndIsMarkedDone() throws Exception {
        assertEquals(Arrays.asList(130, 132, 133, 134, 135, 136), lesson(0, 20));
        assertEquals(1, GameEngine.flags[16]);
        GameHarness.key(-5);
        // Screen 7 is the lesson list; the finished lesson's row now shows string 28.
        assertEquals(7, GameHarness.screen());
        assertEquals(Tennis.strings[28], GameHarness.rows()[0]);
    }

    /** The machine's 20 balls: failing (page 131) needs too few left to reach 10. */
    @Test
    public void machineLessonCountsItsTwentyBallsFairly() throws Exception {
        // triesLeft never falls to -2, so the AI never joins, every ball is missed and the lesson
        // ends on its failure page.
        List<Integer> pages = lesson(1, -2);
        assertEquals(131, (int) pages.get(pages.size() - 1));
        assertEquals(0, GameEngine.flags[17]);
        GameHarness.key(-5);
        // A failed lesson leaves its row value empty, unlike the done marker above.
        assertEquals("", GameHarness.rows()[1]);
        // With aiFrom 9, balls before that point are missed. Success then needs every remaining
        // ball returned, which checks that the count allows exactly ten from the last ten.
        pages = lesson(1, 9);
        assertEquals("10 misses, then 10 returns from the last 10 balls: pages " + pages, 1, GameEngine.flags[17]);
        assertEquals(140, (int) pages.get(pages.size() - 1));
    }

    // Plays lesson n from the list to its result, turning pages with the left softkey; Full Auto
    // once at most aiFrom balls are left.
    private static List<Integer> lesson(int n, int aiFrom) throws Exception {
        // An earlier lesson may have left the result screen up; one key returns to the list.
        if (GameHarness.screen() == 12) {
            GameHarness.key(-5);
        }
        // Resets both cheats so the lesson starts by hand until triesLeft reaches aiFrom.
        GameHarness.run(() -> {
            GameScreen.cheatFlags[2] = 0;
            GameEngine.assistMode = 0;
            GameHarness.set(GameEngine.class, "cursor", n);
        });
        GameHarness.key(-5);
        GameHarness.waitFor(() -> GameScreen.mode == 2, 5000);
        assertEquals(0, GameScreen.gameMode);
        // A negative second index means the trainer or machine, not a player.
        assertTrue(GameScreen.playerIndices[1] < 0);
        List<Integer> pages = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.mode == 2 || GameHarness.screen() != 12) {
            assertTrue("lesson did not end", System.currentTimeMillis() < end);
            GameHarness.run(() -> {
                for (int i = 0; i < 60 && GameScreen.mode == 2; i++) {
                    if (GameScreen.triesLeft <= aiFrom) {
                        GameScreen.cheatFlags[2] = 1;
                        GameEngine.assistMode = 4;
                    }
                    // A page turns only when the message is open, scrolled in (scrollState at
                    // least 2), and the left softkey has a label. The command id is read before
                    // the press changes it.
                    if (GameScreen.messageOpen && GameEngine.scrollState >= 2 && GameEngine.labels[GameEngine.buttons[0]] != null) {
                        pages.add(GameScreen.commands[GameScreen.commandIndex][0]);
                        Tennis.gameScreen.keyPressed(-6);
                        GameHarness.frame();
                        Tennis.gameScreen.keyReleased(-6);
                    }
                    GameHarness.frame();
                }
            });
        }
        return pages;
    }
}
