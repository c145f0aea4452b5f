package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A widget showing text, broken into lines that fit the width it is laid out in, in the font and
 * colour of its TextStyle.
 */
public class TextBlock extends WidgetBase {

  private String text = "";

  private Font font = Font.getDefaultFont();

  private int color;

  private Vector lines = new Vector();

  public TextBlock(String label, String text, Style style) {
    super(label, 0, 0, style);
    updateText(text);
  }

  public void updateText(String text) {
    this.text = text == null ? "" : text;
    layoutValid = false;
  }

  public void applyStyle(Style style) {
    super.applyStyle(style);
    if (style instanceof TextStyle) {
      font = ((TextStyle) style).font;
      color = ((TextStyle) style).color;
    }
  }

  /** The lines must fit maxWidth (see WidgetBase.layout). */
  public void placeContent(int availableWidth, int maxWidth) {
    lines = TextUtil.wrap(font, text, maxWidth);
    contentWidth = 0;
    for (int i = 0; i < lines.size(); i++) {
      contentWidth = Math.max(contentWidth, font.stringWidth((String) lines.elementAt(i)));
    }
    minHeight = lines.size() * font.getHeight();
  }

  public void paintContent(int x, int y, int clipLeft, int clipRight, Graphics g) {
    g.setFont(font);
    g.setColor(color);
    for (int i = 0; i < lines.size(); i++) {
      g.drawString((String) lines.elementAt(i), x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }
}
