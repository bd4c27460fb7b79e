import javax.microedition.lcdui.Graphics;

/** Plays one animation of GameCanvas.sprites[n] at a place. */
public final class Widget {
	public Sprite sprite;
	/**
	 * animation starts at 0, so show(0, s, false) on a new widget keeps step 0.
	 */
	private int animation;
	private int step;
	private int elapsed;
	private int x;
	private int y;

	public Widget(int spriteIndex, int x, int y) {
		sprite = GameCanvas.sprites[spriteIndex];
		moveTo(x, y);
	}

	/** Starts an animation at a step (-1: its last); without restart an animation already playing goes on. */
	public void show(int animation, int step, boolean restart) {
		if (!restart && animation == this.animation) {
			return;
		}
		this.animation = animation;
		// -1 jumps to the last step, which counts as done once its time passes.
		this.step = step == -1 ? sprite.size(animation) - 1 : step;
		elapsed = 0;
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Advances by the time of the last frame; the last step stays once its time is over. */
	public void step() {
		elapsed += GameCanvas.frameDelta;
		// Leftover time carries over, so one long frame can pass several steps. With durations
		// 100, 50 and 200 and a frame of 170, it ends on step 2 with 20 ms in. On the last step
		// elapsed keeps growing.
		while (step < sprite.size(animation) - 1 && elapsed >= sprite.duration(animation, step)) {
			elapsed -= sprite.duration(animation, step);
			step++;
		}
	}

	public void draw(Graphics g) {
		sprite.drawAnimFrame(g, animation, step, x, y, 0, 0, 0);
	}

	/** Whether a step has been shown for its whole time, or passed. */
	public boolean hasReached(int target) {
		// && binds before ||.
		return step > target || step == target && elapsed >= sprite.duration(animation, step);
	}

	public boolean isDone() {
		return hasReached(sprite.size(animation) - 1);
	}
}
