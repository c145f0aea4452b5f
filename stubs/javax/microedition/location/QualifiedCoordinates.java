package javax.microedition.location;

/*
 * Stand-in for the location API (JSR-179), which no registry serves: only the members the
 * program calls, fed from the GPS stand-in's track (gps.Track), one point a second.
 */
public class QualifiedCoordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;

    QualifiedCoordinates(final double latitude, final double longitude, final float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
