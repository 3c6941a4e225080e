package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.core.SolverService;
import com.telradex.common.core.abm_core;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.model.ValidationError;

import org.junit.Test;

/**
 * The solver's rules, through SolverService as the range card and the calibrations call it. The
 * app runs at solver level 2 (Preferences.getSolverLevel(); no purchase raises it), so
 * SolverService uses 10 ms steps, no spin drift/Coriolis, DSF rows forced to 1.0, and blanks every
 * result beyond 800 yd.
 */
public class SolverTest extends AppTestBase {

    /** .308, 175 gr, G1 0.475, 2600 fps, zero 100 yd, sight height 1.5 in. */
    static GunProfile reference() {
        GunProfile p = new GunProfile();
        p.shi = 1.5;
        return p;
    }

    /** 59 F, 29.92 inHg, dry air, level, no wind. */
    static Environment standard() {
        Environment env = new Environment();
        env.temperature = 59;
        env.pressure = 29.92;
        return env;
    }

    static double moa(Solution s) {
        return s.drop / (s.range * 1.047 / 100);
    }

    @Test
    public void matchesAStandardPointMassG1SolutionAndZeroes() {
        assertEquals(2, Preferences.getSolverLevel());
        // Reference (standard point-mass G1 solution of this load at 600 yd): drop about 105 in,
        // 16.8 MOA, 4.9 MRAD, time of flight about 0.88 s.
        Solution s = SolverService.CalculateBallistics(reference(), 600, standard());
        assertEquals(105, -s.totalDrop, 105 * 0.04);
        assertEquals(16.8, moa(s), 16.8 * 0.04);
        assertEquals(4.9, s.elevation, 4.9 * 0.04);
        assertEquals(0.88, s.tof, 0.88 * 0.04);
        assertEquals(0, s.windage, 1e-9);

        // the zero: no drop and no correction at the zero range
        Solution zero = SolverService.CalculateBallistics(reference(), 100, standard());
        assertEquals(0, zero.totalDrop, 0.05);
        assertEquals(0, zero.elevation, 0.01);
        // short of the zero the bullet is still below the line of sight: a small hold up
        Solution near = SolverService.CalculateBallistics(reference(), 50, standard());
        assertTrue(near.elevation > 0 && near.elevation < 0.5);
        // level 2 blanks results beyond 800 yd
        assertEquals(0, SolverService.CalculateBallistics(reference(), 900, standard()).elevation, 0);
    }

    @Test
    public void dragModelWindAndAngle() {
        Solution g1 = SolverService.CalculateBallistics(reference(), 600, standard());

        // G7 of the same bullet (0.475 * 0.512): close to the G1 solution, but its own drag table
        GunProfile g7 = reference();
        g7.dc = GunProfile.DC_G7;
        g7.bc = 0.243;
        Solution s7 = SolverService.CalculateBallistics(g7, 600, standard());
        assertEquals(g1.elevation, s7.elevation, g1.elevation * 0.05);
        assertNotEquals(g1.elevation, s7.elevation, 0.01);
        g7.bc = 0.475;
        assertTrue(SolverService.CalculateBallistics(g7, 600, standard()).elevation < g1.elevation * 0.9);

        // 10 mph from 3 o'clock blows the bullet left: hold right by about the lag-time drift,
        // 10 mph * (tof - range / mv) = 14.67 ft/s * (0.88 s - 0.69 s), about 33 in
        Environment wind = standard();
        wind.windspeed = 10;
        wind.winddirection = 90;
        Solution right = SolverService.CalculateBallistics(reference(), 600, wind);
        assertEquals(33, right.drift, 33 * 0.1);
        wind.winddirection = 270;
        assertEquals(-right.drift, SolverService.CalculateBallistics(reference(), 600, wind).drift, 0.5);
        wind.winddirection = 0;
        assertEquals(0, SolverService.CalculateBallistics(reference(), 600, wind).drift, 0.5);

        // 30 degrees up: less hold, about the level hold times cos 30 (the bullet drops across
        // the shorter horizontal distance)
        Environment up = standard();
        up.inclination = 30;
        Solution angled = SolverService.CalculateBallistics(reference(), 600, up);
        assertEquals(g1.elevation * Math.cos(Math.toRadians(30)), angled.elevation, g1.elevation * 0.05);
    }

    @Test
    public void dsfRowsWithMachZeroAreIgnored() {
        // SolverService forces the DSF rows to 1.0 at level 2, so the rows are set on the core
        SolverService.CalculateBallistics(reference(), 600, standard());
        abm_core core = ABCore.corem;
        double plain = core.elevation;
        core.dsf = new double[]{0.5, 1, 1, 1, 1, 1};
        core.vl = new double[6];
        core.zFAR = 0;
        core.abm_calc_ballistics();
        assertEquals(plain, core.elevation, 1e-9);
        core.vl[0] = 1.5;
        core.zFAR = 0;
        core.abm_calc_ballistics();
        assertTrue(core.elevation < plain * 0.9);
    }

    @Test
    public void muzzleVelocityTableExtendsItsEndSegments() {
        // (the interpolation inside the table, with a sub-zero row, runs through the editor in
        // ProfilesTest)
        GunProfile p = reference();
        p.mv_temp[0][0] = 59;
        p.mv_temp[1][0] = 2650;
        p.mv_temp[0][1] = -20;
        p.mv_temp[1][1] = 2550;
        p.update(p.copy());
        assertEquals(2650 + 100 * 21 / 79.0, p.abmInterpolateMv(80), 0.01);
        assertEquals(2550 - 100 * 20 / 79.0, p.abmInterpolateMv(-40), 0.01);
        // all six slots filled: below the coldest the last segment is extended as well
        double[] temps = {100, 80, 60, 40, 20, 10};
        for (int i = 0; i < 6; i++) {
            p.mv_temp[0][i] = temps[i];
            p.mv_temp[1][i] = 2560 + 2 * temps[i];
        }
        assertEquals(2560, p.abmInterpolateMv(0), 1e-9);
        assertEquals(2600, reference().getMV(0), 0); // no table: the profile's own MV
    }

    @Test
    public void validationReportsTheBoundsItChecks() {
        GunProfile p = reference();
        assertTrue(p.validate().getValid());
        p.zr = 9000;
        p.zh = 60;
        p.mv_temp[0][0] = 200;
        p.mv_temp[1][0] = 5000;
        var errors = p.validate().getErrors();
        ValidationError zr = errors.get("zr"), zh = errors.get("zh");
        assertEquals(8000, zr.maxValue, 0);
        assertEquals(8, zh.formatterType);
        assertEquals(3, errors.get("mvtemp[1][0]").formatterType);
        assertEquals(4500, errors.get("mvtemp[0][0]").maxValue, 0);
        p.zr = 8000;
        p.zh = 50;
        p.mv_temp[0][0] = 180;
        p.mv_temp[1][0] = 4500;
        assertTrue(p.validate().getValid());
    }
}
