package unnamed;

import java.io.IOException;

/**
 * Implementation of the Initial Handshake of the protocoll
 */
public final class ProtocolHandshake extends DataChannel  
{
    /** The current protocoll version **/
    public static final int VERSION = 101;
    
    /** The magic cookie thats initial exchanged to identify the communication
     * partners **/
    public static final byte[] MAGIC = new byte[]
    { 123, 78, -110, 93, 11, 23, 46, 99, 113, -83, -11, -30, 110, 35, 0, -93 };
    
    
	/**
	 * Opens a new Handshake initiation
	 * @param stream the underlying byte stream
	 * @param mode which side to execute first:
	 * 1 sends the handshake first, 0 waits for the other side first
	 * @throws IOException if an error happens on the stream
	 * @throws Exception for an illegal mode
	 */
	public ProtocolHandshake(final ByteSink stream, final int mode) 
	throws IOException, Exception
	{
	    // Mode 1 writes first and mode 0 reads first. The two ends must use opposite modes, or
	    // both block waiting on each other.
	    super(stream);
	    if(mode == 1)
	    {
	        sendHandshake();
	        receiveHandshake();
	    }
	    else if(mode == 0)
	    {
	        receiveHandshake();
	        sendHandshake();
	    }
	    else
	    {
	        throw new Exception("Illegal side Argument");
	    }

	}
	
	/**
	 * Wire format is the 16-byte cookie followed by the version as an int.
	 */
	private void sendHandshake() throws IOException
	{
	    writeBytes(MAGIC, offset, MAGIC.length);
	    writeInt(VERSION);
	}
	
	private void receiveHandshake() throws IOException 
	{
	    readBytes(buffer, offset, MAGIC.length);
            
	    for(int i = 0; i < MAGIC.length; i++)
	    {
	        if(buffer[i] != MAGIC[i])
	        {
	            throw new IOException("Unsupported Protocoll");
	        }
	    }
	    final int version = readInt();
	    // A peer with an equal or older version is accepted, and only a newer one is refused. For
	    // example, 100 passes and 102 fails.
	    if(version > VERSION)
	    {
	        throw new IOException("The Protocoll version of the other Node"
	            +" is not supported");
	    }
	}
}
