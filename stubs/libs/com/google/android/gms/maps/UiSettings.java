/*
 * STAND-IN for Google Play services Maps (see OnMapReadyCallback): the switches the app turns off.
 * The plain map view has none of these controls, so they do nothing.
 */
package com.google.android.gms.maps;

/**
 * No-op in this stub; Maps toggles its controls.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
