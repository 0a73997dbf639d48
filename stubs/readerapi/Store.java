package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The replacement backend's endpoints for the store screens: the catalogue (filtered lists, categories,
 * suggestions, filters), item descriptions, package contents, course reviews and the wishlist. Store products
 * live under "courses", "books", "assessments", "videos", "packages"; reviews under "reviews"
 * ({_id, courseId, rating, text, createdDate, createdBy{_id, fname}, featured, verifiedPurchase}); the wishlist
 * under "wishlist" ({userId, itemId}); what a user owns under "library" ({userId, itemId, type}).
 */
final class Store {

    private static final String[] PRICE_BUCKETS = {"0 - 0", "1 - 500", "501 - 1000", "1001 - 5000", "5001 - 100000"};
    private static final String PRICE_KEY = "galridex:resource.galridex:price";

    private Store() {
    }

    static void register(ReaderApiServer server) {
        server.route("GET", "bs/organizations/*/subFilters/v3", false, r -> subFilters(server, r));
        server.route("GET", "bs/organizations/*/categories/level/v2", false, r -> categories(server, r));
        server.route("GET", "bs/organizations/*/suggest", false, r -> suggest(server, r));
        for (String type : new String[]{"courses", "books", "assessments", "packages", "videos"}) {
            server.route("GET", type + "/description/*", false, r -> description(server, r, type));
        }
        for (String member : new String[]{"courses", "books", "assessments", "videos"}) {
            server.route("GET", "packages/*/" + member, false, r -> packageMembers(server, r, member));
        }
        server.route("GET", "courses/*/description/reviews/get", false, r -> reviews(server, r));
        server.route("POST", "courses/*/review/add", true, r -> addReview(server, r));
        server.route("POST", "courses/*/review/*/delete", true, r -> deleteReview(server, r));
        server.route("POST", "wishlist/*/add", true, r -> wishlist(server, r, true));
        server.route("POST", "wishlist/*/remove", true, r -> wishlist(server, r, false));
        server.route("GET", "wishlist/get", true, r -> wishlistGet(server, r));
    }

    /* ---------------------------------------------------------------- catalogue */

    /** The data key of a store type ("eBooks" is stored under "books"). */
    private static String key(String type) {
        return type == null ? "courses" : type.equalsIgnoreCase("eBooks") ? "books" : type;
    }

    private static JSONArray array(ReaderApiServer server, String key) {
        JSONArray a = server.data().optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    private static ReaderApiServer.Reply checkOrg(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        return r.vars.get(0).equals(server.organization().getString("_id")) ? null
                : ReaderApiServer.json(404, new JSONObject().put("message", "No such organization"));
    }

    /** The values at a dotted path ("a.b.c"), descending into arrays. */
    private static void values(Object node, String[] path, int i, List<Object> out) {
        if (node instanceof JSONArray) {
            for (int k = 0; k < ((JSONArray) node).length(); k++) {
                values(((JSONArray) node).opt(k), path, i, out);
            }
        } else if (i == path.length) {
            out.add(node);
        } else if (node instanceof JSONObject && ((JSONObject) node).has(path[i])) {
            values(((JSONObject) node).opt(path[i]), path, i + 1, out);
        }
    }

    private static List<Object> values(JSONObject item, String path) {
        List<Object> out = new ArrayList<>();
        values(item, path.split("\\."), 0, out);
        return out;
    }

    /** The item's price for a country (the country's entry wins), as the client's parser picks it. */
    private static double price(JSONObject item, String country) {
        JSONObject res = item.optJSONObject("galridex:resource");
        JSONObject cp = res.optJSONObject("galridex:countryPrices");
        if (country != null && cp != null && cp.optJSONObject(country) != null) {
            return cp.optJSONObject(country).optDouble("price", 0);
        }
        return res.optDouble("galridex:price", 0);
    }

    /** Whether an item matches every key of a query: a value, or an array of values of which one must match. */
    private static boolean matches(JSONObject item, JSONObject query, String country) {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object wanted = query.opt(k);
            if (k.equals(PRICE_KEY)) {
                String[] range = String.valueOf(wanted).split("-");
                double p = price(item, country);
                if (range.length != 2 || p < Double.parseDouble(range[0]) || p > Double.parseDouble(range[1])) {
                    return false;
                }
                continue;
            }
            List<Object> have = values(item, k);
            boolean any = false;
            if (wanted instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) wanted).length(); i++) {
                    any |= contains(have, ((JSONArray) wanted).opt(i));
                }
            } else {
                any = contains(have, wanted);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(List<Object> have, Object wanted) {
        for (Object h : have) {
            if (String.valueOf(h).equalsIgnoreCase(String.valueOf(wanted))) {
                return true;
            }
        }
        return false;
    }

    private static boolean listed(JSONObject item) {
        JSONObject res = item.optJSONObject("galridex:resource");
        return res != null && res.optBoolean("galridex:availableForMarket", true);
    }

    private static JSONObject query(String text) throws JSONException {
        return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String title(JSONObject item) {
        return item.optJSONObject("galridex:resource").optString("galridex:title");
    }

    /** The listed items of a type matching a query and a search term, in the requested order. */
    private static List<JSONObject> find(ReaderApiServer server, String type, JSONObject query, String search,
                                         String sortBy, String sortDir, String country) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = array(server, key(type));
        String term = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item != null && listed(item) && matches(item, query, country)
                    && (term.isEmpty() || (title(item) + " " + item.optJSONObject("galridex:resource")
                    .optString("galridex:publisher")).toLowerCase(Locale.ROOT).contains(term))) {
                list.add(item);
            }
        }
        final String by = sortBy == null || sortBy.isEmpty() ? "createdDate" : sortBy;
        final int dir = "1".equals(sortDir) ? 1 : -1;
        Collections.sort(list, (a, b) -> dir * compare(a, b, by, country));
        return list;
    }

    private static int compare(JSONObject a, JSONObject b, String by, String country) {
        if (by.equals(PRICE_KEY)) {
            return Double.compare(price(a, country), price(b, country));
        }
        if (by.equals("createdDate")) {
            return a.optJSONObject("createdDate") == null || b.optJSONObject("createdDate") == null ? 0
                    : a.optJSONObject("createdDate").optString("$date").compareTo(b.optJSONObject("createdDate").optString("$date"));
        }
        List<Object> x = values(a, by);
        List<Object> y = values(b, by);
        return String.valueOf(x.isEmpty() ? "" : x.get(0)).compareToIgnoreCase(String.valueOf(y.isEmpty() ? "" : y.get(0)));
    }

    /** [{_id: {<key>: value}, count}] of the values at a path among the items, in first-seen order. */
    private static JSONArray facets(List<JSONObject> items, String path) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject item : items) {
            for (Object v : values(item, path)) {
                if (v != null && !String.valueOf(v).isEmpty()) {
                    counts.put(String.valueOf(v), counts.containsKey(String.valueOf(v)) ? counts.get(String.valueOf(v)) + 1 : 1);
                }
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            out.put(new JSONObject().put("_id", new JSONObject().put(path, e.getKey())).put("count", e.getValue()));
        }
        return out;
    }

    /** Facet entries {label, count[, key]} for the filter screen. */
    private static JSONArray filterEntries(List<JSONObject> items, String path, boolean withKey) throws JSONException {
        JSONArray facets = facets(items, path);
        JSONArray out = new JSONArray();
        for (int i = 0; i < facets.length(); i++) {
            String value = facets.getJSONObject(i).getJSONObject("_id").getString(path);
            JSONObject entry = new JSONObject().put("label", withKey ? new Locale(value).getDisplayLanguage(Locale.ENGLISH) : value)
                    .put("count", facets.getJSONObject(i).getInt("count"));
            out.put(withKey ? entry.put("key", value) : entry);
        }
        return out;
    }

    /**
     * GET bs/organizations/<orgId>/subFilters/v3 {type, limit, skip, isVerticalFilters, queryData, categoryLevel,
     * [sortBy, sortDir], [searchQuery], [country]} → {"sub-home": {data: [page]}, verticalFilters: [the next
     * category level's values] (when asked), filters: {price, language, author, publisher} (the facets of the
     * items before price/language/author/publisher filters)}. Items are listed by queryData alone, newest first
     * unless sortBy says otherwise.
     */
    private static ReaderApiServer.Reply subFilters(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        ReaderApiServer.Reply bad = checkOrg(server, r);
        if (bad != null) {
            return bad;
        }
        String type = r.param("type");
        String country = r.param("country");
        JSONObject query = query(r.param("queryData"));
        List<JSONObject> items = find(server, type, query, r.param("searchQuery"), r.param("sortBy"), r.param("sortDir"), country);
        int skip = Math.max(0, parseInt(r.param("skip"), 0));
        int limit = parseInt(r.param("limit"), 12);
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(items.size(), skip + limit); i++) {
            page.put(withMembers(server, items.get(i)));
        }
        JSONObject body = new JSONObject().put("sub-home", new JSONObject().put("data", page).put("total", items.size()));
        if ("true".equals(r.param("isVerticalFilters"))) {
            int level = parseInt(r.param("categoryLevel"), 0);
            body.put("verticalFilters", facets(items, "galridex:resource.galridex:filter" + (level + 1)));
        }
        JSONObject base = new JSONObject(query.toString());
        for (String k : new String[]{PRICE_KEY, "galridex:resource.galridex:language",
                "galridex:resource.galridex:authors.galridex:author", "galridex:resource.galridex:publisher"}) {
            base.remove(k);
        }
        List<JSONObject> unfiltered = find(server, type, base, r.param("searchQuery"), null, null, country);
        JSONArray prices = new JSONArray();
        for (String bucket : PRICE_BUCKETS) {
            JSONObject q = new JSONObject().put(PRICE_KEY, bucket.replaceAll("\\s+", ""));
            int n = 0;
            for (JSONObject item : unfiltered) {
                n += matches(item, q, country) ? 1 : 0;
            }
            if (n > 0) {
                prices.put(new JSONObject().put("label", bucket).put("count", n));
            }
        }
        body.put("filters", new JSONObject().put("price", prices)
                .put("language", filterEntries(unfiltered, "galridex:resource.galridex:language", true))
                .put("author", filterEntries(unfiltered, "galridex:resource.galridex:authors.galridex:author", false))
                .put("publisher", filterEntries(unfiltered, "galridex:resource.galridex:publisher", false)));
        return ReaderApiServer.json(200, body);
    }

    /** GET bs/organizations/<orgId>/categories/level/v2 {type, queryData, level} → [{_id: {filter<level+1>: v}, count}]. */
    private static ReaderApiServer.Reply categories(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        ReaderApiServer.Reply bad = checkOrg(server, r);
        if (bad != null) {
            return bad;
        }
        List<JSONObject> items = find(server, r.param("type"), query(r.param("queryData")), null, null, null, r.param("country"));
        return ReaderApiServer.json(200, facets(items, "galridex:resource.galridex:filter" + (parseInt(r.param("level"), 0) + 1)));
    }

    /** GET bs/organizations/<orgId>/suggest {query, type} → [{_id: title}] of the listed titles containing the term. */
    private static ReaderApiServer.Reply suggest(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        ReaderApiServer.Reply bad = checkOrg(server, r);
        if (bad != null) {
            return bad;
        }
        JSONArray out = new JSONArray();
        for (JSONObject item : find(server, r.param("type"), new JSONObject(), r.param("query"), "galridex:resource.galridex:title", "1", null)) {
            if (out.length() < 10) {
                out.put(new JSONObject().put("_id", title(item)));
            }
        }
        return ReaderApiServer.json(200, out);
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    /* ---------------------------------------------------------------- items */

    private static JSONObject byUrl(ReaderApiServer server, String key, String webUrl) {
        JSONArray all = array(server, key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item != null && (webUrl.equals(item.optJSONObject("galridex:resource").optString("galridex:url", item.optString("_id")))
                    || webUrl.equals(item.optString("_id")))) {
                return item;
            }
        }
        return null;
    }

    /** A copy of an item; a course package gets its member courses (ids in galridex:courseIds) under "courses". */
    private static JSONObject withMembers(ReaderApiServer server, JSONObject item) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        JSONArray members = item.optJSONArray("galridex:courseIds");
        if (members != null) {
            JSONArray courses = new JSONArray();
            for (int i = 0; i < members.length(); i++) {
                JSONObject c = byUrl(server, "courses", members.getString(i));
                if (c != null) {
                    courses.put(c);
                }
            }
            copy.put("courses", courses);
        }
        return copy;
    }

    /** The signed-in user of a public route's request, or null. */
    private static JSONObject optionalUser(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String id = r.auth("authToken") == null ? null : server.userIdForToken(r.auth("authToken"));
        return id == null ? null : server.findUser("_id", id);
    }

    private static JSONObject find(JSONArray entries, String userId, String itemId, String itemKey) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e != null && e.optString("userId").equals(userId) && e.optString(itemKey).equals(itemId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * GET <type>/description/<webUrl> → {data: [item]}; a course also carries "wishlist" for the signed-in user,
     * its package member courses under "courses", and "userReport" {isValid, status} when the user owns it
     * (isValid false once its expiryDate has passed).
     */
    private static ReaderApiServer.Reply description(ReaderApiServer server, ReaderApiServer.Request r, String type) throws JSONException {
        JSONObject item = byUrl(server, type, r.vars.get(0));
        if (item == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such item"));
        }
        JSONObject copy = withMembers(server, item);
        JSONObject body = new JSONObject().put("data", new JSONArray().put(copy));
        JSONObject user = optionalUser(server, r);
        if (type.equals("courses")) {
            copy.put("wishlist", user != null && find(array(server, "wishlist"), user.getString("_id"), item.getString("_id"), "itemId") != null);
            JSONObject owned = user == null ? null : find(array(server, "library"), user.getString("_id"), item.getString("_id"), "itemId");
            if (owned != null) {
                long expiry = owned.optLong("expiryDate", 0);
                boolean valid = expiry == 0 || expiry > System.currentTimeMillis();
                body.put("userReport", new JSONObject().put("isValid", valid).put("status", valid ? "Go to course" : "Expired"));
            }
        }
        return ReaderApiServer.json(200, body);
    }

    /** GET packages/<id>/<courses|books|assessments|videos> → {data: [member items]} (ids in galridex:<member>Ids). */
    private static ReaderApiServer.Reply packageMembers(ReaderApiServer server, ReaderApiServer.Request r, String member) throws JSONException {
        JSONObject pack = byUrl(server, "packages", r.vars.get(0));
        if (pack == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such package"));
        }
        JSONArray ids = pack.optJSONObject("galridex:resource").optJSONArray("galridex:" + member);
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = byUrl(server, member, ids.getString(i));
            if (item != null) {
                out.put(item);
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", out));
    }

    /* ---------------------------------------------------------------- reviews */

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** GET courses/<id>/description/reviews/get {limit, skip} → {userReview? (the caller's), data: [others, featured then newest]}. */
    private static ReaderApiServer.Reply reviews(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject user = optionalUser(server, r);
        String me = user == null ? "" : user.getString("_id");
        JSONArray all = array(server, "reviews");
        List<JSONObject> others = new ArrayList<>();
        JSONObject mine = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("courseId").equals(r.vars.get(0))) {
                if (review.getJSONObject("createdBy").getString("_id").equals(me)) {
                    mine = review;
                } else {
                    others.add(review);
                }
            }
        }
        Collections.sort(others, (a, b) -> a.optBoolean("featured") != b.optBoolean("featured") ? (a.optBoolean("featured") ? -1 : 1)
                : b.optJSONObject("createdDate").optString("$date").compareTo(a.optJSONObject("createdDate").optString("$date")));
        int skip = Math.max(0, parseInt(r.param("skip"), 0));
        int limit = parseInt(r.param("limit"), 12);
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(others.size(), skip + limit); i++) {
            page.put(others.get(i));
        }
        JSONObject body = new JSONObject().put("data", page);
        if (mine != null) {
            body.put("userReview", mine);
        }
        return ReaderApiServer.json(200, body);
    }

    /** Recomputes a course's rating {avgRating, total, ratingsCount} from its reviews. */
    private static void rate(ReaderApiServer server, String courseId) throws JSONException {
        JSONObject course = byUrl(server, "courses", courseId);
        if (course == null) {
            return;
        }
        int[] stars = new int[6];
        int total = 0;
        double sum = 0;
        JSONArray all = array(server, "reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("courseId").equals(courseId)) {
                int s = (int) Math.round(review.optDouble("rating", 0));
                stars[Math.max(1, Math.min(5, s))]++;
                sum += review.optDouble("rating", 0);
                total++;
            }
        }
        JSONObject counts = new JSONObject();
        int max = 0;
        for (int s = 1; s <= 5; s++) {
            counts.put(s + "-stars", stars[s]);
            max = Math.max(max, stars[s]);
        }
        counts.put("maxCount", max);
        course.put("rating", new JSONObject().put("avgRating", total == 0 ? 0 : Math.round(sum * 10 / total) / 10.0)
                .put("total", total).put("ratingsCount", counts));
    }

    /** POST courses/<id>/review/add {rating 1-5, text} (auth): the caller's review, replacing an earlier one. */
    private static ReaderApiServer.Reply addReview(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String courseId = r.vars.get(0);
        int rating = parseInt(r.param("rating"), 0);
        if (byUrl(server, "courses", courseId) == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such course"));
        }
        if (rating < 1 || rating > 5) {
            return ReaderApiServer.json(400, new JSONObject().put("message", "A rating of 1 to 5 is required"));
        }
        String me = r.user.getString("_id");
        JSONArray all = array(server, "reviews");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("courseId").equals(courseId) && review.getJSONObject("createdBy").getString("_id").equals(me)) {
                all.remove(i);
            }
        }
        boolean bought = find(array(server, "library"), me, courseId, "itemId") != null;
        String id = String.format("5e01%020x", System.nanoTime() & 0xffffffffffffL);
        all.put(new JSONObject().put("_id", id).put("courseId", courseId).put("rating", rating)
                .put("text", r.param("text") == null ? "" : r.param("text"))
                .put("createdDate", new JSONObject().put("$date", now()))
                .put("createdBy", new JSONObject().put("_id", me).put("fname", r.user.optString("fname")))
                .put("featured", false).put("verifiedPurchase", bought));
        server.data().put("reviews", all);
        rate(server, courseId);
        return ReaderApiServer.json(200, new JSONObject().put("_id", id));
    }

    /** POST courses/<id>/review/<reviewId>/delete (auth): only the author's own review. */
    private static ReaderApiServer.Reply deleteReview(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray all = array(server, "reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getString("_id").equals(r.vars.get(1)) && review.getString("courseId").equals(r.vars.get(0))) {
                if (!review.getJSONObject("createdBy").getString("_id").equals(r.user.getString("_id"))) {
                    return ReaderApiServer.json(403, new JSONObject().put("message", "Not your review"));
                }
                all.remove(i);
                rate(server, r.vars.get(0));
                return ReaderApiServer.json(200, new JSONObject().put("deleted", true));
            }
        }
        return ReaderApiServer.json(404, new JSONObject().put("message", "No such review"));
    }

    /* ---------------------------------------------------------------- wishlist */

    /** POST wishlist/<courseId>/add | remove (auth). */
    private static ReaderApiServer.Reply wishlist(ReaderApiServer server, ReaderApiServer.Request r, boolean add) throws JSONException {
        String itemId = r.vars.get(0);
        if (byUrl(server, "courses", itemId) == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such course"));
        }
        String me = r.user.getString("_id");
        JSONArray list = array(server, "wishlist");
        JSONObject entry = find(list, me, itemId, "itemId");
        if (add && entry == null) {
            list.put(new JSONObject().put("userId", me).put("itemId", itemId).put("createdDate", now()));
        } else if (!add && entry != null) {
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i) == entry) {
                    list.remove(i);
                    break;
                }
            }
        }
        server.data().put("wishlist", list);
        return ReaderApiServer.json(200, new JSONObject().put("wishlist", add));
    }

    /** GET wishlist/get {limit, skip} (auth) → {data: [courses], newest addition first}. */
    private static ReaderApiServer.Reply wishlistGet(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String me = r.user.getString("_id");
        JSONArray list = array(server, "wishlist");
        List<JSONObject> courses = new ArrayList<>();
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject e = list.getJSONObject(i);
            JSONObject course = e.optString("userId").equals(me) ? byUrl(server, "courses", e.optString("itemId")) : null;
            if (course != null) {
                courses.add(new JSONObject(course.toString()).put("wishlist", true));
            }
        }
        int skip = Math.max(0, parseInt(r.param("skip"), 0));
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(courses.size(), skip + parseInt(r.param("limit"), 12)); i++) {
            page.put(courses.get(i));
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", page));
    }
}
