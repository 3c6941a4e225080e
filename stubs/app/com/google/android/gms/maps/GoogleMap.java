// Stands in for Google Maps (com.google.android.gms.maps), which is not available here: the
// markers of one MapView, drawn by that view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapClickListener
    {
        void onMapClick(LatLng point);
    }

    public interface SnapshotReadyCallback
    {
        void onSnapshotReady(Bitmap snapshot);
    }

    final List<Marker> markers = new ArrayList<>();
    int mapType = 1;
    OnMapClickListener clickListener;
    private final MapView view;

    GoogleMap(MapView view)
    {
        this.view = view;
    }

    public void setMapType(int type)
    {
        mapType = type;
        view.invalidate();
    }

    public void clear()
    {
        markers.clear();
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener)
    {
        clickListener = listener;
    }

    /**
     * Draws the map at the view's size (1000 x 400 while it has none) and hands the picture over.
     */
    public void snapshot(SnapshotReadyCallback callback)
    {
        int width = view.getWidth() > 0 ? view.getWidth() : 1000;
        int height = view.getHeight() > 0 ? view.getHeight() : 400;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.drawMap(new Canvas(bitmap), width, height);
        callback.onSnapshotReady(bitmap);
    }
}
