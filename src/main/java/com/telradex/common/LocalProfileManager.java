package com.telradex.common;

import android.content.Context;

import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles kept on the phone. They are stored in the preferences as a JSON array of
 * {type, data} entries, and the guid of the active profile beside them.
 */
public class LocalProfileManager
{
    private static final String PREF_PROFILES = "local-profiles";
    private static final String PREF_ACTIVE = "local-active-profile";

    private static final List<Profile> profiles = new ArrayList<>();
    private static PreferencesManager preferencesManager;

    public LocalProfileManager(Context context, PreferencesManager preferencesManager)
    {
        LocalProfileManager.preferencesManager = preferencesManager;
        profiles.clear();

        try
        {
            JSONArray stored = new JSONArray(preferencesManager.preferences().getString(PREF_PROFILES, "[]"));

            for (int i = 0; i < stored.length(); i++)
            {
                JSONObject entry = stored.getJSONObject(i);

                if ("GunProfile".equals(entry.getString("type")))
                {
                    GunProfile profile = new GunProfile();
                    profile.JSONToProfile(entry.getString("data"));
                    profiles.add(profile);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("LocalProfileManager", e.getLocalizedMessage());
        }
    }

    public static List<Profile> getProfiles()
    {
        return profiles;
    }

    /**
     * The profile chosen last; the first one when none was chosen or it was removed, null only
     * when there is no profile at all.
     */
    public static Profile getActiveProfile()
    {
        int i = indexOf(preferencesManager.preferences().getString(PREF_ACTIVE, ""));
        return i >= 0 ? profiles.get(i) : profiles.isEmpty() ? null : profiles.get(0);
    }

    public static void setActiveProfile(Profile profile)
    {
        preferencesManager.editPreferences().putString(PREF_ACTIVE, profile.guid).apply();
    }

    public void addProfile(Profile profile)
    {
        profiles.add(profile);
    }

    public void removeProfile(Profile profile)
    {
        int index = indexOf(profile.guid);

        if (index >= 0)
        {
            profiles.remove(index);
        }
    }

    /**
     * Puts this object in the place of the stored profile with the same guid.
     */
    public void updateProfile(Profile profile)
    {
        int index = indexOf(profile.guid);

        if (index >= 0)
        {
            profiles.set(index, profile);
        }
    }

    public Profile getProfileByName(String name)
    {
        for (Profile p : profiles)
        {
            if (p.pro != null && p.pro.equals(name))
            {
                return p;
            }
        }

        return null;
    }

    public void saveProfiles()
    {
        JSONArray stored = new JSONArray();

        try
        {
            for (Profile p : profiles)
            {
                stored.put(new JSONObject().put("type", p.getJsonType()).put("data", p.ProfileToJson()));
            }
        }
        catch (JSONException e)
        {
            Log.e("LocalProfileManager", e.getLocalizedMessage());
        }

        preferencesManager.editPreferences().putString(PREF_PROFILES, stored.toString()).apply();
    }

    /**
     * By guid, because Profile.equals compares the values only.
     */
    private static int indexOf(String guid)
    {
        for (int i = 0; i < profiles.size(); i++)
        {
            if (profiles.get(i).guid.equals(guid))
            {
                return i;
            }
        }

        return -1;
    }
}
