package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The program's store (MainApp.settings and MainApp.store): one RMS record per setting, written as
 * "key=value" and read back on the next start.
 */
public final class SettingsStore {

    private final RecordStore records;
    private final Hashtable values = new Hashtable();
    private final Hashtable recordIds = new Hashtable();

    public SettingsStore(final String name) throws Exception {
        records = RecordStore.openRecordStore(name, true);
        final RecordEnumeration e = records.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            final int id = e.nextRecordId();
            final String line = new String(records.getRecord(id), "UTF-8");
            final int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq), line.substring(eq + 1));
                recordIds.put(line.substring(0, eq), new Integer(id));
            }
        }
        e.destroy();
    }

    /** Stores one "key=value" line. */
    public void save(final byte[] line) {
        final String text = new String(line);
        final int eq = text.indexOf('=');
        if (eq > 0) {
            put(text.substring(0, eq), text.substring(eq + 1));
        }
    }

    public void writeBytes(final byte[] line) {
        save(line);
    }

    public synchronized void put(final String key, final String value) {
        try {
            final byte[] data = (key + "=" + value).getBytes("UTF-8");
            final Integer id = (Integer) recordIds.get(key);
            if (id != null) {
                records.setRecord(id.intValue(), data, 0, data.length);
            } else {
                recordIds.put(key, new Integer(records.addRecord(data, 0, data.length)));
            }
            values.put(key, value);
        } catch (Exception e) {
            MapCanvas.logMessage(" store " + key + " " + e.toString());
        }
    }

    /** The stored value, or "" when the key was never stored. */
    public synchronized String get(final String key) {
        final String value = (String) values.get(key);
        return value == null ? "" : value;
    }
}
