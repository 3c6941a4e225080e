/*
 * Shows a consent screen with one checkbox for the terms of use and one for the privacy policy,
 * and lets the user continue only after both are ticked. Each checkbox tap flips its flag and
 * calls refresh, which redraws both boxes and the continue button from the flags. Tapping a
 * document title opens it in an external viewer. Continue records acceptance with the shared terms
 * manager and closes the screen.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.CustomTermsManager;

public class TermsActivity extends VectronixNavigationBaseActivity {

    /**
     * Kept only in this instance with no saved state, so every new instance starts with both boxes
     * unticked.
     */
    boolean termsAccepted = false;
    boolean privacyAccepted = false;

    public TermsActivity() {
        super(R.layout.activity_terms);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.iv_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAccepted = !termsAccepted;
                refresh();
            }
        });

        findViewById(R.id.iv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyAccepted = !privacyAccepted;
                refresh();
            }
        });

        findViewById(R.id.tv_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the document address to whatever app handles ACTION_VIEW; this screen is
                // not finished and stays underneath.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.rangefinder-app.example/terms-of-use/"));
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.rangefinder-app.example/privacy-policy/"));
                startActivity(intent);
            }
        });

        findViewById(R.id.ll_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With either box unticked the tap does nothing; the grey button drawn by refresh
                // is the only feedback.
                if (termsAccepted && privacyAccepted) {
                    CustomTermsManager.getInstance().accept();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the checkbox and button state from the flags whenever the screen comes to the
        // front.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void refresh() {
        super.refresh();

        TextView continueText = (TextView) findViewById(R.id.tv_continue);

        ((ImageView) findViewById(R.id.iv_terms)).setImageResource(termsAccepted ? R.drawable.ic_checkedx : R.drawable.ic_unchecked);
        ((ImageView) findViewById(R.id.iv_privacy)).setImageResource(privacyAccepted ? R.drawable.ic_checkedx : R.drawable.ic_unchecked);

        // White button with the continue text exactly when the continue handler would accept the
        // tap.
        if (termsAccepted && privacyAccepted) {
            findViewById(R.id.ll_continue).setBackground(getDrawable(R.drawable.custombordersquarewhite));
            continueText.setTextColor(getColor(R.color.white));
            continueText.setText(R.string.terms_continue);
        } else {
            findViewById(R.id.ll_continue).setBackground(getDrawable(R.drawable.custombordersquaregrey));
            continueText.setTextColor(getColor(R.color.lightGray));
            continueText.setText(R.string.terms_accepttocontinue);
        }
    }
}
