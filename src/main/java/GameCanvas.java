/*
 * Runs the whole game screen. A background thread paints at a fixed pace, and each paint turns
 * buffered key events into per-frame key masks, then dispatches on gameState and subState to the
 * loading, menu, level select, play, result, help, credits and promo screens. Shared static fields
 * carry state between those handlers and CardGame, which reads and writes the same level, round,
 * chip and point values. Assets come from resource archives that start with a little-endian offset
 * table, text comes from one zero-separated byte table, and progress lives in a single
 * record-store record. Music requests are queued in pendingMidi and started on the frame thread,
 * and every frame is drawn into an off-screen 240×320 image that is copied to the screen at the
 * end of paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Sprite fontLarge;
	public static Sprite fontSmall;
	public static Sprite fontMini;
	/**
	 * while true the run loop spins without painting; begin and showNotify clear it, and
	 * hideNotify sets it again
	 */
	public static volatile boolean paused = true;
	public static boolean quitting;
	public static RecordStore recordStore = null;
	public static boolean firstRun = true;
	public static Player midiPlayer;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxX;
	public static int boxY;
	public static int listTop;
	public static int optionTop;
	public static int defaultTableY;
	public static int tableY;
	public static int hudWidth;
	public static int hudHeight;
	public static boolean resumeAvailable = false;
	public static int cardGap = 0;
	public static String appVersionKey = "MIDlet-Version";
	public static Display display;
	public static boolean endingSeen = false;
	public static boolean firstPlayThrough = true;
	public static String headingMarker = "";
	public static Image newImage = null;
	public static Image splashImage = null;
	public static boolean extraMode = false;
	public static boolean pendingUpdate = false;
	public static boolean loadedFlag = false;
	public static String archivePath;
	public static int entryCount;
	/**
	 * offsets of the open archive, one per header slot; entry i spans entryOffsets[i] to
	 * entryOffsets[i + 1], so there are entryCount - 1 entries
	 */
	public static int[] entryOffsets;
	/**
	 * in-memory entries filled by openArchive; a zero-length entry stays null
	 */
	public static byte[][] entryData;
	public static InputStream archiveStream = null;
	/**
	 * all strings back to back, each ended by a zero byte, decoded as ISO-8859-1 by getString
	 */
	public static byte[] stringBytes;
	/**
	 * for each string, the position just past its zero terminator, read as unsigned 16 bits; it is
	 * also where the next string starts
	 */
	public static short[] stringOffsets;
	/**
	 * frame budget multiplier; the run loop waits frameSpeed * 1000 / 12 ms per frame, about 83 ms
	 * (12 fps) at the default of 1
	 */
	public static int frameSpeed = 1;
	public static int pendingSlides = 0;
	/**
	 * key bits that were down at the previous paint; newKeys is derived from it so a held key
	 * fires only once
	 */
	public static int heldKeys = 0;
	/**
	 * bits that went down since the previous paint; every screen handler reads only this mask for
	 * taps
	 */
	public static int newKeys = 0;
	/**
	 * bits set by keyPressed and keyRepeated; each event replaces the whole mask, so only the last
	 * key pressed between frames survives
	 */
	public static int pressedKeys = 0;
	/**
	 * releases that arrived before any paint saw the key; paint clears these bits after computing
	 * newKeys so a quick tap still counts for one frame
	 */
	public static int releasedKeys = 0;
	/**
	 * while above zero key presses and repeats are dropped; the run loop lowers it by one per
	 * frame
	 */
	public static int inputDelay = 0;
	/**
	 * re-entrance guard for paint; it is reset in the catch block so an exception in a handler
	 * cannot freeze drawing
	 */
	public static boolean painting = false;
	private Image backBuffer = null;
	private Graphics backGraphics = null;
	/**
	 * every frame is composed here and copied to the real screen in one drawImage at the end of
	 * paint
	 */
	private Image screenBuffer = Image.createImage(240, 320);
	private Graphics currentGraphics = null;
	public String subtitleText;
	public static int selectedTrack = -1;
	public static int optionAnchor;
	public static int optionX;
	public static boolean menuNeedsRedraw = false;
	public static int menuItemCount;
	public static int menuBoxHeight;
	public static int menuTextHeight;
	public static String dialogText;
	public static boolean dialogActive;
	public static int dialogBoxHeight;
	public static int dialogTop;
	public static int dialogWidth;
	public static int dialogX;
	public static int dialogTextY;
	public static int lineHeight;
	public static int dialogIcon;
	public static int dialogSpan;
	public static int savedMenuIndex = 0;
	public static int savedSubIndex = 0;
	/**
	 * the title screen text panel rises by wobbleAmplitude pixels, with wobbleSpeed growing by
	 * wobbleDirection every third frame
	 */
	public static int wobbleSpeed = 0;
	public static int wobbleAmplitude = 0;
	public static int wobbleFrame = 0;
	public static int wobbleDirection = 0;
	public static boolean wobbling = false;
	public static int wobbleState = 0;
	/**
	 * 1 tells the main menu setup not to restart menu music; any other value lets it start track 0
	 */
	public static int pendingSound = -1;
	public static int menuShiftX;
	public static int menuShiftCount;
	public static int menuShiftDirection;
	public static int hintIndex = 0;
	/**
	 * slots 0 to 2 hold the record captions and slots 3 to 5 the matching formatted best scores,
	 * paired by index plus 3
	 */
	public static String[] recordLines = new String[6];
	public static boolean resultMusicPending = false;
	public static int scrollOffset = 0;
	/**
	 * level shown left, centre and right in the level carousel, wrapping around the five levels
	 */
	public static int[] carouselIndices = new int[3];
	public static int carouselDirection;
	/**
	 * animation step of the carousel; 3 means settled, and setCarouselState starts a move at 2
	 */
	public static int carouselPhase;
	public static int[] carouselX = new int[4];
	/**
	 * numerator and denominator pairs scaling the half span for the four moving-item slots, giving
	 * 2/3 and 1/3 to each side of centre
	 */
	public static int[] carouselWeights = new int[] { 2, 3, 1, 3, 1, 3, 2, 3 };
	public static int queuedSound;
	/**
	 * wrapped text, line count and line height for help pages, indexed by page number; only pages
	 * 2, 4 and 5 are filled
	 */
	public String[] pageTexts = new String[6];
	public int[] pageLineCounts = new int[6];
	public int[] pageLineHeights = new int[6];
	public static int scrollTopY;
	public static int scrollBottomY;
	public static byte[][] soundData;
	/**
	 * dirty bits for partial redraws: 8 repaints the backdrop and whole screen, 4 the current and
	 * previous cursor rows, 1 the blinking cursor, 0x20 the info lines; 127 sets every bit
	 */
	public static int redrawFlags;
	public static int itemHeight;
	public static int itemGap = 3;
	public static boolean stageReloadPending = false;
	public static boolean bubbleVisible = false;
	public static int minRounds;
	public static int previousRounds;
	public static int previousLevel;
	public static boolean stopMusicPending = false;
	public static boolean selectMusicPending = false;
	public static int bubbleHeight = 0;
	public int creditIndex;
	public Sprite currentFont;
	public static int wrappedLines = 0;
	public static int wrappedWidth = 0;
	/**
	 * top-level screen: 1 loading, 2 main menu, 3 playing, 5 result, 6 credits, 7 help, 10 level
	 * select, 11 promo; subState is the step within it
	 */
	public static byte gameState;
	public static byte subState;
	public static byte nextSubState;
	public static byte nextState;
	public static boolean hasActiveStage;
	public static byte stepIndex = -1;
	/**
	 * highlighted row of the current menu or dialog; menuPrevCursor keeps the row to un-highlight
	 * on the next flag 4 redraw
	 */
	private static int menuCursor;
	private static int menuPrevCursor;
	public static int selectedOption;
	private long frameTimeStamp;
	private long prevFrameTimeStamp;
	public static int frameDelta;
	public static long stateTimer;
	public static boolean soundEnabled;
	public static Graphics drawGraphics;
	public static int frameCounter = 0;
	private int creditOffset = 0;
	/**
	 * track index waiting to be started by pollMusic on the frame thread, or -1 when nothing is
	 * queued
	 */
	public static int pendingMidi = -1;
	public static boolean showTitleScreen = false;
	public static int cursorX;
	public static int cursorY;
	/**
	 * horizontal bounce of the pointer in 1/256 pixel units, so drawCursor shifts the icon by
	 * cursorBounce >> 8
	 */
	public static int cursorBounce;
	public static int cursorBounceStep;
	/**
	 * first help page for each game mode when help is opened from the pause menu; the cursor row
	 * then adds 0 or 1
	 */
	private static final int[] helpPageBase = new int[] { 2, 4, 5 };
	private int helpPage;
	public static int pageScroll;
	public static boolean helpAtEnd;
	public static boolean saveOnQuit = false;
	public static Image logoImage;
	public static Sprite panelSprite;
	public static Sprite iconSprite;
	public static Image stageImage;
	public static Image themeImage;
	/**
	 * which backdrop themeImage holds: 0 background, 1 menu, 2 plus the theme number for a level,
	 * and 10 for none, which forces the next load
	 */
	public static byte themeId = 10;
	public static Sprite[] sprites;
	public static Sprite carouselSprite;
	public static Sprite layoutSprite;
	public static Sprite[] stageSprites;
	public static int resultStep;
	/**
	 * shared 30720-byte scratch buffer for loadImage and stage images; it is allocated in loading
	 * step 5, so neither works before then
	 */
	public static byte[] imageBuffer;
	public static Widget[] widgets;
	/**
	 * stage and slot coordinates come from sprite points measured from the bottom centre of the
	 * screen, hence the 120 and 320 added in loadStage
	 */
	public static int stageX;
	public static int stageY;
	public static int slotAX;
	public static int slotAY;
	public static int slotBX;
	public static int slotBY;
	public static int hotspotCount;
	public static int[] hotspotX;
	public static int[] hotspotY;
	public static String[] menuLabels;
	public static String[] infoLines;
	public static String[] optionLabels = new String[6];
	public static int optionRows;
	public static int unlockedLevels;
	public static int unlockedModes;
	/**
	 * best chips for each level and mode, stored at level * 3 + mode, 15 slots for five levels and
	 * three modes
	 */
	public static int[] bestScores = new int[15];
	/**
	 * rounds recorded per level, reset to CardGame.roundLimits by resetRounds and resetProgress
	 */
	public static byte[] bestRounds = new byte[5];
	public static byte mode;
	public static boolean fromSelect;
	public static byte gamePhase;
	public static byte returnPhase;
	public static byte screenKind;
	public static boolean levelUnlocked;
	public static boolean modeUnlocked;
	public static int panelCellWidth;
	public static int panelCellHeight;
	public static int panelMargin;

	static {
		// key code tables, not read anywhere
		int[] starKeys = { 42, 42, 42, 42 };
		int[] poundKeys = { 35, 35, 35, 35 };
		int[] oneKeys = { 49, 49, 49, 49 };
		int[] nineKeys = { 57, 57, 57, 57 };
		int[] sevenKeys = { 55, 55, 55, 55 };
		int[] sixKeys = { 54, 54, 54, 54 };
		int[] eightKeys = { 56, 56, 56, 56 };
		int[] noKeys = { 0, 0, 0, 0 };
	}

	/**
	 * the frame thread is started before the rest of setup, but it spins idle until begin clears
	 * paused
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		new Thread(this).start();
		// the six calls add a growing offset: element i of CardGame.reverseMarks gains min(i, 5) +
		// 1, so element 0 gains 1, element 3 gains 4 and element 7 gains 6
		shiftMarks(0, 1);
		shiftMarks(1, 1);
		shiftMarks(2, 1);
		shiftMarks(3, 1);
		shiftMarks(4, 1);
		shiftMarks(5, 1);
		try {
			// failure to load these images only prints the exception; newImage and splashImage
			// then stay null
			newImage = Image.createImage("/new.png");
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			System.out.println(" " + e);
		}
	}

	private static void shiftMarks(int start, int delta) {
		for (int i = start; i < CardGame.reverseMarks.length; i++) {
			CardGame.reverseMarks[i] += delta;
		}
	}

	/**
	 * reads one entry of an archive into buffer without loading the rest; loadArchive consumes the
	 * 2 + 4 * count header bytes, so the skip below is counted from the start of the entry data
	 */
	private static int readEntryInto(String path, int index, byte[] buffer) {
		try {
			loadArchive(path, false);
			int skip = 0;
			// the sum of earlier entry lengths equals entryOffsets[index] - entryOffsets[0]; with
			// offsets {0, 100, 250} and index 1, it skips 100 bytes and reads 150
			for (int i = 0; i < index; i++) {
				skip += entryOffsets[i + 1] - entryOffsets[i];
			}
			if (skip > 0) {
				archiveStream.skip(skip);
			}
			int length = entryOffsets[index + 1] - entryOffsets[index];
			// buffer must hold length bytes; the caller passes imageBuffer
			new DataInputStream(archiveStream).readFully(buffer, 0, length);
			archiveStream.close();
			archiveStream = null;
			System.gc();
			// closeArchive clears the header afterwards, so readEntry finds no open archive after
			// this returns
			closeArchive();
			return length;
		} catch (Exception e) {
			return -1;
		}
	}

	private static boolean openArchive(String path) {
		return loadArchive(path, true);
	}

	/**
	 * header layout: a 2-byte little-endian slot count, then that many 4-byte little-endian
	 * offsets; header bytes 03 00 mean three offsets and two entries, since the last offset marks
	 * the end
	 */
	private static boolean loadArchive(String name, boolean readAll) {
		// any previously open archive is dropped first, so only one archive is open at a time
		closeArchive();
		try {
			System.gc();
			// resources are looked up through the String class, using absolute paths starting with
			// a slash
			archiveStream = "a".getClass().getResourceAsStream(name);
			System.gc();
			entryCount = archiveStream.read() & 0xff;
			entryCount += (archiveStream.read() & 0xff) << 8;
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				entryOffsets[i] = archiveStream.read() & 0xff;
				entryOffsets[i] += (archiveStream.read() & 0xff) << 8;
				entryOffsets[i] += (archiveStream.read() & 0xff) << 16;
				entryOffsets[i] += (archiveStream.read() & 0xff) << 24;
			}
			if (readAll) {
				entryData = new byte[entryCount][];
				// loops to entryCount - 1 because the final offset only closes the last entry
				for (int i = 0; i < entryCount - 1; i++) {
					int length;
					if ((length = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
						entryData[i] = new byte[length];
						new DataInputStream(archiveStream).readFully(entryData[i]);
					}
				}
				// with everything in memory the stream is not needed; fetchEntry then serves
				// entries from entryData
				archiveStream.close();
				archiveStream = null;
				System.gc();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * only the header and cached entries are cleared here; archiveStream is closed by the readers
	 * themselves
	 */
	private static void closeArchive() {
		archivePath = null;
		entryOffsets = null;
		entryData = null;
		entryCount = 0;
		System.gc();
	}

	private static byte[] readEntry(int index) {
		return fetchEntry(index, false);
	}

	/**
	 * valid indices are 0 to entryCount - 2; anything else, or a closed archive where entryCount
	 * is 0, gives null
	 */
	private static byte[] fetchEntry(int index, boolean copy) {
		if (index >= 0 && index < entryCount - 1) {
			int length;
			// zero-length entries give null, matching the null slots openArchive leaves for them
			if ((length = entryOffsets[index + 1] - entryOffsets[index]) == 0) {
				return null;
			}
			if (entryData != null) {
				if (copy) {
					byte[] result = new byte[length];
					System.arraycopy(entryData, index, result, 0, length);
					return result;
				}
				// the cached array itself is returned, so callers share it with entryData until
				// closeArchive drops the cache
				return entryData[index];
			}
			byte[] result = null;
			try {
				InputStream stream;
				(stream = "a".getClass().getResourceAsStream(archivePath)).skip(2 + 4 * entryCount + entryOffsets[index]);
				result = new byte[length];
				new DataInputStream(stream).readFully(result);
				stream.close();
			} catch (Exception e) {
			}
			System.gc();
			return result;
		}
		return null;
	}

	/**
	 * installs the string table once; later calls return false and keep the first table, and a
	 * null byte array is rejected
	 */
	private static boolean setStringTable(byte[] bytes, byte[] offsets) {
		if (bytes == null) {
			throw new IllegalArgumentException();
		}
		if (stringBytes != null) {
			return false;
		}
		stringBytes = bytes;
		if (offsets != null) {
			int count;
			// the offsets entry starts with a 2-byte little-endian count, followed by one 2-byte
			// little-endian end position per string
			stringOffsets = new short[count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8];
			for (int i = 0; i < count; i++) {
				stringOffsets[i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
			}
		} else {
			// with no offsets entry the positions are found by scanning for zero terminators
			// instead
			buildStringIndex();
		}
		return true;
	}

	/**
	 * first pass counts terminators to size the array, second pass stores each position plus one;
	 * for bytes a b 0 c 0 this gives {3, 5}
	 */
	private static void buildStringIndex() {
		int count = 0;
		for (int i = 0; i < stringBytes.length; i++) {
			if (stringBytes[i] == 0) {
				count++;
			}
		}
		stringOffsets = new short[count];
		int next = 0;
		for (int i = 0; i < stringBytes.length; i++) {
			if (stringBytes[i] == 0) {
				stringOffsets[next++] = (short) (i + 1);
			}
		}
	}

	/**
	 * a string runs from the previous entry's position to one byte before its own; with offsets
	 * {3, 5}, index 0 starts at 0 with length 2 and index 1 starts at 3 with length 1
	 */
	public static String getString(int index) {
		if (stringBytes != null && index >= 0 && index < stringOffsets.length) {
			int start = index == 0 ? 0 : stringOffsets[index - 1] & 0xffff;
			int length;
			// the minus one drops the zero terminator, so an entry that is only a terminator gives
			// an empty string
			if ((length = (stringOffsets[index] & 0xffff) - start - 1) == 0) {
				return "";
			}
			String text;
			try {
				text = new String(stringBytes, start, length, "ISO-8859-1");
			} catch (Exception e) {
				text = "unknown";
			}
			return text;
		}
		// out-of-range indices or a missing table give an empty string, never null, so callers can
		// use the result directly
		return "";
	}

	/**
	 * reads a whole resource into imageBuffer and decodes it; reading stops when the buffer is
	 * full, so an image must fit in 30720 bytes
	 */
	private static Image loadImage(String path) {
		try {
			archiveStream = "a".getClass().getResourceAsStream(path);
			// a missing resource gives null here instead of an exception, which useLevelTheme
			// relies on to try the next theme
			if (archiveStream == null) {
				return null;
			}
			int length = 0;
			int read;
			while ((read = archiveStream.read(imageBuffer, length, imageBuffer.length - length)) > 0) {
				length += read;
			}
			archiveStream.close();
			archiveStream = null;
			System.gc();
			return Image.createImage(imageBuffer, 0, length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * skips the load when the background theme is already held; the old image is dropped before
	 * loading to lower peak memory
	 */
	private static void useBackgroundTheme() {
		if (themeId == 0) {
			return;
		}
		themeImage = null;
		System.gc();
		try {
			themeImage = loadImage("/b");
			themeId = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * same pattern as useBackgroundTheme, for the image used behind the level select screen
	 */
	private static void useMenuTheme() {
		if (themeId == 1) {
			return;
		}
		themeImage = null;
		System.gc();
		try {
			themeImage = loadImage("/m");
			themeId = 1;
		} catch (Exception e) {
		}
	}

	/**
	 * the theme number comes from CardGame.reverseMarks for the current level, and themeId is 2
	 * plus that number when it is already loaded
	 */
	private static void useLevelTheme() {
		byte mark = CardGame.reverseMarks[CardGame.level];
		if (themeId == 2 + mark) {
			return;
		}
		themeImage = null;
		System.gc();
		int index = mark;
		// falls back to lower numbered themes until one loads
		while (themeImage == null) {
			try {
				themeImage = loadImage("/" + index);
				if (themeImage == null) {
					index--;
				}
			} catch (Exception e) {
				index--;
			}
			// themeId records the number actually tried last, which may be lower than the level's
			// own number
			themeId = (byte) (2 + index);
		}
	}

	/**
	 * loads stage image number stage from the archive picked by the level's mark, records it as
	 * CardGame.maxRoundsLeft, then places the stage, both slots and the hotspots from that level's
	 * stage sprite
	 */
	private static void loadStage(int stage) {
		byte mark = CardGame.reverseMarks[CardGame.level];
		// only the stage image is freed; the theme stays so useLevelTheme can skip reloading it
		releaseStageImage(false);
		CardGame.maxRoundsLeft = stage;
		int length = readEntryInto("/g" + (mark + 1), stage, imageBuffer);
		try {
			// if readEntryInto failed, length is -1, createImage throws, and the old stage image
			// is not restored, so stageImage stays null
			stageImage = Image.createImage(imageBuffer, 0, length);
		} catch (Exception e) {
		}
		useLevelTheme();
		try {
			// point 1 gives the stage image's top-left, points 2 and 3 the bubble anchor and its
			// tail point, and points 4 onward the hotspots
			stageX = 120 + stageSprites[CardGame.level].pointX(stage, 1);
			stageY = 320 + stageSprites[CardGame.level].pointY(stage, 1) - 1;
			slotAX = 120 + stageSprites[CardGame.level].pointX(stage, 2);
			slotAY = 320 + stageSprites[CardGame.level].pointY(stage, 2);
			slotBX = 120 + stageSprites[CardGame.level].pointX(stage, 3);
			slotBY = 320 + stageSprites[CardGame.level].pointY(stage, 3) - 1;
			hotspotX = null;
			hotspotY = null;
			hotspotCount = 0;
			// with 6 points in this stage's frame there are 2 hotspots, taken from points 4 and 5
			hotspotCount = stageSprites[CardGame.level].pointCount(stage) - 4;
			if (hotspotCount > 0) {
				hotspotX = new int[hotspotCount];
				hotspotY = new int[hotspotCount];
				for (int i = 0; i < hotspotCount; i++) {
					hotspotX[i] = 120 + stageSprites[CardGame.level].pointX(stage, 4 + i);
					hotspotY[i] = 320 + stageSprites[CardGame.level].pointY(stage, 4 + i) - 1;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * returns early when no stage image is loaded, so the theme is kept in that case even when
	 * releaseTheme is true
	 */
	private static void releaseStageImage(boolean releaseTheme) {
		if (stageImage == null) {
			return;
		}
		stageImage = null;
		if (releaseTheme) {
			themeImage = null;
			// 10 matches no theme, so the next use call always reloads
			themeId = 10;
		}
		System.gc();
	}

	/**
	 * runs until quitting: each pass starts queued music, paints synchronously, lowers inputDelay
	 * and waits out the rest of the frame budget
	 */
	public final void run() {
		quitting = false;
		while (!quitting) {
			if (paused) {
				continue;
			}
			pollMusic();
			long frameStart = System.currentTimeMillis();
			// serviceRepaints blocks until paint has run, so all state updates happen once per
			// pass of this loop
			repaint();
			serviceRepaints();
			if (inputDelay > 0) {
				inputDelay--;
			}
			// while the pause menu opens (play substates 5 and 6) frames run without waiting
			if (gameState == 3 && subState >= 5 && subState < 7) {
				continue;
			}
			// busy-waits with yields; at frameSpeed 1 the frame lasts at least 1000 / 12 = 83 ms
			while (System.currentTimeMillis() - frameStart < frameSpeed * 1000 / 12) {
				Thread.yield();
			}
		}
		// after the loop ends music is stopped before the app is destroyed, so no player outlives
		// the canvas
		stopMusic();
		GloftSPMG.midlet.destroyApp(true);
	}

	/**
	 * runs once per app start, guarded by the MIDlet's started flag; it shows this canvas, starts
	 * the loading screen and then loads or creates the saved progress
	 */
	public final void begin() {
		if (GloftSPMG.midletStarted) {
			return;
		}
		if (paused) {
			GloftSPMG.midletStarted = true;
			display = Display.getDisplay(GloftSPMG.midlet);
			display.setCurrent(this);
			paused = false;
			gameState = 1;
		}
		frameTimeStamp = System.currentTimeMillis();
		repaint();
		// checkSaveData writes a default record on first run, so loadProgress below always has one
		// to read
		checkSaveData();
		loadProgress();
	}

	/**
	 * stops music, and during live play (state 3, substate 3) moves to the pause menu unless
	 * gamePhase is one of 19, 9, 6, 18 or 12
	 */
	public final void hideNotify() {
		stopMusic();
		if (hasActiveStage) {
			if (gameState == 3 && subState == 3 && 19 != gamePhase) {
				if (gamePhase != 9 && gamePhase != 6 && gamePhase != 18 && gamePhase != 12) {
					subState = 5;
				}
				// widget 2 is still restarted even for the phases where the substate is left
				// unchanged
				widgets[2].show(0, 0, true);
			}
			// in mode 2 at phase 19 all 11 seats are flagged so the table is fully repainted on
			// return
			if (mode == 2 && 19 == gamePhase) {
				for (int i = 0; i < 11; i++) {
					CardGame.seatRedraw[i] = true;
				}
			}
		}
		// the promo screen moves to its substate 4 when hidden
		if (gameState == 11) {
			subState = 4;
		}
		paused = true;
	}

	public final void showNotify() {
		// the screen may have been covered, so every dirty bit is set to force a full repaint
		redrawFlags = 127;
		// for these yes/no dialogs the cursor returns to row 1, the second choice
		if (gameState == 2 && (subState == 10 || subState == 11) || gameState == 3 && subState == 14) {
			menuCursor = 1;
		}
		if (gameState == 1 && subState == 6) {
			menuCursor = 1;
		}
		if (gameState == 5 && subState == 4) {
			menuCursor = 1;
		}
		// back on the main menu the menu track 0 is queued again after a one-second pause
		if (gameState == 2 && (subState == 2 || subState == 3)) {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
			System.out.println(" playSound ********* 787877878787887 ");
			playMusic(0);
		}
		// stays paused if the app is already quitting, so the run loop can finish
		if (!quitting) {
			paused = false;
		}
	}

	/**
	 * the system calls this on its event thread; the mask is only stored here and paint turns it
	 * into newKeys
	 */
	public final void keyPressed(int keyCode) {
		System.out.println(" *******************************  ");
		if (inputDelay > 0) {
			return;
		}
		pressedKeys = keyToMask(keyCode);
		System.out.println(" keyPressed ********* " + pressedKeys);
	}

	public final void keyRepeated(int keyCode) {
		if (inputDelay > 0) {
			return;
		}
		pressedKeys = keyToMask(keyCode);
	}

	/**
	 * if a paint has already seen the key, pressedKeys drops it at once; otherwise the release is
	 * queued so paint still sees one frame of the press
	 */
	public final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((heldKeys & mask) != 0) {
			pressedKeys &= ~mask;
			return;
		}
		releasedKeys |= mask;
	}

	/**
	 * standard number keys 0 to 9 (codes 48 to 57) map to bits 0 to 9, star (42) and pound (35) to
	 * bits 18 and 19, and the negative codes to bits 10 to 17
	 */
	private static int keyToMask(int keyCode) {
		System.out.println(" ");
		switch (keyCode) {
		case -100:
			return 131072;
		case -7:
			return 32768;
		case -6:
			return 65536;
		case -5:
			// 16416 is 0x4000 plus 0x20, so this code also sets the number-5 bit and acts as 5
			// wherever 0x20 is tested
			return 16416;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		// unknown codes give 0, so they never appear in newKeys
		default:
			return 0;
		}
	}

	/**
	 * when enabled, a new press of the 0x10000 key opens play substate 8, which goes back to
	 * substate 3 on the 0x8000 key
	 */
	public static void checkPause(boolean enabled) {
		if (enabled && (newKeys & 0x10000) != 0) {
			subState = 8;
			nextSubState = 3;
		}
	}

	/**
	 * moves menuCursor through menuLabels with wrap-around and reports true when a choice is
	 * confirmed; flag 4 makes only the old and new rows redraw
	 */
	private static boolean handleMenuInput(boolean allowBack) {
		boolean handled = false;
		// 0x900 is number 8 or the 2048 key; with 3 labels the cursor goes 2 to (2 + 1) % 3 = 0
		if ((newKeys & 0x900) != 0) {
			redrawFlags |= 4;
			menuPrevCursor = menuCursor;
			menuCursor = (menuCursor + 1) % menuLabels.length;
		} else if ((newKeys & 0x404) != 0) {
			redrawFlags |= 4;
			menuPrevCursor = menuCursor;
			// adding the length before the modulo keeps it non-negative: with 3 labels, 0 goes to
			// (0 + 3 - 1) % 3 = 2
			menuCursor = (menuCursor + menuLabels.length - 1) % menuLabels.length;
		} else if ((newKeys & 0x10020) != 0) {
			handled = true;
			// in the pause menu (state 3, substate 7) row 1 toggles sound, so with sound off the
			// track is queued directly, bypassing playMusic's sound check
			if (menuCursor == 1 && !soundEnabled && gameState == 3 && subState == 7) {
				pendingMidi = 3;
			} else {
				// with sound on the toggle is reported without queueing a sound, since sound is
				// about to be switched off
				if (menuCursor == 1 && soundEnabled && gameState == 3 && subState == 7) {
					return true;
				}
				playMusic(3);
			}
		} else if ((newKeys & 0x8000) != 0 && allowBack) {
			menuCursor = 0;
			handled = true;
		}
		return handled;
	}

	/**
	 * composes one frame into screenBuffer: picks the target graphics, updates frame timing and
	 * key masks, runs the handler for the current gameState, then copies the buffer to the screen
	 */
	public final void paint(Graphics graphics) {
		this.currentGraphics = graphics;
		Graphics bufferGraphics = screenBuffer.getGraphics();
		try {
			if (painting || quitting) {
				return;
			}
			painting = true;
			// state and sub are read before the handler runs, because handlers change gameState
			// and subState during the frame
			byte state = gameState;
			byte sub = subState;
			// the first two level-select substates draw through backGraphics, which is created
			// from screenBuffer the first time state 10 is reached
			if (state == 10 && sub < 2) {
				drawGraphics = backGraphics;
			} else {
				drawGraphics = bufferGraphics;
			}
			prevFrameTimeStamp = frameTimeStamp;
			frameTimeStamp = System.currentTimeMillis();
			frameDelta = (int) (frameTimeStamp - prevFrameTimeStamp);
			// a key counts as new only when it was not held at the previous paint; holding a key
			// sets it in heldKeys and newKeys stays clear
			newKeys = ~heldKeys & pressedKeys;
			heldKeys = pressedKeys;
			// releases queued since the last paint clear their bits now, after newKeys has already
			// seen the tap
			pressedKeys &= ~releasedKeys;
			releasedKeys = 0;
			switch (gameState) {
			case 1:
				updateLoading();
				break;
			case 2:
				updateMenu();
				break;
			case 3:
				updatePlaying();
				break;
			case 5:
				updateResult();
				break;
			case 6:
				fontSmall.textColor = 0;
				updateCredits();
				break;
			case 7:
				fontSmall.textColor = 0;
				updateHelp();
				break;
			case 10:
				updateSelect();
				break;
			case 11: {
				System.out.println(" herererererrerrerererrerer ");
				// the first visit to the promo screen clears firstRun and saves it, which stops
				// the "new" marker on the main menu
				if (firstRun) {
					firstRun = false;
					saveProgress(false);
				}
				// later tests override earlier ones, so with several new keys the last match
				// decides the value passed to Promo.setIndex
				int promoKey = 0;
				if ((newKeys & 0x1010) != 0) {
					promoKey = 23;
				}
				if ((newKeys & 0x2040) != 0) {
					promoKey = 24;
				}
				if ((newKeys & 0x404) != 0) {
					promoKey = 21;
				}
				if ((newKeys & 0x900) != 0) {
					promoKey = 32;
				}
				if ((newKeys & 0x14020) != 0) {
					promoKey = 25;
				}
				// back also leaves for the main menu, with pendingSound 1 so the menu does not
				// restart its music
				if ((newKeys & 0x8000) != 0) {
					promoKey = 26;
					gameState = 2;
					subState = 0;
					pendingSound = 1;
				}
				Promo.setIndex(promoKey);
				Promo.draw(drawGraphics);
				break;
			}
			default:
				break;
			}
			if (backGraphics == null && gameState == 10) {
				backBuffer = screenBuffer;
				backGraphics = backBuffer.getGraphics();
			} else if (state == 10 && sub == 1) {
				bufferGraphics.drawImage(backBuffer, 0, 0, 20);
			}
			frameCounter++;
			// anchor 0 is treated as TOP | LEFT, so the buffer covers the screen exactly
			this.currentGraphics.drawImage(screenBuffer, 0, 0, 0);
			painting = false;
		} catch (Exception e) {
			// any exception drops the frame without copying it, and the next pass paints again
			painting = false;
		}
	}

	/**
	 * repaints the backdrop, the stage image at its top-left and one star icon per hotspot; the
	 * clip is always left at the full screen
	 */
	public static void drawStage(Graphics g, boolean resetClip) {
		if (resetClip) {
			g.setClip(0, 0, 240, 320);
		}
		drawBackdrop();
		g.drawImage(stageImage, stageX, stageY, 20);
		if (hotspotCount > 0) {
			for (int i = 0; i < hotspotCount; i++) {
				iconSprite.drawFrame(g, 12, hotspotX[i], hotspotY[i], 0, 0, 0);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * rightFrame is the icon frame for the right soft key; -1 leaves that corner empty
	 */
	private static void drawStageScreen(int rightFrame) {
		drawStage(drawGraphics, true);
		drawSoftkeys(rightFrame, -1);
	}

	/**
	 * fills 5-pixel bands snapped down to multiples of 5, blending from (99, 145, 255) at y 0 to
	 * (79, 94, 209) at y 320
	 */
	private static void drawGradient(boolean keepClip, int top, int bottom) {
		if (!keepClip) {
			drawGraphics.setClip(0, 0, 240, 320);
		}
		int start = top / 5 * 5;
		int end = bottom / 5 * 5;
		for (int y = start; y <= end; y += 5) {
			// shift binds looser than plus, so each channel sum is shifted whole; at y 160 the red
			// channel is 79 * 160 / 320 + 99 * 160 / 320 = 39 + 49 = 88
			int color = 0xff000000 | 79 * y / 320 + 99 * (320 - y) / 320 << 16
					| 94 * y / 320 + 145 * (320 - y) / 320 << 8 | 209 * y / 320 + 255 * (320 - y) / 320;
			drawGraphics.setColor(color);
			drawGraphics.fillRect(0, y, 240, 5);
		}
	}

	/**
	 * startup sequence: logo for 3 s, core fonts and strings, a sound yes/no question, a 3 s text
	 * screen, then the remaining assets one step per frame with a progress bar
	 */
	private void updateLoading() {
		switch (subState) {
		case 0:
			drawGraphics.setClip(0, 0, 240, 320);
			drawGraphics.setColor(0);
			drawGraphics.fillRect(0, 0, 240, 320);
			try {
				logoImage = Image.createImage("/gl");
			} catch (Exception e) {
			}
			frameCounter = 0;
			stepIndex = 0;
			stateTimer = 0L;
			subState = 1;
			return;
		case 1:
			// 16777215 is white; the logo is centred with anchor 3, HCENTER | VCENTER
			drawGraphics.setColor(16777215);
			drawGraphics.fillRect(0, 0, 240, 320);
			if (logoImage != null) {
				drawGraphics.drawImage(logoImage, 120, 160, 3);
			}
			// the timer adds real elapsed milliseconds, so the logo stays about 3 s whatever the
			// frame rate
			stateTimer += frameDelta;
			if (stateTimer >= 3000L) {
				logoImage = null;
				System.gc();
				subState = 2;
				return;
			}
			break;
		case 2: {
			// this archive stays open in memory until loading step 4 closes it, since steps 0 to 4
			// still read its entries
			openArchive("/s0");
			Sprite.glyphData = readEntry(0);
			fontSmall = new Sprite();
			fontSmall.load(readEntry(1), 0);
			fontSmall.gap = 3;
			for (int i = 0; i < fontSmall.paletteCount; i++) {
				fontSmall.buildModules(i, 0, -1, -1);
			}
			fontSmall.finish();
			fontSmall.compile();
			fontLarge = new Sprite();
			fontLarge.load(readEntry(2), 0);
			fontLarge.gap = 3;
			// the large font leaves its last palette unbuilt, unlike the small font above
			for (int i = 0; i < fontLarge.paletteCount - 1; i++) {
				fontLarge.buildModules(i, 0, -1, -1);
			}
			fontLarge.finish();
			// entries 4 and 5 are the string bytes and their offsets; no getString call returns
			// text before this line
			setStringTable(readEntry(4), readEntry(5));
			// string 1 is the marker that help and credits lists use to switch the next line to
			// the large font
			headingMarker = getString(1);
			iconSprite = new Sprite();
			iconSprite.load(readEntry(7), 0);
			iconSprite.buildModules(0, 0, -1, -1);
			iconSprite.compile();
			subState = 5;
			return;
		}
		case 5:
			logoImage = null;
			redrawFlags = 0;
			redrawFlags |= 0x7f;
			// row 1 is highlighted first in the sound question, so the default is the second
			// choice
			menuCursor = 1;
			subState = 6;
			return;
		case 6:
			if ((redrawFlags & 8) != 0) {
				drawGraphics.setColor(0);
				drawGraphics.setClip(0, 0, 240, 320);
				drawGraphics.fillRect(0, 0, 240, 320);
			}
			showDialog(116, 117, 2, true, 1);
			drawDialog(false, false);
			if (handleMenuInput(false)) {
				// choosing row 0 turns sound on; any other row leaves it off, and playMusic then
				// ignores every request
				soundEnabled = menuCursor == 0;
				subtitleText = fontLarge.wrapText(getString(320), 20, 20, 220, 260, 10, 0);
				subState = 7;
				stateTimer = 0L;
				endMenu();
				return;
			}
			break;
		case 7:
			stateTimer += frameDelta;
			drawGraphics.setColor(0);
			drawGraphics.setClip(0, 0, 240, 320);
			drawGraphics.fillRect(0, 0, 240, 320);
			fontLarge.drawTextBlock(drawGraphics, subtitleText, 120, 160, 0, 100, 10, 3);
			if (stateTimer >= 3000L) {
				subState = 8;
				stepIndex = 0;
				return;
			}
			break;
		case 8:
			try {
				System.gc();
				// each frame runs one step, then draws the bar; a Throwable leaves stepIndex
				// unchanged, so the same step is retried on the next frame
				switch (stepIndex) {
				case 0: {
					sprites = new Sprite[6];
					widgets = new Widget[6];
					sprites[0] = new Sprite();
					sprites[0].load(readEntry(8), 0);
					sprites[0].buildModules(0, 0, -1, -1);
					sprites[0].setPalette(0, new byte[] { 0, 0, 37, 0 });
					widgets[0] = new Widget(0, 90, 100);
					// the progress box holds five card frames side by side with a 2-pixel margin
					// all round
					boxWidth = 5 * sprites[0].frameWidth(0) + 4;
					boxHeight = sprites[0].frameHeight(0) + 4;
					boxX = 120 - (boxWidth >> 1);
					boxY = 160 - (boxHeight >> 1);
					listTop = boxY + sprites[0].frameHeight(0) + 8;
					int last = widgets[0].sprite.size(2) - 1;
					int[] point = widgets[0].sprite.point(2, last);
					// cardGap is the space between two cards, taken from the last two points of
					// the widget sprite's frame 2 minus one card width
					cardGap = point[1] - point[0] - sprites[0].frameWidth(0);
					sprites[0].compile();
					break;
				}
				case 1:
					panelSprite = new Sprite();
					panelSprite.load(readEntry(6), 0);
					panelSprite.buildModules(0, 0, -1, -1);
					panelSprite.compile();
					break;
				case 2:
					fontMini = new Sprite();
					fontMini.load(readEntry(3), 0);
					fontMini.gap = 3;
					for (int i = 0; i < fontMini.paletteCount; i++) {
						fontMini.buildModules(i, 0, -1, -1);
					}
					fontMini.finish();
					fontMini.compile();
					break;
				case 4: {
					for (int i = 2; i <= 5; i++) {
						sprites[i] = new Sprite();
						sprites[i].load(readEntry(7 + i), 0);
						widgets[i] = new Widget(i, 120, 160);
					}
					sprites[2].buildModules(0, 0, -1, -1);
					sprites[2].setPalette(0, readEntry(14));
					sprites[2].setPalette(1, readEntry(15));
					sprites[2].setPalette(2, readEntry(16));
					closeArchive();
					System.gc();
					// optionTop leaves room above the bottom for two panel cells, half a cell and
					// icon 16; the table and HUD positions are derived from it
					optionTop = 320 - (panelSprite.cellHeight(0) << 1) - iconSprite.cellHeight(16) - (panelSprite.cellHeight(0) >> 1);
					tableY = optionTop - (sprites[0].frameHeight(0) >> 1) - (iconSprite.cellHeight(16) >> 2) - 10;
					defaultTableY = tableY;
					hudWidth = optionTop;
					hudHeight = optionTop - sprites[0].frameHeight(0) - (iconSprite.cellHeight(16) >> 2) - 2;
					break;
				}
				case 5:
					openArchive("/sel");
					carouselSprite = new Sprite();
					carouselSprite.load(readEntry(0), 0);
					layoutSprite = new Sprite();
					layoutSprite.load(readEntry(1), 0);
					closeArchive();
					System.gc();
					// allocated only now, so loadImage and loadStage cannot run before this step
					imageBuffer = new byte[30720];
					break;
				case 6:
					stageSprites = new Sprite[6];
					openArchive("/gb");
					for (int i = 0; i < 5; i++) {
						stageSprites[i] = new Sprite();
						stageSprites[i].load(readEntry(i), 0);
					}
					closeArchive();
					System.gc();
					break;
				case 7:
					Promo.init(GloftSPMG.midlet, this, 240, 320);
					selectedTrack = Promo.pickTrack();
					break;
				case 8:
					loadSounds();
					useBackgroundTheme();
					loadHelpPages();
					gameState = 2;
					subState = 0;
					showTitleScreen = true;
					return;
				// step 3 matches no case and only advances the progress bar
				default:
					break;
				}
				// the bar shows min(stepIndex, 5) cards, so it is full from step 5 onward
				drawLoadingBar(++stepIndex);
				return;
			} catch (Throwable e) {
				break;
			}
		default:
			break;
		}
	}

	/**
	 * pages other than 2, 4 and 5 are ignored by loadHelpPage, so only three pages are pre-wrapped
	 */
	private void loadHelpPages() {
		for (int page = 1; page <= 6; page++) {
			loadHelpPage(page);
		}
	}

	/**
	 * drives the main menu: substate 0 rebuilds labels and music, 2 is the carousel-style main
	 * menu, 3 the title screen, and 10 and 11 are the quit and reset confirmations
	 */
	private void updateMenu() {
		fontSmall.textColor = 0;
		switch (subState) {
		case 0:
			stepIndex = 0;
			// builds the main menu from strings 7 to 18; the sound item lands at index 4
			initMenu(7, 19, 3);
			resetMenuScroll();
			sprites[2].defaultPalette = 1;
			// with sound off, item 4 shows string 14 instead of the string picked while building
			// the labels
			if (!soundEnabled) {
				menuLabels[4] = getString(14);
			} else {
				System.out.println(" PLAYING SOUNDDNDNNDNDNNDNNDNNDNDN " + pendingSound);
				if (pendingSound != 1) {
					playMusic(0);
				}
				pendingSound = -1;
			}
			useBackgroundTheme();
			// only the first visit after loading shows the title screen in substate 3; later
			// visits go straight to the menu
			if (showTitleScreen) {
				menuCursor = 0;
				subState = 3;
				showTitleScreen = false;
			} else {
				subState = 2;
			}
			System.gc();
			return;
		case 2:
			drawMenu(drawGraphics, -1, 17);
			handleMainMenu();
			return;
		case 3:
			drawGraphics.setClip(0, 0, 240, 320);
			redrawFlags &= ~8;
			drawBackdrop();
			// the prompt is drawn for 17 frames of every 35, and each drawn frame also sleeps 100
			// ms
			if (frameCounter % 35 < 17) {
				drawGraphics.setClip(0, 0, 240, 320);
				drawGraphics.clipRect(0, 0, 240, 320);
				fontLarge.drawText(drawGraphics, getString(5), 120, 151 + itemHeight + (itemHeight >> 1), 33);
				menuNeedsRedraw = true;
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			} else if (menuNeedsRedraw) {
				menuNeedsRedraw = false;
				drawGraphics.setColor(16711680);
				drawBackdrop();
			}
			wobbleFrame++;
			// once the panel has risen past 50 and come back to 0 or below, wobbleState 1 stops
			// the animation
			if (wobbleAmplitude <= 0 && wobbleDirection == 2 && wobbleState == 1) {
				wobbling = false;
			} else {
				wobbling = true;
			}
			// speed and position change every third frame; starting at 0 the speed goes 2, 4, 6
			// and the position 2, 6, 12, 20, 30, 42, 56, at which point the direction turns to -2
			if (wobbleFrame % 3 == 0 && wobbleFrame != 0 && wobbling && soundEnabled) {
				wobbleSpeed += wobbleDirection;
				wobbleAmplitude += wobbleSpeed;
			}
			// wobbleFrame counts 1 to 12 and then wraps to 0, so the step above lands on frames 3,
			// 6, 9 and 12
			wobbleFrame %= 12;
			if (wobbleAmplitude > 50) {
				wobbleDirection = -2;
				wobbleState = 1;
			} else {
				wobbleDirection = 2;
			}
			if (wobbling && soundEnabled) {
				drawGraphics.setColor(16777215);
				drawGraphics.fillRoundRect(1, 320 - wobbleAmplitude, 240, 70, 15, 15);
				drawGraphics.setColor(0);
				drawGraphics.drawString("HOT STUFF BY", 10, 320 - wobbleAmplitude + 2, 0);
				drawGraphics.drawString("PETE BELOTTE", 10, 320 - wobbleAmplitude + 17, 0);
				drawGraphics.drawString("KEITH FORSEY,HAROLD", 10, 320 - wobbleAmplitude + 32, 0);
				drawGraphics.drawString("FAL TERMEIER", 10, 320 - wobbleAmplitude + 47, 0);
			}
			// only the number-5 bit leaves the title screen here
			if ((newKeys & 0x20) != 0) {
				subState = 2;
				redrawFlags = 127;
				return;
			}
			break;
		case 10:
			if ((redrawFlags & 8) != 0) {
				drawGraphics.setClip(0, 0, 240, 320);
				drawBackdrop();
			}
			showDialog(116, 117, 18, true, 1);
			drawDialog(true, false);
			if (handleMenuInput(false)) {
				// row 0 confirms quitting; the run loop then stops music and destroys the app
				if (menuCursor == 0) {
					quitting = true;
				} else {
					redrawFlags = 0;
					redrawFlags |= 0x7f;
					subState = 0;
					pendingSound = 1;
				}
				endMenu();
				restoreMenuState();
				return;
			}
			break;
		case 11:
			if ((redrawFlags & 8) != 0) {
				drawGraphics.setClip(0, 0, 240, 320);
				drawBackdrop();
			}
			showDialog(116, 117, 17, true, 1);
			drawDialog(true, false);
			if (handleMenuInput(false)) {
				// row 0 wipes all progress and writes the default record straight away
				if (menuCursor == 0) {
					resetProgress();
					saveProgress(false);
				}
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				endMenu();
				subState = 0;
				pendingSound = 1;
				restoreMenuState();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * handles the main menu: up and down move through the items, and confirm starts the item's
	 * screen while saveMenuState keeps the cursor for the return
	 */
	private void handleMainMenu() {
		// 0x1414 joins the 4096 and 1024 keys with number keys 2 and 4
		if ((newKeys & 0x1414) != 0) {
			menuPrevCursor = menuCursor;
			menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
			// item 3 is skipped in both directions while Promo.isLicensed() is false, so the
			// cursor never rests on it
			if (!Promo.isLicensed() && menuCursor == 3) {
				menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
			}
			redrawFlags |= 4;
			return;
		}
		if ((newKeys & 0x2940) != 0) {
			menuPrevCursor = menuCursor;
			menuCursor = (menuCursor + 1) % menuItemCount;
			redrawFlags |= 4;
			if (!Promo.isLicensed() && menuCursor == 3) {
				menuCursor = (menuCursor + 1) % menuItemCount;
				return;
			}
		} else if ((newKeys & 0x14020) != 0) {
			switch (menuCursor) {
			// quick play: a random unlocked mode and level, starting at the level's full round
			// limit, with fromSelect false
			case 0:
				CardGame.playingOn = false;
				playMusic(3);
				mode = (byte) CardGame.randomBelow(unlockedModes);
				CardGame.level = CardGame.randomBelow(unlockedLevels);
				CardGame.maxRoundsLeft = CardGame.roundLimits[CardGame.level];
				loadStage(CardGame.maxRoundsLeft);
				fromSelect = false;
				gameState = 3;
				subState = 0;
				saveMenuState();
				CardGame.setInfoLines(mode);
				System.gc();
				return;
			// fromSelect true marks a game that changes saved progress; updateSelect then starts
			// at the highest unlocked level whatever level is set here
			case 1:
				playMusic(3);
				fromSelect = true;
				stepIndex = 0;
				CardGame.level = 0;
				gameState = 10;
				subState = 0;
				saveMenuState();
				System.gc();
				break;
			case 2:
				playMusic(3);
				fromSelect = false;
				stepIndex = 0;
				gameState = 10;
				subState = 0;
				saveMenuState();
				CardGame.level = 0;
				CardGame.maxRoundsLeft = 0;
				System.gc();
				return;
			case 3:
				playMusic(3);
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				resetCursorBounce();
				gameState = 11;
				subState = 0;
				saveMenuState();
				System.gc();
				Promo.showMessage(getString(3), 0);
				return;
			case 4:
				// toggling sound swaps the label between strings 13 and 14 and starts or stops the
				// menu track
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					menuLabels[4] = getString(13);
					redrawFlags = 127;
					System.out.println(" STARTING SOUNDDDDD FORE OPTIONNSA ************************* ");
					playMusic(0);
					return;
				}
				menuLabels[4] = getString(14);
				redrawFlags = 127;
				stopMusic();
				return;
			case 5:
				playMusic(3);
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				gameState = 7;
				subState = 0;
				helpPage = 0;
				saveMenuState();
				menuCursor = 0;
				System.gc();
				return;
			case 6:
				playMusic(3);
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				// the credits open at substate 2, the first page
				gameState = 6;
				subState = 2;
				saveMenuState();
				System.gc();
				return;
			case 7:
				playMusic(3);
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				resetCursorBounce();
				saveMenuState();
				menuCursor = 0;
				subState = 11;
				return;
			case 8:
				playMusic(3);
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				resetCursorBounce();
				saveMenuState();
				menuCursor = 0;
				subState = 10;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * fills menuLabels from strings first to end - 1, keeping only one of each sound on/off pair
	 * and one of the track strings 10 to 12
	 */
	private static void initMenu(int first, int end, int gap) {
		fontLarge.textColor = 0;
		itemGap = gap;
		itemHeight = fontLarge.glyphHeight;
		// the main menu range 7 to 19 loses three slots: the unused sound label and the two
		// skipped track strings; 19 - 7 - 1 - 2 = 9 items
		if (first == 7) {
			menuItemCount = end - first - 1;
		} else {
			menuItemCount = end - first;
		}
		if (first == 7) {
			menuItemCount -= 2;
		}
		menuLabels = new String[menuItemCount];
		int slot = 0;
		for (int index = first; index < end; index++) {
			if (soundEnabled) {
				// with sound on the "off" strings 14, 36, 44 and 51 are skipped; with sound off
				// the "on" strings 13, 35, 43 and 50 are skipped
				if (index != 14 && index != 36 && index != 44 && index != 51) {
					menuLabels[slot] = getString(index);
					if (index == 10) {
						// at index 10 the two strings after it are skipped; selectedTrack 0 or 1
						// replaces the label with string 11 or 12
						switch (selectedTrack) {
						case -1:
							index += 2;
							break;
						case 0:
							menuLabels[slot] = getString(11);
							index += 2;
							break;
						case 1:
							menuLabels[slot] = getString(12);
							index += 2;
							break;
						case 2:
							index += 2;
							break;
						default:
							break;
						}
					}
					slot++;
				}
			} else if (index != 13 && index != 35 && index != 43 && index != 50) {
				menuLabels[slot] = getString(index);
				if (index == 10) {
					switch (selectedTrack) {
					case -1:
						index += 2;
						break;
					case 0:
						menuLabels[slot] = getString(11);
						index += 2;
						break;
					case 1:
						menuLabels[slot] = getString(12);
						index += 2;
						break;
					case 2:
						index += 2;
						break;
					default:
						break;
					}
				}
				slot++;
			}
		}
		for (int i = 0; i < menuLabels.length; i++) {
			System.out.println(" _menuOptions " + menuLabels[i]);
		}
		// the box is one row taller than the items; the text height leaves out the gap after the
		// last item
		menuBoxHeight = (itemHeight + itemGap) * (menuItemCount + 1);
		menuTextHeight = itemHeight * menuItemCount + itemGap * (menuItemCount - 1);
		redrawFlags = 0;
		redrawFlags |= 0x7f;
		menuNeedsRedraw = false;
	}

	/**
	 * the main menu shows one label at a time in a band at y 151; flag 8 repaints everything, flag
	 * 4 the label band, and flag 1 the moving side tabs
	 */
	private static void drawMenu(Graphics g, int rightFrame, int leftFrame) {
		if ((redrawFlags & 8) != 0) {
			redrawFlags &= ~8;
			drawBackdrop();
		}
		if ((redrawFlags & 4) != 0) {
			redrawFlags &= ~4;
			g.setClip(0, 151, 240, itemHeight * 2);
			drawBackdrop();
			sprites[2].drawFrame(drawGraphics, 17, 0, 151, 0, 0, 0);
			// item 3 is drawn in text colour 2 and the colour is set back to 0 right after
			if (menuCursor == 3) {
				fontLarge.textColor = 2;
			}
			fontLarge.drawText(g, menuLabels[menuCursor], 120, 151 + itemHeight, 3);
			if (menuCursor == 3) {
				fontLarge.textColor = 0;
			}
		}
		tickBlink();
		if ((redrawFlags & 1) != 0) {
			int width = fontLarge.textWidth(menuLabels[menuCursor]);
			redrawFlags &= ~1;
			int x = 120 - (width >> 1);
			// on first run item 3 gets the "new" icon next to it, shown 7 of every 10 frames, and
			// its tabs are drawn 4 pixels narrower
			if (menuCursor == 3 && firstRun) {
				drawTabs(x, 152, width - 4, true);
			} else {
				drawTabs(x, 152, width, true);
			}
			if (firstRun && menuCursor == 3) {
				if (frameCounter % 10 < 7) {
					Promo.drawIcon(drawGraphics, newImage, 120 + fontLarge.textWidth(menuLabels[menuCursor]) / 2 + 22, 155, 0);
				} else {
					drawGraphics.setClip(120 + fontLarge.textWidth(menuLabels[menuCursor]) / 2 + 22, 155, iconSprite.cellWidth(22),
							iconSprite.cellHeight(22));
					drawBackdrop();
					sprites[2].drawFrame(drawGraphics, 17, 0, 151, 0, 0, 0);
				}
			}
		}
		drawGraphics.setClip(0, 0, 240, 320);
		drawSoftkeys(rightFrame, leftFrame);
	}

	/**
	 * draws a vertical list centred on the screen; fixedX -1 centres each label, another value
	 * aligns labels at that x, and arrows picks tab arrows over the pointer icon
	 */
	private static void drawOptions(Graphics g, int rightFrame, int leftFrame, int fixedX, boolean arrows, boolean box) {
		// top of the first label, so the block of menuTextHeight pixels is centred vertically
		int top = (320 - menuTextHeight) / 2;
		int boxTop = (320 - menuBoxHeight) / 2;
		g.setClip(0, 0, 240, 320);
		if ((redrawFlags & 8) != 0) {
			if (fixedX == -1) {
				optionX = 120;
				optionAnchor = 1;
			} else {
				optionX = fixedX;
				optionAnchor = 4;
			}
			redrawFlags &= ~8;
			// the help screen uses the gradient as its backdrop instead of the theme image
			if (gameState != 7) {
				drawBackdrop();
			} else {
				drawGradient(false, 0, 320);
			}
			if (box) {
				g.setColor(10576383);
				g.fillRoundRect(20, boxTop, 200, menuBoxHeight, 5, 5);
			}
			drawSoftkeys(rightFrame, leftFrame);
			fontLarge.textColor = 1;
			for (int i = 0; i < menuItemCount; i++) {
				fontLarge.drawText(g, menuLabels[i], optionX, top + (itemHeight + itemGap) * i, optionAnchor);
			}
		}
		if ((redrawFlags & 4) != 0) {
			redrawFlags &= ~4;
			for (int i = 0; i < menuItemCount; i++) {
				// only the new and the previous cursor rows are redrawn: the previous loses its
				// marker and colour, the new one is drawn in colour 0
				if (i == menuCursor || i == menuPrevCursor) {
					int width = fontLarge.textWidth(menuLabels[i]);
					int x;
					if (fixedX != -1) {
						x = fixedX;
					} else {
						x = 120 - (width >> 1);
					}
					if (arrows) {
						drawTabs(x, top + (itemHeight + itemGap) * i, width, false);
					} else {
						drawPanel(false, x - 7, top + (itemHeight + itemGap) * i, false);
					}
					fontLarge.textColor = 1;
					if (menuCursor == i) {
						fontLarge.textColor = 0;
					}
					fontLarge.drawText(g, menuLabels[i], optionX, top + (itemHeight + itemGap) * i, optionAnchor);
					fontLarge.textColor = 1;
				}
			}
		}
		fontLarge.textColor = 1;
		tickBlink();
		if ((redrawFlags & 1) != 0) {
			int width = fontLarge.textWidth(menuLabels[menuCursor]);
			redrawFlags &= ~1;
			int x;
			if (fixedX != -1) {
				x = fixedX;
			} else {
				x = 120 - (width >> 1);
			}
			if (arrows) {
				drawTabs(x, top + (itemHeight + itemGap) * menuCursor, width, true);
				return;
			}
			drawPanel(true, x - 7, top + (itemHeight + itemGap) * menuCursor, false);
		}
	}

	private static void resetMenuScroll() {
		menuShiftX = 0;
		menuShiftCount = 0;
		menuShiftDirection = 1;
		menuPrevCursor = 0;
	}

	/**
	 * draws the left and right arrows beside a label of the given width, moved outward by
	 * menuShiftX; each arrow's strip is first repainted from the backdrop and panel to erase its
	 * old spot
	 */
	private static void drawTabs(int x, int y, int width, boolean visible) {
		// the clip is a pixel wider than the icon because the arrow moves one pixel per frame
		drawGraphics.setClip(x - (iconSprite.cellWidth(19) << 1) - menuShiftX - 1, y + 1, iconSprite.cellWidth(19) + 2, iconSprite.cellHeight(19));
		drawBackdrop();
		sprites[2].drawFrame(drawGraphics, 17, 0, 151, 0, 0, 0);
		if (visible) {
			iconSprite.drawFrame(drawGraphics, 19, x - (iconSprite.cellWidth(19) << 1) - menuShiftX, y + 1, 0, 0, 0);
		}
		drawGraphics.setClip(x + width + iconSprite.cellWidth(20) + menuShiftX - 1, y + 1, iconSprite.cellWidth(20) + 2, iconSprite.cellHeight(20));
		drawBackdrop();
		sprites[2].drawFrame(drawGraphics, 17, 0, 151, 0, 0, 0);
		if (visible) {
			iconSprite.drawFrame(drawGraphics, 20, x + width + iconSprite.cellWidth(20) + menuShiftX, y + 1, 0, 0, 0);
		}
		drawGraphics.setClip(0, 0, 240, 320);
	}

	/**
	 * sets the cursor redraw bit and moves menuShiftX one step; after five steps the direction
	 * flips, so starting at 0 the offset runs 1 to 5, holds a frame, then runs back to 0
	 */
	private static void tickBlink() {
		if (frameCounter % 1 == 0) {
			redrawFlags |= 1;
			if (menuShiftCount < 5) {
				menuShiftX += menuShiftDirection;
				menuShiftCount++;
				return;
			}
			menuShiftDirection *= -1;
			menuShiftCount = 0;
		}
	}

	/**
	 * closes a dialog: the next showDialog rebuilds its labels, and sprites[2] goes back to
	 * palette 2
	 */
	private static void endMenu() {
		if (sprites != null && sprites[2] != null) {
			sprites[2].defaultPalette = 2;
		}
		dialogActive = false;
		fontLarge.textColor = 0;
	}

	/**
	 * builds a dialog once until endMenu: either two yes/no labels from strings first and end with
	 * optional text, or a list of strings first to end - 1 without the unused sound label
	 */
	private static void showDialog(int first, int end, int textIndex, boolean yesNo, int cursor) {
		if (sprites != null && sprites[2] != null) {
			sprites[2].defaultPalette = 0;
		}
		// while dialogActive is set, later calls only reapply the palette, so the labels and
		// cursor stay put each frame
		if (!dialogActive) {
			fontLarge.textColor = 1;
			menuPrevCursor = 0;
			resetMenuScroll();
			if (yesNo) {
				menuLabels = new String[2];
				menuLabels[0] = getString(first);
				menuLabels[1] = getString(end);
				if (textIndex != -1) {
					dialogText = getString(textIndex);
				} else {
					dialogText = null;
				}
			} else {
				dialogText = null;
				// the quick-play pause menu has one item fewer; the label at end - 2 is skipped
				// below
				if (gameState == 3 && subState == 5 && !fromSelect) {
					menuLabels = new String[end - first - 2];
				} else {
					menuLabels = new String[end - first - 1];
				}
				int slot = 0;
				for (int index = first; index < end; index++) {
					// for mode 0 (34 to 41) with sound on, 36 is dropped and, in quick play, 40
					// too, leaving 34, 35, 37, 38, 39, 41
					if (gameState == 3 && subState == 5 && !fromSelect && index == end - 2) {
						index++;
					}
					if (soundEnabled) {
						if (index != 14 && index != 36 && index != 44 && index != 51) {
							menuLabels[slot] = getString(index);
							slot++;
						}
					} else if (index != 13 && index != 35 && index != 43 && index != 50) {
						menuLabels[slot] = getString(index);
						slot++;
					}
				}
			}
			if (dialogText != null) {
				dialogText = formatText(dialogText, 0);
			}
			int rows;
			if (dialogText == null) {
				rows = menuLabels.length;
			} else {
				// text takes two extra rows above the labels
				rows = menuLabels.length + 2;
			}
			lineHeight = fontLarge.frameHeight(0) << 1;
			// one extra row is split between top and bottom margins; with lineHeight 20 and two
			// yes/no labels plus text the box is 20 * 5 = 100 pixels, placed at y 110
			dialogBoxHeight = lineHeight * (rows + 1);
			dialogTop = 160 - (dialogBoxHeight >> 1);
			dialogWidth = 0;
			if (sprites != null && sprites[2] != null) {
				dialogWidth = sprites[2].frameWidth(0);
			}
			dialogX = 120 - (dialogWidth >> 1);
			dialogTextY = dialogTop + (lineHeight >> 1) + 1;
			// the span picks the panel frame here and the widget target in play substate 6: span 8
			// gives frame 13, span 7 frame 14
			dialogSpan = end - first;
			if (yesNo) {
				if (gameState != 11) {
					dialogIcon = 15;
				} else {
					dialogIcon = 24;
				}
			} else if (dialogSpan == 8) {
				dialogIcon = 13;
			} else if (dialogSpan == 7) {
				dialogIcon = 14;
			} else {
				dialogIcon = 15;
			}
			redrawFlags = 0;
			redrawFlags |= 0x7f;
			// the starting row is set only when the dialog is built, so later calls keep the
			// player's choice
			menuCursor = cursor;
			dialogActive = true;
		}
	}

	/**
	 * draws the active dialog; flag 8 redraws panel, text and every label, flag 4 only the
	 * previous and current rows, and flag 1 the blinking pointer at the last cursor position
	 */
	private static void drawDialog(boolean withPanel, boolean noSoftkeys) {
		// the text y is reset before each pass because every label drawn moves it down one line
		dialogTextY = dialogTop + (lineHeight >> 1) + 1;
		if ((redrawFlags & 8) != 0) {
			redrawFlags &= ~8;
			drawGraphics.setClip(dialogX, dialogTop, dialogWidth, dialogBoxHeight);
			drawGraphics.setClip(0, 0, 240, 320);
			if (withPanel) {
				sprites[2].defaultPalette = 0;
				sprites[2].drawFrame(drawGraphics, dialogIcon, 120, 160, 0, 0, 0);
			}
			if (dialogText != null) {
				if (withPanel) {
					// with a panel the text is wrapped again to fit inside the panel width
					dialogText = fontLarge.wrapText(dialogText, 50, 50, 240 - dialogX * 2, 320, fontLarge.glyphHeight, 0);
				}
				fontLarge.drawTextBlock(drawGraphics, dialogText, 120, dialogTextY, 0, 1000, fontLarge.textHeight(dialogText), 17);
				dialogTextY += 2 * lineHeight;
			}
			fontLarge.textColor = 1;
			int i = 0;
			while (i < menuLabels.length) {
				drawGraphics.setClip(0, 0, 240, 320);
				fontLarge.drawText(drawGraphics, menuLabels[i], 120, dialogTextY + 3, 1);
				i++;
				dialogTextY += lineHeight;
			}
			if (!noSoftkeys) {
				drawSoftkeys(-1, 17);
			}
		}
		dialogTextY = dialogTop + (lineHeight >> 1) + 1;
		if (dialogText != null) {
			dialogTextY += 2 * lineHeight;
		}
		if ((redrawFlags & 4) != 0) {
			redrawFlags &= ~4;
			int i = 0;
			while (i < menuLabels.length) {
				if (i == menuCursor || i == menuPrevCursor) {
					drawGraphics.setClip(0, 0, 240, 320);
					fontLarge.textColor = 1;
					if (i == menuPrevCursor) {
						drawPanel(false, 120 - (fontLarge.textWidth(menuLabels[i]) >> 1) - 7, dialogTextY + 3, withPanel);
					}
					if (i == menuCursor) {
						fontLarge.textColor = 0;
						int width = fontLarge.textWidth(menuLabels[i]);
						// the pointer position is remembered so the flag 1 pass can redraw it on
						// frames where the rows are not repainted
						cursorX = 120 - (width >> 1) - 7;
						cursorY = dialogTextY;
						drawPanel(false, 120 - (width >> 1) - 7, dialogTextY + 3, withPanel);
					}
					fontLarge.drawText(drawGraphics, menuLabels[i], 120, dialogTextY + 3, 1);
				}
				i++;
				dialogTextY += lineHeight;
			}
			fontLarge.textColor = 1;
		}
		if ((redrawFlags & 1) != 0) {
			redrawFlags &= ~1;
			tickBlink();
			drawPanel(true, cursorX, cursorY + 3, withPanel);
		}
	}

	/**
	 * draws the theme bottom-left at y 320 (anchor 36, BOTTOM | LEFT); a theme narrower than 240
	 * is drawn a second time to its right; themeImage must be loaded before this runs
	 */
	private static void drawBackdrop() {
		drawGraphics.drawImage(themeImage, 0, 320, 36);
		// the quit and reset confirmations also show the splash image over the backdrop
		if (gameState == 2 && (subState == 11 || subState == 10)) {
			drawGraphics.drawImage(splashImage, 0, 148, 0);
		}
		if (themeImage.getWidth() < 240) {
			drawGraphics.drawImage(themeImage, themeImage.getWidth(), 320, 36);
		}
	}

	/**
	 * adds the prefix string 122 and suffix string 123, then wraps the text to the screen width
	 * with the chosen font
	 */
	private static String formatText(String text, int fontIndex) {
		// getString never returns null, so both strings are always added
		if (getString(122) != null) {
			text = getString(122) + text;
		}
		if (getString(123) != null) {
			text = text + getString(123);
		}
		Sprite font = getFont(fontIndex);
		int height = font.textHeight(text);
		return font.wrapText(text, 0, 0, 240, height + 3 << 1, height, fontIndex);
	}

	/**
	 * 0 is the large font, 1 the small and 2 the mini font; other values give null
	 */
	private static Sprite getFont(int fontIndex) {
		switch (fontIndex) {
		case 0:
			return fontLarge;
		case 1:
			return fontSmall;
		case 2:
			return fontMini;
		default:
			return null;
		}
	}

	/**
	 * keeps the main menu row so returning from a screen reselects the item that was chosen
	 */
	private static void saveMenuState() {
		savedMenuIndex = menuCursor;
	}

	private static void restoreMenuState() {
		menuCursor = savedMenuIndex;
	}

	/**
	 * the pause menu row is kept separately, so the main menu row survives a game session
	 */
	private static void saveSubState() {
		savedSubIndex = menuCursor;
	}

	private static void restoreSubState() {
		menuCursor = savedSubIndex;
		if (sprites != null && sprites[2] != null) {
			sprites[2].defaultPalette = 0;
		}
	}

	/**
	 * fills the three record captions and the level's three best scores, one per mode; hintIndex 0
	 * restarts the record cycle at the first one
	 */
	private static void loadRecordLines(int level) {
		recordLines[0] = getString(94);
		recordLines[3] = CardGame.formatAmount(bestScores[3 * level]);
		recordLines[1] = getString(96);
		recordLines[4] = CardGame.formatAmount(bestScores[3 * level + 1]);
		recordLines[2] = getString(98);
		recordLines[5] = CardGame.formatAmount(bestScores[3 * level + 2]);
		hintIndex = 0;
	}

	/**
	 * the theme is placed with its top at layout point 0 (anchor 20, TOP | LEFT)
	 */
	private static void drawSelectBackground() {
		int y = layoutSprite.pointY(0, 0) + 320;
		drawGraphics.drawImage(themeImage, 0, y, 20);
	}

	/**
	 * draws the level select; while the carousel moves only the carousel strip is drawn, and once
	 * settled the name with arrows, extra line, difficulty stars, cycling record line and lock
	 * notice are drawn
	 */
	private static void drawLevelSelect() {
		CardGame.playerName = getString(63 + CardGame.level * 4);
		if (!isCarouselSettled()) {
			redrawFlags = 0;
			drawSelectBackground();
			advanceCarousel();
			drawCarousel();
		} else if (CardGame.level >= 0) {
			if (pendingSlides > 0) {
				carouselPhase = 6;
				drawSelectBackground();
				advanceCarousel();
				drawCarousel();
			}
			int nameY = layoutSprite.pointY(0, 1) + 320;
			drawGraphics.setClip(0, nameY - 2, 240, iconSprite.cellHeight(19) + 2);
			drawSelectBackground();
			String name = getString(63 + CardGame.level * 4);
			fontLarge.drawText(drawGraphics, name, 120, nameY + 2, 17);
			tickBlink();
			iconSprite.drawFrame(drawGraphics, 19, 120 - fontLarge.textWidth(name) / 2 - iconSprite.cellWidth(19) * 3 / 2 - menuShiftX, nameY - 1, 0, 0, 0);
			iconSprite.drawFrame(drawGraphics, 20, 120 + fontLarge.textWidth(name) / 2 + iconSprite.cellWidth(20) - 2 + menuShiftX, nameY - 1, 0, 0, 0);
			drawGraphics.setClip(0, 0, 240, 320);
			fontSmall.textColor = 1;
			int extraY = layoutSprite.pointY(0, 2) + 320;
			String extra = getString(66 + CardGame.level * 4);
			if (!extra.trim().equals("0")) {
				String line = extra + getString(83);
				fontSmall.drawText(drawGraphics, line, 120, extraY, 17);
			}
			// the star count is level + 1; the label and stars together are centred with a gap of
			// a quarter icon between stars
			int stars = CardGame.level + 1;
			int iconWidth = iconSprite.cellWidth(12);
			int step = iconWidth + (iconWidth >> 2);
			int labelX = (240 - fontSmall.textWidth(getString(84)) - step * stars - 2) / 2;
			int labelY = layoutSprite.pointY(0, 3) + 320;
			String label = getString(84);
			fontSmall.drawText(drawGraphics, label, labelX, labelY, 20);
			fontSmall.textColor = 0;
			int iconX = labelX + fontSmall.textWidth(getString(84)) + 1;
			for (int i = 0; i < stars; i++) {
				iconSprite.drawFrame(drawGraphics, 12, iconX + i * step, labelY - 3, 0, 0, 0);
			}
			// the record line changes every 32 frames
			if ((hintIndex++ & 0x1f) == 0) {
				Sprite font = fontLarge;
				int glyphHeight = font.glyphHeight;
				int halfGap = font.gap >> 1;
				int recordY = layoutSprite.pointY(0, 4) + 320 + 10;
				drawGraphics.setClip(0, recordY - glyphHeight, 240, glyphHeight + halfGap);
				drawSelectBackground();
				// the test used the old value, so after the draw at hintIndex 32 the value is 33
				// and 33 >> 5 = 1 selects the second record
				String caption = recordLines[(hintIndex >> 5) % 3];
				font.drawText(drawGraphics, caption + " " + recordLines[(hintIndex >> 5) % 3 + 3], 120, recordY, 33);
				drawGraphics.setClip(iconSprite.cellWidth(16) << 1, recordY + halfGap, 240 - (iconSprite.cellWidth(17) << 1) - (iconSprite.cellWidth(16) << 1),
						glyphHeight + halfGap << 1);
				drawSelectBackground();
				drawGraphics.setClip(0, 0, 240, 320);
			}
			// a locked level in the career path shows a notice, and the confirm soft key is hidden
			// below
			if (CardGame.level >= unlockedLevels && fromSelect) {
				int lockedY = layoutSprite.pointY(0, 5) + 320;
				fontLarge.drawText(drawGraphics, getString(62), 120, lockedY, 17);
			}
		}
		if (CardGame.level >= unlockedLevels && fromSelect) {
			drawSoftkeys(16, -1);
			return;
		}
		drawSoftkeys(16, 17);
	}

	/**
	 * the four moving-item slots sit at 2/3 and 1/3 of half the span between layout points 7 and 9
	 * on each side of x 120; a half span of 60 gives 80, 100, 140 and 160
	 */
	private static void computeLayout() {
		int halfSpan = Math.abs((layoutSprite.pointX(0, 9) - layoutSprite.pointX(0, 7)) / 2);
		carouselX[0] = 120 - halfSpan * carouselWeights[0] / carouselWeights[1];
		carouselX[1] = 120 - halfSpan * carouselWeights[2] / carouselWeights[3];
		carouselX[2] = 120 + halfSpan * carouselWeights[4] / carouselWeights[5];
		carouselX[3] = 120 + halfSpan * carouselWeights[6] / carouselWeights[7];
	}

	private static void setCarouselSelection(int level, int direction) {
		setCarouselState(level, direction, 2);
	}

	/**
	 * the neighbours wrap over five levels: level 0 gives {4, 0, 1} and level 4 gives {3, 4, 0}
	 */
	private static void setCarouselState(int level, int direction, int phase) {
		carouselIndices[0] = level - 1 < 0 ? 4 : level - 1;
		carouselIndices[1] = level;
		carouselIndices[2] = level + 1 == 5 ? 0 : level + 1;
		// direction 1 follows a move to the next level and 2 a move to the previous one
		carouselDirection = direction;
		carouselPhase = phase;
	}

	private static boolean isCarouselSettled() {
		return carouselPhase == 3;
	}

	private static void advanceCarousel() {
		if (!isCarouselSettled()) {
			carouselPhase++;
		}
	}

	private static void drawCarousel() {
		// at rest three images stand on the baseline at layout point 6: the centre uses frame
		// level * 2, the sides frame level * 2 + 1, each centred between two layout points
		if (carouselPhase == 3) {
			int leftX = (layoutSprite.pointX(0, 7) + layoutSprite.pointX(0, 8)) / 2 + 120
					- (carouselSprite.frameSizes[carouselIndices[0] * 2 + 1 << 1] & 0xff) / 2;
			int leftY = layoutSprite.pointY(0, 6) + 320 - (carouselSprite.frameSizes[(carouselIndices[0] * 2 + 1 << 1) + 1] & 0xff);
			carouselSprite.drawPlain(drawGraphics, carouselIndices[0] * 2 + 1, leftX, leftY, 0);
			int centerX = (layoutSprite.pointX(0, 8) + layoutSprite.pointX(0, 9)) / 2 + 120
					- (carouselSprite.frameSizes[carouselIndices[1] * 2 << 1] & 0xff) / 2;
			int centerY = layoutSprite.pointY(0, 6) + 320 - (carouselSprite.frameSizes[(carouselIndices[1] * 2 << 1) + 1] & 0xff);
			carouselSprite.drawPlain(drawGraphics, carouselIndices[1] * 2, centerX, centerY, 0);
			int rightX = (layoutSprite.pointX(0, 9) + layoutSprite.pointX(0, 10)) / 2 + 120
					- (carouselSprite.frameSizes[carouselIndices[2] * 2 + 1 << 1] & 0xff) / 2;
			int rightY = layoutSprite.pointY(0, 6) + 320 - (carouselSprite.frameSizes[(carouselIndices[2] * 2 + 1 << 1) + 1] & 0xff);
			carouselSprite.drawPlain(drawGraphics, carouselIndices[2] * 2 + 1, rightX, rightY, 0);
			return;
		}
		if (carouselPhase == 1) {
			if (carouselDirection == 1) {
				drawCarouselItem(carouselIndices[0] * 2, 1, 8, 10);
				drawCarouselItem(carouselIndices[1] * 2, 3, 7, 10);
				return;
			}
			if (carouselDirection == 2) {
				drawCarouselItem(carouselIndices[1] * 2, 0, 7, 10);
				drawCarouselItem(carouselIndices[2] * 2, 2, 8, 10);
				return;
			}
		} else if (carouselPhase == 2) {
			// phase 2 draws two items at the inner or outer slots for the move direction, and the
			// next frame reaches phase 3 and the settled layout
			if (carouselDirection == 1) {
				drawCarouselItem(carouselIndices[0] * 2, 0, 7, 10);
				drawCarouselItem(carouselIndices[1] * 2, 2, 8, 10);
				return;
			}
			if (carouselDirection == 2) {
				drawCarouselItem(carouselIndices[1] * 2, 1, 8, 10);
				drawCarouselItem(carouselIndices[2] * 2, 3, 7, 10);
			}
		}
	}

	/**
	 * draws one tile of the carousel sprite centred on the slot's x and resting on the layout
	 * baseline
	 */
	private static void drawCarouselItem(int frame, int slot, int tileColumn, int tileRow) {
		int x = carouselX[slot];
		int baseY = layoutSprite.pointY(0, 6) + 320;
		byte[] tile = carouselSprite.extractTile(frame, tileColumn, tileRow);
		int top = baseY - Sprite.tileHeight;
		int left = x - Sprite.tileWidth / 2;
		carouselSprite.drawBytes(drawGraphics, tile, left, top, Sprite.tileWidth, Sprite.tileHeight);
	}

	/**
	 * level select: substate 0 prepares the carousel, 1 browses levels, 3 loads the chosen stage,
	 * and 4 lets the player pick the starting rounds before starting
	 */
	private static void updateSelect() {
		switch (subState) {
		case 0:
			// the stop is deferred to here so the level track started in substate 4 keeps playing
			// until the player leaves that screen
			if (stopMusicPending) {
				stopMusic();
				stopMusicPending = false;
			}
			loadProgress();
			previousLevel = CardGame.level;
			// browsing starts at the highest unlocked level
			CardGame.level = unlockedLevels - 1;
			computeLayout();
			setCarouselSelection(CardGame.level, 0);
			previousRounds = CardGame.maxRoundsLeft;
			useMenuTheme();
			stateTimer = -1L;
			subState = 1;
			loadRecordLines(CardGame.level);
			return;
		case 1:
			drawLevelSelect();
			// 0x2040 is the 8192 key or number 6 and moves to the next level, wrapping 4 to 0
			if ((newKeys & 0x2040) != 0) {
				if (CardGame.level < 4) {
					CardGame.level++;
				} else {
					CardGame.level = 0;
				}
				loadRecordLines(CardGame.level);
				setCarouselSelection(CardGame.level, 1);
				return;
			}
			// 0x1010 is the 4096 key or number 4 and moves to the previous level, wrapping 0 to 4
			if ((newKeys & 0x1010) != 0) {
				if (CardGame.level > 0) {
					CardGame.level--;
				} else {
					CardGame.level = 4;
				}
				loadRecordLines(CardGame.level);
				setCarouselSelection(CardGame.level, 2);
				return;
			}
			if ((newKeys & 0x8000) != 0) {
				// from quick setup the menu music keeps playing; from the career path it is
				// allowed to restart
				if (!fromSelect) {
					pendingSound = 1;
				} else {
					pendingSound = -1;
				}
				gameState = 2;
				subState = 0;
				restoreMenuState();
				redrawFlags = 127;
				return;
			}
			if ((newKeys & 0x14020) != 0) {
				if (fromSelect) {
					// in the career path only an unlocked level can be chosen; a locked one does
					// nothing
					if (CardGame.level < unlockedLevels) {
						gameState = 5;
						subState = 0;
						System.out.println(" playSound ********* 6666666 ");
						playMusic(3);
						// a saved session on the same level resumes play at its saved rounds,
						// skipping the result screen
						if (resumeAvailable && previousLevel == CardGame.level) {
							loadProgress();
							loadStage(CardGame.maxRoundsLeft);
							fromSelect = true;
							gameState = 3;
							subState = 0;
							CardGame.setInfoLines(mode);
							redrawFlags = 127;
							return;
						}
						resumeAvailable = false;
						CardGame.playingOn = false;
						saveProgress(false);
						return;
					}
					break;
				}
				subState = 3;
				playMusic(3);
				return;
			}
			break;
		case 3:
			stopMusic();
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				System.out.println(" " + e);
			}
			loadStage(CardGame.roundLimits[CardGame.level]);
			CardGame.readIndex = 0;
			CardGame.writeIndex = 0;
			// levels below the highest unlocked allow any starting rounds down to 0 and show
			// string 60
			if (CardGame.level < unlockedLevels - 1) {
				CardGame.addMessage(getString(60));
				minRounds = 0;
			} else if (CardGame.level == unlockedLevels - 1) {
				if (!endingSeen) {
					// on the highest unlocked level with the ending not seen, a resumed session
					// keeps its saved rounds as the minimum; otherwise the minimum is the full
					// limit and string 61 is shown
					if (resumeAvailable && CardGame.savedLevel == CardGame.level) {
						minRounds = previousRounds;
						CardGame.maxRoundsLeft = CardGame.roundLimits[CardGame.level];
						if (minRounds == CardGame.roundLimits[CardGame.level]) {
							CardGame.addMessage(getString(61));
						} else {
							CardGame.addMessage(getString(60));
						}
					} else {
						minRounds = CardGame.roundLimits[CardGame.level];
						CardGame.addMessage(getString(61));
					}
				} else {
					minRounds = 0;
					CardGame.addMessage(getString(60));
				}
			} else {
				minRounds = CardGame.roundLimits[CardGame.level];
				CardGame.addMessage(getString(61));
			}
			subState = 4;
			bubbleVisible = true;
			selectMusicPending = true;
			return;
		case 4: {
			if (selectMusicPending) {
				selectMusicPending = false;
				playMusic(7 + CardGame.level);
				stopMusicPending = true;
			}
			drawStageScreen(16);
			int messageY = 320;
			// the loading text goes below the speech bubble when the bubble would reach past the
			// bottom at the full round count
			if (320 < slotAY + bubbleHeight + 5 && CardGame.maxRoundsLeft == CardGame.roundLimits[CardGame.level]) {
				messageY = slotAY + bubbleHeight + 5;
			}
			if (bubbleVisible) {
				showBubble(CardGame.messageQueue[0]);
			}
			// the stage reload runs one frame after the change, so the loading text drawn then is
			// on screen during the blocking load
			if (stageReloadPending) {
				stageReloadPending = false;
				loadStage(CardGame.maxRoundsLeft);
			} else if (minRounds < CardGame.roundLimits[CardGame.level]) {
				// rounds can only change when the minimum is below the level's limit; up adds one
				// round up to the limit
				if ((newKeys & 0x1414) != 0) {
					bubbleVisible = false;
					if (CardGame.maxRoundsLeft < CardGame.roundLimits[CardGame.level]) {
						CardGame.maxRoundsLeft++;
						fontLarge.textColor = 0;
						drawGraphics.setClip(0, 0, 240, 320);
						fontLarge.drawText(drawGraphics, getString(33), 120, messageY, 17);
						stageReloadPending = true;
					}
				}
				// 0x2960 includes number 5, so that key also lowers the rounds, never below
				// minRounds
				if ((newKeys & 0x2960) != 0) {
					bubbleVisible = false;
					if (CardGame.maxRoundsLeft > minRounds) {
						CardGame.maxRoundsLeft--;
						fontLarge.textColor = 0;
						drawGraphics.setClip(0, 0, 240, 320);
						fontLarge.drawText(drawGraphics, getString(33), 120, messageY, 17);
						stageReloadPending = true;
					}
				}
			}
			if ((newKeys & 0x8000) != 0) {
				bubbleVisible = false;
				releaseStageImage(true);
				stepIndex = 0;
				subState = 0;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * result screen: substate 0 resets, 1 shows stats and a scrolling story, 2 picks the game
	 * mode, 3 and 4 ask whether to continue, 5 applies unlocks, 6 shows what was unlocked
	 */
	private static void updateResult() {
		switch (subState) {
		case 0:
			// every level's recorded rounds go back to its limit before the record is saved
			resetRounds();
			saveProgress(false);
			loadStage(bestRounds[CardGame.level]);
			if (sprites != null && sprites[2] != null) {
				sprites[2].defaultPalette = 2;
			}
			resultMusicPending = true;
			pageScroll = 0;
			subState = 1;
			scrollOffset = 0;
			redrawFlags |= 0xc;
			return;
		case 1:
			drawGraphics.setClip(0, 0, 240, 320);
			drawStats(drawGraphics);
			if (resultMusicPending) {
				resultMusicPending = false;
				playMusic(7 + CardGame.level);
			}
			if ((redrawFlags & 4) != 0) {
				int oldGap = fontSmall.gap;
				fontSmall.gap = 2;
				String text;
				// the frontier level with the ending unseen uses story strings from 300, other
				// levels strings from 310
				if (CardGame.level >= unlockedLevels - 1 && !endingSeen) {
					text = getString(300 + CardGame.level);
				} else {
					text = getString(310 + CardGame.level);
				}
				int textHeight = fontSmall.textHeight(text);
				String wrapped = fontSmall.wrapText(text, 20, 10, 205, 320, textHeight, 1);
				int lines = wrappedLines + 1;
				int panelHeight = sprites[2].cellHeight(18);
				int panelY = 320 - panelHeight / 2;
				sprites[2].drawFrame(drawGraphics, 18, 120, panelY, 0, 0, 0);
				int visible;
				// at most three lines are shown; scrollOffset picks the first one, and arrows
				// appear when there is more above or below
				if (lines > 3) {
					visible = 3;
				} else {
					visible = lines;
				}
				fontSmall.drawTextBlock(drawGraphics, wrapped, 120, panelY - visible * (fontSmall.glyphHeight + 2) / 2 - 2, scrollOffset, 3, textHeight, 17);
				fontSmall.gap = oldGap;
				drawSoftkeys(16, 17);
				if (lines > 3) {
					int halfArrow = iconSprite.cellWidth(14) >> 1;
					int arrowHeight = iconSprite.cellHeight(14);
					if (scrollOffset != 0) {
						int panelTop = panelY - panelHeight / 2;
						iconSprite.drawFrame(drawGraphics, 14, 120 - halfArrow, panelTop + 3, 0, 0, 0);
					}
					if (scrollOffset + 3 < lines) {
						iconSprite.drawFrame(drawGraphics, 13, 120 - halfArrow, 320 - arrowHeight - 2, 0, 0, 0);
					}
				}
				redrawFlags &= ~4;
			}
			if ((newKeys & 0x14020) != 0) {
				selectedOption = 0;
				CardGame.modeCount = unlockedModes;
				resetCursorBounce();
				subState = 2;
				redrawFlags |= 0xc;
				optionRows = 4;
				optionLabels[0] = getString(93);
				optionLabels[1] = getString(89);
				optionLabels[2] = getString(90);
				optionLabels[3] = getString(91);
				// modes not yet unlocked get the locked label 92; with one unlocked mode, rows 2
				// and 3 become string 92
				for (int locked = unlockedModes; locked < 3; locked++) {
					optionLabels[1 + locked] = getString(92);
				}
				break;
			}
			if ((newKeys & 0x8000) != 0) {
				stepIndex = 0;
				gameState = 10;
				subState = 0;
				stopMusic();
				return;
			}
			if ((newKeys & 0x404) != 0) {
				scrollOffset--;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				redrawFlags |= 0xc;
				return;
			}
			if ((newKeys & 0x900) != 0) {
				fontSmall.gap = 2;
				String text;
				if (CardGame.level >= unlockedLevels - 1 && !endingSeen) {
					text = getString(300 + CardGame.level);
				} else {
					text = getString(310 + CardGame.level);
				}
				int textHeight = fontSmall.textHeight(text);
				fontSmall.wrapText(text, 20, 10, 205, 320, textHeight, 1);
				int lines = wrappedLines + 1;
				scrollOffset++;
				// the offset stops at lines - 3 so the last line stays at the bottom; with 5 lines
				// the largest offset is 2
				if (scrollOffset + 3 > lines) {
					scrollOffset = lines - 3;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				redrawFlags |= 0xc;
				return;
			}
			break;
		case 2: {
			drawGraphics.setClip(0, 0, 240, 320);
			drawStats(drawGraphics);
			int rowHeight = fontLarge.textHeight(optionLabels[0]) + 2;
			// the rows end one row above the bottom, and only that band is repainted from the
			// stage each frame
			int top = 320 - rowHeight * optionRows - rowHeight;
			drawGraphics.setClip(0, top, 240, 320 - top);
			drawStage(drawGraphics, false);
			// row 0 is a heading, so the cursor row is one below the selected mode
			drawOptionRows(top, 1 + selectedOption);
			drawSoftkeys(16, 17);
			if ((newKeys & 0x14020) != 0) {
				mode = (byte) selectedOption;
				CardGame.setInfoLines(mode);
				gameState = 3;
				subState = 0;
				redrawFlags = 127;
				return;
			}
			if ((newKeys & 0x8000) != 0) {
				stopMusic();
				stepIndex = 0;
				gameState = 10;
				subState = 0;
				redrawFlags |= 0xc;
				return;
			}
			if ((newKeys & 0x404) != 0) {
				// only CardGame.modeCount modes (the unlocked count) are reachable, with
				// wrap-around
				selectedOption = (selectedOption + CardGame.modeCount - 1) % CardGame.modeCount;
				return;
			}
			if ((newKeys & 0x900) != 0) {
				selectedOption = (selectedOption + 1) % CardGame.modeCount;
				return;
			}
			break;
		}
		case 3:
			showDialog(116, 117, 114, true, 1);
			subState = 4;
			redrawFlags = 127;
			return;
		case 4:
			if ((redrawFlags & 8) != 0) {
				drawStage(drawGraphics, true);
			}
			drawDialog(true, false);
			drawSoftkeys(-1, 17);
			if (handleMenuInput(false)) {
				switch (menuCursor) {
				case 0:
					CardGame.playingOn = true;
					endMenu();
					scrollOffset = 0;
					gameState = 3;
					subState = 2;
					gamePhase = 0;
					return;
				case 1: {
					endMenu();
					CardGame.playingOn = false;
					int level = CardGame.level;
					// after a level unlock the career path moves on to the next level's select
					// screen, and quick play returns to the main menu
					if (levelUnlocked) {
						if (fromSelect) {
							gameState = 10;
							subState = 0;
							CardGame.level++;
						} else {
							gameState = 2;
							subState = 0;
						}
					} else if (CardGame.level + 1 == 5 && fromSelect && firstPlayThrough) {
						gameState = 6;
						subState = 3;
						if (!Promo.isLicensed()) {
							subState = 2;
						}
						firstPlayThrough = false;
						CardGame.playingOn = false;
						resumeAvailable = false;
						saveProgress(false);
					} else {
						gameState = 10;
						subState = 0;
					}
					// a new best for this level and mode first shows the best-score banner in play
					// substate 9, which then goes on to the chosen screen
					if (CardGame.chips >= bestScores[level * 3 + mode]) {
						nextState = gameState;
						nextSubState = subState;
						gameState = 3;
						subState = 9;
					}
					break;
				}
				default:
					break;
				}
			}
			break;
		case 5:
			// finishing the highest unlocked level unlocks the next level and, while fewer than
			// three are unlocked, one more mode
			if (CardGame.level == unlockedLevels - 1 && unlockedLevels < 5) {
				unlockedLevels++;
				levelUnlocked = true;
				if (unlockedModes < 3) {
					unlockedModes++;
					modeUnlocked = true;
				} else {
					modeUnlocked = false;
				}
			} else {
				levelUnlocked = false;
				modeUnlocked = false;
			}
			// finishing the fifth level while all five are unlocked marks the ending as seen
			if (CardGame.level == unlockedLevels - 1 && unlockedLevels == 5) {
				endingSeen = true;
			}
			pageScroll = 0;
			bestRounds[CardGame.level] = (byte) CardGame.maxRoundsLeft;
			if (!modeUnlocked && !levelUnlocked) {
				stepIndex = 0;
				subState = 3;
			} else {
				subState = 6;
				// the level is advanced only to show the new level's stage behind the unlock text;
				// substate 6 steps it back
				if (levelUnlocked) {
					CardGame.level++;
					loadStage(CardGame.roundLimits[CardGame.level]);
				}
			}
			saveProgress(false);
			return;
		case 6: {
			drawStage(drawGraphics, true);
			String text = "";
			if (levelUnlocked) {
				text = text + getString(124) + getString(173) + "\n" + getString(174) + getString(125) + "\n"
						+ getString(63 + 4 * (unlockedLevels - 1)) + "\n\n";
			}
			if (modeUnlocked) {
				text = text + getString(124) + getString(173) + "\n" + getString(175) + getString(125) + "\n"
						+ getString(89 + unlockedModes - 1);
			}
			drawGraphics.setClip(0, 0, 240, 320);
			int textHeight = fontSmall.textHeight(text);
			fontSmall.drawTextBlock(drawGraphics, text, 120, 160, 0, 10, textHeight, 3);
			drawSoftkeys(-1, 18);
			if ((newKeys & 0x14020) != 0) {
				pageScroll = 0;
				redrawFlags = 127;
				scrollOffset = 0;
				subState = 3;
				// steps back to the level just played before the continue dialog
				if (CardGame.level > 0) {
					CardGame.level--;
				}
				loadStage(0);
				CardGame.playerName = getString(63 + CardGame.level * 4);
				resultMusicPending = true;
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * animates and runs the end-of-hand reward for widget index; in mode 0 it counts the pot into
	 * chips or points, charges penalties or doubles, and may buy rounds back before the next phase
	 */
	public static void drawRewardPanel(int index) {
		if (mode != 0) {
			drawStage(drawGraphics, true);
		}
		// resultStep 0 marks the first call for this reward; the else branch below sets it to 1
		// while the widget animates
		if (resultStep == 0) {
			CardGame.firstGame = false;
			// widget 3 never queues a sound; the others queue their own index as the track
			if (3 != index) {
				queuedSound = index;
			} else {
				queuedSound = -1;
			}
			widgets[index].show(0, 0, true);
			if (mode == 0) {
				String message;
				// screenKind 1 takes messages from 53 strings at 179 and surrendering uses 177;
				// otherwise 232 onward and 178
				if (screenKind == 1) {
					if (CardGame.surrendered) {
						message = getString(177);
					} else {
						message = getString(179 + CardGame.randomBelow(53));
					}
				} else if (CardGame.surrendered) {
					message = getString(178);
				} else {
					message = getString(232 + CardGame.randomBelow(53));
				}
				optionLabels[0] = message;
				stateTimer = 0L;
				widgets[index].moveTo(120, 106);
			} else {
				widgets[index].moveTo(120, 160);
			}
		}
		if (widgets[index].isDone()) {
			if (queuedSound > 0) {
				System.out.println(" playSound ********* 4444444444444 ");
				playMusic(queuedSound);
				queuedSound = -1;
			}
			widgets[index].draw(drawGraphics);
			if (frameCounter % 12 < 6) {
				fontLarge.drawText(drawGraphics, getString(4), 120, 280 + itemHeight + (itemHeight >> 1), 1);
			}
			if (mode == 0) {
				// the pot is counted 15 per frame until a key is pressed or none of the three
				// conditions holds; a pot of 40 goes 25, 10, then 0
				if (newKeys == 0 && (CardGame.pot > 15 || stateTimer < 3000L || CardGame.delayTimer != Long.MIN_VALUE)) {
					drawGraphics.setClip(0, 160, 240, 160);
					drawGraphics.drawRect(0, 106, 240, 160);
					drawStage(drawGraphics, false);
					if (frameCounter % 12 < 6) {
						fontLarge.drawText(drawGraphics, getString(4), 120, 280 + itemHeight + (itemHeight >> 1), 1);
					}
					// screenKind 1 moves the pot into chips, other kinds into bonus points
					int step = Math.min(15, CardGame.pot);
					CardGame.pot -= step;
					if (screenKind == 1) {
						CardGame.chips += step;
					} else {
						CardGame.bonusPoints += step;
					}
					redrawFlags |= 0x20;
					fontLarge.gap = 2;
					int textHeight = fontLarge.textHeight(optionLabels[0]);
					int width = sprites[2].cellWidth(18) - 20;
					String wrapped = fontLarge.wrapText(optionLabels[0], 0, 0, width, 320, textHeight, 0);
					int lines = wrappedLines + 1;
					int glyphHeight = fontLarge.glyphHeight;
					sprites[2].drawFrame(drawGraphics, 18 + lines, 120, 147 - (glyphHeight + fontLarge.gap) * lines / 2, 0, 0, 0);
					fontLarge.drawTextBlock(drawGraphics, wrapped, 120, 147 - (glyphHeight + fontLarge.gap) * lines / 2, 0, 10, textHeight, 17);
					fontLarge.resetLayout();
				} else {
					// settling moves the rest of the pot at once and then applies the charges
					// below
					stopMusic();
					drawStage(drawGraphics, true);
					CardGame.delayTimer = Long.MIN_VALUE;
					if (screenKind == 1) {
						CardGame.chips += CardGame.pot;
						while (CardGame.penalties > 0) {
							// each penalty costs 300 chips
							CardGame.chips -= 300;
							CardGame.penalties--;
						}
					} else {
						CardGame.bonusPoints += CardGame.pot;
						while (CardGame.doubleCount > 0) {
							// each double costs stakeStep plus 50 per round already used plus its
							// position; with stakeStep 100, limit 10, 8 rounds left and 2 doubles,
							// the costs are 250 then 200
							int cost = CardGame.stakeStep + (CardGame.roundLimits[CardGame.level] - CardGame.maxRoundsLeft + CardGame.doubleCount - 1) * 50;
							CardGame.bonusPoints -= cost;
							CardGame.doubleCount--;
						}
					}
					CardGame.pot = 0;
					redrawFlags |= 0x20;
					CardGame.autoPlay = !CardGame.autoPlay;
					// unpaid doubles in a fresh game remove that many rounds, not below 0, and go
					// to phase 12 with message 153
					if (screenKind == 1 && CardGame.doubleCount > 0 && !CardGame.playingOn) {
						CardGame.addMessage(getString(153));
						CardGame.targetRounds = CardGame.maxRoundsLeft - CardGame.doubleCount;
						if (CardGame.targetRounds < 0) {
							CardGame.targetRounds = 0;
						}
						stateTimer = 0L;
						gamePhase = 12;
					} else {
						gamePhase = 0;
						if (screenKind == 2) {
							// penalties in the other screen kind go to play substate 13, which
							// shows string 172
							if (CardGame.penalties > 0) {
								subState = 13;
								System.out.println(" playSound ********* 5555555 ");
								playMusic(5);
							} else {
								if (!CardGame.playingOn) {
									CardGame.targetRounds = CardGame.maxRoundsLeft;
									// buys back rounds while the points cover their cost
									while (CardGame.targetRounds < CardGame.roundLimits[CardGame.level]) {
										// the next round costs stakeStep plus 50 for each round
										// past it; with limit 10 and target 8 that is 100 + 50 =
										// 150, and points must be strictly above the cost
										int cost = CardGame.stakeStep + (CardGame.roundLimits[CardGame.level] - CardGame.targetRounds - 1) * 50;
										if (CardGame.bonusPoints <= cost) {
											break;
										}
										CardGame.bonusPoints -= cost;
										redrawFlags |= 0x20;
										CardGame.targetRounds++;
									}
								}
								// rounds were bought, so message 154 is shown and phase 12 follows
								if (CardGame.targetRounds > CardGame.maxRoundsLeft && !CardGame.playingOn) {
									CardGame.addMessage(getString(154));
									stateTimer = 0L;
									gamePhase = 12;
								}
							}
						}
					}
				}
			}
			// any key after the reward moves mode 1 to phase 9 with both hands hidden, and mode 2
			// to phase 3
			if (newKeys != 0) {
				switch (mode) {
				case 1:
					CardGame.playerHandShown = false;
					CardGame.secondHandShown = false;
					drawStage(drawGraphics, true);
					gamePhase = 9;
					break;
				case 2:
					drawStage(drawGraphics, true);
					gamePhase = 3;
					break;
				default:
					break;
				}
				return;
			}
		} else {
			drawStage(drawGraphics, true);
			resultStep = 1;
			widgets[index].step();
			widgets[index].draw(drawGraphics);
		}
	}

	/**
	 * pre-wraps one long help page with the small font to the screen width less two large glyph
	 * heights; it calls setClip, so it needs drawGraphics, which is set when it runs inside paint
	 */
	private void loadHelpPage(int page) {
		switch (page) {
		case 2:
			pageTexts[page] = getString(474);
			break;
		case 4:
			pageTexts[page] = getString(486);
			break;
		case 5:
			pageTexts[page] = getString(488);
			break;
		default:
			return;
		}
		pageLineHeights[page] = fontSmall.frameHeight(1);
		drawGraphics.setClip(0, 0, 240, 320);
		pageLineHeights[page] = fontSmall.textHeight(pageTexts[page]);
		pageTexts[page] = fontSmall.wrapText(pageTexts[page], 0, 0, 240 - (fontLarge.glyphHeight << 1), 1000, pageLineHeights[page], 1);
		// the line count decides in drawHelpText whether the page needs scrolling
		pageLineCounts[page] = Sprite.countLines(pageTexts[page]);
	}

	/**
	 * draws a titled help page with as many whole lines as fit between the scroll arrows, centring
	 * the block in the spare space, and pages up or down one screen of lines
	 */
	private void drawHelpText(int titleIndex, int top) {
		int area = 320 - top - iconSprite.cellHeight(14) - iconSprite.cellHeight(13) - 10 - 6;
		// with 240 pixels free and lines of 12 plus a gap of 3, 16 lines fit and the spare is 0
		int visibleLines = area / (pageLineHeights[helpPage] + fontSmall.gap);
		int usedHeight = (pageLineHeights[helpPage] + fontSmall.gap) * visibleLines;
		int spare = area - usedHeight;
		if ((redrawFlags & 0x7f) != 0) {
			fontLarge.drawText(drawGraphics, getString(titleIndex), 120, 6, 1);
			if (pageLineCounts[helpPage] > visibleLines) {
				drawScrollingText(pageTexts[helpPage], pageScroll, visibleLines, top + 5 + 3 + iconSprite.cellHeight(14) + spare / 2, usedHeight,
						pageLineCounts[helpPage]);
			} else {
				fontSmall.drawTextBlock(drawGraphics, pageTexts[helpPage], 120, 160, 0, visibleLines, pageLineHeights[helpPage], 3);
			}
			redrawFlags &= ~0x7f;
		}
		if ((newKeys & 0x404) != 0) {
			// paging up moves one screen when that stays above zero, otherwise it snaps back to
			// the first line
			if (pageScroll - visibleLines > 0) {
				pageScroll -= visibleLines;
				redrawFlags = 127;
				return;
			}
			if (pageScroll > 0) {
				pageScroll = 0;
				redrawFlags = 127;
				return;
			}
		} else if ((newKeys & 0x900) != 0 && pageScroll + visibleLines <= pageLineCounts[helpPage]) {
			pageScroll += visibleLines;
			redrawFlags = 127;
		}
	}

	/**
	 * help screen: substate 0 builds the topic list, and substate 1 shows the list when helpPage
	 * is 0 or the page numbered helpPage
	 */
	private void updateHelp() {
		switch (subState) {
		case 0:
			pageScroll = 0;
			if (helpPage == 0) {
				// six topics from strings 451 to 456, spaced by one and a half small glyph heights
				initMenu(451, 457, fontSmall.glyphHeight + (fontSmall.glyphHeight >> 1));
			}
			resetMenuScroll();
			subState = 1;
			return;
		case 1: {
			// keyHit joins the movement, confirm and back bits this screen uses, so any of them
			// triggers a full redraw
			boolean keyHit = (newKeys & 0x1cd24) != 0;
			if (helpPage == 0) {
				drawOptions(drawGraphics, 16, 17, 40, false, false);
				if (keyHit) {
					redrawFlags = 127;
					if ((newKeys & 0x900) != 0) {
						redrawFlags |= 4;
						menuPrevCursor = menuCursor;
						menuCursor = (menuCursor + 1) % menuLabels.length;
						return;
					}
					if ((newKeys & 0x404) != 0) {
						redrawFlags |= 4;
						menuPrevCursor = menuCursor;
						menuCursor = (menuCursor + menuLabels.length - 1) % menuLabels.length;
						return;
					}
					if ((newKeys & 0x14020) != 0) {
						playMusic(3);
						// topic row n opens page n + 1
						helpPage = menuCursor + 1;
						pageScroll = 0;
						return;
					}
					if ((newKeys & 0x8000) != 0) {
						// when help was opened from the pause menu, back returns to that menu with
						// its saved row
						if (hasActiveStage) {
							restoreSubState();
							gameState = 3;
							subState = 7;
							widgets[2].show(0, -1, true);
							return;
						}
						redrawFlags = 0;
						redrawFlags |= 0x7f;
						restoreMenuState();
						gameState = 2;
						subState = 0;
						pendingSound = 1;
						return;
					}
				}
				break;
			}
			fontLarge.textColor = 0;
			fontSmall.textColor = 0;
			if ((redrawFlags & 0x7f) != 0) {
				drawGraphics.setClip(0, 0, 240, 320);
				drawGradient(true, 0, 320);
				drawSoftkeys(16, -1);
				drawGraphics.setClip(0, 0, 240, 320);
			}
			switch (helpPage) {
			case 1:
				if ((redrawFlags & 0x7f) != 0) {
					fontLarge.drawText(drawGraphics, getString(457), 120, 6, 1);
					int smallHeight = fontSmall.glyphHeight;
					int largeHeight = fontLarge.glyphHeight;
					int lines = 0;
					int headings = 0;
					// strings 458 to 472; the first pass counts heading markers and lines to
					// centre the block vertically
					for (int i = 458; i < 473; i++) {
						if (getString(i).equals(headingMarker)) {
							headings++;
						} else {
							lines++;
						}
					}
					int bodyLines = lines - headings;
					int y = (320 - (smallHeight * bodyLines + largeHeight * headings + 3 * bodyLines + 5 * (headings - 1)) - 6 - largeHeight) / 2 + 6
							+ largeHeight - 2;
					currentFont = fontSmall;
					// a heading marker switches the next line to the large font
					for (int i = 458; i < 473; i++) {
						// a heading marker line draws nothing itself but makes the next line
						// large, with 2 extra pixels above it
						if (getString(i).equals(headingMarker)) {
							currentFont = fontLarge;
							y += 2;
						} else {
							currentFont.drawText(drawGraphics, getString(i), 120, y, 1);
							y += 3 + currentFont.glyphHeight;
							currentFont = fontSmall;
						}
					}
					redrawFlags &= ~0x7f;
				}
				break;
			case 2:
				drawHelpText(473, 6 + fontLarge.glyphHeight);
				break;
			case 3:
				if ((redrawFlags & 0x7f) != 0) {
					fontLarge.drawText(drawGraphics, getString(475), 120, 6, 1);
					int top = 6 + fontLarge.glyphHeight + 10;
					// each example entry is a small caption and a row of five cards; the block
					// height also covers both scroll arrows
					int blockHeight = (fontSmall.glyphHeight + sprites[0].frameHeight(0) * 3 / 2) * 3 - (sprites[0].frameHeight(0) >> 1)
							+ iconSprite.cellHeight(14) * 2 + 10;
					int y = (320 - top - blockHeight) / 2 + top;
					scrollTopY = y - iconSprite.cellHeight(14) - 5;
					scrollBottomY = scrollTopY + blockHeight;
					// pageScroll here counts entries, so each step down moves the examples one
					// hand at a time
					int entry = 476 + pageScroll;
					int cardY;
					// entries are drawn while another card row fits above the bottom, and at most
					// up to entry 484
					for (; entry < 485 && y + 16 + sprites[0].frameHeight(0) + 4 < 320; y = cardY + sprites[0].frameHeight(0)
							+ (sprites[0].frameHeight(0) >> 1), entry++) {
						drawGraphics.setClip(0, 0, 240, 320);
						fontSmall.drawText(drawGraphics, getString(entry), 120, y, 1);
						cardY = y + (fontSmall.glyphHeight + fontSmall.gap);
						int cardX = 120 - (sprites[0].frameWidth(0) + 5 << 1) - (sprites[0].frameWidth(0) >> 1);
						for (int card = 0; card < 5; card++) {
							drawGraphics.setClip(cardX, cardY, sprites[0].frameWidth(0), sprites[0].frameHeight(0));
							// card frames come from CardGame.helpHands, one row of five per entry
							sprites[0].drawFrame(drawGraphics, CardGame.helpHands[entry - 476][card], cardX, cardY, 0, 0, 0);
							cardX += sprites[0].frameWidth(0) + 5;
						}
					}
					// helpAtEnd is true once the last entry is on screen, which stops scrolling
					// down
					helpAtEnd = entry == 485;
					drawGraphics.setClip(0, 0, 240, 320);
					if (pageScroll > 0) {
						iconSprite.drawFrame(drawGraphics, 14, 120 - (iconSprite.cellWidth(13) >> 1), scrollTopY, 0, 0, 0);
					}
					if (!helpAtEnd) {
						iconSprite.drawFrame(drawGraphics, 13, 120 - (iconSprite.cellWidth(13) >> 1), scrollBottomY, 0, 0, 0);
					}
					redrawFlags = 0;
				}
				if ((newKeys & 0x404) != 0) {
					if (pageScroll > 0) {
						redrawFlags = 127;
						pageScroll--;
					}
					break;
				}
				if ((newKeys & 0x900) != 0 && !helpAtEnd) {
					redrawFlags = 127;
					pageScroll++;
				}
				break;
			case 4:
				drawHelpText(485, 6 + fontLarge.glyphHeight);
				break;
			case 5:
				drawHelpText(487, 6 + fontLarge.glyphHeight);
				break;
			case 6:
				if ((redrawFlags & 0x7f) != 0) {
					fontLarge.drawText(drawGraphics, getString(489), 120, 6, 1);
					int valueIndex = 1;
					int y = (314 - fontLarge.glyphHeight - 132 - iconSprite.cellHeight(16)) / 2 + 6 + fontLarge.glyphHeight;
					// eleven rows: label strings 490 to 500 at x 4 and value strings 502 to 512 at
					// x 236, so label 490 pairs with value 502
					for (int i = 490; i < 501; i++) {
						fontSmall.drawText(drawGraphics, getString(i), 4, y, 0);
						fontSmall.drawText(drawGraphics, getString(valueIndex + 501), 236, y, 8);
						y += 12;
						valueIndex++;
					}
					redrawFlags &= ~0x7f;
				}
				break;
			default:
				break;
			}
			if (keyHit) {
				// pages 1 and 6 redraw on every key, since they have no scrolling of their own
				if (helpPage == 1 || helpPage == 6) {
					redrawFlags = 127;
				}
				if ((newKeys & 0x8000) != 0) {
					// back from a page opened in the pause menu returns to that menu and reloads
					// the level theme that help replaced
					if (hasActiveStage) {
						redrawFlags = 127;
						restoreSubState();
						gameState = 3;
						subState = 7;
						widgets[2].show(0, -1, true);
						useLevelTheme();
						return;
					}
					// back from a page opened in the main menu's help returns to the topic list
					gameState = 7;
					subState = 0;
					helpPage = 0;
					return;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public static void resetCursorBounce() {
		cursorBounce = 0;
		cursorBounceStep = 1;
	}

	/**
	 * draws the pointer left of cursorX and bounces it; the offset runs in 1/256 pixel units and
	 * turns back at ±128
	 */
	public static void drawCursor() {
		drawGraphics.setClip(cursorX + (cursorBounce >> 8) - iconSprite.cellWidth(9), cursorY, iconSprite.cellWidth(9), iconSprite.cellHeight(9));
		iconSprite.drawFrame(drawGraphics, 9, cursorX + (cursorBounce >> 8) - iconSprite.cellWidth(9), cursorY, 0, 0, 0);
		drawGraphics.setClip(0, 0, 240, 320);
		int elapsed;
		// a negative delta (clock change) and long frames are both treated as 129 ms, so one frame
		// moves at most 256 * 129 / 250 = 132 units
		if (frameDelta < 0) {
			elapsed = 129;
		} else {
			elapsed = frameDelta < 129 ? frameDelta : 129;
		}
		// at 83 ms the step is 256 * 83 / 250 = 84, so the bounce runs 0, 84, 168 then turns, and
		// the icon shifts between pixel offsets -1 and 0
		cursorBounce += cursorBounceStep * 256 * elapsed / 250;
		if (cursorBounce >= 128) {
			cursorBounceStep = -1;
			return;
		}
		if (cursorBounce <= -128) {
			cursorBounceStep = 1;
		}
	}

	/**
	 * draws soft-key icons at the bottom corners 3 pixels from the edge; the caller's clip is
	 * saved and restored, so partial redraws keep their clip
	 */
	public static void drawSoftkeys(int rightFrame, int leftFrame) {
		int clipX = drawGraphics.getClipX();
		int clipY = drawGraphics.getClipY();
		int clipWidth = drawGraphics.getClipWidth();
		int clipHeight = drawGraphics.getClipHeight();
		drawGraphics.setClip(0, 0, 240, 320);
		if (leftFrame != -1) {
			iconSprite.drawFrame(drawGraphics, leftFrame, iconSprite.cellWidth(leftFrame) / 2 + 3, 320, 0, 0, 0);
		}
		if (rightFrame != -1) {
			iconSprite.drawFrame(drawGraphics, rightFrame, 240 - iconSprite.cellWidth(rightFrame) / 2 - 3, 320, 0, 0, 0);
		}
		drawGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * draws the option rows and places the bouncing pointer 10 pixels left of the selected row's
	 * text
	 */
	private static void drawOptionRows(int top, int selected) {
		int rowHeight = fontLarge.textHeight(optionLabels[0]) + 2;
		int y = top;
		for (int i = 0; i < optionRows; i++) {
			fontLarge.drawText(drawGraphics, optionLabels[i], 120, y, 1);
			y += rowHeight;
		}
		int rowY = top;
		for (int i = 0; i < optionRows; i++) {
			int width = fontLarge.textWidth(optionLabels[i]);
			if (i == selected) {
				cursorX = 119 - (width >> 1) - 10;
				cursorY = rowY;
				drawCursor();
			}
			rowY += rowHeight;
		}
	}

	/**
	 * draws text centred on centerX starting 2 pixels below top; fontLarge.gap stays 0 afterwards
	 */
	public static void drawResultText(String text, int centerX, int top) {
		int width = fontLarge.textWidth(text) + 9;
		int y = top - 2;
		int left = centerX - (width >> 1);
		fontLarge.gap = 0;
		int textHeight = fontLarge.textHeight(text);
		fontLarge.drawTextBlock(drawGraphics, text, left + (width >> 1), y + 4, 0, 10, textHeight, 17);
	}

	/**
	 * draws visibleLines lines from firstLine and adds the up arrow when scrolled and the down
	 * arrow while pageScroll is at most totalLines - visibleLines
	 */
	private static void drawScrollingText(String text, int firstLine, int visibleLines, int y, int areaHeight, int totalLines) {
		int arrowWidth = iconSprite.cellWidth(14);
		int arrowHeight = iconSprite.cellHeight(14);
		int textHeight = fontSmall.textHeight(text);
		fontSmall.drawTextBlock(drawGraphics, text, 120, y, firstLine, visibleLines, textHeight, 17);
		if (pageScroll > 0) {
			iconSprite.drawFrame(drawGraphics, 14, 120 - (arrowWidth >> 1), y - 3 - arrowHeight, 0, 0, 0);
		}
		if (pageScroll <= totalLines - visibleLines) {
			iconSprite.drawFrame(drawGraphics, 13, 120 - (arrowWidth >> 1), y + areaHeight + 3 - fontSmall.gap, 0, 0, 0);
		}
	}

	/**
	 * draws a speech bubble at slot A with its tail icon at slot B; bubbleHeight is kept for
	 * updateSelect to place text below the bubble
	 */
	public static void showBubble(String text) {
		int glyphHeight = fontMini.glyphHeight;
		int anchorX = slotAX;
		int top = slotAY;
		bubbleHeight = 0;
		// textWidth is called for its stored result in Sprite.measuredWidth, which the next line
		// reads
		fontMini.textWidth(text);
		String shown;
		int width;
		int lines;
		// text under 75 pixels stays on one line with 4 pixels of padding on each side; longer
		// text is wrapped to 75 pixels and the bubble fits its widest line plus 10
		if (Sprite.measuredWidth < 75) {
			shown = text;
			width = Sprite.measuredWidth + 8;
			lines = 1;
		} else {
			shown = fontMini.wrapText(text, anchorX, top, 75, 100, glyphHeight, 2);
			width = 0;
			int lineStart = 0;
			for (int i = 0; i < shown.length(); i++) {
				if (shown.charAt(i) == '\n' || i == shown.length() - 1) {
					String line = shown.substring(lineStart, i);
					fontMini.textWidth(line);
					if (Sprite.measuredWidth > width) {
						width = Sprite.measuredWidth;
					}
					lineStart = i + 1;
				}
			}
			width += 10;
			lines = wrappedLines + 1;
		}
		int textHeight = (lines - 1) * (glyphHeight + fontMini.gap) + glyphHeight;
		bubbleHeight = textHeight + 10;
		// the bubble is shifted by its width times the slot gap over 83; with slot B at 150, slot
		// A at 120 and width 83, x is 150 - 30 = 120
		int x = slotBX - width * (slotBX - anchorX) / 83;
		// the bubble is kept at least 5 pixels from the left edge and inside x 236 on the right
		if (x < 5) {
			x = 5;
		}
		if (x - 1 + width + 2 > 235) {
			x = 236 - width - 2;
		}
		// the clip covers from the tail point down to the bubble's bottom edge, so the tail and
		// box are drawn together
		drawGraphics.setClip(x - 1, slotBY - 1, width + 2, bubbleHeight + top - slotBY + 2);
		drawGraphics.setColor(2162877);
		drawGraphics.fillRoundRect(x - 1, top - 1, width + 2, bubbleHeight + 2, 6, 6);
		drawGraphics.setColor(16777215);
		drawGraphics.fillRoundRect(x, top, width, bubbleHeight, 6, 6);
		iconSprite.drawFrame(drawGraphics, 11, slotBX, slotBY, 0, 0, 0);
		fontMini.drawTextBlock(drawGraphics, shown, x + (width >> 1), top + (bubbleHeight - textHeight) / 2, 0, lines, glyphHeight, 17);
	}

	/**
	 * clears the screen and draws the progress box with up to five random card faces, one per
	 * finished loading step
	 */
	private static void drawLoadingBar(int steps) {
		drawGraphics.setColor(0);
		drawGraphics.setClip(0, 0, 240, 320);
		drawGraphics.fillRect(0, 0, 240, 320);
		drawGraphics.setColor(16777215);
		drawGraphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		if (fontLarge != null) {
			// fontLarge is null before loading substate 2 has run, so the text is skipped then
			fontLarge.drawText(drawGraphics, getString(3), 120, listTop, 17);
		}
		if (steps > 5) {
			steps = 5;
		}
		for (int i = 0; i < steps; i++) {
			int x = boxX + 2 + i * sprites[0].frameWidth(0);
			int y = boxY + 2;
			drawGraphics.setClip(x, y, sprites[0].frameWidth(0), sprites[0].frameHeight(0));
			sprites[0].drawFrame(drawGraphics, CardGame.randomBelow(52), x, y, 0, 0, 0);
		}
	}

	/**
	 * erases the pointer area beside a label by redrawing what lies behind it, then draws the
	 * pointer when visible; the source depends on the screen: theme, gradient for help, plus stage
	 * and panel when shown
	 */
	private static void drawPanel(boolean visible, int x, int y, boolean withPanel) {
		y += 2;
		drawGraphics.setClip(x - iconSprite.cellWidth(9) + menuShiftX - 1, y, iconSprite.cellWidth(9) + 2, iconSprite.cellHeight(9));
		if (themeImage != null) {
			// the promo screen's substate 4 draws the theme from the top centre (anchor 17, TOP |
			// HCENTER)
			if (gameState == 11 && subState == 4) {
				drawGraphics.drawImage(themeImage, 120, 2, 17);
			} else if (gameState != 7) {
				drawBackdrop();
			} else {
				drawGradient(true, y, y + iconSprite.cellHeight(9));
			}
		} else {
			drawGraphics.setColor(0);
			drawGraphics.fillRect(0, 0, 240, 320);
		}
		// the stage is also redrawn behind the result screen's continue dialog (state 5, substate
		// 4)
		if (gameState != 11 && (hasActiveStage || subState == 4 && gameState == 5)) {
			drawGraphics.drawImage(stageImage, stageX, stageY, 20);
			if (hotspotCount > 0) {
				for (int i = 0; i < hotspotCount; i++) {
					iconSprite.drawFrame(drawGraphics, 12, hotspotX[i], hotspotY[i], 0, 0, 0);
				}
			}
		}
		if (withPanel) {
			sprites[2].drawFrame(drawGraphics, dialogIcon, 120, 160, 0, 0, 0);
		}
		if (visible) {
			iconSprite.drawFrame(drawGraphics, 9, x - iconSprite.cellWidth(9) + menuShiftX, y, 0, 0, 0);
		}
		drawGraphics.setClip(0, 0, 240, 320);
	}

	/**
	 * draws the level details column centred at x 170 only on flag 8: name, extra line, difficulty
	 * stars, then the three best scores with values aligned after the widest label
	 */
	private static void drawStats(Graphics g) {
		if ((redrawFlags & 8) != 0) {
			drawStage(g, true);
			fontLarge.drawText(g, getString(63 + CardGame.level * 4), 170, 5, 1);
			int nameHeight = fontLarge.textHeight(CardGame.playerName);
			int y = 5 + (nameHeight + (nameHeight >> 1));
			String extra = getString(66 + CardGame.level * 4);
			if (!extra.trim().equals("0")) {
				String line = extra + getString(83);
				fontSmall.drawText(g, line, 170, y, 1);
			}
			int extraHeight = fontLarge.textHeight(getString(83));
			int labelY = y + (extraHeight + (extraHeight >> 1));
			fontLarge.drawText(g, getString(84), 170, 5 + labelY, 1);
			int iconY = labelY + (fontLarge.textHeight(getString(84)) << 1);
			int iconWidth = iconSprite.cellWidth(12);
			int stars = CardGame.level + 1;
			int iconX = 170 - stars * iconWidth / 2;
			for (int i = 0; i < stars; i++) {
				iconSprite.drawFrame(g, 12, iconX + i * iconWidth, iconY, 0, 0, 0);
			}
			int recordsY = iconY + (iconSprite.cellHeight(12) + (iconSprite.cellHeight(12) >> 1));
			fontLarge.drawText(g, getString(85), 170, recordsY, 1);
			int recordsHeight = fontLarge.textHeight(getString(85));
			int labelWidth = 0;
			int valueWidth = 0;
			int rowY = recordsY + (recordsHeight + (recordsHeight >> 1));
			for (int i = 0; i < 3; i++) {
				int width = fontSmall.textWidth(getString(86 + i) + " : ");
				if (labelWidth < width) {
					labelWidth = width;
				}
				int amountWidth = fontSmall.textWidth(CardGame.formatAmount(bestScores[3 * CardGame.level + i]));
				if (valueWidth < amountWidth) {
					valueWidth = amountWidth;
				}
			}
			// label and value columns are centred together as one block around x 170
			int left = 170 - (valueWidth + labelWidth) / 2;
			for (int i = 0; i < 3; i++) {
				fontSmall.drawText(g, getString(86 + i) + " : ", left, rowY, 0);
				fontSmall.drawText(g, CardGame.formatAmount(bestScores[3 * CardGame.level + i]), left + labelWidth, rowY, 0);
				int rowHeight = fontLarge.textHeight(getString(86 + i));
				rowY += rowHeight + (rowHeight >> 1);
			}
			redrawFlags &= ~8;
		}
	}

	/**
	 * record ids start at 1; empty records are added until recordId exists, then it is overwritten
	 * with length bytes
	 */
	private static boolean writeRecord(int recordId, byte[] data, int length) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Manga", true);
			while (store.getNumRecords() < recordId) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(recordId, data, 0, length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
				}
			}
			return false;
		}
	}

	/**
	 * gives null when the store does not exist or recordId is past the last record
	 */
	private static byte[] readRecord(int recordId) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore("Manga", false);
			if (recordId <= store.getNumRecords()) {
				data = store.getRecord(recordId);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * the store list is checked first so readRecord is not asked to open a missing store; a first
	 * byte of 0xff counts as no record
	 */
	private static boolean hasRecord(int recordId) {
		boolean found = false;
		try {
			String[] stores = RecordStore.listRecordStores();
			if (stores != null) {
				for (int i = 0; i < stores.length; i++) {
					byte[] data;
					if (stores[i].compareTo("Manga") == 0 && (data = readRecord(recordId)) != null && data[0] != -1) {
						found = true;
					}
				}
			}
		} catch (Exception e) {
		}
		return found;
	}

	/**
	 * packs progress into record 1: 15 scores of 2 bytes, chips and points of 4 bytes each, 5
	 * round counts, unlocked levels and modes, level and rounds, and six flags, 53 of the 90 bytes
	 */
	public static void saveProgress(boolean commitScores) {
		try {
			byte[] data = new byte[90];
			int pos = 0;
			for (int i = 0; i < 15; i++) {
				int score = bestScores[i];
				// only the low 16 bits of each score are stored, low byte first
				data[pos++] = (byte) (score & 0xff);
				data[pos++] = (byte) (score >> 8);
			}
			// true stores the live chips and points and makes them the saved values; false stores
			// the last saved values, so an unfinished session does not change them
			if (commitScores) {
				data[pos++] = (byte) (CardGame.chips & 0xff);
				data[pos++] = (byte) (CardGame.chips >> 8 & 0xff);
				data[pos++] = (byte) (CardGame.chips >> 16 & 0xff);
				data[pos++] = (byte) (CardGame.chips >> 24 & 0xff);
				data[pos++] = (byte) (CardGame.bonusPoints & 0xff);
				data[pos++] = (byte) (CardGame.bonusPoints >> 8 & 0xff);
				data[pos++] = (byte) (CardGame.bonusPoints >> 16 & 0xff);
				data[pos++] = (byte) (CardGame.bonusPoints >> 24 & 0xff);
				CardGame.savedChips = CardGame.chips;
				CardGame.savedPoints = CardGame.bonusPoints;
			} else {
				data[pos++] = (byte) (CardGame.savedChips & 0xff);
				data[pos++] = (byte) (CardGame.savedChips >> 8 & 0xff);
				data[pos++] = (byte) (CardGame.savedChips >> 16 & 0xff);
				data[pos++] = (byte) (CardGame.savedChips >> 24 & 0xff);
				data[pos++] = (byte) (CardGame.savedPoints & 0xff);
				data[pos++] = (byte) (CardGame.savedPoints >> 8 & 0xff);
				data[pos++] = (byte) (CardGame.savedPoints >> 16 & 0xff);
				data[pos++] = (byte) (CardGame.savedPoints >> 24 & 0xff);
			}
			for (int i = 0; i < 5; i++) {
				data[pos++] = bestRounds[i];
			}
			data[pos++] = (byte) unlockedLevels;
			data[pos++] = (byte) unlockedModes;
			// the career path stores the live level and rounds; quick play keeps the saved ones
			if (fromSelect) {
				data[pos++] = (byte) CardGame.level;
				data[pos++] = (byte) CardGame.maxRoundsLeft;
			} else {
				data[pos++] = (byte) CardGame.savedLevel;
				data[pos++] = (byte) CardGame.savedRounds;
			}
			data[pos++] = (byte) (endingSeen ? 1 : 0);
			data[pos++] = (byte) (resumeAvailable ? 1 : 0);
			data[pos++] = mode;
			data[pos++] = (byte) (CardGame.playingOn ? 1 : 0);
			data[pos++] = (byte) (firstPlayThrough ? 1 : 0);
			data[pos++] = (byte) (firstRun ? 1 : 0);
			writeRecord(1, data, pos);
		} catch (Exception e) {
		}
	}

	/**
	 * reads record 1 in the order saveProgress writes it; a missing record makes data null and the
	 * exception leaves every value as it was
	 */
	private static void loadProgress() {
		try {
			byte[] data = readRecord(1);
			int pos = 0;
			for (int i = 0; i < 15; i++) {
				bestScores[i] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
			}
			CardGame.chips = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
			CardGame.bonusPoints = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
			CardGame.savedChips = CardGame.chips;
			CardGame.savedPoints = CardGame.bonusPoints;
			for (int i = 0; i < 5; i++) {
				bestRounds[i] = data[pos++];
			}
			// levels, modes, level and rounds are read as signed bytes; a stored 0 for levels or
			// modes is raised to 1
			unlockedLevels = data[pos++];
			unlockedModes = data[pos++];
			CardGame.level = data[pos++];
			CardGame.maxRoundsLeft = data[pos++];
			if (unlockedLevels == 0) {
				unlockedLevels = 1;
			}
			if (unlockedModes == 0) {
				unlockedModes = 1;
			}
			CardGame.savedLevel = CardGame.level;
			CardGame.savedRounds = CardGame.maxRoundsLeft;
			endingSeen = data[pos++] == 1;
			resumeAvailable = data[pos++] == 1;
			mode = data[pos++];
			CardGame.playingOn = data[pos++] == 1;
			firstPlayThrough = data[pos++] == 1;
			// the last flag is read without advancing pos since nothing follows it
			firstRun = data[pos] == 1;
		} catch (Exception e) {
		}
	}

	/**
	 * writes a fresh default record when none is present, before anything reads progress
	 */
	private void checkSaveData() {
		try {
			if (!hasRecord(1)) {
				resetProgress();
				saveProgress(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * synchronized with startMidi so a stop and a start cannot interleave; the player is stopped
	 * only if started, then released and dropped
	 */
	public static synchronized void stopMusic() {
		if (midiPlayer != null) {
			try {
				System.out.println("  STOPPIND SOUND ************************* ");
				System.out.println(" ");
				if (midiPlayer.getState() == Player.STARTED) {
					midiPlayer.stop();
				}
				midiPlayer.deallocate();
				midiPlayer.close();
				midiPlayer = null;
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * only queues the track; the frame thread starts it in pollMusic, so calls from the event
	 * thread do not create players there
	 */
	public static void playMusic(int index) {
		System.out.println(" midIndex midIndex midIndex " + index);
		if (!soundEnabled) {
			return;
		}
		// only tracks 0 to 11 exist in soundData; higher indices are ignored
		if (index < 12) {
			pendingMidi = index;
		}
	}

	/**
	 * keeps all twelve tracks in memory so startMidi can build a player from bytes without
	 * reopening the archive
	 */
	private static void loadSounds() {
		soundData = new byte[12][];
		openArchive("/snd");
		for (int i = 0; i < 12; i++) {
			try {
				soundData[i] = readEntry(i);
			} catch (Exception e) {
			}
		}
		closeArchive();
	}

	private void pollMusic() {
		if (pendingMidi >= 0) {
			startMidi();
			pendingMidi = -1;
		}
	}

	/**
	 * replaces any current player with one for the queued track; realize and prefetch come before
	 * start as the player lifecycle requires, and any failure leaves no music playing
	 */
	private static synchronized void startMidi() {
		try {
			stopMusic();
			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[pendingMidi]), "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			System.out.println(" STARTING SOUND ********************************* ");
			midiPlayer.start();
		} catch (IOException e) {
		} catch (MediaException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * credits: substate 2 is the first page with the app version, 1 shows each later page up to a
	 * ^ line, and 3 is the ending screen
	 */
	private void updateCredits() {
		switch (subState) {
		case 1:
			if ((redrawFlags & 0x7f) != 0) {
				drawGraphics.setClip(0, 0, 240, 320);
				drawGradient(false, 0, 320);
				drawSoftkeys(16, 18);
				drawGraphics.setClip(0, 0, 240, 320);
				currentFont = fontSmall;
				int lines = 0;
				int trailingBlank = 0;
				// a page starts just after the last index drawn; the first pass counts non-heading
				// lines to centre the page at 14 pixels per line
				creditIndex = creditOffset + 1;
				while (creditIndex < 450 && !getString(creditIndex).equals("^")) {
					if (!getString(creditIndex).equals(headingMarker)) {
						lines++;
					}
					if (getString(creditIndex) == "") {
						trailingBlank++;
					} else {
						trailingBlank = 0;
					}
					creditIndex++;
				}
				int y = (320 - (lines - trailingBlank) * 14) / 2;
				creditIndex = creditOffset + 1;
				while (creditIndex < 450) {
					if (getString(creditIndex).equals(headingMarker)) {
						currentFont = fontLarge;
					} else {
						if (getString(creditIndex).equals("^")) {
							break;
						}
						currentFont.drawText(drawGraphics, getString(creditIndex), 120, y, 1);
						currentFont = fontSmall;
						y += 14;
					}
					creditIndex++;
				}
				redrawFlags &= ~0x7f;
			}
			stateTimer += frameDelta;
			if ((newKeys & 0x8000) != 0) {
				stateTimer = 0L;
				System.out.println(" ********* doing for LEFTTTTT ************* ");
				// back keeps the position but returns to the main menu
				creditOffset = creditIndex;
				redrawFlags = 127;
				restoreMenuState();
				pendingSound = 1;
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				gameState = 2;
				subState = 0;
			}
			if ((newKeys & 0x10000) != 0) {
				creditOffset = creditIndex;
				System.out.println(" _creditLine " + creditOffset);
				// when the last page reached index 450 there is nothing left, so the next press
				// returns to the menu
				if (creditOffset == 450) {
					System.out.println(" ************************* MAIN MENU ******** ");
					redrawFlags = 127;
					restoreMenuState();
					pendingSound = 1;
					redrawFlags = 0;
					redrawFlags |= 0x7f;
					gameState = 2;
					subState = 0;
					return;
				}
				stateTimer = 0L;
				redrawFlags = 127;
				return;
			}
			break;
		case 2:
			if ((redrawFlags & 0x7f) != 0) {
				drawGraphics.setClip(0, 0, 240, 320);
				drawGradient(false, 0, 320);
				drawSoftkeys(16, 18);
				drawGraphics.setClip(0, 0, 240, 320);
				currentFont = fontSmall;
				int lines = 0;
				// page one is strings 321 up to the first ^ line, with a blank line count from the
				// wrapped text under it
				for (int i = 321; i < 450 && !getString(i).equals("^"); i++) {
					if (!getString(i).equals(headingMarker)) {
						lines++;
					}
				}
				subtitleText = fontLarge.wrapText(getString(320), 5, 5, 235, 315, 10, 0);
				int y = (320 - (lines + wrappedLines) * 14) / 2 - 5;
				// creditOffset ends on the ^ line, so the next page in substate 1 begins right
				// after it
				creditOffset = 321;
				while (creditOffset < 450 && !getString(creditOffset).equals("^")) {
					if (getString(creditOffset).equals(headingMarker)) {
						currentFont = fontLarge;
					} else {
						if (creditOffset == 323) {
							String line = getString(323) + " " + GloftSPMG.midlet.getAppProperty(appVersionKey);
							fontSmall.drawText(drawGraphics, line, 120, y, 1);
						} else {
							currentFont.drawText(drawGraphics, getString(creditOffset), 120, y, 1);
						}
						currentFont = fontSmall;
						y += 14;
					}
					creditOffset++;
				}
				fontSmall.drawTextBlock(drawGraphics, subtitleText, 120, y, 0, 100, 14, 1);
				redrawFlags &= ~0x7f;
			}
			if ((newKeys & 0x8000) != 0) {
				restoreMenuState();
				gameState = 2;
				subState = 0;
				pendingSound = 1;
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				return;
			}
			if ((newKeys & 0x10000) != 0) {
				stateTimer = 0L;
				subState = 1;
				redrawFlags = 127;
				return;
			}
			break;
		case 3:
			if ((redrawFlags & 0x7f) != 0) {
				System.out.println("end screen draw");
				drawGraphics.setClip(0, 0, 240, 320);
				drawGradient(false, 0, 320);
				drawSoftkeys(-1, 18);
				drawGraphics.setClip(0, 0, 240, 320);
				String text = getString(513);
				String wrapped = fontLarge.wrapText(text, 0, 0, 220, 1000, 10, 0);
				fontLarge.drawTextBlock(drawGraphics, wrapped, 120, 160, 0, 10, 14, 3);
				redrawFlags &= ~0x7f;
			}
			if ((newKeys & 0x10000) != 0) {
				// the promo screen opens from the ending only when Promo.isLicensed() is true;
				// otherwise the key does nothing here
				if (Promo.isLicensed()) {
					System.out.println(" playSound ********* 111111111111 ");
					playMusic(3);
					redrawFlags = 0;
					redrawFlags |= 0x7f;
					resetCursorBounce();
					gameState = 11;
					subState = 0;
					saveMenuState();
					System.gc();
					Promo.showMessage(getString(3), 0);
					return;
				}
				break;
			}
			if ((newKeys & 0x8000) != 0) {
				System.out.println(" playSound ********* 222222222 ");
				playMusic(3);
				restoreMenuState();
				pendingSound = 1;
				redrawFlags = 0;
				redrawFlags |= 0x7f;
				gameState = 2;
				subState = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * gameplay: substates 0 to 2 set up the mode, 3 runs the rules each frame, 4 exits to the
	 * menu, 5 to 8 are the pause menu, 9 is the best-score banner, 10 to 13 end a session and 14
	 * confirms quitting
	 */
	private void updatePlaying() {
		switch (subState) {
		case 0:
			stepIndex = 0;
			infoLines = new String[6];
			switch (mode) {
			case 0:
				CardGame.setupTableLayout();
				break;
			case 1:
				CardGame.allocateHands();
				break;
			case 2:
				CardGame.initDrawPoker();
				break;
			default:
				break;
			}
			menuCursor = 0;
			subState = 1;
			return;
		// a one-frame gap between mode setup and the start of the hand
		case 1:
			subState = 2;
			return;
		case 2:
			hasActiveStage = true;
			panelCellWidth = panelSprite.cellWidth(2);
			panelCellHeight = panelSprite.cellHeight(2);
			// the table width left after three panel cells
			panelMargin = 240 - panelCellWidth * 3;
			CardGame.playerName = getString(63 + CardGame.level * 4);
			switch (mode) {
			case 0:
				CardGame.startShowdown();
				break;
			case 1:
				CardGame.resetTable();
				break;
			case 2:
				CardGame.startGame();
				break;
			default:
				break;
			}
			subState = 3;
			return;
		case 3:
			// the info lines are rebuilt only when a rule step flagged 0x20
			if ((redrawFlags & 0x20) != 0) {
				CardGame.setInfoLines(mode);
			}
			switch (mode) {
			case 0:
				CardGame.stepShowdown();
				break;
			case 1:
				CardGame.stepTwentyOne();
				break;
			case 2:
				CardGame.stepRound();
				break;
			default:
				break;
			}
			return;
		case 4:
			// leaving play frees the stage and theme and goes back to the main menu on its saved
			// row
			hasActiveStage = false;
			releaseStageImage(true);
			stopMusic();
			useBackgroundTheme();
			gameState = 2;
			redrawFlags = 0;
			redrawFlags |= 0x7f;
			subState = 0;
			restoreMenuState();
			break;
		case 5:
			stopMusic();
			switch (mode) {
			case 0:
				// each mode has its own pause label range: 34 to 41, 42 to 48 and 49 to 56
				showDialog(34, 42, -1, false, menuCursor);
				break;
			case 1:
				showDialog(42, 49, -1, false, menuCursor);
				break;
			case 2:
				showDialog(49, 57, -1, false, menuCursor);
				break;
			default:
				break;
			}
			resetCursorBounce();
			if ((redrawFlags & 8) != 0) {
				drawStage(drawGraphics, true);
			}
			subState = 6;
			// falls through
		case 6: {
			// widget 2 animates until frame (8 - span) * 2: 0 for the 8-item menus, 2 for mode 1's
			// 7-item menu
			int hiddenItems = 8 - dialogSpan;
			int targetFrame = hiddenItems << 1;
			if (!widgets[2].hasReached(targetFrame)) {
				// a full-dirty frame repaints the stage once before the widget starts drawing over
				// it
				if (redrawFlags == 127) {
					drawStage(drawGraphics, true);
					redrawFlags = 0;
				}
				widgets[2].step();
				widgets[2].draw(drawGraphics);
				return;
			}
			subState = 7;
			redrawFlags = 127;
		}
			// falls through
		case 7:
			if ((redrawFlags & 8) != 0) {
				drawStage(drawGraphics, true);
			}
			drawDialog(true, true);
			drawSoftkeys(16, 17);
			if (handleMenuInput(true)) {
				// mode 1's menu has one row fewer than the others, so rows past 2 are shifted to
				// line up with the shared cases
				if (mode == 1 && menuCursor > 2) {
					menuCursor++;
				}
				// quick play has no save-and-quit row, so its row 5 maps to the plain quit case 6
				if (!fromSelect && menuCursor == 5) {
					menuCursor = 6;
				}
				switch (menuCursor) {
				case 0:
					subState = 3;
					endMenu();
					redrawFlags |= 0x7f;
					for (int i = 0; i < 11; i++) {
						CardGame.seatRedraw[i] = true;
					}
					break;
				case 1:
					// sound toggles in place and row 1's label swaps between the mode's on and off
					// strings
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						switch (mode) {
						case 0:
							menuLabels[1] = getString(35);
							break;
						case 1:
							menuLabels[1] = getString(43);
							break;
						case 2:
							menuLabels[1] = getString(50);
							break;
						default:
							break;
						}
					} else {
						stopMusic();
						switch (mode) {
						case 0:
							menuLabels[1] = getString(36);
							break;
						case 1:
							menuLabels[1] = getString(44);
							break;
						case 2:
							menuLabels[1] = getString(51);
							break;
						default:
							break;
						}
					}
					redrawFlags = 127;
					break;
				case 2:
				case 3:
					useBackgroundTheme();
					endMenu();
					redrawFlags = 127;
					gameState = 7;
					subState = 0;
					saveSubState();
					// help opens at the mode's first page plus 0 or 1 for the row; mode 2's rows
					// give pages 5 and 6
					helpPage = helpPageBase[mode] + (menuCursor - 2);
					break;
				case 4:
					nextSubState = 7;
					subState = 8;
					saveSubState();
					break;
				case 5:
					saveSubState();
					endMenu();
					showDialog(116, 117, 30, true, 1);
					saveOnQuit = true;
					redrawFlags = 127;
					subState = 14;
					break;
				case 6:
					// case 6 undoes the shift made above for quick play, so the saved row matches
					// the row shown
					if (!fromSelect) {
						menuCursor--;
					}
					saveSubState();
					endMenu();
					showDialog(116, 117, 29, true, 1);
					saveOnQuit = false;
					redrawFlags = 127;
					subState = 14;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 8:
			drawStageScreen(16);
			if ((newKeys & 0x8000) != 0) {
				// returning from substate 8 to the pause menu undoes mode 1's row shift before
				// showing the menu again
				if (nextSubState == 7) {
					redrawFlags = 127;
					restoreSubState();
					if (mode == 1) {
						menuCursor--;
					}
					gameState = 3;
					subState = 7;
					widgets[2].show(0, -1, true);
					return;
				}
				subState = nextSubState;
				redrawFlags = 127;
				for (int i = 0; i < 11; i++) {
					CardGame.seatRedraw[i] = true;
				}
			}
			break;
		case 9:
			drawStageScreen(-1);
			sprites[2].drawFrame(drawGraphics, 16, 120, 160, 0, 0, 0);
			fontLarge.drawText(drawGraphics, getString(176), 120, 160, 1);
			drawSoftkeys(-1, 18);
			if ((newKeys & 0x14020) != 0) {
				gameState = nextState;
				subState = nextSubState;
				return;
			}
			break;
		case 10:
			// the career path keeps the lower round count as the level's record
			if (fromSelect && CardGame.maxRoundsLeft < bestRounds[CardGame.level]) {
				bestRounds[CardGame.level] = (byte) CardGame.maxRoundsLeft;
			}
			CardGame.playingOn = false;
			resumeAvailable = false;
			saveProgress(false);
			// a new best needs more chips than the old best and no penalties; the banner then goes
			// to substate 4 to leave play
			if (CardGame.chips > bestScores[CardGame.level * 3 + mode] && CardGame.penalties == 0) {
				bestScores[CardGame.level * 3 + mode] = CardGame.chips;
				subState = 9;
				nextState = 3;
				nextSubState = 4;
				return;
			}
			subState = 4;
			return;
		case 11:
			// the stage image follows the target round count before it is shown
			if (CardGame.maxRoundsLeft != CardGame.targetRounds) {
				loadStage(CardGame.targetRounds);
			}
			drawStageScreen(-1);
			drawSoftkeys(-1, 18);
			if ((newKeys & 0x10020) != 0) {
				stopMusic();
				CardGame.maxRoundsLeft = CardGame.targetRounds;
				// rounds left continue the game; at 0 the session ends, and the career path saves
				// the live chips and points
				if (CardGame.maxRoundsLeft > 0) {
					subState = 3;
					gamePhase = 0;
					return;
				}
				if (fromSelect) {
					resumeAvailable = false;
					saveProgress(true);
				}
				stateTimer = 0L;
				subState = 12;
				hasActiveStage = false;
				return;
			}
			break;
		case 12: {
			drawStageScreen(-1);
			drawSoftkeys(-1, 18);
			// -1 marks the wait as over; before that 100 ms must pass so a held key cannot skip
			// the screen
			if (stateTimer == -1L) {
				int newBest = 0;
				if (CardGame.chips > bestScores[CardGame.level * 3 + mode] && CardGame.penalties == 0) {
					newBest = CardGame.chips;
				}
				if (newBest != 0) {
					bestScores[CardGame.level * 3 + mode] = newBest;
				}
				if ((newKeys & 0x14020) != 0) {
					endMenu();
					gameState = 5;
					subState = 5;
				}
			} else {
				stateTimer += frameDelta;
				if (stateTimer >= 100L) {
					stateTimer = -1L;
				}
			}
			String text;
			if (CardGame.level >= unlockedLevels - 1 && !endingSeen) {
				text = getString(305 + CardGame.level);
			} else {
				text = getString(315 + CardGame.level);
			}
			String wrapped = fontLarge.wrapText(text, 0, 0, 220, 1000, 10, 0);
			fontLarge.drawTextBlock(drawGraphics, wrapped, 120, 160, 0, 10, 14, 3);
			return;
		}
		case 13:
			drawStageScreen(-1);
			fontLarge.drawText(drawGraphics, getString(172), 120, 160, 1);
			drawSoftkeys(-1, 18);
			if ((newKeys & 0x14020) != 0) {
				subState = 10;
				return;
			}
			break;
		case 14:
			if ((redrawFlags & 8) != 0) {
				drawStage(drawGraphics, true);
			}
			drawDialog(true, true);
			drawSoftkeys(-1, 17);
			// row 0 quits, row 1 returns to the pause menu on its saved row
			if (handleMenuInput(false)) {
				switch (menuCursor) {
				case 0:
					pendingSound = -1;
					hasActiveStage = false;
					// save-and-quit keeps resume available so level select can continue this level
					// later
					if (saveOnQuit) {
						resumeAvailable = true;
						int newBest = 0;
						if (CardGame.chips > bestScores[CardGame.level * 3 + mode] && CardGame.penalties == 0) {
							newBest = CardGame.chips;
						}
						if (newBest != 0) {
							bestScores[CardGame.level * 3 + mode] = newBest;
							subState = 9;
							nextState = 3;
							nextSubState = 4;
						} else {
							subState = 4;
						}
						saveProgress(false);
						endMenu();
						break;
					}
					// plain quit in the career path clears the resume and may lead to the ending
					// when the last level was played out to 0 rounds on the first playthrough
					CardGame.playingOn = false;
					if (fromSelect) {
						int newBest = 0;
						resumeAvailable = false;
						if (CardGame.chips > bestScores[CardGame.level * 3 + mode] && CardGame.penalties == 0) {
							newBest = CardGame.chips;
						}
						if (newBest != 0) {
							bestScores[CardGame.level * 3 + mode] = newBest;
							subState = 9;
							nextState = 10;
							nextSubState = 0;
							if (CardGame.level + 1 == 5 && firstPlayThrough && CardGame.maxRoundsLeft == 0) {
								nextState = 6;
								nextSubState = 3;
								if (!Promo.isLicensed()) {
									nextSubState = 2;
								}
								System.out.println("end game screen2");
								firstPlayThrough = false;
								CardGame.playingOn = false;
								resumeAvailable = false;
								saveProgress(false);
							}
						} else {
							gameState = 10;
							subState = 0;
							if (CardGame.level + 1 == 5 && firstPlayThrough && CardGame.maxRoundsLeft == 0) {
								gameState = 6;
								subState = 3;
								if (!Promo.isLicensed()) {
									subState = 2;
								}
								System.out.println("end game screen3");
								firstPlayThrough = false;
								CardGame.playingOn = false;
								resumeAvailable = false;
								saveProgress(false);
							}
						}
						if (CardGame.playingOn) {
							CardGame.level++;
						}
						resetRounds();
						saveProgress(false);
					} else {
						int newBest = 0;
						if (CardGame.chips > bestScores[CardGame.level * 3 + mode] && CardGame.penalties == 0) {
							newBest = CardGame.chips;
						}
						int level = CardGame.level;
						byte playedMode = mode;
						// quick play reloads the saved progress to drop the session's changes, but
						// keeps any new best, using the level and mode captured before the reload
						loadProgress();
						if (newBest != 0) {
							bestScores[level * 3 + playedMode] = newBest;
							subState = 9;
							nextState = 3;
							nextSubState = 4;
						} else {
							subState = 4;
						}
						saveProgress(false);
					}
					endMenu();
					break;
				case 1:
					endMenu();
					redrawFlags = 8;
					subState = 5;
					restoreSubState();
					if (mode == 1) {
						menuCursor--;
					}
					break;
				default:
					break;
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * gives the current level its full round limit and resets every level's recorded rounds to its
	 * limit
	 */
	private static void resetRounds() {
		CardGame.maxRoundsLeft = CardGame.roundLimits[CardGame.level];
		for (int i = 0; i < 5; i++) {
			bestRounds[i] = CardGame.roundLimits[i];
		}
	}

	/**
	 * the default state for a new player: one level and one mode unlocked, no scores, full rounds,
	 * and first-run flags set again
	 */
	private static void resetProgress() {
		CardGame.firstGame = true;
		unlockedLevels = 1;
		unlockedModes = 1;
		endingSeen = false;
		for (int level = 0; level < 5; level++) {
			for (int modeIndex = 0; modeIndex < 3; modeIndex++) {
				bestScores[level * 3 + modeIndex] = 0;
			}
		}
		for (int i = 0; i < 5; i++) {
			bestRounds[i] = CardGame.roundLimits[i];
		}
		resumeAvailable = false;
		CardGame.level = 0;
		CardGame.maxRoundsLeft = CardGame.roundLimits[CardGame.level];
		firstPlayThrough = true;
		firstRun = true;
	}
}
