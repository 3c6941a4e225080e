/*
 * Base activity that gets Bluetooth and location permissions, binds the shared BluetoothLeService,
 * runs a BLE scan that fills BluetoothScanningResult.devices, and routes app broadcasts to
 * overridable hooks followed by refresh(). initBluetooth gets the adapter, asks the user once to
 * enable Bluetooth, then binds the service; when the service connects it is initialized,
 * autoConnect runs, and scanning starts if no device is connected. Scanning takes two steps:
 * scanLeDevice(true) sets requestStartScanning and calls requestPermissions, which starts the scan
 * at once when every permission is held, or else prompts the user so that
 * onRequestPermissionsResult starts it after a full grant. The btRestartDialog flag is shared by
 * the exit dialogs, so only one shows and further setup is skipped.
 */
package com.telradex.common.model;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.R;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BTService;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.DeviceService;
import com.telradex.common.environment.Weather;
import com.telradex.common.ui.DialogService;

public abstract class BluetoothBaseActivity extends DialogBaseActivity
{
    /**
     * Set when an exit dialog is shown; while true, initBluetooth, startBluetoothScanning and both
     * error dialogs do nothing. Only the location dialog's buttons set it back to false.
     */
    private boolean btRestartDialog = false;
    /**
     * When true, an ACTION_BT_CONNECTED broadcast leaves the scan running instead of stopping it.
     */
    protected boolean continueScanningOnConnect = false;
    /**
     * True from a startScan call until scanLeDevice(false); stopScan is only issued there while
     * this is set.
     */
    protected boolean scanStarted = false;
    /**
     * Set by scanLeDevice(true) and never cleared here, so any later full permission grant, in
     * requestPermissions or onRequestPermissionsResult, starts a scan.
     */
    protected boolean requestStartScanning = false;
    /**
     * Marks that the enable-Bluetooth request was already launched; if the adapter is still off on
     * the next initBluetooth pass, the restart dialog appears instead of a second request.
     */
    private Boolean didAskForBluetooth = false;

    public BluetoothBaseActivity()
    {
        super();
    }

    public BluetoothBaseActivity(int layoutId)
    {
        super(layoutId);
    }

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code that ties requestPermissions to onRequestPermissionsResult; results with any
     * other code are ignored by this class.
     */
    private int permissionRequestBluetooth = 87;

    /**
     * Device names watched for firmware recovery during scanning, compared without regard to case;
     * an empty array disables the check.
     */
    public String[] autoRecoverDFUName = new String[]{};
    /**
     * Lower-cased name of the last scanned device that matched autoRecoverDFUName; static, so it
     * outlives the activity instance.
     */
    public static String autoRecoverDiscovery = "";

    @Override
    protected void onStart()
    {
        super.onStart();

        // Prompts only when neither location permission is granted; if either one is held, nothing
        // is asked here and scanLeDevice asks later.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            this.requestPermissions();
        }
    }

    /**
     * Asks the bound service to run its connect thread when auto-connect is on; any exception,
     * including one from an unbound service, is swallowed, so the call then does nothing.
     */
    protected void autoConnect()
    {
        if (autoConnectEnabled)
        {
            try
            {
                BluetoothLeService.mBluetoothLeService.runConnectThread();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Also clears the service's bleThreadEnabled flag when the service is bound; clearing
     * autoConnectEnabled makes later autoConnect calls, including those from the scan callback, do
     * nothing.
     */
    protected void disableAutoConnect()
    {
        autoConnectEnabled = false;

        if (BluetoothLeService.mBluetoothLeService != null)
        {
            BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
        }
    }

    /**
     * Called by the host activity and again by btResult after the enable screen closes. Cases: no
     * adapter shows the restart dialog at once; adapter off on the first pass launches the enable
     * request and still binds; adapter still off after that request shows the dialog and returns.
     */
    protected void initBluetooth()
    {
        //region Reference Bluetooth
        try
        {
            if (!btRestartDialog)
            {
                // Initializes Bluetooth adapter.
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();

                if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled() && didAskForBluetooth))
                {
                    if (!btRestartDialog)
                    {
                        btRestartDialog = true;
                        // The dialog's action closes the task and the activity; btRestartDialog
                        // stays true, so later setup calls are skipped.
                        showAlertDialog(getResources().getString(R.string.hud_bt_required_dialog_title), getResources().getString(R.string.hud_bt_required_restart),
                                () ->
                                {
                                    finishAndRemoveTask();
                                    finish();
                                    return null;
                                });
                    }

                    return;
                }
                else
                {
                    // The enable screen is launched, and binding below goes ahead without waiting
                    // for the user's answer.
                    if (!mBluetoothAdapter.isEnabled())
                    {
                        didAskForBluetooth = true;
                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        btResult.launch(enableBTIntent);
                    }

                    Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                    // BIND_AUTO_CREATE creates the service if needed; mServiceConnection then
                    // stores the instance in the static BluetoothLeService.mBluetoothLeService.
                    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
        catch (Exception e)
        {
        }
        //endregion
    }

    /**
     * Looks up the saved rangefinder address on the adapter; returns null until initBluetooth has
     * set the adapter, or when no address is stored.
     */
    public BluetoothDevice getPairedDevice()
    {
        if (mBluetoothAdapter != null && BluetoothLeService.rangefinderAddress != null)
        {
            return mBluetoothAdapter.getRemoteDevice(BluetoothLeService.rangefinderAddress);
        }
        else
        {
            return null;
        }
    }

    /**
     * Delegates to the bound service's isReady; returns false while the service is unbound.
     */
    public boolean isBTConnected()
    {
        if (BluetoothLeService.mBluetoothLeService != null)
        {
            return BluetoothLeService.mBluetoothLeService.isReady();
        }
        else
        {
            return false;
        }
    }

    /**
     * Reads the adapter into locals rather than the fields, so it does not rely on initBluetooth
     * having run; it stores the scanner in the static field and hands off to scanLeDevice(true). A
     * SecurityException leads to a fresh permission request.
     */
    public void startBluetoothScanning()
    {
        if (!btRestartDialog)
        {
            try
            {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // Initializes Bluetooth adapter.
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null)
                {
                    bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    scanLeDevice(true);
                }
            }
            catch (SecurityException e)
            {
                requestPermissions();
            }
        }
    }

    /**
     * Each denied entry is classed by its permission name: a location permission sets
     * didDenyLocation, any other sets didDenyBluetooth. Example: denying only BLUETOOTH_SCAN shows
     * the Bluetooth error even though location was granted; denying both also shows the Bluetooth
     * error, because it is tested first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestBluetooth)
        {
            boolean didDenyBluetooth = false;
            boolean didDenyLocation = false;
            // The index j walks permissions in step with grantResults, which the platform returns
            // in the same order.
            int j = 0;

            for (int permissionResult : grantResults)
            {
                if (permissionResult == PackageManager.PERMISSION_DENIED)
                {
                    if (permissions[j].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[j].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        didDenyLocation = true;
                    }
                    else
                    {
                        didDenyBluetooth = true;
                    }
                }

                j++;
            }

            if (grantResults.length > 0 && !didDenyBluetooth && !didDenyLocation)
            {
                // All granted (a cancelled request has no results and grants nothing): send the
                // user to location settings if location is off. Otherwise cache latitude from the
                // last GPS fix.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // With location services off, the user is sent to the system location screen and
                // no latitude is read; the pending scan below still starts.
                if (!locationManager.isLocationEnabled())
                {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                else
                {
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (location != null)
                        {
                            // The last GPS latitude is written to both Preferences and DeviceData,
                            // so Environment sees it whichever source it loads.
                            Preferences.latitude = location.getLatitude();
                            DeviceData.latitude = Preferences.latitude;
                        }
                    }
                }

                // A grant that follows only the prompt from onStart, with no scan requested,
                // starts nothing.
                if (requestStartScanning)
                {
                    scanStarted = true;
                    BluetoothScanningResult.scanning = true;
                    bluetoothLeScanner.startScan(mLeScanCallback);

                    Log.i("BluetoothBaseActivity", "Scanning started.");
                }
            }
            else if (didDenyBluetooth)
            {
                showBTError();
            }
            else if (didDenyLocation)
            {
                showLocationError();
            }
        }
    }

    /**
     * Same restart dialog as in initBluetooth; its action closes the app and leaves
     * btRestartDialog set.
     */
    private void showBTError()
    {
        try
        {
            if (!btRestartDialog)
            {
                btRestartDialog = true;
                showAlertDialog(getResources().getString(R.string.hud_bt_required_dialog_title), getResources().getString(R.string.hud_bt_required_restart),
                        () ->
                        {
                            finishAndRemoveTask();
                            finish();
                            return null;
                        });
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Offers Cancel, which finishes the activity, or a button that opens this app's system
     * settings page and then finishes; both reset btRestartDialog so the dialog can appear again.
     */
    private void showLocationError()
    {
        try
        {
            if (!btRestartDialog)
            {
                btRestartDialog = true;

                DialogService.showConfirmDialog(this,
                        getString(R.string.hud_location_required_dialog_title),
                        getString(R.string.hud_location_required_restart),
                        new DialogService.DialogResultInterface()
                        {
                            @Override
                            public void onResult(int result)
                            {
                                finish(); //Close the app
                                btRestartDialog = false;
                            }
                        },
                        new DialogService.DialogResultInterface()
                        {
                            @Override
                            public void onResult(int result)
                            {
                                //Open application level settings
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                BluetoothBaseActivity.this.finish();
                                btRestartDialog = false;
                            }
                        },
                        getString(R.string.ct_dialog_cancel),
                        getString(R.string.ct_opensettings));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starting never calls startScan directly: it records the request and lets requestPermissions
     * start the scan once every needed permission is held. Stopping clears the shared scanning
     * flag and calls stopScan only if a scan was started and both scanner and callback exist.
     */
    public void scanLeDevice(boolean start)
    {
        if (start)
        {
            requestStartScanning = true;
            requestPermissions();
            Log.i("BluetoothActivity","Request Start scanning.");
        }
        else
        {
            if (scanStarted)
            {
                BluetoothScanningResult.scanning = false;

                if (mLeScanCallback != null && bluetoothLeScanner != null)
                {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }

                scanStarted = false;
                Log.i("BluetoothBaseActivity","Scanning stopped.");
            }
        }
    }

    /**
     * The permission set depends on the platform level: from Android 12 (S), the runtime
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT plus both location permissions; before that, the legacy
     * BLUETOOTH plus both location permissions. If all are held and a scan is pending it starts
     * here; otherwise the system prompt appears and onRequestPermissionsResult continues.
     */
    protected void requestPermissions()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                {
                    if (requestStartScanning)
                    {
                        scanStarted = true;
                        BluetoothScanningResult.scanning = true;
                        // Scans with no filters or settings, so every advertiser in range reaches
                        // mLeScanCallback.
                        bluetoothLeScanner.startScan(mLeScanCallback);

                        Log.i("BluetoothBaseActivity", "Scanning started.");
                    }
                }
                else
                {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                    }, permissionRequestBluetooth);
                }
            }
            else
            {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
                {
                    if (requestStartScanning)
                    {
                        scanStarted = true;
                        BluetoothScanningResult.scanning = true;
                        bluetoothLeScanner.startScan(mLeScanCallback);

                        Log.i("BluetoothBaseActivity", "Scanning started.");
                    }
                }
                else
                {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH
                    }, permissionRequestBluetooth);
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Cleared only by disableAutoConnect; it gates autoConnect and the reconnect when the saved
     * rangefinder is first seen in the device list.
     */
    protected boolean autoConnectEnabled = true;
    public boolean autoRecoverDFU = false;
    /**
     * Static, so the scanner stored by startBluetoothScanning is shared with later stop calls and
     * with onPause, across activity instances.
     */
    static BluetoothLeScanner bluetoothLeScanner;
    protected BTService btService;
    protected LanguageHandler language;

    protected void deviceDiscovered(BluetoothDevice device)
    {
    }

    protected void validPinEntered()
    {
    }

    protected void invalidPinEntered()
    {
    }

    protected void pinDismissed()
    {
    }

    /**
     * Forwards to btService with three callbacks mapped to validPinEntered, invalidPinEntered and
     * pinDismissed; a subclass must set btService before calling this.
     */
    protected void showPinEntry(BTDevice device)
    {
        btService.showPinEntry(this, device, () ->
        {
            validPinEntered();
            return null;
        }, () ->
        {
            invalidPinEntered();
            return null;
        }, () ->
        {
            pinDismissed();
            return null;
        });
    }

    protected void sensorsUpdated()
    {
    }

    /**
     * For each advertisement: build a BTDevice, fill a missing name from the scan record, drop
     * nameless devices, notify deviceDiscovered, broadcast the recovery action for names in
     * autoRecoverDFUName, then insert or update valid devices in BluetoothScanningResult.devices
     * by address.
     */
    ScanCallback mLeScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            BTDevice btDevice = new BTDevice(device, result.getRssi(), System.currentTimeMillis(), DeviceService.getDeviceType(device.getName(), null));

            String deviceName = device.getName();

            // When the device has no name, the advertised name in the scan record is tried; any
            // failure, such as a missing record, leaves it null.
            if (deviceName == null)
            {
                try
                {
                    deviceName = result.getScanRecord().getDeviceName();
                    btDevice.name = deviceName;
                }
                catch (Exception e)
                {
                }
            }

            //region DFU autorecovery
            if (deviceName == null)
            {
                // Nameless devices are ignored entirely, both for recovery matching and for the
                // device list.
                return;
            }

            Log.d("LE-Scan", "Device: " + deviceName);

            deviceDiscovered(device);

            if (autoRecoverDFUName != null && autoRecoverDFUName.length > 0)
            {
                for (int i = 0; i < autoRecoverDFUName.length; i++)
                {
                    // The match ignores case, so "ABC" in the list matches an advertised "abc";
                    // one broadcast is sent for each match on every advertisement seen.
                    if (autoRecoverDFUName[i].toLowerCase().equals(deviceName.toLowerCase()))
                    {
                        autoRecoverDiscovery = deviceName.toLowerCase();

                        Intent foundIntent = new Intent();
                        foundIntent.setAction("com.ab.broadcast.ACTION_FIRMWARE_RECOVERY");
                        sendBroadcast(foundIntent);
                    }
                }
            }
            //endregion

            if (DeviceService.isValidDevice(btDevice))
            {
                boolean replaced = false;
                boolean added = false;

                // Every entry with the same address is replaced by the fresh BTDevice, which keeps
                // RSSI and timestamp current without growing the list.
                for (int i = 0; i < BluetoothScanningResult.devices.size(); i++)
                {
                    if (BluetoothScanningResult.devices.get(i).getAddress().equals(device.getAddress()))
                    {
                        BluetoothScanningResult.devices.set(i, btDevice);
                        replaced = true;
                    }
                }

                if (!replaced)
                {
                    BluetoothScanningResult.devices.add(btDevice);
                    added = true;

                    // The first time the saved rangefinder enters this list, autoConnect runs,
                    // unless the service's connect thread is already running.
                    if (btDevice.address.equals(BluetoothLeService.rangefinderAddress))
                    {
                        if (autoConnectEnabled && !BluetoothLeService.rangefinder_connect_thread_running)
                        {
                            autoConnect();
                        }
                    }

                    Log.d("LE-Scan", "Rangefinder count: " + BluetoothScanningResult.devices.size());
                }

                // Logging and refresh happen only for a new device; updates to devices already
                // listed do not trigger a redraw.
                if (added)
                {
                    Log.i("LE-Scan", "Found NEW Rangefinder: " + deviceName);

                    for (int i = 0; i < BluetoothScanningResult.devices.size(); i++)
                    {
                        Log.d("LE-Scan", "Devices (" + i + "):  " + BluetoothScanningResult.devices.get(i).getName());
                    }
                }

                if (added)
                {
                    refreshExternal();
                }
            }
        }
    };

    /**
     * The binding callbacks publish the service through the static mBluetoothLeService that the
     * other methods read; if initialize fails, the activity finishes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            BluetoothLeService.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!BluetoothLeService.mBluetoothLeService.initialize())
            {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            else
            {
                autoConnect();

                try
                {
                    // Scans only when no device is connected; an exception from the state check is
                    // swallowed and scanning is skipped.
                    if (BluetoothLeService.mBluetoothLeService.getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                    {
                        startBluetoothScanning();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            BluetoothLeService.mBluetoothLeService = null;
        }
    };

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> btResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            //Re-run Bluetooth setup after the enable request
            initBluetooth();
        }
    });

    /**
     * Subclasses call this to receive the actions in makeGattUpdateIntentFilter; onPause
     * unregisters without checking, so each pause must be preceded by a registration.
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts.
     */
    protected void registerForBluetoothNotifications()
    {
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches by action string to one hook; actions in the filter with no branch, such
            // as ACTION_GATT_CONNECTED, reach no hook but still cause refresh().
            final String action = intent.getAction();

            try
            {
                if ("ACTION_BT_CONNECTED".equals(action))
                {
                    Log.i("LA", "Bluetooth connected");

                    // Scanning stops once a device connects, unless the subclass asked to keep it
                    // running.
                    if (!continueScanningOnConnect)
                    {
                        scanLeDevice(false);
                    }

                    bluetoothConnected();
                }
                else if ("ACTION_BT_ERROR".equals(action))
                {
                    Log.i("LA", "BT Error, try restarting bluetooth");
                }
                else if ("ACTION_GATT_DISCONNECTED".equals(action))
                {
                    bluetoothDisconnected();
                }
                else if ("com.ab.broadcast.SOLVER_CHANGED".equals(action))
                {
                    bluetoothSolverChanged();
                }
                else if ("com.ab.broadcast.RX".equals(action))
                {
                    rxReceived(intent);
                }
                else if ("com.ab.broadcast.SENSOR_UPDATED".equals(action))
                {
                    sensorsUpdated();
                }
                else if ("com.ab.broadcast.ACTION_GET_RFSETTINGS".equals(action))
                {
                    rangefinderSettingsUpdated();
                }
                else if ("com.ab.broadcast.WEATHER_UPDATED".equals(action))
                {
                    // A missing or mistyped weather extra reaches the hook as null instead of
                    // aborting the dispatch.
                    try
                    {
                        Weather weather = (Weather) intent.getSerializableExtra("weather");
                        weatherUpdated(weather);
                    }
                    catch (Exception ex)
                    {
                        weatherUpdated(null);
                    }
                }
                else if ("ACTION_WEATHERSETTINGS_CHANGED".equals(action))
                {
                    weatherPreferencesChanged();
                }
            }
            catch (Exception ex)
            {
                Log.e("Gatt Receiver", ex.getLocalizedMessage());
            }

            // Runs after every broadcast, even when a hook threw.
            refresh();
        }
    };

    /**
     * Redraw hook that subclasses implement; called after each broadcast and, through
     * refreshExternal, when the scan adds a new device.
     */
    public abstract void refresh();

    //region Broadcast Receiver Interface
    public void rxReceived(Intent intent)
    {
        //Do nothing
    }

    protected void bluetoothConnected()
    {
    }

    protected void bluetoothDisconnected()
    {
    }

    protected void bluetoothSolverChanged()
    {
    }

    protected void rangefinderSettingsUpdated()
    {
    }

    protected void weatherUpdated(Weather weather)
    {
    }

    protected void weatherPreferencesChanged()
    {
    }

    //endregion

    @Override
    protected void onPause()
    {
        // Stops any scan and unregisters the receiver; scanStarted and
        // BluetoothScanningResult.scanning keep their values.
        super.onPause();

        try
        {
            if (bluetoothLeScanner != null)
            {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
        catch (Exception e)
        {
        }

        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Built fresh on each registration; the app-defined action strings must exactly match those
     * the senders use.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_BT_CONNECTED");
        intentFilter.addAction("ACTION_BT_ERROR");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_INVALID");
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);

        intentFilter.addAction("com.ab.broadcast.RX");
        intentFilter.addAction("com.ab.broadcast.SOLVER_CHANGED");
        intentFilter.addAction("com.ab.broadcast.SENSOR_UPDATED");
        intentFilter.addAction("com.ab.broadcast.ACTION_GET_RFSETTINGS");
        intentFilter.addAction("com.ab.broadcast.WEATHER_UPDATED");
        intentFilter.addAction("ACTION_WEATHERSETTINGS_CHANGED");

        return intentFilter;
    }

    /**
     * Posts refresh through UIHandler instead of calling it directly from the scan callback.
     */
    protected void refreshExternal()
    {
        UIHandler.post(() ->
        {
                refresh();
        });
    }
}
