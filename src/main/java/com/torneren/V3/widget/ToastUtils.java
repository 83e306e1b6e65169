/*
 * Shows toasts through the application context so callers need no Activity. show may be called
 * from any thread: off the main thread it re-posts itself to the main Looper, then cancels the
 * toast showing and shows a new one, so the static toast field always holds the latest.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torneren.V3.TornerenApplication;

/**
 * The app's toasts. One toast at a time: a new message replaces the one showing. The boolean
 * tells positive or short messages (true: short toast) from errors (false: long toast).
 */
public class ToastUtils {

    /**
     * The toast showing now, or null; cancel() clears it so the next show starts fresh.
     */
    private static Toast toast;

    /**
     * Bound to the main Looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(int resId, boolean isShort) {
        // The string is resolved on the calling thread; only the showing is moved to the main
        // thread.
        Context context = TornerenApplication.getContext();
        show(context.getString(resId), isShort);
    }

    public static void show(final String text, final boolean isShort) {
        // Toasts must be made on a Looper thread, so a call from a worker thread is repeated on
        // the main thread with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    show(text, isShort);
                }
            });
            return;
        }
        // Cancelling first means a quick run of messages shows only the newest, not a queue of
        // them.
        cancel();
        toast = Toast.makeText(TornerenApplication.getContext(), text,
                isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
