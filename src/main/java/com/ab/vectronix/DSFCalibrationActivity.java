/*
 * Edits the six-row DSF table of the profile taken from ProfileEditActivity.editProfile; each row
 * pairs a factor in dsf with a mach value in vl. calcDSF reads a drop and a range, asks the core
 * for a trued factor and velocity, and shows them. The use button inserts that pair through
 * writeDSF, which keeps the rows ordered and then calls refresh to rerun the solver and redraw the
 * rows. onStart runs the solver first so subbr can prefill the range field before calcDSF reads
 * it. Changes land directly in the shared profile object.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixNavigationChildBaseActivity;
import com.telradex.common.ABCore;
import com.telradex.common.Convert;
import com.telradex.common.Preferences;
import com.telradex.common.core.SolverService;
import com.telradex.common.core.abm_core;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

public class DSFCalibrationActivity extends VectronixNavigationChildBaseActivity {
    public static GunProfile curProfile;
    private int nextRow = 1;

    private TextView dsf_percent_1;
    private TextView dsf_percent_2;
    private TextView dsf_percent_3;
    private TextView dsf_percent_4;
    private TextView dsf_percent_5;
    private TextView dsf_percent_6;

    private TextView dsf_mach_1;
    private TextView dsf_mach_2;
    private TextView dsf_mach_3;
    private TextView dsf_mach_4;
    private TextView dsf_mach_5;
    private TextView dsf_mach_6;

    private TextView dsf_drop_label;
    private TextView dsf_range_label;
    private EditText dsf_drop_value;
    private EditText dsf_range_value;

    private TextView tv_calculated_dsf;
    private TextView tv_calculated_mach;

    private String defaultMach = "0.000 MACH";
    private String defaultDSF = "1.000";

    private abm_core core;

    /**
     * Both values stay 0.0 until calcDSF passes its bounds checks. A failed check keeps the
     * previous pair, and the use button writes whatever pair is held.
     */
    private double calculated_mach;
    private double calculated_dsf;
    private double last_dsf;
    private double last_mach;

    public DSFCalibrationActivity() {
        super(R.layout.activity_dsf_calibration);
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This is the same object the profile editor holds, so table edits made here are seen
        // there without passing data back.
        curProfile = (GunProfile) ProfileEditActivity.editProfile;
        this.dsf_drop_value = (EditText) findViewById(R.id.dsf_drop_value);
        this.dsf_range_value = (EditText) findViewById(R.id.dsf_range_value);

        this.dsf_drop_label = (TextView) findViewById(R.id.dsf_drop_label);
        this.dsf_range_label = (TextView) findViewById(R.id.dsf_range_label);

        this.dsf_percent_1 = (TextView) findViewById(R.id.dsf_percent_1);
        this.dsf_percent_2 = (TextView) findViewById(R.id.dsf_percent_2);
        this.dsf_percent_3 = (TextView) findViewById(R.id.dsf_percent_3);
        this.dsf_percent_4 = (TextView) findViewById(R.id.dsf_percent_4);
        this.dsf_percent_5 = (TextView) findViewById(R.id.dsf_percent_5);
        this.dsf_percent_6 = (TextView) findViewById(R.id.dsf_percent_6);

        this.dsf_mach_1 = (TextView) findViewById(R.id.dsf_mach_1);
        this.dsf_mach_2 = (TextView) findViewById(R.id.dsf_mach_2);
        this.dsf_mach_3 = (TextView) findViewById(R.id.dsf_mach_3);
        this.dsf_mach_4 = (TextView) findViewById(R.id.dsf_mach_4);
        this.dsf_mach_5 = (TextView) findViewById(R.id.dsf_mach_5);
        this.dsf_mach_6 = (TextView) findViewById(R.id.dsf_mach_6);

        tv_calculated_dsf = (TextView) findViewById(R.id.dsf_calc_value);
        tv_calculated_mach = (TextView) findViewById(R.id.mach_calc_value);

        // A range_units value of 1 is labelled yards and anything else meters.
        if (Preferences.range_units == 1) {
            dsf_range_label.setText(R.string.rangeYards);
        } else {
            dsf_range_label.setText(R.string.rangeMeters);
        }
        // Re-apply the profile's non-default entries to the table
        if (curProfile != null && curProfile.dsf != null && curProfile.dsf.length > 0) {
            for (int i = 0; i < curProfile.dsf.length; i++) {
                if (curProfile.dsf[i] != 1.0 && curProfile.vl[i] != 0.0) {
                    writeDSF(curProfile.dsf[i], curProfile.vl[i]);
                }
            }
        }

        setTitle(getString(R.string.dsfTableLabel));
        findViewById(R.id.clear_dsf_button).setOnClickListener((v) -> resetDSFTable());
        findViewById(R.id.calculate_dsf_button).setOnClickListener((v) -> calcDSF());
        findViewById(R.id.use_dsf_button).setOnClickListener((v) -> {
            // Writes the last calculated pair, not the current field contents.
            writeDSF(calculated_dsf, calculated_mach);
        });
        findViewById(R.id.headerBackButton).setOnClickListener((v) -> {
            Intent myIntent = new Intent(this, ProfileEditActivity.class);
            startActivity(myIntent);
            overridePendingTransition(0, 0);
            finish();
        });


        findViewById(R.id.headerBackButton).setOnClickListener((v) -> {
            Intent myIntent = new Intent(this, ProfileEditActivity.class);
            startActivity(myIntent);
            overridePendingTransition(0, 0);
            finish();
        });


    }

    protected void onStart() {
        super.onStart();
        // The solver must run before subbr is read. The range field then gets subbr plus one, so
        // subbr 600 prefills 601, and calcDSF uses that value at once.
        SolverService.CalculateBallistics(curProfile, 1000.0);

        FieldFormatter.Update(dsf_range_value, ABCore.corem.subbr + 1.0, 7);
        calcDSF();
    }

    protected void onResume() {
        super.onResume();
        // Set in onResume, so the drop label follows the profile's scope units each time the
        // screen returns.
        dsf_drop_label.setText(getString(R.string.dropV, FieldFormatter.FormatUnits(5, "", curProfile.scopeUnits)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void refresh() {
        super.refresh();
        ABCore.corem.abm_init_ballistics();

        // The solver reruns on every refresh, so the subbr shown in the help text comes from the
        // latest table state.
        SolverService.CalculateBallistics(this.curProfile, 1000.0);
        ABCore.corem.abm_init_ballistics();

        TextView tv = (TextView) findViewById(R.id.tv_calhelptext);
        tv.setText(getString(R.string.caldsfrangehelp, FieldFormatter.Format(ABCore.corem.subbr,7)));

        // Rows are read by fixed index 0 to 5, so both arrays need at least six entries. A cleared
        // row shows 1.000 and 0.000 MACH.
        String mch_1 = String.format("%.3f", this.curProfile.vl[0]) + " MACH";
        String ds_1 = String.format("%.3f", this.curProfile.dsf[0]);


        this.dsf_percent_1.setText(ds_1);
        this.dsf_mach_1.setText(mch_1);

        String mch_2 = String.format("%.3f", this.curProfile.vl[1]) + " MACH";
        String ds_2 = String.format("%.3f", this.curProfile.dsf[1]);

        this.dsf_percent_2.setText(ds_2);
        this.dsf_mach_2.setText(mch_2);

        String mch_3 = String.format("%.3f", this.curProfile.vl[2]) + " MACH";
        String ds_3 = String.format("%.3f", this.curProfile.dsf[2]);
        this.dsf_percent_3.setText(ds_3);
        this.dsf_mach_3.setText(mch_3);


        String mch_4 = String.format("%.3f", this.curProfile.vl[3]) + " MACH";
        String ds_4 = String.format("%.3f", this.curProfile.dsf[3]);
        this.dsf_percent_4.setText(ds_4);
        this.dsf_mach_4.setText(mch_4);

        String mch_5 = String.format("%.3f", this.curProfile.vl[4]) + " MACH";
        String ds_5 = String.format("%.3f", this.curProfile.dsf[4]);
        this.dsf_percent_5.setText(ds_5);
        this.dsf_mach_5.setText(mch_5);

        String mch_6 = String.format("%.3f", this.curProfile.vl[5]) + " MACH";
        String ds_6 = String.format("%.3f", this.curProfile.dsf[5]);
        this.dsf_percent_6.setText(ds_6);
        this.dsf_mach_6.setText(mch_6);


    }


    /**
     * Keeps rows in descending mach order. The new pair goes in before the first row whose mach is
     * below it, and that row and the later ones move down one place (the last one drops out).
     * Example: vl [1.2, 1.0, 0.8] plus mach 0.9 gives [1.2, 1.0, 0.9, 0.8, 0, 0]. An equal mach
     * replaces that row's factor. If all six rows hold a higher mach, nothing is written.
     */
    private void writeDSF(double dsf, double mach) {

        // If the first mach in the table is 0 then seed the first row
        boolean used = false;

        // With the seed in place, a first mach below 1.2 lands in the second row under the 1.2/1.0
        // row, a mach of 1.2 replaces the seed's factor and a higher one goes in above the seed.
        if (curProfile.vl[0] == 0) {
            curProfile.vl[0] = 1.2;
            curProfile.dsf[0] = 1.0;
        }


        // Once used is set, the remaining iterations are skipped, so at most one row is written
        // per call.
        for (int i = 0; i < 6; i++) {
            if (used) {
                continue;
            }

            //add to location if slot mach is not above the new mach
            if (curProfile.vl[i] <= mach) {
                if (curProfile.vl[i] < mach) {
                    // Moves indices i to 4 up one place and overwrites index 5. At i=2 the length
                    // is 3, so entries 2, 3 and 4 move to 3, 4 and 5.
                    System.arraycopy(curProfile.dsf, i, curProfile.dsf, i + 1, 5 - i);
                    System.arraycopy(curProfile.vl, i, curProfile.vl, i + 1, 5 - i);
                }
                // When the mach matches exactly, the shift is skipped and only the factor changes.
                curProfile.dsf[i] = dsf;
                curProfile.vl[i] = mach;
                used = true;
                continue;
            }
        }

        // Redraws even when no row took the pair.
        refresh();

    }

    /**
     * All rows go back to 1.0 and 0. The restore loop treats these as empty, and the next writeDSF
     * seeds row 0 again.
     */
    private void resetDSFTable() {
        for (int i = 0; i < 6; i++) {
            curProfile.dsf[i] = 1.0;
            curProfile.vl[i] = 0;
        }
        refresh();
    }

    /**
     * The row number is one-based, so row 1 clears index 0. The other rows stay where they are.
     */
    private void clearDSFRow(int row) {
        curProfile.dsf[row - 1] = 1.0;
        curProfile.vl[row - 1] = 0;
        refresh();
    }

    private void calcDSF() {

        // The drop is read in the profile's scope units, and the range in yards.
        double drop = FieldGrabber.GetValueWithUnits(dsf_drop_value, 14, curProfile.scopeUnits);
        double range = FieldGrabber.GetValue(dsf_range_value, 7);

        // The range is checked before the drop, so when both are bad only the range toast shows.
        // Either failure keeps the earlier results on screen.
        if(!Utilities.isRangeInBounds(range)) {
            showExternalToast(getString(R.string.range_out_of_bounds));
            return;
        }

        if(!Utilities.isDropInBounds(drop)) {
            showExternalToast(getString(R.string.bullet_drop_out_of_bounds));
            return;
        }

        // The solver expects the range in yards
        ABCore.corem.abm_get_trued_dsf(range, drop);
        // Both results are read from fields that abm_get_trued_dsf sets on the shared core and
        // shown to three decimals. The mach value is shown without a unit suffix.
        calculated_dsf = ABCore.corem.true_dsf;
        tv_calculated_dsf.setText(String.format("%.3f", calculated_dsf));

        calculated_mach = ABCore.corem.true_vel;
        tv_calculated_mach.setText(String.format("%.3f", calculated_mach));


    }

}
