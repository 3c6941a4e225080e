package com.telradex.common.model.profile;

/**
 * A profile as stored online: name, tags, its bullet, rifle and sight, the drag scale factor table
 * (dsf by Mach vl) and extra JSON data.
 */
public class Gun
{
    private String name;
    private String tags;
    private String extra;
    private double[] dsf;
    private double[] vl;
    private Bullet bullet = new Bullet();
    private Weapon weapon = new Weapon();
    private Sight sight = new Sight();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setTags(String tags)
    {
        this.tags = tags;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public double[] getDsf()
    {
        return dsf;
    }

    public void setDsf(double[] dsf)
    {
        this.dsf = dsf;
    }

    public double[] getVl()
    {
        return vl;
    }

    public void setVl(double[] vl)
    {
        this.vl = vl;
    }

    public Bullet getBullet()
    {
        return bullet;
    }

    public Weapon getWeapon()
    {
        return weapon;
    }

    public Sight getSight()
    {
        return sight;
    }

    /**
     * The zero atmosphere is kept with the rifle.
     */
    public double getZPres()
    {
        return weapon.getZeroPressure();
    }

    public double getZTemp()
    {
        return weapon.getZeroTemperature();
    }
}
