package com.telradex.common;

import android.content.Context;

/**
 * Whether the user accepted the current terms of use. The required version is the app's own one
 * or a higher one reported by the terms server; acceptance is kept per app key.
 */
public class CustomTermsManager
{
    private static CustomTermsManager instance;

    private final String acceptedKey;
    private final String requiredKey;
    private final int version;

    public CustomTermsManager(String appKey, int version, Context context)
    {
        this.acceptedKey = "terms-accepted-" + appKey;
        this.requiredKey = "terms-required-" + appKey;
        this.version = version;
        instance = this;
    }

    public static CustomTermsManager getInstance()
    {
        return instance;
    }

    private int requiredVersion()
    {
        return Math.max(version, PreferencesManager.getInstance().preferences().getInt(requiredKey, 0));
    }

    public boolean isAccepted()
    {
        return PreferencesManager.getInstance().preferences().getInt(acceptedKey, 0) >= requiredVersion();
    }

    public void accept()
    {
        PreferencesManager.getInstance().editPreferences().putInt(acceptedKey, requiredVersion()).apply();
    }

    /**
     * The version the terms server requires now; a higher one than the accepted one asks for
     * acceptance again.
     */
    public void setEulaVersion(int serverVersion)
    {
        PreferencesManager.getInstance().editPreferences().putInt(requiredKey, serverVersion).apply();
    }
}
