/*
 * Builds a read-only form of "label: value" lines either from a Route or from a POI, then reacts
 * to its commands. The route constructor decides from saved, mailed and details which lines and
 * commands appear; the POI constructor leaves route null and offers only BACK. commandAction
 * stores the edited name and marks the route saved, hands the route to the app for e-mail, or
 * returns to the map.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import navioutdoor.data.POI;

/**
 * The figures of a route (its summary after recording, or its details with the description) or a
 * POI's details. A route not yet stored gets a name field and "Speichern"; a route recorded on
 * the phone can be sent by e-mail. "Zurück" returns to the map.
 */
public final class RouteSummary extends Form implements CommandListener {
    /**
     * The commands are shared static instances, so commandAction can tell them apart by identity.
     */
    private static final Command SAVE = new Command("Speichern", Command.SCREEN, 1);
    private static final Command MAIL = new Command("Als E-Mail senden", Command.SCREEN, 2);
    private static final Command BACK = new Command("Zurück", Command.BACK, 3);

    private final MainApp app;
    private final Route route;
    /**
     * Stays null for a saved route and for a POI; SAVE, the only command that reads it, is added
     * only together with this field.
     */
    private TextField name;

    public RouteSummary(final MainApp app, final Route route, final boolean saved, final boolean mailed, final boolean details) {
        super(details ? "Routendetails" : "Routenzusammenfassung");
        this.app = app;
        this.route = route;
        if (saved) {
            this.line("Name", route.name);
        }
        else {
            final String start = (route.startTime > 0L) ? MapCanvas.formatDate(new Date(route.startTime)) + " " + MapCanvas.formatTime(new Date(route.startTime)) : "";
            // With no start time the default name is just "Route " followed by nothing.
            this.name = new TextField("Name", (route.name.length() > 0) ? route.name : "Route " + start, 64, TextField.ANY);
            // Appended first, so it is item 0 of the form, the item commandAction replaces after
            // saving.
            this.append(this.name);
            this.addCommand(SAVE);
        }
        if (route.startTime > 0L) {
            this.line("Start", MapCanvas.formatDate(new Date(route.startTime)) + " " + MapCanvas.formatTime(new Date(route.startTime)));
        }
        // formatDuration counts from a positive start, so the time on the way is laid from 1 ms.
        this.line("Dauer", MapCanvas.formatDuration(1L, 1L + route.getTotalTime()));
        // Passing false gives the whole route length; with fewer than two points this is the
        // stored distance instead.
        this.line("Distanz", MapCanvas.formatKm(route.getDistance(false, 0.0, 0.0)));
        // Recomputed from the points, skipping altitudes of -10000 or less, and cut to whole
        // metres.
        this.line("Aufstieg", (int)route.ascent() + " m");
        this.line("Wegpunkte", String.valueOf(route.pointCount()));
        // Only a phone recording that has been sealed or finished (reversed set) shows these
        // recorded figures.
        if (route.kind == 2 && route.reversed) {
            // the recording's figures
            this.line("Max. Geschwindigkeit", route.maxSpeed + " km/h");
            this.line("Max. Höhe", route.maxAltitude + " m");
            this.line("Min. Höhe", route.minAltitude + " m");
            this.line("In Bewegung", route.movingPercent + " %");
            this.line("Kalorien", MapCanvas.formatDouble(route.calories));
        }
        if (route.category.length() > 0) {
            this.line("Kategorie", route.category);
        }
        if (details) {
            this.line("Beschreibung", (route.description.length() > 0) ? route.description : "Keine Beschreibung vorhanden");
        }
        if (!mailed && route.kind == 2) {
            this.addCommand(MAIL);
        }
        this.addCommand(BACK);
        this.setCommandListener(this);
    }

    public RouteSummary(final MainApp app, final POI poi) {
        super("fav".equals(poi.type) ? "Favorit" : "POI Details");
        this.app = app;
        this.route = null;
        this.line("Name", poi.name);
        if (poi.category.length() > 0) {
            this.line("Kategorie", poi.category);
        }
        if (poi.address.length() > 0) {
            this.line("Adresse", poi.address);
        }
        if (poi.url.length() > 0) {
            this.line("Internet", poi.url);
        }
        // Both coordinates are rounded to five decimal places before formatting.
        this.line("Position", MapCanvas.formatDouble(MapCanvas.roundTo(poi.latitude, 5)) + " / " + MapCanvas.formatDouble(MapCanvas.roundTo(poi.longitude, 5)));
        // An altitude of 0 is treated as not given and left out.
        if (poi.altitude != 0) {
            this.line("Höhe", poi.altitude + " m");
        }
        this.line("Beschreibung", (poi.description.length() > 0) ? poi.description : "Keine Beschreibung vorhanden");
        if (poi.details.length() > 0) {
            this.line("Details", poi.details);
        }
        this.addCommand(BACK);
        this.setCommandListener(this);
    }

    private void line(final String label, final String value) {
        this.append(new StringItem(label + ": ", value));
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (command == SAVE) {
            // The trimmed text is stored as is, even when empty.
            this.route.name = this.name.getString().trim();
            this.app.saveRoute(this.route);
            // Swaps the editable field at item 0 for a fixed line, so the name can no longer be
            // edited.
            this.set(0, new StringItem("Name: ", this.route.name));
            this.removeCommand(SAVE);
            this.app.dialog.show(1, 0, "Die Route wurde gespeichert.", false);
        }
        else if (command == MAIL) {
            this.app.pendingRoute = this.route;
            this.app.openEmail();
        }
        else {
            // Any command other than SAVE and MAIL, in practice BACK, ends up here and clears the
            // details flag before the map is shown.
            this.app.detailsOpen = false;
            this.app.toMap();
        }
    }
}
