/*
 * Connects the MIDlet lifecycle to one shared GameView. The constructor makes that view the
 * current display, and start, pause and destroy calls are passed on to it; destroy stops it before
 * clearing and shutting down.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class AppMidlet extends MIDlet {
	static GameView game;
	public static AppMidlet instance;

	public AppMidlet(GameView gameView) {
		instance = this;
		game = gameView;
		Display.getDisplay(this).setCurrent(gameView);
	}

	public void destroyApp(boolean unconditional) {
		GameView gameView = game;
		gameView.running = false;
		gameView.clearMenu();
		gameView.shutdown();
	}

	protected void pauseApp() {
		game.pause();
	}

	protected void startApp() {
		game.startGame();
	}
}
