/*
 * Main menu that opens the other screens and prepares shared state on first creation. onCreate
 * makes sure an active gun profile exists and installs the splash screen. It links seven buttons
 * to their screens and builds a fresh ballistics core in Global.core with a base calculation.
 * onResume sends the user to the terms screen until the terms are accepted, then lets the EULA
 * check run. Only when that returns false does it run the once-per-process bullet library update
 * check, finish a pending sign-in and refresh.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.splashscreen.SplashScreen;

import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.CustomTermsManager;
import com.telradex.common.EulaManager;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telradex.common.core.abm_core;
import com.telradex.common.model.GunProfile;

// Main menu for the app
public class MainActivity extends VectronixNavigationBaseActivity {
    public LinearLayout ll_measurements_nav_button;
    public LinearLayout ll_environment_nav_button;
    public LinearLayout ll_profiles_nav_button;
    public LinearLayout ll_mapping_nav_button;
    public LinearLayout ll_pairing_nav_button;
    public LinearLayout ll_account_nav_button;
    public LinearLayout ll_news_support_nav_button;

    /**
     * Set when the sign-on screen is launched and consumed on the next resume.
     */
    public boolean signingIn = false;

    public MainActivity() {
        super(R.layout.activity_main_menu);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.mainLabel));
        helpUrl = "file:///android_asset/help_english_navigation.html";

        // With no active profile, a default GunProfile is added and saved, so later screens always
        // find one.
        if (LocalProfileManager.getActiveProfile() == null) {
            profileManager.addProfile(new GunProfile());
            profileManager.saveProfiles();
        }

        // Handle the splash screen transition.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        ll_measurements_nav_button = findViewById(R.id.measurementsButton);
        ll_environment_nav_button = findViewById(R.id.environmentButton);
        ll_profiles_nav_button = findViewById(R.id.gunProfileButton);
        ll_mapping_nav_button = findViewById(R.id.mappingButton);
        ll_pairing_nav_button = findViewById(R.id.pairingButton);
        ll_account_nav_button = findViewById(R.id.accountButton);
        ll_news_support_nav_button = findViewById(R.id.newsButton);

        ll_measurements_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HUDActivity.class);
                startActivity(intent);
                // Passing 0 for both animations makes the screen switch without a transition.
                overridePendingTransition(0, 0);
            }
        });

        ll_environment_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EnvironmentActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        ll_profiles_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ProfileListActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        ll_account_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user goes straight to the account screen; anyone else goes to
                // sign-on.
                if (Firebase.IsSignedIn()) {
                    Intent intent = new Intent(MainActivity.this, AccountActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, SignOn.class);
                    startActivity(intent);
                    // On return, onResume opens the account screen only if Firebase now reports a
                    // signed-in user.
                    signingIn = true;
                }
            }
        });

        ll_pairing_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DevicePairingActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        ll_mapping_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MapActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        ll_news_support_nav_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewsActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // fresh ballistics core with a base calculation
        Global.core = new abm_core();
        Global.core.abm_init_ballistics();
        // maxr is set 25 beyond zr before the calculation, so the base solve covers only a short
        // span past zr.
        Global.core.abm_varset = 1;
        Global.core.maxr = Global.core.zr + 25.0;
        Global.core.abm_calc_ballistics();
    }

    protected void onResume() {
        super.onResume();
        // Terms acceptance comes first; until accepted, each resume launches TermsActivity and
        // skips the other steps.
        if (CustomTermsManager.getInstance().isAccepted()) {
            // The remaining steps run only when checkAndLaunchEula returns false.
            if (!EulaManager.getInstance().checkAndLaunchEula(this)) {
                // Global.bulletLibraryCheck is static, so the update check runs at most once per
                // process, not on every resume.
                if (!Global.bulletLibraryCheck) {
                    Global.bulletLibraryCheck = true;
                    bulletLibrary.checkForUpdate(this);
                }
                // Cleared before checking, so a cancelled sign-on does not reopen the account
                // screen on later resumes.
                if (signingIn) {
                    signingIn = false;
                    if (Firebase.IsSignedIn()) {
                        Intent intent = new Intent(this, AccountActivity.class);
                        startActivity(intent);
                    }
                }
                refresh();
            }
        } else {
            Intent intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    public void refresh() {
        super.refresh();
    }
}
