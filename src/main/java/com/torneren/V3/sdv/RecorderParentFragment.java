package com.torneren.V3.sdv;

import com.torneren.V3.BaseFragment;

/**
 * TODO(#6) placeholder until the SDV helper's container lands: the recorder container
 * (RecorderMainFragment's one class) with the member RecorderShowFragment2 calls.
 */
public class RecorderParentFragment extends BaseFragment {

    /** Back to the connection page: the camera's page is gone. */
    public void onDeviceDisconnected() {
    }
}
