package com.telradex.common.bluetooth;

import java.util.Locale;

/**
 * Commands built from DeviceData for the connected device.
 */
public class BTServiceCommands
{
    private final BluetoothLeService service;

    public BTServiceCommands(BluetoothLeService service)
    {
        this.service = service;
    }

    /**
     * ":WS,<wind direction deg>,<wind speed 1>,<wind speed 2>", in the units of :BS.
     */
    public void sendWinds()
    {
        service.sendCustomCommand(String.format(Locale.ENGLISH, ":WS,%.3f,%.3f,%.3f", DeviceData.wd, DeviceData.ws1, DeviceData.ws2));
    }
}
