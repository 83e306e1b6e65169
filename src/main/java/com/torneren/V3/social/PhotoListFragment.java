/*
 * Shows a three-column grid of items to pick from, drawing a check on each cell whose path is in
 * the selection list. The host owns that list: it passes the list in through the "select" argument
 * or setSelected and changes it inside its click listener, and this fragment only reads it. After
 * each tap the grid redraws, so the listener must update the list before it returns. The arguments
 * are read in onCreateView and overwrite values set earlier through setDirs or setItems.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.social.model.SocialShareItem;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.ItemListAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * The grid of pictures or clips to pick (bundle "list", "type", "file_dir", "cover_dir",
 * "select"): each cell shows its cover and its time, and a check when its path is selected. A
 * tap goes to the listener, which changes the selection list it gave; then the checks are redrawn.
 */
public class PhotoListFragment extends Fragment {

    private ArrayList<SocialShareItem> items = new ArrayList<>();
    /**
     * The same list object the host changes; null leaves every cell unchecked.
     */
    private ArrayList<String> selected;
    /**
     * An empty fileDir tells pathOf and coverOf to use item names as they are, without a folder.
     */
    private String fileDir = "";
    private String coverDir = "";
    private AdapterView.OnItemClickListener itemClickListener;
    private ItemListAdapter<SocialShareItem> adapter;

    public static PhotoListFragment newInstance(Bundle bundle) {
        PhotoListFragment fragment = new PhotoListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * onCreateView resets both folders from the arguments, to "" when the keys are missing, so
     * calls made before the view is created are lost whenever arguments exist.
     */
    public void setDirs(String coverDir, String fileDir) {
        this.coverDir = coverDir;
        this.fileDir = fileDir;
    }

    public void setItems(ArrayList<SocialShareItem> items) {
        // Before the view exists, the list is only stored, and onCreateView uses it unless a
        // "list" argument replaces it.
        this.items = items;
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    public void setSelected(ArrayList<String> selected) {
        // The new list is kept by reference and the grid redraws at once when an adapter exists.
        this.selected = selected;
        refresh();
    }

    private void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The path the activity selects for an item: a gallery name gets its folder. */
    private String pathOf(SocialShareItem item) {
        // For example, coverDir "/x/covers" and file name "a.mp4" give "/x/covers/a.mp4" when
        // fileDir is set, and just "a.mp4" when fileDir is empty.
        return StringUtils.isEmpty(fileDir) ? item.getFileName() : coverDir + File.separator + item.getFileName();
    }

    private String coverOf(SocialShareItem item) {
        String cover = item.getCoverName();
        return StringUtils.isEmpty(fileDir) ? cover : "file://" + coverDir + File.separator + cover;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            if (args.getParcelableArrayList("list") != null) {
                items = args.getParcelableArrayList("list");
            }
            // getStringArrayList gives null when "select" is missing, and bind handles a null
            // selection list.
            selected = args.getStringArrayList("select");
            fileDir = args.getString("file_dir", "");
            coverDir = args.getString("cover_dir", "");
        }
        GridView grid = new GridView(inflater.getContext());
        // Three columns with 3 dp gaps both across and down.
        grid.setNumColumns(3);
        int gap = ViewUtils.dp2px(inflater.getContext(), 3);
        grid.setHorizontalSpacing(gap);
        grid.setVerticalSpacing(gap);
        // The adapter is kept in a field so that setItems, setSelected and refresh can reach it
        // after the view exists.
        adapter = new ItemListAdapter<SocialShareItem>(items, R.layout.item_photo_select) {
            @Override
            protected void bind(View cell, SocialShareItem item) {
                ImageView cover = (ImageView) cell.findViewById(R.id.photo_cover);
                cover.setImageResource(R.drawable.social_default_cover);
                ImageLoader.getInstance().displayImage(coverOf(item), cover);
                ((TextView) cell.findViewById(R.id.photo_time)).setText(
                        DateFormat.format("MM-dd HH:mm", item.getCreateTime()));
                // The check compares by string equality, so the selection must hold paths in the
                // same form that pathOf builds.
                cell.findViewById(R.id.photo_check).setSelected(selected != null && selected.contains(pathOf(item)));
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host's listener runs first, so any change it makes to the selection list is
                // already in place when refresh redraws the grid.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
                // The grid redraws even when no listener is set.
                refresh();
            }
        });
        return grid;
    }
}
