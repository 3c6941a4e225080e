package com.telradex.common.model.profile;

import java.util.Locale;

/**
 * A bullet: a bullet library entry (id, caliber, maker, G1/G7 BC, measured drag curve) or the
 * bullet part of a profile stored online (drag model DC with its BC). Lengths in inches, weight
 * in grains; MACH and CD hold the drag curve point by point.
 */
public class Bullet
{
    private long ID;
    private String CALIBER;
    private String VENDOR;
    private String DESCRIPTION;
    private String NOTES;
    private double BD;
    private double BW;
    private double BL;
    private double G1;
    private double G7;
    private int DC;
    private double BC;
    private double[] MACH;
    private double[] CD;

    public long getID()
    {
        return ID;
    }

    public String getCaliber()
    {
        return CALIBER;
    }

    public String getVendor()
    {
        return VENDOR;
    }

    public String getDesc()
    {
        return DESCRIPTION;
    }

    /**
     * For example "0.308 175gr".
     */
    public String getCaliberAndGrains()
    {
        String grains = BW == Math.rint(BW) ? String.valueOf((long) BW) : String.valueOf(BW);
        return String.format(Locale.US, "%s %sgr", CALIBER, grains);
    }

    public double getG1()
    {
        return G1;
    }

    public double getG7()
    {
        return G7;
    }

    public String getDESCRIPTION()
    {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String description)
    {
        DESCRIPTION = description;
    }

    public String getNOTES()
    {
        return NOTES;
    }

    public void setNOTES(String notes)
    {
        NOTES = notes;
    }

    public double getBD()
    {
        return BD;
    }

    public void setBD(double bd)
    {
        BD = bd;
    }

    public double getBW()
    {
        return BW;
    }

    public void setBW(double bw)
    {
        BW = bw;
    }

    public double getBL()
    {
        return BL;
    }

    public void setBL(double bl)
    {
        BL = bl;
    }

    public int getDC()
    {
        return DC;
    }

    public void setDC(int dc)
    {
        DC = dc;
    }

    public double getBC()
    {
        return BC;
    }

    public void setBC(double bc)
    {
        BC = bc;
    }

    public double[] getMACH()
    {
        return MACH;
    }

    public void setMACH(double[] mach)
    {
        MACH = mach;
    }

    public double[] getCD()
    {
        return CD;
    }

    public void setCD(double[] cd)
    {
        CD = cd;
    }
}
