package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import navioutdoor.data.POI;

/**
 * The map behind MapCanvas: a grid of tiles around the map centre, row-major, tileCols wide,
 * drawn by the canvas at its offsetX/offsetY. Tiles are asked from the map server one at a time
 * (sendMapTileId with the tile's centre, its grid place and its size in pixels; app.tileX/tileY
 * name the tile asked for) and come back through addTile, on the server client's thread, so the
 * grid's changes are synchronized. The grid keeps whole tiles when the map pans and moves by whole
 * tiles when the screen would leave it. It also holds the favourites and POIs the map shows and
 * tells the canvas which one lies under the centre cursor.
 */
public final class MapView {
    /**
     * Half the cursor size in pixels: a point this close to the centre is under the cursor.
     */
    private static final int CURSOR_RADIUS = 8;

    private MainApp app;
    private MapCanvas canvas;
    private int width;
    private int height;
    private int tileSize;
    public int tileCols;
    private int tileRows;
    private Image[] tiles;
    /**
     * Drawn where a tile has not come yet.
     */
    private Image emptyTile;
    /**
     * Tile images by the server's tile id, for replies marked cached.
     */
    private Hashtable cache = new Hashtable();
    /**
     * Grid place of tile 0 as sent to the server; panning moves it by whole tiles, a new centre
     * moves it past any place still asked for.
     */
    private int firstCol;
    private int firstRow;
    /**
     * Top left corner of tile 0.
     */
    private double originLat;
    private double originLon;
    public double latPerPixel;
    public double lonPerPixel;
    /**
     * Set from a new centre (or a load) until its grid is complete; the GPS does not move the map
     * meanwhile.
     */
    public boolean located;
    /**
     * The grid has a centre, so a new position can be scrolled to.
     */
    public boolean centered;
    public boolean offline;
    /**
     * Until the server's categories came (cleared by the map server client).
     */
    public boolean loading = true;
    public boolean fixInitialized;
    /**
     * Set by the GPS receiver while it connects again on its own.
     */
    public boolean autoFollow;
    /**
     * Set by a zoom or map type change: the busy notice closes when the new grid is complete.
     */
    private boolean reloading;
    /**
     * The favourites, route start points and POIs of the current map, from the store.
     */
    public POI[] waypoints;
    /**
     * Positions (lat, lon) of the POIs the server sent for the map this session.
     */
    private Vector poiPositions = new Vector();
    // route following (set by the route code)
    public int routeMode;
    public String routeLabel = "-";
    public String targetLabel = "-";
    public RoutePoint nextWaypoint;

    public MapView(final MainApp app, final MapCanvas canvas) {
        this.app = app;
        this.canvas = canvas;
    }

    /**
     * The grid covers the screen with at least one tile to spare in each direction. Example: 240x320
     * with 256 px tiles gives 2 columns and 3 rows.
     */
    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.tileSize = this.canvas.tileSize;
        this.tileCols = width / this.tileSize + 2;
        this.tileRows = height / this.tileSize + 2;
        this.tiles = new Image[this.tileCols * this.tileRows];
        this.emptyTile = Image.createImage(this.tileSize, this.tileSize);
        final Graphics graphics = this.emptyTile.getGraphics();
        graphics.setColor(230, 230, 230);
        graphics.fillRect(0, 0, this.tileSize, this.tileSize);
    }

    public int getTileCount() {
        return this.tileCols * this.tileRows;
    }

    public boolean hasTiles() {
        return this.tiles != null;
    }

    /**
     * A tile that has not come yet is drawn as an empty grey square.
     */
    public Image getTileImage(final int index) {
        return (this.tiles[index] != null) ? this.tiles[index] : this.emptyTile;
    }

    /**
     * Reads the stored resolutions (until the server sends them), puts the current map's POIs and
     * the favourites on the map, and asks for the grid's missing tiles; before the first centre
     * there are none to ask for.
     */
    public synchronized void load() {
        if (this.canvas.fbResolution == 0.0) {
            this.canvas.fbResolution = parse(MainApp.settings.get("fbres"));
            this.canvas.wfResolution = parse(MainApp.settings.get("wfres"));
        }
        this.loadWaypoints();
        this.findPoi(this.canvas.offsetX, this.canvas.offsetY);
        this.located = this.requestTile();
    }

    /**
     * Drops the tiles and the POIs; the grid keeps its place, and load brings them back.
     */
    public synchronized void release() {
        if (this.tiles != null) {
            this.tiles = new Image[this.tiles.length];
        }
        this.cache = new Hashtable();
        this.poiPositions.removeAllElements();
        this.waypoints = null;
        this.located = false;
    }

    /**
     * Takes the favourites and POIs the store shows again; with reloadTiles (a new map type) the
     * grid is also built again at the current centre with the new scale.
     */
    public void refresh(final boolean reloadTiles) {
        this.loadWaypoints();
        if (reloadTiles) {
            this.cache = new Hashtable();
            this.setCenter(this.canvas.lat, this.canvas.lon);
        }
        else {
            this.findPoi(this.canvas.offsetX, this.canvas.offsetY);
        }
    }

    /**
     * After a zoom change, behind the busy notice: the grid is built at the new level, and the
     * notice closes once its tiles are there (at once when none can be asked for).
     */
    public void reload() {
        this.reloading = true;
        this.refresh(true);
        if (!this.located) {
            this.reloading = false;
            this.app.dialog.close();
        }
    }

    /**
     * What the store puts on the map (its mapPois) for the current map: favourites, route start
     * points and the map's POIs.
     */
    private void loadWaypoints() {
        final String mapId = MainApp.settings.get("mapid");
        MainApp.settings.loadMap((mapId.length() > 0) ? Integer.parseInt(mapId) : -1, this.app.lastMapId);
        final Vector pois = MainApp.settings.mapPois;
        synchronized (MainApp.settings) {
            this.waypoints = new POI[pois.size()];
            pois.copyInto(this.waypoints);
        }
    }

    /**
     * Degrees per pixel: the map type's resolution (level 0) times the zoom level's scale
     * relative to level 0, or a doubling per level while the server's scales are unknown.
     * Longitude degrees shrink toward the poles, so lonPerPixel grows by 1 / cos(lat).
     */
    private void updateScale(final double lat) {
        double scale = 1 << this.app.zoomLevel;
        if (this.app.zoomScales != null && this.app.zoomLevel < this.app.zoomScales.length && this.app.zoomScales[0] != 0.0) {
            scale = this.app.zoomScales[this.app.zoomLevel] / this.app.zoomScales[0];
        }
        this.latPerPixel = ((this.app.mapType == 1) ? this.canvas.wfResolution : this.canvas.fbResolution) * scale;
        this.lonPerPixel = this.latPerPixel / Math.cos(Math.toRadians(lat));
    }

    /**
     * A new grid around the position: the position lies at the screen centre, all tiles are
     * asked for again.
     */
    public synchronized void setCenter(final double lat, final double lon) {
        this.updateScale(lat);
        this.canvas.offsetX = this.width / 2 - this.tileCols * this.tileSize / 2;
        this.canvas.offsetY = this.height / 2 - this.tileRows * this.tileSize / 2;
        this.originLon = lon - this.tileCols * this.tileSize / 2 * this.lonPerPixel;
        this.originLat = lat + this.tileRows * this.tileSize / 2 * this.latPerPixel;
        // tile places of the old grid that are still on their way must not match the new one
        this.firstCol += 2 * this.tileCols;
        this.firstRow += 2 * this.tileRows;
        if (Math.abs(this.firstCol) > 16000 || Math.abs(this.firstRow) > 16000) {
            this.firstCol = 0;
            this.firstRow = 0;
        }
        this.tiles = new Image[this.tiles.length];
        // 0/0 stands for no position
        this.centered = lat != 0.0 || lon != 0.0;
        // a map shown in Switzerland offers and shares CH1903 coordinates
        this.app.swissGrid = CoordinateConverter.isInGrid(lat, lon);
        this.findPoi(this.canvas.offsetX, this.canvas.offsetY);
        this.located = this.requestTile();
    }

    /**
     * The canvas will draw the grid at x, y. Where the screen would leave the grid, the grid moves
     * by whole tiles (its origin and the canvas offsets together, so nothing moves on screen), the
     * tiles still inside are kept and the new ones are asked for.
     */
    public synchronized void panTo(final int x, final int y) {
        if (this.tiles == null || !this.centered) {
            return;
        }
        this.findPoi(x, y);
        int shiftX = 0;
        int shiftY = 0;
        if (x > 0) {
            shiftX = -((x + this.tileSize - 1) / this.tileSize);
        }
        else if (x + this.tileCols * this.tileSize < this.width) {
            shiftX = (this.width - x - this.tileCols * this.tileSize + this.tileSize - 1) / this.tileSize;
        }
        if (y > 0) {
            shiftY = -((y + this.tileSize - 1) / this.tileSize);
        }
        else if (y + this.tileRows * this.tileSize < this.height) {
            shiftY = (this.height - y - this.tileRows * this.tileSize + this.tileSize - 1) / this.tileSize;
        }
        if (shiftX != 0 || shiftY != 0) {
            final Image[] moved = new Image[this.tiles.length];
            for (int row = 0; row < this.tileRows; ++row) {
                for (int col = 0; col < this.tileCols; ++col) {
                    final int oldCol = col + shiftX;
                    final int oldRow = row + shiftY;
                    if (oldCol >= 0 && oldCol < this.tileCols && oldRow >= 0 && oldRow < this.tileRows) {
                        moved[row * this.tileCols + col] = this.tiles[oldRow * this.tileCols + oldCol];
                    }
                }
            }
            this.tiles = moved;
            this.firstCol += shiftX;
            this.firstRow += shiftY;
            this.originLon += shiftX * this.tileSize * this.lonPerPixel;
            this.originLat -= shiftY * this.tileSize * this.latPerPixel;
            this.canvas.offsetX += shiftX * this.tileSize;
            this.canvas.offsetY += shiftY * this.tileSize;
        }
        this.requestTile();
    }

    /**
     * Moves the map so that the position comes to the screen centre, keeping the tiles that stay
     * in the grid.
     */
    public void scrollTo(final double lat, final double lon) {
        final int dx = (int)Math.floor((lon - this.centerLon(this.canvas.offsetX)) / this.lonPerPixel + 0.5);
        final int dy = (int)Math.floor((this.centerLat(this.canvas.offsetY) - lat) / this.latPerPixel + 0.5);
        this.panTo(this.canvas.offsetX - dx, this.canvas.offsetY - dy);
        this.canvas.offsetX -= dx;
        this.canvas.offsetY -= dy;
    }

    private double centerLon(final int x) {
        return this.originLon + (this.width / 2 - x) * this.lonPerPixel;
    }

    private double centerLat(final int y) {
        return this.originLat - (this.height / 2 - y) * this.latPerPixel;
    }

    /**
     * Asks for the first missing tile, unless it is the one already asked for; true when a tile
     * is on its way. With none missing the grid is complete.
     */
    private boolean requestTile() {
        if (this.offline || !this.centered || this.latPerPixel == 0.0) {
            return false;
        }
        for (int i = 0; i < this.tiles.length; ++i) {
            if (this.tiles[i] == null) {
                final int col = i % this.tileCols;
                final int row = i / this.tileCols;
                if (this.app.tilePending && this.app.tileX == this.firstCol + col && this.app.tileY == this.firstRow + row) {
                    return true;
                }
                this.app.tileX = this.firstCol + col;
                this.app.tileY = this.firstRow + row;
                this.app.tilePending = true;
                this.app.mapServer.sendMapTileId(this.originLat - (row + 0.5) * this.tileSize * this.latPerPixel, this.originLon + (col + 0.5) * this.tileSize * this.lonPerPixel, this.app.tileX, this.app.tileY, this.tileSize, this.tileSize);
                return true;
            }
        }
        if (this.reloading) {
            this.reloading = false;
            this.app.dialog.close();
        }
        return false;
    }

    /**
     * A tile from the server, placed by the grid place it was asked for; a cached one takes the
     * image kept under its id. Then the next missing tile is asked for.
     */
    public synchronized void addTile(final TileInfo tile) {
        final int col = tile.tileX - this.firstCol;
        final int row = tile.tileY - this.firstRow;
        Image image = null;
        if (tile.cached) {
            image = (Image)this.cache.get(new Integer(tile.id));
        }
        else {
            try {
                image = Image.createImage(tile.data, 0, tile.data.length);
                // keeps about two grids' worth
                if (this.cache.size() > 2 * this.tiles.length) {
                    this.cache.clear();
                }
                this.cache.put(new Integer(tile.id), image);
            }
            catch (Exception ex) {
                MapCanvas.logMessage(" tile " + ex.toString());
            }
        }
        // a tile that cannot be shown stays empty rather than being asked for again
        if (col >= 0 && col < this.tileCols && row >= 0 && row < this.tileRows) {
            this.tiles[row * this.tileCols + col] = (image != null) ? image : this.emptyTile;
        }
        if (this.located) {
            this.located = this.requestTile();
        }
        else {
            this.requestTile();
        }
    }

    /**
     * The server is reachable again: the missing tiles are asked for.
     */
    public synchronized void onConnected() {
        this.offline = false;
        this.requestTile();
    }

    /**
     * No server: nothing is waited for; the map keeps what it has at the position.
     */
    public void showOffline(final double lat, final double lon) {
        this.offline = true;
        this.located = false;
        this.app.tilePending = false;
        MapCanvas.appendState(" offline " + lat + "/" + lon);
        if (this.reloading) {
            this.reloading = false;
            this.app.dialog.close();
        }
    }

    /**
     * A POI the server sent for the current map; its position counts for the centre cursor.
     */
    public void addPoi(final double lat, final double lon) {
        this.poiPositions.addElement(new double[] {lat, lon});
    }

    /**
     * Sets the canvas's hasPoi and poi for the centre of the grid drawn at x, y: a favourite or
     * stored POI gives its object, a POI known only by its position gives hasPoi alone.
     */
    private void findPoi(final int x, final int y) {
        final double lat = this.centerLat(y);
        final double lon = this.centerLon(x);
        POI found = null;
        boolean near = false;
        if (this.waypoints != null) {
            for (int i = 0; i < this.waypoints.length && found == null; ++i) {
                if (this.isNear(this.waypoints[i].latitude, this.waypoints[i].longitude, lat, lon)) {
                    found = this.waypoints[i];
                }
            }
        }
        for (int i = 0; i < this.poiPositions.size() && found == null && !near; ++i) {
            final double[] position = (double[])this.poiPositions.elementAt(i);
            near = this.isNear(position[0], position[1], lat, lon);
        }
        this.canvas.hasPoi = found != null || near;
        this.canvas.poi = found;
    }

    private boolean isNear(final double pointLat, final double pointLon, final double lat, final double lon) {
        return Math.abs(pointLat - lat) <= CURSOR_RADIUS * this.latPerPixel && Math.abs(pointLon - lon) <= CURSOR_RADIUS * this.lonPerPixel;
    }

    // route following: filled by the route code
    /**
     * A point set on the route by hand (index -1) or, off a followed route, the route's point at
     * index to go back to (routeMode 1); the indicator points to nextWaypoint. A removed point is
     * no longer pointed to.
     */
    public void setRoutePoint(final RoutePoint point, final int index, final boolean removed) {
        if (removed) {
            if (this.nextWaypoint == point) {
                this.nextWaypoint = null;
            }
            return;
        }
        this.nextWaypoint = point;
        this.routeMode = (index < 0) ? 0 : 1;
    }

    /**
     * Index of the route's point nearest to the GPS position (the map centre without one), -1
     * without points.
     */
    public int findNearestWaypoint() {
        if (this.canvas.gpsLat != 0.0) {
            return this.app.route.closestPoint(this.canvas.gpsLat, this.canvas.gpsLon);
        }
        return this.app.route.closestPoint(this.canvas.lat, this.canvas.lon);
    }

    private static double parse(final String value) {
        try {
            return Double.parseDouble(value);
        }
        catch (Exception e) {
            return 0.0;
        }
    }
}
