/*
 * Shows and edits the inputs wind direction, two wind speeds, temperature, pressure and humidity,
 * next to a banner of online weather. The source of each value (Manual, Device or Online) is held
 * by the inherited weatherManager. The source buttons for temperature, pressure and humidity cycle
 * that source, copy weatherManager's value and an override flag into the static
 * VectronixDeviceData, and call send_bs. Manual edits go through popups that need a Bluetooth
 * connection unless Global.APP_ALWAYS_CONNECTED is set; they write VectronixDeviceData, record the
 * value in weatherManager and redraw. refresh first turns Device sources into Manual when there is
 * no connection, then redraws the banner and every field; sensorsUpdated and weatherUpdated react
 * to new device data and new online weather.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ab.vectronix.model.OnPopupFinished;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.EnvironmentManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.environment.Weather;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

/**
 * Screen state lives in three places: the static VectronixDeviceData holds the values, the
 * inherited weatherManager holds the source of each value and the online weather, and the view
 * fields below display both. Most handlers write the first two and then call a set...Text or
 * set...ButtonText method so the views match again.
 */
public class EnvironmentActivity extends VectronixNavigationBaseActivity {

    /**
     * Banner views for the online weather. City and summary are filled in refresh, the temperature
     * in setTempButtonText, and their text colour in setLightInformationText.
     */
    private TextView tv_environment_banner_temp;
    private TextView tv_environment_banner_city;
    private TextView tv_environment_banner_summary;

    /**
     * Weather icon container; clearEnvHeaders makes its background transparent.
     */
    private LinearLayout ll_weather_icon;

    private ImageView iv_weather;

    /**
     * Source labels, one per input; the set...ButtonText methods write MANUAL, LRF or INTERNET
     * into them.
     */
    public TextView tv_data_source_selection_button_label_wd;
    public TextView tv_data_source_selection_button_label_ws1;
    public TextView tv_data_source_selection_button_label_ws2;
    public TextView tv_data_source_selection_button_label_temp;
    public TextView tv_data_source_selection_button_label_pres;
    public TextView tv_data_source_selection_button_label_hum;

    /**
     * Icon views for each input. The set...ButtonText methods look the same ids up again with
     * findViewById rather than reading these fields.
     */
    public ImageView iv_manual_edit_icon_wd;
    public ImageView iv_manual_edit_icon_ws1;
    public ImageView iv_manual_edit_icon_ws2;
    public ImageView iv_manual_edit_icon_temp;
    public ImageView iv_manual_edit_icon_press;
    public ImageView iv_manual_edit_icon_hum;

    /**
     * Tappable source buttons; the click listeners set in onCreate cycle each input's source.
     */
    public LinearLayout ll_data_source_selection_button_wd;
    public LinearLayout ll_data_source_selection_button_ws1;
    public LinearLayout ll_data_source_selection_button_ws2;
    public LinearLayout ll_data_source_selection_button_temp;
    public LinearLayout ll_data_source_selection_button_press;
    public LinearLayout ll_data_source_selection_button_hum;

    /**
     * Value displays. They are TextViews despite the et_ prefix; enable and disable switch their
     * focusability, and taps on their parent rows open the edit popups.
     */
    public TextView et_wind_direction_value;
    public TextView et_wind_speed1_value;
    public TextView et_wind_speed2_value;
    public TextView et_temperature_value;
    public TextView et_pressure_value;
    public TextView et_humidity_value;

    /**
     * Swipe-to-refresh container. A swipe starts an online weather refresh, and weatherUpdated
     * stops the spinner.
     */
    public SwipeRefreshLayout srl_refresh;

    /**
     * Local toggle for the second wind speed's source, since it has no mode in weatherManager;
     * read by setEnabledEditFields.
     */
    private boolean ws2_manual = false;

    /**
     * Snapshots of VectronixDeviceData taken when the activity object is built, and overwritten
     * with each value committed in the manual popups.
     */
    private double last_temp = VectronixDeviceData.temp;
    private double last_pres = VectronixDeviceData.pressure;
    private double last_hum = VectronixDeviceData.humidity;

    /**
     * Hands the layout resource to the base class; every id looked up in onCreate must exist in
     * that layout.
     */
    public EnvironmentActivity() {
        super(R.layout.activity_environment);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any findViewById so the base class can set up the content view first; a
        // lookup before the view exists returns null.
        super.onCreate(savedInstanceState);

        tv_environment_banner_temp = findViewById(R.id.tv_enviro_banner_temp);
        tv_environment_banner_city = findViewById(R.id.tv_enviro_banner_city);
        ll_weather_icon = findViewById(R.id.ll_weather_icon);
        iv_weather = findViewById(R.id.iv_weather);
        tv_environment_banner_summary = findViewById(R.id.tv_enviro_banner_summery);

        // Value displays are bound first because the setter calls below write into them straight
        // away.
        et_wind_direction_value = findViewById(R.id.env_wind_direction);
        et_wind_speed1_value = findViewById(R.id.env_ws1);
        et_wind_speed2_value = findViewById(R.id.env_ws2);
        et_temperature_value = findViewById(R.id.env_tmp);
        et_pressure_value = findViewById(R.id.env_pressure);
        et_humidity_value = findViewById(R.id.env_humidity);

        tv_data_source_selection_button_label_wd = findViewById(R.id.dataSourceButtonLabelWD);
        tv_data_source_selection_button_label_ws1 = findViewById(R.id.dataSourceButtonLabelWS1);
        tv_data_source_selection_button_label_ws2 = findViewById(R.id.dataSourceButtonLabelWS2);
        tv_data_source_selection_button_label_temp = findViewById(R.id.dataSourceButtonLabelTEMP);
        tv_data_source_selection_button_label_pres = findViewById(R.id.dataSourceButtonLabelPRESS);
        tv_data_source_selection_button_label_hum = findViewById(R.id.dataSourceButtonLabelHUM);

        iv_manual_edit_icon_wd = findViewById(R.id.manualEditIconWD);
        iv_manual_edit_icon_ws1 = findViewById(R.id.manualEditIconWS1);
        iv_manual_edit_icon_ws2 = findViewById(R.id.manualEditIconWS2);
        iv_manual_edit_icon_temp = findViewById(R.id.manualEditIconTemp);
        iv_manual_edit_icon_press = findViewById(R.id.manualEditIconPres);
        iv_manual_edit_icon_hum = findViewById(R.id.manualEditIconHum);

        ll_data_source_selection_button_wd = findViewById(R.id.dataSourceSelectionButtonWD);
        ll_data_source_selection_button_ws1 = findViewById(R.id.dataSourceSelectionButtonWS1);
        ll_data_source_selection_button_ws2 = findViewById(R.id.dataSourceSelectionButtonWS2);
        ll_data_source_selection_button_temp = findViewById(R.id.dataSourceSelectionButtonTEMP);
        ll_data_source_selection_button_press = findViewById(R.id.dataSourceSelectionButtonPRESS);
        ll_data_source_selection_button_hum = findViewById(R.id.dataSourceSelectionButtonHUM);

        // All views are bound before this point, because the setters and listeners below
        // dereference them.
        srl_refresh = findViewById(R.id.srl_refresh);

        // Fills each value from the current VectronixDeviceData, then draws each source button, so
        // the screen is complete before the first refresh in onResume.
        setWindDirectionText();
        setWindSpeed1Text(VectronixDeviceData.ws1);
        setWindSpeed2Text(VectronixDeviceData.ws2);
        setTempText(VectronixDeviceData.temp);
        setPressureText(VectronixDeviceData.pressure);
        setHumidityText(VectronixDeviceData.humidity);

        setWindDirectionButtonText();
        setWindSpeedButton1Text();
        setWindSpeedButton2Text();
        setTempButtonText();
        setPressureButtonText();
        setHumidityButtonText();

        // Blanks the city and summary and clears the icon background; refresh fills them once
        // weatherManager has data.
        clearEnvHeaders();

        // A swipe forces an online weather refresh; the spinner stays visible until weatherUpdated
        // calls setRefreshing(false).
        srl_refresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        weatherManager.checkRefreshOnlineWeather(true);
                    }
                }
        );

        // The refresh button in the offline panel triggers the same forced refresh as a swipe;
        // refresh shows that panel only while no weather has been received.
        findViewById(R.id.ll_offlineRefreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weatherManager.checkRefreshOnlineWeather(true);
            }
        });

        // One shared listener for the three editable value fields: when a field loses focus,
        // refresh redraws the whole screen from the stored values.
        View.OnFocusChangeListener onTextViewFocusChangeListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus)
                    refresh();
            }
        };

        // helpUrl is a field inherited from the base class and points at a bundled help page for
        // this screen.
        super.setTitle(getString(R.string.environmentLabel));
        helpUrl = "file:///android_asset/help_english_environment.html";

        // Only temperature, pressure and humidity get the focus listener; the wind rows are edited
        // through popups.
        findViewById(R.id.env_tmp).setOnFocusChangeListener(onTextViewFocusChangeListener);
        findViewById(R.id.env_pressure).setOnFocusChangeListener(onTextViewFocusChangeListener);
        findViewById(R.id.env_humidity).setOnFocusChangeListener(onTextViewFocusChangeListener);

        ((TextView) findViewById(R.id.env_tmp)).setOnKeyListener(new View.OnKeyListener() {

            // While temperature is in Manual mode, each key event reads the field's text through
            // FieldGrabber with field code 3, the same code the formatter uses for temperature,
            // and stores it as the last manual temperature.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (weatherManager.getTempWeatherMode() == WeatherSource.Manual)
                    weatherManager.setLastTemp(FieldGrabber.GetValue(((TextView) v), 3));
                // Returning false leaves the key event unconsumed, so the TextView still handles
                // it normally.
                return false;
            }
        });

        ((TextView) findViewById(R.id.env_pressure)).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same pattern for pressure, with field code 10 as used by the pressure formatter.
                if (weatherManager.getPressureWeatherMode() == WeatherSource.Manual)
                    weatherManager.setLastPress(FieldGrabber.GetValue(((TextView) v), 10));
                return false;
            }
        });

        ((TextView) findViewById(R.id.env_humidity)).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same pattern for humidity, with field code 11 as used by the humidity formatter.
                if (weatherManager.getHumidityWeatherMode() == WeatherSource.Manual)
                    weatherManager.setLastHum(FieldGrabber.GetValue(((TextView) v), 11));
                return false;
            }
        });

        // Source buttons cycle Manual -> Device (or Online when disconnected) -> Online -> Manual
        ll_data_source_selection_button_temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button hands weatherManager's current temperature to setLastTemp
                // before the mode moves off Manual.
                if (weatherManager.getTempWeatherMode() == WeatherSource.Manual) {
                    weatherManager.setLastTemp(weatherManager.getTemperature());
                    if (isBTConnected() ||
                            Global.APP_ALWAYS_CONNECTED) {
                        weatherManager.setTempWeatherMode(WeatherSource.Device);
                    } else {
                        weatherManager.setTempWeatherMode(WeatherSource.Online);
                    }
                } else if (weatherManager.getTempWeatherMode() == WeatherSource.Device) {
                    weatherManager.setTempWeatherMode(WeatherSource.Online);
                } else if (weatherManager.getTempWeatherMode() == WeatherSource.Online) {
                    weatherManager.setTempWeatherMode(WeatherSource.Manual);
                }
                // After the mode changes, VectronixDeviceData.temp is reloaded from weatherManager
                // so that it reflects the new source.
                VectronixDeviceData.temp = weatherManager.getTemperature();

                // The override flag is false only for Device. For example, a Device to Online step
                // sets temp from weatherManager and overrideTemp to true.
                if (weatherManager.getTempWeatherMode() == WeatherSource.Device) {
                    VectronixDeviceData.overrideTemp = false;
                } else {
                    VectronixDeviceData.overrideTemp = true;
                }

                // The value and the flag are written before send_bs and sendGetSensors run, so
                // both calls see the new state; the static mBluetoothLeService is used directly.
                VectronixDeviceData.send_bs();
                BluetoothLeService.mBluetoothLeService.sendGetSensors();
                setTempText(VectronixDeviceData.temp);
                setTempButtonText();
            }
        });

        ll_data_source_selection_button_press.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cycle as temperature, without the setLastTemp step: Manual goes to Device
                // when connected (or forced connected) and to Online otherwise, Device goes to
                // Online, and Online goes to Manual.
                if (weatherManager.getPressureWeatherMode() == WeatherSource.Manual) {
                    if (isBTConnected() ||
                            Global.APP_ALWAYS_CONNECTED) {
                        weatherManager.setPressureWeatherMode(WeatherSource.Device);
                    } else {
                        weatherManager.setPressureWeatherMode(WeatherSource.Online);
                    }
                } else if (weatherManager.getPressureWeatherMode() == WeatherSource.Device) {
                    weatherManager.setPressureWeatherMode(WeatherSource.Online);
                } else if (weatherManager.getPressureWeatherMode() == WeatherSource.Online) {
                    weatherManager.setPressureWeatherMode(WeatherSource.Manual);
                }

                // The value is reloaded from weatherManager for the new source;
                // setPressureButtonText below redraws it, so no separate setPressureText call is
                // needed.
                VectronixDeviceData.pressure = weatherManager.getPressure();

                if (weatherManager.getPressureWeatherMode() == WeatherSource.Device) {
                    VectronixDeviceData.overridePressure = false;
                } else {
                    VectronixDeviceData.overridePressure = true;
                }

                // overridePressure is set just above, before the sends, in the same way as for
                // temperature.
                VectronixDeviceData.send_bs();
                BluetoothLeService.mBluetoothLeService.sendGetSensors();
                setPressureButtonText();
            }
        });

        ll_data_source_selection_button_hum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Humidity follows the same three-step cycle and override rule as pressure.
                if (weatherManager.getHumidityWeatherMode() == WeatherSource.Manual) {
                    if (isBTConnected() ||
                            Global.APP_ALWAYS_CONNECTED) {
                        weatherManager.setHumidityWeatherMode(WeatherSource.Device);
                    } else {
                        weatherManager.setHumidityWeatherMode(WeatherSource.Online);
                    }
                } else if (weatherManager.getHumidityWeatherMode() == WeatherSource.Device) {
                    weatherManager.setHumidityWeatherMode(WeatherSource.Online);
                } else if (weatherManager.getHumidityWeatherMode() == WeatherSource.Online) {
                    weatherManager.setHumidityWeatherMode(WeatherSource.Manual);
                }

                // The value comes from weatherManager for the newly chosen source before the
                // override flag is set.
                VectronixDeviceData.humidity = weatherManager.getHumidity();

                if (weatherManager.getHumidityWeatherMode() == WeatherSource.Device) {
                    VectronixDeviceData.overrideHumidity = false;
                } else {
                    VectronixDeviceData.overrideHumidity = true;
                }

                VectronixDeviceData.send_bs();
                BluetoothLeService.mBluetoothLeService.sendGetSensors();
                // setHumidityButtonText also redraws the value.
                setHumidityButtonText();
            }
        });

        ll_data_source_selection_button_wd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wind direction cycles its source in the same way, but only weatherManager's mode
                // changes; VectronixDeviceData.wd is left as is and nothing is sent.
                if (weatherManager.getWindDirectionMode() == WeatherSource.Manual) {
                    if (isBTConnected() ||
                            Global.APP_ALWAYS_CONNECTED) {
                        weatherManager.setWindDirectionMode(WeatherSource.Device);
                    } else {
                        weatherManager.setWindDirectionMode(WeatherSource.Online);
                    }
                } else if (weatherManager.getWindDirectionMode() == WeatherSource.Device) {
                    weatherManager.setWindDirectionMode(WeatherSource.Online);
                } else if (weatherManager.getWindDirectionMode() == WeatherSource.Online) {
                    weatherManager.setWindDirectionMode(WeatherSource.Manual);
                }
                // Redraws the label, icon and direction text for the new mode.
                setWindDirectionButtonText();
            }
        });

        ll_data_source_selection_button_ws1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first wind speed cycles its mode in weatherManager only.
                // setWindSpeedButton1Text always labels it MANUAL and enables the field, whatever
                // mode this step picks.
                if (weatherManager.getWindSpeedMode() == WeatherSource.Manual) {
                    if (isBTConnected() ||
                            Global.APP_ALWAYS_CONNECTED) {
                        weatherManager.setWindSpeedMode(WeatherSource.Device);
                    } else {
                        weatherManager.setWindSpeedMode(WeatherSource.Online);
                    }
                } else if (weatherManager.getWindSpeedMode() == WeatherSource.Device) {
                    weatherManager.setWindSpeedMode(WeatherSource.Online);
                } else if (weatherManager.getWindSpeedMode() == WeatherSource.Online) {
                    weatherManager.setWindSpeedMode(WeatherSource.Manual);
                }
                setWindSpeedButton1Text();
            }
        });

        ll_data_source_selection_button_ws2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips ws2_manual. Switching it on also labels the button MANUAL and enables the
                // field straight away.
                if (ws2_manual) {
                    ws2_manual = false;
                } else if (!ws2_manual) {
                    ws2_manual = true;
                    tv_data_source_selection_button_label_ws2.setText("MANUAL");
                    enable(et_wind_speed2_value);
                }
                // Copies the first wind speed's displayed text into the second field on every
                // press, before the button redraw.
                et_wind_speed2_value.setText(et_wind_speed1_value.getText().toString());
                // setWindSpeedButton2Text then sets the label to MANUAL, enables the field and
                // redraws ws2 from VectronixDeviceData whatever ws2_manual now holds, lifting ws2
                // to ws1 when ws2 is lower.
                setWindSpeedButton2Text();
            }
        });

        findViewById(R.id.ll_windspeed1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Editing needs a live Bluetooth link, or Global.APP_ALWAYS_CONNECTED; without
                // either, a toast is shown and no popup opens.
                if (!isBTConnected() &&
                        !Global.APP_ALWAYS_CONNECTED) {
                    showExternalToast(getString(R.string.connectToEditMessage));
                    return;
                }
                // Numeric popup for field code 6, the wind speed code, starting at the current ws1
                // and limited to the range 0.0 to Global.WIND_SPEED_UPPER.
                VectronixDialogs.create_input_popup(
                        EnvironmentActivity.this,
                        6,
                        getString(R.string.windSpeed1Label),
                        FieldFormatter.FormatUnits(6),
                        VectronixDeviceData.ws1,
                        0.0,
                        Global.WIND_SPEED_UPPER,
                        new OnPopupFinished() {
                            @Override
                            public void ValueChanged(double value) {

                                // The connection is checked again when the value is committed,
                                // because the link can drop while the popup is open; a
                                // disconnected commit is thrown away with a toast.
                                if (!isBTConnected() &&
                                        !Global.APP_ALWAYS_CONNECTED) {
                                    showExternalToast(getString(R.string.disconnectedWhileEditingMsg));
                                    return;
                                }
                                // pending_bs is set before the value is stored and before send_bs
                                // runs.
                                VectronixDeviceData.pending_bs = true;
                                VectronixDeviceData.setWindSpeed1(value);

                                // The stored ws1 is read back after setWindSpeed1, so
                                // weatherManager records whatever setWindSpeed1 kept.
                                weatherManager.setLastWindSpeed(VectronixDeviceData.ws1);

                                // Both wind speeds are redrawn because the values shown come from
                                // VectronixDeviceData after setWindSpeed1 has run.
                                setWindSpeed1Text(VectronixDeviceData.ws1);
                                setWindSpeed2Text(VectronixDeviceData.ws2);
                                VectronixDeviceData.send_bs();
                            }
                        });
            }
        });

        findViewById(R.id.ll_windspeed2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same connection check as for the first wind speed.
                if (!isBTConnected() &&
                        !Global.APP_ALWAYS_CONNECTED) {
                    showExternalToast(getString(R.string.connectToEditMessage));
                    return;
                }

                // Same popup for the second wind speed, starting at ws2 with the same 0.0 to
                // Global.WIND_SPEED_UPPER range.
                VectronixDialogs.create_input_popup(
                        EnvironmentActivity.this,
                        6,
                        getString(R.string.windSpeed2Label),
                        FieldFormatter.FormatUnits(6),
                        VectronixDeviceData.ws2,
                        0.0,
                        Global.WIND_SPEED_UPPER,
                        new OnPopupFinished() {
                            @Override
                            public void ValueChanged(double value) {

                                // The commit path mirrors the first wind speed but goes through
                                // setWindSpeed2 and setLastWindSpeed2.
                                if (!isBTConnected() &&
                                        !Global.APP_ALWAYS_CONNECTED) {
                                    showExternalToast(getString(R.string.disconnectedWhileEditingMsg));
                                    return;
                                }
                                VectronixDeviceData.pending_bs = true;
                                VectronixDeviceData.setWindSpeed2(value);

                                weatherManager.setLastWindSpeed2(VectronixDeviceData.ws2);

                                setWindSpeed1Text(VectronixDeviceData.ws1);
                                setWindSpeed2Text(VectronixDeviceData.ws2);
                                VectronixDeviceData.send_bs();
                            }
                        });
            }
        });

        findViewById(R.id.ll_temperature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the temperature row does nothing unless its source is Manual; Device and
                // Online values cannot be typed.
                if (weatherManager.getTempWeatherMode() == WeatherSource.Manual) {

                    if (!isBTConnected() &&
                            !Global.APP_ALWAYS_CONNECTED) {
                        showExternalToast(getString(R.string.connectToEditMessage));
                        return;
                    }

                    // Popup for field code 3, starting at the current temperature and limited to
                    // the range Global.TEMP_MIN_ENG to Global.TEMP_MAX_ENG.
                    VectronixDialogs.create_input_popup(
                            EnvironmentActivity.this,
                            3,
                            getString(R.string.temperatureLabel),
                            FieldFormatter.FormatUnits(3),
                            VectronixDeviceData.temp,
                            Global.TEMP_MIN_ENG,
                            Global.TEMP_MAX_ENG,
                            new OnPopupFinished() {
                                @Override
                                public void ValueChanged(double temp) {

                                    if (!isBTConnected() &&
                                            !Global.APP_ALWAYS_CONNECTED) {
                                        showExternalToast(getString(R.string.disconnectedWhileEditingMsg));
                                        return;
                                    }
                                    VectronixDeviceData.pending_bs = true;
                                    VectronixDeviceData.temp = temp;
                                    // A committed manual temperature always overrides the device
                                    // value.
                                    VectronixDeviceData.overrideTemp = true;

                                    // Mirrors the value into weatherManager and pins the mode to
                                    // Manual, then redraws the button before the text and sends.
                                    weatherManager.setLastTemp(temp);
                                    weatherManager.setTempWeatherMode(WeatherSource.Manual);

                                    last_temp = temp;
                                    setTempButtonText();
                                    setTempText(VectronixDeviceData.temp);
                                    VectronixDeviceData.send_bs();
                                }
                            });
                }
            }
        });

        findViewById(R.id.ll_pressure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pressure, like temperature, can be edited only in Manual mode.
                if (weatherManager.getPressureWeatherMode() == WeatherSource.Manual) {

                    if (!isBTConnected() &&
                            !Global.APP_ALWAYS_CONNECTED) {
                        showExternalToast(getString(R.string.connectToEditMessage));
                        return;
                    }

                    // Popup for field code 10, limited to Global.PRESSURE_MIN to
                    // Global.PRESSURE_MAX. It also receives FieldGrabber.GetNaturalStep(10) as its
                    // step, which the other popups do not pass.
                    VectronixDialogs.create_input_popup(
                            EnvironmentActivity.this,
                            10,
                            getString(R.string.pressureLabel),
                            FieldFormatter.FormatUnits(10),
                            VectronixDeviceData.pressure,
                            Global.PRESSURE_MIN,
                            Global.PRESSURE_MAX,
                            new OnPopupFinished() {
                                @Override
                                public void ValueChanged(double pressure) {

                                    if (!isBTConnected() &&
                                            !Global.APP_ALWAYS_CONNECTED) {
                                        showExternalToast(getString(R.string.disconnectedWhileEditingMsg));
                                        return;
                                    }
                                    // The commit sets the pending flag, the value and the
                                    // override, then mirrors the value into weatherManager before
                                    // redrawing and sending.
                                    VectronixDeviceData.pending_bs = true;
                                    VectronixDeviceData.pressure = pressure;
                                    VectronixDeviceData.overridePressure = true;

                                    weatherManager.setLastPress(pressure);
                                    weatherManager.setPressureWeatherMode(WeatherSource.Manual);

                                    last_pres = pressure;
                                    setPressureButtonText();
                                    setPressureText(VectronixDeviceData.pressure);
                                    VectronixDeviceData.send_bs();
                                }
                            }, FieldGrabber.GetNaturalStep(10));
                }
            }
        });

        findViewById(R.id.ll_humidity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (weatherManager.getHumidityWeatherMode() == WeatherSource.Manual) {

                    if (!isBTConnected() &&
                            !Global.APP_ALWAYS_CONNECTED) {
                        showExternalToast(getString(R.string.connectToEditMessage));
                        return;
                    }

                    // Humidity popup for field code 11 with fixed bounds of 0.0 to 100.0.
                    VectronixDialogs.create_input_popup(
                            EnvironmentActivity.this,
                            11,
                            getString(R.string.humidityLabel),
                            FieldFormatter.FormatUnits(11),
                            VectronixDeviceData.humidity,
                            0.0,
                            100.0,
                            new OnPopupFinished() {
                                @Override
                                public void ValueChanged(double humidity) {

                                    if (!isBTConnected() &&
                                            !Global.APP_ALWAYS_CONNECTED) {
                                        showExternalToast(getString(R.string.disconnectedWhileEditingMsg));
                                        return;
                                    }
                                    // The commit follows the same order as for temperature and
                                    // pressure: flag, value, override, weatherManager, redraw,
                                    // send.
                                    VectronixDeviceData.pending_bs = true;
                                    VectronixDeviceData.humidity = humidity;
                                    VectronixDeviceData.overrideHumidity = true;

                                    weatherManager.setLastHum(humidity);
                                    weatherManager.setHumidityWeatherMode(WeatherSource.Manual);

                                    last_hum = humidity;
                                    setHumidityButtonText();
                                    setHumidityText(VectronixDeviceData.humidity);
                                    VectronixDeviceData.send_bs();
                                }
                            });
                }
            }
        });

        // The wind direction row checks the connection but not the source mode, so it opens in
        // Manual, Device or Online mode alike.
        findViewById(R.id.ll_winddirection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isBTConnected() &&
                        !Global.APP_ALWAYS_CONNECTED) {
                    showExternalToast(getString(R.string.connectToEditMessage));
                    return;
                }

                // Clock-style picker bound to the direction field, starting at the current
                // VectronixDeviceData.wd.
                VectronixDialogs.create_clock_input_popup(
                        EnvironmentActivity.this,
                        et_wind_direction_value,
                        "WIND DIRECTION",
                        VectronixDeviceData.wd,
                        new OnPopupFinished() {
                            @Override
                            public void ValueChanged(double wd) {
                                // The commit writes wd, mirrors it into weatherManager, redraws it
                                // as a clock reading and sends; it does not check the connection
                                // again.
                                VectronixDeviceData.wd = wd;
                                weatherManager.setLastWindDirection(VectronixDeviceData.wd);
                                setWindDirectionText();
                                VectronixDeviceData.send_bs();
                            }
                        });
            }
        });
    }

    /**
     * Every return to the screen redraws it through refresh, after the base class has run its own
     * onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Derives each field's editability from its source: Manual fields become focusable and
     * enabled, others are locked. Wind direction only toggles enabled, and the second wind speed
     * follows ws2_manual rather than weatherManager.
     */
    private void setEnabledEditFields() {

        if (weatherManager.getTempWeatherMode() == WeatherSource.Manual) {
            enable(et_temperature_value);
        } else {
            disable(et_temperature_value);
        }
        if (weatherManager.getPressureWeatherMode() == WeatherSource.Manual) {
            enable(et_pressure_value);
        } else {
            disable(et_pressure_value);
        }
        if (weatherManager.getHumidityWeatherMode() == WeatherSource.Manual) {
            enable(et_humidity_value);
        } else {
            disable(et_humidity_value);
        }
        if (weatherManager.getWindDirectionMode() == WeatherSource.Manual) {
            et_wind_direction_value.setEnabled(true);
        } else {
            et_wind_direction_value.setEnabled(false);
        }
        if (weatherManager.getWindSpeedMode() == WeatherSource.Manual) {
            enable(et_wind_speed1_value);
        } else {
            disable(et_wind_speed1_value);
        }
        if (ws2_manual) {
            enable(et_wind_speed2_value);
        } else {
            disable(et_wind_speed2_value);
        }
    }

    /**
     * Called on resume, on focus loss of a value field and on incoming messages. The banner is
     * rebuilt from weatherManager, and then every value and source button is redrawn.
     */
    @Override
    public void refresh() {
        super.refresh();

        // Runs first in refresh, so a Device source that fell back to Manual is drawn as Manual.
        checkForSetToDevice();

        // City and condition text are upper-cased. getConditionIcon selects the banner icon
        // through setWeatherImage.
        tv_environment_banner_city.setText(weatherManager.getCity().toUpperCase());
        setWeatherImage(weatherManager.getConditionIcon());
        // The banner pressure and humidity, set just below, always come from the Online source
        // whatever the field modes are.
        tv_environment_banner_summary.setText(weatherManager.getConditionDescription().toUpperCase());

        ((TextView) findViewById(R.id.tv_enviro_banner_pressure)).setText(FieldFormatter.FormatWithUnits(weatherManager.getPressure(WeatherSource.Online), 10));
        ((TextView) findViewById(R.id.tv_enviro_banner_humidity)).setText(FieldFormatter.FormatWithUnits(weatherManager.getHumidity(WeatherSource.Online), 11));

        // Until any weather has been received, LAST_WEATHER is null, so the local weather card is
        // hidden and the offline panel with its refresh button is shown instead.
        if (EnvironmentManager.Companion.getLAST_WEATHER() == null) {
            findViewById(R.id.cv_localWeather).setVisibility(View.GONE);
            findViewById(R.id.ll_offlineWeather).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cv_localWeather).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_offlineWeather).setVisibility(View.GONE);
        }

        // Buttons and values are redrawn from weatherManager modes and VectronixDeviceData, which
        // checkForSetToDevice has already adjusted.
        setTempButtonText();
        setWindDirectionButtonText();
        setWindDirectionText();

        setWindSpeedButton1Text();
        setWindSpeedButton2Text();

        setTempButtonText();
        setTempText(VectronixDeviceData.temp);

        setPressureButtonText();
        setPressureText(VectronixDeviceData.pressure);

        setHumidityButtonText();
        setHumidityText(VectronixDeviceData.humidity);
    }

    /**
     * Locks a field fully: it can take no focus from keys or touch and is disabled. enable
     * reverses all three.
     */
    private void disable(TextView textView) {
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setEnabled(false);
    }

    private void enable(TextView textView) {
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setEnabled(true);
    }

    /**
     * A saturation of 0 removes all colour, so the icon is drawn in greys. The filter is set on
     * the Drawable passed in, and that same object is returned.
     */
    private Drawable toGrayscale(Drawable mutableIcon) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mutableIcon.setColorFilter(filter);
        return mutableIcon;
    }

    /**
     * Picks the icon by substring match on the condition code, testing the codes in the order
     * written; the first match wins. For example "04n" fails every test from 01d to 04d, matches
     * 04n, and yields id_04n.
     */
    private void setWeatherImage(String condition) {
        int imageId;
        // Every branch, including the no-match case, calls setLightInformationText, so the banner
        // text ends up white whatever the condition is.
        if (condition.contains("01d")) {
            setLightInformationText();
            imageId = R.mipmap.id_01d;
        } else if (condition.contains("01n")) {
            setLightInformationText();
            imageId = R.mipmap.id_01n;
        } else if (condition.contains("02d")) {
            setLightInformationText();
            imageId = R.mipmap.id_02d;
        } else if (condition.contains("02n")) {
            setLightInformationText();
            imageId = R.mipmap.id_02n;
        } else if (condition.contains("03d")) {
            setLightInformationText();
            imageId = R.mipmap.id_03d;
        } else if (condition.contains("03n")) {
            setLightInformationText();
            imageId = R.mipmap.id_03n;
        } else if (condition.contains("04d")) {
            setLightInformationText();
            imageId = R.mipmap.id_04d;
        } else if (condition.contains("04n")) {
            setLightInformationText();
            imageId = R.mipmap.id_04n;
        } else if (condition.contains("09d")) {
            setLightInformationText();
            imageId = R.mipmap.id_09d;
        } else if (condition.contains("09n")) {
            setLightInformationText();
            imageId = R.mipmap.id_09n;
        } else if (condition.contains("10d")) {
            setLightInformationText();
            imageId = R.mipmap.id_10d;
        } else if (condition.contains("10n")) {
            setLightInformationText();
            imageId = R.mipmap.id_10n;
        } else if (condition.contains("11d")) {
            setLightInformationText();
            imageId = R.mipmap.id_11d;
        } else if (condition.contains("11n")) {
            setLightInformationText();
            imageId = R.mipmap.id_11n;
        } else if (condition.contains("13d")) {
            setLightInformationText();
            imageId = R.mipmap.id_13d;
        } else if (condition.contains("13n")) {
            setLightInformationText();
            imageId = R.mipmap.id_13n;
        } else if (condition.contains("50d")) {
            setLightInformationText();
            imageId = R.mipmap.id_50d;
        } else if (condition.contains("50n")) {
            setLightInformationText();
            imageId = R.mipmap.id_50n;
        } else {
            // An unrecognised code hides the icon and leaves imageId at -1, which the check below
            // also treats as hidden.
            iv_weather.setVisibility(View.GONE);
            imageId = -1;
            setLightInformationText();
        }
        // Only a matched code loads the drawable, turns it grey through toGrayscale and shows it.
        if (imageId != -1) {
            iv_weather.setVisibility(View.VISIBLE);
            Drawable myDrawable = toGrayscale(ContextCompat.getDrawable(getApplicationContext(), imageId));
            iv_weather.setImageDrawable(myDrawable);
        } else {
            iv_weather.setVisibility(View.GONE);
        }
    }

    /**
     * Colour value 0 is fully transparent in ARGB, so the icon background is cleared rather than
     * painted black.
     */
    private void clearEnvHeaders() {
        tv_environment_banner_city.setText("");
        ll_weather_icon.setBackgroundColor(0);
        tv_environment_banner_summary.setText("");
    }

    /**
     * Sets the three banner texts to black, the opposite of setLightInformationText.
     */
    private void setDarkInformationText() {
        tv_environment_banner_city.setTextColor(Color.BLACK);
        tv_environment_banner_temp.setTextColor(Color.BLACK);
        tv_environment_banner_summary.setTextColor(Color.BLACK);
    }

    /**
     * Sets the three banner texts to white; setWeatherImage calls this on every path.
     */
    private void setLightInformationText() {
        tv_environment_banner_city.setTextColor(Color.WHITE);
        tv_environment_banner_temp.setTextColor(Color.WHITE);
        tv_environment_banner_summary.setTextColor(Color.WHITE);
    }

    private void refreshWeatherModes() {
    }

    // Without a device connection, any source set to Device falls back to Manual
    private void checkForSetToDevice() {
        // With APP_ALWAYS_CONNECTED set, the app counts as connected, so no Device source is
        // changed here.
        if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {

            if (weatherManager.getWindDirectionMode() == WeatherSource.Device) {
                weatherManager.setWindDirectionMode(WeatherSource.Manual);
            }
            if (weatherManager.getPressureWeatherMode() == WeatherSource.Device) {
                weatherManager.setPressureWeatherMode(WeatherSource.Manual);
            }
            if (weatherManager.getWindSpeedMode() == WeatherSource.Device) {
                weatherManager.setWindSpeedMode(WeatherSource.Manual);
            }
            if (weatherManager.getTempWeatherMode() == WeatherSource.Device) {
                weatherManager.setTempWeatherMode(WeatherSource.Manual);
            }
            if (weatherManager.getPressureWeatherMode() == WeatherSource.Device) {
                weatherManager.setPressureWeatherMode(WeatherSource.Manual);
            }
            if (weatherManager.getHumidityWeatherMode() == WeatherSource.Device) {
                weatherManager.setHumidityWeatherMode(WeatherSource.Manual);
            }
        }
    }

    /**
     * Formats the value with units through field code 6; the second wind speed uses the same code.
     */
    private void setWindSpeed1Text(double _ws) {
        et_wind_speed1_value.setText(FieldFormatter.FormatWithUnits(_ws, 6));
    }

    private void setWindSpeed2Text(double _ws) {
        et_wind_speed2_value.setText(FieldFormatter.FormatWithUnits(_ws, 6));
    }

    /**
     * Writes wd as a clock-style reading through Utilities.getClockWindDirection.
     */
    private void setWindDirectionText() {
        et_wind_direction_value.setText(Utilities.getClockWindDirection(VectronixDeviceData.wd));
    }

    /**
     * Always leaves the first wind speed editable and labelled MANUAL, then redraws it from
     * VectronixDeviceData.ws1.
     */
    private void setWindSpeedButton1Text() {
        enable(et_wind_speed1_value);
        setWindSpeed1Text(VectronixDeviceData.ws1);
        tv_data_source_selection_button_label_ws1.setText("MANUAL");

        // The pencil is orange only when Bluetooth is connected and
        // BluetoothLeService.rx_lrf_data_dump is set, and gray otherwise; the other Manual
        // branches use the same rule.
        if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
            ImageView iv_pencil = findViewById(R.id.manualEditIconWS1);
            iv_pencil.setImageResource(R.drawable.penciliconorange);
        } else {
            ImageView iv_pencil = findViewById(R.id.manualEditIconWS1);
            iv_pencil.setImageResource(R.drawable.pencilicongray);
        }
    }

    /**
     * Labels the second wind speed MANUAL, picks the pencil colour and enables the field, then
     * keeps ws2 at or above ws1.
     */
    private void setWindSpeedButton2Text() {

        tv_data_source_selection_button_label_ws2.setText("MANUAL");

        if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
            ImageView iv_pencil = findViewById(R.id.manualEditIconWS2);
            iv_pencil.setImageResource(R.drawable.penciliconorange);
        } else {
            ImageView iv_pencil = findViewById(R.id.manualEditIconWS2);
            iv_pencil.setImageResource(R.drawable.pencilicongray);
        }

        enable(et_wind_speed2_value);

        // When ws2 is below ws1, ws2 is raised to match and stored in weatherManager. For example
        // ws1 = 5 and ws2 = 3 gives ws2 = 5; equal values are left alone.
        if (VectronixDeviceData.ws1 > VectronixDeviceData.ws2) {
            VectronixDeviceData.ws2 = VectronixDeviceData.ws1;

            weatherManager.setLastWindSpeed2(VectronixDeviceData.ws2);
        }
        setWindSpeed2Text(VectronixDeviceData.ws2);
    }

    /**
     * Number and units are joined by a space, with the units as FormatUnits returns them.
     */
    private void setTempText(double _temp) {
        et_temperature_value.setText(FieldFormatter.Format(_temp, 3) + " " + FieldFormatter.FormatUnits(3));
    }

    private void setPressureText(double _pres) {
        // Pressure units are upper-cased, unlike the temperature units.
        et_pressure_value.setText(FieldFormatter.Format(_pres, 10) + " " + FieldFormatter.FormatUnits(10).toUpperCase());
    }

    private void setHumidityText(double _hum) {
        // Rounds to a whole number padded to width 3 in the default locale. For example 45.6
        // becomes " 46", shown as " 46 %".
        et_humidity_value.setText(String.format("%3.0f", _hum) + " %");
    }

    /**
     * Sets editability, label and icon for the temperature source: Manual is editable with a
     * pencil, Device is locked with the LRF label and binocular icon, and Online is locked with
     * the INTERNET label and globe icon.
     */
    private void setTempButtonText() {

        if (weatherManager.getTempWeatherMode() == WeatherSource.Manual) {
            enable(et_temperature_value);
            tv_data_source_selection_button_label_temp.setText("MANUAL");
            if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
                ImageView iv_pencil = findViewById(R.id.manualEditIconTemp);
                iv_pencil.setImageResource(R.drawable.penciliconorange);
            } else {
                ImageView iv_pencil = findViewById(R.id.manualEditIconTemp);
                iv_pencil.setImageResource(R.drawable.pencilicongray);
            }
        } else if (weatherManager.getTempWeatherMode() == WeatherSource.Device) {
            disable(et_temperature_value);
            tv_data_source_selection_button_label_temp.setText("LRF");
            ImageView iv_pencil = findViewById(R.id.manualEditIconTemp);
            iv_pencil.setImageResource(R.drawable.binoicongray);

        } else if (weatherManager.getTempWeatherMode() == WeatherSource.Online) {
            disable(et_temperature_value);
            tv_data_source_selection_button_label_temp.setText("INTERNET");

            ImageView iv_pencil = findViewById(R.id.manualEditIconTemp);
            iv_pencil.setImageResource(R.drawable.globeicongray);

        }

        // Whatever the field mode, the banner shows the Online temperature, with no space before
        // the units.
        tv_environment_banner_temp.setText(FieldFormatter.Format(weatherManager.getTemperature(WeatherSource.Online), 3) + FieldFormatter.FormatUnits(3));
    }

    /**
     * Same three-way layout as temperature, but wind direction only toggles enabled, and each
     * branch redraws the direction text.
     */
    private void setWindDirectionButtonText() {

        if (weatherManager.getWindDirectionMode() == WeatherSource.Manual) {

            et_wind_direction_value.setEnabled(true);
            setWindDirectionText();
            tv_data_source_selection_button_label_wd.setText("MANUAL");

            if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
                ImageView iv_pencil = findViewById(R.id.manualEditIconWD);
                iv_pencil.setImageResource(R.drawable.penciliconorange);
            } else {
                ImageView iv_pencil = findViewById(R.id.manualEditIconWD);
                iv_pencil.setImageResource(R.drawable.pencilicongray);
            }
        } else if (weatherManager.getWindDirectionMode() == WeatherSource.Device) {
            et_wind_direction_value.setEnabled(false);
            setWindDirectionText();
            tv_data_source_selection_button_label_wd.setText("LRF");

            ImageView iv_pencil = findViewById(R.id.manualEditIconWD);
            iv_pencil.setImageResource(R.drawable.binoicongray);

        } else if (weatherManager.getWindDirectionMode() == WeatherSource.Online) {
            et_wind_direction_value.setEnabled(false);
            setWindDirectionText();
            tv_data_source_selection_button_label_wd.setText("INTERNET");

            ImageView iv_pencil = findViewById(R.id.manualEditIconWD);
            iv_pencil.setImageResource(R.drawable.globeicongray);

        }
    }

    /**
     * Each branch redraws VectronixDeviceData.pressure as well, which is why the pressure source
     * button calls only this method.
     */
    private void setPressureButtonText() {

        if (weatherManager.getPressureWeatherMode() == WeatherSource.Manual) {
            enable(et_pressure_value);

            setPressureText(VectronixDeviceData.pressure);
            tv_data_source_selection_button_label_pres.setText("MANUAL");

            if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
                ImageView iv_pencil = findViewById(R.id.manualEditIconPres);
                iv_pencil.setImageResource(R.drawable.penciliconorange);
            } else {
                ImageView iv_pencil = findViewById(R.id.manualEditIconPres);
                iv_pencil.setImageResource(R.drawable.pencilicongray);
            }
        } else if (weatherManager.getPressureWeatherMode() == WeatherSource.Device) {
            disable(et_pressure_value);

            setPressureText(VectronixDeviceData.pressure);
            tv_data_source_selection_button_label_pres.setText("LRF");

            ImageView iv_pencil = findViewById(R.id.manualEditIconPres);
            iv_pencil.setImageResource(R.drawable.binoicongray);
        } else if (weatherManager.getPressureWeatherMode() == WeatherSource.Online) {
            disable(et_pressure_value);

            setPressureText(VectronixDeviceData.pressure);
            tv_data_source_selection_button_label_pres.setText("INTERNET");

            ImageView iv_pencil = findViewById(R.id.manualEditIconPres);
            iv_pencil.setImageResource(R.drawable.globeicongray);
        }
    }

    /**
     * Humidity follows the pressure layout: each branch sets editability, redraws the value, and
     * sets the label and icon.
     */
    private void setHumidityButtonText() {

        if (weatherManager.getHumidityWeatherMode() == WeatherSource.Manual) {
            enable(et_humidity_value);

            setHumidityText(VectronixDeviceData.humidity);
            tv_data_source_selection_button_label_hum.setText("MANUAL");

            if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
                ImageView iv_pencil = findViewById(R.id.manualEditIconHum);
                iv_pencil.setImageResource(R.drawable.penciliconorange);
            } else {
                ImageView iv_pencil = findViewById(R.id.manualEditIconHum);
                iv_pencil.setImageResource(R.drawable.pencilicongray);
            }
        } else if (weatherManager.getHumidityWeatherMode() == WeatherSource.Device) {
            disable(et_humidity_value);

            setHumidityText(VectronixDeviceData.humidity);
            tv_data_source_selection_button_label_hum.setText("LRF");

            ImageView iv_pencil = findViewById(R.id.manualEditIconHum);
            iv_pencil.setImageResource(R.drawable.binoicongray);

        } else if (weatherManager.getHumidityWeatherMode() == WeatherSource.Online) {
            disable(et_humidity_value);

            setHumidityText(VectronixDeviceData.humidity);
            tv_data_source_selection_button_label_hum.setText("INTERNET");

            ImageView iv_pencil = findViewById(R.id.manualEditIconHum);
            iv_pencil.setImageResource(R.drawable.globeicongray);

        }
    }

    /**
     * Called by the base class when device data changes. It redraws each value from
     * VectronixDeviceData and the temperature, pressure and humidity buttons, but not the wind
     * buttons.
     */
    @Override
    protected void sensorsUpdated() {
        setPressureText(VectronixDeviceData.pressure);
        setPressureButtonText();

        setHumidityText(VectronixDeviceData.humidity);
        setHumidityButtonText();

        setTempText(VectronixDeviceData.temp);
        setTempButtonText();

        setWindDirectionText();
        setWindSpeed1Text(VectronixDeviceData.ws1);
        setWindSpeed2Text(VectronixDeviceData.ws2);
    }

    /**
     * Any received message that carries a messageType extra triggers a full refresh; messages
     * without one are left to the base class only.
     */
    @Override
    public void rxReceived(Intent intent) {
        super.rxReceived(intent);
        final String messageType = intent.getStringExtra("messageType");

        if (messageType != null) {
            refresh();
        }
    }

    /**
     * Ends the swipe spinner once new weather arrives, whether the refresh came from a swipe or
     * from the offline button.
     */
    @Override
    protected void weatherUpdated(Weather weather) {
        super.weatherUpdated(weather);

        srl_refresh.setRefreshing(false);
    }
}
