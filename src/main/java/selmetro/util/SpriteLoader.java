package selmetro.util;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Composes one image out of chosen pieces: the textures of the 3D meshes, and sprite sheets made of parts.
 * <p>
 * A piece set is three files. The .bsv2piece file is the piece sheet, a PNG image. The AnimationData (setAnimation)
 * gives the pieces: frame rectangles of the sheet, each placed with its top-left at the frame's ox,oy in the
 * composed image. The .bsv2config file (text, the format of AnimationData's lines) lists the groups:
 * <pre>
 * W H                       first line: the size of the composed image
 * rows first c0 c1 ...      one line a piece group, in group order: choice (row r, column c) of the group draws
 *                           frame first + r, tinted with colour c (0xRRGGBB multiplies the piece's colours;
 *                           0xFFFFFF leaves them as they are). The group has rows x (number of colours) choices.
 * </pre>
 * A selection holds one int a group, row << 16 | column; a choice outside the group's grid leaves its place empty.
 * Pieces are drawn in group order; their pixels with alpha under 128 are left out.
 */
public class SpriteLoader {

	int width;
	int height;
	int[] rows;
	int[] firstFrame;
	int[][] colors;
	Image sheet;
	AnimationData pieces;
	int[] selection;

	public void open(String config, String sheet) throws IOException {
		readConfig(config);
		readPieces(sheet);
	}

	public void readConfig(String path) throws IOException {
		Vector lines = AnimationData.readLines(path);
		int[] size = AnimationData.numbers((String) lines.elementAt(0));
		this.width = size[0];
		this.height = size[1];
		int groups = lines.size() - 1;
		this.rows = new int[groups];
		this.firstFrame = new int[groups];
		this.colors = new int[groups][];
		for (int g = 0; g < groups; g++) {
			int[] line = AnimationData.numbers((String) lines.elementAt(g + 1));
			this.rows[g] = line[0];
			this.firstFrame[g] = line[1];
			this.colors[g] = new int[line.length - 2];
			System.arraycopy(line, 2, this.colors[g], 0, line.length - 2);
		}
	}

	/** Loads the piece sheet (through the open Archive, if any) */
	public void readPieces(String path) throws IOException {
		this.sheet = Archive.load(path);
	}

	public void setAnimation(AnimationData pieces) {
		this.pieces = pieces;
	}

	/** The number of piece groups */
	public int getPieceCount() {
		return this.rows.length;
	}

	public int getRowCount(int group) {
		return this.rows[group];
	}

	public int getColumnCount(int group) {
		return this.colors[group].length;
	}

	public void selectPieces(int[] selection) {
		this.selection = selection;
	}

	/**
	 * Composes the selected pieces into a new Image. alpha 1 keeps the places no piece covers transparent (pixel
	 * value 0); alpha 0 makes the whole image opaque, those places black.
	 */
	public Object createImage(byte alpha) {
		int[] out = new int[this.width * this.height];
		int[] f = this.pieces.frames;
		for (int g = 0; g < this.rows.length; g++) {
			int row = this.selection[g] >> 16;
			int column = this.selection[g] & 0xFFFF;
			if (row < 0 || row >= this.rows[g] || column >= this.colors[g].length)
				continue;
			int k = (this.firstFrame[g] + row) * 7;
			int w = f[k + 2];
			int h = f[k + 3];
			int[] piece = new int[w * h];
			this.sheet.getRGB(piece, 0, w, f[k], f[k + 1], w, h);
			int tint = this.colors[g][column];
			for (int py = 0; py < h; py++) {
				int y = f[k + 5] + py;
				for (int px = 0; px < w; px++) {
					int x = f[k + 4] + px;
					int p = piece[py * w + px];
					if (p >>> 24 < 128 || x < 0 || y < 0 || x >= this.width || y >= this.height)
						continue;
					out[y * this.width + x] = 0xFF000000 | ((p >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255) << 16
							| ((p >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255) << 8 | (p & 0xFF) * (tint & 0xFF) / 255;
				}
			}
		}
		return Image.createRGBImage(out, this.width, this.height, alpha != 0);
	}

	/** Drops the sheet, the pieces and the selection */
	public void release() {
		this.sheet = null;
		this.pieces = null;
		this.selection = null;
	}
}
