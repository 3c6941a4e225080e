/*
 * Google Maps callback that keeps the map once it is ready and switches it to terrain view. It can
 * then redraw the map with a shooter pin and per-target icons. redraw relies on gmap, which is
 * only set by onMapReady, so it must not be called before the map is ready.
 */
package com.ab.vectronix.model;

import com.ab.vectronix.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class PrintMap implements OnMapReadyCallback {

    public GoogleMap gmap;

    private int[] target_icons = new int[]{
            R.drawable.ic_target1,
            R.drawable.ic_target2,
            R.drawable.ic_target3,
            R.drawable.ic_target4,
            R.drawable.ic_target5
    };

    public PrintMap() {

    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        gmap = googleMap;
        gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }

    /**
     * Removes every existing marker, then adds new markers using only the positions of the given
     * ones. The shooter gets the large pin, and targets get icons in list order, so the first uses
     * ic_target1, the second ic_target2, and so on. The centered anchor puts each target icon's
     * middle on its point.
     */
    public void redraw(Marker shooter, List<Marker> targets) {
        gmap.clear();

        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(shooter.getPosition());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mappinlg));

        gmap.addMarker(markerOptions);

        int icon_i = 0;

        for (Marker marker : targets) {
            markerOptions = new MarkerOptions();
            markerOptions.position(marker.getPosition());
            markerOptions.icon(BitmapDescriptorFactory.fromResource(target_icons[icon_i]));
            markerOptions.anchor(0.5f, 0.5f);
            gmap.addMarker(markerOptions);
            icon_i++;
        }
    }
}
