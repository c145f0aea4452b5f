package unnamed;

/**
 * Parses the NMEA sentences $GPGGA and $GPRMC of a GPS receiver.
 * $GPGGA gives the altitude and the number of satellites; $GPRMC gives the position, the speed
 * over ground in knots, the course and whether the fix is valid. Each $GPRMC completes a fix,
 * which is handed to the map canvas as a SpeedData; its fixStatus is 1 for a valid fix.
 * A sentence with a wrong checksum, a missing required field or an unreadable number is dropped.
 */
public final class NmeaParser
{
    /** The map canvas that gets each fix */
    public MapCanvas mapCanvas;

    /** Altitude in metres from the last $GPGGA */
    private double altitude = 0.0;

    /** Number of satellites in use from the last $GPGGA */
    private int satelliteCount = 0;

    /**
     * Parses one sentence, with or without its "*hh" checksum.
     * @param sentence the line starting with '$'
     */
    public void parse(final String sentence)
    {
        try {
            final String[] fields = split(sentence);
            if (fields == null) {
                return;
            }
            if (fields[0].equals("$GPGGA") && fields.length > 9) {
                parseGga(fields);
            }
            else if (fields[0].equals("$GPRMC") && fields.length > 8) {
                parseRmc(fields);
            }
        }
        catch (NumberFormatException e) {
            MapCanvas.appendDebug(" nmea: " + sentence);
        }
    }

    private void parseGga(final String[] fields)
    {
        // Field 7 is the number of satellites in use, field 9 the altitude; both may be empty
        // while there is no fix.
        final int count = fields[7].length() > 0 ? Integer.parseInt(fields[7]) : 0;
        if (fields[9].length() > 0) {
            altitude = Double.parseDouble(fields[9]);
        }
        satelliteCount = count;
    }

    private void parseRmc(final String[] fields)
    {
        final SpeedData fix = new SpeedData();
        // Field 2 is the status: A valid, V no fix. Without a fix only the loss is handed on.
        if (fields[2].equals("A")) {
            final double lat = coordinate(fields[3], fields[4], 'S');
            final double lon = coordinate(fields[5], fields[6], 'W');
            fix.latitude = lat;
            fix.longitude = lon;
            fix.setSpeedKnots(fields[7].length() > 0 ? Double.parseDouble(fields[7]) : -1);
            fix.setCourse(fields[8].length() > 0 ? Double.parseDouble(fields[8]) : -1);
            fix.altitude = altitude;
            fix.satelliteCount = satelliteCount;
            fix.fixStatus = 1;
        }
        else if (!fields[2].equals("V")) {
            return;
        }
        if (mapCanvas != null) {
            mapCanvas.onFix(fix);
        }
    }

    /**
     * Converts "ddmm.mmmm" (latitude) or "dddmm.mmmm" (longitude) with its hemisphere to degrees.
     * Example: "4716.2000","N" gives 47.27.
     */
    private static double coordinate(final String value, final String hemisphere, final char negative)
    {
        if (value.length() == 0 || hemisphere.length() != 1) {
            throw new NumberFormatException("no position");
        }
        final double raw = Double.parseDouble(value);
        final int degrees = (int) (raw / 100);
        final double result = degrees + (raw - degrees * 100) / 60.0;
        return hemisphere.charAt(0) == negative ? -result : result;
    }

    /**
     * Checks the checksum when there is one and splits the sentence at its commas.
     * @return the fields, or <code>null</code> when the sentence is empty or its checksum is wrong
     */
    private static String[] split(String sentence)
    {
        if (sentence == null || !sentence.startsWith("$")) {
            return null;
        }
        final int star = sentence.indexOf('*');
        if (star != -1) {
            int sum = 0;
            for (int i = 1; i < star; i++) {
                sum ^= sentence.charAt(i);
            }
            try {
                if (Integer.parseInt(sentence.substring(star + 1).trim(), 16) != sum) {
                    return null;
                }
            }
            catch (NumberFormatException e) {
                return null;
            }
            sentence = sentence.substring(0, star);
        }
        int count = 1;
        for (int i = 0; i < sentence.length(); i++) {
            if (sentence.charAt(i) == ',') {
                count++;
            }
        }
        final String[] fields = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = sentence.indexOf(',', start);
            if (end == -1) {
                end = sentence.length();
            }
            fields[i] = sentence.substring(start, end);
            start = end + 1;
        }
        return fields;
    }
}
