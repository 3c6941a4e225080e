package com.telradex.common.model;

/**
 * Ranges of a generated range card, in display range units.
 */
public class RangecardSettings
{
    public double minRange = 100;
    public double maxRange = 1000;
    public double step = 100;
    public int maxSteps = 100;
}
