/*
 * First step of the bullet library picker: it lists every caliber from
 * BulletLibrary.getBulletsBySize, and tapping one opens AmmoSelectManufacturer with that caliber
 * as the "type" extra under request code SELECT_VENDOR. When that chain returns a non-cancelled
 * result, the inherited onActivityResult passes it to this screen's caller and closes this screen.
 * getListItems builds and caches the entries once. onResume rebuilds the heading and one row per
 * caliber each time the screen resumes.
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

public class AmmoSelectCaliber extends BulletLibraryList {

    public static int listlayout = R.layout.list_bullet_library;

    ArrayList<BLAmmoData> mListItems;

    protected ArrayList<BLAmmoData> getListItems() {

        if (mListItems == null) {
            getIntent().getStringExtra("vendor-name");
            BulletLibrary library = new BulletLibrary(getBaseContext());
            mListItems = library.getBulletsBySize();

            for (final BLAmmoData ammo : mListItems) {
                // The caliber is captured per entry before any display text is added, so each
                // listener sends the bare title.
                final String caliber = ammo.getTitle();
                ammo.mClickListener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent myIntent = new Intent(getBaseContext(),
                                AmmoSelectManufacturer.class);
                        myIntent.putExtra("type", caliber);
                        // SELECT_VENDOR is one of the three request codes the base
                        // onActivityResult accepts, so a confirmed pick further down also closes
                        // this screen.
                        startActivityForResult(myIntent, SELECT_VENDOR);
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
        if (defaultfont == null) {
            tf = Typeface.createFromAsset(getAssets(), "Industry-Book.otf");
        } else {
            tf = defaultfont;
        }

        tvHeading.setTypeface(tf);
        tvHeading.setTextSize(defaulttitlesize);
        tvHeading.setText(getResources().getString(R.string.library_selectcaliber));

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

            // The appended text is for display only and is chosen by exact string equality. For
            // example, the title "0.308" is shown as "0.308 (0.30 cal, 7.62mm)". A title not in
            // this chain, or one written differently such as "0.3080", is shown unchanged. The
            // "type" extra sent on a tap stays "0.308" either way.
            String caliberAppend = ammo.getTitle();
            if (caliberAppend.equals("0.224")) {
                caliberAppend += " (0.22, 0.223, 5.56mm)";
            } else if (caliberAppend.equals("0.243")) {
                caliberAppend += " (6mm)";
            } else if (caliberAppend.equals("0.257")) {
                caliberAppend += " (0.25 cal)";
            } else if (caliberAppend.equals("0.264")) {
                caliberAppend += " (6.5mm)";
            } else if (caliberAppend.equals("0.277")) {
                caliberAppend += " (0.270 cal, 6.8mm)";
            } else if (caliberAppend.equals("0.284")) {
                caliberAppend += " (0.280 cal, 7mm)";
            } else if (caliberAppend.equals("0.308")) {
                caliberAppend += " (0.30 cal, 7.62mm)";
            } else if (caliberAppend.equals("0.510")) {
                caliberAppend += " (0.50 cal)";
            }
            tvTitle.setText(caliberAppend);
            // The subtitle shows the entry's count text.
            tvSubTitle.setText(ammo.getCount());
            linearLayout.setOnClickListener(ammo.mClickListener);
            ((LinearLayout) findViewById(R.id.linearLayoutInsertionPoint))
                    .addView(alertLayout);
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
