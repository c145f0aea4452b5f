package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The reception over the serial port, then the integrated GPS through the location API. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GpsTest {

    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("microedition.commports", "at5");
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("gps.port", "10112");
        gps.GpsStandIn.start();
        app = EmuHarness.startApp();
    }

    @Test
    public void receptionOverTheSerialPort() throws Exception {
        assertTrue(app.useCommConnection);
        EmuHarness.command("Auswählen");
        EmuHarness.await(SportChoiceForm.class);
        EmuHarness.command("Weiter");
        // no device to choose: the serial port is the GPS
        EmuHarness.await(EmailForm.class);
        EmuHarness.command("Weiter");
        EmuHarness.await(SetupForm.class);
        EmuHarness.command("Weiter");
        EmuHarness.await(GameScreen.class);
        assertEquals("comm:at5", app.gpsUrl);
        SetupWizardTest.waitFor("a fix", () -> app.mapCanvas.gpsFixLevel >= 2);
        assertEquals(47.26, app.mapCanvas.gpsLat, 0.01);
        // the feed ends: the notice names the port as the setup's summary does
        app.autoGpsReconnect = false;
        gps.GpsStandIn.hangUp();
        SetupWizardTest.waitFor("the notice", () -> EmuHarness.current() instanceof Alert
            && "Es besteht keine Verbindung mit dem GPS Gerät: serielle Schnittstelle".equals(((Alert) EmuHarness.current()).getString()));
        // stopped and started again at once: the old reader thread ends, the new one reads on
        final Field receiver = MapCanvas.class.getDeclaredField("gpsConnection");
        receiver.setAccessible(true);
        final GpsReceiver gps = (GpsReceiver) receiver.get(app.mapCanvas);
        final Field source = GpsReceiver.class.getDeclaredField("source");
        source.setAccessible(true);
        final Thread old = (Thread) source.get(gps);
        gps.stop();
        gps.start();
        old.join(5000);
        assertFalse(old.isAlive());
    }

    @Test
    public void switchingToTheIntegratedGps() throws Exception {
        app.useIntegratedGps = true;
        app.startGps();
        assertTrue(app.locationApiActive);
        // the serial feed is gone; the fixes come from the location API
        gps.GpsStandIn.hangUp();
        final long now = System.currentTimeMillis();
        SetupWizardTest.waitFor("a location", () -> app.mapCanvas.lastGpsTime > now + 1500);
        assertTrue(app.mapCanvas.gpsFixLevel >= 2);
        app.mapCanvas.stopLocation();
        assertFalse(app.locationApiActive);
        // chosen again later, it starts again
        app.startGps();
        assertTrue(app.locationApiActive);
    }
}
