package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * The GATT layout of one kind of device: the RT service holding the TX characteristic the app
 * writes to and the RX characteristic the device notifies on. BluetoothLeService uses the first
 * entry of its gattHandlers whose RT service, TX and RX the device offers.
 */
public abstract class GattAttributesBase
{
    public abstract boolean IsValidRX(String uuid);

    public abstract boolean IsValidTX(String uuid);

    public abstract boolean IsValidRT(String uuid);

    /**
     * Called once the device's services are found, before the MTU request.
     */
    public abstract void Activate(BluetoothGatt gatt);

    /**
     * UUID of the descriptor written to enable notifications on RX.
     */
    public abstract String GetCharacteristicConfig();

    public abstract int GetMaxMTU();

    public abstract UUID GetRTUUID();

    public abstract UUID GetRXUUID();

    public abstract UUID GetTXUUID();
}
