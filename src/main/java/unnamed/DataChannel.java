package unnamed;

import java.io.IOException;

/**
 * Typed reads and writes over a {@link ByteSink}. Wire format: a tag is one byte, an int four
 * bytes and a long eight bytes (high byte first), a double is its long bits, a boolean one byte
 * (0 or 1), a string its UTF-8 length as an int followed by the bytes, a byte block its length
 * as an int followed by the bytes.
 */
public class DataChannel {
    /** The bytes are written to and read from here */
    protected ByteSink sink;
    /** Scratch buffer for the values read */
    protected byte[] buffer = new byte[16];
    /** Where the values start in buffer */
    protected int offset = 0;
    /** Scratch buffer for the values written */
    private byte[] out = new byte[8];

    public DataChannel(final ByteSink sink) {
        this.sink = sink;
    }

    public void writeBytes(final byte[] data, final int off, final int len) throws IOException {
        this.sink.write(data, off, len);
    }

    public void readBytes(final byte[] data, final int off, final int len) throws IOException {
        this.sink.read(data, off, len);
    }

    public void writeTag(final int tag) throws IOException {
        this.out[0] = (byte) tag;
        this.sink.write(this.out, 0, 1);
    }

    public int readTag() throws IOException {
        this.sink.read(this.buffer, this.offset, 1);
        return this.buffer[this.offset] & 0xFF;
    }

    public void writeInt(final int value) throws IOException {
        for (int i = 0; i < 4; i++) {
            this.out[i] = (byte) (value >>> (24 - 8 * i));
        }
        this.sink.write(this.out, 0, 4);
    }

    public int readInt() throws IOException {
        this.sink.read(this.buffer, this.offset, 4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (this.buffer[this.offset + i] & 0xFF);
        }
        return value;
    }

    public void write(final long value) throws IOException {
        for (int i = 0; i < 8; i++) {
            this.out[i] = (byte) (value >>> (56 - 8 * i));
        }
        this.sink.write(this.out, 0, 8);
    }

    public long readLong() throws IOException {
        this.sink.read(this.buffer, this.offset, 8);
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (this.buffer[this.offset + i] & 0xFF);
        }
        return value;
    }

    public void write(final double value) throws IOException {
        this.write(Double.doubleToLongBits(value));
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(this.readLong());
    }

    public void write(final boolean value) throws IOException {
        this.writeTag(value ? 1 : 0);
    }

    public boolean readBoolean() throws IOException {
        return this.readTag() != 0;
    }

    /** A null string goes out as an empty one. */
    public void write(final String value) throws IOException {
        final byte[] data = value == null ? new byte[0] : value.getBytes("UTF-8");
        this.writeInt(data.length);
        this.sink.write(data, 0, data.length);
    }

    public String readString() throws IOException {
        return new String(this.readBytes(), "UTF-8");
    }

    public byte[] readBytes() throws IOException {
        final byte[] data = new byte[this.readInt()];
        this.sink.read(data, 0, data.length);
        return data;
    }
}
