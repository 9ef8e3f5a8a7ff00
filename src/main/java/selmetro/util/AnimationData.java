package selmetro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The frames and animations of a sprite sheet, read from a .bsv2anim file.
 * <p>
 * Format: ISO-8859-1 text, one record a line, fields separated by spaces or tabs, numbers decimal or 0x hex;
 * empty lines and lines starting with '#' are skipped.
 * <pre>
 * f x y w h ox oy duration   a frame: the rectangle x,y,w,h of the image, drawn with its top-left at ox,oy from
 *                            the sprite's position (for a piece: from the composed image's top-left); it shows
 *                            for duration ticks (see Sprite.setSpeed). Frames are numbered from 0 in file order.
 * a first last               an animation: frames first..last. Animations are numbered from 0 in file order;
 *                            a file without any is one animation over all its frames.
 * </pre>
 */
public class AnimationData {

	/** Seven ints a frame: x, y, w, h, ox, oy, duration */
	int[] frames;
	/** Two ints an animation: first and last frame */
	int[] animations;

	public AnimationData(String path) throws IOException {
		Vector lines = readLines(path);
		Vector f = new Vector();
		Vector a = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			(line.charAt(0) == 'a' ? a : f).addElement(numbers(line.substring(1)));
		}
		this.frames = new int[f.size() * 7];
		for (int i = 0; i < f.size(); i++)
			System.arraycopy((int[]) f.elementAt(i), 0, this.frames, i * 7, 7);
		if (a.isEmpty())
			a.addElement(new int[] { 0, f.size() - 1 });
		this.animations = new int[a.size() * 2];
		for (int i = 0; i < a.size(); i++)
			System.arraycopy((int[]) a.elementAt(i), 0, this.animations, i * 2, 2);
	}

	/** The lines of a text resource, trimmed, without empty lines and '#' comments */
	static Vector readLines(String path) throws IOException {
		// A missing resource fails as an IOException naming the path.
		InputStream in = AnimationData.class.getResourceAsStream(path);
		if (in == null)
			throw new IOException("missing " + path);
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// One byte is one character. A trailing '\r' goes with the trim.
		for (int b = in.read();; b = in.read()) {
			if (b == '\n' || b < 0) {
				String text = line.toString().trim();
				if (text.length() > 0 && text.charAt(0) != '#')
					lines.addElement(text);
				line.setLength(0);
				if (b < 0)
					break;
			} else {
				line.append((char) b);
			}
		}
		in.close();
		return lines;
	}

	/** The numbers of a line, separated by spaces or tabs; 0x marks hex */
	static int[] numbers(String line) {
		Vector values = new Vector();
		int i = 0;
		while (i < line.length()) {
			// Any character up to ' ' separates numbers, tabs included.
			while (i < line.length() && line.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < line.length() && line.charAt(i) > ' ')
				i++;
			if (i > start)
				values.addElement(line.substring(start, i));
		}
		int[] out = new int[values.size()];
		for (int k = 0; k < out.length; k++) {
			String s = (String) values.elementAt(k);
			// The sign is taken off before the 0x test, so "-0x10" is -16.
			boolean negative = s.startsWith("-");
			if (negative)
				s = s.substring(1);
			// Hex is parsed as long and cut to int, so 0xFFFFFFFF gives -1.
			int v = s.startsWith("0x") || s.startsWith("0X") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
			out[k] = negative ? -v : v;
		}
		return out;
	}
}
