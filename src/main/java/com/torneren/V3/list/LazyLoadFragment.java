/*
 * Turns setUserVisibleHint changes and view creation into onVisibleChanged calls, so subclasses
 * can defer work until the view exists and is shown. isLoaded records that a visible call was
 * sent, so a hidden call only ever follows one, and isInitialized marks that a hint arrived after
 * the view existed.
 */
package com.torneren.V3.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.torneren.V3.BaseFragment;

public abstract class LazyLoadFragment extends BaseFragment {

    protected View rootView;
    private boolean isInitialized;
    private boolean isLoaded;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the view is created are skipped; onViewCreated covers the
        // visible case instead.
        if (rootView == null) {
            return;
        }

        isInitialized = true;
        if (isVisibleToUser) {
            onVisibleChanged(true);
            isLoaded = true;
        } else {
            if (isLoaded) {
                onVisibleChanged(false);
                isLoaded = false;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetState();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only if no hint was handled after the view existed, e.g. the page was already
        // visible when first created.
        if (!isInitialized && getUserVisibleHint()) {
            onVisibleChanged(true);
            isLoaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sends the last known state: true after a visible call not yet followed by a hidden
        // one, false otherwise.
        onVisibleChanged(isLoaded);
    }

    private void resetState() {
        isInitialized = false;
        isLoaded = false;
    }

    /**
     * 当前Fragment可见状态变化通知，该方法将在当前View已初始化，并且对用户可见/不可见发生变化时被调用
     *
     * @param isVisibleToUser 是否对用户可见
     */
    protected void onVisibleChanged(boolean isVisibleToUser) {
    }
}
