package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A style for text: the font and colour that a TextBlock draws with.
 */
public class TextStyle extends Style {

  public Font font;

  public int color;

  public TextStyle(int flags, Font font, int color) {
    super(flags);
    this.font = font;
    this.color = color;
  }
}
