package unnamed;

import java.io.IOException;

/**
 * This Interface describes the API to an entity which can write bytes
 */
public interface ByteSink 
{

	/**
	 * Writes some bytes
	 * @param data the data to write
	 * @param off the offset in the array
	 * @param len the amount of bytes to write
	 * @throws IOException on any IO failure
	 */
	void write(byte [] data, int off, int len) throws IOException;
	
	/**
	 * Reads some bytes
	 *
	 * @param buffer the buffer, where the data should written
	 * @param offset the offset in the buffer, where the writing should start
	 * @param expLen the amount of bytes wanted
	 * @throws IOException in any case of io failure
	 */
    void read(byte [] buffer, int offset, int expLen) throws IOException;


}
