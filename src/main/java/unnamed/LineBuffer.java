package unnamed;

/**
 * Collects the bytes read from a GPS data stream and splits them into lines. A line ends with
 * '\n'; a '\r' before it is dropped. Bytes after the last line end wait for the next append.
 */
public final class LineBuffer
{
    /** Text received but not yet taken as lines */
    private StringBuffer pending = new StringBuffer();

    /**
     * Appends the first length bytes of data.
     * @param data the bytes read
     * @param length how many of them are valid
     */
    public void append(final byte[] data, final int length)
    {
        for (int i = 0; i < length; i++) {
            pending.append((char) (data[i] & 0xFF));
        }
    }

    /**
     * @return <code>true</code> when a whole line is buffered
     */
    public boolean hasLine()
    {
        for (int i = 0; i < pending.length(); i++) {
            if (pending.charAt(i) == '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the next whole line out of the buffer.
     * @return the line without its line end, or <code>null</code> when no whole line is buffered
     */
    public String nextLine()
    {
        final String text = pending.toString();
        final int end = text.indexOf('\n');
        if (end == -1) {
            return null;
        }
        pending = new StringBuffer(text.substring(end + 1));
        String line = text.substring(0, end);
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }
}
