/*
 * Holds one acceleration-test sample as a plain Serializable bean; which fields are filled depends
 * on type.
 */
package com.torneren.V3.model;

import java.io.Serializable;

/**
 * One sample of an acceleration test: type 0 is an OBD speed sample (vss, km/h), type 1 a
 * G-sensor sample (x, y, z in m/s²); time in ms from the start. The dashcam's live G-sensor push
 * (41083) carries dx and dz.
 */
public class GSensorEntity implements Serializable {

    /**
     * The time and all readings are stored as text, so callers must parse them before any
     * arithmetic; only type is a number.
     */
    private String time;
    private int type;
    private String vss;
    private String z;
    private String dx;
    private String dz;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVss() {
        return vss;
    }

    public void setVss(String vss) {
        this.vss = vss;
    }

    public String getZ() {
        return z;
    }

    public void setZ(String z) {
        this.z = z;
    }

    public String getDx() {
        return dx;
    }

    public void setDx(String dx) {
        this.dx = dx;
    }

    public String getDz() {
        return dz;
    }

    public void setDz(String dz) {
        this.dz = dz;
    }
}
