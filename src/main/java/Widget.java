import javax.microedition.lcdui.Graphics;

/** Plays one animation of GameCanvas.sprites[n] at a place. */
public final class Widget {
	public Sprite route;
	private int animation;
	private int step;
	private int elapsed;
	private int x;
	private int y;

	public Widget(int sprite, int x, int y) {
		route = GameCanvas.sprites[sprite];
		moveTo(x, y);
	}

	/** Starts an animation at a step (-1: its last); without restart an animation already playing goes on. */
	public void show(int animation, int step, boolean restart) {
		if (!restart && animation == this.animation) {
			return;
		}
		this.animation = animation;
		this.step = step == -1 ? route.size(animation) - 1 : step;
		elapsed = 0;
	}

	public void setAnimation(int animation, int step, boolean restart) {
		show(animation, step, restart);
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setPosition(int x, int y) {
		moveTo(x, y);
	}

	/** Advances by the time of the last frame; the last step stays once its time is over. */
	public void step() {
		elapsed += GameCanvas.frameDelta;
		while (step < route.size(animation) - 1 && elapsed >= route.duration(animation, step)) {
			elapsed -= route.duration(animation, step);
			step++;
		}
	}

	public void update() {
		step();
	}

	public void draw(Graphics g) {
		route.drawAnimFrame(g, animation, step, x, y, 0, 0, 0);
	}

	public void paint(Graphics g) {
		draw(g);
	}

	/** Whether a step has been shown for its whole time, or passed. */
	public boolean hasReached(int target) {
		return step > target || step == target && elapsed >= route.duration(animation, step);
	}

	public boolean isDone() {
		return hasReached(route.size(animation) - 1);
	}

	public boolean isFinished() {
		return isDone();
	}
}
