package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A widget holding other widgets one below the other, spacing pixels apart.
 */
public class Container extends WidgetBase {

  public final Vector children = new Vector();

  public Container(Style style, int spacing) {
    super(null, 0, 0, style);
    this.spacing = spacing;
  }

  public void add(WidgetBase widget) {
    widget.parent = this;
    children.addElement(widget);
    layoutValid = false;
  }

  /** The top of the child at index, from the top of this container's content. */
  public int childTop(int index) {
    int top = 0;
    for (int i = 0; i < index; i++) {
      top += ((WidgetBase) children.elementAt(i)).height + spacing;
    }
    return top;
  }

  public void placeContent(int availableWidth, int maxWidth) {
    contentWidth = 0;
    minHeight = 0;
    for (int i = 0; i < children.size(); i++) {
      WidgetBase child = (WidgetBase) children.elementAt(i);
      contentWidth = Math.max(contentWidth, child.getPreferredWidth(maxWidth, maxWidth));
      minHeight += child.height + (i > 0 ? spacing : 0);
    }
  }

  public void paintContent(int x, int y, int clipLeft, int clipRight, Graphics g) {
    for (int i = 0; i < children.size(); i++) {
      WidgetBase child = (WidgetBase) children.elementAt(i);
      child.paint(x, y, clipLeft, clipRight, g);
      y += child.height + spacing;
    }
  }
}
