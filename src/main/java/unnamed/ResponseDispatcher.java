package unnamed;

/**
 * Sends the requests held by its {@link CodecStream}s over the channel of the current session,
 * as the replies come back: no more than the window's count of replies is awaited at a time.
 */
public final class ResponseDispatcher {
    /** Requests held, waiting to be sent */
    public int pendingCount = 0;
    private final CodecStream[] streams;
    private int streamCount = 0;
    private int next = 0;
    private final int window;
    private ProtocolHandshake channel = null;
    private int awaited = 0;

    /**
     * @param maxStreams how many streams may hand requests to this dispatcher
     * @param window how many replies may be awaited at a time
     */
    public ResponseDispatcher(final int maxStreams, final int window) {
        this.streams = new CodecStream[maxStreams];
        this.window = window;
    }

    /**
     * Starts sending over a new session's channel (none: the link is gone).
     * @param awaited the replies still due to the messages written during the handshake
     */
    public synchronized void attach(final ProtocolHandshake channel, final int awaited) {
        this.channel = channel;
        this.awaited = awaited;
        this.forward();
    }

    /** Runs after each reply: one reply less is awaited, so held requests may go out. */
    public synchronized void dispatch() {
        if (this.awaited > 0) {
            this.awaited--;
        }
        this.forward();
    }

    /** A stream finished a request (CodecState.flush). */
    synchronized void held(final CodecStream stream) {
        int i = 0;
        while (i < this.streamCount && this.streams[i] != stream) {
            i++;
        }
        if (i == this.streamCount) {
            this.streams[this.streamCount++] = stream;
        }
        this.pendingCount++;
    }

    /**
     * Sends held requests, taking the streams in turn, while the window allows. When the link is
     * gone the channel is dropped: what is held waits for the next session.
     */
    synchronized void forward() {
        try {
            while (this.channel != null && this.awaited < this.window && this.pendingCount > 0) {
                int i = 0;
                while (i < this.streamCount && !this.streams[(this.next + i) % this.streamCount].writeNext(this.channel)) {
                    i++;
                }
                if (i == this.streamCount) {
                    return;
                }
                this.next = (this.next + i + 1) % this.streamCount;
                this.awaited++;
                this.pendingCount--;
            }
        } catch (Exception e) {
            this.channel = null;
            MapCanvas.logMessage(" dispatch " + e.toString());
        }
    }
}
