/*
 * Chooses Exit from the main menu, confirms the dialog, and waits for the running MIDlet to
 * change.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: Exit, confirmed, ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.toMainMenu(false);
		Object game = MIDletBridge.getCurrentMIDlet();
		Phone.choose(8);
		Phone.waitUntil("the confirmation", () -> Phone.sub() == 10, 3000);
		assertEquals("Exit", Phone.get("GameCanvas", "dialogText"));
		// UP selects the confirming answer; FIRE alone would decline.
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game, 5000);
	}
}
