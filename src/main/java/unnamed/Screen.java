package unnamed;

import java.util.Vector;

/**
 * A form that keeps its widgets in the order they registered and knows the one in focus.
 */
public abstract class Screen extends WidgetSurface {

  public final Vector widgets = new Vector();

  /** The widget wearing its focused style, or null. */
  public WidgetBase focused;

  public void register(WidgetBase widget) {
    widgets.addElement(widget);
  }

  public void styleSwapped(WidgetBase widget) {
    focused = widget;
    widget.invalidateAll();
    repaint();
  }

  public void styleRestored(WidgetBase widget) {
    if (focused == widget) {
      focused = null;
    }
    widget.invalidateAll();
    repaint();
  }
}
