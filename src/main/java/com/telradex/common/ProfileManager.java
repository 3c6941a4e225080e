package com.telradex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.auth.Firebase;
import com.telradex.common.model.profile.Gun;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's cloud profiles. A local copy is kept in the app's preferences; a sync
 * uploads it when it was changed here and then takes the server's list as the local copy.
 */
public class ProfileManager
{
    public static String filterTags;
    /**
     * The last settings line sent to the rangefinder.
     */
    public static String last_setting_string = "";

    private static final String KEY_PROFILES = "cloud_profiles";
    private static final String KEY_CHANGED = "cloud_profiles_changed";
    private static final Type GUN_LIST = new TypeToken<List<Gun>>() {}.getType();

    public static class Profiles
    {
        private final List<Gun> data;

        Profiles(List<Gun> data)
        {
            this.data = data;
        }

        public List<Gun> getData()
        {
            return data;
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final Profiles local;

    public ProfileManager(Context context)
    {
        this.context = context.getApplicationContext();
        preferences = PreferencesManager.getInstance().preferences();
        List<Gun> guns = new Gson().fromJson(preferences.getString(KEY_PROFILES, "[]"), GUN_LIST);
        local = new Profiles(guns == null ? new ArrayList<>() : guns);
    }

    public Profiles localProfiles()
    {
        return local;
    }

    public void save(Profiles profiles)
    {
        preferences.edit().putString(KEY_PROFILES, new Gson().toJson(profiles.getData(), GUN_LIST)).apply();
    }

    /**
     * Empties the local copy; changed marks it for upload at the next sync.
     */
    public void deleteAll(boolean changed)
    {
        local.getData().clear();
        if (changed)
        {
            preferences.edit().putBoolean(KEY_CHANGED, true).apply();
        }
    }

    /**
     * Adds a profile to the local copy; changed marks it for upload at the next sync.
     */
    public void createProfile(Gun gun, boolean changed)
    {
        local.getData().add(gun);
        if (changed)
        {
            preferences.edit().putBoolean(KEY_CHANGED, true).apply();
        }
    }

    /**
     * On a background thread: PUT the saved local list to the user's profiles if it was changed
     * here, then GET the server's list and save it as the local copy. Ends with the broadcast
     * SYNC_PROFILES, or SYNC_PROFILES_ERROR when not signed in or the server fails.
     */
    public void syncInBackground()
    {
        new Thread(() ->
        {
            String action = "com.telradex.common.SYNC_PROFILES";
            try
            {
                String user = Firebase.GetUserEmail();
                if (user == null)
                {
                    throw new IllegalStateException("not signed in");
                }
                URL url = new URL(Utilities.serverUrl("https://profiles.example/profiles/" + URLEncoder.encode(user, "UTF-8")));

                if (preferences.getBoolean(KEY_CHANGED, false))
                {
                    HttpURLConnection put = (HttpURLConnection) url.openConnection();
                    put.setRequestMethod("PUT");
                    put.setDoOutput(true);
                    put.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = put.getOutputStream())
                    {
                        os.write(preferences.getString(KEY_PROFILES, "[]").getBytes(StandardCharsets.UTF_8));
                    }
                    try (InputStream input = put.getInputStream())
                    {
                        Utilities.readAll(input);
                    }
                    put.disconnect();
                    preferences.edit().putBoolean(KEY_CHANGED, false).apply();
                }

                HttpURLConnection get = (HttpURLConnection) url.openConnection();
                String body;
                try (InputStream input = get.getInputStream())
                {
                    body = new String(Utilities.readAll(input), StandardCharsets.UTF_8);
                }
                get.disconnect();
                List<Gun> guns = new Gson().fromJson(body, GUN_LIST);
                save(new Profiles(guns == null ? new ArrayList<>() : guns));
            }
            catch (Exception ex)
            {
                Log.e("ProfileManager", ex.getLocalizedMessage());
                action = "com.telradex.common.SYNC_PROFILES_ERROR";
            }
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        }).start();
    }
}
