package com.telradex.common.model;

import android.location.Location;

import java.util.Locale;

/**
 * A ranged target placed on the map: where it is and the solution the rangefinder gave for it.
 * The exports read the public fields by name.
 */
public class GPSTarget
{
    public double latitude;
    public double longitude;
    /**
     * latitude and longitude as text, for the coordinates column.
     */
    public String coordinates;
    public Solution solution;

    public GPSTarget(double latitude, double longitude, Solution solution)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinates = String.format(Locale.US, "%.6f %.6f", latitude, longitude);
        this.solution = solution;
    }

    public Location getLocation()
    {
        Location location = new Location("gpstarget");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
