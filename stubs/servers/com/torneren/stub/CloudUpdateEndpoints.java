/*
 * STAND-IN part of the cloud server (see CloudStub): app and firmware versions and their files.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStub.Reply;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud stand-in's version calls (see {@link CloudStub}): the newest app and firmware
 * packages, each with its file served under /files/, its size and MD5.
 */
public final class CloudUpdateEndpoints {

    private CloudUpdateEndpoints() {
    }

    /** A published package: type 1 app (version is the version code), type 2 firmware. */
    static final class Version {
        int type;
        String manufacturer;
        String model;
        String version;
        String name;
        String path;
        String md5;
        long size;
    }

    static void install(final CloudStub stub) {
        stub.on("/version/check", request -> {
            List<Version> versions = versions(stub);
            for (int i = versions.size() - 1; i >= 0; i--) {
                Version v = versions.get(i);
                boolean newer;
                if ("1".equals(request.param("type")) && v.type == 1) {
                    newer = Integer.parseInt(v.version) > Integer.parseInt(request.param("version_code"));
                } else if ("2".equals(request.param("type")) && v.type == 2) {
                    newer = v.manufacturer.equals(request.param("manufacturer")) && v.model.equals(request.param("model"))
                            && v.version.compareTo(String.valueOf(request.param("version"))) > 0;
                } else {
                    continue;
                }
                if (!newer) {
                    return Reply.ok(null);
                }
                JSONObject info = new JSONObject();
                info.put("version_code", v.type == 1 ? v.version : v.model + "-" + v.version);
                info.put("version_name", v.name);
                info.put("download_url", stub.getBaseUrl() + v.path);
                info.put("size", v.size);
                info.put("desc", "Version " + v.name);
                info.put("md5", v.md5);
                return Reply.ok(info);
            }
            return Reply.ok(null);
        });
    }

    private static List<Version> versions(CloudStub stub) {
        return stub.store.table("versions", ArrayList::new);
    }

    /** Publishes an app package with this version code and name. */
    public static void publishApp(CloudStub stub, int versionCode, String name, byte[] apk) {
        publish(stub, 1, null, null, String.valueOf(versionCode), name, "/files/app-" + versionCode + ".apk", apk);
    }

    /** Publishes a firmware for the devices of this manufacturer and model. */
    public static void publishFirmware(CloudStub stub, String manufacturer, String model, String version,
                                       byte[] image) {
        publish(stub, 2, manufacturer, model, version, model + "-" + version,
                "/files/" + manufacturer + "_" + model + "-" + version + ".fex", image);
    }

    private static void publish(CloudStub stub, int type, String manufacturer, String model, String version,
                                String name, String path, byte[] content) {
        Version v = new Version();
        v.type = type;
        v.manufacturer = manufacturer;
        v.model = model;
        v.version = version;
        v.name = name;
        v.path = path;
        v.size = content.length;
        try {
            v.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        stub.files.put(path, content);
        synchronized (stub.store) {
            versions(stub).add(v);
        }
    }
}
