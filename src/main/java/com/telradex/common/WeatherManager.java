package com.telradex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.telradex.common.environment.Weather;
import com.telradex.common.model.WeatherSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The weather values and their sources (manual, rangefinder, online). They are kept in the app's
 * preferences, so every instance sees the same. Values are in the app's internal units: degrees
 * F, inHg, percent, mph, wind direction in degrees.
 */
public class WeatherManager
{
    private static final long REFRESH_INTERVAL_MS = 30 * 60 * 1000L;

    /**
     * Latitude of the phone's last GPS fix, in degrees.
     */
    private static double LAST_LAT = 0;
    private static long lastAttempt = 0;
    private static boolean fetching = false;

    public static final Companion Companion = new Companion();

    public static class Companion
    {
        public double getLAST_LAT()
        {
            return LAST_LAT;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;

    public WeatherManager(Context context)
    {
        this.context = context.getApplicationContext();
        preferences = PreferencesManager.getInstance().preferences();
        LAST_LAT = value("weather_lat", 0);
    }

    private double value(String key, double defaultValue)
    {
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    private void setValue(String key, double value)
    {
        preferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }

    private WeatherSource mode(String key)
    {
        return WeatherSource.valueOf(preferences.getString(key, WeatherSource.Manual.name()));
    }

    private void setMode(String key, WeatherSource source)
    {
        preferences.edit().putString(key, source.name()).apply();
    }

    public WeatherSource getWindSpeedMode() { return mode("weather_mode_ws"); }
    public void setWindSpeedMode(WeatherSource source) { setMode("weather_mode_ws", source); }
    public WeatherSource getWindDirectionMode() { return mode("weather_mode_wd"); }
    public void setWindDirectionMode(WeatherSource source) { setMode("weather_mode_wd", source); }
    public WeatherSource getTempWeatherMode() { return mode("weather_mode_temp"); }
    public void setTempWeatherMode(WeatherSource source) { setMode("weather_mode_temp", source); }
    public WeatherSource getPressureWeatherMode() { return mode("weather_mode_press"); }
    public void setPressureWeatherMode(WeatherSource source) { setMode("weather_mode_press", source); }
    public WeatherSource getHumidityWeatherMode() { return mode("weather_mode_hum"); }
    public void setHumidityWeatherMode(WeatherSource source) { setMode("weather_mode_hum", source); }

    public void setLastWindDirection(double value) { setValue("weather_wd", value); }
    public void setLastWindSpeed(double value) { setValue("weather_ws", value); }
    public void setLastWindSpeed2(double value) { setValue("weather_ws2", value); }
    public void setLastTemp(double value) { setValue("weather_temp", value); }
    public void setLastPress(double value) { setValue("weather_press", value); }
    public void setLastHum(double value) { setValue("weather_hum", value); }

    /*
     * Each value is the one of its current source: the online weather for Online (while there is
     * one), otherwise the last value set.
     */

    public double getWindDirection()
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return getWindDirectionMode() == WeatherSource.Online && w != null ? w.windDirection : value("weather_wd", 0);
    }

    public double getWindSpeed()
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return getWindSpeedMode() == WeatherSource.Online && w != null ? w.windSpeed * 2.236936 : value("weather_ws", 0);
    }

    public double getWindSpeed2()
    {
        return value("weather_ws2", 0);
    }

    public double getTemperature() { return getTemperature(getTempWeatherMode()); }
    public double getPressure() { return getPressure(getPressureWeatherMode()); }
    public double getHumidity() { return getHumidity(getHumidityWeatherMode()); }

    public double getTemperature(WeatherSource source)
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return source == WeatherSource.Online && w != null ? w.temperature * 9.0 / 5.0 + 32.0 : value("weather_temp", 59);
    }

    public double getPressure(WeatherSource source)
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return source == WeatherSource.Online && w != null ? w.pressure / 33.8639 : value("weather_press", 29.92);
    }

    public double getHumidity(WeatherSource source)
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return source == WeatherSource.Online && w != null ? w.humidity : value("weather_hum", 0);
    }

    public String getCity()
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return w == null || w.city == null ? "" : w.city;
    }

    public String getConditionIcon()
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return w == null || w.icon == null ? "" : w.icon;
    }

    public String getConditionDescription()
    {
        Weather w = EnvironmentManager.LAST_WEATHER;
        return w == null || w.description == null ? "" : w.description;
    }

    /**
     * Takes a new online observation: it becomes the online weather, and the values whose source
     * is Online take it as their last value. null (no weather came) changes nothing.
     */
    public void handleWeatherResponse(Weather weather)
    {
        if (weather == null)
        {
            return;
        }
        EnvironmentManager.LAST_WEATHER = weather;

        if (getTempWeatherMode() == WeatherSource.Online) setLastTemp(getTemperature(WeatherSource.Online));
        if (getPressureWeatherMode() == WeatherSource.Online) setLastPress(getPressure(WeatherSource.Online));
        if (getHumidityWeatherMode() == WeatherSource.Online) setLastHum(getHumidity(WeatherSource.Online));
        if (getWindSpeedMode() == WeatherSource.Online) setLastWindSpeed(getWindSpeed());
        if (getWindDirectionMode() == WeatherSource.Online) setLastWindDirection(getWindDirection());
    }

    public void checkRefreshOnlineWeather()
    {
        checkRefreshOnlineWeather(false);
    }

    /**
     * Takes the latitude of the last GPS fix (broadcasting ACTION_LATITUDE_CHANGED when it
     * changed), then, when forced or when the last try is older than the refresh interval,
     * fetches the weather for the last known position on a background thread. The result is
     * applied and broadcast as WEATHER_UPDATED, with the Weather as extra "weather", then as
     * ACTION_WEATHERSETTINGS_CHANGED; a failed fetch is broadcast without it.
     */
    public void checkRefreshOnlineWeather(boolean force)
    {
        try
        {
            Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
            {
                setValue("weather_lon", location.getLongitude());
                if (location.getLatitude() != LAST_LAT)
                {
                    LAST_LAT = location.getLatitude();
                    setValue("weather_lat", LAST_LAT);
                    context.sendBroadcast(new Intent("com.ab.broadcast.ACTION_LATITUDE_CHANGED").setPackage(context.getPackageName()));
                }
            }
        }
        catch (SecurityException e)
        {
            // No location permission: the last position stays.
        }

        synchronized (WeatherManager.class)
        {
            if (fetching || (!force && System.currentTimeMillis() - lastAttempt < REFRESH_INTERVAL_MS))
            {
                return;
            }
            fetching = true;
            lastAttempt = System.currentTimeMillis();
        }

        final boolean hasPosition = preferences.contains("weather_lon");
        final String url = String.format(Locale.US, "https://weather.example/weather?lat=%.5f&lon=%.5f", LAST_LAT, value("weather_lon", 0));

        new Thread(() ->
        {
            Weather weather = null;
            try
            {
                if (hasPosition)
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Utilities.serverUrl(url)).openConnection();
                    try (InputStream input = connection.getInputStream())
                    {
                        weather = new Gson().fromJson(new String(Utilities.readAll(input), StandardCharsets.UTF_8), Weather.class);
                    }
                    connection.disconnect();
                }
            }
            catch (Exception ex)
            {
                Log.e("WeatherManager", ex.getLocalizedMessage());
            }

            // The screens apply it (VectronixBaseActivity.weatherUpdated).
            Intent intent = new Intent("com.ab.broadcast.WEATHER_UPDATED").setPackage(context.getPackageName());
            if (weather != null)
            {
                intent.putExtra("weather", weather);
            }
            synchronized (WeatherManager.class)
            {
                fetching = false;
            }
            context.sendBroadcast(intent);
            if (weather != null)
            {
                // The values whose source is Online changed: the screens copy them into the device data.
                context.sendBroadcast(new Intent("ACTION_WEATHERSETTINGS_CHANGED").setPackage(context.getPackageName()));
            }
        }).start();
    }
}
