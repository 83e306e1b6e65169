/*
 * Describes an OBD check as two lists: the rows of the result screen and the items the dashcam
 * reports. Each item names its row through sub and carries min and max as its normal range. The
 * model only stores these lists and does no checking itself. Of the nested types, only the row
 * class is Serializable, so a row can be put into a Bundle or Intent on its own, but the model and
 * its items cannot.
 */
package com.torneren.V3.model;

import java.io.Serializable;
import java.util.List;

/**
 * What an OBD check looks at (assets/obd_model.json): the subsystems shown on the result screen
 * (ids 0 cooling, 1 air intake, 2 exhaust, 3 idling; a negative id is the fault-code row) and the
 * items the dashcam reports, each with its normal range.
 */
public class OBDCheckModel {
    private List<OBDSubSystemItem> subsystem;
    private List<OBDCheckModelItem> items;

    public List<OBDSubSystemItem> getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(List<OBDSubSystemItem> subsystem) {
        this.subsystem = subsystem;
    }

    public List<OBDCheckModelItem> getItems() {
        return items;
    }

    public void setItems(List<OBDCheckModelItem> items) {
        this.items = items;
    }

    /** A row of the result screen; extra and error are filled from the last check. */
    public static class OBDSubSystemItem implements Serializable {
        private int id;
        private String name;
        private String extra;
        /** Below 0 not checked, 0 fine, above 0 something out of range. */
        private int error = -1;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public int getError() {
            return error;
        }

        public void setError(int error) {
            this.error = error;
        }
    }

    /** One OBD value: its code, name, unit, inclusive normal range and subsystem. */
    public static class OBDCheckModelItem {
        private String code;
        private String mean;
        private String unit;
        /**
         * The limits are stored as floats, so a reading given as text must be parsed to a number
         * before it can be compared with them.
         */
        private float min;
        private float max;
        /**
         * Holds a subsystem id from the row list, e.g. 0 for cooling.
         */
        private int sub;
        private int bgID;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMean() {
            return mean;
        }

        public void setMean(String mean) {
            this.mean = mean;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public float getMin() {
            return min;
        }

        public void setMin(float min) {
            this.min = min;
        }

        public float getMax() {
            return max;
        }

        public void setMax(float max) {
            this.max = max;
        }

        public int getSub() {
            return sub;
        }

        public void setSub(int sub) {
            this.sub = sub;
        }

        public int getBgID() {
            return bgID;
        }

        public void setBgID(int bgID) {
            this.bgID = bgID;
        }
    }
}
