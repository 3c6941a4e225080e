package com.telradex.common.model;

/**
 * A field that failed validation, with its allowed range in internal units and the FieldFormatter
 * type that shows them.
 */
public class ValidationError
{
    public String errType;
    public String UserFriendlyField;
    public double minValue;
    public double maxValue;
    public int formatterType;

    public ValidationError(String errType, String userFriendlyField, double minValue, double maxValue, int formatterType)
    {
        this.errType = errType;
        this.UserFriendlyField = userFriendlyField;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.formatterType = formatterType;
    }
}
