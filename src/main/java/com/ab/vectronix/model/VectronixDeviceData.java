/*
 * Holds the rangefinder's settings as shared static state and turns them into comma-separated
 * command strings sent over Bluetooth LE. send_bs packs every setting, together with the weather
 * and wind values from DeviceData, into one ":BS" message. It queues that message only when it
 * differs from the last one sent. Target, target-request and stopwatch messages are built the same
 * way: send_target and send_stopwatch queue a BTEvent, while send_target_immediate and
 * request_target write straight to the service. The setters keep the two wind speeds ordered, and
 * GetBatteryLevel turns the raw battery reading into quarter steps.
 */
package com.ab.vectronix.model;

import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.Solution;

import java.util.Locale;

public class VectronixDeviceData extends DeviceData
{
    /**
     * Shared static instance; nothing in this class reads or writes it.
     */
    public static Solution lastSolution = new Solution();

    public static String  pro = "";
    public static double  adj;
    public static double  hcor;
    public static double  sd;
    public static double  vcor;

    /**
     * Cleared by send_bs as soon as the message is built, whether or not it is then sent.
     */
    public static boolean pending_bs = false;

    public static int     language         = VectronixDeviceSettings.LANGUAGE_ENGLISH;
    public static int     brightness       = 0;
    public static int     autoOff          = 30;
    public static int     standby          = 10;
    public static int     curProfile       = 1;
    public static int     deviceMode       = VectronixDeviceSettings.DEVICE_MODE_BAL;
    public static double  declination      = 0.0;
    public static double  targetSpeed      = 0.0;
    public static double  targetDirection  = 0;
    public static int     distanceUnits    = VectronixDeviceSettings.YARDS;
    public static int     angleUnits       = VectronixDeviceSettings.ANGLE_DEG;
    public static int     inclinationUnits = VectronixDeviceSettings.ANGLE_DEG;
    public static int     gunParamUnits    = VectronixDeviceSettings.HOLD_MOA;
    public static int     temperatureUnits = VectronixDeviceSettings.DEGREES_F;
    public static int     pressureUnits    = VectronixDeviceSettings.INHG;
    public static int     energyUnits      = VectronixDeviceSettings.FTLB;
    public static int     windSpeedUnits   = VectronixDeviceSettings.MPH;
    public static int     velocityUnits    = VectronixDeviceSettings.MV_FPS;

    public static int     laserMode          = VectronixDeviceSettings.LASER_MODE_BEST;
    public static int     batteryType        = VectronixDeviceSettings.BATTERY_CR123;
    public static double  batteryLevel       = 10.0;
    public static int     targetNameMode     = VectronixDeviceSettings.TARGET_ALPHA;
    /**
     * Sent as text in the ":BS" message, so it stays a String even though it holds a number.
     */
    public static String  targetsUUID        = "0";

    public static boolean  overrideTemp       = false;
    public static boolean  overridePressure   = false;
    public static boolean  overrideHumidity   = false;

    public static boolean  deviceClassReceived = false;
    /**
     * Refers to VEC_CLASS1 before its declaration, which Java allows because it is a compile-time
     * constant.
     */
    public static int      deviceClass = VectronixDeviceData.VEC_CLASS1;

    public static final int VEC_CLASS1   = 0;
    public static final int VEC_CLASS1M  = 1;

    /**
     * The order of the format arguments is the wire layout of the ":BS" message, so adding or
     * moving a setting means changing the format string and the argument list together.
     */
    public static void send_bs()
    {
        // Copies the user's range units into DeviceData before the message is built.
        DeviceData.range_units = Preferences.range_units;

        // The English locale makes every %.3f use a '.' decimal point, so the commas stay field
        // separators in any locale; booleans are sent as 1 or 0.
        String message = String.format(new Locale("en"), "%s,%d,%d,%d,%d,%.3f,%.3f,%.3f,%.3f,%d,%.3f,%d,%.3f,%d,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%s,%d,%d",
                                       ":BS",
                                       language,
                                       brightness,
                                       autoOff,
                                       deviceMode,
                                       wd,ws1,ws2,
                                       temp,overrideTemp?1:0,
                                       pressure,overridePressure?1:0,
                                       humidity,overrideHumidity?1:0,
                                       latitude,
                                       declination,
                                       targetSpeed,
                                       targetDirection,
                                       distanceUnits,
                                       angleUnits,
                                       inclinationUnits,
                                       gunParamUnits,
                                       temperatureUnits,
                                       pressureUnits,
                                       energyUnits,
                                       windSpeedUnits,
                                       velocityUnits,
                                       laserMode,
                                       batteryType,
                                       targetNameMode,
                                       targetsUUID,
                                       curProfile,
                                       standby);

        // Cleared before the duplicate check, so a request that matches the last settings is also
        // marked as handled.
        pending_bs = false;

        // Only send when the settings differ from the last ones sent
        if(BluetoothLeService.rx_lrf_data_dump && !message.trim().equalsIgnoreCase(ProfileManager.last_setting_string.trim()))
        {
                // last_setting_string is updated only when the queued event runs, not when it is
                // queued.
                BluetoothLeService.sendMessage(new BTEvent(message) {
                    @Override
                    public void run() {
                        BluetoothLeService.mBluetoothLeService.sendCustomCommand(message);
                        ProfileManager.last_setting_string = message;
                    }});
        }
    }

    /**
     * Fixed-width, zero-padded fields give each value a set position. For example %07.2f turns
     * 123.4 into "0123.40", and %+08.2f turns -1.5 into "-0001.50". A null or empty profile name
     * is sent as "None".
     */
    public static void send_target_immediate( int index, Target target )
    {
        String s_ts = String.format(new Locale("en"), "%s,%02d,%s,%01d,%07.2f,%06.2f,%06.2f,%06.2f,%06.2f,%06.2f,%05.2f,%05.2f,%07.2f,%05.2f,%06.2f,%+08.2f,%+08.2f,%+08.2f,%+08.1f,%+08.2f,%+06.3f,%+08.2f,%+07.2f,%+06.2f,%+06.2f,%+06.2f,%+06.2f,%s",
                              ":TS", index, "MIL" , targetNameMode,
                              target.maxr, target.az, target.lang, target.latitude,
                               target.ts, target.wd, target.ws,target.ws2,
                               target.temp,target.press, target.hum,target.el,
                               target.wd1, target.wd2, target.drpin, target.tl,
                               target.tof, target.reme, target.vel, target.sd,
                               target.hcor, target.vcor, target.adj,
                               target.pro == null || target.pro.equals("")? "None" : target.pro);

        BluetoothLeService.mBluetoothLeService.sendCustomCommand( s_ts, true, true );
    }

    /**
     * Queues the target under the key "TS-<index>" and builds the string only when the event runs,
     * so it uses the target's values at that moment.
     */
    public static void send_target( int index, Target target )
    {
        String cmd = String.format(new Locale("en"), "TS-%d",index);

        BluetoothLeService.sendMessage(new BTEvent(cmd) {
            @Override
            public void run() {
                VectronixDeviceData.send_target_immediate( index, target );
            }});
    }

    /**
     * Sends ":DT,<index>" at once, without going through the BTEvent queue.
     */
    public static void request_target( int index )
    {
        String sdt = String.format(new Locale("en"), "%s,%d", ":DT", index);
        BluetoothLeService.mBluetoothLeService.sendCustomCommand( sdt );
    }

    public static void send_stopwatch(final VectronixStopwatch stopwatch)
    {
        // Formatting happens inside run(), so the stopwatch is read when the event runs rather
        // than when it is queued.
        BluetoothLeService.sendMessage(new BTEvent("SW") {
            @Override
            public void run() {
                // The direction flag is inverted: counting up is sent as 0 and counting down as 1.
                String s_st = String.format(new Locale("en"), "%s,%d,%d,%d,%d",
                        ":SW", stopwatch.isRunning()?1:0, stopwatch.getCountUp()?0:1,
                        stopwatch.getElapsedMS(), stopwatch.getValueMS());
                // Cleared before the command goes out, so a change made while sending is flagged
                // again.
                stopwatch.isChangePending = false;
                BluetoothLeService.mBluetoothLeService.sendCustomCommand( s_st );
            }});
    }

    /**
     * Clamps to [0, 50] and raises ws2 if needed so that ws1 <= ws2 holds. With ws2 = 10, passing
     * 60 sets both to 50.
     */
    public static void setWindSpeed1( double wind_speed )
    {
        if(wind_speed > 50)
            wind_speed = 50;
        ws1 = wind_speed < 0 ? 0 : wind_speed;

        if(ws1 > ws2)
            ws2 = ws1;
    }

    /**
     * The mirror of setWindSpeed1: it lowers ws1 to keep the pair ordered. Passing -3 sets ws2 to
     * 0 and pulls ws1 down to 0.
     */
    public static void setWindSpeed2( double wind_speed )
    {
        if(wind_speed > 50)
            wind_speed = 50;
        ws2 = wind_speed < 0 ? 0 : wind_speed;

        if(ws1 > ws2)
            ws1 = ws2;
    }

    /**
     * Maps batteryLevel to 1.0, 0.75, 0.5, 0.25 or 0 using strict '>' thresholds, with a separate
     * table per battery type. For example an 18650 at 3.0 gives 0.5, a CR123 at 2.65 gives 0.5,
     * and exactly 2.51 gives 0. The default of 10.0 reads as full.
     */
    public static double GetBatteryLevel()
    {
        if( batteryType ==  VectronixDeviceSettings.BATTERY_18650 )
        {
            if(batteryLevel > 3.6)
                return 1.0;
            if(batteryLevel > 3.1)
                return 0.75;
            if(batteryLevel > 2.8)
                return 0.5;
            if(batteryLevel > 2.51)
                return 0.25;
            return 0;
        }

        // Any battery type other than 18650 uses the CR123 thresholds.
        if(batteryLevel > 2.9)
            return 1.0;
        if(batteryLevel > 2.7)
            return 0.75;
        if(batteryLevel > 2.6)
            return 0.5;
        if(batteryLevel > 2.51)
            return 0.25;
        return 0;
    }
}
