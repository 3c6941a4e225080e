/*
 * Plain data holder: a long ms, a message, a battery reading and an lrf_ranges count.
 */
package com.ab.vectronix.model;

public class MSGLog
{
    public long ms;
    public String message;
    public double battery;
    public int lrf_ranges;
}
