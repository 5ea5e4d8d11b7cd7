import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;

/**
 * Starts the Tennis MIDlet in MicroEmulator's headless host, in this JVM's class loader so that a
 * test sees the game's static state, and runs test code on the MIDlet's event thread, in turn with
 * the game's own frames.
 */
final class GameHarness {

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Job {
        void run() throws Exception;
    }

    private static long clock;

    static void start() throws Exception {
        // The system class loader lets the test read the same static fields the game uses; with
        // the record store in memory, every JVM starts from defaults.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "176", "208",
                "--propertiesjad", "src/main/resources/Tennis.jad", "Tennis"});
        // Cold start of the emulator and the game gets up to 20 s.
        waitFor(() -> GameScreen.initialized, 20000);
    }

    /** Starts the game, picks the first language, leaves the intro and waits for the main menu. */
    static void startAtMainMenu() throws Exception {
        start();
        // The left softkey picks the first language.
        key(-6);
        waitFor(() -> screen() == 3, 20000);
        key(-5);
        waitFor(() -> screen() == 4, 5000);
    }

    /** The frontend's screen on view. */
    static int screen() throws Exception {
        return (Integer) get(GameEngine.class, "screen");
    }

    /** The value column of the frontend's list on view, as drawMenu draws it. */
    static String[] rows() throws Exception {
        // Rows are built on the event thread; the array is read after run returns.
        run(() -> call(GameEngine.class, "buildRows"));
        return (String[]) get(GameEngine.class, "rowValue");
    }

    /** The right softkey held in a match until the pause menu shows, then released. */
    static void openPauseMenu() throws Exception {
        run(() -> Tennis.gameScreen.keyPressed(-7));
        waitFor(() -> GameScreen.mode == 1 && screen() == 11, 5000);
        run(() -> Tennis.gameScreen.keyReleased(-7));
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried at least once, and on the event thread, before the timeout is
        // checked.
        while (!onGame(c)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the job on the event thread, between two frames, and returns when it is done. */
    static void run(Job job) throws Exception {
        onGame(() -> {
            job.run();
            return true;
        });
    }

    static boolean onGame(Condition c) throws Exception {
        final boolean[] result = new boolean[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Must not be called from the event thread: the job would queue behind this call and await
        // would block for the full 60 s.
        Tennis.display.callSerially(() -> {
            try {
                result[0] = c.holds();
            } catch (Exception e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread did not answer");
        }
        if (error[0] != null) {
            // Checked exceptions from the job reach the test thread, so a failing reflection call
            // fails the test.
            throw error[0];
        }
        return result[0];
    }

    /** Presses one key, holds it over a few frames as a thumb does, and releases it. */
    static void key(int code) throws Exception {
        run(() -> Tennis.gameScreen.keyPressed(code));
        // 150 ms held lets at least one frame see the key down; the 50 ms after separates it from
        // the next key.
        Thread.sleep(150);
        run(() -> Tennis.gameScreen.keyReleased(code));
        Thread.sleep(50);
    }

    static void press(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char goes in as an int, so '5' is key code 53.
            key(digits.charAt(i));
        }
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(Class<?> c, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** One simulation step of a match, as the game's frame loop runs it. */
    static void tick() throws Exception {
        GameScreen.frameStart = System.currentTimeMillis();
        call(GameScreen.class, "updatePhysics");
        GameEngine.tick();
    }

    /** One frame of GameScreen.render in mode 2, on a clock that runs 66 ms a tick; leaves a demo as render does. */
    static void frame() throws Exception {
        set(GameScreen.class, "keysPressed", 0);
        call(GameScreen.class, "updateInput");
        // The static clock moves at least 66 ms a frame and never goes back, so frames run back to
        // back still pass game time at the match rate.
        GameScreen.frameStart = clock = Math.max(clock + 66, System.currentTimeMillis());
        call(GameScreen.class, "updatePhysics");
        GameEngine.tick();
        Method scene = GameScreen.class.getDeclaredMethod("drawScene", int.class, int.class, boolean.class);
        scene.setAccessible(true);
        scene.invoke(null, 0, 0, true);
        call(GameScreen.class, "drawScoreboard");
        GameEngine.present();
        // Leaves the pause the way render does, also ending a demo.
        if (GameScreen.paused) {
            GameScreen.timerDone = false;
            GameEngine.onResume();
            GameScreen.demoMode = false;
        }
    }
}
