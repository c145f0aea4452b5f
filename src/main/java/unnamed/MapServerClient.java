/*
 * Runs a background thread that keeps one socket session with a map server, writes tagged binary
 * requests and turns each tagged response into application state. When the link is closed, the
 * loop connects (retrying at once while a reconnect is wanted, otherwise after 70 seconds), writes
 * the handshake directly on a fresh ProtocolHandshake and attaches that object to the
 * ResponseDispatcher. While the link is open it reads one tag per pass; handleMessage runs the
 * parser for that tag and then applyResponseState, which acts on the flags and scratch objects the
 * parser left. Public send methods pass through ensureRunning, which takes the RequestGate and
 * stamps the activity time, and write through the CodecStream. checkTimeout drops the session when
 * no tag arrives within 70 seconds of a request.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import navioutdoor.data.POI;

/**
 * One instance holds at most one live session at a time; the scratch and flag fields below are
 * shared between the parsers and applyResponseState and are only valid during the handling of a
 * single message.
 */
public final class MapServerClient implements Runnable
{
    /**
     * Assigned only when Connector.open succeeds, so a failed attempt leaves the previous value
     * here; run hands it to the link only after lastConnectTime has been set to 0.
     */
    private SocketConnection socket = null;
    /**
     * Passed unchanged to Connector.open on every connect attempt.
     */
    private String serverUrl = "";
    private MainApp app;
    /**
     * Time of the last request stamped by ensureRunning, or 0 when no response is outstanding;
     * handleMessage zeroes it as soon as any tag arrives, and checkTimeout measures the 70000 ms
     * limit from it.
     */
    private long lastActivityTime = 0L;
    // 1 = never tried, 0 = connected, otherwise time of the last failed attempt
    private long lastConnectTime = 1L;
    /**
     * The thread that owns the loop; run compares itself with this field on every pass, so stop
     * (which nulls it) or a later start (which replaces it) makes an older loop end.
     */
    private Thread thread;
    /**
     * True only between a finished handshake and the next resetState; checkTimeout sends its
     * deferred profile and error requests only while it is true.
     */
    public boolean ready = false;
    /**
     * Keeps the affiliate route request in checkTimeout to a single send per client instance;
     * nothing here resets it, so a reconnect does not repeat it.
     */
    private boolean profileSent = false;
    /**
     * Set by sendMapOverview: true for an uncentered overview, false for one sent with a position;
     * applyResponseState passes it to the map choice form it opens.
     */
    private boolean overviewMode = false;
    /**
     * Replaced on every successful connect; it reads the response tags and is also written to
     * directly by the handshake methods, which do not use the CodecStream.
     */
    private ProtocolHandshake reader = null;
    /**
     * Built once around the dispatcher in the constructor and used by every public send method, so
     * it survives reconnects; only the dispatcher's attachment changes between sessions.
     */
    private CodecStream writer;
    /**
     * Acquired in ensureRunning before a request is written and released after its send call
     * returns; resetState releases it as well.
     */
    private RequestGate requestGate;
    /**
     * Created with 16 and 1; resetState detaches it with null and 0, and run attaches each new
     * handshake object with 2 for regular clients or 3 for commercial ones. Its pendingCount feeds
     * getQueueCount.
     */
    private ResponseDispatcher dispatcher;
    /**
     * Created once; whether it is open decides each loop pass between connecting and reading, and
     * it keeps the byte counters reported by the getters near the end.
     */
    private SocketLink link = new SocketLink();
    /**
     * Status read first by every parser; 100 means success, and each parser handles a few other
     * codes such as 105 and 114 before falling back to a generic failure dialog.
     */
    private int responseCode = 0;
    /**
     * Consecutive failed connects since the last success or resetRetries. The check comes before
     * the increment, so counts 0, 1 and 2 pass and the fourth failure, at count 3, shows the
     * message and clears reconnectNeeded.
     */
    private int retryCount = 0;
    /**
     * Scratch objects that the parsers fill while reading one message; handleMessage clears these
     * four before each tag, so applyResponseState only sees what the current message produced.
     */
    private POI currentPoi = null;
    private Route currentRoute = null;
    private RoutePoint currentRoutePoint = null;
    private MapInfo currentMapInfo = null;
    /**
     * Set and cleared within parseTile only; handleMessage does not touch it.
     */
    private TileInfo currentTile = null;
    /**
     * Per-message flags set by the parsers and read by applyResponseState; handleMessage clears
     * all five before each tag.
     */
    private boolean mapListReceived = false;
    private boolean searchResultsReceived = false;
    private boolean descriptionReceived = false;
    private boolean mapDataReceived = false;
    private boolean poisReceived = false;
    /**
     * Cleared only by stop; ensureRunning calls start again whenever it is false, so any request
     * restarts a stopped client.
     */
    private boolean running = false;
    /**
     * Set when checkTimeout sends a stored error report, so parseError shows no dialog for that
     * report's response; parseError clears it on any error response.
     */
    private boolean errorSent = false;
    /**
     * While true, run tries to connect on every pass without the 70 second wait; cleared after the
     * fourth failed attempt and set again by resetRetries.
     */
    public boolean reconnectNeeded = true;
    /**
     * Static, so an error text can be stored without a client reference; checkTimeout sends it
     * with the "FullERR: " prefix once a session is ready and then empties it.
     */
    public static String pendingError = "";

    /**
     * Builds the dispatcher, writer and gate once; no connection is made until start launches the
     * loop.
     */
    public MapServerClient(MainApp app, String serverUrl) {
        this.app = app;
        this.serverUrl = serverUrl;
        this.dispatcher = new ResponseDispatcher(16, 1);
        this.writer = new CodecStream(this.dispatcher);
        this.requestGate = new RequestGate();
    }

    /**
     * Also releases the request gate, so a gate taken by a request in progress is not left held
     * once the link is gone; held requests wait for the next session.
     */
    private void resetState() {
        // With ready false, checkTimeout issues no profile or error request until the next
        // handshake completes.
        this.ready = false;
        this.requestGate.release();
        // Detaching with null and 0 leaves the dispatcher without a handshake object until run
        // attaches the next one.
        this.dispatcher.attach(null, 0);
        // A closed link makes the next loop pass take the connect branch.
        this.link.close();
    }

    /**
     * A thread is created only when none is recorded, so calling start while a loop runs just sets
     * running again; after stop the field is null and a new thread starts.
     */
    public final void start() {
        MapCanvas.appendDebug(" startDD ");
        this.running = true;
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void stop() {
        this.running = false;
        // Nulling the field makes the old loop exit at its next check even if start creates a new
        // thread before then.
        this.thread = null;
        this.resetState();
    }

    public final void run() {
        // A thread that stop() released, or that a later start() replaced, ends here.
        while (this.running && this.thread == Thread.currentThread()) {
            try {
                // Without an open link the pass either tries to connect or sleeps for 200 ms; with
                // an open link it reads and handles exactly one message.
                if (!this.link.isOpen()) {
                    // A connect is tried when a reconnect is wanted, when none was ever tried
                    // (value 1), or when over 70000 ms passed since lastConnectTime. Example: a
                    // failure at T with reconnectNeeded false makes a pass at T+60000 sleep and
                    // one at T+70001 retry. After a session drops, lastConnectTime is still 0, so
                    // the elapsed-time test passes at once and a reconnect follows without delay.
                    if (this.reconnectNeeded
                        || this.lastConnectTime == 1L
                        || System.currentTimeMillis() - this.lastConnectTime > 70000L) {

                        try {
                            // When the dialog is in state 1, map panning is switched off before
                            // the blocking open.
                            if (this.app.dialog.state == 1) {
                                this.app.mapCanvas.panning = false;
                            }

                            this.socket = (SocketConnection)Connector.open(this.serverUrl);
                            this.app.dialog.reset();
                            this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                            // Zero marks a successful connect; the block below tests it to start
                            // the handshake in the same pass.
                            this.lastConnectTime = 0L;
                            this.retryCount = 0;
                            this.app.mapCanvas.mapModel.onConnected();
                        } catch (SecurityException e) {
                            this.app.onSecurityDenied();
                        } catch (Exception e) {
                            this.app.dialog.reset();
                            this.app.offline = true;
                            this.lastConnectTime = System.currentTimeMillis();
                            this.app.dialog.setStatus(0);
                            this.app.mapCanvas.mapModel.showOffline(this.app.mapCanvas.lat, this.app.mapCanvas.lon);

                            if (this.retryCount >= 3) {
                                this.reconnectNeeded = false;
                                this.app.dialog.show(
                                    1,
                                    0,
                                    "Es konnte keine Verbindung zum Server hergestellt werden. Sie können die Verbindung manuell über das Optionsmenü herstellen, wenn sie wieder Empfang haben.",
                                    true
                                );
                            }
                            ++this.retryCount;
                        }
                    }

                    // Zero here means the socket opened in this pass or the dropped session's
                    // value was kept; a recorded failure time leads to the 200 ms sleep instead.
                    if (this.lastConnectTime == 0L) {
                        this.link.open(this.socket);
                        // A new handshake object is made per session, so no state from a previous
                        // connection is read.
                        this.reader = new ProtocolHandshake(this.link, 1);

                        // The handshake is written in this order: the activation tag for
                        // commercial clients, the init request and the init-params request. Only
                        // then are ready set and the dispatcher attached.
                        if (this.app.commercial) {
                            this.sendActivation();
                        }

                        this.sendInit(this.app.installationId, this.app.model, this.app.platform, this.app.language, this.app.clientType, "1.32", this.app.commercial, this.app.affiliateCode);
                        this.sendInitParams();
                        this.ready = true;

                        if (this.app.commercial) {
                            this.dispatcher.attach(this.reader, 3);
                        } else {
                            this.dispatcher.attach(this.reader, 2);
                        }
                    } else {
                        Thread.sleep(200L);
                    }
                } else {
                    // Each message is fully parsed and applied before the dispatcher gets its
                    // turn, so dispatch runs once per incoming message.
                    this.handleMessage(this.reader.readTag());
                    this.dispatcher.dispatch();
                }
            } catch (Exception e) {
                MapCanvas.logMessage(new StringBuffer(" DD: ").append(e.toString()).toString());
                this.app.dialog.show(1, 0, "Es trat ein Fehler bei der Verbindung auf, die Verbindung mit dem Server wurde getrennt", false);
                this.resetState();
            }
        }

        // Reached only after stop, or once a later start made a new thread, which keeps the link.
        // After stop the link is closed once more on the way out.
        if (this.thread == null) {
            this.resetState();
        }
    }

    /**
     * Clears the per-message state, runs the parser for the tag and then applies its results. The
     * tags match the numbers the send methods write, for example 41 for sendMapData and 40 for
     * sendSearch. IOExceptions propagate to run and end the session; other exceptions are only
     * logged and the stream continues with the next tag.
     */
    private void handleMessage(int code) throws IOException {
        // Any incoming tag counts as the awaited response and stops checkTimeout from timing out.
        this.lastActivityTime = 0L;
        this.currentPoi = null;
        this.currentRoute = null;
        this.currentRoutePoint = null;
        this.currentMapInfo = null;
        this.descriptionReceived = false;
        this.poisReceived = false;
        this.mapDataReceived = false;
        this.searchResultsReceived = false;
        this.mapListReceived = false;

        try {
            switch (code) {
                case 4:
                    this.parseMapOverview();
                    break;
                case 6:
                    this.parseTile();
                    break;
                case 7:
                    this.parsePoiLoad();
                    break;
                case 9:
                    this.parseRouteSent();
                    break;
                case 10:
                    this.parseDescription();
                    break;
                case 26:
                    this.parseError();
                    break;
                case 27:
                    this.parseEvent();
                    break;
                case 30:
                    this.parseActivation();
                    break;
                case 31:
                    this.parseMail();
                    break;
                case 33:
                    this.parseZoom();
                    break;
                case 34:
                    this.parseTourLoad();
                    break;
                case 39:
                    this.parseInitParams();
                    break;
                case 40:
                    this.parsePoiSearch();
                    break;
                case 41:
                    this.parseMapData();
                    break;
                case 42:
                    this.parseInit();
                    break;
                // An unrecognised tag becomes an IOException, which run treats as a broken
                // session.
                default:
                    throw new IOException(new StringBuffer().append("Illegal Message Code ").append(code).toString());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" parseresponse: ").append(e.toString()).toString());
        }

        // Runs even when the parser failed with a non-IO exception, so it acts on whatever flags
        // and objects were set before the failure.
        try {
            this.applyResponseState();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" handleresp: ").append(e.toString()).toString());
        }
    }

    /**
     * Acts on what the current message's parser left behind: an accepted map, new POIs, a map
     * list, search results, a description, a downloaded route and the state of a batch load by
     * ids. Search results return early, so no later step runs for that message. Exceptions are
     * thrown to handleMessage, which only logs them.
     */
    private void applyResponseState() throws Exception {
        int previousMapId;

        // mapDataReceived is set only when pendingMap existed, so pendingMap here is the map the
        // server just described.
        if (this.mapDataReceived) {
            // A canvas at exactly 0,0 is taken as having no position yet; it moves to the map's
            // default point and GPS following is turned off.
            if (this.app.mapCanvas.lat == 0.0D && this.app.mapCanvas.lon == 0.0D) {
                this.app.mapCanvas.lat = this.app.pendingMap.defaultLat;
                this.app.mapCanvas.lon = this.app.pendingMap.defaultLon;
                this.app.mapCanvas.followGps = false;
            }

            if (this.app.countMapChanges) {
                ++this.app.mapChangeCount;
            }

            // Falls back to the new map's own id when no map was current, so the first accepted
            // map records itself as the last one.
            previousMapId = this.app.currentMap != null ? this.app.currentMap.id : this.app.pendingMap.id;

            this.app.currentMap = this.app.pendingMap;
            // Every field of the accepted map is persisted as a string under these settings keys,
            // along with the previous map id.
            MainApp.settings.put("mapid", new StringBuffer().append(this.app.currentMap.id).toString());
            MainApp.settings.put("mapname", this.app.currentMap.name);
            MainApp.settings.put("mapdesc", this.app.currentMap.description);
            MainApp.settings.put("deflat", new StringBuffer().append(this.app.currentMap.defaultLat).toString());
            MainApp.settings.put("deflong", new StringBuffer().append(this.app.currentMap.defaultLon).toString());
            MainApp.settings.put("lat1", new StringBuffer().append(this.app.currentMap.lat1).toString());
            MainApp.settings.put("lat2", new StringBuffer().append(this.app.currentMap.lat2).toString());
            MainApp.settings.put("long1", new StringBuffer().append(this.app.currentMap.lon1).toString());
            MainApp.settings.put("long2", new StringBuffer().append(this.app.currentMap.lon2).toString());
            MainApp.settings.put("lastmapid", new StringBuffer().append(previousMapId).toString());

            // A map other than lastMapId triggers a full data download (layer 1, detail 4,
            // loadMode 1) and recentres on its default point; settings unloads and loads map data
            // only when an earlier map id (non-zero) exists.
            if (this.app.currentMap.id != this.app.lastMapId) {
                if (this.app.lastMapId != 0) {
                    MainApp.settings.unloadMap(this.app.currentMap.id, this.app.lastMapId);
                    MainApp.settings.loadMap(this.app.currentMap.id, this.app.lastMapId);
                }

                this.app.dialog.show(3, 0, "Daten werden geladen...", true);
                this.app.loadMode = 1;
                this.sendMapData(1, 4, false, 0.0D, 0.0D, this.app.currentMap.id, "", "");
                this.app.centerMap(this.app.currentMap.defaultLat, this.app.currentMap.defaultLon);
            }

            // Updated after the comparison above so that the comparison still sees the old value.
            this.app.lastMapId = previousMapId;
            this.app.pendingMap = null;
            this.app.onMapChanged();
        }

        // New POIs were saved by parseMapData; the map model is refreshed once per message.
        if (this.poisReceived) {
            this.app.mapCanvas.mapModel.refresh(false);
        }

        // A single available map is requested at once with an empty MapInfo as pendingMap, which
        // the map data response then fills; any other count, including 0, opens the choice form.
        if (this.mapListReceived) {
            if (this.app.mapList.size() == 1) {
                this.app.mapSelectionPending = false;
                this.app.pendingMap = new MapInfo();
                this.app.mapServer.sendMapData(1, 2, false, 0.0D, 0.0D, ((MapInfo)this.app.mapList.elementAt(0)).id, "", "");
            } else {
                this.app.display.setCurrent(new MapChoiceForm(this.app, this.overviewMode, false));
            }
        }

        // Returns so a search response never reaches the description, route or batch-load steps
        // below.
        if (this.searchResultsReceived) {
            this.app.showSearchResults();
            return;
        }

        // A description response shows the details of the selected POI and of the selected route,
        // each only if one is selected.
        if (this.app.selectedPoi != null && this.descriptionReceived) {
            this.app.showDetails(this.app.selectedPoi);
        }

        if (this.app.selectedRoute != null && this.descriptionReceived) {
            this.app.showDetails(this.app.selectedRoute);
        }

        // A route left by the parser is handled here only when no batch load is running
        // (pendingRouteIds null); during a batch load the step further down stores it instead.
        if (this.currentRoute != null) {
            this.currentRoute.prepare();

            if (this.app.pendingRouteIds == null) {
                // For a route requested for starting, its points are replaced only when it is in
                // state 1; it is then stored and the map moves to its first point, and the prompt
                // to start appears only with a GPS fix level above 1.
                if (this.app.routeToStart != null) {
                    if (this.app.routeToStart.getState() == 1) {
                        this.app.routeToStart.points = this.currentRoute.points;
                    }

                    this.app.routeToStart.fromServer = true;
                    MainApp.settings.updateRoute(this.app.routeToStart);
                    // Clearing currentRoute also keeps the batch-load step below from storing this
                    // route.
                    this.currentRoute = null;
                    this.app.mapCanvas.setPosition(
                        ((RoutePoint)this.app.routeToStart.points.elementAt(0)).lat,
                        ((RoutePoint)this.app.routeToStart.points.elementAt(0)).lon,
                        false
                    );

                    if (this.app.mapCanvas.gpsFixLevel > 1) {
                        this.app.dialog.show(2, 6, "Wollen Sie gleich losstarten?", true);
                    } else {
                        this.app.dialog.show(1, 0, "Die Aufnahme einer Route ist nur mit einer gültigen GPS Position möglich!", false);
                    }
                } else {
                    // Otherwise the route is saved unless settings already has one with the same
                    // visibility and name, kept as loadedRoute and offered to the user; the prompt
                    // names affiliateCode as its source.
                    if (!MainApp.settings.hasRoute(this.currentRoute.visibility, this.currentRoute.name)) {
                        if (this.app.currentMap != null) {
                            MainApp.settings.saveRoute(this.currentRoute, this.app.currentMap.id);
                        } else {
                            // -1 is passed when no map is current.
                            MainApp.settings.saveRoute(this.currentRoute, -1);
                        }
                        this.currentRoute.saved = true;
                    }

                    this.app.dialog.show(
                        2,
                        8,
                        new StringBuffer()
                            .append("Es wurde die Route ")
                            .append(this.currentRoute.name)
                            .append(" von ")
                            .append(this.app.affiliateCode)
                            .append(" geladen. Wollen Sie die Route öffnen?")
                            .toString(),
                        true
                    );

                    this.app.loadedRoute = this.currentRoute;
                    this.currentRoute = null;
                }
            }
        }

        // Batch load by ids: loadedItems has one slot per requested item and loadedCount counts
        // stored ones. Each POI or route response is saved, put into loadedItems at its id's
        // position in the pending list, and that id is replaced by "-1". Description responses are
        // skipped, so a detail lookup during the batch is not counted as an item.
        if (this.app.loadedItems != null && !this.descriptionReceived) {
            try {
                // When loadedCount already equals the array length the batch is finished and
                // onItemsLoaded runs at once.
                if (this.app.loadedItems.length > this.app.loadedCount) {
                    if (this.currentRoute != null) {
                        if (this.app.currentMap != null) {
                            MainApp.settings.saveRoute(this.currentRoute, this.app.currentMap.id);
                        } else {
                            MainApp.settings.saveRoute(this.currentRoute, -1);
                        }

                        // The slot is the position of the route's id in pendingRouteIds; the id is
                        // then marked "-1" so the search below skips it.
                        this.app.loadedItems[this.app.pendingRouteIds.indexOf(new StringBuffer().append(this.currentRoute.id).toString())] = this.currentRoute;
                        this.app.pendingRouteIds.setElementAt("-1", this.app.pendingRouteIds.indexOf(new StringBuffer().append(this.currentRoute.id).toString()));
                        ++this.app.loadedCount;
                    }

                    if (this.currentPoi != null) {
                        if (this.app.currentMap != null) {
                            MainApp.settings.savePoi(this.currentPoi, this.app.currentMap.id, false);
                        } else {
                            MainApp.settings.savePoi(this.currentPoi, -1, false);
                        }

                        this.app.loadedItems[this.app.pendingPoiIds.indexOf(new StringBuffer().append(this.currentPoi.id).toString())] = this.currentPoi;
                        this.app.pendingPoiIds.setElementAt("-1", this.app.pendingPoiIds.indexOf(new StringBuffer().append(this.currentPoi.id).toString()));
                        ++this.app.loadedCount;
                    }

                    // Percentage is 100 divided by the batch size times the stored count, rounded;
                    // with 4 items and 3 stored it shows 75%.
                    this.app.dialog.setProgress(
                        new StringBuffer()
                            .append("Laden... ")
                            .append(MapCanvas.formatDouble(MapCanvas.roundTo(100.0D / this.app.loadedItems.length * this.app.loadedCount, 0)))
                            .append("%")
                            .toString()
                    );

                    // Only one request is sent per response, and pending POIs come before pending
                    // routes; the method returns after the send, and the next response comes back
                    // through this step.
                    if (this.app.pendingPoiIds.size() > 0) {
                        for (int index = 0; index < this.app.pendingPoiIds.size(); ++index) {
                            if (!((String)this.app.pendingPoiIds.elementAt(index)).equals("-1")) {
                                this.sendLoadPoi(Integer.parseInt((String)this.app.pendingPoiIds.elementAt(index)));
                                return;
                            }
                        }
                    }

                    if (this.app.pendingRouteIds.size() > 0) {
                        for (int index = 0; index < this.app.pendingRouteIds.size(); ++index) {
                            if (!((String)this.app.pendingRouteIds.elementAt(index)).equals("-1")) {
                                this.sendLoadTour(2, null, Integer.parseInt((String)this.app.pendingRouteIds.elementAt(index)));
                                return;
                            }
                        }
                    }

                    // Reached when every pending id is "-1", meaning each requested item arrived.
                    this.app.onItemsLoaded();
                } else {
                    this.app.onItemsLoaded();
                }
            } catch (Exception e) {
                MapCanvas.logMessage(new StringBuffer().append(" searchresid ").append(e.toString()).toString());
            }
        }
    }

    /**
     * Reads only a status and reports success (100) or failure in a dialog. Like every parser here
     * it rethrows IOException so a broken stream ends the session and only logs other exceptions.
     */
    private void parseRouteSent() throws IOException {
        try {
            this.responseCode = this.reader.readInt();
            if (this.responseCode == 100) {
                this.app.dialog.show(1, 0, "Die Routeninformationen wurden erfolgreich versendet.", false);
            } else {
                this.app.dialog.show(1, 0, "Es trat ein Fehler beim Versand auf", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prsendt: ").append(e.toString()).toString());
        }
    }

    /**
     * On 100 reads a count and that many id, name and description triples into a fresh
     * app.mapList. The loop counts down but appends each entry as read, so the list keeps the
     * server's order. Code 105 and, for non-commercial clients, 114 hand over to the app's
     * alternative maps; commercial clients get a purchase prompt for 114.
     */
    private void parseMapOverview() throws IOException {
        try {
            this.responseCode = this.reader.readInt();
            if (this.responseCode == 100) {
                // A count of 0 still sets mapListReceived and yields an empty list, which
                // applyResponseState passes to the choice form.
                int mapCount = this.reader.readInt();
                this.app.mapList = new Vector<MapInfo>();
                this.mapListReceived = true;

                for (int index = mapCount - 1; index >= 0; --index) {
                    this.currentMapInfo = new MapInfo();
                    this.currentMapInfo.id = this.reader.readInt();
                    this.currentMapInfo.name = this.reader.readString();
                    this.currentMapInfo.description = this.reader.readString();
                    this.app.mapList.addElement(this.currentMapInfo);
                }
                this.app.dialog.close();
            } else if (this.responseCode == 105) {
                this.app.useWayfinderMaps();
            } else if (this.responseCode == 114) {
                this.app.mapSelectionPending = false;

                if (this.app.commercial) {
                    this.app.dialog.show(2, 3, "Do you want to purchase this Terrain map or do you want to use Wayfinder Maps instead?", true);
                } else {
                    this.app.useWayfinderMaps();
                }
            } else {
                this.app.mapSelectionPending = false;
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prmapo: ").append(e.toString()).toString());
        }
    }

    /**
     * Parses a map data response: an optional map header that fills pendingMap, then POIs, then
     * routes with their points; each list starts with a count and, when not empty, a timestamp.
     * loadMode chooses the messages: 2 concerns routes, 3 concerns POIs, and any non-zero mode is
     * reset to 0 at the end.
     */
    private void parseMapData() throws IOException {
        try {
            this.responseCode = this.reader.readInt();
            // Cleared before the status is examined, whatever the status is.
            this.app.mapDataPending = false;

            if (this.responseCode == 100) {
                if (this.app.pendingMap != null) {
                    this.mapDataReceived = true;
                }

                // A positive header count means map metadata follows; the second string and the
                // trailing list of doubles are read only to keep the stream aligned.
                if (this.reader.readInt() > 0) {
                    this.app.pendingMap.id = this.reader.readInt();
                    this.app.pendingMap.name = this.reader.readString();
                    this.reader.readString();
                    this.app.pendingMap.lat1 = this.reader.readDouble();
                    this.app.pendingMap.lon1 = this.reader.readDouble();
                    this.app.pendingMap.lat2 = this.reader.readDouble();
                    this.app.pendingMap.lon2 = this.reader.readDouble();
                    this.app.pendingMap.defaultLat = this.reader.readDouble();
                    this.app.pendingMap.defaultLon = this.reader.readDouble();
                    this.app.pendingMap.copyright = this.reader.readString();

                    int extraCount = this.reader.readInt();
                    for (int index = 0; index < extraCount; ++index) {
                        this.reader.readDouble();
                    }
                }

                int poiCount = this.reader.readInt();
                // In mode 3 an empty POI list shows a message and a non-empty one closes the
                // dialog; other modes show nothing here.
                if (this.app.loadMode == 3 && poiCount == 0) {
                    this.app.dialog.show(1, 0, "Auf dieser Karte sind keine POIs vorhanden", false);
                } else if (this.app.loadMode == 3) {
                    this.app.dialog.close();
                }

                if (poiCount > 0) {
                    // The POI timestamp is read whenever POIs follow, to keep the stream aligned,
                    // but is stored as poitime only in loadMode 3.
                    long timestamp = this.reader.readLong();

                    if (this.app.loadMode == 3) {
                        MainApp.settings.put("poitime", new StringBuffer().append(timestamp).toString());
                    }
                }

                for (int index = 0; index < poiCount; ++index) {
                    this.currentPoi = new POI();
                    this.readPoi();
                    // Progress uses the zero-based index, so with 4 POIs it shows 0, 25, 50 and 75
                    // percent and never reaches 100.
                    this.app.dialog.setProgress(
                        new StringBuffer()
                            .append("Interessante Plätze (POIs): ")
                            .append(MapCanvas.formatDouble(MapCanvas.roundTo(100.0D / poiCount * index, 0)))
                            .append("%")
                            .toString()
                    );

                    // POIs already stored are not saved again. A new one sets poisReceived, which
                    // refreshes the map model afterwards. With no current map yet, they belong to
                    // the map being loaded.
                    if (!MainApp.settings.hasPoi(this.currentPoi.id)) {
                        this.poisReceived = true;
                        MainApp.settings.savePoi(this.currentPoi, this.app.currentMap != null ? this.app.currentMap.id : this.app.pendingMap.id, false);
                    }

                    if (this.poisReceived) {
                        this.app.mapCanvas.mapModel.addPoi(this.currentPoi.latitude, this.currentPoi.longitude);
                    } else {
                        this.app.mapCanvas.mapModel.addPoi(this.currentPoi.latitude, this.currentPoi.longitude);
                    }
                }

                int routeCount = this.reader.readInt();
                if (this.app.loadMode == 2 && routeCount == 0) {
                    this.app.dialog.show(1, 0, "Auf dieser Karte sind keine Routen vorhanden", false);
                } else if (this.app.loadMode == 2) {
                    this.app.dialog.close();
                }

                if (routeCount > 0) {
                    // Unlike poitime, routetime is stored in every loadMode whenever routes
                    // follow.
                    MainApp.settings.put("routetime", new StringBuffer().append(this.reader.readLong()).toString());
                }

                for (int index = 0; index < routeCount; ++index) {
                    this.currentRoute = new Route();
                    this.readRoute();
                    this.app.dialog.setProgress(
                        new StringBuffer()
                            .append("Routen: ")
                            .append(MapCanvas.formatDouble(MapCanvas.roundTo(100.0D / routeCount * index, 0)))
                            .append("%")
                            .toString()
                    );

                    // Capacity is reserved from the announced point count before the points are
                    // read.
                    int pointCount = this.reader.readInt();
                    this.currentRoute.ensureCapacity(pointCount);

                    for (int pointIndex = 0; pointIndex < pointCount; ++pointIndex) {
                        this.currentRoutePoint = new RoutePoint();
                        this.readRoutePoint();
                        this.currentRoute.addPoint(this.currentRoutePoint);
                    }

                    this.currentRoute.finish();

                    // A route is saved only when settings has none with the same visibility and
                    // name; routes parsed here do not reach applyResponseState, because
                    // currentRoute is cleared at the end.
                    if (!MainApp.settings.hasRoute(this.currentRoute.visibility, this.currentRoute.name)) {
                        if (this.app.currentMap != null) {
                            MainApp.settings.saveRoute(this.currentRoute, this.app.currentMap.id);
                        } else {
                            MainApp.settings.saveRoute(this.currentRoute, -1);
                        }
                    }
                }

                // With a non-zero loadMode the mode is reset and the dialog is left as the count
                // checks above set it; with mode 0 the dialog is closed.
                if (this.app.loadMode != 0) {
                    this.app.loadMode = 0;
                } else {
                    this.app.dialog.close();
                }

                this.currentRoute = null;
                this.currentPoi = null;
            } else if (this.responseCode == 105) {
                if (this.app.loadMode == 2) {
                    this.app.dialog.show(1, 0, "Auf dieser Karte sind keine Routen vorhanden", false);
                }

                if (this.app.loadMode == 3) {
                    this.app.dialog.show(1, 0, "Auf dieser Karte sind keine POIs vorhanden", false);
                }

                if (this.app.loadMode != 0) {
                    this.app.loadMode = 0;
                } else {
                    this.app.dialog.close();
                }
            } else if (this.responseCode == 114) {
                // One int is read and discarded before the purchase prompt.
                this.reader.readInt();
                this.app.dialog.show(2, 3, "Do you want to purchase this Terrain map or do you want to use Wayfinder Maps instead?", true);
            } else if (this.responseCode == 117) {
                this.app.dialog.show(1, 0, "Es sind keine neuen Daten vorhanden", false);
            } else {
                // Any other status shows a failure and discards pendingMap.
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
                this.currentMapInfo = null;
                this.app.pendingMap = null;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prmapdata: ").append(e.toString()).toString());
        }
    }

    /**
     * On 100 reads the tile id, zoom, a cached flag, four corner points and the grid position.
     * Only a tile whose grid position matches app.tileX and app.tileY is added to the map model: a
     * matching cached tile without reading bytes, a matching uncached one with its bytes as data.
     * For a tile that does not match, the bytes are read and dropped.
     */
    private void parseTile() throws IOException {
        try {
            this.responseCode = this.reader.readInt();
            this.app.tilePending = false;

            if (this.responseCode == 100) {
                try {
                    this.currentTile = new TileInfo();
                    this.currentTile.id = this.reader.readInt();
                    this.currentTile.zoom = this.reader.readInt();
                    this.currentTile.cached = this.reader.readBoolean();
                    this.currentTile.x1 = this.reader.readDouble();
                    this.currentTile.y1 = this.reader.readDouble();
                    this.currentTile.x2 = this.reader.readDouble();
                    this.currentTile.y2 = this.reader.readDouble();
                    this.currentTile.x3 = this.reader.readDouble();
                    this.currentTile.y3 = this.reader.readDouble();
                    this.currentTile.x4 = this.reader.readDouble();
                    this.currentTile.y4 = this.reader.readDouble();
                    // Centre from corners 1 and 4 for x and corners 1 and 3 for y; x1 = 10 and x4
                    // = 20 give 15, and y1 = 40 and y3 = 50 give 45.
                    this.currentTile.centerX = (this.currentTile.x1 + this.currentTile.x4) / 2.0D;
                    this.currentTile.centerY = (this.currentTile.y1 + this.currentTile.y3) / 2.0D;
                    // The grid coordinates are narrowed to short before the comparison with
                    // app.tileX and app.tileY.
                    this.currentTile.tileX = (short)this.reader.readInt();
                    this.currentTile.tileY = (short)this.reader.readInt();
                } catch (Exception e) {
                    MapCanvas.logMessage(new StringBuffer().append(" til1 ").append(e.toString()).toString());
                }

                if (this.currentTile.tileX == this.app.tileX && this.currentTile.tileY == this.app.tileY) {
                    this.app.dialog.setStatus(0);

                    if (this.currentTile.cached) {
                        this.app.mapCanvas.mapModel.addTile(this.currentTile);
                    } else {
                        this.currentTile.data = this.reader.readBytes();
                        this.app.mapCanvas.mapModel.addTile(this.currentTile);
                    }
                } else {
                    this.reader.readBytes();
                }

                this.currentTile = null;
            } else if (this.responseCode == 114) {
                this.app.dialog.show(2, 3, "Do you want to purchase this Terrain map or do you want to use Wayfinder Maps instead?", true);
            } else if (this.responseCode == 116) {
                // Code 116 clears all stored settings and recentres the canvas.
                MainApp.settings.clear();
                this.app.mapCanvas.recenter();
            } else if (this.responseCode == 115) {
                this.app.dialog.show(1, 0, "Falsche GPS Position!", false);
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prtile: ").append(e.toString()).toString());
        }
    }

    /**
     * Reads and discards one int, then an id and a text; the text goes to the selected POI and to
     * the selected route when its id matches, and an empty text is replaced by a fixed
     * placeholder. descriptionReceived is set even when neither matches.
     */
    private void parseDescription() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.reader.readInt();
                int id = this.reader.readInt();
                String desc = this.reader.readString();
                this.descriptionReceived = true;

                if (this.app.selectedPoi != null && this.app.selectedPoi.id == id) {
                    if (desc.equals("")) {
                        this.app.selectedPoi.description = "Keine Beschreibung vorhanden";
                    } else {
                        this.app.selectedPoi.description = desc;
                    }
                }

                if (this.app.selectedRoute != null && this.app.selectedRoute.id == id) {
                    if (desc.equals("")) {
                        this.app.selectedRoute.description = "Keine Beschreibung vorhanden";
                    } else {
                        this.app.selectedRoute.description = desc;
                    }
                }
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prdescr: ").append(e.toString()).toString());
        }
    }

    /**
     * Only consumes the status; the user gets no feedback.
     */
    private void parseActivation() throws IOException {
        try {
            this.responseCode = this.reader.readInt();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" pract ").append(e.toString()).toString());
        }
    }

    /**
     * Only consumes the status of the reply to sendMessage's tag 31; the user gets no feedback.
     */
    private void parseMail() throws IOException {
        try {
            this.responseCode = this.reader.readInt();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prmail ").append(e.toString()).toString());
        }
    }

    /**
     * Codes 100 and 112 both carry two resolutions and, for commercial clients, a new installation
     * id that is saved at once plus an optional affiliate code behind tag 29; 112 then adds a
     * version string for an update notice. Code 118 carries a message and an optional download
     * location behind tag 14. Except on the failure branch, the resolutions are then persisted.
     */
    private void parseInit() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.app.mapCanvas.fbResolution = this.reader.readDouble();
                this.app.mapCanvas.wfResolution = this.reader.readDouble();

                if (this.app.commercial) {
                    this.app.installationId = this.reader.readString();
                    MainApp.settings.save(new StringBuffer().append("installationid=").append(this.app.installationId).toString().getBytes());

                    // The tag is read in every case, so the one after the installation id is
                    // consumed even when it is not 29.
                    if (this.reader.readTag() == 29) {
                        this.app.setAffiliateCode(this.reader.readString());
                    }
                }
            } else if (this.responseCode == 112) {
                this.app.mapCanvas.fbResolution = this.reader.readDouble();
                this.app.mapCanvas.wfResolution = this.reader.readDouble();

                if (this.app.commercial) {
                    this.app.installationId = this.reader.readString();
                    MainApp.settings.save(new StringBuffer().append("installationid=").append(this.app.installationId).toString().getBytes());

                    if (this.reader.readTag() == 29) {
                        this.app.setAffiliateCode(this.reader.readString());
                    }
                }

                this.app.dialog.show(
                    1,
                    0,
                    new StringBuffer()
                        .append("Es ist die neue Version ")
                        .append(this.reader.readString())
                        .append(" verfügbar! Bitte laden Sie die neue Version herunter.")
                        .toString(),
                    true
                );
            } else if (this.responseCode == 118) {
                String message = this.reader.readString();
                if (this.reader.readTag() == 14) {
                    this.app.downloadUrl = this.reader.readString();
                } else {
                    this.app.downloadUrl = "";
                }

                // Dialog type 2 is used when a download location was sent, type 1 otherwise.
                if (this.app.downloadUrl.equals("")) {
                    this.app.dialog.show(1, 28, message, true);
                } else {
                    this.app.dialog.show(2, 28, message, true);
                }
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
                return;
            }

            MainApp.settings.put("fbres", new StringBuffer().append(this.app.mapCanvas.fbResolution).toString());
            MainApp.settings.put("wfres", new StringBuffer().append(this.app.mapCanvas.wfResolution).toString());

            if (this.app.tileX != 0) {
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prinit: ").append(e.toString()).toString());
        }
    }

    /**
     * Reads the region list and the POI category table into parallel arrays on app.
     * savedRegionIndex becomes the position of the saved region id and is left untouched when that
     * id is -1 or not listed; for ids 5, 9, 12 and a saved id of 9 it becomes 1. Success also
     * clears the map model's loading flag.
     */
    private void parseInitParams() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                int regionCount = this.reader.readInt();
                Vector<Integer> regionIds = new Vector<Integer>();
                Vector<String> regionNames = new Vector<String>();

                for (int index = 0; index < regionCount; ++index) {
                    int regionId = this.reader.readInt();
                    regionIds.addElement(new Integer(regionId));
                    regionNames.addElement(this.reader.readString());

                    if (this.app.savedRegionId != -1 && this.app.savedRegionId == regionId) {
                        this.app.savedRegionIndex = index;
                    }
                }

                this.app.regionIds = toIntArray(regionIds);
                this.app.regionNames = new String[regionNames.size()];
                regionNames.copyInto(this.app.regionNames);

                int categoryCount = this.reader.readInt();
                Vector<String> categoryKeys = new Vector<String>();
                Vector<String> categoryNames = new Vector<String>();
                Vector<String> categoryDescriptions = new Vector<String>();
                Vector<Integer> categoryIcons = new Vector<Integer>();

                // Each category has four fields in this order: key, name, description and icon
                // number; the four arrays share their indexes.
                for (int index = 0; index < categoryCount; ++index) {
                    categoryKeys.addElement(this.reader.readString());
                    categoryNames.addElement(this.reader.readString());
                    categoryDescriptions.addElement(this.reader.readString());
                    categoryIcons.addElement(new Integer(this.reader.readInt()));
                }

                this.app.categoryDescriptions = new String[categoryDescriptions.size()];
                categoryDescriptions.copyInto(this.app.categoryDescriptions);
                this.app.categoryNames = new String[categoryNames.size()];
                categoryNames.copyInto(this.app.categoryNames);
                this.app.categoryKeys = new String[categoryKeys.size()];
                categoryKeys.copyInto(this.app.categoryKeys);
                this.app.categoryIcons = toIntArray(categoryIcons);

                this.app.mapCanvas.mapModel.loading = false;
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prinitps ").append(e.toString()).toString());
        }
    }

    /**
     * Skips two ints, reads levelCount pairs of level and scale into zoomLevels and zoomScales,
     * then zoomCount pairs of id and scale, where each scale overwrites zoomScales at the same
     * position.
     */
    private void parseZoom() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.reader.readInt();
                this.reader.readInt();
                int levelCount = this.reader.readInt();
                Vector<Integer> zoomLevels = new Vector<Integer>();
                Vector<Double> zoomScales = new Vector<Double>();

                for (int index = 0; index < levelCount; ++index) {
                    zoomLevels.addElement(new Integer(this.reader.readInt()));
                    zoomScales.addElement(new Double(this.reader.readDouble()));
                }

                this.app.zoomLevels = toIntArray(zoomLevels);
                this.app.zoomScales = toDoubleArray(zoomScales);

                int zoomCount = this.reader.readInt();
                Vector<Integer> zoomIds = new Vector<Integer>();

                for (int index = 0; index < zoomCount; ++index) {
                    zoomIds.addElement(new Integer(this.reader.readInt()));
                    this.app.zoomScales[index] = this.reader.readDouble();
                }

                this.app.zoomIds = toIntArray(zoomIds);
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prZoom ").append(e.toString()).toString());
        }
    }

    /**
     * On 100 builds one result array from three blocks: full POIs with name, category and
     * position, then POI id groups, then route id groups, each group tagged with a category key.
     * categoryCounts starts at zero; each full POI adds one to its category, while each group sets
     * its category's count to the group size. Example: two POIs in category k followed by a group
     * of 5 for k give 5.
     */
    private void parsePoiSearch() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.searchResultsReceived = true;
                this.reader.readInt();
                Vector<Object> results = new Vector<Object>();

                int poiCount = this.reader.readInt();
                // categoryKeys must already be set by parseInitParams, since the counts array and
                // every match loop depend on it.
                this.app.categoryCounts = new int[this.app.categoryKeys.length];

                for (int poiIndex = 0; poiIndex < poiCount; ++poiIndex) {
                    this.currentPoi = new POI();
                    this.currentPoi.name = this.reader.readString();
                    this.currentPoi.category = this.reader.readString();

                    for (int categoryIndex = 0; categoryIndex < this.app.categoryKeys.length; ++categoryIndex) {
                        if (this.currentPoi.category.equals(this.app.categoryKeys[categoryIndex])) {
                            this.app.categoryCounts[categoryIndex]++;
                        }
                    }

                    this.currentPoi.latitude = this.reader.readDouble();
                    this.currentPoi.longitude = this.reader.readDouble();
                    results.addElement(this.currentPoi);
                }

                this.currentPoi = null;
                int groupCount = this.reader.readInt();

                for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                    int itemCount = this.reader.readInt();
                    String groupName = this.reader.readString();

                    for (int categoryIndex = 0; categoryIndex < this.app.categoryKeys.length; ++categoryIndex) {
                        if (groupName.equals(this.app.categoryKeys[categoryIndex])) {
                            this.app.categoryCounts[categoryIndex] = itemCount;
                        }
                    }

                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        this.currentPoi = new POI();
                        this.currentPoi.id = this.reader.readInt();
                        this.currentPoi.category = groupName;
                        results.addElement(this.currentPoi);
                    }
                }

                int tourCount = this.reader.readInt();

                for (int tourIndex = 0; tourIndex < tourCount; ++tourIndex) {
                    int itemCount = this.reader.readInt();
                    String groupName = this.reader.readString();

                    for (int categoryIndex = 0; categoryIndex < this.app.categoryKeys.length; ++categoryIndex) {
                        if (groupName.equals(this.app.categoryKeys[categoryIndex])) {
                            this.app.categoryCounts[categoryIndex] = itemCount;
                        }
                    }

                    // currentRoute ends as the last route id read, but applyResponseState returns
                    // early for search results, so that route is never acted on.
                    for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                        this.currentRoute = new Route();
                        this.currentRoute.id = this.reader.readInt();
                        this.currentRoute.category = groupName;
                        results.addElement(this.currentRoute);
                    }
                }

                this.app.searchResults = new Object[results.size()];
                results.copyInto(this.app.searchResults);
            } else if (this.responseCode == 105) {
                // With no results, the dialog either says so or, when the search did not yet cover
                // the whole region, offers to search the selected region.
                if (this.app.searchedWholeRegion) {
                    this.app.dialog.show(1, 21, "Die Suche ergab keine Ergebnisse. Bitte definieren Sie Ihre Suche neu!", true);
                } else {
                    this.app.dialog.show(
                        2,
                        23,
                        new StringBuffer()
                            .append("Die Suche ergab keine Ergebnisse. Möchten Sie in ganz ")
                            .append(this.app.regionNames[this.app.selectedRegionIndex])
                            .append(" suchen?")
                            .toString(),
                        true
                    );
                }
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prpsearch ").append(e.toString()).toString());
        }
    }

    /**
     * Loads one full POI into currentPoi, which the batch-load step in applyResponseState saves
     * and places.
     */
    private void parsePoiLoad() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.currentPoi = new POI();
                this.readPoi();
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prloadpoi: ").append(e.toString()).toString());
        }
    }

    /**
     * For reports sent by checkTimeout (errorSent true) no dialog is shown; the flag is cleared
     * after any error response.
     */
    private void parseError() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                if (!this.errorSent) {
                    this.app.dialog.show(1, 0, "Nachricht wurde gesendet.", false);
                }
            } else if (!this.errorSent) {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }

            this.errorSent = false;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prerror: ").append(e.toString()).toString());
        }
    }

    /**
     * Reports the result of the tag 27 request that sendEvent writes.
     */
    private void parseEvent() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.app.dialog.show(1, 0, "Nachricht wurde gesendet.", false);
            } else {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prevent: ").append(e.toString()).toString());
        }
    }

    /**
     * Reads one full route with its points into currentRoute for applyResponseState; codes 109 and
     * 105 pass silently, and other failures show a dialog. A load in mode 4 is reset to 0 and its
     * dialog closed once the route arrives.
     */
    private void parseTourLoad() throws IOException {
        try {
            this.responseCode = this.reader.readInt();

            if (this.responseCode == 100) {
                this.currentRoute = new Route();
                this.currentRoute.fromServer = true;
                this.readRoute();

                int pointCount = this.reader.readInt();
                this.currentRoute.ensureCapacity(pointCount);

                for (int index = 0; index < pointCount; ++index) {
                    this.currentRoutePoint = new RoutePoint();
                    this.readRoutePoint();
                    this.currentRoute.addPoint(this.currentRoutePoint);
                }

                this.currentRoute.finish();

                if (this.app.loadMode == 4) {
                    this.app.loadMode = 0;
                    this.app.dialog.close();
                }
            } else if (this.responseCode != 109 && this.responseCode != 105) {
                this.app.dialog.show(1, 0, "Der Server konnte die Anfrage nicht verarbeiten", false);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" prloadtour: ").append(e.toString()).toString());
        }
    }

    /**
     * Fixed fields first, then three optional slots, each announced by a tag: 13 address, 14 url,
     * 15 icon. Each slot costs one tag read whether or not its value follows; after the slots one
     * more tag is read and dropped, then latitude and longitude.
     */
    private void readPoi() throws IOException {
        this.currentPoi.id = this.reader.readInt();
        this.currentPoi.category = this.reader.readString();
        this.currentPoi.name = this.reader.readString();

        if (this.reader.readTag() == 13) {
            this.currentPoi.address = this.reader.readString();
        }

        if (this.reader.readTag() == 14) {
            this.currentPoi.url = this.reader.readString();
        }

        if (this.reader.readTag() == 15) {
            this.currentPoi.iconId = this.reader.readInt();
        }

        this.reader.readTag();

        this.currentPoi.latitude = this.reader.readDouble();
        this.currentPoi.longitude = this.reader.readDouble();
    }

    /**
     * Every point read from the server gets type 5. Optional icon (15), timestamp (21), altitude
     * (22) and speed (23) follow the same one-tag-per-slot scheme, closed by one more tag read.
     */
    private void readRoutePoint() throws IOException {
        this.currentRoutePoint.type = 5;
        this.currentRoutePoint.lat = this.reader.readDouble();
        this.currentRoutePoint.lon = this.reader.readDouble();

        if (this.reader.readTag() == 15) {
            this.currentRoutePoint.iconId = this.reader.readInt();
        }

        if (this.reader.readTag() == 21) {
            this.currentRoutePoint.timestamp = this.reader.readLong();
        }

        if (this.reader.readTag() == 22) {
            this.currentRoutePoint.altitude = this.reader.readInt();
        }

        if (this.reader.readTag() == 23) {
            this.currentRoutePoint.speed = this.reader.readInt();
        }

        this.reader.readTag();
    }

    /**
     * Reads id, name, rating, an optional description behind tag 16, one more tag, then category,
     * distance, duration, difficulty, technique and a public flag. Visibility becomes 1 for public
     * and 2 otherwise; hasRoute checks that value together with the name.
     */
    private void readRoute() throws IOException {
        this.currentRoute.fromServer = true;
        this.currentRoute.id = this.reader.readInt();
        this.currentRoute.name = this.reader.readString();
        this.currentRoute.rating = this.reader.readInt();

        if (this.reader.readTag() == 16) {
            this.currentRoute.description = this.reader.readString();
        }

        this.reader.readTag();

        this.currentRoute.category = this.reader.readString();
        this.currentRoute.distance = this.reader.readDouble();
        this.currentRoute.setDuration(this.reader.readDouble());
        this.currentRoute.difficulty = this.reader.readInt();
        this.currentRoute.technique = this.reader.readInt();
        this.currentRoute.isPublic = this.reader.readBoolean();

        if (this.currentRoute.isPublic) {
            this.currentRoute.visibility = 1;
        } else {
            this.currentRoute.visibility = 2;
        }
    }

    /**
     * Unboxes in vector order; an empty vector gives an empty array.
     */
    private static int[] toIntArray(Vector<Integer> values) {
        int[] result = new int[values.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = values.elementAt(index).intValue();
        }
        return result;
    }

    /**
     * Same as toIntArray for doubles.
     */
    private static double[] toDoubleArray(Vector<Double> values) {
        double[] result = new double[values.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = values.elementAt(index).doubleValue();
        }
        return result;
    }

    public final int getQueueCount() {
        // Returns 0 without a dispatcher; the constructor sets it and nothing here clears the
        // field.
        return this.dispatcher != null ? this.dispatcher.pendingCount : 0;
    }

    public final int getBytesRead() {
        return this.link.bytesRead;
    }

    public final int getBytesWritten() {
        return this.link.bytesWritten;
    }

    /**
     * Lets the next run pass connect at once and restarts the count toward the fourth-failure
     * cutoff.
     */
    public final void resetRetries() {
        this.retryCount = 0;
        this.reconnectNeeded = true;
    }

    /**
     * With a request outstanding, drops the session once 70000 ms pass without any incoming tag; a
     * request at 10000 ms and a check at 80001 ms trigger it. The dialog appears only if the
     * session had connected (lastConnectTime 0). With nothing outstanding and a ready session,
     * sends the one-time affiliate route request and any stored error report.
     */
    public final void checkTimeout() {
        if (this.lastActivityTime != 0L) {
            if (System.currentTimeMillis() - this.lastActivityTime > 70000L) {
                this.lastActivityTime = 0L;

                if (this.lastConnectTime == 0L) {
                    this.app.dialog.show(1, 0, "Der Server antwortet nicht, bitte versuchen Sie es später noch einmal.", false);
                }

                this.resetState();
            }
        } else if (this.app.appReady && this.ready) {
            if (!this.profileSent && !this.app.affiliateCode.equals("")) {
                // Type 1 loads a route by name, here using affiliateCode as the name.
                this.sendLoadTour(1, this.app.affiliateCode, 0);
                this.profileSent = true;
            }

            if (pendingError != null && pendingError.length() > 0) {
                // Set before sending so parseError stays silent for this report.
                this.errorSent = true;
                this.sendError(new StringBuffer().append("FullERR: ").append(pendingError).toString());
                pendingError = "";
            }
        }
    }

    /**
     * Writes latitude and longitude, then each non-zero optional value after its tag (15 icon, 21
     * timestamp, 22 altitude, 23 speed), and ends the point with tag 1. A point with only altitude
     * 420 writes lat, lon, tag 22, 420, tag 1.
     */
    private void writeRoutePoint(RoutePoint point) {
        try {
            this.writer.write(point.lat);
            this.writer.write(point.lon);

            if (point.iconId != 0) {
                this.writer.writeTag(15);
                this.writer.writeInt(point.iconId);
            }

            if (point.timestamp != 0L) {
                this.writer.writeTag(21);
                this.writer.write(point.timestamp);
            }

            if (point.altitude != 0) {
                this.writer.writeTag(22);
                this.writer.writeInt(point.altitude);
            }

            if (point.speed != 0) {
                this.writer.writeTag(23);
                this.writer.writeInt(point.speed);
            }

            this.writer.writeTag(1);
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" wp: ").append(e.toString()).toString());
        }
    }

    /**
     * Writes the route summary fields in this fixed order, then the point count and each point
     * through writeRoutePoint; errors are logged here and are not passed to the caller.
     */
    private void writeRoute(Route route) {
        try {
            this.writer.write(route.category);
            this.writer.writeInt(route.activityType);
            this.writer.write(route.name);
            this.writer.write(route.description);
            this.writer.write(route.startTime);
            this.writer.write(route.endTime);
            this.writer.write(route.getTotalTime());
            this.writer.write(route.getDistance(false, 0.0D, 0.0D));
            this.writer.write(route.ascent);
            this.writer.write(route.descent);

            Vector points;
            int size = (points = route.points).size();
            this.writer.writeInt(size);

            for (int index = 0; index < size; ++index) {
                this.writeRoutePoint((RoutePoint)points.elementAt(index));
            }
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" tour: ").append(e.toString()).toString());
        }
    }

    /**
     * Written directly on the handshake object during run's connect sequence, before the
     * dispatcher is attached; run calls it only for commercial clients, so the flag written is
     * true.
     */
    private void sendActivation() {
        try {
            this.reader.writeTag(30);
            this.reader.write(this.app.commercial);
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" isact ").append(e.toString()).toString());
        }
    }

    /**
     * Non-commercial clients send only the six base fields. Commercial ones add the flag, the
     * customer name and code (a single space is written when either is empty), the affiliate code
     * behind tag 29 or tag 1 when there is none, and the stored marketing number when settings has
     * one.
     */
    private void sendInit(
        String installationId,
        String model,
        String platform,
        String language,
        int clientType,
        String version,
        boolean commercial,
        String affiliateCode
    ) {
        try {
            this.reader.writeTag(42);
            this.reader.write(installationId);
            this.reader.write(model);
            this.reader.write(platform);
            this.reader.write(language);
            this.reader.writeInt(clientType);
            this.reader.write(version);

            if (!commercial) {
                return;
            }

            this.reader.write(commercial);
            if (this.app.customerName != null && this.app.customerName.length() > 0) {
                this.reader.write(this.app.customerName);
            } else {
                this.reader.write(" ");
            }

            if (this.app.customerCode != null && this.app.customerCode.length() > 0) {
                this.reader.write(this.app.customerCode);
            } else {
                this.reader.write(" ");
            }

            if (affiliateCode != null && affiliateCode.length() > 0) {
                this.reader.writeTag(29);
                this.reader.write(affiliateCode);
            } else {
                this.reader.writeTag(1);
            }

            String marketing;
            // The stored marketing value must parse as an int; otherwise the exception is logged
            // after the earlier fields were already written.
            if ((marketing = MainApp.settings.get("marketing")) != null && marketing.length() > 0) {
                this.reader.writeInt(Integer.parseInt(marketing));
            }
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" init: ").append(e.toString()).toString());
        }
    }

    /**
     * Asks for the regions and categories that parseInitParams reads.
     */
    private void sendInitParams() {
        try {
            this.reader.writeTag(39);
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" initps ").append(e.toString()).toString());
        }
    }

    /**
     * Like the other public send methods it calls ensureRunning, writes one tagged request through
     * the CodecStream, sends it and releases the gate; exceptions are only logged, so callers get
     * no failure signal. Commercial clients put senderName right after the name.
     */
    public final void sendTour(String name, Route route) {
        try {
            this.ensureRunning();
            this.writer.writeTag(32);
            this.writer.write(name);

            if (this.app.commercial) {
                this.writer.write(this.app.senderName);
            }

            this.writer.writeInt(route.difficulty);
            this.writer.writeInt(route.condition);
            this.writer.writeInt(route.landscape);
            this.writer.writeInt(route.technique);
            this.writer.writeInt(route.experience);

            this.writeRoute(route);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" sendtour: ").append(e.toString()).toString());
        }
    }

    /**
     * Type 1 looks a route up by name, any other type by numeric id; the reply comes back as tag
     * 34 for parseTourLoad.
     */
    public final void sendLoadTour(int type, String name, int id) {
        try {
            this.ensureRunning();
            this.writer.writeTag(34);
            this.writer.writeInt(type);

            if (type == 1) {
                this.writer.write(name);
            } else {
                this.writer.writeInt(id);
            }

            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" loadtour: ").append(e.toString()).toString());
        }
    }

    /**
     * The reply, tag 7, is read by parsePoiLoad into currentPoi.
     */
    public final void sendLoadPoi(int poiId) {
        try {
            this.ensureRunning();
            this.writer.writeTag(7);
            this.writer.writeInt(poiId);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" loadpoi: ").append(e.toString()).toString());
        }
    }

    /**
     * The loading dialog is shown before the request. A centered request carries a position and
     * clears overviewMode; an uncentered one sets it for the map choice form.
     */
    public final void sendMapOverview(boolean centered, boolean includeAll, double lat, double lon) {
        this.app.dialog.show(5, 0, "Kartenübersicht wird geladen...", true);

        try {
            this.ensureRunning();
            this.writer.writeTag(4);
            this.writer.write(centered);
            this.writer.write(includeAll);

            if (centered) {
                this.overviewMode = false;
                this.writer.write(lat);
                this.writer.write(lon);
            } else {
                this.overviewMode = true;
            }

            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" mapoverview: ").append(e.toString()).toString());
        }
    }

    /**
     * Fields depend on the arguments: a position only for layer 3 or update requests, a map id for
     * layer 1, a map name for layer 2, and a geo id behind tag 25 unless geoId is empty or this is
     * an update, when tag 1 is written. applyResponseState's call with (1, 4, false, 0, 0, id, "",
     * "") writes tag 41, 1, 4, false, the id and tag 1.
     */
    public final void sendMapData(int layer, int detail, boolean updateOnly, double lat, double lon, int mapId, String mapName, String geoId) {
        try {
            this.ensureRunning();
            this.writer.writeTag(41);
            this.writer.writeInt(layer);
            this.writer.writeInt(detail);
            this.writer.write(updateOnly);

            if (layer == 3 || updateOnly) {
                this.writer.write(lat);
                this.writer.write(lon);
            }

            if (layer == 1) {
                this.writer.writeInt(mapId);
            }

            if (layer == 2) {
                this.writer.write(mapName);
            }

            if (geoId.equals("") || updateOnly) {
                this.writer.writeTag(1);
            } else {
                this.writer.writeTag(25);
                this.writer.write(geoId);
            }

            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" mapdate: ").append(e.toString()).toString());
        }
    }

    /**
     * Mode 0 searches around a position; any other mode sends stateId instead. Country id and
     * result limit are written for every mode.
     */
    public final void sendSearch(String name, int mode, double lat, double lon, String stateId, String countryId, int limit) {
        try {
            this.ensureRunning();
            this.writer.writeTag(40);
            this.writer.write(name);
            this.writer.writeInt(mode);

            if (mode == 0) {
                this.writer.write(lat);
                this.writer.write(lon);
            } else {
                this.writer.write(stateId);
            }

            this.writer.write(countryId);
            this.writer.writeInt(limit);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" psearch ").append(e.toString()).toString());
        }
    }

    /**
     * Fields go out as lat, lon, pixelsY, tileX, tileY, pixelsX, then tag 24 with false, an order
     * that differs from the parameter list.
     */
    public final void sendMapTileId(double lat, double lon, int tileX, int tileY, int pixelsX, int pixelsY) {
        try {
            this.ensureRunning();
            this.writer.writeTag(6);
            this.writer.write(lat);
            this.writer.write(lon);
            this.writer.writeInt(pixelsY);
            this.writer.writeInt(tileX);
            this.writer.writeInt(tileY);
            this.writer.writeInt(pixelsX);
            this.writer.writeTag(24);
            this.writer.write(false);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" maptileid: ").append(e.toString()).toString());
        }
    }

    /**
     * The id is written before the type, the reverse of the parameter order.
     */
    public final void sendDescription(int type, int id) {
        try {
            this.ensureRunning();
            this.writer.writeTag(10);
            this.writer.writeInt(id);
            this.writer.writeInt(type);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" descr: ").append(e.toString()).toString());
        }
    }

    /**
     * Answered by tag 26, which parseError handles.
     */
    public final void sendError(String error) {
        try {
            this.ensureRunning();
            this.writer.writeTag(26);
            this.writer.write(error);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" errorreq: ").append(e.toString()).toString());
        }
    }

    /**
     * Writes the position and layer under tag 27.
     */
    public final void sendEvent(double lat, double lon, int layer) {
        try {
            this.ensureRunning();
            this.writer.writeTag(27);
            this.writer.write(lat);
            this.writer.write(lon);
            this.writer.writeInt(layer);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" event: ").append(e.toString()).toString());
        }
    }

    /**
     * Written under tag 31; the reply is read by parseMail.
     */
    public final void sendMessage(String message) {
        try {
            this.ensureRunning();
            this.writer.writeTag(31);
            this.writer.write(message);
            this.writer.send();
            this.requestGate.release();
        } catch (Exception e) {
            MapCanvas.logMessage(new StringBuffer().append(" event: ").append(e.toString()).toString());
        }
    }

    /**
     * Restarts the loop if stop ran, takes the gate, then stamps lastActivityTime so that
     * checkTimeout starts timing the response. start only launches a thread, so the request is
     * written whether or not a connection exists yet.
     */
    private void ensureRunning() {
        if (!this.running) {
            this.start();
        }

        this.requestGate.acquire();
        this.lastActivityTime = System.currentTimeMillis();
    }
}
