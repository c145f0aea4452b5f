package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the images of table items by the resource name in their caption, each name once; a name
 * that cannot be loaded is not tried again and its item keeps showing its text.
 */
public final class ImageLoader {

	private static ImageLoader instance;

	/** Name to Image, or to Boolean.FALSE when the name could not be loaded. */
	private final Hashtable images = new Hashtable();

	private ImageLoader() {
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public synchronized void load(final TextImageItem item) {
		if (item.caption == null) {
			return;
		}
		Object image = images.get(item.caption);
		if (image == null) {
			try {
				image = Image.createImage(item.caption);
			} catch (Exception e) {
				MapCanvas.logMessage(" image " + item.caption + " " + e.toString());
				image = Boolean.FALSE;
			}
			images.put(item.caption, image);
		}
		if (image instanceof Image) {
			item.setImage((Image) image);
		}
	}
}
