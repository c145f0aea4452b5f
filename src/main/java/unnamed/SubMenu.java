package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page of the main menu below the root: its entries are TextBlock widgets in a Container,
 * styled by the menu style; the selected one wears the style's focused variant, whose
 * SolidColorRect icon marks it. The page scrolls to keep it in view.
 */
public final class SubMenu extends MenuItem {

    private final Container list;

    private final TextBlock[] entries;

    private final Style focusedStyle;

    private Style restoreStyle;

    private final int width;

    private final int top;

    private final int areaHeight;

    private int scrollY;

    public SubMenu(int width, int height, int headerHeight, int footerY, String[][] page, MainMenu menu,
            TextStyle style) {
        super(menu, page);
        this.width = width;
        top = headerHeight + 4;
        areaHeight = footerY - top;
        focusedStyle = (Style) style.getAttribute(Style.FOCUSED);
        list = new Container(null, 2);
        list.canvas = this;
        entries = new TextBlock[page.length];
        for (int i = 0; i < page.length; i++) {
            entries[i] = new TextBlock(null, page[i][0], style);
            entries[i].attached = style;
            list.add(entries[i]);
            entries[i].registerWithScreen();
        }
        choose(0);
    }

    /** Moves the focused style from the old selection to the new one. */
    protected void choose(int index) {
        if (restoreStyle != null) {
            entries[selected].setStyle(restoreStyle);
        }
        super.choose(index);
        restoreStyle = entries[selected].swapStyle(focusedStyle);
    }

    public void keyPressed(int keyCode, int action) {
        final int step = step(keyCode, action);
        if (step != 0) {
            choose(selected + step);
        }
    }

    public void paint(Graphics g) {
        Defaults.activeCanvas = this;
        list.getPreferredHeight(width, width);
        final int entryTop = list.childTop(selected);
        final int entryBottom = entryTop + entries[selected].height;
        if (entryTop < scrollY) {
            scrollY = entryTop;
        } else if (entryBottom - scrollY > areaHeight) {
            scrollY = entryBottom - areaHeight;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(0, top, width, areaHeight);
        list.paint(0, top - scrollY, 0, width, g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
