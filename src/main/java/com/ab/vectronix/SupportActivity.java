/*
 * Support screen whose only button opens Global.URL_CONTACT through an ACTION_VIEW intent, so the
 * link is handled outside the app.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ab.vectronix.model.VectronixNavigationBaseActivity;

/**
 * Support screen: its button opens the contact page in the browser.
 */
public class SupportActivity extends VectronixNavigationBaseActivity {
    public SupportActivity() {
        // The layout id is passed to the base activity, which sets it up.
        super(R.layout.activity_support);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.supportLabel));

        findViewById(R.id.ll_supportButton).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Global.URL_CONTACT))));
    }
}
