/*
 * Trues the muzzle velocity of the shared gun profile from a drop measured at a known range. On
 * start it runs a ballistic solve out to 1000 and closes with an error dialog when
 * ABCore.corem.subtr comes out at zero or below. Each resume redraws the velocity labels and a
 * help line built from a fresh solve. The calculate button checks the entered range and drop, asks
 * the core for a trued velocity and records whether it is usable. The use button then writes that
 * value into the profile and closes the screen. Every method reads curProfile, so it must be set
 * before this activity starts.
 */
package com.ab.vectronix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixNavigationChildBaseActivity;
import com.telradex.common.ABCore;
import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.concurrent.Callable;

public class MVCalibrationActivity extends VectronixNavigationChildBaseActivity {
    /**
     * Static profile shared with the screen that launches this one; the use button edits this
     * object in place.
     */
    public static GunProfile curProfile;
    
    private LinearLayout ll_use_mv, ll_calculate;

    private EditText et_mv_drop, et_mv_range;

    private TextView tv_current_mv_label, tv_calculated_mv_label, tv_drop, tv_range;

    /**
     * Last trued velocity in feet per second; the label shows it directly as FPS or converts it
     * for MPS.
     */
    private double calced_mv = 0;
    
    /**
     * Gates the use button and is cleared at the start of every calcMV, so an early bounds failure
     * cannot leave an older value usable.
     */
    private boolean isValidMV = false;

    public MVCalibrationActivity() {
        super(R.layout.activity_mv_calibration);
    }

    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ll_use_mv = findViewById(R.id.use_mv_button);
        ll_calculate = findViewById(R.id.calculate_button);
        et_mv_drop = findViewById(R.id.mv_drop);
        et_mv_range = findViewById(R.id.mv_range);
        tv_current_mv_label = findViewById(R.id.current_mv_label);
        tv_calculated_mv_label = findViewById(R.id.calculated_mv_label);
        tv_drop = findViewById(R.id.mv_drop_label);
        tv_range = findViewById(R.id.mv_range_label);
        
        // A unit setting of 1 selects the yard label, and any other value selects meters.
        if (PreferencesManager.getInstance().getRangeUnits() == 1) {
            tv_range.setText(R.string.rangeYards);
        } else {
            tv_range.setText(R.string.rangeMeters);
        }

        // Scope units of 1 select the inch drop label and anything else the centimeter one.
        if (PreferencesManager.getInstance().getScopeUnits() == 1) {
            tv_drop.setText(getString(R.string.dropIN));
        } else {
            tv_drop.setText(getString(R.string.dropCM));
        }

        setTitle(getString(R.string.mvCalculateLabel));

        // Both labels start at the profile's current velocity until calcMV replaces the calculated
        // one. "%4.0f" rounds and pads to four characters, so 850.6 shows as " 851".
        if (PreferencesManager.getInstance().getMVUnits() == 1) {
            tv_current_mv_label.setText(String.format("%4.0f FPS", curProfile.mv));
            tv_calculated_mv_label.setText(String.format("%4.0f FPS", curProfile.mv));
        } else {
            tv_current_mv_label.setText(String.format("%4.0f MPS", Convert.feet2meters(curProfile.mv)));
            tv_calculated_mv_label.setText(String.format("%4.0f MPS", Convert.feet2meters(curProfile.mv)));
        }

        ll_calculate.setOnClickListener(v -> {
            calcMV();
        });

        // The profile is changed only when the last calcMV passed every bounds check; otherwise a
        // toast is shown and nothing changes.
        ll_use_mv.setOnClickListener(v -> {
            if (isValidMV) {
                curProfile.mv = calced_mv;
                et_mv_range.setText("");
                refreshExternal();
                // The callable given to the dialog finishes the activity, so a successful update
                // returns to the previous screen.
                showAlertDialog(getString(R.string.calibrationsuccesstitle), getString(R.string.calibrationupdatesuccess), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        finish();
                        return null;
                    }
                });
            } else {
                showExternalToast(getString(R.string.calibrationinvalid));
            }
        });
        
        View backButton = findViewById(R.id.headerBackButton);
        backButton.setOnClickListener(v -> {
            finish();
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onStart() {
        super.onStart();
        ABCore.corem.abm_init_ballistics();
        
        // The subtr check below reads the value left by this sequence of core calls. A result at
        // or below zero shows an error whose callback closes the screen, so calibration does not
        // proceed for that profile.
        SolverService.CalculateBallistics(curProfile, 1000.0);
        ABCore.corem.abm_init_ballistics();
        if (ABCore.corem.subtr <= 0) {
            showAlertDialog(getString(R.string.error_generic_title), getString(R.string.error_mvcaltoolow), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    finish();
                    return null;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Runs on every resume and resets the calculated label to the profile's current velocity. A
     * computed value that was not applied stays in calced_mv and isValidMV but is no longer shown.
     */
    public void refresh() {
        super.refresh();
        // Replaces the drop label set in onCreate with one formatted from the profile's own scope
        // units.
        tv_drop.setText(getString(R.string.dropV, FieldFormatter.FormatUnits(5, 0, "", curProfile.scopeUnits)));
        
        if (PreferencesManager.getInstance().getMVUnits() == 1) {
            tv_current_mv_label.setText(String.format("%4.0f FPS", curProfile.mv));
            tv_calculated_mv_label.setText(String.format("%4.0f FPS", curProfile.mv));
        } else {
            tv_current_mv_label.setText(String.format("%4.0f MPS", Convert.feet2meters(curProfile.mv)));
            tv_calculated_mv_label.setText(String.format("%4.0f MPS", Convert.feet2meters(curProfile.mv)));
        }
        
        // update the small range calc text with latest data
        SolverService.CalculateBallistics(curProfile, 1000.0);
        ((TextView)findViewById(R.id.tv_calhelptext)).setText(getString(R.string.calrangehelp, FieldFormatter.Format(ABCore.corem.slbtr, 7), FieldFormatter.Format(ABCore.corem.subtr, 7)));
    }

    /**
     * Reads range and drop, rejects out-of-bounds input with a toast, then trues the velocity
     * against a fresh solve and shows it in the preferred unit.
     */
    public void calcMV() {
        // GetValue already gives yards, the unit the solver works in
        double range = FieldGrabber.GetValue(et_mv_range, 7);
        // The drop is read in the profile's scope units rather than the preference used for the
        // label in onCreate.
        double drop = FieldGrabber.GetValueWithUnits(et_mv_drop, 14, curProfile.scopeUnits);
        // Invalidated before any check, so each early return below leaves the use button refusing.
        isValidMV = false;
        
        if (!Utilities.isRangeInBounds(range)) {
            showExternalToast(getString(R.string.range_out_of_bounds));
            return;
        }
        
        if (!Utilities.isDropInBounds(drop)) {
            showExternalToast(getString(R.string.bullet_drop_out_of_bounds));
            return;
        }
        
        // recalculate with the latest profile data before truing
        SolverService.CalculateBallistics(curProfile, 1000.0);

        // The trued value depends on the solve just run, so the profile changes made since the
        // last solve are included.
        calced_mv = ABCore.corem.abm_get_trued_mv(range, drop);
        if (!Utilities.checkMVBounds(calced_mv)) {
            showExternalToast(getString(R.string.mv_out_of_bounds));
            isValidMV = false;
        } else {
            isValidMV = true;
        }

        // Here the unit is read from Preferences.mv_units, with 1 meaning FPS, and not from
        // PreferencesManager as elsewhere in this class.
        if (Preferences.mv_units == 1) {
            tv_calculated_mv_label.setText(String.format("%4.0f FPS", calced_mv));
        } else {
            tv_calculated_mv_label.setText(String.format("%4.0f MPS", Convert.feet2meters(calced_mv)));
        }
    }
}
