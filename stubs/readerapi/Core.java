package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The replacement backend's endpoints for the core screens: sign-up, password reset and change, sign-up OTP,
 * the user's notifications ("notifications": {_id, userId, type, itemId, createdDate, ...}; reading the
 * list marks it seen in the user's lastSeenNotificationsTime), the push-registration edit
 * ("pushRegistrations"), the wallet ("walletTransactions": {_id, userId, amount, balance, message,
 * createdDate}) and the user's library lists (v1/users/circleData/get, from "library").
 */
final class Core {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Core() {
    }

    static void register(ReaderApiServer server) {
        server.route("POST", "users", false, r -> signUp(server, r));
        server.route("POST", "users/resetPassword/*", false, r -> resetPassword(server, r));
        server.route("POST", "signup/mobile/sendotp", false, r -> sendOtp(server, r));
        server.route("POST", "users/password/change", true, r -> changePassword(r));
        server.route("GET", "users/notifications/get", true, r -> notifications(server, r));
        server.route("POST", "notification/*/edit", true, r -> editPushRegistration(server, r));
        server.route("GET", "users/wallet/transactions/get", true, r -> ReaderApiServer.json(200,
                new JSONObject().put("data", page(mine(server, "walletTransactions", r), r))));
        server.route("GET", "v1/users/circleData/get", true, r -> library(server, r));
    }

    private static JSONArray array(ReaderApiServer server, String key) throws JSONException {
        if (!server.data().has(key)) {
            server.data().put(key, new JSONArray());
        }
        return server.data().getJSONArray(key);
    }

    private static String newId() {
        return String.format("5e07%020x", RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static long millis(JSONObject record) {
        try {
            return isoFormat().parse(record.getJSONObject("createdDate").getString("$date")).getTime();
        } catch (JSONException | ParseException e) {
            return 0;
        }
    }

    /** The records under key that belong to the requesting user, newest first. */
    private static List<JSONObject> mine(ReaderApiServer server, String key, ReaderApiServer.Request r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = array(server, key);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("userId").equals(r.user.getString("_id"))) {
                list.add(all.getJSONObject(i));
            }
        }
        list.sort((a, b) -> Long.compare(millis(b), millis(a)));
        return list;
    }

    /** The limit/skip page of list (limit 10, skip 0 when absent). */
    private static JSONArray page(List<JSONObject> list, ReaderApiServer.Request r) {
        int skip = r.param("skip") == null ? 0 : Integer.parseInt(r.param("skip"));
        int limit = r.param("limit") == null ? 10 : Integer.parseInt(r.param("limit"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(list.size(), skip + limit); i++) {
            page.put(list.get(i));
        }
        return page;
    }

    /** The e-mail without the organisation's "alias-" prefix, or null when it lacks the prefix. */
    private static String withoutAlias(ReaderApiServer server, String email) throws JSONException {
        String prefix = server.organization().getString("alias") + "-";
        return email != null && email.regionMatches(true, 0, prefix, 0, prefix.length()) ? email.substring(prefix.length()) : null;
    }

    /** POST users {user = JSON text with alias-prefixed email, SendEmail, deviceId}: 400 "Account exists" for a known e-mail. */
    private static ReaderApiServer.Reply signUp(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject user = new JSONObject(r.param("user"));
        String email = withoutAlias(server, user.optString("email"));
        if (email == null || email.isEmpty() || user.optString("password").isEmpty() || user.optString("fname").isEmpty()) {
            return ReaderApiServer.text(400, "Email, password and name are required");
        }
        if (server.findUser("email", email) != null) {
            return ReaderApiServer.text(400, "Account exists with the email " + email);
        }
        user.put("_id", newId()).put("email", email).put("profilePicVersion", "0").put("emailVerified", false)
                .put("downloadedCourses", new JSONArray());
        array(server, "users").put(user);
        return ReaderApiServer.json(200, new JSONObject().put("_id", user.getString("_id")));
    }

    /** POST users/resetPassword/v1|v2 {email = alias-email, [mobile]}: records the reset request; 404 for an unknown user. */
    private static ReaderApiServer.Reply resetPassword(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String email = withoutAlias(server, r.param("email"));
        JSONObject user = email == null ? null : server.findUser("email", email);
        if (user == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No user is registered with this email"));
        }
        if (r.param("mobile") != null && !r.param("mobile").equals(user.optString("phone"))) {
            return ReaderApiServer.json(200, new JSONObject().put("status", "123"));
        }
        array(server, "passwordResets").put(new JSONObject().put("userId", user.getString("_id"))
                .put("createdDate", new JSONObject().put("$date", isoFormat().format(new Date()))));
        return ReaderApiServer.json(200, new JSONObject().put("email", email));
    }

    /** POST users/password/change {oldPassword, newPassword}: 403 when the old password is wrong. */
    private static ReaderApiServer.Reply changePassword(ReaderApiServer.Request r) throws JSONException {
        if (!r.user.getString("password").equals(r.param("oldPassword"))) {
            return ReaderApiServer.json(403, ReaderApiServer.error("The current password is incorrect", 101));
        }
        if (r.param("newPassword") == null || r.param("newPassword").isEmpty()) {
            return ReaderApiServer.json(403, ReaderApiServer.error("A new password is required", 102));
        }
        r.user.put("password", r.param("newPassword"));
        return ReaderApiServer.json(200, new JSONObject().put("_id", r.user.getString("_id")));
    }

    /** POST signup/mobile/sendotp {email, phone, token}: a new code for the phone, echoed to the app (no SMS here). */
    private static ReaderApiServer.Reply sendOtp(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String phone = r.param("phone");
        if (phone == null || phone.isEmpty()) {
            return ReaderApiServer.json(200, new JSONObject().put("response", false).put("message", "Phone number is required"));
        }
        if (server.findUser("email", r.param("email")) != null) {
            return ReaderApiServer.json(200, new JSONObject().put("response", false).put("message", "Account exists with this email"));
        }
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        array(server, "signupOtps").put(new JSONObject().put("phone", phone).put("otp", otp));
        return ReaderApiServer.json(200, new JSONObject().put("response", true).put("otp", otp));
    }

    /**
     * GET users/notifications/get {limit, skip, [millis]}: the user's notifications newest first; with
     * millis only those created after it (the background worker). Without millis the user is reading the
     * list, which marks everything up to now as seen.
     */
    private static ReaderApiServer.Reply notifications(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        List<JSONObject> list = mine(server, "notifications", r);
        String since = r.param("millis");
        if (since != null) {
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                if (millis(it.next()) <= Long.parseLong(since)) {
                    it.remove();
                }
            }
        } else {
            r.user.put("lastSeenNotificationsTime", String.valueOf(System.currentTimeMillis()));
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", page(list, r)));
    }

    /** POST notification/<registration id>/edit {updatedData = JSON text}: updates (or makes) the push registration. */
    private static ReaderApiServer.Reply editPushRegistration(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject update = new JSONObject(r.param("updatedData"));
        JSONArray all = array(server, "pushRegistrations");
        JSONObject record = null;
        for (int i = 0; i < all.length() && record == null; i++) {
            record = all.getJSONObject(i).optString("_id").equals(r.vars.get(0)) ? all.getJSONObject(i) : null;
        }
        if (record == null) {
            record = new JSONObject().put("_id", r.vars.get(0));
            all.put(record);
        }
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.put(key, update.get(key));
        }
        record.put("userId", r.user.getString("_id"));
        return ReaderApiServer.json(200, record);
    }

    /** GET v1/users/circleData/get {type = courses|eBooks|assessments|videos|packages, limit, skip}: {data: {data: [owned items]}}. */
    private static ReaderApiServer.Reply library(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String type = "eBooks".equals(r.param("type")) ? "books" : r.param("type");
        List<JSONObject> owned = new ArrayList<>();
        JSONArray library = array(server, "library");
        JSONArray products = array(server, type);
        for (int i = 0; i < library.length(); i++) {
            JSONObject entry = library.getJSONObject(i);
            if (!entry.optString("userId").equals(r.user.getString("_id")) || !entry.optString("type").equals(type)) {
                continue;
            }
            for (int j = 0; j < products.length(); j++) {
                if (products.getJSONObject(j).optString("_id").equals(entry.optString("itemId"))) {
                    owned.add(products.getJSONObject(j));
                }
            }
        }
        if (r.param("limit") == null) {
            r.params.put("limit", "500");
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", new JSONObject().put("data", page(owned, r))));
    }
}
