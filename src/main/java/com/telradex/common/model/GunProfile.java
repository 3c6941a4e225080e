/*
 * Holds one gun profile's settings (bullet dimensions, drag model and curve, muzzle velocity, zero
 * and sight values, scope and reticle ids, and a temperature-to-velocity table) and moves them in
 * and out of a flat JSON array whose positions ProfileToJson and JSONToProfile must keep in the
 * same order. update and copy give the receiving profile its own arrays, so two profiles do not
 * share a table. update also sorts the temperature table hottest first with empty slots last, the
 * order abmInterpolateMv relies on when getMV picks a velocity for a temperature. validate adds
 * range checks to the base profile checks, getChecksum hashes the JSON form, and bulletName
 * matches the profile against a bullet library by dimensions.
 */
package com.telradex.common.model;

import android.util.Log;

import com.telradex.common.ABCore;
import com.telradex.common.BulletLibrary;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.units.FieldGrabber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GunProfile extends Profile {
	// Constructor
	public GunProfile() {
		// Array sizes come from the static counts DSFS, DCPTS and MVTEMPS, which the JSON layout
		// and every loop in this class also use, so these arrays must keep those lengths.
		vl = new double[DSFS];
		DC = new double[DCPTS][2];
		dsf = new double[DSFS];
		mv_temp = new double[2][MVTEMPS];

		for (int x=0;x<DSFS;++x) {
			dsf[x]=1.0;
			vl[x]=0.0;
		}
		for (int x=0;x<DCPTS;++x) {
			// Both columns of point x start at (x+1)/1000, so the curve runs from 0.001 at x = 0
			// to 0.032 at x = 31 until ApplyDragCurve or JSONToProfile overwrites it.
			DC[x][0] = (1.0 * (x+1))/1000;
			DC[x][1] = (1.0 * (x+1))/1000;
		}
		bd = 0.308;
		bl = 1.24;
		bw = 175;

		bt = 11.25f;
		sd = 1;

		dc = DC_G1;
		bc = 0.475;
		mv=2600;
		zr = FieldGrabber.GetValue(100.0, 7);
		shi = 2.0;

		// When the dimension-units preference reads 2, the sight height default comes from
		// FieldGrabber.GetValue with 5.0 instead of the plain 2.0 set above.
		if(PreferencesManager.getInstance().getDimUnits() == 2) {
			shi = FieldGrabber.GetValue(5.0, 8);
		}

		ztemp = 59.0;
		zpress = 29.92f;

		// All twelve slots of the temperature table start at zero, which getMV reads as an empty
		// table and answers with mv.
		mv_temp[0][0] = 0.0;
		mv_temp[1][0] = 0.0;
		mv_temp[0][1] = 0.0;
		mv_temp[1][1] = 0.0;
		mv_temp[0][2] = 0.0;
		mv_temp[1][2] = 0.0;
		mv_temp[0][3] = 0.0;
		mv_temp[1][3] = 0.0;
		mv_temp[0][4] = 0.0;
		mv_temp[1][4] = 0.0;
		mv_temp[0][5] = 0.0;
		mv_temp[1][5] = 0.0;

		scopeFamilyID = 0;
		scopeID=0;
		reticleID=0;
		pro = "User Gun";
		pro_ammo = "";
		notes = "";
		ssfV = 1.0;
		ssfH = 1.0;
	}

	public double bd;
	public double bl;
	public double bw;
	public double ztemp;
	public double zpress;

	// gun params
	public double bt;
	public int sd;
	public int dc;
	public double bc;
	public double zr;
	public double shi;
	public double mv;
	public double zh;
	public double zo;
	public double ssfV;
	public double ssfH;
	/**
	 * Row 0 holds temperatures and row 1 the muzzle velocities for them, column by column. A
	 * temperature of 0 marks an unused slot for the sort in update and the count in
	 * abmInterpolateMv.
	 */
	public double[][] mv_temp;

	// drag curve params
	public double[][] DC;
	public double[] dsf;
	public double[] vl;

	// scope settings
	public int scopeFamilyID;
	public int scopeID;
	public int reticleID;
	public String scopeFamily;
	public String scope;
	public String reticle;

	/**
	 * Only CUSTOM_AMMO (-1) counts as no library ammo in bulletName.
	 */
	public int ammo_id = CUSTOM_AMMO;
	public String pro_ammo;
	public String image;

	public int library_id = 0;
	public static int CUSTOM_AMMO = -1;
	public static String CUSTOM_BULLET = "Custom";
	public static final int DC_G1 = 0;
	public static final int DC_G7 = 1;
	public static final int DC_CUSTOM = 10;
	public boolean shouldSync;

	public boolean sightinconditions;
	/**
	 * The JSON positions depend on these counts: 32 drag points give 64 entries at positions 12 to
	 * 75, and everything after shifts if a count changes.
	 */
	public static int DCPTS = 32;
	public static int DSFS = 6;

	public static int MVTEMPS = 6;


	/**
	 * Copies the bullet's first DCPTS Mach numbers into column 0 and drag coefficients into column
	 * 1, writing into DC's existing rows. An array shorter than DCPTS throws
	 * ArrayIndexOutOfBoundsException after the earlier points are already written.
	 */
	public void ApplyDragCurve(Bullet bullet) {
		double[] cd = bullet.getCD();
		double[] mach = bullet.getMACH();

		for (int x = 0; x < DCPTS; ++x) {
			this.DC[x][0] = mach[x];
			this.DC[x][1] = cd[x];
		}
	}

    @Override
    public String ProfileToJson() {
        // Stays empty if any put throws, which org.json does for NaN or infinite doubles, so
        // callers, including getChecksum, can receive an empty string.
        String jsonData = "";
        JSONArray properties = new JSONArray();
        try {
            properties.put(0, bd);
            properties.put(1, bl);
            properties.put(2, bw);
            properties.put(3, bt);
            properties.put(4, sd);
            properties.put(5, dc);
            properties.put(6, bc);
            properties.put(7, mv);
            properties.put(8, zr);
            properties.put(9, shi);
            properties.put(10, zo);
            properties.put(11, zh);

            // From 12 on: DC row by row as (mach, cd) pairs up to 75, dsf at 76–81, vl at 82–87,
            // mv_temp temperatures at 88–93 and velocities at 94–99.
            int i = 12;
            for (int x = 0; x < DCPTS; ++x) {
                for (int y = 0; y < 2; ++y) {
                    properties.put(i++, DC[x][y]);
                }
            }

            for (int x = 0; x < DSFS; ++x) {
                properties.put(i++, dsf[x]);
            }

            for (int x = 0; x < DSFS; ++x) {
                properties.put(i++, vl[x]);
            }

            for (int x = 0; x < 2; ++x) {
                for (int y = 0; y < MVTEMPS; ++y) {
                    properties.put(i++, mv_temp[x][y]);
                }
            }

            // The trailing fields run from 100 (scopeUnits) to 115 (guid). New fields must go at
            // the end so JSONToProfile's length checks keep older arrays readable.
            properties.put(i++, scopeUnits);
            properties.put(i++, scopeFamilyID);
            properties.put(i++, scopeID);
            properties.put(i++, reticleID);

            properties.put(i++, pro);
            properties.put(i++, pro_ammo);

            properties.put(i++, ssfV);
            properties.put(i++, ssfH);

            properties.put(i++, ammo_id);
            properties.put(i++, notes);
            properties.put(i++, library_id);
            properties.put(i++, ztemp);
            properties.put(i++, zpress);
            properties.put(i++, sightinconditions);
            properties.put(i++, image);
            properties.put(i++, guid);
            jsonData = properties.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * Reads positions in exactly the order ProfileToJson writes them. Entries 0 to 107 are
     * required, and a JSONException partway leaves the fields read so far changed and the rest as
     * they were.
     */
    @Override
    public void JSONToProfile(String profile) {
        try {
            JSONArray properties = new JSONArray(profile);

            this.bd = properties.getDouble(0);
            this.bl = properties.getDouble(1);
            this.bw = properties.getDouble(2);

            this.bt = properties.getDouble(3);
            this.sd = properties.getInt(4);
            this.dc = properties.getInt(5);
            this.bc = properties.getDouble(6);
            this.mv = properties.getDouble(7);
            this.zr = properties.getDouble(8);
            this.shi = properties.getDouble(9);

            this.zo = properties.getDouble(10);
            this.zh = properties.getDouble(11);

            int i = 12;
            for (int x = 0; x < DCPTS; ++x) {
                for (int y = 0; y < 2; ++y) {
                    this.DC[x][y] = properties.getDouble(i++);
                }
            }

            for (int x = 0; x < DSFS; ++x) {
                this.dsf[x] = properties.getDouble(i++);
            }

            for (int x = 0; x < DSFS; ++x) {
                this.vl[x] = properties.getDouble(i++);
            }

            for (int x = 0; x < 2; ++x) {
                for (int y = 0; y < MVTEMPS; ++y) {
                    this.mv_temp[x][y] = properties.getDouble(i++);
                }
            }

            this.scopeUnits = properties.getInt(i++);
            this.scopeFamilyID = properties.getInt(i++);
            // The scope family, scope and reticle names are not stored in the array; they get
            // fixed strings here, and only the ids carry over.
            this.scopeFamily = "scopeFamilyID";
            this.scopeID = properties.getInt(i++);
            this.scope = "null";
            this.reticleID = properties.getInt(i++);
            this.reticle = "null";

            this.pro = properties.getString(i++);
            this.pro_ammo = properties.getString(i++);

            this.ssfV = properties.getDouble(i++);
            this.ssfH = properties.getDouble(i++);

            // Entries after ssfH are read only when present, so a shorter array still loads and
            // leaves ammo_id, notes and the later fields at their current values.
            if (properties.length() > i)
                this.ammo_id = properties.getInt(i++);

            if (properties.length() > i)
                notes = properties.getString(i++);

            if (properties.length() > i)
                library_id = properties.getInt(i++);
            if (properties.length() > i)
                ztemp = properties.getDouble(i++);
            if (properties.length() > i)
                zpress = properties.getDouble(i++);
            if (properties.length() > i)
                sightinconditions = properties.getBoolean(i++);
            if (properties.length() > i)
                image = properties.getString(i++);
            if (properties.length() > i)
                guid = properties.getString(i++);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Compares the name and the scalar settings with ==, so a NaN field never matches. The arrays,
	 * scope and ammo ids, notes, image and guid play no part.
	 */
	@Override
	public boolean equals(Object object) {
		if(object instanceof GunProfile) {
			GunProfile gunProfile = (GunProfile)object;
			return  (pro == null ? gunProfile.pro == null : pro.equals(gunProfile.pro)) &&
					bd == gunProfile.bd &&
					bl == gunProfile.bl &&
					bw == gunProfile.bw &&
					bt == gunProfile.bt &&
					sd == gunProfile.sd &&
					dc == gunProfile.dc &&
					bc == gunProfile.bc &&
					mv == gunProfile.mv &&
					zr == gunProfile.zr &&
					shi == gunProfile.shi &&
					zo == gunProfile.zo &&
					zh == gunProfile.zh &&
					ssfV == gunProfile.ssfV &&
					ssfH == gunProfile.ssfH &&
					zpress == gunProfile.zpress &&
					ztemp == gunProfile.ztemp &&
					sightinconditions == gunProfile.sightinconditions;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites this profile with another's values, casting it to GunProfile, so a different
	 * Profile subtype throws ClassCastException. Unlike copy, guid is left unchanged.
	 */
	@Override
	public void update(Profile gunProfileCopy) {
		GunProfile gunProfile = (GunProfile)gunProfileCopy;
		pro = gunProfile.pro;
		bd = gunProfile.bd;
		bl = gunProfile.bl;
		bw = gunProfile.bw;
		bt = gunProfile.bt;
		sd = gunProfile.sd;
		dc = gunProfile.dc;
		bc = gunProfile.bc;
		mv = gunProfile.mv;
		zr = gunProfile.zr;
		shi = gunProfile.shi;

		DC = copyOf(gunProfile.DC);
		dsf = gunProfile.dsf.clone();
		vl = gunProfile.vl.clone();
        mv_temp = copyOf(gunProfile.mv_temp);
		zo = gunProfile.zo;
		zh = gunProfile.zh;

		scopeUnits=gunProfile.scopeUnits;
		scopeFamilyID=gunProfile.scopeFamilyID;
		scopeFamily = gunProfile.scopeFamily;
		scopeID=gunProfile.scopeID;
		scope = gunProfile.scope;
		reticleID=gunProfile.reticleID;
		reticle = gunProfile.reticle;

		ssfV=gunProfile.ssfV;
		ssfH=gunProfile.ssfH;

		pro_ammo=gunProfile.pro_ammo;
		ammo_id=gunProfile.ammo_id;
		notes = gunProfile.notes;
		library_id = gunProfile.library_id;
		ztemp = gunProfile.ztemp;
		zpress = gunProfile.zpress;
		sightinconditions = gunProfile.sightinconditions;
		image = gunProfile.image;

        // sort the MV/temperature table by temperature, highest first
        List<MVTempRow> rows = new ArrayList<>();
        // Each column pairs a temperature with its velocity, so rows are built as pairs that move
        // together through the sort. A zero-length table is skipped.
        if(mv_temp.length > 0 && mv_temp[0].length > 0) {
            for (int l = 0; l < mv_temp[0].length; ++l) {
                rows.add(new MVTempRow(mv_temp[0][l], mv_temp[1][l]));
            }
            // Example: temperatures [0, 20, -10, 80, 0, 50] sort to [80, 50, 20, -10, 0, 0], each
            // velocity following its temperature. Collections.sort is stable, so equal
            // temperatures keep their order.
            Collections.sort(rows, new Comparator<MVTempRow>() {

                @Override
                public int compare(MVTempRow lhs, MVTempRow rhs) {
                    // empty slots (temperature 0) go last, also below sub-zero temperatures
                    if ((lhs.TempF == 0) != (rhs.TempF == 0))
                        return lhs.TempF == 0 ? 1 : -1;

                    // Higher temperature first: a positive result puts lhs after rhs.
                    if (lhs.TempF < rhs.TempF)
                        return 1;

                    if (lhs.TempF > rhs.TempF)
                        return -1;

                    return 0;
                }
            });
            // Written back in place, into the arrays this profile received from copyOf above, so
            // the source profile's table keeps its own order.
            for (int l = 0; l < mv_temp[0].length; ++l) {
                MVTempRow row = rows.get(l);
                mv_temp[0][l] = row.TempF;
                mv_temp[1][l] = row.MVFps;
            }
        }
	}

	@Override
	public ValidationSummary validate() {
		ValidationSummary vs = super.validate();

		// Each failed check adds an error keyed by field name and clears validity, in the same
		// summary as any errors from super.validate.
		if (bd <= 0.0 || bd > 2.0) {
			vs.getErrors().put("bd", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bd"), 0d, 2d, 1));
			vs.setValid(false);
		}

		if (bw <= 0.0 || bw > 2000) {
			vs.getErrors().put("bw", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bw"), 0d, 2000d, 2));
			vs.setValid(false);
		}

		// Unlike bd and bw, a bc of exactly 0 passes.
		if (bc < 0 || bc > 2) {
			vs.getErrors().put("bc", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bc"), 0d, 2d, 13));
			vs.setValid(false);
		}

		// bl is checked in two steps that both report the 0 to 10 range under the same key.
		if (bl <= 0.0) {
			vs.getErrors().put("bl", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bl"), 0d, 10d, 8));
			vs.setValid(false);
		}

		if (bl > 10.0) {
			vs.getErrors().put("bl", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bl"), 0d, 10d, 8));
			vs.setValid(false);
		}

		// 200 to 4500 is also the clamp abmInterpolateMv applies to its result.
		if (mv < 200.0 || mv > 4500.0) {
			vs.getErrors().put("mv", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mv"), 200d, 4500d, 9));
			vs.setValid(false);
		}

		if (bt < -30 || bt > 30) {
			vs.getErrors().put("bt", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bt"), -30d, 30d, 18));
			vs.setValid(false);
		}

		if (zr < 0.0 || zr > 8000) {
			vs.getErrors().put("zr", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zr"), 0d, 8000d, 7));
			vs.setValid(false);
		}

		if (zh < -50.0 || zh > 50) {
			vs.getErrors().put("zh", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zh"), -50d, 50d, 8));
			vs.setValid(false);
		}

		if (zo < -50.0 || zo > 50) {
			vs.getErrors().put("zo", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zo"), -50d, 50d, 8));
			vs.setValid(false);
		}

		if (shi < -50.0 || shi > 50) {
			vs.getErrors().put("shi", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_shi"), -50d, 50d, 8));
			vs.setValid(false);
		}

		if (ssfV < 0.5 || ssfV > 2.0) {
			vs.getErrors().put("ssfV", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ssfv"), 0.5, 2.0, 0));
			vs.setValid(false);
		}
		if (ssfH < 0.5 || ssfH > 2.0) {
			vs.getErrors().put("ssfH", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ssfh"), 0.5, 2.0, 0));
			vs.setValid(false);
		}
		// A value of exactly 0 is accepted for ztemp and zpress regardless of the range, so an
		// unset value passes.
		if(ztemp != 0.0 && (ztemp < -60.0 || ztemp > 180.0)){
			vs.getErrors().put("ztemp", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ztemp"), -60d, 180d, 3));
			vs.setValid(false);
		}
		if(zpress != 0.0 && (zpress < 13.76 || zpress > 32.0)){
			vs.getErrors().put("zpress", new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zpress"), 13.76, 32.0, 10));
			vs.setValid(false);
		}

		// Every slot is checked, empty ones included, and an empty slot passes because 0 lies in
		// both ranges.
		for(int l = 0; l < MVTEMPS; ++l) {
			if(mv_temp[1][l] < 0.0 || mv_temp[1][l] > 4500.0) {
				vs.getErrors().put(String.format("mvtemp[0][%d]",l), new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mvtemp_mv"), 0d, 4500d, 9));
				vs.setValid(false);
			}
			if(mv_temp[0][l] < -60.0 || mv_temp[0][l] > 180.0) {
				vs.getErrors().put(String.format("mvtemp[1][%d]",l), new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mvtemp_temp"), -60d, 180d, 3));
				vs.setValid(false);
			}
		}

		return vs;
	}

	/**
	 * A table with rows of its own, so that editing or sorting one profile's table leaves the
	 * other's alone.
	 */
	private static double[][] copyOf(double[][] table) {
		return Arrays.stream(table).map(double[]::clone).toArray(double[][]::new);
	}

	/**
	 * Starts from the constructor, which reads the dimension-units preference again, then
	 * overwrites the fields. Unlike update, it copies guid and leaves the temperature table
	 * unsorted.
	 */
	@Override
	public Profile copy() {
		GunProfile gunProfile = new GunProfile();

		gunProfile.guid = guid;
		gunProfile.pro = pro;
		gunProfile.bd = bd;
		gunProfile.bl = bl;
		gunProfile.bw = bw;
		gunProfile.bt = bt;
		gunProfile.sd = sd;
		gunProfile.dc = dc;
		gunProfile.bc = bc;
		gunProfile.mv = mv;
		gunProfile.zr = zr;
		gunProfile.shi = shi;

		gunProfile.DC = copyOf(DC);
		gunProfile.dsf = dsf.clone();
		gunProfile.vl = vl.clone();
        gunProfile.mv_temp = copyOf(mv_temp);
		gunProfile.zo = zo;
		gunProfile.zh = zh;

		gunProfile.scopeUnits = scopeUnits;
		gunProfile.scopeFamilyID = scopeFamilyID;
		gunProfile.scopeFamily = scopeFamily;
		gunProfile.scopeID = scopeID;
		gunProfile.scope = scope;
		gunProfile.reticleID = reticleID;
		gunProfile.reticle = reticle;

		gunProfile.ssfV = ssfV;
		gunProfile.ssfH = ssfH;

		gunProfile.pro_ammo = pro_ammo;
		gunProfile.ammo_id = ammo_id;
		gunProfile.notes = notes;
		gunProfile.library_id = library_id;
		gunProfile.ztemp = ztemp;
		gunProfile.zpress = zpress;
		gunProfile.sightinconditions = sightinconditions;
		gunProfile.image = image;

		return gunProfile;
	}

    /**
     * A first slot with both temperature and velocity 0 counts as an empty table and returns mv.
     * After update's sort, an empty first slot means no slot has a temperature.
     */
    public double getMV(double temp) {
        if(this.mv_temp[0][0] == 0.0 && this.mv_temp[1][0] == 0.0) {
            return mv;
        }

        return abmInterpolateMv(temp);
    }

	/**
	 * Expects the non-zero temperatures to fill the first slots in falling order, as update leaves
	 * them, and counts them into tp. The local mv hides the field and starts from it.
	 */
	public double abmInterpolateMv(double temp) {
		int pos = 0;
		int tp = 0;
		double mv = this.mv;

		for (int l = 0; l < MVTEMPS; ++l)
			if (mv_temp[0][l] != 0.0)
				tp++;

		// With none or one temperature, the velocity in slot 0 is used as it is, apart from the
		// clamp below.
		if (tp != 0 && tp != 1){
			// if no entry is at or below temp, pos ends up equal to tp
			for(pos = 0; pos < tp; ++pos) {
				Log.d("MV-TEMP", String.format("In.temp: %f, Temp: %f\n", ABCore.corem.temp, mv_temp[0][pos]));
				// Because temperatures fall, pos stops at the first slot at or below temp, so temp
				// lies between slots pos-1 and pos.
				if(temp >= mv_temp[0][pos]) break;
			}

			// Example with temperatures [80, 20] and velocities [2700, 2600], slope 100/60 ≈
			// 1.667: temp 100 gives pos 0 and 2700 + 1.667 × 20 ≈ 2733, extending the top segment
			// upward.
			if(pos == 0) mv = mv_temp[1][0] + ((mv_temp[1][0] - mv_temp[1][1]) / (mv_temp[0][0] - mv_temp[0][1])) * (temp - mv_temp[0][0]);
			// pos from 1 to tp-1 interpolates on the segment between slots pos-1 and pos, anchored
			// at slot pos. In the example, temp 50 gives pos 1 and 2600 + 1.667 × 30 = 2650.
			if(pos == 1) mv = mv_temp[1][1] + ((mv_temp[1][0] - mv_temp[1][1]) / (mv_temp[0][0] - mv_temp[0][1])) * (temp - mv_temp[0][1]);
			if(pos == 2 && tp != 2) mv = mv_temp[1][2] + ((mv_temp[1][1] - mv_temp[1][2]) / (mv_temp[0][1] - mv_temp[0][2])) * (temp - mv_temp[0][2]);
			if(pos == 3 && tp != 3) mv = mv_temp[1][3] + ((mv_temp[1][2] - mv_temp[1][3]) / (mv_temp[0][2] - mv_temp[0][3])) * (temp - mv_temp[0][3]);
			if(pos == 4 && tp != 4) mv = mv_temp[1][4] + ((mv_temp[1][3] - mv_temp[1][4]) / (mv_temp[0][3] - mv_temp[0][4])) * (temp - mv_temp[0][4]);
			if(pos == 5 && tp != 5) mv = mv_temp[1][5] + ((mv_temp[1][4] - mv_temp[1][5]) / (mv_temp[0][4] - mv_temp[0][5])) * (temp - mv_temp[0][5]);

			// pos equal to tp means temp is below every entry, and the last segment is extended
			// downward. In the example, temp 0 gives 2600 − 1.667 × 20 ≈ 2567.
			if(pos == 2 && tp == 2) mv = mv_temp[1][1] - ((mv_temp[1][0] - mv_temp[1][1]) / (mv_temp[0][0] - mv_temp[0][1])) * (mv_temp[0][1] - temp);
			if(pos == 3 && tp == 3) mv = mv_temp[1][2] - ((mv_temp[1][1] - mv_temp[1][2]) / (mv_temp[0][1] - mv_temp[0][2])) * (mv_temp[0][2] - temp);
			if(pos == 4 && tp == 4) mv = mv_temp[1][3] - ((mv_temp[1][2] - mv_temp[1][3]) / (mv_temp[0][2] - mv_temp[0][3])) * (mv_temp[0][3] - temp);
			if(pos == 5 && tp == 5) mv = mv_temp[1][4] - ((mv_temp[1][3] - mv_temp[1][4]) / (mv_temp[0][3] - mv_temp[0][4])) * (mv_temp[0][4] - temp);
			if(pos == 6 && tp == 6) mv = mv_temp[1][5] - ((mv_temp[1][4] - mv_temp[1][5]) / (mv_temp[0][4] - mv_temp[0][5])) * (mv_temp[0][5] - temp);
        }
        else {
            mv = mv_temp[1][0];
        }

        // The result is held to 200–4500, the range validate enforces on mv.
        if(mv > 4500.0) mv = 4500.0;
        if(mv < 200.0) mv = 200.0;

        Log.d("MV-Temp", String.format("validCnt: %d, POS: %d, MV: %3.0f\n", tp, pos, mv));
		return mv;
	}

    /**
     * MD5 is taken over the Java serialization of the JSON string, which adds a stream header and
     * length bytes, so the digest differs from hashing the text alone. Any change to values or
     * positions in ProfileToJson changes it.
     */
    public String getChecksum()
    {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        String decodedString = null;
        try
        {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(ProfileToJson());
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] hash = m.digest(baos.toByteArray());
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++)
            {
                // OR-ing 0x100 keeps a leading zero: byte 0x0A becomes 0x10A, hex "10a", and
                // substring(1,3) gives "0a", so the result is 32 lowercase hex digits.
                hexString.append(Integer.toHexString(0x100 | (hash[i] & 0xFF)).substring(1,3) );
            }
            decodedString = hexString.toString();
        }

        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // A failure while closing makes the method return null in place of the checksum.
            try
            {
                oos.close();
                baos.close();
            }
            catch (IOException ex) {
                return null;
            }
        }
        return decodedString;
    }

    /**
     * Names the library bullet by its description when the profile's dimensions still match it,
     * otherwise returns the custom label. A mismatch can also change dc and bc, so this call can
     * modify the profile.
     */
    public String bulletName(BulletLibrary bullets) {
        String bulletName;
        if(ammo_id != CUSTOM_AMMO) {
            // The lookup may yield null; isCustom treats that as custom, so b.getDesc is reached
            // only with a bullet.
            Bullet b = bullets.getBulletByID(ammo_id);

            if (!isCustom(this,b))
            {
                bulletName = LanguageHandler.instance.getString("bulletDataLabel") + " (" + b.getDesc()+")";
            }
            else {
                // a custom drag curve falls back to G1, using the bullet's G1 coefficient when known
                if (dc == GunProfile.DC_CUSTOM) {
                    // Only a custom curve is replaced. A G1 or G7 profile keeps its drag model and
                    // coefficient even when its dimensions no longer match the bullet.
                    this.dc = GunProfile.DC_G1;
                    if (b != null)
                        this.bc = b.getG1();
                }
                bulletName = LanguageHandler.instance.getString("profile_custombulletname");
            }
        }
        else {
        	bulletName = LanguageHandler.instance.getString("profile_custombulletname");
        }

        return bulletName;
    }

	@Override
	public String getJsonType() {
		return "GunProfile";
	}

    // the profile counts as custom when it has no library bullet or its diameter, weight or length differ from it
    protected boolean isCustom(GunProfile gp, Bullet b)
    {
        if (b==null){
            return true;
        }

        // With the 0.00001 tolerance, a diameter of 0.308 against a library 0.3080001 still
        // matches, while 0.309 does not.
        return ( Math.abs(gp.bd - b.getBD()) > 0.00001 ||
                Math.abs(gp.bw - b.getBW()) > 0.00001 ||
                Math.abs(gp.bl - b.getBL()) > 0.00001 );
    }
}
