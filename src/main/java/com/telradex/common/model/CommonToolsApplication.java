/*
 * Builds the shared managers in onCreate through bindResources and exposes them as public fields.
 * onStart and onStop use statsManager, so bindResources must run before those callbacks arrive.
 * Subclasses supply unit activation and locale loading.
 */
package com.telradex.common.model;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.telradex.common.BulletLibrary;
import com.telradex.common.PreferencesManager;
import com.telradex.common.StatsManager;
import com.telradex.common.bluetooth.BTService;
import com.telradex.common.bluetooth.MetaDataManager;

import java.util.Locale;

/**
 * Base of the app's Application: creates the shared managers the screens take from it, and logs
 * when the app comes to the foreground or goes to the background.
 */
public abstract class CommonToolsApplication extends Application implements DefaultLifecycleObserver
{
    public PreferencesManager preferencesManager;
    public BulletLibrary bulletLibrary;
    public LanguageHandler language;
    public BTService btService;
    public StatsManager statsManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        bindResources(this);
    }

    /**
     * Each call creates new managers and replaces the static LanguageHandler.instance, which its
     * constructor sets, and MetaDataManager.instance, so a second call drops the earlier objects.
     */
    public void bindResources(Context context)
    {
        preferencesManager = new PreferencesManager(context);
        language = new LanguageHandler(context);
        statsManager = new StatsManager();
        btService = new BTService();
        bulletLibrary = new BulletLibrary(context);
        MetaDataManager.instance = new MetaDataManager();
    }

    public abstract void activateUnits();

    public abstract Locale loadLocale(String language);

    @Override
    public void onStart(@NonNull LifecycleOwner owner)
    {
        statsManager.LogAppEvent("AppForeground");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner)
    {
        statsManager.LogAppEvent("AppBackground");
    }
}
