package com.telradex.common;

/**
 * Last known shooting conditions and solver settings shared by the library code. Units: degrees,
 * feet, F, inHg, percent, mph.
 */
public class Preferences
{
    /**
     * The solver level this app runs at; nothing in the app sells or grants a higher one.
     */
    public static int SOLVER_MINLEVEL = 1;

    public static double targetSpeed = 0;
    public static double azimuth = 0;
    public static double altitude = 0;
    public static double latitude = 0;
    public static double inclination = 0;
    public static double temperature = 59;
    public static double pressure = 29.92;
    public static double humidity = 0;
    public static double ws = 0;
    public static double wd = 0;

    /**
     * Unit codes mirrored from PreferencesManager (1 yards / 2 meters, 1 fps / 2 m/s).
     */
    public static int range_units = 1;
    public static int mv_units = 1;

    /**
     * 1 online weather, 3 rangefinder sensors, anything else manual.
     */
    public static int weather_source = 0;

    public static int getSolverLevel()
    {
        return SOLVER_MINLEVEL;
    }
}
