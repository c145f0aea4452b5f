package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The root page of the main menu: a table with a row per entry, the entry's icon in the first
 * column and its label in the second, laid out by TableView; the selected row lies on a
 * SolidColorRect and the page scrolls to keep it in view.
 */
public final class PanelScreen extends MenuItem {

    private final TableView table;

    private final PaddedBlock[] blocks;

    private final Icon highlight = new SolidColorRect(0xA8C090);

    private final int top;

    private final int areaHeight;

    private int scrollY;

    public PanelScreen(int width, int height, int headerHeight, String[][] page, MainMenu menu) {
        super(menu, page);
        top = headerHeight;
        areaHeight = height - 27 - headerHeight;
        table = new TableView(null);
        blocks = new PaddedBlock[page.length];
        final int textHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        for (int i = 0; i < page.length; i++) {
            blocks[i] = new PaddedBlock(table);
            new TextImageItem(blocks[i], "", page[i][3], 0, 0);
            // the label gets the width that is left beside an icon of 24 px and the gaps
            new TextImageItem(blocks[i], page[i][0], null, width - 24 - 3 * 4 - 1, textHeight);
        }
        table.layout(new LayoutContext(0, 4, width));
        choose(0);
    }

    public void keyPressed(int keyCode, int action) {
        final int step = step(keyCode, action);
        if (step != 0) {
            choose(selected + step);
            repaint();
        }
    }

    public void paint(Graphics g) {
        Defaults.activeCanvas = this;
        final PaddedBlock block = blocks[selected];
        if (block.cellY - scrollY < 0) {
            scrollY = block.cellY - 4;
        } else if (block.cellY + block.cellHeight + 4 - scrollY > areaHeight) {
            scrollY = block.cellY + block.cellHeight + 4 - areaHeight;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(0, top, menu.width, areaHeight);
        g.translate(0, top - scrollY);
        highlight.paint(0, block.cellY - 2, menu.width - 1, block.cellHeight + 3, g);
        table.paint(g);
        g.translate(0, scrollY - top);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
