import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Draws text kept as glyph indices. A text is an int[][] with one {glyph index} per glyph; a
 * glyph is a 12x16 cell of /font.png, 16 cells to a row. Wrapped text is an int[][][] of rows.
 */
public class TextRenderer {

	/** Colours a revealing line of scrolling text cycles through. */
	public static int[] colors = {0xffd030, 0xff8020, 0xff3030, 0xff8020};

	static final int CELL_W = 12;
	static final int CELL_H = 16;

	Image font = GameScreen.loadImage("/font.png");

	/**
	 * Reads the text tables: a short set count; per set a short entry count; per entry a short
	 * glyph count and that many glyph indices (shorts).
	 */
	public static int[][][][] loadTables(String path) {
		DataInputStream in = new DataInputStream(TextRenderer.class.getResourceAsStream(path));
		try {
			int[][][][] sets = new int[in.readShort()][][][];
			for (int s = 0; s < sets.length; s++) {
				sets[s] = new int[in.readShort()][][];
				for (int e = 0; e < sets[s].length; e++) {
					sets[s][e] = new int[in.readShort()][];
					for (int g = 0; g < sets[s][e].length; g++) {
						sets[s][e][g] = new int[] {in.readShort()};
					}
				}
			}
			in.close();
			return sets;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws one text. anchor 0 starts it at x, 2 centres it on x; spacing is added between glyphs.
	 */
	public void draw(int[][] text, int x, int y, int anchor, int spacing, int style, int color, boolean shadow) {
		int width = text.length * (CELL_W + spacing);
		int left = anchor == 2 ? x - width / 2 : x;
		for (int i = 0; i < text.length; i++) {
			GameScreen.drawImageClipped(font, left + i * (CELL_W + spacing), y, CELL_W, CELL_H, text[i][0] % 16 * CELL_W, text[i][0] / 16 * CELL_H);
		}
	}

	/** Draws count rows from first on, 16 px apart. */
	public void draw(int[][][] rows, int count, int first, int x, int y, int anchor, int spacing, int style, int color, boolean shadow) {
		for (int i = first; i < rows.length && i < first + count; i++) {
			draw(rows[i], x, y + (i - first) * CELL_H, anchor, spacing, style, color, shadow);
		}
	}

	/** Wraps a text into rows of at most width px. */
	public int[][][] splitRows(int[][] text, int width) {
		int perRow = width / CELL_W;
		int[][][] rows = new int[(text.length + perRow - 1) / perRow][][];
		for (int r = 0; r < rows.length; r++) {
			rows[r] = new int[Math.min(perRow, text.length - r * perRow)][];
			System.arraycopy(text, r * perRow, rows[r], 0, rows[r].length);
		}
		return rows;
	}

	/** How many rows fit in height px. */
	public int countRows(int height) {
		return height / CELL_H;
	}

	/** The first text followed by the second. */
	public int[][] buildFrames(int[][] text, int[][] suffix) {
		int[][] joined = new int[text.length + suffix.length][];
		System.arraycopy(text, 0, joined, 0, text.length);
		System.arraycopy(suffix, 0, joined, text.length, suffix.length);
		return joined;
	}
}
