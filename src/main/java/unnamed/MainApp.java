package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import navioutdoor.data.POI;

/**
 * The MIDlet: loads the settings, fonts and images, builds the main screen (TopBar with the
 * statistics, map and menu panels), the dialog, the map server client and the GPS source, and
 * runs the periodic tick. Until the licence is stored it shows the licence form first.
 */
public final class MainApp extends MIDlet {

    public static SettingsStore settings;
    public static Logger logger;

    public static Font defaultFont;
    public static Font smallFont;
    public static Font listFont;
    public static Font menuFont;
    public static Font copyrightFont;

    public static Image footerImage;
    public static Image leftKeyImage;
    public static Image leftSubKeyImage;
    public static Image rightKeyImage;
    public static Image rightSubKeyImage;
    public static Image centerListIcon;
    public static Image centerInfoIcon;
    public static Image centerSelectIcon;
    public static Image footerCenterKey;
    public static Image footerCenterKeyAlt;
    public static Image footerHighlight;
    public static Image footerLeftKey;
    public static Image footerLeftKeyAlt;
    public static Image footerRightKey;

    /** The labels that SportChoiceForm offers; TopBar picks the sport icon by these names. */
    public static final String[] sportOptions = {"Wandern", "Mountainbike", "Radfahren", "Walking", "Laufen",
        "Langlaufen", "Alpinski", "Schneemobil", "Skitouren", "Andere Sportart"};

    public Display display;
    public GameScreen mainScreen;
    public Dialog dialog;
    public MapCanvas mapCanvas;
    public MapServerClient mapServer;
    public TopBar viewManager;
    public MainMenu menu;

    // Edition and device
    public boolean isActiveEdition;
    public boolean allenEdition;
    public boolean hasPartners;
    public boolean commercial;
    public boolean premium;
    public boolean canBuyMaps;
    public boolean btAvailable;
    public boolean useCommConnection;
    public boolean lowMemory;
    public boolean touch;
    public boolean compact;
    public boolean swissGrid;
    public boolean exitAllowed = true;
    public String model = "";
    public String platform = "";
    public String language = "de";
    public int clientType;
    public String installationId = "";
    public String affiliateCode = "";
    public String customerCode = "";
    public String customerName = "";
    public String senderName = "";
    public String downloadUrl = "";

    // User settings
    public String sport = "";
    public String email = "";
    public String gpsUrl = "";
    public String deviceName = "";
    public boolean useIntegratedGps;
    public boolean gpsEnabled = true;
    public boolean autoGpsReconnect = true;
    public boolean autoRollStatistics = true;
    public boolean imperialUnits;
    public boolean offtrackAlert;
    public int searchLimit = 20;
    public double weightFactor = 1.0;

    // Screen and start state
    public boolean appReady;
    public boolean mapActive;
    public boolean mapVisible;
    public boolean suspended;
    public boolean frozen;
    public boolean skipDefault;
    public boolean detailsOpen;
    public boolean returnToMap;
    public boolean waitingForFix = true;
    public boolean locationApiActive;
    public int startupStep;

    // Map and server state
    public boolean offline;
    public boolean tilePending;
    public boolean mapDataPending;
    public boolean mapSelectionPending;
    public boolean countMapChanges;
    public int mapChangeCount;
    public int tileX;
    public int tileY;
    public int mapType;
    public int zoomLevel;
    public int defaultTileSize = 256;
    public double defaultLat;
    public double defaultLon;
    public int lastMapId;
    public MapInfo currentMap;
    public MapInfo pendingMap;
    public MapInfo selectedMap;
    public Vector mapList;
    public GpsState gpsState;
    public int[] regionIds;
    public String[] regionNames;
    public int selectedRegionIndex;
    public int savedRegionId = -1;
    public int savedRegionIndex;
    public String[] categoryKeys;
    public String[] categoryNames;
    public String[] categoryDescriptions;
    public int[] categoryIcons;
    public int[] categoryCounts;
    public int[] zoomIds;
    public int[] zoomLevels;
    public double[] zoomScales;

    // Search and bulk load
    public Object[] searchResults;
    public boolean searchedWholeRegion;
    public int loadMode;
    public Object[] loadedItems;
    public int loadedCount;
    public Vector pendingPoiIds;
    public Vector pendingRouteIds;

    // Routes and POIs
    public boolean recording;
    public boolean recordRequested;
    public boolean viewingRecorded;
    public Route route;
    public Route trackRoute;
    public Route pendingRoute;
    public Route routeToStart;
    public Route loadedRoute;
    public Route selectedRoute;
    public POI selectedPoi;
    public POI pendingFavorite;

    private boolean started;
    private boolean servicesStarted;
    private Timer ticker;

    protected void startApp() {
        if (started) {
            suspended = false;
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        isActiveEdition = flag("isActiveEdition");
        allenEdition = flag("allenEdition");
        hasPartners = flag("hasPartners");
        commercial = flag("commercial");
        premium = flag("premium");
        canBuyMaps = flag("canBuyMaps");
        lowMemory = flag("lowMemory");
        touch = flag("touch");
        compact = flag("compact");
        try {
            settings = new SettingsStore("settings");
        } catch (Exception e) {
            MapCanvas.logMessage(" settings " + e.toString());
        }
        loadSettings();
        loadResources();
        try {
            LocalDevice.getLocalDevice();
            btAvailable = true;
        } catch (Throwable t) {
            btAvailable = false;
        }
        useCommConnection = BluetoothDeviceList.isCommPortAvailable();
        dialog = new Dialog(this);
        mainScreen = new GameScreen(this);
        viewManager = new TopBar(3, this);
        viewManager.loadTabIcons();
        mapCanvas = new MapCanvas(this, mainScreen);
        mapCanvas.backlightOn = "true".equals(settings.get("backlight"));
        menu = new MainMenu(this);
        viewManager.setPanel(mapCanvas, 1);
        viewManager.setPanel(menu, 2);
        mapCanvas.setSize(mainScreen.getWidth(), mainScreen.getHeight());
        mapCanvas.loadIcons();
        menu.setSize(mainScreen.getWidth(), mainScreen.getHeight());
        mapCanvas.initMap();
        logger = MapCanvas.getLogger() != null ? MapCanvas.getLogger() : new Logger(this);
        mapServer = new MapServerClient(this, serverUrl());
        if (!"true".equals(settings.get("license"))) {
            display.setCurrent(new LicenseForm(this, !btAvailable, "Lizenz", false));
        } else {
            showMainScreen();
        }
    }

    protected void pauseApp() {
        suspended = true;
    }

    protected void destroyApp(final boolean unconditional) {
        if (ticker != null) {
            ticker.cancel();
        }
        MapCanvas.stopRepaintThread();
        if (mapCanvas != null) {
            mapCanvas.onPause();
        }
        if (mapServer != null) {
            mapServer.stop();
        }
    }

    /** The MIDlet property of this name, else the system property of that name (null when neither is set). */
    private String property(final String name) {
        final String value = getAppProperty(name);
        return value == null ? System.getProperty(name) : value;
    }

    /** An edition flag: on when its property is "true". */
    private boolean flag(final String name) {
        return "true".equals(property(name));
    }

    /** The map server's address: the property "server.url". */
    private String serverUrl() {
        final String url = property("server.url");
        return url == null ? "socket://127.0.0.1:7010" : url;
    }

    private void loadSettings() {
        sport = settings.get("sport");
        email = settings.get("email");
        gpsUrl = settings.get("bturl");
        deviceName = settings.get("btname");
        installationId = settings.get("installationid");
        affiliateCode = settings.get("affiliate");
        // until a code is stored, the one a partner's distribution carries
        final String partner = property("affiliate");
        if (affiliateCode.length() == 0 && partner != null) {
            affiliateCode = partner;
        }
        useIntegratedGps = "true".equals(settings.get("intgps"));
        imperialUnits = "true".equals(settings.get("imperial"));
        autoGpsReconnect = !"false".equals(settings.get("autogps"));
        autoRollStatistics = !"false".equals(settings.get("autoroll"));
        offtrackAlert = "true".equals(settings.get("offtrack"));
        if (settings.get("zoom").length() > 0) {
            zoomLevel = Integer.parseInt(settings.get("zoom"));
        }
        if (settings.get("deflat").length() > 0) {
            defaultLat = Double.parseDouble(settings.get("deflat"));
            defaultLon = Double.parseDouble(settings.get("deflong"));
        }
        if (settings.get("mapid").length() > 0) {
            restoreMap();
        }
        final String platformName = System.getProperty("microedition.platform");
        model = platformName == null ? "" : platformName;
        platform = "MIDP-2.0";
    }

    private void loadResources() {
        defaultFont = Font.getDefaultFont();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        copyrightFont = smallFont;
        footerImage = loadImage("/icons/footer.png");
        leftKeyImage = loadImage("/icons/key_left.png");
        leftSubKeyImage = loadImage("/icons/key_left_sub.png");
        rightKeyImage = loadImage("/icons/key_right.png");
        rightSubKeyImage = loadImage("/icons/key_right_sub.png");
        centerListIcon = loadImage("/icons/center_list.png");
        centerInfoIcon = loadImage("/icons/center_info.png");
        centerSelectIcon = loadImage("/icons/center_select.png");
        footerCenterKey = loadImage("/icons/footer_center.png");
        footerCenterKeyAlt = loadImage("/icons/footer_center_alt.png");
        footerHighlight = loadImage("/icons/footer_highlight.png");
        footerLeftKey = loadImage("/icons/footer_left.png");
        footerLeftKeyAlt = loadImage("/icons/footer_left_alt.png");
        footerRightKey = loadImage("/icons/footer_right.png");
    }

    private static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            MapCanvas.logMessage(" image " + name + " " + e.toString());
            return null;
        }
    }

    /** After the licence is accepted: the setup's first screen. */
    public void showNextScreen() {
        display.setCurrent(new SportChoiceForm(this));
    }

    /** Shows the main screen; the first time it also starts the server client, the GPS and the tick. */
    public void showMainScreen() {
        settings.put("sport", sport);
        settings.put("email", email);
        mapVisible = true;
        appReady = true;
        display.setCurrent(mainScreen);
        if (!servicesStarted) {
            servicesStarted = true;
            mapCanvas.startRepaintThread();
            mapServer.start();
            startGps();
            ticker = new Timer();
            ticker.schedule(new TimerTask() {
                public void run() {
                    tick();
                }
            }, 1000, 1000);
        }
    }

    /** The periodic tick: server timeouts, GPS state and the track while recording. */
    void tick() {
        try {
            mapServer.checkTimeout();
            mapCanvas.updateGpsState();
            mapCanvas.recordTrack();
            mapCanvas.mapRenderer.checkOfftrack();
            if (mapCanvas.backlightOn) {
                display.flashBacklight(2000);
            }
        } catch (Exception e) {
            MapCanvas.logMessage(" tick " + e.toString());
        }
    }

    /** Carries out a dialog's action code on "yes", or at once for a type 5 notice. */
    public void runAction(final int action) {
        switch (action) {
            case 1:
                exitApp();
                break;
            case 3:
                openShop();
                break;
            case 28:
                openDownload();
                break;
            case 21:
                display.setCurrent(searchForm);
                break;
            case 23:
                searchForm.search(true);
                break;
            case 4:
                mapCanvas.mapModel.reload();
                break;
            case 20:
                mapCanvas.followGps(false);
                break;
            case 6:
                startRouteToStart();
                break;
            case 8:
                openLoadedRoute();
                break;
            case 9:
                sendEmergency();
                break;
            case 12:
                discardRoute();
                break;
            case 13:
                mapCanvas.finishRoute();
                break;
            case 16:
                storeRoute();
                break;
            case 19:
                route.reverse();
                break;
            case 27:
                leaveRoute();
                break;
            default:
                break;
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    // ---- GPS and setup ----

    /** Starts the GPS source the settings name: the integrated GPS, the serial port or the Bluetooth device. */
    public void startGps() {
        if (useIntegratedGps) {
            mapCanvas.stopGps();
            mapCanvas.startLocation();
            return;
        }
        if (useCommConnection) {
            gpsUrl = "comm:at5";
            deviceName = "serielle Schnittstelle";
        }
        if (gpsUrl.length() > 0) {
            mapCanvas.stopLocation();
            mapCanvas.startGps();
        }
    }

    /** Opens the GPS device choice from the map; "Weiter" returns to the main screen. */
    public void openGpsSettings() {
        display.setCurrent(new GpsDeviceForm(this, false));
    }

    /** Cancel in the setup: one step back (from its first step to the licence, or to the main screen). */
    public void goBack() {
        final Object current = display.getCurrent();
        if (current instanceof SetupForm) {
            display.setCurrent(new EmailForm(this));
        } else if (current instanceof EmailForm && !useCommConnection && !premium) {
            display.setCurrent(new GpsDeviceForm(this, true));
        } else if (current instanceof EmailForm) {
            display.setCurrent(new SportChoiceForm(this));
        } else if (appReady) {
            showMainScreen();
        } else {
            display.setCurrent(new LicenseForm(this, !btAvailable, "Lizenz", false));
        }
    }

    /** An address: a name, one '@', a domain with a dot inside it, no blanks. */
    public static boolean isValidEmail(final String address) {
        final int at = address.indexOf('@');
        final int dot = address.lastIndexOf('.');
        return at > 0 && at == address.lastIndexOf('@') && dot > at + 1 && dot < address.length() - 1
            && address.indexOf(' ') == -1;
    }

    // ---- map server and map choice ----

    /** The map of the last switch, as MapServerClient stored it. */
    private void restoreMap() {
        currentMap = new MapInfo();
        currentMap.id = Integer.parseInt(settings.get("mapid"));
        currentMap.name = settings.get("mapname");
        currentMap.description = settings.get("mapdesc");
        currentMap.defaultLat = defaultLat;
        currentMap.defaultLon = defaultLon;
        currentMap.lat1 = Double.parseDouble(settings.get("lat1"));
        currentMap.lat2 = Double.parseDouble(settings.get("lat2"));
        currentMap.lon1 = Double.parseDouble(settings.get("long1"));
        currentMap.lon2 = Double.parseDouble(settings.get("long2"));
        lastMapId = Integer.parseInt(settings.get("lastmapid"));
    }

    /** Requests the map chosen in MapChoiceForm; from the bestseller list the view jumps to its default point. */
    public void switchMap(final boolean bestSeller) {
        if (bestSeller) {
            mapCanvas.lat = 0.0;
            mapCanvas.lon = 0.0;
        }
        pendingMap = selectedMap;
        dialog.show(3, 0, "Karte wird geladen...", true);
        mapServer.sendMapData(1, 2, false, 0.0, 0.0, selectedMap.id, "", "");
    }

    public void dismissMapChoice() {
        mapSelectionPending = false;
        display.setCurrent(mainScreen);
    }

    /** The map tab, once the main screen is back (dismissMapChoice). */
    public void showMap() {
        viewManager.setCurrent(1);
    }

    /**
     * The shop stand-in: the host opens the shop page and the purchase answers unpaid. Called from
     * the map list, the list comes back with the purchase hint.
     */
    public void openShop() {
        try {
            platformRequest("http://shop.example/maps");
        } catch (Exception e) {
            MapCanvas.logMessage(" shop " + e.toString());
        }
        final Vector maps = mapList;
        if (maps == null) {
            dialog.show(1, 0, "Der Kauf wurde nicht abgeschlossen.", true);
            return;
        }
        display.callSerially(new Runnable() {
            public void run() {
                mapList = maps;
                display.setCurrent(new MapChoiceForm(MainApp.this, false, true));
            }
        });
    }

    /** No terrain map here: the street map is shown. */
    public void useWayfinderMaps() {
        mapSelectionPending = false;
        dialog.show(1, 0, "Für diese Position ist keine Wanderkarte verfügbar, es wird die Straßenkarte angezeigt.", false);
        showStreetMap();
    }

    /** A new map is stored as current: its default point, and its POIs and tiles at the centre. */
    public void onMapChanged() {
        defaultLat = currentMap.defaultLat;
        defaultLon = currentMap.defaultLon;
        mapCanvas.mapModel.release();
        mapCanvas.recenter();
        // like a zoom change: the loading notice closes once the new map's tiles are there
        mapCanvas.mapModel.reload();
    }

    /** The connection was not permitted: the client stops until the next request. */
    public void onSecurityDenied() {
        offline = true;
        mapServer.stop();
        mapServer.reconnectNeeded = false;
        dialog.show(1, 0, "Die Verbindung zum Server wurde nicht erlaubt.", false);
    }

    public void setAffiliateCode(final String code) {
        affiliateCode = code;
        settings.put("affiliate", code);
    }

    public void centerMap(final double lat, final double lon) {
        mapCanvas.setPosition(lat, lon, false);
    }

    /** The download link of a new version. */
    public void openDownload() {
        try {
            platformRequest(downloadUrl);
        } catch (Exception e) {
            MapCanvas.logMessage(" download " + e.toString());
        }
    }

    // ---- map screen and map menu ----

    /** "Karteninformation": the current map's name, description and copyright. */
    public void showMapInfo() {
        if (currentMap == null) {
            dialog.show(1, 0, "Es ist noch keine Karte geladen.", true);
            return;
        }
        dialog.show(1, 0, currentMap.name + "\n" + currentMap.description + "\n" + currentMap.copyright, true);
    }

    /** The street map (type 1) or the F&B hiking map (type 0), reloaded at the centre. */
    public void showStreetMap() {
        mapType = 1;
        mapCanvas.mapModel.refresh(true);
    }

    public void showFbMap() {
        mapType = 0;
        mapCanvas.mapModel.refresh(true);
    }

    /** The weather for the position, on the host's browser. */
    public void showWeather(final double lat, final double lon) {
        openUrl("http://weather.example/forecast?lat=" + lat + "&lon=" + lon);
    }

    public void openUrl(final String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            MapCanvas.logMessage(" url " + e.toString());
        }
    }

    /** Hands the text to the host's messaging. */
    public void shareText(final String text) {
        openUrl("sms:?body=" + text);
    }

    /** Leaves a menu for the map tab. */
    public void closeMenu() {
        viewManager.setCurrent(1);
    }

    // ---- routes, favourites, details, events ----

    /** The map tab on the main screen. */
    void toMap() {
        viewManager.setCurrent(1);
        display.setCurrent(mainScreen);
    }

    /**
     * The figures of pendingRoute. Unless saved, a name can be given and stored; unless mailed,
     * it can be sent by e-mail; details shows its description and closes to the map.
     */
    public void showRouteSummary(final boolean saved, final boolean mailed, final boolean details) {
        dialog.close();
        display.setCurrent(new RouteSummary(this, pendingRoute, saved, mailed, details));
    }

    /** Stores a route under the current map; one built by hand ends with that. */
    public void saveRoute(final Route stored) {
        if (!stored.reversed) {
            stored.seal();
        }
        if (stored.saved) {
            settings.updateRoute(stored);
        } else {
            settings.saveRoute(stored, currentMap != null ? currentMap.id : -1);
        }
    }

    /** Action 16: "Als Endpunkt" ends the route built by hand; a finished route is stored. */
    public void storeRoute() {
        if (!route.reversed) {
            mapCanvas.finishRoute();
            return;
        }
        pendingRoute = (trackRoute != null && trackRoute.reversed) ? trackRoute : route;
        saveRoute(pendingRoute);
        showRouteSummary(true, false, false);
    }

    /** Action 12: the route is gone ("Route verwerfen" dropped it), the map shows no more of it. */
    public void discardRoute() {
        mapCanvas.mapModel.routeMode = 0;
        mapCanvas.mapModel.nextWaypoint = null;
        dialog.close();
    }

    /** Action 27: the followed route is left, the track being recorded goes on as the route. */
    public void leaveRoute() {
        route = trackRoute;
        trackRoute = null;
        mapCanvas.mapModel.routeMode = 0;
    }

    /** Action 8: the loaded route on the map; without its points they are asked for first. */
    public void openLoadedRoute() {
        route = loadedRoute;
        viewingRecorded = false;
        if (route.getState() == 1 && route.id != 0) {
            routeToStart = route;
            loadMode = 4;
            dialog.show(3, 0, "Route wird geladen...", true);
            mapServer.sendLoadTour(2, null, route.id);
            return;
        }
        mapCanvas.setPosition(route.startPoint().lat, route.startPoint().lon, false);
        toMap();
    }

    /** Action 6: following the route that came with its points starts now. */
    public void startRouteToStart() {
        route = routeToStart;
        routeToStart = null;
        mapCanvas.startRoute();
        toMap();
    }

    /** Action 9: the emergency event with the GPS position (the map centre without one). */
    public void sendEmergency() {
        if (mapCanvas.gpsLat != 0.0) {
            mapServer.sendEvent(mapCanvas.gpsLat, mapCanvas.gpsLon, 1);
        } else {
            mapServer.sendEvent(mapCanvas.lat, mapCanvas.lon, 1);
        }
    }

    /** The address to send pendingRoute to; "Senden" hands it to the server. */
    public void openEmail() {
        display.setCurrent(new InputForm(this, false, email, false));
    }

    /**
     * pendingFavorite as a favourite: first its name is asked (a POI's name is offered), then it
     * is stored and shown on the map; cancelled returns to the map.
     */
    public void savePoi(final boolean named, final boolean cancelled, final boolean fromPoi) {
        if (cancelled) {
            toMap();
        } else if (!named) {
            display.setCurrent(new InputForm(this, true, fromPoi ? pendingFavorite.name : "", fromPoi));
        } else {
            settings.savePoi(pendingFavorite, currentMap != null ? currentMap.id : -1, true);
            mapCanvas.mapModel.refresh(false);
            toMap();
            dialog.show(1, 0, "Der Favorit wurde gespeichert.", false);
        }
    }

    /** The stored favourites: open one on the map or delete it. */
    public void manageFavorites() {
        final Vector favorites = settings.loadFavorites();
        if (favorites.size() == 0) {
            dialog.show(1, 0, "Es sind keine Favoriten gespeichert.", false);
            return;
        }
        display.setCurrent(new FavoritesList(this, favorites));
    }

    /**
     * "POI Details": a server POI's description is asked for first, a route's start point shows
     * the route; a POI known only by its position has none.
     */
    public void showPoi(final POI poi) {
        if (poi == null) {
            dialog.show(1, 0, "Keine Beschreibung vorhanden", false);
        } else if (poi.type.startsWith("st_") && poi.id == 0) {
            final Vector routes = settings.loadRoutes(currentMap != null ? currentMap.id : -1);
            for (int i = 0; i < routes.size(); ++i) {
                if (((Route)routes.elementAt(i)).name.equals(poi.name)) {
                    showRoute((Route)routes.elementAt(i));
                    return;
                }
            }
            showDetails(poi);
        } else if (poi.id != 0) {
            selectedPoi = poi;
            dialog.show(3, 0, "Beschreibung wird geladen...", true);
            mapServer.sendDescription(1, poi.id);
        } else {
            showDetails(poi);
        }
    }

    /** "Routendetails": a server route's description is asked for first. */
    public void showRoute(final Route shown) {
        if (shown.fromServer && shown.id != 0) {
            selectedRoute = shown;
            dialog.show(3, 0, "Beschreibung wird geladen...", true);
            mapServer.sendDescription(2, shown.id);
        } else {
            showDetails(shown);
        }
    }

    /** A POI's or a route's details with the description. */
    public void showDetails(final Object item) {
        detailsOpen = true;
        selectedPoi = null;
        selectedRoute = null;
        if (item instanceof Route) {
            pendingRoute = (Route)item;
            showRouteSummary(true, ((Route)item).kind != 2, true);
        } else {
            dialog.close();
            display.setCurrent(new RouteSummary(this, (POI)item));
        }
    }

    // ---- search ----

    /** The form of the last search sent; actions 21 and 23 return to it. */
    public SearchForm searchForm;

    /** The categories of a search reply with their counts. */
    public void showSearchResults() {
        dialog.close();
        display.setCurrent(new SearchResultList(this, null));
    }

    /** Ends a bulk load: its state is cleared, the stored POIs shown on the map and the items listed. */
    public void onItemsLoaded() {
        final Object[] items = loadedItems;
        loadedItems = null;
        loadedCount = 0;
        pendingPoiIds = null;
        pendingRouteIds = null;
        mapCanvas.mapModel.refresh(false);
        dialog.close();
        display.setCurrent(new SearchResultList(this, items));
    }

    // ---- main menu ----

    /** The style of the main menu's list pages. */
    public TextStyle menuStyle = Defaults.menuStyle();

    /** The rows of main menu page n (see MenuItem.page). */
    public String[][] getMenuPage(final int n) {
        return MenuItem.page(this, n);
    }

    /** A main menu entry that MainMenu leaves to the app. */
    public void handleMenuSelection(final String label, final String value) {
        MenuItem.select(this, label, value);
    }

    /** Shows main menu page n on the menu tab; from another tab, going back returns to the map. */
    public void openScreen(final int page, final boolean noItem) {
        if (viewManager.current != 2) {
            returnToMap = true;
        }
        menu.pushPage(page, noItem);
        viewManager.setCurrent(2);
    }

    /** The services' pages in the host's browser. */
    public void showServices() {
        try {
            platformRequest("http://services.example/");
        } catch (Exception e) {
            MapCanvas.logMessage(" services " + e.toString());
        }
    }
}
