package com.telradex.common.bluetooth;

import com.telradex.common.model.ABSupportedDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of device the app accepts. A device is of a kind when its name starts with the
 * kind's name, so "VectorX" accepts "VectorX" and "VectorX-1234".
 */
public class DeviceService
{
    private static final List<ABSupportedDevice> devices = new ArrayList<>();

    public static void addDevice(ABSupportedDevice device)
    {
        devices.add(device);
    }

    /**
     * The first kind whose name the device name starts with, else defaultType.
     */
    public static ABSupportedDevice getDeviceType(String name, ABSupportedDevice defaultType)
    {
        if (name != null)
        {
            for (ABSupportedDevice device : devices)
            {
                if (name.startsWith(device.name))
                {
                    return device;
                }
            }
        }

        return defaultType;
    }

    public static boolean isValidDevice(BTDevice device)
    {
        return getDeviceType(device.name, null) != null;
    }
}
