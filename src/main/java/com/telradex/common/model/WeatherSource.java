package com.telradex.common.model;

/**
 * Where a weather value comes from: entered by the user, measured by the rangefinder, or the
 * online weather at the phone's position.
 */
public enum WeatherSource
{
    Manual,
    Device,
    Online
}
