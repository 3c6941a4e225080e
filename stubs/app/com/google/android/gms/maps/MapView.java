// Stands in for Google Maps (com.google.android.gms.maps), which is not available here: a plain
// view that draws each marker's icon at its position, projected around the first marker and
// scaled so that all markers fit.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View
{
    private static final double METERS_PER_DEGREE = 111320.0;
    private final GoogleMap map = new GoogleMap(this);
    private LatLng origin;
    private double scale;

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback)
    {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int width, int height)
    {
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_TERRAIN ? Color.rgb(222, 214, 190) : Color.rgb(230, 230, 230));
        if (map.markers.isEmpty())
        {
            return;
        }

        origin = map.markers.get(0).getPosition();
        double extent = 50;
        for (Marker marker : map.markers)
        {
            extent = Math.max(extent, Math.max(Math.abs(eastOf(marker.getPosition())), Math.abs(northOf(marker.getPosition()))));
        }
        scale = 0.4 * Math.min(width, height) / extent;

        for (Marker marker : map.markers)
        {
            Drawable icon = getContext().getDrawable(marker.icon.resourceId);
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
            int x = (int) (width / 2.0 + eastOf(marker.getPosition()) * scale - marker.anchorU * w);
            int y = (int) (height / 2.0 - northOf(marker.getPosition()) * scale - marker.anchorV * h);
            icon.setBounds(x, y, x + w, y + h);
            icon.draw(canvas);
        }
    }

    private double eastOf(LatLng p)
    {
        return (p.longitude - origin.longitude) * METERS_PER_DEGREE * Math.cos(Math.toRadians(origin.latitude));
    }

    private double northOf(LatLng p)
    {
        return (p.latitude - origin.latitude) * METERS_PER_DEGREE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Google Maps pans and zooms on drags and reports taps without any markers. This stub
        // treats every lifted finger as a click, and it drops the click until a draw with markers
        // has set the origin and scale used to turn the touch point into a LatLng.
        if (event.getAction() == MotionEvent.ACTION_UP && map.clickListener != null && origin != null)
        {
            double north = (getHeight() / 2.0 - event.getY()) / scale;
            double east = (event.getX() - getWidth() / 2.0) / scale;
            map.clickListener.onMapClick(new LatLng(origin.latitude + north / METERS_PER_DEGREE,
                    origin.longitude + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(origin.latitude)))));
        }
        return true;
    }
}
