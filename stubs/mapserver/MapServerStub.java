/*
 * Serves a local test copy of the map server's protocol from a pipe-separated data file, which the
 * constructor reads once, sorting each line by its first field into per-kind lists before binding
 * the port on 127.0.0.1. The accept loop, run directly or on the daemon thread from start, gives
 * each connection a Session on its own daemon thread. A Session does the waiting side of the
 * handshake, then reads a tag, answers it and flushes, over and over, until an exception ends it
 * and it closes and deregisters its socket. Sessions share the read-only lists, the synchronized
 * received log and the installation counter, which is guarded by the server object; stop closes
 * the port before it drops the sessions.
 */
package mapserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import unnamed.ByteSink;
import unnamed.ProtocolHandshake;

/**
 * Stand-in for the map server (a server that can't be had here): a localhost server speaking the
 * program's own protocol (ProtocolHandshake, the side that waits first, and DataChannel's wire
 * format). It answers every request tag that MapServerClient sends with the reply its parse method
 * reads, computed from the data file (stubs/mapserver/mapdata.txt) and the request, and sends the
 * zoom levels (33) once a session after the init reply. Tiles are blank placeholder PNGs of the
 * size asked for. Reports, events, messages and sent routes are kept in {@link #received}.
 *
 * Start: java -cp target/classes mapserver.MapServerStub [port] [data file]
 * (port default: system property mapserver.port, else 7010, the program's default server.url;
 * data file default: stubs/mapserver/mapdata.txt). Port 0 takes a free port ({@link #port()}).
 */
public final class MapServerStub implements Runnable {
    /** Search "around the position" reaches this far, in km */
    static final double SEARCH_RADIUS = 5.0;
    /** A category with more matches than this comes back as a group of ids */
    static final int GROUP_SIZE = 3;

    private final ServerSocket server;
    private final List<String[]> maps = new ArrayList<String[]>();
    private final List<String[]> regions = new ArrayList<String[]>();
    private final List<String[]> categories = new ArrayList<String[]>();
    private final List<String[]> pois = new ArrayList<String[]>();
    private final List<String[]> routes = new ArrayList<String[]>();
    private final List<String[]> zooms = new ArrayList<String[]>();
    private String[] version;
    private String[] resolution;
    private final long dataTime;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private int installations = 0;
    private Thread acceptor;
    /** What the clients sent: "tag|text" per report, event, message and route */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mapserver.port", 7010).intValue();
        final MapServerStub stub = new MapServerStub(port, args.length > 1 ? args[1] : "stubs/mapserver/mapdata.txt");
        System.out.println("map server stand-in on 127.0.0.1:" + stub.port());
        stub.run();
    }

    public MapServerStub(final int port, final String dataFile) throws IOException {
        final File file = new File(dataFile);
        this.dataTime = file.lastModified();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                final String[] f = line.split("\\|", -1);
                final String kind = f[0];
                if (kind.equals("version")) {
                    this.version = f;
                } else if (kind.equals("resolution")) {
                    this.resolution = f;
                } else {
                    (kind.equals("map") ? this.maps : kind.equals("region") ? this.regions
                        : kind.equals("category") ? this.categories : kind.equals("poi") ? this.pois
                        : kind.equals("route") ? this.routes : this.zooms).add(f);
                }
            }
        } finally {
            reader.close();
        }
        this.server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return this.server.getLocalPort();
    }

    /** Serves on a thread of its own. */
    public MapServerStub start() {
        this.acceptor = new Thread(this, "map server stand-in");
        this.acceptor.setDaemon(true);
        this.acceptor.start();
        return this;
    }

    /**
     * Stops accepting and drops every session, as a server going down. The sessions go only once
     * the port is closed, so that their clients find it closed when they reconnect.
     */
    public void stop() throws IOException, InterruptedException {
        this.server.close();
        if (this.acceptor != null) {
            this.acceptor.join();
        }
        synchronized (this.clients) {
            for (Socket s : this.clients) {
                s.close();
            }
        }
    }

    public void run() {
        try {
            while (true) {
                final Socket socket = this.server.accept();
                if (this.server.isClosed()) {
                    socket.close();
                    return;
                }
                this.clients.add(socket);
                final Thread thread = new Thread(new Session(socket), "map server session");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    /** One client connection. */
    private final class Session implements Runnable, ByteSink {
        private final Socket socket;
        private final BufferedInputStream in;
        private final OutputStream out;
        private ProtocolHandshake channel;
        private boolean commercial;
        private boolean zoomSent;

        Session(final Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        public void write(final byte[] data, final int off, final int len) throws IOException {
            this.out.write(data, off, len);
        }

        public void read(final byte[] buffer, final int offset, final int expLen) throws IOException {
            for (int total = 0; total < expLen;) {
                final int count = this.in.read(buffer, offset + total, expLen - total);
                if (count <= 0) {
                    throw new IOException("End of File reached");
                }
                total += count;
            }
        }

        /** The next byte without taking it: a tag is never 0, the first byte of a small int is. */
        private int peek() throws IOException {
            this.in.mark(1);
            final int b = this.in.read();
            this.in.reset();
            return b;
        }

        public void run() {
            try {
                this.channel = new ProtocolHandshake(this, 0);
                this.out.flush();
                while (true) {
                    answer(this.channel.readTag());
                    this.out.flush();
                }
            } catch (Exception e) {
                // the client went away, or sent what the protocol doesn't know
            } finally {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    // closed already
                }
                clients.remove(this.socket);
            }
        }

        private void answer(final int tag) throws IOException {
            final ProtocolHandshake c = this.channel;
            switch (tag) {
                case 30:
                    this.commercial = c.readBoolean();
                    c.writeTag(30);
                    c.writeInt(100);
                    break;
                case 42:
                    init();
                    break;
                case 39:
                    initParams();
                    break;
                case 4:
                    overview();
                    break;
                case 41:
                    mapData();
                    break;
                case 6:
                    tile();
                    break;
                case 10:
                    description();
                    break;
                case 7:
                    final String[] poi = find(pois, c.readInt());
                    c.writeTag(7);
                    c.writeInt(poi == null ? 105 : 100);
                    if (poi != null) {
                        writePoi(poi);
                    }
                    break;
                case 34:
                    loadTour();
                    break;
                case 40:
                    search();
                    break;
                case 32:
                    sendTour();
                    break;
                case 26:
                case 31:
                    final String text = c.readString();
                    received.add(tag + "|" + text);
                    c.writeTag(tag);
                    c.writeInt(text.length() > 0 ? 100 : 101);
                    break;
                case 27:
                    final double lat = c.readDouble();
                    final double lon = c.readDouble();
                    final int layer = c.readInt();
                    final boolean valid = Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && (lat != 0 || lon != 0);
                    if (valid) {
                        received.add("27|" + lat + "|" + lon + "|" + layer);
                    }
                    c.writeTag(27);
                    c.writeInt(valid ? 100 : 115);
                    break;
                default:
                    throw new IOException("Unknown request " + tag);
            }
        }

        /** Init: 118 below the oldest version served (with the download link), 112 below the newest. */
        private void init() throws IOException {
            final ProtocolHandshake c = this.channel;
            String installationId = c.readString();
            c.readString();
            c.readString();
            c.readString();
            c.readInt();
            final String clientVersion = c.readString();
            String affiliate = "";
            if (this.commercial) {
                c.readBoolean();
                c.readString();
                c.readString();
                if (c.readTag() == 29) {
                    affiliate = c.readString();
                }
                if (peek() == 0) {
                    c.readInt();
                }
            }
            c.writeTag(42);
            if (compareVersions(clientVersion, version[2]) < 0) {
                c.writeInt(118);
                c.write("Diese Version wird nicht mehr unterstützt. Bitte laden Sie die Version " + version[1] + " herunter.");
                writeOptional(14, version[3]);
                return;
            }
            final boolean outdated = compareVersions(clientVersion, version[1]) < 0;
            c.writeInt(outdated ? 112 : 100);
            c.write(Double.parseDouble(resolution[1]));
            c.write(Double.parseDouble(resolution[2]));
            if (this.commercial) {
                if (installationId.trim().length() == 0) {
                    synchronized (MapServerStub.this) {
                        installationId = "S" + (++installations) + "-" + dataTime;
                    }
                }
                c.write(installationId);
                writeOptional(29, affiliate);
            }
            if (outdated) {
                c.write(version[1]);
            }
            if (!this.zoomSent) {
                this.zoomSent = true;
                c.writeTag(33);
                c.writeInt(100);
                c.writeInt(0);
                c.writeInt(256);
                for (int list = 0; list < 2; list++) {
                    c.writeInt(zooms.size());
                    for (String[] z : zooms) {
                        c.writeInt(Integer.parseInt(z[list == 0 ? 2 : 1]));
                        c.write(Double.parseDouble(z[3]));
                    }
                }
            }
        }

        private void initParams() throws IOException {
            final ProtocolHandshake c = this.channel;
            c.writeTag(39);
            c.writeInt(100);
            c.writeInt(regions.size());
            for (String[] r : regions) {
                c.writeInt(Integer.parseInt(r[1]));
                c.write(r[2]);
            }
            c.writeInt(categories.size());
            for (String[] k : categories) {
                c.write(k[1]);
                c.write(k[2]);
                c.write(k[3]);
                c.writeInt(Integer.parseInt(k[4]));
            }
        }

        /**
         * Without a position every map, in the file's order; with one the maps by distance, only
         * those holding the position unless all are asked for. None: 105.
         */
        private void overview() throws IOException {
            final ProtocolHandshake c = this.channel;
            final boolean centered = c.readBoolean();
            final boolean includeAll = c.readBoolean();
            final List<String[]> list = new ArrayList<String[]>();
            if (centered) {
                final double lat = c.readDouble();
                final double lon = c.readDouble();
                for (String[] m : maps) {
                    if (includeAll || inside(m, 5, lat, lon)) {
                        list.add(m);
                    }
                }
                sortByDistance(list, 9, lat, lon);
            } else {
                list.addAll(maps);
            }
            c.writeTag(4);
            c.writeInt(list.isEmpty() ? 105 : 100);
            if (list.isEmpty()) {
                return;
            }
            c.writeInt(list.size());
            for (String[] m : list) {
                c.writeInt(Integer.parseInt(m[1]));
                c.write(m[2]);
                c.write(m[3]);
            }
        }

        /**
         * The map by id (layer 1), name (2) or position (3, or any layer with updateOnly). Detail
         * 2 gives its header, 1 its POIs, 3 its routes, 4 POIs and routes. A map not bought: 114;
         * unknown: 105, or 117 (nothing new) for an update.
         */
        private void mapData() throws IOException {
            final ProtocolHandshake c = this.channel;
            final int layer = c.readInt();
            final int detail = c.readInt();
            final boolean updateOnly = c.readBoolean();
            String[] map = null;
            if (layer == 3 || updateOnly) {
                final double lat = c.readDouble();
                final double lon = c.readDouble();
                for (String[] m : maps) {
                    if (map == null && inside(m, 5, lat, lon)) {
                        map = m;
                    }
                }
            }
            if (layer == 1) {
                map = find(maps, c.readInt());
            }
            if (layer == 2) {
                final String name = c.readString();
                for (String[] m : maps) {
                    if (m[2].equalsIgnoreCase(name)) {
                        map = m;
                    }
                }
            }
            if (c.readTag() == 25) {
                c.readString();
            }
            c.writeTag(41);
            if (map == null) {
                c.writeInt(updateOnly ? 117 : 105);
                return;
            }
            if (map[11].equals("1")) {
                c.writeInt(114);
                c.writeInt(Integer.parseInt(map[1]));
                return;
            }
            c.writeInt(100);
            c.writeInt(detail == 2 ? 1 : 0);
            if (detail == 2) {
                c.writeInt(Integer.parseInt(map[1]));
                c.write(map[2]);
                c.write(map[3]);
                for (int i = 5; i <= 10; i++) {
                    c.write(Double.parseDouble(map[i]));
                }
                c.write(map[4]);
                c.writeInt(zooms.size());
                for (String[] z : zooms) {
                    c.write(Double.parseDouble(z[3]));
                }
            }
            final List<String[]> found = new ArrayList<String[]>();
            if (detail == 1 || detail == 4) {
                for (String[] p : pois) {
                    if (inside(map, 5, Double.parseDouble(p[4]), Double.parseDouble(p[5]))) {
                        found.add(p);
                    }
                }
            }
            c.writeInt(found.size());
            if (!found.isEmpty()) {
                c.write(dataTime);
            }
            for (String[] p : found) {
                writePoi(p);
            }
            found.clear();
            if (detail == 3 || detail == 4) {
                for (String[] r : routes) {
                    final double[] start = points(r)[0];
                    if (inside(map, 5, start[0], start[1])) {
                        found.add(r);
                    }
                }
            }
            c.writeInt(found.size());
            if (!found.isEmpty()) {
                c.write(dataTime);
            }
            for (String[] r : found) {
                writeRoute(r);
            }
        }

        /**
         * A blank tile of pixelsX x pixelsY around the position asked for, at the first zoom
         * level's degrees per pixel (the street map's when the flag behind tag 24 is set).
         */
        private void tile() throws IOException {
            final ProtocolHandshake c = this.channel;
            final double lat = c.readDouble();
            final double lon = c.readDouble();
            final int pixelsY = c.readInt();
            final int tileX = c.readInt();
            final int tileY = c.readInt();
            final int pixelsX = c.readInt();
            final boolean street = c.readTag() == 24 && c.readBoolean();
            c.writeTag(6);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || pixelsX <= 0 || pixelsY <= 0) {
                c.writeInt(115);
                return;
            }
            final double perPixel = Double.parseDouble(resolution[street ? 2 : 1]);
            final double halfX = pixelsX * perPixel / Math.cos(Math.toRadians(lat)) / 2;
            final double halfY = pixelsY * perPixel / 2;
            int mapId = 0;
            for (String[] m : maps) {
                if (mapId == 0 && inside(m, 5, lat, lon)) {
                    mapId = Integer.parseInt(m[1]);
                }
            }
            c.writeInt(100);
            c.writeInt(mapId);
            c.writeInt(Integer.parseInt(zooms.get(0)[1]));
            c.write(false);
            final double[] corners = {lon - halfX, lat + halfY, lon + halfX, lat + halfY,
                lon - halfX, lat - halfY, lon + halfX, lat - halfY};
            for (double v : corners) {
                c.write(v);
            }
            c.writeInt(tileX);
            c.writeInt(tileY);
            final byte[] png = blankPng(pixelsX, pixelsY);
            c.writeInt(png.length);
            c.writeBytes(png, 0, png.length);
        }

        /** Type 1 a POI, 2 a route; unknown: 105. */
        private void description() throws IOException {
            final ProtocolHandshake c = this.channel;
            final int id = c.readInt();
            final int type = c.readInt();
            final String[] item = type == 1 ? find(pois, id) : type == 2 ? find(routes, id) : null;
            c.writeTag(10);
            c.writeInt(item == null ? 105 : 100);
            if (item != null) {
                c.writeInt(type);
                c.writeInt(id);
                c.write(type == 1 ? item[9] : item[11]);
            }
        }

        /** Type 1: the route of the affiliate code sent (109 when it has none); else by id (105). */
        private void loadTour() throws IOException {
            final ProtocolHandshake c = this.channel;
            String[] route = null;
            int missing = 105;
            if (c.readInt() == 1) {
                final String code = c.readString();
                missing = 109;
                for (String[] r : routes) {
                    if (route == null && r[10].length() > 0 && r[10].equalsIgnoreCase(code)) {
                        route = r;
                    }
                }
            } else {
                route = find(routes, c.readInt());
            }
            c.writeTag(34);
            c.writeInt(route == null ? missing : 100);
            if (route != null) {
                writeRoute(route);
            }
        }

        /**
         * POIs and routes whose name holds the text, of the category asked for (all when empty),
         * around the position (mode 0, within SEARCH_RADIUS, nearest first) or in the region
         * (other modes, by name), at most limit of them. A category with more than GROUP_SIZE
         * POIs comes as a group of ids, routes always do. Nothing found: 105.
         */
        private void search() throws IOException {
            final ProtocolHandshake c = this.channel;
            final String name = c.readString().toLowerCase();
            final int mode = c.readInt();
            double lat = 0;
            double lon = 0;
            String[] region = null;
            if (mode == 0) {
                lat = c.readDouble();
                lon = c.readDouble();
            } else {
                final String stateId = c.readString();
                for (String[] r : regions) {
                    if (r[1].equals(stateId)) {
                        region = r;
                    }
                }
            }
            final String category = c.readString();
            final int limit = c.readInt();
            final List<String[]> found = new ArrayList<String[]>();
            for (int kind = 0; kind < 2; kind++) {
                for (String[] item : kind == 0 ? pois : routes) {
                    final double[] at = kind == 0
                        ? new double[] {Double.parseDouble(item[4]), Double.parseDouble(item[5])} : points(item)[0];
                    final boolean where = mode == 0 ? distance(lat, lon, at[0], at[1]) <= SEARCH_RADIUS
                        : region != null && inside(region, 3, at[0], at[1]);
                    final String key = kind == 0 ? item[2] : item[4];
                    final String itemName = kind == 0 ? item[3] : item[2];
                    if (where && (category.length() == 0 || category.equals(key))
                        && itemName.toLowerCase().indexOf(name) >= 0) {
                        found.add(item);
                    }
                }
            }
            final int total = found.size();
            if (mode == 0) {
                sortByDistance(found, -1, lat, lon);
            } else {
                Collections.sort(found, new Comparator<String[]>() {
                    public int compare(final String[] a, final String[] b) {
                        return (a[0].equals("poi") ? a[3] : a[2]).compareTo(b[0].equals("poi") ? b[3] : b[2]);
                    }
                });
            }
            while (found.size() > Math.max(limit, 0)) {
                found.remove(found.size() - 1);
            }
            c.writeTag(40);
            c.writeInt(found.isEmpty() ? 105 : 100);
            if (found.isEmpty()) {
                return;
            }
            c.writeInt(total);
            final List<String[]> full = new ArrayList<String[]>();
            final List<List<String[]>> poiGroups = new ArrayList<List<String[]>>();
            final List<List<String[]>> routeGroups = new ArrayList<List<String[]>>();
            for (String[] k : categories) {
                final List<String[]> ofPois = new ArrayList<String[]>();
                final List<String[]> ofRoutes = new ArrayList<String[]>();
                for (String[] item : found) {
                    if (item[0].equals("poi") && item[2].equals(k[1])) {
                        ofPois.add(item);
                    } else if (item[0].equals("route") && item[4].equals(k[1])) {
                        ofRoutes.add(item);
                    }
                }
                if (ofPois.size() > GROUP_SIZE) {
                    poiGroups.add(ofPois);
                } else {
                    full.addAll(ofPois);
                }
                if (!ofRoutes.isEmpty()) {
                    routeGroups.add(ofRoutes);
                }
            }
            c.writeInt(full.size());
            for (String[] p : full) {
                c.write(p[3]);
                c.write(p[2]);
                c.write(Double.parseDouble(p[4]));
                c.write(Double.parseDouble(p[5]));
            }
            for (int kind = 0; kind < 2; kind++) {
                final List<List<String[]>> groups = kind == 0 ? poiGroups : routeGroups;
                c.writeInt(groups.size());
                for (List<String[]> group : groups) {
                    c.writeInt(group.size());
                    c.write(group.get(0)[kind == 0 ? 2 : 4]);
                    for (String[] item : group) {
                        c.writeInt(Integer.parseInt(item[1]));
                    }
                }
            }
        }

        /** Taken when sent to an e-mail address with at least one point (reply tag 9). */
        private void sendTour() throws IOException {
            final ProtocolHandshake c = this.channel;
            final String to = c.readString();
            if (this.commercial) {
                c.readString();
            }
            for (int i = 0; i < 5; i++) {
                c.readInt();
            }
            c.readString();
            c.readInt();
            final String routeName = c.readString();
            c.readString();
            c.readLong();
            c.readLong();
            c.readLong();
            final double km = c.readDouble();
            c.readDouble();
            c.readDouble();
            final int count = c.readInt();
            for (int i = 0; i < count; i++) {
                c.readDouble();
                c.readDouble();
                for (int tag = c.readTag(); tag != 1; tag = c.readTag()) {
                    if (tag == 21) {
                        c.readLong();
                    } else {
                        c.readInt();
                    }
                }
            }
            final boolean taken = to.indexOf('@') > 0 && count > 0;
            if (taken) {
                received.add("32|" + to + "|" + routeName + "|" + count + "|" + km);
            }
            c.writeTag(9);
            c.writeInt(taken ? 100 : 101);
        }

        private void writePoi(final String[] p) throws IOException {
            final ProtocolHandshake c = this.channel;
            c.writeInt(Integer.parseInt(p[1]));
            c.write(p[2]);
            c.write(p[3]);
            writeOptional(13, p[6]);
            writeOptional(14, p[7]);
            if (p[8].equals("0")) {
                c.writeTag(1);
            } else {
                c.writeTag(15);
                c.writeInt(Integer.parseInt(p[8]));
            }
            c.writeTag(1);
            c.write(Double.parseDouble(p[4]));
            c.write(Double.parseDouble(p[5]));
        }

        /** The route's header and its points, each with its altitude only. */
        private void writeRoute(final String[] r) throws IOException {
            final ProtocolHandshake c = this.channel;
            c.writeInt(Integer.parseInt(r[1]));
            c.write(r[2]);
            c.writeInt(Integer.parseInt(r[3]));
            writeOptional(16, r[11]);
            c.writeTag(1);
            c.write(r[4]);
            c.write(Double.parseDouble(r[5]));
            c.write(Double.parseDouble(r[6]));
            c.writeInt(Integer.parseInt(r[7]));
            c.writeInt(Integer.parseInt(r[8]));
            c.write(r[9].equals("1"));
            final double[][] points = points(r);
            c.writeInt(points.length);
            for (double[] p : points) {
                c.write(p[0]);
                c.write(p[1]);
                c.writeTag(1);
                c.writeTag(1);
                c.writeTag(22);
                c.writeInt((int) p[2]);
                c.writeTag(1);
                c.writeTag(1);
            }
        }

        /** A string behind its tag, or tag 1 when it is empty. */
        private void writeOptional(final int tag, final String value) throws IOException {
            if (value.length() == 0) {
                this.channel.writeTag(1);
            } else {
                this.channel.writeTag(tag);
                this.channel.write(value);
            }
        }
    }

    private static String[] find(final List<String[]> items, final int id) {
        for (String[] item : items) {
            if (Integer.parseInt(item[1]) == id) {
                return item;
            }
        }
        return null;
    }

    /** Whether the box north, west, south, east at fields first.. holds the position. */
    private static boolean inside(final String[] box, final int first, final double lat, final double lon) {
        return lat <= Double.parseDouble(box[first]) && lon >= Double.parseDouble(box[first + 1])
            && lat >= Double.parseDouble(box[first + 2]) && lon <= Double.parseDouble(box[first + 3]);
    }

    private static double[][] points(final String[] route) {
        final String[] parts = route[12].split(";");
        final double[][] points = new double[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            final String[] v = parts[i].split(",");
            points[i] = new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])};
        }
        return points;
    }

    /** Great-circle distance in km. */
    static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double a = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        final double b = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        final double h = a * a + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * b * b;
        return 12742.0 * Math.asin(Math.sqrt(Math.min(1.0, h)));
    }

    /**
     * Nearest first: a map by its default point (latField 9), a POI or route by its position
     * (latField -1).
     */
    private static void sortByDistance(final List<String[]> items, final int latField, final double lat, final double lon) {
        Collections.sort(items, new Comparator<String[]>() {
            public int compare(final String[] a, final String[] b) {
                return Double.compare(away(a), away(b));
            }

            private double away(final String[] item) {
                final double[] at = latField >= 0
                    ? new double[] {Double.parseDouble(item[latField]), Double.parseDouble(item[latField + 1])}
                    : item[0].equals("poi") ? new double[] {Double.parseDouble(item[4]), Double.parseDouble(item[5])}
                    : points(item)[0];
                return distance(lat, lon, at[0], at[1]);
            }
        });
    }

    /** Compares dotted version numbers part by part: 1.32 is newer than 1.4. */
    static int compareVersions(final String a, final String b) {
        final String[] x = a.split("\\.");
        final String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int d = (i < x.length ? Integer.parseInt(x[i].trim()) : 0) - (i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** A light grey PNG (8-bit greyscale) with a darker frame. */
    public static byte[] blankPng(final int width, final int height) throws IOException {
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        final DeflaterOutputStream zip = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            zip.write(0);
            for (int x = 0; x < width; x++) {
                zip.write(x == 0 || y == 0 || x == width - 1 || y == height - 1 ? 0xC8 : 0xF0);
            }
        }
        zip.close();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        final byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(final ByteArrayOutputStream png, final String type, final byte[] data) throws IOException {
        final byte[] head = new byte[8];
        putInt(head, 0, data.length);
        System.arraycopy(type.getBytes("US-ASCII"), 0, head, 4, 4);
        final CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data);
        final byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        png.write(head);
        png.write(data);
        png.write(sum);
    }

    private static void putInt(final byte[] b, final int at, final int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
