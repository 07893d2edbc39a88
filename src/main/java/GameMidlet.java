import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host loads. It creates the main canvas, shows it and starts its loop; the loop
 * ends the MIDlet when a screen sets the exit flag.
 */
public class GameMidlet extends MIDlet {

	GameMain canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameMain(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.exitRequested = true;
	}
}
