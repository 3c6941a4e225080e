/*
 * Application class that wires the app to a Bluetooth rangefinder and keeps the app's state in
 * step with it. onCreate registers comma-separated message handlers chosen by message prefix, a
 * recurring heartbeat, a device filter and the supported device types. bindResources builds the
 * managers, seeds the shared device-data statics from stored weather values and unit preferences,
 * and starts a one-time news fetch. The handlers parse device messages into those statics, the
 * weather manager and SharedPreferences, and some broadcast intents so the UI can refresh. Target
 * slots move both ways through the "targetCardTarget<n>" preferences. Outgoing requests and the
 * :TS handler meet at LAST_TARGET_RECEIVED.
 */
package com.ab.vectronix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.ab.vectronix.model.CalData;
import com.ab.vectronix.model.Target;
import com.ab.vectronix.model.VectorXDeviceFilter;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixStopwatch;
import com.ab.vectronix.service.VectronixNewsClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telradex.common.BLEHistoryManager;
import com.telradex.common.CustomTermsManager;
import com.telradex.common.EulaManager;
import com.telradex.common.GPSTargetManager;
import com.telradex.common.Globals;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.ManagerBase;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.ProfileManager;
import com.telradex.common.WeatherManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.DeviceService;
import com.telradex.common.bluetooth.GattAttributes;
import com.telradex.common.bluetooth.MetaDataManager;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTMessageHandler;
import com.telradex.common.model.BTRecurringEvent;
import com.telradex.common.model.CommonToolsApplication;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.LocaleBaseActivity;
import com.telradex.common.model.MetaDataCallback;
import com.telradex.common.model.MetaDataField;
import com.telradex.common.model.Profile;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.string.ABStringTokenizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;

public class VectronixShootingSolutions extends CommonToolsApplication {
    public static final String PREFS_RANGECARD_EMAIL = "leica_rangecard_email";

    public static int LAST_NEWS_TIME = 0;
    /**
     * Written by the :TS handler with the slot index it just parsed, and polled by
     * wait_for_target. The start value -1 matches none of the slot indexes 0 to 25.
     */
    public static long LAST_TARGET_RECEIVED = -1L;
    /**
     * Static, so the news fetch in bindResources runs at most once per process, even if
     * bindResources runs again.
     */
    public static boolean hasCheckedNews = false;
    public static String user_email = "";

    /**
     * These managers stay null until bindResources runs, because onCreate does not create them.
     */
    public LocalProfileManager profileManager = null;
    public BLEHistoryManager bleHistoryManager = null;
    public GPSTargetManager gpsTargetManager = null;

    //firmware
    public static int     BMDVersion     = 175;

    //SharedPreference Keys
    public static final String PREF_SYNCLIST = "vectronix-synclist";
    /**
     * getTargetUID returns "0" for this key when nothing is stored. The :BS handler treats a
     * device UUID of "0" as a cleared target set.
     */
    public String PREF_TARGET_UID = "vectronix-target-uid";
    /**
     * The sync keys are never used bare. The setters and getters add "_" plus the current
     * rangefinder address, and the checksum variants also add "_" plus a caller key, so each
     * paired device keeps its own record.
     */
    public String PREF_LASTSYNC = "vectronix-last-sync";
    public String PREF_LASTSYNCCHECKSUM  = "vectronix-last-sync-checksum";
    /**
     * The news timestamp, its downloaded JSON and the last-viewed timestamp are kept under three
     * separate keys. Each is read back with a default of 0 or "".
     */
    public String PREF_LAST_NEWS = "vectronix-last-news";
    public String PREF_LAST_NEWSDATA = "vectronix-last-newsjson";
    public String PREF_LAST_VIEWEDNEWS = "vectronix-last-viewednews";

    //Broadcast Intent Actions
    public static final String ACTION_TARGET_SYNC = "ACTION_TARGET_SYNC";
    public static final String ACTION_STOPWATCH_UPDATED = "ACTION_STOPWATCH_UPDATED";
    /**
     * Broadcast by the news thread only after both the timestamp and the JSON are stored, so
     * receivers can read them straight away.
     */
    public static final String ACTION_NEWS_UPDATED = "ACTION_NEWS_UPDATED";

    /**
     * Created in onCreate. The :SW handler still checks it for null before use.
     */
    public VectronixStopwatch stopwatch = null;

    /**
     * Cache of the server metadata fields for the connected device. The :VR callback and the :RC
     * metadata fetch replace it, clearMeta empties it, and getMetaCalibrationData scans it. Null
     * means nothing is loaded yet.
     */
    public MetaDataField[] metadata = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The root application is set before any handler or manager is registered, so the code
        // that follows can already reach it.
        LocaleBaseActivity.rootApplication = this;
        BluetoothLeService.rxHandlers.add(new DeviceData());

        ManagerBase.SSOApp = "Vectronix";
        stopwatch = new VectronixStopwatch(this);

        Preferences.SOLVER_MINLEVEL = 2;

        // The secure ANDROID_ID is read once at start-up and kept in a global for later use.
        Globals.androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The EULA and custom terms managers are built before checkTermsVersion. Its background
        // thread calls CustomTermsManager.getInstance() to store the version it fetches.
        new EulaManager(2, getString(R.string.eula_path), this);
        new CustomTermsManager("VSS", 1, this);
        checkTermsVersion();

        // Recurring event built with 5000 as its interval argument. Its body runs only after the
        // first :BS report has arrived.
        BluetoothLeService.registerBTHandler(btGSHeartbeat);
        BluetoothLeService.gattHandlers.add(new GattAttributes());
        // Seven handlers go into one list. Each claims messages that start with the prefix passed
        // to its constructor.
        VectronixDeviceData.handlers.add(btBS);
        VectronixDeviceData.handlers.add(btSL);
        VectronixDeviceData.handlers.add(btGS);
        VectronixDeviceData.handlers.add(btTS);
        VectronixDeviceData.handlers.add(btSW);
        VectronixDeviceData.handlers.add(btVR);
        VectronixDeviceData.handlers.add(btRC);

        // The filter is added before registerDevices runs, so device scanning has both in place
        // before the lifecycle observer is attached.
        BluetoothLeService.devicesFilters.add(new VectorXDeviceFilter());
        registerDevices();

        // Registers this application as an observer of the whole process's lifecycle rather than
        // of any one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // The application context is passed on, not this, so the device-data code holds a
        // process-wide context.
        VectronixDeviceData.SetContext(getApplicationContext());
        ProfileManager.filterTags = "vss";
    }

    /**
     * Created in bindResources. The :BS handler uses it without a null check, so :BS messages must
     * not be handled before bindResources has run.
     */
    public WeatherManager weatherManager;

    @Override
    public void bindResources(Context context){
        // preferencesManager is read by the managers and unit code below but is never assigned in
        // this class, so the base call runs first.
        super.bindResources(context);

        profileManager = new LocalProfileManager(context, preferencesManager);
        bleHistoryManager = new BLEHistoryManager(context, preferencesManager);
        gpsTargetManager = new GPSTargetManager(context);

        weatherManager = new WeatherManager(context);
        // Seeds the device-data statics from the last stored weather values, so outgoing messages
        // have values before any :BS or :GS arrives.
        VectronixDeviceData.wd = weatherManager.getWindDirection();
        VectronixDeviceData.temp = weatherManager.getTemperature();
        VectronixDeviceData.pressure = weatherManager.getPressure();
        VectronixDeviceData.humidity = weatherManager.getHumidity();
        VectronixDeviceData.ws1 = weatherManager.getWindSpeed();
        VectronixDeviceData.ws2 = weatherManager.getWindSpeed2();
        // Converts the stored unit preferences into device unit codes. The :BS handler later does
        // the reverse through updateUnitPreferences.
        initDeviceData();

        if(hasCheckedNews == false) {
            hasCheckedNews = true;

            // The news requests run on a raw background thread, because network calls are not
            // allowed on the main thread.
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    VectronixNewsClient newsClient = new VectronixNewsClient();

                    String timestampString = newsClient.getData();

                    // A null or empty reply skips everything, so neither news preference is
                    // written and no broadcast is sent. Otherwise the reply is trimmed, for
                    // example " 42\n" becomes "42", and parsed as a long.
                    if(timestampString != null && !timestampString.equals("")) {
                        setLastNews(Long.parseLong(timestampString.trim()));

                        // The timestamp is stored before the download, so the timestamp can be
                        // newer than the JSON until setLastNewsData runs.
                        String newsJson = newsClient.download();

                        setLastNewsData(newsJson);

                        Intent intent = new Intent(ACTION_NEWS_UPDATED);
                        sendBroadcast(intent);
                    }
                }
            }.start();
        }
    }

    /**
     * Called from onCreate after the device filter is added, this registers the three supported
     * device entries with DeviceService. Each entry is built with version 1 and a null last
     * argument.
     */
    private void registerDevices(){
        DeviceService.addDevice(new ABSupportedDevice(1, "TRTN", "VectorX-DevBoard", null));
        DeviceService.addDevice(new ABSupportedDevice(1, "LRF", "REMOVE ME", null));
        DeviceService.addDevice(new ABSupportedDevice(1, "VSS", "VectorX", null));
    }

    /**
     * Pushes the active profile to the connected rangefinder. With no active profile nothing is
     * sent and sync_needed keeps its value.
     */
    public void sync(){
        Log.i("APP", "Sync Profile");

        Profile curProfile = LocalProfileManager.getActiveProfile();

        if(curProfile != null) {
            // The cast assumes the active profile is a GunProfile. Any other Profile subtype
            // throws ClassCastException here, before anything is sent.
            Globals.curProfile = (GunProfile)curProfile;

            // Settings go first, then the muzzle-velocity table. sync_needed is cleared only after
            // both calls return.
            BluetoothLeService.mBluetoothLeService.sendRangefinderSettings();
            BluetoothLeService.mBluetoothLeService.send_mvtemp_table(Globals.curProfile);

            BluetoothLeService.sync_needed = false;
        }
    }

    public void setLastNews(long timestamp){
        // apply() writes the preference asynchronously. A read straight afterwards through the
        // same preferences object still sees the new value.
        preferencesManager.editPreferences().putLong(PREF_LAST_NEWS, timestamp).apply();
    }

    public long getLastNews(){
        // Returns 0 when no news timestamp has ever been stored.
        return preferencesManager.preferences().getLong(PREF_LAST_NEWS, 0);
    }

    public void setLastNewsData(String newsJSON){
        preferencesManager.editPreferences().putString(PREF_LAST_NEWSDATA, newsJSON).apply();
    }

    public String getLastNewsData(){
        // Returns "" when no news JSON has been downloaded yet.
        return preferencesManager.preferences().getString(PREF_LAST_NEWSDATA, "");
    }

    public void setLastViewedNews(long timestamp){
        preferencesManager.editPreferences().putLong(PREF_LAST_VIEWEDNEWS, timestamp).apply();
    }

    public long getLastViewedNews(){
        return preferencesManager.preferences().getLong(PREF_LAST_VIEWEDNEWS, 0);
    }

    public void setLastSync(long timestamp){
        // The key is the prefix plus "_" plus the rangefinder address. If the address is null,
        // Java string concatenation adds the text "null", so all unknown devices share one key.
        preferencesManager.editPreferences().putLong(PREF_LASTSYNC + "_" + BluetoothLeService.rangefinderAddress, timestamp).apply();
    }
    public long getLastSync(){
        return preferencesManager.preferences().getLong(PREF_LASTSYNC + "_" + BluetoothLeService.rangefinderAddress, 0);
    }

    /**
     * The array is stored as a Gson JSON array string under a single key. For example {"a","b"} is
     * stored as ["a","b"].
     */
    public void setSyncList(String[] syncList){
        Gson gson = new Gson();
        String json = gson.toJson(syncList);

        preferencesManager.editPreferences().putString(PREF_SYNCLIST, json).apply();
    }

    /**
     * Reverses setSyncList. With nothing stored the default "" reaches Gson, which returns null
     * for empty input, so callers must handle a null array.
     */
    public String[] getSyncList(){

        Gson gson = new Gson();
        String json =preferencesManager.preferences().getString(PREF_SYNCLIST, "");
        // The anonymous TypeToken subclass captures String[] as the target type for Gson.
        Type listType = new TypeToken<String[]>() {}.getType();

        return gson.fromJson(json, listType);
    }

    /**
     * The timestamp and the checksum are stored under parallel keys that share the same address
     * and key suffix. Each uses its own editor and apply(), so they are two separate writes.
     */
    public void setLastSync(long timestamp, String key, String checksum){
        preferencesManager.editPreferences().putLong(PREF_LASTSYNC + "_" + BluetoothLeService.rangefinderAddress + "_" + key, timestamp).apply();
        preferencesManager.editPreferences().putString(PREF_LASTSYNCCHECKSUM + "_" + BluetoothLeService.rangefinderAddress + "_" + key, checksum).apply();
    }

    /**
     * Returns the stored timestamp only when the caller's checksum equals the stored one.
     * Otherwise it returns 0, so changed content reads as never synced. For example, stored "abc"
     * asked with "abd" gives 0, and a null checksum always gives 0 because "".equals(null) and
     * String.equals(null) are false.
     */
    public long getLastSync(String key, String checksum){
        String compareChecksum = preferencesManager.preferences().getString(PREF_LASTSYNCCHECKSUM + "_" + BluetoothLeService.rangefinderAddress + "_" + key, "");

        if(compareChecksum.equals(checksum)){
            return preferencesManager.preferences().getLong(PREF_LASTSYNC + "_" + BluetoothLeService.rangefinderAddress + "_" + key, 0);
        }else {
            return 0L;
        }
    }

    public void setTargetUID(String uid){
        preferencesManager.editPreferences().putString(PREF_TARGET_UID, uid).apply();
    }
    public String getTargetUID(){
        // "0" is returned when no UID has been stored.
        return preferencesManager.preferences().getString(PREF_TARGET_UID, "0");
    }

    /**
     * Writes all 26 target slots, 0 to 25, from preferences to the device. An empty slot sends a
     * blank Target, so stale device slots are overwritten. A slot is skipped, with no retry, when
     * the service is not ready. Any exception ends the method, leaving the remaining slots unsent
     * and send_bs not called.
     */
    public void sendAllTargets(){
        int i = 0;
        try {
            for(; i < 26; i++){
                if(BluetoothLeService.mBluetoothLeService.isReady()) {
                    String targetJson = preferencesManager.getPreferences().preferences().getString("targetCardTarget" + String.valueOf(i), "");

                    if(!targetJson.equals("")) {
                        VectronixDeviceData.send_target_immediate(i, Target.FromJSON(targetJson));
                    }else {
                        VectronixDeviceData.send_target_immediate(i, new Target());
                    }
                }
            }
            // The stored UID is copied into the device-data statics before send_bs, so that call
            // sees the app's UUID rather than the last one the device reported.
            VectronixDeviceData.targetsUUID = getTargetUID();
            VectronixDeviceData.send_bs();
        }catch (Exception e){ }
    }

    /**
     * Requests each of the 26 slots in turn and waits for the matching :TS, whose handler writes
     * the slot preference. A timeout does not stop the loop: the next slot is requested and the
     * missed slot keeps its old value. Afterwards the device's last reported UUID is stored
     * locally and the settings are sent back.
     */
    public void receiveAllTargets(){
        int i = 0;
        try {
            for(; i < 26; i++){
                if(BluetoothLeService.mBluetoothLeService.isReady()) {
                    VectronixDeviceData.request_target(i);
                    wait_for_target(i);
                }
            }
            setTargetUID(VectronixDeviceData.targetsUUID);
            VectronixDeviceData.send_bs();
        }catch (Exception e){ }
    }

    /**
     * Returns as soon as the :TS handler reports targetID, or after 75 sleeps of 10 ms, roughly
     * 750 ms plus scheduling delay. The shared value is not reset first, so if it already equals
     * targetID the wait ends after the first sleep.
     */
    public void wait_for_target(int targetID){
        //Poll up to 75 x 10 ms for the requested target
        for(int attempt = 0; attempt < 75; attempt++){
            com.telradex.common.Utilities.sleep(10L);
            if(LAST_TARGET_RECEIVED == targetID){
                break;
            }
        }
    }

    /**
     * Builds a label from the API level and the release string. For example SDK 34 with release
     * "14" gives "Android 34 (14)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android " + sdkVersion + " (" + release +")";
    }

    /**
     * Compares the calibration cached in server metadata with an incoming :RC message and pushes
     * the cached values back when they differ. With no cached calibration it does nothing. Both
     * strings are parsed by CalData, so the cached value must be a whole :RC message.
     */
    public void checkAndSendCalibrationData(String incomingCaldataMessage) {
        String storedCaldataMessage = getMetaCalibrationData();

        if(storedCaldataMessage != null){
            CalData storedCalData = new CalData(storedCaldataMessage);
            CalData incomingCalData = new CalData(incomingCaldataMessage);

            //Compare properties
            if(!storedCalData.laserClass.equals(incomingCalData.laserClass)) {

                // Laser class is matched ignoring case; "CLASS1M" gives VEC_CLASS1M and any other value
                // gives VEC_CLASS1, the same mapping as in the :RC handler.
                if (storedCalData.laserClass.toUpperCase().equals("CLASS1M")) {
                    VectronixDeviceData.deviceClass = VectronixDeviceData.VEC_CLASS1M;
                } else {
                    VectronixDeviceData.deviceClass = VectronixDeviceData.VEC_CLASS1;
                }

                // Sent only when the laser classes differ, after the device class has been set
                // from the cached value.
                Intent intent = new Intent();
                intent.setAction("com.ab.broadcast.ACTION_FIRMWARE_UPDATE");
                sendBroadcast(intent);
            }

            // Offsets use tolerances, and the other two fields must match exactly. For example,
            // cached rangeOffset 1.25 against incoming 1.30 differs by 0.05 and passes, while 1.40
            // differs by 0.15 and triggers a resend. incOffset has a tighter limit of 0.01.
            boolean calibrationDiffers =
                    Math.abs(storedCalData.rangeOffset - incomingCalData.rangeOffset) > 0.1 ||
                    Math.abs(storedCalData.incOffset - incomingCalData.incOffset) > 0.01 ||
                    !storedCalData.txhv.equals(incomingCalData.txhv) ||
                    !storedCalData.offsetfarcal.equals(incomingCalData.offsetfarcal);

            if(calibrationDiffers) {
                // Locale.ENGLISH keeps '.' as the decimal separator. A locale that uses ',' would
                // split one number into two comma-separated fields. With %.3f, 1.5 is sent as
                // 1.500.
                final String scMsg = String.format(Locale.ENGLISH, ":SC,%.3f,%.3f,%d,%d,%s",
                        storedCalData.rangeOffset,
                        storedCalData.incOffset,
                        storedCalData.txhv,
                        storedCalData.offsetfarcal,
                        storedCalData.partnumber);

                // The command is queued as a BTEvent tagged ":SC" instead of being written
                // directly. scMsg is final so the anonymous event can capture it.
                BluetoothLeService.sendMessage(new BTEvent(":SC") {
                    @Override
                    public void run() {
                       BluetoothLeService.mBluetoothLeService.sendCustomCommand(scMsg);
                    }
                });
            }else{
                Log.i("CALDATA", "Calibration data matches server, no need to reset...");
            }
        }
    }

    /**
     * Dropping the cache makes the next :RC fetch metadata from the server again, instead of
     * comparing against the old calibration.
     */
    public void clearMeta(){
        metadata = null;
    }

    /**
     * Returns the value of the first field whose key, upper-cased, equals the calibration key, so
     * the key's case does not matter. Returns null when the cache is null or has no such field.
     */
    public String getMetaCalibrationData(){

        if(metadata != null) {
            for (MetaDataField field : metadata) {
                if (field.key.toUpperCase().equals("VECTRONIX_CALDATA")) {
                    return field.value;
                }
            }
        }

        return null;
    }

    //Vectronix Handlers
    BTRecurringEvent btGSHeartbeat = new BTRecurringEvent("Leica.GSheartbeat", 5000) {

        // Fires on the heartbeat interval but requests sensors only when the service exists and
        // rx_lrf_data_dump is true. The :BS handler sets that flag after the first settings
        // report.
        @Override
        public void run() {
            if(BluetoothLeService.mBluetoothLeService != null) {
                if(BluetoothLeService.rx_lrf_data_dump) {
                    BluetoothLeService.mBluetoothLeService.sendGetSensors();
                }
            }
        }
    };

    /**
     * Parses two integer version numbers after the prefix. A malformed token throws
     * NumberFormatException out of run before the metadata update and the broadcast.
     */
    BTMessageHandler btVR = new BTMessageHandler(":VR") {
        @Override
        public boolean run(String msg) {
            ABStringTokenizer st = new ABStringTokenizer(msg, ",");
            st.nextToken(); //:VR

            DeviceData.device_sw_version = Integer.parseInt(st.nextToken());
            DeviceData.device_ab_version = Integer.parseInt(st.nextToken());

            // Metadata is written only when a MetaDataManager instance exists, but the
            // firmware-version broadcast below is sent either way.
            if (MetaDataManager.instance != null) {
                MetaDataField[] fields = new MetaDataField[5];

                fields[0] = new MetaDataField("SW_VERSION", String.valueOf(DeviceData.device_sw_version));
                fields[1] = new MetaDataField("AB_VERSION", String.valueOf(DeviceData.device_ab_version));
                // String.valueOf turns a null name or address into the text "null" rather than
                // failing.
                fields[2] = new MetaDataField("BLE_NAME", String.valueOf(BluetoothLeService.rangefinderName));
                fields[3] = new MetaDataField("BLE_ADDRESS", String.valueOf(BluetoothLeService.rangefinderAddress));
                fields[4] = new MetaDataField("LAST_OS", getAndroidVersion());

                MetaDataManager.instance.setMetadata(DeviceData.deviceID, fields, new MetaDataCallback() {

                    @Override
                    public void onComplete(MetaDataField[] metadata) {
                        Log.i("MetaData", "Saved firmware data");

                        // The callback replaces the whole cache with the fields the server
                        // returns. The :RC handler later searches those fields for calibration
                        // data.
                        VectronixShootingSolutions.this.metadata = metadata;
                    }
                });
            }

            Intent intent = new Intent();
            intent.setAction("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION");
            VectronixShootingSolutions.this.sendBroadcast(intent);

            return true;
        }
    };

    /**
     * Sets the laser class from the second token. Any value other than "CLASS1M", ignoring case,
     * maps to VEC_CLASS1. It then checks calibration against the metadata cache, fetching from the
     * server first when the cache has none.
     */
    BTMessageHandler btRC = new BTMessageHandler(":RC") {
        @Override
        public boolean run(String message) {
            ABStringTokenizer st = new ABStringTokenizer(message, ",");

            st.nextToken(); //:RC

            String deviceClass = st.nextToken();

            if(deviceClass.toUpperCase().equals("CLASS1M")) {
                VectronixDeviceData.deviceClass = VectronixDeviceData.VEC_CLASS1M;
            }else {
                VectronixDeviceData.deviceClass = VectronixDeviceData.VEC_CLASS1;
            }

            VectronixDeviceData.deviceClassReceived = true;

            // No cached calibration means the cache is either unloaded or has no such field, so
            // fresh metadata is fetched and checked again in the callback.
            if(getMetaCalibrationData() == null){
                MetaDataManager.instance.getMetadata(VectronixDeviceData.deviceID, new MetaDataCallback() {
                    @Override
                    public void onComplete(MetaDataField[] metadataFields) {
                        metadata = metadataFields;

                        if(getMetaCalibrationData() == null) {
                            MetaDataField[] fields = new MetaDataField[1];
                            // The whole :RC message, prefix included, is stored as the calibration
                            // value. checkAndSendCalibrationData later parses it back with
                            // CalData. The first :RC seen for a device therefore becomes its
                            // reference.
                            fields[0] = new MetaDataField("VECTRONIX_CALDATA", message);

                            MetaDataManager.instance.setMetadata(VectronixDeviceData.deviceID, fields, new MetaDataCallback() {
                                @Override
                                public void onComplete(MetaDataField[] metadata) {
                                    Log.i("MetaData", "Saved calibration data");
                                }
                            });
                        }else{
                            checkAndSendCalibrationData(message);
                        }
                    }
                });
            }else{
                checkAndSendCalibrationData(message);
            }

            return true;
        }
    };

    /**
     * Parses one target slot and stores it as JSON under "targetCardTarget<id>".
     */
    BTMessageHandler btTS = new BTMessageHandler(":TS") {
        @Override
        public boolean run(String message) {
            ABStringTokenizer st = new ABStringTokenizer(message, ",");

            st.nextToken(); //:TS

            final int targetID = Integer.parseInt(st.nextToken());
            // Set before the rest is parsed, so wait_for_target stops waiting even if a later
            // token fails to parse.
            LAST_TARGET_RECEIVED = targetID;

            Target tgt = new Target();
            // Two tokens after the id are read and dropped. The fields that follow must stay in
            // this exact wire order.
            st.nextToken();
            st.nextToken();

            tgt.maxr = Double.parseDouble(st.nextToken());
            tgt.az =  Double.parseDouble(st.nextToken());
            tgt.lang = Double.parseDouble(st.nextToken());
            tgt.latitude = Double.parseDouble(st.nextToken());
            tgt.ts = Double.parseDouble(st.nextToken());
            tgt.wd = Double.parseDouble(st.nextToken());
            tgt.ws = Double.parseDouble(st.nextToken());
            tgt.ws2 = Double.parseDouble(st.nextToken());
            tgt.temp = Double.parseDouble(st.nextToken());
            tgt.press = Double.parseDouble(st.nextToken());
            tgt.hum = Double.parseDouble(st.nextToken());
            tgt.el = Double.parseDouble(st.nextToken());
            tgt.wd1 = Double.parseDouble(st.nextToken());
            tgt.wd2 = Double.parseDouble(st.nextToken());
            tgt.drpin = Double.parseDouble(st.nextToken());
            tgt.tl = Double.parseDouble(st.nextToken());
            tgt.tof = Double.parseDouble(st.nextToken());
            tgt.reme = Double.parseDouble(st.nextToken());
            tgt.vel = Double.parseDouble(st.nextToken());
            tgt.sd = Double.parseDouble(st.nextToken());
            tgt.hcor = Double.parseDouble(st.nextToken());
            tgt.vcor = Double.parseDouble(st.nextToken());
            tgt.adj = Double.parseDouble(st.nextToken());

            tgt.pro = st.nextToken();

            // A literal "null" token is stored as an empty string.
            if (tgt.pro.equals("null")) { tgt.pro = ""; }

            // commit() writes synchronously, unlike the apply() calls elsewhere, so the slot is on
            // disk before the handler returns.
            preferencesManager.editPreferences().putString("targetCardTarget" + String.valueOf(targetID), tgt.ToJson()).commit();

            return true;
        }
    };

    BTMessageHandler btSW = new BTMessageHandler(":SW") {
        @Override
        public boolean run(String message) {
            // The whole message is ignored while the stopwatch has a change pending or does not
            // exist.
            if(stopwatch != null && stopwatch.isChangePending == false) {
                StringTokenizer st = new StringTokenizer(message, ",");
                st.nextToken();         //:SW
                int state = Integer.parseInt(st.nextToken());           // 0 = stop, > 0 = run
                int modeStruct = Integer.parseInt(st.nextToken());      // 0 = count up

                // A mode of 0 selects counting up, and any other value counts down.
                stopwatch.setCountUp(modeStruct == 0);

                int elapsedMS = Integer.parseInt(st.nextToken());
                stopwatch.setElapsedMS(elapsedMS);

                int valueMS = Integer.parseInt(st.nextToken());

                stopwatch.setValueMS(valueMS);

                // Start and stop run only on a state change. For example, state 1 with a stopped
                // watch calls start(), state 1 with a running watch does nothing, and state 0 with
                // a running watch calls stop().
                if (state > 0 && stopwatch.isRunning() == false) {
                    stopwatch.start();
                } else if (state == 0 && stopwatch.isRunning() == true) {
                    stopwatch.stop();
                }
            }

            return true;
        }
    };

    BTMessageHandler btBS = new BTMessageHandler(":BS") {
        @Override
        public boolean run(String message) {

            // Settings are applied only when the stored rangefinder name equals the connected
            // device's name. Both names must be non-null.
            if((BluetoothLeService.rangefinderName != null) && BluetoothLeService.mBluetoothLeService.getConnectedDeviceName() != null && BluetoothLeService.rangefinderName.equals(BluetoothLeService.mBluetoothLeService.getConnectedDeviceName())) {

                StringTokenizer st = new StringTokenizer(message, ",");

                st.nextToken(); //:BS

                VectronixDeviceData.language = Integer.parseInt(st.nextToken());
                VectronixDeviceData.brightness = Integer.parseInt(st.nextToken());
                VectronixDeviceData.autoOff = Integer.parseInt(st.nextToken());
                VectronixDeviceData.deviceMode = Integer.parseInt(st.nextToken());
                VectronixDeviceData.wd = Double.parseDouble(st.nextToken());
                    weatherManager.setLastWindDirection(VectronixDeviceData.wd);

                VectronixDeviceData.ws1 = Double.parseDouble(st.nextToken());
                    // Receiving a wind speed from the device always switches the wind speed source
                    // to Manual.
                    weatherManager.setWindSpeedMode(WeatherSource.Manual);
                    weatherManager.setLastWindSpeed(VectronixDeviceData.ws1);

                VectronixDeviceData.ws2 = Double.parseDouble(st.nextToken());
                    weatherManager.setLastWindSpeed2(VectronixDeviceData.ws2);

                VectronixDeviceData.temp = Double.parseDouble(st.nextToken());

                VectronixDeviceData.overrideTemp = !st.nextToken().equals("0");

                // For each override flag, "0" means no override and anything else means override.
                // An override moves the source from Device to Manual and leaves any other source
                // as it is. No override sets the source to Device. The value itself is stored in
                // every case.
                if(VectronixDeviceData.overrideTemp && weatherManager.getTempWeatherMode() == WeatherSource.Device){
                    weatherManager.setTempWeatherMode(WeatherSource.Manual);
                }else if(!VectronixDeviceData.overrideTemp){
                    weatherManager.setTempWeatherMode(WeatherSource.Device);
                }
                weatherManager.setLastTemp(VectronixDeviceData.temp);

                VectronixDeviceData.pressure = Double.parseDouble(st.nextToken());

                VectronixDeviceData.overridePressure = !st.nextToken().equals("0");

                if(VectronixDeviceData.overridePressure && weatherManager.getPressureWeatherMode() == WeatherSource.Device){
                    weatherManager.setPressureWeatherMode(WeatherSource.Manual);
                }else if(!VectronixDeviceData.overridePressure){
                    weatherManager.setPressureWeatherMode(WeatherSource.Device);
                }
                weatherManager.setLastPress(VectronixDeviceData.pressure);

                VectronixDeviceData.humidity = Double.parseDouble(st.nextToken());

                VectronixDeviceData.overrideHumidity = !st.nextToken().equals("0");

                if(VectronixDeviceData.overrideHumidity && weatherManager.getHumidityWeatherMode() == WeatherSource.Device){
                    weatherManager.setHumidityWeatherMode(WeatherSource.Manual);
                }else if(!VectronixDeviceData.overrideHumidity){
                    weatherManager.setHumidityWeatherMode(WeatherSource.Device);
                }
                weatherManager.setLastHum(VectronixDeviceData.humidity);


                VectronixDeviceData.latitude = Double.parseDouble(st.nextToken());
                VectronixDeviceData.declination = Double.parseDouble(st.nextToken());
                VectronixDeviceData.targetSpeed = Double.parseDouble(st.nextToken());
                VectronixDeviceData.targetDirection = Double.parseDouble(st.nextToken());
                VectronixDeviceData.distanceUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.angleUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.inclinationUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.gunParamUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.temperatureUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.pressureUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.energyUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.windSpeedUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.velocityUnits = Integer.parseInt(st.nextToken());
                VectronixDeviceData.laserMode = Integer.parseInt(st.nextToken());
                VectronixDeviceData.batteryType = Integer.parseInt(st.nextToken());

                VectronixDeviceData.targetNameMode = Integer.parseInt(st.nextToken());
                VectronixDeviceData.targetsUUID = st.nextToken();
                VectronixDeviceData.curProfile = Integer.parseInt(st.nextToken());
                VectronixDeviceData.standby = Integer.parseInt(st.nextToken());
                // The raw settings message is kept as the profile manager's last setting string.
                ProfileManager.last_setting_string = message;

                // Writes the device unit codes back into the app preferences, the reverse of
                // initDeviceData.
                updateUnitPreferences();

                //Check for target UUID change
                if(!BluetoothLeService.rx_lrf_data_dump && !VectronixDeviceData.targetsUUID.equals(getTargetUID())) {
                    //Request Target Sync
                    Intent intent = new Intent(ACTION_TARGET_SYNC);
                    // First report after start-up, while the flag is still false, with a UUID
                    // different from the stored one: a sync request is broadcast.
                    sendBroadcast(intent);
                }else if(BluetoothLeService.rx_lrf_data_dump && VectronixDeviceData.targetsUUID.equals("0")){
                    //Clear targets
                    Target tgt = new Target();

                    //Clear 26 Targets
                    for(int i = 0; i < 26; i++){
                        // A later report with UUID "0" means the device targets were cleared, so
                        // each of the 26 slots gets the same blank Target's JSON.
                        preferencesManager.editPreferences().putString("targetCardTarget" + String.valueOf(i), tgt.ToJson()).commit();
                    }
                }else if(BluetoothLeService.rx_lrf_data_dump && !VectronixDeviceData.targetsUUID.equals(getTargetUID())){
                    // A later report with a different non-zero UUID is adopted without a sync.
                    setTargetUID(VectronixDeviceData.targetsUUID);
                }
                // From here on the heartbeat requests sensors, and later reports take the second
                // and third branches above.
                BluetoothLeService.rx_lrf_data_dump = true; //settings were reported at least once
            }
            return true;
        }
    };

     BTMessageHandler btSL = new BTMessageHandler(":SL") {
        @Override
        public boolean run(String message) {

            // A message that fails the checksum is rejected with false, and no value is touched.
            if (!VectronixDeviceData.verifyChecksum(message)) {
                return false;
            }

            StringTokenizer st = new StringTokenizer(message, ",");

            st.nextToken(); //:SL
            double range = Double.parseDouble(st.nextToken());

            // A range of 0 or less marks the reading as bad. Its fields are still read so the
            // tokens stay aligned, but they are not stored. NaN counts as good, because a
            // comparison with NaN is false.
            boolean goodData = !(range <= 0);

            if (goodData){
                    VectronixDeviceData.rng = range;
            }
            if (goodData){
                    VectronixDeviceData.lrf_range = range;
            }
            String temp = st.nextToken();
            if (goodData){
                    VectronixDeviceData.ou = Integer.parseInt(temp);
            }
            if (goodData) {
                    // Taken from scope_units at the time of the reading, not from the message.
                    VectronixDeviceData.curHoldSetting = VectronixDeviceData.scope_units;
            }
            temp = st.nextToken();
            if (goodData) {
                    VectronixDeviceData.lrf_elevation = Double.parseDouble(temp);
            }
            if (goodData){
                    VectronixDeviceData.el = VectronixDeviceData.lrf_elevation;
            }
            temp = st.nextToken();
            if (goodData) {
                    VectronixDeviceData.lrf_windage = Double.parseDouble(temp);
            }
            if (goodData) {
                    VectronixDeviceData.wd1 = VectronixDeviceData.lrf_windage;
            }
            temp = st.nextToken();
            if (goodData) {
                    VectronixDeviceData.lrf_tof = Double.parseDouble(temp);
            }
            temp = st.nextToken();
            if (goodData) {
                    VectronixDeviceData.lrf_reme = Double.parseDouble(temp);
            }
            temp = st.nextToken();
            if (goodData) {
                    VectronixDeviceData.lrf_velocity = Double.parseDouble(temp);
            }
            //Isolate angle
            try {
                // The token before the angle values is skipped.
                st.nextToken();
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.inc = Double.parseDouble(temp);
                }
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.az = Double.parseDouble(temp);
                }
                st.nextToken();
                st.nextToken();
                //Battery
                VectronixDeviceData.batteryLevel = Double.parseDouble(st.nextToken());

                st.nextToken();
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.wd2 = Double.parseDouble(temp);
                }
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.sd = Double.parseDouble(temp);
                }
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.adj = Double.parseDouble(temp);
                }
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.vcor = Double.parseDouble(temp);
                }
                temp = st.nextToken();
                if (goodData) {
                    VectronixDeviceData.hcor = Double.parseDouble(temp);
                }
                // Stored without the goodData check, so a bad reading still replaces it.
                VectronixDeviceData.pro = st.nextToken();

                if (goodData) {
                            // lastSolution is only replaced when the range is valid and every
                            // trailing field parsed. Temperature, pressure, humidity, latitude,
                            // altitude and wind come from the current VectronixDeviceData
                            // values, not from this message.
                            VectronixDeviceData.lastSolution.range = VectronixDeviceData.lrf_range;
                            VectronixDeviceData.lastSolution.elevation = VectronixDeviceData.lrf_elevation;
                            VectronixDeviceData.lastSolution.windage = VectronixDeviceData.lrf_windage;
                            // windage1 mirrors windage, while windage2 takes the separately parsed
                            // wd2.
                            VectronixDeviceData.lastSolution.windage1 = VectronixDeviceData.lastSolution.windage;
                            VectronixDeviceData.lastSolution.windage2 = VectronixDeviceData.wd2;
                            VectronixDeviceData.lastSolution.tof = VectronixDeviceData.lrf_tof;
                            VectronixDeviceData.lastSolution.velocity = VectronixDeviceData.lrf_velocity;
                            VectronixDeviceData.lastSolution.energy = VectronixDeviceData.lrf_reme;
                            VectronixDeviceData.lastSolution.coriolisDrop = VectronixDeviceData.vcor;
                            VectronixDeviceData.lastSolution.coriolisDrift = VectronixDeviceData.hcor;
                            VectronixDeviceData.lastSolution.aerodynamicJump = VectronixDeviceData.adj;
                            VectronixDeviceData.lastSolution.spinDrift = VectronixDeviceData.sd;
                            VectronixDeviceData.lastSolution.pro = VectronixDeviceData.pro;
                            VectronixDeviceData.lastSolution.temperature = VectronixDeviceData.temp;
                            VectronixDeviceData.lastSolution.pressure = VectronixDeviceData.pressure;
                            VectronixDeviceData.lastSolution.humidity = VectronixDeviceData.humidity;
                            VectronixDeviceData.lastSolution.azimuth = VectronixDeviceData.az;
                            VectronixDeviceData.lastSolution.inclination = VectronixDeviceData.inc;
                            VectronixDeviceData.lastSolution.latitude = VectronixDeviceData.latitude;
                            VectronixDeviceData.lastSolution.altitude = VectronixDeviceData.alt;

                            VectronixDeviceData.lastSolution.windspeed1 = VectronixDeviceData.ws1;
                            VectronixDeviceData.lastSolution.windspeed2 = VectronixDeviceData.ws2;
                            VectronixDeviceData.lastSolution.winddirection = VectronixDeviceData.wd;
                }
            } catch (Exception e1) {
            }
            // Set after every reading that passes the checksum and reaches here, whether or not
            // the range was good.
            Globals.refresh_reticle = true;

            return true;
        }
    };

     BTMessageHandler btGS = new BTMessageHandler(":GS") {
        @Override
        public boolean run(String message) {
            // Rejected when the checksum fails. A valid message is still ignored while pending_bs
            // is true.
            if (!VectronixDeviceData.verifyChecksum(message)) { return false; }

            if (!VectronixDeviceData.pending_bs) {
                StringTokenizer st = new StringTokenizer(message, ",");

                st.nextToken(); //:GS

                VectronixDeviceData.temp = Double.parseDouble(st.nextToken());
                VectronixDeviceData.pressure = Double.parseDouble(st.nextToken());
                VectronixDeviceData.humidity = Double.parseDouble(st.nextToken());

                // The two tokens between humidity and wind speed are skipped.
                st.nextToken();
                st.nextToken();

                VectronixDeviceData.ws1 = Double.parseDouble(st.nextToken());
                VectronixDeviceData.wd = Double.parseDouble(st.nextToken());

                // The battery level and second wind speed are optional. If they are missing, the
                // error is logged and the sensor broadcast still goes out.
                try {
                    st.nextToken();
                    st.nextToken();
                    VectronixDeviceData.batteryLevel = Double.parseDouble(st.nextToken());
                    VectronixDeviceData.ws2 = Double.parseDouble(st.nextToken());

                } catch (Exception ex) {

                    Log.e(":GS", String.valueOf(ex.getLocalizedMessage()));
                }

                Intent intent = new Intent();
                intent.setAction("com.ab.broadcast.SENSOR_UPDATED");
                VectronixShootingSolutions.this.sendBroadcast(intent);
            }



            return true;
        }
    };

    /**
     * Maps preference codes to device codes. Range, temperature, pressure and velocity send 2 to 1
     * and anything else to 0. Angle and inclination pass 0 to 2 through, with other values giving
     * 0. Energy is inverted: 1 gives 0 and anything else gives 1. Wind maps 2 to 1 and 3 to 2,
     * with anything else, including 1, giving 0.
     */
    public void initDeviceData(){

        if(preferencesManager.getRangeUnits() == 2) {
            VectronixDeviceData.distanceUnits = 1;
        }else {
            VectronixDeviceData.distanceUnits = 0;
        }

        switch (preferencesManager.getAngleUnits()){
            case 0:
            default:
                VectronixDeviceData.angleUnits = 0;
                break;
            case 1:
                VectronixDeviceData.angleUnits = 1;
                break;
            case 2:
                VectronixDeviceData.angleUnits = 2;
                break;
        }

        switch (preferencesManager.getInclinationUnits()){
            case 0:
            default:
                VectronixDeviceData.inclinationUnits = 0;
                break;
            case 1:
                VectronixDeviceData.inclinationUnits = 1;
                break;
            case 2:
                VectronixDeviceData.inclinationUnits = 2;
                break;
        }

        if(preferencesManager.getTempUnits() == 2) {
            VectronixDeviceData.temperatureUnits = 1;
        }else {
            VectronixDeviceData.temperatureUnits = 0;
        }

        if(preferencesManager.getPressureUnits() == 2) {
            VectronixDeviceData.pressureUnits = 1;
        }else {
            VectronixDeviceData.pressureUnits = 0;
        }

        if(preferencesManager.getEnergyUnits() == 1) {
            VectronixDeviceData.energyUnits = 0;
        }else {
            VectronixDeviceData.energyUnits = 1;
        }

        switch (preferencesManager.getWindSpeedUnits()){
            default:
                VectronixDeviceData.windSpeedUnits = 0;
                break;
            case 2:
                VectronixDeviceData.windSpeedUnits = 1;
                break;
            case 3:
                VectronixDeviceData.windSpeedUnits = 2;
                break;
        }

        if(preferencesManager.getMVUnits() == 2) {
            VectronixDeviceData.velocityUnits = 1;
        }else {
            VectronixDeviceData.velocityUnits = 0;
        }

    }

    /**
     * The reverse of initDeviceData, with holds added from gunParamUnits. The preference values 1
     * and 2 round-trip: range preference 1 becomes device 0 and back to 1. Other stored values do
     * not: range preference 0 also becomes 0 and comes back as 1.
     */
    public void updateUnitPreferences(){

        //Distance Units
        if(VectronixDeviceData.distanceUnits == 1) {
            preferencesManager.setRangeUnits(2);
        }else {
            preferencesManager.setRangeUnits(1);
        }

        //Angle Units
        switch (VectronixDeviceData.angleUnits){
            case 0:
            default:
                preferencesManager.setAngleUnits(0);
                break;
            case 1:
                preferencesManager.setAngleUnits(1);
                break;
            case 2:
                preferencesManager.setAngleUnits(2);
                break;
        }

        switch (VectronixDeviceData.inclinationUnits){
            case 0:
            default:
                preferencesManager.setInclinationUnits(0);
                break;
            case 1:
                preferencesManager.setInclinationUnits(1);
                break;
            case 2:
                preferencesManager.setInclinationUnits(2);
                break;
        }

        //Holds
        if(VectronixDeviceData.gunParamUnits == 1) {
            preferencesManager.setScopeUnits(1);
        }else {
            preferencesManager.setScopeUnits(2);
        }

        //Temperature
        if(VectronixDeviceData.temperatureUnits == 1) {
            preferencesManager.setTempUnits(2);
        }else {
            preferencesManager.setTempUnits(1);
        }

        //Pressure
        if(VectronixDeviceData.pressureUnits == 1) {
            preferencesManager.setPressureUnits(2);
        }else {
            preferencesManager.setPressureUnits(1);
        }

        //Energy
        if(VectronixDeviceData.energyUnits == 0) {
            preferencesManager.setEnergyUnits(1);
        }else {
            preferencesManager.setEnergyUnits(0);
        }


        //Wind Speed
        switch (VectronixDeviceData.windSpeedUnits){
            case 0:
            default:
                preferencesManager.setWindSpeedUnits(1);
                break;
            case 1:
                preferencesManager.setWindSpeedUnits(2);
                break;
            case 2:
                preferencesManager.setWindSpeedUnits(3);
                break;
        }

        //Muzzle Velocity
        if(VectronixDeviceData.velocityUnits == 1) {
            preferencesManager.setMVUnits(2);
        }else {
            preferencesManager.setMVUnits(1);
        }
    }

    @Override
    public void activateUnits() {

    }

    @Override
    public Locale loadLocale(String s) {
        return null;
    }

    /**
     * Writes through the PreferencesManager singleton rather than the preferencesManager field.
     * Device code 0 gives 1 and any other code gives 2, while angle and inclination codes are
     * stored unchanged.
     */
    public void save_unit_preferences() {
        PreferencesManager.getInstance().setTempUnits(VectronixDeviceData.temperatureUnits == 0 ? 1 : 2);
        PreferencesManager.getInstance().setPressureUnits(VectronixDeviceData.pressureUnits == 0 ? 1 : 2);
        PreferencesManager.getInstance().setMVUnits(VectronixDeviceData.gunParamUnits == 0 ? 1 : 2);
        PreferencesManager.getInstance().setRangeUnits(VectronixDeviceData.distanceUnits == 0 ? 1 : 2);

        PreferencesManager.getInstance().setAngleUnits(VectronixDeviceData.angleUnits);
        PreferencesManager.getInstance().setInclinationUnits(VectronixDeviceData.inclinationUnits);

        // Scope units are 1 only when gunParamUnits is 1, the same rule updateUnitPreferences
        // uses.
        PreferencesManager.getInstance().setScopeUnits(VectronixDeviceData.gunParamUnits == 1 ? 1 : 2);
    }

    public void checkTermsVersion() {
        // A background thread fetches the terms version with a GET, because network I/O cannot run
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(com.telradex.common.Utilities.serverUrl("https://downloads.example/vss-terms.html"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the lines are joined with no separator before
                    // trimming.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    reader.close();
                    connection.disconnect();

                    String responseStr = response.toString();

                    try {
                        // The trimmed body must be a plain integer. For example "3\n" becomes "3"
                        // and sets version 3. Any non-numeric reply leaves the stored version
                        // unchanged.
                        int termsVer = Integer.parseInt(responseStr.trim());
                        CustomTermsManager.getInstance().setEulaVersion(termsVer);
                    }catch (NumberFormatException nex){

                    }

                } catch (Exception e) {
                    // Network and I/O failures are only printed, so the terms version stays as it
                    // was.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
