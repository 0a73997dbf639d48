package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The replacement backend's endpoints for the readers screens: a book's table of contents, the
 * free sample pages of a book (small PDFs made from the book's TOC), the user's bookmarks and
 * highlights, the user's videos by category with their HLS master playlists, and video watching sessions.
 */
final class Readers {

    private Readers() {
    }

    static void register(ReaderApiServer server) {
        server.route("GET", "books/*/toc", false, r -> toc(server, r));
        server.route("GET", "free/pdf/books/*/*", false, r -> samplePage(server, r));
        server.route("GET", "activities/books/*", true, r -> annotations(server, r));
        server.route("POST", "activities/*/delete", true, r -> deleteAnnotation(server, r));
        server.route("GET", "v1/users/circleData/get", true, r -> "videos".equals(r.param("type")) ? myVideos(server, r) : null);
        server.route("GET", "videos/*/index.m3u8", true, r -> master(server, r));
        server.route("POST", "users/videoSession/create", true, r -> videoSession(server, r, true));
        server.route("POST", "users/videoSession/time/update", true, r -> videoSession(server, r, false));
    }

    /** The book whose file id (eid, else _id) or _id is given, or null. */
    private static JSONObject book(ReaderApiServer server, String id) throws JSONException {
        JSONArray books = server.data().optJSONArray("books");
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (id.equals(eid(book)) || id.equals(book.getString("_id"))) {
                return book;
            }
        }
        return null;
    }

    private static String eid(JSONObject book) throws JSONException {
        return book.optString("eid", book.getString("_id"));
    }

    /** GET books/<bookIdExist or _id>/toc → {"chapterIds": [section ids in reading order], "toc": [{id, label, branch}]}. */
    private static ReaderApiServer.Reply toc(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject book = book(server, r.vars.get(0));
        JSONObject toc = book == null ? null : server.data().getJSONObject("bookTocs").optJSONObject(eid(book));
        if (toc == null) {
            return ReaderApiServer.json(404, ReaderApiServer.error("No such book", 404));
        }
        return ReaderApiServer.json(200, toc);
    }

    /** GET free/pdf/books/<bookIdExist>/<sectionId>: a PDF of the section, only for the book's sample sections. */
    private static ReaderApiServer.Reply samplePage(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject book = book(server, r.vars.get(0));
        String section = r.vars.get(1);
        JSONObject toc = book == null ? null : server.data().getJSONObject("bookTocs").optJSONObject(eid(book));
        if (toc == null) {
            return ReaderApiServer.json(404, ReaderApiServer.error("No such book", 404));
        }
        JSONArray sample = book.optJSONArray("sampleSectionIds");
        boolean inSample = false;
        for (int i = 0; sample != null && i < sample.length(); i++) {
            inSample |= sample.getString(i).equals(section);
        }
        String label = label(toc.getJSONArray("toc"), section);
        if (!inSample || label == null) {
            return ReaderApiServer.json(403, ReaderApiServer.error("This section is not part of the free sample", 403));
        }
        String title = book.getJSONObject("galridex:resource").optString("galridex:title");
        return new ReaderApiServer.Reply(200, pdf(title + " - " + label, 2), "application/pdf");
    }

    private static String label(JSONArray nodes, String id) throws JSONException {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String found = id.equals(node.getString("id")) ? node.getString("label") : label(node.optJSONArray("branch"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A small valid PDF (ASCII only) of the given number of pages, each showing the heading and its page number. */
    static String pdf(String heading, int pages) {
        String text = heading.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        Map<Integer, String> objects = new LinkedHashMap<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            int page = 4 + 2 * p;
            kids.append(page).append(" 0 R ");
            String content = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj 0 -30 Td (Page " + (p + 1) + " of " + pages + ") Tj ET";
            objects.put(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            objects.put(page + 1, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        objects.put(1, "<< /Type /Catalog /Pages 2 0 R >>");
        objects.put(2, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.put(3, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        int count = 3 + 2 * pages;
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        long[] offsets = new long[count + 1];
        for (int n = 1; n <= count; n++) {
            offsets[n] = out.length();
            out.append(n).append(" 0 obj\n").append(objects.get(n)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(count + 1).append("\n0000000000 65535 f \n");
        for (int n = 1; n <= count; n++) {
            out.append(String.format(Locale.US, "%010d 00000 n \n", offsets[n]));
        }
        out.append("trailer\n<< /Size ").append(count + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString();
    }

    /** GET activities/books/<bookIdExist> {type = "bookmark" | "highlight"} → {"data": [the user's annotations of that type]}. */
    private static ReaderApiServer.Reply annotations(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String userId = r.user.getString("_id");
        JSONArray all = server.data().optJSONArray("annotations");
        JSONArray mine = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (userId.equals(a.optString("userId")) && r.vars.get(0).equals(a.optString("bookId"))
                    && (r.param("type") == null || r.param("type").equals(a.optString("type")))) {
                mine.put(a);
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", mine));
    }

    /** POST activities/<id>/delete: removes one of the user's annotations. */
    private static ReaderApiServer.Reply deleteAnnotation(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray all = server.data().optJSONArray("annotations");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getString("_id").equals(r.vars.get(0)) && a.optString("userId").equals(r.user.getString("_id"))) {
                all.remove(i);
                return ReaderApiServer.json(200, new JSONObject().put("message", "Deleted"));
            }
        }
        return ReaderApiServer.json(404, ReaderApiServer.error("No such annotation", 404));
    }

    /**
     * GET v1/users/circleData/get {type = "videos", queryData, categoryLevel, isVerticalFilters, limit, skip}:
     * the videos the user owns that match queryData (dotted keys into the product), and, grouped by
     * the next category level (galridex:filter<categoryLevel+1>), the counts of those videos.
     */
    private static ReaderApiServer.Reply myVideos(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String userId = r.user.getString("_id");
        JSONObject query = new JSONObject(r.param("queryData") == null || r.param("queryData").isEmpty() ? "{}" : r.param("queryData"));
        int level = Integer.parseInt(r.param("categoryLevel") == null ? "0" : r.param("categoryLevel"));
        int skip = Integer.parseInt(r.param("skip") == null ? "0" : r.param("skip"));
        int limit = Integer.parseInt(r.param("limit") == null ? "100" : r.param("limit"));
        String groupKey = "galridex:resource.galridex:filter" + (level + 1);
        JSONArray library = server.data().optJSONArray("library");
        JSONArray videos = server.data().optJSONArray("videos");
        JSONArray matching = new JSONArray();
        Map<String, Integer> groups = new LinkedHashMap<>();
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (!owns(library, userId, video.getString("_id")) || !matches(video, query)) {
                continue;
            }
            if ("upload".equals(video.getJSONObject("galridex:resource").optString("galridex:type"))) {
                video.getJSONObject("galridex:resource").put("galridex:link", server.root() + "videos/" + video.getString("_id") + "/index.m3u8");
            }
            matching.put(video);
            Object group = path(video, groupKey);
            if (group != null) {
                groups.merge(group.toString(), 1, Integer::sum);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = skip; i < matching.length() && page.length() < limit; i++) {
            page.put(matching.get(i));
        }
        JSONArray filters = new JSONArray();
        if ("true".equals(r.param("isVerticalFilters"))) {
            for (Map.Entry<String, Integer> g : groups.entrySet()) {
                filters.put(new JSONObject().put("_id", new JSONObject().put(groupKey, g.getKey())).put("count", g.getValue()));
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("verticalFilters", filters)
                .put("data", new JSONObject().put("data", page).put("total", matching.length())));
    }

    /**
     * GET videos/<id>/index.m3u8 (auth in the query): the HLS master playlist of an owned uploaded video, one
     * variant per rung of the 16:9 ladder up to the source's height, its bandwidth from its pixel count.
     */
    private static ReaderApiServer.Reply master(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray videos = server.data().optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (video.getString("_id").equals(r.vars.get(0)) && owns(server.data().optJSONArray("library"), r.user.getString("_id"), r.vars.get(0))) {
                StringBuilder playlist = new StringBuilder("#EXTM3U\n");
                for (int height : new int[]{240, 360, 480, 720, 1080}) {
                    int width = height * 16 / 9 / 2 * 2;
                    if (height <= video.optInt("height")) {
                        playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(width * height * 3).append(",RESOLUTION=").append(width)
                                .append('x').append(height).append('\n').append(height).append("p/index.m3u8\n");
                    }
                }
                return new ReaderApiServer.Reply(200, playlist.toString(), "application/vnd.apple.mpegurl");
            }
        }
        return ReaderApiServer.json(404, new JSONObject().put("message", "No such video"));
    }

    private static boolean owns(JSONArray library, String userId, String itemId) throws JSONException {
        for (int i = 0; library != null && i < library.length(); i++) {
            JSONObject entry = library.getJSONObject(i);
            if (userId.equals(entry.optString("userId")) && itemId.equals(entry.optString("itemId")) && "videos".equals(entry.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject item, JSONObject query) throws JSONException {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = path(item, key);
            if (value == null || !value.toString().equals(query.get(key).toString())) {
                return false;
            }
        }
        return true;
    }

    /** The value at a dotted path such as "galridex:resource.galridex:filter1", or null. */
    private static Object path(JSONObject item, String dotted) {
        Object at = item;
        for (String key : dotted.split("\\.")) {
            at = at instanceof JSONObject ? ((JSONObject) at).opt(key) : null;
        }
        return at == null || at == JSONObject.NULL || at.toString().isEmpty() ? null : at;
    }

    /** POST users/videoSession/create {videoId, videoTitle, videoType, pubId} and users/videoSession/time/update {videoId, time}. */
    private static ReaderApiServer.Reply videoSession(ReaderApiServer server, ReaderApiServer.Request r, boolean create) throws JSONException {
        String userId = r.user.getString("_id");
        String videoId = r.param("videoId");
        if (videoId == null || videoId.isEmpty()) {
            return ReaderApiServer.json(400, ReaderApiServer.error("videoId is required", 400));
        }
        JSONObject data = server.data();
        if (!data.has("videoSessions")) {
            data.put("videoSessions", new JSONArray());
        }
        JSONArray sessions = data.getJSONArray("videoSessions");
        JSONObject session = null;
        for (int i = sessions.length() - 1; i >= 0 && session == null; i--) {
            JSONObject s = sessions.getJSONObject(i);
            if (userId.equals(s.getString("userId")) && videoId.equals(s.getString("videoId"))) {
                session = s;
            }
        }
        if (create || session == null) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            session = new JSONObject().put("userId", userId).put("videoId", videoId).put("videoTitle", r.param("videoTitle"))
                    .put("videoType", r.param("videoType")).put("time", 0).put("createdDate", iso.format(new Date()));
            sessions.put(session);
        }
        if (!create) {
            session.put("time", session.getInt("time") + Integer.parseInt(r.param("time") == null ? "0" : r.param("time")));
        }
        return ReaderApiServer.json(200, new JSONObject().put("time", session.getInt("time")));
    }
}
