package javax.microedition.location;

import gps.Track;

/*
 * Stand-in for the location API (JSR-179), which no registry serves: only the members the
 * program calls, fed from the GPS stand-in's track (gps.Track), one point a second.
 */
public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private final Track track;

    private volatile Thread feed;

    private LocationProvider(final Track track) {
        this.track = track;
    }

    /** The track stands for the phone's receiver; the criteria are not looked at. */
    public static LocationProvider getInstance(final Criteria criteria) throws LocationException {
        try {
            return new LocationProvider(Track.load());
        } catch (java.io.IOException e) {
            throw new LocationException(e.toString());
        }
    }

    /**
     * Hands the track's points to the listener, one every interval seconds (-1: one a second),
     * round and round; a null listener stops it. Timeout and maximum age are not used.
     */
    public synchronized void setLocationListener(final LocationListener listener, final int interval,
            final int timeout, final int maxAge) {
        feed = null;
        if (listener == null) {
            return;
        }
        final long period = interval > 0 ? interval * 1000L : 1000L;
        feed = new Thread("location-stand-in") {
            public void run() {
                for (int i = 0; feed == this; i = (i + 1) % track.size()) {
                    listener.locationUpdated(LocationProvider.this, location(i));
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        feed.setDaemon(true);
        feed.start();
    }

    private Location location(final int i) {
        if (track.satellites(i) == 0) {
            return new Location(null, Float.NaN, Float.NaN);
        }
        return new Location(new QualifiedCoordinates(track.lat(i), track.lon(i), (float) track.altitude(i)),
            (float) track.speed(i), (float) track.course(i));
    }
}
