package javax.microedition.location;

/*
 * Stand-in for the location API (JSR-179), which no registry serves: only the members the
 * program calls, fed from the GPS stand-in's track (gps.Track), one point a second.
 */
public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
