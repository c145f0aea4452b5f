package unnamed;

/**
 * A stored starting state (app.gpsState): the position the map opens at, the route index that a
 * finished route is filed under, and the label shown in the active edition's copyright line.
 */
public final class GpsState {
    public double lat;
    public double lon;
    public int index;
    public String label = "";
}
