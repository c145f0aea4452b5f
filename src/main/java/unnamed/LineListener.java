package unnamed;

/**
 * This interface alllows an object to listen to line input
 */
public interface LineListener extends DataListener 
{
	/**
	 * Called when a new line arrives.
	 * @param line the new line
	 */
	void onLine(String line);
}
