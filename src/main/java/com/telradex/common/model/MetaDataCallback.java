package com.telradex.common.model;

/**
 * Called on the request's thread with all fields the server holds for the device.
 */
public interface MetaDataCallback
{
    void onComplete(MetaDataField[] metadata);
}
