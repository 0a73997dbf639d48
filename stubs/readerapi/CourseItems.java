package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The replacement backend's endpoints for a bought course: the user's course library (with archive
 * and package members), a course's contents with the user's report, each item by type, progress,
 * submissions, certificates and the per-course device download slots. Courses are products under
 * "courses"; what a user owns is a "library" entry (with per-user expiryDate, validityText,
 * timeRemaining, archived); a package course lists its members in "galridex:courseIds"; per-user
 * progress lives in "courseReports".
 */
final class CourseItems {

    private CourseItems() {
    }

    interface CourseHandler {
        ReaderApiServer.Reply handle(JSONObject course, JSONObject entry, ReaderApiServer.Request r) throws Exception;
    }

    static void register(ReaderApiServer server) {
        server.route("GET", "v1/users/circleData/get", true, r -> "courses".equals(r.param("type")) ? library(server, r) : null);
        server.route("GET", "organizations/*/activeUsers/count", true, r -> ReaderApiServer.json(200,
                new JSONObject().put("count", server.data().getJSONArray("users").length())));
        server.route("POST", "courses/*/archive", true, r -> owned(server, r, (c, e, q) -> archive(e, true)));
        server.route("POST", "courses/*/unarchive", true, r -> owned(server, r, (c, e, q) -> archive(e, false)));
        server.route("POST", "courses/offline/sync", true, r -> sync(server, r));
        server.route("GET", "courses/*/get", true, r -> owned(server, r, (c, e, q) -> toc(server, c, q, false)));
        server.route("GET", "courses/*/report/get", true, r -> owned(server, r, (c, e, q) -> ReaderApiServer.json(200, report(server, c, q))));
        server.route("POST", "courses/*/offline/progress", true, r -> owned(server, r, (c, e, q) -> progress(server, c, q)));
        server.route("POST", "offline/courses/*/downloaded", true, r -> owned(server, r, (c, e, q) -> slot(server, c, q, true)));
        server.route("POST", "offline/courses/*/remove", true, r -> owned(server, r, (c, e, q) -> slot(server, c, q, false)));
        server.route("POST", "courses/*/time/update", true, r -> owned(server, r, (c, e, q) -> time(server, c, e, q)));
        server.route("POST", "courses/*/videos/*/completed", true, r -> owned(server, r, (c, e, q) -> complete(server, c, q, null)));
        server.route("POST", "courses/*/activities/*/submit", true, r -> owned(server, r, (c, e, q) -> complete(server, c, q, "activityData")));
        server.route("POST", "courses/*/assignments/*/submit", true, r -> owned(server, r, (c, e, q) -> complete(server, c, q, "submission")));
        server.route("GET", "v1/courses/*/certificate/details", true, r -> owned(server, r, (c, e, q) -> certificate(server, c, q)));
        for (String type : new String[]{"pdfs", "videos", "liveclasses", "articles", "assignments"}) {
            server.route("GET", "v1/courses/*/" + type + "/*/get", true, r -> owned(server, r, (c, e, q) -> item(server, c, q, type, false)));
            server.route("GET", "courses/*/" + type + "/*/get", true, r -> owned(server, r, (c, e, q) -> item(server, c, q, type, false)));
            server.route("GET", "preview/courses/*/" + type + "/*/get", false, r -> preview(server, r, type));
            server.route("GET", "v1/preview/courses/*/" + type + "/*/get", false, r -> preview(server, r, type));
        }
        server.route("GET", "courses/*/scorms/*/render/index.html", true, r -> owned(server, r, (c, e, q) -> scorm(c, q, "index.html")));
        server.route("GET", "courses/*/scorms/*/render/assets/*", true, r -> owned(server, r, (c, e, q) -> scorm(c, q, q.vars.get(2))));
        server.route("GET", "courses/*/pdfs/*/download", true, r -> owned(server, r, (c, e, q) -> ReaderApiServer.json(200,
                new JSONObject().put("url", server.root() + "courses/" + c.getString("_id") + "/pdfs/" + q.vars.get(1) + "/file"))));
        // Handed to the browser and DownloadManager, which send no session.
        server.route("GET", "courses/*/pdfs/*/file", false, r -> pdfFile(server, r));
        for (String type : new String[]{"startdiscussion", "replydiscussion"}) {
            server.route("GET", "courses/*/" + type + "/*/get", true, r -> owned(server, r, (c, e, q) -> discussion(server, c, q, type)));
        }
    }

    /* ---------------------------------------------------------------- data */

    static JSONArray array(ReaderApiServer server, String key) throws JSONException {
        if (!server.data().has(key)) {
            server.data().put(key, new JSONArray());
        }
        return server.data().getJSONArray(key);
    }

    static JSONObject course(ReaderApiServer server, String id) throws JSONException {
        JSONArray courses = array(server, "courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject c = courses.getJSONObject(i);
            if (c.getString("_id").equals(id) || id.equals(c.getJSONObject("galridex:resource").optString("galridex:url"))) {
                return c;
            }
        }
        return null;
    }

    /** The user's library entry for the course: its own, else that of an owned package holding it. */
    static JSONObject entry(ReaderApiServer server, String userId, JSONObject course) throws JSONException {
        JSONArray library = array(server, "library");
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < library.length(); i++) {
                JSONObject e = library.getJSONObject(i);
                if (!e.optString("userId").equals(userId) || !e.optString("type").equals("courses")) {
                    continue;
                }
                if (pass == 0 && e.optString("itemId").equals(course.getString("_id"))) {
                    return e;
                }
                JSONObject pack = pass == 1 ? course(server, e.optString("itemId")) : null;
                JSONArray members = pack == null ? null : pack.optJSONArray("galridex:courseIds");
                for (int k = 0; members != null && k < members.length(); k++) {
                    if (course.getString("_id").equals(members.getString(k))) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    /** Runs the handler for a course (vars[0]) the user owns; 404 / 403 otherwise. */
    static ReaderApiServer.Reply owned(ReaderApiServer server, ReaderApiServer.Request r, CourseHandler handler) throws Exception {
        JSONObject course = course(server, r.vars.get(0));
        if (course == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such course"));
        }
        JSONObject entry = entry(server, r.user.getString("_id"), course);
        if (entry == null) {
            return ReaderApiServer.json(403, new JSONObject().put("message", "This course is not in your library"));
        }
        return handler.handle(course, entry, r);
    }

    /** The course's TOC items in order, sections first then their children. */
    static List<JSONObject> items(JSONObject course) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray top = course.getJSONObject("galridex:resource").optJSONArray("galridex:items");
        for (int i = 0; top != null && i < top.length(); i++) {
            out.add(top.getJSONObject(i));
            JSONArray children = top.getJSONObject(i).optJSONArray("items");
            for (int k = 0; children != null && k < children.length(); k++) {
                out.add(children.getJSONObject(k));
            }
        }
        return out;
    }

    static JSONObject find(JSONObject course, String itemId) throws JSONException {
        for (JSONObject item : items(course)) {
            if (item.getString("id").equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /** The stored progress of the user in the course, created on first use. */
    static JSONObject stored(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r) throws JSONException {
        JSONArray reports = array(server, "courseReports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject rep = reports.getJSONObject(i);
            if (rep.getString("userId").equals(r.user.getString("_id")) && rep.getString("courseId").equals(course.getString("_id"))) {
                return rep;
            }
        }
        JSONObject rep = new JSONObject().put("userId", r.user.getString("_id")).put("courseId", course.getString("_id"))
                .put("startDate", System.currentTimeMillis()).put("totalTime", 0).put("items", new JSONObject());
        reports.put(rep);
        return rep;
    }

    static JSONObject itemState(JSONObject stored, String itemId) throws JSONException {
        JSONObject items = stored.getJSONObject("items");
        if (!items.has(itemId)) {
            items.put(itemId, new JSONObject().put("completed", false).put("totalTime", 0));
        }
        return items.getJSONObject(itemId);
    }

    /** The report the app reads: each item in order, enabled once the item before it is completed. */
    static JSONObject report(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r) throws JSONException {
        JSONObject stored = stored(server, course, r);
        JSONArray entries = new JSONArray();
        boolean enabled = true;
        boolean all = true;
        for (JSONObject item : items(course)) {
            JSONObject state = stored.getJSONObject("items").optJSONObject(item.getString("id"));
            boolean completed = state != null && state.optBoolean("completed");
            JSONObject e = new JSONObject().put("id", item.getString("id")).put("completed", completed)
                    .put("enabled", enabled || completed).put("totalTime", state == null ? 0 : state.optInt("totalTime"))
                    .put("seekTime", state == null ? 0 : state.optLong("seekTime")).put("videoType", item.optString("videoType"));
            for (String key : new String[]{"activityData", "postId", "commentId"}) {
                if (state != null && state.has(key)) {
                    e.put(key, state.get(key));
                }
            }
            entries.put(e);
            if (!item.getString("type").equals("label")) {
                enabled = completed;
                all &= completed;
            }
        }
        JSONObject report = new JSONObject().put("startDate", stored.getLong("startDate")).put("completed", all)
                .put("preCoursePercent", stored.optInt("preCoursePercent")).put("postCoursePercent", stored.optInt("postCoursePercent"))
                .put("totalTime", stored.getLong("totalTime")).put("courseItems", entries);
        if (all && course.getJSONObject("galridex:resource").optBoolean("galridex:certificate")) {
            report.put("certificateDetails", new JSONObject().put("issuedDate", System.currentTimeMillis()));
        }
        return report;
    }

    /** The TOC items as the app reads them, without their content. */
    static JSONArray outline(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = new JSONObject().put("id", item.getString("id")).put("type", item.getString("type")).put("title", item.getString("title"));
            for (String key : new String[]{"instructions", "videoType", "dripDate", "dripDays"}) {
                if (item.has(key)) {
                    row.put(key, item.get(key));
                }
            }
            if (item.has("items")) {
                row.put("items", outline(item.getJSONArray("items")));
            }
            out.put(row);
        }
        return out;
    }

    /* ---------------------------------------------------------------- handlers */

    /** GET v1/users/circleData/get {type: courses, [archived], [packageId]}: the user's courses (or a package's members). */
    static ReaderApiServer.Reply library(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String userId = r.user.getString("_id");
        boolean archived = "true".equals(r.param("archived"));
        String packageId = r.param("packageId");
        JSONArray out = new JSONArray();
        JSONArray library = array(server, "library");
        for (int i = 0; i < library.length(); i++) {
            JSONObject e = library.getJSONObject(i);
            JSONObject course = e.optString("userId").equals(userId) && e.optString("type").equals("courses")
                    ? course(server, e.optString("itemId")) : null;
            if (course == null) {
                continue;
            }
            List<JSONObject> shown = new ArrayList<>();
            if (packageId != null) {
                JSONArray members = course.getString("_id").equals(packageId) ? course.optJSONArray("galridex:courseIds") : null;
                for (int k = 0; members != null && k < members.length(); k++) {
                    if (course(server, members.getString(k)) != null) {
                        shown.add(course(server, members.getString(k)));
                    }
                }
            } else if (e.optBoolean("archived") == archived) {
                shown.add(course);
            }
            for (JSONObject c : shown) {
                JSONObject card = new JSONObject(c.toString());
                for (String key : new String[]{"expiryDate", "validityText", "timeRemaining"}) {
                    if (e.has(key)) {
                        card.put(key, e.get(key));
                    }
                }
                out.put(card);
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", new JSONObject().put("data", out)));
    }

    static ReaderApiServer.Reply archive(JSONObject entry, boolean archived) throws JSONException {
        entry.put("archived", archived);
        return ReaderApiServer.json(200, new JSONObject().put("archived", archived));
    }

    /** POST courses/offline/sync {data: [analytics session]}: kept under "courseAnalytics". */
    static ReaderApiServer.Reply sync(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray sessions = new JSONArray(r.param("data"));
        for (int i = 0; i < sessions.length(); i++) {
            array(server, "courseAnalytics").put(sessions.getJSONObject(i).put("userId", r.user.getString("_id")));
        }
        return ReaderApiServer.json(200, new JSONObject().put("synced", sessions.length()));
    }

    /** GET courses/<id>/get: the contents, live statuses, server time and the user's report. */
    static ReaderApiServer.Reply toc(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r, boolean preview) throws JSONException {
        JSONObject resource = new JSONObject(course.getJSONObject("galridex:resource").toString());
        resource.put("galridex:items", outline(resource.optJSONArray("galridex:items")));
        JSONObject live = new JSONObject();
        for (JSONObject item : items(course)) {
            if (item.getString("type").equals("liveclass")) {
                live.put(item.getString("id"), new JSONObject().put("status", liveStatus(item)));
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("galridex:resource", resource).put("liveclasses", live)
                .put("nowDate", System.currentTimeMillis()).put("reports", report(server, course, r)));
    }

    static String liveStatus(JSONObject item) {
        long now = System.currentTimeMillis();
        long start = item.optLong("startTime");
        return now < start ? "upcoming" : now < start + item.optLong("duration") * 60000 ? "live" : "ended";
    }

    /** POST courses/<id>/offline/progress {data: report}: the items completed and time spent offline are kept. */
    static ReaderApiServer.Reply progress(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r) throws JSONException {
        JSONObject offline = new JSONObject(r.param("data"));
        JSONObject stored = stored(server, course, r);
        stored.put("totalTime", Math.max(stored.getLong("totalTime"), offline.optLong("totalTime")));
        Object entries = offline.opt("courseItems");
        for (JSONObject item : items(course)) {
            String id = item.getString("id");
            JSONObject e = entries instanceof JSONObject ? ((JSONObject) entries).optJSONObject(id) : null;
            for (int i = 0; entries instanceof JSONArray && i < ((JSONArray) entries).length(); i++) {
                if (((JSONArray) entries).getJSONObject(i).optString("id").equals(id)) {
                    e = ((JSONArray) entries).getJSONObject(i);
                }
            }
            if (e != null) {
                JSONObject state = itemState(stored, id);
                state.put("completed", state.optBoolean("completed") || e.optBoolean("completed"));
                state.put("totalTime", Math.max(state.optInt("totalTime"), e.optInt("totalTime")));
                if (e.has("activityData")) {
                    state.put("activityData", e.get("activityData"));
                }
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("report", report(server, course, r)));
    }

    /**
     * POST offline/courses/<id>/downloaded {deviceId, model, [courseItemId]} takes a device slot of the
     * course (412 when the organisation's downloadsPerCourse slots are taken by other devices);
     * POST offline/courses/<id>/remove {deviceId} frees it. Both answer the user's slots.
     */
    static ReaderApiServer.Reply slot(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r, boolean take) throws JSONException {
        String courseId = course.getString("_id");
        String deviceId = r.param("deviceId");
        if (!r.user.has("downloadedCourses")) {
            r.user.put("downloadedCourses", new JSONArray());
        }
        JSONArray slots = r.user.getJSONArray("downloadedCourses");
        int used = 0;
        for (int i = slots.length() - 1; i >= 0; i--) {
            JSONObject s = slots.getJSONObject(i);
            if (!s.optString("courseId").equals(courseId)) {
                continue;
            }
            if (s.optString("deviceId").equals(deviceId)) {
                if (take) {
                    return ReaderApiServer.json(200, new JSONObject().put("downloadedCourses", slots));
                }
                slots.remove(i);
            } else {
                used++;
            }
        }
        if (take) {
            if (used >= server.organization().optInt("downloadsPerCourse", 1)) {
                return ReaderApiServer.json(412, new JSONObject().put("message", "This course is already downloaded on the allowed number of devices"));
            }
            slots.put(new JSONObject().put("courseId", courseId).put("deviceId", deviceId).put("model", r.param("model")));
        }
        return ReaderApiServer.json(200, new JSONObject().put("downloadedCourses", slots));
    }

    /** POST courses/<id>/time/update {itemId, time}: adds the time; a viewing-hour course answers {timeRemaining}. */
    static ReaderApiServer.Reply time(ReaderApiServer server, JSONObject course, JSONObject entry, ReaderApiServer.Request r) throws JSONException {
        int seconds = Integer.parseInt(r.param("time"));
        JSONObject stored = stored(server, course, r);
        stored.put("totalTime", stored.getLong("totalTime") + seconds);
        JSONObject state = itemState(stored, r.param("itemId"));
        state.put("totalTime", state.optInt("totalTime") + seconds);
        JSONObject out = new JSONObject();
        if (entry.has("timeRemaining")) {
            entry.put("timeRemaining", Math.max(0, entry.getInt("timeRemaining") - seconds));
            out.put("timeRemaining", entry.getInt("timeRemaining"));
        }
        return ReaderApiServer.json(200, out);
    }

    /** Marks the item (vars[1]) completed; activities keep their data, assignments their submission. */
    static ReaderApiServer.Reply complete(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r, String dataKey) throws JSONException {
        String itemId = r.vars.get(1);
        if (find(course, itemId) == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such item"));
        }
        JSONObject state = itemState(stored(server, course, r), itemId).put("completed", true);
        if ("activityData".equals(dataKey)) {
            String data = r.param("data");
            state.put(dataKey, data.trim().startsWith("{") ? new JSONObject(data) : new JSONObject().put("data", data));
        } else if (dataKey != null) {
            state.put(dataKey, new JSONObject().put("data", r.param("data")).put("submittedDate", System.currentTimeMillis()));
        }
        return ReaderApiServer.json(200, state.has("submission") ? new JSONObject().put("submission", state.get("submission")) : new JSONObject());
    }

    /** GET courses/<id>/startdiscussion|replydiscussion/<itemId>/get: records the discussion item in the user's report. */
    static ReaderApiServer.Reply discussion(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r, String type) throws JSONException {
        JSONObject item = find(course, r.vars.get(1));
        if (item == null || !item.getString("type").equals(type)) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such item"));
        }
        return ReaderApiServer.json(200, itemState(stored(server, course, r), item.getString("id")));
    }

    /**
     * A discussion post (or a comment, with its id) that names an item of a course the user owns
     * marks that item completed with the post's (comment's) id; an empty item id marks nothing.
     */
    static void discussed(ReaderApiServer server, ReaderApiServer.Request r, String courseId, String itemId, String postId, String commentId) throws JSONException {
        JSONObject course = courseId.isEmpty() || itemId == null || itemId.isEmpty() ? null : course(server, courseId);
        if (course == null || find(course, itemId) == null || entry(server, r.user.getString("_id"), course) == null) {
            return;
        }
        JSONObject state = itemState(stored(server, course, r), itemId).put("completed", true).put("postId", postId);
        if (commentId != null) {
            state.put("commentId", commentId);
        }
    }

    /** GET courses/<id>/pdfs/<itemId>/file: a PDF of the item's pages. */
    static ReaderApiServer.Reply pdfFile(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject course = course(server, r.vars.get(0));
        JSONObject item = course == null ? null : find(course, r.vars.get(1));
        if (item == null || !item.getString("type").equals("pdf")) {
            return ReaderApiServer.text(404, "Not found");
        }
        String title = course.getJSONObject("galridex:resource").optString("galridex:title");
        return new ReaderApiServer.Reply(200, Readers.pdf(title + " - " + item.getString("title"), 2), "application/pdf");
    }

    /** A file of a SCORM item's package (its "files"), by name. */
    static ReaderApiServer.Reply scorm(JSONObject course, ReaderApiServer.Request r, String name) throws JSONException {
        JSONObject item = find(course, r.vars.get(1));
        JSONObject files = item == null ? null : item.optJSONObject("files");
        if (files == null || !files.has(name)) {
            return ReaderApiServer.text(404, "Not found");
        }
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "application/javascript" : "application/octet-stream";
        return new ReaderApiServer.Reply(200, files.getString(name), type + "; charset=utf-8");
    }

    /** GET v1/courses/<id>/certificate/details: ready once every item is completed, for certificate courses. */
    static ReaderApiServer.Reply certificate(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r) throws JSONException {
        if (!course.getJSONObject("galridex:resource").optBoolean("galridex:certificate")) {
            return ReaderApiServer.json(200, new JSONObject().put("response", "true").put("message", "").put("certificateDetails", false));
        }
        boolean done = report(server, course, r).getBoolean("completed");
        return ReaderApiServer.json(200, new JSONObject().put("response", "true").put("certificateDetails", done)
                .put("message", done ? "Your certificate is ready." : "Complete every item of the course to get your certificate."));
    }

    /** The preview of an item listed among the course's sample sections. */
    static ReaderApiServer.Reply preview(ReaderApiServer server, ReaderApiServer.Request r, String type) throws JSONException {
        JSONObject course = course(server, r.vars.get(0));
        JSONArray sample = course == null ? null : course.optJSONArray("sampleSectionIds");
        for (int i = 0; sample != null && i < sample.length(); i++) {
            if (sample.getString(i).equals(r.vars.get(1))) {
                return item(server, course, r, type, true);
            }
        }
        return ReaderApiServer.json(403, new JSONObject().put("message", "This item has no preview"));
    }

    /** One item by type: pdfs {url,...}, videos / liveclasses / articles / assignments {galridex:resource ...}. */
    static ReaderApiServer.Reply item(ReaderApiServer server, JSONObject course, ReaderApiServer.Request r, String type, boolean preview) throws JSONException {
        JSONObject item = find(course, r.vars.get(1));
        if (item == null || !(type.equals(item.getString("type") + "s") || type.equals("liveclasses") && item.getString("type").equals("liveclass")
                || type.equals("videos") && item.getString("type").equals("audio")
                || type.equals("articles") && item.getString("type").matches("article|activity|form"))) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such item"));
        }
        String id = item.getString("id");
        JSONObject resource = new JSONObject().put("galridex:title", item.getString("title"));
        switch (type) {
            case "pdfs":
                return ReaderApiServer.json(200, new JSONObject().put("url", server.root() + "courses/" + course.getString("_id") + "/pdfs/" + id + "/file")
                        .put("allowDownload", !preview && item.optBoolean("allowDownload")).put("allowWatermark", item.optBoolean("allowWatermark")));
            case "videos":
                String videoType = item.optString("videoType", "upload");
                resource.put("galridex:type", videoType).put("galridex:completed", true).put("galridex:description", item.optString("description"));
                resource.put("galridex:" + videoType + "Link", item.optString(videoType + "Link"));
                return ReaderApiServer.json(200, new JSONObject().put("galridex:resource", resource));
            case "liveclasses":
                String status = liveStatus(item);
                resource.put("galridex:type", item.optString("liveType", "liveclass")).put("galridex:link", item.optString("link"))
                        .put("galridex:preClassMessage", item.optString("preClassMessage")).put("galridex:postClassMessage", item.optString("postClassMessage"))
                        .put("galridex:startTime", item.optLong("startTime")).put("galridex:isLive", status.equals("live"))
                        .put("galridex:streamEnded", status.equals("ended"));
                return ReaderApiServer.json(200, new JSONObject().put("galridex:resource", resource).put("url", item.optString("link"))
                        .put("secondsTillLive", Math.max(0, (item.optLong("startTime") - System.currentTimeMillis()) / 1000)));
            case "articles":
                if (preview) {
                    return ReaderApiServer.text(200, item.optString("content"));
                }
                resource.put("galridex:content", item.optString("content")).put("galridex:allowPrint", item.optBoolean("allowPrint"));
                // The reader takes the content from the top level when online and from the resource offline.
                return ReaderApiServer.json(200, new JSONObject().put("galridex:resource", resource)
                        .put("galridex:content", item.optString("content")).put("galridex:allowPrint", item.optBoolean("allowPrint")));
            default:
                resource.put("galridex:content", item.optString("content"));
                JSONObject out = new JSONObject().put("galridex:resource", resource);
                JSONObject state = preview ? null : stored(server, course, r).getJSONObject("items").optJSONObject(id);
                if (state != null && state.has("submission")) {
                    out.put("submission", state.get("submission"));
                }
                return ReaderApiServer.json(200, out);
        }
    }
}
