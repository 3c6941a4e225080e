/*
 * Application settings screen for display lock, gun-parameter and bullet-weight units, and, in dev
 * mode only, an always-connected switch. Values are kept in Global statics or in prefs. It shows
 * the bullet database version and the app build number, and opens the manual in an external
 * viewer. refresh redraws the unit labels and greys the device settings button unless Bluetooth is
 * connected or always-connected is on. The same condition decides whether the button opens
 * DeviceSettingsActivity.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.BulletLibrary;
import com.telradex.common.model.CommonToolsApplication;
import com.telradex.common.units.FieldFormatter;

public class ApplicationSettingsActivity extends VectronixNavigationBaseActivity {
	public TextView tv_nav_title;
	public LinearLayout ll_device_settings_button;
	public TextView tv_device_settings_button_label;
	private static boolean displayLock = false;
	private static boolean autoRetrieve = true;
	private LinearLayout ll_gunParamUnits;
	private LinearLayout ll_bulletWeightUnits;
	private LinearLayout toggleAlwaysConnected;
	private TextView tv_gunParamUnits;
	private TextView tv_bulletWeightUnits;
	private TextView tv_alwaysConnected;
	protected BulletLibrary bulletLibrary;


	public ApplicationSettingsActivity() {
		super(R.layout.activity_application_settings);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tv_nav_title = (TextView) findViewById(R.id.navTitle);
		ll_device_settings_button = (LinearLayout) findViewById(R.id.deviceSettingsButton);
		tv_device_settings_button_label = (TextView) findViewById(R.id.deviceSettingsButtonLabel);
		toggleAlwaysConnected = (LinearLayout) findViewById(R.id.alwaysConnectedToggle);
		tv_alwaysConnected = (TextView) findViewById(R.id.tv_alwaysConnected);
		ll_gunParamUnits = (LinearLayout) findViewById(R.id.ll_gunParamUnitsValue);
		ll_bulletWeightUnits = (LinearLayout) findViewById(R.id.ll_bulletWeightUnitsValue);
		tv_gunParamUnits = (TextView) findViewById(R.id.tv_gunParamUnitsValue);
		tv_bulletWeightUnits = (TextView) findViewById(R.id.tv_bulletWeightUnitsValue);
		bulletLibrary = ((CommonToolsApplication) getApplication()).bulletLibrary;

		// Outside dev mode the always-connected row is hidden, and its label is not initialised.
		if (!Global.APP_IS_DEV_MODE) {
			toggleAlwaysConnected.setVisibility(View.GONE);
		} else {
			if (Global.APP_ALWAYS_CONNECTED) {
				alwaysConnectedOn();
			} else {
				alwaysConnectedOff();
			}
		}

		// Stays 0 when the package lookup fails, so the build line then reads 0.
		int versionCode = 0;

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// The cast keeps only the low 32 bits of the long version code, which hold the plain
			// versionCode.
			versionCode = (int) pInfo.getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		TextView contentCopyright = (TextView) findViewById(R.id.id_201);
		contentCopyright.setText(getString(R.string.bullet_database_copyright, bulletLibrary.getCurrentVersion()));
		TextView contentVersionCode = (TextView) findViewById(R.id.id_202);
		contentVersionCode.setText(getString(R.string.application_build, versionCode));

		setTitle(getString(R.string.settingsLabel));

		helpUrl = "file:///android_asset/help_english_appsettings.html";

		// The label mirrors the static flag, which outlives this activity for as long as the
		// process runs.
		if (Global.SCREEN_LOCK) {
			((TextView) findViewById(R.id.tv_dispLockValue)).setText(getString(R.string.on));
		} else {
			((TextView) findViewById(R.id.tv_dispLockValue)).setText(getString(R.string.off));
		}


		findViewById(R.id.ll_dispLockButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is flipped first, so the branch below applies the new state: on adds
				// FLAG_KEEP_SCREEN_ON to this window and off clears it.
				Global.SCREEN_LOCK = !Global.SCREEN_LOCK;
				if (Global.SCREEN_LOCK) {
					((TextView) findViewById(R.id.tv_dispLockValue)).setText(ApplicationSettingsActivity.this.getString(R.string.on));
					ApplicationSettingsActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					((TextView) findViewById(R.id.tv_dispLockValue)).setText(ApplicationSettingsActivity.this.getString(R.string.off));
					ApplicationSettingsActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});


		findViewById(R.id.iv_manualButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showManual(Global.URL_MANUAL);
			}
		});

		findViewById(R.id.tv_langValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		toggleAlwaysConnected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The helpers only update the label, and also reset deviceMode to 0 when switching
				// off; the static flag is flipped after them.
				if (Global.APP_ALWAYS_CONNECTED) {
					alwaysConnectedOff();
				} else {
					alwaysConnectedOn();
				}
				Global.APP_ALWAYS_CONNECTED = !Global.APP_ALWAYS_CONNECTED;
			}
		});

		tv_nav_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing 0 for both animations closes the screen without a transition.
				ApplicationSettingsActivity.this.overridePendingTransition(0, 0);
				ApplicationSettingsActivity.this.finish();
			}
		});

		// Toggles the gun parameter units between units 1 and 3
		ll_gunParamUnits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any value other than 1 switches to 1. For example, 3 becomes 1 and 1 becomes 3;
				// refresh then redraws the label.
				if (prefs.getDimUnits() == 1) {
					prefs.setDimUnits(3);
				} else {
					prefs.setDimUnits(1);
				}
				refresh();
			}
		});


		// Toggles the bullet weight units between units 2 and 1
		ll_bulletWeightUnits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any value other than 2 switches to 2. For example, 1 becomes 2 and 2 becomes 1.
				if (prefs.getBWUnits() == 2) {
					prefs.setBWUnits(1);
				} else {
					prefs.setBWUnits(2);
				}
				refresh();
			}
		});

		ll_device_settings_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the same condition as refresh, so opening device settings is blocked here
				// even though the button itself stays enabled.
				if (!isBTConnected() && !Global.APP_ALWAYS_CONNECTED) {
					showExternalToast(getString(R.string.connection_required));

				} else {
					Intent intent = new Intent(ApplicationSettingsActivity.this, DeviceSettingsActivity.class);
					startActivity(intent);
					ApplicationSettingsActivity.this.overridePendingTransition(0, 0);
					// Settings is finished after starting device settings, so going back does not
					// return to this screen.
					ApplicationSettingsActivity.this.finish();
				}
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
	}




	@Override
	public void refresh() {
		super.refresh();
		iv_settings_button.setVisibility(View.INVISIBLE);
		// Rewrites each label from the current prefs, so the click handlers above only change
		// prefs and then call refresh.
		FieldFormatter.UpdateUnits(tv_gunParamUnits, 8);
		FieldFormatter.UpdateUnits(tv_bulletWeightUnits, 2);
		if (isBTConnected() || Global.APP_ALWAYS_CONNECTED) {
			enableDeviceSettings();
		} else {
			disableDeviceSettings();
		}
	}

	/**
	 * Switching off also resets VectronixDeviceData.deviceMode to 0; switching on leaves
	 * deviceMode as it is.
	 */
	private void alwaysConnectedOff() {
		tv_alwaysConnected.setText("OFF");
		VectronixDeviceData.deviceMode = 0;
	}

	private void alwaysConnectedOn() {
		tv_alwaysConnected.setText("ON");
	}

	private void enableDeviceSettings() {
		ll_device_settings_button.setEnabled(true);
		ll_device_settings_button.setBackground(getDrawable(R.drawable.custombordersquarewhite));
	}

	/**
	 * Only the background changes; the click handler's own check is what stops navigation while
	 * disconnected.
	 */
	private void disableDeviceSettings() {
		ll_device_settings_button.setBackground(getDrawable(R.drawable.custombordersquaregrey));
	}


	/**
	 * Hands the URL to whatever app handles ACTION_VIEW. If no app can handle it, startActivity
	 * throws ActivityNotFoundException.
	 */
	private void showManual(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

}
