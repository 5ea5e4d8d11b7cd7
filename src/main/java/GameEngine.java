import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The frontend (menus, in mode 1), the softkey labels and text panel drawn over a match, the
 * sound queue and the settings that GameData keeps. GameScreen holds the one instance as
 * soundPlayer; everything else is static.
 */
public final class GameEngine implements Runnable, PlayerListener {
	// ---- fonts, softkeys, dialogs ----
	// [0] large bold captions, [1] body text and scoreboard, [2] small labels.
	static Font[] fonts = new Font[3];
	// Softkey handles: [0] left, [1] right. A handle indexes labels.
	static int[] buttons = new int[2];
	// The label of each softkey handle; null means the key shows nothing.
	static String[] labels = new String[8];
	/**
	 * The position each handle was created at; createButton finds handles by it.
	 */
	private static int[] buttonX = new int[8];
	private static int[] buttonY = new int[8];
	private static int buttonCount = 0;
	static long lastTime;
	/**
	 * Set by drawText while a tutorial text is on screen; GameScreen clears it whenever the script
	 * moves to another row.
	 */
	static boolean dirty = false;
	static boolean playing = false;
	static boolean visible = false;
	static int animFrame = 0;
	static int animTimer = 0;
	static boolean dialogActive = false;
	// 0 none, 1 a message any key closes.
	static int dialogState = 0;
	private static String dialogText;
	private static boolean pausedNotice = false;

	// ---- text panel (tutorial pages) ----
	static boolean hintVisible = false;
	static int hintY = 176;
	static int topMargin = 52;
	static int baseline = 166;
	static int menuY = 114;
	static int textTop = 52;
	// Scroll position of the panel text in pixels; negative pushes the text below the panel top.
	static int scrollY = 0;
	// 0 moving to -margin, 1 scrolling toward target, 2 stopped.
	static int scrollState = 2;
	// How far the wrapped text reaches below the panel, 0 when it fits.
	static int limit = 0;
	// Height of the panel: the text starts this far below its top and scrolls in.
	static int margin = 0;
	static int target = 0;
	private static String[] lines = new String[48];
	private static int lineCount = 0;
	private static String wrappedText;
	private static Font wrappedFont;
	private static int wrappedWidth;

	// ---- settings and progress (kept by GameData) ----
	static int difficulty = 1;
	// 0 none, 1 automatic movement, 2 automatic swing, 4 fully automatic (needs cheatFlags[2]).
	static int assistMode = 0;
	static int gamesToWin = 6;
	static int lessonIndex = 0;
	static int challengeTier = 0;
	// Rung (0..4) in the high nibble, opponent bonus in the low nibble.
	static int challengeCode = 0;
	/**
	 * One row in the layout of playerProfiles: [2..5] ratings in 16.16 (stamina counts double),
	 * [6..10] raw values copied from playerProfiles row 4.
	 */
	static int[] customStats = new int[11];
	static char[] nameChars = { 'P', 'L', 'A', 'Y', 'E', 'R', ' ', ' ', ' ', ' ' };
	/**
	 * [0] custom player made, [3] Silver Cup rung and [4] Gold Cup rung (5 = won), [11] and
	 * [16..18] lessons done (written by GameScreen).
	 */
	static byte[] flags = new byte[20];

	static {
		// Ratings are 16.16 fixed point, so 3 << 16 = 196608 stands for 3.0.
		customStats[2] = 3 << 16;
		customStats[3] = 3 << 16;
		customStats[4] = 3 << 16;
		// Stamina is stored doubled: 6 << 16 reads back as a rating of 3. The four defaults add up
		// to 3 + 3 + 3 + 3 = 12 = RATING_POOL, so a new custom player starts with no points left.
		customStats[5] = 6 << 16;
		for (int i = 6; i < 11; i++) {
			// This needs GameScreen.playerProfiles row 4 to exist when GameEngine is first
			// initialized.
			customStats[i] = GameScreen.playerProfiles[4][i];
		}
	}

	// ---- frontend state ----
	private static final int S_LANG = 0;
	private static final int S_LOAD = 1;
	private static final int S_INTRO = 2;
	private static final int S_TITLE = 3;
	private static final int S_MAIN = 4;
	private static final int S_MATCH = 5;
	private static final int S_CUP = 6;
	private static final int S_LESSON = 7;
	private static final int S_OPTIONS = 8;
	private static final int S_CUSTOM = 9;
	private static final int S_CHEATS = 10;
	private static final int S_PAUSE = 11;
	private static final int S_RESULT = 12;
	// Title string of each screen; -1 for none.
	private static final int[] TITLES = { -1, -1, -1, -1, -1, 2, 3, 4, 5, 6, 7, 54, -1 };
	private static final int[] DIFFICULTY_NAMES = { 30, 31, 41 };
	private static final int[] ASSIST_MODES = { 0, 1, 2, 4 };
	private static final String[] KEY_LETTERS = { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
			"TUV8", "WXYZ9" };
	/**
	 * Index 0 is the space; up and down on a letter wrap through all 27 characters.
	 */
	private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	// Rating points shared by the four ratings of the custom player (1..5 each).
	private static final int RATING_POOL = 12;
	private static int screen = S_LANG;
	private static int cursor = 0;
	private static int result = 0;
	private static long introStart;
	private static int userPlayer = 0;
	private static int opponent = 1;
	private static int court = 0;
	private static int sets = 1;
	private static int cupView = 0;
	private static int matchSets = 0;
	private static int endTicks = 0;
	private static boolean textShown = false;
	private static boolean customWasUnlocked;
	private static boolean editing = false;
	private static int nameLen;
	private static int tapKey;
	private static int tapCount;
	private static long tapTime;
	private static int resultNext;
	private static String resultTitle;
	private static String resultLine;
	private static String resultExtra;
	private static String[] rowText = new String[8];
	private static String[] rowValue = new String[8];
	private static boolean[] rowLocked = new boolean[8];
	private static int[] rowId = new int[8];
	private static int rowCount;

	// ---- sound ----
	private static final int[] queue = new int[16];
	private static int queueHead = 0;
	private static int queueSize = 0;
	private static Player player;
	private static boolean busy = false;
	private static boolean ended = false;
	private static boolean soundOff = false;
	private static long soundStart;
	private static int soundId;
	private static int generation = 0;

	GameEngine() {
	}

	// Called on the first showNotify (again on the next one if it throws).
	final void load() {
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		screen = S_LANG;
		cursor = 0;
		softkeys(Tennis.selectLabels[0], Tennis.exitLabels[0]);
	}

	// One 66 ms tick, in both modes.
	static final void tick() {
		animTimer++;
		// Changes every 4 ticks and cycles 0..3: at 66 ms a tick, each frame lasts about 264 ms
		// and the cycle about 1.06 s.
		animFrame = (animTimer >> 2) & 3;
		if (GameScreen.mode != 2 || GameScreen.demoMode) {
			return;
		}
		// Once the match (or, with no tutorial text showing, the lesson) is over, setting paused
		// makes GameScreen call onResume, which shows the result: 8 s on for a match (its score
		// card shows meanwhile), 2 s for a lesson.
		if (matchOver() && (GameScreen.gameMode != 0 || !dirty)) {
			// The count restarts at 0 whenever the match is not over, so the delay always runs in
			// one piece.
			if (++endTicks >= (GameScreen.gameMode == 0 ? 30 : 120)) {
				GameScreen.paused = true;
			}
		} else {
			endTicks = 0;
		}
		if (GameScreen.gameMode == 0) {
			// "Next" belongs to the text the script has just left.
			if (textShown && !dirty && buttons[0] >= 0 && buttons[0] < labels.length) {
				// Without this, the left key would keep its label after the text it belonged to
				// has gone.
				labels[buttons[0]] = null;
			}
			textShown = dirty;
			if (scrollState >= 2) {
				hintVisible = true;
			}
		}
	}

	// Draws over the finished frame: dialogs (frontend only) and the softkey labels.
	static final void present() {
		Graphics g = GameScreen.graphics;
		if (g == null || fonts[2] == null) {
			return;
		}
		// Earlier drawing may have left a smaller clip.
		g.setClip(0, 0, 176, 208);
		if (GameScreen.mode == 1) {
			if (dialogActive) {
				drawBox(g, dialogText, null);
			} else if (pausedNotice) {
				drawBox(g, s(54), s(71));
			}
		}
		g.setFont(fonts[2]);
		drawSoftkey(g, buttons[0], true);
		drawSoftkey(g, buttons[1], false);
	}

	private static final void drawSoftkey(Graphics g, int handle, boolean left) {
		if (handle < 0 || handle >= labels.length || labels[handle] == null) {
			return;
		}
		String label = labels[handle];
		int w = fonts[2].stringWidth(label);
		int h = fonts[2].getHeight();
		// The right label is right-aligned to end 2 px before the screen's 176 px edge.
		int x = left ? 2 : 174 - w;
		g.setColor(0);
		g.fillRect(x - 2, 206 - h, w + 4, h + 2);
		g.setColor(0xFFFFFF);
		g.drawString(label, x, 207, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static final void drawBox(Graphics g, String first, String second) {
		g.setColor(0);
		g.fillRect(4, 72, 168, 64);
		g.setColor(0xFFFFFF);
		g.drawRect(4, 72, 167, 63);
		g.setFont(fonts[2]);
		// One line of text sits lower in the box, so that it is centred when there is no second
		// line.
		drawText(first, 88, second == null ? 84 : 78, true, false, false, true);
		if (second != null) {
			g.drawString(second, 88, 110, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Called on every frame in mode 2 while GameScreen.paused is set: the demo ends at the main
	 * menu, a finished match shows its result, anything else opens the in-match menu.
	 */
	static final void onResume() {
		GameScreen.paused = false;
		GameScreen.setMode(1, false);
		// A demo or a finished match leaves these flags alone, so openMenu can end it.
		if (!GameScreen.demoMode && !matchOver()) {
			// As GameScreen.startPlay leaves them, so Resume can return through stopPlay.
			GameScreen.playing = true;
			GameScreen.wasPlaying = true;
		}
		openMenu();
	}

	static final void setPaused(boolean paused) {
		pausedNotice = paused;
	}

	// ---- softkeys ----

	/**
	 * Arguments 4 and 5 are the key's position and 10 its label; a key at the same position as an
	 * existing one takes over that handle.
	 */
	static final int createButton(int kind, int anchor, int style, int x, int y, int width, int anchor2, int color,
			int image, String label) {
		int handle = 0;
		// A key created again at the same x, y keeps its old handle.
		while (handle < buttonCount && (buttonX[handle] != x || buttonY[handle] != y)) {
			handle++;
		}
		if (handle == buttonCount) {
			if (buttonCount < labels.length) {
				buttonCount++;
			} else {
				// Once all 8 handles are in use, a new position takes over the last handle.
				handle = labels.length - 1;
			}
		}
		buttonX[handle] = x;
		buttonY[handle] = y;
		labels[handle] = label;
		return handle;
	}

	static final void clearButtons() {
		buttonCount = 0;
		for (int i = 0; i < labels.length; i++) {
			labels[i] = null;
		}
	}

	static final void setImage(int handle, int unused, String label) {
		if (handle >= 0 && handle < labels.length) {
			labels[handle] = label;
		}
	}

	private static final void softkeys(String left, String right) {
		clearButtons();
		// clearButtons runs first, so these two keys always get handles 0 and 1. Their x positions
		// (3 and 167) keep them apart.
		buttons[0] = createButton(256, 17, 49, 3, 208, 0, 17, 0, -1, left);
		buttons[1] = createButton(256, 17, 49, 167, 208, 0, 17, 0, -1, right);
	}

	// ---- text panel ----

	/**
	 * Draws text wrapped to the screen width in the current font, one line under the other from
	 * y. With caption false the text belongs to the tutorial panel: it is clipped to the panel and
	 * sets limit from its height.
	 */
	static final void drawText(String text, int x, int y, boolean centred, boolean unused1, boolean unused2,
			boolean caption) {
		Graphics g = GameScreen.graphics;
		if (g == null || text == null) {
			return;
		}
		Font font = g.getFont();
		// Captions wrap at 168 px; panel text wraps at 160 px, leaving room at the sides.
		wrap(text, font, caption ? 168 : 160);
		int lineHeight = font.getHeight();
		if (!caption) {
			int height = lineCount * lineHeight + 4;
			// For example, 5 lines of 15 px plus 4 make 79 px. In a 60 px panel that gives limit
			// 19, the distance the text can scroll up.
			limit = height > margin ? height - margin : 0;
			if (margin > 0) {
				// With margin 0 the panel has no height, so the text is drawn unclipped.
				g.setClip(0, textTop, 176, margin);
			}
		}
		for (int i = 0; i < lineCount; i++) {
			if (centred) {
				g.drawString(lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(lines[i], 8, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (!caption) {
			g.setClip(0, 0, 176, 208);
		}
		// This is set on every call, captions and dialog text included.
		dirty = true;
	}

	/**
	 * Splits text into lines no wider than width; the result stays cached until the text, font or
	 * width changes.
	 */
	private static final void wrap(String text, Font font, int width) {
		// Strings are compared by identity, so only the same String object counts as unchanged.
		// Equal text in a new String object is wrapped again.
		if (text == wrappedText && font == wrappedFont && width == wrappedWidth) {
			return;
		}
		wrappedText = text;
		wrappedFont = font;
		wrappedWidth = width;
		lineCount = 0;
		int length = text.length();
		int start = 0;
		// At most 48 lines are kept; any text beyond them is not drawn.
		while (start < length && lineCount < lines.length) {
			int end = start;
			int lastSpace = -1;
			while (end < length && text.charAt(end) != '\n') {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				// The width test includes the character at end. A break therefore leaves end on
				// the first character that does not fit.
				if (font.substringWidth(text, start, end - start + 1) > width) {
					break;
				}
				end++;
			}
			if (end < length && text.charAt(end) != '\n') {
				// The line is full: break at its last space, or inside a word too long to fit.
				if (lastSpace > start) {
					end = lastSpace;
				} else if (end == start) {
					// A single character wider than the line still takes a line of its own, so
					// each pass moves forward.
					end = start + 1;
				}
			}
			lines[lineCount++] = text.substring(start, end).trim();
			start = end;
			// One space or newline at the break is consumed, so the next line does not begin with
			// it.
			if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
				start++;
			}
		}
	}

	/**
	 * Draws the panel's scroll arrows at hintY: up while text is scrolled off the top, down while
	 * more text lies below.
	 */
	static final void drawHints(boolean arrows, boolean unused1, boolean unused2, boolean unused3) {
		Graphics g = GameScreen.graphics;
		if (g == null || !arrows || !hintVisible) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		if (scrollY > 0) {
			g.fillTriangle(70, hintY + 6, 82, hintY + 6, 76, hintY);
		}
		if (scrollY < limit) {
			g.fillTriangle(94, hintY, 106, hintY, 100, hintY + 6);
		}
	}

	/**
	 * Prepares the panel for a new text of the given height from topMargin down. With instant set
	 * (in-game hints, the stats card) the text stands still at once; otherwise it scrolls in from
	 * below and stops at the top.
	 */
	static final void layoutPanel(boolean instant, int height) {
		textTop = topMargin;
		margin = height;
		limit = 0;
		target = 0;
		if (instant) {
			scrollY = 0;
			scrollState = 2;
		} else {
			// The text starts a full panel height below the panel top, so it is hidden until it
			// scrolls in.
			scrollY = -height;
			scrollState = 0;
		}
	}

	// Pixels the panel text moves per tick.
	static final int scrollStep() {
		return 6;
	}

	// Skips the scrolling: the text jumps into 0..end, and with stop set it stands still.
	static final void scrollTo(boolean stop, int end) {
		// The upper bound is applied first and 0 last, so a negative end leaves scrollY at 0.
		if (scrollY > end) {
			scrollY = end;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
		if (stop) {
			scrollState = 2;
		}
	}

	static final void resetScroll(int position) {
		scrollY = position;
		target = position;
		scrollState = 0;
	}

	// ---- sound ----

	// Queues clip id (0..13, "/snd<id>.wav"); clips play one after another.
	final void playSound(int id) {
		// Ids outside 0..13 are dropped, and so is everything once release() has set soundOff.
		if (id < 0 || id > 13 || soundOff) {
			return;
		}
		synchronized (queue) {
			// With 16 clips already waiting, the new one is dropped without notice.
			if (queueSize < queue.length) {
				queue[(queueHead + queueSize) % queue.length] = id;
				queueSize++;
			}
		}
	}

	/**
	 * Once a frame: when the current clip has ended (or given no sign of life for two seconds)
	 * the next queued one is started. Players are created on a short-lived thread so a slow audio
	 * device never holds up the frame.
	 */
	final void update() {
		Player old = null;
		boolean next = false;
		long now = System.currentTimeMillis();
		synchronized (queue) {
			if (busy) {
				// If a clip gives no end event within 2000 ms, it is treated as finished, so a
				// silent device cannot hold up the queue.
				if (!ended && now - soundStart < 2000L) {
					return;
				}
				old = player;
				player = null;
				busy = false;
			}
			if (queueSize > 0 && !soundOff) {
				soundId = queue[queueHead];
				queueHead = (queueHead + 1) % queue.length;
				queueSize--;
				busy = true;
				ended = false;
				soundStart = now;
				next = true;
			}
		}
		// The old player is closed outside the lock, so the frame thread holds queue only for a
		// short time.
		closePlayer(old);
		if (next) {
			try {
				new Thread(this).start();
			} catch (Throwable t) {
				synchronized (queue) {
					// The thread could not start, so the clip is marked ended and the next update
					// moves on.
					ended = true;
				}
			}
		}
	}

	// Creates and starts the player of the clip update() has taken from the queue.
	public final void run() {
		int id;
		int started;
		synchronized (queue) {
			id = soundId;
			// The generation seen here shows whether stop() ran while the player was being
			// prepared.
			started = generation;
		}
		Player p = null;
		try {
			InputStream in = getClass().getResourceAsStream(
					new StringBuffer().append("/snd").append(id).append(".wav").toString());
			if (in != null) {
				p = Manager.createPlayer(in, "audio/x-wav");
			}
			if (p != null) {
				p.addPlayerListener(this);
				p.realize();
				p.prefetch();
				synchronized (queue) {
					// stop() may have flushed the queue meanwhile; then this clip is dropped.
					if (started == generation && busy) {
						player = p;
					}
				}
				// Only a player that became the current one is started; any other falls through to
				// be closed.
				if (player == p) {
					p.start();
					return;
				}
			}
		} catch (Throwable t) {
			// No audio device or no clip: the game goes on silently.
		}
		closePlayer(p);
		synchronized (queue) {
			// A clip dropped by stop() must not mark the clip that followed it as ended.
			if (started == generation) {
				ended = true;
			}
		}
	}

	public final void playerUpdate(Player p, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
				|| PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
			synchronized (queue) {
				// Events from a player that is no longer current are ignored.
				if (p == player) {
					ended = true;
				}
			}
		}
	}

	private static final void closePlayer(Player p) {
		if (p == null) {
			return;
		}
		try {
			p.close();
		} catch (Throwable t) {
		}
	}

	// Stops the clip playing; with flush the queued ones are dropped too.
	static final void stop(boolean flush) {
		Player old;
		synchronized (queue) {
			// Raising the generation makes any run() still preparing a player drop it.
			generation++;
			old = player;
			player = null;
			busy = false;
			if (flush) {
				queueSize = 0;
			}
		}
		if (old != null) {
			try {
				old.stop();
			} catch (Throwable t) {
			}
			closePlayer(old);
		}
	}

	static final void release() {
		stop(true);
		// soundOff is set after the flush, so playSound and update take no further clips.
		soundOff = true;
	}

	// ---- frontend ----

	// One frontend tick: 0 stay, 1 start the chosen match, lesson or demo, -1 quit.
	final int step() {
		int r = result;
		result = 0;
		if (screen == S_LOAD) {
			ImageLoader.loadNextImage();
			if (ImageLoader.loadingDone) {
				Tennis.initIntro();
				introStart = System.currentTimeMillis();
				screen = S_INTRO;
				playing = true;
				visible = true;
			}
		} else if (screen == S_INTRO && System.currentTimeMillis() - introStart > 2300L) {
			screen = S_TITLE;
		}
		return r;
	}

	static final void drawFrontend() {
		Graphics g = GameScreen.graphics;
		if (g == null) {
			return;
		}
		GameScreen.scratch = g;
		g.setClip(0, 0, 176, 208);
		if (screen == S_INTRO) {
			IntroAnimation.animateFrame(true, false, introStart);
			IntroAnimation.animateFrame(true, true, introStart);
		} else if (screen == S_TITLE) {
			IntroAnimation.drawMenuFrame(true);
		} else if (screen == S_LOAD) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(0xFFFFFF);
			g.setFont(fonts[2]);
			g.drawString(s(1), 88, 86, Graphics.TOP | Graphics.HCENTER);
			g.drawRect(27, 108, 121, 9);
			// 52 images fill the 118 px bar; for example, loadIndex 26 draws 26 * 118 / 52 = 59
			// px.
			g.fillRect(29, 110, ImageLoader.loadIndex * 118 / 52, 6);
		} else if (screen == S_RESULT) {
			drawBackground(g, ImageLoader.images[2]);
			g.setColor(0xFFFFFF);
			g.setFont(fonts[0]);
			g.drawString(resultTitle, 88, 60, Graphics.TOP | Graphics.HCENTER);
			g.setFont(fonts[1]);
			if (resultLine != null) {
				g.drawString(resultLine, 88, 92, Graphics.TOP | Graphics.HCENTER);
			}
			g.setFont(fonts[2]);
			if (resultExtra != null) {
				drawText(resultExtra, 88, 120, true, false, false, true);
			}
		} else {
			drawMenu(g);
		}
		g.setClip(0, 0, 176, 208);
	}

	private static final void drawBackground(Graphics g, Image image) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (image != null) {
			g.drawImage(image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// Draws frame of a horizontal strip of count equal frames with its top left at x, y.
	private static final void drawFrame(Graphics g, Image strip, int count, int frame, int x, int y) {
		if (strip == null) {
			return;
		}
		// Each frame is strip width / count wide, and the clip shows only the chosen one.
		int w = strip.getWidth() / count;
		g.setClip(x, y, w, strip.getHeight());
		g.drawImage(strip, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
	}

	private static final void drawMenu(Graphics g) {
		buildRows();
		drawBackground(g, screen == S_LANG ? null : ImageLoader.images[screen == S_PAUSE ? 1 : 0]);
		int y = 34;
		Image[] img = ImageLoader.images;
		if (TITLES[screen] >= 0) {
			g.setColor(0xFFFFFF);
			g.setFont(fonts[0]);
			g.drawString(s(TITLES[screen]), 88, 6, Graphics.TOP | Graphics.HCENTER);
		} else if (screen == S_MAIN && img[7] != null) {
			g.drawImage(img[7], 88, 4, Graphics.TOP | Graphics.HCENTER);
			y = img[7].getHeight() + 12;
		}
		if (screen == S_MATCH) {
			drawFrame(g, img[3], 11, portrait(userPlayer), 24, 32);
			drawFrame(g, img[5], 3, court, 72, 32);
			drawFrame(g, img[3], 11, portrait(opponent), 120, 32);
			y = 72;
		} else if (screen == S_CUP) {
			drawFrame(g, img[4], 2, cupView, 40, 32);
			if (!goldOpen() && cupView == 1 && img[6] != null) {
				g.drawImage(img[6], 56, 48, Graphics.HCENTER | Graphics.VCENTER);
			}
			drawFrame(g, img[3], 11, portrait(cupOpponent()), 104, 32);
			y = 72;
		} else if (screen == S_CUSTOM) {
			drawFrame(g, img[3], 11, 10, 72, 32);
			y = 72;
		}
		// The list stands on the same dark backdrop as the match's message boxes.
		int rowHeight = fonts[2].getHeight() + 5;
		if (img[51] != null) {
			// The backdrop is clipped to the list's own area, 4 px wider than the rows.
			g.setClip(4, y - 3, 168, rowCount * rowHeight + 4);
			g.drawImage(img[51], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
		}
		g.setFont(fonts[2]);
		for (int i = 0; i < rowCount; i++) {
			int top = y + i * rowHeight;
			if (i == cursor) {
				g.setColor(0x2050B0);
				g.fillRect(6, top - 2, 164, rowHeight);
			}
			g.setColor(rowLocked[i] ? 0x909090 : 0xFFFFFF);
			if (rowValue[i] == null && !rowLocked[i]) {
				g.drawString(rowText[i], 88, top, Graphics.TOP | Graphics.HCENTER);
				continue;
			}
			g.drawString(rowText[i], 10, top, Graphics.TOP | Graphics.LEFT);
			if (rowLocked[i]) {
				int x = 166;
				if (img[6] != null) {
					g.drawImage(img[6], x, top + rowHeight / 2 - 2, Graphics.VCENTER | Graphics.RIGHT);
					x -= img[6].getWidth() + 2;
				}
				// The word only where the label leaves room for it.
				if (fonts[2].stringWidth(rowText[i]) + fonts[2].stringWidth(s(27)) < x - 14) {
					g.drawString(s(27), x, top, Graphics.TOP | Graphics.RIGHT);
				}
			} else if (screen == S_CUSTOM && i > 0) {
				// A rating is drawn as filled boxes out of five.
				int k = rowValue[i].charAt(0) - '0';
				for (int j = 0; j < 5; j++) {
					if (j < k) {
						g.fillRect(116 + j * 10, top + 2, 8, rowHeight - 8);
					} else {
						g.drawRect(116 + j * 10, top + 2, 7, rowHeight - 9);
					}
				}
			} else {
				g.drawString(rowValue[i], 166, top, Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (screen == S_CUSTOM) {
			g.setColor(0xFFFFFF);
			g.drawString(new StringBuffer().append(s(53)).append(": ").append(pointsLeft()).toString(), 88,
					y + rowCount * rowHeight + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Fills the row tables of the current screen.
	private static final void buildRows() {
		rowCount = 0;
		switch (screen) {
		case S_LANG:
			for (int i = 0; i < Tennis.languageNames.length && i < rowText.length; i++) {
				addRow(i, Tennis.languageNames[i], null, false);
			}
			break;
		case S_MAIN:
			for (int i = 2; i <= 8; i++) {
				// The row with id 7 is listed only while cheat 0 is on.
				if (i != 7 || cheat(0)) {
					addRow(i, s(i), null, i == 6 && !customOpen());
				}
			}
			break;
		case S_MATCH:
			addRow(0, s(11), playerName(userPlayer), false);
			addRow(1, s(12), playerName(opponent), false);
			addRow(2, s(13), s(18 + court), court == 2 && !hardOpen());
			addRow(3, s(14), String.valueOf(sets), false);
			addRow(4, s(16), null, false);
			break;
		case S_CUP: {
			// The Silver Cup rung is in flags[3], the Gold Cup rung in flags[4].
			int rung = flags[3 + cupView];
			addRow(0, s(11), playerName(userPlayer), false);
			addRow(1, s(cupView == 0 ? 21 : 23), rung >= 5 ? s(28)
					: new StringBuffer().append(s(25)).append(' ').append(rung + 1).append("/5").toString(),
					cupView == 1 && !goldOpen());
			addRow(2, s(24), playerName(cupOpponent()), false);
			addRow(3, s(16), null, false);
			break;
		}
		case S_LESSON:
			for (int i = 0; i < 4; i++) {
				addRow(i, s(125 + i), lessonDone(i) ? s(28) : "", false);
			}
			break;
		case S_OPTIONS:
			addRow(0, s(29), s(DIFFICULTY_NAMES[difficulty]), false);
			addRow(1, s(42), s(43 + assistSlot()), false);
			addRow(2, s(47), String.valueOf(gamesToWin), false);
			break;
		case S_CUSTOM: {
			StringBuffer name = new StringBuffer();
			name.append(nameChars, 0, nameLen);
			// The cursor blinks: it shows for two animation frames out of four.
			if (editing && (animFrame & 2) == 0) {
				name.append('_');
			}
			addRow(0, s(48), name.toString(), false);
			for (int i = 0; i < 4; i++) {
				addRow(i + 1, s(49 + i), String.valueOf(rating(i)), false);
			}
			break;
		}
		case S_CHEATS:
			for (int i = 0; i < GameScreen.menuItems.length && i < rowText.length; i++) {
				addRow(i, GameScreen.menuItems[i], s(cheat(i) ? 60 : 61), false);
			}
			break;
		case S_PAUSE:
			addRow(55, s(55), null, false);
			addRow(56, s(56), null, false);
			break;
		}
		// This keeps the cursor on a row after the list has shrunk.
		if (cursor >= rowCount) {
			cursor = rowCount > 0 ? rowCount - 1 : 0;
		}
	}

	private static final void addRow(int id, String text, String value, boolean locked) {
		rowId[rowCount] = id;
		rowText[rowCount] = text;
		rowValue[rowCount] = value;
		rowLocked[rowCount] = locked;
		rowCount++;
	}

	/**
	 * Menu keys (mode 1): game actions 1 up, 6 down, 2 left, 5 right, 8 fire, or raw codes (-6
	 * left soft, -7 right soft, digits, '*', '#').
	 */
	static final void handleMenuKey(int key) {
		pausedNotice = false;
		if (dialogActive) {
			closeDialog(false, 0);
			return;
		}
		// -7 together with timerDone means the idle timer ran out, not that the right softkey was
		// pressed.
		if (key == -7 && GameScreen.timerDone) {
			// The main menu's idle timer ran out: show a demo match.
			if (screen == S_MAIN) {
				startDemo();
			}
			return;
		}
		if (screen == S_LOAD) {
			return;
		}
		if (screen == S_INTRO) {
			screen = S_TITLE;
			return;
		}
		if (screen == S_TITLE) {
			goMain();
			return;
		}
		if (screen == S_RESULT) {
			if (key == Canvas.FIRE || key == -6 || key == -7) {
				if (resultNext == S_MAIN) {
					goMain();
				} else {
					enter(resultNext);
				}
			}
			return;
		}
		if (screen == S_CUSTOM && customKey(key)) {
			return;
		}
		// The rows are rebuilt so that rowCount and rowId match the list on screen before the
		// cursor moves.
		buildRows();
		if (key == Canvas.UP) {
			cursor = (cursor + rowCount - 1) % rowCount;
		} else if (key == Canvas.DOWN) {
			cursor = (cursor + 1) % rowCount;
		} else if (key == Canvas.LEFT) {
			change(-1);
		} else if (key == Canvas.RIGHT) {
			change(1);
		} else if (key == Canvas.FIRE || key == -6) {
			select();
		} else if (key == -7) {
			back();
		}
		if (screen == S_LANG) {
			// The language screen labels its keys in the language under the cursor.
			softkeys(Tennis.selectLabels[cursor], Tennis.exitLabels[cursor]);
		} else if (screen == S_MAIN) {
			// Any key on the main menu starts the 30-unit idle timer again.
			GameScreen.startTimer(30);
		}
	}

	private static final void select() {
		int id = rowId[cursor];
		switch (screen) {
		case S_LANG:
			Tennis.loadResource(cursor);
			screen = S_LOAD;
			softkeys(null, null);
			break;
		case S_MAIN:
			if (id == 2) {
				enter(S_MATCH);
			} else if (id == 3) {
				cupView = challengeTier;
				enter(S_CUP);
			} else if (id == 4) {
				enter(S_LESSON);
			} else if (id == 5) {
				enter(S_OPTIONS);
			} else if (id == 6) {
				if (customOpen()) {
					enter(S_CUSTOM);
				} else {
					openDialog(s(27));
				}
			} else if (id == 7) {
				enter(S_CHEATS);
			} else if (id == 8) {
				result = -1;
			}
			break;
		case S_MATCH:
			if (id != 4) {
				change(1);
			} else if (court == 2 && !hardOpen()) {
				openDialog(s(27));
			} else {
				// The custom player (index 9) can only be used once it is made and unlocked;
				// otherwise the default player stands in.
				if (userPlayer >= 9 && !customReady()) {
					userPlayer = 0;
				}
				if (opponent >= 9 && !customReady()) {
					opponent = 1;
				}
				begin(1, userPlayer, opponent, court, sets);
			}
			break;
		case S_CUP:
			if (id != 3) {
				change(1);
			} else if (cupView == 1 && !goldOpen()) {
				openDialog(s(27));
			} else {
				int rung = cupRung();
				challengeTier = cupView;
				// The rung goes in both nibbles; for example, rung 2 gives 0x22 = 34.
				challengeCode = rung << 4 | rung;
				// Silver Cup rounds alternate grass and clay; the Gold Cup adds the hard court.
				begin(2, userPlayer >= 9 && !customReady() ? 0 : userPlayer, cupOpponent(),
						cupView == 0 ? rung & 1 : rung % 3, rung == 4 ? 3 : 1);
			}
			break;
		case S_LESSON:
			lessonIndex = cursor;
			// Remembered so that the result screen can announce an unlock this lesson caused.
			customWasUnlocked = customOpen();
			begin(0, userPlayer >= 9 && !customReady() ? 0 : userPlayer, -1, 2, 1);
			break;
		case S_CUSTOM:
			if (id == 0) {
				editing = true;
				tapKey = 0;
			}
			break;
		case S_CHEATS:
			GameScreen.cheatFlags[id] ^= 1;
			break;
		case S_PAUSE:
			if (id == 55) {
				GameScreen.stopPlay();
			} else {
				GameScreen.playing = false;
				GameScreen.wasPlaying = false;
				GameScreen.gameActive = false;
				GameData.close();
				goMain();
			}
			break;
		default:
			change(1);
			break;
		}
	}

	private static final void back() {
		switch (screen) {
		case S_LANG:
			result = -1;
			break;
		case S_MAIN:
			break;
		case S_PAUSE:
			GameScreen.stopPlay();
			break;
		case S_CUSTOM:
			// The name is finished and the player kept.
			if (nameLen == 0) {
				// An empty name takes the default name from strings[70], cut to 10 characters.
				String name = s(70);
				for (nameLen = 0; nameLen < name.length() && nameLen < nameChars.length; nameLen++) {
					nameChars[nameLen] = name.charAt(nameLen);
				}
			}
			for (int i = nameLen; i < nameChars.length; i++) {
				nameChars[i] = ' ';
			}
			// The stats are rebuilt from row 4's defaults; only ratings [2..5] keep the user's
			// choice.
			customStats[0] = 0;
			customStats[1] = 0;
			for (int i = 6; i < 11; i++) {
				customStats[i] = GameScreen.playerProfiles[4][i];
			}
			// This marks the custom player as made; the close() below saves it.
			flags[0] = 1;
			GameData.close();
			goMain();
			break;
		case S_OPTIONS:
			GameData.close();
			goMain();
			break;
		default:
			goMain();
			break;
		}
	}

	// Left/right on the highlighted row.
	private static final void change(int dir) {
		int id = rowId[cursor];
		if (screen == S_MATCH || screen == S_CUP) {
			if (id == 0) {
				userPlayer = nextPlayer(userPlayer, dir);
			} else if (screen == S_CUP) {
				if (id == 1) {
					cupView ^= 1;
				}
			} else if (id == 1) {
				opponent = nextPlayer(opponent, dir);
			} else if (id == 2) {
				court = (court + dir + 3) % 3;
			} else if (id == 3) {
				// The number of sets only switches between 1 and 3.
				sets = sets == 1 ? 3 : 1;
			}
		} else if (screen == S_OPTIONS) {
			if (id == 0) {
				difficulty = (difficulty + dir + 3) % 3;
			} else if (id == 1) {
				// Full auto is offered only while its cheat is on.
				int n = cheat(2) ? 4 : 3;
				// Without the cheat, the slots cycle 0, 1, 2. A stored mode 4 (slot 3) then steps
				// to (3 + 1 + 3) % 3 = 1, which is mode 1.
				assistMode = ASSIST_MODES[(assistSlot() + dir + n) % n];
			} else {
				// This wraps within 1..6: 6 steps up to 1, and 1 steps down to 6.
				gamesToWin = (gamesToWin + dir + 5) % 6 + 1;
			}
		} else if (screen == S_CUSTOM && id > 0) {
			int k = rating(id - 1) + dir;
			// A rating can always go down to 1, but it can go up only while pool points are left.
			if (k >= 1 && k <= 5 && (dir < 0 || pointsLeft() > 0)) {
				// Stamina is stored doubled; k = 3 gives 6 << 16.
				customStats[id + 1] = (id == 4 ? k * 2 : k) << 16;
			}
		}
	}

	/**
	 * Name entry on the custom player screen. Keypad digits type letters by multi-tap ('0' space,
	 * '*' deletes, '#' ends). While editing, keys that arrive as game actions edit too: up/down
	 * change the last letter, left deletes it, right adds one, fire ends.
	 */
	private static final boolean customKey(int key) {
		boolean typed = key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND;
		if (cursor != 0) {
			// On rows other than the name, keypad keys are used up here and do nothing.
			return typed;
		}
		long now = System.currentTimeMillis();
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			editing = true;
			String letters = KEY_LETTERS[key - Canvas.KEY_NUM0];
			// The same digit pressed again within 1 s cycles the last letter; "2" gives A, B, C,
			// 2.
			if (key == tapKey && now - tapTime < 1000L && nameLen > 0) {
				tapCount = (tapCount + 1) % letters.length();
				nameChars[nameLen - 1] = letters.charAt(tapCount);
			} else if (nameLen < nameChars.length) {
				tapCount = 0;
				nameChars[nameLen++] = letters.charAt(0);
			}
			tapKey = key;
			tapTime = now;
			return true;
		}
		// Any key other than a digit ends a multi-tap, so the next digit starts a new letter.
		tapKey = 0;
		if (key == Canvas.KEY_STAR || editing && key == Canvas.LEFT) {
			if (nameLen > 0) {
				nameChars[--nameLen] = ' ';
			}
			editing = true;
			return true;
		}
		if (key == Canvas.KEY_POUND) {
			editing = false;
			return true;
		}
		if (!editing) {
			return false;
		}
		if (key == Canvas.UP || key == Canvas.DOWN) {
			if (nameLen == 0) {
				// Up or down on an empty name first adds a space to change.
				nameChars[nameLen++] = ' ';
			}
			int i = ALPHABET.indexOf(nameChars[nameLen - 1]);
			if (i < 0) {
				i = 0;
			}
			// Down adds length - 1, which is one step back modulo 27.
			nameChars[nameLen - 1] = ALPHABET.charAt((i + (key == Canvas.UP ? 1 : ALPHABET.length() - 1)) % ALPHABET.length());
		} else if (key == Canvas.RIGHT) {
			if (nameLen < nameChars.length) {
				nameChars[nameLen++] = 'A';
			}
		} else {
			// Fire or any other key ends editing. It is still used up here, so it is not handled
			// as a menu key.
			editing = false;
		}
		return true;
	}

	static final void openMenu() {
		if (GameScreen.demoMode) {
			// Leaving the demo.
			GameScreen.demoMode = false;
			GameScreen.playing = false;
			GameScreen.wasPlaying = false;
			GameScreen.gameActive = false;
			goMain();
			return;
		}
		if (matchOver()) {
			finishMatch();
			return;
		}
		screen = S_PAUSE;
		cursor = 0;
		softkeys(s(9), s(55));
	}

	static final void closeDialog(boolean confirmed, int unused) {
		dialogActive = false;
		dialogState = 0;
	}

	private static final void openDialog(String text) {
		dialogText = text;
		dialogActive = true;
		dialogState = 1;
	}

	private static final void enter(int newScreen) {
		screen = newScreen;
		cursor = newScreen == S_LESSON ? lessonIndex : 0;
		editing = false;
		if (newScreen == S_CUSTOM) {
			// nameLen counts up to the last character that is not a space; spaces inside the name
			// are kept.
			for (nameLen = nameChars.length; nameLen > 0 && nameChars[nameLen - 1] == ' '; nameLen--) {
			}
		}
		GameScreen.startTimer(0);
		softkeys(s(9), s(10));
	}

	private static final void goMain() {
		screen = S_MAIN;
		cursor = 0;
		softkeys(s(9), null);
		GameScreen.startTimer(30);
	}

	// Sets up GameScreen for a match, lesson (mode 0) or challenge (2); step() then returns 1.
	private static final void begin(int gameMode, int player0, int player1, int color, int setCount) {
		GameScreen.gameMode = gameMode;
		if (GameScreen.playerIndices == null) {
			GameScreen.playerIndices = new int[2];
		}
		GameScreen.playerIndices[0] = player0;
		GameScreen.playerIndices[1] = player1;
		GameScreen.colorIndex = color;
		GameScreen.setCount = setCount;
		// This keeps the starting set count that matchOver compares against.
		matchSets = setCount;
		endTicks = 0;
		GameScreen.demoMode = false;
		GameScreen.gameActive = true;
		GameScreen.startTimer(0);
		result = 1;
	}

	private static final void startDemo() {
		int a = random(9);
		// The opponent is a + 1..8 modulo 9, so it never equals a. The hard court is only drawn
		// once it is open.
		begin(1, a, (a + 1 + random(8)) % 9, random(hardOpen() ? 3 : 2), 1);
		GameScreen.demoMode = true;
		GameScreen.gameActive = false;
	}

	/**
	 * A match ends by lowering GameScreen.setCount below the number of sets it was started with; a
	 * lesson ends the same way when its script runs out or its tries do.
	 */
	private static final boolean matchOver() {
		return GameScreen.setCount != matchSets;
	}

	// Records the finished match or lesson and shows its result.
	private static final void finishMatch() {
		GameScreen.playing = false;
		GameScreen.wasPlaying = false;
		GameScreen.gameActive = false;
		// Negative set counts are shown as 0.
		int won = GameScreen.setsWon[0] < 0 ? 0 : GameScreen.setsWon[0];
		int lost = GameScreen.setsWon[1] < 0 ? 0 : GameScreen.setsWon[1];
		resultExtra = null;
		if (GameScreen.gameMode == 0) {
			resultTitle = s(125 + lessonIndex);
			resultLine = lessonDone(lessonIndex) ? s(28) : null;
			if (!customWasUnlocked && customOpen()) {
				resultExtra = new StringBuffer().append(s(59)).append(": ").append(s(6)).toString();
			}
			resultNext = S_LESSON;
		} else {
			resultTitle = s(won > lost ? 57 : 58);
			resultLine = new StringBuffer().append(won).append(" - ").append(lost).toString();
			resultNext = S_MAIN;
			if (GameScreen.gameMode == 2) {
				resultNext = S_CUP;
				int tier = challengeTier;
				// A rung moves up only on a win and never above 5.
				if (won > lost && flags[3 + tier] < 5) {
					flags[3 + tier]++;
					if (flags[3 + tier] < 5) {
						resultExtra = new StringBuffer().append(s(25)).append(' ').append(flags[3 + tier] + 1)
								.append("/5").toString();
					} else if (tier == 0) {
						resultExtra = new StringBuffer().append(s(59)).append(": ").append(s(23)).append(", ")
								.append(s(20)).toString();
						// Winning the Silver Cup moves the player on to the Gold Cup tier.
						challengeTier = 1;
					} else {
						resultExtra = s(26);
					}
				}
				cupView = challengeTier;
			}
		}
		// Progress is saved before the result is shown.
		GameData.close();
		screen = S_RESULT;
		softkeys(s(0), null);
	}

	// ---- helpers ----

	private static final String s(int i) {
		String text = Tennis.strings[i];
		// A missing string is drawn as "-" instead of failing.
		return text == null ? "-" : text;
	}

	private static final boolean cheat(int i) {
		return GameScreen.cheatFlags[i] != 0;
	}

	private static final int random(int n) {
		// The >>> 1 makes the value non-negative before the %, so the result is in 0..n-1.
		return (GameScreen.random.nextInt() >>> 1) % n;
	}

	private static final boolean lessonDone(int lesson) {
		// Lessons 0..2 are kept in flags[16..18], lesson 3 in flags[11].
		return flags[lesson < 3 ? 16 + lesson : 11] != 0;
	}

	// The custom player screen opens once all four lessons are done.
	private static final boolean customOpen() {
		if (cheat(4)) {
			return true;
		}
		for (int i = 0; i < 4; i++) {
			if (!lessonDone(i)) {
				return false;
			}
		}
		return true;
	}

	private static final boolean customReady() {
		return flags[0] != 0 && customOpen();
	}

	private static final boolean goldOpen() {
		return cheat(4) || flags[3] >= 5;
	}

	private static final boolean hardOpen() {
		return cheat(3) || cheat(4) || flags[3] >= 5;
	}

	private static final int cupRung() {
		int rung = flags[3 + cupView];
		// A won cup (rung 5) replays its last rung.
		return rung > 4 ? 4 : rung;
	}

	/**
	 * The opponent for the rung of the tier on view, from the eight profiles other than the
	 * user's: places 0..4 for the Silver Cup, 3..7 for the Gold Cup.
	 */
	private static final int cupOpponent() {
		int p = cupView * 3 + cupRung();
		// The user's own index is skipped; for example, place 2 with user 1 gives opponent 3.
		return p >= userPlayer ? p + 1 : p;
	}

	private static final int nextPlayer(int p, int dir) {
		// The 9 standard players, plus the custom player once it is ready.
		int n = customReady() ? 10 : 9;
		return (p + dir + n) % n;
	}

	private static final String playerName(int p) {
		if (p >= 9) {
			return new String(nameChars).trim();
		}
		return GameScreen.playerNames[p];
	}

	// Frame in character_strip: 0..8 the players, 9 the trainer, 10 the custom player.
	private static final int portrait(int p) {
		return p >= 9 ? 10 : p;
	}

	private static final int rating(int i) {
		// Stamina is stored doubled, so it is shifted one bit further.
		return i == 3 ? customStats[5] >> 17 : customStats[2 + i] >> 16;
	}

	private static final int pointsLeft() {
		int n = RATING_POOL;
		for (int i = 0; i < 4; i++) {
			n -= rating(i);
		}
		return n;
	}

	private static final int assistSlot() {
		// Mode 4 sits in slot 3 of ASSIST_MODES; modes 0..2 are their own slots.
		return assistMode == 4 ? 3 : assistMode;
	}
}
