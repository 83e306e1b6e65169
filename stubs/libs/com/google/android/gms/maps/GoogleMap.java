/*
 * STAND-IN for Google Play services Maps (see OnMapReadyCallback): keeps the markers and lines it
 * is given and has its view draw them. getMarkers/getPolylines are the stand-in's own (no such
 * members in the real API): they tell what is on the map.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private LatLngBounds cameraBounds;
    private int cameraPadding;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    /**
     * addMarker and addPolyline return nothing here, whereas in the Maps API they return the
     * Marker or Polyline they add.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        view.invalidate();
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    int getCameraPadding() {
        return cameraPadding;
    }
}
