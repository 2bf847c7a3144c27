package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp builds the GameScreen, shows it and starts its thread; a later
 * one only shows it again.
 */
public class KMain extends MIDlet {
    Display display;
    GameScreen canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.display = Display.getDisplay(this);
            this.canvas = new GameScreen(this);
            this.canvas.thread = new Thread(this.canvas);
            this.canvas.thread.start();
        }
        this.display.setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
