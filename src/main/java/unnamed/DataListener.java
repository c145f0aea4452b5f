package unnamed;

/**
 * Marks an object that takes data from a data source; LineListener is the kind that takes it
 * line by line.
 */
public interface DataListener
{
}
