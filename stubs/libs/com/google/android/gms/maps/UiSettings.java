/*
 * STAND-IN for Google Play services Maps (see OnMapReadyCallback): the switches the app turns off.
 * The plain map view has none of these controls, so they are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton = true;
    private boolean zoomControls = true;
    private boolean tiltGestures = true;
    private boolean compass = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
