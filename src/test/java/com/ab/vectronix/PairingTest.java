/*
 * Drives the pairing screen against the stub rangefinder. A wrong PIN drops the link and stores
 * nothing. The right PIN stores the address, adds the device to the history and triggers a data
 * dump. Unpairing clears the address but keeps the history entry until that entry is removed too.
 * A separate test checks that a permission request answered with empty arrays starts no scan. PIN
 * entry goes through enterPin, which clears the dialog tracking before each attempt.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.BLEHistoryManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Rangefinder;

public class PairingTest extends AppTestBase {

    @Test
    public void aWrongPinDisconnectsTheRightOnePairsAndTheDeviceCanBeRemoved() {
        // The stub is the only advertised device, so the available list has exactly one row.
        Rangefinder rf = rangefinder();
        DevicePairingActivity pairing = launch(DevicePairingActivity.class);
        LinearLayout available = pairing.findViewById(R.id.ll_availableList);
        assertEquals(1, available.getChildCount());
        assertEquals(Rangefinder.NAME, ((TextView) available.getChildAt(0).findViewById(R.id.deviceTitle)).getText().toString());

        enterPin(available, "1234");
        assertEquals(pairing.getString(R.string.invalidPin), ShadowToast.getTextOfLatestToast());
        // After a wrong PIN the link must drop, and no rangefinder address may be stored.
        waitFor("the link to drop", () -> !rf.isConnected());
        SharedPreferences prefs = PreferencesManager.getInstance().preferences();
        assertNull(prefs.getString("ballisticsRangefinderAddress", null));

        enterPin(available, rf.pin());
        assertEquals(pairing.getString(R.string.pairingCompleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Rangefinder.ADDRESS, prefs.getString("ballisticsRangefinderAddress", null));
        // The paired device becomes the first entry of the connection history.
        assertEquals(Rangefinder.ADDRESS, BLEHistoryManager.getDevices().get(0).address);
        waitFor("the data dump", AppTestBase::dumpReceived);
        // The stub records the commands it received; ":DD" must be among them once the dump has
        // arrived.
        assertTrue(rf.received.contains(":DD"));
        pairing.refresh();
        LinearLayout active = pairing.findViewById(R.id.ll_active);
        assertEquals(1, active.getChildCount());

        // Unpairing the active device clears the stored address and drops the link, but the device
        // stays listed under previous devices.
        active.getChildAt(0).findViewById(R.id.unpairDeviceButton).performClick();
        assertNull(prefs.getString("ballisticsRangefinderAddress", null));
        waitFor("the link to drop", () -> !rf.isConnected());
        pairing.refresh();
        LinearLayout previous = pairing.findViewById(R.id.ll_previousList);
        assertEquals("still in the history", 1, previous.getChildCount());
        // Removing the device from the previous list empties the history, both in memory and in
        // the "ble-device-history" preference string.
        previous.getChildAt(0).findViewById(R.id.unpairDeviceButton).performClick();
        assertTrue(BLEHistoryManager.getDevices().isEmpty());
        assertFalse(prefs.getString("ble-device-history", "").contains(Rangefinder.ADDRESS));
    }

    @Test
    public void aCancelledPermissionRequestStartsNoScan() {
        rangefinder();
        // Denying both Bluetooth permissions makes the screen ask for them, so a request is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DevicePairingActivity pairing = launch(DevicePairingActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(pairing).getLastRequestedPermission();
        // a cancelled request answers with empty arrays
        pairing.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        idle();
        pairing.refresh();
        // With no granted permissions, no scan runs and the available list stays empty.
        assertEquals(0, ((LinearLayout) pairing.findViewById(R.id.ll_availableList)).getChildCount());
    }

    private static void enterPin(LinearLayout available, String pin) {
        // Without the reset, a PIN dialog from the previous attempt would satisfy the wait at
        // once.
        ShadowAlertDialog.reset();
        available.getChildAt(0).performClick();
        waitFor("the PIN entry", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
