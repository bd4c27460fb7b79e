import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The rules the card games rest on, called in CardGame directly. Cards are suit * 13 + rank, rank 0 a two and 12 an ace. */
public class RulesTest {
	/**
	 * The first static method of CardGame with that name and argument count.
	 */
	private static Object call(String name, Object... args) throws Exception {
		for (Method method : CardGame.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void set(String name, Object value) throws Exception {
		Field field = CardGame.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static int score(int... hand) throws Exception {
		return (Integer) call("classifyHand", hand, null);
	}

	private static int wild(int... hand) throws Exception {
		return (Integer) call("classifyWildHand", hand, null);
	}

	@Test
	public void scoresPokerHandsAndBreaksTies() throws Exception {
		assertEquals(9000000, score(8, 9, 10, 11, 12));
		// A score is the category times 1000000 plus a tie-break: cards 29 to 33 are suit 2, ranks
		// 3 to 7, so a straight flush to 7 scores 8000000 + 7. The royal flush above has no
		// tie-break.
		assertEquals(8000000 + 7, score(29, 30, 31, 32, 33));
		assertEquals(7000000 + 10, score(10, 23, 36, 49, 13));
		// Full house: the three of rank 11 give the tie-break, and the pair of rank 3 adds
		// nothing.
		assertEquals(6000000 + 11, score(11, 37, 24, 29, 3));
		assertEquals(4000000 + 8, score(4, 31, 19, 20, 47));
		assertEquals(3000000 + 5, score(5, 31, 18, 19, 48));
		// two pairs: the higher pair first
		assertEquals(2000000 + 10 * 13 + 3, score(10, 36, 16, 42, 40));
		// a pair of aces beats a pair of kings; between pairs of a rank the suits decide
		assertTrue(score(12, 38, 43, 2, 34) > score(11, 24, 43, 2, 34));
		assertTrue(score(11, 50, 0, 2, 4) > score(11, 24, 0, 2, 4));
		// a flush and a high card are told apart by their highest card, suits 0 and 1 swapped
		assertTrue(score(27, 29, 32, 37, 38) > score(27, 29, 32, 37, 36));
		assertTrue(score(12, 1, 15, 30, 45) > score(25, 1, 15, 30, 45));
		// an ace does not start a straight
		assertTrue(score(12, 0, 14, 28, 42) < 1000000);
	}

	@Test
	public void scoresDeucesWildForThePayTable() throws Exception {
		// Deuces, rank 0, are wild; these scores are flat, with no tie-break, one per row of the
		// pay table.
		assertEquals(9000000, wild(8, 9, 10, 11, 12));
		assertEquals(8750000, wild(0, 13, 26, 39, 5));
		assertEquals(8500000, wild(0, 9, 10, 11, 12));
		assertEquals(8250000, wild(0, 13, 5, 18, 31));
		assertEquals(8000000, wild(0, 14, 15, 17, 18));
		assertEquals(7000000, wild(0, 5, 18, 31, 7));
		assertEquals(6000000, wild(0, 5, 18, 7, 20));
		assertEquals(5000000, wild(0, 1, 4, 7, 11));
		assertEquals(4000000, wild(0, 14, 28, 43, 5));
		assertEquals(3000000, wild(0, 5, 18, 7, 22));
		assertEquals(2000000, wild(1, 14, 5, 18, 9));
		// a pair pays nothing
		assertEquals(0, wild(1, 14, 5, 20, 9));
	}

	@Test
	public void countsTwentyOneWithAcesAndOnlyFaceUpCards() throws Exception {
		// The second array holds each slot's status: 6 counts as face-up, and -1 fills the unused
		// slots. An ace and a six make 11 + 6 = 17; a nine more turns the ace into 1: 16.
		assertEquals(17, call("handTotal", new int[] { 12, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 6, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1 }));
		assertEquals(16, call("handTotal", new int[] { 12, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 6, 6, 6, -1, -1, -1, -1, -1, -1, -1, -1 }));
		// Two aces and a nine: 11 + 1 + 9 = 21.
		assertEquals(21, call("handTotal", new int[] { 12, 25, 7, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 6, 6, 6, -1, -1, -1, -1, -1, -1, -1, -1 }));
		assertEquals(21, call("handTotal", new int[] { 11, 10, 12, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 6, 6, 6, -1, -1, -1, -1, -1, -1, -1, -1 }));
		// the dealer's face-down card is not counted
		assertEquals(7, call("handTotal", new int[] { 8, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 0, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1 }));
	}

	/** The opponent's draw from a full deck less her hand: how many cards she changes, and which stay. */
	private static int[] draw(int... hand) throws Exception {
		// Every card but her five is available, 47 of them, and seed 3 makes the draw the same on
		// every run.
		boolean[] available = new boolean[52];
		Arrays.fill(available, true);
		for (int card : hand) {
			available[card] = false;
		}
		set("cardAvailable", available);
		set("cardsLeft", 47);
		set("riskMode", 0);
		CardGame.random = new Random(3);
		// drawReplacements changes the array in place; the count of her cards still in it is the
		// second number.
		int[] kept = hand.clone();
		int changed = (Integer) call("drawReplacements", kept);
		int[] result = new int[] { changed, 0 };
		for (int card : hand) {
			for (int now : kept) {
				result[1] += now == card ? 1 : 0;
			}
		}
		return result;
	}

	@Test
	public void opponentDrawsToHerHand() throws Exception {
		// a straight stands pat, two pairs change the odd card, three of a kind the other two,
		// four to a flush the odd suit, a pair the other three
		assertArrayEquals(new int[] { 0, 5 }, draw(4, 31, 19, 20, 47));
		assertArrayEquals(new int[] { 1, 4 }, draw(10, 36, 16, 42, 40));
		assertArrayEquals(new int[] { 2, 3 }, draw(5, 31, 18, 19, 48));
		// Cards 27 to 37 are suit 2 and card 4 is suit 0.
		assertArrayEquals(new int[] { 1, 4 }, draw(27, 29, 32, 37, 4));
		assertArrayEquals(new int[] { 3, 2 }, draw(12, 38, 43, 2, 34));
	}

	/** Her answer to a bet, with every random number 30. */
	private static int answer(int level, int hand, int ownStake, int toCall, int topUps) throws Exception {
		// Every random number is 30, so her answer rests on her hand, stake and top-ups alone.
		CardGame.random = new Random() {
			public int nextInt() {
				return 30;
			}
		};
		CardGame.level = level;
		CardGame.doubleCount = topUps;
		CardGame.pot = 200;
		call("resetDecisions", true);
		return (Integer) call("chooseAction", hand, ownStake, toCall);
	}

	@Test
	public void opponentBetsByHerHandAndHerTopUps() throws Exception {
		// A result of -1 is a fold and 0 a call; here four of a kind bets 25.
		assertEquals(25, answer(0, 7000005, 10, 0, 0));
		// after two top-ups she only calls
		assertEquals(0, answer(0, 7000005, 10, 0, 2));
		// a cautious opponent folds a high card facing a bet of 100, not four of a kind
		assertEquals(-1, answer(4, 40, 10, 100, 0));
		assertTrue(answer(4, 7000005, 10, 100, 0) >= 0);
	}
}
