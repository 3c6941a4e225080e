package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.ab.vectronix.model.VectronixStopwatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.device.Rangefinder;

public class TargetCardTest extends ExportTestBase {

    private static void measure(MultiTargetActivity card, Rangefinder rf, int slot, double range) {
        rf.range = range;
        rf.targets[slot] = null;
        card.findViewById(R.id.target_card_measure_now).performClick();
        waitFor("slot " + slot + " on the device", () -> rf.targets[slot] != null);
        idle();
    }

    @Test
    public void rangedTargetsFillTheirSlotsAndTheDeviceHoldsThem() {
        activeProfile();
        Rangefinder rf = pair();
        MultiTargetActivity card = connect(MultiTargetActivity.class);
        assertEquals("TARGET: A", text(card, R.id.targetLetterLabel));
        assertEquals("0000", text(card, R.id.rangeValue));

        measure(card, rf, 0, 400);
        assertEquals("400", text(card, R.id.rangeValue));
        assertTrue(rf.targets[0], rf.targets[0].startsWith(":TS,00,MIL,0,0400.00,"));

        card.findViewById(R.id.rightArrowButton).performClick();
        idle();
        measure(card, rf, 1, 650);
        assertEquals("TARGET: B", text(card, R.id.targetLetterLabel));
        assertEquals("TARGET 2 OF 26", text(card, R.id.currentTargetCountLabel));
        assertEquals("650", text(card, R.id.rangeValue));
        assertTrue(rf.targets[1].startsWith(":TS,01,MIL,0,0650.00,"));

        rf.targets[1] = null;
        choose(card.findViewById(R.id.garbageCanButton), 0);
        waitFor("slot B cleared on the device", () -> rf.targets[1] != null);
        assertTrue(rf.targets[1].startsWith(":TS,01,MIL,0,0000.00,"));
        assertEquals("0000", text(card, R.id.rangeValue));

        // the card is kept: a new visit shows A again; the arrows wrap from A to Z
        MultiTargetActivity again = launch(MultiTargetActivity.class);
        assertEquals("400", text(again, R.id.rangeValue));
        again.findViewById(R.id.leftArrowButton).performClick();
        idle();
        assertEquals("TARGET: Z", text(again, R.id.targetLetterLabel));
    }

    private static LinearLayout list(Dialog dialog) {
        return dialog.findViewById(R.id.target_list_ll);
    }

    @Test
    public void theOpenListFollowsTheRangingsAndIsExported() throws Exception {
        activeProfile();
        Rangefinder rf = pair();
        MultiTargetActivity card = connect(MultiTargetActivity.class);
        card.findViewById(R.id.targetCardDisplayButtonHitBox).performClick();
        idle();
        assertEquals(26, list(card.targetsDialog).getChildCount());
        assertEquals("----", text(list(card.targetsDialog).getChildAt(0), R.id.targetRangeValue));

        // no targets: nothing to export
        card.targetsDialog.findViewById(R.id.exportButton).performClick();
        idle();
        assertEquals(card.getString(R.string.export_error_notargets), shownMessage());

        measure(card, rf, 0, 400);
        Dialog open = card.targetsDialog;
        assertTrue(open.isShowing());
        assertEquals("400", text(list(open).getChildAt(0), R.id.targetRangeValue));
        assertEquals("B", text(list(open).getChildAt(1), R.id.targetLetterValue));
        assertEquals("----", text(list(open).getChildAt(1), R.id.targetRangeValue));

        View export = open.findViewById(R.id.exportButton);
        String[] csv = csv(card, export, 3).split("\n");
        assertEquals("Target card", csv[0]);
        assertTrue(csv[2], csv[2].startsWith("Target,Range [yd],Elevation ["));
        assertEquals(4, csv.length);
        assertTrue(csv[3], csv[3].startsWith("A,400,"));

        String mail = email(export, "shooter@example.com");
        assertTrue(mail.startsWith("To: shooter@example.com\nSubject: Target card\n"));
        assertTrue(mail.contains("<td>A</td><td>400</td>"));

        // the last entry, transfer all, does nothing (its case is left out)
        choose(open.findViewById(R.id.exportButton), 5);
        assertNull(nextScreen(card));
    }

    @Test
    public void theStopwatchRunsInStepWithTheDevice() throws Exception {
        activeProfile();
        Rangefinder rf = pair();
        MultiTargetActivity card = connect(MultiTargetActivity.class);
        VectronixStopwatch app = ((VectronixShootingSolutions) card.getApplication()).stopwatch;
        card.findViewById(R.id.timerStopwatchButton).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("00:00", text(popup, R.id.input_value));

        popup.findViewById(R.id.start_button).performClick();
        waitFor("the device's stopwatch to run", () -> rf.stopwatch.startsWith(":SW,1,0,"));
        assertEquals("STOP", text(popup, R.id.start_stop_button_label));
        Thread.sleep(1300);
        waitFor("the running time on the target card", () -> text(card, R.id.tv_stopwatch).equals("00:01"));
        popup.findViewById(R.id.start_button).performClick();
        long elapsed = app.getElapsedMS();
        waitFor("the device's stopwatch to stop", () -> rf.stopwatch.equals(":SW,0,0," + elapsed + ",0"));
        assertEquals("00:01", text(popup, R.id.input_value));
        assertEquals(card.getString(R.string.hud_stopwatch_btn), text(card, R.id.tv_stopwatch));

        popup.findViewById(R.id.v_up_minute).performClick();
        popup.findViewById(R.id.v_down_second).performClick();
        waitFor("the minute and second on the device", () -> rf.stopwatch.equals(":SW,0,0," + (elapsed + 59000) + ",0"));
        idle();
        assertEquals("01:00", text(popup, R.id.input_value));

        popup.findViewById(R.id.reset_button).performClick();
        waitFor("the reset on the device", () -> rf.stopwatch.equals(":SW,0,0,0,0"));
        assertEquals("00:00", text(popup, R.id.input_value));
    }
}
