/*
 * Drives the map screen of a Java ME app: it draws map tiles shifted by a pixel pan offset, then
 * favourites, the active or recorded route, a GPS point, an optional compass and direction
 * indicator, a footer bar and pop-up menus built from German item strings. Key presses become pan
 * steps, menu moves or actions. onFix smooths speed, course and altitude from each GPS sample,
 * updateGpsState turns the latest sample into a fix level, and recordTrack extends the route once
 * per tick. Many paths share the same fields; panXSteps, for example, is set by keys and by paint
 * and consumed by applyPan. setSize and initMap must run before painting, since drawing reads
 * width, height and mapModel.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import navioutdoor.data.POI;

/**
 * Inherits width, height and app from BaseCanvas; setSize assigns the first two.
 */
public final class MapCanvas extends BaseCanvas
{
    /**
     * Identity of the current repaint loop. The loop started by startRepaintThread keeps running
     * only while this field still refers to it, so stopRepaintThread (null) or a second start (a
     * new thread) ends the old loop after its current 110 ms sleep.
     */
    private static Thread repaintThread;
    private GameScreen gameCanvas;
    /**
     * Pixel shift of the whole tile grid, added to every tile's centre in paint. applyPan changes
     * it one pixel per pending step, and mapModel.panTo is told the same final value.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Pending pan in pixels, set by keys and by paint while a key is held, and reset to 0 by
     * applyPan. Positive X moves the tiles right, positive Y moves them down. With a menu open
     * only the sign of panYSteps counts: it moves the selection by one row.
     */
    private int panXSteps;
    private int panYSteps;
    /**
     * Highlighted row of the deepest open menu: the sub-menu if one is open, else the main menu.
     * activateMenuItem reads the item at this index.
     */
    private int selectedIndex;
    /**
     * Character offset into a selected entry that is too wide to fit; drawList advances it on
     * every paint and applyPan resets it on each vertical move.
     */
    private int listScrollTick;
    /**
     * Last three accepted course values, 0 being the newest; onFix shifts them and averageHeading
     * combines them into course.
     */
    private int headingHistory2;
    private int headingHistory1;
    private int headingHistory0;
    /**
     * tileCols, tileCol and tileRow are scratch state of the tile loop in paint.
     */
    private int tileCols;
    private int tileCol;
    private int tileRow;
    /**
     * Direction of a held pan key: 0 left, 1 right, 2 up, 3 down. paint turns it into pan steps on
     * every frame while panning is set.
     */
    private int panDirection;
    /**
     * Frame 0 to 3 of the data activity animation; each paint loads the image for the current
     * frame and advances it.
     */
    private int gprsFrame;
    private int tileDrawX;
    private int tileDrawY;
    /**
     * routeMode for which indicatorBg was loaded; a mismatch makes drawIndicator load the other
     * background.
     */
    private int lastRouteMode;
    /**
     * Pixel height of the menu panel: visible rows times row height plus 23.
     */
    private int listHeight;
    /**
     * 0 shows everything, 1 adds the veil so routes stand out, 2 shows tiles only;
     * cycleDisplayMode steps 0, 1, 2, 0.
     */
    private int viewMode;
    /**
     * x position of the log strings on the debug panel. Starting at 2 lines them up with the
     * labels, which drawDebugPanel draws at x 2; negative values bring later parts of a long log
     * into view.
     */
    private int debugScrollX;
    /**
     * Number of tiles mapModel holds, read once in initMap; paint walks indices 0 to tileCount -
     * 1.
     */
    private int tileCount;
    /**
     * Pixels per pan step while an arrow key is held: 1 when the key goes down, then grown by
     * paint up to 17.
     */
    private int panStep;
    /**
     * Pixel widths of the widest item in the main and in the sub-menu, measured in openMenu and
     * used by drawList to narrow the panel.
     */
    private int mainTextWidth;
    private int subTextWidth;
    /**
     * Index of the first menu item shown; buildMenu resets it to 0 for each new list.
     */
    private int listOffset;
    /**
     * Rows that fit, and the item count of the last drawn list. drawMenu draws the sub-menu after
     * the main list, so while a sub-menu is open both values describe the sub-menu, which is the
     * list applyPan moves through.
     */
    private int visibleRows;
    private int listSize;
    /**
     * Blink counter for the GPS point, 0 to 15, advanced once per paint in drawCross.
     */
    private int crossFrame;
    /**
     * Screen position of the GPS point from the last drawCross. Both are reset to 0 when there is
     * no usable position, and drawRoute draws its guide lines only when both are nonzero.
     */
    private int crossX;
    private int crossY;
    /**
     * Raw speeds of the last three samples, lastSpeed being the newest; onFix shifts them before
     * each spike test.
     */
    private double speedHistory2;
    private double speedHistory1;
    private double lastSpeed;
    /**
     * -1.0 means no value is held back. It starts at 0.0, not -1.0, so the first positive speed
     * after construction is always treated as a spike. Only the second sample updates
     * speed.
     */
    private double speedSpike;
    /**
     * Raw altitude of the previous and the latest sample, and the running average built from them
     * in onFix.
     */
    private double prevAltitude;
    private double lastAltitude;
    private double avgAltitude;
    /**
     * Highest value computeEstimate has produced; this class only ever raises it.
     */
    private double maxEstimate;
    /**
     * Smoothed altitude in whole units, -10000 after 20 seconds without data. minAltitude and
     * maxAltitude are the extremes seen since the last reset in startRoute or saveRoute.
     */
    public int altitude;
    public int minAltitude;
    public int maxAltitude;
    /**
     * Satellites reported by the latest accepted sample; updateGpsState maps it to a fix level and
     * sets it to 0 when no source runs or the data goes stale.
     */
    public int satelliteCount;
    /**
     * Highest smoothed speed since the last reset in startRoute or saveRoute.
     */
    public int maxSpeed;
    /**
     * Averaged heading in degrees, or -10000 when none is valid; drawCross and drawIndicator skip
     * their heading pointer in that case.
     */
    public int course;
    /**
     * Main-menu row kept highlighted while a sub-menu is open; copied from selectedIndex just
     * before the sub-menu opens.
     */
    public int listSelection;
    /**
     * Statistics counters used by recordTrack and computeEstimate; all three restart at 0 in
     * startRoute and saveRoute.
     */
    public int tickCounter;
    public int movingTicks;
    public int movingPercent;
    /**
     * 0 to 4, written only by updateGpsState. Actions such as recording with key 3, following the
     * GPS and the direction entry require a level above 1.
     */
    public int gpsFixLevel;
    public int speed;
    /**
     * Edge length of a square tile in pixels, taken from app.defaultTileSize.
     */
    public int tileSize;
    /**
     * Half the view plus half a tile, set in initMap. paint draws a tile only when its centre lies
     * closer than this to the screen centre on each axis, so tiles that are only partly visible
     * are still drawn.
     */
    public int halfViewWidth;
    public int halfViewHeight;
    /**
     * Map centre in degrees. lonToX and latToY project every overlay point relative to it, and
     * pans and GPS following move it.
     */
    public double lon;
    public double lat;
    /**
     * Position to jump to on the next restorePosition, which then clears both; 0 in both means
     * none is pending.
     */
    public double pendingLon;
    public double pendingLat;
    public double lastPanLat;
    public double lastPanLon;
    /**
     * Last GPS position; 0 in gpsLat means none yet.
     */
    public double gpsLat;
    public double gpsLon;
    /**
     * True while a POI is under the cursor; it switches the cursor to the focus image and adds POI
     * entries to the map menu.
     */
    public boolean hasPoi;
    /**
     * True while an arrow key is held; paint keeps panning on each frame until clearPan.
     */
    public boolean panning;
    public boolean hasPosition;
    /**
     * When true, drawRoute's segment loops draw nothing; its icons and guide lines are unaffected.
     */
    public boolean skipTrack;
    /**
     * Hides the footer bar in paint unless a menu is open.
     */
    public boolean fullscreen;
    /**
     * True from openMenu until closeMenu closes the main level; it redirects arrow keys and
     * vertical steps to the menu.
     */
    public boolean menuOpen;
    /**
     * While true, updateGpsState copies each new GPS position into lat and lon, so the map centre
     * follows it. Pans and setPosition with keepFollowing false clear it.
     */
    public boolean followGps;
    /**
     * While true, recordTrack adds nothing; pauseStart holds when the pause began.
     */
    public boolean routePaused;
    /**
     * When true the repaint loop flushes the logger after every repaint.
     */
    public boolean repaintRequested;
    /** Keeps the backlight on (the main menu's "Hintergrundbel." setting). */
    public boolean backlightOn;
    /**
     * Set by '*' and cleared by the next key. In that window key -6 toggles the key lock and 8
     * toggles debug mode.
     */
    private boolean keyLockArmed;
    /**
     * While true, handleCommand still handles 9, #, 7, 1 and '*' (and -6 after '*'), because they
     * are checked before the lock test; other keys only show the unlock hint.
     */
    private boolean keyLocked;
    private boolean compassOn;
    private boolean directionOn;
    /**
     * Asks drawMenuBar to rebuild the footer image on its next call, since lock and menu state
     * change its labels.
     */
    private boolean needsRedraw;
    /**
     * Set by a sample without position status and cleared by the next sample with one; onFix
     * ignores samples while it is set, including the one that clears it.
     */
    private boolean gpsLost;
    /**
     * Set by the first sample without a usable course; onFix explains how it clears.
     */
    private boolean courseInvalid;
    /**
     * Shared by all instances; when true, paint shows the log panel instead of the map and several
     * digit keys act on the logs.
     */
    private static boolean debugMode;
    /**
     * Items of the main and the sub-menu, null when that level is closed. A non-null subMenuItems
     * makes the sub-menu the active list.
     */
    private Vector menuItems;
    private Vector subMenuItems;
    /**
     * Latest accepted GPS sample; updateGpsState replaces it with a fresh SpeedData when the data
     * is more than 20 seconds old.
     */
    private SpeedData lastFix;
    /**
     * When panStep last grew, in milliseconds.
     */
    private long lastKeyTime;
    /**
     * Start of the current pause in milliseconds, 0 when not paused; the resume entry adds the
     * elapsed time to the route's pausedMillis.
     */
    public long pauseStart;
    private Image cursorStandard;
    private Image cursorFocus;
    private Image menuBar;
    private Image gpsIcon;
    private Image gprsIcon;
    /**
     * Highlight-row and panel images, built once per menu level in drawList and dropped by
     * closeMenu; never built in low-memory mode.
     */
    private Image mainRowImage;
    private Image subRowImage;
    /**
     * Row arrow for '...' items and its selected variant; drawList loads them and also uses
     * listArrow's height as the row height.
     */
    private Image listArrow;
    private Image listArrowRight;
    private Image pointIcon;
    private Image pointSelectedIcon;
    private Image northIcon;
    private Image routeStartIcon;
    private Image copyrightIcon;
    /**
     * The map whose copyright copyrightIcon shows.
     */
    private MapInfo copyrightMap;
    private Image routeEndIcon;
    private Image favIcon;
    private Image poiIcon;
    private Image recordIcon;
    private Image mainPanelImage;
    private Image subPanelImage;
    /**
     * Half-transparent wash built in setSize and drawn in view mode 1.
     */
    private Image veilImage;
    /**
     * Loaded on the first drawCompass and dropped when the compass is switched off.
     */
    private Image compassImage;
    /**
     * indicatorBg and the eight arrow images load on first use; clearDirectionIcons drops them
     * all.
     */
    private Image indicatorBg;
    private Image arrow0;
    private Image arrow45;
    private Image arrow90;
    private Image arrow135;
    private Image arrow180;
    private Image arrow225;
    private Image arrow270;
    private Image arrow315;
    /**
     * POI under the cursor, used by the POI menu entries; it can be null while hasPoi is set,
     * which the favourite entry checks.
     */
    public POI poi;
	/**
	 * Static rolling log buffers shared by every instance. They are null under lowMemory unless
	 * debug key 5 creates them, and while null logMessage, appendDebug and appendState do nothing.
	 */
	private static StringBuffer debugBuffer;
	private static StringBuffer errorBuffer;
	private static StringBuffer stateBuffer;
    /**
     * Tile and position model created by initMap; paint, panning and setPosition all dereference
     * it.
     */
    public MapView mapModel;
    /** Map resolutions from the server's init reply: the F&B hiking map and the street map. */
    public double fbResolution;
    public double wfResolution;
    /**
     * Scratch references used while drawRoute walks the points; cleared at its end.
     */
    private RoutePoint trackPoint;
    private Vector trackPoints;
    /**
     * When recording started, in milliseconds; computeEstimate and saveRoute measure elapsed time
     * from it.
     */
    public long startTime;
    /**
     * Time of the last accepted GPS sample; 0 means none, and updateGpsState treats more than 20
     * seconds since it as lost data.
     */
    public long lastGpsTime;
 	/**
 	 * Text of the highlighted row, only set while drawList runs.
 	 */
 	private String selectedText;
    /**
     * External GPS receiver, created on the first startGps and reused afterwards.
     */
    private GpsReceiver gpsConnection;
    /**
     * Location API listener; non-null only between startLocation and stopLocation.
     */
    private LocationHandler locationListener;
    /**
     * One Calendar shared by formatDate and formatTime; each call sets its time first.
     */
    private static Calendar calendar;
    /**
     * Renderer registered as view panel 0 in the constructor.
     */
    public MapRenderer mapRenderer;
	/**
	 * Created only without lowMemory; the repaint loop flushes it on request.
	 */
	private static Logger logger;
	/**
	 * Folder name of the help pages, chosen by edition in the constructor and inserted into the
	 * help and legend addresses.
	 */
	private String manualPath;
    
    static {
        // Buffers and logger start null; the constructor fills them unless lowMemory is set.
        debugBuffer = null;
        errorBuffer = null;
        stateBuffer = null;
        calendar = Calendar.getInstance();
        logger = null;
    }
    
    public MapCanvas(final MainApp app, final GameScreen gameCanvas) {
        this.panXSteps = 0;
        this.panYSteps = 0;
        this.selectedIndex = 0;
        this.listScrollTick = 0;
        this.headingHistory2 = 0;
        this.headingHistory1 = 0;
        this.headingHistory0 = 0;
        this.tileCols = 0;
        this.tileCol = 0;
        this.tileRow = 0;
        this.panDirection = 0;
        this.gprsFrame = 0;
        this.tileDrawX = 0;
        this.tileDrawY = 0;
        this.lastRouteMode = 0;
        this.listHeight = 0;
        this.viewMode = 0;
        // 2 matches the x of the labels on the debug panel, so the logs start aligned with them.
        this.debugScrollX = 2;
        this.tileCount = 0;
        this.panStep = 0;
        this.mainTextWidth = 0;
        this.subTextWidth = 0;
        this.listOffset = 0;
        this.visibleRows = 0;
        this.listSize = 0;
        this.crossFrame = 0;
        this.crossX = 0;
        this.crossY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.altitude = 0;
        this.maxAltitude = 0;
        this.minAltitude = 0;
        this.listSelection = 0;
        this.satelliteCount = 0;
        this.maxSpeed = 0;
        this.tickCounter = 0;
        this.movingTicks = 0;
        this.movingPercent = 0;
        // -10000 is the no-heading value tested in drawCross and drawIndicator.
        this.course = -10000;
        this.halfViewWidth = 0;
        this.halfViewHeight = 0;
        this.gpsFixLevel = 0;
        this.tileSize = 0;
        this.speed = 0;
        this.lon = 0.0;
        this.lat = 0.0;
        this.pendingLon = 0.0;
        this.pendingLat = 0.0;
        this.lastPanLat = 0.0;
        this.lastPanLon = 0.0;
        this.gpsLat = 0.0;
        this.gpsLon = 0.0;
        this.speedHistory2 = 0.0;
        this.speedHistory1 = 0.0;
        this.lastSpeed = 0.0;
        this.speedSpike = 0.0;
        this.prevAltitude = 0.0;
        this.lastAltitude = 0.0;
        this.avgAltitude = 0.0;
        this.maxEstimate = 0.0;
        this.hasPoi = false;
        this.panning = false;
        this.hasPosition = false;
        this.skipTrack = false;
        this.fullscreen = false;
        this.menuOpen = false;
        this.followGps = false;
        this.routePaused = false;
        this.repaintRequested = false;
        this.keyLockArmed = false;
        this.keyLocked = false;
        this.compassOn = false;
        this.directionOn = false;
        this.needsRedraw = false;
        this.gpsLost = false;
        this.courseInvalid = false;
        this.menuItems = null;
        this.subMenuItems = null;
        this.lastKeyTime = 0L;
        this.pauseStart = 0L;
        this.poi = null;
        this.mapModel = null;
        this.startTime = 0L;
        this.lastGpsTime = 0L;
        this.selectedText = "";
        this.locationListener = null;
        this.manualPath = "";
        // gameCanvas receives the repaints from the repaint thread and supplies getGameAction to
        // handleKey.
        this.gameCanvas = gameCanvas;
        this.app = app;
        // Without the logger and buffers, logMessage and the append methods become no-ops.
        if (!this.app.lowMemory) {
            MapCanvas.logger = new Logger(app);
            MapCanvas.debugBuffer = new StringBuffer(256);
            MapCanvas.errorBuffer = new StringBuffer(256);
            MapCanvas.stateBuffer = new StringBuffer(256);
        }
        // The renderer gets this canvas and is registered as view panel 0.
        this.mapRenderer = new MapRenderer(this.app, this);
        this.app.viewManager.setPanel(this.mapRenderer, 0);
        this.tileSize = this.app.defaultTileSize;
        // Edition flags choose which help folder the help and legend entries open.
        if (this.app.isActiveEdition) {
            if (this.app.allenEdition) {
                this.manualPath = "allenmanual";
            }
            else {
                this.manualPath = "activemanual";
            }
        }
        else {
            this.manualPath = "outdoormanual";
        }
    }
    
    public final void loadIcons() {
        // Each icon loads in its own try, so a missing file leaves only that field null and is
        // logged with its own tag.
        try {
            this.app.viewManager.loadTabIcons();
            try {
                this.gpsIcon = Image.createImage("/icons/gps_noconn.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM1 " + ex.toString());
            }
            try {
                this.cursorStandard = Image.createImage("/icons/cursor_standard.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM2 " + ex.toString());
            }
            try {
                this.cursorFocus = Image.createImage("/icons/cursor_focus.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM3 " + ex.toString());
            }
            try {
                this.northIcon = Image.createImage("/icons/N.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM4 " + ex.toString());
            }
            try {
                this.routeStartIcon = Image.createImage("/icons/route_start.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM5 " + ex.toString());
            }
            try {
                this.routeEndIcon = Image.createImage("/icons/route_end.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM6 " + ex.toString());
            }
            try {
                this.favIcon = Image.createImage("/icons/fav.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM10 " + ex.toString());
            }
            try {
                this.poiIcon = Image.createImage("/icons/poi_myt.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM11 " + ex.toString());
            }
            try {
                this.recordIcon = Image.createImage("/icons/record.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM12 " + ex.toString());
            }
            try {
                this.pointIcon = Image.createImage("/icons/point.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM13 " + ex.toString());
            }
            try {
                this.pointSelectedIcon = Image.createImage("/icons/point_s.png");
            }
            catch (Exception ex) {
                logMessage(" loadpDM14 " + ex.toString());
            }
            // Requests garbage collection, then loads the renderer; a failure there is logged as
            // loadpDM.
            System.gc();
            this.mapRenderer.load();
        }
        catch (Exception ex) {
            logMessage(" loadpDM " + ex.toString());
        }
        // buildMenuBar runs even if loading failed; it sizes the footer from width, so setSize
        // must have run before.
        this.buildMenuBar();
        // startupStep counts startup stages; setPosition later advances it from 5 to 6.
        ++this.app.startupStep;
    }
    
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        // The veil spans the height minus a 30 px top bar and a 27 px footer, and paint draws it
        // at y 30. Example: a 240 x 320 screen gives a 240 x 263 image.
        this.veilImage = Image.createImage(width, height - 27 - 30);
        final int[] array = new int[width * (height - 27 - 30)];
        // A new mutable image is filled white, so reading it back gives opaque white pixels whose
        // alpha the loop then halves.
        this.veilImage.getRGB(array, 0, width, 0, 0, width, height - 27 - 30);
        // make the overlay half transparent
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] &= 0x80FFFFFF;
        }
        // createRGBImage with alpha processing keeps the 0x80 alpha set above.
        this.veilImage = Image.createRGBImage(array, width, height - 27 - 30, true);
        // The top bar and the renderer are sized to the full screen.
        this.app.viewManager.createTopBar(width, height);
        this.mapRenderer.setSize(width, height);
    }
    
    public final void setScale(final int scale) {
        this.mapRenderer.setScale(scale);
    }
    
    public final void initMap() {
        (this.mapModel = new MapView(this.app, this)).setSize(this.width, this.height);
        // Example: tileSize 256 and width 240 give 128 + 120 = 248, so a tile centred at x 360
        // (distance 240 from the centre) is still drawn, its left edge at 232 being on screen.
        this.halfViewWidth = this.tileSize / 2 + this.width / 2;
        this.halfViewHeight = this.tileSize / 2 + this.height / 2;
        this.tileCount = this.mapModel.getTileCount();
        this.mapModel.load();
    }
    
    public final void startGps() {
        // The receiver is created once; later calls resume it with suspend(false) and restart it
        // with the current URL, so a changed app.gpsUrl takes effect.
        if (this.gpsConnection == null) {
            this.gpsConnection = new GpsReceiver(this.app);
        }
        else {
            try {
                this.gpsConnection.suspend(false);
            }
            catch (Exception ex) {
                logMessage(" setgpsurl: " + ex.toString());
            }
        }
        this.gpsConnection.url = this.app.gpsUrl;
        try {
            // A failed start is only logged; updateGpsState then derives its level from isRunning.
            this.gpsConnection.start();
        }
        catch (Exception ex) {
            logMessage(" setgpsurl: " + ex.toString());
        }
    }
    
    public final void onPause() {
        // Stops both position sources and releases the map model; the receiver object is kept, so
        // startGps can resume it.
        if (this.gpsConnection != null) {
            this.gpsConnection.stop();
        }
        this.stopLocation();
        if (this.mapModel != null) {
            this.mapModel.release();
        }
    }
    
    public final void stopGps() {
        if (this.gpsConnection != null) {
            // Suspends rather than stops the receiver, unlike onPause.
            this.gpsConnection.suspend(false);
        }
    }
    
    public final void startLocation() {
        // Runs only where the platform reports the location API and no listener exists yet.
        if (System.getProperty("microedition.location.version") != null && this.locationListener == null) {
            this.locationListener = new LocationHandler(this);
            // If the model already has a position, following is switched on without moving the
            // map; otherwise followGps(false) enables it only with a fix level above 1 and shows
            // no message.
            if (this.mapModel.located) {
                this.followGps = true;
            }
            else {
                this.followGps(false);
            }
            // Refreshes the fix level and GPS icon right away.
            this.updateGpsState();
        }
    }
    
    public final void stopLocation() {
        if (System.getProperty("microedition.location.version") != null && this.locationListener != null) {
            this.locationListener.stop();
            this.locationListener = null;
        }
    }
    
    public final void handleKey(final int keyCode) {
        // While the app is suspended any key only closes the app menu.
        if (this.app.suspended) {
            this.app.closeMenu();
            return;
        }
        if (!this.keyLocked && !this.menuOpen) {
            // Digit keys 2, 4, 5, 6 and 8 are left to handleCommand; only arrow game actions start
            // a continuous pan here.
            if (keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM5) {
                if (this.gameCanvas.getGameAction(keyCode) == Canvas.LEFT) {
                    this.panning = true;
                    this.panDirection = 0;
                }
                else if (this.gameCanvas.getGameAction(keyCode) == Canvas.RIGHT) {
                    this.panning = true;
                    this.panDirection = 1;
                }
                else if (this.gameCanvas.getGameAction(keyCode) == Canvas.UP) {
                    this.panning = true;
                    this.panDirection = 2;
                }
                else if (this.gameCanvas.getGameAction(keyCode) == Canvas.DOWN) {
                    this.panning = true;
                    this.panDirection = 3;
                }
            }
            // Touch devices never start a held-key pan.
            if (this.panning && this.app.touch) {
                this.panning = false;
            }
            if (this.panning) {
                // Starting a pan ends GPS following; panStep restarts at 1 and paint grows it
                // while the key stays down.
                this.lastKeyTime = System.currentTimeMillis();
                this.followGps = false;
                this.panStep = 1;
            }
        }
    }
    
    /**
     * Order matters here: the lock toggle and the '*' then 8 debug toggle must run before
     * keyLockArmed is cleared below.
     */
    public final void handleCommand(final int keyCode, final int gameAction) {
        // Key -6 with no '*' pending opens the main map menu (type 0) or activates its highlighted
        // item, unless keys are locked or debug mode is on; after '*' it toggles the key lock
        // instead.
        if (keyCode == -6) {
            if (!this.keyLockArmed) {
                if (!this.keyLocked) {
                    if (!MapCanvas.debugMode) {
                        this.activateMenuItem(0, false);
                    }
                }
                return;
            }
            if (this.keyLocked) {
                this.keyLocked = false;
                this.app.dialog.show(1, 0, "Tasten sind wieder freigegeben", false);
            }
            else {
                this.keyLocked = true;
                this.app.dialog.show(1, 0, "Tastensperre aktiviert", false);
            }
            // The lock toggle consumes the pending '*' and forces the footer to be rebuilt.
            this.keyLockArmed = false;
            this.needsRedraw = true;
            return;
        }
        // '*' then 8 toggles debug mode unless keys are locked. There is no return here, so the
        // same 8 continues below and, with keys unlocked, is also handled as the down-pan key.
        if (this.keyLockArmed && keyCode == Canvas.KEY_NUM8) {
            if (!this.keyLocked) {
                if (MapCanvas.debugMode) {
                    MapCanvas.debugMode = false;
                }
                else {
                    MapCanvas.debugMode = true;
                }
            }
            this.keyLockArmed = false;
        }
        // '*' toggles the pending state; the footer is rebuilt so its left label shows what -6
        // will do.
        if (keyCode == Canvas.KEY_STAR) {
            if (this.keyLockArmed) {
                this.keyLockArmed = false;
            }
            else {
                this.keyLockArmed = true;
            }
            this.needsRedraw = true;
            return;
        }
        // Any other key cancels a pending '*'.
        this.keyLockArmed = false;
        this.needsRedraw = true;
        // 9, #, 7 and 1 are checked before the lock test, so they still act while keys are locked.
        if (keyCode == Canvas.KEY_NUM9) {
        		this.followGps(true);
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            this.cycleDisplayMode();
            return;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            this.app.viewManager.setCurrent(0);
            return;
        }
        // In debug mode 1 moves the log view back to its start (x 1) and then continues to the
        // checks below.
        if (keyCode == Canvas.KEY_NUM1) {
            if (!MapCanvas.debugMode) {
                this.addWaypoint();
                return;
            }
            this.debugScrollX = 1;
        }
        // Locked or suspended: the remaining keys only show the unlock hint, and not even that
        // while '*' is pending or on touch devices.
        if (this.keyLocked || this.app.suspended) {
            if (!this.keyLockArmed && !this.app.touch) {
                this.app.dialog.show(1, 0, "Tastensperre: * und dann Freigabe drücken", false);
                this.needsRedraw = true;
            }
            return;
        }
        // 3 starts recording a new empty route at the current GPS position, but only when no route
        // exists and the fix level is above 1.
        if (keyCode == Canvas.KEY_NUM3) {
            if (this.app.route != null) {
                return;
            }
            if (this.gpsFixLevel > 1) {
                this.app.route = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), 0);
                this.startRoute();
                return;
            }
            this.app.dialog.show(1, 0, "Die Aufnahme einer Route ist nur mit einer gültigen GPS Position möglich!", false);
            return;
        }
        else {
            // With debug mode on, 5 empties the three log buffers, creating them even under
            // lowMemory; otherwise it calls zoomOut, the same action as the menu entry labelled
            // 'Zoom + (5)'.
            if (keyCode == Canvas.KEY_NUM5) {
                if (MapCanvas.debugMode) {
                    MapCanvas.debugBuffer = new StringBuffer(256);
                    MapCanvas.errorBuffer = new StringBuffer(256);
                    MapCanvas.stateBuffer = new StringBuffer(256);
                }
                else {
                    this.zoomOut();
                }
            }
            else if (keyCode == Canvas.KEY_NUM0) {
                // 0 either sends the joined buffers through mapServer.sendError, skipped while
                // they are null, or calls zoomIn.
                if (MapCanvas.debugMode) {
                    if (MapCanvas.debugBuffer != null) {
                        this.app.mapServer.sendError("ERROR: " + MapCanvas.errorBuffer.toString() + " DEBUG: " + MapCanvas.debugBuffer.toString() + " STATE: " + MapCanvas.stateBuffer.toString());
                    }
                }
                else {
                    this.zoomIn();
                }
            }
            else if (keyCode == Canvas.KEY_NUM4) {
                this.panXSteps = 3;
                if (!this.menuOpen) {
                    this.followGps = false;
                }
            }
            else if (keyCode == Canvas.KEY_NUM6) {
                this.panXSteps = -3;
                if (!this.menuOpen) {
                    this.followGps = false;
                }
            }
            else if (keyCode == Canvas.KEY_NUM2) {
                if (MapCanvas.debugMode) {
                    if (MapCanvas.debugBuffer != null) {
                        // scroll to the end of the longest log buffer
                        int longest = 0;
                        int length = MapCanvas.errorBuffer.length();
                        if (MapCanvas.debugBuffer.length() > length) {
                            length = MapCanvas.debugBuffer.length();
                            longest = 1;
                        }
                        if (MapCanvas.stateBuffer.length() > length) {
                            longest = 2;
                        }
                        // The chosen buffer is drawn from width minus its pixel width, which puts
                        // its last character at the right edge. Example: a 600 px log on a 240 px
                        // screen gives debugScrollX -360.
                        switch (longest) {
                            case 1: {
                                this.debugScrollX = -MainApp.defaultFont.stringWidth(MapCanvas.debugBuffer.toString()) + this.width;
                                break;
                            }
                            case 2: {
                                this.debugScrollX = -MainApp.defaultFont.stringWidth(MapCanvas.stateBuffer.toString()) + this.width;
                                break;
                            }
                            default: {
                                this.debugScrollX = -MainApp.defaultFont.stringWidth(MapCanvas.errorBuffer.toString()) + this.width;
                                break;
                            }
                        }
                    }
                }
                this.panYSteps = 3;
                if (!this.menuOpen) {
                    this.followGps = false;
                }
            }
            else if (keyCode == Canvas.KEY_NUM8) {
                this.panYSteps = -3;
                if (!this.menuOpen) {
                    this.followGps = false;
                }
            }
            else if (gameAction == Canvas.LEFT) {
                // Left and right scroll the log 12 px in debug mode; in a menu left closes one
                // level and right enters a '...' item; otherwise they pan by the current panStep.
                // Each branch ends with clearPan, stopping a held-key pan.
                if (MapCanvas.debugMode) {
                    this.debugScrollX += 12;
                }
                else if (this.menuOpen) {
                    this.closeMenu(false);
                }
                else {
                    this.panXSteps = this.panStep;
                }
                this.clearPan();
            }
            else if (gameAction == Canvas.RIGHT) {
                if (MapCanvas.debugMode) {
                    this.debugScrollX -= 12;
                }
                else if (this.menuOpen) {
                    this.activateMenuItem(0, true);
                }
                else {
                    this.panXSteps = -this.panStep;
                }
                this.clearPan();
            }
            else if (gameAction == Canvas.UP) {
                // In a menu up and down only need the sign: 20 or -20 moves the selection by
                // exactly one row in applyPan.
                if (this.menuOpen) {
                    this.panYSteps = 20;
                }
                else {
                    this.panYSteps = this.panStep;
                }
                this.clearPan();
            }
            else if (gameAction == Canvas.DOWN) {
                if (this.menuOpen) {
                    this.panYSteps = -20;
                }
                else {
                    this.panYSteps = -this.panStep;
                }
                this.clearPan();
            }
            // Key codes -11 and -8 close one menu level, or switch the view manager to view 2 when
            // no menu is open.
            if (keyCode == -11 || keyCode == -8) {
                if (this.menuOpen) {
                    this.closeMenu(false);
                }
                else {
                    this.app.viewManager.setCurrent(2);
                }
            }
            // -7 also switches to view 2 when no menu is open, except in debug mode or while '*'
            // is pending; with a menu open it closes one level.
            if (keyCode == -7) {
                if (!this.menuOpen) {
                    if (!MapCanvas.debugMode && !this.keyLockArmed) {
                        this.app.viewManager.setCurrent(2);
                    }
                    return;
                }
                this.closeMenu(false);
                this.needsRedraw = true;
                return;
            }
            else if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                if (!MapCanvas.debugMode) {
                    this.activateMenuItem(0, false);
                }
                return;
            }
            // Reached by the digit and arrow keys; applies the steps set above.
            this.applyPan();
        }
    }
    
    private void zoomIn() {
        // Raises app.zoomLevel, capped at 3. At the cap the level is restored, a message is shown
        // and nothing is saved; otherwise dialog 5/4 opens with a shrinking message and the level
        // is stored under 'zoom'. Example: 3 becomes 4, is reset to 3 and reported.
        ++this.app.zoomLevel;
        if (this.app.zoomLevel > 3) {
            this.app.zoomLevel = 3;
            this.app.dialog.show(1, 0, "Kein weiterer Zoomlevel vorhanden!", false);
            return;
        }
        this.app.dialog.show(5, 4, "Die Karte wird verkleinert...", true);
        MainApp.settings.put("zoom", String.valueOf(this.app.zoomLevel));
    }
    
    private void zoomOut() {
        // Mirror of zoomIn: lowers the level, floored at 0, with the enlarging message and the
        // same 'zoom' setting.
        --this.app.zoomLevel;
        if (this.app.zoomLevel < 0) {
            this.app.zoomLevel = 0;
            this.app.dialog.show(1, 0, "Kein weiterer Zoomlevel vorhanden!", false);
            return;
        }
        this.app.dialog.show(5, 4, "Die Karte wird vergrößert...", true);
        MainApp.settings.put("zoom", String.valueOf(this.app.zoomLevel));
    }
    
    private void clearPan() {
        this.panning = false;
    }
    
    private void closeMenu(final boolean closeAll) {
        // closeAll drops both levels and every cached menu image.
        if (closeAll) {
            this.subMenuItems = null;
            this.subPanelImage = null;
            this.menuItems = null;
            this.mainPanelImage = null;
            this.menuOpen = false;
            this.mainRowImage = null;
            this.subRowImage = null;
            this.listArrow = null;
            this.listArrowRight = null;
        }
        else if (this.subMenuItems != null) {
            this.listOffset = 0;
            this.listSelection = 0;
            this.subMenuItems = null;
            this.subPanelImage = null;
            this.selectedIndex = this.listSelection;
            this.subRowImage = null;
        }
        else {
            // With no sub-menu, the main menu closes, which also ends menuOpen.
            this.menuItems = null;
            this.mainPanelImage = null;
            this.menuOpen = false;
            this.mainRowImage = null;
            this.listArrow = null;
            this.listArrowRight = null;
        }
    }
    
    private void activateMenuItem(final int menuType, final boolean onlySubmenus) {
        // The footer image is rebuilt on the next paint whatever happens below.
        this.needsRedraw = true;
        if (this.menuOpen) {
            boolean closeAfter = true;
            String item = null;
            // The item comes from the deepest open level.
            if (this.subMenuItems != null) {
                item = (String)this.subMenuItems.elementAt(this.selectedIndex);
            }
            else {
                item = (String)this.menuItems.elementAt(this.selectedIndex);
            }
            // Right-arrow activation (onlySubmenus) only enters items ending in '...'; other items
            // wait for FIRE or -6.
            if (onlySubmenus && !item.endsWith("...")) {
                return;
            }
            // Items are matched by their exact text, trailing spaces included, so a label changed
            // in buildMenu must be changed here too; an item without a branch, such as
            // 'Schließen', simply closes the menu.
            if (item.equals("Suchen")) {
                this.app.display.setCurrent(new SearchForm(this.app, true, "", "", -1, this.app.searchLimit, null));
            }
            else if (item.equals("Als Startpunkt")) {
                // Adds the map centre as point code 1, records its altitude as the route's start
                // altitude and hands the new end point to mapModel.
                this.app.route.addPoint(1, this.lon, this.lat, this.altitude, this.speed, this.course);
                this.app.route.startAltitude = this.altitude;
                this.mapModel.setRoutePoint(this.app.route.endPoint(), -1, false);
            }
            else if (item.equals("Als Wegpunkt (1)")) {
                this.addWaypoint();
            }
            else if (item.equals("Letzten Wegpunkt löschen")) {
                // removeLast's result goes to mapModel with true as last argument, unlike the add
                // cases.
                this.mapModel.setRoutePoint(this.app.route.removeLast(), -1, true);
            }
            else if (item.equals("Als Endpunkt")) {
                // Only opens dialog 5 with code 16 and a saving message; 'Route speichern' opens
                // the same dialog.
                this.app.dialog.show(5, 16, "Route wird gespeichert...", true);
            }
            else if (item.equals("POI als Wegpunkt")) {
                this.app.route.addPoint(5, this.poi.longitude, this.poi.latitude, this.altitude, this.speed, this.course);
                this.mapModel.setRoutePoint(this.app.route.endPoint(), -1, false);
            }
            else if (item.equals("Route verwerfen")) {
                // Clearing both routes and the recording flag before the dialog means neither is
                // drawn or extended afterwards.
                this.app.route = null;
                this.app.trackRoute = null;
                this.app.recording = false;
                this.app.dialog.show(5, 12, "Route wird verworfen...", true);
            }
            else if (item.equals("Als E-Mail senden")) {
                // The recorded track takes priority over the followed route.
                if (this.app.trackRoute != null) {
                    this.app.pendingRoute = this.app.trackRoute;
                }
                else {
                    this.app.pendingRoute = this.app.route;
                }
                this.app.openEmail();
            }
            else if (item.equals("Route speichern")) {
                this.app.dialog.show(5, 16, "Route wird gespeichert...", true);
            }
            else if (item.equals("POI Details") || item.equals("Startpunkt Details")) {
                this.app.detailsOpen = false;
                this.app.showPoi(this.poi);
            }
            else if (item.equals("Routendetails")) {
                this.app.detailsOpen = false;
                this.app.showRoute(this.app.route);
            }
            else if (item.equals("Als Favorit speichern")) {
                // With a POI under the cursor its name, position and texts are copied and fromPoi
                // tells savePoi so; otherwise the map centre and current altitude become an
                // unnamed favourite.
                boolean fromPoi = false;
                if (this.hasPoi) {
                    if (this.poi != null) {
                        this.app.pendingFavorite = new POI(0, this.poi.name, this.poi.longitude, this.poi.latitude, "fav", "", this.poi.altitude, this.poi.description, this.poi.details);
                        fromPoi = true;
                    }
                    else {
                        this.app.pendingFavorite = new POI(0, "", this.lon, this.lat, "fav", "", this.altitude, "", "");
                    }
                }
                else {
                    this.app.pendingFavorite = new POI(0, "", this.lon, this.lat, "fav", "", this.altitude, "", "");
                }
                this.app.savePoi(false, false, fromPoi);
            }
            else if (item.equals("Richtung zeigen")) {
                // Builds a two-point route from the GPS position (code 1) to the map centre (code
                // 2). noTrack hides its line, and reversed makes recordTrack and drawIndicator
                // treat it as a route to follow.
                this.app.route = null;
                this.app.route = new Route(0, "Richtung zeigen", "", "", 2, 0, 0, true, new Vector(2), 0);
                this.app.viewingRecorded = false;
                this.routePaused = false;
                this.app.route.addPoint(1, this.gpsLon, this.gpsLat, this.altitude, this.speed, 0);
                this.app.route.addPoint(2, this.lon, this.lat, 0, 0, 0);
                this.app.route.noTrack = true;
                this.app.route.reversed = true;
                this.startRoute();
            }
            else if (item.equals("Route starten") || item.equals("Wegpunkte automatisch setzen")) {
                // Both labels start recording the current route.
                this.startRoute();
            }
            else if (item.equals("Route beenden")) {
                // 'Route beenden' uses dialog code 13, while the save entries use 16.
                this.app.dialog.show(5, 13, "Route wird gespeichert...", true);
            }
            else if (item.equals("Route retour")) {
                this.app.route.reverse();
            }
            else if (item.equals("Route pausieren")) {
                this.app.dialog.show(1, 0, "Die Routenaufnahme ist jetzt pausiert!", false);
                this.routePaused = true;
                this.pauseStart = System.currentTimeMillis();
            }
            else if (item.equals("Route fortsetzen")) {
                this.app.dialog.show(1, 0, "Die Routenaufnahme wird fortgesetzt!", false);
                this.routePaused = false;
                // Adds the paused time to the track if one exists, else to the route. Example: a
                // pause from 10 000 ms to 310 000 ms adds 300 000.
                if (this.pauseStart != 0L) {
                    if (this.app.trackRoute != null) {
                        this.app.trackRoute.pausedMillis += System.currentTimeMillis() - this.pauseStart;
                    }
                    else if (this.app.route != null) {
                        this.app.route.pausedMillis += System.currentTimeMillis() - this.pauseStart;
                    }
                }
                this.pauseStart = 0L;
            }
            else if (item.equals("Koordinaten senden")) {
                // With the grid option on and the position inside the grid, grid values are sent
                // as whole numbers, index 1 first; otherwise longitude and latitude are truncated
                // to four decimals with a decimal comma, so 11.39478 becomes '11,3947'.
                if (this.app.swissGrid && CoordinateConverter.isInGrid(this.lat, this.lon)) {
                    final double[] grid = CoordinateConverter.toGrid(this.lat, this.lon);
                    this.app.shareText("Hallo, meine aktuelle Position (Längen-/Breitengrad) lautet:  " + (int)grid[1] + "/" + (int)grid[0]);
                }
                else {
                    this.app.shareText("Hallo, meine aktuelle Position (Längen-/Breitengrad) lautet:  Lon: " + formatDouble(roundTo(this.lon, 4)) + " Lat: " + formatDouble(roundTo(this.lat, 4)));
                }
            }
            else if (item.equals("GPS folgen (9)")) {
        			this.followGps(true);
            }
            else if (item.equals("Mit GPS verbinden   ")) {
                // Without a configured receiver URL, or with GPS disabled, the settings screen
                // opens instead.
                if (this.app.gpsUrl.equals("") || !this.app.gpsEnabled) {
                    this.app.openGpsSettings();
                }
                else {
                    this.startGps();
                }
            }
            else if (item.equals("Vollbild")) {
                // Fullscreen hides the footer in paint; the view manager is then marked dirty.
                if (this.fullscreen) {
                    this.fullscreen = false;
                }
                else {
                    this.fullscreen = true;
                }
                this.app.viewManager.markDirty();
            }
            else if (item.equals("Legende")) {
                this.app.openUrl("http://manuals.example/help/" + this.manualPath + "/legend.html");
            }
            else if (item.equals("Route verlassen")) {
                this.app.dialog.show(2, 27, "Möchten Sie die vorgegebene Route verlassen? Ihre Route wird weiter aufgezeichnet.", true);
            }
            else if (item.equals("Darstellung (#)")) {
                this.cycleDisplayMode();
            }
            else if (item.equals("Zoom + (5)")) {
                // The entry labelled 'Zoom + (5)' calls zoomOut and 'Zoom - (0)' calls zoomIn,
                // matching keys 5 and 0.
                this.zoomOut();
            }
            else if (item.equals("Zoom - (0)")) {
                this.zoomIn();
            }
            else if (item.equals("Zeige F&B Wanderkarte")) {
                this.app.showFbMap();
            }
            else if (item.equals("Zeige Straßenkarte")) {
                this.app.showStreetMap();
            }
            else if (item.equals("Ereignis melden")) {
                // Sub-menu entries remember the main row in listSelection and keep the menu open;
                // types 1, 3 and 4 are the report, map and position lists of buildMenu.
                this.listSelection = this.selectedIndex;
                this.openMenu(1, 2);
                closeAfter = false;
            }
            else if (item.equals("Karte...")) {
                this.listSelection = this.selectedIndex;
                this.openMenu(3, 2);
                closeAfter = false;
            }
            else if (item.equals("Position...")) {
                this.listSelection = this.selectedIndex;
                this.openMenu(4, 2);
                closeAfter = false;
            }
            else if (item.equals("Aufnahme starten")) {
                // Requests recording and opens screen 10, then switches the view manager to view
                // 2.
                this.app.recordRequested = true;
                this.app.openScreen(10, false);
                this.app.viewManager.setCurrent(2);
            }
            else if (item.equals("Beenden")) {
                this.app.dialog.show(2, 1, this.app.isActiveEdition ? "Möchten Sie Trailmate Active verlassen?" : "Möchten Sie Trailmate Outdoor von Alpcom verlassen?", true);
            }
            else if (item.equals("Bergrettung")) {
                this.app.dialog.show(2, 9, "Wollen Sie jetzt einen Notruf an die Bergrettung senden?", true);
            }
            else if (item.equals("Verbinde mit Server")) {
                this.app.mapServer.resetRetries();
            }
            else if (item.startsWith("Roll. Statistik")) {
                // Toggles automatic rolling of the statistics and explains the new state.
                if (this.app.autoRollStatistics) {
                    this.app.autoRollStatistics = false;
                    this.app.dialog.show(1, 0, "Das automatische rollieren der Statistik ist nun abgeschaltet. Sie können diese Funktion über das Optionsmenü wieder aktivieren.", true);
                }
                else {
                    this.app.autoRollStatistics = true;
                    this.app.dialog.show(1, 0, "Die Statistik wird jetzt automatisch weitergeschalten.", false);
                }
            }
            else if (item.startsWith("Kompass")) {
                // Turning the compass off also frees its image; drawCompass reloads it when
                // switched on.
                if (this.compassOn) {
                    this.compassOn = false;
                    this.compassImage = null;
                }
                else {
                    this.compassOn = true;
                }
            }
            else if (item.startsWith("Richtung")) {
                // Turning the indicator off frees its background and arrow images.
                if (this.directionOn) {
                    this.directionOn = false;
                    this.clearDirectionIcons();
                }
                else {
                    this.directionOn = true;
                }
            }
            else if (item.equals("Zeige Wetter")) {
                // 0/0 counts as no position; otherwise both coordinates go out through
                // CoordinateConverter.roundValue.
                if (this.lat == 0.0 && this.lon == 0.0) {
                    this.app.dialog.show(1, 0, "Es stehen noch keine GPS Daten zur Verfügung.", true);
                }
                else {
                    this.app.showWeather(CoordinateConverter.roundValue((float)this.lat), CoordinateConverter.roundValue((float)this.lon));
                }
            }
            else if (item.equals("Favoriten verwalten")) {
                this.app.manageFavorites();
            }
            else if (item.equals("Einstellungen")) {
                this.app.openScreen(2, false);
            }
            else if (item.equals("Über Outdoor von Alpcom")) {
                this.app.openScreen(4, false);
            }
            else if (item.equals("Hilfe")) {
                // The help page follows the current view: view 1 the map page, view 0 the
                // statistics page, any other the index.
                if (this.app.viewManager.current == 1) {
                    this.app.openUrl("http://manuals.example/help/" + this.manualPath + "/map.html");
                }
                else if (this.app.viewManager.current == 0) {
                    this.app.openUrl("http://manuals.example/help/" + this.manualPath + "/stats.html");
                }
                else {
                    this.app.openUrl("http://manuals.example/help/" + this.manualPath + "/index.html");
                }
            }
            else if (item.equals("Andere Wanderkarte")) {
                this.app.mapServer.sendMapOverview(false, false, 0.0, 0.0);
            }
            else if (item.equals("Karteninformation")) {
                this.app.showMapInfo();
            }
            else if (item.equals("Koordinaten eingeben")) {
                this.app.display.setCurrent(new CoordinateInputForm(this.app));
            }
            else if (item.equals("Zurück")) {
                this.app.viewManager.setCurrent(2);
            }
            // Every action that did not open a sub-menu closes both levels.
            if (closeAfter) {
                this.closeMenu(true);
            }
        }
        else {
            // With no menu open the call opens the main level of menuType instead.
            this.openMenu(menuType, 1);
        }
    }
    
    public final void openMenu(final int menuType, final int level) {
        // Resets the highlight to the first row; buildMenu resets listOffset, while listSelection
        // is left for the main list.
        this.menuOpen = true;
        this.selectedIndex = 0;
        // Level 1 fills the main list; any other level fills the sub-menu, which then becomes the
        // active list.
        if (level == 1) {
            this.menuItems = new Vector();
            this.buildMenu(menuType, this.menuItems);
            this.mainTextWidth = 0;
            for (int i = 0; i < this.menuItems.size(); ++i) {
                // The widest item in pixels lets drawList shrink the panel to fit.
                if (MainApp.defaultFont.stringWidth((String)this.menuItems.elementAt(i)) > this.mainTextWidth) {
                    this.mainTextWidth = MainApp.defaultFont.stringWidth((String)this.menuItems.elementAt(i));
                }
            }
            return;
        }
        this.subMenuItems = new Vector();
        this.buildMenu(menuType, this.subMenuItems);
        this.subTextWidth = 0;
        for (int j = 0; j < this.subMenuItems.size(); ++j) {
            if (MainApp.defaultFont.stringWidth((String)this.subMenuItems.elementAt(j)) > this.subTextWidth) {
                this.subTextWidth = MainApp.defaultFont.stringWidth((String)this.subMenuItems.elementAt(j));
            }
        }
    }
    
    private void addWaypoint() {
        // Adds the map centre to the route, as code 1 if it is the first point and code 5 after
        // that, and marks it on the map.
        if (this.app.route != null) {
            if (this.app.route.pointCount() == 0) {
                this.app.route.addPoint(1, this.lon, this.lat, this.altitude, this.speed, this.course);
            }
            else {
                this.app.route.addPoint(5, this.lon, this.lat, this.altitude, this.speed, this.course);
            }
            this.mapModel.setRoutePoint(this.app.route.endPoint(), -1, false);
        }
        // Any manual waypoint also ends automatic recording, with an explanation.
        if (this.app.recording) {
            this.app.recording = false;
            this.app.dialog.show(1, 0, "Die automatische Aufzeichnung wurde jetzt beendet. Sie können über das Optionsmenü Wegpunkte setzen oder die autom. Aufzeichnung wieder starten.", true);
        }
    }
    
    private void cycleDisplayMode() {
        // Steps 0, 1, 2, 0 and announces the new mode; paint reads viewMode on the next frame.
        ++this.viewMode;
        if (this.viewMode > 2) {
            this.viewMode = 0;
        }
        switch (this.viewMode) {
            case 0: {
                this.app.dialog.show(1, 0, "Alle Daten werden wieder angezeigt!", false);
                break;
            }
            case 1: {
                this.app.dialog.show(1, 0, "Die Routen sind stärker hervorgehoben!", false);
                break;
            }
            case 2: {
                this.app.dialog.show(1, 0, "Nur die Karte wird angezeigt, keine Routen!", false);
                break;
            }
        }
    }
    
    private void applyPan() {
        if (this.panXSteps != 0) {
            // panTo receives the final offset, and the loop below walks offsetX to the same value
            // one pixel at a time. Positive steps move the tiles right and the centre west by
            // lonPerPixel per pixel.
            // with a menu open the map does not move, nor does the POI under the cursor change
            if (!this.menuOpen) {
                this.mapModel.panTo(this.offsetX + this.panXSteps, this.offsetY);
                this.lon -= this.panXSteps * this.mapModel.lonPerPixel;
            }
            while (this.panXSteps != 0) {
                if (this.panXSteps > 0) {
                    if (this.menuOpen) {
                        this.panXSteps = 0;
                        continue;
                    }
                    --this.panXSteps;
                    ++this.offsetX;
                }
                else {
                    if (this.menuOpen) {
                        this.panXSteps = 0;
                        continue;
                    }
                    ++this.panXSteps;
                    --this.offsetX;
                }
            }
            this.panXSteps = 0;
        }
        if (this.panYSteps != 0) {
            if (!this.menuOpen) {
                // Vertical steps move the tiles down and the centre north by latPerPixel per
                // pixel, mirroring the horizontal case.
                this.mapModel.panTo(this.offsetX, this.offsetY + this.panYSteps);
                this.lat += this.panYSteps * this.mapModel.latPerPixel;
            }
            // A vertical move restarts scrolling of the newly selected text.
            this.listScrollTick = 0;
            // while a menu is open, vertical steps move the selection instead of the map
            while (this.panYSteps != 0) {
                if (this.panYSteps > 0) {
                    if (this.menuOpen) {
                        this.panYSteps = 0;
                        // Moving up from row 0 wraps to the last item and scrolls so it sits on
                        // the last visible row. Example: 10 items and 6 visible rows give
                        // listOffset 4.
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.listSize - 1;
                            if (this.listSize > this.visibleRows) {
                                this.listOffset = this.listSize - this.visibleRows;
                            }
                            else {
                                this.listOffset = 0;
                            }
                        }
                        // Otherwise the window scrolls up by one once the selection passes its
                        // top.
                        if (this.selectedIndex < this.listOffset) {
                            --this.listOffset;
                        }
                        continue;
                    }
                    --this.panYSteps;
                    ++this.offsetY;
                }
                else {
                    if (this.menuOpen) {
                        this.panYSteps = 0;
                        // Moving down scrolls by one once the index reaches visibleRows, capped at
                        // listSize - visibleRows; the test uses the index itself, not its row in
                        // the window. Example: 10 items and 6 rows give offset 1 at index 6 and
                        // offset 4 at index 9.
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.visibleRows) {
                            ++this.listOffset;
                            if (this.listOffset > this.listSize - this.visibleRows) {
                                --this.listOffset;
                            }
                        }
                        // Passing the last item wraps to the top.
                        if (this.selectedIndex >= this.listSize) {
                            this.selectedIndex = 0;
                            this.listOffset = 0;
                        }
                        continue;
                    }
                    ++this.panYSteps;
                    --this.offsetY;
                }
            }
            this.panYSteps = 0;
        }
    }
    
    public final void paint(final Graphics graphics) {
    		// The font is set first so text drawn below uses it unless a draw method changes it.
    		graphics.setFont(MainApp.defaultFont);
        try {
            if (!MapCanvas.debugMode) {
            		// Tiles are skipped until the model holds any.
            		if (mapModel.hasTiles()) {
	                tileRow = 0;
	                tileCol = 0;
	                tileCols = mapModel.tileCols;
	                // Tiles are stored row-major: tile i sits at column i % tileCols and row i /
	                // tileCols. Each is drawn centred at the pan offset plus half a
	                // tile.
	                for (int i = 0; i < tileCount; ++i) {
	                    tileDrawX = offsetX + (tileSize * tileCol + tileSize / 2);
	                    tileDrawY = offsetY + (tileSize * tileRow + tileSize / 2);
	                    // Culls tiles by distance from the screen centre, using the bounds
	                    // computed in initMap.
	                    if (Math.abs(tileDrawX - width / 2) < halfViewWidth && Math.abs(tileDrawY - height / 2) < halfViewHeight) {
	                        try {
	                            graphics.drawImage(mapModel.getTileImage(i), tileDrawX, tileDrawY, Graphics.HCENTER | Graphics.VCENTER);
	                        }
	                        catch (Exception ex) {
                            // A single failing tile is logged and the loop continues.
                            logMessage(" drI ");
	                        }
	                    }
	                    ++tileCol;
	                    if (tileCol >= tileCols) {
	                        tileCol = 0;
	                        ++tileRow;
	                    }
	                }
            		}
                // Lays the white half-transparent veil over the tiles before the overlays, between
                // top bar and footer.
                if (this.viewMode == 1) {
                    graphics.drawImage(this.veilImage, 0, 30, Graphics.TOP | Graphics.LEFT);
                }
                // In modes 0 and 1 favourites are drawn, then the recorded track when a recorded
                // route is being viewed, else the active route.
                if (this.viewMode == 0 || this.viewMode == 1) {
                    this.drawFavorites(graphics);
                    if (this.app.viewingRecorded) {
                        if (this.app.trackRoute != null) {
                            this.drawRoute(graphics, this.app.trackRoute);
                        }
                    }
                    else if (this.app.route != null) {
                        this.drawRoute(graphics, this.app.route);
                    }
                }
                // Drawing order puts the GPS point above routes, and the footer and menu on top.
                this.drawGprsActivity(graphics);
                if (this.compassOn) {
                    this.drawCompass(graphics);
                }
                // The direction indicator is hidden while a recorded route is viewed.
                if (this.directionOn && !this.app.viewingRecorded) {
                    this.drawIndicator(graphics, this.app.route);
                }
                this.drawCross(graphics);
                // In fullscreen the footer appears only while a menu is open; with a menu open it
                // is drawn before the menu list.
                if (!this.fullscreen) {
                    this.drawMenuBar(graphics);
                }
                if (this.menuOpen) {
                    this.drawMenuBar(graphics);
                    this.drawMenu(graphics);
                }
            }
            else {
                this.drawDebugPanel(graphics);
            }
        }
        catch (Exception ex) {
        		// Any drawing error is logged, and the panning below still runs.
        		logMessage(" paint: " + ex.toString());
        }
        if (this.panning) {
            // accelerate while the key is held
            if (System.currentTimeMillis() - this.lastKeyTime > 200.0) {
                // panStep grows by one each time more than 200 ms have passed, stopping at 17.
                if (this.panStep <= 16) {
                    ++this.panStep;
                }
                this.lastKeyTime = System.currentTimeMillis();
            }
            // The held direction becomes a pan step of panStep pixels, signed as for the digit
            // keys.
            if (this.panDirection == 0) {
                this.panXSteps = this.panStep;
            }
            else if (this.panDirection == 1) {
                this.panXSteps = -this.panStep;
            }
            else if (this.panDirection == 2) {
                this.panYSteps = this.panStep;
            }
            else if (this.panDirection == 3) {
                this.panYSteps = -this.panStep;
            }
            // Debug mode uses horizontal steps to scroll the log instead of the map.
            if (MapCanvas.debugMode) {
                this.debugScrollX += this.panXSteps;
            }
            else {
                this.applyPan();
            }
            // On touch devices a pan lasts only one frame.
            if (this.app.touch) {
                this.clearPan();
            }
        }
    }
    
    public final void restorePosition() {
        try {
            // Nothing moves while the app is frozen.
            if (this.app.frozen) {
                return;
            }
            // Priority: a pending position, used once, then the app's stored GPS state, then the
            // default position if the map has none and defaults are not skipped.
            if (this.pendingLon == 0.0 && this.pendingLat == 0.0) {
                if (this.app.gpsState != null && this.app.gpsState.lat != 0.0) {
                    this.setPosition(this.app.gpsState.lat, this.app.gpsState.lon, false);
                }
                else if (!this.mapModel.located && !this.app.skipDefault) {
                    this.setPosition(this.app.defaultLat, this.app.defaultLon, false);
                }
            }
            else {
                this.setPosition(this.pendingLat, this.pendingLon, false);
                this.pendingLon = 0.0;
                this.pendingLat = 0.0;
            }
        }
        catch (Exception ex) {
            logMessage(" getoldpos " + ex.toString());
        }
    }
    
    /**
     * keepFollowing false also ends follow mode. Every call sets hasPosition, even for a default
     * position.
     */
    public final void setPosition(final double lat, final double lon, final boolean keepFollowing) {
        try {
            // The first call after the model is located advances startup from step 5 to 6.
            if (this.mapModel.located && this.app.startupStep == 5) {
                ++this.app.startupStep;
            }
            this.hasPosition = true;
            this.lat = lat;
            this.lon = lon;
            // The model recentres on the same coordinates.
            this.mapModel.setCenter(this.lat, this.lon);
            if (keepFollowing) {
                return;
            }
            this.followGps = false;
        }
        catch (Exception ex) {
            logMessage(" setpos " + ex.toString());
        }
    }
    
    public final void startRoute() {
        // Requests garbage collection before recording begins.
        System.gc();
        Runtime.getRuntime().gc();
        // Recording statistics start from zero, and startTime marks the start for computeEstimate
        // and saveRoute.
        this.app.recording = true;
        this.maxAltitude = 0;
        this.minAltitude = 0;
        this.maxSpeed = 0;
        this.movingPercent = 0;
        this.movingTicks = 0;
        this.tickCounter = 0;
        this.startTime = System.currentTimeMillis();
        // Switches following on, with a message if no GPS position exists yet.
        this.followGps(true);
        this.app.viewingRecorded = false;
        this.routePaused = false;
        // A reversed route is one to follow: trimForReturn prepares it, and the nearest waypoint
        // decides where following starts.
        if (this.app.route.reversed) {
            this.app.route.trimForReturn();
            final int nearestWaypoint = this.mapModel.findNearestWaypoint();
            // If the nearest point is the last one, dialog 19 asks whether to turn the route
            // around; otherwise the route is truncated there. Example: with 5 points, nearest
            // index 4 asks, nearest index 2 calls truncateAt(2).
            if (nearestWaypoint == this.app.route.pointCount() - 1) {
                this.app.dialog.show(2, 19, "Sie sind dem Endpunkt dieser Route näher als dem Startpunkt. Wollen Sie die Route umdrehen?", true);
            }
            else {
                this.app.route.truncateAt(nearestWaypoint);
            }
            // The followed route stays as app.route while a new trackRoute, tied to it by
            // parentId, records the actual path.
            this.app.trackRoute = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), this.app.route.parentId);
            this.app.trackRoute.startAltitude = this.altitude;
            this.app.trackRoute.startTime = this.startTime;
            // The first track point falls back to the map centre before any GPS position has
            // arrived.
            if (this.gpsLat != 0.0) {
                this.app.trackRoute.addPoint(5, this.gpsLon, this.gpsLat, this.altitude, this.speed, this.course);
            }
            else {
                this.app.trackRoute.addPoint(5, this.lon, this.lat, this.altitude, this.speed, this.course);
            }
            // Following a route switches the direction indicator on.
            this.directionOn = true;
        }
        else {
            // A new route records into itself, starting with code 1.
            this.app.route.startTime = this.startTime;
            this.app.route.startAltitude = this.altitude;
            if (this.gpsLat != 0.0) {
                this.app.route.addPoint(1, this.gpsLon, this.gpsLat, this.altitude, this.speed, this.course);
            }
            else {
                this.app.route.addPoint(1, this.lon, this.lat, this.altitude, this.speed, this.course);
            }
        }
        // The view manager is marked dirty once recording is set up.
        this.app.viewManager.markDirty();
    }
    
    public final void finishRoute() {
        // While recording, finishing means saving with statistics.
        if (this.app.recording) {
            this.saveRoute();
            return;
        }
        this.directionOn = false;
        this.app.viewingRecorded = false;
        this.routePaused = false;
        // Otherwise the route was built by hand: the map centre becomes its end point (code 2) and
        // the route goes to the summary as pendingRoute.
        this.app.route.addPoint(2, this.lon, this.lat, this.altitude, this.speed, this.course);
        this.mapModel.setRoutePoint(this.app.route.endPoint(), -1, false);
        this.app.pendingRoute = this.app.route;
        // index comes from the stored GPS state, or is -1 when there is none.
        if (this.app.gpsState != null) {
            this.app.pendingRoute.index = this.app.gpsState.index;
        }
        else {
            this.app.pendingRoute.index = -1;
        }
        this.app.recording = false;
        this.app.showRouteSummary(false, false, false);
    }
    
    /**
     * Fills in statistics and the end point and hands the route to the summary. computeEstimate
     * reads movingPercent and startTime, so it must run before the counters are reset below.
     */
    public final void saveRoute() {
        this.directionOn = false;
        this.app.viewingRecorded = false;
        this.routePaused = false;
        // When a route was followed, the statistics go to the separate track, which then replaces
        // app.route so the map shows the path actually recorded.
        if (this.app.trackRoute != null) {
            this.app.trackRoute.maxAltitude = this.maxAltitude;
            this.app.trackRoute.minAltitude = this.minAltitude;
            this.app.trackRoute.endAltitude = this.altitude;
            this.app.trackRoute.maxSpeed = this.maxSpeed;
            this.app.trackRoute.movingPercent = this.movingPercent;
            this.app.trackRoute.calories = this.computeEstimate();
            // The end point is the last GPS position with code 2; seal runs after it is added.
            this.app.trackRoute.addPoint(2, this.gpsLon, this.gpsLat, this.altitude, this.speed, this.course);
            this.app.trackRoute.seal();
            this.app.route = this.app.trackRoute;
            this.app.pendingRoute = this.app.trackRoute;
            this.app.trackRoute = null;
        }
        else {
            this.app.route.maxAltitude = this.maxAltitude;
            this.app.route.minAltitude = this.minAltitude;
            this.app.route.endAltitude = this.altitude;
            this.app.route.maxSpeed = this.maxSpeed;
            this.app.route.movingPercent = this.movingPercent;
            this.app.route.calories = this.computeEstimate();
            this.app.route.addPoint(2, this.gpsLon, this.gpsLat, this.altitude, this.speed, this.course);
            this.app.route.seal();
            this.app.pendingRoute = this.app.route;
        }
        this.maxAltitude = 0;
        this.minAltitude = 0;
        this.maxSpeed = 0;
        this.movingPercent = 0;
        this.movingTicks = 0;
        this.tickCounter = 0;
        if (this.app.gpsState != null) {
            this.app.pendingRoute.index = this.app.gpsState.index;
        }
        else {
            this.app.pendingRoute.index = -1;
        }
        // The duration runs from startTime to now.
        this.app.pendingRoute.setTimes(this.startTime, System.currentTimeMillis());
        this.app.showRouteSummary(false, false, false);
        this.app.recording = false;
    }
    
    /**
     * The app's tick, once a second. While recording with a fix and not paused: tickCounter
     * counts the seconds, movingTicks those in motion, and movingPercent is their share, which
     * computeEstimate reads. The track (trackRoute while a route is followed) gets a point each
     * 20 m. A followed route moves on to its next point; more than 100 m from it, the indicator
     * points back to the route's nearest point (routeMode 1).
     */
    public final void recordTrack() {
        // Nothing is recorded without a route, while paused, or with a fix level below 2.
        if (!this.app.recording || this.routePaused || this.app.route == null || this.gpsFixLevel < 2) {
            return;
        }
        ++this.tickCounter;
        if (this.speed > 0) {
            ++this.movingTicks;
        }
        // Example: after 120 ticks with 90 moving, movingPercent is 75. tickCounter was raised
        // just before, so the division never sees 0.
        this.movingPercent = this.movingTicks * 100 / this.tickCounter;
        final Route track = (this.app.trackRoute != null) ? this.app.trackRoute : this.app.route;
        final RoutePoint last = track.endPoint();
        // An empty track always receives the current position.
        if (last == null || Route.km(last.lat, last.lon, this.gpsLat, this.gpsLon) >= 0.02) {
            track.addPoint(5, this.gpsLon, this.gpsLat, this.altitude, this.speed, this.course);
        }
        if (this.app.route.reversed) {
            final double offRoute = this.app.route.follow(this.gpsLat, this.gpsLon);
            this.mapModel.targetLabel = formatKm(this.app.route.getDistance(true, this.gpsLat, this.gpsLon));
            this.mapModel.routeLabel = formatKm(offRoute);
            if (offRoute <= 0.1) {
                this.mapModel.routeMode = 0;
            }
            else if (this.mapModel.routeMode == 0) {
                final int nearest = this.mapModel.findNearestWaypoint();
                this.mapModel.setRoutePoint((RoutePoint)this.app.route.points.elementAt(nearest), nearest, false);
            }
        }
    }
    
    /**
     * "350 m" below one km, else "1,2 km".
     */
    public static String formatKm(final double km) {
        if (km < 1.0) {
            // Below 1 km the metres are truncated: 0.3509 km gives '350 m'.
            return (int)(km * 1000.0) + " m";
        }
        // From 1 km one decimal is kept by truncation, so 1.29 km gives '1,2 km'.
        return formatDouble(roundTo(km, 1)) + " km";
    }
    
    public final void recenter() {
        // Re-applies the centre, keeping follow mode only if it is on; latitude 0 means no centre
        // yet.
        if (this.lat != 0.0) {
            this.setPosition(this.lat, this.lon, this.followGps);
        }
    }
    
    private int lonToX(final double pointLon) {
        // Linear projection around the screen centre. Example: width 240, centre 11.0, point
        // 11.001 and lonPerPixel 0.0001 give 120 + 10 = 130.
        return (int)(this.width / 2.0 - (this.lon - pointLon) / this.mapModel.lonPerPixel);
    }
    
    private int latToY(final double pointLat) {
        // Screen y grows downward, so points north of the centre get smaller y. Example: height
        // 320, centre 47.0, point 47.001 and latPerPixel 0.0001 give 160 - 10 = 150.
        return (int)(this.height / 2.0 - (pointLat - this.lat) / this.mapModel.latPerPixel);
    }
    
    /**
     * Logs only when the buffers exist, that is, when the canvas was built without lowMemory. The
     * constructor creates all three buffers together, which the report below relies on. When the
     * error text would pass 256 characters, the three buffers plus the message become
     * MapServerClient.pendingError, and the error buffer restarts with just this message.
     */
    public static void logMessage(final String message) {
        if (MapCanvas.errorBuffer != null) {
            // Messages also go to standard output.
            System.out.println(message);
            if (MapCanvas.errorBuffer.length() + message.length() > 256) {
                MapServerClient.pendingError = "Error: " + MapCanvas.errorBuffer.toString() + message + "  DEBUG: " + MapCanvas.debugBuffer.toString() + "  STATE: " + MapCanvas.stateBuffer.toString();
                MapCanvas.errorBuffer = new StringBuffer(300);
            }
            // The message is appended after any flush, so it is kept in both places.
            MapCanvas.errorBuffer.append(message);
        }
    }
    
    public static void appendDebug(final String message) {
        if (MapCanvas.debugBuffer != null) {
            // A rolling 256-character buffer: when the next message would pass the limit the old
            // text is dropped, not reported.
            if (MapCanvas.debugBuffer.length() + message.length() > 256) {
                MapCanvas.debugBuffer = new StringBuffer(256);
            }
            MapCanvas.debugBuffer.append(message);
        }
    }
    
    public static void appendState(final String message) {
        if (MapCanvas.stateBuffer != null) {
            // Works like appendDebug for the state text shown and sent with the logs.
            if (MapCanvas.stateBuffer.length() + message.length() > 256) {
                MapCanvas.stateBuffer = new StringBuffer(256);
            }
            MapCanvas.stateBuffer.append(message);
        }
    }
    
    private void drawDebugPanel(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0, 0, 0);
        // y tracks the fixed help rows at 30 to 90, so the debug and state sections start below
        // them: at 135 and 165 when the error section is shown.
        int y = 15;
        y += 15;
        graphics.drawString("0...send log", 2, 30, 0);
        y += 15;
        graphics.drawString("1...goto log begin", 2, 45, 0);
        y += 15;
        graphics.drawString("2...goto log end", 2, 60, 0);
        y += 15;
        graphics.drawString("5...delete log", 2, 75, 0);
        y += 15;
        graphics.drawString("* + 8...open/close debug", 2, 90, 0);
        if (MapCanvas.errorBuffer != null) {
            y += 15;
            graphics.drawString("Error:", 2, 105, 0);
            y += 15;
            // Only the log texts use debugScrollX; the labels stay at x 2.
            graphics.drawString(MapCanvas.errorBuffer.toString(), this.debugScrollX, 120, 0);
        }
        if (MapCanvas.debugBuffer != null) {
            y += 15;
            graphics.drawString("Debug:", 2, y, 0);
            y += 15;
            graphics.drawString(MapCanvas.debugBuffer.toString(), this.debugScrollX, y, 0);
        }
        if (MapCanvas.stateBuffer != null) {
            y += 15;
            graphics.drawString("State: ", 2, y, 0);
            y += 15;
            graphics.drawString(MapCanvas.stateBuffer.toString(), this.debugScrollX, y, 0);
        }
    }
    
    private void drawFavorites(final Graphics graphics) {
        if (this.mapModel.waypoints != null) {
            // Walks the model's waypoints from last to first, so earlier entries are drawn on top.
            for (int i = this.mapModel.waypoints.length - 1; i >= 0; --i) {
                if (this.mapModel.waypoints[i].type.equals("fav")) {
                    this.drawPointIcon(graphics, this.lonToX(this.mapModel.waypoints[i].longitude), this.latToY(this.mapModel.waypoints[i].latitude), 6);
                }
                else if (this.mapModel.waypoints[i].type.startsWith("st") && this.mapModel.waypoints[i].id == 0 && (this.app.route == null || !this.app.route.name.equals(this.mapModel.waypoints[i].name))) {
                    this.drawPointIcon(graphics, this.lonToX(this.mapModel.waypoints[i].longitude), this.latToY(this.mapModel.waypoints[i].latitude), 7);
                }
            }
        }
    }
    
    private void drawRoute(final Graphics graphics, final Route route) {
        try {
            this.trackPoints = route.points;
            final int pointCount = this.trackPoints.size();
            // Segments before nearestIndex are drawn in the darker shade, the rest in the brighter
            // one.
            final int nearestIndex = route.nearestIndex();
            // Routes with noTrack draw no line, guide lines or start icon; only the end icon of a
            // reversed route remains.
            if (!route.noTrack) {
                // first pass draws a white outline, second pass the coloured track
                for (int pass = 0; pass < 2; ++pass) {
                    for (int j = 0; j < pointCount && !this.skipTrack; ++j) {
                        this.trackPoint = (RoutePoint)this.trackPoints.elementAt(j);
                        // A point that is not visible starts no segment, though it may still end
                        // one.
                        if (this.trackPoint.visible) {
                            final int pointX = this.lonToX(this.trackPoint.lon);
                            final int pointY = this.latToY(this.trackPoint.lat);
                            if (j + 1 < pointCount) {
                                this.trackPoint = (RoutePoint)this.trackPoints.elementAt(j + 1);
                                final int nextX = this.lonToX(this.trackPoint.lon);
                                final int nextY = this.latToY(this.trackPoint.lat);
                                // Offsets of 3 and 4 px in four directions leave a white border
                                // around the coloured line, which the second pass draws at offsets
                                // up to 2 px.
                                if (pass == 0) {
                                    graphics.setColor(255, 255, 255);
                                    graphics.drawLine(nextX + 3, nextY, pointX + 3, pointY);
                                    graphics.drawLine(nextX, nextY + 3, pointX, pointY + 3);
                                    graphics.drawLine(nextX - 3, nextY, pointX - 3, pointY);
                                    graphics.drawLine(nextX, nextY - 3, pointX, pointY - 3);
                                    graphics.drawLine(nextX + 4, nextY, pointX + 4, pointY);
                                    graphics.drawLine(nextX, nextY + 4, pointX, pointY + 4);
                                    graphics.drawLine(nextX - 4, nextY, pointX - 4, pointY);
                                    graphics.drawLine(nextX, nextY - 4, pointX, pointY - 4);
                                }
                                else {
                                    if (j < nearestIndex && nearestIndex != 0) {
                                        graphics.setColor(128, 0, 128);
                                    }
                                    else {
                                        graphics.setColor(255, 0, 255);
                                    }
                                    graphics.drawLine(nextX, nextY, pointX, pointY);
                                    graphics.drawLine(nextX + 1, nextY, pointX + 1, pointY);
                                    graphics.drawLine(nextX, nextY + 1, pointX, pointY + 1);
                                    graphics.drawLine(nextX - 1, nextY, pointX - 1, pointY);
                                    graphics.drawLine(nextX, nextY - 1, pointX, pointY - 1);
                                    graphics.drawLine(nextX + 2, nextY, pointX + 2, pointY);
                                    graphics.drawLine(nextX, nextY + 2, pointX, pointY + 2);
                                    graphics.drawLine(nextX - 2, nextY, pointX - 2, pointY);
                                    graphics.drawLine(nextX, nextY - 2, pointX, pointY - 2);
                                }
                            }
                        }
                    }
                }
                // While recording on the route (routeMode 0, not paused) and with crossX and
                // crossY set, two lines join the GPS point to the next point and to the nearest
                // point.
                if (nearestIndex != -1 && this.app.recording && this.crossX != 0 && this.crossY != 0 && this.mapModel.routeMode == 0 && !this.routePaused) {
                    // A reversed route is walked backwards, so its next point is nearestIndex - 1.
                    if (route.reversed) {
                        if (nearestIndex - 1 > -1) {
                            this.trackPoint = (RoutePoint)this.trackPoints.elementAt(nearestIndex - 1);
                        }
                        else {
                            this.trackPoint = null;
                        }
                    }
                    else if (nearestIndex + 1 < pointCount) {
                        this.trackPoint = (RoutePoint)this.trackPoints.elementAt(nearestIndex + 1);
                    }
                    else {
                        this.trackPoint = null;
                    }
                    if (this.trackPoint != null) {
                        final int x = this.lonToX(this.trackPoint.lon);
                        final int y = this.latToY(this.trackPoint.lat);
                        if (route.reversed) {
                            graphics.setColor(128, 0, 128);
                        }
                        else {
                            graphics.setColor(255, 0, 255);
                        }
                        graphics.drawLine(this.crossX, this.crossY, x, y);
                        graphics.drawLine(this.crossX + 1, this.crossY, x + 1, y);
                        graphics.drawLine(this.crossX, this.crossY + 1, x, y + 1);
                        graphics.drawLine(this.crossX - 1, this.crossY, x - 1, y);
                        graphics.drawLine(this.crossX, this.crossY - 1, x, y - 1);
                        graphics.drawLine(this.crossX + 2, this.crossY, x + 2, y);
                        graphics.drawLine(this.crossX, this.crossY + 2, x, y + 2);
                        graphics.drawLine(this.crossX - 2, this.crossY, x - 2, y);
                        graphics.drawLine(this.crossX, this.crossY - 2, x, y - 2);
                    }
                    if (nearestIndex < pointCount && nearestIndex > -1) {
                        this.trackPoint = (RoutePoint)this.trackPoints.elementAt(nearestIndex);
                        final int x = this.lonToX(this.trackPoint.lon);
                        final int y = this.latToY(this.trackPoint.lat);
                        // The shades swap with direction, so the line to the next point and the
                        // line to the nearest point always differ.
                        if (route.reversed) {
                            graphics.setColor(255, 0, 255);
                        }
                        else {
                            graphics.setColor(128, 0, 128);
                        }
                        graphics.drawLine(this.crossX, this.crossY, x, y);
                        graphics.drawLine(this.crossX + 1, this.crossY, x + 1, y);
                        graphics.drawLine(this.crossX, this.crossY + 1, x, y + 1);
                        graphics.drawLine(this.crossX - 1, this.crossY, x - 1, y);
                        graphics.drawLine(this.crossX, this.crossY - 1, x, y - 1);
                        graphics.drawLine(this.crossX + 2, this.crossY, x + 2, y);
                        graphics.drawLine(this.crossX, this.crossY + 2, x, y + 2);
                        graphics.drawLine(this.crossX - 2, this.crossY, x - 2, y);
                        graphics.drawLine(this.crossX, this.crossY - 2, x, y - 2);
                    }
                }
                // Start and end icons are drawn 1 px right and 2 px below the point, anchored at
                // their bottom centre.
                if (route.pointCount() > 0) {
                    this.trackPoint = route.startPoint();
                    if (this.trackPoint.visible) {
                        this.drawPointIcon(graphics, this.lonToX(this.trackPoint.lon) + 1, this.latToY(this.trackPoint.lat) + 2, 1);
                    }
                }
            }
            if (route.reversed) {
                this.trackPoint = route.endPoint();
                if (this.trackPoint.visible) {
                    this.drawPointIcon(graphics, this.lonToX(this.trackPoint.lon) + 1, this.latToY(this.trackPoint.lat) + 2, 2);
                }
            }
            // The scratch references are cleared so the route's points are not held after drawing.
            this.trackPoint = null;
            this.trackPoints = null;
        }
        catch (Exception ex) {
        		logMessage(" drTour " + ex.toString());
        }
    }
    
    /**
     * Icon codes: 0 north, 1 route start, 2 route end, 6 favourite, 7 POI, and 8 to 15 direction
     * arrows loaded on first use. Other codes draw nothing.
     */
    private void drawPointIcon(final Graphics graphics, final int x, final int y, final int iconType) {
        try {
            switch (iconType) {
                case 0: {
                    graphics.drawImage(this.northIcon, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 1: {
                    graphics.drawImage(this.routeStartIcon, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 2: {
                    graphics.drawImage(this.routeEndIcon, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 6: {
                    graphics.drawImage(this.favIcon, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 7: {
                    graphics.drawImage(this.poiIcon, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 8: {
                    // Arrow images load on first use; a failed load is logged and nothing is
                    // drawn.
                    if (this.arrow0 == null) {
                        this.arrow0 = Image.createImage("/icons/r0.png");
                    }
                    graphics.drawImage(this.arrow0, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 9: {
                    if (this.arrow45 == null) {
                        this.arrow45 = Image.createImage("/icons/r45.png");
                    }
                    graphics.drawImage(this.arrow45, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 10: {
                    if (this.arrow90 == null) {
                        this.arrow90 = Image.createImage("/icons/r90.png");
                    }
                    graphics.drawImage(this.arrow90, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 11: {
                    if (this.arrow135 == null) {
                        this.arrow135 = Image.createImage("/icons/r135.png");
                    }
                    graphics.drawImage(this.arrow135, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 12: {
                    if (this.arrow180 == null) {
                        this.arrow180 = Image.createImage("/icons/r180.png");
                    }
                    graphics.drawImage(this.arrow180, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 13: {
                    if (this.arrow225 == null) {
                        this.arrow225 = Image.createImage("/icons/r225.png");
                    }
                    graphics.drawImage(this.arrow225, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 14: {
                    if (this.arrow270 == null) {
                        this.arrow270 = Image.createImage("/icons/r270.png");
                    }
                    graphics.drawImage(this.arrow270, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case 15: {
                    if (this.arrow315 == null) {
                        this.arrow315 = Image.createImage("/icons/r315.png");
                    }
                    graphics.drawImage(this.arrow315, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            }
        }
        catch (Exception ex) {
        		logMessage(" drPo " + ex.toString());
        }
    }
    
    public final void drawMenu(final Graphics graphics) {
        try {
            if (this.menuItems != null) {
                // While a sub-menu is open the main list keeps listSelection highlighted, and the
                // sub-menu is drawn over it from a quarter of the width minus 10.
                this.drawList(graphics, this.menuItems, 0, (this.subMenuItems == null) ? this.selectedIndex : this.listSelection, true, this.mainTextWidth);
            }
            if (this.subMenuItems == null) {
                return;
            }
            this.drawList(graphics, this.subMenuItems, (int)(this.width * 0.25) - 10, this.selectedIndex, false, this.subTextWidth);
        }
        catch (Exception ex) {
            logMessage(" drCo " + ex.toString());
        }
    }
    
    private void drawList(final Graphics graphics, final Vector items, final int x, final int selected, final boolean primary, final int maxTextWidth) {
        this.listSize = items.size();
        graphics.setFont(MainApp.listFont);
        // The panel is at most three quarters of the width, narrowed to text plus arrow plus 15
        // px. Example: width 240 gives 180; 100 px of text with a 20 px arrow gives 135.
        int panelWidth = (int)(this.width * 0.75);
        // Panel and row images are built once per menu level and kept until closeMenu drops
        // them. Low memory mode keeps no images and draws rounded rectangles instead.
        if ((primary && this.mainPanelImage == null) || (!primary && this.subPanelImage == null)) {
            Image top = null;
            Image rightCorner = null;
            Image leftCorner = null;
            Image rowRight = null;
            Image rowLeft = null;
            Image rowBackground = null;
            try {
                // The top strip and both arrows are loaded even under lowMemory, since sizes are
                // taken from them.
                top = Image.createImage("/icons/contop.png");
                this.listArrow = Image.createImage("/icons/listarrow.png");
                this.listArrowRight = Image.createImage("/icons/listright.png");
                if (!this.app.lowMemory) {
                    leftCorner = Image.createImage("/icons/conleft.png");
                    rightCorner = Image.createImage("/icons/conright.png");
                    rowRight = Image.createImage("/icons/listright_empty.png");
                    rowLeft = Image.createImage("/icons/listleft.png");
                    rowBackground = Image.createImage("/icons/listbg.png");
                }
            }
            catch (IOException ex) {
                logMessage(" conicons " + ex.toString());
            }
            if (maxTextWidth < panelWidth) {
                panelWidth = maxTextWidth + this.listArrow.getWidth() + 15;
            }
            final int rowWidth = panelWidth - this.listArrow.getWidth();
            if (!this.app.lowMemory) {
                // The highlight row is the background image tiled between left and right caps, as
                // wide as the panel minus the arrow.
                final Image rowImage = Image.createImage(rowWidth, rowBackground.getHeight());
                final Graphics rowGraphics = rowImage.getGraphics();
                for (int px = rowLeft.getWidth(); px < rowImage.getWidth() - rowRight.getWidth(); ++px) {
                    rowGraphics.drawImage(rowBackground, px, 0, Graphics.TOP | Graphics.HCENTER);
                }
                rowGraphics.drawImage(rowLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
                rowGraphics.drawImage(rowRight, rowImage.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
                if (primary) {
                    this.mainRowImage = rowImage;
                }
                else {
                    this.subRowImage = rowImage;
                }
            }
            // The arrow height doubles as row height. Example: top height 10 and row height 24
            // give (130 + 10 + 24 - 27) / 24 = 5 rows.
            final int rowHeight = this.listArrow.getHeight();
            this.visibleRows = (130 + top.getHeight() + rowHeight - 27) / rowHeight;
            if (this.visibleRows >= this.listSize) {
                this.visibleRows = this.listSize;
                // Short lists shrink the panel to their own rows.
                this.listHeight = this.listSize * rowHeight + 23;
            }
            else {
                this.listHeight = this.visibleRows * rowHeight + 23;
            }
            if (!this.app.lowMemory) {
                // The panel is the top strip tiled across, a green body, black side lines and the
                // two corner images.
                final Image panel = Image.createImage(panelWidth, this.listHeight);
                final Graphics panelGraphics = panel.getGraphics();
                for (int px = 0; px < panel.getWidth(); ++px) {
                    panelGraphics.drawImage(top, px, 0, Graphics.TOP | Graphics.HCENTER);
                }
                panelGraphics.setColor(95, 165, 24);
                panelGraphics.fillRect(0, top.getHeight(), panel.getWidth(), this.listHeight);
                panelGraphics.setColor(0, 0, 0);
                panelGraphics.drawLine(0, top.getHeight(), 0, this.listHeight);
                panelGraphics.drawLine(panel.getWidth() - 1, top.getHeight(), panel.getWidth() - 1, this.listHeight);
                panelGraphics.drawImage(leftCorner, 0, 0, Graphics.TOP | Graphics.LEFT);
                panelGraphics.drawImage(rightCorner, panel.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
                panelGraphics.drawLine(0, leftCorner.getHeight(), 0, panel.getHeight());
                panelGraphics.drawLine(panelWidth - 1, rightCorner.getHeight(), panelWidth - 1, panel.getHeight());
                // getRGB with the panel width as scan length stores pixel (x, y) at x + y *
                // panelWidth, which the corner masks below rely on.
                final int[] array = new int[panel.getWidth() * panel.getHeight()];
                panel.getRGB(array, 0, panel.getWidth(), 0, 0, panel.getWidth(), panel.getHeight());
                // round off the top corners by making their pixels (partly) transparent
                array[0] &= 0xFFFFFF;
                array[1] &= 0xFFFFFF;
                array[2] &= 0xFFFFFF;
                array[3] &= 0xFFFFFF;
                array[4] &= 0xFFFFFF;
                array[5] &= 0xFFFFFF;
                // The masks keep the colour and lower the alpha: 0x00 clears a pixel, 0x40 and
                // 0x80 leave about a quarter and a half of it.
                array[0 + 1 * panelWidth] = (array[0 + 1 * panelWidth] & 0xFFFFFF);
                array[1 + 1 * panelWidth] = (array[1 + 1 * panelWidth] & 0xFFFFFF);
                array[2 + 1 * panelWidth] = (array[2 + 1 * panelWidth] & 0x40FFFFFF);
                array[3 + 1 * panelWidth] = (array[3 + 1 * panelWidth] & 0x80FFFFFF);
                array[0 + 2 * panelWidth] = (array[0 + 2 * panelWidth] & 0xFFFFFF);
                array[1 + 2 * panelWidth] = (array[1 + 2 * panelWidth] & 0x40FFFFFF);
                array[2 + 2 * panelWidth] = (array[2 + 2 * panelWidth] & 0x80FFFFFF);
                array[0 + 3 * panelWidth] = (array[0 + 3 * panelWidth] & 0xFFFFFF);
                array[1 + 3 * panelWidth] = (array[1 + 3 * panelWidth] & 0x40FFFFFF);
                array[0 + 4 * panelWidth] = (array[0 + 4 * panelWidth] & 0xFFFFFF);
                array[1 + 4 * panelWidth] = (array[1 + 4 * panelWidth] & 0x40FFFFFF);
                // The same pattern is mirrored at the right end of rows 0 to 4.
                array[panelWidth - 1] &= 0xFFFFFF;
                array[panelWidth - 2] &= 0xFFFFFF;
                array[panelWidth - 3] &= 0xFFFFFF;
                array[panelWidth - 4] &= 0xFFFFFF;
                array[panelWidth - 5] &= 0xFFFFFF;
                array[panelWidth - 6] &= 0xFFFFFF;
                array[panelWidth - 1 + 1 * panelWidth] = (array[panelWidth - 1 + 1 * panelWidth] & 0xFFFFFF);
                array[panelWidth - 2 + 1 * panelWidth] = (array[panelWidth - 2 + 1 * panelWidth] & 0xFFFFFF);
                array[panelWidth - 3 + 1 * panelWidth] = (array[panelWidth - 3 + 1 * panelWidth] & 0x40FFFFFF);
                array[panelWidth - 4 + 1 * panelWidth] = (array[panelWidth - 4 + 1 * panelWidth] & 0x80FFFFFF);
                array[panelWidth - 1 + 2 * panelWidth] = (array[panelWidth - 1 + 2 * panelWidth] & 0xFFFFFF);
                array[panelWidth - 2 + 2 * panelWidth] = (array[panelWidth - 2 + 2 * panelWidth] & 0x40FFFFFF);
                array[panelWidth - 3 + 2 * panelWidth] = (array[panelWidth - 3 + 2 * panelWidth] & 0x80FFFFFF);
                array[panelWidth - 1 + 3 * panelWidth] = (array[panelWidth - 1 + 3 * panelWidth] & 0xFFFFFF);
                array[panelWidth - 2 + 3 * panelWidth] = (array[panelWidth - 2 + 3 * panelWidth] & 0x40FFFFFF);
                array[panelWidth - 1 + 4 * panelWidth] = (array[panelWidth - 1 + 4 * panelWidth] & 0xFFFFFF);
                array[panelWidth - 2 + 4 * panelWidth] = (array[panelWidth - 2 + 4 * panelWidth] & 0x40FFFFFF);
                final Image rgbImage = Image.createRGBImage(array, panelWidth, panel.getHeight(), true);
                if (primary) {
                    this.mainPanelImage = rgbImage;
                }
                else {
                    this.subPanelImage = rgbImage;
                }
            }
        }
        // panelWidth is local, so the narrowing is repeated on every draw.
        if (maxTextWidth < panelWidth) {
            panelWidth = maxTextWidth + this.listArrow.getWidth() + 15;
        }
        final int rowHeight = this.listArrow.getHeight();
        // The row count is recomputed on each draw from a fixed 151 px; with row height 24 that
        // gives (151 + 24 - 27) / 24 = 6.
        this.visibleRows = (151 + rowHeight - 27) / rowHeight;
        if (this.visibleRows >= this.listSize) {
            this.visibleRows = this.listSize;
            this.listHeight = this.listSize * rowHeight + 23;
        }
        else {
            this.listHeight = this.visibleRows * rowHeight + 23;
        }
        final int rowWidth = panelWidth - this.listArrow.getWidth();
        final int rightEdge = x + panelWidth;
        graphics.setColor(114, 175, 30);
        if (primary) {
            if (this.app.lowMemory) {
                // The panel sits 26 px above the bottom. Example: height 320 and listHeight 167
                // put its top at y 127.
                graphics.fillRoundRect(x + 5, this.height - this.listHeight - 26, panelWidth, this.listHeight, 10, 10);
            }
            else {
                graphics.drawImage(this.mainPanelImage, x + 5, this.height - this.listHeight - 26, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.app.lowMemory) {
            graphics.fillRoundRect(x + 5, this.height - this.listHeight - 26, panelWidth, this.listHeight, 10, 10);
        }
        else {
            graphics.drawImage(this.subPanelImage, x + 5, this.height - this.listHeight - 26, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0, 0, 0);
        // A down triangle shows while items remain below the selection and not all of them fit.
        if (selected < this.listSize - 1 && this.visibleRows < this.listSize) {
            graphics.fillTriangle(x + 20, this.height - 38, x + 10, this.height - 38, x + 15, this.height - 28);
        }
        int itemIndex = 0;
        int firstVisible = this.listOffset;
        // Scrolling applies to the active list only; the main list behind a sub-menu is drawn from
        // item 0 with no up triangle.
        if ((primary && this.subMenuItems == null) || !primary) {
            if (this.listOffset > 0) {
                graphics.fillTriangle(x + 30, this.height - 28, x + 20, this.height - 28, x + 25, this.height - 38);
            }
            if (this.listOffset < 0) {
                itemIndex = 0;
            }
            else {
                itemIndex = this.listOffset;
            }
        }
        else {
            firstVisible = 0;
        }
        // Text starts 15 px below the panel top; row images are centred on the text line.
        final int textY = this.height - this.listHeight - 15;
        final int imageY = textY - (this.listArrow.getHeight() - MainApp.listFont.getHeight()) / 2;
        for (int row = 0; row < this.visibleRows && row < this.listSize && this.listSize > itemIndex; ++row, ++itemIndex) {
            // selected - firstVisible converts the item index to its row on screen.
            if (row == selected - firstVisible) {
                this.selectedText = items.elementAt(itemIndex).toString();
                if (this.app.lowMemory) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRoundRect(rightEdge - rowWidth, imageY + (rowHeight * row + 3), rowWidth, 21, 10, 10);
                }
                else if (primary) {
                    graphics.drawImage(this.mainRowImage, rightEdge, imageY + (rowHeight * row + 3), Graphics.TOP | Graphics.RIGHT);
                }
                else {
                    graphics.drawImage(this.subRowImage, rightEdge, imageY + (rowHeight * row + 3), Graphics.TOP | Graphics.RIGHT);
                }
                // A '...' item also gets the right-pointing arrow on its highlight.
                if (items.elementAt(itemIndex).toString().endsWith("...")) {
                	graphics.drawImage(this.listArrowRight, rightEdge, imageY + (rowHeight * row + 3), Graphics.TOP | Graphics.RIGHT);
                }
                graphics.setColor(255, 255, 255);
                if (MainApp.listFont.stringWidth(this.selectedText) >= rowWidth) {
                    // long selected entries scroll through their text
                    graphics.drawString(ellipsize(this.selectedText.substring(this.listScrollTick, this.selectedText.length()), rowWidth, false), x + 14, textY + (rowHeight * row + 3), 0);
                    ++this.listScrollTick;
                    // The offset wraps after half the text. Example: a 30-character entry scrolls
                    // through offsets 0 to 15.
                    if (this.listScrollTick > this.selectedText.length() / 2) {
                        this.listScrollTick = 0;
                    }
                }
                else {
                    graphics.drawString(items.elementAt(itemIndex).toString(), x + 14, textY + (rowHeight * row + 3), 0);
                }
                graphics.setColor(0, 0, 0);
            }
            else {
                // Other rows show the plain arrow for '...' items and are cut with '...' when too
                // wide.
                if (items.elementAt(itemIndex).toString().endsWith("...")) {
                    graphics.drawImage(this.listArrow, rightEdge, imageY + (rowHeight * row + 3), Graphics.TOP | Graphics.RIGHT);
                }
                if (MainApp.listFont.stringWidth(items.elementAt(itemIndex).toString()) >= rowWidth) {
                	graphics.drawString(ellipsize(items.elementAt(itemIndex).toString(), rowWidth, true), x + 14, textY + (rowHeight * row + 3), 0);
                }
                else {
                	graphics.drawString(items.elementAt(itemIndex).toString(), x + 14, textY + (rowHeight * row + 3), 0);
                }
            }
        }
        // selectedText only holds a value while the list is being drawn.
        this.selectedText = null;
    }
    
    private static String ellipsize(final String text, final int maxWidth, final boolean addDots) {
        String suffix = "";
        if (addDots) {
            suffix = "...";
        }
        int length;
        // Drops characters from the end until text plus suffix fits; if nothing fits, only the
        // suffix is returned.
        for (length = text.length(); length > 0 && MainApp.listFont.stringWidth(text.substring(0, length) + suffix) > maxWidth; --length) {}
        return text.substring(0, length) + suffix;
    }
    
    private void drawCross(final Graphics graphics) {
        try {
            // Over a POI the focus cursor replaces everything, and crossX and crossY keep their
            // last values.
            if (this.hasPoi && !this.followGps) {
                graphics.drawImage(this.cursorFocus, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            // With a fix level above 1 the GPS point sits at the screen centre while following,
            // else at its projected position with the plain cursor at the centre.
            if (this.gpsFixLevel > 1) {
                try {
                    if (this.followGps) {
                        this.crossX = this.width / 2;
                        this.crossY = this.height / 2;
                    }
                    else {
                        this.crossX = this.lonToX(this.gpsLon);
                        this.crossY = this.latToY(this.gpsLat);
                    }
                    if (!this.followGps) {
                        graphics.drawImage(this.cursorStandard, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // blink between the plain point and the point with heading arrow
                    switch (this.crossFrame) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            graphics.drawImage(this.pointIcon, this.crossX, this.crossY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            if (this.course != -10000) {
                                // The heading pointer needs a valid course. With length 9,
                                // distance factor 1.1 and size factor 1.9 its base lies about 9.9
                                // px from the point and its tip about 27 px.
                                drawPointer(graphics, this.course, 9, this.crossX, this.crossY, 1.1f, 1.9f, 0, 16744512);
                            }
                            graphics.drawImage(this.pointSelectedIcon, this.crossX, this.crossY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                    }
                    // Sixteen paints make one blink cycle.
                    ++this.crossFrame;
                    if (this.crossFrame <= 15) {
                        return;
                    }
                    this.crossFrame = 0;
                    return;
                }
                catch (Exception ex) {
                    logMessage(" cross: " + ex.toString());
                    return;
                }
            }
            // Without a usable position the point is hidden, and zero coordinates switch off
            // drawRoute's guide lines.
            this.crossX = 0;
            this.crossY = 0;
            graphics.drawImage(this.cursorStandard, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception ex) {
            logMessage(" drCr " + ex.toString());
        }
    }
    
    private void drawGprsActivity(final Graphics graphics) {
        // Shown only once a position exists and the model is online; each paint loads the next of
        // four images.
        if (this.hasPosition && !this.mapModel.offline) {
            try {
                if (this.gprsFrame == 0) {
                    this.gprsIcon = Image.createImage("/icons/gprsactivity.png");
                }
                else if (this.gprsFrame == 1) {
                    this.gprsIcon = Image.createImage("/icons/gprsactivity1.png");
                }
                else if (this.gprsFrame == 2) {
                    this.gprsIcon = Image.createImage("/icons/gprsactivity2.png");
                }
                else if (this.gprsFrame == 3) {
                    this.gprsIcon = Image.createImage("/icons/gprsactivity3.png");
                }
                ++this.gprsFrame;
                if (this.gprsFrame > 3) {
                    this.gprsFrame = 0;
                }
                // Placed 35 px in from the right edge and 35 px above the footer.
                graphics.drawImage(this.gprsIcon, this.width - 35, this.height - this.menuBar.getHeight() - 35, 0);
            }
            catch (Exception ex) {
                logMessage(" activ" + this.gprsFrame + " " + ex.toString());
            }
        }
    }
    
    public final void followGps(final boolean showMessage) {
        // Does nothing while already following.
        if (!this.followGps) {
            try {
                if (this.gpsFixLevel > 1) {
                    this.followGps = true;
                    // keepFollowing true stops setPosition from clearing the flag just set.
                    this.setPosition(this.gpsLat, this.gpsLon, this.followGps);
                }
                else {
                    // Without a position the message appears only when showMessage is true.
                    if (!showMessage) {
                        return;
                    }
                    this.app.dialog.show(1, 0, "Es stehen noch keine GPS Daten zur Verfügung.", false);
                }
            }
            catch (Exception ex) {
                logMessage(" follON " + ex.toString());
            }
        }
    }
    
    public final void updateGpsState() {
        try {
            int fixLevel = 0;
            // forget the last fix after 20 seconds without data
            if (this.lastGpsTime != 0L && System.currentTimeMillis() - this.lastGpsTime > 20000L) {
                // Stale data is replaced by an empty sample and the -10000 markers, and
                // lastGpsTime goes back to 0 so this runs once per loss.
                this.lastFix = new SpeedData();
                this.speed = -10000;
                this.altitude = -10000;
                this.satelliteCount = 0;
                this.course = -10000;
                this.lastGpsTime = 0L;
            }
            // Levels: 0 no running source, 1 source running but no satellites, 2 to 4 a position
            // with up to 3, up to 5, or more satellites. A fix counts only when its latitude and
            // longitude are both nonzero.
            if (this.lastFix != null && this.lastFix.latitude != 0.0 && this.lastFix.longitude != 0.0) {
                if (this.satelliteCount <= 3) {
                    fixLevel = 2;
                }
                else if (this.satelliteCount <= 5) {
                    fixLevel = 3;
                }
                else {
                    fixLevel = 4;
                }
            }
            // With a running receiver or location API, a missing sample or fix status 0 lowers the
            // level to 1; a sample with status above 0 keeps the level from its position.
            if ((this.gpsConnection != null && this.gpsConnection.isRunning()) || this.app.locationApiActive) {
                if (this.lastFix == null || this.lastFix.fixStatus == 0) {
                    fixLevel = 1;
                }
            }
            else {
                // No running source means level 0 regardless of the last sample.
                fixLevel = 0;
                this.satelliteCount = 0;
            }
            if (fixLevel > 1 && this.lastFix != null) {
                if (this.followGps) {
                    // Until the model is located, an already centred map scrolls to the new
                    // position; otherwise the position is set directly.
                    if (!this.mapModel.located) {
                        if ((this.lat != 0.0 || this.lon != 0.0) && this.mapModel.centered) {
                            this.mapModel.scrollTo(this.lastFix.latitude, this.lastFix.longitude);
                        }
                        else {
                            this.setPosition(this.lastFix.latitude, this.lastFix.longitude, true);
                        }
                    }
                    // While following, the map centre always becomes the GPS position.
                    this.lat = this.lastFix.latitude;
                    this.lon = this.lastFix.longitude;
                }
                // gpsLat and gpsLon take every usable sample, following or not.
                this.gpsLat = this.lastFix.latitude;
                this.gpsLon = this.lastFix.longitude;
            }
            // With no position and no source, a pending, stored or default position is restored.
            if (this.lat == 0.0 && this.lon == 0.0 && fixLevel == 0) {
                this.restorePosition();
            }
            try {
                // The rest runs only when the level changes: it may offer a jump to the first
                // position (dialog 20) and swaps the GPS icon.
                if (fixLevel == this.gpsFixLevel) {
                    return;
                }
                if (this.app.waitingForFix && fixLevel > 1) {
                    this.app.waitingForFix = false;
                    this.app.dialog.show(2, 20, "GPS Signal empfangen! Zu dieser Position springen?", true);
                }
                this.gpsFixLevel = fixLevel;
                switch (this.gpsFixLevel) {
                    case 0: {
                        this.gpsIcon = Image.createImage("/icons/gps_noconn.png");
                        break;
                    }
                    case 1: {
                        this.gpsIcon = Image.createImage("/icons/gps_nosignal.png");
                        break;
                    }
                    case 2: {
                        this.gpsIcon = Image.createImage("/icons/gps_low.png");
                        break;
                    }
                    case 3: {
                        this.gpsIcon = Image.createImage("/icons/gps_middle.png");
                        break;
                    }
                    case 4: {
                        this.gpsIcon = Image.createImage("/icons/gps_full.png");
                        break;
                    }
                }
                this.app.viewManager.markDirty();
            }
            catch (Exception ex) {
                logMessage(" gpsicon " + ex.toString());
            }
        }
        catch (Exception ex) {
        		logMessage(" checksat " + ex.toString());
        }
    }
    
    public final void drawGpsIcon(final Graphics graphics, final int x, final int y) {
        if (this.gpsIcon != null) {
            // The record icon shows while recording; the GPS icon is always placed right of its
            // width plus 2 px.
            if (this.app.recording && this.recordIcon != null) {
                graphics.drawImage(this.recordIcon, x, y, Graphics.VCENTER | Graphics.LEFT);
            }
            graphics.drawImage(this.gpsIcon, x + this.recordIcon.getWidth() + 2, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }
    
    /**
     * Needs app.route or app.trackRoute. Example for "Wandern" with ascent 100, 60 minutes, 50 %
     * moving and weightFactor 1: (5 + 96 * 1.5) * 60 * 0.5 = 4470. An unknown activity or a
     * weightFactor of 0 adds nothing. The result is the highest estimate so far, since maxEstimate
     * is only ever raised, truncated to two decimals.
     */
    public final double computeEstimate() {
        double estimate = 0.0;
        double baseRate = 0.0;
        double reference = 0.0;
        double factor = 0.0;
        // Each activity sets a base rate, a reference subtracted from the ascent and a factor for
        // the difference; an empty or unknown activity leaves all three 0.
        if (!this.app.sport.equals("")) {
            if (this.app.sport.equals("Wandern")) {
                baseRate = 5.0;
                reference = 4.0;
                factor = 1.5;
            }
            else if (this.app.sport.equals("Mountainbike")) {
                baseRate = 8.3;
                reference = 12.0;
                factor = 0.5;
            }
            else if (this.app.sport.equals("Radfahren")) {
                baseRate = 7.0;
                reference = 20.0;
                factor = 0.3;
            }
            else if (this.app.sport.equals("Walking")) {
                baseRate = 5.0;
                reference = 7.0;
                factor = 0.9;
            }
            else if (this.app.sport.equals("Laufen")) {
                baseRate = 10.0;
                reference = 12.0;
                factor = 0.5;
            }
            else if (this.app.sport.equals("Langlaufen")) {
                baseRate = 7.5;
                reference = 12.0;
                factor = 0.5;
            }
            else if (this.app.sport.equals("Alpinski")) {
                baseRate = 4.0;
                reference = 15.0;
                factor = 0.3;
            }
            else if (this.app.sport.equals("Schneemobil")) {
                baseRate = 3.0;
                reference = 50.0;
                factor = 0.1;
            }
            else if (this.app.sport.equals("Skitouren")) {
                baseRate = 7.0;
                reference = 4.0;
                factor = 0.3;
            }
        }
        if (baseRate != 0.0 && this.app.weightFactor != 0.0) {
            // Ascent comes from the track when one exists, else from the route.
            final double ascent = (this.app.trackRoute != null) ? this.app.trackRoute.ascent() : this.app.route.ascent();
            // The rate is scaled by minutes since startTime, the moving share and weightFactor.
            estimate = (baseRate + (ascent - reference) * factor) * ((System.currentTimeMillis() - this.startTime) / 60000.0) * (this.movingPercent / 100.0) * this.app.weightFactor;
        }
        if (estimate > this.maxEstimate) {
            this.maxEstimate = estimate;
        }
        return roundTo(this.maxEstimate, 2);
    }
    
    private static void drawArrow(final Graphics graphics, final int centerX, final int centerY, final int length, final double angle) {
        // dx and dy place the tip length pixels from the centre; angle 0 points up, and growing
        // angles turn it counter-clockwise on screen.
        final int dx = (int)(Math.sin(angle) * length);
        final int dy = (int)(Math.cos(angle) * length);
        graphics.translate(0, 0);
        final int tipX = centerX - dx;
        final int tipY = centerY - dy;
        // The side corners lie a third of the length out, perpendicular to the axis.
        final int leftX = centerX - dy / 3;
        final int leftY = centerY + dx / 3;
        final int tailX = centerX + dx;
        final int tailY = centerY + dy;
        final int rightX = centerX + dy / 3;
        final int rightY = centerY - dx / 3;
        // The front triangle and the tail triangle get different colours.
        graphics.setColor(16711680);
        graphics.fillTriangle(tipX, tipY, leftX, leftY, rightX, rightY);
        graphics.setColor(0);
        graphics.fillTriangle(leftX, leftY, tailX, tailY, rightX, rightY);
        graphics.translate(0, 0);
    }
    
    private static void drawPointer(final Graphics graphics, final double bearing, final int length, final float centerX, final float centerY, final float distanceFactor, final float sizeFactor, final int fillColor, final int lineColor) {
        // Compass bearings count clockwise from north; minus 90 turns them into screen angles from
        // the x axis, which with y pointing down also run clockwise. Example: bearing 90 gives
        // angle 0 and points right; bearing 0 gives 270 and points up.
        double angle = bearing - 90.0;
        if (angle < 0.0) {
            angle += 360.0;
        }
        final double radians = angle / 180.0 * Math.PI;
        final float endY = centerY + (float)(Math.sin(radians) * length);
        final float endX = centerX + (float)(Math.cos(radians) * length);
        // The base lies distanceFactor lengths out and the tip a further sizeFactor lengths; the
        // side corners are 0.4 of that step to either side.
        final float baseX = centerX + (endX - centerX) * distanceFactor;
        final float baseY = centerY + (endY - centerY) * distanceFactor;
        final float stepX = (endX - centerX) * sizeFactor;
        final float stepY = (endY - centerY) * sizeFactor;
        final float leftX = baseX + stepY * 0.4f;
        final float leftY = baseY - stepX * 0.4f;
        final float rightX = baseX - stepY * 0.4f;
        final float rightY = baseY + stepX * 0.4f;
        final float tipX = baseX + stepX;
        final float tipY = baseY + stepY;
        // Filled in fillColor, then outlined in lineColor.
        graphics.setColor(fillColor);
        graphics.fillTriangle((int)tipX, (int)tipY, (int)leftX, (int)leftY, (int)rightX, (int)rightY);
        graphics.setColor(lineColor);
        graphics.drawLine((int)tipX, (int)tipY, (int)leftX, (int)leftY);
        graphics.drawLine((int)leftX, (int)leftY, (int)rightX, (int)rightY);
        graphics.drawLine((int)rightX, (int)rightY, (int)tipX, (int)tipY);
    }
    
    private void drawRotatedIcon(final Graphics graphics, final int centerX, final int centerY, final int radius, double angle, int iconType) {
        // iconType 0 asks for an arrow chosen by angle; other values are drawn as given.
        if (iconType != 0) {
            int negative = 0;
            if (angle < 0.0) {
                negative = 1;
            }
            // Sectors are 45 degrees (pi/4) wide, centred on multiples of it, and tested on the
            // absolute angle. Example: 1.5 rad lies in 1.1781 to 1.9635 and picks icon 14.
            angle = Math.abs(angle);
            // pick one of the eight direction icons
            if ((angle >= 0.0 && angle < 0.3927) || (angle <= 6.2832 && angle >= 5.8905)) {
                iconType = 8;
            }
            if (angle >= 0.3927 && angle < 1.1781) {
                iconType = 15;
            }
            if (angle >= 1.1781 && angle < 1.9635) {
                iconType = 14;
            }
            if (angle >= 1.9635 && angle < 2.7489) {
                iconType = 13;
            }
            if (angle >= 2.7489 && angle < 3.5343) {
                iconType = 12;
            }
            if (angle >= 3.5343 && angle < 4.3197) {
                iconType = 11;
            }
            if (angle >= 4.3197 && angle < 5.1051) {
                iconType = 10;
            }
            if (angle >= 5.1051 && angle < 5.8905) {
                iconType = 9;
            }
            // The sign is restored so the icon is placed on the correct side.
            if (negative != 0) {
                angle *= -1.0;
            }
        }
        graphics.translate(0, 0);
        // The icon sits radius pixels from the centre in the same direction as drawArrow's tip.
        this.drawPointIcon(graphics, centerX - (int)(Math.sin(angle) * radius), centerY - (int)(Math.cos(angle) * radius), iconType);
        graphics.translate(0, 0);
    }
    
    public final void clearDirectionIcons() {
        // Frees the indicator background and all eight arrows; drawIndicator and drawPointIcon
        // reload them on demand.
        this.indicatorBg = null;
        this.arrow315 = null;
        this.arrow270 = null;
        this.arrow225 = null;
        this.arrow180 = null;
        this.arrow135 = null;
        this.arrow90 = null;
        this.arrow45 = null;
        this.arrow0 = null;
    }
    
    /**
     * The background reloads when routeMode changes. The pointer shows the bearing to the next
     * waypoint minus course, so up means that direction. The labels show "-" until
     * the fix level exceeds 1.
     */
    private void drawIndicator(final Graphics graphics, final Route route) {
        try {
            if (this.indicatorBg == null || this.lastRouteMode != this.mapModel.routeMode) {
                this.lastRouteMode = this.mapModel.routeMode;
                if (this.lastRouteMode > 0) {
                    this.indicatorBg = Image.createImage("/icons/off_bg.png");
                }
                else {
                    this.indicatorBg = Image.createImage("/icons/on_bg.png");
                }
            }
            // Panel centred 45 px from the right edge and 70 px above the bottom.
            graphics.drawImage(this.indicatorBg, this.width - 45, this.height - 70, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception ex) {
            logMessage(" indicator " + ex.toString());
        }
        // Pointer and distance labels appear only while recording along a route to follow;
        // otherwise the panel says that no tour is loaded.
        if (this.app.recording && route != null && route.reversed) {
            if (this.course != -10000) {
                try {
                    // Off the route the pointer aims at the model's nextWaypoint, on it at the
                    // route's next point.
                    if (this.mapModel.routeMode > 0) {
                        if (this.mapModel.nextWaypoint != null) {
                            drawPointer(graphics, this.bearingTo(this.mapModel.nextWaypoint.lat, this.mapModel.nextWaypoint.lon) - this.course, 40, this.width - 45, this.height - 70, 0.5f, 0.5f, 15132390, 0);
                        }
                    }
                    else {
                        drawPointer(graphics, this.bearingTo(route.nextPoint().lat, route.nextPoint().lon) - this.course, 40, this.width - 45, this.height - 70, 0.5f, 0.5f, 15132390, 0);
                    }
                }
                catch (Exception ex) {
                    logMessage(" indnextwp " + ex.toString());
                }
            }
            graphics.setFont(MainApp.smallFont);
            graphics.setColor(255, 255, 255);
            // The labels show the distance back to the route or to the target, as prepared by
            // recordTrack.
            if (this.mapModel.routeMode > 0) {
                graphics.drawString("Route", this.width - 45, this.height - 73, Graphics.BASELINE | Graphics.HCENTER);
                if (this.gpsFixLevel > 1) {
                    graphics.drawString(this.mapModel.routeLabel, this.width - 45, this.height - 71, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    graphics.drawString("-", this.width - 45, this.height - 71, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                graphics.drawString("Ziel", this.width - 45, this.height - 73, Graphics.BASELINE | Graphics.HCENTER);
                if (this.gpsFixLevel > 1) {
                    graphics.drawString(this.mapModel.targetLabel, this.width - 45, this.height - 71, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    graphics.drawString("-", this.width - 45, this.height - 71, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        else {
            graphics.setFont(MainApp.smallFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString("Keine", this.width - 45, this.height - 83, Graphics.BASELINE | Graphics.HCENTER);
            graphics.drawString("Tour", this.width - 45, this.height - 81, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("geladen!", this.width - 45, this.height - 81 + MainApp.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    private void drawCompass(final Graphics graphics) {
        try {
            // The image is loaded once and kept until the compass is switched off.
            if (this.compassImage == null) {
                this.compassImage = Image.createImage("/icons/compass.png");
            }
            graphics.drawImage(this.compassImage, 45, this.height - 70, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception ex) {
            logMessage(" compass " + ex.toString());
        }
        // The arrow and direction icon are drawn only when speed holds a value; it is converted
        // with Math.toRadians and used as the angle.
        if (this.speed != -10000) {
            drawArrow(graphics, 45, this.height - 70, 20, Math.toRadians(this.speed));
            this.drawRotatedIcon(graphics, 45, this.height - 70, 30, Math.toRadians(this.speed), 0);
        }
    }
    
    private double bearingTo(final double pointLat, final double pointLon) {
        // Differences are taken from the last GPS position, not from the map centre.
        final double deltaLat = pointLat - this.gpsLat;
        final double deltaLon = pointLon - this.gpsLon;
        double degrees = CoordinateConverter.angleOf(deltaLon, deltaLat) * 180.0 / Math.PI;
        // The angle from CoordinateConverter.angleOf is turned into degrees and wrapped into 0 to
        // 360.
        if (degrees < 0.0) {
            degrees += 360.0;
        }
        return degrees;
    }
    
    private void buildMenu(final int menuType, final Vector vector) {
        // Clears the target list and the scroll offset; the entries must match the labels
        // activateMenuItem compares.
        vector.removeAllElements();
        this.listOffset = 0;
        // Type 5 is the general options list, with favourite, exit and close entries depending on
        // edition flags.
        if (menuType == 5) {
            vector.addElement("Zeige Wetter");
            if (this.app.isActiveEdition || this.app.exitAllowed) {
                vector.addElement("Favoriten verwalten");
            }
            vector.addElement("Einstellungen");
            vector.addElement("Hilfe");
            vector.addElement("Über Outdoor von Alpcom");
            if (this.app.exitAllowed) {
                vector.addElement("Beenden");
                vector.addElement("Schließen");
                return;
            }
            return;
        }
        else {
            // Type 3 is the map sub-menu; each zoom entry appears only while that direction has a
            // level left within 0 to 3.
            if (menuType == 3) {
                if (this.app.zoomLevel > 0) {
                    vector.addElement("Zoom + (5)");
                }
                if (this.app.zoomLevel < 3) {
                    vector.addElement("Zoom - (0)");
                }
                if (!this.app.isActiveEdition) {
                    vector.addElement("Andere Wanderkarte");
                }
                // Offers the map type that is not shown.
                vector.addElement((this.app.mapType == 1) ? "Zeige F&B Wanderkarte" : "Zeige Straßenkarte");
                if (this.app.mapType == 0) {
                    vector.addElement("Karteninformation");
                }
                vector.addElement("Darstellung (#)");
                vector.addElement("Vollbild");
                vector.addElement("Legende");
                return;
            }
            if (menuType == 4) {
                // Type 4, the position sub-menu, stays empty until a longitude is known; 'Richtung
                // zeigen' also needs no route, a fix level above 1 and no GPS following.
                if (this.lon != 0.0) {
                    vector.addElement("Als Favorit speichern");
                    if (this.app.route == null && this.gpsFixLevel > 1 && !this.followGps) {
                        vector.addElement("Richtung zeigen");
                    }
                    vector.addElement("Kompass: " + ((!this.compassOn) ? "Aus" : "An"));
                    vector.addElement("Richtung: " + ((!this.directionOn) ? "Aus" : "An"));
                    vector.addElement("Koordinaten senden");
                    vector.addElement("Koordinaten eingeben");
                    vector.addElement("Zeige Wetter");
                    return;
                }
                return;
            }
            else {
                // Type 1 holds a single emergency entry.
                if (menuType == 1) {
                    vector.addElement("Bergrettung");
                    return;
                }
                // Types 0 and 2 share the rest, type 0 being the map's own menu.
                if (!this.app.mapServer.reconnectNeeded) {
                    vector.addElement("Verbinde mit Server");
                }
                if (this.gpsFixLevel == 0) {
                    vector.addElement("Mit GPS verbinden   ");
                }
                if (menuType == 0 && this.hasPoi) {
                    if (this.poi != null && this.poi.type.startsWith("st_")) {
                        vector.addElement("Startpunkt Details");
                    }
                    else {
                        vector.addElement("POI Details");
                    }
                }
                if (this.app.route != null && menuType == 0) {
                    // For a route being built (not reversed and not paused) the waypoint entries
                    // depend on whether it has points yet.
                    if (!this.app.route.reversed) {
                        if (!this.routePaused) {
                            if (this.app.route.pointCount() > 0) {
                                if (this.hasPoi) {
                                    vector.addElement("POI als Wegpunkt");
                                }
                                vector.addElement("Als Wegpunkt (1)");
                                vector.addElement("Letzten Wegpunkt löschen");
                                vector.addElement("Als Endpunkt");
                            }
                            if (this.app.route.pointCount() == 0) {
                                vector.addElement("Als Startpunkt");
                            }
                        }
                        // Before recording, such a route can be recorded automatically with a fix
                        // level above 1, or discarded.
                        if (!this.app.recording) {
                            if (this.gpsFixLevel > 1) {
                                vector.addElement("Wegpunkte automatisch setzen");
                            }
                            vector.addElement("Route verwerfen");
                        }
                    }
                    else if (!this.app.recording) {
                        // A route to follow can be started or turned around before recording.
                        if (this.gpsFixLevel > 1) {
                            vector.addElement("Route starten");
                        }
                        vector.addElement("Route retour");
                    }
                    if (this.app.recording) {
                        // Only the active edition offers pause and resume.
                        if (this.app.isActiveEdition) {
                            if (this.routePaused) {
                                vector.addElement("Route fortsetzen");
                            }
                            else {
                                vector.addElement("Route pausieren");
                            }
                        }
                        if (!this.routePaused) {
                            vector.addElement("Route beenden");
                            if (this.app.route != null && this.app.route.reversed && !this.app.viewingRecorded) {
                                vector.addElement("Route verlassen");
                            }
                        }
                    }
                }
                else {
                    // Without a route recording can be started, and the map menu adds search.
                    if (!this.app.recording) {
                        vector.addElement("Aufnahme starten");
                    }
                    if (menuType == 0) {
                        vector.addElement("Suchen");
                    }
                }
                // Menu type 2 gets the same recording controls as type 0.
                if (this.app.route != null && menuType == 2 && this.app.recording) {
                    if (this.app.isActiveEdition) {
                        if (this.routePaused) {
                            vector.addElement("Route fortsetzen");
                        }
                        else {
                            vector.addElement("Route pausieren");
                        }
                    }
                    if (!this.routePaused) {
                        vector.addElement("Route beenden");
                        if (this.app.route != null && this.app.route.reversed && !this.app.viewingRecorded) {
                            vector.addElement("Route verlassen");
                        }
                    }
                }
                // A route to follow, outside recording, can be inspected or discarded; mailing and
                // saving appear for kind 2 or for a reversed track.
                if (this.app.route != null && !this.app.recording && this.app.route.reversed) {
                    vector.addElement("Routendetails");
                    vector.addElement("Route verwerfen");
                    if (this.app.route.kind == 2) {
                        vector.addElement("Als E-Mail senden");
                        vector.addElement("Route speichern");
                    }
                    else if (this.app.trackRoute != null && !this.app.recording && this.app.trackRoute.reversed) {
                        vector.addElement("Als E-Mail senden");
                        vector.addElement("Route speichern");
                    }
                }
                // Following is offered only when not following and a position exists.
                if (!this.followGps && this.gpsFixLevel > 1) {
                    vector.addElement("GPS folgen (9)");
                }
                // The map menu links its three sub-menus; 'Ereignis melden' lacks the '...'
                // ending, so the right arrow does not open it.
                if (menuType == 0) {
                    vector.addElement("Karte...");
                    vector.addElement("Position...");
                    vector.addElement("Ereignis melden");
                }
                if (menuType == 2) {
                    vector.addElement("Roll. Statistik: " + ((!this.app.autoRollStatistics) ? "Aus" : "An"));
                }
                // 'Hilfe' ends every list except types 1, 3 and 4; builds that allow exiting add
                // 'Zurück' and 'Schließen'.
                vector.addElement("Hilfe");
                if (this.app.exitAllowed) {
                    vector.addElement("Zurück");
                    vector.addElement("Schließen");
                }
                return;
            }
        }
    }
    
    private void buildMenuBar() {
        try {
            // The footer is as wide as the screen and as tall as the centre key image; it is drawn
            // once here and rebuilt only when needsRedraw is set.
            this.menuBar = Image.createImage(this.width, MainApp.footerCenterKey.getHeight());
            final Graphics graphics = this.menuBar.getGraphics();
            graphics.setFont(MainApp.smallFont);
            graphics.drawImage(MainApp.footerHighlight, this.width / 2, this.menuBar.getHeight() - MainApp.footerHighlight.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0, 0, 0);
            boolean done = false;
            // While locked with no '*' pending, the footer shows only the highlight.
            if (this.keyLocked) {
                done = true;
            }
            // With '*' pending the left side names what the lock key will do: unlock or lock.
            if (this.keyLockArmed && this.keyLocked) {
                graphics.drawString("Freigabe", 12, this.menuBar.getHeight() - 23, Graphics.TOP | Graphics.LEFT);
                done = true;
            }
            else if (this.keyLockArmed && !this.keyLocked) {
                graphics.drawString("Sperren", 12, this.menuBar.getHeight() - 23, Graphics.TOP | Graphics.LEFT);
                done = true;
            }
            else if (this.menuOpen) {
                graphics.drawImage(MainApp.footerRightKey, this.width, this.menuBar.getHeight() - MainApp.footerRightKey.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                graphics.drawImage(MainApp.footerLeftKey, 0, this.menuBar.getHeight() - MainApp.footerLeftKey.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                graphics.drawImage(MainApp.footerCenterKey, this.width / 2, this.menuBar.getHeight() - MainApp.footerCenterKey.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                done = true;
            }
            if (done) {
                return;
            }
            graphics.drawImage(MainApp.footerRightKey, this.width, this.menuBar.getHeight() - MainApp.footerRightKey.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
            graphics.drawImage(MainApp.footerLeftKeyAlt, 0, this.menuBar.getHeight() - MainApp.footerLeftKeyAlt.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(MainApp.footerCenterKeyAlt, this.width / 2, this.menuBar.getHeight() - MainApp.footerCenterKeyAlt.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception ex) {
        		logMessage(" createM " + ex.toString());
        }
    }
    
    /**
     * The current map's copyright line as an image for the menu bar; empty until a map is chosen.
     * drawMenuBar builds it again when the map changes.
     */
    private Image createCopyrightIcon() {
        final String copyright = (this.app.currentMap != null) ? this.app.currentMap.copyright : "";
        final Image image = Image.createImage(MainApp.copyrightFont.stringWidth(copyright) + 2, MainApp.copyrightFont.getHeight());
        final Graphics graphics = image.getGraphics();
        graphics.setFont(MainApp.copyrightFont);
        graphics.setColor(0, 0, 0);
        graphics.drawString(copyright, 1, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }
    
    private void drawMenuBar(final Graphics graphics) {
        if (this.menuBar != null) {
            // The image is rebuilt here, before drawing, whenever key or menu state changed.
            if (this.needsRedraw) {
                this.buildMenuBar();
                this.needsRedraw = false;
            }
            graphics.drawImage(this.menuBar, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(0, 0, 0);
            graphics.setFont(MainApp.copyrightFont);
            if (this.app.mapType == 1) {
                graphics.drawString("© Trailmate, Tele Atlas", 1, this.height - this.menuBar.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            else if (!this.app.isActiveEdition) {
                // The text image is rebuilt only when the current map changes.
                if (this.copyrightMap != this.app.currentMap || this.copyrightIcon == null) {
                    this.copyrightMap = this.app.currentMap;
                    this.copyrightIcon = this.createCopyrightIcon();
                }
                graphics.drawImage(this.copyrightIcon, 1, this.height - this.menuBar.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            else if (this.app.gpsState != null) {
                graphics.drawString(this.app.gpsState.label, 1, this.height - this.menuBar.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
    
    /**
     * MONTH counts from 0, hence the + 1. The result looks like "05.03.".
     */
    public static String formatDate(final Date time) {
        MapCanvas.calendar.setTime(time);
        return padTwoDigits(MapCanvas.calendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(MapCanvas.calendar.get(Calendar.MONTH) + 1) + ".";
    }
    
    public static String formatTime(final Date time) {
        // 24-hour time such as '14:05'.
        MapCanvas.calendar.setTime(time);
        return padTwoDigits(MapCanvas.calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(MapCanvas.calendar.get(Calendar.MINUTE));
    }
    
    public static String formatDuration(final long start, final long end) {
        // A non-positive start or an end not after start gives '00:00'. Example: 5 400 000 ms is
        // 1.5 h, giving '01:30'.
        final double hours = ((start > 0L && end > start) ? end - start : 0.0) / 3600000.0;
        final int wholeHours = (int)Math.floor(hours);
        final int minutes = (int)Math.floor((hours - wholeHours) * 60.0);
        return padTwoDigits(wholeHours) + ":" + padTwoDigits(minutes);
    }
    
    public static String formatMinutes(final long start, final long end) {
        // Minutes and seconds; start 0 gives '00:00'. Example: 90 500 ms is about 1.508 min,
        // giving '01:30'.
        final double minutes = ((start > 0L) ? end - start : 0.0) / 60000.0;
        final int wholeMinutes = (int)Math.floor(minutes);
        final int seconds = (int)Math.floor((minutes - wholeMinutes) * 60.0);
        return padTwoDigits(wholeMinutes) + ":" + padTwoDigits(seconds);
    }
    
    public static String padTwoDigits(final int value) {
        // Values of 100 or more keep all their digits.
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }
    
    public static double roundTo(final double value, final int decimals) {
        double scale = 1.0;
        // scale becomes 10 to the power of decimals.
        if (decimals != 0) {
            for (int i = 1; i <= decimals; ++i) {
                scale *= 10.0;
            }
        }
        // The int cast truncates toward zero, so 2.789 to 2 places gives 2.78 and -1.25 to 1 place
        // gives -1.2.
        final int truncated = (int)(value * scale);
        final double result = truncated / scale;
        // With 0 decimals the truncated integer itself is returned.
        if (decimals != 0) {
            return result;
        }
        return truncated;
    }
    
    public static String formatDouble(final double value) {
        // Decimal comma: 1.5 becomes '1,5'.
        return String.valueOf(value).replace('.', ',');
    }
    
    public final void onFix(final SpeedData fix) {
        try {
            // Only samples with status above 0 count, and none while gpsLost is set.
            if (fix.fixStatus > 0 && !this.gpsLost) {
                this.lastGpsTime = System.currentTimeMillis();
                this.lastFix = fix;
                // The history shifts before the spike test, so a held spike still enters it as
                // lastSpeed.
                this.speedHistory2 = this.speedHistory1;
                this.speedHistory1 = this.lastSpeed;
                this.lastSpeed = fix.speed;
                // ignore sudden jumps until they are confirmed by the next value
                if (this.lastSpeed - ((this.speedSpike != -1.0) ? this.speedSpike : this.speedHistory1) > this.lastSpeed / 10.0 * 4.0) {
                    // A value is held back as a spike when it exceeds the reference by more than
                    // 40% of itself. The reference is the pending spike if there is one, else the
                    // previous value. Example: previous 10, new 20 gives 20 - 10 = 10 > 8, so 20
                    // is held and speed stays. A following 21 is compared with 20, and 1
                    // < 8.4, so it is accepted.
                    this.speedSpike = this.lastSpeed;
                }
                else {
                    // Accepted values are smoothed over the last three samples with weights 0.5,
                    // 0.3 and 0.2. For 21, 20 and 10 that is 10.5 + 6 + 2 = 18.5, stored as 18.
                    // maxSpeed keeps the highest smoothed value.
                    this.speedSpike = -1.0;
                    this.speed = (int)(this.lastSpeed * 0.5 + this.speedHistory1 * 0.3 + this.speedHistory2 * 0.2);
                    if (this.speed > this.maxSpeed) {
                        this.maxSpeed = this.speed;
                    }
                }
                // A bearing is derived only when no spike is pending, speed is at least 2.5 and
                // the course is a real value. The first bad sample sets courseInvalid. While it is set, a
                // good sample clears it but still yields -10000, so the bearing returns one sample
                // after the signal recovers.
                if (this.speedSpike != -1.0 || this.lastSpeed < 2.5 || Double.isNaN(fix.course) || fix.course == -1.0 || this.courseInvalid) {
                    this.course = -10000;
                    if (!this.courseInvalid) {
                        this.courseInvalid = true;
                    }
                    else if (this.lastSpeed >= 2.5 && !Double.isNaN(fix.course) && fix.course != -1.0) {
                        this.courseInvalid = false;
                    }
                }
                else {
                    this.headingHistory2 = this.headingHistory1;
                    this.headingHistory1 = this.headingHistory0;
                    this.headingHistory0 = (int)fix.course;
                    this.course = averageHeading(this.headingHistory0, this.headingHistory1, this.headingHistory2);
                }
                // avgAltitude is the mean of its previous value and the last two fix.altitude
                // values. It is seeded with the first value so the average does not start from 0,
                // and altitude is its integer part. Example: avg 100, previous 100, new 106 gives
                // 102.
                this.prevAltitude = this.lastAltitude;
                this.lastAltitude = fix.altitude;
                if (this.avgAltitude == 0.0) {
                    this.avgAltitude = this.lastAltitude;
                }
                this.avgAltitude = (this.avgAltitude + this.lastAltitude + this.prevAltitude) / 3.0;
                this.altitude = (int)this.avgAltitude;
                if (this.altitude > this.maxAltitude) {
                    this.maxAltitude = this.altitude;
                }
                // minAltitude 0 means no minimum recorded yet.
                if (this.minAltitude == 0 || this.altitude < this.minAltitude) {
                    this.minAltitude = this.altitude;
                }
                // Satellites are taken from every accepted sample, spike or not.
                this.satelliteCount = fix.satelliteCount;
            }
            else if (!this.gpsLost) {
                this.gpsLost = true;
            }
            else if (fix.fixStatus > 0) {
                this.gpsLost = false;
            }
            // The first call after the model is ready also refreshes the fix level once; later
            // calls do not.
            if (this.mapModel.fixInitialized) {
                return;
            }
            this.updateGpsState();
            this.mapModel.fixInitialized = true;
        }
        catch (Exception ex) {
        		logMessage(" newR " + ex.toString());
        }
    }
    
    // averages three compass headings, taking the wrap at 360 degrees into account
    private static int averageHeading(final int first, final int second, final int third) {
        // highest is the largest of the three, and min and max order the other two.
        int highest;
        int min;
        int max;
        if (first > second) {
            if (first > third) {
                highest = first;
                min = Math.min(second, third);
                max = Math.max(second, third);
            }
            else {
                highest = third;
                min = Math.min(first, second);
                max = Math.max(first, second);
            }
        }
        else if (second > third) {
            highest = second;
            min = Math.min(first, third);
            max = Math.max(first, third);
        }
        else {
            highest = third;
            min = Math.min(first, second);
            max = Math.max(first, second);
        }
        // Values more than 180 degrees above the smallest are moved down by 360 so all three lie
        // on one side of north. Example: 350, 10, 20 become -10, 10, 20 with mean 6.
        if (highest - min > 180) {
            highest -= 360;
        }
        if (max - min > 180) {
            max -= 360;
        }
        // Integer division truncates toward zero, and a negative mean is moved back into 0 to 359.
        // Example: 10, 350, 340 become 10, -10, -20, mean -6, result 354.
        int average = (min + max + highest) / 3;
        if (average < 0) {
            average += 360;
        }
        return average;
    }
    
    public final void startRepaintThread() {
        // Repaints the game screen about every 110 ms; a second call replaces the field, so the
        // earlier loop ends.
        MapCanvas.repaintThread = new Thread() {
            public final void run() {
                while (MapCanvas.getRepaintThread() == Thread.currentThread()) {
                    try {
                        MapCanvas.getScreen(MapCanvas.this).repaint();
                        // Flushes the logger after the repaint when requested and a logger exists.
                        if (MapCanvas.this.repaintRequested && MapCanvas.getLogger() != null) {
                            MapCanvas.getLogger().flush();
                        }
                        // An interrupt only cuts the sleep short; the loop condition is checked
                        // again.
                        sleep(110L);
                    }
                    catch (InterruptedException ex) {}
                }
            }
        };
        MapCanvas.repaintThread.start();
    }
    
    public static void stopRepaintThread() {
        // Clearing the field ends the loop after its current pass; the thread is not interrupted.
        MapCanvas.repaintThread = null;
    }
    
    public static Thread getRepaintThread() {
        return MapCanvas.repaintThread;
    }
    
    public static GameScreen getScreen(final MapCanvas mapCanvas) {
        // Static accessors used by the anonymous repaint thread.
        return mapCanvas.gameCanvas;
    }
    
    public static Logger getLogger() {
        return MapCanvas.logger;
    }
}
