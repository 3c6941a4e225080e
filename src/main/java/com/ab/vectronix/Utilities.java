/*
 * Static helpers for the device screens: text-width checks, tinted Bluetooth icons, hold-direction
 * strings, a clock-face wind label, unit conversions and range checks for entered values.
 * Unit-dependent methods read the unit codes from the shared device-data fields, so they follow
 * the units selected at the time of the call. Several checks convert a value back into a base unit
 * before comparing.
 */
package com.ab.vectronix;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ab.vectronix.model.VectronixDeviceData;
import com.telradex.common.Convert;

public class Utilities {
    /**
     * Checks whether the text of the view exceeds the width limit.
     */
    public static boolean isTextTooWide(TextView screenTextView, boolean bigText) {
        // Measures with the view's own paint. Because && binds tighter than ||, big text fails
        // when bounds.right exceeds 242 and other text when it reaches 231, so a right edge of 242
        // passes only as big text.
        Rect bounds = new Rect();
        Paint textPaint = screenTextView.getPaint();
        String text = screenTextView.getText().toString();
        textPaint.getTextBounds(text, 0, screenTextView.getText().length(), bounds);
        if((bounds.right > 242) && bigText || !bigText && bounds.right >= 231){
            return true;
        }
        return false;
    }


    public static Drawable getDisconnectedBleIcon(Context context){

        // Each call loads and wraps a fresh bluetooth drawable and tints it opaque grey, or opaque
        // white in the connected variant.
        Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.bluetooth));
        int gray = 0xFF888888;
        DrawableCompat.setTint(d, gray);
        return d;
    }

    public static Drawable getConnectedBleIcon(Context context){

        Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.bluetooth));
        int white = 0xFFFFFFFF;
        DrawableCompat.setTint(d, white);
        return d;
    }

    /**
     * Returns the value of the up down hold from a double
     */
    public static String getUpDownHold(Double upAngle){

        // Negative angles map to U and positive angles to D, with the sign dropped. Magnitudes
        // under 10 get two decimals and larger ones get one: −12.34 gives "12.3U", 3.456 gives
        // "3.46D". A null argument throws on unboxing.
        if(upAngle == 0.0){
            return "0.00U";
        }else if(upAngle <= 0.0){
            if(upAngle <= -10){
                return String.format("%2.1fU", (upAngle * -1));
            }else{
                return String.format("%1.2fU", (upAngle * -1));
            }
        }else if(upAngle > 0.0 && upAngle < 10){
            return String.format("%1.2fD", upAngle);
        }else{
            return String.format("%2.1fD", upAngle);
        }
    }

    /**
     * Gets the left/right hold string from a value
     */
    public static String getLeftRightHold(Double leftAngle){

        // Positive values map to L and negative to R, with the same precision rule: 12.0 gives
        // "12.0L", −0.5 gives "0.50R". The trailing return is reached only when no comparison
        // holds, as for NaN.
        if(leftAngle == 0.0){
            return "0.00R";
        }else if(leftAngle > 0.0 && leftAngle < 10){
            return String.format("%1.2fL", leftAngle);
        }else if(leftAngle >= 10){
            return String.format("%2.1fL", leftAngle);
        }else if(leftAngle < 0.0){
            if(leftAngle <= -10){
                return String.format("%2.1fR", (leftAngle * -1));
            }else{
                return String.format("%1.2fR", (leftAngle * -1));
            }
        }
        return "0.00R";
    }
    /**
     * Checks to see if the temperature is in the bounds
     */
    public static boolean checkTemperatureBounds(Double temperature){

        if(VectronixDeviceData.temperatureUnits == 1){
            // Code 1 converts with F = C·9/5 + 32 before the inclusive check (20 becomes 68.0);
            // other codes are compared unchanged.
            temperature = (temperature * 9.0 / 5.0) + 32.0;
        }
        if(temperature <= Global.TEMP_MAX_ENG && temperature >= Global.TEMP_MIN_ENG){
            return true;
        }else{
            return false;
        }
    }

    public static boolean checkWindSpeedBounds(Double windSpeed){

        if(VectronixDeviceData.windSpeedUnits == 1){
            // These factors are the inverses of those in getWindSpeedUnit, bringing the value back
            // to that method's input unit before the check.
            windSpeed = windSpeed * 2.237;
        }else if(VectronixDeviceData.windSpeedUnits == 2){
            windSpeed = windSpeed / 1.609;
        }

        if(windSpeed >= 0.0 && windSpeed <= Global.WIND_SPEED_UPPER){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check the device bounds of the barometer
     */
    public static boolean checkPressureBounds(Double pressure){

        if(VectronixDeviceData.pressureUnits == 1) {

            // Undoes getPressureUnit's code-1 conversion, so the inclusive 12 to 32 check runs in
            // that method's input unit.
            pressure = pressure / 33.864;
        }

        if(pressure >= 12.0 && pressure <= 32.0){
            return true;
        }else{
            return false;
        }
    }

    public static boolean checkHumidityBounds(Double humidity){
        if(humidity >= 0.0 && humidity <= 100.0){
            return true;
        }
        return false;
    }

    public static String getClockWindDirection(double windDir){
        // Each step is 15 degrees, rounded to the nearest: 100 gives 6.67, then 7, then
        // "3:30/105°". Angles of 352.5 and above or below −7.5 fall to the default.
        int hourOfTheClock = (int)(Math.round(windDir/15.0));
        switch (hourOfTheClock){
            case 0: default: {return "12:00/0°";}
            case 1: return "12:30/15°";
            case 2: return "1:00/30°";
            case 3: return "1:30/45°";
            case 4: return "2:00/60°";
            case 5: return "2:30/75°";
            case 6: return "3:00/90°";
            case 7: return "3:30/105°";
            case 8: return "4:00/120°";
            case 9: return "4:30/135°";
            case 10: return "5:00/150°";
            case 11: return "5:30/165°";
            case 12: return "6:00/180°";
            case 13: return "6:30/195°";
            case 14: return "7:00/210°";
            case 15: return "7:30/225°";
            case 16: return "8:00/240°";
            case 17: return "8:30/255°";
            case 18: return "9:00/270°";
            case 19: return "9:30/285°";
            case 20: return "10:00/300°";
            case 21: return "10:30/315°";
            case 22: return "11:00/330°";
            case 23: return "11:30/345°";
        }
    }

    public static Double getWindSpeedUnit(double windSpeed){
        int windSpeedUnits = VectronixDeviceData.windSpeedUnits;
        if(windSpeedUnits == 1) {
            return windSpeed / 2.237;
        }else if(windSpeedUnits == 2){
            return windSpeed * 1.609;
        }else{
            return windSpeed;
        }
    }

    public static double getRangeUnit(double rangeInYards) {
        if (VectronixDeviceData.distanceUnits == 1) {
            return Convert.yards2meters(rangeInYards);
        }
        return rangeInYards;
    }

    public static double getPressureUnit(double pressureInHg) {
        if (VectronixDeviceData.pressureUnits == 1) {
            return Convert.inhg2hpa(pressureInHg);
        }
        return pressureInHg;
    }

    /**
     * Check to see if the device muzzle velocity is in bounds
     */
    public static boolean checkMVBounds(double mv){
        // Both ends are excluded here, while the drop and range checks below include theirs.
        if(mv > 200 && mv < 4500){
            return true;
        }
        return false;
    }

    /**
     * Ensure that the drop is in bounds
     */
    public static boolean isDropInBounds(double drop){
        if(drop <= 200 && drop >= 0){
            return true;
        }else{
            return false;
        }
    }
    public static boolean isRangeInBounds(double range){
        if(range >= 100 && range <= 10000){
            return true;
        }else{
            return false;
        }
    }
}
