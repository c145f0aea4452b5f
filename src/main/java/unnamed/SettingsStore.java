/*
 * Keeps the program's settings as "key=value" lines, one RMS record per key, and stores POIs,
 * favourites and routes in the record stores "pois" and "routes". The constructor reads every
 * setting record into two tables: one for values, one for record ids. put then overwrites a key's
 * record in place, or adds one the first time. POI and route records are binary, written with
 * DataOutputStream and read back in the same field order, each starting with a map id. mapPois is
 * what the map shows: loadMap and unloadMap set it, and savePoi, saveRoute, deleteFavorite and
 * clear keep it in step with the stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import navioutdoor.data.POI;

/**
 * The program's store (MainApp.settings): one RMS record per setting, written as
 * "key=value" and read back on the next start.
 */
public final class SettingsStore {

    /**
     * Opened once in the constructor and kept open for the life of this object, unlike "pois" and
     * "routes", which each method opens and closes.
     */
    private final RecordStore records;
    /**
     * Setting key to value string, read by get without touching the record store.
     */
    private final Hashtable values = new Hashtable();
    /**
     * Setting key to the Integer id of the record holding it, so put can overwrite that record
     * instead of adding a second one.
     */
    private final Hashtable recordIds = new Hashtable();

    public SettingsStore(final String name) throws Exception {
        records = RecordStore.openRecordStore(name, true);
        final RecordEnumeration e = records.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            final int id = e.nextRecordId();
            final String line = new String(records.getRecord(id), "UTF-8");
            final int eq = line.indexOf('=');
            // A record with no '=' or with '=' first has no key and is skipped; if two records
            // share a key, the one enumerated later wins in both tables.
            if (eq > 0) {
                // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
                values.put(line.substring(0, eq), line.substring(eq + 1));
                recordIds.put(line.substring(0, eq), new Integer(id));
            }
        }
        e.destroy();
    }

    /** Stores one "key=value" line. */
    public void save(final byte[] line) {
        // Same split as the constructor: "units=km" stores "km" under "units"; a line without a
        // key before '=' is ignored.
        final String text = new String(line);
        final int eq = text.indexOf('=');
        if (eq > 0) {
            put(text.substring(0, eq), text.substring(eq + 1));
        }
    }

    public synchronized void put(final String key, final String value) {
        try {
            final byte[] data = (key + "=" + value).getBytes("UTF-8");
            // A known id means a record for this key already exists and is rewritten; otherwise
            // addRecord returns the new record's id, which is remembered for later puts.
            final Integer id = (Integer) recordIds.get(key);
            if (id != null) {
                records.setRecord(id.intValue(), data, 0, data.length);
            } else {
                recordIds.put(key, new Integer(records.addRecord(data, 0, data.length)));
            }
            // Reached only after the record store call succeeded, so a failed write leaves the
            // in-memory value as it was; failures are only logged, not thrown.
            values.put(key, value);
        } catch (Exception e) {
            MapCanvas.logMessage(" store " + key + " " + e.toString());
        }
    }

    /** The stored value, or "" when the key was never stored. */
    public synchronized String get(final String key) {
        final String value = (String) values.get(key);
        return value == null ? "" : value;
    }

    // ---- POIs, favourites and routes: one record each in the stores "pois" and "routes", the
    // map's id first (-1 for favourites and for data of no map) ----

    /**
     * What the map shows: the favourites, the start points of the routes recorded on the phone
     * (type "st_", id 0) and the POIs of the loaded map.
     */
    public final Vector mapPois = new Vector();
    /**
     * -2 while no map is loaded; unloadMap and clear put it back to -2, loadMap sets it to the
     * loaded map's id.
     */
    private int loadedMapId = -2;

    private static RecordStore open(final String name) throws Exception {
        return RecordStore.openRecordStore(name, true);
    }

    /** Stores a POI under the map's id, a favourite for every map. */
    public synchronized void savePoi(final POI poi, final int mapId, final boolean favorite) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Favourites are stored under -1 whatever mapId is, so every map's loadMap picks them
            // up through readPois(-1, ...).
            out.writeInt(favorite ? -1 : mapId);
            out.writeInt(poi.id);
            // text turns null into "", because DataOutputStream.writeUTF throws on null; readPois
            // therefore never yields null strings.
            out.writeUTF(text(poi.name));
            out.writeUTF(text(poi.type));
            out.writeUTF(text(poi.category));
            out.writeUTF(text(poi.description));
            out.writeUTF(text(poi.details));
            out.writeUTF(text(poi.address));
            out.writeUTF(text(poi.url));
            out.writeDouble(poi.latitude);
            out.writeDouble(poi.longitude);
            out.writeInt(poi.altitude);
            out.writeInt(poi.iconId);
            final RecordStore pois = open("pois");
            // Each call adds a new record, so saving the same POI twice stores it twice.
            pois.addRecord(bytes.toByteArray(), 0, bytes.size());
            pois.closeRecordStore();
            // The map is updated directly only when the POI belongs on the map now shown;
            // otherwise it appears at the next loadMap for its map.
            if (favorite || mapId == this.loadedMapId) {
                this.mapPois.addElement(poi);
            }
        } catch (Exception e) {
            MapCanvas.logMessage(" savepoi " + e.toString());
        }
    }

    private static String text(final String value) {
        return value == null ? "" : value;
    }

    /** The POIs stored under mapId (all of them for -2), each with its record id. */
    private static Vector readPois(final int mapId, final Vector recordIds) {
        // Reads only the leading map id of each record to skip ones for other maps; the rest must
        // be read in exactly the order savePoi writes it.
        final Vector result = new Vector();
        try {
            final RecordStore pois = open("pois");
            final RecordEnumeration e = pois.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                final int recordId = e.nextRecordId();
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(pois.getRecord(recordId)));
                final int map = in.readInt();
                if (mapId != -2 && map != mapId) {
                    continue;
                }
                final POI poi = new POI();
                poi.id = in.readInt();
                poi.name = in.readUTF();
                poi.type = in.readUTF();
                poi.category = in.readUTF();
                poi.description = in.readUTF();
                poi.details = in.readUTF();
                poi.address = in.readUTF();
                poi.url = in.readUTF();
                poi.latitude = in.readDouble();
                poi.longitude = in.readDouble();
                poi.altitude = in.readInt();
                poi.iconId = in.readInt();
                result.addElement(poi);
                // recordIds grows in step with result, so index i in both vectors refers to the
                // same record, as deleteFavorite relies on.
                if (recordIds != null) {
                    recordIds.addElement(new Integer(recordId));
                }
            }
            e.destroy();
            pois.closeRecordStore();
        } catch (Exception e) {
            MapCanvas.logMessage(" readpois " + e.toString());
        }
        return result;
    }

    /** Whether a POI with this server id is stored. */
    public synchronized boolean hasPoi(final int id) {
        // Parses every record in "pois", for all maps and favourites alike, then compares server
        // ids.
        final Vector pois = readPois(-2, null);
        for (int i = 0; i < pois.size(); ++i) {
            if (((POI)pois.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    /** The stored favourites. */
    public synchronized Vector loadFavorites() {
        final Vector favorites = new Vector();
        final Vector pois = readPois(-1, null);
        for (int i = 0; i < pois.size(); ++i) {
            // Records under -1 are filtered again by type "fav", so only POIs typed "fav" count as
            // favourites.
            if ("fav".equals(((POI)pois.elementAt(i)).type)) {
                favorites.addElement(pois.elementAt(i));
            }
        }
        return favorites;
    }

    /** Deletes the stored favourite at the same place with the same name and takes it off the map. */
    public synchronized void deleteFavorite(final POI favorite) {
        final Vector recordIds = new Vector();
        final Vector pois = readPois(-1, recordIds);
        try {
            final RecordStore store = open("pois");
            for (int i = 0; i < pois.size(); ++i) {
                final POI poi = (POI)pois.elementAt(i);
                // Only the first matching record is deleted; a second stored copy of the same
                // favourite stays in the store.
                if (isFavorite(poi, favorite)) {
                    store.deleteRecord(((Integer)recordIds.elementAt(i)).intValue());
                    break;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            MapCanvas.logMessage(" delfav " + e.toString());
        }
        // Taken off the map separately, as mapPois holds POI objects that are not the ones just
        // read from the store.
        for (int i = 0; i < this.mapPois.size(); ++i) {
            final POI poi = (POI)this.mapPois.elementAt(i);
            if (isFavorite(poi, favorite)) {
                this.mapPois.removeElementAt(i);
                break;
            }
        }
    }

    /** Whether poi is the favourite: the same name at the same place. */
    private static boolean isFavorite(final POI poi, final POI favorite) {
        // Coordinates are compared with == on doubles, so only exactly equal values match, as they
        // do after a round trip through writeDouble and readDouble.
        return "fav".equals(poi.type) && poi.name.equals(favorite.name) && poi.latitude == favorite.latitude
            && poi.longitude == favorite.longitude;
    }

    private static byte[] routeRecord(final Route route, final int mapId) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Leading map id, as in POI records, so readRoutes can skip other maps after one readInt.
        out.writeInt(mapId);
        out.writeInt(route.id);
        out.writeUTF(text(route.name));
        out.writeUTF(text(route.description));
        out.writeUTF(text(route.category));
        out.writeInt(route.kind);
        out.writeInt(route.activityType);
        out.writeInt(route.rating);
        out.writeInt(route.difficulty);
        out.writeInt(route.technique);
        out.writeBoolean(route.isPublic);
        out.writeInt(route.visibility);
        out.writeDouble(route.distance);
        out.writeDouble(route.ascent);
        out.writeDouble(route.descent);
        out.writeLong(route.startTime);
        out.writeLong(route.endTime);
        out.writeLong(route.pausedMillis);
        out.writeLong(route.duration);
        out.writeBoolean(route.fromServer);
        out.writeBoolean(route.noTrack);
        out.writeInt(route.parentId);
        out.writeInt(route.maxAltitude);
        out.writeInt(route.minAltitude);
        out.writeInt(route.endAltitude);
        out.writeInt(route.movingPercent);
        out.writeDouble(route.calories);
        // Point count comes before the points, each of eight fields; readRoutes reads the count to
        // know how many to expect.
        out.writeInt(route.points.size());
        for (int i = 0; i < route.points.size(); ++i) {
            final RoutePoint point = (RoutePoint)route.points.elementAt(i);
            out.writeDouble(point.lat);
            out.writeDouble(point.lon);
            out.writeInt(point.altitude);
            out.writeInt(point.speed);
            out.writeInt(point.course);
            out.writeLong(point.timestamp);
            out.writeInt(point.type);
            out.writeInt(point.iconId);
        }
        return bytes.toByteArray();
    }

    /** The routes stored under mapId (all of them for -2), each with its record id; stored routes are complete. */
    private static Vector readRoutes(final int mapId, final Vector recordIds) {
        final Vector result = new Vector();
        try {
            final RecordStore routes = open("routes");
            final RecordEnumeration e = routes.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                final int recordId = e.nextRecordId();
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(routes.getRecord(recordId)));
                // Field order below must match routeRecord exactly; any change to one needs the
                // same change to the other, or older records will be read wrongly.
                final int map = in.readInt();
                if (mapId != -2 && map != mapId) {
                    continue;
                }
                final Route route = new Route();
                route.id = in.readInt();
                route.name = in.readUTF();
                route.description = in.readUTF();
                route.category = in.readUTF();
                route.kind = in.readInt();
                route.activityType = in.readInt();
                route.rating = in.readInt();
                route.difficulty = in.readInt();
                route.technique = in.readInt();
                route.isPublic = in.readBoolean();
                route.visibility = in.readInt();
                route.distance = in.readDouble();
                route.ascent = in.readDouble();
                route.descent = in.readDouble();
                route.startTime = in.readLong();
                route.endTime = in.readLong();
                route.pausedMillis = in.readLong();
                route.duration = in.readLong();
                route.fromServer = in.readBoolean();
                route.noTrack = in.readBoolean();
                route.parentId = in.readInt();
                route.maxAltitude = in.readInt();
                route.minAltitude = in.readInt();
                route.endAltitude = in.readInt();
                route.movingPercent = in.readInt();
                route.calories = in.readDouble();
                // The count is read before the points so the route's storage can be sized once,
                // with ensureCapacity, before the points are added.
                final int count = in.readInt();
                route.ensureCapacity(count);
                for (int i = 0; i < count; ++i) {
                    final RoutePoint point = new RoutePoint();
                    point.lat = in.readDouble();
                    point.lon = in.readDouble();
                    point.altitude = in.readInt();
                    point.speed = in.readInt();
                    point.course = in.readInt();
                    point.timestamp = in.readLong();
                    point.type = in.readInt();
                    point.iconId = in.readInt();
                    route.addPoint(point);
                }
                // Marks every route read back as stored, the same flag saveRoute sets after
                // writing.
                route.saved = true;
                route.reversed = count > 0;
                result.addElement(route);
                if (recordIds != null) {
                    recordIds.addElement(new Integer(recordId));
                }
            }
            e.destroy();
            routes.closeRecordStore();
        } catch (Exception e) {
            MapCanvas.logMessage(" readroutes " + e.toString());
        }
        return result;
    }

    /** Stores a route under the map's id; a route recorded on the phone shows its start point on the map. */
    public synchronized void saveRoute(final Route route, final int mapId) {
        try {
            final byte[] data = routeRecord(route, mapId);
            final RecordStore routes = open("routes");
            routes.addRecord(data, 0, data.length);
            routes.closeRecordStore();
            route.saved = true;
            // Only routes recorded on the phone (not fromServer) with at least one point get a
            // start marker, and only if they are favourites-wide (-1) or for the loaded map.
            if (!route.fromServer && route.pointCount() > 0 && (mapId == -1 || mapId == this.loadedMapId)) {
                this.mapPois.addElement(startPoi(route));
            }
        } catch (Exception e) {
            MapCanvas.logMessage(" saveroute " + e.toString());
        }
    }

    /**
     * Builds a marker of type "st_" at the route's first point, with the route's name and the
     * POI's default id.
     */
    private static POI startPoi(final Route route) {
        final POI start = new POI();
        start.type = "st_";
        start.name = route.name;
        start.latitude = route.startPoint().lat;
        start.longitude = route.startPoint().lon;
        return start;
    }

    /** Replaces the stored route with the same visibility and name, keeping its map. */
    public synchronized void updateRoute(final Route route) {
        final Vector recordIds = new Vector();
        // Routes are matched by visibility and name, not by record id, so all maps are read.
        final Vector routes = readRoutes(-2, recordIds);
        try {
            final RecordStore store = open("routes");
            for (int i = 0; i < routes.size(); ++i) {
                final Route stored = (Route)routes.elementAt(i);
                if (stored.visibility == route.visibility && stored.name.equals(route.name)) {
                    final int recordId = ((Integer)recordIds.elementAt(i)).intValue();
                    // Rereads the leading int of the stored record so the rewritten record keeps
                    // its original map.
                    final int mapId = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId))).readInt();
                    final byte[] data = routeRecord(route, mapId);
                    // No break: every stored route with this visibility and name is overwritten
                    // with the same data.
                    store.setRecord(recordId, data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            MapCanvas.logMessage(" updroute " + e.toString());
        }
    }

    public synchronized boolean hasRoute(final int visibility, final String name) {
        return this.findRoute(visibility, name) != null;
    }

    /** The stored route with this visibility and name, or null. */
    public synchronized Route findRoute(final int visibility, final String name) {
        // Parses every stored route, points included, for each lookup.
        final Vector routes = readRoutes(-2, null);
        for (int i = 0; i < routes.size(); ++i) {
            final Route route = (Route)routes.elementAt(i);
            if (route.visibility == visibility && route.name.equals(name)) {
                return route;
            }
        }
        return null;
    }

    /** The routes stored for the map and those of no map. */
    public synchronized Vector loadRoutes(final int mapId) {
        final Vector routes = readRoutes(mapId, null);
        final Vector others = readRoutes(-1, null);
        // When mapId is -1 the first read already returned the no-map routes, so the loop is
        // skipped to avoid listing them twice.
        for (int i = 0; mapId != -1 && i < others.size(); ++i) {
            routes.addElement(others.elementAt(i));
        }
        return routes;
    }

    /** Forgets what the map last shown had on it. */
    public synchronized void unloadMap(final int mapId, final int lastMapId) {
        // Clears only when moving to a different map and the map being left is the one loaded. For
        // example, with map 5 loaded, unloadMap(7, 5) clears, while unloadMap(5, 5) and
        // unloadMap(7, 3) change nothing.
        if (lastMapId != mapId && this.loadedMapId == lastMapId) {
            this.mapPois.removeAllElements();
            this.loadedMapId = -2;
        }
    }

    /** Puts the favourites, the start points of the phone's routes and the map's POIs on the map. */
    public synchronized void loadMap(final int mapId, final int lastMapId) {
        // mapPois is cleared before the reads, so whatever was shown before is dropped even if a
        // read fails and yields an empty vector.
        this.mapPois.removeAllElements();
        final Vector pois = readPois(-1, null);
        final Vector mapPois = readPois(mapId, null);
        // Skipped for -1, since the favourites just read are the POIs stored under -1 and would
        // otherwise appear twice.
        for (int i = 0; mapId != -1 && i < mapPois.size(); ++i) {
            pois.addElement(mapPois.elementAt(i));
        }
        final Vector routes = this.loadRoutes(mapId);
        for (int i = 0; i < routes.size(); ++i) {
            final Route route = (Route)routes.elementAt(i);
            // Same rule as saveRoute: start markers only for routes recorded on the phone that
            // have at least one point.
            if (!route.fromServer && route.pointCount() > 0) {
                pois.addElement(startPoi(route));
            }
        }
        // Resulting order on the map: favourites, then the map's POIs, then the route start
        // markers.
        for (int i = 0; i < pois.size(); ++i) {
            this.mapPois.addElement(pois.elementAt(i));
        }
        this.loadedMapId = mapId;
    }

    /** Deletes every stored POI, favourite and route. */
    public synchronized void clear() {
        try {
            // Each store is deleted in its own try, so a failure on "pois", such as the store not
            // existing, still lets "routes" be deleted.
            RecordStore.deleteRecordStore("pois");
        } catch (Exception e) {
            MapCanvas.logMessage(" clearpois " + e.toString());
        }
        try {
            RecordStore.deleteRecordStore("routes");
        } catch (Exception e) {
            MapCanvas.logMessage(" clearroutes " + e.toString());
        }
        // The map's list is emptied even if a deletion failed, and -2 marks that no map's data is
        // loaded.
        this.mapPois.removeAllElements();
        this.loadedMapId = -2;
    }
}
