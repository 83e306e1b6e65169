/*
 * STAND-IN part of the cloud server (see CloudStub): the community (posts, likes, comments, collects, reports, uploads).
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torneren.stub.CloudStore.User;
import com.torneren.stub.CloudStub.Reply;
import com.torneren.stub.CloudStub.Request;
import com.torneren.stub.CloudStub.Upload;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cloud stand-in's community calls (see {@link CloudStub}): signed file uploads, publishing,
 * the composer's config and tags, posts listed per author or collector, comments (paged by id),
 * likes with their users, collects, deleting and reporting. Posts live in the store's table
 * "social.posts" ({@link #posts}); {@link #postJson} gives a post as a viewer sees it.
 */
public final class CloudSocialEndpoints {

    /** The upload signature's key and secret the app is built with. */
    static final String APP_KEY = "YOUR_APP_KEY";
    static final String APP_SECRET = "YOUR_APP_SECRET";
    static final int CODE_NO_POST = 2001;
    static final int CODE_NOT_OWNER = 2002;
    static final int CODE_BAD_SIGN = 2003;
    static final int CODE_BAD_FILE = 2004;
    static final int CODE_TOO_LONG = 2005;
    static final int PAGE_SIZE = 10;
    static final int COMMENT_PAGE = 10;
    static final List<String> TAGS = Arrays.asList("road", "scenery", "dashcam", "night");

    /** A post. */
    public static class Post {
        public int id;
        public String uin;
        public String title;
        public String content;
        public int category;
        public long createTime;
        public final List<String> images = new ArrayList<>();
        public String videoUrl;
        public String coverUrl;
        public int videoDuration;
        public int lookups;
        public final Set<String> likers = new LinkedHashSet<>();
        public final Set<String> collectors = new LinkedHashSet<>();
        /** Oldest first. */
        public final List<Comment> comments = new ArrayList<>();
        public final List<JSONObject> reports = new ArrayList<>();
    }

    /** A comment. */
    public static class Comment {
        public int cid;
        public String uin;
        public String content;
        public long createTime;
        public final Set<String> likers = new LinkedHashSet<>();
    }

    /** An uploaded file. */
    static class StoredFile {
        String key;
        String uin;
        String name;
        String mime;
        byte[] bytes;
    }

    private CloudSocialEndpoints() {
    }

    /** id -> post, in publishing order. */
    public static Map<Integer, Post> posts(CloudStore store) {
        return store.table("social.posts", LinkedHashMap::new);
    }

    static Map<String, StoredFile> files(CloudStore store) {
        return store.table("social.files", LinkedHashMap::new);
    }

    private static int[] counters(CloudStore store) {
        return store.table("social.ids", () -> new int[]{100, 5000, 1});
    }

    static void install(final CloudStub stub) {
        final CloudStore store = stub.store;

        stub.on("/social/upload", onUser(store, (request, user) -> {
            Reply missing = CloudUserEndpoints.require(request, "app_key", "name", "size", "type", "uin", "sign");
            if (missing != null) {
                return missing;
            }
            String plain = "app_key=" + request.param("app_key") + "&name=" + request.param("name")
                    + "&size=" + request.param("size") + "&type=" + request.param("type")
                    + "&uin=" + request.param("uin");
            if (!APP_KEY.equals(request.param("app_key")) || !md5(plain + APP_SECRET).equals(request.param("sign"))
                    || !user.uin.equals(request.param("uin"))) {
                return Reply.fail(CODE_BAD_SIGN, "Bad signature");
            }
            Upload upload = request.files.get("file_name");
            if (upload == null || !String.valueOf(upload.bytes.length).equals(request.param("size"))) {
                return Reply.fail(CODE_BAD_FILE, "The file is missing or incomplete");
            }
            StoredFile file = new StoredFile();
            file.key = "f" + (counters(store)[2]++);
            file.uin = user.uin;
            file.name = upload.fileName;
            file.mime = mimeOf(upload.fileName);
            file.bytes = upload.bytes;
            files(store).put(file.key, file);
            JSONObject data = new JSONObject(true);
            data.put("url", fileUrl(stub, file.key));
            data.put("file_key", file.key);
            return Reply.ok(data);
        }));

        stub.on("/social/file", request -> {
            StoredFile file = files(store).get(request.param("key"));
            if (file == null) {
                return Reply.fail(CODE_BAD_FILE, "No such file");
            }
            return Reply.file(file.bytes, file.mime);
        });

        stub.on("/social/publish", onUser(store, (request, user) -> {
            Reply missing = CloudUserEndpoints.require(request, "title", "category", "file_keys");
            if (missing != null) {
                return missing;
            }
            String title = request.param("title");
            String content = request.has("content") ? request.param("content") : "";
            if (title.length() > 100 || content.length() > 300) {
                return Reply.fail(CODE_TOO_LONG, "Title or content too long");
            }
            Post post = new Post();
            post.category = Integer.parseInt(request.param("category"));
            for (String key : request.param("file_keys").split(",")) {
                StoredFile file = files(store).get(key);
                if (file == null || !file.uin.equals(user.uin)) {
                    return Reply.fail(CODE_BAD_FILE, "Unknown file " + key);
                }
                if (post.category == 2 && file.mime.startsWith("image/")) {
                    post.coverUrl = fileUrl(stub, key);
                } else if (post.category == 2) {
                    post.videoUrl = fileUrl(stub, key);
                } else {
                    post.images.add(fileUrl(stub, key));
                }
            }
            post.id = counters(store)[0]++;
            post.uin = user.uin;
            post.title = title;
            post.content = content;
            post.createTime = System.currentTimeMillis();
            if (request.has("video_duration")) {
                post.videoDuration = (int) Double.parseDouble(request.param("video_duration"));
            }
            posts(store).put(post.id, post);
            updateCounts(store, user.uin);
            JSONObject data = new JSONObject(true);
            data.put("id", post.id);
            data.put("share_url", shareUrl(store, post));
            return Reply.ok("Published", data);
        }));

        stub.on("/social/config", request -> {
            JSONObject data = new JSONObject(true);
            data.put("title_max", 100);
            data.put("content_max", 300);
            data.put("photo_max", 9);
            data.put("video_max_seconds", 30);
            return Reply.ok(data);
        });

        stub.on("/social/tags", request -> Reply.ok(new JSONArray(new ArrayList<Object>(TAGS))));

        for (boolean shares : new boolean[]{true, false}) {
            stub.on(shares ? "/social/shares" : "/social/collects", request -> {
                String uin = request.param("uin");
                List<Post> list = new ArrayList<>();
                for (Post post : posts(store).values()) {
                    if (shares ? post.uin.equals(uin) : post.collectors.contains(uin)) {
                        list.add(0, post);
                    }
                }
                return Reply.ok(page(store, viewer(store, request), list, request));
            });
        }

        stub.on("/social/likeUsers", request -> {
            Post post = post(store, request);
            if (post == null) {
                return Reply.fail(CODE_NO_POST, "No such post");
            }
            post.lookups++;
            JSONArray users = new JSONArray();
            for (String uin : post.likers) {
                users.add(userJson(store, uin));
            }
            return Reply.ok(users);
        });

        stub.on("/social/comments", request -> {
            Post post = post(store, request);
            if (post == null) {
                return Reply.fail(CODE_NO_POST, "No such post");
            }
            int cursor = request.has("cid") ? Integer.parseInt(request.param("cid")) : 0;
            JSONArray latest = new JSONArray();
            String viewer = viewer(store, request);
            for (int i = post.comments.size() - 1; i >= 0 && latest.size() < COMMENT_PAGE; i--) {
                Comment comment = post.comments.get(i);
                if (cursor == 0 || comment.cid < cursor) {
                    latest.add(commentJson(store, comment, viewer));
                }
            }
            if (latest.isEmpty()) {
                return Reply.ok(latest); // "[]": no (more) comments, as the post details expect
            }
            JSONObject data = new JSONObject(true);
            data.put("latest", latest);
            return Reply.ok(data);
        });

        stub.on("/social/sendComment", onPost(store, (request, user, post) -> {
            String content = request.param("content");
            if (content == null || content.isEmpty()) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Missing content");
            }
            Comment comment = new Comment();
            comment.cid = counters(store)[1]++;
            comment.uin = user.uin;
            comment.content = content;
            comment.createTime = System.currentTimeMillis();
            post.comments.add(comment);
            return Reply.ok("Sent", commentJson(store, comment, user.uin));
        }));

        stub.on("/social/like", onUser(store, (request, user) -> {
            boolean liked = "1".equals(request.param("liked"));
            Set<String> likers = null;
            if ("2".equals(request.param("type"))) {
                int cid = Integer.parseInt(request.param("id"));
                for (Post post : posts(store).values()) {
                    for (Comment comment : post.comments) {
                        if (comment.cid == cid) {
                            likers = comment.likers;
                        }
                    }
                }
            } else {
                Post post = post(store, request);
                likers = post == null ? null : post.likers;
            }
            if (likers == null) {
                return Reply.fail(CODE_NO_POST, "Nothing to like");
            }
            if (liked) {
                likers.add(user.uin);
            } else {
                likers.remove(user.uin);
            }
            return Reply.ok(null);
        }));

        stub.on("/social/collect", onPost(store, (request, user, post) -> {
            if ("1".equals(request.param("action"))) {
                post.collectors.add(user.uin);
            } else {
                post.collectors.remove(user.uin);
            }
            updateCounts(store, user.uin);
            return Reply.ok(null);
        }));

        stub.on("/social/delete", onPost(store, (request, user, post) -> {
            if (!post.uin.equals(user.uin)) {
                return Reply.fail(CODE_NOT_OWNER, "Only the author can delete a post");
            }
            posts(store).remove(post.id);
            updateCounts(store, user.uin);
            for (String collector : post.collectors) {
                updateCounts(store, collector);
            }
            return Reply.ok("Deleted", null);
        }));

        stub.on("/social/tipOff", onUser(store, (request, user) -> {
            Reply missing = CloudUserEndpoints.require(request, "category", "bid", "tid");
            if (missing != null) {
                return missing;
            }
            int category = Integer.parseInt(request.param("category"));
            if (category < 1 || category > 5) {
                return Reply.fail(CloudUserEndpoints.CODE_MISSING, "Unknown reason");
            }
            Post post = posts(store).get(Integer.parseInt(request.param("tid")));
            if (post == null) {
                return Reply.fail(CODE_NO_POST, "No such post");
            }
            JSONObject report = new JSONObject(true);
            report.put("uin", user.uin);
            report.put("category", category);
            post.reports.add(report);
            return Reply.ok("Reported", null);
        }));
    }

    static String shareUrl(CloudStore store, Post post) {
        return store.baseUrl + "/social/share?id=" + post.id;
    }

    /** A post as the viewer (a uin, or null) sees it. */
    public static JSONObject postJson(CloudStore store, Post post, String viewer) {
        JSONObject json = new JSONObject(true);
        json.put("id", post.id);
        json.put("user", userJson(store, post.uin));
        json.put("title", post.title);
        json.put("content", post.content);
        json.put("category", post.category);
        json.put("create_time", post.createTime);
        json.put("comment_count", post.comments.size());
        json.put("lookup_count", post.lookups);
        json.put("like_count", post.likers.size());
        json.put("liked", viewer != null && post.likers.contains(viewer) ? 1 : 0);
        json.put("is_collected", viewer != null && post.collectors.contains(viewer) ? 1 : 0);
        json.put("preview", post.images);
        json.put("imgs_url", post.images);
        json.put("video_url", post.videoUrl);
        json.put("share_url", shareUrl(store, post));
        JSONObject cover = new JSONObject(true);
        cover.put("count", post.category == 2 ? 1 : post.images.size());
        cover.put("url", post.category == 2 ? post.coverUrl : (post.images.isEmpty() ? null : post.images.get(0)));
        json.put("cover", cover);
        JSONArray comments = new JSONArray();
        for (int i = post.comments.size() - 1; i >= 0 && comments.size() < 3; i--) {
            comments.add(commentJson(store, post.comments.get(i), viewer));
        }
        json.put("comments", comments);
        return json;
    }

    /** The page ("page", from 1) of list as the viewer sees it. */
    static JSONArray page(CloudStore store, String viewer, List<Post> list, Request request) {
        JSONArray array = new JSONArray();
        for (Post post : CloudUserPageEndpoints.page(list, request.param("page"), PAGE_SIZE)) {
            array.add(postJson(store, post, viewer));
        }
        return array;
    }

    /** Keeps the counts of a user's info (shares, collects) in step with the posts. */
    static void updateCounts(CloudStore store, String uin) {
        User user = store.users.get(uin);
        if (user == null) {
            return;
        }
        int shares = 0;
        int collects = 0;
        for (Post post : posts(store).values()) {
            if (post.uin.equals(uin)) {
                shares++;
            }
            if (post.collectors.contains(uin)) {
                collects++;
            }
        }
        user.extra.put("share_num", shares);
        user.extra.put("collect_num", collects);
    }

    static JSONObject userJson(CloudStore store, String uin) {
        User user = store.users.get(uin);
        JSONObject json = new JSONObject(true);
        json.put("uin", uin);
        json.put("nick", user == null ? "" : user.nick);
        json.put("head_url", user == null ? "" : user.headUrl);
        return json;
    }

    static JSONObject commentJson(CloudStore store, Comment comment, String viewer) {
        JSONObject json = new JSONObject(true);
        json.put("cid", comment.cid);
        json.put("user", userJson(store, comment.uin));
        json.put("content", comment.content);
        json.put("create_time", comment.createTime);
        json.put("like_count", comment.likers.size());
        json.put("liked", viewer != null && comment.likers.contains(viewer) ? 1 : 0);
        return json;
    }

    private static String viewer(CloudStore store, Request request) {
        User user = store.userByToken(request.token);
        return user == null ? null : user.uin;
    }

    /** A call by a logged-in user. */
    private interface UserCall {
        Reply handle(Request request, User user);
    }

    /** A call on a post (param "id") by a logged-in user. */
    private interface PostCall {
        Reply handle(Request request, User user, Post post);
    }

    /** The endpoint that checks the user, then makes the call. */
    private static CloudStub.Endpoint onUser(CloudStore store, UserCall call) {
        return request -> {
            User user = store.userByToken(request.token);
            if (user == null) {
                return Reply.fail(CloudUserPageEndpoints.CODE_NOT_LOGGED_IN, "Log in first");
            }
            return call.handle(request, user);
        };
    }

    /** The endpoint that checks the user and the post, then makes the call. */
    private static CloudStub.Endpoint onPost(CloudStore store, PostCall call) {
        return onUser(store, (request, user) -> {
            Post post = post(store, request);
            if (post == null) {
                return Reply.fail(CODE_NO_POST, "No such post");
            }
            return call.handle(request, user, post);
        });
    }

    private static Post post(CloudStore store, Request request) {
        String id = request.param("id");
        if (id == null || !id.matches("-?[0-9]+")) {
            return null;
        }
        return posts(store).get(Integer.parseInt(id));
    }

    private static String fileUrl(CloudStub stub, String key) {
        return stub.getBaseUrl() + "/social/file?key=" + key;
    }

    private static String mimeOf(String name) {
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
