package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A simple rect filled at all with the given color
 */
public final class SolidColorRect extends Icon
{

    private final int color;

    /**
     * Creates a new Color Rect with a given color
     * @param color the color
     */
    public SolidColorRect(final int color) 
    {
        this.color = color;
    }

    // @Override this method comes from the superclass <tt>Icon</tt>
    public void paint(final int x, 
                      final int y,
                      final int width, 
                      final int height, 
                      final Graphics g)
    {
        g.setColor(color);
        // MIDP fillRect covers width by height pixels. Adding one makes the fill match the width+1
        // by height+1 area a drawRect of the same size outlines.
        g.fillRect(x, y, width + 1, height + 1);
    }
}
