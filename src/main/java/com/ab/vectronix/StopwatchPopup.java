/*
 * Dialog that shows and edits the stopwatch shared through the VectronixShootingSolutions
 * application object. Each button changes that VectronixStopwatch, sends it with
 * VectronixDeviceData.send_stopwatch and redraws. The minute and second arrows adjust it by 60 and
 * 1. From onStart to onStop it listens on the owner activity for ACTION_STOPWATCH_UPDATED and
 * redraws when one arrives. The context passed in must be an Activity.
 */
package com.ab.vectronix;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixStopwatch;
import com.telradex.common.Log;

import java.util.Locale;

public class StopwatchPopup extends Dialog {
    private VectronixStopwatch stopwatch;

    public StopwatchPopup(Context context) {
        super(context);
        // A non-Activity context fails this cast with a ClassCastException; the owner activity is
        // later used to register the receiver.
        setOwnerActivity((Activity) context);
        setContentView(R.layout.stopwatch_popup);

        // Assigned before any refresh can run, so refresh's null check passes once the constructor
        // has finished.
        tv_input_value = findViewById(R.id.input_value);

        // The application's single stopwatch instance, so changes made here are seen by every
        // other holder of it.
        stopwatch = ((VectronixShootingSolutions) context.getApplicationContext()).stopwatch;

        ((TextView) findViewById(R.id.input_popup_title)).setText("TIMER/STOPWATCH");

        View.OnClickListener closeListener = v -> {
            dismiss();
        };

        findViewById(R.id.closeBtn).setOnClickListener(closeListener);
        ((LinearLayout) findViewById(R.id.reset_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked pending before the change is sent. A running watch is stopped first, so a
                // reset always leaves it stopped.
                stopwatch.isChangePending = true;
                if (stopwatch.isRunning()) {
                    stopwatch.stop();
                }
                stopwatch.reset();
                VectronixDeviceData.send_stopwatch(stopwatch);
                refresh();
            }
        });

        ((LinearLayout) findViewById(R.id.start_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopwatch.isChangePending = true;
                // Toggles the watch and sends the new state before redrawing the STOP/START label.
                if (stopwatch.isRunning()) {
                    stopwatch.stop();
                } else {
                    stopwatch.start();
                }
                VectronixDeviceData.send_stopwatch(stopwatch);
                refresh();
            }
        });

        findViewById(R.id.v_up_minute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adjust buttons do not set isChangePending, and they redraw before sending.
                stopwatch.add(60);
                refresh();
                VectronixDeviceData.send_stopwatch(stopwatch);
            }
        });

        findViewById(R.id.v_down_minute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopwatch.subtract(60);
                refresh();
                VectronixDeviceData.send_stopwatch(stopwatch);
            }
        });

        findViewById(R.id.v_up_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopwatch.add(1);
                refresh();
                VectronixDeviceData.send_stopwatch(stopwatch);
            }
        });

        findViewById(R.id.v_down_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopwatch.subtract(1);
                refresh();
                VectronixDeviceData.send_stopwatch(stopwatch);
            }
        });

        findViewById(R.id.v_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Touching outside, tapping the background view, the close button or back all dismiss the
        // dialog.
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setDimAmount(0.0f);

        // Full width with a transparent, undimmed window, so the screen behind stays fully
        // visible.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCancelable(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop to keep the pair balanced;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        getOwnerActivity().registerReceiver(bReceiver, makeIntentFilter(), Context.RECEIVER_EXPORTED);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getOwnerActivity().unregisterReceiver(bReceiver);
    }

    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A failure while redrawing is logged instead of propagating out of onReceive.
            try {
                if (VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED.equals(intentAction)) {
                    refresh();
                }
            } catch (Exception e) {
                Log.e("B Receiver", e.getLocalizedMessage());
            }
        }
    };

    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
        return intentFilter;
    }

    public void refresh() {
        Log.i("TIMER", String.format("%d", stopwatch.getDisplayValue()));

        int displayMinute = stopwatch.getMinutes();
        int displaySeconds = stopwatch.getSeconds();

        if (tv_input_value != null) {
            // Minutes and seconds are zero-padded to two digits, for example 3 and 7 show as
            // "03:07"; minutes above 99 take more digits.
            String displayValue = String.format(Locale.getDefault(), "%02d:%02d", displayMinute, displaySeconds);
            tv_input_value.setText(displayValue);
        }

        // The shared button label follows the running state, showing STOP while running and START
        // otherwise.
        if (stopwatch.isRunning()) {
            ((TextView) findViewById(R.id.start_stop_button_label)).setText("STOP");
        } else {
            ((TextView) findViewById(R.id.start_stop_button_label)).setText("START");
        }
    }

    /**
     * This popup's own value view, set in its constructor.
     */
    public TextView tv_input_value;
}
