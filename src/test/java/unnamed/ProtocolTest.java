/*
 * Checks the link protocol on in-memory Pipe ends. It covers the ProtocolHandshake version
 * exchange and CodecStream requests queued in a ResponseDispatcher until dispatches let them out.
 * It also covers their byte layout as read back with DataChannel, and a held request moving to a
 * new session. A Pipe serves prepared input and records its output, so a test can compare written
 * bytes and fake a dead link through its broken flag. The RequestGate test uses a second thread to
 * show that only one holder is inside at a time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The protocol's rules: handshake versions, the wire format, queueing behind replies, reconnect. */
public class ProtocolTest {

    /** One end of a link: reads what was prepared, keeps what is written. */
    static final class Pipe implements ByteSink {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayInputStream in;
        /**
         * When set, every write throws as a dropped connection would; reads are unaffected.
         */
        boolean broken;

        Pipe(final byte[] input) {
            this.in = new ByteArrayInputStream(input);
        }

        public void write(final byte[] data, final int off, final int len) throws IOException {
            if (this.broken) {
                throw new IOException("link down");
            }
            this.out.write(data, off, len);
        }

        public void read(final byte[] buffer, final int offset, final int expLen) throws IOException {
            // ByteArrayInputStream returns -1 or a short count once its data runs out, so a short
            // read surfaces as the same end-of-file IOException a real link would give, rather
            // than leaving part of the buffer unfilled.
            if (this.in.read(buffer, offset, expLen) < expLen) {
                throw new IOException("End of File reached");
            }
        }
    }

    /**
     * Builds the bytes a peer sends to open a session: the magic cookie followed by its version as
     * an int, written through DataChannel so the encoding matches what the handshake reads.
     */
    private static byte[] hello(final int version) throws IOException {
        final Pipe p = new Pipe(new byte[0]);
        final DataChannel c = new DataChannel(p);
        c.writeBytes(ProtocolHandshake.MAGIC, 0, ProtocolHandshake.MAGIC.length);
        c.writeInt(version);
        return p.out.toByteArray();
    }

    /** The waiting side of a handshake with a peer of this version. */
    private static ProtocolHandshake accept(final Pipe p) throws Exception {
        return new ProtocolHandshake(p, 0);
    }

    @Test
    public void handshakeAcceptsOlderPeersOnly() throws Exception {
        final Pipe older = new Pipe(hello(100));
        accept(older);
        // After reading an older peer's hello, the waiting side answers with its own cookie and
        // VERSION and nothing else.
        assertArrayEquals(hello(ProtocolHandshake.VERSION), older.out.toByteArray());
        accept(new Pipe(hello(ProtocolHandshake.VERSION)));
        try {
            accept(new Pipe(hello(102)));
            fail("newer peer accepted");
        } catch (IOException e) {
            // The reason text must appear in the message, but not at its very start.
            assertTrue(e.getMessage().indexOf("not supported") > 0);
        }
        final byte[] wrong = hello(100);
        // Raising one byte inside the cookie must make the handshake refuse the peer outright.
        wrong[3]++;
        try {
            accept(new Pipe(wrong));
            fail("wrong cookie accepted");
        } catch (IOException e) {
            assertEquals("Unsupported Protocoll", e.getMessage());
        }
        try {
            // Side 2 must be rejected with a non-IO exception; IOException is caught first so that
            // it fails the test instead of passing as the expected error.
            new ProtocolHandshake(new Pipe(hello(100)), 2);
            fail("illegal side accepted");
        } catch (IOException e) {
            fail(e.toString());
        } catch (Exception e) {
            assertEquals("Illegal side Argument", e.getMessage());
        }
    }

    /**
     * Requests are held until the handshake's replies are in, then go out one per reply, each
     * whole and in order, in the wire format DataChannel reads back.
     */
    @Test
    public void requestsWaitForReplies() throws Exception {
        final ResponseDispatcher dispatcher = new ResponseDispatcher(16, 1);
        final CodecStream writer = new CodecStream(dispatcher);
        writer.writeTag(40);
        writer.write("Alm");
        writer.writeInt(-2);
        writer.write(47.25);
        writer.write(true);
        writer.write(1234567890123L);
        writer.send();
        writer.writeTag(7);
        writer.writeInt(101);
        writer.send();
        // Nothing is attached yet, so both sent requests wait in the dispatcher.
        assertEquals(2, dispatcher.pendingCount);

        final Pipe link = new Pipe(hello(100));
        dispatcher.attach(accept(link), 2);
        final int handshake = link.out.size();
        // Attached with 2, the first dispatch writes nothing past the handshake reply; each later
        // dispatch lets exactly one held request out.
        dispatcher.dispatch();
        assertEquals(handshake, link.out.size());
        dispatcher.dispatch();
        assertEquals(1, dispatcher.pendingCount);
        final int first = link.out.size();
        dispatcher.dispatch();
        assertEquals(0, dispatcher.pendingCount);

        final byte[] sent = link.out.toByteArray();
        // Only the bytes after the handshake reply are requests, so the copy starts there and
        // DataChannel decodes them in the order they were written.
        final DataChannel in = new DataChannel(new Pipe(java.util.Arrays.copyOfRange(sent, handshake, sent.length)));
        assertEquals(40, in.readTag());
        assertEquals("Alm", in.readString());
        assertEquals(-2, in.readInt());
        assertEquals(47.25, in.readDouble(), 0.0);
        assertTrue(in.readBoolean());
        assertEquals(1234567890123L, in.readLong());
        // The first request takes 29 bytes: one for the tag, seven for "Alm", four for the int,
        // eight for the double, one for the boolean and eight for the long.
        assertEquals(first - handshake, 1 + 7 + 4 + 8 + 1 + 8);
        assertEquals(7, in.readTag());
        assertEquals(101, in.readInt());
    }

    /** A request that could not be written on a broken link goes out on the next session. */
    @Test
    public void heldRequestsSurviveReconnect() throws Exception {
        final ResponseDispatcher dispatcher = new ResponseDispatcher(16, 1);
        final CodecStream writer = new CodecStream(dispatcher);
        final Pipe old = new Pipe(hello(100));
        dispatcher.attach(accept(old), 0);
        // From here every write on the old session fails, so the request sent next cannot go out
        // and stays pending.
        old.broken = true;
        writer.writeTag(10);
        writer.writeInt(5);
        writer.writeInt(1);
        writer.send();
        assertEquals(1, dispatcher.pendingCount);
        final Pipe fresh = new Pipe(hello(100));
        final ProtocolHandshake channel = accept(fresh);
        final int handshake = fresh.out.size();
        // Attaching alone sends nothing; the held request only goes out on the next dispatch.
        dispatcher.attach(channel, 1);
        assertEquals(handshake, fresh.out.size());
        dispatcher.dispatch();
        // The 9 bytes are the one-byte tag and two four-byte ints.
        assertEquals(handshake + 9, fresh.out.size());
        assertEquals(0, dispatcher.pendingCount);
    }

    /** One request is written at a time; the holder may take the gate again. */
    @Test
    public void gateLetsOneWriterIn() throws Exception {
        final RequestGate gate = new RequestGate();
        gate.acquire();
        // A second acquire by the holder must not block.
        gate.acquire();
        // A one-element array lets the anonymous Runnable report back, since it can only capture
        // final locals.
        final boolean[] entered = new boolean[1];
        final Thread other = new Thread(new Runnable() {
            public void run() {
                gate.acquire();
                entered[0] = true;
                gate.release();
            }
        });
        other.start();
        other.join(300);
        // After 300 ms the other thread must still be waiting in acquire.
        assertFalse(entered[0]);
        // One release is enough to let the waiting thread in, although this thread acquired twice.
        gate.release();
        other.join(2000);
        assertTrue(entered[0]);
    }
}
