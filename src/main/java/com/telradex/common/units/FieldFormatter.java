package com.telradex.common.units;

import android.widget.TextView;

import com.telradex.common.PreferencesManager;

import java.util.Locale;

/**
 * Shows internal values (yd, in, gr, fps, F, inHg, mph, ft-lb, MRAD, degrees) in the units the
 * user chose. Data types:
 * 0 plain number, 1 bullet diameter (in/mm), 2 bullet weight (gr/g), 3 temperature (F/C),
 * 4 altitude (ft/m), 5 drop label (scope units), 6 wind speed (mph/m/s/km/h), 7 range (yd/m),
 * 8 small lengths (in/cm), 9 velocity (fps/m/s), 10 pressure (inHg/hPa), 11 humidity (%),
 * 12 direction of fire (degrees), 13 BC (label G1/G7/CC by drag model), 14 vertical and
 * 15 horizontal angle (MRAD/MOA), 16 energy (ft-lb/J), 17 wind direction (clock), 18 twist
 * (in/cm, shown without sign, label gives the hand), 19 and 29 inclination, 30 its label
 * (degrees/mil/MRAD), 22 total drop (in/cm), 24 range from the rangefinder (already in range
 * units), 25 and 28 heading (degrees/mil/MRAD), 26 text.
 */
public class FieldFormatter
{
    public static String Format(double value, int type)
    {
        return format(value, type, units(type));
    }

    public static String FormatUnits(int type)
    {
        return label(type, units(type), 0);
    }

    /**
     * For type 13 the second argument is the drag model; for the others it is the unit code.
     */
    public static String FormatUnits(int type, int selection)
    {
        if (type == 13)
        {
            return selection == 0 ? "G1" : selection == 1 ? "G7" : selection == 10 ? "CC" : "";
        }
        return label(type, selection, 0);
    }

    public static String FormatUnits(int type, String prefix, int units)
    {
        return prefix + label(type, units, 0);
    }

    public static String FormatUnits(int type, double value, String prefix, int units)
    {
        return prefix + label(type, units, value);
    }

    public static String FormatWithUnits(double value, int type)
    {
        String units = FormatUnits(type);
        return Format(value, type) + (units.isEmpty() ? "" : " " + units);
    }

    public static String Convert(double value, int type)
    {
        return FormatWithUnits(value, type);
    }

    public static void Update(TextView view, double value, int type)
    {
        view.setText(Format(value, type));
    }

    /**
     * A custom printf format gets the display value; for angles (14, 15) the magnitude, as such
     * formats carry the direction in their suffix (U/D, L/R).
     */
    public static void Update(TextView view, double value, int type, String format)
    {
        if (format == null)
        {
            Update(view, value, type);
            return;
        }
        double shown = display(value, type, units(type));
        view.setText(String.format(Locale.US, format, type == 14 || type == 15 ? Math.abs(shown) : shown));
    }

    public static void Update(TextView view, double value, int type, int units)
    {
        view.setText(format(value, type, units));
    }

    public static void UpdateUnits(TextView view, int type)
    {
        view.setText(FormatUnits(type));
    }

    public static void UpdateUnits(TextView view, int type, double value)
    {
        view.setText(label(type, units(type), value));
    }

    public static void UpdateWithUnits(TextView view, double value, int type)
    {
        view.setText(FormatWithUnits(value, type));
    }

    // Unit code of the preference that decides how a type is shown
    static int units(int type)
    {
        PreferencesManager p = PreferencesManager.getInstance();
        switch (type)
        {
            case 1: case 8: case 18: case 22: return p.getDimUnits();
            case 2: return p.getBWUnits();
            case 3: return p.getTempUnits();
            case 4: return p.getAltUnits();
            case 5: case 14: case 15: return p.getScopeUnits();
            case 6: return p.getWindSpeedUnits();
            case 7: case 24: return p.getRangeUnits();
            case 9: return p.getMVUnits();
            case 10: return p.getPressureUnits();
            case 16: return p.getEnergyUnits();
            case 19: case 29: case 30: return p.getInclinationUnits();
            case 25: case 28: return p.getAngleUnits();
            default: return 0;
        }
    }

    // Display units per internal unit (temperature: per degree F, its offset is in display())
    static double scale(int type, int u)
    {
        boolean metric = u >= 2;
        switch (type)
        {
            case 1: return metric ? 25.4 : 1;
            case 8: case 18: case 22: return metric ? 2.54 : 1;
            case 2: return u == 2 ? 0.06479891 : 1;
            case 3: return u == 2 ? 1 / 1.8 : 1;
            case 4: case 9: return u == 2 ? 0.3048 : 1;
            case 6: return u == 2 ? 0.44704 : u == 3 ? 1.609344 : 1;
            case 7: return u == 2 ? 0.9144 : 1;
            case 10: return u == 2 ? 33.8639 : 1;
            case 14: case 15: return u == 2 ? 3.43775 : 1;
            case 16: return u == 0 ? 1.3558179 : 1;
            case 19: case 25: case 28: case 29: return u == 1 ? 6400.0 / 360 : u == 2 ? Math.PI * 1000 / 180 : 1;
            default: return 1;
        }
    }

    static double display(double value, int type, int u)
    {
        if (type == 3 && u == 2)
        {
            return (value - 32) / 1.8;
        }
        if (type == 18)
        {
            value = Math.abs(value);
        }
        return value * scale(type, u);
    }

    static String pattern(int type, int u)
    {
        switch (type)
        {
            case 1: return u >= 2 ? "%.2f" : "%.3f";
            case 2: return u == 2 ? "%.2f" : "%.1f";
            case 3: case 6: case 19: case 22: case 29: return "%.1f";
            case 10: return u == 2 ? "%.1f" : "%.2f";
            case 13: return "%.3f";
            case 0: case 5: case 8: case 14: case 15: case 18: return "%.2f";
            default: return "%.0f";
        }
    }

    static String format(double value, int type, int u)
    {
        if (type == 17)
        {
            long minutes = Math.round(((value % 360) + 360) % 360 * 2);
            long hour = (minutes / 60) % 12;
            return String.format(Locale.US, "%d:%02d", hour == 0 ? 12 : hour, minutes % 60);
        }
        return String.format(Locale.US, pattern(type, u), display(value, type, u));
    }

    static String label(int type, int u, double value)
    {
        boolean metric = u >= 2;
        switch (type)
        {
            case 1: return metric ? "mm" : "in";
            case 2: return u == 2 ? "g" : "gr";
            case 3: return u == 2 ? "°C" : "°F";
            case 4: return u == 2 ? "m" : "ft";
            case 5: case 14: case 15: return u == 2 ? "MOA" : "MRAD";
            case 6: return u == 2 ? "m/s" : u == 3 ? "km/h" : "mph";
            case 7: case 24: return u == 2 ? "m" : "yd";
            case 8: case 22: return metric ? "cm" : "in";
            case 9: return u == 2 ? "m/s" : "fps";
            case 10: return u == 2 ? "hPa" : "inHg";
            case 11: return "%";
            case 12: return "°";
            case 16: return u == 0 ? "J" : "ft-lb";
            case 18: return (metric ? "cm" : "in") + (value < 0 ? " LH" : " RH");
            case 19: case 25: case 28: case 29: case 30: return u == 1 ? "mil" : u == 2 ? "mrad" : "deg";
            default: return "";
        }
    }
}
