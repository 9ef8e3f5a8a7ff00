package selmetro.util;

/**
 * Maps the game's animation timeline (ms) onto the time of the model's animation tracks.
 */
public final class AnimationTimer {
	private static int trackDuration;
	private static long timeline;

	/** The model's tracks last trackDuration and hold the timeline's length ms (66000). */
	public static void init(int trackDuration, long timeline) {
		AnimationTimer.trackDuration = trackDuration;
		AnimationTimer.timeline = timeline;
	}

	/** Track time for a time of the timeline; unchanged before init. */
	public static int trackTime(int ms) {
		if (timeline <= 0L)
			return ms;
		return (int) (ms * (long) trackDuration / timeline);
	}
}
