package javax.microedition.location;

/*
 * Stand-in for the location API (JSR-179), which no registry serves: only the members the
 * program calls, fed from the GPS stand-in's track (gps.Track), one point a second.
 */
public class Location {

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;

    /** coordinates null: an invalid location (no fix). */
    Location(final QualifiedCoordinates coordinates, final float speed, final float course) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Metres a second, NaN when invalid. */
    public float getSpeed() {
        return speed;
    }

    /** Degrees from north, NaN when invalid. */
    public float getCourse() {
        return course;
    }
}
