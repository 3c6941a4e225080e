/*
 * Runs a ballistic trajectory solver held in the shared static object ABCore.corem. Each public
 * entry point copies a GunProfile and an Environment into that object's fields, calls one of its
 * solve routines, and reads the result fields back into a new Solution. Because every call shares
 * this one mutable object, call order matters: a pass at the zero range leaves state that a later
 * assignCoreValues call with zeroFAR false keeps. The solver level from Preferences limits
 * features, step size and maximum range, and also picks a store product id.
 */
package com.telradex.common.core;

import com.google.gson.Gson;
import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;

public class SolverService {
	

    /**
     * Level 4 is above every threshold tested below (<=1, <=2, <=3), so at this level none of the
     * level restrictions apply.
     */
    public static final int DEBUG_SOLVER_LEVEL = 4;

	public static final String PRODUCT_COMM = "applied-ballistics-communicator-upgrade";
	public static final String PRODUCT_SPORTSMAN = "applied-ballistics-sportsman-upgrade";
	public static final String PRODUCT_ULTRALITE = "applied-ballistics-ultralite-upgrade";

	/**
	 * Level 2 and level 3 each have their own product id; any other level, including 1 and 4,
	 * returns PRODUCT_COMM.
	 */
	public static String GetStoreProduct() {

		String storeProduct = PRODUCT_COMM;
		switch (Preferences.getSolverLevel()) {
			case 2:
				storeProduct = PRODUCT_ULTRALITE;
				break;
			case 3:
				storeProduct = PRODUCT_SPORTSMAN;
				break;
		}
		
		return storeProduct;
	}

	
	// Calculate the G7 BC for specified drop value
	public static double calculateG7ForDrop(GunProfile profile,double drop,double range, Environment env) 
	{
		// Loads all inputs with zFAR reset, then asks the core for the G7 coefficient that yields
		// the given drop at the given range.
		assignCoreValues(profile, range, env);
		return ABCore.corem.abm_getG7_bc_custom(range,drop);
	}
	
	// Calculates with the environment loaded from the device
	public static Solution CalculateBallistics(GunProfile profile, double range) {

		// A fresh Environment filled from the device readings, so no caller-owned environment is
		// changed.
		Environment env = new Environment();
		env.loadDeviceData();

		return CalculateBallistics(profile,range, env);
	}

	private static void assignCoreValues(GunProfile profile, double range, Environment env) {
		assignCoreValues(profile, range, env, true);
	}

	/**
	 * Copies the inputs into the shared core, then applies the solver level limits; those limit
	 * blocks must run last because they overwrite values copied above.
	 */
	private static void assignCoreValues(GunProfile profile, double range, Environment env, boolean zeroFAR) {
		
		int k = 0;
		ABCore.corem.maxr = range;  //Max_range of calc
		ABCore.corem.bd = profile.bd; //in
		ABCore.corem.bw = profile.bw;//grains
		ABCore.corem.bc = profile.bc;
		ABCore.corem.dc = profile.dc; // drag curve type
		ABCore.corem.mv = profile.mv;//fps
		ABCore.corem.bt = profile.bt; //in
		ABCore.corem.bl = profile.bl; //in
		ABCore.corem.zr = profile.zr; //yds

		ABCore.corem.shi = profile.shi;//in
		ABCore.corem.az = env.azimuth; //degrees
		ABCore.corem.lat = env.latitude; //deg
		ABCore.corem.lang = env.inclination; //degrees
		ABCore.corem.ts = Preferences.targetSpeed; //mph
		// temp must be set before the muzzle velocity interpolation further down, which reads it
		// back from the core.
		ABCore.corem.temp = env.temperature;//F
		ABCore.corem.pres = env.pressure;//inHg
		ABCore.corem.hum = env.humidity;//decimal
		ABCore.corem.alt = 0; //ft ASL
		ABCore.corem.ws = env.windspeed; //mph
		ABCore.corem.wd = env.winddirection;//degrees

		ABCore.corem.zTemp = profile.ztemp;//deg F
		ABCore.corem.zPres = profile.zpress;//inHg
		// When zeroFAR is false, zFAR keeps whatever the core held after an earlier pass at the
		// zero range.
		if (zeroFAR)
			ABCore.corem.zFAR = 0; //from a prior calc

		// Stored negated, so a profile zh of 1.5 becomes -1.5 in the core.
		ABCore.corem.zh = -profile.zh; //in relative to sight line
		ABCore.corem.zo = profile.zo; //in

		ABCore.corem.zHum = 0;
		ABCore.corem.zPres = 0;
		ABCore.corem.zTemp = 0;
		ABCore.corem.ssfV = profile.ssfV; //for sight scope adj internal
		ABCore.corem.ssfH = profile.ssfH;
		// ou is reset to 0 on every load; CalculateBallistics sets it to 1 only for the truing
		// bound calls.
		ABCore.corem.ou = 0;


		// Copies six entries, so profile.dsf and profile.vl need at least six elements.
		for (k=0;k<6;k++) {
			ABCore.corem.dsf[k] = profile.dsf[k];
			ABCore.corem.vl[k] = profile.vl[k]; //fps, DS Velocity levels
		}

		// check if mv_temp is not zero - instead use abm_interpolateMV() function
		if (profile.mv_temp[0][0] != 0 || profile.mv_temp[1][0] != 0)
			ABCore.corem.mv =  profile.abmInterpolateMv(ABCore.corem.temp);



		// Copies 32 drag table rows; the Mach column is copied unchanged, and each Cd is
		// multiplied by the core's INV factor for that row.
		for (k=0;k<32;k++) {
			ABCore.corem.DC[k][0] = profile.DC[k][0]; //Mach
			ABCore.corem.DC[k][1] = profile.DC[k][1]*ABCore.corem.INV[k]; //Cd
		}	


		//Normalized F,T,R,G units
		abm_core.H = 2.5/1000.;
		// Full-level defaults; the level blocks below switch these off.
		ABCore.corem.adj_on = 1; //turns the "AdjOn" adjustment on
		ABCore.corem.spin_on = 1; //turns the Coriolis effect on


		// Levels 3 and below: no AdjOn adjustment, both scope scale factors forced to 1.0, and no
		// target speed.
		if (Preferences.getSolverLevel() <= 3) {
			ABCore.corem.adj_on = 0;
			ABCore.corem.ssfH = 1.0;
			ABCore.corem.ssfV = 1.0;
			ABCore.corem.ts = 0.0;
		}
		

		// Levels 2 and below also use a step of 0.01 instead of 0.0025 (four times coarser), drop
		// the azimuth and latitude inputs, and set every drag scale and velocity level to 1.0.
		if (Preferences.getSolverLevel() <= 2) {
			//Base Version Values
			abm_core.H = 1.0/100.; //for 1/100 integration steps
			ABCore.corem.spin_on = 0; //turns the Coriolis effect off
			ABCore.corem.az = 0;
			ABCore.corem.lat = 0;
			ABCore.corem.ts = 0;

			for (k=0;k<6;k++) {
				ABCore.corem.dsf[k] = 1.0;
				ABCore.corem.vl[k] = 1.0; //fps, DS Velocity levels
			}

		}



	}	
	
	/**
	 * Takes drop and drift from the core as they are, and copies the Coriolis, jump and spin
	 * values raw, without the range conversion used in CalculateBallistics.
	 */
	public static Solution CalculateCrossbow(GunProfile profile, double range, Environment env) {
		assignCoreValues(profile, range, env);
		
        // At level 1 or below the core is not run, so the output fields read below hold whatever
        // the core held from its last run.
        if (Preferences.getSolverLevel() > 1) 
        	ABCore.corem.abm_calc_crossbow_ballistics();
        
        if (Preferences.getSolverLevel() <= 2) {  // Base Version limit on max range
        	// The base levels cap crossbow range at 875 and zero the listed outputs beyond it.
        	if(ABCore.corem.maxr > 875) {
	        	ABCore.corem.elevation = 0;
	        	ABCore.corem.tof = 0;
	        	ABCore.corem.velocitym = 0;
	        	ABCore.corem.vcor = 0;
	        	ABCore.corem.hcor = 0;
	        	ABCore.corem.reme = 0;
	        	ABCore.corem.adj = 0;
	        	ABCore.corem.sdrift = 0;
        	}
		}        
        
		Solution out = new Solution();
		out.range = range;
		
		out.drop = ABCore.corem.elevation;
		out.drift = ABCore.corem.windage;
		
		// Divides by range*1.047/100 and then by 3.43775; for range 100 and drop 10.47 this gives
		// 10.47/1.047/3.43775 ≈ 2.909.
		out.elevation = out.drop / ((out.range * 1.047f)/ 100f) / 3.437750101089478f;
		out.windage = out.drift / ((out.range *1.047f) / 100f) / 3.437750101089478f;
		
		
		out.tof = ABCore.corem.tof;
		out.velocity = ABCore.corem.velocity;
		
		// Trajectory calculation end
		//Fractional Coriolis calculation
		out.coriolisDrop = ABCore.corem.vcor;
		out.coriolisDrift = ABCore.corem.hcor;

		
		//Fractional energy output
		out.energy = ABCore.corem.reme;
		
		//Fractional aerodynamic jump calculation
		out.aerodynamicJump = ABCore.corem.adj;
		
		//sdrift output
		out.spinDrift = ABCore.corem.sdrift;
		
		
		return out;
	}


	/**
	 * May call itself once at the zero range before the real pass; that inner call goes straight
	 * to the plain branch, since its range equals zr and, in the sight-in case, zpress has just
	 * been cleared.
	 */
	public static Solution CalculateBallistics(GunProfile profile, double range, Environment env) {

		// Swaps the environment to the profile's zero pressure and temperature, and clears them on
		// the profile so the inner call takes the plain branch. It then restores both objects
		// before loading the target conditions.
		if (profile.sightinconditions && (profile.zpress > 0) ) {
			
			double targetp = env.pressure;
			double targett = env.temperature;
			
			env.pressure = profile.zpress;
			env.temperature = profile.ztemp;
			profile.zpress = 0;
			profile.ztemp = 0;
			
			CalculateBallistics(profile, profile.zr, env);
			
			profile.zpress = env.pressure;
			profile.ztemp = env.temperature;
			
			env.pressure = targetp;
			env.temperature = targett;
			
			
			assignCoreValues(profile, range, env, false);
			
		} else if (range < profile.zr) {
			// Calculate at the zero range first
			CalculateBallistics(profile, profile.zr, env);
			// Passing false keeps the zFAR state left in the core by the zero-range pass.
			assignCoreValues(profile, range, env, false);
		} else {
			assignCoreValues(profile, range, env);
		}


		// Trajectory calculation start
		Gson gson = new Gson();
		// Prints the profile and the core state as JSON to standard output on every call.
		System.out.println(gson.toJson(profile));
		System.out.println(gson.toJson(ABCore.corem));
		
        if (Preferences.getSolverLevel() > 1) 
        	ABCore.corem.abm_calc_ballistics();
        

        
        
        if (Preferences.getSolverLevel() <= 2) {  // Base Version limit on max range
        	// The base levels cap range at 800 and zero the listed outputs beyond it.
        	if(ABCore.corem.maxr > 800) {
	        	ABCore.corem.elevation = 0;
	        	ABCore.corem.windage = 0;
	        	ABCore.corem.drpin = 0;
	        	ABCore.corem.tof = 0;
	        	ABCore.corem.velocitym = 0;
	        	ABCore.corem.velocity = 0;
	        	ABCore.corem.vcor = 0;
	        	ABCore.corem.hcor = 0;
	        	ABCore.corem.reme = 0;
	        	ABCore.corem.adj = 0;
	        	ABCore.corem.sdrift = 0;
        	}
		}

        // At every level, a time of flight above 10 or below 0 is treated as no solution, and all
        // these outputs are zeroed.
        if ((ABCore.corem.tof > 10) || (ABCore.corem.tof < 0)) {
        	ABCore.corem.elevation = 0;
        	ABCore.corem.windage = 0;
        	ABCore.corem.drpin = 0;
        	ABCore.corem.tof = 0;
        	ABCore.corem.velocitym = 0;
        	ABCore.corem.velocity = 0;
        	ABCore.corem.vcor = 0;
        	ABCore.corem.hcor = 0;
        	ABCore.corem.reme = 0;
        	ABCore.corem.adj = 0;
        	ABCore.corem.sdrift = 0;
        }

		Solution out = new Solution();
		out.range = range;
		
		out.totalDrop = ABCore.corem.drpin;
		out.drop = ABCore.corem.elevation;
		out.drift = ABCore.corem.windage;
		
		// Same range conversion as the crossbow path: for range 200 and drop 20.94,
		// 20.94/2.094/3.43775 ≈ 2.909.
		out.elevation = out.drop / ((out.range * 1.047f)/ 100f) / 3.437750101089478f;
		out.windage = out.drift / ((out.range *1.047f) / 100f) / 3.437750101089478f;
		// windage1 keeps the raw core windage, while windage holds the converted value.
		out.windage1 = ABCore.corem.windage;
		out.windage2 = ABCore.corem.windage2;
		
		out.tof = ABCore.corem.tof;
		out.velocity = ABCore.corem.velocity;
		
		// Trajectory calculation end
		//Fractional Coriolis calculation
		out.coriolisDrop = ABCore.corem.vcor / ((out.range * 1.047f) / 100f) / 3.437750101089478f;
		out.coriolisDrift = ABCore.corem.hcor / ((out.range * 1.047f) / 100f) / 3.437750101089478f;
		
		//Fractional energy output
		out.energy = ABCore.corem.reme;
		
		//Fractional aerodynamic jump calculation
		out.aerodynamicJump = ABCore.corem.adj / ((out.range * 1.047f) / 100f) / 3.437750101089478f;
		
		//sdrift output
		out.spinDrift = ABCore.corem.sdrift / ((out.range * 1.047f) / 100f) / 3.437750101089478f;	
		
		out.pro = profile.pro;
		
		// These are the conditions of the final pass; after the sight-in branch they are the
		// restored target values.
		out.temperature = env.temperature;
		out.pressure = env.pressure;
		out.humidity = env.humidity;
		out.azimuth = env.azimuth;
		out.inclination = env.inclination;
		out.latitude = env.latitude;
		out.altitude = env.altitude;
		out.winddirection = env.winddirection;
		out.windspeed1 = env.windspeed;
		out.windspeed2 = env.windspeed2;		
		
		// Truing bounds
		ABCore.corem.ou = 1;
		// Runs with ou set to 1; the next assignCoreValues call puts it back to 0.
		ABCore.corem.abm_get_mv_truing_bounds();
		ABCore.corem.abm_get_drag_truing_bounds();	

			out.slbtr = ABCore.corem.slbtr;
			out.subtr = ABCore.corem.subtr;
			out.subbr = ABCore.corem.subbr;
			out.slbbr = ABCore.corem.slbbr;

		
		return out;
	}
}
