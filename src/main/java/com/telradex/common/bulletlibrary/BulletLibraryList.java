/*
 * Shared base for the three bullet library list screens: it holds the request codes, the static
 * font, text sizes and row layout they use, lazily created helpers, and the hand-off of results
 * between screens. Subclasses supply getListItems and build their rows in onResume.
 * onActivityResult ends the screen with RESULT_OK and the child's data when the request code is
 * SELECT_VENDOR, SELECT_TYPE or SELECT_AMMO and the child was not cancelled.
 */
package com.telradex.common.bulletlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;
import java.util.List;

/*
 * Base screen for the bullet library lists; a confirmed selection in a
 * child list is passed back up and closes this screen as well.
 */
public abstract class BulletLibraryList extends Activity {

    public static final int SELECT_VENDOR = 1;
    public static final int SELECT_TYPE   = 2;
    public static final int SELECT_AMMO   = 3;
    public static final int SELECT_ABX    = 4;

    /**
     * Static, so a font or size set here applies to every subclass screen opened afterwards.
     */
    public static Typeface defaultfont;
    public static int defaulttitlesize = 15;
    public static int defaultsubtitlesize = 12;
    public static int rowlayout = R.layout.list_bullet_library_row;

    private List<LinearLayout> layoutList;
    private LayoutInflater layoutInflater;
    private LinearLayout linearLayout;

    protected abstract List<BLAmmoData> getListItems();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public List<LinearLayout> getLayoutList() {
        if (layoutList == null) {
            layoutList = new ArrayList<LinearLayout>();
        }

        return layoutList;
    }

    /**
     * Overrides Activity.getLayoutInflater with the base context's inflater service, fetched on
     * first use and cached.
     */
    public LayoutInflater getLayoutInflater() {
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getBaseContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        return layoutInflater;
    }

    public LinearLayout getLinearLayout() {
        if (linearLayout == null) {
            linearLayout = findViewById(R.id.linearLayoutInsertionPoint);
        }

        return linearLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SELECT_ABX is not among the accepted codes, so a result for that request leaves this
        // screen open.
        if ((requestCode == SELECT_VENDOR ||
                requestCode == SELECT_TYPE ||
                requestCode == SELECT_AMMO) && resultCode != RESULT_CANCELED) {
            // Any code other than RESULT_CANCELED, including custom ones, is rewritten as
            // RESULT_OK, and data is passed through unchanged, even when it is null.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
