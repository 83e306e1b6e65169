/*
 * STAND-IN for Google Play services Maps (see OnMapReadyCallback): a camera move, here the bounds
 * to show and the padding around them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds only bounds moves; the Maps API's also zoom or scroll.
 */
public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
