/*
 * Stand-in for the maker's promo library: its in-game advertising of its other games
 * ("More games"), outside code that cannot be had. It keeps the calls the game makes and
 * shows the message it is given plainly. isLicensed() is a licence check: it always refuses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Promo {
	private static String message = "";
	private static int width;
	private static int height;

	public static void init(MIDlet midlet, Canvas canvas, int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
	}

	/** Which variant of the menu label to show; -1 for none. */
	public static int pickTrack() {
		return -1;
	}

	public static boolean isLicensed() {
		return false;
	}

	public static void showMessage(String text, int kind) {
		message = text;
	}

	/** The key the player pressed on the promo screen: the stand-in has no list to move through. */
	public static void setIndex(int key) {
	}

	public static void draw(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.drawString(message, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawIcon(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}
}
