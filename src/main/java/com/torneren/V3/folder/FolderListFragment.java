/*
 * Album tab with one row per category for the dashcam and one for the phone, built in onCreateView
 * from CATEGORIES. Each row carries its source and category as a tag, which onClick reads to open
 * MediaFileListActivity for a result. Phone counts come from ShareFileFragment.listLocalFiles and
 * are refreshed on resume and when that screen returns. The dashcam state line follows
 * CCGlobal.isDeviceConnect and is refreshed on resume and, through a static weak reference,
 * whenever CCGlobal reports a new configuration.
 */
package com.torneren.V3.folder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.media.MediaCategory;
import com.torneren.V3.media.MediaFileListActivity;
import com.torneren.V3.media.ShareFileFragment;
import com.meltelin.un.tool.util.CCGlobal;

import java.lang.ref.WeakReference;

/**
 * The album tab: the media categories of the dashcam and of the phone. A category opens
 * MediaFileListActivity with its source, title and category; the phone's counts are taken again
 * when the tab shows and when that screen reports a change.
 */
public class FolderListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to know the media list screen has closed.
     */
    private static final int REQUEST_MEDIA_LIST = 0x72;
    /**
     * The order here fixes the row order in both lists and the index into phoneCounts.
     */
    private static final int[] CATEGORIES = {MediaCategory.ALL, MediaCategory.VIDEO,
            MediaCategory.PHOTO, MediaCategory.SOS, MediaCategory.WONDERFUL};

    /** the album tab on screen, told of device config changes */
    private static WeakReference<FolderListFragment> shown = new WeakReference<>(null);

    private TextView deviceState;
    /**
     * One count view per category, filled only for the phone list; the count views of the dashcam
     * rows are left as inflated.
     */
    private final TextView[] phoneCounts = new TextView[CATEGORIES.length];

    /**
     * CCGlobal calls this (on any thread) when a dashcam's configuration has been stored: the tab
     * shows the dashcam as connected.
     */
    public static void onDeviceConfigChanged(Context context) {
        // Posts to the main looper because view text may only change on the UI thread. The
        // fragment is looked up when the post runs, so a tab closed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FolderListFragment fragment = shown.get();
                if (fragment != null) {
                    fragment.updateDeviceState();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_folder_list, container, false);
        deviceState = (TextView) root.findViewById(R.id.folder_device_state);
        LinearLayout deviceList = (LinearLayout) root.findViewById(R.id.folder_device_list);
        LinearLayout phoneList = (LinearLayout) root.findViewById(R.id.folder_phone_list);
        for (int i = 0; i < CATEGORIES.length; i++) {
            addRow(inflater, deviceList, MediaFileListActivity.FROM_DOWNLOAD, CATEGORIES[i]);
            phoneCounts[i] = addRow(inflater, phoneList, MediaFileListActivity.FROM_SHARE, CATEGORIES[i]);
        }
        // The most recently created view wins. The weak reference lets a destroyed fragment be
        // collected.
        shown = new WeakReference<>(this);
        return root;
    }

    /**
     * One category row; returns its count view.
     */
    private TextView addRow(LayoutInflater inflater, LinearLayout list, int from, int category) {
        View row = inflater.inflate(R.layout.item_folder_category, list, false);
        ((TextView) row.findViewById(R.id.folder_category_title)).setText(MediaCategory.titleOf(category));
        row.findViewById(R.id.folder_category_icon).setBackgroundResource(
                from == MediaFileListActivity.FROM_DOWNLOAD ? R.drawable.folder_device_icon
                        : R.drawable.folder_phone_icon);
        // The tag pairs the source with the category, e.g. {FROM_SHARE, MediaCategory.VIDEO}, and
        // onClick unpacks it.
        row.setTag(new int[]{from, category});
        row.setOnClickListener(this);
        list.addView(row);
        return (TextView) row.findViewById(R.id.folder_category_count);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDeviceState();
        updatePhoneCounts();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared only if this fragment is still the one referenced, so a newer album tab keeps
        // receiving updates.
        if (shown.get() == this) {
            shown.clear();
        }
    }

    private void updateDeviceState() {
        // Null until onCreateView has run.
        if (deviceState != null) {
            deviceState.setText(CCGlobal.isDeviceConnect() ? R.string.folder_device_connected
                    : R.string.folder_device_disconnected);
        }
    }

    private void updatePhoneCounts() {
        // Without the main directory there is nothing to count, so the previous counts stay.
        if (CCGlobal.MAIN_DIR == null) {
            return;
        }
        for (int i = 0; i < CATEGORIES.length; i++) {
            // Each refresh calls listLocalFiles once per category on the main thread.
            phoneCounts[i].setText(String.valueOf(ShareFileFragment.listLocalFiles(CATEGORIES[i]).size()));
        }
    }

    @Override
    public void onClick(View v) {
        int[] tag = (int[]) v.getTag();
        int from = tag[0];
        int category = tag[1];
        // The dashcam's files need the dashcam (a toast tells when it is offline).
        if (from == MediaFileListActivity.FROM_DOWNLOAD && !CCGlobal.checkDeviceStatus()) {
            return;
        }
        Intent intent = new Intent(getContext(), MediaFileListActivity.class);
        intent.putExtra(MediaFileListActivity.EXTRA_MEDIA_FROM, from);
        intent.putExtra(MediaFileListActivity.EXTRA_CATEGORY_TITLE, MediaCategory.titleOf(category));
        intent.putExtra(MediaFileListActivity.EXTRA_CATEGORY, category);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, REQUEST_MEDIA_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_LIST) {
            // The result code and data are ignored; the phone counts are taken again whenever that
            // screen closes.
            updatePhoneCounts();
        }
    }
}
