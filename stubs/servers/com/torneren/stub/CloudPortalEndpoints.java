/*
 * STAND-IN part of the cloud server (see CloudStub): the portal web page and its upload.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStub.Reply;
import com.torneren.stub.CloudStub.Upload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud stand-in's portal page (see {@link CloudStub}): plain HTML that asks the app for the
 * login token and shares the page through the JS bridge, and takes an image upload.
 */
final class CloudPortalEndpoints {

    static final String PAGE = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Portal</title></head><body>"
            + "<p id='user'>Not signed in</p>"
            + "<button onclick=\"call('getLoginToken','')\">Sign in</button>"
            + "<button onclick=\"call('getShareShop',JSON.stringify({title:document.title,des:'Torneren portal',"
            + "link:location.href,image:''}))\">Share</button>"
            + "<form method='post' action='/portal/upload' enctype='multipart/form-data'>"
            + "<input type='file' name='file' accept='image/*'><input type='submit' value='Upload'></form>"
            + "<script>var n=0;window.onBridgeCallback=function(id,data){var r=JSON.parse(data);"
            + "if(r.data&&r.data.token){document.getElementById('user').textContent='Signed in';}};"
            + "function call(name,data){window.WebViewJavascriptBridge.send(name,data,'cb'+(n++));}</script>"
            + "</body></html>";

    private CloudPortalEndpoints() {
    }

    static void install(final CloudStub stub) {
        stub.files.put("/portal/index.html", PAGE.getBytes(StandardCharsets.UTF_8));
        stub.on("/portal/upload", request -> {
            Upload file = request.files.get("file");
            if (file == null || file.bytes.length == 0) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "No image");
            }
            List<Upload> uploads = stub.store.table("portal_uploads", ArrayList::new);
            uploads.add(file);
            JSONObject data = new JSONObject();
            data.put("name", file.fileName);
            data.put("size", file.bytes.length);
            return Reply.ok("Uploaded", data);
        });
    }
}
