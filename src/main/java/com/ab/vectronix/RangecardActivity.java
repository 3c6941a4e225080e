/*
 * Shows a range card for the active gun profile: a list of ballistic solutions over a series of
 * distances, computed under an editable static Environment shared by every instance. onCreate
 * wires the buttons and the condition rows; each condition popup writes Environment values,
 * empties rows and calls refresh. refresh regenerates rows through generateRangeCard whenever the
 * list is empty, then inflates one view per Solution and redraws the condition fields. The left
 * and right arrows rotate which two of nine extra columns fill the last two slots of every row.
 * buildExport packages parameters, columns and the same rows list for e-mail, image, PDF and CSV
 * export, and the ExportResult callbacks toast the outcome when this activity is the handler.
 */
package com.ab.vectronix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.GraphicExport;
import com.ab.vectronix.model.OnPopupFinished;
import com.ab.vectronix.model.OnPopupFinishedI;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.ABCore;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;
import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.CSVExport;
import com.telradex.common.rangecard.EmailExport;
import com.telradex.common.rangecard.ExportResult;
import com.telradex.common.rangecard.RangecardColumn;
import com.telradex.common.rangecard.RangecardExport;
import com.telradex.common.rangecard.RangecardParameter;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.List;

public class RangecardActivity extends VectronixNavigationBaseActivity implements
		ExportResult {

	/**
	 * Index of the extra column shown in the fourth slot. It stays within 0..COLUMN_MAX because
	 * the arrow handlers wrap it, and the fifth slot shows the index after it.
	 */
	private int columnDisplayIndex = 0;
	private TextView tv_current_profile;
	private ImageView iv_close, iv_export, iv_leftButton, iv_rightButton,iv_settingsButton;
	/**
	 * Cached solutions, one per range step. An empty list is the signal for refresh to recompute,
	 * so every handler that changes a condition assigns a new empty list instead of solving
	 * itself. buildExport hands this same list to the exports.
	 */
	public List<Solution> rows = new ArrayList<>();


	/**
	 * Indices of the rotating extra columns, switched on in inflateTargetRow. COLUMN_MAX equals
	 * the last index, giving nine columns numbered 0 to 8.
	 */
	public final int COLUMN_WINDAGE2 = 0;
	public final int COLUMN_TOF = 1;
	public final int COLUMN_DROP = 2;
	public final int COLUMN_ENERGY = 3;
	public final int COLUMN_VELOCITY = 4;
	public final int COLUMN_CORDRIFT = 5;
	public final int COLUMN_CORDROP = 6;
	public final int COLUMN_ADJ = 7;
	public final int COLUMN_SD = 8;
	public final int COLUMN_MAX = 8;

	/**
	 * Static, so conditions outlive this activity and are shared with any other instance. It is
	 * loaded from device data only when it is still null.
	 */
	public static Environment env;

	public static Profile curProfile;


	public RangecardActivity()
	{
		super(R.layout.activity_rangecard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		((TextView)findViewById(R.id.hudLabel)).setText("RANGE CARD");

		iv_close = findViewById(R.id.closeButton);
		iv_export = findViewById(R.id.exportButton);
		iv_leftButton = findViewById(R.id.target_card_left_arrow_button);
		iv_rightButton = findViewById(R.id.target_card_right_arrow_button);
		iv_settingsButton = findViewById(R.id.settingsButton);

		tv_current_profile = findViewById(R.id.currentProfileValue);

		if (env == null) {
			env = new Environment();
			env.loadDeviceData();
		}

		iv_settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create_range_card_settings_dialog();
			}
		});


		iv_leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Wraps below zero to COLUMN_MAX, so from the first column one tap left shows the
				// SD column.
				columnDisplayIndex--;

				if (columnDisplayIndex < 0) {
					columnDisplayIndex = COLUMN_MAX;
				}

				refresh();
			}
		});

		iv_rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Wraps past COLUMN_MAX back to 0. refresh then reinflates every row with the new
				// pair of columns.
				columnDisplayIndex++;

				if (columnDisplayIndex > COLUMN_MAX) {
					columnDisplayIndex = 0;
				}

				refresh();
			}
		});

		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leaves for the profile list with no transition animation and finishes this
				// activity, the same as the back key.
				Intent i = new Intent(RangecardActivity.this, ProfileListActivity.class);
				startActivity(i);
				overridePendingTransition(0,0);
				finish();
			}
		});

		iv_export.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VectronixDialogs.create_multi_option_single_select_popup(RangecardActivity.this, getString(R.string.rangecard_export_title), new String[]{getString(R.string.rangecard_export_email), getString(R.string.rangecard_export_image), getString(R.string.rangecard_export_pdf), getString(R.string.rangecard_export_csv), getString(R.string.rangecard_export_edope), getString(R.string.cancel)}, new OnPopupFinishedI() {
					@Override
					public void ValueChanged(int option) {

						// Options are positions in the string array above: email, image, PDF, CSV,
						// EDOPE, cancel. The EDOPE choice only shows an instruction alert here.
						switch (option) {
							case 0:
								promptForUserEmailAddress();
								break;
							case 1:
								exportPNG();
								break;
							case 2:
								exportPDF();
								break;
							case 3:
								exportCSV();
								break;
							case 4:
								showAlertDialog("EDOPE", "Tap the EDOPE to the phone to begin the transfer.");
								break;
							case 5:
								//CANCEL
								break;

						}
					}
				});
			}
		});

		// Header labels follow the unit preferences: mode 1 selects yards and mil, and any other
		// value selects meters and MOA. This code sets them only here, so they reflect the
		// preferences as they were when the activity was created.
		int rangeMode = PreferencesManager.getInstance().getRangeUnits();

		if (rangeMode == 1) {
			((TextView)findViewById(R.id.targetColumn1Label)).setText(getString(R.string.rangeYards));
		} else {
			((TextView)findViewById(R.id.targetColumn1Label)).setText(getString(R.string.rangeMeters));
		}

		int scopeMode = PreferencesManager.getInstance().getScopeUnits();

		if (scopeMode == 1) {
			((TextView)findViewById(R.id.targetColumn3Label)).setText(getString(R.string.windageMil));
		} else {
			((TextView)findViewById(R.id.targetColumn3Label)).setText(getString(R.string.windageMOA));

		}

		findViewById(R.id.ll_ws1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VectronixDialogs.create_input_popup(RangecardActivity.this, 6, getString(R.string.windSpeed1Label), FieldFormatter.FormatUnits(6), env.windspeed, 0.0, Global.WIND_SPEED_UPPER, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newValue) {
						// Keeps windspeed no greater than windspeed2. Raising the first speed
						// above the second drags the second up; e.g. 5 and 10 with a new first
						// value of 12 become 12 and 12.
						env.windspeed = newValue;
						if (env.windspeed > env.windspeed2) {
							env.windspeed2 = env.windspeed;
						}
						rows = new ArrayList<>();
						refresh();
					}
				});
			}
		});

		findViewById(R.id.ll_ws2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VectronixDialogs.create_input_popup(RangecardActivity.this, 6, getString(R.string.windSpeed2Label), FieldFormatter.FormatUnits(6), env.windspeed2, 0.0, Global.WIND_SPEED_UPPER, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newValue) {
						env.windspeed2 = newValue;
						// Mirror of the first handler: lowering the second speed below the first
						// pulls the first down. For example, 5 and 10 with a new second value of 3
						// become 3 and 3.
						if (env.windspeed > env.windspeed2) {
							env.windspeed = env.windspeed2;
						}
						rows = new ArrayList<>();
						refresh();
					}
				});

			}
		});


		findViewById(R.id.ll_tempfield).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VectronixDialogs.create_input_popup(RangecardActivity.this, 3, getString(R.string.temperatureLabel), FieldFormatter.FormatUnits(3), env.temperature, Global.TEMP_MIN_ENG, Global.TEMP_MAX_ENG, new OnPopupFinished() {

					@Override
					public void ValueChanged(double newValue) {

						env.temperature = newValue;

						rows = new ArrayList<>();

						refresh();

					}
				});

			}
		});


		findViewById(R.id.ll_pressurefield).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other inputs, pressure passes an explicit step from
				// FieldGrabber.GetNaturalStep for the same field code.
				VectronixDialogs.create_input_popup(RangecardActivity.this, 10, getString(R.string.pressureLabel), FieldFormatter.FormatUnits(10), env.pressure, Global.PRESSURE_MIN, Global.PRESSURE_MAX, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newValue) {

						env.pressure = newValue;

						rows = new ArrayList<>();

						refresh();

					}
				}, FieldGrabber.GetNaturalStep(10));
			}
		});


		findViewById(R.id.ll_humidity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				VectronixDialogs.create_input_popup(RangecardActivity.this, 11, getString(R.string.humidityLabel), FieldFormatter.FormatUnits(11), env.humidity, 0.00, 100.00, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newValue) {

						env.humidity = newValue;

						rows = new ArrayList<>();

						refresh();

					}
				});

			}
		});


		findViewById(R.id.ll_heading).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Heading uses code 28 for input but 25 for its unit text, the same pairing that
				// buildExport uses; refresh displays it with 25.
				VectronixDialogs.create_input_popup(RangecardActivity.this, 28, getString(R.string.headingLabel), FieldFormatter.FormatUnits(25), env.azimuth, 0.00, 360.00, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newHeadingValue) {

						env.azimuth = newHeadingValue;

						rows = new ArrayList<>();

						refresh();

					}
				});

			}
		});


		findViewById(R.id.ll_inclination).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inclination follows the same split: code 29 for input and 19 for its units and
				// its display in refresh.
				VectronixDialogs.create_input_popup(RangecardActivity.this, 29, getString(R.string.inclinationLabel), FieldFormatter.FormatUnits(19), env.inclination, -90.00, 90.00, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newInclinationValue) {

						env.inclination = newInclinationValue;

						rows = new ArrayList<>();

						refresh();

					}
				});

			}
		});


		findViewById(R.id.ll_wd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wind direction uses a clock-style popup tied to its value view instead of a
				// numeric range with bounds.
				VectronixDialogs.create_clock_input_popup(RangecardActivity.this, findViewById(R.id.tv_wd_value), getString(R.string.windDirectionLabel), env.winddirection, new OnPopupFinished() {
					@Override
					public void ValueChanged(double newWindAngle) {

						env.winddirection = newWindAngle;

						rows = new ArrayList<Solution>();

						refresh();

					}
				});

			}
		});



		// Restores the last saved export address into the shared static field, defaulting to an
		// empty string, so the e-mail dialog can prefill it.
		VectronixShootingSolutions.user_email = prefs.preferences().getString(VectronixShootingSolutions.PREFS_RANGECARD_EMAIL, "");

	}


	/**
	 * Asks for a destination address and sends the range card by e-mail. The entry is trimmed and
	 * stored in the shared field before validation, so an invalid address stays prefilled next
	 * time but is not written to preferences. Only a valid address is committed and used.
	 */
	public void promptForUserEmailAddress() {

		runExternal(new Runnable() {
			public void run() {

				AlertDialog.Builder alert = new AlertDialog.Builder(RangecardActivity.this);

				alert.setTitle(RangecardActivity.this.getResources().getString(R.string.hud_email_range_card));
				alert.setMessage(RangecardActivity.this.getResources().getString(R.string.hud_enter_email));

				LinearLayout layout = new LinearLayout(RangecardActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);

				final EditText input = new EditText(RangecardActivity.this);
				input.setSingleLine();
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				input.setText(VectronixShootingSolutions.user_email);

				layout.setPadding(50,0, 50,0);
				layout.addView(input);

				alert.setView(layout);

				alert.setPositiveButton(RangecardActivity.this.getResources().getString(R.string.hud_email_send), (dialog, whichButton) -> {

					VectronixShootingSolutions.user_email = input.getText().toString().trim();

					// Empty or non-matching input shows an error toast and returns. The dialog
					// still closes, and nothing is sent.
					if (TextUtils.isEmpty(VectronixShootingSolutions.user_email) || !Patterns.EMAIL_ADDRESS.matcher(VectronixShootingSolutions.user_email).matches()) {
						showExternalToast(RangecardActivity.this.getResources().getString(R.string.hud_invalidemail));
						return;
					}

					prefs.editPreferences().putString(VectronixShootingSolutions.PREFS_RANGECARD_EMAIL, VectronixShootingSolutions.user_email).commit();

					GunProfile profile = (GunProfile) LocalProfileManager.getActiveProfile();
					RangecardExport exportObject = buildExport();
					// A static setting of EmailExport, assigned before the export object is
					// constructed.
					EmailExport.parametersPerRow = 3;
					EmailExport export = new EmailExport(VectronixShootingSolutions.user_email, String.format(RangecardActivity.this.getString(R.string.rangecard_email_title), profile.bulletName(bulletLibrary)), exportObject);
					// Makes this activity receive ExportSucceeded or ExportFailed for this send.
					export.handler = RangecardActivity.this;

					showExternalToast(RangecardActivity.this.getResources().getString(R.string.hud_emailing));
					export.sendEmail();
				});

				alert.setNegativeButton(RangecardActivity.this.getResources().getString(R.string.hud_email_cancel), (dialog, whichButton) -> {
					// Canceled.
				});

				alert.create().show();
			}
		});
	}

	/**
	 * PDF and PNG exports share buildExport and differ only in the GraphicExport call.
	 */
	public void exportPDF() {
		RangecardExport exportObject = buildExport();

		GraphicExport export = new GraphicExport(this, exportObject);
		export.GeneratePDF();
	}

	public void exportPNG() {
		RangecardExport exportObject = buildExport();
		GraphicExport export = new GraphicExport(this, exportObject);
		export.GeneratePNG();
	}

	public void exportCSV() {
		RangecardExport exportObject = buildExport();

		//Fix units for the CSV printing
		for (RangecardParameter p : exportObject.parameters) {
			p.Unit = p.Unit.replace("°", "");
		}

		CSVExport export = new CSVExport(this, exportObject);
		// The string passed is a provider authority name that the CSV export uses.
		export.generateCSV("com.ab.vectronix.provider");
	}

	/**
	 * Builds the export for its side effects on rows (see buildExport) and shows the loading
	 * overlay with an empty message. refresh or ExportSucceeded hide the overlay.
	 */
	public void exportEDope() {
		buildExport();

		showLoadingActivity("");
	}

	/**
	 * Assembles what every export format reads: a title from the bullet name, eleven labelled
	 * parameters, six named columns and the current rows. It relies on the active profile being a
	 * GunProfile.
	 */
	public RangecardExport buildExport() {
		GunProfile profile = (GunProfile) LocalProfileManager.getActiveProfile();
		RangecardExport rangecardExport = new RangecardExport(String.format(this.getString(R.string.rangecard_email_title), profile.bulletName(bulletLibrary)), profile, env);



		// Muzzle velocity is taken at the current temperature. Each value is formatted with the
		// same field code as its unit label, except inclination and heading, which format with 29
		// and 28 and take their units from 19 and 25.
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_muzzle), FieldFormatter.Format(profile.getMV(env.temperature), 9), FieldFormatter.FormatUnits(9)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_bulletweight), FieldFormatter.Format(profile.bw, 2), FieldFormatter.FormatUnits(2)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_bulletdiameter), FieldFormatter.Format(profile.bd, 1), FieldFormatter.FormatUnits(1)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_ballisticcoefficient), FieldFormatter.Format(profile.bc, 13), FieldFormatter.FormatUnits(13, profile.dc)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_temperature), FieldFormatter.Format(env.temperature, 3), FieldFormatter.FormatUnits(3)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_windspeed), FieldFormatter.Format(env.windspeed, 6), FieldFormatter.FormatUnits(6)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_windspeed2), FieldFormatter.Format(env.windspeed2, 6), FieldFormatter.FormatUnits(6)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_pressure), FieldFormatter.Format(env.pressure, 10), FieldFormatter.FormatUnits(10)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_inclination), FieldFormatter.Format(env.inclination, 29), FieldFormatter.FormatUnits(19)));
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_heading), FieldFormatter.Format(env.azimuth, 28), FieldFormatter.FormatUnits(25)));
		// Wind direction is exported with no unit text.
		rangecardExport.parameters.add(new RangecardParameter(this.getString(R.string.rangecard_winddirection), FieldFormatter.Format(env.winddirection, 17), ""));

		// Each column gets a title, a key and a field code. Both windage columns use code 15, as
		// inflateTargetRow does for windage and windage2.
		rangecardExport.columns.add(new RangecardColumn("Range", "range", 7));
		rangecardExport.columns.add(new RangecardColumn("Elevation", "elevation", 14));
		rangecardExport.columns.add(new RangecardColumn("Windage", "windage", 15));
		rangecardExport.columns.add(new RangecardColumn("Windage 2", "windage2", 15));
		rangecardExport.columns.add(new RangecardColumn("Velocity", "velocity", 9));
		rangecardExport.columns.add(new RangecardColumn("Energy", "energy", 16));

		// Assigns the live list, not a copy, so the loop below also changes the solutions on
		// screen: every name becomes "1" and a null pro becomes empty.
		rangecardExport.solutionList = rows;
        for (Solution sol : rangecardExport.solutionList) {
            sol.name = String.valueOf(1);
            if (sol.pro == null) {
                sol.pro = "";
            }
        }
		return rangecardExport;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(RangecardActivity.this, ProfileListActivity.class);
		startActivity(i);
		overridePendingTransition(0,0);
		finish();
	}

	@Override
	public void refresh() {
		super.refresh();

		// Shows the active profile's name when one is set; otherwise the label keeps its previous
		// text.
		if (LocalProfileManager.getActiveProfile() != null) {
			tv_current_profile.setText(LocalProfileManager.getActiveProfile().pro);
		}

		LinearLayout ll = findViewById(R.id.target_list_ll);
		// Row views are rebuilt from scratch on every refresh, including arrow taps, which reuse
		// the cached rows.
		ll.removeAllViews();



		// Recomputes only when a handler has emptied the list. If the range settings give no
		// steps, the list stays empty and every refresh solves again.
		if (rows.size() == 0) {
			generateRangeCard();

		}

		for (int i = 0; i < rows.size(); i++) {
			inflateTargetRow(ll, rows.get(i));
		}

		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_wd_value), env.winddirection, 17);
		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_ws1_value), env.windspeed, 6);
		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_ws2_value), env.windspeed2, 6);

		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_temp_value), env.temperature, 3);
		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_pressure_value), env.pressure, 10);
		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_humidity_value), env.humidity, 11);

		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_heading_value), env.azimuth, 25);
		FieldFormatter.UpdateWithUnits(findViewById(R.id.tv_inclination_value), env.inclination, 19);


		// Hides the loading overlay that exportEDope may have shown.
		hideLoadingActivity();

	}

	/**
	 * Opens the settings popup. A result of exactly 0.0 shows an error toast and keeps the current
	 * rows; any other value clears the rows so refresh recomputes them.
	 */
	private void create_range_card_settings_dialog() {

		VectronixDialogs.create_rangecard_settings_popup(RangecardActivity.this, new OnPopupFinished() {
			@Override
			public void ValueChanged(double newValue) {

				if (newValue == 0.0) {

					showExternalToast(getString(R.string.rangeCardSettingsError));

				} else {

					rows = new ArrayList<>();

					refresh();

				}


			}
		});
	}


	/**
	 * Time of flight with two decimals; for example, 1.234 shows as 1.23.
	 */
	public void showTOF(TextView label, TextView value, Solution sol) {
		label.setText("TOF");
		value.setText(String.format("%2.2f", sol.tof));
	}

	/**
	 * Drop is shown as a magnitude, so -12.5 and 12.5 look the same. Dim unit mode 1 picks the
	 * inch label and final argument 0; any other mode picks the centimetre label and 7.
	 */
	public void showDrop(TextView label, TextView value, Solution sol) {

		int distmode = PreferencesManager.getInstance().getDimUnits();

		if (distmode == 1) {
			label.setText(getString(R.string.dropIN));
			FieldFormatter.Update(value, Math.abs(sol.totalDrop), 22, 0);
		} else {
			label.setText(getString(R.string.dropCM));
			FieldFormatter.Update(value, Math.abs(sol.totalDrop), 22, 7);
		}

	}

	/**
	 * The energy header embeds the unit text for code 16 through the string resource's format
	 * argument.
	 */
	public void showEnergy(TextView label, TextView value, Solution sol) {
		label.setText(getString(R.string.energyHeader, FieldFormatter.FormatUnits(16)));
		FieldFormatter.Update(value, sol.energy, 16);
	}

	/**
	 * MV unit mode 1 gives the feet-per-second label, otherwise metres per second. The value
	 * formatting here does not depend on the mode.
	 */
	public void showVelocity(TextView label, TextView value, Solution sol) {
		int velocityMode = PreferencesManager.getInstance().getMVUnits();

		if (velocityMode == 1) {
			label.setText(getString(R.string.velocityFPS));
		} else {
			label.setText(getString(R.string.velocityMPS));
		}
		FieldFormatter.Update(value, sol.velocity, 9);
	}

	/**
	 * Shows windage from the second wind speed, which generateRangeCard fills from a separate
	 * solve at windspeed2.
	 */
	public void showWindage2(TextView label, TextView value, Solution sol) {
		int scopeMode = PreferencesManager.getInstance().getScopeUnits();

		if (scopeMode == 1) {
			label.setText(getString(R.string.windage2MIL));
		} else {
			label.setText(getString(R.string.windage2MOA));
		}

		FieldFormatter.Update(value, sol.windage2, 15);
	}

	/**
	 * Coriolis drift is formatted with code 15 and Coriolis drop with 14, the same codes as
	 * windage and elevation.
	 */
	public void showCorDrift(TextView label, TextView value, Solution sol) {

		int scopeMode = PreferencesManager.getInstance().getScopeUnits();

		if (scopeMode == 1) {
			label.setText(getString(R.string.hCorMIL));
		} else {
			label.setText(getString(R.string.hCorMOA));
		}

		FieldFormatter.Update(value, sol.coriolisDrift, 15);
	}

	public void showCorDrop(TextView label, TextView value, Solution sol) {

		int scopeMode = PreferencesManager.getInstance().getScopeUnits();

		if (scopeMode == 1) {
			label.setText(getString(R.string.vCorMIL));
		} else {
			label.setText(getString(R.string.vCorMOA));
		}

		FieldFormatter.Update(value, sol.coriolisDrop, 14);
	}

	/**
	 * Both the adj and SD columns choose their label by scope mode alone; the resource names are
	 * used as they stand.
	 */
	public void showAdj(TextView label, TextView value, Solution sol) {

		int scopeMode = PreferencesManager.getInstance().getScopeUnits();

		if (scopeMode == 1) {
			label.setText(getString(R.string.aeroJumpMIL));
		} else {
			label.setText(getString(R.string.aeroJumpMRAD));
		}

		FieldFormatter.Update(value, sol.aerodynamicJump, 14);
	}

	public void showSD(TextView label, TextView value, Solution sol) {

		int scopeMode = PreferencesManager.getInstance().getScopeUnits();

		if (scopeMode == 1) {
			label.setText(getString(R.string.spinDriftMIL));
		} else {
			label.setText(getString(R.string.spinDriftMRAD));
		}

		FieldFormatter.Update(value, sol.spinDrift, 15);
	}

	/**
	 * Builds one row view. The first three slots always show range, elevation and windage, and the
	 * last two show extra column columnDisplayIndex and the one after it.
	 */
	public void inflateTargetRow(LinearLayout ll, Solution sol) {

		LinearLayout newRow = (LinearLayout) getLayoutInflater().inflate(R.layout.range_row, ll, false);


		TextView range = (TextView) newRow.findViewById(R.id.targetColumn1Value);
		FieldFormatter.Update(range, sol.range, 7);

		TextView elevation = (TextView) newRow.findViewById(R.id.targetColumn2Value);
		FieldFormatter.Update(elevation, sol.elevation, 14);

		TextView windage = (TextView) newRow.findViewById(R.id.targetColumn3Value);
		FieldFormatter.Update(windage, sol.windage, 15);

		int currentColumnIndex = columnDisplayIndex;
		// On the second pass col is 1, so the index advances by one and wraps past COLUMN_MAX.
		// With columnDisplayIndex 8 the slots show SD, then windage 2 (index 0).
		for (int col = 0; col < 2; col++) {

			currentColumnIndex += col;

			if (currentColumnIndex > COLUMN_MAX) {
				currentColumnIndex = 0;
			}

			TextView colLabel;
			TextView colVal;

			if (col == 0) {
				// Labels come from the activity's header, not the row, so each row rewrites the
				// same two header labels; only the values go into the row view.
				colLabel = (TextView) findViewById(R.id.targetColumn4Label);
				colVal = (TextView) newRow.findViewById(R.id.targetColumn4Value);
			} else {
				colLabel = (TextView) findViewById(R.id.targetColumn5Label);
				colVal = (TextView) newRow.findViewById(R.id.targetColumn5Value);
			}

			switch (currentColumnIndex) {
				case COLUMN_WINDAGE2:
					showWindage2(colLabel, colVal, sol);
					break;
				case COLUMN_TOF:
					showTOF(colLabel, colVal, sol);
					break;
				case COLUMN_DROP:
					showDrop(colLabel, colVal, sol);
					break;
				case COLUMN_ENERGY:
					showEnergy(colLabel, colVal, sol);
					break;
				case COLUMN_VELOCITY:
					showVelocity(colLabel, colVal, sol);
					break;
				case COLUMN_CORDRIFT:
					showCorDrift(colLabel, colVal, sol);
					break;
				case COLUMN_CORDROP:
					showCorDrop(colLabel, colVal, sol);
					break;
				case COLUMN_ADJ:
					showAdj(colLabel, colVal, sol);
					break;
				case COLUMN_SD:
					showSD(colLabel, colVal, sol);
					break;
			}
		}


		ll.addView(newRow);

	}


	/**
	 * Solves the ballistics once per range step into a fresh rows list. It starts at
	 * Global.RANGE_CARD_MIN and stops past RANGE_CARD_MAX or after RANGE_CARD_MAXROWS rows,
	 * whichever comes first, after calling abm_init_ballistics on the core.
	 */
	private void generateRangeCard() {

		rows = new ArrayList<>();
		ABCore.corem.abm_init_ballistics();

		GunProfile profile = (GunProfile) LocalProfileManager.getActiveProfile();
		// Solves run on a copy, so swapping wind speeds below never alters the shared env.
		Environment env2 = env.copy();

		for (double range = Global.RANGE_CARD_MIN; range <= Global.RANGE_CARD_MAX && rows.size() < Global.RANGE_CARD_MAXROWS; range += Global.RANGE_CARD_STEP) {

			// the loop steps in display units; the solver gets the converted range
			double solverRange = FieldGrabber.GetValue(range, 7);

			env2.windspeed = env.windspeed;
			Solution sol = SolverService.CalculateBallistics(profile, solverRange, env2);

			// The second solve differs only in wind speed. Its windage is kept as windage2, and
			// the rest of sol2 is dropped.
			env2.windspeed = env.windspeed2;
			Solution sol2 = SolverService.CalculateBallistics(profile, solverRange, env2);

			sol.windage2 = sol2.windage;

			rows.add(sol);
		}
	}
	
	@Override
	public void ExportSucceeded() {
		hideLoadingActivity();
		
		showExternalToast(getString(R.string.rangecard_email_success));
	}

	@Override
	public void ExportFailed(String exception) {
		showExternalToast(getString(R.string.rangecard_email_failed));
	}
}
