/*
 * STAND-IN for Google Play services Maps (see com.google.android.gms.maps.OnMapReadyCallback).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps class, this is not Parcelable and holds only position, anchor and icon.
 */
public final class MarkerOptions {
    private LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
