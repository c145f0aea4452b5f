/*
 * Runs the first-start setup in the live app with a Bluetooth emulator and a GpsStandIn device on
 * a local port, then checks reception and both reconnect behaviours. The setup test walks the
 * license, sport choice, GPS device search, jump question, e-mail and setup screens. It leaves
 * settings and a connected Bluetooth GPS behind. The reception test relies on that state, and name
 * order runs it second. Screens are driven by command labels, and form items are found by type on
 * the current screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Over Bluetooth: the setup with the Bluetooth search for the GPS stand-in, then the reception,
 * the reconnect with auto-reconnect on and the notice with it off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupWizardTest {

    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("gps.port", "10111");
        // The GPS device starts before the app, so there is something to discover.
        gps.GpsStandIn.start();
        app = EmuHarness.startApp();
    }

    /**
     * Returns the first item of the given type on the current screen, or null if there is none;
     * the current screen must be a Form.
     */
    static Item item(final Class type) {
        final Form form = (Form) EmuHarness.current();
        for (int i = 0; i < form.size(); i++) {
            if (type.isInstance(form.get(i))) {
                return form.get(i);
            }
        }
        return null;
    }

    static void waitFor(final String what, final java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Waits up to 20 seconds, polling every 100 ms; a failure names what was awaited and the
        // current screen.
        final long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue(what + " " + EmuHarness.current(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        EmuHarness.settle();
    }

    @Test
    public void completeSetupWithBluetoothSearch() throws Exception {
        EmuHarness.command("Auswählen");
        EmuHarness.await(SportChoiceForm.class);
        // Cancelling the sport choice leads back to the license.
        EmuHarness.command("Abbrechen");
        assertTrue(EmuHarness.await(LicenseForm.class) instanceof LicenseForm);
        EmuHarness.command("Auswählen");
        EmuHarness.await(SportChoiceForm.class);
        ((ChoiceGroup) item(ChoiceGroup.class)).setSelectedIndex(1, true);
        // The option picked just above, index 1, is the one stored as Mountainbike at the end.
        EmuHarness.command("Weiter");
        EmuHarness.await(GpsDeviceForm.class);
        assertEquals("integriertes GPS", ((ChoiceGroup) item(ChoiceGroup.class)).getString(0));

        EmuHarness.command("Suchen");
        waitFor("device list", () -> EmuHarness.current() instanceof BluetoothDeviceList
            && "Wähle GPS".equals(EmuHarness.current().getTitle()));
        final List list = (List) EmuHarness.current();
        assertEquals("BT-GPS 300", list.getString(list.getSelectedIndex()));
        EmuHarness.command("Aktualisieren");
        // Refreshing restarts the search and puts the searching title up at once.
        assertEquals("Suche...", list.getTitle());
        EmuHarness.command("Abbrechen");
        // Cancelling a running search stays on the list; a second cancel leaves it.
        assertTrue(EmuHarness.current() == list);
        EmuHarness.command("Abbrechen");
        EmuHarness.await(GpsDeviceForm.class);
        EmuHarness.command("Suchen");
        waitFor("device list", () -> EmuHarness.current() instanceof BluetoothDeviceList
            && "Wähle GPS".equals(EmuHarness.current().getTitle()));
        // a device whose name can't be read, found before the GPS, is left out of the list
        final BluetoothDeviceList second = (BluetoothDeviceList) EmuHarness.current();
        final Field found = BluetoothDeviceList.class.getDeclaredField("foundDevices");
        found.setAccessible(true);
        final Field refresh = BluetoothDeviceList.class.getDeclaredField("refreshCommand");
        refresh.setAccessible(true);
        // The refresh and the nameless device both happen while holding the monitor of
        // foundDevices, so code that synchronizes on that list cannot slip in between;
        // refreshCommand is static, hence get(null).
        synchronized (found.get(second)) {
            second.commandAction((Command) refresh.get(null), second);
            second.deviceDiscovered(new RemoteDevice("0B1000000009") {
                public String getFriendlyName(final boolean ask) {
                    return "";
                }
            }, null);
        }
        waitFor("device list", () -> "Wähle GPS".equals(second.getTitle()));
        // Only the GPS device is listed.
        assertEquals(1, second.size());
        EmuHarness.command("Weiter");
        EmuHarness.await(GpsDeviceForm.class);
        assertEquals("BT-GPS 300", MainApp.settings.get("btname"));
        // The chosen device is stored by name and as a btspp serial-port URL, and the app uses
        // that same URL.
        assertTrue(MainApp.settings.get("bturl").startsWith("btspp://0B1000000007:"));
        assertEquals(MainApp.settings.get("bturl"), app.gpsUrl);

        EmuHarness.command("Weiter");
        // the GPS starts now: its connection notice, then the question to jump to the fix
        waitFor("jump question", () -> EmuHarness.current() instanceof Alert
            && ((Alert) EmuHarness.current()).getString().startsWith("GPS Signal empfangen"));
        EmuHarness.command("Ja");
        // Answering Ja makes the map follow the GPS.
        assertTrue(app.mapCanvas.followGps);
        waitFor("e-mail form", () -> EmuHarness.current() instanceof EmailForm);
        ((TextField) item(TextField.class)).setString("wandern.example.org");
        EmuHarness.command("Weiter");
        // An address without @ keeps the form open and shows an error.
        assertEquals("Ungültige E-Mail Adresse!", ((StringItem) item(StringItem.class)).getText());
        ((TextField) item(TextField.class)).setString("berg@example.org");
        EmuHarness.command("Weiter");
        EmuHarness.await(SetupForm.class);
        // Cancelling the setup form goes back to the e-mail form.
        EmuHarness.command("Abbrechen");
        EmuHarness.await(EmailForm.class);
        EmuHarness.command("Weiter");
        EmuHarness.await(SetupForm.class);
        EmuHarness.command("Weiter");
        EmuHarness.await(GameScreen.class);
        assertEquals("Mountainbike", MainApp.settings.get("sport"));
        assertEquals("berg@example.org", MainApp.settings.get("email"));
        // Choosing the Bluetooth device turns the integrated GPS setting off.
        assertEquals("false", MainApp.settings.get("intgps"));
    }

    @Test
    public void receptionOverBluetooth() throws Exception {
        final MapCanvas map = app.mapCanvas;
        // A level of 2 or more means there is a position, expected near 47.26, 11.39.
        waitFor("a fix", () -> map.gpsFixLevel >= 2);
        assertEquals(47.26, map.gpsLat, 0.01);
        assertEquals(11.39, map.gpsLon, 0.01);

        // the device stops: with auto-reconnect on, the receiver connects again by itself and
        // the track starts again: 3 satellites, then 5
        gps.GpsStandIn.hangUp();
        Thread.sleep(500);
        // The time is taken after the hang-up has settled, so a later GPS time can only come from
        // the new connection.
        final long stopped = System.currentTimeMillis();
        waitFor("reconnect", () -> map.lastGpsTime > stopped);
        waitFor("3 satellites", () -> map.gpsFixLevel == 2 && map.satelliteCount == 3);
        waitFor("5 satellites", () -> map.gpsFixLevel == 3 && map.satelliteCount == 5);
        // The speed is checked to within 1.5 of 13.5.
        assertEquals(13.5, map.speed, 1.5);

        // with it off, the notice, and the level falls to 0
        app.autoGpsReconnect = false;
        gps.GpsStandIn.hangUp();
        waitFor("notice", () -> EmuHarness.current() instanceof Alert
            && ((Alert) EmuHarness.current()).getString().startsWith("Es besteht keine Verbindung"));
        // Without auto-reconnect, the level drops to 0 after the notice.
        waitFor("no connection", () -> map.gpsFixLevel == 0);
    }
}
