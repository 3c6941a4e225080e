/*
 * Holds a range card's inputs and its output rows: a profile, an Environment, unit codes read from
 * the PreferencesManager singleton, and a list of Solution rows. Each constructor reads the unit
 * preferences and resets dc and rows. The two constructors that take a profile copy its bullet
 * values through setProfile. generate() walks from settings.minRange in settings.step increments
 * and asks SolverService for one Solution per distance. generateCustom() solves only the ranges it
 * is given.
 */
package com.telradex.common.model;

import com.telradex.common.ABCore;
import com.telradex.common.PreferencesManager;
import com.telradex.common.core.SolverService;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.List;

public class Rangecard {

    //Input bc all the settings are saved here.
    public RangecardSettings settings;

    //HRZ Input
    public Environment env;
    public Profile profile;
    /**
     * Replaced by a new list on every generate or generateCustom call, so a list fetched earlier
     * keeps its old rows.
     */
    public List<Solution> rows;

    //Settings from Profile
    public double bw;
    /**
     * These copies, with bw above, are filled only by setProfile from a GunProfile; alt is never
     * assigned in this class and stays 0.
     */
    public double bd;
    public double bc;
    public int dc;
    public double mv;
    public double alt;

    //Units
    public int range_units;
    public int mv_units;
    public int bw_units;
    public int temp_units;
    public int ws_units;
    public int bd_units;
    public int alt_units;

    //Additional params
    public int scope_units;

    public boolean isCrossbow = false;

    /**
     * Unit codes are read from preferences once, here, so a later preference change does not reach
     * an existing card; env is built fresh from preferences.
     */
    public Rangecard(GunProfile profile) {
        range_units = PreferencesManager.getInstance().getRangeUnits();
        mv_units = PreferencesManager.getInstance().getMVUnits();
        bw_units = PreferencesManager.getInstance().getBWUnits();
        temp_units = PreferencesManager.getInstance().getTempUnits();
        ws_units = PreferencesManager.getInstance().getWindSpeedUnits();
        bd_units = PreferencesManager.getInstance().getDimUnits();
        alt_units = PreferencesManager.getInstance().getAltUnits();
        scope_units = PreferencesManager.getInstance().getScopeUnits();

        this.dc = 0;
        this.rows = new ArrayList<>();

        this.setProfile(profile);

        env = new Environment();
        env.loadPreferences();
    }

    /**
     * Keeps the given Environment object itself instead of loading preferences, so later changes
     * to that object show up in later generate calls.
     */
    public Rangecard(GunProfile profile, Environment env) {
        range_units = PreferencesManager.getInstance().getRangeUnits();
        mv_units = PreferencesManager.getInstance().getMVUnits();
        bw_units = PreferencesManager.getInstance().getBWUnits();
        temp_units = PreferencesManager.getInstance().getTempUnits();
        ws_units = PreferencesManager.getInstance().getWindSpeedUnits();
        bd_units = PreferencesManager.getInstance().getDimUnits();
        alt_units = PreferencesManager.getInstance().getAltUnits();
        scope_units = PreferencesManager.getInstance().getScopeUnits();

        this.dc = 0;
        this.rows = new ArrayList<>();

        this.setProfile(profile);

        this.env = env;
    }

    /**
     * Leaves profile null and bw, bd, bc and mv at 0 until setProfile is called.
     */
    public Rangecard() {
        range_units = PreferencesManager.getInstance().getRangeUnits();
        mv_units = PreferencesManager.getInstance().getMVUnits();
        bw_units = PreferencesManager.getInstance().getBWUnits();
        temp_units = PreferencesManager.getInstance().getTempUnits();
        ws_units = PreferencesManager.getInstance().getWindSpeedUnits();
        bd_units = PreferencesManager.getInstance().getDimUnits();
        alt_units = PreferencesManager.getInstance().getAltUnits();
        scope_units = PreferencesManager.getInstance().getScopeUnits();

        this.dc = 0;
        this.rows = new ArrayList<>();

        env = new Environment();
        env.loadPreferences();
    }

    /*
     * @brief Generates Rangecard based on the available settings
     *
     * The settings will be loaded from the settings instance variable
     */
    public void generate() {
        rows = new ArrayList<Solution>();
        ABCore.corem.abm_init_ballistics();

        double distance = settings.minRange;
        int calculations = 0;
        // Either bound ends the loop. With minRange 100, maxRange 500, step 100 and maxSteps 10,
        // rows are solved at 100, 200, 300, 400 and 500 (5 rows); with maxSteps 3, only at 100,
        // 200 and 300. A minRange above maxRange gives no rows, and a step of 0 or less runs until
        // maxSteps.
        while (distance <= settings.maxRange && calculations < settings.maxSteps) {
            // Both branches cast profile to GunProfile, so generate needs a GunProfile even for
            // crossbow cards, or the cast throws ClassCastException.
            if (!isCrossbow) {
                double rngForCalculations = FieldGrabber.GetValue(distance, 7);
                Solution calculatedBallistics = SolverService.CalculateBallistics((GunProfile) profile, rngForCalculations, env);
                rows.add(calculatedBallistics);
            } else {
                double rngForCalculations = FieldGrabber.GetValue(distance, 7);
                Solution calculatedCrossbow = SolverService.CalculateCrossbow((GunProfile) profile, rngForCalculations, env);
                rows.add(calculatedCrossbow);
            }
            distance += settings.step;
            calculations++;
        }
    }

    /**
     * Solves each given range in order, one row each. It skips the FieldGrabber step, the crossbow
     * branch and the abm_init_ballistics call that generate uses. With a profile that is not a
     * GunProfile, rows ends up empty.
     */
    public void generateCustom(double[] ranges) {
        rows = new ArrayList<Solution>();
        for (double r : ranges) {
            if (profile instanceof GunProfile) {
                Solution calculatedBallistics = SolverService.CalculateBallistics((GunProfile) profile, r, env);
                rows.add(calculatedBallistics);
            }
        }
    }


    /**
     * A profile that is not a GunProfile, or null, leaves bw, bd, bc, dc and mv at their earlier
     * values.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
        if (profile instanceof GunProfile) {
            this.bw = ((GunProfile) profile).bw;
            this.bd = ((GunProfile) profile).bd;
            this.bc = ((GunProfile) profile).bc;
            this.dc = ((GunProfile) profile).dc;
            this.mv = ((GunProfile) profile).mv;
        }
    }
}
