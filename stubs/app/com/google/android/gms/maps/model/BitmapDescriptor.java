// Stands in for Google Maps (com.google.android.gms.maps), which is not available here: a marker
// icon, as a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
    public final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }
}
