/*
 * Starts the program once before the default font is taken, then builds TableView trees of
 * PaddedBlock rows and TextImageItem cells. It wraps and shortens text with TextUtil, and lays out
 * and paints TextBlock widgets to check their insets and alignment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The layout rules of the menu pages: table columns, line wrapping, widget insets and alignment. */
public class LayoutTest {

    private static Font font;

    @BeforeClass
    public static void start() throws Exception {
        EmuHarness.startApp();
        font = Font.getDefaultFont();
    }

    /**
     * Each cell joins the row given as its parent and has the text "x", no image and the given
     * width; the 10 is its height, as the traced heights below show.
     */
    private static TextImageItem cell(PaddedBlock row, int width) {
        return new TextImageItem(row, "x", null, width, 10);
    }

    @Test
    public void tableAlignsColumnsAndShiftsTheRest() {
        TableView table = new TableView(null);
        PaddedBlock first = new PaddedBlock(table);
        TextImageItem narrow = cell(first, 10);
        TextImageItem after = cell(first, 20);
        PaddedBlock second = new PaddedBlock(table);
        TextImageItem wide = cell(second, 14);
        TextImageItem below = cell(second, 20);
        table.layout(new LayoutContext(0, 0, 200));
        // the narrow cell moves right so both end at the column's edge; the next column starts alike
        assertEquals(wide.cellX + 14, narrow.cellX + 10);
        assertEquals(below.cellX, after.cellX);
        assertEquals(first.cellWidth, second.cellWidth);
        // Rows stack with 4 px between them: the second starts at the first's y plus its height
        // plus 4.
        assertEquals(second.cellY, first.cellY + first.cellHeight + 4);
        assertEquals(table.cellWidth, second.cellWidth);
    }

    @Test
    public void cellsWrapToTheLineStart() {
        TableView table = new TableView(null);
        PaddedBlock row = new PaddedBlock(table);
        TextImageItem a = cell(row, 40);
        TextImageItem b = cell(row, 40);
        TextImageItem c = cell(row, 40);
        table.layout(new LayoutContext(0, 0, 100));
        // With a width of 100, a starts at 4 and b at 4 + 40 + 4 = 48; c would end at 92 + 40 =
        // 132, past 100, so it wraps back to the line start.
        assertEquals(4, a.cellX);
        assertEquals(48, b.cellX);
        assertEquals(a.cellX, c.cellX);
        // The second line starts at y 14, and the row is 24 high: two 10-high lines and 4 more.
        assertEquals(14, c.cellY);
        assertEquals(24, row.cellHeight);
    }

    @Test
    public void textWrapsAtSpacesAndShortens() {
        int width = font.stringWidth("alpha beta");
        // The wrap width is exactly that of "alpha beta", so the first line breaks at the
        // following space, and no line may be wider.
        Vector lines = TextUtil.wrap(font, "alpha beta gamma delta", width);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth((String) lines.elementAt(i)) <= width);
        }
        assertEquals("alpha beta", lines.elementAt(0));
        // Twenty-one a's with room for seven contain no space, so the wrap splits inside the word,
        // here into three lines.
        assertEquals(3, TextUtil.wrap(font, "aaaaaaaaaaaaaaaaaaaaa", font.stringWidth("aaaaaaa")).size());
        // The line break ends the first line even though everything fits in 500.
        assertEquals("one", TextUtil.wrap(font, "one\ntwo", 500).elementAt(0));
        // The width is exactly that of "Zusaetzl..", so eight letters fit along with the two dots.
        String fitted = TextUtil.fitToWidth(font, "Zusaetzliche Funktionen", font.stringWidth("Zusaetzl.."));
        assertEquals("Zusaetzl..", fitted);
        assertEquals("kurz", TextUtil.fitToWidth(font, "kurz", 500));
    }

    private static TextStyle style(int flags) {
        TextStyle style = new TextStyle(flags, font, 0);
        style.setPadding(2);
        style.offsetLeft = 3;
        style.offsetRight = 5;
        style.iconStyle = new IconStyle(1);
        return style;
    }

    @Test
    public void widgetInsetsAndAlignment() {
        String text = "Offtrack";
        // The horizontal insets add up to 14: offset 3, border 1 and padding 2 on the left, then
        // padding 2, border 1 and offset 5 on the right.
        int insets = 3 + 1 + 2 + 2 + 1 + 5;
        TextBlock plain = new TextBlock(null, text, style(0));
        plain.layout(200, 200);
        assertEquals(insets + font.stringWidth(text), plain.width);
        // Height takes no offsets: the font's height, padding 2 above and below, and 1 at each
        // edge.
        assertEquals(font.getHeight() + 2 + 2 + 1 + 1, plain.height);
        TextBlock full = new TextBlock(null, text, style(0x800));
        full.layout(200, 200);
        assertEquals(200, full.width);
        // painted in 200 px: left content starts after offset, border and padding; centred content
        // is moved by half the free width
        Image image = Image.createImage(200, 50);
        plain.paint(0, 0, 0, 200, image.getGraphics());
        assertEquals(3 + 1 + 2, plain.contentX);
        TextBlock centred = new TextBlock(null, text, style(0x3));
        centred.paint(0, 0, 0, 200, image.getGraphics());
        assertEquals((200 - centred.width) / 2 + 3 + 1 + 2, centred.contentX);
        TextBlock right = new TextBlock(null, text, style(0x2));
        right.paint(0, 0, 0, 200, image.getGraphics());
        // Right-aligned content starts after the free width, 200 minus the widget's width, plus
        // the left 6.
        assertEquals(200 - right.width + 6, right.contentX);
    }
}
