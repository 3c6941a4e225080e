package com.telradex.common.rangecard;

/**
 * One table column of an export: its title, the row field it reads by name (or
 * "solution.<field>" for a GPS target's solution) and the FieldFormatter type code; 26 is a text
 * field.
 */
public class RangecardColumn
{
    public String name;
    public String fieldName;
    public int fieldType;

    public RangecardColumn(String name, String fieldName, int fieldType)
    {
        this.name = name;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }
}
