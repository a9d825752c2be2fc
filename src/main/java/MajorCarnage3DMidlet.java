/*
 * Runs the game as a MIDlet: the first startApp creates, shows and loads a GameScreen, and each
 * start with no thread reference runs that screen on a new thread, while pauseApp clears the
 * reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MajorCarnage3DMidlet extends MIDlet {

	public GameScreen game = null;
	public Thread	  gameThread = null;

	public final synchronized void startApp() 
	throws MIDletStateChangeException {

		if (game == null) {
			Display display = Display.getDisplay(this);
			game = new GameScreen(this);
			display.setCurrent(game);
			game.loadAllResources();
		}
		
		if (gameThread == null) {
			gameThread = new Thread(game);
			gameThread.start();
		}
	}
	
	public final void pauseApp() {
		game.pauseGame();
		// Clearing this lets the next startApp launch a fresh thread for the same GameScreen.
		gameThread = null;
	}
	
	public final void destroyApp(boolean arg0)
	throws MIDletStateChangeException {
		game.stopMusicOnExit();
	}
}
