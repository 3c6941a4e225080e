package com.telradex.common.model;

import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The supported devices found by the LE scan, one entry per address, shared by all screens.
 */
public class BluetoothScanningResult
{
    public static List<BTDevice> devices = new ArrayList<>();
    public static boolean scanning = false;
}
