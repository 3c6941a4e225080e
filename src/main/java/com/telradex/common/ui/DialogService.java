package com.telradex.common.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.telradex.common.R;

/**
 * The app's standard confirmation and choice dialogs.
 */
public class DialogService
{
    public interface DialogResultInterface
    {
        void onResult(int result);
    }

    /**
     * OK and Cancel; onOk runs only for OK.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogResultInterface onOk)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ct_dialog_ok), (dialog, which) -> onOk.onResult(which))
                .setNegativeButton(context.getString(R.string.ct_dialog_cancel), null)
                .show();
    }

    /**
     * Two labelled buttons, the first on the negative side; the dialog can't be dismissed otherwise.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogResultInterface first, DialogResultInterface second, String firstLabel, String secondLabel)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(firstLabel, (dialog, which) -> first.onResult(which))
                .setPositiveButton(secondLabel, (dialog, which) -> second.onResult(which))
                .show();
    }

    public static void showDialog(Context context, String title, String[] items, DialogResultInterface onChoice)
    {
        showDialog(context, title, items, onChoice, true);
    }

    /**
     * A list of choices; onChoice gets the index of the one picked.
     */
    public static void showDialog(Context context, String title, String[] items, DialogResultInterface onChoice, boolean cancelable)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, (dialog, which) -> onChoice.onResult(which))
                .setCancelable(cancelable)
                .show();
    }
}
