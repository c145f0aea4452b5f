package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The statistics panel (tab 0): the figures of the GPS and of the route being recorded, in metric
 * or imperial units, on pages that roll on every few seconds while autoRollStatistics is set and
 * change with the left and right keys.
 */
public final class MapRenderer extends BaseCanvas {

    /** A page shows this long before the next rolls in. */
    static final long ROLL_MILLIS = 5000L;

    /** Farther than this from the followed route (km) counts as off the track. */
    static final double OFFTRACK_KM = 0.1;

    static final String[] TITLES = {"Geschwindigkeit", "Strecke", "H\u00f6he"};

    private final MapCanvas mapCanvas;

    public int page;

    long rolledAt;

    private Font labelFont;

    private Font valueFont;

    private Image leftArrow;

    private Image rightArrow;

    private String speedUnit;

    private String distanceUnit;

    private String altitudeUnit;

    private double distanceFactor;

    private double altitudeFactor;

    private boolean offtrack;

    public MapRenderer(final MainApp app, final MapCanvas mapCanvas) {
        this.app = app;
        this.mapCanvas = mapCanvas;
        this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.valueFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        refresh();
    }

    /** Loads the arrows that show there are pages to either side. */
    public void load() {
        try {
            leftArrow = Image.createImage("/icons/listleft.png");
            rightArrow = Image.createImage("/icons/listright.png");
        } catch (Exception e) {
            MapCanvas.logMessage(" statsimg " + e.toString());
        }
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        // four figures of a label line and a value line must fit below the title
        setScale(height >= 300 ? 2 : 1);
    }

    /** The size of the figures: 0 small, 1 medium, 2 and more large. */
    public void setScale(final int scale) {
        final int size = scale <= 0 ? Font.SIZE_SMALL : (scale == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        valueFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    /** Takes up the units setting and redraws. */
    public void refresh() {
        if (app.imperialUnits) {
            speedUnit = "mph";
            distanceUnit = "mi";
            altitudeUnit = "ft";
            distanceFactor = 0.621371;
            altitudeFactor = 3.28084;
        } else {
            speedUnit = "km/h";
            distanceUnit = "km";
            altitudeUnit = "m";
            distanceFactor = 1.0;
            altitudeFactor = 1.0;
        }
        if (app.mainScreen != null) {
            app.mainScreen.repaint();
        }
    }

    public void handleKey(final int keyCode) {
        final int action = app.mainScreen.getGameAction(keyCode);
        if (action == Canvas.LEFT) {
            page = (page + TITLES.length - 1) % TITLES.length;
        } else if (action == Canvas.RIGHT) {
            page = (page + 1) % TITLES.length;
        } else {
            return;
        }
        rolledAt = System.currentTimeMillis();
    }

    /** The route whose figures are shown: the one being recorded while a route is followed. */
    private Route route() {
        return app.trackRoute != null ? app.trackRoute : app.route;
    }

    /** Time on the way in ms: while recording up to now without the pauses, else the route's. */
    long elapsed() {
        final Route route = route();
        if (app.recording && mapCanvas.startTime > 0L) {
            final long end = mapCanvas.routePaused ? mapCanvas.pauseStart : System.currentTimeMillis();
            return end - mapCanvas.startTime - (route != null ? route.pausedMillis : 0L);
        }
        return route != null ? route.getTotalTime() : 0L;
    }

    double distanceKm() {
        final Route route = route();
        return route != null ? route.getDistance(false, 0.0, 0.0) : 0.0;
    }

    private String speed(final double kmh) {
        if (kmh <= -10000) {
            return "--";
        }
        return MapCanvas.formatDouble(MapCanvas.roundTo(kmh * distanceFactor, 1)) + " " + speedUnit;
    }

    private String altitude(final double metres) {
        if (metres <= -10000 || mapCanvas.gpsFixLevel < 2) {
            return "--";
        }
        return (int) (metres * altitudeFactor) + " " + altitudeUnit;
    }

    static String time(final long millis) {
        final long seconds = Math.max(0L, millis / 1000L);
        return two(seconds / 3600L) + ":" + two(seconds / 60L % 60L) + ":" + two(seconds % 60L);
    }

    private static String two(final long n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Label and value of each figure on the page. */
    String[] figures(final int page) {
        final Route route = route();
        if (page == 0) {
            final long millis = elapsed();
            final double average = millis > 0L ? distanceKm() / (millis / 3600000.0) : -10000;
            return new String[] {
                "Geschwindigkeit", speed(mapCanvas.speed),
                "Max. Geschwindigkeit", speed(mapCanvas.maxSpeed),
                "Durchschnitt", speed(average),
                "Richtung", mapCanvas.course == -10000 ? "--" : mapCanvas.course + "\u00b0"};
        }
        if (page == 1) {
            return new String[] {
                "Strecke", MapCanvas.formatDouble(MapCanvas.roundTo(distanceKm() * distanceFactor, 2)) + " " + distanceUnit,
                "Zeit", time(elapsed()),
                "Wegpunkte", String.valueOf(route != null ? route.pointCount() : 0)};
        }
        return new String[] {
            "H\u00f6he", altitude(mapCanvas.altitude),
            "Max. H\u00f6he", altitude(mapCanvas.maxAltitude),
            "Min. H\u00f6he", altitude(mapCanvas.minAltitude),
            "Aufstieg", (int) ((route != null ? route.ascent() : 0.0) * altitudeFactor) + " " + altitudeUnit};
    }

    public void paint(final Graphics g) {
        final long now = System.currentTimeMillis();
        if (rolledAt == 0L) {
            rolledAt = now;
        }
        if (app.autoRollStatistics && now - rolledAt >= ROLL_MILLIS) {
            page = (page + 1) % TITLES.length;
            rolledAt = now;
        }
        g.setColor(202, 210, 195);
        g.fillRect(0, 30, width, height - 30);
        g.setColor(40, 73, 7);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int y = 34;
        g.drawString(TITLES[page] + " (" + (page + 1) + "/" + TITLES.length + ")", width / 2, y, Graphics.TOP | Graphics.HCENTER);
        if (leftArrow != null && rightArrow != null) {
            g.drawImage(leftArrow, 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightArrow, width - 4, y, Graphics.TOP | Graphics.RIGHT);
        }
        y += g.getFont().getHeight() + 6;
        final String[] figures = figures(page);
        for (int i = 0; i < figures.length; i += 2) {
            g.setColor(80, 80, 80);
            g.setFont(labelFont);
            g.drawString(figures[i], 8, y, Graphics.TOP | Graphics.LEFT);
            y += labelFont.getHeight();
            g.setColor(0);
            g.setFont(valueFont);
            g.drawString(figures[i + 1], width - 8, y, Graphics.TOP | Graphics.RIGHT);
            y += valueFont.getHeight() + 4;
        }
        if (mapCanvas.menuOpen) {
            mapCanvas.drawMenu(g);
        }
    }

    /**
     * With the off-track warning on, tells once when the position is farther than OFFTRACK_KM
     * from the route being followed, and again only after coming back to it.
     */
    public void checkOfftrack() {
        final Route route = app.route;
        if (!app.offtrackAlert || !app.recording || route == null || !route.reversed || route.noTrack
                || mapCanvas.gpsFixLevel < 2) {
            offtrack = false;
            return;
        }
        final int index = route.closestPoint(mapCanvas.gpsLat, mapCanvas.gpsLon);
        if (index < 0) {
            return;
        }
        final RoutePoint point = (RoutePoint) route.points.elementAt(index);
        final boolean away = Route.km(mapCanvas.gpsLat, mapCanvas.gpsLon, point.lat, point.lon) > OFFTRACK_KM;
        if (away && !offtrack) {
            app.dialog.show(1, 0, "Sie haben die Route verlassen!", false);
        }
        offtrack = away;
    }
}
