package com.telradex.common.model;

import android.view.View;

/**
 * One entry of a bullet library list: a caliber, a maker or a bullet (ammoID is the bullet's
 * library id, 0 for the grouping lists).
 */
public class BLAmmoData
{
    public long ammoID;
    public View.OnClickListener mClickListener;
    private final String title;
    private final CharSequence count;

    public BLAmmoData(String title, CharSequence count, long ammoID)
    {
        this.title = title;
        this.count = count;
        this.ammoID = ammoID;
    }

    public String getTitle()
    {
        return title;
    }

    public CharSequence getCount()
    {
        return count;
    }
}
