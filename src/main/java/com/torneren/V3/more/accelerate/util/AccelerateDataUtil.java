/*
 * Reads the dashcam's recorded acceleration run from the cache folder as a list of samples, builds
 * the two-scale chart renderer, and renders a view into the shared screenshot file as a JPEG.
 * AccelerateDetailLoader later reads both the samples and the screenshot file and uploads them, so
 * a failed write leaves no file behind. The class keeps no state between calls; each method works
 * only on the files and objects it is given.
 */
package com.torneren.V3.more.accelerate.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.model.GSensorEntity;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The acceleration test's data: the run file the dashcam recorded (downloaded to
 * KM_ACC_DIR/100KMAcc.obd, a JSON array of GSensorEntity samples), the chart's renderer and the
 * screenshot of the live screen.
 */
public final class AccelerateDataUtil {

    public static final String DETAIL_FILE = "100KMAcc.obd";

    private AccelerateDataUtil() {
    }

    /** Speed (km/h) on Y scale 0, G (g) on Y scale 1, time (s) along X. */
    public static XYMultipleSeriesRenderer createChartRenderer() {
        // Two Y scales let speed and G share one time axis while keeping separate ranges; the
        // titles are set by scale index, 0 for speed and 1 for G.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
        renderer.setXTitle("s");
        renderer.setYTitle("km/h", 0);
        renderer.setYTitle("g", 1);
        renderer.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        renderer.setLabelsColor(Color.WHITE);
        return renderer;
    }

    /** The samples of the downloaded run file; IOException when it is missing or unreadable. */
    public static List<GSensorEntity> readDetailData() throws IOException {
        File file = new File(CCGlobal.KM_ACC_DIR, DETAIL_FILE);
        // The whole file is read as UTF-8 text before parsing. A missing or unreadable file makes
        // Files.readAllBytes throw an IOException, which reaches the caller unchanged.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            // Parse errors (RuntimeException) are wrapped into IOException so callers handle one
            // exception type. The IOException for a null result is not a RuntimeException, so it
            // passes through the catch unwrapped.
            List<GSensorEntity> list = JSON.parseArray(text, GSensorEntity.class);
            if (list == null) {
                throw new IOException("No samples in " + file);
            }
            return list;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable " + file, e);
        }
    }

    /** Draws the view (the video picture with its overlays) into SHOT_CUT_PATH as a JPEG. */
    public static void saveViewImage(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that has not been laid out reports a size of 0. Its layout params then give the
        // size, and negative values such as MATCH_PARENT (-1) become 1 pixel before an exact
        // measure and layout.
        if (width <= 0 || height <= 0) {
            width = Math.max(1, view.getLayoutParams().width);
            height = Math.max(1, view.getLayoutParams().height);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(AppPathConfig.SHOT_CUT_PATH);
        // mkdirs creates any missing parent folders; a folder that already exists is fine, and the
        // result is not checked.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The JPEG is written at quality 90. On an IOException the partial file is deleted so
            // the loader's isFile check does not pick up a broken screenshot; the finally block
            // frees the bitmap's pixels in every case.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            file.delete();
        } finally {
            bitmap.recycle();
        }
    }
}
