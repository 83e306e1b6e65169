/*
 * Holds one recorded drive as the cloud sends it, with its summary numbers and its points, as a
 * plain bean. Nothing is computed here, so distance and speeds are the server's values as given.
 */
package com.torneren.V3.model;

import java.util.List;

/**
 * One drive as the cloud reports it: start and end (ms), distance (m), average and top speed
 * (km/h), the trip name the dashcam gave it (may be empty) and its points.
 */
public class RouteInfoEntity {
    private int route_id;
    /**
     * The millisecond times are kept in longs; an int would overflow past 2,147,483,647 ms, about
     * 24.8 days.
     */
    private long start_time;
    private long end_time;
    private double distance;
    private double avg_speed;
    private double max_speed;
    private String name;
    /**
     * The list is stored and returned as given, not copied, so changes made through getTracks show
     * up here.
     */
    private List<RouteTrack> tracks;

    public int getRoute_id() {
        return route_id;
    }

    public void setRoute_id(int route_id) {
        this.route_id = route_id;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getAvg_speed() {
        return avg_speed;
    }

    public void setAvg_speed(double avg_speed) {
        this.avg_speed = avg_speed;
    }

    public double getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(double max_speed) {
        this.max_speed = max_speed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RouteTrack> getTracks() {
        return tracks;
    }

    public void setTracks(List<RouteTrack> tracks) {
        this.tracks = tracks;
    }
}
