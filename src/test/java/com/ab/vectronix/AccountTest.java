/*
 * Robolectric tests that drive the account flow through the screens as a user would. They cover
 * signing in from the main menu with an e-mail typed into the sign-on dialog, signing out,
 * deleting the account behind a typed confirmation, and uploading and downloading profiles through
 * the test server. Each step clicks a view, confirms the newest dialog with ok() and lets posted
 * work run. The sync steps then poll until the completion toast or the error dialog appears,
 * because the sync finishes off the main thread. The dialog(), ok() and field() helpers serve
 * signIn, which the later tests reuse.
 */
package com.ab.vectronix;

import static com.ab.vectronix.ShellTest.app;
import static com.ab.vectronix.ShellTest.mainMenu;
import static com.ab.vectronix.ShellTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telradex.common.LocalProfileManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Profile;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign in, sign out, delete the account, upload and download profiles (issue 9).
 */
public class AccountTest extends AppTestBase {

    /**
     * Robolectric's newest dialog across all screens, so it reflects whatever the last action
     * opened.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Clicks OK and then idles, so work the click posted has run before the caller asserts.
     */
    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search for the first EditText, needed because a dialog's input sits nested
     * inside its decor view; null when there is none.
     */
    static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Main menu, account, Google, the e-mail typed, OK: the account screen the menu goes on to.
     */
    static AccountActivity signIn(String email) {
        ActivityController<MainActivity> menu = mainMenu();
        menu.get().findViewById(R.id.accountButton).performClick();
        SignOn signOn = launch(nextScreen(menu.get()));
        signOn.findViewById(com.telradex.common.R.id.logingooglebutton).performClick();
        field(dialog().getWindow().getDecorView()).setText(email);
        ok();
        // A successful sign-in closes the sign-on screen, after which the menu starts the account
        // screen.
        assertTrue(signOn.isFinishing());
        return launch(nextScreen(menu.get()));
    }

    @Test
    public void signInShowsTheAccount() {
        AccountActivity account = signIn("ann@example.com");
        assertEquals("ann@example.com", text(account.getWindow().getDecorView(), R.id.tv_account));
        // A new menu instance shows that the signed-in state outlives the screens: the account
        // button now skips sign-on.
        MainActivity menu = launch(MainActivity.class);
        menu.findViewById(R.id.accountButton).performClick();
        assertEquals("signed in, straight to the account", AccountActivity.class.getName(), nextScreen(menu).getComponent().getClassName());
    }

    @Test
    public void signOutAndDeleteAccount() {
        AccountActivity account = signIn("ann@example.com");
        account.findViewById(R.id.ll_logout).performClick();
        assertTrue(account.isFinishing());
        MainActivity menu = launch(MainActivity.class);
        menu.findViewById(R.id.accountButton).performClick();
        // After logout the account button leads to sign-on again.
        assertEquals(SignOn.class.getName(), nextScreen(menu).getComponent().getClassName());

        account = signIn("bob@example.com");
        account.findViewById(R.id.ll_delete).performClick();
        EditText input = field(dialog().getWindow().getDecorView());
        // The confirmation must match exactly: empty, lower-case and extra characters each keep OK
        // disabled.
        for (String typed : new String[]{"", "delete", "DELETE!"}) {
            input.setText(typed);
            assertFalse(typed, dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        }
        input.setText("DELETE");
        ok();
        assertTrue(account.isFinishing());
        assertFalse(Firebase.IsSignedIn());
    }

    /**
     * Sets the scalar and array fields to given values, so the JSON comparison after the round
     * trip covers each of them.
     */
    static GunProfile profile(String name) {
        GunProfile gp = new GunProfile();
        gp.pro = name;
        gp.pro_ammo = name + " ammo";
        gp.image = name + ".png";
        gp.notes = "notes of " + name;
        gp.bd = 0.264; gp.bl = 1.35; gp.bw = 140; gp.bt = 8; gp.sd = 2; gp.bc = 0.31; gp.mv = 2710;
        gp.zr = 91.44; gp.shi = 1.9; gp.zh = 0.1; gp.zo = -0.2; gp.ssfV = 1.01; gp.ssfH = 0.99;
        gp.scopeUnits = 2; gp.zpress = 29.5; gp.ztemp = 41;
        gp.dsf = new double[]{1, 1.02, 1.03, 0.98, 1, 1};
        gp.vl = new double[]{0, 1.2, 1.6, 2.0, 2.4, 0};
        return gp;
    }

    @Test
    public void uploadThenDownloadGivesBackEveryValue() throws Exception {
        AccountActivity account = signIn("carl@example.com");
        LocalProfileManager local = app().profileManager;
        local.removeProfile(LocalProfileManager.getProfiles().get(0));
        GunProfile custom = profile("Custom 6.5");
        custom.dc = GunProfile.DC_CUSTOM;
        // A linear ramp over all DCPTS points of the custom drag curve; for example, point 0 is
        // (0.5, 0.3) and point 3 is (0.8, 0.294).
        for (int i = 0; i < GunProfile.DCPTS; i++) {
            custom.DC[i][0] = 0.5 + 0.1 * i;
            custom.DC[i][1] = 0.3 - 0.002 * i;
        }
        custom.mv_temp = new double[][]{{20, 50, 80, 0, 0, 0}, {2650, 2700, 2750, 0, 0, 0}};
        GunProfile g7 = profile("G7 308");
        g7.dc = GunProfile.DC_G7;
        local.addProfile(custom);
        local.addProfile(g7);
        local.saveProfiles();
        List<Profile> uploaded = new ArrayList<>(LocalProfileManager.getProfiles());

        account.findViewById(R.id.ll_upload).performClick();
        ok();
        // Polls because the sync runs off the main thread; the toast text is the completion
        // signal.
        waitFor("the sync", () -> account.getString(R.string.account_synccomplete).equals(ShadowToast.getTextOfLatestToast()));
        // The server's spool file, named after the account, must contain the profile, which proves
        // the upload reached the server.
        assertTrue(Files.readString(server.spool().resolve("profiles/carl@example.com.json")).contains("Custom 6.5"));

        // Removing and saving the local copies means only the download can bring them back.
        for (Profile p : uploaded) {
            local.removeProfile(p);
        }
        local.saveProfiles();
        // Clears the upload's toast, which would otherwise satisfy the next wait at once.
        ShadowToast.reset();
        account.findViewById(R.id.ll_download).performClick();
        ok();
        waitFor("the sync", () -> account.getString(R.string.account_synccomplete).equals(ShadowToast.getTextOfLatestToast()));

        List<Profile> downloaded = LocalProfileManager.getProfiles();
        assertEquals(2, downloaded.size());
        for (int i = 0; i < 2; i++) {
            // The guid is copied over before comparing, so it is the only value allowed to differ
            // after the download.
            downloaded.get(i).guid = uploaded.get(i).guid;
            assertEquals(uploaded.get(i).ProfileToJson(), downloaded.get(i).ProfileToJson());
        }
    }

    @Test
    public void signInRefusedOrSkippedStaysOnTheMenu() {
        ActivityController<MainActivity> menu = mainMenu();
        menu.get().findViewById(R.id.accountButton).performClick();
        SignOn signOn = launch(nextScreen(menu.get()));
        // Text that is not an e-mail address gives the sign-in error dialog and leaves the sign-on
        // screen open.
        signOn.findViewById(com.telradex.common.R.id.loginapplebutton).performClick();
        field(dialog().getWindow().getDecorView()).setText("not an address");
        ok();
        assertEquals(signOn.getString(com.telradex.common.R.string.ct_signin_error_title), shadowOf(dialog()).getTitle());
        assertFalse(signOn.isFinishing());
        // Continuing as a guest closes sign-on without starting another screen or signing in.
        signOn.findViewById(com.telradex.common.R.id.signin_guest).performClick();
        ok();
        assertTrue(signOn.isFinishing());
        assertNull(nextScreen(menu.get()));
        assertFalse(Firebase.IsSignedIn());
    }

    @Test
    public void emptyCloudKeepsLocalProfilesAndAnUnreachableServerShowsTheError() throws Exception {
        AccountActivity account = signIn("dan@example.com");
        List<Profile> before = new ArrayList<>(LocalProfileManager.getProfiles());
        // For an account with no uploaded profiles, downloading must leave the local list as it
        // was.
        account.findViewById(R.id.ll_download).performClick();
        ok();
        waitFor("the sync", () -> account.getString(R.string.account_synccomplete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, LocalProfileManager.getProfiles());

        // With the server URL pointed where the upload is expected to fail, the upload must end in
        // the sync error dialog; the finally block restores the test server's URL for later tests.
        System.setProperty("vectronix.server", "http://127.0.0.1:1");
        try {
            account.findViewById(R.id.ll_upload).performClick();
            ok();
            String error = account.getString(R.string.account_syncerror);
            // Requires both the error message and that the dialog is still showing.
            waitFor("the sync error", () -> error.equals(String.valueOf(shadowOf(dialog()).getMessage())) && dialog().isShowing());
        } finally {
            System.setProperty("vectronix.server", server.url());
        }
    }
}
