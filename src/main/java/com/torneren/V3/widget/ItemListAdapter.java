/*
 * Binds a list of items to a ListView through one row layout. getView inflates a row only when the
 * ListView has none to recycle, then hands the row and its item to the subclass's bind. setItems
 * swaps the backing list and triggers a redraw; the list must not be null, since getCount calls
 * size() on it.
 */
package com.torneren.V3.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list's adapter over a list of items, each shown in one layout that bind fills. */
public abstract class ItemListAdapter<T> extends BaseAdapter {
    private List<T> items;
    private final int layoutRes;

    protected ItemListAdapter(List<T> items, int layoutRes) {
        this.items = items;
        this.layoutRes = layoutRes;
    }

    /**
     * Runs for fresh and recycled rows alike, so it must set every view it uses; a recycled row
     * still shows the previous item's values otherwise.
     */
    protected abstract void bind(View view, T item);

    /** Shows items instead. */
    public void setItems(List<T> items) {
        this.items = items;
        // Without this notification the ListView keeps its old count and rows and may ask for
        // positions the new list lacks.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list is read directly, so changing it in place without calling setItems leaves the
        // ListView out of step.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable: after setItems the same id can name a
        // different item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated against the parent for its layout params but not attached; the
        // ListView attaches the returned view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        }
        // Binding happens on every call, including reused rows, so the row always matches the
        // current item.
        bind(convertView, items.get(position));
        return convertView;
    }
}
