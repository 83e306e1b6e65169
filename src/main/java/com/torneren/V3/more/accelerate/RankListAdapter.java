/*
 * Backs a list view with acceleration ranking entries. setData replaces and addData appends to an
 * owned list, each calling notifyDataSetChanged, and getView fills one row per entry, reusing
 * recycled rows.
 */
package com.torneren.V3.more.accelerate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.AccRankEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an acceleration list: place, user, car and time.
 */
public class RankListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Entries are copied into this list, so later changes to a caller's list don't show until
     * setData or addData is called again.
     */
    private final List<AccRankEntity> data = new ArrayList<>();

    public RankListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<AccRankEntity> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<AccRankEntity> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AccRankEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the entity's id, and this value reaches the list's item click as its
        // id argument.
        return data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, so every field must be set below, or a recycled row
        // would show a previous entry's text.
        View view = convertView != null ? convertView : View.inflate(context, R.layout.item_acc_rank, null);
        // The place shown is position + 1 from list order, not a stored rank, so the first entry
        // displays 1.
        AccRankEntity item = data.get(position);
        ((TextView) view.findViewById(R.id.acc_rank_index)).setText(String.valueOf(position + 1));
        ((TextView) view.findViewById(R.id.acc_rank_nick)).setText(item.getNick());
        ((TextView) view.findViewById(R.id.acc_rank_car)).setText(item.getSeries_name());
        ((TextView) view.findViewById(R.id.acc_rank_score)).setText(context.getString(R.string.accelerate_time_unit_en, item.getScore()));
        return view;
    }
}
