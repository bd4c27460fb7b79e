/*
 * Runs the game as a MIDlet, keeps itself in a static field, creates its GameCanvas once and calls
 * begin on every start.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftSPMG extends MIDlet {
	public static GloftSPMG midlet;
	public static boolean midletStarted = false;
	private GameCanvas canvas;

	public GloftSPMG() {
		midlet = this;
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		canvas.begin();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
