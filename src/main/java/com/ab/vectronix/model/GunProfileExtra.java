/*
 * Plain holder pairing an image string with a pro_ammo string.
 */
package com.ab.vectronix.model;

public class GunProfileExtra {

    public String image;
    public String pro_ammo;
}
