package unnamed;

/**
 * A map as the server describes it: the overview gives id, name and description, the map data
 * adds its bounds, default point and copyright.
 */
public final class MapInfo {
    public int id;
    public String name = "";
    public String description = "";
    public String copyright = "";
    public double lat1;
    public double lon1;
    public double lat2;
    public double lon2;
    public double defaultLat;
    public double defaultLon;
}
