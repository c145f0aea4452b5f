package unnamed;

/**
 * Conversions between WGS84 degrees and the Swiss CH1903 grid (east about 600000, north about
 * 200000), with swisstopo's published approximate formulas (about 1 m accurate), and the angle
 * and rounding helpers the map uses. The phone's Math has no atan2, so angleOf brings its own.
 */
public final class CoordinateConverter {

    private CoordinateConverter() {
    }

    /**
     * CH1903 to WGS84: north first, then east; gives [0] latitude and [1] longitude in degrees.
     */
    public static double[] convert(final double north, final double east) {
        final double y = (east - 600000.0) / 1000000.0;
        final double x = (north - 200000.0) / 1000000.0;
        final double lon = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y;
        final double lat = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x - 0.0447 * y * y * x - 0.0140 * x * x * x;
        return new double[] {lat * 100.0 / 36.0, lon * 100.0 / 36.0};
    }

    /**
     * WGS84 to CH1903; gives [0] north and [1] east in metres.
     */
    public static double[] toGrid(final double lat, final double lon) {
        final double phi = (lat * 3600.0 - 169028.66) / 10000.0;
        final double lambda = (lon * 3600.0 - 26782.5) / 10000.0;
        final double east = 600072.37 + 211455.93 * lambda - 10938.51 * lambda * phi - 0.36 * lambda * phi * phi - 44.54 * lambda * lambda * lambda;
        final double north = 200147.07 + 308807.95 * phi + 3745.25 * lambda * lambda + 76.63 * phi * phi - 194.56 * lambda * lambda * phi + 119.79 * phi * phi * phi;
        return new double[] {north, east};
    }

    /**
     * Whether the position lies within the area the CH1903 grid covers (east 480000 to 850000,
     * north 60000 to 310000).
     */
    public static boolean isInGrid(final double lat, final double lon) {
        if (lat < 45.0 || lat > 48.5 || lon < 5.0 || lon > 11.5) {
            return false;
        }
        final double[] grid = toGrid(lat, lon);
        return grid[1] >= 480000.0 && grid[1] <= 850000.0 && grid[0] >= 60000.0 && grid[0] <= 310000.0;
    }

    /**
     * The angle of the vector (x east, y north) from north, clockwise positive, in radians from -pi
     * to pi: angleOf(1, 0) is pi/2, angleOf(0, -1) is pi.
     */
    public static double angleOf(final double x, final double y) {
        if (x == 0.0 && y == 0.0) {
            return 0.0;
        }
        final double ax = Math.abs(x);
        final double ay = Math.abs(y);
        // atan of the smaller over the larger (0 to 1), with an error below 0.0015 rad
        final double z = Math.min(ax, ay) / Math.max(ax, ay);
        double angle = Math.PI / 4.0 * z - z * (z - 1.0) * (0.2447 + 0.0663 * z);
        if (ax > ay) {
            angle = Math.PI / 2.0 - angle;
        }
        if (y < 0.0) {
            angle = Math.PI - angle;
        }
        return x < 0.0 ? -angle : angle;
    }

    /**
     * Rounds to two decimals: 47.12567 gives 47.13.
     */
    public static double roundValue(final float value) {
        return Math.floor(value * 100.0 + 0.5) / 100.0;
    }
}
