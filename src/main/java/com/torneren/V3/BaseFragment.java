/*
 * Gives each fragment three things. A main-looper handler forwards to onHandleMessage. An
 * IOCtrlReceiver, registered on the application context between onAttach and onDetach, forwards
 * replies to onIOCtrlReturn. A field tracks the visibility hint. Subclasses override the empty
 * hooks, and onDetach clears queued messages so none reach a detached fragment.
 */
package com.torneren.V3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;

/**
 * Base of every fragment: a main-thread handler delivering to {@link #onHandleMessage}, the device
 * replies AbsMainActivity broadcasts delivered to {@link #onIOCtrlReturn} while attached, and the
 * visibility hint kept in {@link #userVisible}.
 */
public class BaseFragment extends Fragment {
    /** The last visibility hint this fragment was given. */
    protected boolean userVisible;

    /**
     * Created with the fragment, so messages may be sent before attach; they are cleared only on
     * detach.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    private final IOCtrlReceiver ioCtrlReceiver = new IOCtrlReceiver() {
        @Override
        protected void onIOCtrlReturn(IOCtrlReturnMsg msg) {
            BaseFragment.this.onIOCtrlReturn(msg);
        }
    };

    private Context receiverContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is kept so the same context that registered the receiver also
        // unregisters it, after the activity is gone.
        receiverContext = context.getApplicationContext();
        ioCtrlReceiver.register(receiverContext);
    }

    @Override
    public void onDetach() {
        if (receiverContext != null) {
            // Unregisters only when onAttach registered, and nulls the context so a second detach
            // does not unregister twice.
            receiverContext.unregisterReceiver(ioCtrlReceiver);
            receiverContext = null;
        }
        // Drops pending messages and posted runnables, so onHandleMessage never runs after detach.
        handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Kept in a field so subclasses can check it later, for instance when a reply arrives
        // while the page is hidden.
        userVisible = isVisibleToUser;
    }

    protected void onHandleMessage(Message msg) {
    }

    /** A device reply or notice (see AbsMainActivity). */
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
    }

    protected void openActivity(Class<?> clazz) {
        // Not a leave by the user: the main screen keeps the device link (see AbsMainActivity.onUserLeaveHint).
        startActivity(new Intent(getActivity(), clazz).addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
    }

    protected void initRefreshLayout(SwipeRefreshLayout refreshLayout) {
        // Sets the refresh spinner's colours to the app's primary and accent.
        refreshLayout.setColorSchemeResources(R.color.torneren_primary, R.color.torneren_accent);
    }

    /** The name this page is logged under. */
    protected String getLogTag() {
        // Subclasses may override it; by default it is the class's simple name.
        return getClass().getSimpleName();
    }
}
