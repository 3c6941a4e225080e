/*
 * Checks that rangings from the stub rangefinder become GPS targets, placed from the position
 * LAT/LON that the assertions take as the phone's, and that they are listed, deleted, kept across
 * map screens, exported and printed. A ranging is made by setting the stub's range, azimuth and
 * inclination, asking the Bluetooth service for a manual range, and then waiting until the target
 * list grows by one. Placement is checked with Location.distanceBetween from LAT/LON. The export
 * tests use ExportTestBase helpers, and one of them blocks the export folder with a dangling
 * symbolic link.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ab.vectronix.model.GraphicGPSExport;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.GPSTargetExport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stub.device.Rangefinder;

public class MapTest extends ExportTestBase {

    /**
     * The assertions treat this point as the phone's position. A ranging due east keeps this
     * latitude, and one due south keeps this longitude.
     */
    private static final double LAT = 47.6062, LON = -122.3321;

    private static List<GPSTarget> targets(MapActivity map) {
        // The targets live in the application's gpsTargetManager, not in the activity, so a map
        // launched later reads the same list.
        return ((VectronixShootingSolutions) map.getApplication()).gpsTargetManager.getTargets();
    }

    /**
     * A ranging made while the map is open, as the rangefinder reports it.
     */
    private static void range(MapActivity map, Rangefinder rf, double range, double azimuth, double inclination) {
        // The count is taken before the ranging so the wait ends only when exactly one more target
        // exists. A ranging that adds no target makes the wait fail.
        int before = targets(map).size();
        rf.range = range;
        rf.azimuth = azimuth;
        rf.inclination = inclination;
        // Uses the static service instance, so a connection must already be open (pair then
        // connect).
        BluetoothLeService.mBluetoothLeService.send_manual_range();
        waitFor("the target on the map", () -> targets(map).size() == before + 1);
        idle();
    }

    private static LinearLayout rows(MapActivity map) {
        return map.findViewById(R.id.ll_allTargets);
    }

    /**
     * Metres (on the ellipsoid; the app places on a sphere, 0.3 % apart) and initial bearing from
     * the phone to the target.
     */
    private static float[] fromPhone(GPSTarget target) {
        // result[0] receives the distance in metres and result[1] the initial bearing in degrees.
        // The bearing can range from -180 to 180, which is why the south check takes its absolute
        // value.
        float[] result = new float[2];
        Location.distanceBetween(LAT, LON, target.latitude, target.longitude, result);
        return result;
    }

    @Test
    public void rangingsArePlacedFromThePhoneListedDeletedAndKept() {
        Rangefinder rf = pair();
        MapActivity map = connect(MapActivity.class);
        // The last-target panel stays hidden until the first ranging.
        assertEquals(View.GONE, map.findViewById(R.id.ll_lastTarget).getVisibility());

        range(map, rf, 300, 90, 0);
        // the inclination of a shot does not shorten it on the map
        range(map, rf, 500, 180, 30);

        GPSTarget east = targets(map).get(0), south = targets(map).get(1);
        // 300 yd is 300 / 1.09361 = 274.3 m. The app's sphere is about 0.3 % off the ellipsoid,
        // roughly 0.8 m here, which fits inside the 1.5 m tolerance.
        assertEquals(300 / 1.09361, fromPhone(east)[0], 1.5);
        assertEquals(90, fromPhone(east)[1], 0.1);
        assertEquals(LAT, east.latitude, 1e-5);
        assertTrue(east.longitude > LON);
        // 500 yd is 457.2 m, with about 1.4 m of sphere error. Had the 30° inclination been
        // applied, the point would sit at 457.2 × cos 30° ≈ 396 m, far outside the 2.5 m
        // tolerance.
        assertEquals(500 / 1.09361, fromPhone(south)[0], 2.5);
        assertEquals(180, Math.abs(fromPhone(south)[1]), 0.1);
        // Due south changes only the latitude, so the longitude must match to 1e-9.
        assertEquals(LON, south.longitude, 1e-9);
        assertTrue(south.latitude < LAT);

        // The list holds the rangings in order, while the panel shows the newest: number 2 at 500
        // yd, 180 deg.
        assertEquals(2, rows(map).getChildCount());
        View first = rows(map).getChildAt(0);
        assertEquals("1", text(first, R.id.tv_number));
        assertEquals("300 yd", text(first, R.id.tv_distance));
        assertEquals("90 deg", text(first, R.id.tv_azimuth));
        assertEquals(east.coordinates, text(first, R.id.tv_coordinates));
        assertEquals("2", text(map, R.id.tv_targetNumber));
        assertEquals("500 yd", text(map, R.id.tv_targetDistance));
        assertEquals("180 deg", text(map, R.id.tv_targetAzimuth));
        assertEquals(south.coordinates, text(map, R.id.tv_targetCoordinates));

        // Deleting the first row needs the confirmation dialog's positive button. The remaining
        // target is then renumbered to 1.
        first.findViewById(R.id.tv_trash).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, rows(map).getChildCount());
        assertEquals("1", text(rows(map).getChildAt(0), R.id.tv_number));
        assertEquals("500 yd", text(rows(map).getChildAt(0), R.id.tv_distance));

        // A fresh MapActivity shows the same single target, so the deletion outlives the screen it
        // was made on.
        MapActivity again = launch(MapActivity.class);
        assertEquals(1, rows(again).getChildCount());
        assertEquals(south.coordinates, text(rows(again).getChildAt(0), R.id.tv_coordinates));
    }

    @Test
    public void aRangingInMetresIsPlacedAtItsDistance() {
        Rangefinder rf = pair();
        // The device is set to report in metres. The expected point is the same 300 × 0.9144 =
        // 274.3 m as in the yards test, so placement does not depend on the device's unit.
        rf.settings[Rangefinder.DISTANCE_UNITS] = "1";
        MapActivity map = connect(MapActivity.class);
        range(map, rf, 300, 90, 0);
        assertEquals(300 * 0.9144, fromPhone(targets(map).get(0))[0], 1.5);
    }

    @Test
    public void theTargetsAreExportedAsCsvPngPdfAndEmail() throws Exception {
        Rangefinder rf = pair();
        MapActivity map = connect(MapActivity.class);
        View export = map.findViewById(R.id.tv_export);
        // With no targets, export shows the no-targets message instead of offering formats.
        export.performClick();
        idle();
        assertEquals(map.getString(R.string.export_error_notargets), shownMessage());

        range(map, rf, 300, 90, 0);
        GPSTarget east = targets(map).get(0);
        String[] csv = csv(map, export, 3).split("\n");
        assertEquals("Mapped targets", csv[0]);
        assertTrue(csv[2], csv[2].startsWith("No.,Distance [yd],Elevation ["));
        assertTrue(csv[2], csv[2].endsWith(",Azimuth [deg],Coordinates"));
        // The data row starts with the number and distance, and ends with the azimuth and the same
        // coordinate text the map shows.
        assertTrue(csv[3], csv[3].startsWith("1,300,"));
        assertTrue(csv[3], csv[3].endsWith(",90," + east.coordinates));

        assertPng(map, export, 1, 2000, 1210 + 100);
        assertPdf(map, export, 2, 2000, 1210 + 100);

        // The helper returns the sent message as text, including its To and Subject headers and
        // its HTML table.
        String mail = email(export, "shooter@example.com");
        assertTrue(mail.startsWith("To: shooter@example.com\nSubject: Mapped targets\n"));
        assertTrue(mail.contains("<td>1</td><td>300</td>"));
        assertTrue(mail.contains("<td>" + east.coordinates + "</td>"));
        awaitToast(map.getString(R.string.rangecard_email_success));
    }

    @Test
    public void aCsvExportWhoseFolderCannotBeMadeSaysSo() throws Exception {
        Rangefinder rf = pair();
        MapActivity map = connect(MapActivity.class);
        range(map, rf, 300, 90, 0);
        // a link to nowhere takes the folder's place, so the folder can't be made
        Path folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toPath().resolve("partner");
        deleteTree(folder);
        Files.createSymbolicLink(folder, folder.resolveSibling("gone"));
        try {
            choose(map.findViewById(R.id.tv_export), 3);
            assertEquals("The export folder could not be created.", ShadowToast.getTextOfLatestToast());
            // After the failure toast, no share or viewer screen is started.
            assertNull(nextScreen(map));
        } finally {
            // Files.delete removes the link itself and leaves the missing target alone.
            Files.delete(folder);
        }
    }

    @Test
    public void theOwnPositionIsSetOnTheMapAndGpsOffIsShown() {
        Rangefinder rf = pair();
        MapActivity map = connect(MapActivity.class);
        range(map, rf, 300, 0, 0);

        // The first tap switches the screen into position-setting mode, and the label changes to
        // map_setPosition.
        map.findViewById(R.id.ll_adjustPosition).performClick();
        assertEquals(map.getString(R.string.map_setPosition), text(map, R.id.tv_adjustPosition));
        // the map as shown; a tap 100 px east of its centre moves the own position east
        View view = map.findViewById(R.id.fc_map);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at the centre height and 100 px right of the centre.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f + 100, view.getHeight() / 2f, 0));
        // Tapping again leaves setting mode and restores the adjust label.
        map.findViewById(R.id.ll_adjustPosition).performClick();
        assertEquals(map.getString(R.string.map_adjustOwnPosition), text(map, R.id.tv_adjustPosition));
        range(map, rf, 300, 0, 0);
        GPSTarget north1 = targets(map).get(0), north2 = targets(map).get(1);
        assertEquals(north1.latitude, north2.latitude, 1e-6);
        // Both rangings go due north at 300 yd, but the second starts from the moved position. It
        // keeps the same latitude and lies more than 1e-4° further east, about 7.5 m at 47.6° N.
        assertTrue(north2.longitude > north1.longitude + 1e-4);

        // With the GPS provider turned off, a newly launched map shows the gps-disabled message.
        shadowOf(map.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapActivity off = launch(MapActivity.class);
        assertEquals(off.getString(R.string.gps_disabled_message), shownMessage());
    }

    /**
     * The printed coordinates carry the hemisphere once, as a letter.
     */
    @Test
    public void thePrintedCoordinatesHaveNoSignBesideTheirLetter() {
        MapActivity map = launch(MapActivity.class);
        List<String> drawn = new ArrayList<>();
        // This canvas records every string passed to the four-argument drawText instead of drawing
        // it, so the test can search the printed labels.
        Canvas page = new Canvas(Bitmap.createBitmap(2000, 1310, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        // A negative latitude and longitude lie south and west, so each must print as a letter
        // with no minus sign.
        GPSTargetExport export = new GPSTargetExport("t", List.of(new GPSTarget(-33.856700, -151.215300, new Solution())));
        new GraphicGPSExport(map, export, Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)).Generate(page);
        // 33.8567° gives 33° and 0.8567 × 60 = 51.402', so 51'. Then 0.402 × 60 = 24.12". For the
        // longitude, 151.2153° gives 0.2153 × 60 = 12.918', so 12', and 0.918 × 60 = 55.08".
        assertTrue(drawn.toString(), drawn.contains("33°51'24.12\"S"));
        assertTrue(drawn.toString(), drawn.contains("151°12'55.08\"W"));
    }
}
