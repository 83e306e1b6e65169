/*
 * STAND-IN for Google Play services Maps (see com.google.android.gms.maps.OnMapReadyCallback): a
 * marker image, a resource id or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The public getters exist only in this stub; Maps' descriptor is opaque.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
