import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 3 and 5: Play starts the showdown; a hand goes from the antes through both betting rounds and the draw to the reveal. */
public class ShowdownTest {
	@Test
	public void playsAHandFromTheAntesToThePot() throws Exception {
		Phone.toMainMenu(false);
		// Play's choice of game and opponent, then the deal: hers and yours in turn
		Phone.script(0L, 0L, 0, 12, 14, 25, 28, 38, 42, 51, 5, 11);
		Phone.choose(0);
		Phone.waitUntil("your first bet", () -> Phone.phase() == 3 && Phone.num("CardGame", "inRetry") == 0, 20000);
		assertEquals(0, Phone.num("GameCanvas", "mode"));
		assertArrayEquals(new int[] { 12, 25, 38, 51, 11 }, (int[]) Phone.get("CardGame", "playerHand"));
		assertArrayEquals(new int[] { 0, 14, 28, 42, 5 }, (int[]) Phone.get("CardGame", "secondHand"));
		int total = Phone.num("CardGame", "chips") + Phone.num("CardGame", "bonusPoints") + Phone.num("CardGame", "pot");
		assertEquals(400, total);
		boolean drawn = false;
		while (Phone.phase() != 19) {
			if (Phone.phase() == 3 && Phone.num("CardGame", "inRetry") == 0) {
				Phone.press(Phone.FIRE);
			} else if (Phone.phase() == 5) {
				drawn = true;
				Phone.press(Phone.DOWN, Phone.FIRE);
			} else if (Phone.phase() == 18) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals(true, drawn || Phone.num("CardGame", "surrendered") == 1);
		assertEquals(1, Phone.num("GameCanvas", "screenKind"));
		int pot = Phone.num("CardGame", "pot");
		int chips = Phone.num("CardGame", "chips");
		Phone.waitUntil("the pot counted out", () -> Phone.num("CardGame", "pot") == 0, 20000);
		assertEquals(chips + pot, Phone.num("CardGame", "chips"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next hand", () -> Phone.phase() != 19, 3000);
	}
}
