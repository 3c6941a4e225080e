package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telradex.common.model.ABSupportedDevice;

/**
 * A rangefinder seen in a scan or kept in the pairing history. Only name, address and
 * lastConnected matter for the history; type is not stored.
 */
public class BTDevice
{
    public String name;
    public String address;
    public int rssi;
    public long discoveredAt;
    public long lastConnected;
    public transient ABSupportedDevice type;

    public BTDevice()
    {
    }

    /**
     * device.getName() may be null; the scan callback then sets name from the advertisement.
     */
    public BTDevice(BluetoothDevice device, int rssi, long discoveredAt, ABSupportedDevice type)
    {
        this.name = device.getName();
        this.address = device.getAddress();
        this.rssi = rssi;
        this.discoveredAt = discoveredAt;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return address;
    }
}
