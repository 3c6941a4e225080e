/*
 * Builds the sign-in screen from its layout and wires three buttons: two start a provider sign-in
 * whose callback closes the screen on success or shows an error dialog, and the third asks for
 * confirmation before closing without an account.
 */
package com.telradex.common.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.telradex.common.R;
import com.telradex.stub.signin.SignInService;

/**
 * Sign-in choices: an account of one of the two providers, or going on without one. The screen
 * closes once signed in, or when the user goes on without an account.
 */
public class SignOn extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_on_options);

        findViewById(R.id.logingooglebutton).setOnClickListener(v -> signIn(getString(R.string.signin_google)));
        findViewById(R.id.loginapplebutton).setOnClickListener(v -> signIn(getString(R.string.signin_apple)));
        // Cancel leaves the screen open; continue closes it without signing in.
        findViewById(R.id.signin_guest).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.ct_skipsignin_title)
                .setMessage(R.string.ct_skipsignin_message)
                .setPositiveButton(R.string.ct_skipsignin_continue, (dialog, which) -> finish())
                .setNegativeButton(R.string.ct_skipsignin_cancel, null)
                .show());
    }

    private void signIn(String provider)
    {
        SignInService.signIn(this, provider, email ->
        {
            // A null email counts as a failed sign-in: the screen stays open behind the error
            // dialog, so the user can choose again.
            if (email != null)
            {
                finish();
            }
            else
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.ct_signin_error_title)
                        .setMessage(R.string.ct_signin_error_message)
                        .setPositiveButton(R.string.ct_signin_error_ok, null)
                        .show();
            }
        });
    }
}
