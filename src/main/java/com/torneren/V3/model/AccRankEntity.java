/*
 * Holds one row of an acceleration ranking or record list as plain fields with getters and
 * setters; nothing is computed here.
 */
package com.torneren.V3.model;

import java.io.Serializable;

/**
 * One acceleration test in a leaderboard or a record list: its id (opens the detail), the user,
 * the car and the time in seconds.
 */
public class AccRankEntity implements Serializable {

    private long id;
    private String nick;
    private String series_name;
    /**
     * The time is kept as text, so any sorting or arithmetic on it must parse it first.
     */
    private String score;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getSeries_name() {
        return series_name;
    }

    public void setSeries_name(String series_name) {
        this.series_name = series_name;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
