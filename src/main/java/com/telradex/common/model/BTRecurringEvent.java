package com.telradex.common.model;

/**
 * An event run every period milliseconds on the service's event thread once registered with
 * BluetoothLeService.registerBTHandler. Registering another event of the same name replaces it.
 */
public abstract class BTRecurringEvent extends BTEvent
{
    public int period;

    public BTRecurringEvent(String name, int period)
    {
        super(name);
        this.period = period;
    }
}
