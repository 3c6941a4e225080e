/*
 * Drives the bullet-library and profile-picture screens through Robolectric as a user would, then
 * checks what the profile editor shows and what a fresh read of the profile store returns. Each
 * library list is launched from the intent the screen before it started, and that intent is kept
 * so the choice can be handed back with receiveResult, innermost list first. The server-update
 * test rewrites the served library files in place and writes the shipped content back in a finally
 * block. Profiles, the editor and the text readers come from static helpers in ProfilesTest.
 */
package com.ab.vectronix;

import static com.ab.vectronix.ProfilesTest.app;
import static com.ab.vectronix.ProfilesTest.editor;
import static com.ab.vectronix.ProfilesTest.row;
import static com.ab.vectronix.ProfilesTest.saved;
import static com.ab.vectronix.ProfilesTest.stored;
import static com.ab.vectronix.ProfilesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.telradex.common.CustomTermsManager;
import com.telradex.common.bulletlibrary.AmmoSelectBullet;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;
import com.telradex.common.bulletlibrary.AmmoSelectManufacturer;
import com.telradex.common.model.GunProfile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * The bullet library jobs (pick a bullet for a profile, update the library from the server) and
 * the profile picture.
 */
public class LibraryTest extends AppTestBase {

    /** Taps the library row whose title starts with the text. */
    static void pick(Activity list, String title) {
        // Scans the rows in order and clicks the first one whose top text starts with the title.
        // Because the match is on a prefix, an earlier row that shares the prefix wins. If no row
        // matches, the test fails with the missing title in the message.
        ViewGroup rows = list.findViewById(com.telradex.common.R.id.linearLayoutInsertionPoint);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), com.telradex.common.R.id.textViewTop).startsWith(title)) {
                // The click goes to the row's idListClick child, not to the row view itself.
                rows.getChildAt(i).findViewById(com.telradex.common.R.id.idListClick).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Polls up to 200 times and sleeps 25 ms between tries, so it gives up after roughly 5 seconds
     * of sleeping plus the idle time. It returns the first non-null value. Because false is not
     * null, a check that only means "done" must return true or null, as the version wait below
     * does.
     */
    static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            T found = what.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void pickABulletForAProfileThenDetachItByTyping() {
        GunProfile p = saved("A");
        ProfileEditActivity ed = editor(p).get();
        View screen = ed.getWindow().getDecorView();
        // The intent this tap starts is kept in toCaliber so the caliber list's result can be
        // routed back to the editor at the end.
        ed.findViewById(R.id.abBulletLibraryHolder).performClick();
        Intent toCaliber = nextScreen(ed);
        AmmoSelectCaliber calibers = launch(toCaliber);
        assertEquals("SELECT CALIBER", text(calibers.getWindow().getDecorView(), com.telradex.common.R.id.tv_title));
        pick(calibers, "0.308 (0.30 cal, 7.62mm)");
        Intent toMaker = nextScreen(calibers);
        AmmoSelectManufacturer makers = launch(toMaker);
        pick(makers, "Sierra");
        Intent toBullet = nextScreen(makers);
        AmmoSelectBullet bullets = launch(toBullet);
        pick(bullets, "175 gr HPBT MatchKing");
        // Picking a bullet finishes the innermost list; its result code and intent are read
        // further down.
        assertTrue(bullets.isFinishing());
        // each list hands the choice up to the one that opened it
        shadowOf(makers).receiveResult(toBullet, shadowOf(bullets).getResultCode(), shadowOf(bullets).getResultIntent());
        // The makers list's result is read only after it has received the bullet list's result, so
        // it carries whatever that list set in response.
        shadowOf(calibers).receiveResult(toMaker, shadowOf(makers).getResultCode(), shadowOf(makers).getResultIntent());
        shadowOf(ed).receiveResult(toCaliber, shadowOf(calibers).getResultCode(), shadowOf(calibers).getResultIntent());
        idle();
        assertEquals("Bullet (175 gr HPBT MatchKing)", text(screen, R.id.profileDataLabel));
        assertEquals("1.240", text(screen, R.id.bulletLengthValue));
        assertEquals("0.505", text(screen, R.id.bcValue));

        // The latest alert is taken as the drag-model choice. Item 1 switches the BC from the
        // library's G1 value (0.505) to its G7 value (0.243), and the unit label changes with it.
        AlertDialog drag = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(drag).clickOnItem(1);
        idle();
        assertEquals("0.243", text(screen, R.id.bcValue));
        assertEquals("G7", text(screen, R.id.bcUnit));
        ProfileListActivity list = launch(ProfileListActivity.class);
        // While linked to the library, the list row shows caliber then weight ("0.308 175GR") and
        // puts the bullet's name on the second line.
        assertEquals("0.308 175GR", text(row(list, 0), R.id.profileBulletDescription));
        assertEquals("175 gr HPBT MatchKing", text(row(list, 0), R.id.profileBulletDescription2));

        ((EditText) ed.findViewById(R.id.bulletWeightValue)).setText("180");
        ed.findViewById(R.id.confirm_button).performClick();
        assertEquals(GunProfile.CUSTOM_AMMO, stored(0).ammo_id);
        list = launch(ProfileListActivity.class);
        assertEquals("180.0GR 0.308", text(row(list, 0), R.id.profileBulletDescription));
    }

    @Test
    public void aLibraryBulletShownInCentimetresStaysLinkedWhenSavedUnchanged() {
        // Bullet length is then shown in centimetres: 1.24 in × 2.54 = 3.1496, displayed as
        // "3.150".
        app().preferencesManager.setDimUnits(3);
        GunProfile p = saved("A");
        p.ammo_id = 1;
        p.bc = 0.505;
        p.bl = 1.24;
        ProfileEditActivity ed = editor(p).get();
        assertEquals("3.150", text(ed.getWindow().getDecorView(), R.id.bulletLengthValue));
        // If the shown 3.150 were converted back, it would give 3.150 / 2.54 = 1.24016 in and no
        // longer match the library. The exact check on bl (delta 0) and on ammo_id 1 proves that
        // an unchanged field is not read back.
        ed.findViewById(R.id.confirm_button).performClick();
        assertEquals(1, stored(0).ammo_id);
        assertEquals(1.24, stored(0).bl, 0);
    }

    @Test
    public void aNewerLibraryOnTheServerIsOfferedAndUsed() throws Exception {
        Path dir = serverData.resolve("bulletlibrary");
        String shipped = Files.readString(dir.resolve("bulletlibrary.json"));
        // Bumps the version from 1 to 2 and appends a Berger bullet with ID 6 before the closing
        // "\n  ]\n}". If the shipped file is formatted differently, String.replace leaves it
        // unchanged and the test fails later, at the offer or at the Berger row.
        String newer = shipped.replace("\"version\": 1", "\"version\": 2").replace("\n  ]\n}", ",\n    {\"ID\": 6, \"CALIBER\": \"0.308\", "
                + "\"VENDOR\": \"Berger\", \"DESCRIPTION\": \"185 gr Juggernaut OTM\", \"BD\": 0.308, \"BW\": 185.0, \"BL\": 1.33, \"G1\": 0.56, \"G7\": 0.283}\n  ]\n}");
        try {
            Files.writeString(dir.resolve("bulletlibrary.json"), newer);
            Files.writeString(dir.resolve("version.txt"), "2\n");
            CustomTermsManager.getInstance().accept();
            app().preferencesManager.editPreferences().putInt("eula-accepted-version", 2).apply();
            // Confirms that the app still holds the shipped version 1 before the main screen
            // starts.
            assertEquals(1, app().bulletLibrary.getCurrentVersion());

            launch(MainActivity.class);
            // getLatestAlertDialog can return null or a dialog that is no longer showing. Both are
            // mapped to null, so waitFor keeps polling until the offer is up.
            AlertDialog offer = waitFor(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() ? d : null;
            });
            assertEquals("A newer bullet library is available. Download it now?", shadowOf(offer).getMessage());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Returns true or null so that waitFor keeps polling until the download has replaced
            // version 1.
            waitFor(() -> app().bulletLibrary.getCurrentVersion() == 2 ? true : null);

            // Opens the manufacturer list directly with the caliber as the "type" extra, skipping
            // the caliber list.
            AmmoSelectManufacturer makers = launch(new Intent(app(), AmmoSelectManufacturer.class).putExtra("type", "0.308"));
            pick(makers, "Berger");
            AmmoSelectBullet bullets = launch(nextScreen(makers));
            pick(bullets, "185 gr Juggernaut OTM");
            // The picked bullet's library ID comes back as a long extra. The default of -1 makes a
            // missing extra fail the check rather than pass it.
            assertEquals(6, shadowOf(bullets).getResultIntent().getLongExtra("selectedBulletID", -1));
        } finally {
            // Writing back the shipped file and version 1 even when the test fails keeps later
            // tests on the shipped library.
            Files.writeString(dir.resolve("bulletlibrary.json"), shipped);
            Files.writeString(dir.resolve("version.txt"), "1\n");
        }
    }

    @Test
    public void chooseAndCropAPictureForTheProfile() throws Exception {
        GunProfile p = saved("A");
        ProfileEditActivity ed = editor(p).get();
        ed.findViewById(R.id.ll_select_picture).performClick();
        Intent chooser = nextScreen(ed);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A 300 × 200 picture, so it is not square and cropping must change its shape.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/1");
        // Registers the PNG bytes under the content URI, so reading the picked URI through this
        // resolver returns the red picture.
        shadowOf(ed.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Stands in for the system chooser returning the picked image to the editor.
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        Intent toCrop = nextScreen(ed);
        CropImageActivity crop = launch(toCrop);
        crop.findViewById(R.id.ll_finished).performClick();
        // The crop result is read from CropImageActivity's static image field. Its width must
        // equal its height.
        Bitmap cropped = CropImageActivity.image;
        assertNotNull(cropped);
        assertEquals("fixed aspect ratio", cropped.getWidth(), cropped.getHeight());
        // Only the result code is handed back; the data intent is null.
        shadowOf(ed).receiveResult(toCrop, shadowOf(crop).getResultCode(), null);
        ed.findViewById(R.id.confirm_button).performClick();

        String path = stored(0).image;
        // The profile keeps a path to a file written to disk, not the image itself.
        assertTrue(new File(path).exists());
        ImageView shown = row(launch(ProfileListActivity.class), 0).findViewById(R.id.profile1Image);
        Bitmap onRow = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(cropped.getWidth(), onRow.getWidth());
        // Samples the centre pixel: red above 200 and green below 60 leave room for scaling and
        // compression while still proving that it is the red picture.
        int px = onRow.getPixel(onRow.getWidth() / 2, onRow.getHeight() / 2);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60);
    }
}
