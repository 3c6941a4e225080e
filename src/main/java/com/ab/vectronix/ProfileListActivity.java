/*
 * Shows the stored gun profiles as a list of rows, sorted by a saved preference, and uploads the
 * rows the user has ticked to a connected Bluetooth LE device. Each row shows the bullet text,
 * whether the profile is synced, and a sync checkbox, along with edit, delete and make-active
 * actions. The ticked profile guids live in checkedProfiles, which is mirrored to the app-level
 * sync list so the selection outlives the activity. The refresh and last_draw_guid fields decide
 * when the list views are rebuilt. The upload runs inside a queued BTEvent, which sends each
 * ticked profile to a numbered device slot through sendProfile and then reports the slot count and
 * the active slot.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.OnPopupFinishedI;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Log;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ProfileListActivity extends VectronixNavigationBaseActivity {

	/**
	 * Sort mode, one of the SORT_* constants, read once from preferences in onCreate; any other
	 * value leaves the profiles in stored order.
	 */
	private int sort = 0;
	private static final int SORT_DEFAULT = 0;
	private static final int SORT_NAME = 1;
	private static final int SORT_CALIBER = 2;
	private static final String SORT_PREF = "PROFILE_SORT";

	/**
	 * Concatenated guids of the list as last drawn, used by refresh to notice added, removed or
	 * reordered profiles.
	 */
	private String last_draw_guid = null;

	/**
	 * Starts true so the first refresh always builds the rows; forceRefresh sets it again to
	 * redraw even when the guids are unchanged.
	 */
	private boolean refresh = true;

	private ArrayList<String> checkedProfiles = new ArrayList<>();

	public double[][] mv_temp;
	public double[] vl;
	public double[] dsf;
	public double[][] DC;

	public ProfileListActivity() {
		super(R.layout.activity_profile_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		sort = prefs.preferences().getInt(SORT_PREF, 0);

		findViewById(R.id.ll_createProfile)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Caps the list at 30 profiles; getSortedProfiles returns a full
								// copy, so its size is the stored profile count.
								if(getSortedProfiles().size() >= 30)
								{
									showAlertDialog(getString(R.string.profiles_max_elite_title), getString(R.string.profiles_max_elite_message));
								}else{
									// The new profile is handed to the editor through its static
									// editProfile field, so it must be set before the activity
									// starts; the name is the next free "User Gun %d" among the
									// existing profiles.
									ProfileEditActivity.editProfile = new GunProfile();
									ProfileEditActivity.editProfile.pro = Utilities.getNextProfileName("User Gun %d", LocalProfileManager.getProfiles());
									Intent profileEdit = new Intent(ProfileListActivity.this,
											ProfileEditActivity.class);
									startActivity(profileEdit);
								}
							}
						});

		findViewById(R.id.rangeCardButton)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ProfileListActivity.this, RangecardActivity.class);
								startActivity(intent);
								// Leaves without a transition animation and finishes this screen,
								// so going back does not return here.
								overridePendingTransition(0, 0);
								finish();
							}
						});

		findViewById(R.id.syncHolder)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the connection is checked here; an empty selection still
								// shows the loading screen and queues the upload, which then sends
								// no profile.
								if(isBTConnected())
								{
									List<Profile> profiles = getSortedProfiles();
									showLoadingActivity(getString(R.string.sendingProfiles));
									// The loading screen is hidden only in the event's finally
									// block, so it stays up until the queued upload ends.
									if(profiles.size() > 0)
									{
										BluetoothLeService.sendMessage(
												new BTEvent("SendPro") {
													@Override
													public void run() {
														Profile active = LocalProfileManager.getActiveProfile();

														// Device slots are numbered from 1 in sorted list
														// order, counting only ticked profiles; after the
														// loop idx is one past the last slot used.
														int idx = 1;
														// device slot of the active profile, reported after the upload
														int activeIdx = 1;
														// The same timestamp is stored globally and for each
														// uploaded profile, which is what inflateProfile
														// compares to show the synced state.
														long now = System.currentTimeMillis();
														app().setLastSync(now);
														try {
															for (Profile pr : profiles) {
																if (pr instanceof GunProfile) {
																	GunProfile p = (GunProfile) pr;
																	// Unticked profiles get no slot, so with ticked
																	// profiles A and C from A, B, C they go to slots 1
																	// and 2.
																	if (checkedProfiles.contains(p.guid)) {
																		if (active.guid.equals(p.guid)) {
																			activeIdx = idx;
																		}
																		sendProfile(p, idx++);
																		// The per-profile record is keyed by guid and
																		// checksum, so later edits that change the checksum
																		// make the profile show as not synced.
																		app().setLastSync(now, p.guid, p.getChecksum());
																	}
																	profileManager.saveProfiles();
																	p.shouldSync = !p.shouldSync;
																}
															}
															// If the active profile was not ticked, activeIdx
															// stays at 1 and the first uploaded slot is
															// reported.
															BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.ENGLISH, ":AU,%02d\r", activeIdx));
														} catch (Exception ex) {
															Log.e("Profile Sync", ex.getLocalizedMessage());
														} finally {
															// Runs even after an exception and reports how many
															// slots were filled; with three ticked profiles idx
															// ends at 4 and ":AG,03" is sent.
															BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.ENGLISH, ":AG,%02d\r", idx - 1));
															BluetoothLeService.mBluetoothLeService.sendDataDump();
															hideLoadingActivity();
															// The event body does not run inside the click
															// handler, so the final redraw is passed back
															// through runExternal.
															runExternal(new Runnable() {
																@Override
																public void run() {
																	forceRefresh();
																}
															});
														}
													}
												});
									}
									// This redraw happens right after the event is queued, before
									// any upload result; the one inside the event shows the new
									// sync states.
									forceRefresh();
								}else{
									showExternalToast(getString(R.string.connection_required));
								}
							}
						});

		setTitle(getString(R.string.profileListLabel));
		helpUrl = "file:///android_asset/help_english_gunprofiles.html";
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A null sync list means nothing was ever saved and gives an empty selection.
		String[] syncList = app().getSyncList();
		if(syncList != null)
		{
			checkedProfiles = new ArrayList<>(Arrays.asList(syncList));
		}else{
			checkedProfiles = new ArrayList<>();
		}

		forceRefresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void forceRefresh()
	{
		refresh = true;
		refresh();
	}

	@Override
	public void refresh() {
		super.refresh();

		// Only the look of the sync button is greyed here; its click handler still runs and checks
		// the connection alone.
		if(!isBTConnected() || checkedProfiles.size() == 0)
		{
			findViewById(R.id.syncHolder).setBackground(getDrawable(R.drawable.custombordersquaregrey));
			((TextView)findViewById(R.id.tvSyncAll)).setTextColor(getColor(R.color.lightGray));
		}else{
			findViewById(R.id.syncHolder).setBackground(getDrawable(R.drawable.custombordersquarewhite));
			((TextView)findViewById(R.id.tvSyncAll)).setTextColor(getColor(R.color.white));
		}

		List<Profile> profiles = getSortedProfiles();
		String id = getGUIDString();
		// Without forceRefresh, the rows are rebuilt only when the sorted guid string differs from
		// the one last drawn.
		if (last_draw_guid == null || last_draw_guid.equals(id) == false || refresh) {
			refresh = false;
			last_draw_guid = id;
			LinearLayout layout = (LinearLayout) findViewById(R.id.ll_profileList);
			layout.removeAllViews();
			if (profiles.size() > 0) {
				Profile active = LocalProfileManager.getActiveProfile();
				for (Profile p : profiles) {
					// The active profile's row gets the orange background; the lookup assumes an
					// active profile exists whenever the list is not empty.
					inflateProfile(layout, p, p.guid.equals(active.guid));
				}
			}
		}
	}

	private String getGUIDString()
	{
		String ret = "";
		List<Profile> profiles = getSortedProfiles();
		for (Profile p : profiles) {
			// Gives an empty string for an empty list, and a different string whenever profiles
			// are added, removed or reordered.
			ret += p.guid;
		}
		return ret;
	}

	public void inflateProfile(LinearLayout layout, Profile profile,
							   boolean active) {
		LinearLayout profileUI = (LinearLayout) getLayoutInflater().inflate(
				R.layout.profile_row, layout, false);

		if (active) {
			profileUI.setBackgroundResource(R.drawable.custombordersquareorange);
		} else {
			profileUI.setBackgroundResource(R.drawable.custombordersquarewhite);
		}
		((TextView) profileUI.findViewById(R.id.profileTitle)).setText(profile.pro);

		if (profile instanceof GunProfile) {
			final GunProfile temp = (GunProfile) profile;
			String units = FieldFormatter.FormatUnits(2);
			String weight = FieldFormatter.Format(temp.bw,
					2);
			String diameter = FieldFormatter.Format(temp.bd,
					1);

			// An ammo_id of -1 means no library bullet, so the row shows the formatted bw and bd
			// values; a library bullet shows its caliber and description unless isCustom reports
			// the profile as changed.
			if(temp.ammo_id != -1)
			{
				Bullet b = bulletLibrary.getBulletByID(temp.ammo_id);

				if(isCustom(temp, b))
				{
					((TextView) profileUI.findViewById(R.id.profileBulletDescription)).setText(
							String.format("%s%s %s", weight, units.toUpperCase(), diameter));
				}else{
					((TextView) profileUI.findViewById(R.id.profileBulletDescription)).setText(b.getCaliberAndGrains().toUpperCase());
					((TextView)profileUI.findViewById(R.id.profileBulletDescription2)).setText(b.getDesc());
				}
			}else{
				((TextView) profileUI.findViewById(R.id.profileBulletDescription)).setText(
						String.format("%s%s %s", weight, units.toUpperCase(), diameter));
			}

			TextView syncStatus = ((TextView)profileUI.findViewById(R.id.syncStatus));

			// Not synced when no record exists for this guid and checksum, or when its time
			// differs from the last global sync. A profile uploaded at time T shows as synced
			// until a later upload at T2 leaves its record at T.
			if(app().getLastSync(temp.guid, temp.getChecksum()) == 0 || app().getLastSync(temp.guid, temp.getChecksum()) != app().getLastSync())
			{
				syncStatus.setText(getString(R.string.profileNotSynced));
			}else{
				syncStatus.setText(getString(R.string.profileSynced));
			}

			if(checkedProfiles.contains(temp.guid))
			{
				((ImageView) profileUI.findViewById(R.id.syncProfileButton)).setImageResource(R.drawable.ic_checkedx);
			}else{
				((ImageView) profileUI.findViewById(R.id.syncProfileButton)).setImageResource(R.drawable.ic_unchecked);
			}

			Bitmap bmp = null;
			String imageUri = temp.image;
			if (imageUri != null) {
				bmp = uriToBitmap(imageUri);
			} else {
				bmp = BitmapFactory
						.decodeResource(getResources(), R.drawable.defualtprofileimage);
			}
			ImageView iv_image = null;

			iv_image = (ImageView) profileUI.findViewById(R.id.profile1Image);
			iv_image.setImageBitmap(bmp);

			profileUI.findViewById(R.id.profileEditButton)
					.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ProfileEditActivity.editProfile = temp;
									Intent profileEdit = new Intent(
											ProfileListActivity.this,
											ProfileEditActivity.class);
									startActivity(profileEdit);
									overridePendingTransition(0, 0);
								}
							});

			profileUI.findViewById(R.id.profileDeleteButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The last remaining profile cannot be deleted; otherwise the choice
							// goes to a confirmation popup.
							if(getSortedProfiles().size() > 1) {
								create_confirmation_dialog(profile);
							}else{
								showExternalToast(getString(R.string.profileDeleteError1));
							}
						}
					});


			profileUI.findViewById(R.id.syncProfileButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(checkedProfiles.contains(temp.guid))
							{
								checkedProfiles.remove(temp.guid);
							}else{
								checkedProfiles.add(temp.guid);
							}

							// Both branches store the current selection; an empty selection is
							// saved as an empty array rather than null.
							if(checkedProfiles.size() > 0)
							{
								app().setSyncList(checkedProfiles.toArray(new String[0]));
							}else{
								app().setSyncList(new String[0]);
							}
							forceRefresh();
						}
					});


			profileUI.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row makes it active; forceRefresh is needed because the guid
					// order does not change, so refresh alone would not move the orange highlight.
					LocalProfileManager.setActiveProfile(temp);
					forceRefresh();
				}
			});
		}
		layout.addView(profileUI);
	}


	private void create_confirmation_dialog(final Profile profile)
	{
		String list[] = getResources().getStringArray(R.array.deleteOptions);
		VectronixDialogs.create_multi_option_single_select_popup(this, getString(R.string.profileDelete),list, new OnPopupFinishedI() {
			@Override
			public void ValueChanged(int option) {
				// Only the first option of deleteOptions deletes and saves; any other choice
				// closes the popup without changes.
				if(option == 0)
				{
					profileManager.removeProfile(profile);
					profileManager.saveProfiles();
					forceRefresh();
				}
			}
		});
	}

	private List<Profile> getSortedProfiles() {
		// Sorting a copy leaves the manager's own list order untouched.
		List<Profile> profiles = new ArrayList<>(LocalProfileManager.getProfiles());

		switch (sort) {
			case SORT_DEFAULT: {

				break;
			}
			case SORT_NAME: {
				// Profiles with no name, or null entries, go after named ones; names compare
				// without regard to case.
				Collections.sort(profiles, (pro1, pro2) -> {
					if (pro1 == null || pro1.pro == null)
						return 1;
					else if (pro2 == null || pro2.pro == null)
						return -1;
					return pro1.pro.compareToIgnoreCase(pro2.pro);
				});
				break;
			}
			case SORT_CALIBER: {
				// Profiles that are not GunProfile get -1 from getCaliber and sort first, followed
				// by ascending bd; Collections.sort is stable, so equal values keep stored order.
				Collections.sort(profiles, (pro1, pro2) -> {
					double caliber1 = getCaliber(pro1);
					double caliber2 = getCaliber(pro2);

					if (caliber1 < 0 && caliber2 < 0)
						return 0;
					else if (caliber2 < 0)
						return 1;
					else if (caliber1 < 0)
						return -1;

					if (caliber1 < caliber2)
						return -1;
					else if (caliber1 > caliber2)
						return 1;
					else
						return 0;
				});
				break;
			}
		}

		return profiles;
	}

	private double getCaliber(Profile profile) {
		if (profile instanceof GunProfile)
			return ((GunProfile) profile).bd;

		return -1;
	}

	private void sendProfile(GunProfile p, int profile_index)
	{
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.ENGLISH, ":AU,%02d\r",  profile_index));
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.ENGLISH, ":AN,%s\r",  p.pro));
		String bcText = new String();
		String curveText = new String();
		// A dc of 0 or 1 sends the profile's bc with curve "00000" or "00001". A dc from 2 to 9
		// sends 1.000 with dc padded, so 7 gives "00007". Any other value, including negative
		// ones, sends 1.000 with "00010".
		if (p.dc == 0) {
			bcText = String.format(Locale.ENGLISH, "%1.3f",
					p.bc);
			curveText = "00000";
		} else if (p.dc == 1) {
			bcText = String.format(Locale.ENGLISH, "%1.3f",
					p.bc);
			curveText = "00001";
		} else if (p.dc >= 2 && p.dc <= 9) {
			bcText = String.format(Locale.ENGLISH, "%1.3f", 1.0);
			curveText = String.format(Locale.ENGLISH, "%05d", p.dc);
		} else {
			bcText = String.format(Locale.ENGLISH, "%3.3f", 1.0);
			curveText = "00010";
		}

		// Fields are sent in this fixed order: %05.0f rounds and pads, so 175.3 becomes "00175",
		// and %+05.1f gives "+01.5" for 1.5. scopeUnits is sent twice and four fields are always
		// zero. vl and dsf need at least 6 entries each.
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.ENGLISH, ":AP,%s,%s,%05.0f,%1.3f,%1.3f,%05.0f,%05.0f,%1.3f,%+5.2f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%1.3f,%05d,%05d,%05d,%05d,%05d,%05d,%+05.1f,%+05.1f",
				bcText,
				curveText,
				p.bw,
				p.bd,
				p.bl,
				p.mv,
				p.zr,
				p.shi,
				p.bt,
				p.vl[0],
				p.dsf[0],
				p.vl[1],
				p.dsf[1],
				p.vl[2],
				p.dsf[2],
				p.vl[3],
				p.dsf[3],
				p.vl[4],
				p.dsf[4],
				p.vl[5],
				p.dsf[5],
				p.scopeUnits,
				p.scopeUnits,
				0,
				0,
				0,
				0,
				p.zh,
				p.zo
				), true, true);
		// Sends the first six values of mv_temp rows 0 and 1, so mv_temp must be at least 2 by 6.
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(String.format(Locale.ENGLISH, ":AV,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f",
				p.mv_temp[0][0],
				p.mv_temp[0][1],
				p.mv_temp[0][2],
				p.mv_temp[0][3],
				p.mv_temp[0][4],
				p.mv_temp[0][5],
				p.mv_temp[1][0],
				p.mv_temp[1][1],
				p.mv_temp[1][2],
				p.mv_temp[1][3],
				p.mv_temp[1][4],
				p.mv_temp[1][5]
		), true, true);

		// Only the dc values that get curve "00010" with dc of 10 or more send the 32-row DC
		// table: column 1 goes in the ":AC" line and column 0 in the ":AM" line. DC must have at
		// least 32 rows of two values.
		if (p.dc >= 10) {
			String BCs = String.format(Locale.US, ":AC,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f",
					p.DC[0][1],
					p.DC[1][1],
					p.DC[2][1],
					p.DC[3][1],
					p.DC[4][1],
					p.DC[5][1],
					p.DC[6][1],
					p.DC[7][1],
					p.DC[8][1],
					p.DC[9][1],
					p.DC[10][1],
					p.DC[11][1],
					p.DC[12][1],
					p.DC[13][1],
					p.DC[14][1],
					p.DC[15][1],
					p.DC[16][1],
					p.DC[17][1],
					p.DC[18][1],
					p.DC[19][1],
					p.DC[20][1],
					p.DC[21][1],
					p.DC[22][1],
					p.DC[23][1],
					p.DC[24][1],
					p.DC[25][1],
					p.DC[26][1],
					p.DC[27][1],
					p.DC[28][1],
					p.DC[29][1],
					p.DC[30][1],
					p.DC[31][1]);

			BluetoothLeService.mBluetoothLeService.sendCustomCommand(BCs, true, true);

			String BM = String.format(Locale.US, ":AM,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f",
					p.DC[0][0],
					p.DC[1][0],
					p.DC[2][0],
					p.DC[3][0],
					p.DC[4][0],
					p.DC[5][0],
					p.DC[6][0],
					p.DC[7][0],
					p.DC[8][0],
					p.DC[9][0],
					p.DC[10][0],
					p.DC[11][0],
					p.DC[12][0],
					p.DC[13][0],
					p.DC[14][0],
					p.DC[15][0],
					p.DC[16][0],
					p.DC[17][0],
					p.DC[18][0],
					p.DC[19][0],
					p.DC[20][0],
					p.DC[21][0],
					p.DC[22][0],
					p.DC[23][0],
					p.DC[24][0],
					p.DC[25][0],
					p.DC[26][0],
					p.DC[27][0],
					p.DC[28][0],
					p.DC[29][0],
					p.DC[30][0],
					p.DC[31][0]);
			BluetoothLeService.mBluetoothLeService.sendCustomCommand(BM, true, true);
		}

		// ":AS" closes each profile's command sequence, which ":AU" opened with the slot number.
		BluetoothLeService.mBluetoothLeService.sendCustomCommand(String
				.format(Locale.ENGLISH, ":AS\r"), true, true);
		// Other components are told the slot number of each profile as it is sent.
		Intent intent = new Intent();
		intent.setAction("com.ab.broadcast.ACTION_SENT_PROFILE");
		intent.putExtra("com.ab.broadcast.ACTION_SENT_PROFILE", profile_index);
		sendBroadcast(intent);
	}
}
