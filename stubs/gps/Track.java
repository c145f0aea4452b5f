package gps;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in data for the GPS device stand-in (GpsStandIn) and the location API stand-in
 * (javax.microedition.location): the small track file stubs/gps/track.txt (or the file named by
 * the system property gps.track), one point a second. Speed and course are computed from each
 * point and the one before it; the NMEA sentences are written from the point and the time.
 */
public final class Track {

    private final List<double[]> points = new ArrayList<double[]>();

    /** Reads the track file. */
    public static Track load() throws IOException {
        final Track track = new Track();
        final BufferedReader in = new BufferedReader(new InputStreamReader(
            new FileInputStream(System.getProperty("gps.track", "stubs/gps/track.txt")), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                final String[] f = line.split("\\s+");
                track.points.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Integer.parseInt(f[3])});
            }
        } finally {
            in.close();
        }
        return track;
    }

    public int size() {
        return points.size();
    }

    public double lat(final int i) {
        return points.get(i)[0];
    }

    public double lon(final int i) {
        return points.get(i)[1];
    }

    public double altitude(final int i) {
        return points.get(i)[2];
    }

    public int satellites(final int i) {
        return (int) points.get(i)[3];
    }

    /** Metres a second from the point before (0 for the first point). */
    public double speed(final int i) {
        if (i == 0) {
            return 0;
        }
        final double north = (lat(i) - lat(i - 1)) * 111320.0;
        final double east = (lon(i) - lon(i - 1)) * 111320.0 * Math.cos(Math.toRadians(lat(i)));
        return Math.sqrt(north * north + east * east);
    }

    /** Degrees clockwise from north, from the point before (0 for the first point). */
    public double course(final int i) {
        if (i == 0) {
            return 0;
        }
        final double north = lat(i) - lat(i - 1);
        final double east = (lon(i) - lon(i - 1)) * Math.cos(Math.toRadians(lat(i)));
        final double deg = Math.toDegrees(Math.atan2(east, north));
        return deg < 0 ? deg + 360 : deg;
    }

    /** The $GPGGA and $GPRMC sentences of point i at the given time, each ending in CR LF. */
    public String nmea(final int i, final long time) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        final String hms = String.format(Locale.US, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY),
            c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        final String date = String.format(Locale.US, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        final int sats = satellites(i);
        if (sats == 0) {
            return sentence("GPGGA," + hms + ",,,,,0,00,,,M,,M,,")
                + sentence("GPRMC," + hms + ",V,,,,,,," + date + ",,,N");
        }
        final String pos = angle(lat(i), 2) + (lat(i) < 0 ? ",S," : ",N,") + angle(lon(i), 3)
            + (lon(i) < 0 ? ",W" : ",E");
        return sentence("GPGGA," + hms + "," + pos + ",1," + String.format(Locale.US, "%02d", sats)
                + ",1.2," + String.format(Locale.US, "%.1f", altitude(i)) + ",M,47.0,M,,")
            + sentence("GPRMC," + hms + ",A," + pos + "," + String.format(Locale.US, "%.1f,%.1f,",
                speed(i) / 0.514444, course(i)) + date + ",,,A");
    }

    /** "ddmm.mmmm" or "dddmm.mmmm" */
    private static String angle(final double value, final int degreeDigits) {
        final double abs = Math.abs(value);
        final int deg = (int) abs;
        return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", deg, (abs - deg) * 60);
    }

    /** Adds '$', the checksum and CR LF. */
    private static String sentence(final String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + String.format("*%02X\r\n", sum);
    }
}
