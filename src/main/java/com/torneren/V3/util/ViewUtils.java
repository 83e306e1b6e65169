/*
 * Finds views under an Activity or a root View and casts them to the caller's type. It also sets
 * click listeners and visibility by id, and turns dp into pixels.
 */
package com.torneren.V3.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** View look-ups by id. */
public class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        return (T) root.findViewById(id);
    }

    public static View getChildAt(ViewGroup group, int index) {
        return group.getChildAt(index);
    }

    public static void setClickListener(Activity activity, int id, View.OnClickListener listener) {
        // The id must exist under the activity; a missing one throws NullPointerException here.
        activity.findViewById(id).setOnClickListener(listener);
    }

    public static void setClickListener(View root, int id, View.OnClickListener listener) {
        root.findViewById(id).setOnClickListener(listener);
    }

    public static void setVisibility(Activity activity, int id, int visibility) {
        activity.findViewById(id).setVisibility(visibility);
    }

    public static void setVisibility(View root, int id, int visibility) {
        root.findViewById(id).setVisibility(visibility);
    }

    public static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
