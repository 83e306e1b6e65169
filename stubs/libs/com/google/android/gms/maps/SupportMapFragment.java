/*
 * STAND-IN for Google Play services Maps (see OnMapReadyCallback): a support-library fragment
 * (the served SupportMapFragment is an AndroidX one) whose view is MapCanvasView. getMapAsync
 * calls back on the main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(inflater.getContext());
        map = new GoogleMap(view);
        view.setMap(map);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    /**
     * No main-thread check in this stub; Google Maps requires getMapAsync on the main thread and
     * throws otherwise.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
        }
    }

    private void deliver() {
        if (map == null) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
