package unnamed;

/**
 * One point of a route. type 1 is the start point, 2 the end point and 5 a waypoint or track
 * point. altitude is in metres (-10000 unknown), speed in km/h, course in degrees (-10000
 * unknown) and timestamp the time it was taken.
 */
public final class RoutePoint {
    public double lat;
    public double lon;
    public int altitude;
    public int speed;
    public int course;
    public long timestamp;
    public int type;
    public int iconId;
    /**
     * A segment of the track is drawn only from a visible point.
     */
    public boolean visible = true;

    public RoutePoint() {
    }

    public RoutePoint(final int type, final double lon, final double lat, final int altitude, final int speed, final int course) {
        this.type = type;
        this.lon = lon;
        this.lat = lat;
        this.altitude = altitude;
        this.speed = speed;
        this.course = course;
        this.timestamp = System.currentTimeMillis();
    }
}
