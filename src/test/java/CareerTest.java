import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The career: jobs 4, 9 and 15. Each test starts and ends in the main menu or the level select. */
public class CareerTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.toMainMenu(false);
	}

	/** Saved progress with every game open, the first opponents open and the career not played through. */
	private static void prepare(int levels) throws Exception {
		Phone.hold(() -> {
			Phone.set("GameCanvas", "unlockedLevels", levels);
			Phone.set("GameCanvas", "unlockedModes", 3);
			Phone.set("GameCanvas", "firstPlayThrough", true);
			Phone.call("GameCanvas", "saveProgress", false);
		});
	}

	/** From the level select: her stats, then deuces wild with a known deal. */
	private static void playDeucesWild(Object... cards) throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitUntil("her stats", () -> Phone.state() == 5 && Phone.sub() == 1, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the games", () -> Phone.sub() == 2, 3000);
		Phone.press(Phone.DOWN, Phone.DOWN);
		Phone.script(cards);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the stake", () -> Phone.state() == 3 && Phone.phase() == 1, 5000);
		// Two DOWN presses from the first game pick mode 2, deuces wild.
		assertEquals(2, Phone.num("GameCanvas", "mode"));
	}

	/** From the level select: four deuces on a stake of 20 pay past her goal and win all her rounds, each showing her next picture, up to her last words. */
	private static void winEveryRound() throws Exception {
		playDeucesWild(0, 13, 26, 39, 5);
		Object firstPicture = Phone.get("GameCanvas", "stageImage");
		// RIGHT before the first FIRE makes the stake 20; DOWN, FIRE then draws with no card
		// marked.
		Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil("the payout", () -> Phone.phase() == 19, 5000);
		// 280 are left after the stake of 20, plus 3000, which is 150 times the stake.
		assertEquals(280 + 3000, Phone.num("CardGame", "chips"));
		Phone.waitUntil("her last picture", () -> {
			// Each payout waits for FIRE, so pressing it here moves through the rounds.
			if (Phone.phase() == 19) {
				Phone.press(Phone.FIRE);
			}
			return Phone.sub() == 11;
		}, 15000);
		assertEquals(0, Phone.num("CardGame", "targetRounds"));
		Phone.press(Phone.FIRE);
		assertNotSame(firstPicture, Phone.get("GameCanvas", "stageImage"));
		Phone.waitUntil("her last words", () -> Phone.sub() == 12 && Phone.get("GameCanvas", "stateTimer").equals(-1L), 3000);
		Phone.press(Phone.FIRE);
	}

	/** Quits the game from its menu, confirmed. */
	private static void quit() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the game menu", () -> Phone.sub() == 7, 3000);
		// UP wraps to Quit, the last item; at the confirmation UP, FIRE answers yes.
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitUntil("the confirmation", () -> Phone.sub() == 14, 3000);
		Phone.press(Phone.UP, Phone.FIRE);
	}

	/** Job 4: a locked opponent is refused; four deuces win her every round, unlock the next opponent and set a record. */
	@Test
	public void beatsTheFirstOpponent() throws Exception {
		prepare(1);
		Phone.choose(1);
		Phone.waitUntil("the level select", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		assertEquals(0, Phone.num("CardGame", "level"));
		// Level 1 is locked, so FIRE leaves the game in the level select.
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(1, Phone.num("CardGame", "level"));
		assertEquals(10, Phone.state());
		Phone.press(Phone.LEFT);
		winEveryRound();
		Phone.waitUntil("the unlock message", () -> Phone.state() == 5 && Phone.sub() == 6, 3000);
		assertEquals(2, Phone.num("GameCanvas", "unlockedLevels"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("keep playing?", () -> Phone.sub() == 4, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the new record", () -> Phone.state() == 3 && Phone.sub() == 9, 3000);
		// 3280 are the chips after the win.
		assertEquals(3280, ((int[]) Phone.get("GameCanvas", "bestScores"))[2]);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next opponent", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		assertEquals(1, Phone.num("CardGame", "level"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}

	/**
	 * Jobs 4 and 16: after the last opponent's last round, playing on against her and quitting with a new
	 * record shows the record, then the end screen, About while Promo refuses, then the main menu.
	 */
	@Test
	public void quitsAfterPlayingOnAgainstTheLastOpponent() throws Exception {
		prepare(5);
		Phone.choose(1);
		Phone.waitUntil("the level select", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		while (Phone.num("CardGame", "level") != 4) {
			Phone.press(Phone.RIGHT);
		}
		winEveryRound();
		Phone.waitUntil("keep playing?", () -> Phone.state() == 5 && Phone.sub() == 4, 3000);
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitUntil("the next stake", () -> Phone.state() == 3 && Phone.phase() == 1, 5000);
		// Sets chips 10 above the stored best so that quitting must set a record.
		Phone.set("CardGame", "chips", ((int[]) Phone.get("GameCanvas", "bestScores"))[14] + 10);
		quit();
		Phone.waitUntil("the new record", () -> Phone.state() == 3 && Phone.sub() == 9, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("About", () -> Phone.state() == 6 && Phone.sub() == 2, 3000);
		while (Phone.state() == 6) {
			Phone.press(Phone.LEFT_SOFT);
		}
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}

	/** Job 4: beating the last opponent open while games remain locked opens the next game too, and only the open games can be chosen. */
	@Test
	public void unlocksTheNextGame() throws Exception {
		// Puts the game straight at the end of a win against the first opponent, with only the
		// first game open.
		Phone.hold(() -> {
			Phone.set("GameCanvas", "unlockedLevels", 1);
			Phone.set("GameCanvas", "unlockedModes", 1);
			Phone.set("CardGame", "level", 0);
			Phone.set("GameCanvas", "fromSelect", true);
			Phone.set("GameCanvas", "subState", (byte) 5);
			Phone.set("GameCanvas", "gameState", (byte) 5);
		});
		Phone.waitUntil("the unlock message", () -> Phone.sub() == 6, 3000);
		assertEquals(2, Phone.num("GameCanvas", "unlockedModes"));
		assertEquals(2, Phone.num("GameCanvas", "unlockedLevels"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("keep playing?", () -> Phone.sub() == 4, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the level select", () -> {
			if (Phone.state() == 3 && Phone.sub() == 9) {
				Phone.press(Phone.FIRE);
			}
			return Phone.state() == 10 && Phone.sub() == 1;
		}, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("her stats", () -> Phone.state() == 5 && Phone.sub() == 1, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the games", () -> Phone.sub() == 2, 3000);
		assertEquals("Locked", ((String[]) Phone.get("GameCanvas", "optionLabels"))[3]);
		// DOWN passes over locked games and wraps from the last open one to the first.
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num("GameCanvas", "selectedOption"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.num("GameCanvas", "selectedOption"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the level select", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}

	/** Jobs 9 and 15: a game saved and quit is kept in the record store and resumed from the level select. */
	@Test
	public void savesAndResumesAGame() throws Exception {
		prepare(1);
		Phone.choose(1);
		Phone.waitUntil("the level select", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		playDeucesWild(0, 13, 5, 18, 31);
		// Without RIGHT the stake stays 10.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil("the payout", () -> Phone.phase() == 19, 5000);
		int chips = Phone.num("CardGame", "chips");
		// 290 are left after the stake, plus 150, which is fifteen times the stake.
		assertEquals(290 + 150, chips);
		Phone.waitUntil("the next stake", () -> {
			if (Phone.phase() == 19) {
				Phone.press(Phone.FIRE);
			}
			return Phone.phase() == 1;
		}, 15000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the game menu", () -> Phone.sub() == 7, 3000);
		// Five DOWN presses reach Save and quit, FIRE picks it and UP, FIRE confirms.
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		Phone.waitUntil("the main menu", () -> {
			if (Phone.sub() == 9) {
				Phone.press(Phone.FIRE);
			}
			return Phone.state() == 2 && Phone.sub() == 2;
		}, 5000);
		byte[] record = (byte[]) Phone.call("GameCanvas", "readRecord", 1);
		assertEquals(1, record[48]);
		// Chips are kept as a little-endian u16 at bytes 30 and 31.
		assertEquals(chips, record[30] & 0xff | (record[31] & 0xff) << 8);
		// Clearing chips and mode shows that the values below come from the record.
		Phone.set("CardGame", "chips", 0);
		Phone.set("GameCanvas", "mode", (byte) 0);
		Phone.choose(1);
		Phone.waitUntil("the level select", () -> Phone.state() == 10 && Phone.sub() == 1, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the saved game", () -> Phone.state() == 3 && Phone.phase() == 1, 5000);
		assertEquals(2, Phone.num("GameCanvas", "mode"));
		assertEquals(chips, Phone.num("CardGame", "chips"));
		quit();
		Phone.waitUntil("the level select", () -> {
			if (Phone.sub() == 9) {
				Phone.press(Phone.FIRE);
			}
			return Phone.state() == 10 && Phone.sub() == 1;
		}, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil("the main menu", () -> Phone.state() == 2 && Phone.sub() == 2, 3000);
	}
}
