/*
 * Exercises the gun-profile screens end to end and holds static helpers that the other test
 * classes import. saved adds and persists a profile. stored builds a fresh LocalProfileManager, so
 * reads reflect what was saved rather than edits still held in memory. editor hands the profile to
 * ProfileEditActivity through a static field before opening it. The calibration tests compare
 * screen output with direct calls on the shared ABCore.corem solver state, so each reference call
 * is made right after the screen has set that state.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telradex.common.ABCore;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.GunProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The gun profile jobs through their screens: list and select, create and edit with validation,
 * delete, the MV/temperature table, MV and DSF calibration.
 */
public class ProfilesTest extends AppTestBase {

    static VectronixShootingSolutions app() {
        return (VectronixShootingSolutions) RuntimeEnvironment.getApplication();
    }

    static GunProfile saved(String name) {
        GunProfile p = new GunProfile();
        p.pro = name;
        // Without saveProfiles the profile exists only in memory, and stored() would not find it.
        app().profileManager.addProfile(p);
        app().profileManager.saveProfiles();
        return p;
    }

    /** The profiles as a fresh start of the app reads them back. */
    static GunProfile stored(int i) {
        // The manager is built only for its side effect. getProfiles is static, and it is read
        // after the constructor has run.
        new LocalProfileManager(app(), app().preferencesManager);
        return (GunProfile) LocalProfileManager.getProfiles().get(i);
    }

    static ActivityController<ProfileEditActivity> editor(GunProfile p) {
        // Set before the activity is created, so the editor opens on this profile.
        ProfileEditActivity.editProfile = p;
        // Returns the controller, so callers can take the activity with get() or drive its
        // lifecycle.
        return open(new Intent(app(), ProfileEditActivity.class));
    }

    static View row(Activity list, int i) {
        return ((ViewGroup) list.findViewById(R.id.ll_profileList)).getChildAt(i);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks the option at this index in the latest dialog's multi_option_holder, then idles so
     * the choice takes effect before the next check.
     */
    static void choose(int option) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.multi_option_holder)).getChildAt(option).performClick();
        idle();
    }

    static void okAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The elevation (MRAD) the core gives at a range in its current state, as SolverService converts it. */
    static double elevationAt(double range) {
        // Sets the core's maximum range to the requested range and zFAR to 0 before solving.
        ABCore.corem.maxr = range;
        ABCore.corem.zFAR = 0;
        ABCore.corem.abm_calc_ballistics();
        // The elevation is converted to MOA by dividing by 1.047 in per 100 yd, then to MRAD by
        // dividing by 3.43775 MOA per MRAD. For example, 100 at 1000 yd gives 100 / 10.47 = 9.55
        // MOA, which is 2.78 MRAD.
        return ABCore.corem.elevation / (range * 1.047 / 100) / 3.43775;
    }

    @Test
    public void listShowsProfilesAndATapSelectsOne() {
        saved("A");
        GunProfile b = saved("B");
        ProfileListActivity list = launch(ProfileListActivity.class);
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.ll_profileList)).getChildCount());
        assertEquals("B", text(row(list, 1), R.id.profileTitle));
        // A profile saved with only a name shows the default bullet in custom order, weight then
        // diameter, and counts as not synced.
        assertEquals("175.0GR 0.308", text(row(list, 1), R.id.profileBulletDescription));
        assertEquals("not synced", text(row(list, 1), R.id.syncStatus));

        row(list, 1).performClick();
        assertEquals(b.guid, LocalProfileManager.getActiveProfile().guid);
        // Backgrounds are compared by ConstantState because each getDrawable call returns a new
        // Drawable object.
        assertSame(list.getDrawable(R.drawable.custombordersquareorange).getConstantState(), row(list, 1).getBackground().getConstantState());
        assertSame(list.getDrawable(R.drawable.custombordersquarewhite).getConstantState(), row(list, 0).getBackground().getConstantState());
    }

    @Test
    public void createSaveReopenAndRejectAnOutOfRangeValue() {
        saved("User Gun");
        ProfileListActivity list = launch(ProfileListActivity.class);
        list.findViewById(R.id.ll_createProfile).performClick();
        ProfileEditActivity ed = launch(nextScreen(list));
        // Because "User Gun" already exists, the new profile's default name gets the suffix " 1".
        assertEquals("User Gun 1", text(ed.getWindow().getDecorView(), R.id.profileNameValue));
        type(ed, R.id.profileNameValue, ".308 Match");
        type(ed, R.id.bulletDiameterValue, "0.308");
        type(ed, R.id.bulletWeightValue, "175");
        type(ed, R.id.bcValue, "0.475");
        type(ed, R.id.muzzleVelocityValue, "2600");
        type(ed, R.id.zeroRangeValue, "100");
        type(ed, R.id.sightHeightValue, "1.5");
        ed.findViewById(R.id.confirm_button).performClick();
        assertTrue(ed.isFinishing());

        // The new profile is stored after the existing one, at index 1.
        GunProfile p = stored(1);
        assertEquals(".308 Match", p.pro);
        assertEquals(1.5, p.shi, 0);
        assertEquals(175, p.bw, 0);
        list = launch(ProfileListActivity.class);
        row(list, 1).performClick();
        assertEquals(p.guid, LocalProfileManager.getActiveProfile().guid);
        row(list, 1).findViewById(R.id.profileEditButton).performClick();
        ed = launch(nextScreen(list));
        View screen = ed.getWindow().getDecorView();
        // Reopened, sight height shows two decimals, BC three, and MV and zero range none.
        assertEquals("1.50", text(screen, R.id.sightHeightValue));
        assertEquals("0.475", text(screen, R.id.bcValue));
        assertEquals("2600", text(screen, R.id.muzzleVelocityValue));
        assertEquals("100", text(screen, R.id.zeroRangeValue));

        // 5000 is above the 4500 limit. The save is refused with an alert, the editor stays open,
        // and the stored MV remains 2600.
        type(ed, R.id.muzzleVelocityValue, "5000");
        ed.findViewById(R.id.confirm_button).performClick();
        assertFalse(ed.isFinishing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Muzzle velocity must be between 200 and 4500.", shadowOf(alert).getMessage());
        assertEquals(2600, stored(1).mv, 0);
    }

    @Test
    public void aNewProfileIsKeptOnlyWhenSaved() {
        saved("User Gun");
        ProfileListActivity list = launch(ProfileListActivity.class);
        list.findViewById(R.id.ll_createProfile).performClick();
        ProfileEditActivity ed = launch(nextScreen(list));
        ed.findViewById(R.id.ll_twistratebutton).performClick();
        // Leaving with the back button brings up a dialog, and option 1 discards the unsaved
        // profile. Only the original profile remains.
        ed.findViewById(R.id.headerBackButton).performClick();
        choose(1);
        assertTrue(ed.isFinishing());
        assertEquals(1, LocalProfileManager.getProfiles().size());
    }

    @Test
    public void deleteAProfileButNotTheLastOne() {
        saved("A");
        saved("B");
        ProfileListActivity list = launch(ProfileListActivity.class);
        row(list, 0).findViewById(R.id.profileDeleteButton).performClick();
        // Option 0 confirms the deletion. B is both shown and stored as the only profile.
        choose(0);
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.ll_profileList)).getChildCount());
        assertEquals("B", stored(0).pro);
        assertEquals(1, LocalProfileManager.getProfiles().size());

        list = launch(ProfileListActivity.class);
        row(list, 0).findViewById(R.id.profileDeleteButton).performClick();
        // With a single profile left, delete shows a toast and changes nothing.
        assertEquals("The last profile cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("B", stored(0).pro);
    }

    @Test
    public void theSolverUsesTheMvOfTheTemperatureTable() {
        GunProfile p = saved("A");
        // Six pairs with MV = 2510 + T: 120 → 2630, 100 → 2610, 80 → 2590, 59 → 2569, 40 → 2550,
        // 20 → 2530.
        double[] temps = {120, 100, 80, 59, 40, 20};
        for (int i = 0; i < 6; i++) {
            p.mv_temp[0][i] = temps[i];
            p.mv_temp[1][i] = 2510 + temps[i];
        }
        app().profileManager.saveProfiles();
        ProfileEditActivity ed = editor(p).get();
        ViewGroup rows = ed.findViewById(R.id.mvTempHolder);
        assertEquals(11, rows.getChildCount());
        // With six rows loaded, the add-row control is hidden.
        assertEquals(View.GONE, ed.findViewById(R.id.ll_createMVTempRow).getVisibility());

        // remove the 120 F row while the MV is out of range: the save is refused and the listed
        // profile keeps its table until a save
        String mv = text(ed.getWindow().getDecorView(), R.id.muzzleVelocityValue);
        type(ed, R.id.muzzleVelocityValue, "5000");
        rows.getChildAt(0).findViewById(R.id.ll_remove).performClick();
        // The removal changes only the editor's copy: the listed profile p still has 120 F at
        // index 0.
        assertEquals(120, p.mv_temp[0][0], 0);
        // Restores the original MV so the final save is accepted.
        type(ed, R.id.muzzleVelocityValue, mv);

        // add one (six rows were loaded) and make it -20 F / 2490 fps
        ed.findViewById(R.id.ll_createMVTempRow).performClick();
        View added = rows.getChildAt(10);
        // A new row starts at 59.0.
        assertEquals("59.0", text(added, R.id.mvTempValue));
        ((EditText) added.findViewById(R.id.mvTempValue)).setText("-20");
        ((EditText) added.findViewById(R.id.mvValue)).setText("2490");
        // a cleared field is rejected when the user moves on, and shows its value again
        EditText rowMv = added.findViewById(R.id.mvValue);
        rowMv.requestFocus();
        rowMv.setText("");
        ((EditText) added.findViewById(R.id.mvTempValue)).requestFocus();
        assertEquals("Muzzle velocity out of range.", ShadowToast.getTextOfLatestToast());
        assertEquals("2490", rowMv.getText().toString());
        ed.findViewById(R.id.confirm_button).performClick();

        GunProfile s = stored(0);
        // After the save, the table runs from 100 F at index 0 down to the new -20 F at index 5.
        assertEquals(-20, s.mv_temp[0][5], 0);
        assertEquals(100, s.mv_temp[0][0], 0);
        // at 0 F between 20 F / 2530 fps and -20 F / 2490 fps
        assertEquals(2510, s.abmInterpolateMv(0), 1e-9);
        var env = SolverTest.standard();
        env.temperature = 0;
        GunProfile flat = new GunProfile();
        flat.mv = 2510;
        // A profile with a flat 2510 fps gives the same elevation at 600 yd and 0 F, which shows
        // that the solver takes the MV interpolated from the table.
        assertEquals(SolverService.CalculateBallistics(flat, 600, env).elevation, SolverService.CalculateBallistics(s, 600, env).elevation, 1e-9);
    }

    @Test
    public void calibrateMuzzleVelocityFromALargerDrop() {
        GunProfile p = saved("A");
        ActivityController<ProfileEditActivity> c = editor(p);
        ProfileEditActivity ed = c.get();
        ed.findViewById(R.id.calibrate_button).performClick();
        // Option 0 of the calibrate dialog opens MV calibration.
        choose(0);
        MVCalibrationActivity mvc = launch(nextScreen(ed));
        assertNull("the bullet is fast enough", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("2600 FPS", text(mvc.getWindow().getDecorView(), R.id.current_mv_label));
        assertEquals("Drop (MRAD)", text(mvc.getWindow().getDecorView(), R.id.mv_drop_label));

        // the environment the screen solves in: the rangefinder's (none connected: 0 F, 29.92 inHg)
        double computed = SolverService.CalculateBallistics((GunProfile) ProfileEditActivity.editProfile, 600).elevation;
        type(mvc, R.id.mv_range, "600");
        // A drop 0.5 MRAD larger than computed can be matched only by a slower bullet, so the
        // trued MV must fall below the current 2600 fps.
        type(mvc, R.id.mv_drop, String.format(java.util.Locale.US, "%.2f", computed + 0.5));
        mvc.findViewById(R.id.calculate_button).performClick();
        double trued = Double.parseDouble(text(mvc.getWindow().getDecorView(), R.id.calculated_mv_label).replace(" FPS", ""));
        assertTrue(trued > 2400 && trued < 2590);
        mvc.findViewById(R.id.use_mv_button).performClick();
        // Using the MV asks for confirmation before the screen closes.
        okAlert();
        assertTrue(mvc.isFinishing());

        idle();
        // The editor shows the trued MV rounded to whole fps, and the saved value is within 0.5 of
        // it.
        assertEquals(String.format(java.util.Locale.US, "%.0f", trued), text(ed.getWindow().getDecorView(), R.id.muzzleVelocityValue));
        ed.findViewById(R.id.confirm_button).performClick();
        assertEquals(trued, stored(0).mv, 0.5);
    }

    @Test
    public void calibrationsReadAMetricRangeOnce() {
        // With these unit settings the labels read metres and MPS.
        app().preferencesManager.setRangeUnits(2);
        app().preferencesManager.setMVUnits(2);
        GunProfile p = saved("A");
        MVCalibrationActivity.curProfile = p;
        MVCalibrationActivity mvc = launch(MVCalibrationActivity.class);
        View screen = mvc.getWindow().getDecorView();
        assertEquals("Range (m)", text(screen, R.id.mv_range_label));
        // 548.64 m is exactly 600 yd (600 × 0.9144). The reference call uses 600 directly, so a
        // second conversion of the range would make the results differ.
        type(mvc, R.id.mv_range, "548.64");
        type(mvc, R.id.mv_drop, "5.5");
        mvc.findViewById(R.id.calculate_button).performClick();
        double at600yd = ABCore.corem.abm_get_trued_mv(600, 5.5);
        // The core returns fps, and the screen shows the value times 0.3048 as MPS, in a width of
        // 4 with no decimals.
        assertEquals(String.format("%4.0f MPS", at600yd * 0.3048), text(screen, R.id.calculated_mv_label));

        ProfileEditActivity.editProfile = p;
        DSFCalibrationActivity dsf = launch(DSFCalibrationActivity.class);
        screen = dsf.getWindow().getDecorView();
        assertEquals("Range (m)", text(screen, R.id.dsf_range_label));
        // 1280.16 m is exactly 1400 yd (1400 × 0.9144). No drop is typed, so the reference call
        // passes a drop of 0.
        type(dsf, R.id.dsf_range_value, "1280.16");
        dsf.findViewById(R.id.calculate_dsf_button).performClick();
        String mach = text(screen, R.id.mach_calc_value);
        ABCore.corem.abm_get_trued_dsf(1400, 0);
        assertEquals(String.format("%.3f", ABCore.corem.true_vel), mach);
    }

    @Test
    public void calibrateDragAddsARowThatReopeningKeeps() {
        GunProfile p = saved("A");
        ActivityController<ProfileEditActivity> c = editor(p);
        ProfileEditActivity ed = c.get();
        ed.findViewById(R.id.calibrate_button).performClick();
        // Option 1 of the calibrate dialog opens drag (DSF) calibration.
        choose(1);
        DSFCalibrationActivity dsf = launch(nextScreen(ed));
        View screen = dsf.getWindow().getDecorView();
        // The preset range must be over 700, far enough for the bullet to slow below Mach 1.2.
        assertTrue("preset beyond Mach 1.2", Double.parseDouble(text(screen, R.id.dsf_range_value)) > 700);

        // 0.1 MRAD more drop than computed (in the rangefinder's environment, the one the screen
        // solves in) needs more drag below Mach 1.2. At solver level 2 SolverService solves with
        // every DSF row forced to 1.0, so the table is kept but changes no solution.
        type(dsf, R.id.dsf_range_value, "1400");
        type(dsf, R.id.dsf_drop_value, String.format(java.util.Locale.US, "%.3f", elevationAt(1400) + 0.1));
        dsf.findViewById(R.id.calculate_dsf_button).performClick();
        double mach = Double.parseDouble(text(screen, R.id.mach_calc_value));
        double factor = Double.parseDouble(text(screen, R.id.dsf_calc_value));
        // The extra drop is attributed to a speed below Mach 1 and raises the factor to between
        // 1.05 and 2.
        assertTrue(mach < 1 && factor > 1.05 && factor < 2);
        dsf.findViewById(R.id.use_dsf_button).performClick();
        // The first row stays fixed at 1.200 MACH, and the new row becomes the second, with the
        // computed Mach and factor.
        assertEquals("1.200 MACH", text(screen, R.id.dsf_mach_1));
        assertEquals(String.format("%.3f MACH", mach), text(screen, R.id.dsf_mach_2));
        assertEquals(String.format("%.3f", factor), text(screen, R.id.dsf_percent_2));

        // a second, lower row goes below it; reopening the screen keeps all rows
        type(dsf, R.id.dsf_range_value, "1700");
        // 0.1 MRAD less drop than computed at 1700 gives a factor below 1.
        type(dsf, R.id.dsf_drop_value, String.format(java.util.Locale.US, "%.3f", elevationAt(1700) - 0.1));
        dsf.findViewById(R.id.calculate_dsf_button).performClick();
        assertTrue(Double.parseDouble(text(screen, R.id.dsf_calc_value)) < 1);
        dsf.findViewById(R.id.use_dsf_button).performClick();
        GunProfile edited = (GunProfile) ProfileEditActivity.editProfile;
        // The third row's Mach is positive and below the second's, so rows are kept in falling
        // Mach order.
        assertTrue(edited.vl[2] > 0 && edited.vl[2] < edited.vl[1]);
        DSFCalibrationActivity reopened = launch(DSFCalibrationActivity.class);
        screen = reopened.getWindow().getDecorView();
        // A reopened screen reads the rows back from the edited profile.
        assertEquals(String.format("%.3f MACH", edited.vl[2]), text(screen, R.id.dsf_mach_3));
        assertEquals(String.format("%.3f MACH", mach), text(screen, R.id.dsf_mach_2));

        // Both calibration screens are closed before the editor saves. The stored second Mach then
        // matches the shown value within 0.0005, the rounding of its three printed decimals.
        reopened.finish();
        dsf.finish();
        idle();
        ed.findViewById(R.id.confirm_button).performClick();
        assertEquals(mach, stored(0).vl[1], 0.0005);
    }
}
