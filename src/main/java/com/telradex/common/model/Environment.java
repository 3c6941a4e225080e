/*
 * Holds a snapshot of conditions (angles, latitude, weather and wind), filled either from saved
 * Preferences or from live DeviceData readings. copy duplicates every field, so a caller can
 * change one instance without touching the other.
 */
package com.telradex.common.model;

import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.DeviceData;

public class Environment
{
    public double azimuth;
    public double altitude;
    public double latitude;
    public double inclination;
    public double temperature;
    public double pressure;
    public double humidity;
    public double windspeed;
    public double windspeed2;
    public double winddirection;

    /**
     * windspeed2 is copied too, although loadPreferences never sets it, so after that load it
     * keeps its earlier value, zero by default.
     */
    public Environment copy()
    {
        Environment env = new Environment();

        env.azimuth = azimuth;
        env.altitude = altitude;
        env.latitude = latitude;
        env.inclination = inclination;
        env.pressure = pressure;
        env.temperature = temperature;
        env.humidity = humidity;

        env.windspeed = windspeed;
        env.windspeed2 = windspeed2;
        env.winddirection = winddirection;

        return env;
    }

    public void loadPreferences()
    {
        azimuth = Preferences.azimuth;
        altitude = Preferences.altitude;
        latitude = Preferences.latitude;
        inclination = Preferences.inclination;
        temperature = Preferences.temperature;
        pressure = Preferences.pressure;
        humidity = Preferences.humidity;

        // Preferences supply a single wind speed; windspeed2 is left unchanged here.
        windspeed = Preferences.ws;
        winddirection = Preferences.wd;
    }

    public void loadDeviceData()
    {
        latitude = DeviceData.latitude;
        altitude = DeviceData.alt;
        inclination = DeviceData.inc;
        temperature = DeviceData.temp;
        pressure = DeviceData.pressure;

        // A pressure whose magnitude is below 0.00001 counts as no reading and becomes 29.92; for
        // example, a device reporting 0 yields 29.92.
        if (Math.abs(pressure) < 0.00001)
        {
            pressure = 29.92;
        }

        humidity = DeviceData.humidity;

        windspeed = DeviceData.ws1;
        windspeed2 = DeviceData.ws2;
        winddirection = DeviceData.wd;
    }
}
