package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

import mapserver.MapServerStub;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The client as MainApp starts it, against the map server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapServerClientTest {
    private static final String DATA = "stubs/mapserver/mapdata.txt";
    private static MapServerStub stub;
    private static int port;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        stub = new MapServerStub(0, DATA).start();
        port = stub.port();
        System.setProperty("server.url", "socket://127.0.0.1:" + port);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        // the commercial edition, whose map list offers "Karte kaufen"
        System.setProperty("commercial", "true");
        System.setProperty("canBuyMaps", "true");
        app = EmuHarness.toMainScreen();
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.call().booleanValue()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        EmuHarness.settle();
    }

    private static void waitForAlert(final String start) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EmuHarness.current() instanceof Alert && ((Alert) EmuHarness.current()).getString().startsWith(start);
            }
        });
    }

    /** The map list that the next overview reply opens (not the one shown before). */
    private static MapChoiceForm overview(final boolean centered, final double lat, final double lon) throws Exception {
        final Object before = EmuHarness.current();
        app.mapServer.sendMapOverview(centered, false, lat, lon);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EmuHarness.current() instanceof MapChoiceForm && EmuHarness.current() != before;
            }
        });
        return (MapChoiceForm) EmuHarness.current();
    }

    private static final Callable<Boolean> READY = new Callable<Boolean>() {
        public Boolean call() {
            return app.mapServer.ready;
        }
    };

    /** Takes the stand-in down and brings it up with this version line, then reconnects. */
    private static void restart(final String versionLine) throws Exception {
        stub.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !app.mapServer.ready;
            }
        });
        final String data = new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8);
        final File file = new File("target/mapdata-version.txt");
        Files.write(file.toPath(), data.replaceFirst("(?m)^version\\|.*$", versionLine).getBytes(StandardCharsets.UTF_8));
        stub = new MapServerStub(port, file.getPath()).start();
        app.mapServer.resetRetries();
    }

    @Test
    public void connectionInitLogReportAndReconnect() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.mapServer.ready && app.zoomLevels != null && app.categoryKeys != null;
            }
        });
        assertArrayEquals(new int[] {25000, 50000, 100000, 200000}, app.zoomLevels);
        assertEquals("Tirol", app.regionNames[0]);
        assertEquals("st_wandern", app.categoryKeys[3]);
        assertEquals(0.00002, Double.parseDouble(MainApp.settings.get("fbres")), 0.0);
        // the commercial build activates first and gets an installation id with its init reply
        assertTrue(MainApp.settings.get("installationid").startsWith("S1-"));

        // the debug panel ('*' then '8'), then '0' sends the log
        app.showMap();
        EmuHarness.key(42);
        EmuHarness.key(56);
        EmuHarness.key(48);
        EmuHarness.key(42);
        EmuHarness.key(56);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stub.received.toString().indexOf("26|ERROR: ") > 0;
            }
        });

        // server down: after the fourth failed attempt the retry dialog, then only the menu's
        // "Verbinde mit Server" (offered while reconnectNeeded is false) reconnects
        stub.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !app.mapServer.reconnectNeeded;
            }
        });
        waitForAlert("Es konnte keine Verbindung zum Server hergestellt werden.");
        // stopped and started again at once: the old thread, waiting for its next attempt, ends
        final Field reader = MapServerClient.class.getDeclaredField("thread");
        reader.setAccessible(true);
        final Thread old = (Thread) reader.get(app.mapServer);
        app.mapServer.stop();
        app.mapServer.start();
        old.join(5000);
        assertFalse(old.isAlive());
        stub = new MapServerStub(port, DATA).start();
        Thread.sleep(500);
        assertFalse(app.mapServer.ready);
        app.mapServer.resetRetries();
        waitFor(READY);

        // a request without a reply for 70 s closes the link with its notice
        final Field sent = MapServerClient.class.getDeclaredField("lastActivityTime");
        sent.setAccessible(true);
        sent.setLong(app.mapServer, System.currentTimeMillis() - 70001L);
        app.mapServer.checkTimeout();
        // the closed link also ends the reader's wait, whose error notice may follow at once
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                final String text = EmuHarness.current() instanceof Alert ? ((Alert) EmuHarness.current()).getString() : "";
                return text.startsWith("Der Server antwortet nicht") || text.startsWith("Es trat ein Fehler bei der Verbindung auf");
            }
        });
        waitFor(READY);
    }

    @Test
    public void mapChoiceSwitchAndPurchase() throws Exception {
        // each map change waits for the new map's tiles, whose arrival closes the dialog then shown
        MapChoiceForm form = overview(false, 0.0, 0.0);
        ChoiceGroup maps = (ChoiceGroup) form.get(1);
        assertEquals(4, maps.size());
        assertEquals("Karte kaufen", maps.getString(3));
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Nordkette"));
        maps.setSelectedIndex(1, true);
        EmuHarness.command("Wählen");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(MainApp.settings.get("mapid")) && MainApp.settings.hasPoi(108) && app.loadMode == 0
                    && !app.mapCanvas.mapModel.located && EmuHarness.current() instanceof GameScreen;
            }
        });
        assertEquals("Zillertal", MainApp.settings.get("mapname"));
        assertTrue(MainApp.settings.hasRoute(1, "Mayrhofen - Edelhütte"));
        assertFalse(MainApp.settings.hasPoi(101));
        assertEquals(47.1667, app.mapCanvas.lat, 1e-9);
        assertEquals(11.8667, app.mapCanvas.lon, 1e-9);

        // a map to be bought: the purchase question, the shop answers unpaid
        form = overview(false, 0.0, 0.0);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        EmuHarness.command("Wählen");
        waitForAlert("Do you want to purchase");
        EmuHarness.command("Ja");
        waitForAlert("Der Kauf wurde nicht abgeschlossen.");
        EmuHarness.command("OK");

        // "Karte kaufen": unpaid, the list again; cancel gives the purchase hint and the map
        form = overview(false, 0.0, 0.0);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(3, true);
        EmuHarness.command("Wählen");
        final Object list = form;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EmuHarness.current() instanceof MapChoiceForm && EmuHarness.current() != list;
            }
        });
        EmuHarness.command("Abbrechen");
        waitForAlert("You can purchase terrain maps anytime in our shop.");
        assertEquals(1, app.viewManager.current);
        EmuHarness.command("OK");

        // one map at the position: taken without asking
        app.mapServer.sendMapOverview(true, false, 47.27, 11.40);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(MainApp.settings.get("mapid")) && MainApp.settings.hasPoi(101) && app.loadMode == 0
                    && !app.mapCanvas.mapModel.located;
            }
        });
        assertEquals("2", MainApp.settings.get("lastmapid"));
    }

    @Test
    public void newVersionAndUnsupportedVersion() throws Exception {
        restart("version|1.40|1.0|http://download.example/1.40/outdoor.jad");
        waitForAlert("Es ist die neue Version 1.40 verfügbar!");
        EmuHarness.command("OK");

        restart("version|1.40|1.35|http://download.example/1.40/outdoor.jad");
        waitForAlert("Diese Version wird nicht mehr unterstützt.");
        assertEquals("http://download.example/1.40/outdoor.jad", app.downloadUrl);
        EmuHarness.command("Ja");
    }
}
