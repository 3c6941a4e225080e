// Stands in for Google Maps (com.google.android.gms.maps), which is not available here.
package com.google.android.gms.maps.model;

public class Marker
{
    private final LatLng position;
    public final BitmapDescriptor icon;
    public final float anchorU;
    public final float anchorV;

    public Marker(MarkerOptions options)
    {
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition()
    {
        return position;
    }
}
