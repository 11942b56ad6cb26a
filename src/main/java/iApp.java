/*
 * Runs the game as a MIDlet: the constructor creates the shared GameCanvas and Display, and
 * startApp shows the canvas. destroyApp (when unconditional) and quit save the sound setting and
 * release music unless GameCanvas.menuMode is 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
	public static GameCanvas game;
	public static Display display;
	public static iApp instance;

	public iApp() {
		super();
		instance = this;
		game = new GameCanvas();
		display = Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional) {
		if (unconditional && GameCanvas.menuMode != 3) {
			game.saveSoundSetting();
			game.releaseMusic();
		}

	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		display.setCurrent(game);
	}

	public static void quit() {
		if (GameCanvas.menuMode != 3) {
			game.saveSoundSetting();
			game.releaseMusic();
		}
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}

}
