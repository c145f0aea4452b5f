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
	 * @param compression
	 *            the second setting of the codec state
	 * @param o
	 *            the ResponseDispatcher owning this stream
	 */
	private CodecStream(final int internalBufferSize, final int compression, 
			final ResponseDispatcher o)
	{
		// The codec state gets a back reference to this stream right after it is created.
		super(new CodecState(internalBufferSize, compression));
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
		// Default is a 32*1024 = 32768-byte internal buffer with 63 as the second codec setting.
		this(32*1024, 63, o);
	}
	
	/**
	 * @return the underlying state of the encoder
	 */
	private CodecState codec()
	{
		return (CodecState) sink;
	}
	
	public boolean decode(ProtocolHandshake s) throws IOException
	{
		return codec().decode(s);
		
	}
	
	public void flush()
	{
		codec().flush();
		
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
