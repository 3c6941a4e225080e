package com.telradex.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.telradex.common.R;

/**
 * A spinner with a line of text, shown while the app waits for something.
 */
public class LoadingDialog extends Dialog
{
    public LoadingDialog(Context context, String text)
    {
        super(context);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tv_loadingText)).setText(text);
    }
}
