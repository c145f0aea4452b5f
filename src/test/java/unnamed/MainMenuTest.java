/*
 * Starts the program once against a MapServerStub and walks to the main screen. It then drives the
 * main menu by key presses: its pages, toggles that store their settings, the back key, the map
 * overlay and the GPS device choice. The last test gives MapRenderer a two-point recording to
 * check its figures in both units and how its pages roll. JUnit fixes no order here and all tests
 * share one MainApp, so each test sets the page it needs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import mapserver.MapServerStub;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the statistics panel through the running program. */
public class MainMenuTest {

    /**
     * Key codes as the emulator's display takes them; EmuHarness itself presses -2 to move down,
     * -5 to select and -6 to open the map menu.
     */
    private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("server.url", "socket://127.0.0.1:" + new MapServerStub(0, "stubs/mapserver/mapdata.txt").start().port());
        app = EmuHarness.toMainScreen();
    }

    /**
     * The last element of MainMenu's private items, read by reflection; the checks below read its
     * label after each key press.
     */
    private static MenuItem top() throws Exception {
        final Field items = MainMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        return (MenuItem) ((Vector) items.get(app.menu)).lastElement();
    }

    /**
     * Paints the whole view into an offscreen image the size of the main screen, so work done in
     * paint, such as rolling the statistics, happens at once.
     */
    private static void paint() {
        app.viewManager.paint(Image.createImage(app.mainScreen.getWidth(), app.mainScreen.getHeight()).getGraphics());
    }

    /** Moves down from the top of the current page to the entry with this label and selects it. */
    private static void open(final String label) throws Exception {
        // At most twelve presses, so a missing label fails the assertion below instead of looping
        // forever.
        for (int i = 0; i < 12 && !top().label.equals(label); i++) {
            EmuHarness.key(DOWN);
        }
        assertEquals(label, top().label);
        EmuHarness.key(FIRE);
        paint();
    }

    @Test
    public void mainMenuPagesTogglesAndTabs() throws Exception {
        app.viewManager.setCurrent(2);
        paint();
        assertTrue(top() instanceof PanelScreen);
        open("Einstellungen");
        open("System");
        assertEquals("Einheiten: Kilometer", top().label);
        // Toggling the units asks for confirmation in an Alert; its OK stores "true" under
        // imperial and relabels the entry.
        EmuHarness.key(FIRE);
        assertTrue(EmuHarness.await(Alert.class) instanceof Alert);
        EmuHarness.command("OK");
        assertTrue(app.imperialUnits);
        assertEquals("true", MainApp.settings.get("imperial"));
        assertEquals("Einheiten: Meilen", top().label);
        open("Roll. Statistik: An");
        EmuHarness.command("OK");
        assertFalse(app.autoRollStatistics);
        assertEquals("false", MainApp.settings.get("autoroll"));
        open("Hintergrundbel.: Aus");
        EmuHarness.command("OK");
        assertTrue(app.mapCanvas.backlightOn);
        assertEquals("true", MainApp.settings.get("backlight"));
        // back to the settings page, then to the root page, where the left soft key opens the overlay
        EmuHarness.key(BACK);
        assertEquals("System", top().label);
        EmuHarness.key(BACK);
        assertTrue(top() instanceof PanelScreen);
        EmuHarness.key(LEFT_SOFT);
        assertTrue(app.mapCanvas.menuOpen);
        paint();
        EmuHarness.key(BACK);
        assertFalse(app.mapCanvas.menuOpen);
        open("Statistik anzeigen");
        assertEquals(0, app.viewManager.current);
        assertFalse(app.mapCanvas.menuOpen);
        // the map menu's way in: a page opened from the map returns to the map on the back key
        app.viewManager.setCurrent(1);
        // Opened from page 1, as the map menu does, page 2 returns to page 1 on the back key
        // rather than to its root.
        app.openScreen(2, false);
        assertEquals(2, app.viewManager.current);
        EmuHarness.key(BACK);
        assertEquals(1, app.viewManager.current);
    }

    @Test
    public void connectingTheGpsWithNoDeviceOpensTheDeviceChoice() throws Exception {
        app.viewManager.setCurrent(2);
        open("Einstellungen");
        open("GPS Verbindung");
        open("Mit GPS verbinden");
        assertTrue(EmuHarness.await(GpsDeviceForm.class) instanceof GpsDeviceForm);
        EmuHarness.command("Weiter");
        EmuHarness.await(GameScreen.class);
        EmuHarness.key(BACK);
        EmuHarness.key(BACK);
        assertTrue(top() instanceof PanelScreen);
    }

    @Test
    public void statisticsPanelOfTheRecording() throws Exception {
        final MapRenderer stats = app.mapCanvas.mapRenderer;
        final Route route = new Route(0, "", "", "", 2, 0, 0, false, new Vector(), 0);
        route.addPoint(1, 11.0, 47.0, 1000, 0, 0);
        route.addPoint(0, 11.0, 47.01, 1100, 0, 0);
        app.route = route;
        app.recording = true;
        app.mapCanvas.startTime = System.currentTimeMillis() - 3600000L;
        app.mapCanvas.speed = 18;
        app.imperialUnits = false;
        stats.refresh();
        // The two points lie 0.01 degrees apart in the argument that varies, about 1.11 km along a
        // meridian, shown with a decimal comma. The start an hour back gives 01:00:00, and the 100
        // between heights 1000 and 1100 shows as 100 m.
        assertEquals("1,11 km", stats.figures(1)[1]);
        assertEquals("01:00:00", stats.figures(1)[3]);
        assertEquals("18,0 km/h", stats.figures(0)[1]);
        assertEquals("100 m", stats.figures(2)[7]);
        app.imperialUnits = true;
        stats.refresh();
        // In imperial units 1.11 km is 0.69 mi, and 100 m is 328 ft at 0.3048 m per foot.
        assertEquals("0,69 mi", stats.figures(1)[1]);
        assertEquals("328 ft", stats.figures(2)[7]);
        // rolling: the page moves on once its time is up, only while the setting is on
        app.viewManager.setCurrent(0);
        app.autoRollStatistics = true;
        final int page = stats.page;
        // Setting rolledAt one ROLL_MILLIS back means the page's time is up, and the next paint
        // moves on to the next of the three pages.
        stats.rolledAt = System.currentTimeMillis() - MapRenderer.ROLL_MILLIS;
        paint();
        assertEquals((page + 1) % 3, stats.page);
        app.autoRollStatistics = false;
        stats.rolledAt = System.currentTimeMillis() - MapRenderer.ROLL_MILLIS;
        paint();
        // With rolling off, the page stays where the first roll left it.
        assertEquals((page + 1) % 3, stats.page);
        // Restores the fields this test changed, since the other tests run on the same app.
        app.recording = false;
        app.route = null;
        app.imperialUnits = false;
        app.autoRollStatistics = true;
    }
}
