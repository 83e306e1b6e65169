/*
 * Builds and sends one multipart upload of the last acceleration test, then turns the server's
 * reply into an AccDetailEntity through AccelerateDetailParseUtil's package-level parse. It reads
 * the run file first, then checks for a car and the screenshot, and returns null as soon as any of
 * them is missing. The call blocks on the network.
 */
package com.torneren.V3.more.accelerate.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.GSensorEntity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.model.Car;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the last acceleration test ("/miniClient/upload"): its time (saved by the recorder
 * screen), the samples of the run file, the screenshot and the signed-in user's car.
 */
public final class AccelerateDetailLoader {

    private AccelerateDetailLoader() {
    }

    /** The server's detail of the uploaded test, or null (no data, no car, no server). Blocking. */
    public static AccelerateDetailParseUtil.AccDetailEntity load() {
        Context context = TornerenApplication.getInstance();
        Car car = UserSession.getCar(context);
        File picture = new File(AppPathConfig.SHOT_CUT_PATH);
        List<GSensorEntity> samples;
        // An unreadable or missing run file ends the load before the car or the screenshot is
        // checked.
        try {
            samples = AccelerateDataUtil.readDetailData();
        } catch (IOException e) {
            return null;
        }
        if (car == null || !picture.isFile()) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        // The samples are serialized again from the parsed list, so the uploaded obd_data is
        // fastjson's output, not the file's original text.
        fields.put("time", String.valueOf(DeviceSettings.getAccelerateTime(context)));
        fields.put("series_id", car.getSeries_id());
        fields.put("obd_data", JSON.toJSONString(samples));
        // The screenshot is sent as the "pic" part under its own file name; the reply goes through
        // the same success check as a detail request.
        return AccelerateDetailParseUtil.parse(ApiClient.upload("/miniClient/upload", fields, "pic",
                picture.getName(), "image/jpeg", picture));
    }
}
