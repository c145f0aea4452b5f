package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * How a widget looks: alignment flags (see WidgetBase.applyStyle), insets, the icon drawn behind
 * it, an image in front of its content, and further styles under numbered attributes.
 */
public class Style {

  /** Attribute: the style a widget takes while it has the focus. */
  public static final int FOCUSED = 1;

  /** Attribute: the style of a widget's label. */
  public static final int LABEL = 3;

  public int flags;

  public int paddingLeft;

  public int paddingTop;

  public int paddingRight;

  public int paddingBottom;

  public int borderLeft;

  public int borderRight;

  public int offsetLeft;

  public int offsetTop;

  public int offsetRight;

  public int offsetBottom;

  public Icon icon;

  public IconStyle iconStyle;

  public Image image;

  public int imageWidth;

  public int imageHeight;

  private final Hashtable attributes = new Hashtable();

  public Style(int flags) {
    this.flags = flags;
  }

  /** The attribute stored under the key, or null. */
  public Object getAttribute(int key) {
    return attributes.get(new Integer(key));
  }

  public void setAttribute(int key, Object value) {
    attributes.put(new Integer(key), value);
  }

  /** Sets the padding on all four sides. */
  public void setPadding(int padding) {
    paddingLeft = paddingTop = paddingRight = paddingBottom = padding;
  }
}
