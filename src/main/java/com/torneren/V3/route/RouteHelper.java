/*
 * Draws speed labels as map markers. addTrackMarker measures the text, paints white text on a
 * rounded dark box into a bitmap, and pins the bitmap's bottom centre to the track point. The
 * paints and the screen density are set once in the singleton, which is built from the application
 * context, so every label has the same size and colours. speedText gets the number from
 * ConfigHelper.convertSpeed and the unit label from the measure unit.
 */
package com.torneren.V3.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torneren.V3.R;
import com.torneren.V3.model.RouteTrack;
import com.torneren.V3.more.setting.config.ConfigHelper;

/**
 * Map helpers of the route tab: a speed label on a run of the speed-coloured track.
 */
public class RouteHelper {
    private static RouteHelper instance;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp; it scales the 12 dp text and the 4 dp padding.
     */
    private final float density;

    private RouteHelper(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        backPaint.setColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
    }

    public static synchronized RouteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RouteHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Puts a label with the track's speed (in the app's unit) on its point. */
    public void addTrackMarker(Context context, RouteTrack track, GoogleMap map) {
        // With no track or no map, nothing is drawn.
        if (track == null || map == null) {
            return;
        }
        String text = speedText(context, track.getSp());
        float pad = 4 * density;
        // Each size is truncated and then 1 is added so the text isn't clipped. E.g. at density 2,
        // the padding is 8 px and the 24 px text gives a height of (int)(24 + 16) + 1 = 41.
        int width = (int) (textPaint.measureText(text) + 2 * pad) + 1;
        int height = (int) (textPaint.getTextSize() + 2 * pad) + 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRoundRect(new RectF(0, 0, width, height), pad, pad, backPaint);
        // The baseline sits above the bottom padding by half the descent, which lifts the text off
        // the box's lower edge.
        canvas.drawText(text, pad, height - pad - textPaint.descent() / 2, textPaint);
        // Anchor (0.5, 1) puts the label's bottom centre on the point, so the label stands above
        // it.
        map.addMarker(new MarkerOptions().position(new LatLng(track.getLa(), track.getLn()))
                .anchor(0.5f, 1f).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    }

    /** A speed in km/h as the app shows it, e.g. "62 km/h" (mph when imperial). */
    static String speedText(Context context, double kmh) {
        // Measure unit 1 selects the mph label and any other value km/h. The number comes from
        // convertSpeed, so the two must agree on the unit.
        String unit = context.getString(ConfigHelper.getMeasureUnit(context) == 1
                ? R.string.drive_route_unit_mph : R.string.drive_route_unit_kmh);
        return ConfigHelper.convertSpeed(context, kmh) + " " + unit;
    }
}
