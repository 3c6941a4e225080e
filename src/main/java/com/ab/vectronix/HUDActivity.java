/*
 * Shows a heads-up screen of the latest rangefinder measurement and ballistic results, and lets
 * the user edit wind speeds, wind direction, temperature and laser mode and trigger a manual
 * range. onCreate binds the views, installs the click handlers and seeds temperature, pressure and
 * humidity from the weather manager. The wind and temperature handlers write into the static
 * VectronixDeviceData fields, call refresh to redraw and then call send_bs. refresh rebuilds
 * labels, icons and enabled states from that shared data and the Bluetooth state, so it can be
 * called repeatedly. onResume fetches weather and registers a receiver that redraws the stopwatch
 * label, and onPause unregisters it, so the two must stay paired.
 */
package com.ab.vectronix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.vectronix.model.OnPopupFinished;
import com.ab.vectronix.model.OnPopupFinishedI;
import com.ab.vectronix.model.VectronixCompassView;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.ab.vectronix.model.VectronixStopwatch;
import com.telradex.common.Convert;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;

/**
 * Inherits helpUrl, weatherManager, setHelpTitle, isBTConnected and showExternalToast, none of
 * which are declared here, so changing the base class can affect every handler below.
 */
public class HUDActivity extends VectronixNavigationBaseActivity {

    //textviews
    public TextView
            tv_range_value,
            tv_range_unit,
            tv_ehr_value,
            tv_elevation_label,
            tv_elevation_value,
            tv_elvation_unit,
            tv_windage1_label,
            tv_windage1_value,
            tv_windage1_unit,
            tv_windage2_label,
            tv_windage2_value,
            tv_windage2_unit,
            tv_range_card_label,
            tv_survey_label,
            tv_measure_now,
            tv_connected_device,
            tv_active_gun_profile,
            tv_windspeed_1_value,
            tv_windspeed_2_value,
            tv_wind_direction_value,
            tv_inclination_value,
            tv_tof_value,
            tv_temperature_value,
            tv_remaining_velocity_value,
            tv_remaining_energy_value,
            tv_density_altitude_value,
            tv_spin_drift_value,
            tv_h_coriolis_value,
            tv_v_coriolis_value,
            tv_aero_jump_value,
            tv_range_mode_text;

    //image views
    public ImageView iv_lrf_battery_indicator;
    /**
     * refresh turns the wind speed, wind direction and laser mode icons orange when a streaming
     * rangefinder is connected and gray otherwise; the temperature icon is set by updateTempIcon,
     * which looks its view up by id again.
     */
    private ImageView iv_ws1_icon, iv_ws2_icon, iv_wd_icon, iv_temp_icon, iv_lrf_mode_icon;

    //layouts
    public LinearLayout
            ll_range_mode,
            ll_measure_button,
            ll_timer_stopwatch_button,
            ll_hud_nav_button,
            ll_surveying_nav_button,
            ll_target_card_nav_button;
    /**
     * refresh enables these containers only while isBTConnected() and
     * BluetoothLeService.rx_lrf_data_dump both hold. The click handlers are attached through fresh
     * findViewById calls on the same ids, not through these fields.
     */
    private LinearLayout ll_ws1_field, ll_ws2_field, ll_wd_field, ll_temp_field;

    /**
     * Read from Preferences once, when the activity object is built; updateWeather switches on it,
     * so a later change to Preferences.weather_source is seen only by a new instance.
     */
    private int WEATHERMODE = Preferences.weather_source;

    //stopwatch variables
    private int seconds = 0;
    /**
     * Kept across recreation through onSaveInstanceState; refreshStopwatch reads the application's
     * stopwatch object instead of these flags.
     */
    private boolean running;
    /**
     * onPause copies running here just before clearing it.
     */
    private boolean wasRunning;

    //unit labels
    private String
            current_range_unit = "",
            current_wind_speed_unit = "",
            current_muzzle_velocity_unit = "",
            current_energy_unit = "",
            current_altitude_unit = "";

    /**
     * Hands the single-target layout resource to the base class; every view lookup in onCreate
     * relies on that layout being in place once super.onCreate returns.
     */
    public HUDActivity() {
        super(R.layout.activity_singletarget);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the lookups below assume the content view has already been set.
        super.onCreate(savedInstanceState);
        ll_hud_nav_button = findViewById(R.id.hudNavButton);
        ll_target_card_nav_button = findViewById(R.id.targetCardNavButton);
        ll_surveying_nav_button = findViewById(R.id.surveyingNavButton);
        tv_range_value = findViewById(R.id.rangeValue);
        tv_range_unit = findViewById(R.id.rangeUnitLabel);
        tv_elevation_label = findViewById(R.id.elevationLabel);
        tv_elevation_value = findViewById(R.id.elevationValue);
        tv_elvation_unit = findViewById(R.id.elevationUnitValue);
        tv_windage1_label = findViewById(R.id.windage1Label);
        tv_windage1_value = findViewById(R.id.windage1Value);
        tv_windage1_unit = findViewById(R.id.windage1UnitValue);
        tv_windage2_label = findViewById(R.id.windage2Label);
        tv_windage2_value = findViewById(R.id.windage2Value);
        tv_windage2_unit = findViewById(R.id.windage2UnitValue);
        tv_range_card_label = findViewById(R.id.target_card_title);
        tv_survey_label = findViewById(R.id.tv_survey_label);
        tv_measure_now = findViewById(R.id.measureNowText);
        iv_lrf_battery_indicator = findViewById(R.id.lrfBatteryIndicatorIcon);
        ll_range_mode = findViewById(R.id.hud_range_mode);
        tv_range_mode_text = findViewById(R.id.hud_range_mode_text);
        tv_connected_device = findViewById(R.id.connectedDeviceValue);
        tv_active_gun_profile = findViewById(R.id.activeProfileValue);
        tv_windspeed_1_value = findViewById(R.id.windspeed1Value);
        tv_windspeed_2_value = findViewById(R.id.windspeed2Value);
        tv_wind_direction_value = findViewById(R.id.windDirectionValue);
        tv_inclination_value = findViewById(R.id.inclinationValue);
        tv_tof_value = findViewById(R.id.TOFValue);
        tv_temperature_value = findViewById(R.id.temperatureValue);
        tv_remaining_velocity_value = findViewById(R.id.remainingVelocityValue);
        tv_remaining_energy_value = findViewById(R.id.remainingEnergyValue);
        tv_ehr_value = findViewById(R.id.ehrValue);
        tv_density_altitude_value = findViewById(R.id.densityAltitudeValue);
        tv_spin_drift_value = findViewById(R.id.spinDriftValue);
        tv_h_coriolis_value = findViewById(R.id.hCoriolisValue);
        tv_v_coriolis_value = findViewById(R.id.vCoriolisValue);
        tv_aero_jump_value = findViewById(R.id.aeroJumpValue);
        ll_measure_button = findViewById(R.id.measureButton);
        ll_timer_stopwatch_button = findViewById(R.id.timerStopwatchButton);
        iv_ws1_icon = findViewById(R.id.hud_ws1_icon);
        iv_ws2_icon = findViewById(R.id.hud_ws2_icon);
        iv_wd_icon = findViewById(R.id.hud_wd_icon);
        iv_temp_icon = findViewById(R.id.hud_temp_icon);
        iv_lrf_mode_icon = findViewById(R.id.hud_lrf_mode_icon);
        ll_ws1_field = findViewById(R.id.hud_ws1_field);
        ll_ws2_field = findViewById(R.id.hud_ws2_field);
        ll_wd_field = findViewById(R.id.hud_wd_field);
        ll_temp_field = findViewById(R.id.hud_temp_field);

        // These defaults only last until the first refresh, which re-derives the range, wind
        // speed, velocity and altitude units from the device data; current_energy_unit is set only
        // here.
        current_range_unit = getString(R.string.yards);
        current_wind_speed_unit = getString(R.string.mph);
        current_muzzle_velocity_unit = getString(R.string.fps);
        current_energy_unit = getString(R.string.ftlb);
        current_altitude_unit = "F";

        setTitle(getString(R.string.hudLabel));
        setHelpTitle(getString(R.string.hudHelpLabel));
        // This is the help page for the ballistic layout; refresh swaps it for the no-ballistics
        // page when deviceMode is 1 and back again otherwise.
        helpUrl = "file:///android_asset/help_english_hud.html";

        // Both nav buttons start the sibling screen, suppress the transition animation with
        // overridePendingTransition(0, 0) and finish this activity, so switching screens replaces
        // it instead of stacking it.
        ll_target_card_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HUDActivity.this, MultiTargetActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        ll_surveying_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HUDActivity.this, SurveyingActivity.class);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        });

        // Each edit popup checks the connection again when the value is confirmed, because the
        // link can drop while the popup is open. The edit is accepted if connected or if
        // Global.APP_ALWAYS_CONNECTED is set; otherwise the new value is not stored and a toast is
        // shown.
        findViewById(R.id.hud_ws1_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is bounded from 0.0 to Global.WIND_SPEED_UPPER and is labelled with
                // the current wind speed unit.
                VectronixDialogs.create_input_popup(HUDActivity.this, 6, getString(R.string.windSpeed1Label), current_wind_speed_unit, VectronixDeviceData.ws1, 0.0, Global.WIND_SPEED_UPPER,
                        new OnPopupFinished() {
                            public void ValueChanged(double new_value) {
                                if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
                                    showExternalToast(HUDActivity.this.getString(R.string.disconnectedWhileEditingMsg));
                                } else {
                                    // pending_bs is raised before the value is stored, and send_bs
                                    // is called last, after refresh has redrawn with the new
                                    // value.
                                    VectronixDeviceData.pending_bs = true;
                                    VectronixDeviceData.ws1 = new_value;
                                    // Keeps ws1 no greater than ws2: raising ws1 above ws2 drags
                                    // ws2 up with it. For example, setting ws1 to 12 while ws2 is
                                    // 8 leaves both at 12.
                                    if(VectronixDeviceData.ws1 > VectronixDeviceData.ws2) {
                                        VectronixDeviceData.ws2 = VectronixDeviceData.ws1;
                                    }
                                    refresh();
                                    VectronixDeviceData.send_bs();
                                }
                            }
                        });
            }
        });

        findViewById(R.id.hud_ws2_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VectronixDialogs.create_input_popup(HUDActivity.this, 6, getString(R.string.windSpeed2Label), current_wind_speed_unit, VectronixDeviceData.ws2, 0.0, Global.WIND_SPEED_UPPER,
                        new OnPopupFinished() {
                            public void ValueChanged(double new_value) {
                                if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
                                    showExternalToast(HUDActivity.this.getString(R.string.disconnectedWhileEditingMsg));
                                } else {
                                    VectronixDeviceData.pending_bs = true;
                                    VectronixDeviceData.ws2 = new_value;
                                    // The mirror rule applies here: lowering ws2 below ws1 drags
                                    // ws1 down. For example, setting ws2 to 5 while ws1 is 8
                                    // leaves both at 5, and an equal value changes nothing.
                                    if(VectronixDeviceData.ws1 > VectronixDeviceData.ws2) {
                                        VectronixDeviceData.ws1 = VectronixDeviceData.ws2;
                                    }
                                    refresh();
                                    VectronixDeviceData.send_bs();
                                }
                            }
                        });
            }
        });

        findViewById(R.id.hud_wd_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clock-style picker is seeded with the current wd and receives the direction
                // text view along with the callback.
                VectronixDialogs.create_clock_input_popup(HUDActivity.this, tv_wind_direction_value, getString(R.string.windDirectionLabel), VectronixDeviceData.wd,
                        new OnPopupFinished() {
                            public void ValueChanged(double new_value) {
                                if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
                                    showExternalToast(HUDActivity.this.getString(R.string.disconnectedWhileEditingMsg));
                                } else {
                                    VectronixDeviceData.pending_bs = true;
                                    // Direction has no pairing rule; it is stored exactly as the
                                    // popup returns it, then redrawn and sent.
                                    VectronixDeviceData.wd = new_value;
                                    refresh();
                                    VectronixDeviceData.send_bs();
                                }
                            }
                        });
            }
        });

        findViewById(R.id.hud_temp_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only when a rangefinder is connected and streaming and the temperature
                // source is Manual; in every other case the tap does nothing. This matches
                // updateTempIcon, which shows the orange pencil in exactly that case.
                if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
                    if(weatherManager.getTempWeatherMode() == WeatherSource.Manual) {
                        // The bounds are Global.TEMP_MIN_ENG and Global.TEMP_MAX_ENG, while the
                        // unit label comes from FieldFormatter.FormatUnits(3).
                        VectronixDialogs.create_input_popup(HUDActivity.this, 3, HUDActivity.this.getString(R.string.temperatureLabel), FieldFormatter.FormatUnits(3), VectronixDeviceData.temp, Global.TEMP_MIN_ENG, Global.TEMP_MAX_ENG,
                                new OnPopupFinished() {
                                    public void ValueChanged(double new_value) {
                                        if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
                                            showExternalToast(HUDActivity.this.getString(R.string.disconnectedWhileEditingMsg));
                                        } else {
                                            // Besides storing the value, this marks the
                                            // temperature as overridden and pushes it into
                                            // weatherManager as the last temperature, with Manual
                                            // as its source.
                                            VectronixDeviceData.pending_bs = true;
                                            VectronixDeviceData.temp = new_value;
                                            VectronixDeviceData.overrideTemp = true;
                                            weatherManager.setLastTemp(new_value);
                                            weatherManager.setTempWeatherMode(WeatherSource.Manual);
                                            refresh();
                                            VectronixDeviceData.send_bs();
                                        }
                                    }
                                });
                    }
                }
            }
        });

        ll_measure_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears before the range request is sent, and the request goes through
                // the static mBluetoothLeService instance.
                if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
                    showExternalToast(HUDActivity.this.getString(R.string.disconnectedRange));
                } else {
                    Toast.makeText(HUDActivity.this, R.string.measuring, Toast.LENGTH_SHORT).show();
                    BluetoothLeService.mBluetoothLeService.send_manual_range();
                }
            }
        });

        ll_timer_stopwatch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_timer_popup();
            }
        });

        // Opens the laser mode picker; refresh disables this container when no streaming
        // rangefinder is connected.
        ll_range_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create_select_dialog();
            }
        });


        // Seeds the inputs that refresh uses to compute density altitude with whatever the weather
        // manager currently holds.
        VectronixDeviceData.temp = weatherManager.getTemperature();
        VectronixDeviceData.pressure = weatherManager.getPressure();
        VectronixDeviceData.humidity = weatherManager.getHumidity();

        // Get the previous state so the timer continues
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState; these reads run only when
            // the activity is recreated, after all listeners are set.
            seconds = savedInstanceState.getInt("seconds");
            running = savedInstanceState.getBoolean("running");
            wasRunning = savedInstanceState.getBoolean("wasRunning");
        }
    }

    /**
     * Runs updateWeather and updateForConnected on every return to the foreground, then registers
     * the stopwatch receiver that onPause removes.
     */
    protected void onResume() {
        super.onResume();
        updateWeather();
        updateForConnected();

        if (wasRunning)
            running = false;

        // Kept balanced with the unregister in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(bReceiver, makeIntentFilter(), RECEIVER_EXPORTED);
    }

    // Stop the timer if the activity is not visible
    @Override
    protected void onPause() {
        super.onPause();
        // running is copied before it is cleared; swapping these two lines would always store
        // false in wasRunning.
        wasRunning = running;
        running = false;
        // While paused, stopwatch broadcasts no longer update the label.
        unregisterReceiver(bReceiver);
    }

    /**
     * Chooses the temperature source icon: orange pencil only for Manual with a streaming
     * rangefinder connected, gray pencil for Manual otherwise, binoculars for Device and globe for
     * Online. Any other source leaves the icon as it was.
     */
    public void updateTempIcon() {
        if(weatherManager.getTempWeatherMode() == WeatherSource.Manual) {
            if(isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
                ((ImageView)findViewById(R.id.hud_temp_icon)).setImageResource(R.drawable.penciliconorange);
            } else {
                ((ImageView)findViewById(R.id.hud_temp_icon)).setImageResource(R.drawable.pencilicongray);
            }
        } else if(weatherManager.getTempWeatherMode() == WeatherSource.Device) {
            ((ImageView)findViewById(R.id.hud_temp_icon)).setImageResource(R.drawable.binoicongray);
        } else if(weatherManager.getTempWeatherMode() == WeatherSource.Online) {
            ((ImageView)findViewById(R.id.hud_temp_icon)).setImageResource(R.drawable.globeicongray);
        }
    }

    /**
     * Redraws the screen from the shared static device data after every edit. It sets units first,
     * then connection-dependent styling, then the ballistic or no-ballistic layout, and finally
     * the numeric fields, each formatted through FieldFormatter with a type number.
     */
    @SuppressLint("SetTextI18n")
    public void refresh()
    {
        // The base refresh runs before this screen's own updates.
        super.refresh();

        double rough_batt;

        ((VectronixCompassView)findViewById(R.id.vc_compass)).CompassValue = (int)VectronixDeviceData.az;
        ((VectronixCompassView)findViewById(R.id.vc_compass)).refresh();
        updateTempIcon();

        // This battery fraction is used only to pick the battery icon below.
        rough_batt = VectronixDeviceData.GetBatteryLevel();

        // distanceUnits 0 selects the yards label; every other value selects metres.
        if (VectronixDeviceData.distanceUnits == 0) {
            current_range_unit = getString(R.string.yards);
        } else {
            current_range_unit = getString(R.string.meters);
        }
        tv_range_unit.setText(current_range_unit);

        // gunParamUnits 1 selects MRAD for the elevation label and both windage labels; any other
        // value selects MOA.
        String adjusting_units = getString(VectronixDeviceData.gunParamUnits == 1 ? R.string.mrad : R.string.moa);
        tv_elvation_unit.setText(adjusting_units);
        tv_windage1_unit.setText(adjusting_units);
        tv_windage2_unit.setText(adjusting_units);

        // Depends on both a Bluetooth connection and BluetoothLeService.rx_lrf_data_dump, ignoring
        // Global.APP_ALWAYS_CONNECTED, so it can override the battery visibility and range mode
        // state that updateForConnected set.
        if(isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
            tv_connected_device.setText(BluetoothLeService.mBluetoothLeService.getConnectedDeviceName());

            // The thresholds are strict, so 0.95 gives icon 4, 0.75 icon 3, 0.5 icon 2 and 0.3
            // icon 1. A value of exactly 0.2, or anything lower, gives icon 0.
            if(rough_batt > 0.9)
                iv_lrf_battery_indicator.setImageResource(R.drawable.batteryicon_4);
            else if(rough_batt > 0.7)
                iv_lrf_battery_indicator.setImageResource(R.drawable.batteryicon_3);
            else if(rough_batt > 0.4)
                iv_lrf_battery_indicator.setImageResource(R.drawable.batteryicon_2);
            else if(rough_batt > 0.2)
                iv_lrf_battery_indicator.setImageResource(R.drawable.batteryicon_1);
            else
                iv_lrf_battery_indicator.setImageResource(R.drawable.batteryicon_0);
            iv_lrf_battery_indicator.setVisibility(View.VISIBLE);

            iv_ws1_icon.setImageResource(R.drawable.penciliconorange);
            iv_ws2_icon.setImageResource(R.drawable.penciliconorange);
            iv_wd_icon.setImageResource(R.drawable.penciliconorange);
            iv_lrf_mode_icon.setImageResource(R.drawable.penciliconorange);
            ll_measure_button.setBackground(getDrawable(R.drawable.custombordersquareorange));
            tv_measure_now.setTextColor(getColor(R.color.orange));

            ll_ws1_field.setEnabled(true);
            ll_ws2_field.setEnabled(true);
            ll_wd_field.setEnabled(true);
            ll_temp_field.setEnabled(true);

            enable(tv_range_mode_text);
            ll_range_mode.setEnabled(true);
            ll_measure_button.setEnabled(true);
        }
        else {
            // When disconnected, the device name reads ---- and the edit icons and measure button
            // turn gray.
            iv_lrf_battery_indicator.setVisibility(View.INVISIBLE);
            tv_connected_device.setText("----");
            iv_ws1_icon.setImageResource(R.drawable.pencilicongray);
            iv_ws2_icon.setImageResource(R.drawable.pencilicongray);
            iv_wd_icon.setImageResource(R.drawable.pencilicongray);
            iv_lrf_mode_icon.setImageResource(R.drawable.pencilicongray);
            ll_measure_button.setBackground(getDrawable(R.drawable.custombordersquaregrey));
            tv_measure_now.setTextColor(getColor(R.color.lightGray));
            ll_ws1_field.setEnabled(false);
            ll_ws2_field.setEnabled(false);
            ll_wd_field.setEnabled(false);
            ll_temp_field.setEnabled(false);

            disable(tv_range_mode_text);
            ll_range_mode.setEnabled(false);
            ll_measure_button.setEnabled(false);
        }

        // deviceMode 1 hides the ballistic results, the active profile and the target card
        // navigation, and switches the help page; any other mode shows them again. Because of
        // this, each branch must reset every view the other branch touches.
        if (VectronixDeviceData.deviceMode == 1) {
            helpUrl = "file:///android_asset/help_english_hudnoballs.html";
            findViewById(R.id.scrollableResults).setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_noballistics).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_ballistics).setVisibility(View.GONE);
            findViewById(R.id.ll_activeprofile).setVisibility(View.GONE);
            findViewById(R.id.targetCardNavButton).setVisibility(View.INVISIBLE);
            ll_target_card_nav_button.setEnabled(false);
            findViewById(R.id.targetSquare).setBackground(getDrawable(R.drawable.custombordersquaregrey));
            findViewById(R.id.surveySquare).setBackground(getDrawable(R.drawable.custombordersquaregrey));
            findViewById(R.id.scrollForMore).setVisibility(View.INVISIBLE);
        } else {
            helpUrl = "file:///android_asset/help_english_hud.html";
            findViewById(R.id.scrollableResults).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_noballistics).setVisibility(View.GONE);
            findViewById(R.id.ll_ballistics).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_activeprofile).setVisibility(View.VISIBLE);
            findViewById(R.id.targetCardNavButton).setVisibility(View.VISIBLE);
            ll_target_card_nav_button.setEnabled(true);
            findViewById(R.id.targetSquare).setBackground(getDrawable(R.drawable.custombordersquarewhite));
            findViewById(R.id.surveySquare).setBackground(getDrawable(R.drawable.custombordersquarewhite));
            findViewById(R.id.scrollForMore).setVisibility(View.VISIBLE);
        }

        // Only laser mode 3 shows the LRM label; every other mode, including 0, shows ULM, which
        // matches the picker's values of 0 and 3.
        if(VectronixDeviceData.laserMode != 3) {
            tv_range_mode_text.setText(getString(R.string.lrf_ulm));
        } else {
            tv_range_mode_text.setText(getString(R.string.lrf_lrm));
        }

        // 0 selects mph, 1 selects m/s, and any other value selects km/h.
        if (VectronixDeviceData.windSpeedUnits == 0)
            current_wind_speed_unit = getString(R.string.mph);
        else if (VectronixDeviceData.windSpeedUnits == 1)
            current_wind_speed_unit = getString(R.string.mps);
        else
            current_wind_speed_unit = getString(R.string.kph);

        if (VectronixDeviceData.velocityUnits == 0)
            current_muzzle_velocity_unit = getString(R.string.fps);
        else
            current_muzzle_velocity_unit = getString(R.string.mps);

        if (VectronixDeviceData.distanceUnits == 0)
            current_altitude_unit = "F";
        else
            current_altitude_unit = "M";


        /**** SHOW RESULTS (OR ZEROES IF NO RESULTS YET) ****/
        if( VectronixDeviceData.rng >= 1.0) {
            // Ranges of 1.0 and above are formatted; anything lower, such as 0.6, 0 or a negative
            // value, shows the 0000 placeholder instead.
            FieldFormatter.Update(tv_range_value, VectronixDeviceData.rng, 24);
        } else {
            tv_range_value.setText("0000");
        }

        // The elevation suffix follows the sign: zero prints 0.00U, negatives get U and positives
        // get D. Magnitudes of 10 or more use one decimal, so -12.34 is formatted with %2.1fU and
        // 3.456 with %1.2fD. A NaN fails every comparison and reaches the final %2.1fD branch.
        if( VectronixDeviceData.el == 0.0) {
            tv_elevation_value.setText("0.00U");
        } else if( VectronixDeviceData.el <= 0.0) {
            if(VectronixDeviceData.el <= -10.0) {
                FieldFormatter.Update(findViewById(R.id.elevationValue), VectronixDeviceData.el, 14, "%2.1fU");
            } else {
                FieldFormatter.Update(findViewById(R.id.elevationValue), VectronixDeviceData.el, 14, "%1.2fU");
            }
        } else if( VectronixDeviceData.el > 0.0 && VectronixDeviceData.el < 10.0) {
            FieldFormatter.Update(findViewById(R.id.elevationValue), VectronixDeviceData.el, 14, "%1.2fD");
        } else {
            FieldFormatter.Update(findViewById(R.id.elevationValue), VectronixDeviceData.el, 14, "%2.1fD");
        }

        // Positive windage gets L, negative gets R, and zero prints 0.00R; magnitudes of 10 or
        // more switch to one decimal. A NaN matches no branch, so the field keeps its previous
        // text.
        if( VectronixDeviceData.wd1 == 0.0) {
            tv_windage1_value.setText("0.00R");
        } else if( VectronixDeviceData.wd1 > 0.0 && VectronixDeviceData.wd1 < 10.0) {
            FieldFormatter.Update(findViewById(R.id.windage1Value), VectronixDeviceData.wd1, 15, "%1.2fL");
        } else if(VectronixDeviceData.wd1 >= 10.0) {
            FieldFormatter.Update(findViewById(R.id.windage1Value), VectronixDeviceData.wd1, 15, "%2.1fL");
        } else if( VectronixDeviceData.wd1 < 0.0) {
            if(VectronixDeviceData.wd1 <= -10.0) {
                FieldFormatter.Update(findViewById(R.id.windage1Value), VectronixDeviceData.wd1, 15, "%2.1fR");
            } else {
                FieldFormatter.Update(findViewById(R.id.windage1Value), VectronixDeviceData.wd1, 15, "%1.2fR");
            }
        }

        // Applies the same rules as windage 1, to wd2 and its own field.
        if( VectronixDeviceData.wd2 == 0.0) {
            tv_windage2_value.setText("0.00R");
        } else if( VectronixDeviceData.wd2 > 0.0 && VectronixDeviceData.wd2 < 10.0) {
            FieldFormatter.Update(findViewById(R.id.windage2Value), VectronixDeviceData.wd2, 15, "%1.2fL");
        } else if(VectronixDeviceData.wd2 >= 10.0) {
            FieldFormatter.Update(findViewById(R.id.windage2Value), VectronixDeviceData.wd2, 15, "%2.1fL");
        } else if( VectronixDeviceData.wd2 < 0.0) {
            if(VectronixDeviceData.wd2 <= -10.0) {
                FieldFormatter.Update(findViewById(R.id.windage2Value), VectronixDeviceData.wd2, 15, "%2.1fR");
            } else {
                FieldFormatter.Update(findViewById(R.id.windage2Value), VectronixDeviceData.wd2, 15, "%1.2fR");
            }
        }

        // The EHR is computed in yards, the internal unit of type 7: when distanceUnits is not 0 the
        // range comes in metres and is multiplied by 1.09361. For example, rng 457.2 becomes 500.
        Double distance = VectronixDeviceData.distanceUnits == 0 ? VectronixDeviceData.rng : VectronixDeviceData.rng * 1.09361;
        // The EHR result is written twice: with units to the results list, and without units to
        // the large HUD value.
        Double result = Convert.getEHRRange(distance, VectronixDeviceData.inc);
        FieldFormatter.UpdateWithUnits(tv_ehr_value, result, 7);
        FieldFormatter.Update(findViewById(R.id.tv_hudEHRValue), result.doubleValue(), 7);

        // Falls back to the rangefinder name, which is replaced by the active local profile's pro
        // field when a profile exists.
        tv_active_gun_profile.setText(BluetoothLeService.rangefinderName);
        if(LocalProfileManager.getActiveProfile() != null) {
            tv_active_gun_profile.setText(LocalProfileManager.getActiveProfile().pro);
        }

        FieldFormatter.UpdateWithUnits(findViewById(R.id.windspeed1Value), Utilities.getWindSpeedUnit(VectronixDeviceData.ws1), 6);
        FieldFormatter.UpdateWithUnits(findViewById(R.id.windspeed2Value), Utilities.getWindSpeedUnit(VectronixDeviceData.ws2), 6);
        FieldFormatter.Update(findViewById(R.id.windDirectionValue), VectronixDeviceData.wd, 17);
        // Inclination appears twice. The HUD copy prefixes + when inc is zero or positive and adds
        // nothing for negatives, and its unit is set on a separate view.
        FieldFormatter.UpdateWithUnits(findViewById(R.id.inclinationValue), VectronixDeviceData.inc, 19);
        ((TextView)findViewById(R.id.tv_hudInclinationValue)).setText((VectronixDeviceData.inc >= 0 ? "+" : "") + FieldFormatter.Format(VectronixDeviceData.inc, 29));
        FieldFormatter.UpdateUnits(findViewById(R.id.tv_hudInclinationUnits), 30);

        // Always shows two decimals in the default locale; for example, 1.234 shows as 1.23 SEC.
        tv_tof_value.setText(String.format("%1.2f", VectronixDeviceData.lrf_tof) + " SEC");

        FieldFormatter.UpdateWithUnits(findViewById(R.id.temperatureValue), VectronixDeviceData.temp, 3);
        FieldFormatter.UpdateWithUnits(tv_remaining_velocity_value, VectronixDeviceData.lrf_velocity, 9);
        FieldFormatter.UpdateWithUnits(findViewById(R.id.remainingEnergyValue), VectronixDeviceData.lrf_reme, 16);

        // Recomputed on every refresh from temp, pressure and humidity, which onCreate seeded from
        // the weather manager and the temperature popup can override.
        Double densityAlt = com.telradex.common.Utilities.calc_density_altitude(VectronixDeviceData.temp,
                VectronixDeviceData.pressure, VectronixDeviceData.humidity);
        FieldFormatter.UpdateWithUnits(findViewById(R.id.densityAltitudeValue), densityAlt, 4);

        // Spin drift, Coriolis and aero jump are written without units, straight from the device
        // data.
        FieldFormatter.Update(findViewById(R.id.spinDriftValue), VectronixDeviceData.sd, 15);
        FieldFormatter.Update(findViewById(R.id.hCoriolisValue), VectronixDeviceData.hcor, 15);
        FieldFormatter.Update(findViewById(R.id.vCoriolisValue), VectronixDeviceData.vcor, 14);
        FieldFormatter.Update(findViewById(R.id.aeroJumpValue), VectronixDeviceData.adj, 14);
    }

    /**
     * Only toggles battery icon visibility and whether range mode is enabled; unlike refresh, it
     * treats Global.APP_ALWAYS_CONNECTED as being connected.
     */
    private void updateForConnected() {
        if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED ) {
            iv_lrf_battery_indicator.setVisibility(View.INVISIBLE);
            ll_range_mode.setEnabled(false);
        }
        else {
            iv_lrf_battery_indicator.setVisibility(View.VISIBLE);
            ll_range_mode.setEnabled(true);
        }
    }

    /**
     * Mode 1 reads altitude from EnvironmentManager into both the device data and Preferences
     * before requesting online weather. Mode 3 queues a Bluetooth event that asks the rangefinder
     * for its sensors, and any other mode does nothing.
     */
    private void updateWeather(){
        try {
            switch(WEATHERMODE) {
                case 1:
                    EnvironmentManager envMan = new EnvironmentManager(this);
                    VectronixDeviceData.alt = envMan.getAltitude(false);
                    Preferences.altitude = VectronixDeviceData.alt;
                    envMan.updateWeatherOnline();
                    break;
                case 3:
                    // Request the sensor readings from the rangefinder
                    BluetoothLeService.sendMessage(new BTEvent(":GS_Rangefinder") {
                        public void run() {
                            BluetoothLeService.mBluetoothLeService.sendGetSensors();
                        }
                    });
                    break;
            }
        }catch(Exception e){} // weather update failures are ignored
    }

    private void create_timer_popup()
    {
        // No callback is supplied from this screen; the button label changes only through
        // refreshStopwatch, driven by the broadcast receiver.
        VectronixDialogs.create_timer_popup(this, null);
    }

    private void create_select_dialog() {
        // Option order matters: index 0 is ULM and index 1 is LRM, and the callback maps those
        // indices to laser modes 0 and 3.
        VectronixDialogs.create_multi_option_single_select_popup(this, getString(R.string.lrfModeTitle), new String[] {getString(R.string.lrf_ulm), getString(R.string.lrf_lrm)},
                new OnPopupFinishedI() {
                    public void ValueChanged(int new_value) {
                        if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
                            showExternalToast(HUDActivity.this.getString(R.string.disconnectedWhileEditingMsg));
                        } else {
                            // option index 1 maps to laser mode 3
                            if (new_value == 0) {
                                new_value = 0;
                            } else if (new_value == 1) {
                                new_value = 3;
                            }
                            // Uses the same pending_bs-then-send_bs order as the other edits, but
                            // redraws through refreshExternal rather than refresh.
                            VectronixDeviceData.pending_bs = true;
                            VectronixDeviceData.laserMode = new_value;
                            VectronixDeviceData.send_bs();
                            refreshExternal();
                        }
                    }
        });
    }

    /**
     * Saves the stopwatch fields under the same keys that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("seconds", seconds);
        savedInstanceState.putBoolean("running", running);
        savedInstanceState.putBoolean("wasRunning", wasRunning);
    }

    /**
     * Reacts only to ACTION_STOPWATCH_UPDATED by redrawing the stopwatch label; any exception is
     * logged with its localized message rather than thrown out of onReceive.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            try {
                if (VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED.equals(action))
                    refreshStopwatch();
            } catch(Exception e) {
                Log.e("B Receiver",e.getLocalizedMessage());
            }
        }
    };

    /**
     * Holds the single stopwatch action and is rebuilt for each registration in onResume.
     */
    private IntentFilter makeIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);

        return intentFilter;
    }

    /**
     * Clears focusability, touch-mode focusability and enabled state together; refresh calls it
     * for the range mode label when no streaming rangefinder is connected.
     */
    private void disable(TextView tv_view)
    {
        tv_view.setFocusable(false);
        tv_view.setFocusableInTouchMode(false);
        tv_view.setEnabled(false);
    }

    /**
     * The inverse of disable, used by refresh when a streaming rangefinder is connected.
     */
    private void enable(TextView tv_view)
    {
        tv_view.setFocusable(true);
        tv_view.setFocusableInTouchMode(true);
        tv_view.setEnabled(true);
    }

    /**
     * Reads the stopwatch held by the application object, so the application class must be
     * VectronixShootingSolutions. While it runs, the label is filled from the
     * hud_stopwatch_btn_time format with the stopwatch's minutes and seconds; otherwise the plain
     * button text is shown.
     */
    private void refreshStopwatch()
    {
        if (((VectronixShootingSolutions)this.getApplication()).stopwatch.isRunning()) {
            VectronixStopwatch s = ((VectronixShootingSolutions) getApplication()).stopwatch;
            ((TextView)findViewById(R.id.tv_stopwatch)).setText(String.format(getString(R.string.hud_stopwatch_btn_time), s.getMinutes(), s.getSeconds()));
        }
        else
            ((TextView)findViewById(R.id.tv_stopwatch)).setText(getString(R.string.hud_stopwatch_btn));
    }
}
