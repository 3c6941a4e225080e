/*
 * Runs a battery test over Bluetooth. While toggled on, it queues a manual range request every two
 * seconds and counts ":SL" messages as ranges. On each ":GS" message it logs the time, the range
 * count, the current battery level and the message text. The export control turns that log into
 * CSV text and passes it to CSVExportRaw. The toggle, the repeating callback and onDestroy all
 * work through the handler field, which holds the Handler that was created last.
 */
package com.ab.vectronix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ab.vectronix.model.MSGLog;
import com.ab.vectronix.model.VectronixDeviceData;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.telradex.common.Log;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.BTEvent;
import com.telradex.common.rangecard.CSVExportRaw;

import java.util.ArrayList;

public class BatteryTestActivity extends VectronixNavigationBaseActivity {
    /**
     * Grows by one entry per ":GS" message and is never cleared here, so an export covers every
     * run since the activity was created.
     */
    private ArrayList<MSGLog> logs = new ArrayList<>();
    /**
     * A new Handler is made on each sendMR pass, and the old one has no callback left once it has
     * fired. Cancelling through this field therefore stops the only pending callback.
     */
    Handler handler = null;
    boolean running = false;
    /**
     * Not reset when a run starts, so counts carry over across stop and start.
     */
    int ranges = 0;

    public BatteryTestActivity() {
        super(R.layout.activity_batterytest);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Battery Test");


        findViewById(R.id.ll_startstop).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each toggle drops the callback already posted, so a quick stop and start still
                // runs a single loop.
                running = !running;
                if (handler != null) handler.removeCallbacksAndMessages(null);
                if (running) sendMR();
            }
        });


        findViewById(R.id.ll_export).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch exports once, when it starts.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return true;

                // The columns follow the format order: epoch milliseconds, range count, battery to
                // two decimals, then the raw ":GS" message.
                String fileContent = "Time,Ranges,Voltage,GS\n";
                for (MSGLog l : logs) {
                    fileContent += String.format("%d,%d,%.2f,%s\n", l.ms, l.lrf_ranges, l.battery, l.message);
                }

                CSVExportRaw csv = new CSVExportRaw(BatteryTestActivity.this);
                csv.generateCSV("com.ab.vectronix.provider", fileContent);
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A test left running sends no more ranges.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void sendMR() {
        try {

            if (running) {
                // The BTEvent is queued with BluetoothLeService, and its run sends the range
                // request through the service's static instance.
                BluetoothLeService.sendMessage(new BTEvent("BatteryMR") {
                    @Override
                    public void run() {
                        BluetoothLeService.mBluetoothLeService.send_manual_range();
                    }
                });

                // Repeat the manual range every two seconds while running
                handler = new Handler();
                // The callback calls sendMR again, and sendMR checks running first, so the loop
                // stops once the toggle clears running. For example, starting at t=0 sends
                // requests at 0, 2000, 4000 ms and so on.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendMR();
                    }
                }, 2000);

            }
        } catch (Exception e) {
            // If the exception comes before postDelayed, no callback is posted and the loop ends
            // while running stays true. The next tap then sets running to false instead of
            // restarting.
            Log.e("MR Error", e);
        }
    }

    @Override
    public
    void refresh() {
        super.refresh();

    }

    @Override
    public void rxReceived(Intent intent) {
        super.rxReceived(intent);
        final String messageTypeStr = intent.getStringExtra("messageType");
        if (messageTypeStr != null) {
            // Ranges are counted whether or not a test is running.
            if (messageTypeStr.equals(":SL")) ranges++;
            if (messageTypeStr.equals(":GS")) {
                final String message = intent.getStringExtra("message");

                MSGLog l = new MSGLog();
                // The battery value comes from the shared VectronixDeviceData at the moment ":GS"
                // arrives, not from the message text.
                l.battery = VectronixDeviceData.batteryLevel;
                l.message = message;
                l.ms = System.currentTimeMillis();
                l.lrf_ranges = ranges;
                logs.add(l);

                TextView tv = (TextView) findViewById(R.id.tv_output);
                tv.setText(String.format("Ranges: %d Battery: %.2f", ranges, l.battery));
            }
        }
    }


}
