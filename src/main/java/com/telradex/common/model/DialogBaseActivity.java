/*
 * Each helper hands its work to the main thread, through runOnUiThread or the main-looper
 * UIHandler, so worker threads can call it directly. At most one loading dialog is tracked:
 * showing one dismisses the previous one, and hiding it clears the reference.
 */
package com.telradex.common.model;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telradex.common.Log;
import com.telradex.common.R;
import com.telradex.common.ui.LoadingDialog;

import java.util.concurrent.Callable;

/**
 * Sets the layout given to the constructor and offers the alert, toast and loading helpers the
 * screens use, callable from any thread.
 */
public abstract class DialogBaseActivity extends LocaleBaseActivity
{
    /**
     * Bound to the main looper, so runExternal always queues its runnable on the UI thread; unlike
     * runOnUiThread, it never runs the runnable inline.
     */
    protected Handler UIHandler = new Handler(Looper.getMainLooper());
    private final int layoutId;
    private LoadingDialog loadingDialog;

    public DialogBaseActivity()
    {
        this(0);
    }

    public DialogBaseActivity(int layoutId)
    {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A layout id of 0, as the no-argument constructor gives, leaves the subclass to set its
        // own content view.
        if (layoutId != 0)
        {
            setContentView(layoutId);
        }
    }

    public void showAlertDialog(String title, String message)
    {
        showAlertDialog(title, message, null);
    }

    /**
     * onOk, when given, runs once the dialog's OK is tapped.
     */
    public void showAlertDialog(String title, String message, Callable<Void> onOk)
    {
        // When onOk is given, the dialog is not cancelable, so the callback can only fire through
        // OK. Any exception it throws is logged and not rethrown.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(onOk == null)
                .setPositiveButton(getString(R.string.ct_dialog_ok), (dialog, which) ->
                {
                    try
                    {
                        if (onOk != null)
                        {
                            onOk.call();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("DialogBaseActivity", e.getLocalizedMessage());
                    }
                })
                .show());
    }

    public void showLoadingActivity()
    {
        showLoadingActivity(getString(R.string.loading_text));
    }

    public void showLoadingActivity(String text)
    {
        runOnUiThread(() ->
        {
            // Dismisses the current dialog first, so a repeated call does not leave an earlier one
            // on screen with nothing referring to it.
            hideLoading();
            loadingDialog = new LoadingDialog(this, text);
            // Not cancelable, so only hideLoadingActivity removes it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        });
    }

    public void hideLoadingActivity()
    {
        runOnUiThread(this::hideLoading);
    }

    private void hideLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void runExternal(Runnable runnable)
    {
        UIHandler.post(runnable);
    }

    public void showExternalToast(String text)
    {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }
}
