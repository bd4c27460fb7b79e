import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: deuces wild draw poker, the hand drawn to and paid by the table; going broke ends the game. */
public class DeucesWildTest {
	@Test
	public void drawsToAHandPaidByTheTableThenGoesBroke() throws Exception {
		Phone.toMainMenu(false);
		Phone.set("GameCanvas", "unlockedModes", 3);
		// Play picks draw poker against the first opponent; a deuce and a pair of sevens, then the draw
		Phone.script(2L, 0L, 0, 5, 18, 30, 46, 31, 7);
		Phone.choose(0);
		Phone.waitUntil("the stake", () -> Phone.state() == 3 && Phone.phase() == 1, 10000);
		assertEquals(2, Phone.num("GameCanvas", "mode"));
		Phone.press(Phone.FIRE);
		// The first FIRE takes a stake of 10.
		assertEquals(290, Phone.num("CardGame", "chips"));
		// FIRE on the fourth and fifth cards marks them; DOWN, FIRE draws, and 31 and 7 take their
		// places.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil("the payout", () -> Phone.phase() == 19, 5000);
		assertArrayEquals(new int[] { 0, 5, 18, 31, 7 }, (int[]) Phone.get("CardGame", "playerHand"));
		// four of a kind with the deuce pays 5 times the stake
		assertEquals(340, Phone.num("CardGame", "chips"));
		// screenKind is 1 after a paying hand, 2 after a losing one.
		assertEquals(1, Phone.num("GameCanvas", "screenKind"));

		// With 10 chips, one losing hand at stake 10 leaves none, which ends the game.
		Phone.set("CardGame", "chips", 10);
		Phone.script(1, 15, 29, 43, 6);
		Phone.waitUntil("the next stake", () -> {
			if (Phone.phase() == 19) {
				Phone.press(Phone.FIRE);
			}
			return Phone.phase() == 1;
		}, 15000);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitUntil("the payout", () -> Phone.phase() == 19, 5000);
		assertEquals(2, Phone.num("GameCanvas", "screenKind"));
		assertEquals(0, Phone.num("CardGame", "chips"));
		Phone.waitUntil("game over", () -> {
			if (Phone.phase() == 19) {
				Phone.press(Phone.FIRE);
			}
			return Phone.sub() == 13;
		}, 15000);
	}
}
