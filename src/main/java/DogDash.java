import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It is also the Runnable behind GameCore.threads: the worker in slot
 * 4 runs initGame and the worker in slot 0 runs initialize, and each clears its slot when done.
 */
public final class DogDash extends MIDlet implements Runnable {
    private GameCanvas canvas;

    protected void startApp() {
        // canvas is null only before the first startApp; any later call is a resume after
        // pauseApp.
        if (canvas == null) {
            GameCore.app = this;
            GameCore.loadSettings(true);
            canvas = GameCore.createCanvas();
            GameCore.display.setCurrent(canvas);
        } else {
            // A resume: the canvas is still current, so the host sends it no showNotify.
            GameCore.showScreen();
        }
    }

    /** The host takes the game off screen (its window minimised): sound and the loop stop. */
    protected void pauseApp() {
        GameCore.hideScreen();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        // threads[4] must be set before its thread starts, or that worker fails this test and runs
        // initialize.
        if (Thread.currentThread() == GameCore.threads[4]) {
            GameCore.initGame();
            GameCore.threads[4] = null;
        } else {
            GameCore.initialize();
            GameCore.threads[0] = null;
        }
    }
}
