package com.torneren.V3.sdv;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

import com.torneren.V3.AbsMainActivity;
import com.torneren.V3.R;
import com.torneren.V3.folder.FolderListFragment;
import com.torneren.V3.more.MeFragment;
import com.torneren.V3.route.DriveRouteFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动相机主界面：标签与主界面相同，记录仪标签为运动相机页面的容器
 */
public class SDVMainActivity extends AbsMainActivity {

    @Override
    protected boolean isPortraitFragment(int tabIndex) {
        return tabIndex == getLandscapeTabIndex()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new RecorderParentFragment());
        fragments.add(new FolderListFragment());
        fragments.add(DriveRouteFragment.newInstance());
        fragments.add(new MeFragment());
        return fragments;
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
