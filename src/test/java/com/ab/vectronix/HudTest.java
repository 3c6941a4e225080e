/*
 * Checks the heads-up screen against a stub rangefinder that holds ballistic solutions per range.
 * A measurement should show the held solution with its units converted, and edits to wind and
 * range mode should reach the rangefinder's setting slots. The range mode row should follow the
 * connection, and the last solution should be kept in static device data.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixDeviceData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.device.Rangefinder;

public class HudTest extends AppTestBase {

    @Test
    public void measuringShowsTheRangefindersSolutionAndEditsReachIt() {
        // Each holds call stores a solution for one range, and rf.range picks the one returned,
        // here the 500 entry.
        Rangefinder rf = pair().holds(300, -1.28, 0.29, 0.47, 0.38, 2120, 1745).holds(500, -3.3, 0.55, 0.8, 0.69, 1810, 1275);
        rf.range = 500;
        HUDActivity hud = connect(HUDActivity.class);

        hud.findViewById(R.id.measureButton).performClick();
        waitFor("the solution", () -> text(hud, R.id.rangeValue).equals("500"));
        // The held -3.3, 0.55 and 0.8 appear multiplied by about 3.4377, the MOA per milliradian:
        // 3.3 × 3.4377 ≈ 11.34, 0.55 gives 1.89 and 0.8 gives 2.75.
        assertEquals("shown in MOA", "11.34U", text(hud, R.id.elevationValue));
        assertEquals("1.89L", text(hud, R.id.windage1Value));
        assertEquals("2.75L", text(hud, R.id.windage2Value));
        assertEquals("0.69 SEC", text(hud, R.id.TOFValue));
        assertTrue(text(hud, R.id.remainingVelocityValue), text(hud, R.id.remainingVelocityValue).startsWith("1810"));
        assertTrue(text(hud, R.id.remainingEnergyValue), text(hud, R.id.remainingEnergyValue).startsWith("1275"));
        assertEquals(R.drawable.batteryicon_4, shadowOf(((ImageView) hud.findViewById(R.id.lrfBatteryIndicatorIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(Rangefinder.NAME, text(hud, R.id.connectedDeviceValue));

        hud.findViewById(R.id.hud_ws1_field).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.input_value)).setText("12");
        popup.findViewById(R.id.confirm_button).performClick();
        waitFor("the new wind on the rangefinder", () -> rf.settings[Rangefinder.WS1].equals("12.000"));
        // Editing wind speed 1 to 12 also brings wind speed 2 up to 12.
        assertEquals("12.000", rf.settings[Rangefinder.WS2]);

        hud.findViewById(R.id.hud_range_mode).performClick();
        LinearLayout options = ShadowDialog.getLatestDialog().findViewById(R.id.multi_option_holder);
        // Entry 1 of the range mode chooser is LRM, after which the laser mode slot reads "3".
        options.getChildAt(1).performClick();
        waitFor("LRM on the rangefinder", () -> rf.settings[Rangefinder.LASER_MODE].equals("3"));
        idle();
        assertEquals(hud.getString(R.string.lrf_lrm), text(hud, R.id.hud_range_mode_text));
    }

    @Test
    public void inMetresTheLevelEquivalentRangeEqualsTheRange() {
        Rangefinder rf = pair().holds(500, -3.3, 0.55, 0.8, 0.69, 1810, 1275);
        rf.range = 500;
        rf.settings[Rangefinder.DISTANCE_UNITS] = "1";
        HUDActivity hud = connect(HUDActivity.class);
        hud.findViewById(R.id.measureButton).performClick();
        // With DISTANCE_UNITS "1" for meters, the held range of 500 yards shows as 457, since 500
        // × 0.9144 = 457.2.
        waitFor("the solution", () -> text(hud, R.id.rangeValue).equals("457"));
        assertEquals("at 0 degrees", "457", text(hud, R.id.tv_hudEHRValue));
    }

    @Test
    public void theRangeModeRowIsEnabledOnlyWhileConnected() {
        Rangefinder rf = pair();
        connect(HUDActivity.class);
        // A second screen, created while connected, is the one whose row state is checked.
        HUDActivity again = launch(HUDActivity.class);
        assertTrue("connected", again.findViewById(R.id.hud_range_mode).isEnabled());

        rf.outOfRange();
        waitFor("the link to drop", () -> !again.isBTConnected());
        // The disabled row is checked on a new screen created after the link dropped.
        HUDActivity offline = launch(HUDActivity.class);
        assertTrue("disconnected", !offline.findViewById(R.id.hud_range_mode).isEnabled());
    }

    @Test
    public void aRangingKeepsItsRemainingEnergyInTheLastSolution() {
        // The range assignment applies to the stub that holds returns.
        pair().holds(500, -3.3, 0.55, 0.8, 0.69, 1810, 1275).range = 500;
        HUDActivity hud = connect(HUDActivity.class);
        hud.findViewById(R.id.measureButton).performClick();
        waitFor("the solution", () -> VectronixDeviceData.rng == 500);
        assertEquals(1275, VectronixDeviceData.lastSolution.energy, 0);
    }

    private static String text(HUDActivity hud, int id) {
        return ((TextView) hud.findViewById(id)).getText().toString();
    }
}
