package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Takes the positions of the phone's own GPS through the location API (JSR-179) and hands each
 * one to the map canvas as a fix, filled the way MapCanvas.onFix reads it.
 */
public final class LocationHandler implements LocationListener
{
    private MapCanvas mapCanvas;

    private LocationProvider provider;

    /**
     * Starts listening to the default location provider, one position a second.
     * @param canvas the map canvas that gets the fixes
     */
    public LocationHandler(final MapCanvas canvas)
    {
        mapCanvas = canvas;
        try {
            provider = LocationProvider.getInstance(null);
            provider.setLocationListener(this, 1, -1, -1);
            mapCanvas.app.locationApiActive = true;
        }
        catch (Exception e) {
            MapCanvas.logMessage(" jsr179: " + e.toString());
        }
    }

    public void locationUpdated(final LocationProvider p, final Location location)
    {
        final SpeedData fix = new SpeedData();
        // An invalid location is handed on with fixStatus 0, which the canvas takes as a loss.
        if (location.isValid()) {
            final QualifiedCoordinates c = location.getQualifiedCoordinates();
            fix.latitude = c.getLatitude();
            fix.longitude = c.getLongitude();
            if (!Float.isNaN(c.getAltitude())) {
                fix.altitude = c.getAltitude();
            }
            fix.setSpeedMs(location.getSpeed());
            fix.setCourse(location.getCourse());
            fix.fixStatus = 1;
        }
        mapCanvas.onFix(fix);
    }

    public void providerStateChanged(final LocationProvider p, final int newState)
    {
        mapCanvas.app.locationApiActive = newState != LocationProvider.OUT_OF_SERVICE;
    }

    /**
     * Stops listening.
     */
    public void stop()
    {
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
        }
        mapCanvas.app.locationApiActive = false;
    }
}
