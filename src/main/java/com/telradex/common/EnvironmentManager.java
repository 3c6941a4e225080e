package com.telradex.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telradex.common.environment.Weather;

/**
 * The phone's altitude and the online weather of this app process.
 */
public class EnvironmentManager
{
    /**
     * The last online weather received since the app started; null while none has come.
     */
    static Weather LAST_WEATHER = null;

    public static final Companion Companion = new Companion();

    public static class Companion
    {
        public Weather getLAST_WEATHER()
        {
            return LAST_WEATHER;
        }
    }

    private final Context context;

    public EnvironmentManager(Context context)
    {
        this.context = context;
    }

    /**
     * The altitude of the last GPS fix, in meters or else in feet. Without a fix it is the last
     * altitude kept in Preferences.
     */
    public double getAltitude(boolean metric)
    {
        double feet = Preferences.altitude;
        try
        {
            Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null && location.hasAltitude())
            {
                feet = location.getAltitude() * 3.28084;
            }
        }
        catch (SecurityException e)
        {
            // No location permission: keep the last altitude.
        }
        return metric ? feet / 3.28084 : feet;
    }

    public void updateWeatherOnline()
    {
        new WeatherManager(context).checkRefreshOnlineWeather();
    }
}
