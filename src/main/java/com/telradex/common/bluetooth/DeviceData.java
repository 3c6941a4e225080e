package com.telradex.common.bluetooth;

import android.content.Context;

import com.telradex.common.Log;
import com.telradex.common.model.BTMessageHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Live values of the connected device, shared app-wide, and the dispatcher of received lines.
 * An instance in BluetoothLeService.rxHandlers hands each line to every handler of the static
 * handlers list whose prefix the line starts with.
 *
 * Checksum (checked by the handlers that call verifyChecksum, i.e. :SL and :GS): an extra last
 * field ",*HH", where HH is the XOR of all bytes of the line before ",*", as two hex digits, the
 * NMEA way, e.g. ":GS,59.0,29.92,50.0,0,0,5.0,90.0,*19". The field comes after every field the
 * parsers read, so they never see it.
 *
 * deviceID: set by BluetoothLeService to the device's Bluetooth address when the link comes up,
 * so it is known before any reply (e.g. :VR, whose handler files metadata under it) arrives.
 */
public class DeviceData
{
    public static List<BTMessageHandler> handlers = new CopyOnWriteArrayList<>();
    public static Context context;

    public static String deviceID;
    public static int device_sw_version;
    public static int device_ab_version;

    public static double wd;
    public static double ws1;
    public static double ws2;
    public static double temp;
    public static double pressure;
    public static double humidity;
    public static double latitude;
    public static double alt;
    public static double inc;
    public static double az;
    public static double el;
    public static double wd1;
    public static double wd2;
    public static double rng;

    public static double lrf_range;
    public static double lrf_elevation;
    public static double lrf_windage;
    public static double lrf_tof;
    public static double lrf_reme;
    public static double lrf_velocity;

    public static int ou;
    public static int curHoldSetting;
    public static int scope_units;
    public static int range_units;

    public static void SetContext(Context c)
    {
        context = c;
    }

    /**
     * True when the line ends with ",*HH" matching the XOR of the bytes before it. A line
     * without it fails.
     */
    public static boolean verifyChecksum(String message)
    {
        int mark = message.lastIndexOf(",*");

        if (mark < 0 || message.length() != mark + 4)
        {
            return false;
        }

        int sum = 0;

        for (byte b : message.substring(0, mark).getBytes(StandardCharsets.UTF_8))
        {
            sum ^= b & 0xFF;
        }

        try
        {
            return Integer.parseInt(message.substring(mark + 2), 16) == sum;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Runs every handler registered for the line's prefix. A handler that throws counts as not
     * handled. Returns whether any handler accepted the line.
     */
    public boolean onMessage(String message)
    {
        boolean handled = false;

        for (BTMessageHandler handler : handlers)
        {
            if (message.startsWith(handler.prefix))
            {
                try
                {
                    handled |= handler.run(message);
                }
                catch (Exception e)
                {
                    Log.e("DeviceData", handler.prefix + ": " + e);
                }
            }
        }

        return handled;
    }
}
