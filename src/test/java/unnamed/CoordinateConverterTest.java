/*
 * Checks CoordinateConverter's CH1903 conversions in both directions and which array slot holds
 * which axis. It also covers the box isInGrid accepts, the clockwise-from-north angle of a vector
 * and two-decimal rounding.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The CH1903 conversions against swisstopo's worked example and the old Bern observatory, and the
 * angle and rounding rules the map relies on.
 */
public class CoordinateConverterTest {

    /** swisstopo's example: 46° 2' 38.87" N, 8° 43' 49.79" E is east 700000, north 100000. */
    private static final double LAT = 46 + 2 / 60.0 + 38.87 / 3600.0;
    /**
     * In decimal degrees LAT is about 46.04413 and LON about 8.73050.
     */
    private static final double LON = 8 + 43 / 60.0 + 49.79 / 3600.0;

    @Test
    public void toGridGivesNorthThenEast() {
        // toGrid answers north in slot 0 and east in slot 1, each within one metre.
        final double[] grid = CoordinateConverter.toGrid(LAT, LON);
        assertEquals(100000.0, grid[0], 1.0);
        assertEquals(700000.0, grid[1], 1.0);
    }

    @Test
    public void convertTakesNorthFirstAndGivesLatThenLon() {
        final double[] wgs = CoordinateConverter.convert(200000, 600000);
        assertEquals(46.95108, wgs[0], 0.0001);
        assertEquals(7.43864, wgs[1], 0.0001);
        // The round trip back from the example's grid must land within 0.00002 degrees, a couple
        // of metres.
        final double[] back = CoordinateConverter.convert(100000, 700000);
        assertEquals(LAT, back[0], 0.00002);
        assertEquals(LON, back[1], 0.00002);
    }

    @Test
    public void gridCoversSwitzerlandOnly() {
        assertTrue(CoordinateConverter.isInGrid(46.95, 7.44));
        assertTrue(CoordinateConverter.isInGrid(LAT, LON));
        assertFalse(CoordinateConverter.isInGrid(48.14, 11.58));
        assertFalse(CoordinateConverter.isInGrid(0, 0));
        // A mirrored latitude is refused, so the check depends on the sign and not only on the
        // size of the latitude.
        assertFalse(CoordinateConverter.isInGrid(-46.95, 7.44));
    }

    @Test
    public void angleIsFromNorthClockwise() {
        // angleOf takes the east part first and the north part second: east gives π/2, south π and
        // west -π/2.
        assertEquals(0.0, CoordinateConverter.angleOf(0, 1), 0.002);
        assertEquals(Math.PI / 2, CoordinateConverter.angleOf(1, 0), 0.002);
        assertEquals(Math.PI, CoordinateConverter.angleOf(0, -1), 0.002);
        assertEquals(-Math.PI / 2, CoordinateConverter.angleOf(-3, 0), 0.002);
        for (int degrees = -179; degrees < 180; degrees += 7) {
            final double radians = Math.toRadians(degrees);
            // Each probe lies on a circle of radius 2, so the length of the vector must not change
            // the angle.
            assertEquals(radians, CoordinateConverter.angleOf(2 * Math.sin(radians), 2 * Math.cos(radians)), 0.002);
        }
        assertEquals(0.0, CoordinateConverter.angleOf(0, 0), 0.0);
    }

    @Test
    public void roundValueKeepsTwoDecimals() {
        // 47.12567 rounds up to 47.13, and -8.504 goes to -8.50.
        assertEquals(47.13, CoordinateConverter.roundValue(47.12567f), 1e-9);
        assertEquals(-8.5, CoordinateConverter.roundValue(-8.504f), 1e-9);
    }
}
