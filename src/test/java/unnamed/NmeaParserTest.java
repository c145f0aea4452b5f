/*
 * Checks the NMEA side in two layers: LineBuffer joining byte chunks into lines, and NmeaParser
 * turning GGA and RMC sentences into the SpeedData fix held by a live map canvas. One parser and
 * one started app are shared by all tests. Each test that inspects a fix therefore parses its own
 * valid sentence first, instead of relying on the run order. The resulting fix is read through
 * reflection from the canvas's private field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The NMEA rules: lines from the byte stream, sentences parsed into the fix the map canvas takes. */
public class NmeaParserTest {

    private static MainApp app;
    private static NmeaParser parser;

    @BeforeClass
    public static void start() throws Exception {
        app = EmuHarness.startApp();
        parser = new NmeaParser();
        // Without this link the parser has no canvas to hand its fixes to.
        parser.mapCanvas = app.mapCanvas;
    }

    private static SpeedData lastFix() throws Exception {
        // Reflection is needed because lastFix is private in MapCanvas; the tests compare its
        // identity to tell whether a sentence was taken.
        final Field f = MapCanvas.class.getDeclaredField("lastFix");
        f.setAccessible(true);
        return (SpeedData) f.get(app.mapCanvas);
    }

    @Test
    public void linesSplitAcrossReads() {
        final LineBuffer buffer = new LineBuffer();
        // The first read holds one complete line plus the start of the next, which must stay
        // buffered.
        final byte[] first = "$GPGGA,1,2\r\n$GPR".getBytes();
        buffer.append(first, first.length);
        assertEquals("$GPGGA,1,2", buffer.nextLine());
        assertFalse(buffer.hasLine());
        // With only a partial line left, nextLine yields null instead of the fragment.
        assertNull(buffer.nextLine());
        // A carriage return alone does not end a line; only the following line feed does, and the
        // line comes back joined across both reads with CR and LF removed.
        final byte[] second = "MC,3\r".getBytes();
        buffer.append(second, second.length);
        assertFalse(buffer.hasLine());
        buffer.append("\n".getBytes(), 1);
        assertEquals("$GPRMC,3", buffer.nextLine());
    }

    @Test
    public void checksumFreeSentencesMakeAFix() throws Exception {
        parser.parse("$GPGGA,101010.00,4715.6000,N,01123.4000,E,1,07,1.2,612.5,M,47.0,M,,");
        parser.parse("$GPRMC,101010.00,A,4715.6000,S,01123.4000,W,10.0,270.0,181226,,,A");
        final SpeedData fix = lastFix();
        // Positions are degrees and minutes: 4715.6000 is 47 + 15.6/60 = 47.26, and S and W make
        // the values negative; 10.0 knots times 1.852 gives 18.52.
        assertEquals(-47.26, fix.latitude, 1e-9);
        assertEquals(-11.39, fix.longitude, 1e-9);
        assertEquals(18.52, fix.speed, 1e-9);
        assertEquals(270.0, fix.course, 1e-9);
        // Altitude and satellite count come from the GGA line, so both sentence types feed one
        // fix.
        assertEquals(612.5, fix.altitude, 1e-9);
        assertEquals(7, fix.satelliteCount);
        assertEquals(1, fix.fixStatus);
        assertEquals(7, app.mapCanvas.satelliteCount);
    }

    @Test
    public void badSentencesAreDropped() throws Exception {
        parser.parse("$GPRMC,101011.00,A,4715.6000,N,01123.4000,E,0.5,,181226,,,A*7F");
        final SpeedData fix = lastFix();
        assertEquals(47.26, fix.latitude, 1e-9);
        // The empty course field of this checksummed RMC line shows up as -1.0, which proves a new
        // fix was made.
        assertEquals(-1.0, fix.course, 1e-9);
        // wrong checksum, missing position, unreadable number, too few fields, empty lines
        parser.parse("$GPRMC,101012.00,A,4715.6000,N,01123.4000,E,0.5,,181226,,,A*00");
        parser.parse("$GPRMC,101012.00,A,,,,,0.5,10.0,181226,,,A");
        parser.parse("$GPRMC,101012.00,A,47x5.6000,N,01123.4000,E,0.5,10.0,181226,,,A");
        parser.parse("$GPGGA,101012.00,4715.6000,N,01123.4000,E,1,x7,1.2,612.5,M,47.0,M,,");
        parser.parse("$GPRMC,101012.00,A");
        parser.parse("");
        parser.parse("$");
        assertSame(fix, lastFix());
    }

    @Test
    public void invalidFixIsALoss() throws Exception {
        parser.parse("$GPRMC,101013.00,A,4715.6000,N,01123.4000,E,5.0,90.0,181226,,,A");
        final SpeedData fix = lastFix();
        // The time of the last accepted fix; a loss must not move it.
        final long time = app.mapCanvas.lastGpsTime;
        parser.parse("$GPGGA,101014.00,,,,,0,00,,,M,,M,,");
        parser.parse("$GPRMC,101014.00,V,,,,,,,181226,,,N");
        // A GGA with quality 0 and an RMC with status V replace neither the fix nor its timestamp.
        assertSame(fix, lastFix());
        assertEquals(time, app.mapCanvas.lastGpsTime);
        // the first valid fix after the loss only ends it; the next one is taken
        parser.parse("$GPRMC,101015.00,A,4715.6000,N,01123.4000,E,5.0,90.0,181226,,,A");
        // 4716.0000 gives 47 + 16/60 ≈ 47.2667, which tells this fix apart from the one at 47.26.
        parser.parse("$GPRMC,101016.00,A,4716.0000,N,01123.4000,E,5.0,90.0,181226,,,A");
        assertTrue(lastFix() != fix);
        assertEquals(47.2666, lastFix().latitude, 1e-4);
        assertEquals(0, lastFix().satelliteCount);
    }
}
