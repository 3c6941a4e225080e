package com.telradex.common;

/**
 * Unit conversions.
 */
public class Convert
{
    public static double feet2meters(double feet)
    {
        return feet * 0.3048;
    }

    public static double yards2meters(double yards)
    {
        return yards * 0.9144;
    }

    public static double inhg2hpa(double inHg)
    {
        return inHg * 33.8639;
    }

    /**
     * Equivalent horizontal range of a shot at the given inclination (degrees).
     */
    public static Double getEHRRange(Double distance, double inclination)
    {
        return distance * Math.cos(Math.toRadians(inclination));
    }
}
