/*
 * Builds the requests of the user pages and turns their results into models. Single objects go
 * through parse and lists through parseList. Both return null for a failed call, a non-zero code,
 * missing data or data that doesn't parse, while an empty JSON array still gives an empty list, so
 * callers can tell "nothing there" from "failed". upload and editUser hand back the raw
 * HttpResult.
 */
package com.torneren.V3.user.api;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.model.Social;
import com.torneren.V3.user.account.UserApi;
import com.torneren.V3.user.model.Car;
import com.torneren.V3.user.model.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud calls of the user pages: uploads, a user's info, shares, collects and relations, the
 * car list. Synchronous: run them on a background thread. The list calls return null on failure.
 */
public final class UploadApi {

    private UploadApi() {
    }

    /**
     * Uploads a file: fields are {name, value} pairs ("type" "1" is the avatar); file is {form
     * name, file name, mime type, local path}. data of the avatar upload: {"head_url"}.
     */
    public static HttpResult upload(List<String[]> fields, String[] file) {
        // A LinkedHashMap keeps the fields in the caller's order; a repeated name keeps only its
        // last value.
        Map<String, String> params = new LinkedHashMap<>();
        for (String[] field : fields) {
            params.put(field[0], field[1]);
        }
        // The file array is read by position and needs all four entries, and each field array
        // needs two.
        return ApiClient.upload("/upload/file", params, file[0], file[1], file[2], new File(file[3]));
    }

    /**
     * The user uin, or null when the server did not send one.
     */
    public static UserInfo getUserInfo(String uin) {
        // Reuses the account call and keeps only the parsed data.
        return parse(UserApi.getUserInfo(uin), UserInfo.class);
    }

    /**
     * The posts uin shared, page by page from 1.
     */
    public static List<Social> getUserShareList(String uin, String page) {
        return parseList(ApiClient.get("/social/shares", pageParams(uin, page)), Social.class);
    }

    /**
     * The posts uin collected, page by page from 1.
     */
    public static List<Social> getUserCollectList(String uin, String page) {
        return parseList(ApiClient.get("/social/collects", pageParams(uin, page)), Social.class);
    }

    /**
     * The fans (type 100) or the followed users (type 101) of uin, page by page from 1.
     */
    public static List<UserInfo> getRelationList(String uin, int type, int page) {
        // Page and type travel as strings: type 100 and page 1 send uin, page=1 and type=100.
        Map<String, String> params = pageParams(uin, String.valueOf(page));
        params.put("type", String.valueOf(type));
        return parseList(ApiClient.get("/user/relationList", params), UserInfo.class);
    }

    /**
     * Changes attributes of the signed-in user at path (e.g. "/user/editUser" with "nick"); data:
     * the user-info JSON.
     */
    public static HttpResult editUser(String path, Map<String, String> attrs) {
        // path comes from the caller, and attrs become the form body unchanged.
        return ApiClient.post(path, attrs);
    }

    /**
     * The car series a user may choose.
     */
    public static List<Car> getCarList() {
        // Takes no parameters, so null is passed as the parameter map.
        return parseList(ApiClient.get("/car/list", null), Car.class);
    }

    /**
     * Returns a fresh HashMap on every call, so callers such as getRelationList may add to it.
     */
    private static Map<String, String> pageParams(String uin, String page) {
        Map<String, String> params = new HashMap<>();
        params.put("uin", uin);
        params.put("page", page);
        return params;
    }

    private static <T> T parse(HttpResult result, Class<T> type) {
        // Code 0 is success; anything else, or a missing result or data, gives null without
        // parsing.
        if (result == null || result.getCode() != 0 || result.getData() == null) {
            return null;
        }
        try {
            // A parse error is caught and also reported as null.
            return JSON.parseObject(result.getData(), type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static <T> List<T> parseList(HttpResult result, Class<T> type) {
        // The same checks as parse, so a failure gives null, never an empty list.
        if (result == null || result.getCode() != 0 || result.getData() == null) {
            return null;
        }
        try {
            return JSON.parseArray(result.getData(), type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
