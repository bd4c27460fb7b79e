/*
 * Turns the line commands of data.txt into resource files in the output folder. Each line's first
 * word picks an action. Font, palette, module, frame and anim lines pile up for the open sprite.
 * Any other command first closes that sprite through endSprite, which packs it into one numbered
 * entry. Entries collect in a sorted map until the next archive line or the end of input, when
 * endArchive writes them behind an offset table and clears the map.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources from data.txt: PNG placeholders, the archives GameCanvas.loadArchive
 * reads (u16 count N, N u32 offsets, then the entries), the sprites Sprite.load reads, the string
 * table and silent MIDI tunes. Run: java MakeData.java DATA_FOLDER OUTPUT_FOLDER
 */
public class MakeData {
	private static Path output;
	private static String archive;
	/**
	 * Archive entries by index; TreeMap keeps values() in index order, so the data follows the
	 * offsets endArchive writes.
	 */
	private static TreeMap<Integer, byte[]> entries = new TreeMap<>();
	/**
	 * -1 means no sprite is open, and endSprite then does nothing.
	 */
	private static int spriteEntry = -1;
	private static int font;
	private static int fontStyle;
	private static List<int[]> palettes = new ArrayList<>();
	private static List<int[]> modules = new ArrayList<>();
	private static List<String[]> frames = new ArrayList<>();
	private static List<String[]> animations = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args[0]);
		output = Paths.get(args[1]);
		Files.createDirectories(output);
		for (String line : Files.readAllLines(data.resolve("data.txt"))) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			switch (words[0]) {
			case "font":
				// Stores 9 for small, 1 for medium and 17 for any other size word, so 0 stays only
				// for a sprite with no font line.
				font = words[1].equals("small") ? 8 + 1 : words[1].equals("medium") ? 0 + 1 : 16 + 1;
				fontStyle = words[2].equals("bold") ? 1 : 0;
				continue;
			case "palette":
				palettes.add(new int[] { colour(words[1]), colour(words[2]) });
				continue;
			case "module":
				// Width, height, fill colour and an optional border colour, where 0 means no
				// border.
				modules.add(new int[] { Integer.parseInt(words[1]), Integer.parseInt(words[2]), colour(words[3]),
						words.length > 4 ? colour(words[4]) : 0 });
				continue;
			case "frame":
				frames.add(words);
				continue;
			case "anim":
				animations.add(words);
				continue;
			default:
				// Any other command closes the open sprite first, so a sprite's detail lines must
				// sit between its sprite line and the next other command.
				endSprite();
			}
			switch (words[0]) {
			case "png":
				Files.write(output.resolve(words[1]), png(words, 2));
				break;
			case "archive":
				endArchive();
				archive = words[1];
				break;
			case "sprite":
				spriteEntry = Integer.parseInt(words[1]);
				break;
			case "strings":
				strings(Integer.parseInt(words[1]), Integer.parseInt(words[2]), data.resolve(words[3]));
				break;
			case "tint":
				int tint = colour(words[2]);
				// Four bytes: a zero, then the red, green and blue of the colour's low 24 bits;
				// the alpha byte is dropped.
				entries.put(Integer.parseInt(words[1]), new byte[] { 0, (byte) (tint >> 16), (byte) (tint >> 8), (byte) tint });
				break;
			case "image":
				entries.put(Integer.parseInt(words[1]), png(words, 2));
				break;
			case "midi":
				// one track holding only its end, a beat after the start
				entries.put(Integer.parseInt(words[1]), new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
						'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xff, 0x2f, 0 });
				break;
			default:
				throw new IOException("unknown line: " + line);
			}
		}
		endSprite();
		endArchive();
	}

	private static int colour(String hex) {
		// Six digits gain an opaque ff alpha, so ff8000 becomes 0xffff8000. Parsing as a long lets
		// eight digits with alpha above 7f fit before the cast back to int.
		return (int) Long.parseLong(hex.length() == 6 ? "ff" + hex : hex, 16);
	}

	private static byte[] png(String[] words, int first) throws IOException {
		int width = Integer.parseInt(words[first]);
		int height = Integer.parseInt(words[first + 1]);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		rectangle(g, 0, 0, width, height, colour(words[first + 2]), words.length > first + 3 ? colour(words[first + 3]) : 0);
		return encode(image);
	}

	private static void rectangle(Graphics2D g, int x, int y, int width, int height, int fill, int border) {
		g.setColor(new Color(fill, true));
		g.fillRect(x, y, width, height);
		if (border != 0) {
			g.setColor(new Color(border, true));
			// Width and height less one keep the one-pixel outline inside the filled area.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	private static byte[] encode(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * Builds two entries: the text with each line NUL-terminated, and a table of a u16 line count,
	 * then each line's end offset past its NUL. For lines ab and c the text is ab\0c\0 and the
	 * table is 2, 3, 5, so each line starts where the one before ends and the first starts at 0.
	 */
	private static void strings(int textEntry, int offsetEntry, Path file) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ByteArrayOutputStream offsets = new ByteArrayOutputStream();
		List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
		writeShort(offsets, lines.size());
		for (String line : lines) {
			// A literal backslash-n pair becomes a newline, and ISO-8859-1 keeps one byte per
			// character.
			text.write(line.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
			text.write(0);
			writeShort(offsets, text.size());
		}
		entries.put(textEntry, text.toByteArray());
		entries.put(offsetEntry, offsets.toByteArray());
	}

	/**
	 * Packs the open sprite: font and style bytes, the palette count, colours per palette, and
	 * each colour as a little-endian u32. Then come modules, frames, animations and the sheet PNG.
	 * At the end it resets all sprite state for the next sprite.
	 */
	private static void endSprite() throws IOException {
		if (spriteEntry < 0) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(font);
		out.write(fontStyle);
		// ByteArrayOutputStream.write keeps only the low byte, so byte counts written this way
		// wrap above 255.
		out.write(palettes.size());
		out.write(palettes.isEmpty() ? 0 : 2);
		for (int[] palette : palettes) {
			for (int colour : palette) {
				writeShort(out, colour);
				writeShort(out, colour >> 16);
			}
		}
		// the sheet: modules side by side in rows up to 256 pixels wide
		int[] places = new int[modules.size() * 2];
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		// Starts at 1 so a sprite with no modules still gets a 1 by 1 sheet, since BufferedImage
		// needs positive sizes.
		int width = 1;
		for (int m = 0; m < modules.size(); m++) {
			int[] module = modules.get(m);
			// Wraps when the module would pass 256 pixels: widths 200 then 100 put the second at x
			// 0 on the next row. A module wider than 256 still starts at x 0.
			if (x + module[0] > 256) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			places[m * 2] = x;
			places[m * 2 + 1] = y;
			x += module[0];
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, module[1]);
		}
		BufferedImage sheet = new BufferedImage(width, Math.max(1, y + rowHeight), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		writeShort(out, modules.size());
		for (int m = 0; m < modules.size(); m++) {
			int[] module = modules.get(m);
			rectangle(g, places[m * 2], places[m * 2 + 1], module[0], module[1], module[2], module[3]);
			writeShort(out, places[m * 2]);
			writeShort(out, places[m * 2 + 1]);
			writeShort(out, module[0]);
			writeShort(out, module[1]);
		}
		writeShort(out, frames.size());
		for (String[] frame : frames) {
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			ByteArrayOutputStream points = new ByteArrayOutputStream();
			int partCount = 0;
			for (int i = 1; i < frame.length; i++) {
				// pt takes the next word as an x,y point.
				if (frame[i].equals("pt")) {
					String[] xy = frame[++i].split(",");
					writeShort(points, Integer.parseInt(xy[0]));
					writeShort(points, Integer.parseInt(xy[1]));
					continue;
				}
				String[] part = frame[i].split("@");
				int[] module = modules.get(Integer.parseInt(part[0]));
				int[] offset;
				// Anchors shift the module's top-left corner. With a 16 by 8 module, c gives -8,-4
				// and bc gives -8,-8, and any other text is an explicit x,y offset. Negating
				// before dividing rounds toward zero, so width 5 gives -2.
				switch (part[1]) {
				case "tl":
					offset = new int[] { 0, 0 };
					break;
				case "tc":
					offset = new int[] { -module[0] / 2, 0 };
					break;
				case "c":
					offset = new int[] { -module[0] / 2, -module[1] / 2 };
					break;
				case "bc":
					offset = new int[] { -module[0] / 2, -module[1] };
					break;
				default:
					String[] xy = part[1].split(",");
					offset = new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
				}
				// Each part is a module index byte and two 16-bit offsets.
				parts.write(Integer.parseInt(part[0]));
				writeShort(parts, offset[0]);
				writeShort(parts, offset[1]);
				partCount++;
			}
			out.write(partCount);
			parts.writeTo(out);
			// Each point took four bytes, so this gives the point count.
			out.write(points.size() / 4);
			points.writeTo(out);
		}
		out.write(animations.size());
		for (String[] animation : animations) {
			out.write(animation.length - 1);
			for (int i = 1; i < animation.length; i++) {
				// Each step word splits at the colon into a byte and a 16-bit value.
				String[] step = animation[i].split(":");
				out.write(Integer.parseInt(step[0]));
				writeShort(out, Integer.parseInt(step[1]));
			}
		}
		// The sheet PNG ends the entry only when there are modules.
		if (!modules.isEmpty()) {
			out.write(encode(sheet));
		}
		entries.put(spriteEntry, out.toByteArray());
		spriteEntry = -1;
		font = 0;
		fontStyle = 0;
		palettes.clear();
		modules.clear();
		frames.clear();
		animations.clear();
	}

	private static void endArchive() throws IOException {
		if (archive == null) {
			return;
		}
		// Needs at least one entry, because lastKey throws on an empty map. The table has one
		// offset past the last index, so entry i spans offsets i to i+1, and missing indices get
		// zero length. Keys 0 and 2 with 10 and 4 bytes give offsets 0, 10, 10, 14, counted from
		// the end of the table.
		int count = entries.lastKey() + 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeShort(out, count);
		int offset = 0;
		for (int i = 0; i < count; i++) {
			writeShort(out, offset);
			// The two halves form a little-endian u32 offset.
			writeShort(out, offset >> 16);
			offset += entries.containsKey(i) ? entries.get(i).length : 0;
		}
		for (byte[] entry : entries.values()) {
			out.write(entry);
		}
		Files.write(output.resolve(archive), out.toByteArray());
		archive = null;
		entries.clear();
	}

	/**
	 * Writes the low 16 bits, low byte first; negatives come out in two's complement, so -8 writes
	 * f8 ff.
	 */
	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}
}
