package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.GraphicExport;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.model.GunProfile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * What the screens with exports share in their tests: an active gun profile, the export chooser,
 * the file handed to the share intent, and the message that reached the server's mail spool.
 */
public abstract class ExportTestBase extends AppTestBase {

    @After
    public void forgetScreenState() {
        RangecardActivity.env = null;
        Global.RANGE_CARD_MIN = 100.0;
        Global.RANGE_CARD_MAX = 1000.0;
        Global.RANGE_CARD_STEP = 100.0;
    }

    /**
     * A new gun profile, made active, as the profile list leaves it.
     */
    protected static GunProfile activeProfile() {
        VectronixShootingSolutions app = (VectronixShootingSolutions) RuntimeEnvironment.getApplication();
        GunProfile profile = new GunProfile();
        app.profileManager.addProfile(profile);
        app.profileManager.saveProfiles();
        LocalProfileManager.setActiveProfile(profile);
        return profile;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The message of the alert shown last.
     */
    protected static String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Taps the export button and the chooser's entry at option.
     */
    protected static void choose(View exportButton, int option) {
        exportButton.performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((LinearLayout) chooser.findViewById(R.id.multi_option_holder)).getChildAt(option).performClick();
        idle();
    }

    /**
     * The file the share intent offers: ACTION_SEND of the given type, with a content URI of the
     * app's FileProvider that the receiver may read.
     */
    protected static File shared(Activity activity, String type) {
        Intent send = nextScreen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.ab.vectronix.provider", uri.getAuthority());
        String folder = type.equals("text/csv") ? "partner" : "vectronix";
        File file = new File(GraphicExport.commonDocumentDirPath(activity, folder), uri.getLastPathSegment());
        assertTrue(file.length() > 0);
        return file;
    }

    protected static String csv(Activity activity, View exportButton, int option) throws Exception {
        choose(exportButton, option);
        return new String(Files.readAllBytes(shared(activity, "text/csv").toPath()), StandardCharsets.UTF_8);
    }

    protected static void assertPng(Activity activity, View exportButton, int option, int width, int height) throws Exception {
        choose(exportButton, option);
        BufferedImage png = ImageIO.read(shared(activity, "image/png"));
        assertEquals(width, png.getWidth());
        assertEquals(height, png.getHeight());
    }

    protected static void assertPdf(Activity activity, View exportButton, int option, int width, int height) throws Exception {
        choose(exportButton, option);
        try (PDDocument pdf = Loader.loadPDF(shared(activity, "application/pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
            PDRectangle page = pdf.getPage(0).getMediaBox();
            assertEquals(width, page.getWidth(), 0);
            assertEquals(height, page.getHeight(), 0);
        }
    }

    /**
     * Chooses e-mail (the chooser's first entry), sends to the address and returns the message the
     * server's mail endpoint kept.
     */
    protected static String email(View exportButton, String to) throws Exception {
        Path mail = server.spool().resolve("mail");
        long before = count(mail);
        choose(exportButton, 0);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(prompt.getWindow().getDecorView(), EditText.class).setText(to);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (int i = 0; i < 200 && count(mail) == before; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(before + 1, count(mail));
        try (Stream<Path> files = Files.list(mail)) {
            Path newest = files.max(Path::compareTo).orElseThrow();
            return new String(Files.readAllBytes(newest), StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits for the toast the e-mail's outcome shows (reported from the sending thread).
     */
    protected static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static long count(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
