/*
 * Starts a MapServerStub, points the program at it as a commercial edition with an affiliate code,
 * and walks the setup to the main screen. It then expects an alert offering the affiliate's route;
 * accepting it loads the route, moves the map there, stores the route and shows its description in
 * the route details.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import mapserver.MapServerStub;

import org.junit.Test;

/** The affiliate route from the start of a partner's commercial edition, against the map server stand-in. */
public class AffiliateRouteTest {

    @Test
    public void affiliateRouteOfferedOpenedAndDetailed() throws Exception {
        final MapServerStub stub = new MapServerStub(0, "stubs/mapserver/mapdata.txt").start();
        // All three properties are set before toMainScreen starts the MIDlet below.
        System.setProperty("server.url", "socket://127.0.0.1:" + stub.port());
        System.setProperty("commercial", "true");
        System.setProperty("affiliate", "alpinverein");
        final MainApp app = EmuHarness.toMainScreen();
        // Only the start of the alert's text is compared, so whatever follows that sentence may
        // vary.
        SetupWizardTest.waitFor("the affiliate route", () -> EmuHarness.current() instanceof Alert
            && ((Alert) EmuHarness.current()).getString().startsWith("Es wurde die Route Hungerburg - Arzler Alm von alpinverein geladen."));
        // the init reply confirmed the code, which is stored
        assertEquals("alpinverein", MainApp.settings.get("affiliate"));
        // Answers the offer; the assertions below read the route that this loads.
        EmuHarness.command("Ja");
        assertEquals("Hungerburg - Arzler Alm", app.route.name);
        assertEquals(47.2867, app.mapCanvas.lat, 1e-9);
        assertTrue(MainApp.settings.hasRoute(1, "Hungerburg - Arzler Alm"));
        EmuHarness.menu(app.mapCanvas, "Routendetails");
        final Form details = (Form) EmuHarness.await(RouteSummary.class);
        assertEquals("Gemütliche Runde von der Hungerburg zur Arzler Alm.", MapMenuActionsTest.text(details, "Beschreibung"));
    }
}
