/*
 * STAND-IN for Google Play services Maps (com.google.android.gms:play-services-maps), whose served
 * versions need AndroidX. Only the members the app calls; the map view draws the lines and markers
 * it is given on a plain background (no tiles).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
