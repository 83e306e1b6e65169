/*
 * Base for the settings pages shown over MoreSettingActivity's list. It tracks attachment so that
 * late device replies can be ignored, redraws its figures on every resume, and forwards device
 * replies to handleIOCtrlMsg. goBack pops the page off the activity's back stack, and the
 * activity's listener then shows the list again.
 */
package com.torneren.V3.more.setting;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.torneren.V3.BaseFragment;

/**
 * A page of the device settings (MoreSettingActivity): it refreshes its storage figures each time
 * it comes to the front, gets the device's replies in handleIOCtrlMsg while attached, and goBack
 * returns to the settings list.
 */
public abstract class BaseSettingFragment extends BaseFragment implements View.OnClickListener {

    /** True between onAttach and onDetach: replies arriving later are not shown. */
    protected boolean isAttached;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set after super so the flag is true only once attachment has completed.
        isAttached = true;
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so a reply handled during detaching already sees the page
        // as gone.
        isAttached = false;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps figures current after another page or screen was in
        // front.
        updateStorageViews();
    }

    /** Shows the page's current figures; called whenever the page comes to the front. */
    protected void updateStorageViews() {
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        // Every reply is forwarded whether or not the page is attached; overrides should check
        // isAttached before touching views.
        handleIOCtrlMsg(msg);
    }

    /** A device reply or notice for this page. */
    public void handleIOCtrlMsg(IOCtrlReturnMsg msg) {
    }

    /**
     * Leaves this page: back to the settings list, or, with the given number of further pages,
     * that many more (0 = just this one). With no list underneath, the settings screen closes.
     */
    protected void goBack(int morePages) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        FragmentManager manager = activity.getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count == 0) {
            activity.finish();
            return;
        }
        // The pop is inclusive. With 3 entries: morePages 0 gives index 2 and pops only the top
        // page; morePages 1 gives index 1 and pops two pages; morePages 5 clamps to 0 and pops
        // everything back to the list.
        int index = Math.max(0, count - 1 - morePages);
        manager.popBackStack(manager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
