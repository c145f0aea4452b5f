package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A shape drawn behind a widget, over the widget's area without its outer offsets.
 */
public abstract class Icon {

  /** The border kept between the icon's edge and the content when no IconStyle gives one. */
  public int borderWidth;

  public abstract void paint(int x, int y, int width, int height, Graphics g);

  /** Icons are live while a widget screen is on show. */
  public static boolean isActive() {
    return Defaults.activeCanvas != null;
  }
}
