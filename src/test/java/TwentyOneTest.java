import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: twenty-one against the dealer, each hand dealt from a known deck. */
public class TwentyOneTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.toMainMenu(false);
		Phone.set("GameCanvas", "unlockedModes", 2);
		// The first random number, 1, must choose twenty-one, mode 1, as checked below.
		Phone.script(1L, 0L);
		Phone.choose(0);
		Phone.waitUntil("the stake", () -> Phone.state() == 3 && Phone.phase() == 1, 10000);
		assertEquals(1, Phone.num("GameCanvas", "mode"));
	}

	/** Stakes the first option and deals cards still in the deck: yours, the dealer's hidden one, yours, her shown one, then the rest. */
	private static void deal(Object... cards) throws Exception {
		Phone.waitUntil("the stake", () -> {
			if (Phone.phase() == 19) {
				// FIRE leaves the last settlement, shown in phase 19, before the next stake.
				Phone.press(Phone.FIRE);
			}
			return Phone.phase() == 1;
		}, 15000);
		Phone.script(cards);
		Phone.press(Phone.FIRE);
	}

	private static void settle(int chips) throws Exception {
		Phone.waitUntil("the settlement", () -> Phone.phase() == 19, 15000);
		assertEquals(chips, Phone.num("CardGame", "chips"));
	}

	@Test
	public void playsHandsThroughTheDealersDrawAndTheSettlements() throws Exception {
		int chips = Phone.num("CardGame", "chips");
		// 10 and 9 stand against 4 and 5: the dealer draws 3 and 5 and stops at 17; a win pays 2 to 1
		deal(8, 2, 20, 16, 27, 29);
		Phone.waitUntil("your choice", () -> Phone.phase() == 5 && Phone.num("CardGame", "optionLimit") == 3, 10000);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		settle(chips += 10);
		assertEquals(17, Phone.call("CardGame", "handTotal", Phone.get("CardGame", "secondHand"), Phone.get("CardGame", "secondStatus")));

		// ace and king: blackjack pays 3 to 2
		deal(12, 1, 11, 15);
		// A stake of 10 at 3 to 2 gains 15.
		settle(chips += 15);

		// doubling 5 and 6 draws one card, a 10: 21 against the dealer's 10, 7
		deal(3, 34, 4, 18, 21);
		Phone.waitUntil("your choice", () -> Phone.phase() == 5 && Phone.num("CardGame", "optionLimit") == 3, 10000);
		Phone.press(Phone.FIRE);
		// The doubled stake of 20 is won.
		settle(chips += 20);

		// 10 and 8 stand against 10 and 8: a push returns the stake
		Phone.set("CardGame", "cardsLeft", 19);
		deal(8, 21, 6, 19);
		Phone.waitUntil("the reshuffle", () -> Phone.phase() == 17, 5000);
		assertEquals(52, Phone.num("CardGame", "cardsLeft"));
		Phone.waitUntil("your choice", () -> Phone.phase() == 5 && Phone.num("CardGame", "optionLimit") == 3, 15000);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		settle(chips);
	}
}
