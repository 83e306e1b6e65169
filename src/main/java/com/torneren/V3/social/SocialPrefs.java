/*
 * Reads and writes one private SharedPreferences file. It holds the composer's draft text and two
 * server replies, each reply stored with the time it was saved. Callers ask shouldRefreshTags or
 * shouldRefreshConfig first and, after fetching, pass the raw JSON to saveTags or saveConfig.
 * getTags then reads the stored tags back.
 */
package com.torneren.V3.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the composer keeps: the draft title and content, the server's config and its tags (each
 * asked for again after a day).
 */
public final class SocialPrefs {

    private static final String PREFS = "social_prefs";
    private static final String KEY_TITLE = "draft_title";
    private static final String KEY_CONTENT = "draft_content";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_CONFIG_TIME = "config_time";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_TAGS_TIME = "tags_time";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long MAX_AGE = 24L * 60 * 60 * 1000;

    private SocialPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getSavedTitle(Context context) {
        // Returns an empty string, not null, when no draft is stored.
        return prefs(context).getString(KEY_TITLE, "");
    }

    public static String getSavedContent(Context context) {
        return prefs(context).getString(KEY_CONTENT, "");
    }

    public static Collection<String> getTags(Context context) {
        // Stored text that is missing, or that is not a JSON array of strings, gives an empty
        // list, never null.
        List<String> tags = parseTags(prefs(context).getString(KEY_TAGS, null));
        return tags == null ? new ArrayList<String>() : tags;
    }

    public static boolean shouldRefreshTags(Context context) {
        // A time never saved reads as 0, far beyond MAX_AGE, so the first check always says to
        // refresh.
        return isOld(prefs(context).getLong(KEY_TAGS_TIME, 0));
    }

    public static boolean shouldRefreshConfig(Context context) {
        return isOld(prefs(context).getLong(KEY_CONFIG_TIME, 0));
    }

    public static void saveConfig(Context context, String json) {
        // Stored without parsing, with its time stamped as now.
        prefs(context).edit().putString(KEY_CONFIG, json)
                .putLong(KEY_CONFIG_TIME, System.currentTimeMillis()).apply();
    }

    /** Keeps the server's tags (a JSON array of names); null when they could not be read. */
    public static List<String> saveTags(Context context, String json) {
        List<String> tags = parseTags(json);
        // Only readable tags are kept. A bad reply leaves the old tags and their old time in
        // place, so the next check asks again.
        if (tags != null) {
            prefs(context).edit().putString(KEY_TAGS, json)
                    .putLong(KEY_TAGS_TIME, System.currentTimeMillis()).apply();
        }
        return tags;
    }

    private static List<String> parseTags(String json) {
        if (json == null) {
            return null;
        }
        // Text that fastjson cannot read gives null, as does null input.
        try {
            return JSON.parseArray(json, String.class);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isOld(long time) {
        long age = System.currentTimeMillis() - time;
        // A negative age means the clock now reads earlier than the save, and it counts as old
        // too. A save 25 hours ago is old; one 23 hours ago is not.
        return age < 0 || age > MAX_AGE;
    }
}
