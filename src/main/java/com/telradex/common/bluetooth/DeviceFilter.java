package com.telradex.common.bluetooth;

/**
 * Device-specific rules. getUnlockCode gives the PIN that unlocks pairing for the device with
 * the given id (BTService passes the device name).
 */
public abstract class DeviceFilter
{
    public abstract boolean isDeviceType(String scanRecord);

    public abstract int getUnlockCode(String id);
}
