import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Jobs 3 and 5: Play starts the showdown; hands go from the antes through both betting rounds and the
 * draw to the reveal and the pot, with a loan, her top-up that wins you a round, and her winnings buying it back.
 */
public class ShowdownTest {
	/** Checks or calls on your turns and draws nothing, up to the result. */
	private static void playOut() throws Exception {
		// Loops until phase 19, the result: FIRE on your turn checks or calls, and DOWN then FIRE
		// in phase 5 draws nothing.
		while (Phone.phase() != 19) {
			if (Phone.phase() == 3 && Phone.num("CardGame", "opponentTurn") == 0) {
				Phone.press(Phone.FIRE);
			} else if (Phone.phase() == 5) {
				Phone.press(Phone.DOWN, Phone.FIRE);
			} else if (Phone.phase() == 18) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(100);
		}
	}

	/** Waits for the pot to be counted out, sees your chips and her picture change to the rounds left, then deals on. */
	private static void roundsTo(int rounds, int chips, Object... nextDeal) throws Exception {
		// A pot of 0 means the counting out is over.
		Phone.waitUntil("the pot counted out", () -> Phone.num("CardGame", "pot") == 0, 20000);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("her picture", () -> Phone.sub() == 11, 10000);
		assertEquals(chips, Phone.num("CardGame", "chips"));
		assertEquals(rounds, Phone.num("CardGame", "targetRounds"));
		Phone.script(nextDeal);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next hand", () -> Phone.sub() == 3 && Phone.phase() == 1, 10000);
		assertEquals(rounds, Phone.num("CardGame", "maxRoundsLeft"));
	}

	@Test
	public void playsHandsFromTheAntesToThePot() throws Exception {
		Phone.toMainMenu(false);
		// Play's choice of game and opponent, then the deal: hers and yours in turn
		Phone.script(0L, 0L, 0, 12, 14, 25, 28, 38, 42, 51, 5, 11);
		Phone.choose(0);
		Phone.waitUntil("your first bet", () -> Phone.phase() == 3 && Phone.num("CardGame", "opponentTurn") == 0, 20000);
		assertEquals(0, Phone.num("GameCanvas", "mode"));
		assertArrayEquals(new int[] { 12, 25, 38, 51, 11 }, (int[]) Phone.get("CardGame", "playerHand"));
		assertArrayEquals(new int[] { 0, 14, 28, 42, 5 }, (int[]) Phone.get("CardGame", "secondHand"));
		// After the antes all 400 chips are in your chips, bonus points or the pot.
		assertEquals(400, Phone.num("CardGame", "chips") + Phone.num("CardGame", "bonusPoints") + Phone.num("CardGame", "pot"));
		// both broke: you borrow 300 to raise 10 on her bet, she buys chips to answer
		int due = 10 + Phone.num("CardGame", "pot") - 20;
		Phone.set("CardGame", "chips", 0);
		Phone.set("CardGame", "bonusPoints", 0);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		// The loan is 300, less what the call and the raise took from it.
		assertEquals(300 - due, Phone.num("CardGame", "chips"));
		assertEquals(1, Phone.num("CardGame", "penalties"));
		playOut();
		assertEquals(1, Phone.num("CardGame", "doubleCount"));
		assertEquals(1, Phone.num("GameCanvas", "screenKind"));
		int chips = Phone.num("CardGame", "chips") + Phone.num("CardGame", "pot");
		// four aces win the pot, the loan is paid back and her top-up wins you a round
		// she opens the next hand with four kings against nothing, and her winnings buy her round back
		roundsTo(4, chips - 300, 11, 1, 24, 15, 37, 29, 50, 43, 3, 6);
		Phone.waitUntil("the next deal", () -> Phone.phase() == 3, 20000);
		assertArrayEquals(new int[] { 11, 24, 37, 50, 3 }, (int[]) Phone.get("CardGame", "secondHand"));
		Phone.set("CardGame", "bonusPoints", 1000);
		playOut();
		assertEquals(2, Phone.num("GameCanvas", "screenKind"));
		roundsTo(5, Phone.num("CardGame", "chips"));
	}
}
