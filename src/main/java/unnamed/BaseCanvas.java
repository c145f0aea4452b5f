package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of the main screen: the TopBar holds one per tab and hands paint, keys and pointer
 * presses to the one on screen.
 */
public abstract class BaseCanvas {

    protected MainApp app;
    public int width;
    public int height;

    public abstract void paint(Graphics graphics);

    public void handleKey(final int keyCode) {
    }

    public void pointerPressed(final int x, final int y) {
    }
}
