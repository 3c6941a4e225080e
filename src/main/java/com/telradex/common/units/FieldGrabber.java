package com.telradex.common.units;

import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values shown in the user's units (see FieldFormatter for the data types) back into the
 * internal units.
 */
public class FieldGrabber
{
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+([.,]\\d*)?|[.,]\\d+)");

    public static double GetValue(double value, int type)
    {
        return internal(value, type, FieldFormatter.units(type));
    }

    /**
     * 0 when the text holds no number.
     */
    public static double GetValue(TextView view, int type)
    {
        Double value = read(view, type, FieldFormatter.units(type));
        return value == null ? 0 : value;
    }

    /**
     * current is the internal value the field was filled from: it is returned unchanged when the
     * text still shows it (so rounding for display does not alter it), also with more decimals
     * than FieldFormatter gives (a field filled with its own format, e.g. "%1.3f"), or when the
     * text holds no number. Twist (18) comes back without sign, as it is shown.
     */
    public static double GetValue(TextView view, int type, double current)
    {
        if (type == 18)
        {
            current = Math.abs(current);
        }
        String text = view.getText().toString().trim();
        String shown = FieldFormatter.Format(current, type);
        Double typed = number(text);
        if (text.equals(shown) || typed != null && decimals(text) > decimals(shown)
                && Math.abs(typed - FieldFormatter.display(current, type, FieldFormatter.units(type))) <= 0.5 * Math.pow(10, -decimals(text)))
        {
            return current;
        }
        Double value = read(view, type, FieldFormatter.units(type));
        return value == null ? current : value;
    }

    public static double GetValueWithUnits(TextView view, int type, int units)
    {
        Double value = read(view, type, units);
        return value == null ? 0 : value;
    }

    /**
     * One step of a +/- button in internal units: one display unit, or the last shown decimal for
     * fine values.
     */
    public static Double GetNaturalStep(int type)
    {
        int u = FieldFormatter.units(type);
        double step = 1;
        switch (type)
        {
            case 0: case 1: case 2: case 8: case 13: case 14: case 15: case 18:
                step = Math.pow(10, -(FieldFormatter.pattern(type, u).charAt(2) - '0'));
                break;
            case 10:
                step = u == 2 ? 1 : 0.01;
                break;
        }
        return step / FieldFormatter.scale(type, u);
    }

    private static Double read(TextView view, int type, int u)
    {
        String text = view.getText().toString().trim();
        if (type == 17 && text.contains(":"))
        {
            String[] clock = text.split(":");
            Double hour = number(clock[0]), minutes = number(clock[1]);
            return hour == null ? null : ((hour % 12) * 60 + (minutes == null ? 0 : minutes)) / 2;
        }
        Double value = number(text);
        return value == null ? null : internal(value, type, u);
    }

    private static Double number(String text)
    {
        Matcher m = NUMBER.matcher(text);
        return m.find() ? Double.valueOf(m.group().replace(',', '.')) : null;
    }

    private static int decimals(String text)
    {
        Matcher m = NUMBER.matcher(text);
        if (!m.find())
        {
            return 0;
        }
        String number = m.group().replace(',', '.');
        return number.contains(".") ? number.length() - number.indexOf('.') - 1 : 0;
    }

    private static double internal(double value, int type, int u)
    {
        if (type == 3 && u == 2)
        {
            return value * 1.8 + 32;
        }
        return value / FieldFormatter.scale(type, u);
    }
}
