import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Loads the data file behind a gauge, creates the table and the picture view, shows
 * the main menu and repaints the current screen at a steady frame rate.
 */
public final class App extends MIDlet implements CommandListener, Runnable {

	// One step for each image read from the data file.
	private static final int IMAGE_COUNT = 17;
	private static final int FRAME_MILLIS = 33;

	public static App instance;
	public static GameHost game;
	// True while the shop was opened from the main menu, so leaving it returns there.
	public static boolean backExits;
	public static int mode;
	public static Gauge gauge;
	public static List menu;

	protected final void startApp() {
		if (instance == null) {
			instance = this;
			Form loading = new Form(null);
			loading.append(gauge = new Gauge("Loading", false, IMAGE_COUNT, 0));
			Display.getDisplay(this).setCurrent(loading);
			new Thread(this).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		instance = null;
	}

	public final void run() {
		try {
			GameData.load();
			Resources.buildGlowImages();
			game = new GameHost();
			game.board = new BoardScreen(game);
			game.puzzle = new PuzzleScreen();
			menu = new List(null, List.IMPLICIT, new String[] {"Play", "Gallery", "Exit"}, null);
			menu.setCommandListener(this);
			Display display = Display.getDisplay(this);
			display.setCurrent(menu);
			while (instance == this) {
				Displayable current = display.getCurrent();
				if (current instanceof BaseScreen) {
					((BaseScreen)current).repaint();
					((BaseScreen)current).serviceRepaints();
				}
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		switch (menu.getSelectedIndex()) {
		case 0:
			backExits = false;
			game.board.resetRound();
			game.setState(1);
			game.board.showMenu();
			break;
		case 1:
			backExits = true;
			game.board.quit();
			break;
		default:
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public static final void playSound(int id) {
		try {
			// Ids 0-8 give notes a minor third apart from middle C.
			Manager.playTone(60 + id * 3, 120, 80);
		} catch (Exception e) {
		}
	}

	// The picture view passes 3 while a picture shows and 7 when it closes.
	public static final void setMode(int m) {
		mode = m;
	}
}
