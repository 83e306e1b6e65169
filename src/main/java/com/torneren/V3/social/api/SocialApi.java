/*
 * Wraps ApiClient for the social endpoints. Each method packs its arguments into an
 * insertion-ordered map of string fields and issues a blocking GET or POST to a fixed path,
 * returning the server's HttpResult. The presenters in this package call these methods from
 * DownloadExecutor tasks.
 */
package com.torneren.V3.social.api;

import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The community calls of the cloud server: posts and their comments, likes, collects and
 * reports, and composing a post (upload, publish, config, tags). Synchronous; null when the
 * server could not be reached.
 */
public final class SocialApi {

    private SocialApi() {
    }

    /**
     * Uploads one file: params are ordered name/value pairs (with their signature), filePart is
     * {form field, file name, MIME type, local path}.
     */
    public static HttpResult uploadFile(List<String[]> params, String[] filePart) {
        // A LinkedHashMap keeps the pairs in the given order. A repeated name keeps its first
        // position but takes the later value, and each pair must have at least two elements.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String[] pair : params) {
            fields.put(pair[0], pair[1]);
        }
        // With fewer than four entries in filePart this throws ArrayIndexOutOfBoundsException
        // before any request is made.
        return ApiClient.upload("/social/upload", fields, filePart[0], filePart[1], filePart[2],
                new File(filePart[3]));
    }

    public static HttpResult publish(Map<String, String> params) {
        return ApiClient.post("/social/publish", params);
    }

    public static HttpResult getConfig() {
        // The endpoint takes no query parameters, so null is passed instead of a map.
        return ApiClient.get("/social/config", null);
    }

    public static HttpResult getTags() {
        return ApiClient.get("/social/tags", null);
    }

    /** Reports a post: category (reason 1-5), bid and tid (the post's id). */
    public static HttpResult tipOff(Map<String, String> params) {
        return ApiClient.post("/social/tipOff", params);
    }

    /** The users who liked a post (type 1), a page of them. */
    public static HttpResult getLikedUsers(int type, int id, int page) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", String.valueOf(type));
        params.put("id", String.valueOf(id));
        params.put("page", String.valueOf(page));
        return ApiClient.get("/social/likeUsers", params);
    }

    /** {post id, cursor}: the comments after the cursor's comment id (0: the newest), {"latest":[...]}. */
    public static HttpResult getComments(Integer... params) {
        Map<String, String> query = new LinkedHashMap<>();
        // Exactly two values are read: fewer throw ArrayIndexOutOfBoundsException and extra ones
        // are ignored. A null Integer goes through String.valueOf(Object) and is sent as the text
        // "null".
        query.put("id", String.valueOf(params[0]));
        query.put("cid", String.valueOf(params[1]));
        return ApiClient.get("/social/comments", query);
    }

    /** {type, post id, content}: data is the new comment. */
    public static HttpResult sendComment(String... params) {
        Map<String, String> form = new LinkedHashMap<>();
        // Positions 0 to 2 map to type, id and content, so the varargs array needs at least three
        // entries.
        form.put("type", params[0]);
        form.put("id", params[1]);
        form.put("content", params[2]);
        return ApiClient.post("/social/sendComment", form);
    }

    public static HttpResult deleteSocial(int socialId) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("id", String.valueOf(socialId));
        return ApiClient.post("/social/delete", form);
    }

    /** Likes (liked 1) or unlikes (0) a post (type 1) or a comment (type 2). */
    public static HttpResult like(int type, int id, int liked) {
        // All three ints are sent as decimal strings; the method itself does not limit liked to 0
        // or 1.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", String.valueOf(type));
        form.put("id", String.valueOf(id));
        form.put("liked", String.valueOf(liked));
        return ApiClient.post("/social/like", form);
    }

    /** Collects (action 1) or uncollects (0) a post. */
    public static HttpResult collect(int socialId, int action) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("id", String.valueOf(socialId));
        form.put("action", String.valueOf(action));
        return ApiClient.post("/social/collect", form);
    }
}
