package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A cell of a table (a row block or an item): its place and size once laid out. A cell made with
 * a parent joins the parent's cells.
 */
public abstract class TableCell {

	public int cellX;

	public int cellY;

	/** The cell's width; the table widens the cells of a column to the column's width. */
	public int cellWidth;

	public int cellHeight;

	public TableCell(final TableBase parent) {
		if (parent != null) {
			parent.cells.addElement(this);
		}
	}

	public abstract void layout(LayoutContext context);

	public abstract void paint(Graphics g);

	/**
	 * Moves the cell right by the given amount, as the table does with the cells that follow a
	 * widened one in their row.
	 */
	public void shiftRight(final int amount) {
		cellX += amount;
	}
}
