/*
 * The constructor inflates the layout and shows the empty, collapsed state. The owner then calls
 * setRouteInfo with a route or null, and setCollapsed whenever the panel moves. Only the handle
 * text depends on the collapsed state; this view never hides its detail rows itself.
 */
package com.torneren.V3.route;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.RouteInfoEntity;
import com.torneren.V3.util.DateUtils;

/**
 * The route's details in the sliding panel: trip name, start and end, top and average speed. Its
 * handle line tells whether the panel can be pulled up (collapsed) or down.
 */
public class DriveRouteDetailView extends LinearLayout {
    private final TextView handleView;
    private final TextView nameView;
    private final TextView startView;
    private final TextView endView;
    private final TextView maxSpeedView;
    private final TextView avgSpeedView;

    public DriveRouteDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_drive_route_detail, this, true);
        handleView = (TextView) findViewById(R.id.route_detail_handle);
        nameView = (TextView) findViewById(R.id.route_detail_name);
        startView = (TextView) findViewById(R.id.route_detail_start);
        endView = (TextView) findViewById(R.id.route_detail_end);
        maxSpeedView = (TextView) findViewById(R.id.route_detail_max_speed);
        avgSpeedView = (TextView) findViewById(R.id.route_detail_avg_speed);
        // Starts from the null state, so every field shows the none text until a route is set.
        setRouteInfo(null);
        setCollapsed(true);
    }

    public void setRouteInfo(RouteInfoEntity route) {
        Context context = getContext();
        String none = context.getString(R.string.drive_route_none_value);
        // With no route, every field, the name included, shows the same none text.
        if (route == null) {
            nameView.setText(none);
            startView.setText(none);
            endView.setText(none);
            maxSpeedView.setText(none);
            avgSpeedView.setText(none);
            return;
        }
        // A null or empty name also falls back to the none text.
        nameView.setText(TextUtils.isEmpty(route.getName()) ? none : route.getName());
        // Start and end use the same pattern: four-digit year, dots between date parts, and a
        // 24-hour time with seconds.
        startView.setText(DateUtils.format(route.getStart_time(), "yyyy.MM.dd HH:mm:ss"));
        endView.setText(DateUtils.format(route.getEnd_time(), "yyyy.MM.dd HH:mm:ss"));
        // Both speeds go through RouteHelper.speedText, so they share its unit handling.
        maxSpeedView.setText(RouteHelper.speedText(context, route.getMax_speed()));
        avgSpeedView.setText(RouteHelper.speedText(context, route.getAvg_speed()));
    }

    /** true: the panel is down, its details hidden below the summary. */
    public void setCollapsed(boolean collapsed) {
        // Only the handle's text switches here.
        handleView.setText(collapsed ? R.string.drive_route_detail_more : R.string.drive_route_detail_less);
    }
}
