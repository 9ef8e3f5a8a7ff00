package selmetro.util;

import javax.microedition.m3g.Mesh;

import selmetro.core.Engine;

/**
 * Plays a range of the model animation on a mesh. A range id packs the start and the end of the
 * range in ms of the game's 0..66000 ms timeline (start << 32 | end); AnimationTimer maps that
 * time onto the model's tracks.
 */
public class AnimationPlayer {
	/** The range selected (start << 32 | end); -1 before the first. */
	public long currentKey = -1L;
	/** Position in ms on the game timeline. */
	public int time;
	/** True plays forward, false plays the range backwards. */
	public boolean forward = true;

	private Mesh mesh;
	private int start;
	private int end;
	private int speed = 42;
	private long remainder;
	private boolean paused;
	private boolean looping;
	private boolean enabled = true;
	private boolean finished;

	public void setMesh(Mesh mesh) {
		this.mesh = mesh;
	}

	/**
	 * Real ms that one 1/24 s animation frame lasts: 42 plays at normal speed, more is slower, 0
	 * stops.
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/** A disabled player ignores update(); play() enables it again. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Selects a range and moves to its start; play() starts it. */
	public void setAnimation(long id) {
		currentKey = id;
		start = (int) (id >>> 32);
		end = (int) id;
		time = start;
		remainder = 0L;
		finished = false;
	}

	/** Starts the selected range again from its start and poses the mesh. */
	public void play() {
		time = start;
		finished = false;
		enabled = true;
		apply();
	}

	/** Plays a range from its start. */
	public void play(long id) {
		setAnimation(id);
		play();
	}

	/** Selects a range and poses the mesh at its start (used before driving it with advance). */
	public void pose(long id) {
		setAnimation(id);
		apply();
	}

	/** Moves to a time of the game timeline, for example inside the current range. */
	public void setTime(int time) {
		this.time = time;
	}

	/** Moves forward by ms; stops at the end of the range, which then counts as finished. */
	public void advance(int ms) {
		step(ms, false);
	}

	/**
	 * Per frame: unless paused, moves by the last frame's time (Engine.frameTime) at the set speed,
	 * forward or back, wrapping when looping; then poses the mesh.
	 */
	public void update() {
		if (!enabled)
			return;
		if (!paused && speed > 0) {
			remainder += Engine.frameTime * 1000L;
			int ms = (int) (remainder / (24L * speed));
			remainder -= ms * 24L * speed;
			step(forward ? ms : -ms, looping);
		}
		apply();
	}

	/** Poses the mesh at the current time. */
	public void apply() {
		if (mesh != null)
			mesh.animate(AnimationTimer.trackTime(time));
	}

	/**
	 * True once the range has played through: a range that does not loop stops at its end (its start when played
	 * backwards), a looping one has wrapped at least once. Selecting or restarting a range clears it.
	 */
	public boolean isFinished() {
		return finished;
	}

	/** The 1/24 s frame of the current time, counted from the start of the range. */
	public int getFrame() {
		return (time - start) * 24 / 1000;
	}

	public byte frameIndex() {
		return (byte) getFrame();
	}

	private void step(int ms, boolean wrap) {
		time += ms;
		if (time < start || time >= end) {
			if (wrap && end > start)
				time = start + ((time - start) % (end - start) + (end - start)) % (end - start);
			else
				time = time < start ? start : end;
			finished = true;
		}
	}
}
