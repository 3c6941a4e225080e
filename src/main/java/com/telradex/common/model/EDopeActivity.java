package com.telradex.common.model;

/**
 * Base of the app's screens: the Bluetooth link plus the one-time unit activation.
 */
public abstract class EDopeActivity extends BluetoothBaseActivity
{
    /**
     * True until the first screen has activated the units.
     */
    public static boolean init_units = true;

    public EDopeActivity(int layoutResID)
    {
        super(layoutResID);
    }

    protected void activateUnits()
    {
        LocaleBaseActivity.rootApplication.activateUnits();
    }
}
