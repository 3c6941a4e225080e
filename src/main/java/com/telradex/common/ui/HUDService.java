package com.telradex.common.ui;

import android.view.MotionEvent;
import android.view.View;

public class HUDService
{
    /**
     * The clock direction of a touch on the wind dial: degrees clockwise from 12 o'clock around
     * the view's centre, rounded to stepDeg, 0 up to below 360.
     */
    public static double getWindFromImage(View view, MotionEvent event, int stepDeg)
    {
        double dx = event.getX() - view.getWidth() / 2.0;
        double dy = view.getHeight() / 2.0 - event.getY();
        double angle = (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0;
        return (Math.round(angle / stepDeg) * stepDeg) % 360;
    }
}
