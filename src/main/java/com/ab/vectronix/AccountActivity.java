/*
 * Account screen that shows the signed-in email and offers sign-out, account deletion, and profile
 * sync between local storage and the web through ProfileManager. Download and upload each start a
 * background sync and show a loading indicator. The broadcast receiver, registered in onResume and
 * unregistered in onPause, ends that wait when a sync-complete or sync-error broadcast arrives.
 * After a download, the receiver rebuilds the local profiles from the guns pulled from the web
 * using toLocalProfiles. Upload goes the other way: it converts local profiles with toWebProfiles
 * and hands them to ProfileManager before syncing.
 */
package com.ab.vectronix;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.vectronix.model.GunProfileExtra;
import com.ab.vectronix.model.VectronixNavigationChildBaseActivity;
import com.google.gson.Gson;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.ProfileManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.LanguageHandler;
import com.telradex.common.model.Profile;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;
import com.telradex.common.ui.DialogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountActivity extends VectronixNavigationChildBaseActivity {
	// Set when a sync was started to pull the web profiles into local storage
	boolean isPull = false;
	/**
	 * Only hears broadcasts while the activity is resumed, because onResume registers it and
	 * onPause unregisters it. A sync that finishes while the screen is paused shows no toast or
	 * dialog here.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A fresh ProfileManager is built from the receiving context on every broadcast. It is
			// used only to read the synced profiles.
			ProfileManager pm = new ProfileManager(context);
			if (intent.getAction() == "com.telradex.common.SYNC_PROFILES") {
				try {
					// The flag is cleared before the profiles are converted, so a later broadcast
					// from an upload is not handled as another download.
					if (isPull) {
						isPull = false;
						List<Gun> localGuns = pm.localProfiles().getData();
						// An empty web list leaves the local profiles untouched; only a non-empty
						// list wipes and rebuilds them.
						if (localGuns.size() > 0) {
							toLocalProfiles(localGuns);
						}
						refreshExternal();
						hideLoadingActivity();
						Toast.makeText(context.getApplicationContext(), getString(R.string.account_synccomplete), Toast.LENGTH_LONG).show();
					} else {
						hideLoadingActivity();
						Toast.makeText(context.getApplicationContext(), getString(R.string.account_synccomplete), Toast.LENGTH_LONG).show();
					}


				} catch (Exception ex) {

					// Any exception while converting the web profiles or refreshing lands here.
					// The sync-error dialog is shown instead of the completion toast.
					AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
					builder.setMessage(getString(R.string.account_syncerror));
					builder.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				// Hidden again after the try/catch so the indicator is cleared even when the try
				// block threw before its own hide call.
				hideLoadingActivity();
			} else if (intent.getAction() == "com.telradex.common.SYNC_PROFILES_ERROR") {
				// The error broadcast shows the same error dialog as a failed conversion and also
				// clears the loading indicator.
				String error = getString(R.string.account_syncerror);
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
				builder.setMessage(error);
				builder.setNegativeButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				hideLoadingActivity();
			}
		}
	};

	public AccountActivity() {
		// The base class is given this layout, so the views looked up in onCreate come from it.
		super(R.layout.activity_profile_sync_account_options);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle(getString(R.string.account_title));
		((TextView) findViewById(R.id.tv_account)).setText(Firebase.GetUserEmail());

		((LinearLayout) findViewById(R.id.ll_logout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Signs out first, then closes the screen, so the account views are never shown
				// without a signed-in user.
				Firebase.SignOut(AccountActivity.this);
				AccountActivity.this.finish();
			}
		});

		((LinearLayout) findViewById(R.id.ll_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteAccount();
			}
		});

		((LinearLayout) findViewById(R.id.ll_download)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogService.showConfirmDialog(AccountActivity.this, getString(R.string.account_downloadtitle), getString(R.string.account_downloadmessage), new DialogService.DialogResultInterface() {
					@Override
					public void onResult(int result) {
						// isPull is set before the sync starts, so the completion broadcast knows
						// to copy the web profiles into local storage.
						isPull = true;
						downloadProfiles();
					}
				});
			}
		});

		((LinearLayout) findViewById(R.id.ll_upload)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String text = getString(R.string.account_uploadmessage);
				DialogService.showConfirmDialog(AccountActivity.this, "Upload Profiles?", text, index -> {
					uploadProfiles();
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telradex.common.SYNC_PROFILES");
		filter.addAction("com.telradex.common.SYNC_PROFILES_ERROR");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(receiver);
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	/**
	 * Starts a sync without touching local profiles. Whether its result is copied locally depends
	 * on isPull being set by the caller.
	 */
	public void downloadProfiles() {
		ProfileManager pm = new ProfileManager(AccountActivity.this);
		pm.syncInBackground();
		showLoadingActivity(getString(R.string.account_syncing));
	}

	public void uploadProfiles() {
		// Cleared so the completion broadcast only shows the toast and does not overwrite local
		// profiles with the web copy.
		isPull = false;
		// The web list is built from LocalProfileManager before the ProfileManager below is
		// cleared and refilled.
		List<Gun> list = toWebProfiles();

		ProfileManager pm = new ProfileManager(AccountActivity.this);
		pm.deleteAll(true);
		pm.save(pm.localProfiles());
		// Each converted gun is created with the same true flag passed to deleteAll, then the set
		// is saved and the background sync started.
		for (int i = 0; i < list.size(); i++) {
			pm.createProfile(list.get(i), true);
		}
		pm.save(pm.localProfiles());
		pm.syncInBackground();
		showLoadingActivity(getString(R.string.account_syncing));
	}

	/**
	 * Builds one "vss"-tagged Gun per local profile. Every profile must be a GunProfile or the
	 * cast throws. The drag curve's Mach column goes to MACH and its Cd column to CD.
	 */
	public List<Gun> toWebProfiles() {
		List<Gun> list = new ArrayList<Gun>();
		Gson gson = new Gson();
		for (Profile profile : LocalProfileManager.getProfiles()) {
			GunProfileExtra extra = new GunProfileExtra();
			Gun gun = new Gun();
			Sight sight = gun.getSight();
			Bullet bullet = gun.getBullet();
			Weapon weapon = gun.getWeapon();
			gun.setTags("vss");
			gun.setName(profile.pro);

			GunProfile gp = (GunProfile) profile;

			bullet.setBD(gp.bd);
			bullet.setBL(gp.bl);
			bullet.setBW(gp.bw);
			weapon.setBt(gp.bt);
			weapon.setSd(gp.sd);
			bullet.setDC(gp.dc);
			bullet.setBC(gp.bc);
			weapon.setMv(gp.mv);
			weapon.setZr(gp.zr);
			sight.setShi(gp.shi);
			// Each DC row is read as a [Mach, Cd] pair. For example, rows {0.5, 0.23} and {1.0,
			// 0.41} give MACH [0.5, 1.0] and CD [0.23, 0.41], which stay aligned by index.
			bullet.setMACH(Arrays.stream(gp.DC).mapToDouble(point -> point[0]).toArray());
			bullet.setCD(Arrays.stream(gp.DC).mapToDouble(point -> point[1]).toArray());
			gun.setDsf(gp.dsf);
			gun.setVl(gp.vl);
			weapon.setMv_temp(gp.mv_temp);
			sight.setZh(gp.zh);
			sight.setZo(gp.zo);
			sight.setSightUnits(gp.scopeUnits);
			bullet.setDESCRIPTION(gp.pro_ammo);
			sight.setSsfV(gp.ssfV);
			sight.setSsfH(gp.ssfH);
			weapon.setZeroPressure(gp.zpress);
			weapon.setZeroTemperature(gp.ztemp);
			bullet.setNOTES(gp.notes);
			// The ammo label and image go into a Gson JSON string in the gun's extra field;
			// toLocalProfiles parses it back.
			extra.pro_ammo = gp.pro_ammo;
			extra.image = gp.image;

			gun.setExtra(gson.toJson(extra));

			list.add(gun);
		}
		return list;
	}

	/**
	 * Replaces the whole local profile set with the given guns, saving once after clearing and
	 * once after adding.
	 */
	public void toLocalProfiles(List<Gun> list) {
		Gson gson = new Gson();

		// A copy is walked so removing profiles cannot disturb the iteration.
		for (Profile profile : new ArrayList<Profile>(LocalProfileManager.getProfiles())) {
			profileManager.removeProfile(profile);
		}

		profileManager.saveProfiles();

		for (Gun g : list) {
			GunProfile profile = new GunProfile();

			Sight sight = g.getSight();
			Bullet bullet = g.getBullet();
			Weapon weapon = g.getWeapon();

			profile.pro = g.getName();

			profile.bd = bullet.getBD();
			profile.bl = bullet.getBL();
			profile.bw = bullet.getBW();
			profile.bt = weapon.getBt();
			// The cast drops any fraction; for example, a web value of 10.9 becomes 10.
			profile.sd = (int) weapon.getSd();
			profile.dc = bullet.getDC();
			profile.bc = bullet.getBC();
			profile.mv = weapon.getMv();
			profile.zr = weapon.getZr();
			profile.shi = sight.getShi();
			profile.ApplyDragCurve(bullet);
			profile.dsf = g.getDsf();
			profile.vl = g.getVl();
			profile.mv_temp = weapon.getMv_temp();
			profile.zh = sight.getZh();
			profile.zo = sight.getZo();
			profile.scopeUnits = sight.getEUnits();
			profile.pro_ammo = bullet.getDESCRIPTION();
			profile.ssfV = sight.getSsfV();
			profile.ssfH = sight.getSsfH();
			profile.notes = bullet.getNOTES();
			profile.zpress = g.getZPres();
			profile.ztemp = g.getZTemp();

			// A null or unparsable extra throws inside this block (null yields a null object, so
			// the field reads fail). The error is ignored, leaving pro_ammo from the bullet
			// description and no image.
			try {
				GunProfileExtra extra = gson.fromJson(g.getExtra(), GunProfileExtra.class);

				// When the extra parses, its ammo label overrides the one taken from the bullet
				// description above.
				profile.pro_ammo = extra.pro_ammo;
				profile.image = extra.image;
			} catch (Exception ex) {
			}

			// A profile with the same name is updated in place instead of a second one being
			// added.
			Profile existingProfile = profileManager.getProfileByName(profile.pro);
			if (existingProfile != null) {
				existingProfile.update(profile);
				profileManager.updateProfile(existingProfile);
			} else {
				profileManager.addProfile(profile);
			}

		}
		profileManager.saveProfiles();
	}

	/**
	 * Account deletion needs the exact text DELETE. The OK button starts disabled and a text
	 * watcher enables it only on a match.
	 */
	public void showDeleteAccount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("DELETE ACCOUNT?");
		builder.setMessage("You will lose access to all of your synced profiles across all devices. To confirm account deletion, type \"DELETE\" in the box below.");

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		linearLayout.setPadding(80, 0, 80, 0);
		linearLayout.addView(input);
		builder.setView(linearLayout);

		builder.setPositiveButton(LanguageHandler.instance.getString("ct_bt_pin_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The text is checked again at click time; any exception from the deletion
					// call is swallowed and the screen stays open.
					if (input.getText().toString().equals("DELETE")) {
						Firebase.DeleteAccount();
						AccountActivity.this.finish();
					}
				} catch (Exception ex) {
				}
			}
		});
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		AlertDialog dialog = builder.create();
		// Requests the soft keyboard as soon as the dialog window appears, and the show listener
		// focuses the field.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				input.requestFocus();
			}
		});

		dialog.show();

		// AlertDialog creates its buttons only once it is shown, so the button must be fetched and
		// disabled after dialog.show().
		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The match is case-sensitive and exact, so "delete" or "DELETE " keeps the button
				// disabled.
				if (input.getText().toString().equals("DELETE")) {
					positiveButton.setEnabled(true);
				} else {
					positiveButton.setEnabled(false);
				}
			}
		});
	}

}
