/*
 * Plays a quick game with the sound on, hides the canvas behind another screen as a call would,
 * then works through the game menu: toggling sound, opening help and the picture, resuming,
 * declining Quit and confirming it through the record screen back to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 8, 17 and 18 in a quick game with the sound on. */
public class GameMenuTest {
	/**
	 * Presses DOWN until menuCursor equals index, then FIRE; index must be reachable or the loop
	 * never ends.
	 */
	private static void item(int index) throws Exception {
		while (Phone.num("GameCanvas", "menuCursor") != index) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/**
	 * RIGHT_SOFT leaves a help page or the picture; waiting for state 3, sub 7 keeps the next item
	 * press from landing early.
	 */
	private static void backToTheMenu() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the game menu", () -> Phone.state() == 3 && Phone.sub() == 7, 3000);
	}

	@Test
	public void interruptsAndUsesTheGameMenu() throws Exception {
		Phone.toMainMenu(true);
		// job 17: the title tune plays
		Phone.waitUntil("the title tune", () -> Phone.get("GameCanvas", "midiPlayer") != null, 3000);
		Phone.choose(0);
		// the deal tune plays while the cards are dealt
		Phone.waitUntil("the deal tune", () -> Phone.phase() == 1 && Phone.get("GameCanvas", "midiPlayer") != null, 20000);
		Phone.waitUntil("the betting", () -> Phone.phase() == 3, 20000);

		// job 18: a call covers the screen; on return the game menu opens
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Kept so the canvas can be shown again after the Form.
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("Call"));
		// Hiding the canvas must set paused and drop the MIDI player.
		Phone.waitUntil("the pause", () -> Phone.num("GameCanvas", "paused") == 1, 3000);
		assertNull(Phone.get("GameCanvas", "midiPlayer"));
		display.setCurrent(canvas);
		Phone.waitUntil("the game menu", () -> Phone.state() == 3 && Phone.sub() == 7, 5000);

		// job 8: a quick game's menu has no Save and quit
		assertArrayEquals(new String[] { "Resume", "Sound: on", "Showdown rules", "Hand ranking", "View the picture", "Quit" },
				(String[]) Phone.get("GameCanvas", "menuLabels"));
		// Item 1 is the sound entry; choosing it turns sound off and relabels it.
		item(1);
		assertEquals(0, Phone.num("GameCanvas", "soundEnabled"));
		assertEquals("Sound: off", ((String[]) Phone.get("GameCanvas", "menuLabels"))[1]);
		item(3);
		Phone.waitUntil("the hand ranking", () -> Phone.state() == 7 && Phone.num("GameCanvas", "helpPage") == 3, 3000);
		backToTheMenu();
		item(4);
		Phone.waitUntil("the picture", () -> Phone.sub() == 8, 3000);
		backToTheMenu();
		item(0);
		Phone.waitUntil("the game", () -> Phone.sub() == 3, 3000);
		// Resume reached sub 3; RIGHT_SOFT during play reopens the game menu.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the game menu", () -> Phone.sub() == 7, 3000);
		item(5);
		Phone.waitUntil("the confirmation", () -> Phone.sub() == 14, 3000);
		assertEquals("Quit this game?", Phone.get("GameCanvas", "dialogText"));
		// FIRE alone declines the quit and returns to the game menu.
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the game menu", () -> Phone.sub() == 7, 3000);
		item(5);
		Phone.press(Phone.UP, Phone.FIRE);
		// your chips are a record for the quick game
		Phone.waitUntil("the new record", () -> Phone.sub() == 9, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 5000);
	}
}
