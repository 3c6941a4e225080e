/*
 * Robolectric tests drive the range card screen for the active gun profile. They check the ten
 * default rows against the solver's own elevations, the column arrows, the wind inputs, the
 * min/max/step settings dialog, and the CSV, PNG, PDF and mail exports. Each test starts with
 * open(), and rows() and cell() read single text cells out of the target list. The export,
 * mail-server and toast helpers are inherited from ExportTestBase.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telradex.common.LocalProfileManager;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.units.FieldFormatter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class RangecardTest extends ExportTestBase {

    /**
     * Sets the active profile before launching, so the card opens on the same profile that the
     * first test later reads back from LocalProfileManager.
     */
    private RangecardActivity open() {
        activeProfile();
        return launch(RangecardActivity.class);
    }

    private static LinearLayout rows(RangecardActivity card) {
        return card.findViewById(R.id.target_list_ll);
    }

    /**
     * Row is a child index in the target list and column is a view id inside that row; the text
     * comes through the inherited text().
     */
    private static String cell(RangecardActivity card, int row, int column) {
        return text(rows(card).getChildAt(row), column);
    }

    /**
     * The solver runs at the app's level 2, which blanks every result past 800 yd (SolverService),
     * so the rows at 900 and 1000 yd show zeros, as the given code makes them.
     */
    @Test
    public void theCardSolvesTheActiveProfileFrom100To1000() {
        RangecardActivity card = open();
        assertEquals("RANGE CARD", text(card, R.id.hudLabel));
        assertEquals("User Gun", text(card, R.id.currentProfileValue));
        assertEquals(10, rows(card).getChildCount());

        // Expected values come from calling the solver directly with the same profile, so the test
        // compares the card with the solver rather than with fixed numbers.
        GunProfile profile = (GunProfile) LocalProfileManager.getActiveProfile();
        double last = 0;
        for (int i = 0; i < 10; i++) {
            // Row i holds 100 * (i + 1) yd, so i = 0 is 100 yd and i = 9 is 1000 yd.
            double range = 100 * (i + 1);
            // The solver gets a copy of the activity's static environment rather than the shared
            // instance the card works from.
            Environment env = RangecardActivity.env.copy();
            double elevation = SolverService.CalculateBallistics(profile, range, env).elevation;
            // Both sides are compared as FieldFormatter strings, so a change in rounding shows up
            // on both sides alike.
            assertEquals(FieldFormatter.Format(range, 7), cell(card, i, R.id.targetColumn1Value));
            assertEquals(FieldFormatter.Format(elevation, 14), cell(card, i, R.id.targetColumn2Value));
            // Elevation must rise strictly from 200 to 800 yd; the 100 yd row is skipped because
            // last starts at 0 and has no earlier row to compare with.
            if (range > 100 && range <= 800) {
                assertTrue(range + " yd", elevation > last);
            }
            if (range > 800) {
                assertEquals(0, elevation, 0);
            }
            last = elevation;
        }

        // the arrows cycle the two last columns, wrapping at both ends
        assertEquals("WINDAGE 2\nMRAD", text(card, R.id.targetColumn4Label));
        // One left click from the default makes column 4 step back to spin drift and moves windage
        // 2 over into column 5.
        card.findViewById(R.id.target_card_left_arrow_button).performClick();
        assertEquals("SPIN DRIFT\nMRAD", text(card, R.id.targetColumn4Label));
        assertEquals("WINDAGE 2\nMRAD", text(card, R.id.targetColumn5Label));
        // Coriolis drift is the horizontal one (windage units), its drop the vertical one
        for (int i = 0; i < 6; i++) {
            // Six right clicks from that point land on the Coriolis pair.
            card.findViewById(R.id.target_card_right_arrow_button).performClick();
        }
        assertEquals("H. CORIOLIS\nMRAD", text(card, R.id.targetColumn4Label));
        assertEquals("V. CORIOLIS\nMRAD", text(card, R.id.targetColumn5Label));
    }

    @Test
    public void windAt3OclockMovesTheWindageAndTheSettingsSetTheRows() {
        RangecardActivity card = open();
        // Row 4 is 500 yd; its windage is read while no wind is set, to compare with the value
        // after the wind changes.
        String still = cell(card, 4, R.id.targetColumn3Value);

        // Opens the wind speed 1 dialog, types 10 and confirms.
        card.findViewById(R.id.ll_ws1).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        ((EditText) speed.findViewById(R.id.input_value)).setText("10");
        speed.findViewById(R.id.confirm_button).performClick();
        card.findViewById(R.id.ll_wd).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        // Six up-arrow presses move the clock dialog to 3:00, as asserted below.
        for (int i = 0; i < 6; i++) {
            clock.findViewById(R.id.up_arrow).performClick();
        }
        clock.findViewById(R.id.confirm_button).performClick();

        assertEquals("10.0 mph", text(card, R.id.tv_ws1_value));
        assertEquals("wind speed 2 is kept at least wind speed 1", "10.0 mph", text(card, R.id.tv_ws2_value));
        assertEquals("3:00", text(card, R.id.tv_wd_value));
        assertNotEquals(still, cell(card, 4, R.id.targetColumn3Value));
        // The 500 yd windage must move by more than 0.1 in magnitude, so a mere rounding
        // difference would not pass.
        assertTrue(Math.abs(Double.parseDouble(cell(card, 4, R.id.targetColumn3Value))) > 0.1);

        // 200 to 600 in steps of 50 gives (600 - 200) / 50 + 1 = 9 rows, with both ends included.
        settings(card, "200", "600", "50");
        assertEquals(9, rows(card).getChildCount());
        assertEquals("200", cell(card, 0, R.id.targetColumn1Value));
        assertEquals("600", cell(card, 8, R.id.targetColumn1Value));

        // A minimum above the maximum is refused with the settings error toast.
        settings(card, "700", "600", "50");
        assertEquals(card.getString(R.string.rangeCardSettingsError), ShadowToast.getTextOfLatestToast());

        // The toast is reset so the next check sees a new toast rather than the one left over from
        // the previous call.
        ShadowToast.reset();
        settings(card, "", "600", "50");
        assertEquals(card.getString(R.string.rangeCardSettingsError), ShadowToast.getTextOfLatestToast());
        // The rejected empty minimum leaves the 9 rows from the last accepted settings in place.
        assertEquals(9, rows(card).getChildCount());
    }

    /**
     * Values are passed as strings so that empty input can be entered. The idle() after confirming
     * lets the main looper rebuild the rows before the caller reads them.
     */
    private static void settings(RangecardActivity card, String min, String max, String step) {
        card.findViewById(R.id.settingsButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rangeCardMinValue)).setText(min);
        ((EditText) dialog.findViewById(R.id.rangeCardMaxValue)).setText(max);
        ((EditText) dialog.findViewById(R.id.rangeCardStepValue)).setText(step);
        dialog.findViewById(R.id.viewRangeCard).performClick();
        idle();
    }

    @Test
    public void theCardIsExportedAsCsvPngPdfAndEmail() throws Exception {
        RangecardActivity card = open();
        // The screen's range strings are captured first, to be matched against the CSV rows and
        // the mail body.
        List<String> ranges = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ranges.add(cell(card, i, R.id.targetColumn1Value));
        }

        View export = card.findViewById(R.id.exportButton);
        String csv = csv(card, export, 3);
        String[] lines = csv.split("\n");
        assertTrue(lines[0].startsWith("Range card: "));
        // The CSV starts with a title line and may have more lines before the column header, so
        // the loop scans for it. If the header were missing, the loop would run off the array and
        // fail the test.
        int header = 0;
        while (!lines[header].startsWith("Range [yd]")) {
            header++;
        }
        assertEquals("Range [yd],Elevation [MRAD],Windage [MRAD],Windage 2 [MRAD],Velocity [fps],Energy [ft-lb]", lines[header]);
        for (int i = 0; i < 10; i++) {
            // The first two fields of each data row must equal the screen's range and elevation
            // strings for that row.
            String[] row = lines[header + 1 + i].split(",");
            assertEquals(ranges.get(i), row[0]);
            assertEquals(cell(card, i, R.id.targetColumn2Value), row[1]);
        }

        // The expected image is 2000 wide and 550 plus 100 per row high, so ten rows give 1550.
        assertPng(card, export, 1, 2000, 550 + 10 * 100);
        assertPdf(card, export, 2, 2000, 550 + 10 * 100);

        // The mail must begin with its To and Subject headers and carry every range as its own
        // HTML table cell.
        String mail = email(export, "shooter@example.com");
        assertTrue(mail.startsWith("To: shooter@example.com\nSubject: Range card: "));
        for (String range : ranges) {
            assertTrue(range, mail.contains("<td>" + range + "</td>"));
        }
        awaitToast(card.getString(R.string.rangecard_email_success));
    }

    @Test
    public void aBadAddressOrAnUnreachableMailServerIsReported() throws Exception {
        RangecardActivity card = open();
        View export = card.findViewById(R.id.exportButton);
        // The mail spool is counted before and after, because neither failure below may write a
        // message.
        Path mail = server.spool().resolve("mail");
        long before = count(mail);
        // An address without an @ is refused with the invalid-email toast.
        send(export, "shooter at example");
        assertEquals(card.getString(R.string.hud_invalidemail), ShadowToast.getTextOfLatestToast());

        // The server property is pointed at port 1 on loopback, where nothing is expected to
        // listen, so the send fails and shows the failure toast. The finally block puts the old
        // value back for later tests.
        String url = System.getProperty("vectronix.server");
        System.setProperty("vectronix.server", "http://127.0.0.1:1");
        try {
            send(export, "shooter@example.com");
            awaitToast(card.getString(R.string.rangecard_email_failed));
        } finally {
            System.setProperty("vectronix.server", url);
        }
        assertEquals(before, count(mail));
    }
}
