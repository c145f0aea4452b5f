package unnamed;

/**
 * A surface that shows widgets: widgets ask it for a repaint and tell it when they swap their
 * style for the focused one and when they get their own back.
 */
public abstract class WidgetSurface {

  public abstract void repaint();

  public abstract void styleSwapped(WidgetBase widget);

  public abstract void styleRestored(WidgetBase widget);
}
