/*
 * Takes LINE's intent for the entity's share type from ShareUtils, fills it with text or file
 * streams through ShareIntents.putContent, and starts it from the given context.
 */
package com.torneren.V3.share;

import android.content.Context;
import android.content.Intent;

import com.torneren.V3.model.ShareEntity;

/**
 * Share to LINE: its chat picker with the link or the files. The caller checks that LINE is
 * installed.
 */
public class LineShare {

    public static void share(Context context, ShareEntity entity) {
        Intent intent = ShareUtils.createLineIntent(entity.getShareType());
        ShareIntents.putContent(context, intent, entity);
        context.startActivity(intent);
    }
}
