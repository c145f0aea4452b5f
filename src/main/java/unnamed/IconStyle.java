package unnamed;

/**
 * How an icon sits behind a widget: the border kept between the icon's edge and the content.
 */
public class IconStyle {

  public int borderWidth;

  public IconStyle(int borderWidth) {
    this.borderWidth = borderWidth;
  }
}
