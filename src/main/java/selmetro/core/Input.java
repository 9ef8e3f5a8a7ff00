package selmetro.core;

/**
 * Key state: the held-key bits, and the test callers use on key bit sets.
 */
public class Input {

	/** The bits of the keys held down, written by the midlet each frame */
	public int heldKeys;

	/** Whether any bit of mask is set in keys */
	public static boolean isPressed(int keys, int mask) {
		// Any bit is enough, not all of them. A mask of 0 is never pressed.
		return (keys & mask) != 0;
	}
}
