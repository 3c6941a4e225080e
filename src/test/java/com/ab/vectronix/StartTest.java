/*
 * Drives the first-run flow through the activities. A fresh main menu sends to the terms screen,
 * which finishes only once both its boxes are ticked. The next menu launch puts up the EULA
 * dialog, whose accept stays disabled until its agreement box is ticked. Once it is accepted, menu
 * launches open no further screen and show the seven menu buttons.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallGoesThroughTermsAndEulaToTheMainMenu() {
        MainActivity menu = launch(MainActivity.class);
        Intent terms = nextScreen(menu);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());

        TermsActivity termsScreen = launch(terms);
        // Clicked before either box is ticked, so the screen must stay open.
        termsScreen.findViewById(R.id.ll_continue).performClick();
        assertTrue("continue needs both boxes", !termsScreen.isFinishing());
        termsScreen.findViewById(R.id.iv_terms).performClick();
        termsScreen.findViewById(R.id.iv_privacy).performClick();
        termsScreen.findViewById(R.id.ll_continue).performClick();
        assertTrue(termsScreen.isFinishing());

        MainActivity again = launch(MainActivity.class);
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        View accept = eula.findViewById(com.telradex.common.R.id.b_accept);
        assertTrue("accept needs the box", !accept.isEnabled());
        eula.findViewById(com.telradex.common.R.id.cb_accept_agreement).performClick();
        accept.performClick();
        assertTrue(!eula.isShowing());
        assertNull(nextScreen(again));

        // A fresh launch shows that the acceptance outlives the dialog that took it.
        MainActivity third = launch(MainActivity.class);
        assertNull("accepted once, the menu shows at once", nextScreen(third));
        for (int id : new int[]{R.id.measurementsButton, R.id.environmentButton, R.id.gunProfileButton, R.id.mappingButton,
                R.id.pairingButton, R.id.accountButton, R.id.newsButton}) {
            assertTrue(third.findViewById(id).isShown());
        }
    }
}
