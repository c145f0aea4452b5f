package unnamed;

/**
 * Records the user's choices (key and value) and hands them to the state log that the debug panel
 * shows and error reports carry.
 */
public final class Logger {

    private final StringBuffer pending = new StringBuffer();

    public Logger(final MainApp app) {
    }

    public synchronized void log(final String key, final String value) {
        pending.append(' ').append(key).append('=').append(value);
    }

    public synchronized void flush() {
        if (pending.length() > 0) {
            MapCanvas.appendState(pending.toString());
            pending.setLength(0);
        }
    }
}
