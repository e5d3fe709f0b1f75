import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas both screens extend. Each paint is one frame: the screen moves its own
 * state on in paintFrame. Key presses reach onKeyPressed with their game action, releases reach
 * handleInput.
 */
public abstract class BaseScreen extends Canvas {

	// The Graphics of the paint under way.
	protected Graphics graphics;
	protected int stage, step;
	protected int state, stepCount;

	public BaseScreen() {
		setFullScreenMode(true);
	}

	// Makes this screen the current one.
	public void showMenu() {
		Display.getDisplay(App.instance).setCurrent(this);
	}

	protected final void paint(Graphics g) {
		graphics = g;
		paintFrame();
	}

	protected final void keyPressed(int keyCode) {
		onKeyPressed(keyCode, getGameAction(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		handleInput(keyCode, getGameAction(keyCode));
	}

	protected final void showNotify() {
		onRefresh();
	}

	protected abstract void paintFrame();

	protected abstract void onKeyPressed(int key, int action);

	protected void handleInput(int keyCode, int action) {
	}

	protected void onRefresh() {
	}
}
