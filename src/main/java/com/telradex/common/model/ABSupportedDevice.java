package com.telradex.common.model;

import com.telradex.common.bluetooth.DeviceFilter;

/**
 * A kind of device the app accepts: a scanned device is of this kind when its name starts with
 * name. code is the short product code; filter is the device's own filter, if it has one.
 */
public class ABSupportedDevice
{
    public int type;
    public String code;
    public String name;
    public DeviceFilter filter;

    public ABSupportedDevice(int type, String code, String name, DeviceFilter filter)
    {
        this.type = type;
        this.code = code;
        this.name = name;
        this.filter = filter;
    }
}
