package selmetro.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font made from a glyph sheet sprite. The glyphs are drawn with the device font so that text reads without
 * art; the sheet gives the measures: frame 0 of its AnimationData is a glyph cell, whose height picks the device
 * font size (under 14 small, under 20 medium and bold, else large and bold) and whose width is the blank border
 * the sheet's glyphs carry, added back to the spacing between glyphs (the device glyphs have none).
 * <p>
 * Text is ISO-8859-1 bytes; zero bytes are skipped and '\n' starts a new line. Text is drawn in white.
 */
public class BitmapFont {

	/** Pixels from one line of text to the next */
	public int lineHeight;
	/** How menus place this font's items: -1 centred on their x, 1 starting at their x */
	int direction = -1;

	Font font;
	int border;
	int spacing;

	public BitmapFont(Sprite glyphs) {
		int height = glyphs.frameHeight(0);
		this.border = glyphs.frameWidth(0);
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, height < 14 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
				height < 14 ? Font.SIZE_SMALL : height < 20 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		this.lineHeight = this.font.getHeight();
	}

	/** Pixels added between glyphs (negative: closer together) */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/** The width of the widest line of text */
	public int measure(byte[] text) {
		int widest = 0;
		int width = 0;
		int gap = this.spacing + this.border;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '\n') {
				width = 0;
			} else if (text[i] != 0) {
				width += this.font.charWidth((char) (text[i] & 0xFF)) + gap;
				widest = Math.max(widest, width - gap);
			}
		}
		return widest;
	}

	/** Draws text with its top-left corner at x, y */
	public void drawText(Graphics g, byte[] text, int x, int y) {
		draw(g, text, x, y, 0xFFFFFF);
	}

	void draw(Graphics g, byte[] text, int x, int y, int rgb) {
		int old = g.getColor();
		g.setColor(rgb);
		g.setFont(this.font);
		int left = x;
		for (int i = 0; i < text.length; i++) {
			char c = (char) (text[i] & 0xFF);
			if (c == '\n') {
				x = left;
				y += this.lineHeight;
			} else if (c != 0) {
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				x += this.font.charWidth(c) + this.spacing + this.border;
			}
		}
		g.setColor(old);
	}
}
