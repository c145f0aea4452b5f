package navioutdoor.data;

/**
 * A point of interest: one sent by the map server (id, category, name, the optional address, url
 * and icon, the position), a favourite (type "fav") or a route's start point (type "st_...").
 * altitude is in metres; description and details are shown by the details screen.
 */
public final class POI {
    public int id;
    public String name = "";
    public String category = "";
    public String type = "";
    public String address = "";
    public String url = "";
    public String description = "";
    public String details = "";
    public int iconId;
    public int altitude;
    public double latitude;
    public double longitude;

    public POI() {
    }

    public POI(final int id, final String name, final double longitude, final double latitude, final String type, final String category, final int altitude, final String description, final String details) {
        this.id = id;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.type = type;
        this.category = category;
        this.altitude = altitude;
        this.description = description;
        this.details = details;
    }
}
