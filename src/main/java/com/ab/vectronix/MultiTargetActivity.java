/*
 * Keeps a card of 26 target slots in one array and shows the slot chosen by current_target_index,
 * refilling every field of the screen each time refresh runs. Device messages reach rxReceived: an
 * ":SL" message copies the device values into the current slot and saves, while ":TS" or ":BS"
 * reload every slot from preferences. save_target_card writes all slots as JSON strings to
 * preferences, updates the shared target UID and sends only the current slot to the device. A
 * popup lists all slots in one of three column groups, and its export menu builds a
 * RangecardExport from the filled slots for email, PNG, PDF or CSV output. A stopwatch label is
 * updated by a broadcast receiver that is registered in onResume and unregistered in onPause.
 */
package com.ab.vectronix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.GraphicExport;
import com.ab.vectronix.model.OnPopupFinishedI;
import com.ab.vectronix.model.Target;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.ab.vectronix.model.VectronixStopwatch;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.CSVExport;
import com.telradex.common.rangecard.EmailExport;
import com.telradex.common.rangecard.RangecardColumn;
import com.telradex.common.rangecard.RangecardExport;
import com.telradex.common.rangecard.RangecardParameter;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.UUID;

/**
 * All card state lives in target_card and current_target_index; the arrow buttons, refresh,
 * save_target_card, rxReceived and the delete paths all read or change the slot picked by that
 * index.
 */
public class MultiTargetActivity extends VectronixNavigationBaseActivity
{
    public ImageView iv_garbage_can_button;
    public ImageView iv_left_arrow_button;
    public ImageView iv_right_arrow_button;
    public ImageView iv_target_card_display_button;
    public LinearLayout ll_hud_nav_button;
    public LinearLayout ll_measure_now;
    public LinearLayout ll_surveying_nav_button;
    public LinearLayout ll_target_card_nav_button;
    public LinearLayout ll_timer_stopwatch_button;
    public TextView tv_current_target_count_label;
    public TextView tv_dof_value;
    public TextView tv_elevation_unit;
    public TextView tv_elevation_value;
    public TextView tv_input_value;
    public TextView tv_range_card_label;
    public TextView tv_range_unit;
    public TextView tv_range_value;
    public TextView tv_survey_label;
    public TextView tv_target_letter;
    public TextView tv_tof_value;
    public TextView tv_wind_direction_value;
    public TextView tv_windage1_unit;
    public TextView tv_windage1_value;
    public TextView tv_windage2_unit;
    public TextView tv_windage2_value;
    public TextView tv_windspeed_1_value;
    public TextView tv_windspeed_2_value;

    /**
     * Holds 26 slots, indexed 0 to 25. onCreate fills every slot and delete_target swaps in a new
     * Target instead of null, so code here reads any slot without a null check.
     */
    public Target[] target_card = new Target[26];
    Double temp_current_value = 0.0;
    /**
     * Boxed Integer kept in 0..25 by the wrap-around arrow handlers. It picks the slot that
     * refresh shows, that rxReceived fills and that save_target_card sends to the device.
     */
    Integer current_target_index = 0;
    private final Integer countup = 1;
    private final Integer countdown = 2;
    private Integer currentTimerMode = countup;
    /**
     * The popup's column groups are 0, 1 and 2, and currentGroupShowing cycles through them.
     * Because it is a field and not a popup local, the popup reopens on whichever group was
     * showing last.
     */
    private int group1 = 0;
    private int group2 = 1;
    private int group3 = 2;
    private int currentGroupShowing = 0;
    /**
     * Set by rxReceived when a card message arrives while the target list is open. It is read, and
     * then cleared, at the end of refresh.
     */
    private boolean didRefreshList = false;
    /**
     * Stays null until the list is first opened. After a dismiss it is kept rather than cleared,
     * so callers test isShowing to find out whether it is on screen.
     */
    public Dialog targetsDialog = null;
    private LinearLayout ll_target_card_display_button_hitbox;



    public MultiTargetActivity()
    {
        super(R.layout.activity_target_editor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every slot gets a blank Target before the stored ones load, so a slot with no saved
        // entry stays blank instead of null. This loop has to run before load_target_card.
        for(int i=0; i<26; i++)
            target_card[i]= new Target();

        //read current item from file into array
        load_target_card();

        //resolve views from xml
        ll_hud_nav_button = findViewById(R.id.hudNavButton);
        ll_target_card_nav_button = findViewById(R.id.targetCardNavButton);
        ll_surveying_nav_button = findViewById(R.id.surveyingNavButton);
        tv_target_letter = findViewById(R.id.targetLetterLabel);
        iv_left_arrow_button = findViewById(R.id.leftArrowButton);
        iv_right_arrow_button = findViewById(R.id.rightArrowButton);
        iv_garbage_can_button = findViewById(R.id.garbageCanButton);
        tv_range_value = findViewById(R.id.rangeValue);
        tv_range_unit = findViewById(R.id.rangeUnitLabel);
        tv_elevation_value = findViewById(R.id.elevationValue);
        tv_elevation_unit = findViewById(R.id.elevationUnitValue);
        tv_windage1_value = findViewById(R.id.windage1Value);
        tv_windage1_unit = findViewById(R.id.windage1UnitValue);
        tv_windage2_value = findViewById(R.id.windage2Value);
        tv_windage2_unit = findViewById(R.id.windage2UnitValue);
        tv_range_card_label = findViewById(R.id.tc_target_card_label);
        tv_survey_label = findViewById(R.id.tc_tv_survey_label);
        tv_dof_value = findViewById(R.id.DOFValue);
        tv_windspeed_1_value = findViewById(R.id.windspeed1Value);
        tv_windspeed_2_value = findViewById(R.id.windspeed2Value);
        tv_wind_direction_value = findViewById(R.id.windDirectionValue);
        tv_tof_value = findViewById(R.id.TOFValue);
        tv_current_target_count_label = findViewById(R.id.currentTargetCountLabel);
        iv_target_card_display_button = findViewById(R.id.targetCardDisplayButton);
        ll_target_card_display_button_hitbox = findViewById(R.id.targetCardDisplayButtonHitBox);
        ll_timer_stopwatch_button = findViewById(R.id.timerStopwatchButton);
        ll_measure_now = findViewById(R.id.target_card_measure_now);

        setTitle(getString(R.string.hudLabel));
        setHelpTitle(getString(R.string.targetHelpLabel));
        // Help content comes from a page bundled in the app's assets rather than from the network.
        helpUrl = "file:///android_asset/help_english_target.html";

        //set button click listeners
        ll_hud_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the HUD screen and closes this one.
                launchHUD();
            }
        });

        ll_surveying_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the surveying screen and then finishes this one, so Back does not come
                // back here. Passing 0,0 to overridePendingTransition switches off the transition
                // animation.
                Intent surveyingIntent = new Intent(MultiTargetActivity.this, SurveyingActivity.class);
                startActivity(surveyingIntent);
                overridePendingTransition(0,0);
                finish();
            }
        });

        ll_measure_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh already disables this button while disconnected; this check also covers
                // a tap that lands before the next refresh.
                if (isBTConnected()) {
                    showExternalToast(getString(R.string.measuring));
                    // Only asks the service for a range. This handler never touches the card; a
                    // slot gets filled only when rxReceived handles an ":SL" message.
                    BluetoothLeService.mBluetoothLeService.send_manual_range();
                } else
                    showExternalToast(getString(R.string.disconnectedRange));
            }
        });

        iv_left_arrow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back with wrap-around. From index 0 it jumps to 25, which shows as TARGET
                // 26 OF 26.
                if(current_target_index>0)
                {
                    current_target_index--;
                    refreshExternal();
                }
                else if(current_target_index==0)
                {
                    current_target_index=25;
                    refreshExternal();
                }
            }
        });

        iv_right_arrow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward with wrap-around. From index 25 it returns to 0, which shows as
                // TARGET 1 OF 26.
                if(current_target_index<25)
                {
                    current_target_index++;
                    refreshExternal();
                }
                else if(current_target_index==25)
                {
                    current_target_index=0;
                    refreshExternal();
                }
            }
        });

        iv_garbage_can_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before clearing only the slot now showing.
                create_confirmation_dialog(true);
            }
        });

        ll_target_card_display_button_hitbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or rebuilds the target list popup, then refreshes the main screen.
                create_target_card_popup();
                refreshExternal();
            }
        });

        ll_timer_stopwatch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the timer popup with no completion callback.
                VectronixDialogs.create_timer_popup(MultiTargetActivity.this, null);
            }
        });

        // Loads the saved email address into the shared static, defaulting to an empty string, so
        // the email prompt can pre-fill it.
        VectronixShootingSolutions.user_email = prefs.preferences().getString(VectronixShootingSolutions.PREFS_RANGECARD_EMAIL, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for stopwatch updates only while this screen is resumed. It must stay paired
        // with the unregister in onPause, because Android throws IllegalArgumentException when
        // asked to unregister a receiver that is not registered.
        registerReceiver(bReceiver, makeIntentFilter(), RECEIVER_EXPORTED);
    }

    public void launchHUD()
    {
        // Finishing after the start keeps only one of these screens on the back stack.
        Intent hudIntent = new Intent(MultiTargetActivity.this, HUDActivity.class);
        startActivity(hudIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        unregisterReceiver(bReceiver);
    }
    @Override
    public void refresh()
    {
        // Rebuilds every field from the current slot and the unit settings in VectronixDeviceData.
        // The formatting branches test the raw slot values, even where the printed text is read
        // back from a view.
        super.refresh();

        //redirect user if they've launched into the wrong mode
        if(VectronixDeviceData.deviceMode == 1)
        {
            // A deviceMode of 1 sends the user to the HUD and skips the rest of the refresh.
            launchHUD();
            return;
        }


        // When disconnected, the measure button is greyed out and disabled; when connected, it is
        // shown in orange and enabled.
        if(!isBTConnected()){
            ll_measure_now.setBackground(getDrawable(R.drawable.custombordersquaregrey));
            ((TextView)findViewById(R.id.measureNowText)).setTextColor(getColor(R.color.lightGray));
            ll_measure_now.setEnabled(false);
        }
        else {
            ll_measure_now.setBackground(getDrawable(R.drawable.custombordersquareorange));
            ((TextView)findViewById(R.id.measureNowText)).setTextColor(getColor(R.color.orange));
            ll_measure_now.setEnabled(true);
        }

        String current_range_unit;
        String current_windspeed_unit;
        // A distanceUnits value of 0 picks yards; any other value picks meters.
        if(VectronixDeviceData.distanceUnits == 0)
            current_range_unit = getString(R.string.yards);
        else
            current_range_unit = getString(R.string.meters);

        tv_range_unit.setText(current_range_unit);

        // windSpeedUnits: 0 gives mph, 1 gives mps, and any other value gives kph.
        if(VectronixDeviceData.windSpeedUnits == 0)
            current_windspeed_unit = getString(R.string.mph);
        else if(VectronixDeviceData.windSpeedUnits == 1)
            current_windspeed_unit = getString(R.string.mps);
        else
            current_windspeed_unit = getString(R.string.kph);

        // With targetNameMode 0 the title comes from Target.ToAlpha(index + 1); otherwise it is
        // the 1-based number, so index 4 reads "TARGET: 5".
        if(VectronixDeviceData.targetNameMode == 0)
            tv_target_letter.setText("TARGET: "+ Target.ToAlpha(current_target_index + 1));
        else
        {
            Integer target_name = current_target_index+1;
            tv_target_letter.setText("TARGET: "+ Integer.toString(target_name));
        }


        //update range field
        if(target_card[current_target_index].maxr <= 1)
        {
            // A maxr at or below 1 shows the placeholder 0000 and hides the delete button, so a
            // slot without a range cannot be deleted from here.
            tv_range_value.setText("0000");
            iv_garbage_can_button.setVisibility(View.GONE);
        }
        else {
            FieldFormatter.Update(tv_range_value,target_card[current_target_index].maxr,24);
            iv_garbage_can_button.setVisibility(View.VISIBLE);
        }

        //update profile field
        ((TextView)findViewById(R.id.target_profileName)).setText(target_card[current_target_index].pro);

        //update the elevation field
        if(target_card[current_target_index].el == 0)
            tv_elevation_value.setText("0.00U");
        else if (target_card[current_target_index].el<=0) // negative
        {
            // Elevation patterns: exactly zero prints 0.00U directly; a negative value takes
            // suffix U, with one decimal at -10 or below and two decimals above it; a positive
            // value takes suffix D, with two decimals below 10 and one decimal from 10 up. For
            // example, el -12.3 picks %2.1fU, -3.4 picks %1.2fU, 5 picks %1.2fD and 15 picks
            // %2.1fD.
            if(target_card[current_target_index].el <= (-10))
                FieldFormatter.Update(((TextView)findViewById(R.id.elevationValue)),target_card[current_target_index].el,14,"%2.1fU");
            else
                FieldFormatter.Update(((TextView)findViewById(R.id.elevationValue)),target_card[current_target_index].el,14,"%1.2fU");
        }
        else if (target_card[current_target_index].el > 0 && target_card[current_target_index].el < 10)
            FieldFormatter.Update(((TextView)findViewById(R.id.elevationValue)),target_card[current_target_index].el,14,"%1.2fD");
        else
            FieldFormatter.Update(((TextView)findViewById(R.id.elevationValue)),target_card[current_target_index].el,14,"%2.1fD");

        //update the windage field
        if(target_card[current_target_index].wd1 == 0)
            tv_windage1_value.setText("0.00R");
        else if (target_card[current_target_index].wd1> 0 && target_card[current_target_index].wd1 < 10)// left aka plus
            FieldFormatter.Update(((TextView)findViewById(R.id.windage1Value)),target_card[current_target_index].wd1,15,"%1.2fL");
        else if (target_card[current_target_index].wd1 >= 10 )
            FieldFormatter.Update(((TextView)findViewById(R.id.windage1Value)),target_card[current_target_index].wd1,15,"%2.1fL");
        else if (target_card[current_target_index].wd1  < 0 ) // right aka minus
        {
            // First windage follows the same decimal rule as elevation, but a positive wd1 takes
            // suffix L and a negative or zero one takes R. For example, 4.2 picks %1.2fL and -11
            // picks %2.1fR.
            if(target_card[current_target_index].wd1 <= (-10))
                FieldFormatter.Update(((TextView)findViewById(R.id.windage1Value)),target_card[current_target_index].wd1,15,"%2.1fR");
            else
                FieldFormatter.Update(((TextView)findViewById(R.id.windage1Value)),target_card[current_target_index].wd1,15,"%1.2fR");
        }

        // Second windage uses the same sign and decimal rules, applied to wd2.
        if(target_card[current_target_index].wd2 == 0)
            tv_windage2_value.setText("0.00R");
        else if (target_card[current_target_index].wd2 > 0 && target_card[current_target_index].wd2 < 10)// left aka plus
            FieldFormatter.Update(((TextView)findViewById(R.id.windage2Value)),target_card[current_target_index].wd2,15,"%1.2fL");
        else if (target_card[current_target_index].wd2 >= 10 )
            FieldFormatter.Update(((TextView)findViewById(R.id.windage2Value)),target_card[current_target_index].wd2,15,"%2.1fL");
        else if (target_card[current_target_index].wd2  < 0 ) // right aka minus
        {
            if(target_card[current_target_index].wd2 <= (-10))
                FieldFormatter.Update(((TextView)findViewById(R.id.windage2Value)),target_card[current_target_index].wd2,15,"%2.1fR");
            else
                FieldFormatter.Update(((TextView)findViewById(R.id.windage2Value)),target_card[current_target_index].wd2,15,"%1.2fR");
        }

        //update the elevation and windage unit labels

        String current_elevation_windage_unit = VectronixDeviceData.gunParamUnits == 1 ? getString(R.string.mrad) : getString(R.string.moa);

        // All three adjustment fields share one unit label: mrad when gunParamUnits is 1,
        // otherwise moa.
        tv_elevation_unit.setText(current_elevation_windage_unit);
        tv_windage1_unit.setText(current_elevation_windage_unit);
        tv_windage2_unit.setText(current_elevation_windage_unit);

        if(VectronixDeviceData.windSpeedUnits == 0)
        {
            current_windspeed_unit = getString(R.string.mph);
        }
        else if(VectronixDeviceData.windSpeedUnits == 1)
        {
            current_windspeed_unit = getString(R.string.mps);
        }
        else
        {
            current_windspeed_unit = getString(R.string.kph);
        }

        //update the dof field
        FieldFormatter.Update(((TextView)findViewById(R.id.DOFValue)),target_card[current_target_index].az,12);
        // The value az is first written with code 12, read back from the view with FieldGrabber
        // and rounded to whole units with a degree sign. The branches are picked by the raw az
        // magnitude, and because a Java format width is only a minimum, the width adds leading
        // spaces only when the read-back value has fewer digits than that branch expects.
        if(target_card[current_target_index].az < 10)
        {
            if (target_card[current_target_index].az < 0)
            {
                // Negative values choose the width by magnitude, the same way the positive
                // branches below do; for example, -45 falls in the -100 < az <= -10 branch and
                // uses %2.0f.
                if(target_card[current_target_index].az > -10)
                    tv_dof_value.setText(String.format("%1.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");
                else if (target_card[current_target_index].az > -100) // 2 digits right here
                    tv_dof_value.setText(String.format("%2.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");
                else if (target_card[current_target_index].az > -1000)
                    tv_dof_value.setText(String.format("%3.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");
                else
                    tv_dof_value.setText(String.format("%4.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");

            }
            else
                tv_dof_value.setText(String.format("%1.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");
        }
        else if(target_card[current_target_index].az < 100)
            tv_dof_value.setText(String.format("%2.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");
        else if (target_card[current_target_index].az < 1000)
            tv_dof_value.setText(String.format("%3.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");
        else
            tv_dof_value.setText(String.format("%4.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.DOFValue), 12)) + "°");

        //update first wind speed field
        FieldFormatter.Update(((TextView) findViewById(R.id.windspeed1Value)), Utilities.getWindSpeedUnit(target_card[current_target_index].ws), 6);

        // First wind speed is written through Utilities.getWindSpeedUnit, read back with code 6
        // and printed as a whole number followed by the unit label chosen above. The width branch
        // tests the raw ws.
        if (target_card[current_target_index].ws < 10)
            tv_windspeed_1_value.setText(String.format("%1.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed1Value), 6)) + " " + current_windspeed_unit);
        else if (target_card[current_target_index].ws < 100)
            tv_windspeed_1_value.setText(String.format("%2.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed1Value), 6)) + " " + current_windspeed_unit);
        else if (target_card[current_target_index].ws < 1000)
            tv_windspeed_1_value.setText(String.format("%3.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed1Value), 6)) + " " + current_windspeed_unit);
        else
            tv_windspeed_1_value.setText(String.format("%4.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed1Value), 6)) + " " + current_windspeed_unit);

         //update second wind speed field

        FieldFormatter.Update(((TextView)findViewById(R.id.windspeed2Value)),Utilities.getWindSpeedUnit(target_card[current_target_index].ws2),6);

        // Same steps for the second wind speed, with the width branch chosen by the raw ws2.
        if (target_card[current_target_index].ws2 < 10)
            tv_windspeed_2_value.setText(String.format("%1.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed2Value), 6)) + " " + current_windspeed_unit);
        else if (target_card[current_target_index].ws2 < 100)
            tv_windspeed_2_value.setText(String.format("%2.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed2Value), 6)) + " " + current_windspeed_unit);
        else if (target_card[current_target_index].ws2 < 1000)
            tv_windspeed_2_value.setText(String.format("%3.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed2Value), 6)) + " " + current_windspeed_unit);
        else
            tv_windspeed_2_value.setText(String.format("%4.0f", FieldGrabber.GetValue((TextView)findViewById(R.id.windspeed2Value), 6)) + " " + current_windspeed_unit);

        //update the wind direction field
        FieldFormatter.Update(((TextView)findViewById(R.id.windDirectionValue)),target_card[current_target_index].wd,17);

        //update the time of flight field
        FieldFormatter.Update(((TextView)findViewById(R.id.TOFValue)),target_card[current_target_index].tof,0);
        // Time of flight is read back with code 0 and printed with one decimal and " SEC". The raw
        // tof only chooses the width; for example, 1.234 picks %1.1f.
        if(target_card[current_target_index].tof < 10)
            tv_tof_value.setText(String.format("%1.1f", FieldGrabber.GetValue((TextView)findViewById(R.id.TOFValue), 0)) + " SEC");
        else if (target_card[current_target_index].tof < 100)
            tv_tof_value.setText(String.format("%2.1f", FieldGrabber.GetValue((TextView)findViewById(R.id.TOFValue), 0)) + " SEC");
        else if (target_card[current_target_index].tof < 1000)
            tv_tof_value.setText(String.format("%3.1f", FieldGrabber.GetValue((TextView)findViewById(R.id.TOFValue), 0)) + " SEC");
        else
            tv_tof_value.setText(String.format("%4.1f", FieldGrabber.GetValue((TextView)findViewById(R.id.TOFValue), 0)) + " SEC");

        //show the current target number
        tv_current_target_count_label.setText("TARGET "+((current_target_index + 1)+" OF 26"));

        // rxReceived sets this flag when a card message arrives while the list is open. The popup
        // is then rebuilt so its rows show the new card.
        if(didRefreshList)
        {
            // Cleared before the rebuild, so a later pass through refresh does not rebuild the
            // list a second time.
            didRefreshList=false;
            create_target_card_popup();
            refreshExternal();
        }
    }

    /**
     * Builds a fresh list popup from target_card, one row per slot in the column group chosen by
     * currentGroupShowing. The arrow buttons inside it switch the group and re-inflate every row
     * in place.
     */
    private void create_target_card_popup()
    {
        // Dismisses the earlier popup before making a new one, so only one list is ever on screen
        // and targetsDialog always points at it.
        if(targetsDialog != null)
            targetsDialog.dismiss();

        targetsDialog = new Dialog(this);
        targetsDialog.setContentView(R.layout.activity_multitarget);
        // The width must be set after setContentView so the dialog fills the screen width and
        // sizes its height to the rows.
        targetsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        targetsDialog.setCancelable(true);

        LinearLayout target_list_ll = targetsDialog.findViewById(R.id.target_list_ll);
        // Clears whatever the layout holds, so the list contains only the rows added below.
        target_list_ll.removeAllViews();

        ((TextView)targetsDialog.findViewById(R.id.hudLabel)).setText("TARGET CARD");
        ((TextView)targetsDialog.findViewById(R.id.currentProfileValue)).setText(LocalProfileManager.getActiveProfile().pro);

        // The delete-all choice is asynchronous: after a confirmed choice,
        // resetAllTargetCardsToDefault dismisses the list itself.
        targetsDialog.findViewById(R.id.deleteAllTargets).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiTargetActivity.this.create_confirmation_dialog(false);

                // Also dismisses the list when a device message has already flagged it for a
                // rebuild.
                if(didRefreshList)
                    MultiTargetActivity.this.targetsDialog.dismiss();
            }
        });

        // Export menu. It needs at least one slot with maxr above zero.
        targetsDialog.findViewById(R.id.exportButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With no filled slots, getNumberTargets returns 0 and an error alert is shown
                // instead of the options.
                if (MultiTargetActivity.this.getNumberTargets() <= 0) {
                    MultiTargetActivity.this.showAlertDialog(MultiTargetActivity.this.getString(R.string.export_error_title), MultiTargetActivity.this.getString(R.string.export_error_notargets));
                } else {
                    // The order of this array fixes the indices that the switch below handles.
                    String[] options = new String[6];
                    options[0] = MultiTargetActivity.this.getString(R.string.rangecard_export_email);
                    options[1] = MultiTargetActivity.this.getString(R.string.rangecard_export_image);
                    options[2] = MultiTargetActivity.this.getString(R.string.rangecard_export_pdf);
                    options[3] = MultiTargetActivity.this.getString(R.string.rangecard_export_csv);
                    options[4] = MultiTargetActivity.this.getString(R.string.rangecard_export_edope);
                    options[5] = MultiTargetActivity.this.getString(R.string.transferAllLabel);

                    // The selected index follows the order of options. Index 4 only shows an
                    // instruction, and index 5 falls through to default without any action.
                    VectronixDialogs.create_multi_option_single_select_popup(MultiTargetActivity.this, MultiTargetActivity.this.getString(R.string.targetcard_export_title), options, new OnPopupFinishedI() {
                        public void ValueChanged(int selectIndex) {
                            switch (selectIndex) {
                                case 0:
                                    MultiTargetActivity.this.promptForUserEmailAddress();
                                    return;
                                case 1:
                                    MultiTargetActivity.this.exportPNG();
                                    return;
                                case 2:
                                    MultiTargetActivity.this.exportPDF();
                                    return;
                                case 3:
                                    MultiTargetActivity.this.exportCSV();
                                    return;
                                case 4:
                                    MultiTargetActivity.this.showAlertDialog("EDOPE", "Tap the EDOPE to the phone to begin the transfer.");
                                    return;
                                default:
                                    return;
                            }
                        }
                    });
                }
            }
        });

        targetsDialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiTargetActivity.this.targetsDialog.dismiss();
            }
        });

        targetsDialog.findViewById(R.id.target_card_right_arrow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next column group with wrap-around: from group3 (2), it goes to 3,
                // which is past group3, so it resets to group1 (0).
                currentGroupShowing += 1;
                if(currentGroupShowing > group3)
                    currentGroupShowing=group1;

                // The old rows must be removed first; otherwise the re-inflated rows would be
                // appended after them.
                target_list_ll.removeAllViews();

                for(int i=0;i<target_card.length;i++)
                    inflateTargetRow(targetsDialog,target_list_ll,i);
            }
        });

        targetsDialog.findViewById(R.id.target_card_left_arrow_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the previous column group with wrap-around: from group1 (0), it goes to
                // -1, which resets to group3 (2).
                currentGroupShowing -= 1;
                if(currentGroupShowing < group1)
                    currentGroupShowing=group3;

                target_list_ll.removeAllViews();

                for(int i=0;i<target_card.length;i++)
                    inflateTargetRow(targetsDialog,target_list_ll,i);
            }
        });

        // Adds all 26 rows, empty slots included, using the group left showing from last time.
        for(int i=0;i<target_card.length;i++)
            inflateTargetRow(targetsDialog,target_list_ll,i);

        // Runs once all listeners are attached and all rows are built.
        targetsDialog.show();
    }

    /**
     * Asks for an email address, remembers a valid one and emails the card built by buildExport.
     */
    public void promptForUserEmailAddress()
    {
        // The dialog is built inside the Runnable handed to runExternal.
        runExternal(new Runnable() {
            public void run() {
                AlertDialog.Builder emailDialogBuilder = new AlertDialog.Builder(MultiTargetActivity.this);
                emailDialogBuilder.setTitle(getResources().getString(R.string.hud_email_range_card));
                emailDialogBuilder.setMessage(getResources().getString(R.string.hud_enter_email));

                // we can add some margins to the content of the dialog, so that the EditText won't be too big
                LinearLayout layout = new LinearLayout(MultiTargetActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);

                // A single-line field with the email keyboard, pre-filled with the last address
                // used.
                final EditText input = new EditText(MultiTargetActivity.this);
                input.setSingleLine();
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                // previously saved value
                input.setText(VectronixShootingSolutions.user_email);

                // The horizontal padding keeps the input field from touching the dialog edges.
                layout.setPadding(50,0,50,0);
                layout.addView(input);
                emailDialogBuilder.setView(layout);

                emailDialogBuilder.setPositiveButton(getResources().getString(R.string.hud_email_send), (dialog, which) -> {
                    // The trimmed input replaces the shared address before it is checked, so an
                    // invalid entry stays in memory, although only a valid one is written to
                    // preferences.
                    VectronixShootingSolutions.user_email = input.getText().toString().trim();
                    // An empty entry or one that fails Android's email pattern shows the
                    // invalid-email toast and sends nothing.
                    if (!TextUtils.isEmpty(VectronixShootingSolutions.user_email) && Patterns.EMAIL_ADDRESS.matcher(VectronixShootingSolutions.user_email).matches()) {
                        // commit writes the address synchronously, before the export is built.
                        MultiTargetActivity.this.prefs.editPreferences().putString(VectronixShootingSolutions.PREFS_RANGECARD_EMAIL, VectronixShootingSolutions.user_email).commit();

                        GunProfile gp = (GunProfile)LocalProfileManager.getActiveProfile();
                        RangecardExport rangecardExport = buildExport();
                        // This is a static field, so setting it to 3 also affects any later
                        // EmailExport.
                        EmailExport.parametersPerRow = 3;

                        EmailExport emailExport = new EmailExport(VectronixShootingSolutions.user_email, MultiTargetActivity.this.getString(R.string.targetcard_email_title), rangecardExport);
                        // The toast appears before sendEmail is called.
                        showExternalToast(getResources().getString(R.string.hud_emailing_target));
                        emailExport.sendEmail();
                    } else {
                        showExternalToast(getResources().getString(R.string.hud_invalidemail));
                    }
                });
                // The cancel button has an empty handler; the builder's button closes the dialog
                // with no further action.
                emailDialogBuilder.setNegativeButton(getResources().getString(R.string.hud_email_cancel), (dialog,which) -> {

                });
                emailDialogBuilder.create().show();
            }
        });
    }

    /**
     * Builds a fresh export and renders it to PDF without the wind speed header.
     */
    public void exportPDF()
    {
        RangecardExport rangecardExport = buildExport();

        GraphicExport g = new GraphicExport(this,rangecardExport);
        g.drawWindspeedHeader = false;
        g.GeneratePDF();
    }

    /**
     * Same steps as exportPDF, but the output is a PNG.
     */
    public void exportPNG()
    {
        RangecardExport rangecardExport = buildExport();

        GraphicExport g = new GraphicExport(this,rangecardExport);
        g.drawWindspeedHeader = false;
        g.GeneratePNG();
    }

    public void exportCSV()
    {
        RangecardExport rangecardExport = buildExport();

        // Removes the degree sign from every parameter unit in this export before the CSV is
        // written.
        for(RangecardParameter p : rangecardExport.parameters){
            p.Unit = p.Unit.replace("°","");
        }

        CSVExport csvExport = new CSVExport(this, rangecardExport);
        // Hands the export to CSVExport together with the app's provider authority string.
        csvExport.generateCSV("com.ab.vectronix.provider");
    }


    public void exportEDope()
    {
        buildExport();
        showLoadingActivity("");
    }


    /**
     * Builds a new RangecardExport from the active profile, current device environment data and
     * one Solution per filled slot. The columns are added in the order in which they are listed.
     */
    public RangecardExport buildExport()
    {
        // The cast throws ClassCastException if the active profile is not a GunProfile.
        GunProfile gp = (GunProfile)LocalProfileManager.getActiveProfile();

        Environment env = new Environment();
        // Environment values are taken from the device data at the moment of the export, not from
        // the stored slots.
        env.loadDeviceData();

        RangecardExport rangecardExport = new RangecardExport(getString(R.string.targetcard_email_title), gp, env);
        // Each column's key string matches a Solution field that is set in the loop below, such as
        // "range", "windage2" or "pro".
        rangecardExport.columns.add(new RangecardColumn("Target","name",26));
        rangecardExport.columns.add(new RangecardColumn("Range","range",7));
        rangecardExport.columns.add(new RangecardColumn("Elevation","elevation",14));
        rangecardExport.columns.add(new RangecardColumn("Windage","windage",15));
        rangecardExport.columns.add(new RangecardColumn("Windage 2","windage2",15));
        rangecardExport.columns.add(new RangecardColumn("Velocity","velocity",9));
        rangecardExport.columns.add(new RangecardColumn("Energy","energy",16));
        rangecardExport.columns.add(new RangecardColumn("Profile","pro",26));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_winddirection),"winddirection",17));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_windspeed),"windspeed1",6));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_windspeed2),"windspeed2",6));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_temperature),"temperature",3));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_pressure),"pressure",10));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_humidity),"humidity",11));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_azimuth),"azimuth",25));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_inclination),"inclination",19));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.rangecard_latitude),"latitude",0));
        rangecardExport.columns.add( new RangecardColumn(getString(R.string.tofLabel),"tof",0));

        ArrayList<Solution> solutionList = new ArrayList<>();

        for(int i=0;i<target_card.length;i++){
            Solution s = new Solution();

            // Names come from the slot position, not from the row count. If only slots 0 and 2 are
            // filled, the rows are named for 1 and 3 (or "1" and "3" in numeric mode).
            if(VectronixDeviceData.targetNameMode == 0)
                s.name = Target.ToAlpha(i + 1);
            else
                s.name = Integer.toString(i+1);

            // Only slots with maxr above zero become rows; empty slots are left out of the export.
            if(target_card[i].maxr>0){
                s.range = target_card[i].maxr;
                s.elevation = target_card[i].el;
                s.windage = target_card[i].wd1;
                s.windage1 = target_card[i].wd1;
                s.windage2 = target_card[i].wd2;
                s.tof = target_card[i].tof;
                s.velocity = target_card[i].vel;
                s.energy = target_card[i].reme;
                s.totalDrop = target_card[i].drpin;
                s.coriolisDrop = target_card[i].vcor;
                s.coriolisDrift = target_card[i].hcor;
                s.aerodynamicJump = target_card[i].adj;
                s.spinDrift = target_card[i].sd;
                s.pro = target_card[i].pro;
                s.temperature = target_card[i].temp;
                s.pressure = target_card[i].press;
                s.humidity = target_card[i].hum;
                s.azimuth = target_card[i].az;
                s.inclination = target_card[i].lang;
                s.latitude = target_card[i].latitude;
                s.winddirection = target_card[i].wd;
                s.windspeed1 = target_card[i].ws;
                s.windspeed2 = target_card[i].ws2;
                s.tof = target_card[i].tof;


                // A missing profile name becomes an empty string.
                if(s.pro == null) s.pro="";

                solutionList.add(s);
            }


        }

        // The list is replaced outright, so a new export never keeps rows from an earlier one.
        rangecardExport.solutionList = solutionList;

        return rangecardExport;
    }

    /**
     * Resets one slot to a blank Target. It does not save or refresh; the callers run
     * save_target_card and refreshExternal afterwards. An out-of-range index throws
     * ArrayIndexOutOfBoundsException, and a null index throws NullPointerException when unboxed.
     */
    public void delete_target(final Integer target_number)
    {
        //clear target data at array index
        target_card[target_number] = new Target();
    }

    /**
     * Copies ten values into one slot in place. It does not save, send or refresh, so a caller
     * must run save_target_card for the change to be persisted or sent.
     */
    public void edit_target_card_target(final Integer target_number, final Double range, final Double elevation, final Double windage, final Double windage_direction, final Double windage_speed, final Double windage_speed_2, final Double azimuth, final Double TOF, final Double velocity, final Double energy, final Boolean edited_by_calculator, final String profile)
    {
        //commit edits to array at index
        target_card[target_number].maxr = range;
        target_card[target_number].el = elevation;
        target_card[target_number].wd1 = windage;
        target_card[target_number].wd = windage_direction;
        target_card[target_number].ws = windage_speed;
        target_card[target_number].ws2 = windage_speed_2;
        target_card[target_number].az = azimuth;
        target_card[target_number].tof = TOF;
        target_card[target_number].vel = velocity;
        target_card[target_number].reme = energy;

    }

    /**
     * Restores each slot from preferences, one key per slot index.
     */
    public void load_target_card()
    {
        for(int i=0; i < target_card.length;i++)
        {
            // Keys are "targetCardTarget" followed by the index, for example "targetCardTarget7"
            // for index 7; a missing key reads as an empty string.
            String json = prefs.getPreferences().preferences().getString("targetCardTarget"+String.valueOf(i),"");
            // With no stored JSON, the slot keeps the Target it already holds rather than being
            // reset.
            if(!json.equals(""))
                target_card[i]=Target.FromJSON(json);
        }
    }

    /**
     * Persists the whole card, refreshes the shared target UID and sends the current slot to the
     * device.
     */
    public void save_target_card()
    {
        for(int i=0; i < target_card.length;i++)
        {
            // All 26 slots are written on every call. apply stores them in the background, without
            // waiting for the disk write.
            String json = target_card[i].ToJson();
            prefs.editPreferences().putString("targetCardTarget"+String.valueOf(i),json).apply();
        }

        // A card with at least one filled slot gets a new UID on every save; an empty card gets
        // "0".
        if(getNumberTargets() > 0)
        {
            // A UUID string has 36 characters; only the first 30 are used.
            setTargetUID(UUID.randomUUID().toString().substring(0,30));
            VectronixDeviceData.targetsUUID = getTargetUID();
        }
        else
        {
            setTargetUID("0");
            VectronixDeviceData.targetsUUID = "0";
        }

        // Only the slot at current_target_index is sent, followed by send_bs.
        // resetAllTargetCardsToDefault changes the index before each save so that every slot gets
        // sent.
        VectronixDeviceData.send_target(current_target_index, target_card[current_target_index]);
        VectronixDeviceData.send_bs();
    }

    /**
     * Counts the slots with maxr above zero; for example, three measured slots give 3.
     */
    public int getNumberTargets()
    {
        int i = 0;
        int count=0;
        while(i<target_card.length)
        {
            if (target_card[i].maxr>0)
                count=count+1;
            i=i+1;
        }

        return count;
    }

    /**
     * Writes the on-screen values back into the current slot, reading each view with the same code
     * that refresh used when it wrote it (12, 6, 6, 17).
     */
    public void grab_current_target_index_fields()
    {
        //read the text fields and store them in the target index selected
        target_card[current_target_index].az = FieldGrabber.GetValue(((TextView)findViewById(R.id.DOFValue)), 12);
        target_card[current_target_index].ws = FieldGrabber.GetValue(((TextView)findViewById(R.id.windspeed1Value)), 6);
        target_card[current_target_index].ws2 = FieldGrabber.GetValue(((TextView)findViewById(R.id.windspeed2Value)), 6);
        target_card[current_target_index].wd = FieldGrabber.GetValue(((TextView)findViewById(R.id.windDirectionValue)), 17);
    }

    /**
     * The parameter current_target_index hides the field of the same name, so here it is the index
     * of the row being built, not the slot shown on the main screen.
     */
    public void inflateTargetRow(Dialog target_dialog, LinearLayout target_list, Integer current_target_index)
    {
        // attachToRoot is false so that the row can be filled in first; it is added to the list at
        // the end.
        LinearLayout target_row = (LinearLayout)getLayoutInflater().inflate(R.layout.target_row, target_list, false);

        //find and replace fields within row

        //target name field
        if(VectronixDeviceData.targetNameMode == 0)
            ((TextView)target_row.findViewById(R.id.targetLetterValue)).setText(Target.ToAlpha(current_target_index + 1));
        else
        {
            Integer target_name = current_target_index+1;
            String outname = Integer.toString(target_name);
            ((TextView)target_row.findViewById(R.id.targetLetterValue)).setText(outname);
        }

        Boolean notarget = false;
        // maxr below 1 marks an empty slot, and each of its value cells shows "----".
        if(target_card[current_target_index].maxr<1)
            notarget=true;

        //target range field
        if(notarget)
            ((TextView)target_row.findViewById(R.id.targetRangeValue)).setText("----");
        else
            FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetRangeValue)),target_card[current_target_index].maxr,24);

        ((TextView)target_dialog.findViewById(R.id.targetRangeLabel)).setText(getString(R.string.rangeLabel)+"\n"+FieldFormatter.FormatUnits(7).toUpperCase());

        //val field 1 & 2
        ((TextView)target_row.findViewById(R.id.targetElevationDirectionValue)).setVisibility(View.GONE);
        ((TextView)target_row.findViewById(R.id.targetWindageDirectionValue)).setVisibility(View.GONE);

        // Each row also rewrites the popup's column headers. The headers therefore always match
        // the current group, and it does not matter which row sets them last.
        if(currentGroupShowing == group1) //ELEVATION WINDAGE WINDAGE2
        {
            ((TextView)target_dialog.findViewById(R.id.targetColumn3Label)).setText(getString(R.string.elevationLabel)+"\n"+FieldFormatter.FormatUnits(14).toUpperCase());
            ((TextView)target_dialog.findViewById(R.id.targetColumn4Label)).setText(getString(R.string.windageLabel)+"\n"+FieldFormatter.FormatUnits(15).toUpperCase());
            ((TextView)target_dialog.findViewById(R.id.targetColumn5Label)).setText(getString(R.string.windage2Label)+"\n"+FieldFormatter.FormatUnits(15).toUpperCase());

            if(notarget)
            {
                ((TextView)target_row.findViewById(R.id.targetElevationValue)).setText("----");
                ((TextView)target_row.findViewById(R.id.targetWindageValue)).setText("----");
                ((TextView)target_row.findViewById(R.id.targetWindAZValue)).setText("----");
            }
            else
            {
                // The view ids stay the same in every group; in this group they show el, wd1 and
                // wd2.
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetElevationValue)),target_card[current_target_index].el,14);
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetWindageValue)),target_card[current_target_index].wd1,15);
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetWindAZValue)),target_card[current_target_index].wd2,15);
            }
        }
        else if(currentGroupShowing == group2) //WINDSPEED WIND DIR AZIMUTH
        {
            ((TextView)target_dialog.findViewById(R.id.targetColumn3Label)).setText(getString(R.string.windspeedLabel)+"\n"+FieldFormatter.FormatUnits(6).toUpperCase());
            ((TextView)target_dialog.findViewById(R.id.targetColumn4Label)).setText(getString(R.string.windDirectionLabel));
            ((TextView)target_dialog.findViewById(R.id.targetColumn5Label)).setText(getString(R.string.dofLabel));

            // Same empty-slot placeholders as the first group.
            if(notarget)
            {
                ((TextView)target_row.findViewById(R.id.targetElevationValue)).setText("----");
                ((TextView)target_row.findViewById(R.id.targetWindageValue)).setText("----");
                ((TextView)target_row.findViewById(R.id.targetWindAZValue)).setText("----");
            }
            else
            {
                // In this group the same three cells show ws, wd and az, with the codes 6, 17 and
                // 25.
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetElevationValue)),target_card[current_target_index].ws,6);
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetWindageValue)),target_card[current_target_index].wd,17);
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetWindAZValue)),target_card[current_target_index].az,25);
            }
            ((TextView)target_row.findViewById(R.id.targetElevationDirectionValue)).setVisibility(View.GONE);
            ((TextView)target_row.findViewById(R.id.targetWindageDirectionValue)).setVisibility(View.GONE);
        }
        else if(currentGroupShowing == group3) //VELOCITY ENERGY TOF
        {
            ((TextView)target_dialog.findViewById(R.id.targetColumn3Label)).setText(getString(R.string.veloLabel)+"\n"+FieldFormatter.FormatUnits(9).toUpperCase());
            ((TextView)target_dialog.findViewById(R.id.targetColumn4Label)).setText(getString(R.string.enLabel)+"\n"+FieldFormatter.FormatUnits(16).toUpperCase());
            ((TextView)target_dialog.findViewById(R.id.targetColumn5Label)).setText(getString(R.string.tofLabel)+"\nSEC");

            // Same empty-slot placeholders as the other groups.
            if(notarget)
            {
                ((TextView)target_row.findViewById(R.id.targetElevationValue)).setText("----");
                ((TextView)target_row.findViewById(R.id.targetWindageValue)).setText("----");
                ((TextView)target_row.findViewById(R.id.targetWindAZValue)).setText("----");
            }
            else
            {
                // Explicit patterns print vel and reme with no decimals and tof with one decimal
                // followed by "sec".
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetElevationValue)),target_card[current_target_index].vel,9,"%.0f");
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetWindageValue)),target_card[current_target_index].reme,16,"%.0f");
                FieldFormatter.Update(((TextView)target_row.findViewById(R.id.targetWindAZValue)),target_card[current_target_index].tof,0,"%.1f sec");
            }
            ((TextView)target_row.findViewById(R.id.targetElevationDirectionValue)).setVisibility(View.GONE);
            ((TextView)target_row.findViewById(R.id.targetWindageDirectionValue)).setVisibility(View.GONE);
        }

        // Rows are appended in call order, so the loops in the caller keep slot order.
        target_list.addView(target_row);
    }

    /**
     * Handles device messages that change the card; every non-null message type ends in a refresh.
     */
    @Override
    public void rxReceived(Intent receiveIntent)
    {
        super.rxReceived(receiveIntent);

        // When the extra is missing, the method returns with no card change and no refresh.
        String messageType = receiveIntent.getStringExtra("messageType");

        if(messageType != null)
        {
            if(messageType.equals(":SL")) {
                // An ":SL" message overwrites the current slot only when rng is above zero; with a
                // zero range the slot is left unchanged.
                if (VectronixDeviceData.rng > 0.0) {
                    target_card[current_target_index].maxr = VectronixDeviceData.rng;
                    target_card[current_target_index].az = VectronixDeviceData.az;
                    target_card[current_target_index].el = VectronixDeviceData.el;
                    target_card[current_target_index].wd1 = VectronixDeviceData.wd1;
                    target_card[current_target_index].wd2 = VectronixDeviceData.wd2;
                    target_card[current_target_index].tof = VectronixDeviceData.lrf_tof;
                    target_card[current_target_index].ws = VectronixDeviceData.ws1;
                    target_card[current_target_index].ws2 = VectronixDeviceData.ws2;
                    target_card[current_target_index].wd = VectronixDeviceData.wd;
                    target_card[current_target_index].adj = VectronixDeviceData.adj;
                    target_card[current_target_index].hcor = VectronixDeviceData.hcor;
                    target_card[current_target_index].vcor = VectronixDeviceData.vcor;
                    target_card[current_target_index].hum = VectronixDeviceData.humidity;
                    target_card[current_target_index].temp = VectronixDeviceData.temp;
                    target_card[current_target_index].press = VectronixDeviceData.pressure;
                    target_card[current_target_index].latitude = VectronixDeviceData.latitude;
                    target_card[current_target_index].sd = VectronixDeviceData.sd;
                    target_card[current_target_index].reme = VectronixDeviceData.lrf_reme;
                    target_card[current_target_index].pro = VectronixDeviceData.pro;
                    target_card[current_target_index].vel = VectronixDeviceData.lrf_velocity;
                    target_card[current_target_index].ts = VectronixDeviceData.targetSpeed;

                    // Saving here also gives the card a new UID and sends the slot back to the
                    // device.
                    save_target_card();
                }
            }
            // These messages reload every slot from preferences, replacing the card held in
            // memory.
            if(messageType.equals(":TS") || messageType.equals(":BS"))
                load_target_card();

            // A change to the card rebuilds the open target list on the refresh below.
            didRefreshList = targetsDialog != null && targetsDialog.isShowing() && (messageType.equals(":SL") || messageType.equals(":TS") || messageType.equals(":BS"));
            // Runs for every non-null message type, including ones that change nothing.
            refreshExternal();
        }
    }

    /**
     * Shows a popup built from the deleteOptions array and acts only when the first option is
     * chosen. The method returns as soon as the popup is shown, before any choice is made.
     */
    private boolean create_confirmation_dialog(boolean is_single_target)
    {
        String[] deleteOptions = getResources().getStringArray(R.array.deleteOptions);
        if(is_single_target)
        {
            VectronixDialogs.create_multi_option_single_select_popup(MultiTargetActivity.this, getString(R.string.deleteOneTargetLabel), deleteOptions, new OnPopupFinishedI() {
                @Override
                public void ValueChanged(int index) {
                    // Index 0 is the confirming choice; any other index leaves the card unchanged.
                    if(index == 0)
                    {
                        delete_target(current_target_index);
                        save_target_card();
                        refreshExternal();
                    }
                }
            });
            // The single-target path always returns true.
            return true;
        }
        else
        {
            VectronixDialogs.create_multi_option_single_select_popup(MultiTargetActivity.this, getString(R.string.deleteAllTargetsLabel), deleteOptions, new OnPopupFinishedI() {
                @Override
                public void ValueChanged(int index) {
                    if(index == 0)
                    {
                        // Clears every slot and closes the list.
                        resetAllTargetCardsToDefault();
                    }
                }
            });
            // For delete-all, the return value is the current didRefreshList, read before the user
            // has chosen anything.
            return didRefreshList;
        }
    }

    /**
     * Clears all 26 slots, saving after each one so that every slot is sent to the device, and
     * then puts the user back on the slot they were viewing.
     */
    private void resetAllTargetCardsToDefault()
    {
        // The current index is saved here because the loop below reuses the field.
        Integer target_index_tmp = current_target_index;

        for(int i=0;i<26;i++)
        {
            // save_target_card sends only the slot at current_target_index, so the index is moved
            // to each slot in turn. Each of the 26 saves also rewrites all 26 preference entries.
            current_target_index = i;
            delete_target(current_target_index);
            save_target_card();
        }

        // Restores the slot that was showing before the reset.
        current_target_index = target_index_tmp;

        // The open list would still show the old rows, so it is closed instead of rebuilt.
        if(targetsDialog != null)
            targetsDialog.dismiss();

        refreshExternal();
    }

    // region STOPWATCH
    private IntentFilter makeIntentFilter() {
        // The filter matches only the stopwatch update action.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
        return intentFilter;
    }

    /**
     * Updates the stopwatch label on each stopwatch broadcast while this screen is registered.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            try {
                // Calling equals on the constant keeps a null action from throwing.
                if (VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED.equals(action)) {
                    refreshStopwatch();
                }
            } catch (Exception e) {
                // Any failure during the label update is logged, so the receiver never throws.
                Log.e("B Receiver", e.getLocalizedMessage());
            }
        }
    };

    private void refreshStopwatch(){

        // A running stopwatch shows its minutes and seconds through the time format string;
        // otherwise the plain button label is shown.
        if(((VectronixShootingSolutions)getApplication()).stopwatch.isRunning()){
            VectronixStopwatch stopwatch = ((VectronixShootingSolutions)getApplication()).stopwatch;
            ((TextView)findViewById(R.id.tv_stopwatch)).setText(String.format(getString(R.string.hud_stopwatch_btn_time), stopwatch.getMinutes(),stopwatch.getSeconds()));
        }else{
            ((TextView)findViewById(R.id.tv_stopwatch)).setText(getString(R.string.hud_stopwatch_btn));
        }
    }

    // endregion
}
