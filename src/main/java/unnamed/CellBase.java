package unnamed;

/**
 * A leaf of a table: an item that lays itself out on the current line.
 */
public abstract class CellBase extends TableCell {

	public CellBase(final TableBase parent) {
		super(parent);
	}
}
