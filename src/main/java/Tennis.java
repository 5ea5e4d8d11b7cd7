/*
 * Runs a MIDlet game loop and supplies the 16.16 fixed-point math and scanline polygon filling
 * that the rest of the game calls statically. The constructor builds and initialises the
 * GameScreen. startApp puts the screen on the display and queues run with callSerially, and run
 * advances one frame and re-queues itself until running is cleared; it then shuts the screen down
 * and notifies the platform. The vector, matrix and trig helpers treat 65536 as 1.0 and 411774 as
 * one full turn, and several of them share the static temporaries tmpV1 to tmpV4 and scratch, so
 * they are single-threaded and not re-entrant. fillTriangle, drawTriangle and fillQuad reset
 * minScanY and load polyX and polyY, then record edge crossings per row and draw one horizontal
 * span per row into GameScreen.graphics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Tennis extends MIDlet implements Runnable, Constants {

    static GameScreen gameScreen = null;
    static LanguageLoader loader = null;
    static IntroAnimation intro = null;

    /**
     * While true, run plays one frame and queues itself again; once false, the next run call ends
     * the MIDlet unless destroying is set.
     */
    static boolean running = false;
    static long frameDelay = 1L;
    static long timeStep = 1L;
    static long startTime = 0L;
    static long elapsed = 0L;
    static int frameCounter = 0;
    static int stateCounter = 0;
    static String version = null;
    static long pauseTime = 0L;
    static Display display = null;
    static boolean paused = false;
    /**
     * Set by destroyApp(true); while it is set, a stopped loop ends without calling
     * destroyApp(false) or notifyDestroyed.
     */
    static boolean destroying = false;
    static String platform = null;
    static boolean isSmallDevice = false;
    // Set while the canvas is hidden; run and paint do nothing then.
    static boolean suspended = false;
    // Set once the canvas has been shown, cleared on shutdown; paint draws only while set.
    static boolean active = false;
    static long frameStart = 0L;
    static int elapsedTicks = 0;

    /**
     * Shared temporary written by normalizeVec, shadowMatrix and collidePlane; its value does not
     * survive a call into another of these helpers.
     */
    private static int scratch = 0;

    /**
     * Scratch vectors shared by shadowMatrix, computeDistance and collidePlane; tmpV4 has a fourth
     * slot because shadowMatrix keeps the plane offset there.
     */
    private static int[] tmpV1 = new int[3];
    private static int[] tmpV2 = new int[3];
    private static int[] tmpV3 = new int[3];
    private static int[] tmpV4 = new int[4];

    // Quarter-sine table for fixed-point trig (scaled by 524288)
    static final int[] sinTable = {0, 6433, 12866, 19297, 25725, 32149, 38569, 44982, 51389, 57788,
                            64178, 70559, 76929, 83287, 89633, 95965, 102283, 108586, 114872, 121140,
                            127391, 133623, 139834, 146024, 152192, 158338, 164459, 170556, 176627, 182671,
                            188688, 194677, 200636, 206565, 212463, 218329, 224162, 229961, 235725, 241454,
                            247147, 252803, 258420, 263999, 269537, 275036, 280492, 285907, 291278, 296606,
                            301889, 307126, 312317, 317462, 322558, 327606, 332604, 337553, 342450, 347296,
                            352090, 356830, 361517, 366150, 370727, 375249, 379714, 384121, 388471, 392763,
                            396995, 401168, 405280, 409331, 413320, 417247, 421112, 424912, 428649, 432322,
                            435929, 439471, 442946, 446355, 449696, 452970, 456176, 459313, 462380, 465378,
                            468306, 471164, 473950, 476665, 479309, 481880, 484378, 486804, 489156, 491435,
                            493640, 495770, 497826, 499806, 501712, 503542, 505296, 506974, 508575, 510100,
                            511548, 512920, 514213, 515430, 516569, 517630, 518613, 519518, 520345, 521093,
                            521763, 522354, 522867, 523301, 523656, 523932, 524130, 524248};
    /**
     * 208 rows of edge crossings for the polygon filler: scanEdges[0] and scanEdges[1] hold the
     * two x values of a row, edgeCount how many were seen, and minScanY the topmost row touched
     * since the last reset.
     */
    static int[][] scanEdges = new int[2][176 + 32];
    static int[] edgeCount = new int[176 + 32];
    static int minScanY = 0;
    /**
     * Four vertex slots, so fillPolygon can take at most a quad.
     */
    static int[] polyX = new int[4];
    static int[] polyY = new int[4];

    static String[] strings = new String[155];
    /**
     * languageNames, selectLabels, exitLabels and resourceFiles share one index per language in
     * the same five-entry order; loadResource takes that index.
     */
    static String[] languageNames = {"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};

    static String[] selectLabels = {"Select", "S\u00e9lect.", "W\u00e4hlen", "Selez.", "Elegir"};
    static String[] exitLabels = {"Exit", "Quitter", "Beenden", "Esci", "Salir"};

    static String[] resourceFiles = {
        "en_utf.txt", "fr_utf.txt", "de_utf.txt", "it_utf.txt", "es_utf.txt"
    };


/**
 * Statics keep their values across instances in one VM, so each one is reset before the screen is
 * built.
 */
public Tennis() {
    gameScreen = null;
    loader = null;
    intro = null;
    running = false;
    timeStep = 1L;
    frameDelay = 1L;
    startTime = 0L;
    elapsed = 0L;
    frameCounter = 0;
    stateCounter = 0;
    version = null;
    pauseTime = 0L;
    display = null;
    paused = false;
    destroying = false;
    platform = null;
    isSmallDevice = false;
    gameScreen = new GameScreen();
    gameScreen.initGame();
    display = Display.getDisplay(this);
    platform = System.getProperty("microedition.platform");
    if (platform != null) {
        // indexOf(...) > 0 requires the code to appear after the first character; a platform
        // string that begins with it leaves isSmallDevice false.
        isSmallDevice = platform.indexOf("3650") > 0 ||
                        platform.indexOf("3600") > 0;
    }
    running = true;
    destroying = false;
    paused = false;
    // getAppProperty returns null when the attribute is absent, so version may stay null.
    version = getAppProperty("MIDlet-Version");
}

protected final void startApp() throws MIDletStateChangeException {
    // Schedules run on the UI thread. run re-queues itself each frame while running is true, so a
    // resume only shows again the canvas that pauseApp hid.
    if (active) {
        gameScreen.showNotify();
        return;
    }
    Display.getDisplay(this).callSerially(this);
    // Counters restart only on a fresh start; the resume branch above returns before reaching
    // this.
    stateCounter = 0;
    frameCounter = 0;
    elapsed = 0L;
    display.setCurrent(gameScreen);
    destroying = false;
    running = true;
}

/**
 * Runs on the UI thread through callSerially. A null gameScreen means destroyApp(false) has
 * already run, so a call still queued after that does nothing.
 */
public final void run() {
    if (gameScreen == null) {
        return;
    }
    if (running) {
        gameScreen.run();
        // The next call is queued only after the frame returns, so one frame runs per serial event
        // and the loop never sleeps.
        display.callSerially(this);
        return;
    }
    // running has been cleared, so the game ends here unless destroyApp(true) set destroying; in
    // that case nothing re-queues run and the loop simply stops.
    if (!destroying) {
        GameScreen.quitRequested = false;
        running = false;
        destroyApp(false);
        notifyDestroyed();
    }
}

/**
 * Only hides the canvas; running stays true, so run keeps being queued while the MIDlet is paused.
 */
protected final void pauseApp() {
    if (gameScreen != null) {
        gameScreen.hideNotify();
    }
}

/**
 * With unconditional false the loop is stopped and the screen is shut down and dropped, so queued
 * run calls return at once; with true only paused and destroying are set and gameScreen is kept.
 */
protected final void destroyApp(boolean unconditional) {
    GameScreen.quitRequested = false;
    if (!unconditional) {
        running = false;
        gameScreen.shutdown();
        gameScreen = null;
    } else {
        paused = true;
        destroying = true;
    }
}

/**
 * Blends each RGB channel linearly from c1 at t = 0 to c2 at t = total; bits above 24 are dropped.
 * For example, 0xFF0000 and 0x0000FF with t = 1 and total = 2 give 127 red and 127 blue, which is
 * 0x7F007F. A total of 0 throws ArithmeticException.
 */
static final int blendColor(int c1, int c2, int t, int total) {
    return (((c1 & 0xFF0000) >> 16) * (total - t) / total + ((c2 & 0xFF0000) >> 16) * t / total) << 16
         | (((c1 & 0xFF00) >> 8) * (total - t) / total + ((c2 & 0xFF00) >> 8) * t / total) << 8
         | ((c1 & 0xFF) * (total - t) / total + (c2 & 0xFF) * t / total) << 0;
}

/**
 * Maps degrees onto the 411774-per-turn scale after reducing modulo 360. For example, 90 gives
 * 37059660 / 360 = 102943, the quarter turn that cosFixed adds. Negative input stays negative.
 */
static final int degreesToFixed(int degrees) {
    return (degrees % 360 * 411774) / 360;
}

static final int square(int x) {
    return fixedMul(x, x);
}

static final void setZeroVec3(int[] v) {
    v[2] = 0;
    v[1] = 0;
    v[0] = 0;
}

static final void setZeroVec4(int[] v) {
    v[3] = 0;
    v[2] = 0;
    v[1] = 0;
    v[0] = 0;
}

static final void copyVec(int[] dst, int[] src) {
    dst[0] = src[0];
    dst[1] = src[1];
    dst[2] = src[2];
}

/**
 * Lifts an (x, z) pair into a 3-vector on the ground plane: src[1] becomes z and y is zeroed, and
 * only src[0] and src[1] are read.
 */
static final void copyVecFlat(int[] dst, int[] src) {
    dst[0] = src[0];
    dst[2] = src[1];
    dst[1] = 0;
}

static final void addVec(int[] dst, int[] src) {
    dst[0] += src[0];
    dst[1] += src[1];
    dst[2] += src[2];
}

static final void subVec(int[] dst, int[] src) {
    dst[0] -= src[0];
    dst[1] -= src[1];
    dst[2] -= src[2];
}

/**
 * out may be the same array as v, because each component is read just before its own slot is
 * written.
 */
static final void scaleVec(int[] v, int s, int[] out) {
    out[0] = fixedMul(v[0], s);
    out[1] = fixedMul(v[1], s);
    out[2] = fixedMul(v[2], s);
}

/**
 * out must be a different array from a and b, because out[0] is written before a[0] and b[0] are
 * read for out[1] and out[2].
 */
static final void crossVec(int[] out, int[] a, int[] b) {
    out[0] = fixedMul(a[1], b[2]) - fixedMul(a[2], b[1]);
    out[1] = fixedMul(a[2], b[0]) - fixedMul(a[0], b[2]);
    out[2] = fixedMul(a[0], b[1]) - fixedMul(a[1], b[0]);
}

static final int dotVec(int[] a, int[] b) {
    return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]) + fixedMul(a[2], b[2]);
}

/**
 * Each square is truncated to 16.16 before summing, so very small components add nothing;
 * sqrtFixed supplies the root.
 */
static final int vecLength(int[] v) {
    return sqrtFixed(square(v[0]) + square(v[1]) + square(v[2]));
}

/**
 * The components are first shifted down by 8 to keep the sum of squares inside an int, then
 * divided by their length. For example, (3.0, 4.0, 0) becomes (768, 1024, 0), its length is 1280,
 * and the result is (39321, 52428, 0), which is about (0.6, 0.8, 0). A zero vector is left at
 * zero.
 */
static final void normalizeVec(int[] v) {
    v[0] >>= 8;
    v[1] >>= 8;
    v[2] >>= 8;
    scratch = sqrtFixed(fixedMul(v[0], v[0]) + fixedMul(v[1], v[1]) + fixedMul(v[2], v[2]));
    if (scratch != 0) {
        v[0] = fixedDiv(v[0], scratch);
        v[1] = fixedDiv(v[1], scratch);
        v[2] = fixedDiv(v[2], scratch);
    }
}

/**
 * Multiplies a row vector by the 3x3 part of m, so each row of m is the image of one axis; the
 * translation row m[3] is ignored. out must not be v.
 */
static final void transformVec(int[] v, int[][] m, int[] out) {
    out[0] = fixedMul(v[0], m[0][0]) + fixedMul(v[1], m[1][0]) + fixedMul(v[2], m[2][0]);
    out[1] = fixedMul(v[0], m[0][1]) + fixedMul(v[1], m[1][1]) + fixedMul(v[2], m[2][1]);
    out[2] = fixedMul(v[0], m[0][2]) + fixedMul(v[1], m[1][2]) + fixedMul(v[2], m[2][2]);
}

/**
 * Scales v by s, rotates it through m, then adds the translation row m[3].
 */
static final void transformVecOffset(int[] v, int[][] m, int[] out, int s) {
    out[0] = fixedMul(fixedMul(v[0], s), m[0][0]) + fixedMul(fixedMul(v[1], s), m[1][0]) +
             fixedMul(fixedMul(v[2], s), m[2][0]) + m[3][0];
    out[1] = fixedMul(fixedMul(v[0], s), m[0][1]) + fixedMul(fixedMul(v[1], s), m[1][1]) +
             fixedMul(fixedMul(v[2], s), m[2][1]) + m[3][1];
    out[2] = fixedMul(fixedMul(v[0], s), m[0][2]) + fixedMul(fixedMul(v[1], s), m[1][2]) +
             fixedMul(fixedMul(v[2], s), m[2][2]) + m[3][2];
}

/**
 * Converts an integer to 16.16; values outside -32768..32767 overflow.
 */
static final int toFixed(int i) {
    return i << 16;
}

/**
 * Returns 0 instead of throwing when b is 0, and also when a is 0. The long shift keeps a << 16
 * from overflowing; for example, 1.0 / 2.0 is 2^32 / 131072 = 32768, which is 0.5.
 */
static final int fixedDiv(int a, int b) {
    if (a == 0 || b == 0) return 0;
    return (int) (((long) a << 16) / b);
}

/**
 * The product is formed in a long and shifted back by 16; for example, 1.5 × 2.0 is 98304 × 131072
 * >> 16 = 196608, which is 3.0. The cast to int wraps results beyond ±32768.0.
 */
static final int fixedMul(int a, int b) {
    if (a == 0 || b == 0) return 0;
    return (int) (((long) a * b) >> 16);
}

/**
 * Builds a row-major rotation from three angles in 411774-per-turn units, with its translation
 * zeroed and m[3][3] = 1.0, so transformVec and multiplyMatrix can use it directly.
 */
static final void setRotationMatrix(int[][] m, int ax, int ay, int az) {
    int sinX = sinFixed(ax);
    int cosX = cosFixed(ax);
    int sinY = sinFixed(ay);
    int cosY = cosFixed(ay);
    int sinZ = sinFixed(az);
    int cosZ = cosFixed(az);
    int t1 = fixedMul(sinY, sinX);
    int t2 = fixedMul(sinY, cosX);
    m[0][0] = fixedMul(cosZ, cosY);
    m[0][1] = fixedMul(sinZ, cosY);
    m[0][2] = -sinY;
    m[0][3] = toFixed(0);
    m[1][0] = fixedMul(cosZ, t1) - fixedMul(sinZ, cosX);
    m[1][1] = fixedMul(sinZ, t1) + fixedMul(cosZ, cosX);
    m[1][2] = fixedMul(cosY, sinX);
    m[1][3] = toFixed(0);
    m[2][0] = fixedMul(cosZ, t2) + fixedMul(sinZ, sinX);
    m[2][1] = fixedMul(sinZ, t2) - fixedMul(cosZ, sinX);
    m[2][2] = fixedMul(cosY, cosX);
    m[2][3] = toFixed(0);
    m[3][0] = toFixed(0);
    m[3][1] = toFixed(0);
    m[3][2] = toFixed(0);
    m[3][3] = toFixed(1);
}

/**
 * rot holds the three angles for setRotationMatrix; offset then replaces the zeroed translation
 * row.
 */
static final void setViewFromVectors(int[][] m, int[] rot, int[] offset) {
    setRotationMatrix(m, rot[0], rot[1], rot[2]);
    m[3][0] = offset[0];
    m[3][1] = offset[1];
    m[3][2] = offset[2];
}

static final void setViewAndOffset(int[][] m, int ax, int ay, int az, int ox, int oy, int oz) {
    setRotationMatrix(m, ax, ay, az);
    m[3][0] = ox;
    m[3][1] = oy;
    m[3][2] = oz;
}

/**
 * Transposes the rotation and sets the translation to minus the old translation dotted with each
 * rotation row. This is the true inverse only when the 3x3 part is a pure rotation without scale.
 * out must not be m.
 */
static final void invertMatrix(int[][] m, int[][] out) {
    out[0][0] = m[0][0];
    out[0][1] = m[1][0];
    out[0][2] = m[2][0];
    out[0][3] = toFixed(0);
    out[1][0] = m[0][1];
    out[1][1] = m[1][1];
    out[1][2] = m[2][1];
    out[1][3] = toFixed(0);
    out[2][0] = m[0][2];
    out[2][1] = m[1][2];
    out[2][2] = m[2][2];
    out[2][3] = toFixed(0);
    out[3][0] = -fixedMul(m[3][0], m[0][0]) - fixedMul(m[3][1], m[0][1]) - fixedMul(m[3][2], m[0][2]);
    out[3][1] = -fixedMul(m[3][0], m[1][0]) - fixedMul(m[3][1], m[1][1]) - fixedMul(m[3][2], m[1][2]);
    out[3][2] = -fixedMul(m[3][0], m[2][0]) - fixedMul(m[3][1], m[2][1]) - fixedMul(m[3][2], m[2][2]);
    out[3][3] = toFixed(1);
}

/**
 * Builds the plane through the three rows of m, with its normal from two edge vectors and d =
 * -n·p0, then the matrix that projects points from light onto that plane. Works on shared static
 * temporaries, so it is not re-entrant.
 */
static final void shadowMatrix(int[][] m, int[] light, int[][] out) {
    tmpV1[0] = m[0][0];
    tmpV1[1] = m[0][1];
    tmpV1[2] = m[0][2];
    tmpV2[0] = m[1][0];
    tmpV2[1] = m[1][1];
    tmpV2[2] = m[1][2];
    tmpV3[0] = m[2][0];
    tmpV3[1] = m[2][1];
    tmpV3[2] = m[2][2];
    subVec(tmpV2, tmpV1);
    subVec(tmpV3, tmpV1);
    crossVec(tmpV4, tmpV2, tmpV3);
    normalizeVec(tmpV4);
    // Stores the plane offset d in tmpV4[3], so tmpV4 becomes the full plane (a, b, c, d).
    tmpV4[3] = -dotVec(tmpV4, tmpV1);
    // scratch is the four-component dot of the plane and light, so light[3] must be set by the
    // caller.
    scratch = fixedMul(tmpV4[0], light[0]) + fixedMul(tmpV4[1], light[1]) +
              fixedMul(tmpV4[2], light[2]) + fixedMul(tmpV4[3], light[3]);
    // Each entry is scratch on the diagonal minus light[column] × plane[row], which builds the
    // matrix in the row-vector layout used by transformVecOffset.
    out[0][0] = scratch - fixedMul(light[0], tmpV4[0]);
    out[1][0] = 0 - fixedMul(light[0], tmpV4[1]);
    out[2][0] = 0 - fixedMul(light[0], tmpV4[2]);
    out[3][0] = 0 - fixedMul(light[0], tmpV4[3]);
    out[0][1] = 0 - fixedMul(light[1], tmpV4[0]);
    out[1][1] = scratch - fixedMul(light[1], tmpV4[1]);
    out[2][1] = 0 - fixedMul(light[1], tmpV4[2]);
    out[3][1] = 0 - fixedMul(light[1], tmpV4[3]);
    out[0][2] = 0 - fixedMul(light[2], tmpV4[0]);
    out[1][2] = 0 - fixedMul(light[2], tmpV4[1]);
    out[2][2] = scratch - fixedMul(light[2], tmpV4[2]);
    out[3][2] = 0 - fixedMul(light[2], tmpV4[3]);
    out[0][3] = 0 - fixedMul(light[3], tmpV4[0]);
    out[1][3] = 0 - fixedMul(light[3], tmpV4[1]);
    out[2][3] = 0 - fixedMul(light[3], tmpV4[2]);
    out[3][3] = scratch - fixedMul(light[3], tmpV4[3]);
}

/**
 * Returns the horizontal x-z distance between the points and writes the aim angles into out: the
 * heading in out[1], the pitch in out[0] (zero when flat) and zero roll in out[2]. It overwrites
 * tmpV4.
 */
static final int computeDistance(int[] from, int[] to, int[] out, boolean flat) {
    tmpV4[0] = to[0] - from[0];
    tmpV4[2] = to[2] - from[2];
    out[1] = angleBetween(tmpV4[0], tmpV4[2]);
    int dist = sqrtFixed(fixedMul(tmpV4[0], tmpV4[0]) + fixedMul(tmpV4[2], tmpV4[2]));
    if (!flat) {
        tmpV4[1] = to[1] - from[1];
        // The pitch comes from the rise against the horizontal distance, negated twice to match
        // the heading's sign convention.
        out[0] = -angleBetween(-tmpV4[1], dist);
    } else {
        out[0] = 0;
    }
    out[2] = 0;
    return dist;
}

/**
 * out must be a different array from a and b, because each entry is written while later entries
 * still read the inputs.
 */
static final void multiplyMatrix(int[][] a, int[][] b, int[][] out) {
    out[0][0] = fixedMul(a[0][0], b[0][0]) + fixedMul(a[0][1], b[1][0]) + fixedMul(a[0][2], b[2][0]) + fixedMul(a[0][3], b[3][0]);
    out[0][1] = fixedMul(a[0][0], b[0][1]) + fixedMul(a[0][1], b[1][1]) + fixedMul(a[0][2], b[2][1]) + fixedMul(a[0][3], b[3][1]);
    out[0][2] = fixedMul(a[0][0], b[0][2]) + fixedMul(a[0][1], b[1][2]) + fixedMul(a[0][2], b[2][2]) + fixedMul(a[0][3], b[3][2]);
    out[0][3] = fixedMul(a[0][0], b[0][3]) + fixedMul(a[0][1], b[1][3]) + fixedMul(a[0][2], b[2][3]) + fixedMul(a[0][3], b[3][3]);
    out[1][0] = fixedMul(a[1][0], b[0][0]) + fixedMul(a[1][1], b[1][0]) + fixedMul(a[1][2], b[2][0]) + fixedMul(a[1][3], b[3][0]);
    out[1][1] = fixedMul(a[1][0], b[0][1]) + fixedMul(a[1][1], b[1][1]) + fixedMul(a[1][2], b[2][1]) + fixedMul(a[1][3], b[3][1]);
    out[1][2] = fixedMul(a[1][0], b[0][2]) + fixedMul(a[1][1], b[1][2]) + fixedMul(a[1][2], b[2][2]) + fixedMul(a[1][3], b[3][2]);
    out[1][3] = fixedMul(a[1][0], b[0][3]) + fixedMul(a[1][1], b[1][3]) + fixedMul(a[1][2], b[2][3]) + fixedMul(a[1][3], b[3][3]);
    out[2][0] = fixedMul(a[2][0], b[0][0]) + fixedMul(a[2][1], b[1][0]) + fixedMul(a[2][2], b[2][0]) + fixedMul(a[2][3], b[3][0]);
    out[2][1] = fixedMul(a[2][0], b[0][1]) + fixedMul(a[2][1], b[1][1]) + fixedMul(a[2][2], b[2][1]) + fixedMul(a[2][3], b[3][1]);
    out[2][2] = fixedMul(a[2][0], b[0][2]) + fixedMul(a[2][1], b[1][2]) + fixedMul(a[2][2], b[2][2]) + fixedMul(a[2][3], b[3][2]);
    out[2][3] = fixedMul(a[2][0], b[0][3]) + fixedMul(a[2][1], b[1][3]) + fixedMul(a[2][2], b[2][3]) + fixedMul(a[2][3], b[3][3]);
    out[3][0] = fixedMul(a[3][0], b[0][0]) + fixedMul(a[3][1], b[1][0]) + fixedMul(a[3][2], b[2][0]) + fixedMul(a[3][3], b[3][0]);
    out[3][1] = fixedMul(a[3][0], b[0][1]) + fixedMul(a[3][1], b[1][1]) + fixedMul(a[3][2], b[2][1]) + fixedMul(a[3][3], b[3][1]);
    out[3][2] = fixedMul(a[3][0], b[0][2]) + fixedMul(a[3][1], b[1][2]) + fixedMul(a[3][2], b[2][2]) + fixedMul(a[3][3], b[3][2]);
    out[3][3] = fixedMul(a[3][0], b[0][3]) + fixedMul(a[3][1], b[1][3]) + fixedMul(a[3][2], b[2][3]) + fixedMul(a[3][3], b[3][3]);
}

static final int collidePlane(int[] pos, int[] step, int[] plane, int[] angles, boolean flat) {
    int dotStep;
    // Rejects the hit when step·plane is at or below -1.0. plane carries its offset as a fourth
    // component, used in dotPos.
    if ((dotStep = dotVec(step, plane)) <= -65536) {
        return 0;
    }
    int dotPos;
    // dotPos is the signed distance of pos from the plane; positions more than 1.0 behind it are
    // rejected.
    if ((dotPos = dotVec(pos, plane) + plane[3]) < -65536) {
        return 0;
    }
    // A dotStep of 0 makes fixedDiv return 0, so the ratio is 0 rather than an exception.
    int ratio = fixedDiv(dotPos, dotStep);
    int len = vecLength(step);
    // On a hit, pos is pushed along step by twice the ratio, and the reflected direction is
    // written into angles. The return value is the remaining overlap; 0 means no contact.
    if (ratio <= len && ratio >= -65536 || ratio == len) {
        int overlap = len - ratio;
        scaleVec(step, ratio * 2, tmpV2);
        pos[0] += tmpV2[0];
        pos[1] += tmpV2[1];
        pos[2] += tmpV2[2];
        // Scaling by 1.0 copies step and plane into temporaries, so the caller's arrays are not
        // changed by the reflection.
        scaleVec(step, 65536, tmpV2);
        scaleVec(plane, 65536, tmpV1);
        // Reflects the direction as d − 2(n·d)n; the angles of the result are read back through
        // computeDistance from the origin.
        scratch = dotVec(tmpV1, tmpV2) * 2;
        tmpV2[0] -= fixedMul(scratch, tmpV1[0]);
        tmpV2[1] -= fixedMul(scratch, tmpV1[1]);
        tmpV2[2] -= fixedMul(scratch, tmpV1[2]);
        computeDistance(Constants.emptyTriplet, tmpV2, angles, false);
        return overlap;
    }
    return 0;
}

/**
 * Approximates atan2 by octant: the ratio of the smaller to the larger magnitude is placed
 * linearly within a 45-degree span, and each octant adds its base. The result is converted to the
 * half-turn scale 205887 and ranges from about -205887 to 205887. Both arguments 0 give 0.
 */
public static final int angleBetween(int y, int x) {
    int absY = Math.abs(y);
    int absX = Math.abs(x);
    if (y == 0 && x == 0) {
        return 0;
    }
    int angle;
    if (y < 0) {
        if (x > 0) {
            if (absY < absX) {
                angle = (65536 - fixedDiv(absY, absX) + 65536) * 45;
            } else {
                angle = (fixedDiv(absX, absY) + 0) * 45;
            }
        } else if (absY < absX) {
            angle = (fixedDiv(absY, absX) + 393216) * 45;
        } else {
            angle = (65536 - fixedDiv(absX, absY) + 458752) * 45;
        }
    } else if (x > 0) {
        if (absY < absX) {
            angle = (fixedDiv(absY, absX) + 131072) * 45;
        } else {
            angle = (65536 - fixedDiv(absX, absY) + 196608) * 45;
        }
    } else if (absY < absX) {
        angle = (65536 - fixedDiv(absY, absX) + 327680) * 45;
    } else {
        angle = (fixedDiv(absX, absY) + 262144) * 45;
    }
    // Turns the 16.16 degree value into whole degrees, rotates by -90 and wraps into 0..359 before
    // centring on 0.
    int deg = angle >> 16;
    deg -= 90;
    while (deg < 0) {
        deg += 360;
    }
    // For example, y = 0 and x > 0 land in the octant with base 131072, giving 90 degrees, then 0
    // after the shift, then -180, which returns -205887.
    return ((deg -= 180) * 205887) / 180;
}

/**
 * Looks up the quarter-wave table with quadrant mirroring and returns sine in 16.16; angles use
 * 411774 per turn.
 */
static final int sinFixed(int angle) {
    int sign = 0;
    if (angle < 0) {
        sign = 1;
        angle = -angle;
    }
    int wrapped = angle % 411774;
    // A negative angle is mapped to a full turn minus its magnitude, which gives the same sine as
    // negating the angle.
    if (sign != 0) {
        wrapped = 411774 - wrapped;
    }
    int idx;
    int value;
    // Divides a turn into 512 steps of 128 per quadrant. The 0x1FF mask folds index 512, reached
    // near a full turn, back to 0.
    if ((idx = (wrapped << 7) / 102943 & 0x1FF) < 128) {
        value = sinTable[idx];
    } else if (idx < 256) {
        value = sinTable[127 - (idx - 128)];
    } else if (idx < 384) {
        value = -sinTable[idx - 256];
    } else if (idx < 512) {
        value = -sinTable[127 - (idx - 384)];
    } else {
        value = 0;
    }
    // Shifts by 3 to change the table's 524288 scale to 65536; for example, a quarter turn reads
    // sinTable[127] = 524248 and returns 65531.
    return value >> 3;
}

/**
 * cos(a) is sin(a + quarter turn), with 102943 as a quarter of 411774.
 */
static final int cosFixed(int angle) {
    return sinFixed(angle + 102943);
}

/**
 * Takes a 16.16 square root with 8 Newton steps starting from (x + 1.0) / 2. For example, x = 25
 * converges to 1280 within those steps. For x = 0 each step only halves the guess, leaving 128.
 */
static final int sqrtFixed(int x) {
    int guess = (x + 65536) >> 1;
    for (int k = 0; k < 8; k++) {
        guess = (guess + fixedDiv(x, guess)) >> 1;
    }
    return guess;
}

/**
 * Records edge crossings per scan row into scanEdges: the index is the scan row y and the stored
 * value is the x position. Each row keeps at most two crossings, and edgeCount still counts past 2.
 */
static final void rasterEdge(int ya, int yb, int xa, int xb) {
    int dirX = 1;
    int dirY = 1;
    int err = 0;
    int flag = 1;
    int minY = (ya < yb) ? ya : yb;
    int maxY = (ya < yb) ? yb : ya;
    // minScanY is lowered before the range check, so even an edge wholly off the buffer moves the
    // row where flushing starts.
    if (minY < minScanY) {
        minScanY = minY;
    }
    // Edges entirely below row 207 or entirely above row 0 add no crossings.
    if (minY >= 176 + 32 || maxY < 0) {
        return;
    }
    int dx = xb - xa;
    int dy;
    if ((dy = yb - ya) < 0) {
        dy = -dy;
        dirY = -1;
    }
    if (dx < 0) {
        dx = -dx;
        dirX = -1;
    } else if (dx == 0) {
        dx = dy;
        dirX = 0;
    }
    int x = xa;
    int y = ya;
    // Shallow edges step x once per iteration and advance y on error overflow; steep edges step y
    // each iteration instead.
    if (dx > dy) {
        for (int n = 0; n <= dx; n++) {
            // The row equal to the edge's larger endpoint is skipped, so shared vertices between
            // edges are not counted twice. The flag ensures one entry per row on shallow edges.
            if (y >= 0 && y < 175 + 32 && flag == 1 && y != maxY) {
                if (edgeCount[y] < 2) {
                    scanEdges[edgeCount[y]][y] = x;
                }
                edgeCount[y]++;
                flag = 0;
            }
            x += dirX;
            if ((err += dy) >= dx) {
                err -= dx;
                y += dirY;
                flag = 1;
            }
        }
    } else {
        for (int n = 0; n <= dy; n++) {
            if (y >= 0 && y < 175 + 32 && y != maxY) {
                if (edgeCount[y] < 2) {
                    scanEdges[edgeCount[y]][y] = x;
                }
                edgeCount[y]++;
            }
            y += dirY;
            if ((err += dx) >= dy) {
                err -= dy;
                x += dirX;
            }
        }
    }
}

/**
 * Draws each row's span between its two crossings in the given colour, starting at minScanY
 * clamped to 0..207.
 */
static final void flushScanlines(int color) {
    GameScreen.graphics.setColor(color);
    int start = (minScanY < 0) ? 0 : minScanY;
    if (start >= 176 + 32) {
        start = 175 + 32;
    }
    // Walking stops at the first row without exactly two crossings, so a fill is drawn from its
    // top row down only as far as rows stay paired.
    while (edgeCount[start] == 2 && start < 176 + 32) {
        int xl = scanEdges[0][start];
        int xr;
        int width = Math.abs((xr = scanEdges[1][start]) - xl) + 1;
        int left;
        // Spans are clipped to x 0..175; for example, crossings at -10 and 20 give width 31, which
        // is cut to 21 starting at 0, so the line runs from 0 to 20.
        if ((left = (xl < xr) ? xl : xr) + width >= 0 && left < 176) {
            if (left < 0) {
                width = width + left - 0;
                left = 0;
            }
            if (left + width > 176 - 1) {
                width = 176 - left;
            }
            if (width > 0) {
                GameScreen.graphics.drawLine(left, start, left + width - 1, start);
            }
        }
        // Clearing the count as each row is drawn leaves those rows ready for the next polygon.
        edgeCount[start] = 0;
        start++;
    }
}

/**
 * Expects minScanY to have been reset to 208 by the caller, so rasterEdge can lower it to the
 * polygon's top row.
 */
static final void fillPolygon(int n, int color) {
    int x2 = 0;
    int y2 = 0;
    int xPrev = polyX[0];
    int yPrev = polyY[0];
    for (int k = 0; k < n - 1; k++) {
        x2 = polyX[k + 1];
        y2 = polyY[k + 1];
        // Horizontal edges are skipped; the rows at their ends get their crossings from the
        // neighbouring edges.
        if (yPrev != y2) {
            rasterEdge(yPrev, y2, xPrev, x2);
        }
        xPrev = x2;
        yPrev = y2;
    }
    // close the outline from the last vertex back to the first
    if (y2 != polyY[0]) {
        rasterEdge(y2, polyY[0], x2, polyX[0]);
    }
    flushScanlines(color);
}

static final void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int color) {
    // Resetting to one past the last row lets rasterEdge pull minScanY up to this triangle's top.
    minScanY = 176 + 32;
    polyX[0] = x0;
    polyY[0] = y0;
    polyX[1] = x1;
    polyY[1] = y1;
    polyX[2] = x2;
    polyY[2] = y2;
    fillPolygon(3, color);
}

static final void drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int fillColor, int lineColor) {
    minScanY = 176 + 32;
    polyX[0] = x0;
    polyY[0] = y0;
    polyX[1] = x1;
    polyY[1] = y1;
    polyX[2] = x2;
    polyY[2] = y2;
    fillPolygon(3, fillColor);
    // The outline is drawn after the fill so the edge pixels take lineColor.
    GameScreen.graphics.setColor(lineColor);
    GameScreen.graphics.drawLine(x0, y0, x1, y1);
    GameScreen.graphics.drawLine(x1, y1, x2, y2);
    GameScreen.graphics.drawLine(x2, y2, x0, y0);
}

static final void fillQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
    minScanY = 176 + 32;
    polyX[0] = x0;
    polyY[0] = y0;
    polyX[1] = x1;
    polyY[1] = y1;
    polyX[2] = x2;
    polyY[2] = y2;
    polyX[3] = x3;
    polyY[3] = y3;
    fillPolygon(4, color);
}

/**
 * Creates the intro and loads its images only on the first call; later calls reuse them.
 */
static final void initIntro() {
    if (intro == null) {
        intro = new IntroAnimation();
        IntroAnimation.loadImages();
    }
}

/**
 * index follows the languageNames order; an index outside 0..4 throws
 * ArrayIndexOutOfBoundsException. loader is held only for the duration of the load.
 */
static final void loadResource(int index) {
    loader = new LanguageLoader();
    LanguageLoader.loadLangText(resourceFiles[index]);
    loader = null;
}

}
