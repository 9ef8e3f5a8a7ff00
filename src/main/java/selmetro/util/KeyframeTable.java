package selmetro.util;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

import selmetro.core.GameMidlet;

/**
 * A menu layout read from a .menu file: frames of text elements (and sprite frames), each on a colour key layer.
 * <p>
 * Format: ISO-8859-1 text, '#' comments, one element a line, fields separated by TABs:
 * {@code frame key text x y style}. frame: frame id; key: colour key (decimal or 0x hex), render draws only the
 * elements whose key is the current colour (0 by default); text: text bank id, read from the midlet's btpData at
 * render time; x from the horizontal centre of the screen, y from its top, the text anchored HCENTER|TOP;
 * style: 0 item (second font), 1 highlighted item (second font, yellow, between two markers), 2 title (first
 * font), 3 frame number {@code text} of the sprite given by setSprite, drawn at x, y.
 * <p>
 * select(a << 16 | b) shows frames a..b: one frame each render call, staying on b.
 * Render draws on every call; {@code dirty} is raised by select and by callers that change the texts, and
 * lowered by render.
 */
public class KeyframeTable {

	/** Yellow, the colour of highlighted items */
	static final int HIGHLIGHT = 0xFFFF00;

	public boolean dirty = true;
	/** The colour key render draws */
	public int color;
	public int defaultColor = 0;
	/** The highlighted item of the frame shown, counted in layout order among its items (style 0 and 1); -1 none */
	public int selectedIndex = -1;

	GameMidlet midlet;
	/** Six ints an element: frame, key, text, x, y, style */
	int[] elements;
	int frame = -1;
	int lastFrame = -1;
	boolean active = true;
	boolean enabled = true;
	Sprite sprite;
	BitmapFont titleFont;
	BitmapFont itemFont;

	public KeyframeTable(GameMidlet midlet, String path) throws IOException {
		this.midlet = midlet;
		Vector lines = AnimationData.readLines(path);
		this.elements = new int[lines.size() * 6];
		for (int i = 0; i < lines.size(); i++)
			System.arraycopy(AnimationData.numbers((String) lines.elementAt(i)), 0, this.elements, i * 6, 6);
	}

	/** Shows frames range >> 16 .. range & 0xFFFF (a last frame below the first counts as the first) */
	public void select(int range) {
		this.frame = range >>> 16;
		this.lastFrame = Math.max(this.frame, range & 0xFFFF);
		this.dirty = true;
		findSelected();
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** The sprite that style 3 elements draw; the second argument is not used */
	public void setSprite(Sprite sprite, Object unused) {
		this.sprite = sprite;
	}

	/** The fonts of titles and of items */
	public void setFonts(BitmapFont title, BitmapFont item) {
		this.titleFont = title;
		this.itemFont = item;
	}

	/** An inactive table draws nothing */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** false: a frame range shows its last frame at once instead of playing */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Draws the elements of the current frame on the current colour key, then moves on one frame of the range */
	public void render(Graphics g) {
		if (this.active) {
			if (!this.enabled && this.frame != this.lastFrame) {
				this.frame = this.lastFrame;
				findSelected();
			}
			int centre = this.midlet.canvasWidth >> 1;
			int[] e = this.elements;
			for (int i = 0; i < e.length; i += 6) {
				if (e[i] != this.frame || e[i + 1] != this.color)
					continue;
				int x = centre + e[i + 3];
				int y = e[i + 4];
				int style = e[i + 5];
				if (style == 3) {
					if (this.sprite != null)
						this.sprite.drawFrame(g, e[i + 2], x, y);
					continue;
				}
				BitmapFont font = style == 2 ? this.titleFont : this.itemFont;
				byte[] text = this.midlet.btpData[e[i + 2]];
				int width = font.measure(text);
				if (style == 2 || font.direction < 0)
					x -= width >> 1;
				font.draw(g, text, x, y, style == 1 ? HIGHLIGHT : 0xFFFFFF);
				if (style == 1) {
					int old = g.getColor();
					int middle = y + (font.lineHeight >> 1);
					g.setColor(HIGHLIGHT);
					g.fillTriangle(x - 8, middle - 4, x - 8, middle + 4, x - 4, middle);
					g.fillTriangle(x + width + 8, middle - 4, x + width + 8, middle + 4, x + width + 4, middle);
					g.setColor(old);
				}
			}
			if (this.frame < this.lastFrame) {
				this.frame++;
				findSelected();
			}
		}
		this.dirty = false;
	}

	void findSelected() {
		this.selectedIndex = -1;
		int item = 0;
		for (int i = 0; i < this.elements.length; i += 6) {
			if (this.elements[i] == this.frame && this.elements[i + 5] < 2) {
				if (this.elements[i + 5] == 1)
					this.selectedIndex = item;
				item++;
			}
		}
	}
}
