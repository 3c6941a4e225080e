package com.telradex.common.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.telradex.common.BLEHistoryManager;
import com.telradex.common.Log;
import com.telradex.common.R;

import java.util.concurrent.Callable;

/**
 * Pairing helpers for the Bluetooth screens.
 */
public class BTService
{
    /**
     * Asks for the PIN the device shows. The PIN is valid when it equals the unlock code that a
     * filter of BluetoothLeService.devicesFilters computes from the device's name
     * (DeviceFilter.getUnlockCode(device.name)). OK runs onValid or onInvalid; Cancel, Back or a
     * tap outside runs onDismiss.
     */
    public void showPinEntry(Activity activity, BTDevice device, Callable<Void> onValid, Callable<Void> onInvalid, Callable<Void> onDismiss)
    {
        EditText pinField = new EditText(activity);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.ct_bt_pin_title)
                .setMessage(R.string.ct_bt_pin_message)
                .setView(pinField)
                .setPositiveButton(R.string.ct_bt_pin_ok, (dialog, which) -> call(isValidPin(device, pinField.getText().toString()) ? onValid : onInvalid))
                .setNegativeButton(R.string.ct_dialog_cancel, (dialog, which) -> call(onDismiss))
                .setOnCancelListener(dialog -> call(onDismiss))
                .show();
    }

    private static boolean isValidPin(BTDevice device, String pin)
    {
        if (device.getName() == null)
        {
            return false;
        }

        for (DeviceFilter filter : BluetoothLeService.devicesFilters)
        {
            if (String.valueOf(filter.getUnlockCode(device.getName())).equals(pin.trim()))
            {
                return true;
            }
        }

        return false;
    }

    private static void call(Callable<Void> callback)
    {
        try
        {
            callback.call();
        }
        catch (Exception e)
        {
            Log.e("BTService", e);
        }
    }

    /**
     * Drops the device from the shared pairing history (by address); the caller saves it.
     */
    public void removeSavedDevice(BTDevice device)
    {
        BLEHistoryManager.getDevices().removeIf(saved -> saved.address.equals(device.address));
    }
}
