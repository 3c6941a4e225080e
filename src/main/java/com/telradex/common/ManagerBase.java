package com.telradex.common;

/**
 * Identity of the app towards the sign-on and cloud services.
 */
public class ManagerBase
{
    public static String SSOApp = "";
}
