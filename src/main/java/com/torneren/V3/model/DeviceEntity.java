/*
 * Carries one cloud device entry, a numeric server id and its display name, as a plain bean with
 * no logic.
 */
package com.torneren.V3.model;

/**
 * A dashcam the cloud knows for the signed-in user: its server id and the name shown for it.
 */
public class DeviceEntity {
    private int device_id;
    private String mark;

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }
}
