package unnamed;

/**
 * The running state of a table layout: where the next cell goes, where lines start and end.
 */
public final class LayoutContext {

	/** The gap left below a line. */
	private static final int LINE_GAP = 4;

	public int curX;

	public int curY;

	/** Where a wrapped line starts. */
	public int lineStartX;

	/** The right edge that cells must not pass. */
	public int maxX;

	/** The top of the next line: below the lowest cell placed so far. */
	public int nextLineY;

	public LayoutContext(final int x, final int y, final int maxX) {
		this.curX = x;
		this.curY = y;
		this.lineStartX = x;
		this.maxX = maxX;
		this.nextLineY = y;
	}

	/** Records a placed cell, so that the next line starts below it. */
	public void add(final TableCell cell) {
		final int bottom = cell.cellY + cell.cellHeight + LINE_GAP;
		if (bottom > nextLineY) {
			nextLineY = bottom;
		}
	}
}
