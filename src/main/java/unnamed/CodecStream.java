package unnamed;

import java.io.IOException;

/**
 * Data channel working on an internal {@link CodecState}, owned by a
 * {@link ResponseDispatcher}
 */
public final class CodecStream extends DataChannel {
	/**
	 * The Dispatcher owning this stream
	 */
	private ResponseDispatcher owner;
	
     /**
	 * Constructs a new CodecStream
	 * 
	 * @param internalBufferSize
	 *            the size of the internal buffer
	 * @param queueMask
	 *            the index mask of the ring of held requests (63: up to 64)
	 * @param o
	 *            the ResponseDispatcher owning this stream
	 */
	private CodecStream(final int internalBufferSize, final int queueMask, 
			final ResponseDispatcher o)
	{
		// The codec state gets a back reference to this stream right after it is created.
		super(new CodecState(internalBufferSize, queueMask));
		((CodecState) sink).stream = this;
        this.owner = o;
	}
	
	/**
	 * Constructs a new CodecStream
	 * 
	 * @param o
	 *            the ResponseDispatcher owning this stream
	 */
	public CodecStream(final ResponseDispatcher o)
	{
		// Default is a 32*1024 = 32768-byte internal buffer with 63 as the queue mask.
		this(32*1024, 63, o);
	}
	
	/**
	 * @return the queue holding the requests written
	 */
	private CodecState queue()
	{
		return (CodecState) sink;
	}
	
	public boolean writeNext(ProtocolHandshake channel) throws IOException
	{
		return queue().writeNext(channel);
		
	}
	
	public void flush()
	{
		queue().flush();
		
	}

	/**
	 * Ends the request written so far; the owner sends it when the replies allow
	 */
	public void send()
	{
		flush();
		owner.forward();
	}

    /**
     * Get the value of owner.
     *
     * @return value of owner.
     */
    public static ResponseDispatcher getOwner(CodecStream codecStream)
    {
        return codecStream.owner;
    }

}
