/*
 * Carries one user's profile as plain fields behind getters and setters: nickname, avatar address,
 * counts, the car and the best acceleration test. UserInfoHeadView reads it to fill the home-page
 * header. Because it is Serializable, every field, Car included, travels with it when it is put in
 * an Intent extra.
 */
package com.torneren.V3.user.model;

import java.io.Serializable;

/**
 * A user as the server describes it (the data of the user-info call); passed between screens as a
 * Serializable extra.
 */
public class UserInfo implements Serializable {

    private String uin;
    private String nick;
    private String head_url;
    /**
     * Each count is 0 when it was never set. The header shows fans_num and attention_num as plain
     * numbers.
     */
    private int share_num;
    private int collect_num;
    private int fans_num;
    private int attention_num;
    /**
     * May be null. The header then shows its empty-car text.
     */
    private Car car;
    /** The user's best acceleration test: its id (0: none) and time in seconds. */
    private long acc_id;
    /**
     * The header puts this into a format string as the score text. Null or empty shows the
     * no-score text instead.
     */
    private String acc_score;

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getHead_url() {
        return head_url;
    }

    public void setHead_url(String head_url) {
        this.head_url = head_url;
    }

    public int getShare_num() {
        return share_num;
    }

    public void setShare_num(int share_num) {
        this.share_num = share_num;
    }

    public int getCollect_num() {
        return collect_num;
    }

    public void setCollect_num(int collect_num) {
        this.collect_num = collect_num;
    }

    public int getFans_num() {
        return fans_num;
    }

    public void setFans_num(int fans_num) {
        this.fans_num = fans_num;
    }

    public int getAttention_num() {
        return attention_num;
    }

    public void setAttention_num(int attention_num) {
        this.attention_num = attention_num;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public long getAcc_id() {
        return acc_id;
    }

    public void setAcc_id(long acc_id) {
        this.acc_id = acc_id;
    }

    public String getAcc_score() {
        return acc_score;
    }

    public void setAcc_score(String acc_score) {
        this.acc_score = acc_score;
    }
}
