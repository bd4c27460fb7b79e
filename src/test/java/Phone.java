import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, as the phone loads it (its own class loader,
 * which serves the game's resources), presses keys and reads the game's state by name.
 */
final class Phone {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	/**
	 * MIDP gives the number keys their character codes, so the 5 key is sent as '5' (53).
	 */
	static final int FIVE = '5';

	interface Condition {
		boolean holds() throws Exception;
	}

	interface Change {
		void make() throws Exception;
	}

	static Object midlet;

	static void start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "GloftSPMG.jad", "GloftSPMG" });
		// Fields are read from the game's canvas, so its display must exist first; the phone gets
		// up to 20 seconds.
		waitUntil("the MIDlet runs", () -> MIDletBridge.getCurrentMIDlet() != null && get("GameCanvas", "display") != null, 20000);
	}

	/** Starts the phone and goes through the logo, the sound question, the intro and the title to the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		waitUntil("the sound question", () -> state() == 1 && sub() == 6, 20000);
		if (sound) {
			press(UP);
		}
		press(FIRE);
		waitUntil("the title", () -> state() == 2 && sub() == 3, 20000);
		press(FIVE);
		waitUntil("the main menu", () -> state() == 2 && sub() == 2, 5000);
	}

	/** Moves the main menu's cursor down to an item and chooses it. */
	static void choose(int item) throws Exception {
		// At most nine presses; if the item is never reached, FIRE chooses wherever the cursor
		// stands.
		for (int i = 0; i < 9 && num("GameCanvas", "menuCursor") != item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/**
	 * Scripts the game's random numbers: a Long is returned as it is, an Integer is a card the deck
	 * deals next; once the script is used up the numbers come from a fixed seed.
	 */
	static void script(Object... next) throws Exception {
		// The game's later nextInt calls take the script in order, one value per call.
		final ArrayDeque<Object> queue = new ArrayDeque<Object>(Arrays.asList(next));
		set("CardGame", "random", new Random(1) {
			public int nextInt() {
				Object value = queue.poll();
				if (value instanceof Long) {
					return ((Long) value).intValue();
				}
				if (value == null) {
					// Past the end of the script come the numbers of Random(1), the same on every
					// run.
					return super.nextInt();
				}
				try {
					boolean[] available = (boolean[]) get("CardGame", "cardAvailable");
					int index = 0;
					// An Integer becomes the card's place among the cards still available when it
					// is drawn: with cards 0 and 2 gone, card 5 gives 3 (cards 1, 3 and 4 come
					// first).
					for (int card = 0; card < (Integer) value; card++) {
						index += available[card] ? 1 : 0;
					}
					return index;
				} catch (Exception e) {
					// nextInt cannot throw a checked exception, so a failed read is wrapped.
					throw new IllegalStateException(e);
				}
			}
		});
	}

	static Class<?> type(String name) throws Exception {
		// The game's classes come from the MIDlet's class loader; the test's own loader would give
		// other classes with their own statics.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	static Field field(String type, String name) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field, or a field of the game's canvas. */
	static Object get(String type, String name) throws Exception {
		Field field = field(type, name);
		// A static field is read with no object; any other from the current displayable, taken to
		// be the game's canvas.
		return field.get(Modifier.isStatic(field.getModifiers()) ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
	}

	static int num(String type, String name) throws Exception {
		Object value = get(type, name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	static void set(String type, String name, Object value) throws Exception {
		// Static fields only, since the target is null; written between frames.
		hold(() -> field(type, name).set(null, value));
	}

	static Object call(String type, String name, Object... args) throws Exception {
		Object[] result = new Object[1];
		hold(() -> {
			for (Method method : type(type).getDeclaredMethods()) {
				// The first declared method with that name and argument count is used; with null
				// as target only a static one can be invoked.
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					result[0] = method.invoke(null, args);
					return;
				}
			}
			throw new NoSuchMethodException(name);
		});
		return result[0];
	}

	private static boolean holding;

	/**
	 * Makes a change between two of the game's frames: pauses its thread, waits until that thread
	 * spins in its loop (its paint is over), makes the change and lets the game run on.
	 */
	static void hold(Change change) throws Exception {
		// A nested call runs at once, since the outer one already holds the game paused and
		// restores it.
		if (holding) {
			change.make();
			return;
		}
		Field paused = field("GameCanvas", "paused");
		// The old value is put back afterwards, so a game that was paused stays paused.
		boolean wasPaused = paused.getBoolean(null);
		paused.setBoolean(null, true);
		holding = true;
		try {
			// Five checks in a row, 20 ms apart, must find the thread in its loop; one miss starts
			// the count again.
			for (int spins = 0; spins < 5; Thread.sleep(20)) {
				spins = spinning() ? spins + 1 : 0;
			}
			change.make();
		} finally {
			holding = false;
			paused.setBoolean(null, wasPaused);
		}
	}

	/** Whether the game's thread is in its own loop, between frames. */
	private static boolean spinning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					// True only when run is the innermost frame, not inside a method it called.
					return stack[0] == frame;
				}
			}
		}
		// With no game thread found there is nothing to wait for.
		return true;
	}

	static int state() throws Exception {
		return num("GameCanvas", "gameState");
	}

	static int sub() throws Exception {
		return num("GameCanvas", "subState");
	}

	static int phase() throws Exception {
		return num("GameCanvas", "gamePhase");
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			// Each key is down 250 ms and up 150 ms, 400 ms per key.
			Thread.sleep(250);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(150);
		}
	}

	/** Presses and lets go of a key at once, between two of the game's frames, then waits a few frames. */
	static void tap(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(400);
	}

	static void waitUntil(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is tried before the deadline, so one that holds late still passes; a
		// failure reports state/sub/phase.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " " + state() + "/" + sub() + "/" + phase());
			}
			Thread.sleep(20);
		}
	}
}
