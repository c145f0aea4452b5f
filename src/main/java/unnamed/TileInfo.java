package unnamed;

/**
 * A map tile from the server: its id and zoom, the four corners (1 top left, 2 top right,
 * 3 bottom left, 4 bottom right; x the longitude, y the latitude), the centre, the grid place it
 * was asked for and the image bytes (none when cached).
 */
public final class TileInfo {
    public int id;
    public int zoom;
    public boolean cached;
    public double x1;
    public double y1;
    public double x2;
    public double y2;
    public double x3;
    public double y3;
    public double x4;
    public double y4;
    public double centerX;
    public double centerY;
    public short tileX;
    public short tileY;
    public byte[] data;
}
