package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents a Table element which is an Text item with image
 */
public final class TextImageItem extends CellBase 
{
	/**
	 * This is the text contained in the cell
	 */
	private String text;
    
        /** This is a caption belonging to the image */
        public String caption;
         
	/**
	 * This is the width of the image contained in the cell
	 */
	private int width = 0;
	/**
	 * This is the height of the image contained in the cell
	 */
    private int height = 0;
	/**
	 * This is the image contained in the cell
	 */
    private Image image = null;

	/**
	 * Constructs a new cell with the information from the parameters
	 * @param parent the parent table of that cellbase
     * @param text the text shown while there is no image
     * @param caption the caption of the image
     * @param width width of the image
     * @param height height of the image
	 */
	 public TextImageItem(final TableBase parent, 
                          final String text, 
                          final String caption,
                          final int width,
                          final int height) 
     {
		super(parent);
		this.text = text; 
        this.caption = caption;
		this.width = width; 
        this.height = height; 
       
        // A zero width or height means the size is unknown, so the image is requested at once.
        // setImage then supplies the real size.
        if (this.height == 0 || this.width == 0) {
            ImageLoader.getInstance().
               load(this);
        }  
	}
	
	// @Override this method comes from the superclass <tt>CellBase</tt>
	public void layout(final LayoutContext layout) 
	{
        // Frees heap before an image load may happen.
        System.gc();
        if (image == null) {
            ImageLoader.getInstance().
               load(this);
        }            
		// Until setImage runs, the cell uses the sizes passed to the constructor.
		cellWidth = width;
		cellHeight = height;
        final int endX = 
           layout.curX + 4 + cellWidth;
        final int maxX = layout.maxX;        
        // One line completely layouted
        if (endX >= maxX) {
            if (layout.lineStartX + cellWidth + 4 > maxX) {
               layout.lineStartX = 0;
            }               
            layout.curX = layout.lineStartX;
            layout.curY = layout.nextLineY;
        }
        cellX = layout.curX + 4;
        cellY = layout.curY; 
        layout.
           add(this);
        // curX ends at the cell's right edge. The next cell adds its own 4-pixel gap.
        layout.curX = (cellX + cellWidth);
	}
    
	/**
	 * Paints the cell's content  
	 * @param g the Graphics to use
	 */
	public void paint(final Graphics g) 
	{
        // Without an image the text is drawn instead, shortened to the cell width.
        if (image == null) {
           if (text != null) {
                g.setFont(Font.getFont(
                              Font.FACE_SYSTEM, 
                              Font.STYLE_PLAIN, 
                              Font.SIZE_SMALL));
                g.setColor(0);
                int textWidth = width;
                String str = text;
                str = TextUtil.fitToWidth(
                          g.getFont(), 
                          str, 
                          textWidth);
                g.drawString(
                        str, 
                        cellX,
                        cellY,
                        Graphics.TOP|
                        Graphics.LEFT);
            }            
        }
        else {
            g.drawImage(image, cellX, cellY, Graphics.TOP|Graphics.LEFT);                    
        }
	}
    
    /**
     * A null image keeps the previous width and height.
     */
    public void setImage(Image image) {               
        this.image = image;
        if (image != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();            
        }
    }
    
}
