/*
 * setRouteInfo, also reached through reset from the constructor, reads the unit setting on every
 * call, so a changed setting shows at the next update. The distance is converted here, the speed
 * goes through ConfigHelper.convertSpeed, and the duration comes from formatDuration on the
 * difference between end and start. The two unit labels are rewritten on every call, even when
 * there is no route.
 */
package com.torneren.V3.route;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.RouteInfoEntity;
import com.torneren.V3.more.setting.config.ConfigHelper;

import java.util.Locale;

/**
 * The route summary at the top of the sliding panel: distance, driving time and average speed, in
 * the unit the settings choose. No route: dashes.
 */
public class DriveRouteHeadView extends LinearLayout {
    /**
     * The exact number of kilometres in an international mile.
     */
    private static final double KM_PER_MILE = 1.609344;

    private final TextView distanceView;
    private final TextView durationView;
    private final TextView speedView;

    public DriveRouteHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_drive_route_head, this, true);
        distanceView = (TextView) findViewById(R.id.route_distance_tv);
        durationView = (TextView) findViewById(R.id.route_duration_tv);
        speedView = (TextView) findViewById(R.id.route_speed_tv);
        reset();
    }

    public void reset() {
        setRouteInfo(null);
    }

    public void setRouteInfo(RouteInfoEntity route) {
        Context context = getContext();
        // Setting 1 selects miles; any other value keeps kilometres.
        boolean imperial = ConfigHelper.getMeasureUnit(context) == 1;
        if (route == null) {
            distanceView.setText(R.string.drive_route_none_value);
            durationView.setText(R.string.drive_route_none_value);
            speedView.setText(R.string.drive_route_none_value);
        } else {
            // For example, 12345 becomes 12.345 km, shown as "12.3", or as "7.7" in miles (12.345
            // / 1.609344 = 7.67).
            double km = route.getDistance() / 1000.0;
            // Locale.US keeps a dot as the decimal mark whatever the device locale is.
            distanceView.setText(String.format(Locale.US, "%.1f", imperial ? km / KM_PER_MILE : km));
            durationView.setText(formatDuration(route.getEnd_time() - route.getStart_time()));
            speedView.setText(String.valueOf(ConfigHelper.convertSpeed(context, route.getAvg_speed())));
        }
        ((TextView) findViewById(R.id.route_distance_unit)).setText(imperial ? R.string.drive_route_unit_mi : R.string.drive_route_unit_km);
        ((TextView) findViewById(R.id.route_speed_unit)).setText(imperial ? R.string.drive_route_unit_mph : R.string.drive_route_unit_kmh);
    }

    static String formatDuration(long millis) {
        // A negative span counts as 0. For example, 5430000 ms is 90 minutes, shown as "1:30";
        // 59999 ms is 0 minutes, shown as "0:00".
        long minutes = Math.max(0, millis) / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
