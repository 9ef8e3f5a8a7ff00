package selmetro.util;

import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Keeps the piece sheets that piece loaders read while it is open, so that a screen which composes textures again
 * and again (the look editor) reads each sheet once. The latest archive made is the open one until it is closed.
 */
public class Archive {

	static Archive open;

	Hashtable sheets = new Hashtable();

	public Archive() {
		open = this;
	}

	/** Forgets the sheets kept so far */
	public void clear() {
		this.sheets.clear();
	}

	/** Forgets the sheets and stops keeping them */
	public void close() {
		clear();
		if (open == this)
			open = null;
	}

	/** The image at path, from the open archive when it holds it */
	static Image load(String path) throws IOException {
		Archive archive = open;
		Image image = archive == null ? null : (Image) archive.sheets.get(path);
		if (image == null) {
			image = Image.createImage(path);
			if (archive != null)
				archive.sheets.put(path, image);
		}
		return image;
	}
}
