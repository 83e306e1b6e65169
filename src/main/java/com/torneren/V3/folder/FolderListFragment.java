package com.torneren.V3.folder;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The album tab: categories of device and phone media.
 * TODO(#7): the media issue writes the list; this skeleton only holds what CCGlobal calls.
 */
public class FolderListFragment extends Fragment {

    /** Called by CCGlobal.saveDeviceConfig after a new device config arrived. */
    public static void onDeviceConfigChanged(Context context) {
        // TODO(#7): refresh the device categories.
    }
}
