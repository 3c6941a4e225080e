/*
 * Shows the own position and the stored ranged targets on a map, turns each completed ranging into
 * a new target, and exports the target list by email, image, PDF or CSV. Targets live in the
 * app-wide GPSTargetManager. refresh() rebuilds every marker and both on-screen target lists from
 * that manager, and it runs after resume, after a tapped position and after a deletion. The own
 * position is the last GPS fix unless the user has tapped one while adjusting; the tapped position
 * then stays for the rest of this activity's life. The image and PDF exports reuse the markers
 * kept from the last refresh.
 */
package com.ab.vectronix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.GraphicGPSExport;
import com.ab.vectronix.model.OnPopupFinishedI;
import com.ab.vectronix.model.PrintMap;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telradex.common.Convert;
import com.telradex.common.GPSTargetManager;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.CSVGPSExport;
import com.telradex.common.rangecard.EmailGPSExport;
import com.telradex.common.rangecard.ExportResult;
import com.telradex.common.rangecard.GPSTargetExport;
import com.telradex.common.rangecard.RangecardColumn;
import com.telradex.common.ui.DialogService;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Map of the ranged targets. Each ranging received while the screen is open becomes a target,
 * placed from the phone's position by the measured range and azimuth.
 */
public class MapActivity extends VectronixNavigationBaseActivity implements OnMapReadyCallback, ExportResult {

    /**
     * Target markers cycle through these five icons by list index, and the graphic export includes
     * only as many targets as there are icons.
     */
    private static final int[] TARGET_ICONS = {R.drawable.ic_target1, R.drawable.ic_target2, R.drawable.ic_target3, R.drawable.ic_target4, R.drawable.ic_target5};
    /**
     * Mean Earth radius in meters; dividing a range by it gives the angular distance on the sphere
     * that addTarget uses.
     */
    private static final double EARTH_RADIUS_M = 6371008.8;

    /**
     * The app-wide manager; its list is the same one that is drawn, numbered, deleted from and
     * exported here.
     */
    private GPSTargetManager targets;
    private GoogleMap map;
    /**
     * A second map used only for the picture: exportGraphic redraws the chosen markers on it and
     * takes its snapshot.
     */
    private final PrintMap printMap = new PrintMap();
    /**
     * Own-position marker from the last refresh, or null when no position was known then;
     * exportGraphic refuses to run without it.
     */
    private Marker shooter;
    /**
     * Target markers from the last refresh, in the same order as the manager's list.
     */
    private final List<Marker> targetMarkers = new ArrayList<>();
    /** The phone's position, or the one the user set while adjusting; null while neither is known. */
    private Location ownPosition;
    /**
     * Flipped by the adjust button; a map tap moves the own position only while this is true.
     */
    private boolean adjusting = false;
    /**
     * Once true, updateOwnPosition stops replacing the tapped position with GPS fixes; nothing
     * here sets it back to false.
     */
    private boolean positionSetByUser = false;

    /**
     * Hands the layout to the base activity.
     */
    public MapActivity() {
        super(R.layout.activity_map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.mapLabel));
        // Needed before refresh or addTarget run, since both read it.
        targets = app().gpsTargetManager;

        ((MapView) findViewById(R.id.fc_map)).getMapAsync(this);
        ((MapView) findViewById(R.id.fc_printmap)).getMapAsync(printMap);

        // Each press flips adjusting and swaps the label, so the same button first starts
        // adjusting and then confirms the position.
        findViewById(R.id.ll_adjustPosition).setOnClickListener(v -> {
            adjusting = !adjusting;
            ((TextView) findViewById(R.id.tv_adjustPosition)).setText(adjusting ? R.string.map_setPosition : R.string.map_adjustOwnPosition);
        });
        findViewById(R.id.tv_export).setOnClickListener(v -> export());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for refresh, which draws nothing until this field is set.
        map = googleMap;
        // While adjusting, a tap on the map moves the own position there.
        map.setOnMapClickListener(point -> {
            if (adjusting) {
                // The tapped point replaces any GPS fix, so later markers and new targets are
                // placed from it.
                ownPosition = new Location("user");
                ownPosition.setLatitude(point.latitude);
                ownPosition.setLongitude(point.longitude);
                positionSetByUser = true;
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. The first action of the dialog does nothing, and the
        // second opens the system location settings.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogService.showConfirmDialog(this, getString(R.string.gps_disabled_title), getString(R.string.gps_disabled_message),
                    result -> { },
                    result -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)),
                    getString(com.telradex.common.R.string.ct_dialog_cancel), getString(R.string.map_enableGPS));
        }
        // Runs whether or not GPS is on, so an older last fix or a tapped position can still be
        // drawn.
        updateOwnPosition();
        refresh();
    }

    private void updateOwnPosition() {
        if (positionSetByUser) {
            return;
        }
        try {
            Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                // A null fix leaves the previous position in place, which may itself still be
                // null.
                ownPosition = location;
            }
        } catch (SecurityException e) {
            // No location permission: the position stays unknown.
        }
    }

    @Override
    public void rxReceived(Intent intent) {
        super.rxReceived(intent);
        // As on the target card, a completed ranging with a range above zero becomes a target.
        if (":SL".equals(intent.getStringExtra("messageType")) && VectronixDeviceData.rng > 0.0) {
            addTarget();
        }
    }

    /**
     * Places the last ranging from the own position: the range (in the rangefinder's distance
     * unit) along the azimuth (degrees from north).
     */
    private void addTarget() {
        // Fetches the newest fix first, so the target is placed from it unless the user has tapped
        // a position.
        updateOwnPosition();
        if (ownPosition == null) {
            showExternalToast(getString(R.string.gps_disabled_message));
            return;
        }
        // A distanceUnits value of 1 is taken as meters and any other value as yards; for example,
        // 500 yd becomes 457.2 m.
        double meters = VectronixDeviceData.distanceUnits == 1 ? VectronixDeviceData.rng : Convert.yards2meters(VectronixDeviceData.rng);
        // Angular distance in radians: 1000 m gives 1000 / 6371008.8 ≈ 0.000157.
        double d = meters / EARTH_RADIUS_M;
        double bearing = Math.toRadians(VectronixDeviceData.az);
        double lat1 = Math.toRadians(ownPosition.getLatitude());
        // Destination on a sphere from the start latitude, the bearing and the angular distance.
        // From latitude 0 with azimuth 90°, cos(bearing) is 0, so lat2 stays 0.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
        // In the same example, lon2 = 0 + atan2(sin d, cos d) = d ≈ 0.000157 rad, about 0.009°
        // east of the start.
        double lon2 = Math.toRadians(ownPosition.getLongitude())
                + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));

        // Copies the current ranging values. The range stays in the device's unit; only the
        // position calculation used meters.
        Solution s = new Solution();
        s.range = VectronixDeviceData.rng;
        s.elevation = VectronixDeviceData.el;
        s.windage = VectronixDeviceData.wd1;
        s.windage1 = VectronixDeviceData.wd1;
        s.windage2 = VectronixDeviceData.wd2;
        s.azimuth = VectronixDeviceData.az;
        s.inclination = VectronixDeviceData.inc;
        s.tof = VectronixDeviceData.lrf_tof;
        s.velocity = VectronixDeviceData.lrf_velocity;
        s.energy = VectronixDeviceData.lrf_reme;
        s.pro = VectronixDeviceData.pro;

        // The manager names the target after its place in the list, and the whole list is then
        // written to preferences.
        targets.addTarget(new GPSTarget(Math.toDegrees(lat2), Math.toDegrees(lon2), s));
        targets.saveTargets();
    }

    @Override
    public void refresh() {
        super.refresh();
        if (map == null) {
            return;
        }
        List<GPSTarget> list = targets.getTargets();

        // clear() removes every marker from the map, so the kept references are dropped as well
        // and rebuilt below.
        map.clear();
        shooter = null;
        targetMarkers.clear();
        if (ownPosition != null) {
            shooter = map.addMarker(new MarkerOptions().position(new LatLng(ownPosition.getLatitude(), ownPosition.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mappin)));
        }
        // The icon index wraps at five: the sixth target (i = 5) gets the first icon again.
        for (int i = 0; i < list.size(); i++) {
            targetMarkers.add(map.addMarker(new MarkerOptions().position(new LatLng(list.get(i).latitude, list.get(i).longitude))
                    .icon(BitmapDescriptorFactory.fromResource(TARGET_ICONS[i % TARGET_ICONS.length])).anchor(0.5f, 0.5f)));
        }

        // This panel shows the newest target, which is the last in the list, and it is hidden when
        // there are no targets.
        View lastTarget = findViewById(R.id.ll_lastTarget);
        lastTarget.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        if (!list.isEmpty()) {
            showTarget(lastTarget, list.get(list.size() - 1), R.id.tv_targetNumber, R.id.tv_targetDistance, R.id.tv_targetAzimuth, R.id.tv_targetCoordinates);
        }

        LinearLayout allTargets = findViewById(R.id.ll_allTargets);
        // Rows are rebuilt from scratch each time, so the numbers shown after a deletion match the
        // manager's renumbering.
        allTargets.removeAllViews();
        for (GPSTarget target : list) {
            View row = getLayoutInflater().inflate(R.layout.item_gpstarget, allTargets, false);
            showTarget(row, target, R.id.tv_number, R.id.tv_distance, R.id.tv_azimuth, R.id.tv_coordinates);
            // Each lambda captures its own row's target. Confirming removes that target, which
            // renumbers the rest, then saves the list and redraws.
            row.findViewById(R.id.tv_trash).setOnClickListener(v ->
                    DialogService.showConfirmDialog(this, getString(R.string.deleteOneTargetLabel), target.solution.name + "  " + target.coordinates, result -> {
                        targets.removeTarget(target);
                        targets.saveTargets();
                        refresh();
                    }));
            allTargets.addView(row);
        }
    }

    /**
     * Fills one target's four text views, looked up by the ids passed in, so the same code serves
     * the last-target panel and every list row.
     */
    private void showTarget(View parent, GPSTarget target, int number, int distance, int azimuth, int coordinates) {
        ((TextView) parent.findViewById(number)).setText(target.solution.name);
        ((TextView) parent.findViewById(distance)).setText(FieldFormatter.FormatWithUnits(target.solution.range, 7));
        ((TextView) parent.findViewById(azimuth)).setText(FieldFormatter.FormatWithUnits(target.solution.azimuth, 25));
        ((TextView) parent.findViewById(coordinates)).setText(target.coordinates);
    }

    private void export() {
        // With no targets, only an error dialog is shown and no option popup opens.
        if (targets.getTargets().isEmpty()) {
            showAlertDialog(getString(R.string.export_error_title), getString(R.string.export_error_notargets));
            return;
        }
        String[] options = {getString(R.string.rangecard_export_email), getString(R.string.rangecard_export_image), getString(R.string.rangecard_export_pdf), getString(R.string.rangecard_export_csv)};
        // The chosen index matches the position in options: 0 email, 1 image, 2 PDF, 3 CSV.
        VectronixDialogs.create_multi_option_single_select_popup(this, getString(R.string.map_export_title), options, new OnPopupFinishedI() {
            @Override
            public void ValueChanged(int option) {
                switch (option) {
                    case 0:
                        promptForEmail();
                        break;
                    case 1:
                    case 2:
                        // Options 1 and 2 take the same path; only option 2 asks for a PDF.
                        exportGraphic(option == 2);
                        break;
                    case 3:
                        new CSVGPSExport(MapActivity.this, buildExport()).generateCSV("com.ab.vectronix.provider");
                        break;
                }
            }
        });
    }

    /**
     * The picture shows the own position and the first five targets on the print map.
     */
    private void exportGraphic(boolean pdf) {
        // The own-position marker is required for the picture; without it only the position
        // message is shown.
        if (shooter == null) {
            showExternalToast(getString(R.string.gps_disabled_message));
            return;
        }
        // The print map gets the own marker plus at most five target markers; with eight targets
        // this takes subList(0, 5).
        printMap.redraw(shooter, targetMarkers.subList(0, Math.min(TARGET_ICONS.length, targetMarkers.size())));
        // The snapshot arrives later in a callback, so the export is built from the target list as
        // it is at that moment.
        printMap.gmap.snapshot(bitmap -> {
            GraphicGPSExport export = new GraphicGPSExport(this, buildExport(), bitmap);
            if (pdf) {
                export.GeneratePDF();
            } else {
                export.GeneratePNG();
            }
        });
    }

    private void promptForEmail() {
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Pre-filled with the last address saved under this preference key, or left empty when
        // there is none.
        input.setText(prefs.preferences().getString(VectronixShootingSolutions.PREFS_RANGECARD_EMAIL, ""));

        new AlertDialog.Builder(this)
                .setTitle(R.string.hud_enter_email)
                .setView(input)
                .setPositiveButton(R.string.hud_email_send, (dialog, which) -> {
                    String to = input.getText().toString().trim();
                    // An address that fails the pattern is not sent; the user only gets a toast,
                    // and the dialog closes as usual.
                    if (!Patterns.EMAIL_ADDRESS.matcher(to).matches()) {
                        showExternalToast(getString(R.string.hud_invalidemail));
                        return;
                    }
                    // The address is stored both in the static field and in preferences; commit()
                    // writes it before returning.
                    VectronixShootingSolutions.user_email = to;
                    prefs.editPreferences().putString(VectronixShootingSolutions.PREFS_RANGECARD_EMAIL, to).commit();

                    EmailGPSExport export = new EmailGPSExport(to, getString(R.string.mapping_email_title), buildExport());
                    // Makes this activity receive ExportSucceeded or ExportFailed for the email.
                    export.handler = this;
                    showExternalToast(getString(R.string.hud_emailing_mapping));
                    export.sendEmail();
                })
                .setNegativeButton(R.string.hud_email_cancel, null)
                .show();
    }

    /**
     * Builds a new export from the current target list on each call. The columns appear in the
     * order added, each with a title, a property path on the target such as solution.range, and a
     * format code.
     */
    private GPSTargetExport buildExport() {
        GPSTargetExport export = new GPSTargetExport(getString(R.string.mapping_email_title), targets.getTargets());
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_no), "solution.name", 26));
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_distance), "solution.range", 7));
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_elevation), "solution.elevation", 14));
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_windage), "solution.windage", 15));
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_windage2), "solution.windage2", 15));
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_azimuth), "solution.azimuth", 25));
        export.columns.add(new RangecardColumn(getString(R.string.rangecard_coordinates), "coordinates", 26));
        return export;
    }

    @Override
    public void ExportSucceeded() {
        // Shows the email success text.
        showExternalToast(getString(R.string.rangecard_email_success));
    }

    @Override
    public void ExportFailed(String message) {
        // Shows a fixed email failure text; the passed message is not displayed.
        showExternalToast(getString(R.string.rangecard_email_failed));
    }
}
