/*
 * Runs a two-shot survey screen. The user picks slope or width/height mode, triggers ranges on the
 * connected device, and sees the geometry between the two measured points. onCreate wires the
 * buttons. setSurveyMode changes the mode and drops any pending first shot. rxReceived collects
 * shots from ":SL" messages and computes the results, and refresh redraws every label and
 * visibility from the shared fields surveyMode, lastSurvey, range1 and the three result values.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.SurveyRange;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.units.FieldFormatter;

/**
 * This class sets the application layout for the surveying activity and
 * displays the results of the ranging measurements.
 * <br><br>
 * The measure button is highlighted in orange while a connected device reports LRF data.
 *
 **/
public class SurveyingActivity extends VectronixNavigationBaseActivity {

    /**
     * Survey modes stored in surveyMode and lastSurvey; SURVEY_OFF means no shots are being
     * collected.
     */
    public static final int SURVEY_OFF = 0;
    public static final int SURVEY_SLOPE = 1;
    public static final int SURVEY_WIDTHHEIGHT = 2;
    public LinearLayout ll_hud_nav_button, ll_target_card_nav_button, ll_surveying_nav_button;
    public LinearLayout ll_measure_button;
    public TextView tv_range_card_label;
    public TextView tv_survey_label;
    public TextView tv_width;
    public TextView tv_height;
    public TextView tv_distance;
    public TextView tv_startSlope;
    public TextView tv_startWidthHeight;
    public TextView tv_instructions;
    public TextView tv_measure_now;
    public int surveyMode = SURVEY_OFF;
    /**
     * Last mode other than SURVEY_OFF, kept after a survey ends so that refresh knows whether to
     * show the distance row or the width and height rows.
     */
    public int lastSurvey = SURVEY_OFF;
    /**
     * First shot of the pair in progress, or null when the next ":SL" message is to be taken as
     * the first shot.
     */
    public SurveyRange range1 = null;
    /**
     * Results of the last completed pair, in the range unit the device reports; refresh shows
     * exactly 0 as "-", so they read "-" until a pair completes.
     */
    public double surveyWidth = 0;
    public double surveyHeight = 0;
    public double surveyLength = 0;

    public SurveyingActivity() {
        super(R.layout.activity_surveying);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_range_card_label = (TextView) findViewById(R.id.sur_target_card_title);
        tv_survey_label = (TextView) findViewById(R.id.sur_tv_survey_label);

        ll_hud_nav_button = (LinearLayout) findViewById(R.id.hudNavButton);
        ll_target_card_nav_button = (LinearLayout) findViewById(R.id.targetCardNavButton);
        ll_surveying_nav_button = (LinearLayout) findViewById(R.id.surveyingNavButton);
        ll_measure_button = (LinearLayout) findViewById(R.id.survery_measurenow);

        tv_measure_now = (TextView) findViewById(R.id.measureNowText);
        tv_width = (TextView) findViewById(R.id.tv_widthValue);
        tv_height = (TextView) findViewById(R.id.tv_heightValue);
        tv_distance = (TextView) findViewById(R.id.tv_distanceValue);
        tv_startSlope = (TextView) findViewById(R.id.tv_startSlope);
        tv_startWidthHeight = (TextView) findViewById(R.id.tv_startWidthHeight);
        tv_instructions = (TextView) findViewById(R.id.tv_instructions);

        setTitle(getString(R.string.hudLabel));
        setHelpTitle(getString(R.string.surveyHelpLabel));
        helpUrl = "file:///android_asset/help_english_survey.html";

        ll_hud_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the HUD screen with no transition animation and finishes this one, so it
                // is not left on the back stack.
                Intent intent = new Intent(SurveyingActivity.this, HUDActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        ll_measure_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only requests a manual range; the measurement arrives later as a message, and
                // rxReceived records it as a survey shot.
                if (isBTConnected()) {
                    showExternalToast("Ranging...");
                    BluetoothLeService.mBluetoothLeService.send_manual_range();
                } else {
                    showExternalToast("Please connect a device before attempting to range...");
                }
            }
        });

        ll_target_card_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SurveyingActivity.this, MultiTargetActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        findViewById(R.id.ll_startSlope).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the active mode's button stops it, and tapping it in any other mode
                // starts slope; either way setSurveyMode discards a first shot already taken.
                if (surveyMode != SURVEY_SLOPE) {
                    setSurveyMode(SURVEY_SLOPE);
                } else {
                    setSurveyMode(SURVEY_OFF);
                }
                refresh();
            }
        });

        findViewById(R.id.ll_startWidthHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (surveyMode != SURVEY_WIDTHHEIGHT) {
                    setSurveyMode(SURVEY_WIDTHHEIGHT);
                } else {
                    setSurveyMode(SURVEY_OFF);
                }
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Device mode 1 hides the target-card button; INVISIBLE keeps its space, so the other
        // navigation buttons do not shift.
        if (VectronixDeviceData.deviceMode == 1) {
            findViewById(R.id.targetCardNavButton).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.targetCardNavButton).setVisibility(View.VISIBLE);
        }

        tv_startWidthHeight.setText(surveyMode == SURVEY_WIDTHHEIGHT ? "STOP" : "START");
        tv_startSlope.setText(surveyMode == SURVEY_SLOPE ? "STOP" : "START");

        if (surveyMode != SURVEY_OFF) {
            findViewById(R.id.ll_rangestatus).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_rangestatus).setVisibility(View.GONE);
        }

        // Rows follow lastSurvey, not surveyMode, so the finished survey's rows stay after the
        // mode returns to off; before any survey, width and height are shown.
        if (lastSurvey == SURVEY_SLOPE) {
            findViewById(R.id.ll_width).setVisibility(View.GONE);
            findViewById(R.id.ll_height).setVisibility(View.GONE);
            findViewById(R.id.ll_distance).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_width).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_height).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_distance).setVisibility(View.GONE);
        }

        // Results show only when no survey is running and one has been started before; pressing
        // STOP also lands here and shows the last completed pair's values again. While a survey
        // runs, results are INVISIBLE and the instructions show.
        if (surveyMode == SURVEY_OFF && lastSurvey != SURVEY_OFF) {
            findViewById(R.id.ll_results).setVisibility(View.VISIBLE);
            tv_instructions.setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_results).setVisibility(View.INVISIBLE);
            if (surveyMode == SURVEY_OFF) {
                tv_instructions.setVisibility(View.GONE);
            } else {
                tv_instructions.setVisibility(View.VISIBLE);
            }
        }

        if (surveyMode != SURVEY_OFF) {
            if (range1 == null) {
                tv_instructions.setText("Perform first measurement.");
            } else {
                tv_instructions.setText("Perform second measurement.");
            }
        }

        // One dot before the first shot of the pair, two after it.
        if (range1 != null) {
            ((ImageView) findViewById(R.id.iv_rangestatus)).setImageResource(R.drawable.survey_dots_2);
        } else {
            ((ImageView) findViewById(R.id.iv_rangestatus)).setImageResource(R.drawable.survey_dots_1);
        }

        // Exactly 0 doubles as "no result yet", so a genuine zero result also shows as "-".
        if (surveyWidth == 0) {
            tv_width.setText("-");
        } else {
            FieldFormatter.Update(tv_width, surveyWidth, 7);
        }
        if (surveyHeight == 0) {
            tv_height.setText("-");
        } else {
            FieldFormatter.Update(tv_height, surveyHeight, 7);
        }
        if (surveyLength == 0) {
            tv_distance.setText("-");
        } else {
            FieldFormatter.Update(tv_distance, surveyLength, 7);
        }

        // update measure button style
        if (isBTConnected() && BluetoothLeService.rx_lrf_data_dump) {
            ll_measure_button.setBackground(getDrawable(R.drawable.custombordersquareorange));
            tv_measure_now.setTextColor(getColor(R.color.orange));
        } else {
            ll_measure_button.setBackground(getDrawable(R.drawable.custombordersquaregrey));
            tv_measure_now.setTextColor(getColor(R.color.lightGray));
        }

        String units;
        // Code 0 selects yards and any other value meters; the same label goes to all three unit
        // views.
        if (VectronixDeviceData.distanceUnits == 0) {
            units = getString(R.string.yards);
        } else {
            units = getString(R.string.meters);
        }
        ((TextView) findViewById(R.id.tv_heightUnits)).setText(units);
        ((TextView) findViewById(R.id.rangeUnitsValue)).setText(units);
        ((TextView) findViewById(R.id.distanceUnitsValue)).setText(units);
    }

    /**
     * Data receiver receives data intents when a measurement is processed and updates
     * the surveying information
     *
     * @param intent the received data intent
     */
    @Override
    public void rxReceived(Intent intent) {
        // After the base class handles the intent, shots read range, azimuth and inclination from
        // the shared device-data fields as they stand when the message arrives.
        super.rxReceived(intent);
        final String messageType = intent.getStringExtra("messageType");
        if (messageType != null) {
            // Only ":SL" messages during an active survey count as shots; anything else just
            // refreshes the screen.
            if (messageType.equals(":SL")) {
                if (surveyMode != SURVEY_OFF) {
                    if (range1 == null) {
                        range1 = new SurveyRange(VectronixDeviceData.rng, VectronixDeviceData.az, VectronixDeviceData.inc);
                    } else {
                        SurveyRange range2 = new SurveyRange(VectronixDeviceData.rng, VectronixDeviceData.az, VectronixDeviceData.inc);
                        // Inclination is taken from horizontal: sin(90 − inc) equals cos(inc), so
                        // x = r·cos(inc)·cos(az), y = r·cos(inc)·sin(az), z = r·sin(inc), angles
                        // in degrees. Example: r 100, az 0, inc 0 gives (100, 0, 0); r 100, az 0,
                        // inc 30 gives (86.60, 0, 50).
                        double x1 = range1.range * Math.sin(Math.toRadians(90 - range1.inclination)) * Math.cos(Math.toRadians(range1.azimuth));
                        double y1 = range1.range * Math.sin(Math.toRadians(90 - range1.inclination)) * Math.sin(Math.toRadians(range1.azimuth));
                        double z1 = range1.range * Math.cos(Math.toRadians(90 - range1.inclination));
                        double x2 = range2.range * Math.sin(Math.toRadians(90 - range2.inclination)) * Math.cos(Math.toRadians(range2.azimuth));
                        double y2 = range2.range * Math.sin(Math.toRadians(90 - range2.inclination)) * Math.sin(Math.toRadians(range2.azimuth));
                        double z2 = range2.range * Math.cos(Math.toRadians(90 - range2.inclination));
                        // Width is the horizontal gap, height the absolute vertical difference,
                        // length the straight-line distance. With the points above: width 13.40,
                        // height 50.00, length √(13.40² + 50²) ≈ 51.76. All three are computed in
                        // either mode.
                        surveyWidth = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2));
                        surveyHeight = Math.abs(z1 - z2);
                        surveyLength = Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2) + Math.pow((z1 - z2), 2));

                        ((TextView) findViewById(R.id.r1_rng)).setText(String.format("%.2f", range1.range));
                        ((TextView) findViewById(R.id.r1_az)).setText(String.format("%.2f", range1.azimuth));
                        ((TextView) findViewById(R.id.r1_inc)).setText(String.format("%.2f", range1.inclination));
                        ((TextView) findViewById(R.id.r1_x)).setText(String.format("%.2f", x1));
                        ((TextView) findViewById(R.id.r1_y)).setText(String.format("%.2f", y1));
                        ((TextView) findViewById(R.id.r1_z)).setText(String.format("%.2f", z1));
                        ((TextView) findViewById(R.id.r2_rng)).setText(String.format("%.2f", range2.range));
                        ((TextView) findViewById(R.id.r2_az)).setText(String.format("%.2f", range2.azimuth));
                        ((TextView) findViewById(R.id.r2_inc)).setText(String.format("%.2f", range2.inclination));
                        ((TextView) findViewById(R.id.r2_x)).setText(String.format("%.2f", x2));
                        ((TextView) findViewById(R.id.r2_y)).setText(String.format("%.2f", y2));
                        ((TextView) findViewById(R.id.r2_z)).setText(String.format("%.2f", z2));

                        // Sets surveyMode directly rather than through setSurveyMode, so
                        // lastSurvey keeps the finished mode and refresh shows its results;
                        // another pair needs START again.
                        range1 = null;
                        surveyMode = SURVEY_OFF;
                    }
                }
            }
        }
        refresh();
    }

    /**
     * Sets the survey mode which indicates whenever surveying is enabled.
     */
    public void setSurveyMode(int mode) {
        // Discarding range1 on every change means a first shot from a stopped survey is never
        // paired with a later one.
        surveyMode = mode;
        if (surveyMode != SURVEY_OFF) {
            lastSurvey = surveyMode;
        }
        range1 = null;
    }
}
