package com.telradex.common;

/**
 * Records app events (pairing, profile updates, foreground and background) in the app's log.
 */
public class StatsManager
{
    public void LogAppEvent(String event)
    {
        Log.i("AppEvent", event);
    }
}
