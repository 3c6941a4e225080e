package com.telradex.common.model.profile;

/**
 * The rifle part of a profile stored online: twist (in/turn), sd, muzzle velocity (fps), zero
 * range (yd), the MV by temperature table and the zero atmosphere (inHg, F).
 */
public class Weapon
{
    private double bt;
    private double sd;
    private double mv;
    private double zr;
    private double[][] mv_temp;
    private double zeroPressure;
    private double zeroTemperature;

    public double getBt()
    {
        return bt;
    }

    public void setBt(double bt)
    {
        this.bt = bt;
    }

    public double getSd()
    {
        return sd;
    }

    public void setSd(double sd)
    {
        this.sd = sd;
    }

    public double getMv()
    {
        return mv;
    }

    public void setMv(double mv)
    {
        this.mv = mv;
    }

    public double getZr()
    {
        return zr;
    }

    public void setZr(double zr)
    {
        this.zr = zr;
    }

    public double[][] getMv_temp()
    {
        return mv_temp;
    }

    public void setMv_temp(double[][] mv_temp)
    {
        this.mv_temp = mv_temp;
    }

    public double getZeroPressure()
    {
        return zeroPressure;
    }

    public void setZeroPressure(double zeroPressure)
    {
        this.zeroPressure = zeroPressure;
    }

    public double getZeroTemperature()
    {
        return zeroTemperature;
    }

    public void setZeroTemperature(double zeroTemperature)
    {
        this.zeroTemperature = zeroTemperature;
    }
}
