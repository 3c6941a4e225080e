package com.telradex.common.model;

/**
 * One row of a profile's muzzle velocity by temperature table (F, fps); null while not entered.
 */
public class MVTempRow
{
    public Double TempF;
    public Double MVFps;

    public MVTempRow(Double TempF, Double MVFps)
    {
        this.TempF = TempF;
        this.MVFps = MVFps;
    }
}
