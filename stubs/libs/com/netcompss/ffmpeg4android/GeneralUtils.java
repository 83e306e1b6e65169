// Stand-in for ffmpeg4android's GeneralUtils (com.netcompss.ffmpeg4android), a native video
// library that is not served from a Maven repository. Only the member the app calls.
package com.netcompss.ffmpeg4android;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralUtils {
    private static final String LICENSE_FILE = "ffmpeglicense.lic";

    /** Copies the library's licence file from the assets into dir unless it is there already. */
    public static void copyLicenseFromAssetsToSDIfNeeded(Activity activity, String dir) {
        File target = new File(dir, LICENSE_FILE);
        if (target.exists()) {
            return;
        }
        try (InputStream in = activity.getAssets().open(LICENSE_FILE);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            target.delete();
        }
    }
}
