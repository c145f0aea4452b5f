/*
 * Builds the rows of each main-menu page from the app's current state and carries out the entries
 * the menu passes back by label. page fills a Vector with {label, value, type, icon} rows and
 * turns it into the String[][] that a subclass keeps. The subclass moves its selection with step
 * and choose, which copy the selected row into label, value and type. select first matches the
 * label and only then checks for a "route:" value, so the first match decides what happens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A page of the main menu. Its rows are {label, value, type, icon}; label and value are those of
 * the selected row, type picks the footer's centre icon (0 list, 1 info, 2 select).
 */
public abstract class MenuItem extends Screen {

    /**
     * Empty until choose is first called, even though selected already starts at 0.
     */
    public String label = "";

    public String value = "";

    /**
     * Parsed back from the string that add stored in column 2.
     */
    public int type;

    protected final MainMenu menu;

    /**
     * Column 3 is an icon resource path, or null on sub pages.
     */
    protected final String[][] rows;

    protected int selected;

    public MenuItem(MainMenu menu, String[][] rows) {
        this.menu = menu;
        this.rows = rows;
    }

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode, int action);

    /**
     * Does nothing while the app has no main screen.
     */
    public void repaint() {
        if (menu.app.mainScreen != null) {
            menu.app.mainScreen.repaint();
        }
    }

    /** Makes the row at index (wrapping round) the selected one. */
    protected void choose(int index) {
        // Adding rows.length first turns -1 into the last row: with 3 rows, index -1 gives
        // (−1+3)%3 = 2 and index 3 gives 0. rows must not be empty; page always returns at least
        // one row.
        selected = (index + rows.length) % rows.length;
        label = rows[selected][0];
        value = rows[selected][1];
        type = Integer.parseInt(rows[selected][2]);
    }

    /** -1 for up/left and 2/4, +1 for down/right and 8/6, else 0. */
    protected static int step(int keyCode, int action) {
        // Both the game action and the raw number key are checked, so either kind of keypad works.
        if (action == Canvas.UP || action == Canvas.LEFT || keyCode == Canvas.KEY_NUM2
                || keyCode == Canvas.KEY_NUM4) {
            return -1;
        }
        if (action == Canvas.DOWN || action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM8
                || keyCode == Canvas.KEY_NUM6) {
            return 1;
        }
        return 0;
    }

    /**
     * The type is stored as a string because every row is a String array.
     */
    private static void add(Vector page, String label, String value, int type, String icon) {
        page.addElement(new String[] {label, value, String.valueOf(type), icon});
    }

    private static String onOff(boolean on) {
        return on ? "An" : "Aus";
    }

    /**
     * The rows of page n: 0 root, 1 Route, 2 Einstellungen, 4 Über, 5 Kartendaten, 6 GPS
     * Verbindung, 7 Benutzer, 8 System, 10 GPS Aufnahme, 11 Route auswählen, 12 Zusätzliche
     * Funktionen. Every sub page ends with "Zurück".
     */
    public static String[][] page(MainApp app, int n) {
        Vector page = new Vector();
        switch (n) {
            case 0:
                add(page, "Karte anzeigen", "", 2, "/icons/top2.png");
                add(page, "Statistik anzeigen", "", 2, "/icons/top1.png");
                add(page, "Route", "", 0, "/icons/menu_route.png");
                add(page, "Suchen", "", 2, "/icons/menu_search.png");
                add(page, "Favoriten verwalten", "", 2, "/icons/fav.png");
                add(page, "Einstellungen", "", 0, "/icons/menu_settings.png");
                add(page, "Zus\u00e4tzliche Funktionen", "", 0, "/icons/menu_extra.png");
                add(page, "\u00dcber Outdoor von A1", "", 0, "/icons/menu_about.png");
                add(page, "More", "", 0, "/icons/menu_more.png");
                break;
            case 1:
                // The row shown depends on recording when the page is built, so the page must be
                // built again to show a change.
                if (app.recording) {
                    add(page, "Aufnahme stoppen", "", 2, null);
                } else {
                    add(page, "GPS Aufnahme", "", 0, null);
                }
                add(page, "Route ausw\u00e4hlen", "", 0, null);
                break;
            case 2:
                add(page, "GPS Verbindung", "", 0, null);
                add(page, "Benutzer", "", 0, null);
                add(page, "System", "", 0, null);
                add(page, "Kartendaten", "", 0, null);
                break;
            case 4:
                add(page, "Lizenz", "", 1, null);
                break;
            case 5:
                add(page, "Andere Wanderkarte", "", 2, null);
                // The value ("2" or "3") becomes app.loadMode in select.
                add(page, "Routen der Karte laden", "2", 2, null);
                add(page, "POIs der Karte laden", "3", 2, null);
                break;
            case 6:
                add(page, "Autom. GPS Verbindung: " + onOff(app.autoGpsReconnect), "", 2, null);
                add(page, "GPS Ger\u00e4t w\u00e4hlen", "", 2, null);
                add(page, "Mit GPS verbinden", "", 2, null);
                break;
            case 7:
                add(page, "Sportart und GPS Ger\u00e4t", "", 2, null);
                add(page, "E-Mail Adresse", "", 2, null);
                break;
            case 8:
                add(page, "Einheiten: " + (app.imperialUnits ? "Meilen" : "Kilometer"), "", 2, null);
                add(page, "Roll. Statistik: " + onOff(app.autoRollStatistics), "", 2, null);
                add(page, "Hintergrundbel.: " + onOff(app.mapCanvas.backlightOn), "", 2, null);
                add(page, "Offtrack Warnung: " + onOff(app.offtrackAlert), "", 2, null);
                break;
            case 10:
                add(page, "Aufnahme starten", "", 2, null);
                add(page, "Route von Hand erstellen", "", 2, null);
                break;
            case 11:
                // Without a current map the store is asked for map id -1.
                Vector routes = MainApp.settings.loadRoutes(app.currentMap != null ? app.currentMap.id : -1);
                for (int i = 0; i < routes.size(); i++) {
                    Route route = (Route) routes.elementAt(i);
                    // An unnamed route gets its 1-based place, so the third one reads "Route 3".
                    // The value packs visibility and name, and select parses it.
                    add(page, route.name.length() > 0 ? route.name : "Route " + (i + 1),
                            "route:" + route.visibility + ":" + route.name, 2, null);
                }
                break;
            case 12:
                add(page, "Wayfinder Services", "", 2, null);
                add(page, "Shop", "", 2, null);
                break;
            default:
                break;
        }
        // The root page has no back row. A page number with no case gets only "Zurück".
        if (n != 0) {
            add(page, "Zur\u00fcck", "", 2, null);
        }
        String[][] rows = new String[page.size()][];
        page.copyInto(rows);
        return rows;
    }

    /** Carries out an entry of the pages above that MainMenu does not handle itself. */
    public static void select(MainApp app, String label, String value) {
        if (label.equals("Lizenz")) {
            app.display.setCurrent(new LicenseForm(app, false, "Lizenz", true));
        } else if (label.equals("Andere Wanderkarte")) {
            app.mapServer.sendMapOverview(false, false, 0.0, 0.0);
        } else if (label.equals("Routen der Karte laden") || label.equals("POIs der Karte laden")) {
            // Loading needs a ready server and a chosen map; otherwise a notice is shown and
            // nothing is sent.
            if (!app.mapServer.ready || app.currentMap == null) {
                app.dialog.show(1, 0, "Das Laden erfordert eine Verbindung zum Server und eine gew\u00e4hlte Karte!", true);
                return;
            }
            // value is "2" or "3" as set on page 5.
            app.loadMode = Integer.parseInt(value);
            app.dialog.show(3, 0, "Daten werden geladen...", true);
            app.mapServer.sendMapData(1, 4, false, 0.0, 0.0, app.currentMap.id, "", "");
        } else if (label.equals("GPS Ger\u00e4t w\u00e4hlen")) {
            app.display.setCurrent(new GpsDeviceForm(app, false));
        } else if (label.equals("Mit GPS verbinden")) {
            // no GPS device chosen yet: the device choice, as the map menu's entry does
            if (app.gpsUrl.length() == 0 && !app.useIntegratedGps) {
                app.openGpsSettings();
            } else {
                app.startGps();
            }
        } else if (label.equals("Sportart und GPS Ger\u00e4t")) {
            app.display.setCurrent(new SportChoiceForm(app));
        } else if (label.equals("E-Mail Adresse")) {
            app.display.setCurrent(new EmailForm(app));
        } else if (label.equals("Aufnahme starten")) {
            // recordRequested is cleared even when a recording is already running.
            app.recordRequested = false;
            if (app.recording) {
                return;
            }
            // Recording starts only with a GPS fix level above 1.
            if (app.mapCanvas.gpsFixLevel > 1) {
                // Starts an empty route whose point list begins with room for 30 and grows by 10.
                app.route = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), 0);
                app.mapCanvas.startRoute();
                app.returnToMap = false;
                app.viewManager.setCurrent(1);
            } else {
                app.dialog.show(1, 0, "Die Aufnahme einer Route ist nur mit einer g\u00fcltigen GPS Position m\u00f6glich!", false);
            }
        } else if (value.startsWith("route:")) {
            // The name is everything after the first colon past "route:", so it may contain
            // colons. For "route:1:Alp:Tour" the colon is at 7, the visibility is 1 and the name
            // is "Alp:Tour".
            int colon = value.indexOf(':', 6);
            app.loadedRoute = MainApp.settings.findRoute(Integer.parseInt(value.substring(6, colon)),
                    value.substring(colon + 1));
            // Action 8 runs only when the store found the route.
            if (app.loadedRoute != null) {
                app.runAction(8);
            }
        } else if (label.equals("Route von Hand erstellen")) {
            app.recordRequested = false;
            // An existing route is kept and edited; an empty one is made only when there is none.
            if (app.route == null) {
                app.route = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), 0);
            }
            app.returnToMap = false;
            app.viewManager.setCurrent(1);
        }
    }
}
