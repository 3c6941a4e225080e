package com.telradex.common.model;

import androidx.activity.ComponentActivity;

/**
 * Root of the screens; rootApplication is the running app, set when it starts.
 */
public abstract class LocaleBaseActivity extends ComponentActivity
{
    public static CommonToolsApplication rootApplication;
}
