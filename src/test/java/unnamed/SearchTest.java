/*
 * Drives the search flow end to end in the running app, against a map server stub on a local port.
 * It fills in SearchForm, reads the category and result lists, runs the bulk loads of grouped POIs
 * and routes, and tests the fallback to a whole-region search. The tests share one app and run in
 * name order, so the menu test runs first and opens the form; later searches reuse the form while
 * it is still on screen. Each wait polls a condition and then lets the emulator settle, and a
 * timeout reports the screen and any alert text shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import mapserver.MapServerStub;
import navioutdoor.data.POI;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The search form, its results and the bulk load, against the map server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the stub pick a free port, which is then handed to the app as its server
        // address.
        final MapServerStub stub = new MapServerStub(0, "stubs/mapserver/mapdata.txt").start();
        System.setProperty("server.url", "socket://127.0.0.1:" + stub.port());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        app = EmuHarness.toMainScreen();
        // Searching needs the server connection plus the category and region lists, so the tests
        // hold off until all three are there.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.mapServer.ready && app.categoryKeys != null && app.regionNames != null;
            }
        });
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Each wait gives up after 15 seconds, polling every 50 ms.
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.call().booleanValue()) {
            assertTrue("timed out " + EmuHarness.current() + (EmuHarness.current() instanceof Alert ? ((Alert) EmuHarness.current()).getString() : ""), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        EmuHarness.settle();
    }

    /** Fills in the form (opened as the map menu does unless one is shown) around Innsbruck (the first map's default point; no GPS here), and sends it. */
    private static void search(final String name, final int category, final boolean region) throws Exception {
        app.mapCanvas.setPosition(47.2692, 11.4041, false);
        // the tiles of the new centre come first: any reply during a bulk load asks for its next item
        for (int quiet = 0; quiet < 2; quiet = app.tilePending ? 0 : quiet + 1) {
            Thread.sleep(100);
        }
        if (!(EmuHarness.current() instanceof SearchForm)) {
            app.display.setCurrent(new SearchForm(app, true, "", "", -1, app.searchLimit, null));
        }
        // Fields are addressed by position: the name at 0, the category at 1, the region at 2
        // (where index 1 means the whole region), and the last choice set to 0.
        final SearchForm form = (SearchForm) EmuHarness.await(SearchForm.class);
        ((TextField) form.get(0)).setString(name);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(category, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(region ? 1 : 0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        EmuHarness.command("Suchen");
    }

    private static List awaitList(final String first) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matching the first entry, not just the list type, keeps a list left over from an
                // earlier search from ending the wait.
                return EmuHarness.current() instanceof SearchResultList
                    && ((List) EmuHarness.current()).getString(0).equals(first);
            }
        });
        return (List) EmuHarness.current();
    }

    private static Alert awaitAlert(final String start) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EmuHarness.current() instanceof Alert && ((Alert) EmuHarness.current()).getString().startsWith(start);
            }
        });
        return (Alert) EmuHarness.current();
    }

    @Test
    public void menuSearchAroundOpensThePoiOnTheMap() throws Exception {
        app.viewManager.setCurrent(2);
        final Field items = MainMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        // Reads the menu's private item list and presses key -2 until its last item is labelled
        // Suchen, at most 12 times; key -5 then opens it.
        for (int i = 0; i < 12 && !((MenuItem) ((Vector) items.get(app.menu)).lastElement()).label.equals("Suchen"); i++) {
            EmuHarness.key(-2);
        }
        EmuHarness.key(-5);
        assertTrue(EmuHarness.await(SearchForm.class) instanceof SearchForm);
        search("alm", 0, false);
        // Results are grouped by category first, and each label carries its count.
        final List categories = awaitList("Hütten (2)");
        assertEquals(2, categories.size());
        assertEquals("Wanderungen (1)", categories.getString(1));
        EmuHarness.select(0);
        final List pois = awaitList("Arzler Alm");
        assertEquals("Höttinger Alm", pois.getString(1));
        EmuHarness.select(0);
        EmuHarness.await(GameScreen.class);
        // Choosing the POI switches to view 1 and centres the map on it with a POI mark set.
        assertEquals(1, app.viewManager.current);
        assertEquals(47.2906, app.mapCanvas.lat, 1e-9);
        assertEquals(11.4108, app.mapCanvas.lon, 1e-9);
        assertTrue(app.mapCanvas.hasPoi);
    }

    /** Full POIs count one each, a group counts its total; full POIs, then grouped POIs, then routes. */
    @Test
    public void ruleCategoryCountsAndResultOrder() throws Exception {
        search("", 0, true);
        final List categories = awaitList("Hütten (4)");
        assertEquals("Gipfel (3)", categories.getString(1));
        assertEquals("Seen (2)", categories.getString(2));
        assertEquals("Wanderungen (3)", categories.getString(3));
        // The entries 4 + 3 + 2 + 3 make the 12 results.
        assertEquals(12, app.searchResults.length);
        for (int i = 0; i < 12; i++) {
            final Object item = app.searchResults[i];
            assertEquals(i < 9, item instanceof POI);
            // Traced per index: entries 0 to 4 are POIs with id 0, entries 5 to 8 are POIs with a
            // non-zero id, and entries 9 to 11 are routes.
            assertEquals("item " + i, i >= 5, i < 9 ? ((POI) item).id != 0 : item instanceof Route);
        }
        // Among these POIs the gipfel entries come before the see ones.
        assertEquals("gipfel", ((POI) app.searchResults[0]).category);
        assertEquals("see", ((POI) app.searchResults[4]).category);
    }

    /** Grouped POIs load one at a time; each lands at its id's place in its pending list. */
    @Test
    public void ruleBulkLoadOfGroupedPois() throws Exception {
        search("", 1, true);
        awaitList("Hütten (4)");
        // Picking the category starts the load of its grouped POIs; the awaited list only shows
        // once all four are in.
        EmuHarness.select(0);
        final List loaded = awaitList("Arzler Alm");
        assertEquals(4, loaded.size());
        assertEquals("Edelhütte", loaded.getString(1));
        assertEquals("Patscherkofelhaus", loaded.getString(3));
        // Once the load is done, its working fields are cleared.
        assertNull(app.loadedItems);
        assertNull(app.pendingPoiIds);
        assertNull(app.pendingRouteIds);
        // A loaded POI id is kept in the settings.
        assertTrue(MainApp.settings.hasPoi(107));
    }

    /** Grouped routes load by id through the tour request and open as the loaded route. */
    @Test
    public void ruleBulkLoadOfRoutes() throws Exception {
        search("", 4, true);
        awaitList("Wanderungen (3)");
        EmuHarness.select(0);
        final List loaded = awaitList("Hungerburg - Arzler Alm");
        assertEquals("Mayrhofen - Edelhütte", loaded.getString(1));
        // The second route is opened: id 203, with the map moved to it.
        EmuHarness.select(1);
        EmuHarness.await(GameScreen.class);
        assertEquals(203, app.route.id);
        assertEquals(47.1644, app.mapCanvas.lat, 1e-9);
    }

    /** No result around the position asks for the whole region; none there either leads back to the form. */
    @Test
    public void ruleNoResultSearchesWholeRegionThenAgain() throws Exception {
        search("edel", 0, false);
        awaitAlert("Die Suche ergab keine Ergebnisse. Möchten Sie in ganz Tirol suchen?");
        EmuHarness.command("Ja");
        awaitList("Hütten (1)");
        // Answering Ja repeats the search over the whole region and records that it did.
        assertTrue(app.searchedWholeRegion);
        search("xyz", 0, false);
        awaitAlert("Die Suche ergab keine Ergebnisse. Möchten");
        EmuHarness.command("Ja");
        // When the whole region has nothing either, a second alert ends the search.
        awaitAlert("Die Suche ergab keine Ergebnisse. Bitte");
        EmuHarness.command("OK");
        EmuHarness.await(SearchForm.class);
        // Back on the form, the entered name is still there.
        assertEquals("xyz", ((TextField) ((SearchForm) EmuHarness.current()).get(0)).getString());
    }
}
