package selmetro.core;

/**
 * Timing shared by the game: the main loop sets frameTime each frame.
 */
public class Engine {
	/** Milliseconds the last frame took. */
	public static long frameTime;
}
