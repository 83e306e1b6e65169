/*
 * Keeps V3MainActivity's tabs but puts RecorderParentFragment in the recorder tab, and treats only
 * the landscape tab as landscape when the screen is actually in landscape orientation.
 */
package com.torneren.V3.sdv;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

import com.torneren.V3.V3MainActivity;

/**
 * 运动相机主界面：标签与主界面相同，记录仪标签为运动相机页面的容器
 */
public class SDVMainActivity extends V3MainActivity {

    @Override
    protected boolean isShowingLandscape(int tabIndex) {
        return tabIndex == getLandscapeTabIndex()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected Fragment createRecorderFragment() {
        return new RecorderParentFragment();
    }
}
