/*
 * Shows one fragment of a list in a container, chosen by the position of the checked RadioButton
 * in its RadioGroup. The constructor listens to the group and shows the checked (or first) tab.
 * Each later check change runs one transaction that adds or shows the chosen fragment and hides
 * the rest. Fragment i must match child i of the group, and the listener hears only changes after
 * construction, not the first tab.
 */
package com.torneren.V3;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 底部标签控制：按 RadioGroup 的选中项显示对应的 Fragment，隐藏其余的
 */
public class FragmentTabController implements RadioGroup.OnCheckedChangeListener {

    public interface OnTabChangeListener {
        void onTabChanged(RadioGroup group, int checkedId, int checkedIndex);
    }

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments;
    private final int containerId;
    /**
     * Stays -1 until the constructor shows the first tab, so that tab is never skipped as already
     * current.
     */
    private int currentIndex = -1;
    private OnTabChangeListener tabChangeListener;

    public FragmentTabController(FragmentManager fm, List<Fragment> fragments, int containerId, RadioGroup group) {
        this.fragmentManager = fm;
        this.fragments = fragments;
        this.containerId = containerId;
        group.setOnCheckedChangeListener(this);
        // With nothing checked the id is -1, findViewById gives null and indexOfChild gives -1, so
        // the first tab is shown.
        int checked = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
        showTab(checked < 0 ? 0 : checked);
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = group.indexOfChild(group.findViewById(checkedId));
        // Skips children that are not found and re-checks of the shown tab, so no empty
        // transaction runs.
        if (index < 0 || index == currentIndex) {
            return;
        }
        showTab(index);
        if (tabChangeListener != null) {
            tabChangeListener.onTabChanged(group, checkedId, index);
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                // A fragment is added on its first show and only hidden afterwards, never removed,
                // so each keeps its view and state.
                if (fragment.isAdded()) {
                    transaction.show(fragment);
                } else {
                    transaction.add(containerId, fragment);
                }
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
            // Every fragment, hidden ones included, learns whether it is now the visible tab.
            fragment.setUserVisibleHint(i == index);
        }
        // Allowing state loss means a tab switch after the activity saved its state does not
        // throw, but the change may be lost on restore.
        transaction.commitAllowingStateLoss();
        currentIndex = index;
    }
}
