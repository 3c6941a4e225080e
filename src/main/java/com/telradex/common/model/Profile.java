/*
 * Serves as the base for stored profiles: subclasses supply JSON conversion, copying, equality and
 * update, while validate checks the shared pro field. Errors are returned in a ValidationSummary
 * keyed by field name.
 */
package com.telradex.common.model;

import android.text.TextUtils;

import java.util.UUID;

public abstract class Profile
{
    public static String ERROR_INVALID = "ERROR_INVALID";
    public static String ERROR_OUTOFRANGE = "ERROR_OUTOFRANGE";
    public static String ERROR_TEXT = "ERROR_TEXT";

    public String pro;
    public String notes;
    /**
     * Each new instance gets a fresh random UUID string unless code overwrites it.
     */
    public String guid = UUID.randomUUID().toString();

    public int scopeUnits = 1;

    public abstract void JSONToProfile(String strJson);
    public abstract String ProfileToJson();
    public abstract String getJsonType();
    public abstract Profile copy();
    public abstract boolean equals(Object p);
    public abstract void update(Profile p);

    /**
     * A null or empty pro gives ERROR_INVALID; otherwise any character above 0x7F gives
     * ERROR_TEXT, so pro gets at most one error. Example: "Café" fails with ERROR_TEXT because é
     * is above 0x7F.
     */
    public ValidationSummary validate()
    {
        ValidationSummary ret = new ValidationSummary();
        //Validate Class

        if (TextUtils.isEmpty(pro))
        {
            ret.getErrors().put("pro", new ValidationError(ERROR_INVALID, LanguageHandler.instance.getString("field_pro"), 0.0, 0.0, 0));
            ret.setValid(false);
        }
        else if (!isASCII(pro))
        {
            ret.getErrors().put("pro", new ValidationError(ERROR_TEXT, LanguageHandler.instance.getString("field_pro"), 0.0, 0.0, 0));
            ret.setValid(false);
        }

        return ret;
    }

    /**
     * Null or empty strings count as not ASCII, though validate catches those earlier.
     */
    public static boolean isASCII(String s)
    {
        if (s == null || s.isEmpty())
        {
            return false;
        }
        else
        {
            for (char c : s.toCharArray())
            {
                // 0x7F, which equals 0b01111111, is the 7 bit ASCII max
                if (c > 0x7F)
                {
                    return false;
                }
            }

            return true;
        }
    }
}
