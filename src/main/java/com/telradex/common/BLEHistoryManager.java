package com.telradex.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices paired before, newest first, kept in the preferences as JSON. The list is static
 * so screens read it without the manager; the instance loads, changes and saves it.
 */
public class BLEHistoryManager
{
    private static final String PREF_DEVICES = "ble-device-history";
    private static final List<BTDevice> devices = new ArrayList<>();
    private final PreferencesManager preferencesManager;

    public BLEHistoryManager(Context context, PreferencesManager preferencesManager)
    {
        this.preferencesManager = preferencesManager;

        List<BTDevice> saved = new Gson().fromJson(preferencesManager.preferences().getString(PREF_DEVICES, "[]"), new TypeToken<List<BTDevice>>() {}.getType());
        devices.clear();
        devices.addAll(saved);
    }

    public static List<BTDevice> getDevices()
    {
        return devices;
    }

    /**
     * Puts the device first, replacing an entry with the same address. Null is ignored.
     */
    public void addDevice(BTDevice device)
    {
        if (device != null)
        {
            removeDevice(device);
            devices.add(0, device);
        }
    }

    public void removeDevice(BTDevice device)
    {
        devices.removeIf(saved -> saved.address.equals(device.address));
    }

    public void saveDevices()
    {
        preferencesManager.editPreferences().putString(PREF_DEVICES, new Gson().toJson(devices)).commit();
    }
}
