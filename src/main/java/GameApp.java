import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game canvas and runs its loop.
 */
public class GameApp extends MIDlet {
    static GameScreen canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(final boolean unconditional) {
        canvas.stop();
    }
}
