package ObdaRel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas once and shows it.
 */
public final class GameMidlet extends MIDlet {
    private RacingCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is made only once, so the game keeps its
        // state.
        if (canvas == null) {
            canvas = new RacingCanvas(this);
            canvas.initGame();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        // The canvas pauses itself when it is hidden.
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.releaseResources();
        }
    }

    public void exit() {
        // notifyDestroyed does not call destroyApp, so the release runs here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
