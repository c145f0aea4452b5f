/*
 * Base for styled widgets: it holds style-derived insets, an optional text label, an icon and an
 * image, and sizes and paints them around content that subclasses measure in placeContent and draw
 * in paintContent. A style given to the constructor is applied lazily on the first layout. layout
 * measures the label, subtracts the horizontal insets and the image width, asks placeContent for
 * contentWidth, and derives width, height and the icon box. paint lays out again while layoutValid
 * is false, places the label beside or above the rest, aligns the widget and passes the inner
 * origin to paintContent. Text and style changes clear layoutValid; requestRepaint and
 * invalidateAll pass invalidation up the parents and repaint the active canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class WidgetBase {

  public int flags;

  public Component owner;

  public Command command;

  /**
   * Cleared by text and style changes and set by layout. getPreferredWidth, getPreferredHeight and
   * paint lay out again only while it is false.
   */
  public boolean layoutValid;

  public Icon icon;

  public IconStyle iconStyle;

  public Style style;

  public int width;

  public int height;

  public int paddingLeft;

  public int paddingTop;

  public int paddingRight;

  public int paddingBottom;

  public int borderLeft;

  public int borderRight;

  /**
   * On each side the offset is outermost, then gap, then padding; layout adds all three per side.
   */
  public int offsetLeft;

  public int offsetTop;

  public int offsetRight;

  public int offsetBottom;

  /**
   * Read by layout right after placeContent returns, as the width of the content.
   */
  public int contentWidth;

  /**
   * Content height used by layout and paint; the taller of this and the style image sets the
   * content band.
   */
  public int minHeight;

  /**
   * Border width taken from the icon style, else the icon, else 0; it is counted on both sides,
   * inside the offsets.
   */
  public int gap;

  public int iconWidth;

  public int iconHeight;
  
  public int minWidth;
  
  public WidgetSurface canvas;
  
  /**
   * False while the stored style still has to be applied; layout then calls applyStyle once before
   * measuring.
   */
  public boolean sizeSet;

  public WidgetBase parent;

  public TextStyle attached;

  public boolean centered;
  
  public boolean fullWidth;

  public boolean rightAligned;

  /**
   * Bounds recorded on each paint. swapStyle grows the widget only when boundTop and boundBottom
   * differ.
   */
  public int boundLeft;

  public int boundTop;

  public int boundBottom;

  public int contentX;

  public int contentY;

  public int noValue = -9999;

  public int padding;

  public int spacing;

  public int extent;

  public boolean dirty;

  public TextBlock label;

  public Style defaultStyle = Defaults.labelStyle;

  /**
   * Set by layout: true puts the label left of the rest on one line, false stacks it above.
   */
  private boolean labelBesideIcon;

  /**
   * Horizontal room taken by the style image: its width plus borderRight, or 0 when there is no
   * image.
   */
  private int imageGap;

  private int imageHeight;

  private Image image;

  public WidgetBase() {
    this(null, 0, 0, null);
  }

  /**
   * Only non-empty text creates a label. The style is stored but not applied, so its insets take
   * effect at the first layout.
   */
  public WidgetBase(String text, int flags, int minWidth, Style style) {
    this.style = style;
    this.flags = flags;
    this.minWidth = minWidth;
    if (text != null && text.length() != 0) {
      setText(text);
    }
    if (style == null) {
      this.flags = flags;
    } else {
      this.style = style;
      sizeSet = false;
    }
  }

  /**
   * The label is created on first use with the current defaultStyle, so a later applyStyle
   * restyles it. A repaint is requested only if a valid layout existed; layout is then marked
   * stale.
   */
  public final void setText(String s) {
    if (label == null) {
      label = new TextBlock(null, s, defaultStyle);
      label.parent = this;
    }
    label.updateText(s);
    if (layoutValid) {
      requestRepaint();
    }
    layoutValid = false;
  }

  /**
   * Flag bits: 0x3 means centred, 0x2 alone means right-aligned, 0x1 alone means neither, and
   * 0x800 means full width. The base style keeps the widget's own flags.
   */
  public void applyStyle(Style style) {
    layoutValid = false;
    sizeSet = true;
    this.style = style;
    if (style != Defaults.baseStyle)
    {
      this.flags = style.flags;
    }
    if ((flags & 0x3) == 0x3) {
      centered = true;
      rightAligned = false;
    } else {
      centered = false;
      if ((flags & 0x2) == 2) {
        rightAligned = true;
      } else {
        rightAligned = false;
      }
    }

    if((flags & 0x800) == 2048) {
      fullWidth = true;
    }
    else {
      fullWidth = false;
    }
    

    icon = style.icon;
    iconStyle = style.iconStyle;

    // For gap, the icon style wins over the icon.
    if (iconStyle != null) {
      gap = iconStyle.borderWidth;
    } else if (icon != null) {
      gap = icon.borderWidth;
    } else {
      gap = 0;
    }

    paddingLeft = style.paddingLeft;
    paddingRight = style.paddingRight;
    paddingTop = style.paddingTop;
    paddingBottom = style.paddingBottom;
    borderLeft = style.borderLeft;
    borderRight = style.borderRight;
    offsetLeft = style.offsetLeft;
    offsetRight = style.offsetRight;
    offsetTop = style.offsetTop;
    offsetBottom = style.offsetBottom;

    if (style.image != null) {
      // e.g. imageWidth 16 and borderRight 2 give imageGap 18, which layout adds to width and
      // paint skips before the content.
      imageGap = style.imageWidth + borderRight;
      imageHeight = style.imageHeight;
    } else {
      imageHeight = 0;
      imageGap = 0;
    }
    image = style.image;

    // The label style comes from the style's LABEL attribute, falling back to Defaults.labelStyle,
    // and is applied to an existing label right away.
    Style defStyle = (Style) style.getAttribute(Style.LABEL);

    if (defStyle != null) {
      defaultStyle = defStyle;
    } else {
      defaultStyle = Defaults.labelStyle;
    }

    if (label != null) {
      label.applyStyle(defaultStyle);
    }
  }

  public final int getPreferredWidth(int width, int height) {
    if (!layoutValid) {
      layout(width, height);
    }
    return this.width;
  }

  public final int getPreferredHeight(int width, int height) {
    if (!layoutValid) {
      layout(width, height);
    }
    return this.height;

  }

  public final void requestRepaint() {
    WidgetSurface canvas;
    // Only the direct parent's layout is cleared, and only when that parent is a Container;
    // invalidateAll clears the whole chain.
    if (parent instanceof Container) {
      ((Container) parent).layoutValid = false;
    }
    // A repaint is issued only when the resolved canvas is Defaults.activeCanvas.
    if ((canvas = getCanvas()) != null && canvas == Defaults.activeCanvas) {
      canvas.repaint();
    }
  }

  public final void invalidateAll() {
    // Every ancestor up to the root is marked stale; this widget then clears its own flag and
    // repaints, only if it had a valid layout.
    for (WidgetBase component = this; (component.parent) != null; component = component.parent) {
      component.parent.layoutValid = false;
    }
    if (layoutValid) {
      layoutValid = false;
      requestRepaint();
    }
  }

  /**
   * The widget's own canvas comes first; otherwise the root ancestor's canvas, which is null when
   * no canvas is set there.
   */
  public final WidgetSurface getCanvas() {
    if (canvas != null) {
      return canvas;
    } else if (parent != null) {
      WidgetBase component = this;
      while (component.parent != null) {
        component = component.parent;
      }
      return component.canvas;
    } else {
      return null;
    }
  }

  /**
   * The resolved canvas must be a Screen, or the cast fails.
   */
  public final void registerWithScreen() {
    ((Screen) getCanvas()).register(this);
  }

  public final void paint(int x, int y, int clipLeft, int clipRight,
      Graphics g) {
    int availableWidth = clipRight - clipLeft;
    if (!layoutValid) {
      // layout receives the width from x to the clip edge as the available width and the clip
      // width as the maximum.
      layout(clipRight - x, availableWidth);
    }
    boundLeft = clipLeft;
    boundTop = y;
    boundBottom = y + height;
    if (label != null) {
      // A label beside the rest is clipped to leave the widget's width on the right, then x and
      // clipLeft move past it; a stacked label moves y down by its height.
      if (labelBesideIcon) {
        label.paint(x, y, clipLeft, clipRight - width, g);
        x += label.width;
        clipLeft += label.width;
      } else {
        label.paint(x, y, clipLeft, clipRight, g);
        y += label.height;
      }
    }

    // Clip box for paintContent, with offsets, gap, padding and the image width removed.
    int contentLeft = clipLeft + (offsetLeft + gap + paddingLeft) + imageGap;
    int right = clipRight - (offsetRight + gap + paddingRight);

    // e.g. a clip 200 wide and a widget 120 wide shift x by 40 when centred or by 80 when
    // right-aligned.
    if (centered && availableWidth > width) {
      x += (availableWidth - width) / 2;
    } else if (rightAligned && availableWidth > width) {
      x += availableWidth - width;
    }
    int startX = x + offsetLeft;
    int startY = y + offsetTop;

    // draw icon
    if (icon != null) {
      icon.paint(startX, startY, iconWidth, iconHeight, g);
    }
    // draw image
    int imageXOffset = startX;
    int imageYOffset = startY;
    imageXOffset += gap + paddingLeft;
    imageYOffset += gap + paddingTop;

    if (image != null) {
      // the shorter of image and content is centered vertically
      int imageY = imageYOffset;
      // e.g. with minHeight 20 and a 30-pixel image, the image stays at the top and the content
      // moves down 5; with a 10-pixel image, the image moves down 5 instead.
      if (imageHeight < minHeight) {
        imageY += (minHeight - imageHeight) / 2;
      } else {
        imageYOffset += (imageHeight - minHeight) / 2;
      }
      g.drawImage(image, imageXOffset, imageY, Graphics.TOP | Graphics.LEFT);
      // Content starts after imageGap only when an image is drawn.
      imageXOffset += imageGap;
    }
    contentX = imageXOffset;
    contentY = imageYOffset;
    paintContent(imageXOffset, imageYOffset, contentLeft, right, g);
  }

  public final void layout(int availableWidth, int maxWidth) {

    if (style != null && !sizeSet) {
      applyStyle(style);
    }

    int labelWidth = 0;
    int labelHeight = 0;
    if (label != null) {
      if (!label.layoutValid) {
        label.layout(availableWidth, maxWidth);
      }
      labelWidth = label.width;
      labelHeight = label.height;
    }
    int horizontalInsets = offsetLeft + gap + paddingLeft + paddingRight
        + gap + offsetRight;
    // e.g. offsets 2, gap 1 and padding 3 on each side give 12, plus imageGap.
    int totalInset = horizontalInsets + imageGap;
    placeContent(availableWidth - totalInset, maxWidth - totalInset);
    width = totalInset + contentWidth;
    int contentHeight = minHeight;
    if (minHeight < imageHeight) {
      contentHeight = imageHeight;
    }
    int verticalInsets = offsetTop + gap + paddingTop + paddingBottom + gap
        + offsetBottom;
    // The label goes beside the rest only if the widget plus the label fit maxWidth. For example,
    // maxWidth 100 with 70 for insets and content and a 30-wide label fits exactly. Label flag 512
    // stacks the label even then, while width still includes it.
    if (width + labelWidth <= maxWidth) {
      width += labelWidth;
      labelBesideIcon = true;
      if (label != null && (label.flags & 512) != 0) {
        labelBesideIcon = false;
        contentHeight += labelHeight;
      }
      // With the label beside, content height grows so the whole widget is at least as tall as the
      // label.
      if (contentHeight + verticalInsets < labelHeight) {
        contentHeight = labelHeight - verticalInsets;
      }
    } else {
      labelBesideIcon = false;
      contentHeight += labelHeight;
    }
    // Full-width widgets always take the full limit; others are clamped to it.
    if (fullWidth || width > maxWidth) {
      width = maxWidth;
    }
    height = contentHeight + verticalInsets;
    // The icon box fills the area inside the offsets, minus the label's column or band.
    if (labelBesideIcon) {
      iconWidth = width - offsetLeft - offsetRight - labelWidth;
      iconHeight = contentHeight + verticalInsets - offsetTop - offsetBottom;
    } else {
      iconWidth = width - offsetLeft - offsetRight;
      iconHeight = contentHeight + verticalInsets - offsetTop - offsetBottom
          - labelHeight;
    }
    layoutValid = true;
  }

  public abstract void placeContent(int availableWidth, int maxWidth);

  public abstract void paintContent(int x, int y, int clipLeft,
      int clipRight, Graphics g);

  public boolean acceptsKey(int key, int commandType) {
    // Only FIRE with both a command and an owner counts; any other key or type returns false.
    if (commandType == Canvas.FIRE && command != null && owner != null) {
      return true;
    }
    return false;
  }

  public boolean hasActiveIcon() {
    if (icon != null) {
      return Icon.isActive();
    }
    return false;
  }

  /**
   * Returns the previous style so a caller can restore it through setStyle. The canvas is notified
   * only when attached is set. A widget already painted with differing bounds grows by 5 pixels in
   * both height and boundBottom.
   */
  public Style swapStyle(Style style) {
    Style oldStyle = this.style;
    applyStyle(style);
    dirty = true;
    WidgetSurface canvas;
    if (attached != null && (canvas = getCanvas()) != null) {
      canvas.styleSwapped(this);
    }
    if (boundTop != boundBottom) {
      boundBottom += 5;
      height += 5;
    }
    return oldStyle;
  }

  /**
   * null clears the icon, icon style and style but keeps the insets and flags of the last applied
   * style. dirty is cleared, and the canvas is told through styleRestored when attached is set.
   */
  public void setStyle(Style style) {
    if (style != null) {
      applyStyle(style);
    } else {
      icon = null;
      iconStyle = null;
      this.style = null;
    }
    dirty = false;
    WidgetSurface canvas;
    if (attached != null && (canvas = getCanvas()) != null) {
      canvas.styleRestored(this);
    }
  }

  public void onShow() {
  }

  public void onHide() {
  }
}
