/*
 * Holds the map targets as one list loaded from preferences JSON at construction. Adding or
 * removing a target renames each one after its place in the list. Callers change the list and then
 * call saveTargets to store it.
 */
package com.telradex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.model.GPSTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets placed on the map, kept as JSON in the app's preferences. Targets are numbered 1..n
 * in list order through their solution's name.
 */
public class GPSTargetManager
{
    private static final String KEY = "gps_targets";
    private final SharedPreferences preferences;
    private final List<GPSTarget> targets;

    public GPSTargetManager(Context context)
    {
        preferences = PreferencesManager.getInstance().preferences();
        List<GPSTarget> stored = new Gson().fromJson(preferences.getString(KEY, "[]"), new TypeToken<List<GPSTarget>>() {}.getType());
        // Gson yields null for a stored "null", so an empty list is used in that case.
        targets = stored == null ? new ArrayList<>() : stored;
    }

    public List<GPSTarget> getTargets()
    {
        return targets;
    }

    public void addTarget(GPSTarget target)
    {
        targets.add(target);
        // The name is set after the add, so it equals the new list size: the third target becomes
        // "3".
        target.solution.name = String.valueOf(targets.size());
    }

    public void removeTarget(GPSTarget target)
    {
        targets.remove(target);
        // Later targets move up one place: removing "2" of three targets renames the old "3" to
        // "2".
        for (int i = 0; i < targets.size(); i++)
        {
            targets.get(i).solution.name = String.valueOf(i + 1);
        }
    }

    public void saveTargets()
    {
        // apply() writes in the background and does not report failure.
        preferences.edit().putString(KEY, new Gson().toJson(targets)).apply();
    }
}
