/*
 * Base screen for the app's navigation screens. onCreate wires the shared header controls so that
 * help, news and settings open their screens, and the title, back button and back area finish the
 * screen. While resumed, the screen keeps the BLE icon, keep-screen-on flag and news dot current.
 * A receiver registered in onResume and unregistered in onPause handles target-sync, latitude and
 * firmware broadcasts, then calls refresh. Subclasses pass a layout id, label the header and help
 * page through setTitle, and may override UpdateActiveProfile, which onResume calls. The
 * firmware-upgrade prompt is guarded by a static flag shared by all instances, while recovery and
 * update prompts use a per-instance flag.
 */
package com.ab.vectronix.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.ApplicationSettingsActivity;
import com.ab.vectronix.DevicePairingActivity;
import com.ab.vectronix.DeviceSettingsActivity;
import com.ab.vectronix.EnvironmentActivity;
import com.ab.vectronix.Global;
import com.ab.vectronix.HelpActivity;
import com.ab.vectronix.NewsActivity;
import com.ab.vectronix.ProfileListActivity;
import com.ab.vectronix.Utilities;
import com.ab.vectronix.VectronixShootingSolutions;
import com.telradex.common.Log;
import com.telradex.common.R;
import com.telradex.common.WeatherManager;
import com.telradex.common.bluetooth.BTServiceCommands;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BluetoothBaseActivity;
import com.telradex.common.model.WeatherSource;
import com.telradex.common.ui.DialogService;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class VectronixNavigationBaseActivity extends VectronixBaseActivity {
    /**
     * Menu identifiers stored in currentMenu; the navigate methods compare against MENU_HUD and
     * their own id to decide whether to finish this screen or skip starting a duplicate.
     */
    public static final int MENU_NONE = 0;
    public static final int MENU_HUD = 1;
    public static final int MENU_SETTINGS = 2;
    public static final int MENU_PAIRING = 3;
    public static final int MENU_ENVIRONMENT = 4;
    public static final int MENU_TARGETSETTINGS = 5;
    /**
     * Protected, so subclasses can set it directly; while it stays MENU_NONE every navigate method
     * treats this screen as a non-HUD screen and finishes it.
     */
    protected int currentMenu = MENU_NONE;

    protected TextView tv_nav_title;
    protected ImageView iv_settings_button;
    protected ImageView iv_ble;
    protected ImageView iv_help_button;
    protected LinearLayout ll_headerBackArea;
    protected ImageView iv_header_back_button;
    protected ImageView iv_news_button;
    private ImageView menu;
    private int layoutID = -1;
    /**
     * Copied into the static HelpActivity.helpUrl at click time, so a subclass may change it any
     * time before the help button is pressed.
     */
    protected String helpUrl = "file:///android_asset/help_english_measurements.html";
    /**
     * Set by setTitle or setHelpTitle and formatted into the helpLabel string; it stays null if
     * neither is called.
     */
    private String helpTitle;
    /**
     * Per instance and shared by the recovery and update broadcasts, so after either dialog has
     * been shown, neither shows again in this screen.
     */
    private boolean PromptedFirmwareRecovery = false;
    /**
     * Static, so once any screen shows the upgrade prompt, refresh in every screen skips it for
     * the rest of the process unless other code clears it.
     */
    public static boolean firmwarePrompted = false;
    public VectronixNavigationBaseActivity(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts need not contain every header view; findViewById then returns null, which is why
        // each listener below is attached only after a null check.
        tv_nav_title = findViewById(com.ab.vectronix.R.id.navTitle);
        iv_settings_button = (ImageView) findViewById(com.ab.vectronix.R.id.settingsButton);
        iv_ble = (ImageView) findViewById(com.ab.vectronix.R.id.btConnectedStatusIcon);
        iv_header_back_button = (ImageView) findViewById(com.ab.vectronix.R.id.headerBackButton);
        iv_help_button = (ImageView) findViewById(com.ab.vectronix.R.id.helpButton);
        iv_news_button = (ImageView) findViewById(com.ab.vectronix.R.id.appLogoIcon);
        ll_headerBackArea = (LinearLayout) findViewById(com.ab.vectronix.R.id.ll_headerBackArea);

        if (iv_help_button != null) {
            iv_help_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // HelpActivity reads its URL and title from static fields, so they must be set
                    // before startActivity.
                    HelpActivity.helpUrl = helpUrl;
                    HelpActivity.title = getString(com.ab.vectronix.R.string.helpLabel, helpTitle);
                    Intent intent = new Intent(VectronixNavigationBaseActivity.this, HelpActivity.class);
                    startActivity(intent);
                    // Passing 0, 0 suppresses the transition animation, as all header navigation
                    // here does.
                    overridePendingTransition(0, 0);
                }
            });
        }

        if (iv_header_back_button != null) {
            iv_header_back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing pops this screen and returns to whichever activity started it; the
                    // title and back area below behave the same.
                    overridePendingTransition(0, 0);

                    finish();
                }
            });
        }
        if (iv_news_button != null) {
            iv_news_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VectronixNavigationBaseActivity.this, NewsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
        if (tv_nav_title != null) {
            tv_nav_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
        if (ll_headerBackArea != null) {
            ll_headerBackArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
        if (iv_settings_button != null) {
            iv_settings_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VectronixNavigationBaseActivity.this, ApplicationSettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
        }
        // Sets the inherited autoRecoverDFUName to this product's two recovery-mode names; the
        // firmware-recovery branch of the receiver checks the lowercase form of the second one.
        autoRecoverDFUName = new String[]{"ab-vectronix-dfu", "AB-VECSS-DFU-1M-L"};

    }

    /**
     * Also sets helpTitle, so the help page title follows the header title unless setHelpTitle is
     * called later.
     */
    protected void setTitle(String title) {
        helpTitle = title;
        if (tv_nav_title != null) tv_nav_title.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (iv_ble != null) {
            if (isBTConnected()) {
                iv_ble.setImageDrawable(Utilities.getConnectedBleIcon(this));
            } else {
                iv_ble.setImageDrawable(Utilities.getDisconnectedBleIcon(this));
            }
        }
        // Connection is attempted before UpdateActiveProfile, so a subclass override sees any
        // connection state set by autoConnect.
        autoConnect();
        UpdateActiveProfile();

        // Both wind sources are forced back to Manual on every resume; each setter runs only when
        // the mode differs.
        if (weatherManager.getWindSpeedMode() != WeatherSource.Manual)
            weatherManager.setWindSpeedMode(WeatherSource.Manual);
        if (weatherManager.getWindDirectionMode() != WeatherSource.Manual)
            weatherManager.setWindDirectionMode(WeatherSource.Manual);

        // The device is sent new data only when the stored latitude differs from the weather
        // manager's last value, e.g. 0.0 stored and 47.1 reported leads to an assignment and one
        // send_bs call.
        if (WeatherManager.Companion.getLAST_LAT() != VectronixDeviceData.latitude) {
            VectronixDeviceData.latitude = WeatherManager.Companion.getLAST_LAT();
            VectronixDeviceData.send_bs();
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the matching
        // unregister is in onPause.
        registerReceiver(bReceiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);

        refreshNewsDot();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the register call in onResume, since Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(bReceiver);
    }

    /**
     * Records the selection in currentMenu and picks the matching icon; any value outside the five
     * ids shows the menu_none drawable.
     */
    private void setMenuImage(int selection) {
        currentMenu = selection;
        switch (selection) {
            case MENU_HUD:
                menu.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.menu_hud));
                break;
            case MENU_SETTINGS:
                menu.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.menu_settings));
                break;
            case MENU_PAIRING:
                menu.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.menu_pairing));
                break;
            case MENU_ENVIRONMENT:
                menu.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.menu_environment));
                break;
            case MENU_TARGETSETTINGS:
                menu.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.menu_target));
                break;
            default:
                menu.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.menu_none));
                break;
        }
    }

    private void showNavigationMenu() {
        Log.i("NAV", "Show");

        findViewById(com.ab.vectronix.R.id.ll_menupopup).setVisibility(View.VISIBLE);
    }

    private void hideNavigationMenu() {
        // GONE, unlike INVISIBLE, removes the popup from layout so it takes no space.
        findViewById(com.ab.vectronix.R.id.ll_menupopup).setVisibility(View.GONE);
    }

    /**
     * Finishing a non-HUD screen returns to the screen beneath it; when already on the HUD only
     * the popup is hidden.
     */
    protected void navigateToHUD() {
        if (currentMenu != MENU_HUD) finish();
        hideNavigationMenu();
    }

    /**
     * Unlike the pairing and environment paths, this one has no check on currentMenu, so it starts
     * ProfileListActivity from any screen, finishing the current one unless it is the HUD.
     */
    protected void navigateToSettings() {
        Intent intent = new Intent(this, ProfileListActivity.class);
        startActivity(intent);
        if (currentMenu != MENU_HUD) finish();
        hideNavigationMenu();
    }

    /**
     * Skips starting the pairing screen when it is already the current one.
     */
    protected void navigateToPairing() {
        if (currentMenu != MENU_PAIRING) {
            Intent intent = new Intent(this, DevicePairingActivity.class);
            startActivity(intent);
            if (currentMenu != MENU_HUD) finish();
        }
        hideNavigationMenu();

    }

    protected void navigateToEnvironment() {
        if (currentMenu != MENU_ENVIRONMENT) {
            Intent intent = new Intent(this, EnvironmentActivity.class);
            startActivity(intent);
            if (currentMenu != MENU_HUD) finish();
        }
        hideNavigationMenu();

    }

    /**
     * Holds the most recent pending timer so that a new syncWinds call can cancel one that has not
     * fired yet.
     */
    Timer windSyncTimer = null;

    /**
     * Debounces wind sync: each call cancels any pending timer and schedules a send 1000 ms later,
     * e.g. calls at 0 ms and 600 ms give a single send at about 1600 ms.
     */
    protected void syncWinds() {
        if (windSyncTimer != null) {
            windSyncTimer.cancel();
            windSyncTimer = null;
        }

        final Timer timer = new Timer();
        windSyncTimer = timer;
        windSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends this timer's thread; the field may already hold the timer of a later call.
                timer.cancel();
                Log.i("Main", "Sync winds");
                // The winds are not written from the timer thread; they are wrapped in a BTEvent
                // and handed to BluetoothLeService.sendMessage.
                BluetoothLeService.sendMessage(new BTEvent("Sync Winds") {
                    @Override
                    public void run() {
                        BTServiceCommands commands = new BTServiceCommands(BluetoothLeService.mBluetoothLeService);
                        commands.sendWinds();
                    }
                });
            }
        }, 1000);
    }

    /**
     * Orange when the last news viewed is older than the latest news, white otherwise; a layout
     * without the dot view is left alone.
     */
    protected void refreshNewsDot() {
        ImageView iv = findViewById(com.ab.vectronix.R.id.iv_newsdot);
        if (iv != null) {
            if (app().getLastViewedNews() < app().getLastNews())
                iv.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.orangedot));
            else
                iv.setImageDrawable(getDrawable(com.ab.vectronix.R.drawable.whitedot));
        }
    }

    /**
     * Runs after every broadcast the receiver handles, as well as from wherever the base class
     * calls it.
     */
    @Override
    public void refresh() {
        refreshNewsDot();

        // Global.SCREEN_LOCK is reapplied on every refresh, so a change takes effect at the next
        // refresh.
        if (Global.SCREEN_LOCK)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (iv_ble != null) {
            if (isBTConnected()) {
                iv_ble.setImageDrawable(Utilities.getConnectedBleIcon(this));
            } else {
                iv_ble.setImageDrawable(Utilities.getDisconnectedBleIcon(this));
            }
        }

        // Prompts only once, when connected and after the device class has arrived, and only for a
        // version above 1 and below BMDVersion; a reported 0 or 1, or any version at or above
        // BMDVersion, never prompts.
        if (!firmwarePrompted && isBTConnected() && (VectronixDeviceData.deviceClassReceived && DeviceData.device_sw_version > 1 && DeviceData.device_sw_version < VectronixShootingSolutions.BMDVersion)) {
            // show firmware upgrade needed popup
            firmwarePrompted = true;
            DialogService.showConfirmDialog(VectronixNavigationBaseActivity.this,
                    getString(R.string.firmware_new_title),
                    getString(R.string.firmware_new_message_now),
                    new DialogService.DialogResultInterface() {
                        @Override
                        public void onResult(int result) {
                            // The result value is not inspected; whatever result the dialog
                            // reports, it opens DeviceSettingsActivity with autoStartDFU set.
                            DeviceSettingsActivity.autoStartDFU = true;

                            Intent intent = new Intent(VectronixNavigationBaseActivity.this, DeviceSettingsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);

                        }
                    });
        }
    }

    /**
     * The target UID lives on the application object, so every screen reads and writes the same
     * value.
     */
    protected void setTargetUID(String UID) {
        ((VectronixShootingSolutions) getApplication()).setTargetUID(UID);
    }

    protected String getTargetUID() {
        return ((VectronixShootingSolutions) getApplication()).getTargetUID();
    }

    /**
     * Dispatches on the intent action; any exception from a branch is logged, and refresh runs
     * afterwards in every case.
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            try {
                if (VectronixShootingSolutions.ACTION_TARGET_SYNC.equals(action)) {
                    {
                        // A result of 1 pulls targets from the rangefinder; any other result
                        // pushes all phone targets to it.
                        DialogService.showDialog(VectronixNavigationBaseActivity.this, "Target Sync Required", new String[]{"Use Phone Targets", "Use Rangefinder Targets"}, new DialogService.DialogResultInterface() {
                            @Override
                            public void onResult(int result) {
                                if (result != 1) {
                                    showLoadingActivity();
                                    // Sending runs inside a BTEvent queued from a new thread, and
                                    // the loading view is hidden through runExternal only after
                                    // sendAllTargets returns.
                                    new Thread(() -> {
                                        BluetoothLeService.sendMessage(new BTEvent("SENDALLTARGETS") {
                                            @Override
                                            public void run() {
                                                ((VectronixShootingSolutions) getApplication()).sendAllTargets();
                                                runExternal(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoadingActivity();
                                                    }
                                                });
                                            }
                                        });
                                    }).start();
                                } else {
                                    showLoadingActivity();
                                    // Receiving runs directly on the new thread without a BTEvent,
                                    // then hides the loading view through runExternal.
                                    new Thread(() -> {
                                        ((VectronixShootingSolutions) getApplication()).receiveAllTargets();
                                        runExternal(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingActivity();
                                            }
                                        });
                                    }).start();
                                }
                            }
                        }, false);
                    }

                } else if ("com.ab.broadcast.ACTION_LATITUDE_CHANGED".equals(action)) {
                    // Unlike onResume, this path sends the latitude without comparing it to the
                    // stored value first.
                    VectronixDeviceData.latitude = WeatherManager.Companion.getLAST_LAT();
                    VectronixDeviceData.send_bs();
                } else if ("com.ab.broadcast.ACTION_FIRMWARE_RECOVERY".equals(action)) {
                    if (!PromptedFirmwareRecovery) {
                        PromptedFirmwareRecovery = true;

                        DialogService.showConfirmDialog(VectronixNavigationBaseActivity.this, getString(R.string.firmware_new_title), getString(R.string.firmware_required_message), new DialogService.DialogResultInterface() {
                            @Override
                            public void onResult(int result) {
                                DeviceSettingsActivity.autoStartDFU = true;

                                // The comparison is exact and case-sensitive, so only this
                                // lowercase name selects the 1M recovery path; anything else uses
                                // the generic recoverDFU flag.
                                if (BluetoothBaseActivity.autoRecoverDiscovery.equals("ab-vecss-dfu-1m-l")) {
                                    // set the device class directly for a 1M recovery device
                                    VectronixDeviceData.deviceClassReceived = true;
                                    VectronixDeviceData.deviceClass = VectronixDeviceData.VEC_CLASS1M;
                                    DeviceSettingsActivity.recoverDFU1M = true;
                                } else {
                                    DeviceSettingsActivity.recoverDFU = true;
                                }
                                Intent intent = new Intent(VectronixNavigationBaseActivity.this, DeviceSettingsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                } else if ("com.ab.broadcast.ACTION_FIRMWARE_UPDATE".equals(action)) {
                    // Uses the same guard and message as recovery, so either broadcast blocks both
                    // dialogs for this screen.
                    if (!PromptedFirmwareRecovery) {
                        PromptedFirmwareRecovery = true;

                        DialogService.showConfirmDialog(VectronixNavigationBaseActivity.this, getString(R.string.firmware_new_title), getString(R.string.firmware_required_message), new DialogService.DialogResultInterface() {
                            @Override
                            public void onResult(int result) {
                                DeviceSettingsActivity.autoStartDFU = true;
                                // Cleared explicitly so that a recoverDFU left true by an earlier
                                // recovery prompt does not turn a normal update into a recovery.
                                DeviceSettingsActivity.recoverDFU = false;

                                Intent intent = new Intent(VectronixNavigationBaseActivity.this, DeviceSettingsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                }

            } catch (Exception e) {
                Log.e("B Receiver", e.getLocalizedMessage());
            }
            // Runs even when a branch threw, so the icons and news dot are refreshed after every
            // broadcast.
            refresh();
        }
    };

    /**
     * Lists exactly the four actions the receiver branches on; a new branch there needs its action
     * added here or it is never delivered.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VectronixShootingSolutions.ACTION_TARGET_SYNC);
        intentFilter.addAction("com.ab.broadcast.ACTION_LATITUDE_CHANGED");
        intentFilter.addAction("com.ab.broadcast.ACTION_FIRMWARE_RECOVERY");
        intentFilter.addAction("com.ab.broadcast.ACTION_FIRMWARE_UPDATE");
        return intentFilter;
    }

    /**
     * Hook that onResume calls after autoConnect; the base version does nothing.
     */
    protected void UpdateActiveProfile() {
        // here for children to override
    }

    /**
     * Treats sUri as a file path, not a URI string; a missing file or an IOException during
     * decoding falls back to the default profile image resource.
     */
    protected Bitmap uriToBitmap(String sUri) {
        try {
            File f = new File(sUri);
            if (f.exists()) {
                Uri uri = Uri.fromFile(f);
                ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
                return ImageDecoder.decodeBitmap(source);
            }
        } catch (IOException io) {
            Log.e("URIToBitmap", io.getLocalizedMessage());
        }
        return BitmapFactory.decodeResource(getResources(), com.ab.vectronix.R.drawable.defualtprofileimage);
    }

    /**
     * Overrides the help title alone, leaving the header text set by setTitle unchanged.
     */
    protected void setHelpTitle(String helpTitle) {
        this.helpTitle = helpTitle;
    }

}
