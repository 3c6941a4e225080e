package com.telradex.common;

import com.telradex.common.model.GunProfile;

/**
 * Process-wide values shared by the library code.
 */
public class Globals
{
    public static String androidId = "";
    public static GunProfile curProfile = null;
    public static boolean refresh_reticle = false;
}
