// Stands in for Google Maps (com.google.android.gms.maps), which is not available here.
package com.google.android.gms.maps.model;

public class MarkerOptions
{
    LatLng position;
    BitmapDescriptor icon;
    // The real default anchor: the icon's bottom centre sits on the position.
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
