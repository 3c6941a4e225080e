/*
 * Runs the rangefinder pairing screen, which shows three lists built from shared static state: the
 * connected rangefinder held in BluetoothLeService fields, up to five freshly discovered unpaired
 * devices, and up to five devices from the pairing history. Tapping a row reconnects directly to a
 * device already in the history, or starts a pairing attempt guarded by a 30 second timeout. For a
 * pairing attempt, bluetoothConnected then opens PIN entry, and validPinEntered, invalidPinEntered
 * or pinDismissed completes, rejects or backs out of the pairing. selectedDevice and pairRequest
 * carry the attempt across these callbacks, and onResume and onPause start and stop the
 * scan-driven refresh timer.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.Log;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BluetoothScanningResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DevicePairingActivity extends VectronixNavigationBaseActivity {

    public DevicePairingActivity() {
        super(R.layout.activity_device_pairing);
    }

    public TextView tv_nav_title;
    private BLEHistoryManager bleHistoryManager = null;
    /**
     * Set only when a device outside the pairing history is tapped; bluetoothConnected reads it to
     * choose between PIN entry and a plain refresh, and clears it once PIN entry is queued.
     */
    private boolean pairRequest = false;
    /**
     * onPause cancels and nulls this timer, and each new pairing attempt replaces it with a fresh
     * Timer, because a cancelled Timer cannot schedule again.
     */
    private Timer pairingTimeout = new Timer();
    /**
     * The row most recently tapped. The PIN callbacks save, reconnect or drop it.
     */
    private BTDevice selectedDevice;
    /**
     * Created in onResume and cancelled in onPause, so the list only refreshes while the screen is
     * in front.
     */
    private Timer refreshList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tv_nav_title = findViewById(R.id.navTitle);
        disableAutoConnect();
        bleHistoryManager = ((VectronixShootingSolutions) getApplication()).bleHistoryManager;

        this.setTitle(this.getString(R.string.pairingListLabel));

        //init help page
        helpUrl = "file:///android_asset/help_english_pairing.html";

        tv_nav_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title acts as a back link: it opens MainActivity with no transition
                // animation and finishes this screen.
                Intent intent = new Intent(DevicePairingActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // scanStarted guards against starting a second scan when the screen resumes while one is
        // already running.
        if (!scanStarted) {
            startBluetoothScanning();
        }

        // A new Timer is needed on every resume because onPause cancelled the previous one; it
        // first fires after one second and then once a second.
        refreshList = new Timer();
        refreshList.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refreshExternal();
            }
        }, 1000, 1000);

        if (iv_ble != null) {
            iv_ble.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pairingTimeout != null) {
            try {
                pairingTimeout.cancel();
                // Nulling lets bluetoothConnected skip the cancel once the screen has paused.
                pairingTimeout = null;
            } catch (Exception ex) {
            }
        }
        if (refreshList != null) {
            try {
                refreshList.cancel();
                refreshList = null;
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // Only devices seen within the last five seconds count as available. For example, at now =
        // 100000 the threshold is 95000, so a device with discoveredAt 94000 is left out.
        long thresholdTimestamp = System.currentTimeMillis() - 5000;
        LinearLayout ll_active = findViewById(R.id.ll_active);
        // All three containers are emptied first, so each refresh rebuilds the rows from scratch
        // and repeated timer ticks never duplicate them.
        ll_active.removeAllViews();

        LinearLayout ll_availableList = findViewById(R.id.ll_availableList);
        ll_availableList.removeAllViews();

        LinearLayout ll_previousList = findViewById(R.id.ll_previousList);
        ll_previousList.removeAllViews();

        // The active row needs both name and address to be non-null and non-empty; unpairing sets
        // both to "", which routes here to the disconnected label.
        if (BluetoothLeService.rangefinderName != null && BluetoothLeService.rangefinderAddress != null && !BluetoothLeService.rangefinderName.equals("") && !BluetoothLeService.rangefinderAddress.equals("")) {
            BTDevice activeBTDevice = new BTDevice();
            activeBTDevice.name = BluetoothLeService.rangefinderName;
            activeBTDevice.address = BluetoothLeService.rangefinderAddress;
            addDevice(ll_active, activeBTDevice, true, true);
            ((TextView) findViewById(R.id.pairedDeviceLabel)).setText(this.getString(R.string.pairedDeviceConnected));
        } else {
            ((TextView) findViewById(R.id.pairedDeviceLabel)).setText(this.getString(R.string.pairedDeviceDc));
        }

        if (BluetoothScanningResult.devices.size() > 0) {
            // Sorts the shared scan list in place by descending rssi, so the strongest signal
            // comes first: rssi -40 sorts before -70.
            Collections.sort(BluetoothScanningResult.devices, new Comparator<BTDevice>() {
                @Override
                public int compare(BTDevice s1, BTDevice s2) {
                    if (s1.rssi > s2.rssi)
                        return -1;
                    else if (s1.rssi < s2.rssi)
                        return 1;
                    return 0;
                }
            });
            int counter = 0;
            // Stops once five rows are added, skipping devices already in the history, stale
            // entries and the address of the active rangefinder.
            for (int i = 0; i < BluetoothScanningResult.devices.size() && counter < 5; i++) {
                if (!isPreviouslyPaired(BluetoothScanningResult.devices.get(i)) && BluetoothScanningResult.devices.get(i).discoveredAt > thresholdTimestamp && !BluetoothScanningResult.devices.get(i).address.equals(BluetoothLeService.rangefinderAddress)) {
                    addDevice(ll_availableList, BluetoothScanningResult.devices.get(i));
                    counter++;
                }
            }
        }

        // A separate counter caps the history section at five rows, excluding the active device;
        // if no row is added, the whole section is hidden.
        int counter = 0;
        List<BTDevice> previouslyPairedDevices = BLEHistoryManager.getDevices();
        for (int i = 0; i < previouslyPairedDevices.size() && counter < 5; i++) {
            //do not display if is the same as active device
            if (!previouslyPairedDevices.get(i).address.equals(BluetoothLeService.rangefinderAddress)) {
                // A history row counts as available when its address is anywhere in the scan
                // results, regardless of the five second freshness window.
                addDevice(ll_previousList, previouslyPairedDevices.get(i), isAvailable(previouslyPairedDevices.get(i)));
                counter++;
            }
        }
        if (counter == 0) {
            findViewById(R.id.ll_previous).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_previous).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches by address against the stored history with a linear scan; the name is ignored.
     */
    public boolean isPreviouslyPaired(BTDevice bt) {
        List<BTDevice> devices = BLEHistoryManager.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).address.equals(bt.address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by address against the current scan list; it applies no discovery-time check.
     */
    public boolean isAvailable(BTDevice bt) {
        for (int i = 0; i < BluetoothScanningResult.devices.size(); i++) {
            if (BluetoothScanningResult.devices.get(i).address.equals(bt.address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for an available, inactive row.
     */
    public void addDevice(final LinearLayout parent, final BTDevice device) {
        addDevice(parent, device, true, false);
    }

    public void addDevice(final LinearLayout parent, final BTDevice device, boolean available) {
        addDevice(parent, device, available, false);
    }

    /**
     * Inflates one row and picks its style from isActive. The active row is orange and always
     * offers unpair. Other rows are white and show the unpair button only when the device is in
     * the history.
     */
    public void addDevice(final LinearLayout parent, final BTDevice device, boolean available, boolean isActive) {
        Log.i("Add Device", device.getName());
        // Inflate the row layout
        LinearLayout childView = (LinearLayout) getLayoutInflater().inflate(R.layout.pairing_row, parent, false);
        ((TextView) childView.findViewById(R.id.deviceTitle)).setText(device.getName());
        if (isActive) {
            childView.setBackgroundResource(R.drawable.custombordersquareorange);
            childView.findViewById(R.id.unpairDeviceButton).setVisibility(View.VISIBLE);
            childView.findViewById(R.id.unpairDeviceButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unpairing the active device clears both stored preferences and the static
                    // fields, disconnects, and re-renders, so refresh shows the disconnected
                    // label.
                    app().clearMeta();
                    //clear ble settings
                    prefs.editPreferences().putString("ballisticsRangefinderName", null).commit();
                    prefs.editPreferences().putString("ballisticsRangefinderAddress", null).commit();
                    BluetoothLeService.rangefinderAddress = "";
                    BluetoothLeService.rangefinderName = "";
                    BluetoothLeService.mBluetoothLeService.disconnect();
                    refresh();
                }
            });
        } else {
            childView.setBackgroundResource(R.drawable.custombordersquarewhite);
            if (isPreviouslyPaired(device)) {
                childView.findViewById(R.id.unpairDeviceButton).setVisibility(View.VISIBLE);
                childView.findViewById(R.id.unpairDeviceButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //forget the saved pairing
                        btService.removeSavedDevice(device);
                        // Forgetting removes the device from the service's saved devices and from
                        // the history. Saving then persists the shorter history before the lists
                        // are rebuilt.
                        bleHistoryManager.removeDevice(device);
                        bleHistoryManager.saveDevices();

                        refresh();
                    }
                });
            } else {
                childView.findViewById(R.id.unpairDeviceButton).setVisibility(View.GONE);
            }
        }
        if (!isActive && selectedDevice != null && selectedDevice.address.equals(device.address)) {

        }
        parent.addView(childView);
        // Tapping does nothing when the device's name matches the current rangefinder name; the
        // comparison is by name, not by address.
        childView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (BluetoothLeService.rangefinderName == null || !BluetoothLeService.rangefinderName.equals(device.getName())) {
                        BLEHistoryManager.getDevices();
                        if (isPreviouslyPaired(device)) {
                            //previous paired, connect directly
                            app().clearMeta();
                            // For a known device, setPairedDevice stores it before connect is
                            // called, so no PIN is asked and bluetoothConnected only refreshes
                            // because pairRequest stays false.
                            selectedDevice = device;
                            //save device
                            setPairedDevice(selectedDevice);
                            BluetoothLeService.mBluetoothLeService.connect(device);
                            refreshExternal();
                        } else {
                            selectedDevice = device;
                            pairRequest = true;

                            // The loader and timeout start only when connect returns true;
                            // otherwise pairRequest stays set with no loader shown.
                            if (BluetoothLeService.mBluetoothLeService.connect(device)) {
                                app().clearMeta();
                                BluetoothLeService.rx_lrf_data_dump = true;
                                showLoadingActivity(getString(R.string.pairing_connecting));
                                pairingTimeout = new Timer();
                                // If no connection arrives within 30000 ms, the loader is hidden
                                // and the link is dropped on the UI path via runExternal.
                                pairingTimeout.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runExternal(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingActivity();
                                                //time out, drop the connection
                                                BluetoothLeService.mBluetoothLeService.disconnect();
                                            }
                                        });
                                    }
                                }, 30000);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while starting a connection is logged, and the row stays as it
                    // was.
                    Log.e("Pairing", ex);
                }
            }
        });
    }

    @Override
    protected void bluetoothConnected() {
        super.bluetoothConnected();

        // Stops the pending 30 second timeout so that a connection arriving in time is not dropped
        // afterwards.
        if (pairingTimeout != null) {
            try {
                pairingTimeout.cancel();
            } catch (Exception ex) {

            }
        }

        // A pairing attempt in progress hides the loader and queues PIN entry for selectedDevice;
        // a direct reconnect just re-renders the lists.
        if (selectedDevice != null && pairRequest) {
            hideLoadingActivity();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    pairRequest = false;
                    runExternal(() -> showPinEntry(selectedDevice));
                }
            });
        } else {
            refresh();
        }
    }

    /**
     * A null argument leaves the static fields untouched, and their current values are still
     * written to preferences through the %s format. Both preference writes commit before the
     * device is added to the history and the history is saved.
     */
    public void setPairedDevice(BTDevice selectedDevice) {
        if (selectedDevice != null) {
            BluetoothLeService.rangefinderName = selectedDevice.getName();
            BluetoothLeService.rangefinderAddress = selectedDevice.getAddress();
        }
        prefs.editPreferences().putString("ballisticsRangefinderName", String.format("%s", BluetoothLeService.rangefinderName)).commit();
        prefs.editPreferences().putString("ballisticsRangefinderAddress", String.format("%s", BluetoothLeService.rangefinderAddress)).commit();

        bleHistoryManager.addDevice(selectedDevice);
        bleHistoryManager.saveDevices();
    }

    /**
     * Completes pairing after a correct PIN. It persists the device, marks the link connected,
     * stamps lastConnected and clears the data dump flag. It then confirms with a toast and
     * re-renders the lists.
     */
    @Override
    protected void validPinEntered() {
        super.validPinEntered();

        hideLoadingActivity();

        setPairedDevice(selectedDevice);
        app().clearMeta();

        BluetoothLeService.btConnected = true;
        selectedDevice.lastConnected = System.currentTimeMillis();
        BluetoothLeService.rx_lrf_data_dump = false;

        DevicePairingActivity.this.showExternalToast(this.getString(R.string.pairingCompleted));
        refresh();

        if (!BluetoothLeService.rx_lrf_data_dump) {
            // Queues a ":DD" event whose run asks the service to send a data dump from the newly
            // paired device.
            BluetoothLeService.sendMessage(new BTEvent(":DD") {
                @Override
                public void run() {
                    BluetoothLeService.mBluetoothLeService.sendDataDump();
                }
            });
        }
        // Scanning restarts after the pairing finishes so that the available list keeps updating.
        startBluetoothScanning();
        ((VectronixShootingSolutions) getApplication()).statsManager.LogAppEvent("PairedDevice");
    }

    /**
     * A wrong PIN saves nothing: it resets the dump flag, hides the loader, disconnects from the
     * candidate and resumes scanning.
     */
    @Override
    protected void invalidPinEntered() {
        app().clearMeta();
        BluetoothLeService.rx_lrf_data_dump = false;
        hideLoadingActivity();
        DevicePairingActivity.this.showExternalToast(DevicePairingActivity.this.getString(R.string.invalidPin));

        BluetoothLeService.mBluetoothLeService.disconnect();

        startBluetoothScanning();
    }

    @Override
    protected void pinDismissed() {
        app().clearMeta();
        BluetoothLeService.rx_lrf_data_dump = false;
        // Disconnects unless the dismissed device is already the saved rangefinder. Then, if an
        // address is stored, it reconnects to that rangefinder by name and address.
        if (selectedDevice == null || !selectedDevice.getAddress().equals(BluetoothLeService.rangefinderAddress)) {
            BluetoothLeService.mBluetoothLeService.disconnect();
        }
        if (BluetoothLeService.rangefinderAddress != null && !BluetoothLeService.rangefinderAddress.equals("")) {
            BluetoothLeService.mBluetoothLeService.connect(BluetoothLeService.rangefinderName, BluetoothLeService.rangefinderAddress);
        }
        startBluetoothScanning();
    }

    @Override
    protected void bluetoothDisconnected() {
        super.bluetoothDisconnected();
        app().clearMeta();
        // Clearing the shared scan results removes stale rows from the available list until new
        // scan results arrive.
        BluetoothScanningResult.devices.clear();
        refresh();
        startBluetoothScanning();
    }
}
