// Stands in for Google Maps (com.google.android.gms.maps), which is not available here.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory
{
    public static BitmapDescriptor fromResource(int resourceId)
    {
        return new BitmapDescriptor(resourceId);
    }
}
