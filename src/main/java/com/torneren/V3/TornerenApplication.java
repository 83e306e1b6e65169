/*
 * Holds the process-wide application object for static access and, at start, prepares the storage
 * folders, the snapshot path and the image loader. All three getters return the same instance,
 * which is null until onCreate has run.
 */
package com.torneren.V3;

import android.app.Application;
import android.content.Context;

import com.meltelin.un.tool.util.CCGlobal;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TornerenApplication extends Application {
    private static TornerenApplication instance;

    public static TornerenApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must come before the next line, which builds its path from CCGlobal.KM_ACC_DIR.
        CCGlobal.initDirs(this);
        AppPathConfig.SHOT_CUT_PATH = CCGlobal.KM_ACC_DIR + "/shot_cut.jpg";
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
