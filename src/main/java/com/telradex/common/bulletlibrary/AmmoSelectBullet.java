/*
 * Last step of the bullet library picker: it lists the bullets matching the "type" and
 * "vendor-name" extras of the launching intent, and a tap returns the chosen ammoID with
 * bulletKind "abe" as the result and closes the screen. getListItems queries BulletLibrary once
 * and caches the entries in mListItems, attaching a click listener to each. onResume then inflates
 * one row per entry into the insertion layout and wires the row to that entry's listener.
 */
package com.telradex.common.bulletlibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.BulletLibrary;
import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;

public class AmmoSelectBullet extends BulletLibraryList {

    public static int listlayout = R.layout.list_bullet_library;

    ArrayList<BLAmmoData> mListItems;

    protected ArrayList<BLAmmoData> getListItems() {

        // The query runs only on the first call; later resumes reuse the same entries and
        // listeners.
        if (mListItems == null) {

            final Intent myIntent = getIntent();
            final String type = myIntent.getStringExtra("type");
            final String vendorName = myIntent.getStringExtra("vendor-name");
            BulletLibrary library = new BulletLibrary(getBaseContext());
            mListItems = library.getBulletsByVendorAndSize(vendorName,
                    type);

            for (final BLAmmoData ammo : mListItems) {
                ammo.mClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The extras are added to the launching intent itself, so the caller gets
                        // back the type and vendor-name it sent along with the selection.
                        myIntent.putExtra("selectedBulletID", ammo.ammoID);
                        myIntent.putExtra("bulletKind", "abe");
                        // AmmoSelectManufacturer started this screen with SELECT_AMMO, so its
                        // inherited onActivityResult forwards this RESULT_OK and closes in turn,
                        // and so on up the chain.
                        setResult(RESULT_OK, myIntent);
                        finish();
                    }
                    };
            }
        }

        return mListItems;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the layout on every resume replaces the previous view tree, so returning to this
        // screen does not stack a second set of rows on screen.
        setContentView(listlayout);

        final TextView tvHeading = findViewById(R.id.tv_title);
        final Typeface tf;
        // When no shared default font has been set, the bundled asset font is loaded instead.
        if (defaultfont == null) {
            tf = Typeface.createFromAsset(getAssets(), "Industry-Book.otf");
        } else {
            tf = defaultfont;
        }

        tvHeading.setTypeface(tf);
        tvHeading.setTextSize(defaulttitlesize);
        tvHeading.setText(getResources().getString(R.string.library_selectbullet));

        for (final BLAmmoData ammo : getListItems()) {

            LinearLayout alertLayout = (LinearLayout) getLayoutInflater()
                    .inflate(rowlayout, null);

            final TextView tvTitle = alertLayout
                    .findViewById(R.id.textViewTop);
            final TextView tvSubTitle = alertLayout
                    .findViewById(R.id.textViewBot);

            final LinearLayout linearLayout = alertLayout
                    .findViewById(R.id.idListClick);

            tvTitle.setTypeface(tf);
            tvTitle.setTextSize(defaulttitlesize);
            tvSubTitle.setTypeface(tf);
            tvSubTitle.setTextSize(defaultsubtitlesize);
            tvTitle.setText(ammo.getTitle());
            tvSubTitle.setText(ammo.getCount());
            linearLayout.setOnClickListener(ammo.mClickListener);
            ((LinearLayout) findViewById(R.id.linearLayoutInsertionPoint))
                    .addView(alertLayout);
            // Each inflated row is also kept in the base class list; it grows by one per entry on
            // every resume.
            getLayoutList().add(alertLayout);
        }

        final ImageView backArrow = findViewById(R.id.iv_back);
        backArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
