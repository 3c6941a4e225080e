package com.ab.vectronix.model;

import android.content.Context;
import android.content.Intent;

import com.ab.vectronix.VectronixShootingSolutions;

/**
 * Counts up from zero when SetValue is 0, and otherwise counts down from SetValue. While running,
 * a background thread updates the value about every 300 ms. ACTION_STOPWATCH_UPDATED is broadcast
 * on each tick and on every change.
 */
public class VectronixStopwatch {

    private long lastMS = 0;
    private boolean countUp = true;
    private volatile boolean timerRunning = false;  // used to control the stopwatch thread
    private volatile boolean stopped = true;        // used to signal the stopwatch thread when it has exited
    /**
     * Set by add and subtract and never cleared in this class.
     */
    public boolean isChangePending = false;
    public long SetValue = 0; //Milliseconds to stop the countdown time, 0 for count up
    private final Object lock = new Object();
    private Context context;

    public VectronixStopwatch(Context context) {
        this.context = context;
    }

    private volatile long currentValueMS = 0; // used to display in app and changed by the thread

    /**
     * Getter for the current value of the stopwatch.
     *
     * @return The current value of the stopwatch in milliseconds
     */
    public long getDisplayValue() {
        synchronized (lock) {
            return currentValueMS;
        }
    }

    /**
     * Getter for the minutes component of the displayed time.
     *
     * @return The number of minutes
     */
    public int getMinutes() {
        // Example: 125000 ms gives 2 minutes, and getSeconds then gives 125 - 120 = 5.
        return (int) Math.floor((float) getDisplayValue() / 1000.0 / 60.0);
    }

    /**
     * Getter for the seconds component of the displayed time.
     *
     * @return THe number of seconds
     */
    public int getSeconds() {
        int minutes = getMinutes();
        int sec = (int) Math.floor((float) getDisplayValue() / 1000.0) - 60 * minutes;
        return sec < 0 ? 0 : sec;
    }

    /**
     * Increase the stopwatch value by the requested amount. This should only be called from the Main thread.
     *
     * @param seconds Sets an amount of time in seconds to increase the time of the stopwatch. Can be any value.
     */
    public void add(int seconds) {
        synchronized (lock) {
            if (timerRunning) {
                currentValueMS += seconds * 1000;
            } else {
                // When stopped at the set value, the added time raises the countdown target and
                // switches to counting down. From 0/0, add(30) sets both values to 30000 ms.
                // Otherwise only the displayed value moves.
                if (currentValueMS == SetValue) {
                    SetValue += seconds * 1000;
                    countUp = false;
                    currentValueMS = SetValue;
                } else
                    currentValueMS += seconds * 1000;
            }
        }
        isChangePending = true;
        Intent intent = new Intent(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
        context.sendBroadcast(intent);
    }

    /**
     * Decrease the stopwatch value by the requested amount. This should only be called from the Main thread.
     *
     * @param seconds Sets an amount of time in seconds to decrease the time of the stopwatch. Can be any value.
     */
    public void subtract(int seconds) {
        synchronized (lock) {
            // Mirror of add. The displayed value is lowered and clamped at 0. When stopped at the
            // set value, the target is lowered instead, and reaching 0 switches back to counting
            // up.
            if (timerRunning || currentValueMS != SetValue) {
                currentValueMS -= seconds * 1000;
                if (currentValueMS <= 0) {
                    currentValueMS = 0;
                }
            } else {
                SetValue -= seconds * 1000;
                if (SetValue <= 0) {
                    SetValue = 0;
                    countUp = true;
                }
                currentValueMS = SetValue;
            }
        }
        isChangePending = true;
        Intent intent = new Intent(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
        context.sendBroadcast(intent);
    }

    public void start() {
        if (timerRunning) return;
        // A countdown that just reached zero leaves its thread asleep for up to 300 ms; it must
        // exit before a new one starts, or it runs on beside it.
        if (!stopped) stop();

        // A countdown that has already finished restarts from the full set value.
        if (!countUp && currentValueMS <= 0) currentValueMS = SetValue;
        timerRunning = true;
        stopped = false;

        // Starting a new background thread to update the time. Avoids locking the thread
        new Thread(() -> {
            // -1 makes the first pass only record the clock. Elapsed time comes from clock
            // differences, so sleep jitter does not add up.
            lastMS = -1;
            Intent intent = new Intent(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
            context.sendBroadcast(intent);

            while (timerRunning) {
                try {
                    // Represents the current system clock time in Milliseconds. The number of milliseconds that have passed since Jan 1st 1970 (UTC)
                    long currentMS = System.currentTimeMillis();
                    if (lastMS != -1) {
                        synchronized (lock) {
                            if (countUp) currentValueMS += currentMS - lastMS;
                            else {
                                currentValueMS -= currentMS - lastMS;
                                if (currentValueMS <= 0) {
                                    // Reaching zero ends the loop from inside the thread, without
                                    // a call to stop().
                                    timerRunning = false;
                                    currentValueMS = 0;
                                }
                            }
                        }
                    }
                    lastMS = currentMS;
                    Intent intent2 = new Intent(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
                    context.sendBroadcast(intent2);

                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            stopped = true;
        }).start();
    }

    /**
     * Attempt to stop the thread that is currently running the stopwatch. This will attempt to
     * wait for the thread to finish, but will not wait forever in case something went wrong. Since
     * this is run from the main thread, it should not take more than a few milliseconds for the
     * stopwatch thread to exit.
     */
    public void stop() {
        // Blocks the caller for up to 100 × 20 ms = 2 s while waiting for the thread to flag that
        // it has exited.
        timerRunning = false; // tell the thread to stop

        int count = 0;
        while (!stopped && count < 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            count += 1;
        }
        Intent intent = new Intent(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
        context.sendBroadcast(intent);
    }

    /**
     * Attempt to stop the stopwatch thread, and set the time back to the set value. If the time
     * already equals the set value, the set value is cleared and counting up is restored.
     */
    public void reset() {
        stop();
        synchronized (lock) {
            // A second reset at the set value clears it. With SetValue 60000, the first reset
            // shows 60000, and the next returns to counting up from 0.
            if (currentValueMS == SetValue && !timerRunning) {
                SetValue = 0;
                countUp = true;
            }
            currentValueMS = SetValue;
        }
        Intent intent = new Intent(VectronixShootingSolutions.ACTION_STOPWATCH_UPDATED);
        context.sendBroadcast(intent);
    }

    public boolean getCountUp() {
        return countUp;
    }

    /**
     * This getter and the setters below skip the lock and send no broadcast.
     */
    public long getElapsedMS() {
        return currentValueMS;
    }

    public long getValueMS() {
        return SetValue;
    }

    public boolean isRunning() {
        return timerRunning;
    }

    public void setCountUp(boolean countUp) {
        this.countUp = countUp;
    }

    public void setElapsedMS(long elapsedMS) {
        this.currentValueMS = elapsedMS;
    }

    public void setValueMS(long valueMS) {
        this.SetValue = valueMS;
    }

}
