package unnamed;

import java.io.IOException;

/**
 * Holds the requests written through its {@link CodecStream} until the stream's
 * {@link ResponseDispatcher} sends them: the bytes in one buffer that grows as needed, the size of
 * each finished request in a ring whose index mask is the second setting (63: up to 64 requests).
 */
public final class CodecState implements ByteSink {
    /** The stream writing into this state */
    public CodecStream stream;
    private byte[] data;
    /** Bytes held, and how many of them belong to finished requests */
    private int length = 0;
    private int finished = 0;
    private final int[] sizes;
    private final int mask;
    private int first = 0;
    private int count = 0;

    public CodecState(final int bufferSize, final int mask) {
        this.data = new byte[bufferSize];
        this.mask = mask;
        this.sizes = new int[mask + 1];
    }

    public synchronized void write(final byte[] bytes, final int off, final int len) {
        if (this.length + len > this.data.length) {
            final byte[] grown = new byte[Math.max(this.data.length * 2, this.length + len)];
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
        System.arraycopy(bytes, off, this.data, this.length, len);
        this.length += len;
    }

    /** Takes bytes of finished requests from the front. */
    public synchronized void read(final byte[] buffer, final int offset, final int expLen) throws IOException {
        if (expLen > this.finished) {
            throw new IOException("No request held");
        }
        System.arraycopy(this.data, 0, buffer, offset, expLen);
        System.arraycopy(this.data, expLen, this.data, 0, this.length - expLen);
        this.length -= expLen;
        this.finished -= expLen;
    }

    /**
     * Ends the request written since the last call and tells the dispatcher it waits. With the
     * ring full the request is dropped.
     */
    public void flush() {
        synchronized (this) {
            if (this.length == this.finished) {
                return;
            }
            if (this.count > this.mask) {
                this.length = this.finished;
                MapCanvas.logMessage(" queue full ");
                return;
            }
            this.sizes[(this.first + this.count) & this.mask] = this.length - this.finished;
            this.count++;
            this.finished = this.length;
        }
        CodecStream.getOwner(this.stream).held(this.stream);
    }

    /**
     * Writes the oldest held request to the channel; it is given up only once written.
     * @return false when none is held
     */
    public synchronized boolean writeNext(final ProtocolHandshake channel) throws IOException {
        if (this.count == 0) {
            return false;
        }
        final int size = this.sizes[this.first];
        channel.writeBytes(this.data, 0, size);
        this.read(new byte[size], 0, size);
        this.first = (this.first + 1) & this.mask;
        this.count--;
        return true;
    }
}
