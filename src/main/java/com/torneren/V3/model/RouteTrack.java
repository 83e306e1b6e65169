/*
 * Holds one route point as plain fields: the coordinates as doubles and the speed as a whole
 * number of km/h.
 */
package com.torneren.V3.model;

/**
 * One point of a route: latitude, longitude and speed (km/h).
 */
public class RouteTrack {
    private double la;
    private double ln;
    private int sp;

    public double getLa() {
        return la;
    }

    public void setLa(double la) {
        this.la = la;
    }

    public double getLn() {
        return ln;
    }

    public void setLn(double ln) {
        this.ln = ln;
    }

    public int getSp() {
        return sp;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }
}
