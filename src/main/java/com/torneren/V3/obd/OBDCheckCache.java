/*
 * Keeps one process-wide holder for the OBD check model, which is parsed once from an asset, and
 * for the last check summary, which lives in the private preferences file named by PREFS. load
 * fills both, and getModel calls load on first use. Each setter updates its field and writes its
 * key at once, so the fields and the file stay equal. getErrorCodeState combines the check time
 * and the code into the state of the list row.
 */
package com.torneren.V3.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.model.OBDCheckModel;
import com.torneren.V3.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The OBD check model (assets/obd_model.json) and the last check's summary: its time, level
 * (1 fine, 2 risk, 3 fault) and fault code.
 */
public class OBDCheckCache {
    private static final String MODEL_ASSET = "obd_model.json";
    private static final String PREFS = "obd_check";
    /**
     * getInstance rebuilds this when a different application context is passed, and the new
     * instance stays empty until load runs.
     */
    private static OBDCheckCache instance;

    private final Context context;
    /**
     * volatile, so getModel, which is not synchronized, sees a model that load set on another
     * thread.
     */
    private volatile OBDCheckModel model;
    private long checkTime;
    private int errorLevel;
    private String errorCode;

    private OBDCheckCache(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OBDCheckCache getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OBDCheckCache(context);
        }
        return instance;
    }

    /** Reads the model and the last summary. */
    public synchronized void load() {
        // The model is parsed only once; later calls only reread the three summary values.
        if (model == null) {
            model = readModel();
        }
        SharedPreferences prefs = prefs();
        // Missing keys give 0, 0 and null, so a fresh install reads as no check yet.
        checkTime = prefs.getLong("check_time", 0);
        errorLevel = prefs.getInt("error_level", 0);
        errorCode = prefs.getString("error_code", null);
    }

    /** The model (read on first use); null when it can't be read. */
    public OBDCheckModel getModel() {
        // When the asset can't be read, the model stays null, so every call tries again and also
        // rereads the summary.
        if (model == null) {
            load();
        }
        return model;
    }

    private OBDCheckModel readModel() {
        try {
            InputStream in = context.getAssets().open(MODEL_ASSET);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // All bytes are collected before decoding, so a multibyte UTF-8 character split
                // across two buffers is still decoded whole.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return JSON.parseObject(bytes.toString("UTF-8"), OBDCheckModel.class);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // Parse errors from fastjson are runtime exceptions, so a bad file and a missing file
            // both end here with a null model.
            Logger.debug("OBD model not read: " + e);
            return null;
        }
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
        prefs().edit().putLong("check_time", checkTime).apply();
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(int errorLevel) {
        this.errorLevel = errorLevel;
        prefs().edit().putInt("error_level", errorLevel).apply();
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** "NULL" (what the dashcam sends for none) is kept as no code. */
    public void setErrorCode(String errorCode) {
        // Example: "null" and "NULL" are stored as no code, while "P0301" is kept. putString with
        // null removes the key, so load reads null back.
        this.errorCode = "NULL".equalsIgnoreCase(errorCode) ? null : errorCode;
        prefs().edit().putString("error_code", this.errorCode).apply();
    }

    /** The fault-code row: -1 no check yet, 0 no fault code, 1 a fault code. */
    public int getErrorCodeState() {
        // A time of 0 or less means no check, whatever code is stored. Example: time 0 with code
        // "P0301" still gives -1, and a set time with a null or empty code gives 0.
        if (checkTime <= 0) {
            return -1;
        }
        return TextUtils.isEmpty(errorCode) ? 0 : 1;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
