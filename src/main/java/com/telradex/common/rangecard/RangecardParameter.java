package com.telradex.common.rangecard;

/**
 * One name/value/unit entry of an export's parameter block.
 */
public class RangecardParameter
{
    public String Name;
    public String Value;
    public String Unit;

    public RangecardParameter(String name, String value, String unit)
    {
        Name = name;
        Value = value;
        Unit = unit;
    }
}
