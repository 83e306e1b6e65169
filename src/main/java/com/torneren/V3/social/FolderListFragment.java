/*
 * Lists picture folders in a ListView built in code, each row bound through ItemListAdapter from
 * an ImageFolder. The folders come from the fragment arguments when the view is created, and the
 * click listener is handed straight to the ListView, so the host must set it before the view
 * exists.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.social.model.ImageFolder;
import com.torneren.V3.widget.ItemListAdapter;

import java.util.ArrayList;

/**
 * The picture folders to pick from (bundle "list": ImageFolder): cover, name and count; a tap
 * goes to the listener with the folder's position.
 */
public class FolderListFragment extends Fragment {

    /**
     * Starts empty, so a fragment with no "list" argument shows an empty list instead of failing.
     */
    private ArrayList<ImageFolder> folders = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;

    public static FolderListFragment newInstance(Bundle bundle) {
        FolderListFragment fragment = new FolderListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().getParcelableArrayList("list") != null) {
            // The list from the arguments replaces the default only when the key is present.
            folders = getArguments().getParcelableArrayList("list");
        }
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(new ItemListAdapter<ImageFolder>(folders, R.layout.item_photo_folder) {
            @Override
            protected void bind(View row, ImageFolder folder) {
                ((TextView) row.findViewById(R.id.folder_name)).setText(folder.getDirName());
                ((TextView) row.findViewById(R.id.folder_count)).setText(String.valueOf(folder.getImageCount()));
                ImageView cover = (ImageView) row.findViewById(R.id.folder_cover);
                // The default cover is set before the load starts, so a reused row does not keep
                // the previous folder's picture while the new one loads.
                cover.setImageResource(R.drawable.social_default_cover);
                ImageLoader.getInstance().displayImage("file://" + folder.getFirstImagePath(), cover);
            }
        });
        // The listener is read only here, so a later setOnItemClickListener call does not reach a
        // ListView that already exists.
        listView.setOnItemClickListener(itemClickListener);
        return listView;
    }
}
