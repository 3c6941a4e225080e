/*
 * Tests the Bluetooth link between the app and a stub rangefinder. The stub's public fields set
 * what it reports, and its received list records every command the app sends it. pair(),
 * rangefinder(), connect(), waitFor() and dumpReceived() come from AppTestBase. The state under
 * test is the static device data fields and the BluetoothLeService.mBluetoothLeService instance,
 * which change off the test thread, so each check first polls with waitFor. The tests cover
 * automatic reconnection, settings from an unpaired device, garbled replies, the calibration
 * check, and the sync of profiles and targets, and they also run the battery test screen.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.vectronix.model.Target;
import com.ab.vectronix.model.VectronixDeviceData;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.rangecard.CSVGPSExport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Collectors;

import stub.device.Rangefinder;

public class RangefinderLinkTest extends AppTestBase {

    @Test
    public void thePairedRangefinderConnectsByItselfWhenInRangeAndReportsItsSettings() {
        // Settings are set before launch so that the first data dump already carries them.
        Rangefinder rf = pair();
        rf.settings[Rangefinder.DISTANCE_UNITS] = "1";
        rf.firmware = 174;
        MainActivity menu = launch(MainActivity.class);
        waitFor("the data dump", AppTestBase::dumpReceived);

        // The ":DD" command in the stub's log shows that the app asked for the dump without any
        // user action.
        assertTrue(rf.received.contains(":DD"));
        assertEquals(174, VectronixDeviceData.device_sw_version);
        assertEquals(1, VectronixDeviceData.distanceUnits);
        // Device distance units 1 turn into range units 2 in the app's preferences.
        assertEquals("meters in the app too", 2, PreferencesManager.getInstance().getRangeUnits());
        assertEquals(Rangefinder.ADDRESS, VectronixDeviceData.deviceID);
        // refresh() redraws the status icon. iconColour() then samples it: opaque white when
        // connected, grey when not.
        menu.refresh();
        assertEquals("connected icon", 0xFFFFFFFF, iconColour(menu));

        // Dropping out of range clears isReady. Coming back makes the app reconnect and dump again
        // without user action.
        rf.outOfRange();
        waitFor("the link to drop", () -> !BluetoothLeService.mBluetoothLeService.isReady());
        assertEquals("disconnected icon", 0xFF888888, iconColour(menu));
        rf.inRange();
        waitFor("the link to come back", AppTestBase::dumpReceived);
        assertEquals(0xFFFFFFFF, iconColour(menu));
    }

    @Test
    public void settingsFromAnotherRangefinderThanThePairedOneAreIgnored() {
        // The stub is not paired, and the preferences name another device and address as the
        // paired one.
        Rangefinder rf = rangefinder();
        PreferencesManager.getInstance().editPreferences().putString("ballisticsRangefinderName", "VectorX-Old")
                .putString("ballisticsRangefinderAddress", "C4:7F:51:00:99:01").commit();
        DevicePairingActivity pairing = launch(DevicePairingActivity.class);
        ((android.widget.LinearLayout) pairing.findViewById(R.id.ll_availableList)).getChildAt(0).performClick();
        waitFor("the PIN entry", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The unit change and the sensor request are sent before the PIN is entered. Temperature
        // 66 arrives, which shows that reports flow, yet the distance units stay 0.
        rf.change(Rangefinder.DISTANCE_UNITS, "1");
        rf.temperature = 66;
        BluetoothLeService.mBluetoothLeService.sendGetSensors();
        waitFor("the reports", () -> VectronixDeviceData.temp == 66);
        assertEquals("not applied before pairing", 0, VectronixDeviceData.distanceUnits);

        // Entering the stub's own PIN completes pairing, and the next dump applies the units.
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText(rf.pin());
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the data dump", AppTestBase::dumpReceived);
        assertEquals(1, VectronixDeviceData.distanceUnits);
    }

    @Test
    public void aGarbledSolutionOrSensorReadingIsRejected() {
        Rangefinder rf = pair();
        connect(DeviceSettingsActivity.class);
        BluetoothLeService link = BluetoothLeService.mBluetoothLeService;
        rf.range = 420;
        // garbleNext spoils whichever reply comes next, so the order of the commands decides which
        // reading is lost. Here the range reply is garbled while temperature 71 still lands.
        rf.garbleNext = true;
        link.send_manual_range();
        rf.temperature = 71;
        link.sendGetSensors();
        waitFor("the sensor reading", () -> VectronixDeviceData.temp == 71);
        assertEquals("the garbled :SL left the range", 0, VectronixDeviceData.rng, 0);

        // Now the sensor reply is garbled: the stub says 80 but 71 stays, while the range 420
        // arrives.
        rf.temperature = 80;
        rf.garbleNext = true;
        link.sendGetSensors();
        link.send_manual_range();
        waitFor("the solution", () -> VectronixDeviceData.rng == 420);
        assertEquals("the garbled :GS left the temperature", 71, VectronixDeviceData.temp, 0);
    }

    @Test
    public void aStoredCalibrationIsKeptOnTheRangefinder() {
        Rangefinder rf = pair();
        connect(DeviceSettingsActivity.class);
        // Connecting stores the device's calibration on the server in a metadata file named by its
        // address. read() returns "" until the file exists, so the poll keeps trying.
        waitFor("the calibration on the server", () -> read(server.spool().resolve("metadata/" + Rangefinder.ADDRESS + ".json")).contains(":RC,CLASS1,1098.943"));

        // This differs from the stored values by 0.05 in the first field and 0.005 in the second.
        // It is logged once under CALDATA and no ":SC" is sent.
        rf.calibration = "1098.993,16.018,-17927,9960,PM3BI3011";
        reconnect(rf);
        waitFor("the check", () -> ShadowLog.getLogsForTag("CALDATA").size() == 1);
        assertFalse("within the tolerance", rf.received.stream().anyMatch(line -> line.startsWith(":SC")));

        // Here the third field is -17000 against the stored -17927. The app writes the stored set
        // back with ":SC", and the stub's calibration becomes that set.
        rf.calibration = "1098.943,16.013,-17000,9960,PM3BI3011";
        reconnect(rf);
        waitFor("the stored calibration back on the rangefinder", () -> rf.calibration.equals("1098.943,16.013,-17927,9960,PM3BI3011"));
        assertTrue(rf.received.contains(":SC,1098.943,16.013,-17927,9960,PM3BI3011"));
    }

    @Test
    public void twoCheckedProfilesAreSentToTheRangefinderAndShownSynced() {
        ProfilesTest.saved("308 Win");
        ProfilesTest.saved("6.5 CM");
        Rangefinder rf = pair();
        ProfileListActivity list = connect(ProfileListActivity.class);
        // Both rows are checked for sync before syncHolder sends them.
        ProfilesTest.row(list, 0).findViewById(R.id.syncProfileButton).performClick();
        ProfilesTest.row(list, 1).findViewById(R.id.syncProfileButton).performClick();
        list.findViewById(R.id.syncHolder).performClick();

        // ":AG,02" carries the slot count. Slots start at 1, so row 0 lands in slot 1 and row 1 in
        // slot 2.
        waitFor("the slot count", () -> rf.received.contains(":AG,02"));
        assertEquals(2, rf.profiles.size());
        assertEquals(":AN,308 Win", rf.profiles.get(1).get(":AN"));
        assertEquals(":AN,6.5 CM", rf.profiles.get(2).get(":AN"));
        assertTrue(rf.profiles.get(2).get(":AP").startsWith(":AP,0.475,00000,00175,"));
        // Rows are redrawn after the send, so the test waits for row 1 and then expects row 0 to
        // be marked synced too.
        waitFor("the rows redrawn", () -> "synced".equals(ProfilesTest.text(ProfilesTest.row(list, 1), R.id.syncStatus)));
        assertEquals("synced", ProfilesTest.text(ProfilesTest.row(list, 0), R.id.syncStatus));
    }

    @Test
    public void targetSyncWithThePhonesTargetsSendsAll26() {
        // A target is saved in phone slot 3. The phone uid PHONE-1 differs from the stub's RF-9,
        // which is what brings up the sync question.
        Target target = new Target();
        target.maxr = 612.5;
        target.el = -3.5;
        target.pro = "308 Win";
        PreferencesManager.getInstance().editPreferences().putString("targetCardTarget3", target.ToJson())
                .putString("vectronix-target-uid", "PHONE-1").commit();
        Rangefinder rf = pair();
        rf.settings[Rangefinder.TARGETS_UUID] = "RF-9";
        connect(DeviceSettingsActivity.class);

        // Choice 0 keeps the phone's targets: all 26 slots are written to the stub and its uid
        // becomes PHONE-1.
        syncTargets(0);
        waitFor("the phone's targets on the rangefinder", () -> "PHONE-1".equals(rf.settings[Rangefinder.TARGETS_UUID]));
        for (int i = 0; i < 26; i++) {
            assertTrue("slot " + i, rf.targets[i] != null);
        }
        // Slot 3's line carries 612.5 as 0612.50 and -3.5 as -0003.50, and ends with the profile
        // name.
        assertTrue(rf.targets[3], rf.targets[3].startsWith(":TS,03,MIL,0,0612.50,") && rf.targets[3].contains(",-0003.50,") && rf.targets[3].endsWith(",308 Win"));
    }

    @Test
    public void targetSyncWithTheRangefindersTargetsReadsAll26() {
        Rangefinder rf = pair();
        rf.settings[Rangefinder.TARGETS_UUID] = "RF-9";
        rf.targets[5] = ":TS,05,MIL,0,0450.00,123.45,-122.42,047.61,000.00,090.00,05.00,10.00,0059.00,29.92,050.00,+0002.10,-0001.20,-0001.50,-00120.3,+0450.00,+0.600,+1500.00,+2200.00,+00.10,+00.02,+00.03,+00.01,6.5 CM";
        connect(DeviceSettingsActivity.class);

        // Choice 1 keeps the rangefinder's targets. The app reads all 26 with ":DT", stores them
        // in the targetCardTargetN preferences and takes uid RF-9.
        syncTargets(1);
        waitFor("the rangefinder's targets on the phone", () -> "RF-9".equals(PreferencesManager.getInstance().preferences().getString("vectronix-target-uid", "")));
        assertEquals(26, rf.received.stream().filter(line -> line.startsWith(":DT,")).count());
        Target five = Target.FromJSON(PreferencesManager.getInstance().preferences().getString("targetCardTarget5", ""));
        // From slot 5, 0450.00 becomes maxr 450 and +0002.10 becomes el 2.1. Slot 0 was never set
        // on the stub and reads back as maxr 0.
        assertEquals(450.0, five.maxr, 0);
        assertEquals(2.1, five.el, 0);
        assertEquals("6.5 CM", five.pro);
        assertEquals(0, Target.FromJSON(PreferencesManager.getInstance().preferences().getString("targetCardTarget0", "")).maxr, 0);
    }

    @Test
    public void theBatteryTestRangesEveryTwoSecondsLogsTheBatteryAndExports() throws Exception {
        Rangefinder rf = pair();
        rf.battery = 2.95;
        BatteryTestActivity test = connect(BatteryTestActivity.class);
        // Start, stop and a quick start again, followed by 2 s of main-looper time.
        test.findViewById(R.id.ll_startstop).performClick();
        test.findViewById(R.id.ll_startstop).performClick();
        test.findViewById(R.id.ll_startstop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor("three rangings", () -> rf.received.stream().filter(":MR"::equals).count() == 3);

        TextView output = test.findViewById(R.id.tv_output);
        waitFor("a battery reading", () -> output.getText().length() > 0);
        // Exactly three ":MR" commands show that the quick stop and start left a single loop
        // running.
        assertEquals("one loop after a quick stop and start", 3, rf.received.stream().filter(":MR"::equals).count());
        assertEquals("Ranges: 3 Battery: 2.95", output.getText().toString());

        // The export is driven by a raw touch down and up rather than performClick. One tap must
        // give exactly one share intent.
        test.findViewById(R.id.ll_export).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        test.findViewById(R.id.ll_export).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Intent share = nextScreen(test);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("one export for one tap", null, nextScreen(test));
        // csv[0] needs at least one export_ file in the partner documents folder. Its row holds
        // the range count, the voltage and the ":GS" reply.
        File[] csv = CSVGPSExport.commonDocumentDirPath(test, "partner").listFiles((dir, name) -> name.startsWith("export_"));
        String text = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Time,Ranges,Voltage,GS\n") && text.contains(",3,2.95,:GS,"));

        // Leaving the running test ends its loop.
        test.finish();
        // After finishing, the test advances 4 s of looper time and then waits 0.5 s of real time.
        // This gives both posted tasks and background threads the chance to range again; the count
        // must still be 3.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Thread.sleep(500);
        assertEquals("no ranging after the test is left", 3, rf.received.stream().filter(":MR"::equals).count());
    }

    /**
     * Waits for the sync question and picks an item by index: 0 keeps the phone's targets and 1
     * keeps the rangefinder's.
     */
    private static void syncTargets(int choice) {
        waitFor("the target sync question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    /**
     * Drops the link and waits for a fresh data dump, so the caller sees the commands of a new
     * connection.
     */
    private static void reconnect(Rangefinder rf) {
        rf.outOfRange();
        waitFor("the link to drop", () -> !BluetoothLeService.mBluetoothLeService.isReady());
        rf.inRange();
        waitFor("the data dump", AppTestBase::dumpReceived);
    }

    /**
     * A missing file gives "" so the method can be polled inside waitFor. IOException is wrapped
     * because the lambdas that call it cannot throw checked exceptions.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Draws the status drawable into a 48x48 ARGB bitmap and returns one fixed pixel as an ARGB
     * int, for example 0xFFFFFFFF for opaque white.
     */
    private static int iconColour(MainActivity screen) {
        Drawable icon = ((ImageView) screen.findViewById(R.id.btConnectedStatusIcon)).getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(12, 15);
    }
}
