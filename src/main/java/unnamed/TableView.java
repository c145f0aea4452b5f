package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableView extends TableBase {
	public TableView(TableBase parent) {
		super(parent);
	}

	/**
	 * The table always starts on a new line. lineStartX is set to the table's x, so wrapped content
	 * returns to the table's left edge.
	 */
	public final void layout(LayoutContext context) {
		context.curY = context.nextLineY;
		this.cellX = context.curX;
		this.cellY = context.curY;
		context.lineStartX = this.cellX;
		super.layout(context);
		// Rows must be aligned before the size and height are computed, because alignment enlarges
		// cells.
		this.alignRows();
		this.cellWidth = this.getContentWidth();
		this.cellHeight = this.getContentHeight();
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
	}

	// Bringt die Zellen einer Spalte auf die größte Zellgröße und verschiebt die folgenden Zellen der Zeile
	private void alignRows() {
		if (this.cells.isEmpty()) {
			return;
		} else {
			int rowTotal = this.cellCount();
			// Every row is assumed to have as many cells as the first row.
			int cellTotal = ((PaddedBlock) this.cells.elementAt(0)).cellCount();

			for (int column = 0; column < cellTotal; ++column) {
				int maxSize = this.maxWidthAt(column);

				for (int row = 0; row < rowTotal; ++row) {
					PaddedBlock block = (PaddedBlock) this.cells.elementAt(row);
					TableCell cell = (TableCell) block.cells.elementAt(column);
					// Example: cells of 10 and 14 in one column. The 10-cell gets diff 4, its row
					// grows by 4, and the later cells in that row move by 4.
					int diff = maxSize - cell.cellWidth;
					if (diff > 0) {
						cell.cellWidth = maxSize;
						cell.shiftRight(diff);
						block.cellWidth += diff;

						for (int next = column + 1; next < cellTotal; ++next) {
							((TableCell) block.cells.elementAt(next)).shiftRight(diff);
						}
					}
				}
			}

		}
	}

	/**
	 * Returns 0 for a table without rows.
	 */
	private int maxWidthAt(int column) {
		int max = 0;

		for (int row = 0; row < this.cellCount(); ++row) {
			TableCell cell = (TableCell) ((PaddedBlock) this.cells
					.elementAt(row)).cells.elementAt(column);
			if (max < cell.cellWidth) {
				max = cell.cellWidth;
			}
		}

		return max;
	}
}
