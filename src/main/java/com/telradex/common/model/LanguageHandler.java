package com.telradex.common.model;

import android.content.Context;

/**
 * Looks up the app's texts by their resource name, for code that only knows the key.
 */
public class LanguageHandler
{
    public static LanguageHandler instance;

    private final Context context;

    public LanguageHandler(Context context)
    {
        this.context = context;
        instance = this;
    }

    /**
     * The text of the string resource named key, or the key itself when there is none.
     */
    public String getString(String key)
    {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }
}
