/*
 * Lets the user edit one gun profile: its bullet data, drag type, zero and sight values,
 * muzzle-velocity/temperature rows, picture and calibration tables. onCreate replaces the static
 * editProfile with a copy, and all edits go into that copy. refreshFields writes the profile's
 * values into the views. fieldsToProfile reads the views back into the same object, and
 * saveProfile validates it and stores it through profileManager. Values are saved on focus
 * changes, field commits, toggles and onPause, but only once the profile is already stored; a new
 * profile is first stored by the confirm button or the save option of the exit dialog. The bullet
 * library, image picker, camera, crop screen and calibration screens are started from here, and
 * their results come back through callbacks that update editProfile.
 */
package com.ab.vectronix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.ab.vectronix.model.OnPopupFinishedI;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixDialogs;
import com.ab.vectronix.model.VectronixNavigationChildBaseActivity;
import com.telradex.common.LocalProfileManager;
import com.telradex.common.Preferences;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;
import com.telradex.common.model.DialogOption;
import com.telradex.common.model.DialogOptionCallback;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.MVTempRow;
import com.telradex.common.model.Profile;
import com.telradex.common.model.ValidationError;
import com.telradex.common.model.ValidationSummary;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.ui.DialogService;
import com.telradex.common.units.FieldFormatter;
import com.telradex.common.units.FieldGrabber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * Screen for editing a single GunProfile; the base navigation activity supplies the header back
 * button, title view, toast and help page members used here.
 */
public class ProfileEditActivity extends VectronixNavigationChildBaseActivity {

    /**
     * Hands the editor layout resource to the base activity.
     */
    public ProfileEditActivity() {
        super(R.layout.activity_profile_editor);
    }

    /**
     * The caller must set this before starting the activity, because onCreate calls copy() on it.
     * Every method here casts it to GunProfile.
     */
    public static Profile editProfile;

    private AlertDialog mAlertDialog;
    private LinearLayout ll_createMVTempRow;
    private LinearLayout bcButton;
    private int mvTempRows = 0;
    /**
     * Rows backing the MV/temperature list on screen. fieldsToProfile packs them into gp.mv_temp,
     * and the list never grows past GunProfile.MVTEMPS.
     */
    private List<MVTempRow> mvtemps;
    /**
     * Muzzle velocity parsed from a row's field when it gained focus; it is restored there if the
     * new entry fails the bounds check.
     */
    private double last_mv;
    /**
     * Temperature parsed from a row's field when it gained focus; it is restored there if the new
     * entry fails the bounds check.
     */
    private double last_tmp;
    private PackageManager pm;
    /**
     * True while the bullet library is open, so a fieldsToProfile call in the meantime (for
     * example the save in onPause) does not detach ammo_id from the library bullet.
     */
    private boolean isSelectingBullet = false;

    // Photo changing (need that stuff to tell the camera + reference image to change)
    private LinearLayout ll_take_picture;
    /**
     * Request code for the image chooser; onActivityResult matches on it.
     */
    private final static int SELECT_PICTURE = 200;
    private static final int REQUEST_IMAGE_CAPTURE = 1888;
    private final static int CAMERA_REQUEST = 1888;
    /**
     * Request code for the camera permission; onRequestPermissionsResult matches on it.
     */
    private final static int CAMERA_PERMISSION_REQUESTED = 0;
    private ImageView iv_gp_image;
    /**
     * Request code for CropImageActivity; its result carries the final picture.
     */
    private static final int REQUEST_CROP_IMAGE = 1777;
    private LinearLayout ll_select_picture;
    private TextView tv_bulletDataLabel;

    // New Activity results method that allows us to wait for results from an activity:
    ActivityResultLauncher<Intent> blResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // With no Intent returned (for example a cancelled picker), getLongExtra
                    // throws. The catch below then skips the update, and the flag is still reset
                    // afterwards.
                    Intent data = result.getData();

                    try {
                        GunProfile gp = (GunProfile) editProfile;
                        // The id defaults to -1 when the extra is missing.
                        long bulletId = data.getLongExtra("selectedBulletID", -1);
                        gp.ammo_id = (int) bulletId;
                        Bullet bullet = bulletLibrary.getBulletByID(gp.ammo_id);
                        gp.bd = bullet.getBD();
                        gp.bl = bullet.getBL();
                        gp.bw = bullet.getBW();
                        // A newly picked bullet always starts on G1 with the library's G1
                        // coefficient, whatever drag type the profile had before.
                        gp.dc = 0; // G1
                        gp.bc = bullet.getG1();

                        // The fields are redrawn before the save because saveProfile reads the
                        // views back through fieldsToProfile. Without the redraw it would store
                        // the old text over the bullet values just set.
                        refreshFields();
                        if (doesProfileExist()) {
                            saveProfile();
                        }
                        // Offers the G1/G7/custom-curve choice right after a bullet is picked.
                        showDragSelect();
                    } catch (Exception ex) {
                        // DO NOTHING
                    }
                    // Cleared here so that later manual edits to bullet values detach the profile
                    // from the library bullet again.
                    isSelectingBullet = false;
                }
            });

    // Starts when we first enter the activity, savedInstanceState = important data is stored in it.:
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the camera feature check in the take-picture click handler.
        this.pm = this.getPackageManager();

        // Work on a copy of the profile:
        ProfileEditActivity.editProfile = ProfileEditActivity.editProfile.copy();
        // Get ID's of the stuff we need:
        this.ll_take_picture = (LinearLayout) findViewById(R.id.ll_take_picture);
        this.ll_select_picture = (LinearLayout) findViewById(R.id.ll_select_picture);
        this.iv_gp_image = (ImageView) findViewById(R.id.iv_gp_image);
        // Label above the bullet fields; refreshFields sets it to the library bullet's description
        // or to the custom-bullet text.
        this.tv_bulletDataLabel = (TextView) findViewById(R.id.profileDataLabel);
        this.ll_createMVTempRow = findViewById(R.id.ll_createMVTempRow);
        this.bcButton = findViewById(R.id.bcTypeButton);

        // When the back button (near the top left of the phone) is clicked we check if it should save data or not:
        if (iv_header_back_button != null) {
            // The header back button, the title and the system back gesture all lead through
            // checkAndExit, so the screen never closes on an invalid profile without the user
            // choosing to.
            iv_header_back_button.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    checkAndExit();
                }
            });
        }

        if (tv_nav_title != null) {
            tv_nav_title.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    checkAndExit();
                }
            });
        }

        // NEW CALLBACK METHOD:
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                checkAndExit();
            }
        });

        //Force focus change to remove focus from what we were typing and then validate
        final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // A profile that is already stored is saved on every focus change, both gaining
                // and losing.
                if (doesProfileExist()) {
                    saveProfile();
                }

                // When focus leaves, the field values are read back and redrawn, which reformats
                // what the user typed.
                if (hasFocus == false) {
                    // fieldsToProfile writes into editProfile itself and returns it, so update
                    // receives the same object.
                    Profile temp = fieldsToProfile();
                    if (temp != null) {
                        editProfile.update(temp);
                    }
                    refreshFields();
                }

            }
        };

        // Opens the bullet library
        findViewById(R.id.abBulletLibraryHolder).setOnClickListener(v -> {

            // Set before launching so that saves made while the library is open keep ammo_id.
            this.isSelectingBullet = true;

            // Static layout and font fields on AmmoSelectCaliber are set before it is launched.
            AmmoSelectCaliber.listlayout = R.layout.list_bullet_library;
            AmmoSelectCaliber.defaultfont = ResourcesCompat.getFont(ProfileEditActivity.this, R.font.tiltinggothicfb);
            Intent myIntent = new Intent(ProfileEditActivity.this, AmmoSelectCaliber.class);
            blResult.launch(myIntent);
        });

        //ProfileName field
        findViewById(R.id.profileNameValue).setOnFocusChangeListener(focusListener);
        ((EditText) findViewById(R.id.profileNameValue)).setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returning true consumes the Done action, which skips the default Done handling
                // while the profile is invalid. Returning false lets it proceed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return !updateField(true);
                }
                return false;
            }
        });

        findViewById(R.id.ll_holdUnits).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the hold units between 1 and 2; any other value becomes 1. refreshFields
                // shows mrad for 1 and moa otherwise. Nothing is saved here; the change stays in
                // editProfile until the next save.
                GunProfile tp = (GunProfile) editProfile;
                if (tp.scopeUnits == 1) {
                    tp.scopeUnits = 2;
                } else {
                    tp.scopeUnits = 1;
                }
                refreshFields();
            }

        });

        // Each call ties a tappable row layout to the EditText inside it (see setupField).
        setupField(R.id.ll_bd, R.id.bulletDiameterValue);
        setupField(R.id.ll_bw, R.id.bulletWeightValue);
        setupField(R.id.ll_bl, R.id.bulletLengthValue);
        setupField(R.id.ll_bc, R.id.bcValue);
        setupField(R.id.ll_mv, R.id.muzzleVelocityValue);
        setupField(R.id.ll_zr, R.id.zeroRangeValue);
        setupField(R.id.ll_sh, R.id.sightHeightValue);
        setupField(R.id.ll_zh, R.id.zeroHeightValue);
        setupField(R.id.ll_zo, R.id.zeroOffsetValue);
        setupField(R.id.ll_bt, R.id.twistRateValue);
        setupField(R.id.ll_ssfv, R.id.ssfElevationValue);
        setupField(R.id.ll_ssfh, R.id.ssfWindageValue);


        // This replaces the focus listener that setupField gave bcValue, because a view keeps only
        // one. The BC field therefore only saves on focus change and does not validate or redraw
        // through updateField.
        findViewById(R.id.bcValue).setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (doesProfileExist()) {
                    saveProfile();
                }
            }

        });

        // The screen closes only if the save passed validation; otherwise validateProfile's alert
        // stays up over the editor.
        findViewById(R.id.confirm_button).setOnClickListener(view -> {
            if (saveProfile()) {
                finish();
            }
        });

        // The calibration menu opens only for a valid profile, because the calibration screens
        // receive editProfile as it stands.
        findViewById(R.id.calibrate_button).setOnClickListener(view -> {
            if (validateProfile())
                create_select_dialog();
        });

        this.ll_createMVTempRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds a row with the defaults 59.0 and 2650.0 to both the profile arrays and the
                // list. With two rows present, for example, index 2 of mv_temp is written.
                // refreshMVTemp hides this button once the list is full.
                if (mvtemps.size() < GunProfile.MVTEMPS) {
                    GunProfile gp = ((GunProfile) editProfile);
                    gp.mv_temp[0][mvtemps.size()] = 59.0;
                    gp.mv_temp[1][mvtemps.size()] = 2650.0;
                    mvtemps.add(new MVTempRow(59.0, 2650.0));
                    ProfileEditActivity.this.refresh();
                    refreshMVTemp();
                } else {
                    showExternalToast(getString(R.string.addMVTempError));
                }
            }
        });

        this.bcButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps through the drag types; see changeBCType.
                changeBCType();
            }
        });

        findViewById(R.id.ll_twistratebutton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((GunProfile) editProfile).bt *= -1;

                // saveProfile runs before the redraw, so fieldsToProfile still reads the old
                // number from the field. Its sign rule then keeps the flip: with a stored 10
                // flipped to -10 and the field reading 10, the value stays -10.
                if (doesProfileExist()) {
                    saveProfile();
                }
                refreshFields();
            }

        });

        // Opens a chooser for any image; the result arrives in onActivityResult under
        // SELECT_PICTURE and goes on to cropping.
        ll_select_picture.setOnClickListener(view -> {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), SELECT_PICTURE);
        });

        ll_take_picture.setOnClickListener(view -> {
            // On a device without any camera the click does nothing. Without permission the camera
            // is requested first, and onRequestPermissionsResult starts the capture once
            // permission is granted.
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUESTED);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, CAMERA_REQUEST);
                }
        });


        // Rebuilds the row list from the profile arrays. A slot counts as used when either its
        // temperature or its velocity is non-zero, and all MVTEMPS slots are scanned, so gaps are
        // skipped.
        this.mvtemps = new ArrayList<MVTempRow>();
        GunProfile gunprofile = (GunProfile) editProfile;

        if (ProfileEditActivity.editProfile instanceof GunProfile) {
            for (int i = 0; i < GunProfile.MVTEMPS; i++) {
                if (gunprofile.mv_temp[0][i] != 0 || gunprofile.mv_temp[1][i] != 0) {
                    mvtemps.add(new MVTempRow(gunprofile.mv_temp[0][i], gunprofile.mv_temp[1][i]));
                    this.mvTempRows++;
                }
            }
        }

        setTitle(getString(R.string.profileEditorLabel));
        // The help page path always points at the English asset.
        helpUrl = "file:///android_asset/help_" + "english" + "_editgunprofile.html";
    }

    /**
     * Closes the screen, saving first when that is allowed. For a stored profile it validates,
     * saves and finishes without a transition; if validation fails, the screen stays open with the
     * alert.
     */
    private void checkAndExit() {
        if (doesProfileExist()) {
            if (validateProfile()) {
                saveProfile();

                // No fade
                overridePendingTransition(0, 0);
                finish();
            }
        } else {

            // A profile that is not stored yet gets a save/discard dialog. Discard finishes
            // without adding it, and onPause will not save it either, because doesProfileExist is
            // false.
            List<DialogOption> options = new ArrayList<>();
            options.add(new DialogOption(getString(R.string.dialog_option_save), new DialogOptionCallback() {
                @Override
                public void run() {
                    if (validateProfile()) {
                        saveProfile();
                        // No fade
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }));
            options.add(new DialogOption(getString(R.string.dialog_option_discard), new DialogOptionCallback() {
                @Override
                public void run() {
                    finish();
                }
            }));

            VectronixDialogs.showSelectDialog(
                    this,
                    getString(R.string.dialog_saveprofile_title),
                    options,
                    null,
                    false
            );
        }
    }

    // id = layoutID, fieldID = contained fieldID
    public void setupField(final int id, final int fieldID) {
        // Tapping anywhere on the row focuses the field, selects its text and asks for the soft
        // keyboard.
        findViewById(id).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((EditText) findViewById(fieldID)).setSelectAllOnFocus(true);
                ((EditText) findViewById(fieldID)).requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(fieldID), InputMethodManager.SHOW_IMPLICIT);
            }
        });


        ((EditText) findViewById(fieldID)).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus only saves a stored profile (updateField(false)). Losing focus
                // also validates, reads the fields back and redraws them.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(findViewById(fieldID), InputMethodManager.SHOW_IMPLICIT);
                    updateField(false);
                } else {
                    updateField(true);
                }
            }
        });

        ((EditText) findViewById(fieldID)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(fieldID), InputMethodManager.SHOW_IMPLICIT);
            }
        });

        ((EditText) findViewById(fieldID)).setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return !updateField(true);
                }
                return false;
            }
        });
    }

    /**
     * Returns false only when validation was requested and failed. The editor-action listeners
     * turn that into consuming the Done action. Without validation it always returns true.
     */
    private boolean updateField(Boolean validate) {
        if (doesProfileExist()) {
            saveProfile();
        }
        if (validate) {
            if (validateProfile() == false) {
                return false;
            }
            Profile temp = fieldsToProfile();
            if (temp != null) {
                editProfile.update(temp);
            }
            refreshFields();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUESTED) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.CAMERA)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA_REQUEST);
            } else
                showExternalToast(getString(R.string.enable_camera));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            GunProfile gp = (GunProfile) editProfile;
            Bitmap bitmap = null;

            if (requestCode == SELECT_PICTURE) {
                try {
                    final Uri imageUri = data.getData();
                    try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
                        bitmap = BitmapFactory.decodeStream(imageStream);
                    }
                } catch (IOException e) {
                    // If the picked content cannot be opened, the default profile drawable is
                    // cropped instead.
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.defualtprofileimage);
                }
                launchCropImage(bitmap);
            }

            if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
                // ACTION_IMAGE_CAPTURE without an output URI returns its picture as a Bitmap in
                // the "data" extra.
                bitmap = (Bitmap) data.getExtras().get("data");
                launchCropImage(bitmap);
            }

            // The cropped bitmap is passed back through the static CropImageActivity.image. It is
            // cleared only after a successful write; on IOException gp.image keeps its old path and
            // the screen its old picture.
            if (requestCode == REQUEST_CROP_IMAGE && CropImageActivity.image != null) {
                // The file is named after the profile's guid in the app's files directory, so a
                // new crop overwrites the previous picture of the same profile. gp.image reaches
                // storage with the next save. onResume runs after this callback, so refresh then
                // shows the new file.
                String filepath = new File(this.getFilesDir(), gp.guid + ".jpg").getPath();

                try (FileOutputStream out = new FileOutputStream(filepath)) {
                    CropImageActivity.image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    iv_gp_image.setImageBitmap(CropImageActivity.image);
                    gp.image = filepath;
                    CropImageActivity.image = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The bitmap is handed over through CropImageActivity's static field rather than the Intent,
     * and the crop screen's result comes back under REQUEST_CROP_IMAGE.
     */
    private void launchCropImage(Bitmap bm) {
        CropImageActivity.image = bm;
        Intent cropImage = new Intent(ProfileEditActivity.this, CropImageActivity.class);
        overridePendingTransition(0, 0);
        startActivityForResult(cropImage, REQUEST_CROP_IMAGE);
    }

    /**
     * Decides whether the custom-curve option is offered. Calling fieldsToProfile here also
     * commits the current field values into editProfile. The option requires a library bullet
     * (ammo_id above 0), library_id of 0, bullet values unchanged from the library, and a solver
     * level of 4 or more.
     */
    private boolean ccEnabled() {

        GunProfile tmp = (GunProfile) fieldsToProfile();

        //Only a library bullet that was not customised may offer the custom curve
        if (tmp != null && tmp.ammo_id > 0 && tmp.library_id == 0) {
            if (isCustom(tmp, bulletLibrary.getBulletByID(tmp.ammo_id))) {
                return false;
            }
            //solver level check
            if (Preferences.getSolverLevel() >= 4) {
                return true;
            }
        }

        return false;

    }

    /**
     * Shows G1, G7 and, when ccEnabled allows it, the custom curve. The dialog index equals the
     * switch case, so case 2 can only be chosen when the third item exists.
     */
    private void showDragSelect() {
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.drag_G1));
        items.add(getString(R.string.drag_G7));
        if (ccEnabled())
            items.add(getString(R.string.drag_CC));

        String[] dragOptions = new String[items.size()];
        items.toArray(dragOptions);

        DialogService.showDialog(this, getString(R.string.drag_select_title), dragOptions, which -> {
            Profile temp = fieldsToProfile();

            // temp is editProfile itself, so this assignment keeps the same object. Nothing is
            // saved here; the choice is stored with the next save.
            editProfile = temp;
            GunProfile gp = (GunProfile) temp;

            int currentDragType = gp.dc;

            switch (which) {
                case 0:
                    //if this is recommended bullet, tweak G1 value
                    if (gp.ammo_id > 0) {
                        Bullet ammo = bulletLibrary.getBulletByID(gp.ammo_id);
                        gp.bc = ammo.getG1();
                    } else {
                        if (currentDragType == 1) {
                            gp.bc /= .512d;
                        }
                    }
                    gp.dc = 0; // G1

                    break;
                case 1:
                    // A library bullet takes its own G7 coefficient. A custom bullet coming from
                    // G1 is converted, for example 0.5 * 0.512 = 0.256.
                    if (gp.ammo_id > 0) {
                        Bullet ammo = bulletLibrary.getBulletByID(gp.ammo_id);
                        gp.bc = ammo.getG7();
                    } else {
                        if (currentDragType == 0) {
                            gp.bc *= .512d;
                        }
                    }
                    gp.dc = 1; // G7

                    break;
                case 2:
                    // The custom curve needs a library bullet; without one the choice changes
                    // nothing.
                    if (gp.ammo_id > 0) {
                        gp.dc = 10; // custom curve
                        gp.bc = 0.0;
                    }
                    break;
                default:
                    break;
            }

            refreshFields();
        });
    }

    // Fires right before the screen appears to the user:
    @Override
    protected void onResume() {
        // Runs after onActivityResult as well, so a newly cropped picture and any calibration
        // changes are drawn when returning to this screen.
        super.onResume();
        this.refresh();
        refreshFields();
        refreshMVTemp();
    }

    // Fires when the user leaves the screen, so do some saving:
    @Override
    protected void onPause() {
        // Only an already stored profile is saved on pause; a new one waits for an explicit save.
        super.onPause();
        if (doesProfileExist()) {
            saveProfile();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        GunProfile gp = (GunProfile) editProfile;
        Bitmap drawToImageView = BitmapFactory.decodeResource(this.getResources(), R.drawable.defualtprofileimage);

        if (gp.image != null) {
            drawToImageView = uriToBitmap(gp.image);
        }

        iv_gp_image.setImageBitmap(drawToImageView);
    }

    /**
     * Writes every profile value and unit label into the views; fieldsToProfile depends on these
     * texts to read values back.
     */
    public void refreshFields() {
        GunProfile gp = (GunProfile) editProfile;

        // With a library bullet whose values still match, the label shows its description.
        // Otherwise the custom-bullet text is shown, and a profile left on the custom curve drops
        // back to G1 with the library's G1 coefficient.
        if (((GunProfile) editProfile).ammo_id != -1) {
            Bullet b = bulletLibrary.getBulletByID(((GunProfile) editProfile).ammo_id);
            if (!isCustom(gp, b)) {
                tv_bulletDataLabel.setText(getString(R.string.bulletDataLabel) + " (" + b.getDesc() + ")");
            } else {
                if (gp.dc == 10) { //revert back to G1 so that they dont get left on CC
                    gp.dc = 0;
                    if (b != null) {
                        gp.bc = b.getG1();
                    }
                }
                tv_bulletDataLabel.setText(getString(com.telradex.common.R.string.profile_custombulletname));
            }
        } else {
            tv_bulletDataLabel.setText(getString(com.telradex.common.R.string.profile_custombulletname));
        }

        //TODO: Optimize fields
        ((EditText) findViewById(R.id.profileNameValue)).setText(gp.pro);
        FieldFormatter.Update(((TextView) findViewById(R.id.bulletDiameterValue)), gp.bd, 1);
        FieldFormatter.Update(((TextView) findViewById(R.id.bulletWeightValue)), gp.bw, 2);
        FieldFormatter.Update(((TextView) findViewById(R.id.bcValue)), gp.bc, 13);
        FieldFormatter.Update(((TextView) findViewById(R.id.bulletLengthValue)), gp.bl, 8, "%1.3f");
        FieldFormatter.Update(((TextView) findViewById(R.id.muzzleVelocityValue)), gp.mv, 9);
        FieldFormatter.Update(((TextView) findViewById(R.id.zeroRangeValue)), gp.zr, 7);
        FieldFormatter.Update(((TextView) findViewById(R.id.sightHeightValue)), gp.shi, 8);
        FieldFormatter.Update(((TextView) findViewById(R.id.twistRateValue)), gp.bt, 18);
        FieldFormatter.Update(((TextView) findViewById(R.id.zeroHeightValue)), gp.zh, 8);
        FieldFormatter.Update(((TextView) findViewById(R.id.zeroOffsetValue)), gp.zo, 8);
        FieldFormatter.Update(((TextView) findViewById(R.id.ssfElevationValue)), gp.ssfV, 0);
        FieldFormatter.Update(((TextView) findViewById(R.id.ssfWindageValue)), gp.ssfH, 0);

        // Unit labels are filled in by FieldFormatter and then upper-cased.
        TextView tmp = (TextView) findViewById(R.id.bulletDiameterUnit);
        FieldFormatter.UpdateUnits(tmp, 1);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.tv_holdUnitsValue);
        // scopeUnits 1 shows mrad and any other value shows moa.
        if (gp.scopeUnits == 1) {
            tmp.setText(getString(R.string.mrad));
        } else {
            tmp.setText(getString(R.string.moa));
        }

        tmp = (TextView) findViewById(R.id.bulletWeightUnit);
        FieldFormatter.UpdateUnits(tmp, 2);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.bcUnit);
        FieldFormatter.UpdateUnits(tmp, 13);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.bulletLengthUnit);
        FieldFormatter.UpdateUnits(tmp, 8);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.muzzleVelocityUnit);
        FieldFormatter.UpdateUnits(tmp, 9);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.zeroRangeUnit);
        FieldFormatter.UpdateUnits(tmp, 7);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.sightHeightUnit);
        FieldFormatter.UpdateUnits(tmp, 8);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.twistRateUnit);
        FieldFormatter.UpdateUnits(tmp, 18, gp.bt);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.zeroHeightUnit);
        FieldFormatter.UpdateUnits(tmp, 8, gp.zh);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) findViewById(R.id.zeroOffsetUnit);
        FieldFormatter.UpdateUnits(tmp, 8, gp.zo);
        tmp.setText(tmp.getText().toString().toUpperCase());

        // The custom curve shows the CC label and makes the BC field unfocusable. G1 and G7 make
        // it editable again, and enable also resets its text colour. Any other drag code leaves
        // the field as it was.
        switch (gp.dc) {
            case 10: // custom curve
                ((TextView) findViewById(R.id.bcUnit)).setText(getString(R.string.drag_CC));
                disable(((EditText) findViewById(R.id.bcValue)));
                break;
            case 0: // G1
                ((TextView) findViewById(R.id.bcUnit)).setText(getString(R.string.drag_G1));
                enable(((EditText) findViewById(R.id.bcValue)));
                break;
            case 1: // G7
                ((TextView) findViewById(R.id.bcUnit)).setText(getString(R.string.drag_G7));
                enable(((EditText) findViewById(R.id.bcValue)));
                break;
        }
    }

    /**
     * Rebuilds the row views from mvtemps, with separators only between rows; for example, three
     * rows give row, separator, row, separator, row. The add button is hidden when the list is
     * full; the remove handler shows it again.
     */
    private void refreshMVTemp() {
        LinearLayout holder = (LinearLayout) findViewById(R.id.mvTempHolder);
        holder.removeAllViews();

        boolean first = true;
        for (MVTempRow tr : this.mvtemps) {
            if (first == false) {
                AddSeparator(holder);
            }
            addMVTempRow(holder, tr, first);
            first = false;
        }
        if (mvtemps.size() == GunProfile.MVTEMPS) {
            this.ll_createMVTempRow.setVisibility(View.GONE);
        }

    }

    /**
     * Disabling only removes focusability; the text colour is left as it is.
     */
    private void disable(EditText et) {
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
    }

    private void enable(EditText et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.setTextColor(getResources().getColor(R.color.white, null));
    }

    /**
     * Cycles G1 to G7, then from G7 either to the custom curve (for an unmodified library bullet)
     * or back to G1. The custom curve returns to G1. Library bullets take their stored
     * coefficients; without one the value is converted, for example 0.5 G1 to 0.256 G7 and back to
     * 0.5.
     */
    private void changeBCType() {
        GunProfile gp = (GunProfile) editProfile;

        //change between cc/g1/g7. if no bullet selected, convert the current value
        switch (gp.dc) {
            case 0: // G1
                gp.dc = 1;
                if (gp.ammo_id != -1) {
                    Bullet b = bulletLibrary.getBulletByID(gp.ammo_id);
                    gp.bc = b.getG7();
                } else {
                    gp.bc = gp.bc * .512;
                }

                break;
            case 1: // G7
                if (gp.ammo_id != -1) {
                    Bullet b1 = bulletLibrary.getBulletByID(gp.ammo_id);
                    if (isCustom(gp, b1) == false) {
                        gp.dc = 10;
                    } else {
                        gp.dc = 0;
                        gp.bc /= .512;
                    }
                } else {
                    gp.dc = 0;
                    gp.bc /= .512;

                }
                break;
            case 10: // custom curve
                gp.dc = 0;
                if (gp.ammo_id != -1) {
                    Bullet b = bulletLibrary.getBulletByID(gp.ammo_id);
                    gp.bc = b.getG1();
                }
                break;
            default:
                break;
        }

        // Redrawing comes before saving because saveProfile reads bc back from the field; saving
        // first would store the old number under the new drag type.
        this.refreshFields();

        if (this.doesProfileExist()) {
            saveProfile();
        }
    }

    /**
     * Index 0 opens MV calibration, 1 opens DSF calibration and 2 clears the DSF table. The
     * calibration screens receive editProfile itself through their static curProfile, so their
     * changes land in this copy.
     */
    private void create_select_dialog() {
        Resources res = getResources();
        VectronixDialogs.create_multi_option_single_select_popup(
                ProfileEditActivity.this,
                getString(R.string.calibrationTitle),
                res.getStringArray(com.ab.vectronix.R.array.gunProfileEditorOptions),
                new OnPopupFinishedI() {
                    @Override
                    public void ValueChanged(int option) {
                        switch (option) {
                            case 0:
                                MVCalibrationActivity.curProfile = (GunProfile) editProfile;
                                Intent mvintent = new Intent(ProfileEditActivity.this, MVCalibrationActivity.class);
                                startActivity(mvintent);
                                break;
                            case 1:
                                DSFCalibrationActivity.curProfile = (GunProfile) editProfile;
                                Intent intent = new Intent(ProfileEditActivity.this, DSFCalibrationActivity.class);
                                startActivity(intent);
                                break;
                            case 2:
                                ProfileEditActivity.this.showExternalToast("Clearing DSF table...");
                                clearGunProfileDSFList();
                                break;
                        }
                    }
                });
    }

    /**
     * Replaces both tables with six zeros and saves an existing profile at once.
     */
    private void clearGunProfileDSFList() {
        GunProfile gp = (GunProfile) editProfile;
        // New Java arrays are zero-filled. A profile that is not stored yet keeps the zeros until
        // its first save.
        double[] newDSFArray = new double[6];
        double[] newVLArray = new double[6];
        gp.dsf = newDSFArray;
        gp.vl = newVLArray;
        if (doesProfileExist()) {
            saveProfile();
        }
    }


    /**
     * Reads the fields into editProfile and then validates, returning false without storing
     * anything when invalid. A new profile is marked for sync and added to the manager before
     * being updated, and the whole profile list is then written out.
     */
    private boolean saveProfile() {
        Profile temp = fieldsToProfile();

        if (validateProfile() == false) {
            return false;
        }

        if (!this.doesProfileExist()) {
            ((GunProfile) editProfile).shouldSync = true;
            profileManager.addProfile(editProfile);
        }

        editProfile.update(temp);

        ((VectronixShootingSolutions) getApplication()).statsManager.LogAppEvent("UpdatedProfile");

        // When the edited profile is the active one, the listed VectronixDeviceData values are
        // reset to zero.
        if (LocalProfileManager.getActiveProfile().guid.equals(editProfile.guid)) {
            VectronixDeviceData.wd1 = 0;
            VectronixDeviceData.el = 0;
            VectronixDeviceData.lrf_velocity = 0.0;
            VectronixDeviceData.lrf_reme = 0.0;
        }
        profileManager.updateProfile(editProfile);
        profileManager.saveProfiles();

        return true;
    }

    /**
     * Validate profile data
     */
    private boolean validateProfile() {
        // Only one error is shown: the first key the Hashtable yields, whose order is not defined.
        // A profile-name error has its own message; any other shows the field's name with its
        // minimum and maximum, formatted with the error's formatter type.
        ValidationSummary summary = fieldsToProfile().validate();

        if (!summary.getValid()) {
            Hashtable<String, ValidationError> errors = summary.getErrors();
            String field = errors.keySet().iterator().next();
            switch (field) {
                case "pro":
                    showAlertDialog(getString(R.string.error_generic_title), getString(R.string.error_profilename));
                    break;
                default:
                    ValidationError error = errors.get(field);
                    showAlertDialog(getString(R.string.error_generic_title),
                            getString(R.string.error_generic,
                                    error.UserFriendlyField,
                                    FieldFormatter.Format(error.minValue, error.formatterType),
                                    FieldFormatter.Format(error.maxValue, error.formatterType)));
                    break;
            }
            return false;
        }

        return true;
    }

    public void AddSeparator(LinearLayout holder) {
        // Inflating with the holder as parent but not attached gives the row the holder's layout
        // params before addView.
        LinearLayout ll_separator = (LinearLayout) getLayoutInflater().inflate(R.layout.separator_row, holder, false);
        holder.addView(ll_separator);
    }

    /**
     * Reads every field into editProfile itself and returns that same object. Bullet values are
     * read into locals first so they can be compared with the stored ones before being
     * overwritten.
     */
    private Profile fieldsToProfile() {
        GunProfile temp = (GunProfile) editProfile;

        double bulletDiameter = 0, bulletWeight = 0, bc = 0, bulletLength = 0;

        bulletDiameter = FieldGrabber.GetValue(((TextView) findViewById(R.id.bulletDiameterValue)), 1, temp.bd);
        bulletWeight = FieldGrabber.GetValue(((TextView) findViewById(R.id.bulletWeightValue)), 2, temp.bw);
        bc = FieldGrabber.GetValue(((TextView) findViewById(R.id.bcValue)), 13, temp.bc);
        bulletLength = FieldGrabber.GetValue(((TextView) findViewById(R.id.bulletLengthValue)), 8, temp.bl);

        // Editing any bullet value detaches the profile from the library bullet
        if (temp.ammo_id != -1 && !this.isSelectingBullet) {
            this.isSelectingBullet = false;
            if (temp.bd != bulletDiameter) {
                temp.ammo_id = -1;
            }
            if (temp.bw != bulletWeight) {
                temp.ammo_id = -1;
            }
            if (temp.bc != bc) {
                temp.ammo_id = -1;
            }
            if (temp.bl != bulletLength) {
                temp.ammo_id = -1;
            }
        }


        double origTwistRate = temp.bt;


        // A name already used by another profile is refused: the old name is kept, a toast is
        // shown and the field is reset.
        if (com.telradex.common.Utilities.getIsDuplicateName(((EditText) findViewById(R.id.profileNameValue)).getText().toString(), editProfile.guid, LocalProfileManager.getProfiles())) {
            temp.pro = this.editProfile.pro;
            showExternalToast(getString(R.string.profile_duplicatename));
            ((EditText) findViewById(R.id.profileNameValue)).setText(this.editProfile.pro);
        } else {
            temp.pro = ((EditText) findViewById(R.id.profileNameValue)).getText().toString();
        }

        temp.bd = bulletDiameter;
        temp.bw = bulletWeight;
        temp.bc = bc;
        temp.mv = FieldGrabber.GetValue(((TextView) findViewById(R.id.muzzleVelocityValue)), 9, temp.mv);
        temp.zr = FieldGrabber.GetValue(((TextView) findViewById(R.id.zeroRangeValue)), 7, temp.zr);
        temp.shi = FieldGrabber.GetValue(((TextView) findViewById(R.id.sightHeightValue)), 8, temp.shi);
        temp.bl = bulletLength;
        temp.bt = FieldGrabber.GetValue(((TextView) findViewById(R.id.twistRateValue)), 18, temp.bt);
        temp.zh = FieldGrabber.GetValue(((TextView) findViewById(R.id.zeroHeightValue)), 8, temp.zh);
        temp.zo = FieldGrabber.GetValue(((TextView) findViewById(R.id.zeroOffsetValue)), 8, temp.zo);
        temp.ssfV = FieldGrabber.GetValue(((TextView) findViewById(R.id.ssfElevationValue)), 0, temp.ssfV);
        temp.ssfH = FieldGrabber.GetValue(((TextView) findViewById(R.id.ssfWindageValue)), 0, temp.ssfH);

        // flip the sign of the twist rate whenever the previous value was negative
        if (temp.bt < 0) {
            if (origTwistRate >= 0.0) {
            } else {
                temp.bt *= -1;
            }
        } else if (temp.bt >= 0) {
            if (origTwistRate >= 0.0) {
            } else {
                temp.bt *= -1;
            }
        }

        // For the custom curve, the library bullet's curve is applied again on every read.
        if (temp.ammo_id != -1 && temp.dc == 10) {
            temp.ApplyDragCurve(bulletLibrary.getBulletByID(temp.ammo_id));
        }

        // Usable rows are packed into consecutive slots. Rows with a missing value or zero
        // velocity are skipped, and rows past MVTEMPS are ignored. A temperature of 0 is stored as
        // 0.0001, so a used slot never has an exact zero temperature. For example, rows (59,
        // 2650), (70, 0) and (0, 2700) give slot 0 = 59/2650, slot 1 = 0.0001/2700, and zeros
        // after that.
        int slot = 0;
        for (MVTempRow tr : this.mvtemps) {
            if (tr.MVFps == null || tr.TempF == null || tr.MVFps == 0.0) {
                continue;
            }

            if (slot < GunProfile.MVTEMPS) {
                temp.mv_temp[0][slot] = tr.TempF;
                if (temp.mv_temp[0][slot] == 0) {
                    temp.mv_temp[0][slot] = 0.0001;
                }
                temp.mv_temp[1][slot] = tr.MVFps;
            }
            slot++;
        }

        // Slots left over are zeroed, so removed rows disappear from the profile on the next save.
        while (slot < GunProfile.MVTEMPS) {
            temp.mv_temp[0][slot] = 0.0;
            temp.mv_temp[1][slot] = 0.0;
            slot++;
        }
        return temp;
    }

    /**
     * Inflates one row bound to mvr: the text watchers keep mvr in step with the fields, focus
     * loss bounds-checks and saves, and the remove button drops mvr from the list. Null values
     * show as empty fields.
     */
    private void addMVTempRow(LinearLayout holder, final MVTempRow mvr, boolean first) {
        LinearLayout ll_mvtemp = (LinearLayout) getLayoutInflater().inflate(R.layout.mvtemp_row, holder, false);
        final EditText tempf = ((EditText) ll_mvtemp.findViewById(R.id.mvTempValue));
        final EditText tempmv = ((EditText) ll_mvtemp.findViewById(R.id.mvValue));
        if (mvr.TempF == null) {
            tempf.setText("");
        } else {
            FieldFormatter.Update(tempf, mvr.TempF, 3);
        }
        if (mvr.MVFps == null) {
            tempmv.setText("");
        } else {
            FieldFormatter.Update(tempmv, mvr.MVFps, 9);
        }
        TextView tmp = (TextView) ll_mvtemp.findViewById(R.id.mvTempUnit);
        FieldFormatter.UpdateUnits(tmp, 3);
        tmp.setText(tmp.getText().toString().toUpperCase());

        tmp = (TextView) ll_mvtemp.findViewById(R.id.mvUnit);
        FieldFormatter.UpdateUnits(tmp, 9);
        tmp.setText(tmp.getText().toString().toUpperCase());

        // Each edit (from any keyboard) copies the typed value into the shared MVTempRow, so
        // fieldsToProfile sees the edit before focus leaves the field.
        tempf.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mvr.TempF = FieldGrabber.GetValue(tempf, 3);
                } catch (Exception e) {
                }
            }

        });

        tempf.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    // On leaving the field an out-of-bounds or empty temperature is replaced by the
                    // value it had when focus arrived; a valid one is reformatted and saved.
                    Double tmp = typed(tempf);
                    if (!Utilities.checkTemperatureBounds(tmp)) {
                        showExternalToast(getString(R.string.tempOutOfBounds));
                        FieldFormatter.Update(tempf, FieldGrabber.GetValue(last_tmp, 3), 3);
                        return;
                    }
                    FieldFormatter.Update(tempf, FieldGrabber.GetValue(tmp, 3), 3);
                    if (doesProfileExist()) {
                        saveProfile();
                    }
                } else {
                    // Remembers the number present when focus arrives, so a rejected entry can be
                    // rolled back; an empty field gives NaN.
                    last_tmp = typed(tempf);
                }
            }

        });

        tempmv.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    // The same rule as the temperature field: an out-of-bounds or empty velocity
                    // is replaced by last_mv, and a valid one is reformatted and saved.
                    Double tmp = typed(tempmv);
                    if (!Utilities.checkMVBounds(tmp)) {
                        showExternalToast(getString(R.string.mv_out_of_bounds));
                        FieldFormatter.Update(tempmv, FieldGrabber.GetValue(last_mv, 9), 9);
                        return;
                    }
                    FieldFormatter.Update(tempmv, FieldGrabber.GetValue(tmp, 9), 9);
                    if (doesProfileExist()) {
                        saveProfile();
                    }
                } else {
                    // Remembers the velocity present when focus arrives, for rollback on a
                    // rejected entry.
                    last_mv = typed(tempmv);
                }
            }
        });

        tempmv.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                mvr.MVFps = FieldGrabber.GetValue(tempmv, 9);
            }
        });

            ll_mvtemp.findViewById(R.id.ll_remove).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removing the row's object from the list is enough: the next fieldsToProfile
                    // packs the remaining rows and zeroes the freed slot. The save comes before
                    // the redraw.
                    mvtemps.remove(mvr);
                    ProfileEditActivity.this.ll_createMVTempRow.setVisibility(View.VISIBLE);
                    if (ProfileEditActivity.this.doesProfileExist()) {
                        saveProfile();
                    }

                    ProfileEditActivity.this.refreshMVTemp();
                }
            });

        holder.addView(ll_mvtemp);
    }

    /**
     * The number typed in a row field, NaN when it holds none (no bounds check accepts NaN).
     */
    private static double typed(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Linear search by guid over the stored profiles; Objects.equals also handles a null guid. A
     * new profile is absent until saveProfile adds it, and that gates every automatic save in this
     * class.
     */
    private Boolean doesProfileExist() {
        for (Profile p : LocalProfileManager.getProfiles()) {
            if (Objects.equals(ProfileEditActivity.editProfile.guid, p.guid)) {
                return true;
            }
        }
        return false;
    }
}
