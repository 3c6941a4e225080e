/*
 * Integer codes for each device setting; they are stored in VectronixDeviceData and sent as plain
 * numbers in the ":BS" and ":TS" messages.
 */
package com.ab.vectronix.model;

public class VectronixDeviceSettings
{
    // BC settings
    public static final int LANGUAGE_ENGLISH = 0;
    /**
     * Sent as the first value after ":BS".
     */
    public static final int LANGUAGE_GERMAN = 1;

    /**
     * Default mode for VectronixDeviceData.deviceMode.
     */
    public static final int  DEVICE_MODE_BAL = 0;
    public static final int  DEVICE_MODE_LOS = 1;

    // Unit systems
    public static final int ENGLISH_UNITS = 0;
    public static final int METRIC_UNITS = 1;

    public static final int YARDS = 0;
    public static final int METERS = 1;

    /**
     * These codes serve both angleUnits and inclinationUnits.
     */
    public static final int ANGLE_DEG = 0;
    public static final int ANGLE_MIL = 1;
    public static final int ANGLE_MRAD = 2;

    public static final int HOLD_MOA = 0;
    public static final int HOLD_MIL = 1;

    public static final int DEGREES_F = 0;
    public static final int DEGREES_C = 1;

    public static final int INHG = 0;
    public static final int MBAR = 1;

    public static final int FTLB = 0;
    public static final int JOULEs = 1;

    // Wind speed units
    public static final int MPH = 0;
    /**
     * Unlike most unit pairs here, wind speed has three codes, 0 to 2.
     */
    public static final int MPERS = 1;
    public static final int KPH = 2;

    public static final int MV_FPS = 0;
    public static final int MV_MPS = 1;

    /**
     * Codes 0 to 3 for laserMode, which is sent in the ":BS" message.
     */
    public static final int LASER_MODE_BEST = 0;
    public static final int LASER_MODE_LAST = 1;
    public static final int LASER_MODE_FIRST = 2;
    public static final int LASER_MODE_LRM = 3;

    public static final int BATTERY_CR123 = 0;
    /**
     * Chooses the threshold table in VectronixDeviceData.GetBatteryLevel.
     */
    public static final int BATTERY_18650 = 1;

    /**
     * Sent both in ":BS" and as the fourth field of ":TS".
     */
    public static final int TARGET_ALPHA = 0;
    public static final int TARGET_NUM   = 1;

    public static final int NUM_USER_TARGETS = 26; // a-z
}
