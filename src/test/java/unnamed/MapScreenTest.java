package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mapserver.MapServerStub;
import navioutdoor.data.POI;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The map screen, its menu, the coordinate input and the top bar through the program against the
 * map server stand-in, then the rules they rest on.
 */
public class MapScreenTest {
    private static MapServerStub server;
    private static MainApp app;
    private static MapCanvas map;

    @BeforeClass
    public static void start() throws Exception {
        server = new MapServerStub(0, "stubs/mapserver/mapdata.txt").start();
        System.setProperty("server.url", "socket://127.0.0.1:" + server.port());
        app = EmuHarness.toMainScreen();
        map = app.mapCanvas;
        // The tests need the server's resolution and zoom scales, so the class waits for both
        // before any test runs.
        app.viewManager.setCurrent(1);
        waitFor("the server's resolution", new Check() {
            public boolean ok() {
                return map.fbResolution != 0.0 && app.zoomScales != null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Back at level 0 in Innsbruck with a complete grid, no menu, nothing locked. */
    @Before
    public void reset() throws Exception {
        // Closing the dialog first clears any notice that a failed test left on screen.
        app.dialog.close();
        app.display.setCurrent(app.mainScreen);
        EmuHarness.settle();
        app.zoomLevel = 0;
        app.mapType = 0;
        set(map, "keyLocked", Boolean.FALSE);
        map.menuOpen = false;
        map.fullscreen = false;
        // Centring starts a new tile load, and awaitGrid waits until located turns false, which
        // marks the grid as complete.
        app.centerMap(47.2692, 11.4041);
        awaitGrid();
    }

    @Test
    public void mapTilesPanAndZoomLevel() throws Exception {
        // Paints into an off-screen image the size of the canvas, so single pixels can be read
        // back.
        final Image screen = Image.createImage(map.width, map.height);
        map.paint(screen.getGraphics());
        final int[] pixel = new int[1];
        // The pixel at (5, 40) must equal 0xF0F0F0 once its alpha byte is masked off.
        screen.getRGB(pixel, 0, 1, 5, 40, 1, 1);
        assertEquals(0xF0F0F0, pixel[0] & 0xFFFFFF);
        final int x = map.offsetX;
        final double lon = map.lon;
        // Key 4 with the menu closed shifts the tiles 3 px right and moves the centre 3 px west;
        // with lonPerPixel at 0.00001, for example, the longitude drops by 0.00003.
        EmuHarness.key(52);
        assertEquals(x + 3, map.offsetX);
        assertEquals(lon - 3 * map.mapModel.lonPerPixel, map.lon, 1e-9);
        final double perPixel = map.mapModel.latPerPixel;
        // Key 0 zooms out one level, stores the level in settings as a string, and doubles the
        // degrees per pixel.
        EmuHarness.key(48);
        awaitGrid();
        assertEquals(1, app.zoomLevel);
        assertEquals("1", MainApp.settings.get("zoom"));
        assertEquals(2 * perPixel, map.mapModel.latPerPixel, 1e-12);
        assertTrue(EmuHarness.await(GameScreen.class) instanceof GameScreen);
    }

    @Test
    public void mapMenuEntriesWithInfoStreetMapAndFullscreen() throws Exception {
        app.currentMap = new MapInfo();
        app.currentMap.name = "Innsbruck und Umgebung";
        app.currentMap.copyright = "(c) Stand-in Kartografie";
        // Key code -6 opens the map menu, as the menuOpen check confirms.
        EmuHarness.key(-6);
        assertTrue(map.menuOpen);
        // with the menu open, 4 and 6 leave the map and its centre where they are
        final double lon = map.lon;
        // The longitude is compared with zero tolerance, so a move of any size fails.
        EmuHarness.key(54);
        assertEquals(lon, map.lon, 0.0);
        choose("Karte...");
        // "Karte..." opens a submenu and leaves the menu open.
        assertTrue(map.menuOpen);
        choose("Karteninformation");
        assertTrue(answer("OK").indexOf("(c) Stand-in Kartografie") > 0);
        EmuHarness.key(-6);
        choose("Karte...");
        choose("Zeige Straßenkarte");
        // Choosing the street map sets mapType 1 and closes the menu.
        assertEquals(1, app.mapType);
        assertFalse(map.menuOpen);
        EmuHarness.key(-6);
        choose("Karte...");
        choose("Vollbild");
        assertTrue(map.fullscreen);
        // In fullscreen the menu is opened by calling openMenu(5, 1) directly instead of by key.
        map.openMenu(5, 1);
        choose("Beenden");
        // Answering Nein to the exit question keeps the app on the map.
        answer("Nein");
        EmuHarness.key(-6);
        choose("Schließen");
        assertFalse(map.menuOpen);
    }

    @Test
    public void coordinateInputFormInDegreesAndSwissGrid() throws Exception {
        EmuHarness.key(-6);
        choose("Position...");
        choose("Koordinaten eingeben");
        final CoordinateInputForm form = (CoordinateInputForm) EmuHarness.await(CoordinateInputForm.class);
        ((TextField) form.get(4)).setString("46.95");
        ((TextField) form.get(2)).setString("7.44");
        EmuHarness.command("Öffnen");
        EmuHarness.await(GameScreen.class);
        assertEquals(46.95, map.lat, 1e-9);
        assertEquals(7.44, map.lon, 1e-9);
        // now in Switzerland, the form offers CH1903 first
        EmuHarness.key(-6);
        choose("Position...");
        choose("Koordinaten eingeben");
        final CoordinateInputForm grid = (CoordinateInputForm) EmuHarness.await(CoordinateInputForm.class);
        ((TextField) grid.get(1)).setString("600000");
        ((TextField) grid.get(2)).setString("200000");
        EmuHarness.command("Öffnen");
        assertEquals(46.9511, map.lat, 0.0001);
        assertEquals(7.4386, map.lon, 0.0001);
        // A fresh form with empty fields: Öffnen must reject it and show the error in item 0
        // instead of moving the map.
        final CoordinateInputForm wrong = new CoordinateInputForm(app);
        app.display.setCurrent(wrong);
        EmuHarness.await(CoordinateInputForm.class);
        EmuHarness.command("Öffnen");
        assertEquals("Falsche GPS Position!", ((StringItem) wrong.get(0)).getText());
        EmuHarness.command("Abbrechen");
    }

    @Test
    public void topBarHidesInFullscreenAndPanAccelerates() throws Exception {
        // The static repaint thread must already be running.
        assertTrue(MapCanvas.getRepaintThread().isAlive());
        final Image screen = Image.createImage(map.width, map.height);
        // markDirty followed by paint must draw the bar and clear the dirty flag; both are private
        // fields read through reflection.
        app.viewManager.markDirty();
        app.viewManager.paint(screen.getGraphics());
        assertEquals(Boolean.FALSE, get(app.viewManager, "barHidden"));
        assertEquals(Boolean.FALSE, get(app.viewManager, "dirty"));
        // In fullscreen, the next full paint hides the bar.
        map.fullscreen = true;
        app.viewManager.markDirty();
        app.viewManager.paint(screen.getGraphics());
        assertEquals(Boolean.TRUE, get(app.viewManager, "barHidden"));
        // Key -3 is held for 700 ms: panning starts on press and stops on release, and a panStep
        // above 2 shows the step grew while the key was held.
        app.mainScreen.keyPressed(-3);
        assertTrue(map.panning);
        Thread.sleep(700);
        app.mainScreen.keyReleased(-3);
        EmuHarness.settle();
        assertFalse(map.panning);
        assertTrue("accelerated", ((Integer) get(map, "panStep")).intValue() > 2);
    }

    @Test
    public void panningPastTheGridKeepsWholeTiles() throws Exception {
        final MapView view = map.mapModel;
        final Image first = view.getTileImage(0);
        final double lat = map.lat;
        final double lon = map.lon;
        // Each press of key 2 moves offsetY by 3 px, so -offsetY / 3 + 1 presses carry it past 0;
        // for example, an offsetY of -100 gives 34 presses, or 102 px.
        final int presses = -map.offsetY / 3 + 1;
        for (int i = 0; i < presses; ++i) {
            EmuHarness.key(50);
        }
        // past the grid's top edge: it moved one row north, the old first row is now the second
        assertSame(first, view.getTileImage(view.tileCols));
        // The centre moved north by 3 px per press, converted to degrees with latPerPixel.
        assertEquals(lat + 3 * presses * view.latPerPixel, map.lat, 1e-9);
        assertTrue(map.offsetY <= 0);
        // emptyTile is the private placeholder for a tile not yet loaded, and the wait ends once
        // row 0 holds a real image.
        final Object empty = get(view, "emptyTile");
        waitFor("the new row", new Check() {
            public boolean ok() {
                return view.getTileImage(0) != empty;
            }
        });
        // a new centre asks for every tile again, and a late tile of the old grid is not placed
        final TileInfo late = new TileInfo();
        // The late tile gets the old grid's tile position and an icon as its data, whose width the
        // loop below looks for among the placed tiles.
        late.tileX = (short) app.tileX;
        late.tileY = (short) app.tileY;
        final java.io.InputStream icon = getClass().getResourceAsStream("/icons/N.png");
        late.data = new byte[icon.available()];
        icon.read(late.data);
        final int lateWidth = Image.createImage(late.data, 0, late.data.length).getWidth();
        // Moving one degree east gives a new centre, and located is true while the new grid loads.
        map.setPosition(lat, lon + 1.0, false);
        assertTrue(view.located);
        // No placed tile may have the icon's width, which shows the late tile was dropped.
        view.addTile(late);
        for (int i = 0; i < view.getTileCount(); ++i) {
            assertTrue(view.getTileImage(i).getWidth() != lateWidth);
        }
    }

    @Test
    public void nineFollowsTheFixUntilTheMapIsPanned() throws Exception {
        // Set by hand, because the fixes are fed in directly through onFix.
        app.locationApiActive = true;
        // onFix takes the fix and updateGpsState acts on it; both are needed before the first-fix
        // question appears.
        map.onFix(fix(47.2700, 11.4050));
        map.updateGpsState();
        // the first fix asks to jump there (action 20)
        answer("Ja");
        assertTrue(map.followGps);
        assertEquals(47.2700, map.lat, 1e-9);
        // Panning with key 4 stops following.
        EmuHarness.key(52);
        assertFalse(map.followGps);
        // Key 9 resumes following and jumps back to the last fix.
        EmuHarness.key(57);
        assertTrue(map.followGps);
        assertEquals(47.2700, map.lat, 1e-9);
        awaitGrid();
        // Tile 0 and the offset are kept so the test can show that the next fix scrolls the grid
        // instead of rebuilding it.
        final Image kept = map.mapModel.getTileImage(0);
        final int y = map.offsetY;
        map.onFix(fix(47.2710, 11.4060));
        map.updateGpsState();
        assertEquals(47.2710, map.lat, 1e-9);
        // scrolled by the 50 px to the new fix, not rebuilt: the tiles stay
        assertEquals(50, (map.offsetY - y) % 256);
        // At least one tile must be the very same image object, which a rebuilt grid would not
        // keep.
        boolean stayed = false;
        for (int i = 0; i < map.mapModel.getTileCount(); ++i) {
            stayed |= map.mapModel.getTileImage(i) == kept;
        }
        assertTrue(stayed);
        EmuHarness.key(52);
        assertFalse(map.followGps);
        // Restored so that later tests run without the location API.
        app.locationApiActive = false;
    }

    /**
     * Builds a fix at the given point with fix status 1 and six satellites, leaving every other
     * field at its default.
     */
    private static SpeedData fix(final double lat, final double lon) {
        final SpeedData fix = new SpeedData();
        fix.latitude = lat;
        fix.longitude = lon;
        fix.fixStatus = 1;
        fix.satelliteCount = 6;
        return fix;
    }

    @Test
    public void zoomStopsAtItsLimits() throws Exception {
        // At level 3, key 0 leaves the level unchanged and shows the limit notice; at level 0, key
        // 5 likewise leaves it unchanged.
        app.zoomLevel = 3;
        EmuHarness.key(48);
        assertEquals(3, app.zoomLevel);
        assertEquals("Kein weiterer Zoomlevel vorhanden!", answer("OK"));
        app.zoomLevel = 0;
        EmuHarness.key(53);
        assertEquals(0, app.zoomLevel);
        answer("OK");
    }

    @Test
    public void lockedKeysDoNotMoveTheMap() throws Exception {
        // Key '*' followed by key code -6 toggles the key lock, and each toggle shows a notice.
        EmuHarness.key(42);
        EmuHarness.key(-6);
        assertEquals(Boolean.TRUE, get(map, "keyLocked"));
        assertEquals("Tastensperre aktiviert", answer("OK"));
        final int y = map.offsetY;
        // With the lock on, key 2 leaves offsetY unchanged.
        EmuHarness.key(50);
        assertEquals(y, map.offsetY);
        answer("OK");
        EmuHarness.key(42);
        EmuHarness.key(-6);
        assertEquals(Boolean.FALSE, get(map, "keyLocked"));
        answer("OK");
        // '*' followed by '8' toggles the static debugMode, which is read from the class with a
        // null owner.
        EmuHarness.key(42);
        EmuHarness.key(56);
        assertEquals(Boolean.TRUE, get(MapCanvas.class, "debugMode"));
        EmuHarness.key(42);
        EmuHarness.key(56);
        assertEquals(Boolean.FALSE, get(MapCanvas.class, "debugMode"));
    }

    @Test
    public void cursorOverAFavouriteSelectsIt() throws Exception {
        // The favourite sits 30 px east of the centre at the same latitude; ten presses of key 6
        // reach it, and four more move past it, as the asserts check.
        final POI favourite = new POI(0, "Rast", 11.4041 + 30 * map.mapModel.lonPerPixel, 47.2692, "fav", "", 0, "", "");
        // Saved and then refreshed, so the map's waypoints include the favourite before the cursor
        // moves.
        MainApp.settings.savePoi(favourite, -1, true);
        map.mapModel.refresh(false);
        assertFalse(map.hasPoi);
        for (int i = 0; i < 10; ++i) {
            EmuHarness.key(54);
        }
        assertTrue(map.hasPoi);
        assertEquals("Rast", map.poi.name);
        for (int i = 0; i < 4; ++i) {
            EmuHarness.key(54);
        }
        assertFalse(map.hasPoi);
        // Deleted again so that other tests see no extra favourite.
        MainApp.settings.deleteFavorite(favourite);
    }

    @Test
    public void theTopBarIsDrawnAgainAfterANotice() throws Exception {
        // A full repaint comes first, then the bar's pixels are captured as the reference.
        app.viewManager.markDirty();
        app.mainScreen.repaint();
        EmuHarness.settle();
        final int[] bar = topRows();
        // the three display modes, each with its notice, round to the first again
        for (int i = 0; i < 3; ++i) {
            // '#' (KEY_POUND) moves to the next display mode; after three presses the first mode
            // is back, and each time the bar must match the reference once the notice is closed.
            EmuHarness.key(35);
            answer("OK");
            waitFor("the top bar", new Check() {
                public boolean ok() {
                    return Arrays.equals(bar, topRows());
                }
            });
        }
    }

    /** The top bar's 30 rows of what the phone's screen shows. */
    private static int[] topRows() {
        // Reads the emulator's display buffer directly, so the result is what was last put on
        // screen, not a fresh paint.
        final BufferedImage screen = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
            .getDisplayImage()).getImage();
        // Returns 30 rows of ARGB values, row by row, across the whole screen width.
        return screen.getRGB(0, 0, screen.getWidth(), 30, null, 0, screen.getWidth());
    }

    /** Answers the notice or question on screen, back on the map; gives its text. */
    private static String answer(final String label) throws Exception {
        final String text = ((Alert) EmuHarness.await(Alert.class)).getString();
        EmuHarness.command(label);
        // Waiting for the map screen makes sure the answer has led back to the map before the next
        // step.
        EmuHarness.await(GameScreen.class);
        return text;
    }

    private static void choose(final String label) throws Exception {
        EmuHarness.choose(map, label);
    }

    private static void awaitGrid() throws Exception {
        waitFor("the tiles", new Check() {
            public boolean ok() {
                return !map.mapModel.located;
            }
        });
    }

    /**
     * The condition that waitFor polls.
     */
    private interface Check {
        boolean ok();
    }

    private static void waitFor(final String what, final Check check) throws Exception {
        // A 15 s deadline; when it passes, assertTrue fails with a message naming what was
        // awaited.
        final long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Once the condition holds, EmuHarness.settle runs before control returns to the test.
        EmuHarness.settle();
    }

    private static Object get(final Object owner, final String name) throws Exception {
        // Given a Class, reads a static field of it; given an object, reads an instance field of
        // its own class. getDeclaredField finds only fields declared in that exact class, not
        // inherited ones.
        final Class type = (owner instanceof Class) ? (Class) owner : owner.getClass();
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static void set(final Object owner, final String name, final Object value) throws Exception {
        // Works like get but always on an instance, and only for fields declared in the object's
        // own class.
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
