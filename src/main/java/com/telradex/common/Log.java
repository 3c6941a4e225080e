package com.telradex.common;

/**
 * Thin wrapper over android.util.Log that accepts a null message, as callers pass
 * getLocalizedMessage() results straight through.
 */
public class Log
{
    public static void i(String tag, String message)
    {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, String message)
    {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message)
    {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, Exception e)
    {
        android.util.Log.e(tag, String.valueOf(e), e);
    }
}
