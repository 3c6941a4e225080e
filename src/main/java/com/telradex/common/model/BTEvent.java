package com.telradex.common.model;

/**
 * One unit of work for the Bluetooth link, queued with BluetoothLeService.sendMessage and run on
 * the service's event thread in the order queued. The name only identifies the event in logs.
 */
public abstract class BTEvent implements Runnable
{
    public String name;

    public BTEvent(String name)
    {
        this.name = name;
    }
}
