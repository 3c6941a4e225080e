package com.telradex.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one store of the app's settings (the app's default SharedPreferences) and its unit choices.
 * Unit codes: range, temperature, pressure, MV, altitude 1 imperial / 2 metric; wind 1 mph,
 * 2 m/s, 3 km/h; scope 1 MRAD / 2 MOA; energy 1 ft-lb / 0 J; dimensions 1 in / 3 cm; bullet
 * weight 1 gr / 2 g; angle and inclination 0 degrees, 1 mil, 2 MRAD.
 */
public class PreferencesManager
{
    private static PreferencesManager instance;
    private final SharedPreferences preferences;

    public PreferencesManager(Context context)
    {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        instance = this;
        Preferences.range_units = getRangeUnits();
        Preferences.mv_units = getMVUnits();
    }

    public static PreferencesManager getInstance()
    {
        return instance;
    }

    public SharedPreferences preferences()
    {
        return preferences;
    }

    public SharedPreferences.Editor editPreferences()
    {
        return preferences.edit();
    }

    public PreferencesManager getPreferences()
    {
        return this;
    }

    private int getUnits(String key, int defaultValue)
    {
        return preferences.getInt(key, defaultValue);
    }

    private void setUnits(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public int getRangeUnits() { return getUnits("units_range", 1); }
    public int getMVUnits() { return getUnits("units_mv", 1); }
    public int getBWUnits() { return getUnits("units_bw", 1); }
    public int getTempUnits() { return getUnits("units_temp", 1); }
    public int getPressureUnits() { return getUnits("units_pressure", 1); }
    public int getWindSpeedUnits() { return getUnits("units_windspeed", 1); }
    public int getDimUnits() { return getUnits("units_dim", 1); }
    public int getAltUnits() { return getUnits("units_alt", 1); }
    public int getScopeUnits() { return getUnits("units_scope", 1); }
    public int getAngleUnits() { return getUnits("units_angle", 0); }
    public int getInclinationUnits() { return getUnits("units_inclination", 0); }
    public int getEnergyUnits() { return getUnits("units_energy", 1); }

    /**
     * Also kept in Preferences.range_units, which the calibration screens and the device data read.
     */
    public void setRangeUnits(int units)
    {
        setUnits("units_range", units);
        Preferences.range_units = units;
    }

    /**
     * Also kept in Preferences.mv_units, which the MV calibration reads.
     */
    public void setMVUnits(int units)
    {
        setUnits("units_mv", units);
        Preferences.mv_units = units;
    }

    public void setBWUnits(int units) { setUnits("units_bw", units); }
    public void setTempUnits(int units) { setUnits("units_temp", units); }
    public void setPressureUnits(int units) { setUnits("units_pressure", units); }
    public void setWindSpeedUnits(int units) { setUnits("units_windspeed", units); }
    public void setDimUnits(int units) { setUnits("units_dim", units); }
    public void setScopeUnits(int units) { setUnits("units_scope", units); }
    public void setAngleUnits(int units) { setUnits("units_angle", units); }
    public void setInclinationUnits(int units) { setUnits("units_inclination", units); }
    public void setEnergyUnits(int units) { setUnits("units_energy", units); }
}
