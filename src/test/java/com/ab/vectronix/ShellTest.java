/*
 * Tests the shell screens: the news list and its unread dot, support, help, the app settings, and
 * the terms prompt that returns when the server raises the terms version. The static helpers
 * app(), mainMenu(), dot(), text() and tap() are package-visible. restart() ends the process and
 * runs the application's onCreate again, so start-up work runs once more against files the tests
 * write into serverData. Each such file is put back or deleted in a finally block, so later tests
 * see the server as before.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.CustomTermsManager;
import com.telradex.common.model.GunProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * News, support, help, app settings and the terms version (issue 10).
 */
public class ShellTest extends AppTestBase {

    /**
     * Returns the Robolectric application cast to the app's own class, which exposes
     * getLastNews().
     */
    static VectronixShootingSolutions app() {
        return (VectronixShootingSolutions) RuntimeEnvironment.getApplication();
    }

    /**
     * The main menu of a user who accepted the terms and the EULA (on its first start).
     */
    static ActivityController<MainActivity> mainMenu() {
        // Accepting the terms first keeps the menu from sending the user to the terms screen. The
        // EULA is only clicked through when its dialog is showing.
        CustomTermsManager.getInstance().accept();
        ActivityController<MainActivity> menu = open(new Intent(app(), MainActivity.class));
        Dialog eula = ShadowDialog.getLatestDialog();
        if (eula != null && eula.isShowing()) {
            eula.findViewById(com.telradex.common.R.id.cb_accept_agreement).performClick();
            eula.findViewById(com.telradex.common.R.id.b_accept).performClick();
        }
        return menu;
    }

    /**
     * Ends the app's process and starts it again on the same phone.
     */
    void restart() {
        // endProcess() comes from the base class; calling onCreate() by hand then reruns the app's
        // start-up.
        endProcess();
        app().onCreate();
    }

    /**
     * Returns the resource id the news dot's drawable was created from, so tests can compare it
     * with R.drawable.orangedot or whitedot.
     */
    static int dot(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.iv_newsdot)).getDrawable()).getCreatedFromResId();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A finger's tap, which a disabled view ignores (performClick would not).
     */
    static void tap(View view) {
        // Both events share the down time t, and the up event comes 50 ms later at (1, 1). The
        // idle() afterwards runs anything the click posted.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void newsDotAndListNewestFirst() throws Exception {
        // Waits until start-up has recorded the latest news time, so the menu shows the unread
        // orange dot.
        waitFor("the news time", () -> app().getLastNews() > 0);
        ActivityController<MainActivity> menu = mainMenu();
        assertEquals(R.drawable.orangedot, dot(menu.get()));

        menu.get().findViewById(R.id.newsButton).performClick();
        NewsActivity news = launch(nextScreen(menu.get()));
        LinearLayout list = news.findViewById(R.id.ll_newsDisplay);
        // The test expects items outside the news category to be left out and the rest to be
        // listed newest first.
        assertEquals("only the news category", 2, list.getChildCount());
        assertEquals("New app version with range card export", text(list.getChildAt(0), R.id.tv_title));
        assertEquals("May 20, 2024", text(list.getChildAt(0), R.id.tv_date));
        assertEquals("Rangefinder firmware 2.1", text(list.getChildAt(1), R.id.tv_title));
        assertEquals("March 05, 2024", text(list.getChildAt(1), R.id.tv_date));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ll_bar).getVisibility());
        waitFor("the picture", () -> ((ImageView) list.getChildAt(1).findViewById(R.id.iv_image)).getDrawable() != null);
        // Opening the first item's page marks the news as read. The dot turns white on the news
        // screen and stays white on the menu after returning.
        list.getChildAt(0).findViewById(R.id.ll_newsButton).performClick();
        assertEquals("https://news.example/2024/05/app-update/", nextScreen(news).getDataString());
        assertEquals(R.drawable.whitedot, dot(news));
        news.finish();
        idle();
        assertEquals(R.drawable.whitedot, dot(menu.get()));

        // A third news file is dated one minute ahead in UTC. After a restart, the last news time
        // grows and a newly launched menu shows the orange dot again.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Path newer = serverData.resolve("news/news-3.json");
        Files.writeString(newer, "{\"id\": 104, \"title\": \"Just out\", \"date\": \"" + utc.format(new Date(System.currentTimeMillis() + 60000))
                + "\", \"mediaUrl\": \"/media/app.png\", \"newsUrl\": \"https://news.example/new/\", \"post_categories\": \"news\"}");
        try {
            long before = app().getLastNews();
            restart();
            waitFor("the newer news time", () -> app().getLastNews() > before);
            assertEquals(R.drawable.orangedot, dot(launch(MainActivity.class)));
        } finally {
            Files.delete(newer);
        }
    }

    @Test
    public void supportOpensTheContactPage() {
        NewsActivity news = launch(NewsActivity.class);
        // Support on the news screen finishes that screen and opens the support screen, whose own
        // button opens the contact URL with ACTION_VIEW.
        news.findViewById(R.id.ll_supportButton).performClick();
        assertTrue(news.isFinishing());
        SupportActivity support = launch(nextScreen(news));
        assertEquals("SUPPORT", text(support.getWindow().getDecorView(), R.id.navTitle));
        support.findViewById(R.id.ll_supportButton).performClick();
        Intent contact = nextScreen(support);
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Global.URL_CONTACT, contact.getDataString());
    }

    @Test
    public void helpShowsThePageOfTheScreen() throws Exception {
        // The loaded URL's file name is opened again as an asset, to check that the settings page
        // really has its heading.
        ApplicationSettingsActivity settings = launch(ApplicationSettingsActivity.class);
        settings.findViewById(R.id.helpButton).performClick();
        HelpActivity help = launch(nextScreen(settings));
        assertEquals("HELP: SETTINGS", text(help.getWindow().getDecorView(), R.id.navTitle));
        String url = shadowOf((WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_english_appsettings.html", url);
        try (InputStream page = help.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>Settings</h3>"));
        }
    }

    @Test
    public void settingsUnitsAndDeviceSettingsEntry() {
        ApplicationSettingsActivity settings = launch(ApplicationSettingsActivity.class);
        View root = settings.getWindow().getDecorView();
        assertEquals("in", text(root, R.id.tv_gunParamUnitsValue));
        // Switching from in to cm also changes the profile editor. A new profile shows 5.08 CM,
        // which is 2 in times 2.54.
        settings.findViewById(R.id.ll_gunParamUnitsValue).performClick();
        assertEquals("cm", text(root, R.id.tv_gunParamUnitsValue));
        View profile = ProfilesTest.editor(new GunProfile()).get().getWindow().getDecorView();
        assertEquals("5.08", text(profile, R.id.sightHeightValue));
        assertEquals("CM", text(profile, R.id.sightHeightUnit));
        assertEquals("gr", text(root, R.id.tv_bulletWeightUnitsValue));
        settings.findViewById(R.id.ll_bulletWeightUnitsValue).performClick();
        assertEquals("g", text(root, R.id.tv_bulletWeightUnitsValue));

        // The display lock sets FLAG_KEEP_SCREEN_ON on screens launched later. Masking the flags
        // with that bit isolates it.
        settings.findViewById(R.id.ll_dispLockButton).performClick();
        assertEquals("ON", text(root, R.id.tv_dispLockValue));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals("other screens too", keepOn, launch(NewsActivity.class).getWindow().getAttributes().flags & keepOn);
        assertEquals("App build 45", text(root, R.id.id_202));

        // With always-connected off, the tap shows the connection-required toast and opens no
        // screen. After the toggle is turned on, the same tap opens the device settings.
        tap(settings.findViewById(R.id.deviceSettingsButton));
        assertEquals(settings.getString(R.string.connection_required), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(settings));
        settings.findViewById(R.id.alwaysConnectedToggle).performClick();
        assertEquals("ON", text(root, R.id.tv_alwaysConnected));
        tap(settings.findViewById(R.id.deviceSettingsButton));
        assertEquals(DeviceSettingsActivity.class.getName(), nextScreen(settings).getComponent().getClassName());
    }

    @Test
    public void raisedTermsVersionAsksAgain() throws Exception {
        // The terms are accepted at version 1. The server is then raised to 2 and the app
        // restarted, after which the start-up check marks the terms as not accepted.
        mainMenu();
        Path version = serverData.resolve("terms-version.txt");
        Files.writeString(version, "2");
        try {
            restart();
            waitFor("the new terms version", () -> !CustomTermsManager.getInstance().isAccepted());
            MainActivity menu = launch(MainActivity.class);
            TermsActivity terms = launch(nextScreen(menu));
            assertEquals(TermsActivity.class, terms.getClass());
            // Opening the terms, opening the privacy page and pressing continue accepts version 2,
            // so the next menu launch sends the user nowhere. The finally block sets the server
            // back to 1.
            terms.findViewById(R.id.iv_terms).performClick();
            terms.findViewById(R.id.iv_privacy).performClick();
            terms.findViewById(R.id.ll_continue).performClick();
            assertNull("version 2 accepted", nextScreen(launch(MainActivity.class)));
        } finally {
            Files.writeString(version, "1");
        }
    }
}
