/*
 * Creates the canvas on the first start, makes it current and starts its thread; later starts only
 * make it current again. Pausing and destruction are passed to static GameCanvas methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and runs its thread. */
public class Tekken2D extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // A start after a pause shows the canvas again; the game stays paused until the resume key.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopGame();
    }
}
