package com.telradex.common;

import com.telradex.common.core.abm_core;

/**
 * Holds the ballistics core that the solver and the calibration screens share.
 */
public class ABCore
{
    public static abm_core corem = new abm_core();
}
