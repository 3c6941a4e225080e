/*
 * Middle step of the picker: it lists the vendors for the caliber in the "type" extra, and tapping
 * one opens AmmoSelectBullet with that type plus the vendor as "vendor-name", under SELECT_AMMO.
 * When the bullet screen returns a non-cancelled result, the inherited onActivityResult forwards
 * it to this screen's caller and closes this screen. The vendor list is fetched once and cached.
 * onResume renders one row per vendor each time it runs.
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
import java.util.List;

public class AmmoSelectManufacturer extends BulletLibraryList {

    public static int listlayout = R.layout.list_bullet_library;

    ArrayList<BLAmmoData> mListItems;

    protected List<BLAmmoData> getListItems() {

        if (mListItems == null) {
            final Intent myIntent = getIntent();
            // If the extra is absent, type is null and is passed as is to getBulletsByVendor and
            // later to the bullet screen.
            final String type = myIntent.getStringExtra("type");
            BulletLibrary library = new BulletLibrary(getBaseContext());
            mListItems = library.getBulletsByVendor(type);

            for (final BLAmmoData ammo : mListItems) {
                // Each entry's title is taken as the vendor name, which is what the bullet screen
                // receives and queries by.
                final String vendor = ammo.getTitle();
                ammo.mClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // This new intent shadows the launching one and carries only type and
                        // vendor-name, not any other extras this screen received.
                        Intent myIntent = new Intent(getBaseContext(),
                                AmmoSelectBullet.class);
                        myIntent.putExtra("type", type);
                        myIntent.putExtra("vendor-name", vendor);
                        // SELECT_AMMO is accepted by the base onActivityResult, which is what lets
                        // the bullet screen's result close this screen too.
                        startActivityForResult(myIntent, SELECT_AMMO);
                    }
                };
            }
        }

        return mListItems;
    }

    @Override
    public void onResume() {
        super.onResume();

        setContentView(listlayout);

        final TextView tvHeading = findViewById(R.id.tv_title);
        final Typeface tf;
        // When no shared font has been set, the asset font is loaded again on every resume.
        if (defaultfont == null) {
            tf = Typeface.createFromAsset(getAssets(), "Industry-Book.otf");
        } else {
            tf = defaultfont;
        }

        tvHeading.setTypeface(tf);
        tvHeading.setTextSize(defaulttitlesize);
        tvHeading.setText(getResources().getString(
                R.string.library_selectmanufacturer));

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
            // The row is also recorded in the base class list, which is created on first use.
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
