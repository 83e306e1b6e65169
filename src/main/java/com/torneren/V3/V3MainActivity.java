/*
 * Main screen with four tabs whose order in createFragments fixes their indices: 0 recorder, 1
 * album, 2 drive routes, 3 profile. It opens on the album tab. Only the recorder tab counts as
 * landscape, and only while RecorderShowFragment.isPortrait is false.
 */
package com.torneren.V3;

import android.support.v4.app.Fragment;

import com.torneren.V3.folder.FolderListFragment;
import com.torneren.V3.more.MeFragment;
import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.route.DriveRouteFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：记录仪、相册、轨迹、我的
 */
public class V3MainActivity extends AbsMainActivity {

    @Override
    protected boolean isShowingLandscape(int tabIndex) {
        return tabIndex == getLandscapeTabIndex() && !RecorderShowFragment.isPortrait;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();
        // Goes through the overridable createRecorderFragment so that a subclass can swap the page
        // at index 0 without rebuilding the list.
        fragments.add(createRecorderFragment());
        fragments.add(new FolderListFragment());
        fragments.add(DriveRouteFragment.newInstance());
        fragments.add(new MeFragment());
        return fragments;
    }

    /** 记录仪标签的页面 */
    protected Fragment createRecorderFragment() {
        return RecorderShowFragment.newInstance();
    }

    @Override
    protected int getLandscapeTabIndex() {
        return 0;
    }

    @Override
    protected int getDefaultTabIndex() {
        return 1;
    }
}
