package com.telradex.common.model.profile;

/**
 * The sight part of a profile stored online: sight height and zero offsets (in), the units of its
 * adjustments (1 MRAD, 2 MOA) and its scale factors.
 */
public class Sight
{
    private double shi;
    private double zh;
    private double zo;
    private int eUnits;
    private double ssfV;
    private double ssfH;

    public double getShi()
    {
        return shi;
    }

    public void setShi(double shi)
    {
        this.shi = shi;
    }

    public double getZh()
    {
        return zh;
    }

    public void setZh(double zh)
    {
        this.zh = zh;
    }

    public double getZo()
    {
        return zo;
    }

    public void setZo(double zo)
    {
        this.zo = zo;
    }

    public void setSightUnits(int units)
    {
        eUnits = units;
    }

    public int getEUnits()
    {
        return eUnits;
    }

    public double getSsfV()
    {
        return ssfV;
    }

    public void setSsfV(double ssfV)
    {
        this.ssfV = ssfV;
    }

    public double getSsfH()
    {
        return ssfH;
    }

    public void setSsfH(double ssfH)
    {
        this.ssfH = ssfH;
    }
}
