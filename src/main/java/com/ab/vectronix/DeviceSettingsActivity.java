/*
 * Shows and edits the settings of a connected rangefinder device, which live in static fields of
 * VectronixDeviceData, and starts its firmware update. Each settings row has a setter that takes
 * an interact flag: false only writes the current value into the row's label, while true first
 * steps the value to the next option, after which the click handler calls
 * VectronixDeviceData.send_bs(). loadDeviceUnits() runs every setter in display mode and is run
 * again by each refresh(). startDFU() picks a firmware package, either sends the device to its
 * bootloader or goes straight to recovery, tears down the BLE link and opens FirmwareUpdater. A
 * reconnect dialog follows the link state through onResume() and the base class Bluetooth
 * callbacks.
 */
package com.ab.vectronix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.Log;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.firmware.FirmwareNotificationActivity;
import com.telradex.common.firmware.FirmwareUpdater;
import com.telradex.common.model.BTEvent;
import com.telradex.common.ui.LoadingDialog;

/**
 * helpUrl, iv_settings_button, app(), runExternal() and showExternalToast() come from
 * VectronixNavigationBaseActivity; this class adds the device-specific rows and the firmware
 * update path.
 */
public class DeviceSettingsActivity extends VectronixNavigationBaseActivity {

	/**
	 * Row that replaces this screen with the application settings screen instead of stacking it on
	 * top.
	 */
	public LinearLayout ll_application_settings_button;
	public TextView tv_application_settings_button_label;

	/**
	 * Stays null until the first showReconnectDialog() call; after that it keeps the last dialog,
	 * even once dismissed.
	 */
	private LoadingDialog loadingDialog = null;
	/**
	 * Used only in the tap branches of the unit setters, to persist the new choice next to the
	 * device field.
	 */
	private PreferencesManager pm;
	/**
	 * Counts taps on the firmware version row. Only the tenth tap unlocks the update option; later
	 * taps change nothing because the count is never reset while this instance lives.
	 */
	private int FirmwareTapCount = 0;
	/**
	 * When true, setFirmwareVersion() keeps the upgrade row visible and startDFU() proceeds even
	 * if the firmware is at or above BMDVersion. It is an instance field, so it starts false again
	 * in each new activity instance.
	 */
	private boolean showFirmwareUpdate = false;
	/**
	 * These flags are static, so they outlive any one instance and are read by startDFU().
	 * autoStartDFU also makes onResume() start the update without a tap. recoverDFU and
	 * recoverDFU1M force the class 1 or class 1M package and skip the bootloader command;
	 * startDFU() clears both before it launches the updater.
	 */
	public static boolean autoStartDFU = false;
	public static boolean recoverDFU = false;
	public static boolean recoverDFU1M = false;

	/**
	 * Passes this screen's layout resource to the navigation base class.
	 */
	public DeviceSettingsActivity() {
		super(R.layout.activity_device_settings);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ll_application_settings_button = (LinearLayout) findViewById(R.id.appSettingsButton);
		tv_application_settings_button_label = (TextView) findViewById(R.id.appSettingsButtonLabel);
		getResources();

		pm = PreferencesManager.getInstance();
		// The firmware row has no setter of its own. Ten taps set showFirmwareUpdate, and
		// refresh() redraws the screen so the upgrade row appears even on current firmware.
		findViewById(R.id.ll_lrmFirmwareValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirmwareTapCount++;
				if(FirmwareTapCount==10) {
					showFirmwareUpdate = true;
					refresh();
				}
			}
		});

		// Every unit row follows the same pattern. The setter runs with true, which advances the
		// static value and updates the label. Only then is send_bs() called, so
		// VectronixDeviceData already holds the new value when it runs.
		findViewById(R.id.ll_lrmUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLRMode(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_ballisticUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBallisticMode(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_batteryUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBatteryType(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_targetUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTargetType(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_distanceUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRangeUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_degUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAzimuthUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_inclineUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setInclineUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_holdUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setHoldsUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_tempUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTempUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_presUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPressureUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_energyUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEnergyUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_windSpeedUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setWindSpeedUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_mvUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMVUnit(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_brightnessUnitsValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBrightness(true);
				VectronixDeviceData.send_bs();
			}
		});
		findViewById(R.id.ll_displayTimeoutValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDisplayTimeout(true);
				VectronixDeviceData.send_bs();
			}
		});

		setTitle(getString(R.string.settingsLabel));

		//set url for tap on help button
		helpUrl = "file:///android_asset/help_english_devicesettings.html";

		// Starts ApplicationSettingsActivity with no transition animation and finishes this
		// activity, the same as onBackPressed(), so the two screens swap instead of stacking.
		ll_application_settings_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(DeviceSettingsActivity.this, ApplicationSettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.ll_upgrade)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startDFU() checks the version and flags again, and shows a toast instead if no
				// update is due.
				startDFU();
			};
		});
		// Runs after all listeners are set, so every label shows the current device values on
		// first display; refresh() repeats it.
		loadDeviceUnits();
	};
	/**
	 * Proceeds only for a pending recovery, or once the device class has been received and one of
	 * three things holds: the firmware is older than BMDVersion, the hidden option is unlocked, or
	 * autoStartDFU is set. Example: deviceClassReceived true, showFirmwareUpdate false,
	 * autoStartDFU false and device_sw_version not below BMDVersion leads only to the "firmware is
	 * latest" toast.
	 */
	private void startDFU() {
		//keep the recovery method implemented
		if(recoverDFU || recoverDFU1M
				|| (VectronixDeviceData.deviceClassReceived
					&& (DeviceData.device_sw_version < VectronixShootingSolutions.BMDVersion
						|| showFirmwareUpdate
						|| autoStartDFU))) {
			//setup required firmware based on class flags
			if (VectronixDeviceData.deviceClass == VectronixDeviceData.VEC_CLASS1 || recoverDFU) {
				// Each branch tests the device class or a recovery flag. Because the class 1
				// branch is tested first, recoverDFU1M on a class 1 device still selects the class
				// 1 package. If neither branch matches, firmwareSource keeps whatever value it
				// already held.
				FirmwareUpdater.firmwareSource = "lightning_v175_class1.zip";
			}
			else if (VectronixDeviceData.deviceClass == VectronixDeviceData.VEC_CLASS1M || recoverDFU1M) {
				FirmwareUpdater.firmwareSource = "lightning_v175_class1m.zip";
			}
			Log.i("Firmware",FirmwareUpdater.firmwareSource);
			// FirmwareUpdater and FirmwareNotificationActivity are set up through static fields,
			// which must be assigned before the updater activity is started below; launchClass
			// points back at this screen.
			FirmwareUpdater.DeviceIdentificationMethod = 1;
			FirmwareUpdater.dfuNameSearch = new String[]{"ab-vectronix-dfu","ab-vecss-dfu-1m-l"};
			FirmwareNotificationActivity.launchClass = DeviceSettingsActivity.class;
			try {
				// Recovery sends no GB command and goes straight to the updater. Both flags are
				// cleared first, so a later startDFU() call goes through the normal checks instead
				// of repeating the recovery.
				if(recoverDFU || recoverDFU1M) {
					recoverDFU = false;
					recoverDFU1M = false;
					Log.i("Firmware","Starting firmware update");
					// Stops the service's BLE thread, then disconnects and closes the link, all
					// before the updater activity is started.
					BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
					BluetoothLeService.mBluetoothLeService.disconnect();
					BluetoothLeService.mBluetoothLeService.close();
					final Intent i = new Intent(getBaseContext(), FirmwareUpdater.class);
					startActivity(i);
				}
				else {
					// The normal path queues a BTEvent tagged GB. Its run() sends the
					// go-to-bootloader command while the link is still open, and only then
					// disables the thread, disconnects and closes.
					BluetoothLeService.sendMessage(new BTEvent("GB") {
						@Override
						public void run() {
							BluetoothLeService.mBluetoothLeService.sendGotoBootloader();
							BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
							BluetoothLeService.mBluetoothLeService.disconnect();
							BluetoothLeService.mBluetoothLeService.close();
							// The updater is started through runExternal() from inside the queued
							// event, and only after the link has been torn down.
							runExternal(new Runnable() {
								@Override
								public void run() {
									final Intent i = new Intent(DeviceSettingsActivity.this.getBaseContext(), FirmwareUpdater.class);
									startActivity(i);
								}
							});
						}
					});
				}
			}
			catch (Exception ex) {
				// An exception during setup is only printed. No toast is shown, and the screen
				// stays as it was.
				ex.printStackTrace();
			}
		}
		else {
			showExternalToast(getString(R.string.toast_firmwarelatest));
		}
	}
	@Override
	protected void onResume() {
		// autoStartDFU is cleared only after startDFU() returns, because startDFU() reads it in
		// its version check. Clearing it earlier would turn the call into the up-to-date toast on
		// current firmware.
		super.onResume();
		if (autoStartDFU) {
			startDFU();
			autoStartDFU = false;
		}
		else if (BluetoothLeService.mBluetoothLeService != null
				&& BluetoothLeService.mBluetoothLeService.isConnected()
				&& !BluetoothLeService.mBluetoothLeService.isReady()) {
			// The dialog is shown only for a link that is connected but not yet ready. A null
			// service or a dropped link shows nothing here.
			showReconnectDialog();
		}
	};
	@Override
	public void onBackPressed() {
		// Back always opens the application settings screen, with no transition animation, and
		// finishes this one.
		startActivity(new Intent(this, ApplicationSettingsActivity.class));
		overridePendingTransition(0 , 0);
		finish();
	}
	@Override
	public void refresh() {
		super.refresh();
		// The base refresh() runs first. Then the settings icon is hidden on this screen and every
		// row is redrawn from the current device values.
		iv_settings_button.setVisibility(View.INVISIBLE);
		loadDeviceUnits();
	}

	/**
	 * A call while the dialog is showing keeps that one, so hideReconnectDialog() can dismiss it. If
	 * the link is still down when the dialog is dismissed, by the user or by code, this activity
	 * finishes.
	 */
	private void showReconnectDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) return;
		loadingDialog = new LoadingDialog(this, getString(R.string.attemptReconnectMessage));
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setCancelable(true);

		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!BluetoothLeService.mBluetoothLeService.isConnected()){
					DeviceSettingsActivity.this.finish();
				}
			}
		});
		loadingDialog.show();
	}

	private void hideReconnectDialog() {
		// Dismissing fires the listener set in showReconnectDialog(). The field keeps the
		// dismissed dialog, which is why showReconnectDialog() tests isShowing() and not null.
		if(loadingDialog!=null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Every call here passes false, so no device value changes. The range, angle, holds,
	 * temperature, pressure, energy, wind and velocity setters still call
	 * app().updateUnitPreferences() on each load.
	 */
	private void loadDeviceUnits() {
		setLRMode(false);			//LRM (Laser Range Meter) mode
		setBallisticMode(false);	//Ballistic Solution on or off
		setBatteryType(false);		//Battery type in device
		setTargetType(false);		//Target Name Mode 0 = Alpha, 1 = Numeric

		setRangeUnit(false);		//Distance Units Yards or Meters
		setAzimuthUnit(false);			//Angular Units (Deg, MIL or MRAD)
		setInclineUnit(false);			//Angular Units (Deg, MIL or MRAD)
		setHoldsUnit(false);			//Angular Units (MIL or MOA)
		setTempUnit(false);			//Temperature Units Fahrenheit or Celsius
		setPressureUnit(false);			//Pressure Units in/hg or mbar
		setEnergyUnit(false);		//KE Units ft-lb or Joules
		setWindSpeedUnit(false);		//Windspeed units
		setMVUnit(false);			//Velocity Units in FPS or MPS

		setBrightness(false);
		// Firmware version and device ID have no tap cycle, so they take no interact flag.
		setFirmwareVersion();		//Firmware version of device
		setDeviceID();				//ID of device
		setDisplayTimeout(false);	//Display Timeout (seconds)
	}

	private void setDeviceID(){
		((TextView) findViewById(R.id.tv_lrmDeviceIDValue)).setText(DeviceData.deviceID);
	}

	/**
	 * The upgrade row is hidden only when the hidden option is locked and the firmware is at or
	 * above BMDVersion. Example: a device reporting a number below BMDVersion shows the row, with
	 * text reading "Update to" followed by the BMDVersion value.
	 */
	private void setFirmwareVersion() {
		((TextView) findViewById(R.id.tv_lrmFirmwareValue)).setText(String.format("%d", DeviceData.device_sw_version));
		if(!showFirmwareUpdate && DeviceData.device_sw_version >= VectronixShootingSolutions.BMDVersion) {
			((LinearLayout) findViewById(R.id.ll_upgrade)).setVisibility(View.GONE);
		}
		else {
			((LinearLayout) findViewById(R.id.ll_upgrade)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_lrmFirmwareUpgradeValue)).setText(String.format("Update to %d", VectronixShootingSolutions.BMDVersion));
		}
	}

	/**
	 * A tap maps 0 to 3, 1 to 2, 2 to 3, and any other value, including 3, to 0. So from 0, one
	 * tap gives 3 and the next gives 0. The label reads lrf_lrm only for 3 and lrf_ulm for every
	 * other value.
	 */
	private void setLRMode(boolean interact) {
		int temp = VectronixDeviceData.laserMode;
		if(interact) {
			if(temp == 0) {
				VectronixDeviceData.laserMode = 3;
			} else if (temp == 1) {
				VectronixDeviceData.laserMode = 2;
			} else if (temp == 2) {
				VectronixDeviceData.laserMode = 3;
			} else {
				VectronixDeviceData.laserMode = 0;
			}
		}

		// Set for device
		if(VectronixDeviceData.laserMode == 3) {
			((TextView) findViewById(R.id.tv_lrmUnitsValue)).setText(getString(R.string.lrf_lrm));
		} else{
			((TextView) findViewById(R.id.tv_lrmUnitsValue)).setText(getString(R.string.lrf_ulm));
		}
	}

	/**
	 * A tap sets 1 (OFF) from 0 and 0 (ON) from any other value. In display mode only 1 shows OFF;
	 * every other value shows ON.
	 */
	private void setBallisticMode(boolean interact) {		//Ballistic Solution on or off
		int temp = VectronixDeviceData.deviceMode;			//1 = OFF, Else ON
		//if Button clicked
		if(interact) {
			if(temp == 0) {
				VectronixDeviceData.deviceMode = 1;
				((TextView) findViewById(R.id.tv_ballisticUnitsValue)).setText(getString(R.string.off));
			} else {
				VectronixDeviceData.deviceMode = 0;
				((TextView) findViewById(R.id.tv_ballisticUnitsValue)).setText(getString(R.string.on));
			}
		}else{

			if(temp == 1) {
				((TextView) findViewById(R.id.tv_ballisticUnitsValue)).setText(getString(R.string.off));
			} else {
				((TextView) findViewById(R.id.tv_ballisticUnitsValue)).setText(getString(R.string.on));
			}

		}
	}

	/**
	 * A tap sets 1 from 0 and 0 from any other value. Display mode shows battery1 only for 0 and
	 * battery2 for anything else.
	 */
	private void setBatteryType(boolean interact) {			//Battery type
		int temp = VectronixDeviceData.batteryType;
		//if clicked
		if(interact) {
			if(temp == 0) {
				VectronixDeviceData.batteryType = 1;
				((TextView) findViewById(R.id.tv_batteryUnitsValue)).setText(getString(R.string.battery2));
			} else {
				VectronixDeviceData.batteryType = 0;
				((TextView) findViewById(R.id.tv_batteryUnitsValue)).setText(getString(R.string.battery1));
			}
		}else{
			if(temp == 0) {
				((TextView) findViewById(R.id.tv_batteryUnitsValue)).setText(getString(R.string.battery1));
			} else {
				((TextView) findViewById(R.id.tv_batteryUnitsValue)).setText(getString(R.string.battery2));
			}

		}
	}

	/**
	 * A tap sets 1 from 0 and 0 from any other value. Display mode shows alpha only for 0 and
	 * numeric otherwise.
	 */
	private void setTargetType(boolean interact) {			//Target Name Mode 0 = Alpha, 1 = Numeric
		int temp = VectronixDeviceData.targetNameMode;		//0 = Alpha, 1 = Numeric
		//if clicked
		if(interact) {
			if(temp==0) {
				VectronixDeviceData.targetNameMode = 1;
				((TextView) findViewById(R.id.tv_targetUnitsValue)).setText(getString(R.string.numeric));
			} else {
				VectronixDeviceData.targetNameMode = 0;
				((TextView) findViewById(R.id.tv_targetUnitsValue)).setText(getString(R.string.alpha));
			}
		}else{
			if(temp==0) {
				((TextView) findViewById(R.id.tv_targetUnitsValue)).setText(getString(R.string.alpha));
			} else {
				((TextView) findViewById(R.id.tv_targetUnitsValue)).setText(getString(R.string.numeric));
			}
		}
	}

	/**
	 * Only 0 and 1 are handled. Any other stored value neither changes on a tap nor updates the
	 * label, which keeps its previous text. A tap stores the new unit both through pm and in the
	 * device field.
	 */
	private void setRangeUnit(boolean interact) {			//Set Range Units Yards / Meters
		int temp = VectronixDeviceData.distanceUnits;		//0 = Yards, 1 = Meters
		if(temp == 0) {				//If device currently Yards
			if(interact) {
				pm.setRangeUnits(1);
				VectronixDeviceData.distanceUnits = 1;
				((TextView) findViewById(R.id.tv_distanceUnitsValue)).setText(getString(R.string.meters));
			}
			else {
				((TextView) findViewById(R.id.tv_distanceUnitsValue)).setText(getString(R.string.yards));
			}
		} else if(temp == 1) {		//If device currently Meters
			if(interact) {
				pm.setRangeUnits(0);
				VectronixDeviceData.distanceUnits = 0;
				((TextView) findViewById(R.id.tv_distanceUnitsValue)).setText(getString(R.string.yards));
			} else {
				((TextView) findViewById(R.id.tv_distanceUnitsValue)).setText(getString(R.string.meters));
			}
		}
		// Runs on every call, including the display-only calls from loadDeviceUnits().
		app().updateUnitPreferences();
	}

	/**
	 * A tap cycles 0, 1, 2, 0. Any value other than 0 or 1 is shown as MRAD, and a tap from it
	 * goes to 0. The label is tv_angleUnitsValue, while the row clicked is ll_degUnitsValue.
	 * Unlike the range units, nothing is written through pm here.
	 */
	private void setAzimuthUnit(boolean interact) {			//Azimuth Angle Units
		int temp = VectronixDeviceData.angleUnits;			//0 = Deg, 1 = MIL, 2 = MRAD
		if(temp == 0) {					//If device currently DEG
			if(interact) {
				VectronixDeviceData.angleUnits = 1;
				((TextView) findViewById(R.id.tv_angleUnitsValue)).setText(getString(R.string.mil));
			} else {
				((TextView) findViewById(R.id.tv_angleUnitsValue)).setText(getString(R.string.degree));
			}
		} else if(temp == 1) {			//If device currently MIL
			if(interact) {
				VectronixDeviceData.angleUnits = 2;
				((TextView) findViewById(R.id.tv_angleUnitsValue)).setText(getString(R.string.mrad));
			} else {
				((TextView) findViewById(R.id.tv_angleUnitsValue)).setText(getString(R.string.mil));
			}
		} else {						//If device currently MRAD
			if(interact) {
				VectronixDeviceData.angleUnits = 0;
				((TextView) findViewById(R.id.tv_angleUnitsValue)).setText(getString(R.string.degree));
			} else {
				((TextView) findViewById(R.id.tv_angleUnitsValue)).setText(getString(R.string.mrad));
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * Same three-step cycle as the azimuth units, but on inclinationUnits; values other than 0 or
	 * 1 are treated as MRAD.
	 */
	private void setInclineUnit(boolean interact) {			//Incline Angle Units
		int temp = VectronixDeviceData.inclinationUnits;			//0 = Deg, 1 = MIL, 2 = MRAD
		if(temp == 0) {					//If device currently DEG
			if(interact) {
				VectronixDeviceData.inclinationUnits = 1;
				((TextView) findViewById(R.id.tv_inclinationUnitsValue)).setText(getString(R.string.mil));
			} else {
				((TextView) findViewById(R.id.tv_inclinationUnitsValue)).setText(getString(R.string.degree));
			}
		} else if(temp == 1) {			//If device currently MIL
			if(interact) {
				VectronixDeviceData.inclinationUnits = 2;
				((TextView) findViewById(R.id.tv_inclinationUnitsValue)).setText(getString(R.string.mrad));
			} else {
				((TextView) findViewById(R.id.tv_inclinationUnitsValue)).setText(getString(R.string.mil));
			}
		} else {						//If device currently MRAD
			if(interact) {
				VectronixDeviceData.inclinationUnits = 0;
				((TextView) findViewById(R.id.tv_inclinationUnitsValue)).setText(getString(R.string.degree));
			} else {
				((TextView) findViewById(R.id.tv_inclinationUnitsValue)).setText(getString(R.string.mrad));
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * Two-way toggle in which only 1 counts as MIL. Any other value is shown as MOA, and a tap
	 * from it sets 1.
	 */
	private void setHoldsUnit(boolean interact) {			//Holds angle units
		//Piggyback off gunParamsUnits to set holds units on device
		int temp = VectronixDeviceData.gunParamUnits;		//1 = MIL, else MOA
		if(temp == 1) {					//If device MIL currently
			if(interact) {
				VectronixDeviceData.gunParamUnits = 0;
				((TextView) findViewById(R.id.tv_holdUnitsValue)).setText(getString(R.string.moa));
			} else {
				((TextView) findViewById(R.id.tv_holdUnitsValue)).setText(getString(R.string.mil));
			}
		} else {						//If device MOA currently
			if(interact) {
				VectronixDeviceData.gunParamUnits = 1;
				((TextView) findViewById(R.id.tv_holdUnitsValue)).setText(getString(R.string.mil));
			} else {
				((TextView) findViewById(R.id.tv_holdUnitsValue)).setText(getString(R.string.moa));
			}
		}

		//Piggyback for save into preferences
		app().updateUnitPreferences();
	}

	/**
	 * Only 1 counts as Celsius. Any other value shows Fahrenheit, and a tap from it sets 1,
	 * writing pm before the device field.
	 */
	private void setTempUnit(boolean interact) {			//Temperature Units Deg F or Deg C
		int temp = VectronixDeviceData.temperatureUnits;	//1 = Deg C, Else = Deg F by default
		if(temp == 1) {					//If device Deg C currently
			if(interact) {
				pm.setTempUnits(0);
				VectronixDeviceData.temperatureUnits = 0;
				((TextView) findViewById(R.id.tv_temperatureUnitsValue)).setText("\u00B0F");
			} else {
				((TextView) findViewById(R.id.tv_temperatureUnitsValue)).setText("\u00B0C");
			}
		} else {					//If Deg F currently
			if(interact) {
				pm.setTempUnits(1);
				VectronixDeviceData.temperatureUnits = 1;
				((TextView) findViewById(R.id.tv_temperatureUnitsValue)).setText("\u00B0C");
			} else {
				((TextView) findViewById(R.id.tv_temperatureUnitsValue)).setText("\u00B0F");
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * Only 0 counts as in/hg. Any other value shows mbar, and a tap from it sets 0 both in pm and
	 * in the device field.
	 */
	private void setPressureUnit(boolean interact) {		//Pressure Units in/hg or mbar
		int temp = VectronixDeviceData.pressureUnits;		//0 = in/hg, 1 = mbar
		if(temp == 0) {					//If in/hg currently loaded
			if(interact) {
				pm.setPressureUnits(1);
				VectronixDeviceData.pressureUnits = 1;
				((TextView) findViewById(R.id.tv_stationPressureUnitsValue)).setText(getString(R.string.mbar));
			} else {
				((TextView) findViewById(R.id.tv_stationPressureUnitsValue)).setText(getString(R.string.inhg));
			}
		} else {						//If mbar currently loaded
			if(interact) {
				pm.setPressureUnits(0);
				((TextView) findViewById(R.id.tv_stationPressureUnitsValue)).setText(getString(R.string.inhg));
				VectronixDeviceData.pressureUnits = 0;
			} else {
				((TextView) findViewById(R.id.tv_stationPressureUnitsValue)).setText(getString(R.string.mbar));
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * Only 0 counts as ft-lb. Any other value shows Joules, and a tap from it sets 0.
	 */
	private void setEnergyUnit(boolean interact) {			//Energy Units Ftlb or Joules
		int temp = VectronixDeviceData.energyUnits;			//0 = Ftlb, 1 = Joules
		if(temp == 0) {					//If device Ftlb currently
			if(interact) {
				VectronixDeviceData.energyUnits = 1;
				PreferencesManager.getInstance().setEnergyUnits(0);
				((TextView) findViewById(R.id.tv_energyUnitsValue)).setText(getString(R.string.joules));
			} else {
				PreferencesManager.getInstance().setEnergyUnits(1);
				((TextView) findViewById(R.id.tv_energyUnitsValue)).setText(getString(R.string.ftlb));
			}
		} else {						//If Joules currently
			if(interact) {
				VectronixDeviceData.energyUnits = 0;
				((TextView) findViewById(R.id.tv_energyUnitsValue)).setText(getString(R.string.ftlb));
			} else {
				((TextView) findViewById(R.id.tv_energyUnitsValue)).setText(getString(R.string.joules));
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * A tap cycles 0, 1, 2, 0 and writes the same new value through pm. Any value other than 0 or
	 * 1 shows kph, and a tap from it goes to 0.
	 */
	private void setWindSpeedUnit(boolean interact) {		//Windspeeds
		int temp = VectronixDeviceData.windSpeedUnits;		//0 = mph, 1 = mps, 2 = kph
		if(temp == 0) {					//If mph currently in device
			if(interact) {
				pm.setWindSpeedUnits(1);
				VectronixDeviceData.windSpeedUnits = 1;
				((TextView) findViewById(R.id.tv_windSpeedUnitsValue)).setText(getString(R.string.mps));
			} else {
				((TextView) findViewById(R.id.tv_windSpeedUnitsValue)).setText(getString(R.string.mph));
			}
		} else if(temp == 1) {			//If mps currently in device
			if(interact) {
				pm.setWindSpeedUnits(2);
				VectronixDeviceData.windSpeedUnits = 2;
				((TextView) findViewById(R.id.tv_windSpeedUnitsValue)).setText(getString(R.string.kph));
			} else {
				((TextView) findViewById(R.id.tv_windSpeedUnitsValue)).setText(getString(R.string.mps));
			}
		} else {						//If kph currently in device
			if(interact) {
				pm.setWindSpeedUnits(0);
				VectronixDeviceData.windSpeedUnits = 0;
				((TextView) findViewById(R.id.tv_windSpeedUnitsValue)).setText(getString(R.string.mph));
			} else {
				((TextView) findViewById(R.id.tv_windSpeedUnitsValue)).setText(getString(R.string.kph));
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * Only 0 counts as fps. Any other value shows mps, and a tap from it sets 0 in pm and in the
	 * device field.
	 */
	private void setMVUnit(boolean interact) {				//Muzzle Velocity
		int temp = VectronixDeviceData.velocityUnits;		//0 = fps, 1 = mps
		if(temp == 0) {					//If fps currently
			if(interact) {
				pm.setMVUnits(1);
				VectronixDeviceData.velocityUnits = 1;
				((TextView) findViewById(R.id.tv_mvUnitsValue)).setText(getString(R.string.mps));
			} else {
				((TextView) findViewById(R.id.tv_mvUnitsValue)).setText(getString(R.string.fps));
			}
		} else {						//If mps currently
			if(interact) {
				pm.setMVUnits(0);
				VectronixDeviceData.velocityUnits = 0;
				((TextView) findViewById(R.id.tv_mvUnitsValue)).setText(getString(R.string.fps));
			} else {
				((TextView) findViewById(R.id.tv_mvUnitsValue)).setText(getString(R.string.mps));
			}
		}
		app().updateUnitPreferences();
	}

	/**
	 * A tap adds one and wraps past 15 to 0, so 15 becomes 16 and then 0. The label is auto for 0
	 * and for any value outside 1 to 15, including negatives; values 1 to 15 use the matching
	 * brightness string.
	 */
	private void setBrightness(boolean interact) {
		int temp = VectronixDeviceData.brightness;
		if(interact) {
			VectronixDeviceData.brightness = temp+1;
			if (VectronixDeviceData.brightness > 15)
				VectronixDeviceData.brightness = 0;
		}
		String text = getString(R.string.auto);
		switch (VectronixDeviceData.brightness) {
			case 1: text = getString(R.string.brightness_1); break;
			case 2: text = getString(R.string.brightness_2); break;
			case 3: text = getString(R.string.brightness_3); break;
			case 4: text = getString(R.string.brightness_4); break;
			case 5: text = getString(R.string.brightness_5); break;
			case 6: text = getString(R.string.brightness_6); break;
			case 7: text = getString(R.string.brightness_7); break;
			case 8: text = getString(R.string.brightness_8); break;
			case 9: text = getString(R.string.brightness_9); break;
			case 10: text = getString(R.string.brightness_10); break;
			case 11: text = getString(R.string.brightness_11); break;
			case 12: text = getString(R.string.brightness_12); break;
			case 13: text = getString(R.string.brightness_13); break;
			case 14: text = getString(R.string.brightness_14); break;
			case 15: text = getString(R.string.brightness_15); break;
		}
		((TextView) findViewById(R.id.tv_brightnessUnitsValue)).setText(text);
	}

	/**
	 * Example of the cycle: 60 becomes 5, and 5 is not a case, so it falls to default and becomes
	 * 10, which closes the loop. Without a tap, the label shows whatever number is stored,
	 * followed by "sec".
	 */
	private void setDisplayTimeout(boolean interact) {		//Display Timeout in seconds
		if(interact) {
			int temp = VectronixDeviceData.standby;

			//Cycle 10 -> 20 -> 30 -> 60 -> 5, anything else back to 10
			switch(temp) {
				case 10:
					VectronixDeviceData.standby = 20;
					break;
				case 20:
					VectronixDeviceData.standby = 30;
					break;
				case 30:
					VectronixDeviceData.standby = 60;
					break;
				case 60:
					VectronixDeviceData.standby = 5;
					break;
				default:
					VectronixDeviceData.standby = 10;
					break;
			}
		}

		//Display on device
		final String msg = String.format("%d sec",VectronixDeviceData.standby);
		((TextView) findViewById(R.id.tv_displayTimeoutValue)).setText(msg);
	}

	@Override
	public void rxReceived(Intent intent) {
		super.rxReceived(intent);
		// Any received data hides the dialog once the service reports ready. This matches the
		// connected-but-not-ready case for which onResume() shows it.
		if(BluetoothLeService.mBluetoothLeService.isReady()) {
			hideReconnectDialog();
		}
	}

	@Override
	protected void bluetoothDisconnected() {
		super.bluetoothDisconnected();
		// If the dialog is already up, a second disconnect keeps the existing dialog instead of
		// opening another.
		showReconnectDialog();
	}

	@Override
	protected void bluetoothConnected() {
		super.bluetoothConnected();
		// The dismiss listener finishes the activity only when isConnected() is false, so a
		// reconnect that closes the dialog leaves the screen open.
		hideReconnectDialog();
	}

}
