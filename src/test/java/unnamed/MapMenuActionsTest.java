package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mapserver.MapServerStub;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Routes, favourites, POI details and the emergency event through the map menu, against the map
 * server stand-in, with the integrated GPS stand-in walking its track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapMenuActionsTest {
    /**
     * Started once for the class on port 0, so the system picks a free port; server.url is then
     * built from whatever port it got.
     */
    private static MapServerStub stub;
    private static MainApp app;
    private static MapCanvas map;

    @BeforeClass
    public static void start() throws Exception {
        stub = new MapServerStub(0, "stubs/mapserver/mapdata.txt").start();
        // Set before EmuHarness.startApp, so these properties are already in place when the app is
        // created.
        System.setProperty("server.url", "socket://127.0.0.1:" + stub.port());
        // Bluetooth runs on BlueCove's emulated stack.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        System.setProperty("microedition.location.version", "1.0");
        // the active edition, whose recordings can be paused
        System.setProperty("isActiveEdition", "true");
        app = EmuHarness.startApp();
        map = app.mapCanvas;
    }

    /**
     * Hands the polling to SetupWizardTest's helper and passes this suite's label along.
     */
    private static void waitFor(final Callable<Boolean> done) throws Exception {
        SetupWizardTest.waitFor("map menu actions", done);
    }

    private static void menu(final String... labels) throws Exception {
        EmuHarness.menu(map, labels);
    }

    /**
     * Polls until the screen shows an Alert whose text begins with start, so any text after that
     * prefix may vary.
     */
    private static void awaitAlert(final String start) throws Exception {
        waitFor(() -> EmuHarness.current() instanceof Alert && ((Alert)EmuHarness.current()).getString().startsWith(start));
    }

    /** Waits for the notice and closes it, unless its time ran out first. */
    private static void ok(final String start) throws Exception {
        awaitAlert(start);
        // An Alert with a timeout can close itself between the wait and this check, so OK is sent
        // only while an Alert is still showing.
        if (EmuHarness.current() instanceof Alert) {
            EmuHarness.command("OK");
        }
    }

    /**
     * Returns the text of the first StringItem whose label begins with label, or null when none
     * matches; other item kinds such as text fields are skipped.
     */
    static String text(final Form form, final String label) {
        for (int i = 0; i < form.size(); ++i) {
            if (form.get(i) instanceof StringItem && form.get(i).getLabel().startsWith(label)) {
                return ((StringItem)form.get(i)).getText();
            }
        }
        return null;
    }

    @Test
    public void integratedGpsSetupEndsOnTheMainScreen() throws Exception {
        // Name order makes this the first test, so the app still stands at the start of the setup
        // wizard, and the steps below walk every wizard form up to the map.
        EmuHarness.command("Auswählen");
        EmuHarness.await(SportChoiceForm.class);
        EmuHarness.command("Weiter");
        EmuHarness.await(GpsDeviceForm.class);
        ((ChoiceGroup)SetupWizardTest.item(ChoiceGroup.class)).setSelectedIndex(0, true);
        EmuHarness.command("Weiter");
        // the first fix asks over the setup; "Ja" returns to the e-mail form
        awaitAlert("GPS Signal empfangen!");
        EmuHarness.command("Ja");
        assertTrue(EmuHarness.current() instanceof EmailForm);
        EmuHarness.command("Weiter");
        EmuHarness.await(SetupForm.class);
        EmuHarness.command("Weiter");
        assertTrue(EmuHarness.await(GameScreen.class) instanceof GameScreen);
        assertTrue(app.locationApiActive);
        // The later tests send requests, so the map server's connection must be ready before this
        // test ends.
        waitFor(() -> app.mapServer.ready);
        app.viewManager.setCurrent(1);
    }

    @Test
    public void recordPauseFinishSaveAndSend() throws Exception {
        // Key 3 (KEY_NUM3, code 51) starts a recording.
        EmuHarness.key(51);
        assertTrue(app.recording);
        // Held locally so that the lambda and every later check look at the same Route object.
        final Route route = app.route;
        // the tick adds a track point each 20 m of the walk
        waitFor(() -> route.pointCount() >= 3);
        menu("Route pausieren");
        ok("Die Routenaufnahme ist jetzt pausiert!");
        // The point count taken during the pause must stay the same after 2.5 s of walking.
        final int paused = route.pointCount();
        Thread.sleep(2500);
        assertEquals(paused, route.pointCount());
        menu("Route fortsetzen");
        ok("Die Routenaufnahme wird fortgesetzt!");
        // The 2.5 s sleep lies inside the pause, so at least 2000 ms of it must be counted, which
        // leaves slack for the time taken by the menu steps.
        assertTrue(route.pausedMillis >= 2000);
        menu("Route beenden");
        final RouteSummary summary = (RouteSummary)EmuHarness.await(RouteSummary.class);
        assertFalse(app.recording);
        assertTrue(route.reversed);
        // The summary shows the point count as text, so the expected value is the int turned into
        // a string.
        assertEquals(route.pointCount() + "", text(summary, "Wegpunkte"));
        ((TextField)summary.get(0)).setString("Testrunde");
        EmuHarness.command("Speichern");
        ok("Die Route wurde gespeichert.");
        // The route is filed under its own visibility, so the lookup passes route.visibility.
        assertNotNull(MainApp.settings.findRoute(route.visibility, "Testrunde"));
        EmuHarness.await(RouteSummary.class);
        EmuHarness.command("Als E-Mail senden");
        EmuHarness.await(InputForm.class);
        ((TextField)((Form)EmuHarness.current()).get(0)).setString("wanderer@example.org");
        EmuHarness.command("OK");
        ok("Die Routeninformationen wurden erfolgreich versendet.");
        assertTrue(stub.received.contains("32|wanderer@example.org|Testrunde|" + route.pointCount() + "|" + route.getDistance(false, 0.0, 0.0)));
    }

    @Test
    public void returnRouteFollowLeaveAndDirection() throws Exception {
        // The previous test in name order ended on the route summary, so the map screen is brought
        // back before any menu is used.
        app.toMap();
        EmuHarness.await(GameScreen.class);
        // This is the route that the previous test recorded and saved, and it is the one followed
        // back here.
        final Route recorded = app.route;
        menu("Route retour");
        menu("Route starten");
        assertTrue(app.recording);
        assertNotNull(app.trackRoute);
        // walking on, away from the recorded way back: the indicator points back to the route
        waitFor(() -> recorded.nearestIndex() >= 0 && !"-".equals(map.mapModel.targetLabel));
        menu("Route verlassen");
        awaitAlert("Möchten Sie die vorgegebene Route verlassen?");
        EmuHarness.command("Ja");
        // Leaving drops the followed route and starts a fresh recording: a new, non-reversed route
        // with no trackRoute.
        assertTrue(app.route != recorded && !app.route.reversed && app.trackRoute == null);
        // Key 1 (KEY_NUM1) ends the automatic recording, as its notice confirms.
        EmuHarness.key(49);
        ok("Die automatische Aufzeichnung wurde jetzt beendet.");
        menu("Route verwerfen");
        assertNull(app.route);
        // Key 4 pans the map sideways, as MapScreenTest checks, before the direction is asked for.
        EmuHarness.key(52);
        menu("Position...", "Richtung zeigen");
        // The direction is shown as a route of its own, with exactly two points, no track and
        // recording on.
        assertTrue(app.route.noTrack && app.route.reversed && app.recording);
        assertEquals(2, app.route.pointCount());
    }

    @Test
    public void savedFavouriteListedOpenedDeleted() throws Exception {
        menu("Position...", "Als Favorit speichern");
        EmuHarness.await(InputForm.class);
        ((TextField)((Form)EmuHarness.current()).get(0)).setString("Aussicht");
        EmuHarness.command("OK");
        ok("Der Favorit wurde gespeichert.");
        // Read straight from settings, so the check covers what was stored and not only what the
        // map shows.
        final Vector favorites = MainApp.settings.loadFavorites();
        assertEquals(1, favorites.size());
        final navioutdoor.data.POI favorite = (navioutdoor.data.POI)favorites.elementAt(0);
        // The map's waypoint array must list the new favourite too, counted by its type "fav".
        assertEquals(1, favorites(map.mapModel.waypoints));
        app.manageFavorites();
        EmuHarness.await(FavoritesList.class);
        // Selecting the first list entry centres the map on it, which is checked by latitude
        // alone.
        EmuHarness.select(0);
        assertEquals(favorite.latitude, map.lat, 1e-9);
        app.manageFavorites();
        EmuHarness.await(FavoritesList.class);
        // Löschen must remove the favourite both from the store and from the map's waypoints, as
        // the two counts confirm.
        EmuHarness.command("Löschen");
        assertEquals(0, MainApp.settings.loadFavorites().size());
        assertEquals(0, favorites(map.mapModel.waypoints));
    }

    /**
     * Counts the waypoints whose type is "fav"; the literal is compared first, so a null type
     * counts as no favourite instead of throwing.
     */
    private static int favorites(final navioutdoor.data.POI[] waypoints) {
        int count = 0;
        for (int i = 0; i < waypoints.length; ++i) {
            count += "fav".equals(waypoints[i].type) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void showPoiDetailsWithDescription() throws Exception {
        app.toMap();
        // the active edition's map menu has no "Andere Wanderkarte": the main menu's entry
        app.handleMenuSelection("Andere Wanderkarte", "");
        EmuHarness.await(MapChoiceForm.class);
        // Wählen runs with the list's default selection, and the wait below shows it must lead to
        // map id 1.
        EmuHarness.command("Wählen");
        // All five conditions must hold at once: map 1 stored, no map pending, loading done, the
        // tile grid placed (located false) and the map screen back; checking the id alone would
        // race the tile load.
        waitFor(() -> "1".equals(MainApp.settings.get("mapid")) && app.pendingMap == null && app.loadMode == 0
            && !map.mapModel.located && EmuHarness.current() instanceof GameScreen);
        // Following is switched off first, because a GPS fix moves the map while following is on
        // and would pull it away from the position set below.
        map.followGps = false;
        // These coordinates lie on the POI named below, so the cursor selects it without any key
        // press.
        map.setPosition(47.2906, 11.4108, false);
        assertTrue(map.hasPoi && "Arzler Alm".equals(map.poi.name));
        menu("POI Details");
        // POI details are shown in a RouteSummary form.
        final Form details = (Form)EmuHarness.await(RouteSummary.class);
        assertEquals("Bewirtschaftete Alm oberhalb der Hungerburg.", text(details, "Beschreibung"));
        EmuHarness.command("Zurück");
        // moving down the menu does not move the map: the POI is still the one under the cursor
        menu("Position...", "Als Favorit speichern");
        final Form name = (Form)EmuHarness.await(InputForm.class);
        // The name field comes filled in with the selected POI's name.
        assertEquals("Arzler Alm", ((TextField)name.get(0)).getString());
        EmuHarness.command("OK");
        ok("Der Favorit wurde gespeichert.");
    }

    @Test
    public void theEmergencyEventIsSent() throws Exception {
        // Clears the route and recording left by the earlier tests, so the emergency flow runs
        // with neither active.
        app.route = null;
        app.recording = false;
        menu("Ereignis melden", "Bergrettung");
        awaitAlert("Wollen Sie jetzt einen Notruf");
        EmuHarness.command("Ja");
        ok("Nachricht wurde gesendet.");
        // The message carries the GPS position, not the cursor position, so the expected text is
        // built from gpsLat and gpsLon.
        assertTrue(stub.received.contains("27|" + map.gpsLat + "|" + map.gpsLon + "|1"));
    }
}
