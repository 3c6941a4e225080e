/*
 * Shows the licence text from the asset at eulaPath in a dialog that cannot be cancelled, until
 * the stored accepted version reaches this manager's version. The Accept button stays disabled
 * until the checkbox is ticked, and accepting stores the version. Declining finishes the
 * activity's task.
 */
package com.telradex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the end user licence agreement (the text of the asset eulaPath) until its version has been
 * accepted; declining closes the app.
 */
public class EulaManager
{
    private static final String PREF_ACCEPTED = "eula-accepted-version";
    private static EulaManager instance;

    private final int version;
    private final String eulaPath;

    public EulaManager(int version, String eulaPath, Context context)
    {
        this.version = version;
        this.eulaPath = eulaPath;
        // The newest instance is the one getInstance returns.
        instance = this;
    }

    public static EulaManager getInstance()
    {
        return instance;
    }

    /**
     * True when the agreement was shown because this version is not accepted yet.
     */
    public boolean checkAndLaunchEula(Activity activity)
    {
        // With accepted version 2 and version 3, the agreement is shown; a stored value of 3 or
        // higher skips it.
        if (PreferencesManager.getInstance().preferences().getInt(PREF_ACCEPTED, 0) >= version)
        {
            return false;
        }

        Dialog dialog = new Dialog(activity, R.style.EulaTheme);
        dialog.setContentView(R.layout.eula);
        // Not cancelable, so the back key cannot close it without a choice.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.tv_eula_text)).setText(readText(activity));

        CheckBox agree = dialog.findViewById(R.id.cb_accept_agreement);
        Button accept = dialog.findViewById(R.id.b_accept);
        accept.setEnabled(false);
        agree.setOnCheckedChangeListener((view, checked) -> accept.setEnabled(checked));
        accept.setOnClickListener(v ->
        {
            // The version is stored and the dialog closes; nothing is stored on decline, so the
            // agreement comes back next time.
            PreferencesManager.getInstance().editPreferences().putInt(PREF_ACCEPTED, version).apply();
            dialog.dismiss();
        });
        dialog.findViewById(R.id.b_decline).setOnClickListener(v ->
        {
            dialog.dismiss();
            // Declining finishes the task and removes it from recents.
            activity.finishAndRemoveTask();
        });
        dialog.show();
        return true;
    }

    private String readText(Context context)
    {
        StringBuilder text = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(eulaPath))))
        {
            String line;

            while ((line = reader.readLine()) != null)
            {
                text.append(line).append('\n');
            }
        }
        catch (IOException e)
        {
            // After a read error, the text read up to that point is returned and shown, which may
            // be empty.
            Log.e("EulaManager", e.getLocalizedMessage());
        }

        return text.toString();
    }
}
