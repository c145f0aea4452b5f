package unnamed;

/**
 * Implements a container
 */
public final class PaddedBlock extends TableBase {
	
	
	/**
	 * Creates a padded block, that can hold innerblocks, like tr,td, etc...
	 * @param p the parent object
	 */
	public PaddedBlock(final TableBase p) {
		super(p);		
	}
	
	// @Override this method comes from the superclass <tt>TableBase</tt>
	public void layout(final LayoutContext l) 
	{

		cellX = l.curX;
		cellY = l.curY;
		
		// Children lay out from this block's x. It is set again afterwards because a child may
		// change lineStartX, as TextImageItem does.
		l.lineStartX = cellX;
		
		super.layout(l);
		l.lineStartX = cellX;
        cellWidth = getContentWidth();
        cellHeight = getContentHeight();
		l.curX = cellX;
		l.add(this);
		// The next sibling starts on a new line below this block.
		l.curY = l.nextLineY;
	}
	
}
