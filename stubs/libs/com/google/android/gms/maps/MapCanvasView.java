/*
 * STAND-IN for Google Play services Maps (see OnMapReadyCallback): the map's view. It draws the
 * polylines and markers of its GoogleMap on a plain background, fitting the camera bounds (or all
 * points) into the view with the camera padding. No tiles, no gestures.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

class MapCanvasView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    MapCanvasView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        LatLngBounds bounds = map.getCameraBounds();
        if (bounds == null) {
            bounds = allPoints();
        }
        if (bounds == null) {
            return;
        }
        int padding = Math.min(map.getCameraPadding(), Math.min(getWidth(), getHeight()) / 4);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
        // Latitude and longitude both scale linearly, so shapes are not drawn in the Mercator
        // projection the Maps API uses. One scale for both axes keeps the aspect ratio, and the
        // tighter axis decides it.
        double scale = Math.min((getWidth() - 2.0 * padding) / lngSpan, (getHeight() - 2.0 * padding) / latSpan);
        double centerLat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
        double centerLng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;

        for (PolylineOptions line : map.getPolylines()) {
            Path path = new Path();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                float x = (float) (getWidth() / 2.0 + (point.longitude - centerLng) * scale);
                float y = (float) (getHeight() / 2.0 - (point.latitude - centerLat) * scale);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, linePaint);
        }
        for (MarkerOptions marker : map.getMarkers()) {
            LatLng point = marker.getPosition();
            if (point == null) {
                continue;
            }
            float x = (float) (getWidth() / 2.0 + (point.longitude - centerLng) * scale);
            float y = (float) (getHeight() / 2.0 - (point.latitude - centerLat) * scale);
            Bitmap bitmap = toBitmap(marker.getIcon());
            if (bitmap == null) {
                markerPaint.setColor(Color.RED);
                // A marker without an icon is drawn as a plain red circle of radius 12, not the
                // default pin the Maps API shows.
                canvas.drawCircle(x, y, 12, markerPaint);
            } else {
                canvas.drawBitmap(bitmap, x - bitmap.getWidth() * marker.getAnchorU(),
                        y - bitmap.getHeight() * marker.getAnchorV(), markerPaint);
            }
        }
    }

    private Bitmap toBitmap(BitmapDescriptor icon) {
        if (icon == null) {
            return null;
        }
        if (icon.getBitmap() != null) {
            return icon.getBitmap();
        }
        return BitmapFactory.decodeResource(getResources(), icon.getResourceId());
    }

    private LatLngBounds allPoints() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean any = false;
        for (PolylineOptions line : map.getPolylines()) {
            for (LatLng point : line.getPoints()) {
                builder.include(point);
                any = true;
            }
        }
        for (MarkerOptions marker : map.getMarkers()) {
            if (marker.getPosition() != null) {
                builder.include(marker.getPosition());
                any = true;
            }
        }
        return any ? builder.build() : null;
    }
}
