package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A table element that holds other cells (a table, a row); its children lay out and paint in
 * order.
 */
public abstract class TableBase extends TableCell {

	/** The children: the rows of a table, the items of a row. */
	public Vector cells = new Vector();

	public TableBase(final TableBase parent) {
		super(parent);
	}

	public void layout(final LayoutContext context) {
		for (int i = 0; i < cells.size(); i++) {
			((TableCell) cells.elementAt(i)).layout(context);
		}
	}

	public void paint(final Graphics g) {
		for (int i = 0; i < cells.size(); i++) {
			((TableCell) cells.elementAt(i)).paint(g);
		}
	}

	public int cellCount() {
		return cells.size();
	}

	/** From this element's x to the right edge of its rightmost child; 0 without children. */
	public int getContentWidth() {
		int right = cellX;
		for (int i = 0; i < cells.size(); i++) {
			final TableCell cell = (TableCell) cells.elementAt(i);
			right = Math.max(right, cell.cellX + cell.cellWidth);
		}
		return right - cellX;
	}

	/** From this element's y to the lower edge of its lowest child; 0 without children. */
	public int getContentHeight() {
		int bottom = cellY;
		for (int i = 0; i < cells.size(); i++) {
			final TableCell cell = (TableCell) cells.elementAt(i);
			bottom = Math.max(bottom, cell.cellY + cell.cellHeight);
		}
		return bottom - cellY;
	}
}
