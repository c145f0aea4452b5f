package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen main screen: paints the TopBar with its current panel and hands the keys on.
 * Presses go to the TopBar's panel, releases to the map canvas; the main menu (tab 2) gets its
 * presses with their game action.
 */
public final class GameScreen extends GameCanvas {

    private final MainApp app;
    /** The tab on screen when the key went down: its release belongs there too. */
    private int pressedTab;

    public GameScreen(final MainApp app) {
        super(false);
        this.app = app;
        setFullScreenMode(true);
    }

    public void paint(final Graphics graphics) {
        if (app.viewManager != null) {
            app.viewManager.paint(graphics);
        }
    }

    /** On display again (after a dialog or a form): the top bar is drawn anew. */
    protected void showNotify() {
        app.viewManager.markDirty();
    }

    protected void keyPressed(final int keyCode) {
        pressedTab = app.viewManager.current;
        app.viewManager.handleKey(keyCode);
        if (app.viewManager.current == 2) {
            app.menu.keyPressed(keyCode, getGameAction(keyCode));
        }
        repaint();
    }

    protected void keyReleased(final int keyCode) {
        if (pressedTab != 2 && app.viewManager.current != 2) {
            app.mapCanvas.handleCommand(keyCode, getGameAction(keyCode));
        }
        repaint();
    }

    protected void pointerPressed(final int x, final int y) {
        app.viewManager.pointerPressed(x, y);
        repaint();
    }
}
