/*
 * Fetches one test's detail by id, or parses a reply already received, into AccDetailEntity
 * through fastjson's setter binding. Both entry points share one success rule and one failure
 * result, null, so callers need to test only for null. ScoreRate holds the entries of the two
 * comparison lists.
 */
package com.torneren.V3.more.accelerate.util;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.AccRankEntity;
import com.torneren.V3.model.GSensorEntity;
import com.torneren.V3.model.HttpResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Loads one acceleration test from the server by id ("/miniClient/detail").
 */
public final class AccelerateDetailParseUtil {

    private AccelerateDetailParseUtil() {
    }

    /** The test, or null when the server could not be reached or has no such test. Blocking. */
    public static AccDetailEntity parse(long id) {
        // The id goes out as a single string query parameter.
        return parse(ApiClient.get("/miniClient/detail", Collections.singletonMap("id", String.valueOf(id))));
    }

    /** The detail in a server reply, or null. */
    static AccDetailEntity parse(HttpResult result) {
        // Only code 0 with data present counts as success. This overload is package-private so
        // that AccelerateDetailLoader can reuse it for its upload reply.
        if (result == null || result.getCode() != 0 || result.getData() == null) {
            return null;
        }
        try {
            // Malformed JSON becomes null as well, so a bad reply looks the same to callers as an
            // unreachable server.
            return JSON.parseObject(result.getData(), AccDetailEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A test as the server describes it: total and part times in seconds (0–30, 30–60, 60–100
     * km/h), the date (ms), the share of tests it beats (%), the screenshot, the leaderboard's top,
     * how it compares (same car model, same time) and the recorded samples.
     */
    public static class AccDetailEntity implements Serializable {
        /**
         * Field names match the server's JSON keys through their setters, so renaming a field or
         * setter stops it from being filled.
         */
        private long id;
        /**
         * The times and the share arrive as strings in the server's own format; parse them before
         * doing any arithmetic.
         */
        private String score;
        private String score1;
        private String score2;
        private String score3;
        /**
         * Time is in milliseconds, unlike the score fields, which are in seconds.
         */
        private long time;
        private String scoreRate;
        private String miniPicUrl;
        /**
         * The leaderboard top uses the same AccRankEntity type as the pages of
         * AccelerateRankParseUtil.
         */
        private List<AccRankEntity> topLimit;
        private List<ScoreRate> carCompareScore;
        private List<ScoreRate> sameScoreCompare;
        /**
         * The underscore name follows the JSON key "obd_data", the same key the loader uploads;
         * getObd_data and setObd_data carry the binding.
         */
        private List<GSensorEntity> obd_data;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getScore1() {
            return score1;
        }

        public void setScore1(String score1) {
            this.score1 = score1;
        }

        public String getScore2() {
            return score2;
        }

        public void setScore2(String score2) {
            this.score2 = score2;
        }

        public String getScore3() {
            return score3;
        }

        public void setScore3(String score3) {
            this.score3 = score3;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getScoreRate() {
            return scoreRate;
        }

        public void setScoreRate(String scoreRate) {
            this.scoreRate = scoreRate;
        }

        public String getMiniPicUrl() {
            return miniPicUrl;
        }

        public void setMiniPicUrl(String miniPicUrl) {
            this.miniPicUrl = miniPicUrl;
        }

        public List<AccRankEntity> getTopLimit() {
            return topLimit;
        }

        public void setTopLimit(List<AccRankEntity> topLimit) {
            this.topLimit = topLimit;
        }

        public List<ScoreRate> getCarCompareScore() {
            return carCompareScore;
        }

        public void setCarCompareScore(List<ScoreRate> carCompareScore) {
            this.carCompareScore = carCompareScore;
        }

        public List<ScoreRate> getSameScoreCompare() {
            return sameScoreCompare;
        }

        public void setSameScoreCompare(List<ScoreRate> sameScoreCompare) {
            this.sameScoreCompare = sameScoreCompare;
        }

        public List<GSensorEntity> getObd_data() {
            return obd_data;
        }

        public void setObd_data(List<GSensorEntity> obd_data) {
            this.obd_data = obd_data;
        }
    }

    /** One bar of a comparison: a label and a share in percent. */
    public static class ScoreRate implements Serializable {
        /**
         * Rate is a percentage in the 0–100 range, kept as a float so fractional shares survive
         * parsing.
         */
        private String name;
        private float rate;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public float getRate() {
            return rate;
        }

        public void setRate(float rate) {
            this.rate = rate;
        }
    }
}
