/*
 * Carries one checked OBD item between screens as a Parcelable. Code, name and value are fixed at
 * construction, and there are no setters for them. Subsystem, range text, support and error are
 * set afterwards.
 */
package com.torneren.V3.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One checked OBD item: code, name, value with its unit, its subsystem, the normal range as text,
 * whether the car supports it and whether it was out of range.
 */
public class OBDCheckResult implements Parcelable {
    private String code;
    private String mean;
    private String value;
    private int subSystem;
    private String range;
    private int bgID;
    /**
     * Starts at 1, so a result counts as supported unless it is set otherwise.
     */
    private int support = 1;
    private int error;

    public OBDCheckResult(String code, String mean, String value) {
        this.code = code;
        this.mean = mean;
        this.value = value;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * at the same place in both methods, or every field after it is read wrongly.
     */
    protected OBDCheckResult(Parcel in) {
        code = in.readString();
        mean = in.readString();
        value = in.readString();
        subSystem = in.readInt();
        range = in.readString();
        bgID = in.readInt();
        support = in.readInt();
        error = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild results from a parcel, for example from an
     * Intent extra.
     */
    public static final Creator<OBDCheckResult> CREATOR = new Creator<OBDCheckResult>() {
        @Override
        public OBDCheckResult createFromParcel(Parcel in) {
            return new OBDCheckResult(in);
        }

        @Override
        public OBDCheckResult[] newArray(int size) {
            return new OBDCheckResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(mean);
        dest.writeString(value);
        dest.writeInt(subSystem);
        dest.writeString(range);
        dest.writeInt(bgID);
        dest.writeInt(support);
        dest.writeInt(error);
    }

    @Override
    public int describeContents() {
        // 0, since no field is a file descriptor.
        return 0;
    }

    public String getCode() {
        return code;
    }

    public String getMean() {
        return mean;
    }

    public String getValue() {
        return value;
    }

    public int getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(int subSystem) {
        this.subSystem = subSystem;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public int getBgID() {
        return bgID;
    }

    public void setBgID(int bgID) {
        this.bgID = bgID;
    }

    public int getSupport() {
        return support;
    }

    public void setSupport(int support) {
        this.support = support;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
