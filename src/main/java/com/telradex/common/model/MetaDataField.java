package com.telradex.common.model;

/**
 * One key/value entry of a device's metadata on the server.
 */
public class MetaDataField
{
    public String key;
    public String value;

    public MetaDataField(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
