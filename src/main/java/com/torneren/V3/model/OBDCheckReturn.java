/*
 * Holds one item of the dashcam's check report as two strings with no parsing, so a caller must
 * look for the not-supported text before reading the value as a number.
 */
package com.torneren.V3.model;

/**
 * One item the dashcam reports during an OBD check (41079 "item" data): its code and value as
 * text (the value may say "ECU not support").
 */
public class OBDCheckReturn {
    private String code;
    private String value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
