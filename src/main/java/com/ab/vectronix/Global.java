/*
 * Holds process-wide static values shared across the app: the core instance, the dialog background
 * drawable, range card bounds and step, and input limits for temperature, pressure and wind speed.
 * It also holds runtime flags and the manual and contact links.
 */
package com.ab.vectronix;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.telradex.common.core.abm_core;

public class Global {
    public static abm_core core;

    public static Drawable dialog_bg_color = new ColorDrawable(Color.BLACK);

    /**
     * With these defaults, a range card runs from 100 to 1000 in steps of 100, which gives ten
     * ranges; RANGE_CARD_MAXROWS is a separate setting.
     */
    public static double RANGE_CARD_MIN = 100.0;
    public static double RANGE_CARD_MAX = 1000.0;
    public static double RANGE_CARD_STEP = 100.0;
    public static double RANGE_CARD_MAXROWS = 100.0;

    public static boolean bulletLibraryCheck = false;

    public static boolean SCREEN_LOCK = false;

    public static final double TEMP_MIN_ENG = -40.0;
    public static final double TEMP_MIN_MET = -40.0;
    public static final double TEMP_MAX_ENG = 150.0;
    public static final double TEMP_MAX_MET = 66.0;

    public static final double PRESSURE_MIN = 13.76;
    public static final double PRESSURE_MAX = 32.0;

    public static final double WIND_SPEED_UPPER = 50;

    /**
     * These are mutable static flags, so any code that assigns them changes them for the whole
     * process.
     */
    public static boolean APP_IS_DEV_MODE = true;
    public static boolean APP_ALWAYS_CONNECTED = false;

    //Manual and contact links
    public static String URL_MANUAL = "https://google.com";
    public static String URL_CONTACT = "https://contact.example/contact/";


}
