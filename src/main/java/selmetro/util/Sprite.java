package selmetro.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: shows one frame of its AnimationData at a time, cut from {@link #image}, and steps through
 * the frames of the current animation as time passes.
 */
public class Sprite {

	/** The sheet the frames are cut from */
	public Image image;
	/** The frame shown, counted over the whole AnimationData */
	public int currentFrame;
	/** The frame shown, counted from the start of the current animation */
	public int frameIndex;
	/** First and last frame of the current animation, and its number of frames */
	public int startFrame;
	public int endFrame;
	public int frameCount;

	AnimationData data;
	int x;
	int y;
	/** Ticks a second: a frame of duration d shows for d * 1000 / speed ms */
	int speed = 12;
	boolean animating = true;
	boolean wrap = true;
	boolean visible = true;
	long frameStart;

	/** The data may be null (a sheet that failed to load): such a sprite draws nothing */
	public Sprite(AnimationData data) {
		this.data = data;
		if (data != null)
			setAnimation(0);
	}

	/** Starts animation id from its first frame */
	public void setAnimation(int id) {
		this.startFrame = this.data.animations[id * 2];
		this.endFrame = this.data.animations[id * 2 + 1];
		this.frameCount = this.endFrame - this.startFrame + 1;
		setFrame(0);
	}

	/** Shows frame n of the current animation */
	public void setFrame(int n) {
		setOffset(this.startFrame + n);
	}

	/** Shows frame f, counted over the whole AnimationData */
	public void setOffset(int f) {
		this.currentFrame = f;
		this.frameIndex = f - this.startFrame;
		this.frameStart = System.currentTimeMillis();
	}

	public void setSpeed(int ticksPerSecond) {
		this.speed = ticksPerSecond;
	}

	/** true: the frames advance as time passes; false: the sprite keeps the frame it is given */
	public void setLooping(boolean animating) {
		this.animating = animating;
	}

	/** true: the animation starts over after its last frame; false: it stays on its last frame */
	public void setPlaying(boolean wrap) {
		this.wrap = wrap;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int frameWidth(int f) {
		return this.data.frames[f * 7 + 2];
	}

	public int frameHeight(int f) {
		return this.data.frames[f * 7 + 3];
	}

	/** Draws the current frame at the position, then moves on to the next frame once this one has had its time */
	public void draw(Graphics g) {
		if (!this.visible || this.data == null)
			return;
		drawFrame(g, this.currentFrame, this.x, this.y);
		long now = System.currentTimeMillis();
		if (this.animating && now - this.frameStart >= this.data.frames[this.currentFrame * 7 + 6] * 1000 / this.speed) {
			if (this.currentFrame < this.endFrame)
				this.currentFrame++;
			else if (this.wrap)
				this.currentFrame = this.startFrame;
			this.frameStart = now;
		}
		this.frameIndex = this.currentFrame - this.startFrame;
	}

	/** Draws frame f with its offset from x, y, without touching the animation */
	void drawFrame(Graphics g, int f, int x, int y) {
		if (this.image == null || this.data == null)
			return;
		int[] d = this.data.frames;
		g.drawRegion(this.image, d[f * 7], d[f * 7 + 1], d[f * 7 + 2], d[f * 7 + 3], 0, x + d[f * 7 + 4], y + d[f * 7 + 5],
				Graphics.TOP | Graphics.LEFT);
	}
}
