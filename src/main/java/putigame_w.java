import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class is the main application class
 */
public class putigame_w extends MIDlet {

    /**
     * Creates the game canvas, shows it and starts its thread.
     */
    public putigame_w() {
	// Setup runs here rather than in startApp, so it happens once; startApp runs again on every
	// resume and does nothing.
	CV canvas = new CV();
	Display.getDisplay(this).setCurrent( canvas );
	canvas.start();
    }

	/**
     * Called when MIDlet is started.
     */
    public void startApp() {
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Called when MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional) {
    }

}
