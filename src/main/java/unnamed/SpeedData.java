package unnamed;

/** One GPS fix: position, speed, course, altitude and satellites */
public final class SpeedData {
    
    /** The course in degrees from north, -1 below 1 km/h **/ 
    public double course = 0.0;
    
    /** The speed, speed in kilometers per hour **/    
    public double speed = 0.0;

    /** The latitude in degrees */
    public double latitude = 0.0;

    /** The longitude in degrees */
    public double longitude = 0.0;  
    
    /** 1 for a valid fix, 0 for none **/    
    public int  fixStatus = 0;

    /** The number of satellites in use **/    
    public int satelliteCount = 0;

    /** The altitude in metres */
    public double altitude = 0.0;

    /**
     * Sets the current Speed
     * @param knots the speed in knots
     */
    public void setSpeedKnots(final double knots) {
        // -1 and NaN both mean unknown speed and are stored as -1 without conversion. Example: 10
        // knots gives 18.52 km/h.
        if(knots == -1 || Double.isNaN(knots)) {
            speed = -1;
        } else {
            speed = knotsToKmh(knots);
        }
    }

    /**
     * Sets the current Speed
     * @param ms the speed in m/s
     */
    public void setSpeedMs(final double ms) {
        // Same rule as for knots. Example: 5 m/s gives 18 km/h.
        if(ms == -1 || Double.isNaN(ms)) {
            speed = -1;
        } else {
            speed = msToKmh(ms);
        }
    }
    
    /**
     * Sets the course if the current speed is at least 1 km/h,
     * otherwise the course is set to an invalid value (-1). 
     *
     */
    public void setCourse(final double course) {
        // Depends on speed being set first. Below 1 km/h, including the unknown value -1, course is
        // stored as -1.
        if(speed >= 1.0) {
            this.course = course;
        } else {
            this.course = -1;
        }
    }   

	private static double knotsToKmh(final double knots) 
	{
		return knots * 1.852;
	}
	/**
	 * Converts m/s to km/h, -1 stays -1
	 * @param ms m/s
	 * @return km/h
	 */
	private static double msToKmh(final double ms)
	{
		if(ms == -1)
		{
			return -1;
		}
		else
		{
			return ms * 3.6;
		}
	}
}
