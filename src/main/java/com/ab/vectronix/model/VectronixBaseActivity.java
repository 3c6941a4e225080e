/*
 * Common base for the app's screens. onCreate takes preferences, language, the Bluetooth service,
 * the profile manager and the bullet library from the application object, and creates per-activity
 * weather and environment managers. onStart gives VectronixDeviceData this activity and the
 * current weather values. onResume sets up Bluetooth and its notifications and checks whether
 * online weather needs a refresh. On each Bluetooth connection a data dump is requested unless
 * BluetoothLeService.rx_lrf_data_dump is set.
 */
package com.ab.vectronix.model;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ab.vectronix.VectronixShootingSolutions;
import com.telradex.common.BulletLibrary;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.WeatherManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.environment.Weather;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.EDopeActivity;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.profile.Bullet;

public abstract class VectronixBaseActivity extends EDopeActivity
{
    protected EnvironmentManager environmentManager;
    protected LocalProfileManager profileManager;
    protected BulletLibrary bulletLibrary;
    protected WeatherManager weatherManager;
    protected PreferencesManager prefs;

    public VectronixBaseActivity(int layoutResID) {
        super(layoutResID);
    }

    /**
     * bindResources must run first so prefs exists before anything reads it. activateUnits runs
     * only while the inherited init_units flag is set, and the flag is cleared before the call.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bindResources(this);

        if(init_units)
        {
            init_units = false;
            activateUnits();
        }

        bulletLibrary   = ((VectronixShootingSolutions)getApplication()).bulletLibrary;
        weatherManager  = new WeatherManager(this);
        environmentManager = new EnvironmentManager(this);

        Window window = getWindow();

        // Translucent status and navigation bars let the layout draw behind the system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

    }

    protected VectronixShootingSolutions app() {
        return (VectronixShootingSolutions) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set on every start, so VectronixDeviceData holds whichever of these activities started
        // most recently.
        VectronixDeviceData.SetContext(this);

        // Pushes the current weather values into VectronixDeviceData and refreshes the screen each
        // time the activity starts.
        weatherPreferencesChanged();
    }

    @Override protected void onResume()
    {
        super.onResume();

        initBluetooth();
        registerForBluetoothNotifications();

        // Update the online weather if it is due for a refresh
        weatherManager.checkRefreshOnlineWeather();
    }

    /**
     * Copies the shared objects from the application. It also restores the saved rangefinder name
     * and address into BluetoothLeService's static fields, leaving them null when none were saved.
     */
    private void bindResources(Context context)
    {
        prefs           = ((VectronixShootingSolutions)getApplication()).preferencesManager;
        this.language   = ((VectronixShootingSolutions)getApplication()).language;
        this.btService  = ((VectronixShootingSolutions)getApplication()).btService;
        profileManager  = ((VectronixShootingSolutions)getApplication()).profileManager;
        BluetoothLeService.rangefinderName = prefs.preferences().getString("ballisticsRangefinderName", null);
        BluetoothLeService.rangefinderAddress = prefs.preferences().getString("ballisticsRangefinderAddress", null);
    }
    /**
     * Copies temperature, pressure and humidity from weatherManager into VectronixDeviceData
     * before refresh runs. It uses weatherManager, so it cannot run before onCreate has created
     * it.
     */
    @Override protected void weatherPreferencesChanged()
    {
        super.weatherPreferencesChanged();

        VectronixDeviceData.temp = weatherManager.getTemperature();
        VectronixDeviceData.pressure = weatherManager.getPressure();
        VectronixDeviceData.humidity = weatherManager.getHumidity();

        refresh();
    }
    /**
     * Lets the base class handle the new weather first, then passes it to weatherManager.
     */
    @Override protected void weatherUpdated(Weather weather)
    {
        super.weatherUpdated(weather);
        weatherManager.handleWeatherResponse(weather);
    }

    // Bluetooth methods ------------------------------------------------------

    @Override
    protected void bluetoothConnected() {
        // Clears deviceClassReceived on every new connection. It then queues a ":DD" event whose
        // run asks the running service to send the data dump, skipped when rx_lrf_data_dump is
        // already set.
        super.bluetoothConnected();

        VectronixDeviceData.deviceClassReceived = false;
        if(!BluetoothLeService.rx_lrf_data_dump)
        {
            BluetoothLeService.sendMessage(new BTEvent(":DD") {
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.sendDataDump();
                }
            });
        }
    }

    /**
     * Treats a profile as custom when there is no bullet, or when any of bd, bw or bl differs from
     * the bullet's value by more than 0.00001. For example, 0.308 against 0.308005 differs by
     * 0.000005 and still counts as a match.
     */
    protected boolean isCustom(GunProfile gunProfile, Bullet bullet) {
        if (bullet == null)
            return true;

        return (Math.abs(gunProfile.bd - bullet.getBD()) > 0.00001
                || Math.abs(gunProfile.bw - bullet.getBW()) > 0.00001
                || Math.abs(gunProfile.bl - bullet.getBL()) > 0.00001);
    }
}
