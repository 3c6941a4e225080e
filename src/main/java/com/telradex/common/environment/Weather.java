package com.telradex.common.environment;

import java.io.Serializable;

/**
 * One online weather observation, as the weather service sends it (metric units): temperature
 * in degrees C, station pressure in hPa, relative humidity in percent, wind speed in m/s, wind
 * direction in degrees from north, and an icon code such as "01d".
 */
public class Weather implements Serializable
{
    public String city = "";
    public String icon = "";
    public String description = "";
    public double temperature;
    public double pressure;
    public double humidity;
    public double windSpeed;
    public double windDirection;
}
