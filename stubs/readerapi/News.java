package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement backend's endpoints for the news screens: blogs (data key "blogs", each with a
 * "category"), discussion posts ("discussions": text, author, group or course item, likes,
 * comments, tagged users, reports), discussion groups ("discussionGroups" with their "members")
 * and the trending hashtags counted from the posts.
 */
final class News {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    private News() {
    }

    static void register(ReaderApiServer server) {
        server.route("GET", "blogslist/get", false, r -> blogs(server, r));
        server.route("GET", "blogs/description/get", false, r -> blogDescription(server, r));
        server.route("GET", "*/trendinghashtags", true, r -> trending(server, r));
        server.route("GET", "activities/organization/*", true, r -> feed(server, r, "all"));
        server.route("GET", "organization/feeds/all", false, r -> feed(server, r, "public"));
        server.route("GET", "userfeed/get", true, r -> feed(server, r, "mine"));
        server.route("GET", "commentedUserfeed/get", true, r -> feed(server, r, "commented"));
        server.route("GET", "taggedUserfeed/get", true, r -> feed(server, r, "tagged"));
        server.route("GET", "discussions/groups/get", true, r -> groups(server, r));
        server.route("POST", "discussions/post", true, r -> createPost(server, r));
        server.route("GET", "discussions/*/get", true, r -> postReply(server, r, null));
        server.route("POST", "discussions/*/comment", true, r -> postReply(server, r, "comment"));
        server.route("POST", "discussions/*/like", true, r -> postReply(server, r, "like"));
        server.route("POST", "discussions/*/report", true, r -> postReply(server, r, "report"));
    }

    /* ---------------------------------------------------------------- blogs */

    /** GET blogslist/get {limit, skip, category?} → {blogs: {data: [blog without content, newest first]}, categories: [{_id: {filter}, count}]}. */
    private static ReaderApiServer.Reply blogs(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        List<JSONObject> all = newestFirst(server.data().optJSONArray("blogs"));
        String category = r.param("category");
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject blog : all) {
            String filter = blog.optString("category");
            if (!filter.isEmpty()) {
                counts.put(filter, counts.getOrDefault(filter, 0) + 1);
            }
            if (category == null || category.isEmpty() || category.equalsIgnoreCase(filter)) {
                JSONObject row = new JSONObject(blog.toString());
                row.getJSONObject("galridex:resource").remove("galridex:content");
                chosen.add(row);
            }
        }
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            categories.put(new JSONObject().put("_id", new JSONObject().put("filter", entry.getKey())).put("count", entry.getValue()));
        }
        return ReaderApiServer.json(200, new JSONObject()
                .put("blogs", new JSONObject().put("data", page(chosen, r)))
                .put("categories", categories));
    }

    /** GET blogs/description/get {url} (a blog's galridex:url, or its _id from a link) → {blogs: {data: [blog]}}. */
    private static ReaderApiServer.Reply blogDescription(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String url = r.param("url");
        JSONArray blogs = server.data().optJSONArray("blogs");
        for (int i = 0; blogs != null && i < blogs.length(); i++) {
            JSONObject blog = blogs.getJSONObject(i);
            if (blog.getString("_id").equals(url) || blog.getJSONObject("galridex:resource").optString("galridex:url").equals(url)) {
                return ReaderApiServer.json(200, new JSONObject().put("blogs", new JSONObject().put("data", new JSONArray().put(blog))));
            }
        }
        return ReaderApiServer.json(404, ReaderApiServer.error("No blog has the url " + url, 404));
    }

    /* ---------------------------------------------------------------- discussions */

    /** GET <orgId>/trendinghashtags {limit, skip} → [{_id: hashtag, count}] over the posts the user can see, most used first. */
    private static ReaderApiServer.Reply trending(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        if (!r.vars.get(0).equals(server.organization().getString("_id"))) {
            return ReaderApiServer.json(404, ReaderApiServer.error("Unknown organization", 404));
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject post : posts(server)) {
            if (visible(server, post, r.user)) {
                Matcher m = HASHTAG.matcher(post.optString("text"));
                while (m.find()) {
                    String tag = m.group(1).toLowerCase(Locale.US);
                    counts.put(tag, counts.getOrDefault(tag, 0) + 1);
                }
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue().equals(a.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            rows.add(new JSONObject().put("_id", entry.getKey()).put("count", entry.getValue()));
        }
        return ReaderApiServer.json(200, page(rows, r));
    }

    /**
     * The feeds {limit, skip, courseId?, courseItemId?} → {data: [post, newest first], total}.
     * all: what the user can see (a course's or course item's posts when asked for); public: the
     * posts outside groups and courses; mine / commented / tagged: the user's own, commented or
     * tagged posts.
     */
    private static ReaderApiServer.Reply feed(ReaderApiServer server, ReaderApiServer.Request r, String kind) throws JSONException {
        if (kind.equals("all") && !r.vars.get(0).equals(server.organization().getString("_id"))) {
            return ReaderApiServer.json(404, ReaderApiServer.error("Unknown organization", 404));
        }
        String courseId = r.param("courseId");
        String itemId = r.param("courseItemId");
        String userId = r.user == null ? "" : r.user.getString("_id");
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject post : newestFirst(server.data().optJSONArray("discussions"))) {
            boolean keep;
            if (kind.equals("public")) {
                keep = post.optString("groupId").isEmpty() && post.optString("courseId").isEmpty();
            } else if (kind.equals("mine")) {
                keep = post.optString("createdBy").equals(userId);
            } else if (kind.equals("commented")) {
                keep = hasComment(post, userId);
            } else if (kind.equals("tagged")) {
                keep = contains(post.optJSONArray("tagged"), userId);
            } else {
                keep = visible(server, post, r.user);
            }
            if (keep && courseId != null && !courseId.isEmpty()) {
                keep = courseId.equals(post.optString("courseId")) && (itemId == null || itemId.isEmpty() || itemId.equals(post.optString("courseItemId")));
            } else if (keep && kind.equals("all")) {
                keep = post.optString("courseId").isEmpty();
            }
            if (keep) {
                chosen.add(post);
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", page(chosen, r)).put("total", chosen.size()));
    }

    /** GET discussions/groups/get → {data: [{_id, name}]} of the groups the user belongs to. */
    private static ReaderApiServer.Reply groups(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray groups = server.data().optJSONArray("discussionGroups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (contains(group.optJSONArray("members"), r.user.getString("_id"))) {
                out.put(new JSONObject().put("_id", group.getString("_id")).put("name", group.getString("name")));
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", out));
    }

    /** POST discussions/post {text, groupId? | courseId, courseItemId?} → {data: post}; the group must be one of the user's; a named course item is completed. */
    private static ReaderApiServer.Reply createPost(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String text = r.param("text");
        String groupId = r.param("groupId");
        if (text == null || text.trim().isEmpty()) {
            return ReaderApiServer.json(400, ReaderApiServer.error("The post has no text", 400));
        }
        if (groupId != null && !groupId.isEmpty() && !memberOf(server, groupId, r.user.getString("_id"))) {
            return ReaderApiServer.json(403, ReaderApiServer.error("Not a member of the group", 403));
        }
        JSONObject post = authored(r.user, text.trim())
                .put("groupId", groupId == null ? "" : groupId)
                .put("courseId", r.param("courseId") == null ? "" : r.param("courseId"))
                .put("courseItemId", r.param("courseItemId") == null ? "" : r.param("courseItemId"))
                .put("likes", new JSONArray()).put("comments", new JSONArray())
                .put("tagged", new JSONArray()).put("reports", new JSONArray());
        if (!server.data().has("discussions")) {
            server.data().put("discussions", new JSONArray());
        }
        server.data().getJSONArray("discussions").put(post);
        CourseItems.discussed(server, r, post.getString("courseId"), post.getString("courseItemId"), post.getString("_id"), null);
        return ReaderApiServer.json(200, new JSONObject().put("data", post));
    }

    /**
     * discussions/<postId>/get, /comment {text, courseItemId?} (a named item of the post's course is completed), /like (toggles the user's like), /report
     * {description} → {data: post as it now is}; 404 for a post the user cannot see.
     */
    private static ReaderApiServer.Reply postReply(ReaderApiServer server, ReaderApiServer.Request r, String action) throws JSONException {
        JSONObject post = null;
        for (JSONObject candidate : posts(server)) {
            if (candidate.getString("_id").equals(r.vars.get(0)) && visible(server, candidate, r.user)) {
                post = candidate;
            }
        }
        if (post == null) {
            return ReaderApiServer.json(404, ReaderApiServer.error("No such post", 404));
        }
        String userId = r.user.getString("_id");
        if ("comment".equals(action) || "report".equals(action)) {
            String text = r.param("comment".equals(action) ? "text" : "description");
            if (text == null || text.trim().isEmpty()) {
                return ReaderApiServer.json(400, ReaderApiServer.error("No text", 400));
            }
            JSONObject added = authored(r.user, text.trim());
            post.getJSONArray("comment".equals(action) ? "comments" : "reports").put(added);
            if ("comment".equals(action)) {
                CourseItems.discussed(server, r, post.optString("courseId"), r.param("courseItemId"), post.getString("_id"), added.getString("_id"));
            }
        } else if ("like".equals(action)) {
            JSONArray likes = post.getJSONArray("likes");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < likes.length(); i++) {
                if (!likes.getString(i).equals(userId)) {
                    kept.put(likes.getString(i));
                }
            }
            if (kept.length() == likes.length()) {
                kept.put(userId);
            }
            post.put("likes", kept);
        }
        JSONObject shown = new JSONObject(post.toString());
        shown.remove("reports");
        return ReaderApiServer.json(200, new JSONObject().put("data", shown));
    }

    /* ---------------------------------------------------------------- helpers */

    private static JSONObject authored(JSONObject user, String text) throws JSONException {
        StringBuilder id = new StringBuilder("5e04");
        while (id.length() < 24) {
            id.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("_id", id.toString()).put("text", text)
                .put("createdBy", user.getString("_id")).put("userName", user.optString("fname"))
                .put("createdDate", new JSONObject().put("$date", f.format(new Date())));
    }

    private static List<JSONObject> posts(ReaderApiServer server) throws JSONException {
        return newestFirst(server.data().optJSONArray("discussions"));
    }

    /** A post outside groups, or in a group of the user (a logged-out caller sees only the first). */
    private static boolean visible(ReaderApiServer server, JSONObject post, JSONObject user) throws JSONException {
        String groupId = post.optString("groupId");
        return groupId.isEmpty() || (user != null && memberOf(server, groupId, user.getString("_id")));
    }

    private static boolean memberOf(ReaderApiServer server, String groupId, String userId) throws JSONException {
        JSONArray groups = server.data().optJSONArray("discussionGroups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("_id").equals(groupId)) {
                return contains(groups.getJSONObject(i).optJSONArray("members"), userId);
            }
        }
        return false;
    }

    private static boolean hasComment(JSONObject post, String userId) throws JSONException {
        JSONArray comments = post.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            if (comments.getJSONObject(i).optString("createdBy").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> newestFirst(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        list.sort((a, b) -> b.optJSONObject("createdDate").optString("$date").compareTo(a.optJSONObject("createdDate").optString("$date")));
        return list;
    }

    /** The {skip, limit} slice of a list (limit 12 when not given). */
    private static JSONArray page(List<JSONObject> list, ReaderApiServer.Request r) {
        int skip = r.param("skip") == null ? 0 : Integer.parseInt(r.param("skip"));
        int limit = r.param("limit") == null ? 12 : Integer.parseInt(r.param("limit"));
        JSONArray out = new JSONArray();
        for (int i = skip; i < list.size() && i < skip + limit; i++) {
            out.put(list.get(i));
        }
        return out;
    }
}
