import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, frames, animations, palettes and fonts read from one data entry.
 *
 * <p>Data (little-endian): u8 font size + 1 (0: not a font), u8 font style; u8 palettes, u8 colours
 * per palette, each colour u32 ARGB; u16 modules, each u16 x, y, width, height of a rectangle of the
 * sheet; u16 frames, each u8 parts (u8 module, s16 x, s16 y from the frame's origin) and u8 points
 * (s16 x, s16 y); u8 animations, each u8 steps (u8 frame, u16 milliseconds); the rest is the sheet
 * image (PNG).</p>
 *
 * <p>A font has no sheet: it measures and draws with the phone's own font, each palette being the
 * fill and outline colours of its text (an outline with alpha 0 is not drawn). An image sprite's
 * palette is a tint: its sheet drawn with every colour mixed half and half with the palette's
 * colour; palette -1 is the sheet as it is.</p>
 */
public final class Sprite {
	public static byte[] glyphData;
	/**
	 * Size of the last tile made by extractTile, shared by all sprites; read it before the next
	 * tile is made.
	 */
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * Set by textWidth and shared by all sprites.
	 */
	public static int measuredWidth;
	/** Number of palettes. */
	public int paletteCount;
	/** Palette the sprite draws with; -1 draws the sheet as it is. */
	public int paletteIndex = -1;
	/** Palette used while paletteIndex is -1: the menus' colours. */
	public int defaultPalette = -1;
	/** Palette of the text. */
	public int textColor;
	/**
	 * Extra pixels between lines of text; finish saves it and resetLayout brings it back.
	 */
	public int gap;
	public int glyphHeight;
	/**
	 * Distance from one line of text to the next: glyphHeight until finish adds gap.
	 */
	public int lineHeight;
	/** Width and height of each frame, one unsigned byte each. */
	public byte[] frameSizes;
	private int savedGap;
	private Font font;
	private int[][] palettes;
	private short[] modules;
	private short[][] frameParts;
	private short[][] framePoints;
	private short[][] animations;
	/**
	 * frameLeft and frameTop hold the top left corner of each frame's bounds, from its origin;
	 * drawPlain and extractTile shift by it.
	 */
	private short[] frameLeft;
	private short[] frameTop;
	private int[] sheet;
	private int sheetWidth;
	/**
	 * Row 0 is palette -1, the sheet as it is, and row p + 1 is palette p. Each row has one image
	 * per module, built on first use.
	 */
	private Image[][] images;

	public void load(byte[] data, int offset) {
		int[] pos = { offset };
		// The size is stored one above the MIDP value because Font.SIZE_MEDIUM is 0, and 0 here
		// means no font. This size and the counts are read as signed bytes, so each must stay
		// below 128.
		int size = data[pos[0]++];
		int style = data[pos[0]++];
		if (size != 0) {
			font = Font.getFont(Font.FACE_SYSTEM, style, size - 1);
			glyphHeight = font.getHeight();
			lineHeight = glyphHeight;
		}
		paletteCount = data[pos[0]++];
		int colours = data[pos[0]++];
		palettes = new int[paletteCount][colours];
		for (int p = 0; p < paletteCount; p++) {
			for (int c = 0; c < colours; c++) {
				// Java evaluates the two reads left to right, so the first u16 is the low half.
				// The mask stops its sign from filling the high half. Bytes 78 56 34 12 give
				// 0x12345678.
				palettes[p][c] = readShort(data, pos) & 0xffff | readShort(data, pos) << 16;
			}
		}
		// Modules must come before frames, because the frame bounds below use their widths and
		// heights. A count above 32767 reads as negative.
		modules = new short[readShort(data, pos) * 4];
		for (int i = 0; i < modules.length; i++) {
			modules[i] = readShort(data, pos);
		}
		int frames = readShort(data, pos);
		frameParts = new short[frames][];
		framePoints = new short[frames][];
		frameSizes = new byte[frames * 2];
		frameLeft = new short[frames];
		frameTop = new short[frames];
		for (int f = 0; f < frames; f++) {
			frameParts[f] = new short[data[pos[0]++] * 3];
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			for (int i = 0; i < frameParts[f].length; i += 3) {
				// The module index is an unsigned byte, so a frame can only reach the first 256
				// modules.
				short module = frameParts[f][i] = (short) (data[pos[0]++] & 0xff);
				short x = frameParts[f][i + 1] = readShort(data, pos);
				short y = frameParts[f][i + 2] = readShort(data, pos);
				if (i == 0 || x < left) {
					left = x;
				}
				if (i == 0 || y < top) {
					top = y;
				}
				// On the first part the max gives x + width. Parts at (-4, 0), 8 wide, and (2, 3),
				// 10 wide, give left -4, right 12 and width 16.
				right = Math.max(i == 0 ? x : right, x + cellWidth(module));
				bottom = Math.max(i == 0 ? y : bottom, y + cellHeight(module));
			}
			frameLeft[f] = (short) left;
			frameTop[f] = (short) top;
			// Bounds are kept in one byte each and read back unsigned, so a frame must be at most
			// 255 wide and high.
			frameSizes[f * 2] = (byte) (right - left);
			frameSizes[f * 2 + 1] = (byte) (bottom - top);
			framePoints[f] = new short[data[pos[0]++] * 2];
			for (int i = 0; i < framePoints[f].length; i++) {
				framePoints[f][i] = readShort(data, pos);
			}
		}
		animations = new short[data[pos[0]++]][];
		for (int a = 0; a < animations.length; a++) {
			animations[a] = new short[data[pos[0]++] * 2];
			for (int i = 0; i < animations[a].length; i += 2) {
				animations[a][i] = (short) (data[pos[0]++] & 0xff);
				// Durations pass through a short, so one above 32767 ms comes back negative.
				animations[a][i + 1] = readShort(data, pos);
			}
		}
		// A font has no sheet, so its data ends here and sheet stays null.
		if (pos[0] < data.length) {
			Image image = Image.createImage(data, pos[0], data.length - pos[0]);
			sheetWidth = image.getWidth();
			sheet = new int[sheetWidth * image.getHeight()];
			image.getRGB(sheet, 0, sheetWidth, 0, 0, sheetWidth, image.getHeight());
		}
		images = new Image[paletteCount + 1][modules.length / 4];
	}

	private static short readShort(byte[] data, int[] pos) {
		// Low byte first; the sign of the high byte carries into the result.
		int value = data[pos[0]++] & 0xff | data[pos[0]++] << 8;
		return (short) value;
	}

	/** Builds the images of modules first to last (-1: to the end) in a palette, with the colours of source when it is not -1. */
	public void buildModules(int palette, int first, int last, int source) {
		// The palette is grown first so that the row indexed below exists.
		usePalette(palette);
		if (last == -1) {
			last = modules.length / 4 - 1;
		}
		for (int m = first; m <= last; m++) {
			// When source is set, this palette's row holds images tinted with another palette's
			// first colour.
			images[palette + 1][m] = buildModule(m, source == -1 ? palette : source);
		}
	}

	/** Sets a palette from 4-byte colours (0RGB); for an image sprite the first colour is its tint. */
	public void setPalette(int palette, byte[] colours) {
		usePalette(palette);
		// Byte 0 of each colour is dropped, so every colour set here has alpha 0, and a font
		// palette set this way never draws an outline. Bytes 00 FF 80 00 give 0x00FF8000.
		palettes[palette] = new int[colours.length / 4];
		for (int i = 0; i < colours.length; i += 4) {
			palettes[palette][i / 4] = (colours[i + 1] & 0xff) << 16 | (colours[i + 2] & 0xff) << 8 | colours[i + 3] & 0xff;
		}
		// Drops the images built with the old colours so they are rebuilt with the new tint.
		images[palette + 1] = new Image[modules.length / 4];
	}

	/** Makes room for a palette; an image sprite's new palette draws the sheet as it is until it gets a tint. */
	private void usePalette(int palette) {
		if (palette < paletteCount) {
			return;
		}
		// New palettes stay null, which buildModule treats as no tint.
		int[][] grown = new int[palette + 1][];
		System.arraycopy(palettes, 0, grown, 0, paletteCount);
		palettes = grown;
		// There is one row more than palettes because row 0 is palette -1.
		Image[][] grownImages = new Image[palette + 2][];
		System.arraycopy(images, 0, grownImages, 0, paletteCount + 1);
		images = grownImages;
		for (int p = paletteCount; p <= palette; p++) {
			images[p + 1] = new Image[modules.length / 4];
		}
		paletteCount = palette + 1;
	}

	/** Fixes the font's spacing: resetLayout goes back to it. */
	public void finish() {
		savedGap = gap;
		lineHeight = glyphHeight + gap;
	}

	/** Builds every image still missing in every palette, then lets the sheet go. */
	public void compile() {
		for (int p = -1; p < paletteCount; p++) {
			for (int m = 0; m < modules.length / 4; m++) {
				moduleImage(m, p);
			}
		}
		// After this no module image can be built, so setPalette, a new palette and buildModules
		// must all come before compile.
		sheet = null;
	}

	public void resetLayout() {
		gap = savedGap;
	}

	private Image buildModule(int module, int palette) {
		int width = cellWidth(module);
		int height = cellHeight(module);
		int[] pixels = new int[width * height];
		// A palette that was made room for but never set draws the sheet as it is.
		boolean tinted = palette >= 0 && palettes[palette] != null;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = sheet[(modules[module * 4 + 1] + y) * sheetWidth + modules[module * 4] + x];
				if (tinted) {
					// + binds tighter than >>, so this averages each channel. Clearing each
					// channel's low bit first keeps its carry out of the next channel, and alpha
					// comes from the sheet. 0xFF204060 with tint 0x00FF0000 gives 0xFF8F2030.
					pixel = pixel & 0xff000000 | (pixel & 0xfefefe) + (palettes[palette][0] & 0xfefefe) >> 1;
				}
				pixels[y * width + x] = pixel;
			}
		}
		// With alpha processing on, transparent sheet pixels stay transparent.
		return Image.createRGBImage(pixels, width, height, true);
	}

	private Image moduleImage(int module, int palette) {
		Image image = images[palette + 1][module];
		if (image == null) {
			image = images[palette + 1][module] = buildModule(module, palette);
		}
		return image;
	}

	public int cellWidth(int module) {
		return modules[module * 4 + 2];
	}

	public int cellHeight(int module) {
		return modules[module * 4 + 3];
	}

	public int frameWidth(int frame) {
		return frameSizes[frame * 2] & 0xff;
	}

	public int frameHeight(int frame) {
		if (font != null) {
			// Every frame of a font takes the font's height.
			return glyphHeight;
		}
		return frameSizes[frame * 2 + 1] & 0xff;
	}

	public int pointCount(int frame) {
		return framePoints[frame].length / 2;
	}

	public int pointX(int frame, int point) {
		return framePoints[frame][point * 2];
	}

	public int pointY(int frame, int point) {
		return framePoints[frame][point * 2 + 1];
	}

	/** Number of frames in an animation. */
	public int size(int animation) {
		return animations[animation].length / 2;
	}

	/** Duration of a step of an animation, in milliseconds. */
	public int duration(int animation, int step) {
		return animations[animation][step * 2 + 1];
	}

	/** The x of each part of a step of an animation. */
	public int[] point(int animation, int step) {
		// Reads the x offsets of the frame's parts, not its points.
		short[] parts = frameParts[animations[animation][step * 2]];
		int[] xs = new int[parts.length / 3];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = parts[i * 3 + 1];
		}
		return xs;
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		// When both are -1 the frame draws the sheet as it is.
		int palette = paletteIndex != -1 ? paletteIndex : defaultPalette;
		short[] parts = frameParts[frame];
		for (int i = 0; i < parts.length; i += 3) {
			g.drawImage(moduleImage(parts[i], palette), x + offsetX + parts[i + 1], y + offsetY + parts[i + 2], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws one module with its top left corner at x, y. */
	public void drawModule(Graphics g, int module, int x, int y, int flags) {
		g.drawImage(moduleImage(module, paletteIndex != -1 ? paletteIndex : defaultPalette), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawAnimFrame(Graphics g, int animation, int step, int x, int y, int flags, int offsetX, int offsetY) {
		drawFrame(g, animations[animation][step * 2], x, y, flags, offsetX, offsetY);
	}

	/** Draws a frame with the top left corner of its bounds at x, y. */
	public void drawPlain(Graphics g, int frame, int x, int y, int flags) {
		// Bounds starting at (-4, 2) put the frame's origin at x + 4, y - 2.
		drawFrame(g, frame, x - frameLeft[frame], y - frameTop[frame], flags, 0, 0);
	}

	/** The pixels of a frame scaled by column / row, four bytes (ARGB) each; tileWidth and tileHeight give its size. */
	public byte[] extractTile(int frame, int column, int row) {
		int width = frameWidth(frame);
		int height = frameHeight(frame);
		int[] pixels = new int[width * height];
		short[] parts = frameParts[frame];
		for (int i = 0; i < parts.length; i += 3) {
			int partWidth = cellWidth(parts[i]);
			int[] part = new int[partWidth * cellHeight(parts[i])];
			moduleImage(parts[i], paletteIndex != -1 ? paletteIndex : defaultPalette).getRGB(part, 0, partWidth, 0, 0, partWidth, cellHeight(parts[i]));
			for (int p = 0; p < part.length; p++) {
				// Only pixels with nonzero alpha are copied, so a later part covers an earlier one
				// except where it is transparent.
				if (part[p] >>> 24 != 0) {
					pixels[(parts[i + 2] - frameTop[frame] + p / partWidth) * width + parts[i + 1] - frameLeft[frame] + p % partWidth] = part[p];
				}
			}
		}
		// Sizes are scaled by column / row and rounded down: a 20 by 10 frame with column 3 and
		// row 2 gives 30 by 15.
		tileWidth = width * column / row;
		tileHeight = height * column / row;
		byte[] tile = new byte[tileWidth * tileHeight * 4];
		for (int y = 0; y < tileHeight; y++) {
			for (int x = 0; x < tileWidth; x++) {
				// Takes the nearest pixel: in that example target x 29 samples source x 29 * 2 / 3
				// = 19.
				int pixel = pixels[y * row / column * width + x * row / column];
				for (int b = 0; b < 4; b++) {
					// Bytes go A, R, G, B, the order drawBytes reads back.
					tile[(y * tileWidth + x) * 4 + b] = (byte) (pixel >> 24 - b * 8);
				}
			}
		}
		return tile;
	}

	/**
	 * width and height must be the ones the tile was made with, tileWidth and tileHeight.
	 */
	public void drawBytes(Graphics g, byte[] tile, int x, int y, int width, int height) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// The first byte needs no mask because its sign bits are shifted out of the int.
			pixels[i] = tile[i * 4] << 24 | (tile[i * 4 + 1] & 0xff) << 16 | (tile[i * 4 + 2] & 0xff) << 8 | tile[i * 4 + 3] & 0xff;
		}
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		int width = font.stringWidth(text);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= glyphHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= glyphHeight;
		}
		g.setFont(font);
		int[] colours = palettes[textColor];
		// The outline's alpha is only a switch, since setColor ignores the top byte. A font
		// palette needs at least two colours.
		if (colours[1] >>> 24 != 0) {
			g.setColor(colours[1]);
			for (int i = 0; i < 4; i++) {
				// Draws copies one pixel left, up, right and down; Java's % keeps the sign, so (0
				// - 1) % 2 is -1. They are drawn before the fill so the fill sits on top.
				g.drawString(text, x + (i - 1) % 2, y + (i - 2) % 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(colours[0]);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor);
	}

	/** Draws lines firstLine to firstLine + maxLines - 1 of a text, lineHeight + gap apart. */
	public void drawTextBlock(Graphics g, String text, int x, int y, int firstLine, int maxLines, int lineHeight, int anchor) {
		// The lineHeight parameter, not the field, spaces the lines. If firstLine is past the last
		// line, lines is zero or less and nothing is drawn.
		int lines = Math.min(countLines(text) - firstLine, maxLines);
		int step = lineHeight + gap;
		if ((anchor & Graphics.VCENTER) != 0) {
			// There is no gap after the last line: 3 lines of 12 with gap 2 are 40 high, so
			// VCENTER moves up 20.
			y -= (lines * step - gap) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lines * step - gap;
		}
		int start = 0;
		for (int line = 0; line < firstLine + lines; line++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			if (line >= firstLine) {
				// Each line is placed by its top, keeping only the horizontal part of the anchor.
				drawText(g, text.substring(start, end), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
				y += step;
			}
			start = end + 1;
		}
	}

	/** Breaks a text at spaces and line breaks to fit a width; GameCanvas.wrappedLines gets the number of breaks. */
	public String wrapText(String text, int x, int y, int width, int height, int lineHeight, int fontIndex) {
		StringBuffer wrapped = new StringBuffer();
		int lineStart = 0;
		int breaks = 0;
		int start = 0;
		// The <= lets the empty word after a final space or line break still be handled; spaces in
		// a row are kept.
		while (start <= text.length()) {
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			String word = text.substring(start, end);
			// Only a line that already has words is checked, so a word wider than width stays
			// whole on its own line.
			if (wrapped.length() > lineStart) {
				// Measures the whole line so far, not just the word.
				if (font.stringWidth(wrapped.toString().substring(lineStart) + " " + word) > width) {
					wrapped.append('\n');
					lineStart = wrapped.length();
					breaks++;
				} else {
					wrapped.append(' ');
				}
			}
			wrapped.append(word);
			if (end < text.length() && text.charAt(end) == '\n') {
				wrapped.append('\n');
				lineStart = wrapped.length();
				// The count includes the text's own line breaks as well as the added ones.
				breaks++;
			}
			start = end + 1;
		}
		GameCanvas.wrappedLines = breaks;
		return wrapped.toString();
	}

	/** Width of the widest line of a text, also left in measuredWidth. */
	public int textWidth(String text) {
		measuredWidth = 0;
		int start = 0;
		// The <= makes a final empty line get measured too, at width 0.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			measuredWidth = Math.max(measuredWidth, font.substringWidth(text, start, end - start));
			start = end + 1;
		}
		return measuredWidth;
	}

	public int stringWidth(String text) {
		return textWidth(text);
	}

	/** Height of a line of text. */
	public int textHeight(String text) {
		return glyphHeight;
	}

	public static int countLines(String text) {
		// An empty text is one line; each '\n' adds one, a trailing one too.
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		return lines;
	}
}
