/*
 * Drives the device settings screen against a stub rangefinder and checks both sides. A tapped
 * setting should change the label, the rangefinder's setting slots and the app's preference. An
 * outdated or bootloader-bound rangefinder should go through the firmware prompt, the updater
 * screen and the outcome screen. The private helpers chain in that order: acceptPrompt opens the
 * settings screen, update runs the updater from it, and confirm dismisses the outcome. Dialogs are
 * read from Robolectric's static ShadowAlertDialog record, which the helpers reset so later null
 * checks see only new prompts.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.PreferencesManager;
import com.telradex.common.firmware.FirmwareNotificationActivity;
import com.telradex.common.firmware.FirmwareUpdater;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Rangefinder;

public class DeviceSettingsTest extends AppTestBase {

    @Test
    public void aChangedSettingReachesTheRangefinderAndTheLabelsFollow() {
        Rangefinder rf = pair();
        DeviceSettingsActivity settings = connect(DeviceSettingsActivity.class);
        TextView distance = settings.findViewById(R.id.tv_distanceUnitsValue);
        assertEquals(settings.getString(R.string.yards), distance.getText().toString());

        // One tap moves the unit from yards to meters. The rangefinder stores meters as "1" while
        // the app's preference holds 2, so the two sides use different codes for the same unit.
        settings.findViewById(R.id.ll_distanceUnitsValue).performClick();
        assertEquals(settings.getString(R.string.meters), distance.getText().toString());
        waitFor("the rangefinder to take meters", () -> "1".equals(rf.settings[Rangefinder.DISTANCE_UNITS]));
        assertEquals("the app's distance unit", 2, PreferencesManager.getInstance().getRangeUnits());

        settings.findViewById(R.id.ll_displayTimeoutValue).performClick();
        assertEquals("20 sec", ((TextView) settings.findViewById(R.id.tv_displayTimeoutValue)).getText().toString());
        waitFor("the rangefinder to take the timeout", () -> "20".equals(rf.settings[32]));
    }

    @Test
    public void anOutdatedRangefinderIsOfferedTheUpdateOnceAndRunsTheNewFirmware() {
        Rangefinder rf = pair();
        // Set before connect, so the screen reads version 170, below the 175 package. That makes
        // the upgrade row visible and the prompt appear.
        rf.firmware = 170;
        DeviceSettingsActivity settings = connect(DeviceSettingsActivity.class);
        assertEquals("170", ((TextView) settings.findViewById(R.id.tv_lrmFirmwareValue)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_upgrade).getVisibility());

        Intent outcome = update(acceptPrompt(settings));
        assertTrue(outcome.getBooleanExtra(FirmwareNotificationActivity.EXTRA_SUCCESS, false));
        // The package name carries the target version and the laser class the rangefinder
        // reported, here class1.
        assertEquals("lightning_v175_class1.zip", FirmwareUpdater.firmwareSource);
        assertEquals(175, rf.firmware);

        // Going through the outcome screen lands on a new settings screen. Its version arrives
        // from the rangefinder asynchronously, so the test waits for the static device data before
        // refresh() redraws.
        DeviceSettingsActivity after = (DeviceSettingsActivity) confirm(outcome);
        waitFor("the new version from the rangefinder", () -> VectronixDeviceData.device_sw_version == 175);
        after.refresh();
        assertEquals("175", ((TextView) after.findViewById(R.id.tv_lrmFirmwareValue)).getText().toString());
        assertEquals(View.GONE, after.findViewById(R.id.ll_upgrade).getVisibility());
        // acceptPrompt cleared the dialog record, so any alert here would be a second firmware
        // prompt.
        assertNull("no second prompt", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPackageForAnotherLaserClassIsRefusedAndTheFailureShown() {
        Rangefinder rf = pair();
        rf.firmware = 170;
        DeviceSettingsActivity settings = connect(DeviceSettingsActivity.class);
        // The class changes only after connect, so the app still picks the package for the class
        // it read first. The rangefinder refuses it, keeps 170 and stays in its bootloader.
        rf.laserClass = "CLASS1M";

        Intent outcome = update(acceptPrompt(settings));
        assertFalse(outcome.getBooleanExtra(FirmwareNotificationActivity.EXTRA_SUCCESS, true));
        assertEquals(170, rf.firmware);
        assertTrue(rf.isBootloader());
    }

    @Test
    public void aBootloaderLeftByABrokenUpdateIsRecoveredWithItsClassFileAndLaterUpdatesAskAgain() {
        // The stub is only created, not paired, and is put in its bootloader with firmware 0.
        // launch, not connect, opens the screen without the normal connection.
        Rangefinder rf = rangefinder();
        rf.laserClass = "CLASS1M";
        rf.firmware = 0;
        rf.inBootloader();
        DeviceSettingsActivity settings = launch(DeviceSettingsActivity.class);

        Intent outcome = update(acceptPrompt(settings));
        // The package now follows the class the bootloader reports, class1m.
        assertEquals("lightning_v175_class1m.zip", FirmwareUpdater.firmwareSource);
        assertTrue(outcome.getBooleanExtra(FirmwareNotificationActivity.EXTRA_SUCCESS, false));
        assertEquals(175, rf.firmware);
        assertFalse("sent no bootloader command", rf.received.contains(":GB"));

        // The static prompt flag and the dialog record outlive the screens, so both are cleared;
        // the null check below then sees only dialogs raised from here on.
        VectronixNavigationBaseActivity.firmwarePrompted = false;
        ShadowAlertDialog.reset();
        pair();
        DeviceSettingsActivity current = connect(DeviceSettingsActivity.class);
        assertNull("up to date: no prompt", ShadowAlertDialog.getLatestAlertDialog());
        // With 175 installed, a tap on the upgrade row only toasts. A null nextScreen shows that
        // no activity was started.
        current.findViewById(R.id.ll_upgrade).performClick();
        assertEquals(current.getString(R.string.toast_firmwarelatest), ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(nextScreen(current));
    }

    /**
     * Accepts the firmware prompt; returns the device settings screen it opens.
     */
    private static Activity acceptPrompt(Activity screen) {
        // The record is cleared before the click, so later getLatestAlertDialog calls report only
        // newer dialogs.
        waitFor("the firmware prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return launch(nextScreen(screen));
    }

    /**
     * Runs the updater the screen starts; returns the outcome screen it asks for.
     */
    private static Intent update(Activity settings) {
        // A one-element array lets the lambdas keep the intent they polled for, since a lambda
        // cannot assign a local.
        Intent[] started = new Intent[1];
        waitFor("the updater", () -> (started[0] = nextScreen(settings)) != null);
        assertEquals(FirmwareUpdater.class.getName(), started[0].getComponent().getClassName());
        FirmwareUpdater updater = launch(started[0]);
        // The outcome intent is returned unlaunched, so callers can read EXTRA_SUCCESS before
        // confirm launches it.
        waitFor("the outcome", () -> (started[0] = nextScreen(updater)) != null);
        assertEquals(FirmwareNotificationActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Launches the outcome screen, accepts its alert and returns the screen that acceptance
     * starts. The firmware test casts it to the settings screen.
     */
    private static Activity confirm(Intent outcome) {
        Activity note = launch(outcome);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        idle();
        return launch(nextScreen(note));
    }
}
