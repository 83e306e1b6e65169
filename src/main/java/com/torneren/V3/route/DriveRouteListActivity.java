/*
 * Shows one dashcam's routes for a picked day and returns the one the user taps. onCreate wires
 * the list, the adapter and the calendar, then calls onSelectedDayChange with the intent's date,
 * which sets the header and passes that day's millisecond span to loadRoutes. loadRoutes empties
 * the list and fetches on DownloadExecutor. The reply comes back on the UI thread and reaches
 * showRoutes only if dayFrom still matches, so the list always belongs to the day picked last. A
 * tap fetches the full route on the same executor, blocked by the loading flag while one is
 * running, and finishes with RESULT_OK.
 */
package com.torneren.V3.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.model.RouteInfoEntity;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.ItemListAdapter;
import com.torneren.V3.widget.TornerenHeadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The routes of one day of one dashcam (extras year, month 0-based, day, deviceId), from the
 * server; the calendar picks another day. A tap fetches that route with its points and returns it
 * as JSON in "drive_info".
 */
public class DriveRouteListActivity extends TornerenBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CalendarView.OnDateChangeListener {

    /**
     * Backs the adapter. It is changed only on the UI thread: loadRoutes empties it before each
     * fetch and showRoutes fills it.
     */
    private final List<RouteInfoEntity> routes = new ArrayList<>();
    private ItemListAdapter<RouteInfoEntity> adapter;
    private TextView emptyView;
    private TornerenHeadView headView;
    /**
     * -1 when the intent has no deviceId; that value is still sent to the server as it is.
     */
    private int deviceId;
    /** The start of the day on show: a late reply for a day picked before is dropped. */
    private long dayFrom;
    /**
     * Set while a tapped route is being fetched, so further taps are ignored until its reply
     * arrives.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_route_list);
        Intent intent = getIntent();
        deviceId = intent.getIntExtra("deviceId", -1);

        headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setLeftClickListener(this);
        emptyView = (TextView) findViewById(R.id.route_list_empty_tv);
        ListView listView = (ListView) findViewById(R.id.route_list_view);
        adapter = new ItemListAdapter<RouteInfoEntity>(routes, R.layout.item_drive_route) {
            @Override
            protected void bind(View convertView, RouteInfoEntity route) {
                ((TextView) convertView.findViewById(R.id.route_item_time_tv)).setText(DateUtils.format(
                        route.getStart_time(), "HH:mm") + " - " + DateUtils.format(route.getEnd_time(), "HH:mm"));
                ((TextView) convertView.findViewById(R.id.route_item_distance_tv)).setText(
                        String.format(Locale.US, "%.1f km", route.getDistance() / 1000.0));
            }
        };
        listView.setAdapter(adapter);
        // The empty view also serves as the status line: loadRoutes and showRoutes switch its text
        // between loading, empty and failed.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        CalendarView calendarView = (CalendarView) findViewById(R.id.route_list_calendar);
        calendarView.setOnDateChangeListener(this);
        // The defaults (1970, month 0, day 1) apply to any missing extra. This call both sets the
        // calendar and starts the first load.
        onSelectedDayChange(calendarView, intent.getIntExtra("year", 1970), intent.getIntExtra("month", 0),
                intent.getIntExtra("day", 1));
    }

    /** Shows the day (month 0-based) on the calendar and loads its routes into the list. */
    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so the span starts at local midnight; without it,
        // from would carry the clock's hours and minutes.
        day.clear();
        day.set(year, month, dayOfMonth);
        view.setDate(day.getTimeInMillis());
        headView.setCenterStr(DateUtils.format(day.getTimeInMillis(), "yyyy.MM.dd"));
        long from = day.getTimeInMillis();
        // Adding a calendar day rather than 24 hours keeps the span one whole day across
        // daylight-saving changes; the server takes [from, to).
        day.add(Calendar.DAY_OF_MONTH, 1);
        loadRoutes(from, day.getTimeInMillis());
    }

    private void loadRoutes(final long from, final long to) {
        // Recorded before the request so the reply callback can tell whether it is stale.
        dayFrom = from;
        // Cleared at once so the previous day's rows don't stay under the new date while the new
        // day loads.
        routes.clear();
        adapter.notifyDataSetChanged();
        emptyView.setText(R.string.drive_route_list_loading);
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResult result = RouteApi.getRoutes(deviceId, from, to);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: pick the 3rd, then the 4th. When the 3rd's reply arrives, from
                        // no longer equals dayFrom, so it is dropped.
                        if (from == dayFrom) {
                            showRoutes(result);
                        }
                    }
                });
            }
        });
    }

    private void showRoutes(HttpResult result) {
        routes.clear();
        // A null result means the server could not be reached. A non-zero code or null data leaves
        // the list empty.
        if (result != null && result.getCode() == 0 && result.getData() != null) {
            // Data that does not parse as a route array leaves the list empty instead of partly
            // filled.
            try {
                routes.addAll(JSON.parseArray(result.getData(), RouteInfoEntity.class));
            } catch (RuntimeException e) {
                routes.clear();
            }
        }
        // Only an unreachable server shows the failure text; an error code or bad data shows the
        // empty text.
        emptyView.setText(result == null ? R.string.drive_route_list_fail : R.string.drive_route_list_empty);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (loading) {
            return;
        }
        loading = true;
        // The id is read now, on the UI thread, because a newly picked day may clear routes before
        // the worker runs.
        final int routeId = routes.get(position).getRoute_id();
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResult result = RouteApi.getRoute(deviceId, routeId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that after a failure the user can tap again.
                        loading = false;
                        if (result != null && result.getCode() == 0) {
                            // The data is passed on unparsed: the caller receives the route with
                            // its points as JSON.
                            setResult(RESULT_OK, new Intent().putExtra("drive_info", result.getData()));
                            finish();
                        } else {
                            ToastUtils.show(R.string.drive_route_list_fail, false);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_left_button) {
            finish();
        }
    }
}
