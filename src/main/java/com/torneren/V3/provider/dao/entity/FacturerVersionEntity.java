/*
 * A plain bean with a getter and setter for each field. Being Serializable, it can go into Intent
 * extras or a Bundle. UpdateInfoDialog keeps it as the download button's tag.
 */
package com.torneren.V3.provider.dao.entity;

import com.torneren.V3.model.UpdateInfoEntity;

import java.io.Serializable;

/**
 * 一次版本检查的结果：type 1 为App，2 为设备固件；version 为当前版本，updateInfo 为新版本（没有则为 null）
 */
public class FacturerVersionEntity implements Serializable {
    private int type;
    private String version;
    private String model;
    private String manufacturer;
    private String buildtime;
    /**
     * UpdateInfoDialog reads its version name and description from this. When it is null, the
     * dialog falls back to its own version argument and an empty text.
     */
    private UpdateInfoEntity updateInfo;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBuildtime() {
        return buildtime;
    }

    public void setBuildtime(String buildtime) {
        this.buildtime = buildtime;
    }

    public UpdateInfoEntity getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfoEntity updateInfo) {
        this.updateInfo = updateInfo;
    }
}
