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
    public static SettingsStore store;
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
    /** The one dialog under its callers' names. */
    public Dialog dialog;
    public Dialog alerts;
    public Dialog notifier;
    public Dialog indicator;
    /** The one map canvas under its callers' names. */
    public MapCanvas mapCanvas;
    public MapCanvas map;
    public MapCanvas mapView;
    public MapCanvas controller;
    /** The one map server client under its callers' names. */
    public MapServerClient mapServer;
    public MapServerClient serverClient;
    public MapServerClient connection;
    /** The one TopBar under its callers' names. */
    public TopBar viewManager;
    public TopBar views;
    public TopBar mapMode;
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
    public boolean gridCoords;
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
    public MapInfo gpsState;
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
        try {
            settings = store = new SettingsStore("settings");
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
        dialog = alerts = notifier = indicator = new Dialog(this);
        mainScreen = new GameScreen(this);
        viewManager = views = mapMode = new TopBar(3, this);
        viewManager.loadTabIcons();
        mapCanvas = map = mapView = controller = new MapCanvas(this, mainScreen);
        menu = new MainMenu(this);
        viewManager.setPanel(mapCanvas, 1);
        viewManager.setPanel(menu, 2);
        mapCanvas.setSize(mainScreen.getWidth(), mainScreen.getHeight());
        menu.setSize(mainScreen.getWidth(), mainScreen.getHeight());
        mapCanvas.initMap();
        logger = MapCanvas.getLogger();
        mapServer = serverClient = connection = new MapServerClient(this, serverUrl());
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

    /** The map server's address: the MIDlet property or system property "server.url". */
    private String serverUrl() {
        String url = getAppProperty("server.url");
        if (url == null) {
            url = System.getProperty("server.url");
        }
        return url == null ? "socket://127.0.0.1:7010" : url;
    }

    private void loadSettings() {
        sport = settings.get("sport");
        email = settings.get("email");
        gpsUrl = settings.get("bturl");
        deviceName = settings.get("btname");
        installationId = settings.get("installationid");
        useIntegratedGps = "true".equals(settings.get("intgps"));
        imperialUnits = "true".equals(settings.get("imperial"));
        autoGpsReconnect = !"false".equals(settings.get("autogps"));
        autoRollStatistics = !"false".equals(settings.get("autoroll"));
        offtrackAlert = "true".equals(settings.get("offtrack"));
        if (settings.get("zoom").length() > 0) {
            zoomLevel = Integer.parseInt(settings.get("zoom"));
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
        viewManager.markDirty();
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
            default:
                break;
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    // ---- GPS and setup (GPS) ----

    // ---- map server and map choice (PROTO) ----

    // ---- map screen and map menu (MAP) ----

    // ---- routes, favourites, details, events (ROUTES) ----

    // ---- search (SEARCH) ----

    // ---- main menu (MENU) ----
}
