/*
 * Turns each broadcast sent under AbsMainActivity.ACTION_TURN_MSG into a call of onIOCtrlReturn
 * with the IOCtrlReturnMsg carried in the intent. register must be called before anything is
 * delivered.
 */
package com.torneren.V3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;

/** Receives the device replies and notices AbsMainActivity broadcasts and hands each to {@link #onIOCtrlReturn}. */
public abstract class IOCtrlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IOCtrlReturnMsg msg = (IOCtrlReturnMsg) intent.getSerializableExtra(AbsMainActivity.EXTRA_IOCTRL_MSG);
        // An intent without the message extra is dropped, so subclasses never receive null.
        if (msg != null) {
            onIOCtrlReturn(msg);
        }
    }

    protected abstract void onIOCtrlReturn(IOCtrlReturnMsg msg);

    /** Starts receiving them in context. */
    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(AbsMainActivity.ACTION_TURN_MSG));
    }
}
