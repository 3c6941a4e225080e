/*
 * Shows a help page in a web view with a transparent background. It loads the static helpUrl and
 * title as they stand when the activity is created, so assigning them beforehand chooses the page
 * shown.
 */
package com.ab.vectronix;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.ab.vectronix.model.VectronixNavigationBaseActivity;

public class HelpActivity extends VectronixNavigationBaseActivity {

    public HelpActivity() {
        super(R.layout.activity_help);
    }

    public static String helpUrl = "file:///android_asset/help_english_measurements.html";
    public static String title = "HELP";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(title);
        WebView wv = (WebView) findViewById(R.id.wv_content);
        wv.loadUrl(helpUrl);
        wv.setBackgroundColor(Color.TRANSPARENT);
    }

}
