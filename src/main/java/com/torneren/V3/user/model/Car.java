/*
 * Holds the series id and name of a user's car as a Serializable part of UserInfo.
 * UserInfoHeadView shows the series name, or an empty-car text when there is no car or the name is
 * null or empty.
 */
package com.torneren.V3.user.model;

import java.io.Serializable;

/**
 * The user's car as the server keeps it (part of the user info).
 */
public class Car implements Serializable {

    private String series_id;
    private String series_name;

    public String getSeries_id() {
        return series_id;
    }

    public void setSeries_id(String series_id) {
        this.series_id = series_id;
    }

    public String getSeries_name() {
        return series_name;
    }

    public void setSeries_name(String series_name) {
        this.series_name = series_name;
    }
}
