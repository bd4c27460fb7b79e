import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: logo, the sound question, the intro, the loading, the title, then the main menu. */
public class StartTest {
	@Test
	public void startsThroughTheTitleToTheMainMenu() throws Exception {
		Phone.toMainMenu(false);
		String[] labels = (String[]) Phone.get("GameCanvas", "menuLabels");
		assertEquals("Play", labels[0]);
		// The sound question was answered no, so the label and soundEnabled read off.
		assertEquals("Sound: off", labels[4]);
		assertEquals("Exit", labels[8]);
		assertEquals(0, Phone.num("GameCanvas", "soundEnabled"));
	}
}
