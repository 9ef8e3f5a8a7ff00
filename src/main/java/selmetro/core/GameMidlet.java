package selmetro.core;

import app.GameScreen;
import selmetro.util.KeyframeTable;

import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The framework object: the MIDlet, its canvas and key codes, the text bank, the shared resources and the main
 * loop that starts the game and runs it frame by frame.
 */
public class GameMidlet extends MIDlet implements Runnable {

	/** Device key codes, bound by the canvas; the directional codes differ from the digit codes */
	public int KEY_UP = -1;
	public int KEY_DOWN = -2;
	public int KEY_LEFT = -3;
	public int KEY_RIGHT = -4;
	public int KEY_FIRE = -5;
	public int KEY_SOFT_LEFT = -6;
	public int KEY_SOFT_RIGHT = -7;
	public int KEY_BACK = -8;
	public int KEY_MENU = -11;
	/**
	 * Digit, star and pound codes equal their ASCII characters.
	 */
	public int KEY_0 = 48;
	public int KEY_1 = 49;
	public int KEY_2 = 50;
	public int KEY_3 = 51;
	public int KEY_4 = 52;
	public int KEY_5 = 53;
	public int KEY_6 = 54;
	public int KEY_7 = 55;
	public int KEY_8 = 56;
	public int KEY_9 = 57;
	public int KEY_STAR = 42;
	public int KEY_POUND = 35;

	/** Screen size and centre, written by the canvas */
	public int canvasWidth;
	public int canvasHeight;
	public int centerX;
	public int centerY;

	public Display display;
	public GameCanvas canvas;
	public GameScreen game;
	public Input input = new Input();

	/** Key bits pressed since the game last consumed them; pendingKeys and keysDirty are kept by the canvas */
	public int pressedKeys;
	/** The pressed keys as the menus see them this frame */
	public int keyState;
	public int pendingKeys;
	public boolean keysDirty;

	/** Start-up flags: the loading screen paints while loadingPending or loadedAll is set */
	public boolean loadingPending;
	public boolean loadedAll;
	public boolean ready;
	/** What paint draws: 1 the first-run menus, 2 the start-up loading screen, 3 loading between matches */
	public int phase;
	public static boolean repaintPending;
	public long creationTimeMs;

	/** The text bank, one byte array per entry */
	public byte[][] btpData;
	public String[] loadingTexts = { "Loading", "Chargement", "Caricamento", "Laden", "Cargando" };
	public byte[] textBuffer = new byte[16];

	public Object[] resources = new Object[30];

	private Thread thread;
	private boolean running;
	private boolean started;
	private int loadSteps;

	/** Resource files by id; images are PNGs, layouts .menu files, sounds WAV players */
	private static final String[] RESOURCE_FILES = { null, "/hud.png", "/intro.png", "/smallFont.png", null, null,
			"/titleFont.png", "/ui_main.png", "/hud8.png", "/hud9.png", "/hud10.png", "/hud11.png", "/hud12.png",
			"/ui_stripped.png", null, null, null, null, "/sound18.wav", null, null, "/sound21.wav", null, "/music.wav",
			null, "/main.menu", "/confirm.menu", "/options.menu", "/pause.menu", "/interrupt.menu" };

	protected void startApp() {
		// The canvas is null only on the first call. Resuming after pauseApp only restarts the
		// loop.
		if (this.canvas == null) {
			this.display = Display.getDisplay(this);
			this.canvas = new GameCanvas(this);
			this.display.setCurrent(this.canvas);
			this.game = new GameScreen(this);
			this.loadingPending = true;
			this.ready = true;
		}
		startGame();
	}

	protected void pauseApp() {
		pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		exit(true);
	}

	/** Starts the loop thread unless it runs already; the player resumes the game from its pause menu */
	public void startGame() {
		if (this.thread == null && this.game != null) {
			this.running = true;
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	/** Stops the loop and lets the game pause its players and open its pause menu */
	public void pauseGame() {
		// Refused during start-up loading. A stopped thread would leave started set, and the
		// restarted loop would skip the remaining load steps.
		if (this.game == null || this.loadingPending)
			return;
		this.running = false;
		// The loop ends once thread no longer matches it. startGame then makes a new thread.
		this.thread = null;
		this.game.pause();
	}

	public void run() {
		Thread current = Thread.currentThread();
		// One-time start-up. A thread started after a pause goes straight to the frame loop.
		if (!this.started) {
			this.started = true;
			this.game.selectLanguage();
			this.game.initMenu();
			this.phase = 1;
			while (this.phase == 1 && this.thread == current) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
				sleep(50);
			}
			// One load step per pass, each repainted, so the bar advances.
			while (this.thread == current && this.game.loadNextStep()) {
				this.loadSteps++;
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}
			if (this.thread != current)
				return;
			// Keeps the loading screen painted while setupScene runs.
			this.loadedAll = true;
			this.game.setupScene();
			this.loadingPending = false;
			this.loadedAll = false;
			this.phase = 0;
		}
		long last = System.currentTimeMillis();
		while (this.running && this.thread == current) {
			this.input.heldKeys = this.canvas.heldKeys;
			// Menus read this snapshot for the whole frame, even if keys arrive meanwhile.
			this.keyState = this.pressedKeys;
			this.keysDirty = false;
			this.game.updateFrame();
			// Painting repeats while a paint sets repaintPending again.
			do {
				repaintPending = false;
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			} while (repaintPending && this.thread == current);
			long now = System.currentTimeMillis();
			// Caps the loop near 20 frames a second. A 30 ms frame sleeps 20 ms, so frameTime is
			// about 50. An 80 ms frame does not sleep, so frameTime is 80.
			if (now - last < 50)
				sleep(50 - (now - last));
			now = System.currentTimeMillis();
			Engine.frameTime = now - last;
			last = now;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Draws the first-run menus (phase 1) until the game has done with them, then the loading screen: the loading
	 * text of the current language with dots that grow while it waits, and a bar for the start-up steps.
	 */
	public void paint(Graphics g) {
		if (this.phase == 1) {
			if (!this.game.paintMenu(g))
				this.phase = 2;
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		int length = 0;
		// The text ends at the first zero byte, or after 16 bytes.
		while (length < this.textBuffer.length && this.textBuffer[length] != 0)
			length++;
		if (this.phase == 3)
			length = Math.min(length, length - 2 + (int) ((System.currentTimeMillis() - this.creationTimeMs) / 400 % 3));
		String text = new String(this.textBuffer, 0, Math.max(length, 0));
		g.drawString(text, this.centerX, this.centerY - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		if (this.phase != 3) {
			int width = this.canvasWidth / 2;
			g.drawRect(this.centerX - width / 2, this.centerY + 4, width, 6);
			// The bar fills over 19 steps, and further steps keep it full.
			g.fillRect(this.centerX - width / 2, this.centerY + 4, width * Math.min(this.loadSteps, 19) / 19, 6);
		}
	}

	/** Keys reach the loading screen while it is up: repaint at once so the first-run menus answer without delay */
	public void onKeyPressed(int key) {
		this.canvas.repaint();
	}

	public void onKeyReleased(int key) {
		this.canvas.repaint();
	}

	/** Reads a text bank: ISO-8859-1 lines "id TAB text", with \n and \t escapes; '#' lines are comments */
	public void loadBtpFile(String path) {
		// Sized for ids up to 1012. A larger id grows the table.
		byte[][] entries = new byte[1013][];
		try {
			InputStream in = getClass().getResourceAsStream(path);
			byte[] data = new byte[4096];
			int size = 0;
			// The buffer doubles once full, so the next read always has room.
			for (int n; (n = in.read(data, size, data.length - size)) > 0;) {
				size += n;
				if (size == data.length) {
					byte[] bigger = new byte[size * 2];
					System.arraycopy(data, 0, bigger, 0, size);
					data = bigger;
				}
			}
			in.close();
			for (int start = 0; start < size;) {
				int end = start;
				while (end < size && data[end] != '\n')
					end++;
				int tab = start;
				while (tab < end && data[tab] != '\t')
					tab++;
				if (tab < end && data[start] != '#') {
					// A bad id throws, which stops the whole read. Entries parsed so far are kept.
					int id = Integer.parseInt(new String(data, start, tab - start).trim());
					if (id >= entries.length) {
						byte[][] more = new byte[id + 1][];
						System.arraycopy(entries, 0, more, 0, entries.length);
						entries = more;
					}
					// Sized for the raw text. Dropped '\r' bytes and escapes shorten it, so it is
					// copied to its exact length below.
					byte[] text = new byte[end - tab - 1];
					int length = 0;
					for (int i = tab + 1; i < end; i++) {
						byte b = data[i];
						if (b == '\r')
							continue;
						// Only \n and \t are escapes. Any other backslash stays as it is.
						if (b == '\\' && i + 1 < end && (data[i + 1] == 'n' || data[i + 1] == 't'))
							b = (byte) (data[++i] == 'n' ? '\n' : '\t');
						text[length++] = b;
					}
					entries[id] = new byte[length];
					System.arraycopy(text, 0, entries[id], 0, length);
				}
				start = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every unset id gets an empty entry, so getText never meets null within range.
		for (int i = 0; i < entries.length; i++)
			if (entries[i] == null)
				entries[i] = new byte[0];
		this.btpData = entries;
	}

	/** A copy of a text entry */
	public byte[] getText(int id) {
		// A copy, so callers may change it without touching the bank.
		byte[] copy = new byte[this.btpData[id].length];
		System.arraycopy(this.btpData[id], 0, copy, 0, copy.length);
		return copy;
	}

	/** Copies entry src into entry dst */
	public void setText(int dst, int src) {
		this.btpData[dst] = getText(src);
	}

	/** Stores a copy of the bytes as entry dst, as callers reuse one buffer for several entries */
	public void setText(int dst, byte[] text) {
		byte[] copy = new byte[text.length];
		System.arraycopy(text, 0, copy, 0, copy.length);
		this.btpData[dst] = copy;
	}

	public void setText(int dst, String text) {
		try {
			// The encoding the bank files are read in.
			this.btpData[dst] = text.getBytes("ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			this.btpData[dst] = text.getBytes();
		}
	}

	/** Puts the name, without its zero or space padding, in place of the first '%' of the template */
	public byte[] format(byte[] template, byte[] name) {
		int length = name.length;
		// For example, "Bob" padded with zeros or spaces gives 3.
		while (length > 0 && (name[length - 1] == 0 || name[length - 1] == ' '))
			length--;
		int mark = 0;
		while (mark < template.length && template[mark] != '%')
			mark++;
		// Without a '%' the result is a copy of the template.
		if (mark == template.length)
			return concat(template, new byte[0]);
		// For example, "% wins" (6 bytes) and "Bob" give 6 - 1 + 3 = 8 bytes.
		byte[] out = new byte[template.length - 1 + length];
		System.arraycopy(template, 0, out, 0, mark);
		System.arraycopy(name, 0, out, mark, length);
		System.arraycopy(template, mark + 1, out, mark + length, template.length - mark - 1);
		return out;
	}

	public byte[] concat(byte[] first, byte[] second) {
		byte[] out = new byte[first.length + second.length];
		System.arraycopy(first, 0, out, 0, first.length);
		System.arraycopy(second, 0, out, first.length, second.length);
		return out;
	}

	/** Loads resource id into resources[id] unless it is there already */
	public void ensureResource(int id) {
		if (this.resources[id] != null)
			return;
		// An id without a file fails inside the try and is only logged, so resources[id] stays
		// null.
		String path = RESOURCE_FILES[id];
		try {
			if (path.endsWith(".png")) {
				this.resources[id] = Image.createImage(path);
			} else if (path.endsWith(".menu")) {
				this.resources[id] = new KeyframeTable(this, path);
			} else {
				Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
				player.realize();
				// Sounds are realized and prefetched at load time, so playing them later does not
				// wait on that.
				player.prefetch();
				this.resources[id] = player;
			}
		} catch (Exception e) {
			System.out.println("ensureResource " + id + ": " + e);
		}
	}

	/** Leaves the game: true asks the phone to close the MIDlet */
	public void quit(boolean exit) {
		// quit(false) does nothing.
		if (exit)
			exit(true);
	}

	/** Leaves the game after a failure that it cannot go on from, telling why; the record store is not saved */
	public void quit(String reason) {
		System.out.println(reason);
		exit(false);
	}

	/** The one exit routine: stops the loop, lets the game save (on a normal exit) and release everything, and closes the MIDlet */
	private void exit(boolean save) {
		// The loop is stopped before the game is released, and game is cleared so startGame cannot
		// start it again.
		this.running = false;
		this.thread = null;
		if (this.game != null) {
			this.game.saveOnExit = save;
			this.game.release();
			this.game = null;
		}
		notifyDestroyed();
	}
}
