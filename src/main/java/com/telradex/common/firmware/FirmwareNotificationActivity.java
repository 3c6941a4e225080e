/*
 * Reads the success extra and shows a dialog that can't be cancelled, with the success or failure
 * title and message. Its OK button opens launchClass and then closes this screen.
 */
package com.telradex.common.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.telradex.common.R;

/**
 * Tells the user how the firmware update ended, then opens launchClass.
 */
public class FirmwareNotificationActivity extends Activity
{
    public static final String EXTRA_SUCCESS = "success";
    public static Class<?> launchClass;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing extra counts as a failed update.
        boolean success = getIntent().getBooleanExtra(EXTRA_SUCCESS, false);

        new AlertDialog.Builder(this)
                .setTitle(success ? R.string.firmware_complete_title : R.string.firmware_failed_title)
                .setMessage(success ? R.string.firmware_complete_message : R.string.firmware_failed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ct_dialog_ok, (dialog, which) ->
                {
                    // When launchClass is null, OK only closes this screen.
                    if (launchClass != null)
                    {
                        startActivity(new Intent(this, launchClass));
                    }

                    finish();
                })
                .show();
    }
}
