package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The widgets' shared defaults: the styles used where none is given, the widget screen on show,
 * and the style of the main menu's lists.
 */
public final class Defaults {

  /** The widget screen on show; only its widgets ask for a repaint. */
  public static WidgetSurface activeCanvas;

  /** A style that keeps a widget's own flags. */
  public static final Style baseStyle = new Style(0);

  /** The style of labels and of text without a style of its own. */
  public static final TextStyle labelStyle = new TextStyle(0, Font.getDefaultFont(), 0x000000);

  private Defaults() {
  }

  /**
   * The style of the menu's list entries: full width (flag 0x800), dark text with some padding;
   * the focused entry gets a green SolidColorRect behind it and white text.
   */
  public static TextStyle menuStyle() {
    final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    final IconStyle iconStyle = new IconStyle(2);
    final TextStyle style = new TextStyle(0x800, font, 0x284907);
    style.setPadding(2);
    style.offsetLeft = style.offsetRight = 4;
    style.iconStyle = iconStyle;
    final TextStyle focused = new TextStyle(0x800, font, 0xFFFFFF);
    focused.setPadding(2);
    focused.offsetLeft = focused.offsetRight = 4;
    focused.iconStyle = iconStyle;
    focused.icon = new SolidColorRect(0x284907);
    style.setAttribute(Style.FOCUSED, focused);
    return style;
  }
}
