/*
 * Builds web page addresses against the server's base address and gives the server's host name. It
 * also parses a page's share data into a ShareEntity and URL-encodes values as UTF-8. The
 * addresses and the host both come from ApiClient, so they follow its base address.
 */
package com.torneren.V3.webview;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.ShareEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网页地址与网页数据
 */
public class WebUrlUtil {

    /** 门户页面（在服务器上） */
    public static final String PORTAL_PATH = "/portal/index.html";

    /** 相对路径按服务器地址补全，完整地址不变 */
    public static String buildUrl(Context context, String url) {
        // Only a leading slash marks a relative path, as in PORTAL_PATH. url must not be null.
        return url.startsWith("/") ? ApiClient.url(url) : url;
    }

    /** 服务器的主机名：它的页面也是门户页面 */
    public static String getPortalHost() {
        // Uri.getHost gives null when the base address has no host part.
        return Uri.parse(ApiClient.getBaseUrl()).getHost();
    }

    /**
     * 网页的分享数据 {"title","des","link","image"}，无法解析时为 null
     */
    public static ShareEntity parseShareEntity(String json) {
        try {
            JSONObject data = JSON.parseObject(json);
            // Without a link there is nothing to share, so the data is rejected.
            if (data == null || data.getString("link") == null) {
                return null;
            }
            ShareEntity entity = new ShareEntity();
            entity.setShareType(1);
            entity.setTitle(data.getString("title"));
            entity.setDes(data.getString("des"));
            entity.setLink(data.getString("link"));
            entity.setImage(data.getString("image"));
            return entity;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * URL 编码
     *
     * @param spaceAsPlus 空格编码为 "+"，否则为 "%20"
     */
    public static String encode(String value, boolean spaceAsPlus) {
        if (value == null) {
            return "";
        }
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            // URLEncoder writes a space as "+" and a real "+" as "%2B", so the replace touches
            // only spaces: "a b+c" gives "a%20b%2Bc".
            return spaceAsPlus ? encoded : encoded.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
