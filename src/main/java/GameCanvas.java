import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it runs the game loop and hands painting, keys, visibility and size
 * changes to GameCore.
 */
public final class GameCanvas extends Canvas implements Runnable {
    GameCanvas() {
        // Set in the constructor so the canvas covers the whole screen from its first paint; later
        // changes come through sizeChanged.
        setFullScreenMode(true);
    }

    public void run() {
        GameCore.runGameLoop();
    }

    protected void paint(Graphics g) {
        GameCore.paintScreen(g);
    }

    protected void keyPressed(int keyCode) {
        GameCore.onKeyEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        GameCore.onKeyEvent(keyCode, false);
    }

    protected void showNotify() {
        GameCore.showScreen();
    }

    protected void hideNotify() {
        GameCore.hideScreen();
    }

    protected void sizeChanged(int width, int height) {
        GameCore.onResize(width, height);
    }
}
