package selmetro.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The GameCanvas class relays input and draws the game world to the device.
 */
public class GameCanvas extends Canvas {

	/** Allow easy access to the GameMidlet */
	public GameMidlet midlet = null;

	/** Our backbuffer and graphics instances - changing the Graphics instance allows us to buffer everything off-screen */
	public Image backBuffer = null;
	/**
	 * Null when the platform double-buffers itself, in which case drawing goes straight to the
	 * screen.
	 */
	public Graphics backGraphics = null;
	public Graphics screenGraphics = null;
	
	public String title = "";

	/** Changing a key down here will change it for the whole Canvas */
	
	// Key binding codes
	public int keyUp;
	public int keyDown;
	public int keyLeft;
	public int keyRight;
	public int keySelect;
	public int keySoftLeft;
	public int keySoftRight;

	// Normal keys
	public int keyClear;
	public int keyBack;
	public int KEY_NUM0;
	public int KEY_NUM1;
	public int KEY_NUM2;
	public int KEY_NUM3;
	public int KEY_NUM4;
	public int KEY_NUM5;
	public int KEY_NUM6;
	public int KEY_NUM7;
	public int KEY_NUM8;
	public int KEY_NUM9;
	public int KEY_STAR;
	public int KEY_POUND;
	
	// State
	public int heldKeys;

	/*
	 * GameCanvas constructor
	 */
	public GameCanvas(GameMidlet midlet) {
		
		// Assign controller
		this.midlet = midlet;

		// Ensure we're in full-screen mode
		setFullScreenMode(true);
		
		// Retrieve our width and height
		midlet.canvasWidth = getWidth();
		// Full-screen mode is set first so these reads return the full-screen size rather than the
		// size with the title and soft-key bars.
		midlet.canvasHeight = getHeight();

		// Default position is center
		midlet.centerX = midlet.canvasWidth >> 1;
		// A shift right by one halves the size, e.g. a width of 240 gives 120; sizeChanged below
		// writes the same values again.
		midlet.centerY = midlet.canvasHeight >> 1;
	
	
		// Business logic dependent on width and height for initialization
		sizeChanged(midlet.canvasWidth, midlet.canvasHeight);
		
		// Bind some key codes
		bindKeyCodes();
	}

	/**
	 * Bind key codes
	 */
	public void bindKeyCodes() {
		keyUp = midlet.KEY_UP;
		keyDown = midlet.KEY_DOWN;
		keyLeft = midlet.KEY_LEFT;
		keyRight = midlet.KEY_RIGHT;
		keySelect = midlet.KEY_FIRE;
		keySoftLeft = midlet.KEY_SOFT_LEFT;
		keySoftRight = midlet.KEY_SOFT_RIGHT;
		keyClear = midlet.KEY_BACK;
		keyBack = midlet.KEY_MENU;
		KEY_NUM0 = midlet.KEY_0;
		KEY_NUM1 = midlet.KEY_1;
		KEY_NUM2 = midlet.KEY_2;
		KEY_NUM3 = midlet.KEY_3;
		KEY_NUM4 = midlet.KEY_4;
		KEY_NUM5 = midlet.KEY_5;
		KEY_NUM6 = midlet.KEY_6;
		KEY_NUM7 = midlet.KEY_7;
		KEY_NUM8 = midlet.KEY_8;
		KEY_NUM9 = midlet.KEY_9;
		KEY_STAR = midlet.KEY_STAR;
		KEY_POUND = midlet.KEY_POUND;
	}
	
	/*
	 * Called when the midlet is pushed to the background
	 */
	public void hideNotify() {
		// Pausing only applies when this canvas is the displayed screen, so another screen being
		// shown does not pause or restart the game.
		if (midlet.display.getCurrent() == this) {
			midlet.pauseGame();
		}
	}

	/*
	 * Called when the midlet has been returned to the foreground
	 */
	public void showNotify() {
		if (midlet.display.getCurrent() == this) {
			midlet.startGame();
		}
	}

	/*
	 * Called on first-init and again when screen size changes occur
	 */
	public void sizeChanged(int w, int h) {
		// Set the dims
		midlet.canvasWidth = w;
		midlet.canvasHeight = h;
		
		// Specify the drawing location
		midlet.centerX = w >> 1;
		midlet.centerY = h >> 1;

		// Check double buffering and set backbuffer
		if (!isDoubleBuffered() && (backBuffer == null || w != backBuffer.getWidth() || h != backBuffer.getHeight())) {
			backBuffer = Image.createImage(midlet.canvasWidth, midlet.canvasHeight);
			backGraphics = backBuffer.getGraphics();
		}
		
		// Change the viewport on our game if applicable
		if (midlet.game != null) {
			// The nested game is resized only once it exists; a game created later must take its
			// size from canvasWidth and canvasHeight.
			midlet.game.resize(w, h);
		}
	}

	/**
	 * Receive the keypressed events and set corresponding key states
	 * 
	 * @param key the key code
	 */
	public void keyPressed(int key) {
		// Set pressed keys
		midlet.pressedKeys = setKeyBit(key, midlet.pressedKeys);
		// Presses go into pressedKeys but releases clear pendingKeys, so a bit set here in
		// pressedKeys is not cleared by keyReleased; only heldKeys is set and cleared
		// symmetrically.
		heldKeys = setKeyBit(key, heldKeys);

		// Loading screen
		if (midlet != null && midlet.loadingPending) {
			// If we're loading, give the load screen a shot at the event
			midlet.onKeyPressed(key);
		}
		// Game
		else if (midlet != null && midlet.game != null && midlet.game.active) {
			// Game
			midlet.game.handleKeyPressed(key);
		}
		
	}

	/**
	 * Set a key bit
	 * 
	 * @param key the key code
	 * @param state the current key bits
	 * @return the key bits with the matching bit set
	 */
	public int setKeyBit(int key, int state) {
		// Up
		if (key == keyUp && (state & 0x1) == 0) {
			// Each branch sets at most one bit and the chain stops at the first matching binding,
			// so if two bindings share a key code only the earlier bit is ever set.
			state |= 0x1;
		}
		// Down
		else if (key == keyDown && (state & 0x2) == 0) {
			state |= 0x2;
		}
		// Left
		else if (key == keyLeft && (state & 0x4) == 0) {
			state |= 0x4;
		}
		// Right
		else if (key == keyRight && (state & 0x8) == 0) {
			state |= 0x8;
		}
		// Fire
		else if (key == keySelect && (state & 0x10) == 0) {
			state |= 0x10;
		}
		// Soft Left
		else if (key == keySoftLeft && (state & 0x20) == 0) {
			state |= 0x20;
		}
		// Soft Right
		else if (key == keySoftRight && (state & 0x40) == 0) {
			state |= 0x40;
		}
		// Clear
		else if (key == keyClear && (state & 0x80) == 0) {
			state |= 0x80;
		}
		// Back
		else if (key == keyBack && (state & 0x100) == 0) {
			state |= 0x100;
		}
		// Num0
		else if (key == KEY_NUM0 && (state & 0x200) == 0) {
			state |= 0x200;
		}
		// Num1
		else if (key == KEY_NUM1 && (state & 0x400) == 0) {
			state |= 0x400;
		}
		// Num2
		else if (key == KEY_NUM2 && (state & 0x800) == 0) {
			state |= 0x800;
		}
		// Num3
		else if (key == KEY_NUM3 && (state & 0x1000) == 0) {
			state |= 0x1000;
		}
		// Num4
		else if (key == KEY_NUM4 && (state & 0x2000) == 0) {
			state |= 0x2000;
		}
		// Num5
		else if (key == KEY_NUM5 && (state & 0x4000) == 0) {
			state |= 0x4000;
		}
		// Num6
		else if (key == KEY_NUM6 && (state & 0x8000) == 0) {
			state |= 0x8000;
		}
		// Num7
		else if (key == KEY_NUM7 && (state & 0x10000) == 0) {
			state |= 0x10000;
		}
		// Num8
		else if (key == KEY_NUM8 && (state & 0x20000) == 0) {
			state |= 0x20000;
		}
		// Num9
		else if (key == KEY_NUM9 && (state & 0x40000) == 0) {
			state |= 0x40000;
		}
		// Star
		else if (key == KEY_STAR && (state & 0x80000) == 0) {
			state |= 0x80000;
		}
		// Pound
		else if (key == KEY_POUND && (state & 0x100000) == 0) {
			state |= 0x100000;
		}
		
		return state;
	}

	/**
	 * Receive the keyreleased events and clear corresponding key states
	 * 
	 * @param key the key code
	 */
	public void keyReleased(int key) {
		// A key has been released, mark the keys as dirty
		midlet.keysDirty = true;

		// Remove from pending keys
		midlet.pendingKeys = clearKeyBit(key, midlet.pendingKeys);
		// keysDirty is raised before the bits change, on every release, even for keys with no
		// binding.
		heldKeys = clearKeyBit(key, heldKeys);
		
		// Loading screen
		if (midlet != null && midlet.loadingPending) {
			// If we're loading, give the load screen a shot at the event
			midlet.onKeyReleased(key);
		}
		// Game
		else if (midlet != null && midlet.game != null) {
			// Game
			midlet.game.handleKeyReleased(key);
		}
	}

	/**
	 * Clear a key bit
	 * 
	 * @param key the key code
	 * @param state the current key bits
	 * @return the key bits with the matching bit cleared
	 */
	public int clearKeyBit(int key, int state) {
		// Determine key released and clear its corresponding status bit
		// Up
		if (key == keyUp && (state & 0x1) > 0) {
			// XOR only clears the bit because the guard above proved it set; without that guard a
			// release with no matching press would set the bit instead.
			state = state ^ 0x1;
		}
		// Down
		else if (key == keyDown && (state & 0x2) > 0) {
			state = state ^ 0x2;
		}
		// Left
		else if (key == keyLeft && (state & 0x4) > 0) {
			state = state ^ 0x4;
		}
		// Right
		else if (key == keyRight && (state & 0x8) > 0) {
			state = state ^ 0x8;
		}
		// Fire
		else if (key == keySelect && (state & 0x10) > 0) {
			state = state ^ 0x10;
		}
		// Soft Left
		else if (key == keySoftLeft && (state & 0x20) > 0) {
			state = state ^ 0x20;
		}
		// Soft Right
		else if (key == keySoftRight && (state & 0x40) > 0) {
			state = state ^ 0x40;
		}
		// Clear
		else if (key == keyClear && (state & 0x80) > 0) {
			state = state ^ 0x80;
		}
		// Back
		else if (key == keyBack && (state & 0x100) > 0) {
			state = state ^ 0x100;
		}
		// Num0
		else if (key == KEY_NUM0 && (state & 0x200) > 0) {
			state = state ^ 0x200;
		}
		// Num1
		else if (key == KEY_NUM1 && (state & 0x400) > 0) {
			state = state ^ 0x400;
		}
		// Num2
		else if (key == KEY_NUM2 && (state & 0x800) > 0) {
			state = state ^ 0x800;
		}
		// Num3
		else if (key == KEY_NUM3 && (state & 0x1000) > 0) {
			state = state ^ 0x1000;
		}
		// Num4
		else if (key == KEY_NUM4 && (state & 0x2000) > 0) {
			state = state ^ 0x2000;
		}
		// Num5
		else if (key == KEY_NUM5 && (state & 0x4000) > 0) {
			state = state ^ 0x4000;
		}
		// Num6
		else if (key == KEY_NUM6 && (state & 0x8000) > 0) {
			state = state ^ 0x8000;
		}
		// Num7
		else if (key == KEY_NUM7 && (state & 0x10000) > 0) {
			state = state ^ 0x10000;
		}
		// Num8
		else if (key == KEY_NUM8 && (state & 0x20000) > 0) {
			state = state ^ 0x20000;
		}
		// Num9
		else if (key == KEY_NUM9 && (state & 0x40000) > 0) {
			state = state ^ 0x40000;
		}
		// Star
		else if (key == KEY_STAR && (state & 0x80000) > 0) {
			state = state ^ 0x80000;
		}
		// Pound
		else if (key == KEY_POUND && (state & 0x100000) > 0) {
			state = state ^ 0x100000;
		}
		
		return state;
	}

	/*
	 * Paint all content to the display
	 */
	public void paint(Graphics g) {
		// Do nothing if our graphics object is null
		if (g == null) {
			return;
		}

		// Do we have a backbuffer?
		if (backBuffer != null) {
			// Keep the passed in display graphics, draw to the backbuffer instead
			screenGraphics = g;
			
			// Set graphics to backbuffer
			g = backGraphics;
		}
		
		// Only draw once the controller is ready
		if (midlet.ready) {
			// Load application?
			if (midlet.loadingPending || midlet.loadedAll) {
				// The loading screen takes precedence over the game, including after everything
				// has loaded, so the game renders only while neither flag is set.
				midlet.paint(g);
			}
			// Game?
			else if (midlet.game != null && midlet.game.active) {
				midlet.game.render(g);
			}
		}

		// Do we have a backbuffer?
		if (backBuffer != null) {
			// Copy the backbuffer to the screen
			screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
