package unnamed;

import java.util.Vector;

/**
 * A route: recorded on the phone (kind 2), built by hand or loaded from the server. reversed marks
 * a route that is finished and can be followed; while one is followed, nearestIndex is the next
 * point to reach. Distances are in km, times in ms.
 */
public final class Route {
    public int id;
    public String name = "";
    public String description = "";
    public String category = "";
    public int kind;
    public int activityType;
    public int rating;
    public int difficulty;
    public int technique;
    public int condition;
    public int landscape;
    public int experience;
    public boolean isPublic;
    /**
     * 1 public, 2 private; with the name the key of a stored route.
     */
    public int visibility;
    public double distance;
    public double ascent;
    public double descent;
    public long startTime;
    public long endTime;
    public long pausedMillis;
    public long duration;
    public Vector points;
    public boolean fromServer;
    public boolean saved;
    public boolean noTrack;
    public boolean reversed;
    /**
     * Id of the route that was followed while this one was recorded.
     */
    public int parentId;
    public int index;
    public int startAltitude;
    public int maxAltitude;
    public int minAltitude;
    public int endAltitude;
    public int maxSpeed;
    public int movingPercent;
    public double calories;
    private int nearest = -1;

    public Route() {
        this.points = new Vector();
    }

    public Route(final int id, final String name, final String description, final String category, final int kind, final int difficulty, final int technique, final boolean noTrack, final Vector points, final int parentId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.kind = kind;
        this.difficulty = difficulty;
        this.technique = technique;
        this.noTrack = noTrack;
        this.points = points;
        this.parentId = parentId;
    }

    public void addPoint(final RoutePoint point) {
        this.points.addElement(point);
    }

    public void addPoint(final int type, final double lon, final double lat, final int altitude, final int speed, final int course) {
        this.points.addElement(new RoutePoint(type, lon, lat, altitude, speed, course));
    }

    public int pointCount() {
        return this.points.size();
    }

    public RoutePoint startPoint() {
        return this.points.size() > 0 ? (RoutePoint)this.points.elementAt(0) : null;
    }

    public RoutePoint endPoint() {
        return this.points.size() > 0 ? (RoutePoint)this.points.lastElement() : null;
    }

    /**
     * The point to reach next while following, else the end point.
     */
    public RoutePoint nextPoint() {
        if (this.nearest < 0 || this.nearest >= this.points.size()) {
            return this.endPoint();
        }
        return (RoutePoint)this.points.elementAt(this.nearest);
    }

    public int nearestIndex() {
        return this.nearest;
    }

    /**
     * Removes the last point and gives it back, or null when there is none.
     */
    public RoutePoint removeLast() {
        final RoutePoint last = this.endPoint();
        if (last != null) {
            this.points.removeElementAt(this.points.size() - 1);
        }
        return last;
    }

    /**
     * Turns the route around: the points run the other way, the end becomes the start, ascent and
     * descent change places, and following starts again at the first point.
     */
    public void reverse() {
        final int size = this.points.size();
        for (int i = 0; i < size / 2; ++i) {
            final Object first = this.points.elementAt(i);
            this.points.setElementAt(this.points.elementAt(size - 1 - i), i);
            this.points.setElementAt(first, size - 1 - i);
        }
        if (size > 1) {
            final int type = this.startPoint().type;
            this.startPoint().type = this.endPoint().type;
            this.endPoint().type = type;
        }
        final double up = this.ascent;
        this.ascent = this.descent;
        this.descent = up;
        this.nearest = 0;
    }

    /**
     * Before a route is followed: drops points without a position (0/0, an end point saved
     * without a fix) and points repeating the one before (standing still while recording), so
     * every segment has a length and a direction.
     */
    public void trimForReturn() {
        RoutePoint previous = null;
        for (int i = 0; i < this.points.size(); ) {
            final RoutePoint point = (RoutePoint)this.points.elementAt(i);
            if ((point.lat == 0.0 && point.lon == 0.0) || (previous != null && previous.lat == point.lat && previous.lon == point.lon)) {
                this.points.removeElementAt(i);
            }
            else {
                previous = point;
                ++i;
            }
        }
        this.nearest = 0;
    }

    /**
     * Drops the points before index, so following starts at that point.
     */
    public void truncateAt(final int index) {
        for (int i = 0; i < index && this.points.size() > 1; ++i) {
            this.points.removeElementAt(0);
        }
        this.nearest = 0;
    }

    /**
     * Index of the point nearest to the position, -1 for a route without points.
     */
    public int closestPoint(final double lat, final double lon) {
        int closest = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < this.points.size(); ++i) {
            final RoutePoint point = (RoutePoint)this.points.elementAt(i);
            final double d = km(lat, lon, point.lat, point.lon);
            if (d < best) {
                best = d;
                closest = i;
            }
        }
        return closest;
    }

    /**
     * Moves the next point on while the route is followed: the nearest point, or the one after it
     * once the position lies nearer to that than the nearest point does. It never goes back.
     * Returns the distance from the position to the nearest point in km.
     */
    public double follow(final double lat, final double lon) {
        final int closest = this.closestPoint(lat, lon);
        if (closest < 0) {
            return 0.0;
        }
        final RoutePoint point = (RoutePoint)this.points.elementAt(closest);
        int next = closest;
        if (closest + 1 < this.points.size()) {
            final RoutePoint after = (RoutePoint)this.points.elementAt(closest + 1);
            if (km(lat, lon, after.lat, after.lon) < km(point.lat, point.lon, after.lat, after.lon)) {
                next = closest + 1;
            }
        }
        if (next > this.nearest) {
            this.nearest = next;
        }
        return km(lat, lon, point.lat, point.lon);
    }

    /**
     * Metres climbed: the sum of the rises between points with a known altitude.
     */
    public double ascent() {
        return this.climb(true);
    }

    private double climb(final boolean up) {
        double sum = 0.0;
        int last = -10000;
        for (int i = 0; i < this.points.size(); ++i) {
            final int altitude = ((RoutePoint)this.points.elementAt(i)).altitude;
            if (altitude <= -10000) {
                continue;
            }
            if (last != -10000 && (up ? altitude > last : altitude < last)) {
                sum += up ? altitude - last : last - altitude;
            }
            last = altitude;
        }
        return sum;
    }

    /**
     * fromPosition false gives the length of the whole route (the server's figure for a route
     * without points); true gives what is left from the position: to the next point, then along
     * the route to its end.
     */
    public double getDistance(final boolean fromPosition, final double lat, final double lon) {
        if (this.points.size() < 2 && !fromPosition) {
            return this.distance;
        }
        int from = 0;
        double sum = 0.0;
        if (fromPosition) {
            from = (this.nearest < 0) ? 0 : this.nearest;
            if (from >= this.points.size()) {
                return 0.0;
            }
            final RoutePoint next = (RoutePoint)this.points.elementAt(from);
            sum = km(lat, lon, next.lat, next.lon);
        }
        for (int i = from + 1; i < this.points.size(); ++i) {
            final RoutePoint a = (RoutePoint)this.points.elementAt(i - 1);
            final RoutePoint b = (RoutePoint)this.points.elementAt(i);
            sum += km(a.lat, a.lon, b.lat, b.lon);
        }
        return sum;
    }

    /**
     * Time on the way: from start to end without the paused time, or the server's figure.
     */
    public long getTotalTime() {
        if (this.startTime > 0L && this.endTime > this.startTime) {
            return this.endTime - this.startTime - this.pausedMillis;
        }
        return this.duration;
    }

    /**
     * The server gives the duration in hours.
     */
    public void setDuration(final double hours) {
        this.duration = (long)(hours * 3600000.0);
    }

    public void setTimes(final long start, final long end) {
        this.startTime = start;
        this.endTime = end;
    }

    /**
     * Ends a recording: the figures are taken from the points and the route can be followed.
     */
    public void seal() {
        this.distance = this.getDistance(false, 0.0, 0.0);
        this.finish();
    }

    /**
     * Ends loading the points: ascent and descent from them, and the route can be followed.
     */
    public void finish() {
        if (this.points.size() > 1) {
            this.ascent = this.climb(true);
            this.descent = this.climb(false);
        }
        this.reversed = true;
        this.nearest = -1;
    }

    /**
     * Before a loaded route is shown: its first point is the start, its last the end.
     */
    public void prepare() {
        if (this.points.size() > 1) {
            this.startPoint().type = 1;
            this.endPoint().type = 2;
        }
    }

    public void ensureCapacity(final int count) {
        this.points.ensureCapacity(count);
    }

    /**
     * 0 while recorded or built, 1 known only by its header (no points yet), 2 complete.
     */
    public int getState() {
        if (this.points.size() == 0) {
            return 1;
        }
        return this.reversed ? 2 : 0;
    }

    /**
     * Distance in km between two positions, on a flat projection around their mean latitude.
     */
    public static double km(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dy = (lat2 - lat1) * 111.2;
        final double dx = (lon2 - lon1) * 111.2 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
