/*
 * Checks Route on a small north-going track built fresh for each test: reversing, trimming,
 * truncation, following the nearest point, remaining distance, summed ascent and total time.
 * Distances come out in kilometres, about 1.112 per 0.01° step of latitude.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/** The route rules: turning, trimming, truncating, following, distance, ascent and time. */
public class RouteTest {

    /** Four points going north 0.01° (about 1.1 km) apart, climbing 100, 150, 120, 200 m. */
    private static Route route() {
        final Route route = new Route(0, "", "", "", 2, 0, 0, false, new Vector(), 0);
        final int[] altitudes = {100, 150, 120, 200};
        for (int i = 0; i < altitudes.length; ++i) {
            // The first point gets type 1, the last type 2 and the middle ones 5; the second
            // argument is the longitude, the third the latitude.
            route.addPoint(i == 0 ? 1 : i == 3 ? 2 : 5, 11.0, 47.0 + i * 0.01, altitudes[i], 0, 0);
        }
        return route;
    }

    @Test
    public void reverseTurnsPointsTypesAndClimb() {
        final Route route = route();
        route.finish();
        final RoutePoint last = route.endPoint();
        route.reverse();
        assertSame(last, route.startPoint());
        // The types stay with the ends, not with the points that moved.
        assertEquals(1, route.startPoint().type);
        assertEquals(2, route.endPoint().type);
        // Reversed, the altitudes run 200, 120, 150, 100, which gives 30 up and 80 + 50 = 130
        // down.
        assertEquals(30.0, route.ascent, 0.0);
        assertEquals(130.0, route.descent, 0.0);
        assertEquals(0, route.nearestIndex());
    }

    @Test
    public void trimDropsPointsWithoutPositionAndRepeats() {
        final Route route = route();
        // This point repeats the last one's position and the next one has none; trimming removes
        // both.
        route.addPoint(5, 11.0, 47.03, 200, 0, 0);
        route.addPoint(2, 0.0, 0.0, 0, 0, 0);
        route.trimForReturn();
        assertEquals(4, route.pointCount());
        assertEquals(47.03, route.endPoint().lat, 1e-9);
    }

    @Test
    public void truncateKeepsFromIndexAndAtLeastOnePoint() {
        final Route route = route();
        // Points before index 2 are dropped, leaving those at 47.02 and 47.03.
        route.truncateAt(2);
        assertEquals(2, route.pointCount());
        assertEquals(47.02, route.startPoint().lat, 1e-9);
        // An index past the end still leaves one point.
        route.truncateAt(5);
        assertEquals(1, route.pointCount());
    }

    @Test
    public void followMovesOnAndNeverBack() {
        final Route route = route();
        assertEquals(1, route.closestPoint(47.012, 11.0));
        // past point 1 toward point 2: the next point is 2, about 200 m off point 1
        assertEquals(0.22, route.follow(47.012, 11.0), 0.01);
        // Following moved the index past the closest point to the one ahead.
        assertEquals(2, route.nearestIndex());
        assertSame(route.points.elementAt(2), route.nextPoint());
        // Being back at the first point must not move the index backwards.
        route.follow(47.0, 11.0);
        assertEquals(2, route.nearestIndex());
    }

    @Test
    public void distanceWholeAndLeft() {
        final Route route = route();
        // Without the remaining-distance flag the whole track counts: three segments of 1.112 km
        // make 3.336.
        assertEquals(3.336, route.getDistance(false, 0.0, 0.0), 0.001);
        route.follow(47.012, 11.0);
        // 0.8 of a segment to point 2, then one more segment
        assertEquals(1.112 * 1.8, route.getDistance(true, 47.012, 11.0), 0.001);
        // A route without points falls back to its stored distance field.
        final Route header = new Route();
        header.distance = 7.0;
        assertEquals(7.0, header.getDistance(false, 0.0, 0.0), 0.0);
    }

    @Test
    public void ascentSkipsUnknownAltitudes() {
        final Route route = route();
        // The climbs of 50 and 80 count and the 30 down is ignored, which gives 130.
        assertEquals(130.0, route.ascent(), 0.0);
        route.addPoint(5, 11.0, 47.04, -10000, 0, 0);
        route.addPoint(5, 11.0, 47.05, 260, 0, 0);
        // The -10000 altitude is skipped, so the climb runs from 200 to 260 and adds 60, for 190.
        assertEquals(190.0, route.ascent(), 0.0);
    }

    @Test
    public void totalTimeLeavesPausesOut() {
        final Route route = route();
        route.setDuration(1.5);
        // 1.5 hours times 3,600,000 ms gives 5,400,000.
        assertEquals(5400000L, route.getTotalTime());
        route.setTimes(1000000L, 1000000L + 3600000L);
        route.pausedMillis = 600000L;
        // With start and end set, their one-hour span less the ten-minute pause gives 3,000,000
        // ms, so the times decide, not the duration.
        assertEquals(3000000L, route.getTotalTime());
    }
}
