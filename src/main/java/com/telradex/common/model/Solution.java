/*
 * A plain mutable record of one solved range row, with no logic. It holds the inputs (range,
 * atmosphere, angles, wind) and the results (time of flight, energy, drop, drift and their
 * Coriolis, jump and spin parts) as public fields.
 */
package com.telradex.common.model;

public class Solution {
    public double range;
    public double velocity;
    public double temperature;
    public double pressure;
    public double humidity;
    public double altitude;
    public double inclination;
    public double azimuth;
    public double latitude;

    // Wind/Env parameters
    public double winddirection;
    public double windspeed1;
    public double windspeed2;

    // Target and shooting settings.
    public double elevation;
    public double windage;
    public String pro;

    public double windage1;
    public double windage2;

    // Solution results
    public double tof;
    public double energy;

    public double drop;
    public double drift;

    public double coriolisDrop;
    public double coriolisDrift;

    public double subbr;
    public double subtr;
    public double slbtr;
    public double slbbr;

    /**
     * Starts as an empty string, while pro and the other reference fields start null.
     */
    public String name = "";

    public double totalDrop;

    public double aerodynamicJump;
    public double spinDrift;
}
