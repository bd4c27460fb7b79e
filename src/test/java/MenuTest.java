import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens; each test starts and ends in the main menu. */
public class MenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.toMainMenu(false);
	}

	/** Job 2 and job 16: More games is skipped while Promo refuses, a quick tap moves each time; Sound flips its label and the music. */
	@Test
	public void movesPastMoreGamesAndSwitchesTheSound() throws Exception {
		Phone.choose(2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 5000);
		// choose(2) and back leave the cursor on item 2.
		assertEquals(2, Phone.num("GameCanvas", "menuCursor"));
		Phone.press(Phone.DOWN);
		// DOWN skips item 3, More games, while Promo refuses.
		assertEquals(4, Phone.num("GameCanvas", "menuCursor"));
		Phone.press(Phone.UP);
		assertEquals(2, Phone.num("GameCanvas", "menuCursor"));
		// Each tap moves once: 2 to 4, then 5.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		assertEquals(5, Phone.num("GameCanvas", "menuCursor"));
		Phone.press(Phone.UP, Phone.UP);
		Phone.choose(4);
		assertEquals("Sound: on", ((String[]) Phone.get("GameCanvas", "menuLabels"))[4]);
		Phone.waitUntil("the title tune", () -> Phone.get("GameCanvas", "midiPlayer") != null, 3000);
		Phone.press(Phone.FIRE);
		assertEquals("Sound: off", ((String[]) Phone.get("GameCanvas", "menuLabels"))[4]);
		assertNull(Phone.get("GameCanvas", "midiPlayer"));
	}

	/** Job 11: the six help pages open from their menu; the hand ranking scrolls through its example hands. */
	@Test
	public void opensEveryHelpPageAndScrollsTheHandRanking() throws Exception {
		Phone.choose(5);
		Phone.waitUntil("the help menu", () -> Phone.state() == 7 && Phone.sub() == 1, 3000);
		assertEquals(6, ((String[]) Phone.get("GameCanvas", "menuLabels")).length);
		for (int page = 1; page <= 6; page++) {
			Phone.press(Phone.FIRE);
			assertEquals(page, Phone.num("GameCanvas", "helpPage"));
			if (page == 3) {
				Phone.press(Phone.DOWN);
				// On page 3, DOWN scrolls through the example hands.
				assertTrue(Phone.num("GameCanvas", "pageScroll") > 0);
			}
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitUntil("the help menu", () -> Phone.num("GameCanvas", "helpPage") == 0 && Phone.sub() == 1, 3000);
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}

	/** Job 12: the About pages follow one another back to the menu; the version comes from the MIDlet. */
	@Test
	public void pagesThroughAbout() throws Exception {
		Phone.choose(6);
		Phone.waitUntil("About", () -> Phone.state() == 6 && Phone.sub() == 2, 3000);
		Object midlet = Phone.get("GloftSPMG", "midlet");
		assertEquals("1.0.0", midlet.getClass().getMethod("getAppProperty", String.class).invoke(midlet, "MIDlet-Version"));
		int pages = 1;
		// The count starts at the first page and adds one per press, including the press that
		// leaves About.
		while (Phone.state() == 6) {
			Phone.press(Phone.LEFT_SOFT);
			pages++;
		}
		assertEquals(5, pages);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}

	/** Job 13: Reset progress, confirmed, locks every opponent again, in the record store too. */
	@Test
	public void resetsTheProgress() throws Exception {
		// Saves 3 first, so reading 1 back shows the reset reached the record store.
		Phone.set("GameCanvas", "unlockedLevels", 3);
		Phone.call("GameCanvas", "saveProgress", false);
		Phone.choose(7);
		Phone.waitUntil("the confirmation", () -> Phone.sub() == 11, 3000);
		assertEquals("Reset progress", Phone.get("GameCanvas", "dialogText"));
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
		assertEquals(1, Phone.num("GameCanvas", "unlockedLevels"));
		assertEquals(1, ((byte[]) Phone.call("GameCanvas", "readRecord", 1))[43]);
	}

	/** Job 10: the gallery shows a beaten opponent's pictures one by one, none of one not beaten yet. */
	@Test
	public void pagesThroughThePicturesWon() throws Exception {
		Phone.set("GameCanvas", "unlockedLevels", 2);
		Phone.call("GameCanvas", "saveProgress", false);
		Phone.choose(2);
		Phone.waitUntil("the level select", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		assertEquals(1, Phone.num("CardGame", "level"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("her pictures", () -> Phone.sub() == 4, 3000);
		// Level 1 is not beaten yet, so RIGHT shows no picture and maxRoundsLeft stays 5.
		Phone.press(Phone.RIGHT);
		assertEquals(5, Phone.num("CardGame", "maxRoundsLeft"));
		// Back out, then LEFT to the beaten level 0.
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT);
		Phone.waitUntil("the level select", () -> Phone.sub() == 1, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("her pictures", () -> Phone.sub() == 4, 3000);
		Object first = Phone.get("GameCanvas", "stageImage");
		Phone.press(Phone.RIGHT);
		Phone.waitUntil("the next picture", () -> Phone.get("GameCanvas", "stageImage") != first, 3000);
		assertEquals(4, Phone.num("CardGame", "maxRoundsLeft"));
		assertNotNull(Phone.get("GameCanvas", "stageImage"));
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}

	/** Job 16: after the last opponent's last round the end screen goes to About while Promo refuses, not to More games. */
	@Test
	public void endsTheCareerOnAbout() throws Exception {
		Phone.hold(() -> {
			Phone.set("CardGame", "level", 4);
			Phone.call("GameCanvas", "loadStage", 0);
			Phone.set("GameCanvas", "fromSelect", true);
			Phone.set("GameCanvas", "firstPlayThrough", true);
			Phone.set("GameCanvas", "levelUnlocked", false);
			Phone.set("GameCanvas", "subState", (byte) 3);
			Phone.set("GameCanvas", "gameState", (byte) 5);
		});
		Phone.waitUntil("keep playing?", () -> Phone.sub() == 4, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the new record", () -> Phone.state() == 3 && Phone.sub() == 9, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("About", () -> Phone.state() == 6, 3000);
		assertEquals(2, Phone.sub());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}
}
