package readerapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The replacement backend's endpoints for the payments screens: profile update, orders
 * ("pretransactions": priced here from the catalogue, the promo code and the user's wallet credits,
 * whatever the app claims), promo codes ("promoCodes": {_id, code, type "percent"|"flat", value,
 * validTill, maxUses, usedBy[]}), wallet credits (the user's newest "walletTransactions" balance;
 * one credit is worth the org's creditMonetaryValue), access codes ("accessCodes": {code, items
 * [{itemId, type}], maxUses, usedBy[]}), the purchase history ("transactions"), free items
 * (library/add) and the gateway confirmations. A gateway confirmation completes an order only when
 * the gateway's own record ("gatewayPayments": {gateway, paymentId|reference, orderId, amount,
 * status}) shows it paid in full; no such record is made here (the gateway stand-ins answer unpaid).
 * A completed order puts its items into "library", consumes the promo and the credits and writes the
 * transaction row.
 */
final class Payments {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] TYPES = {"courses", "books", "assessments", "videos", "packages"};

    private Payments() {
    }

    static void register(ReaderApiServer server) {
        server.route("POST", "users/*/profile", true, r -> profile(server, r));
        server.route("POST", "pretransactions", true, r -> preTransaction(server, r));
        server.route("POST", "promocodes/*/redeem", true, r -> redeemPromo(server, r));
        server.route("GET", "transactions/credits/applicable/get", true, r -> credits(server, r));
        server.route("POST", "*/coupans/code", true, r -> accessCode(server, r));
        server.route("GET", "users/transactions/get", true, r -> history(server, r));
        server.route("POST", "library/add", true, r -> addFree(server, r));
        server.route("POST", "rzp/checkout/final", true, r -> confirm(server, r, "razorpay", "paymentId", r.param("paymentId")));
        server.route("POST", "payuza/checkout", true, r -> payuZaStart(server, r));
        server.route("POST", "payuza/checkout/final", true, r -> payuZaFinal(server, r));
        server.route("POST", "payuza/checkout/cancel", true, r -> payuZaCancel(server, r));
    }

    /* ---------------------------------------------------------------- helpers */

    private static JSONArray array(ReaderApiServer server, String key) throws JSONException {
        if (!server.data().has(key)) {
            server.data().put(key, new JSONArray());
        }
        return server.data().getJSONArray(key);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String newId() {
        return String.format("5e03%020x", RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject mine(JSONArray list, String key, String value, String userId) throws JSONException {
        JSONObject o = find(list, key, value);
        return o != null && o.optString("userId").equals(userId) ? o : null;
    }

    /** The catalogue type ("courses", "books"...) that holds the id, or null. */
    private static String typeOf(ReaderApiServer server, String id) throws JSONException {
        for (String type : TYPES) {
            if (find(array(server, type), "_id", id) != null) {
                return type;
            }
        }
        return null;
    }

    /**
     * One ordered item priced from the catalogue: {id, type, title, price, mrp, pid, vid}; the chosen
     * product/validity variant's price for a variant course. Null for an unknown item or variant.
     */
    private static JSONObject priced(ReaderApiServer server, JSONObject claimed) throws JSONException {
        String id = claimed.optString("_id", claimed.optString("id"));
        String type = typeOf(server, id);
        if (type == null) {
            return null;
        }
        JSONObject product = find(array(server, type), "_id", id);
        JSONObject res = product.getJSONObject("galridex:resource");
        double price = res.optDouble("galridex:price", 0);
        double mrp = res.optDouble("galridex:mrp", price);
        JSONArray variants = product.optJSONArray("productVariants");
        if (variants != null && variants.length() > 0) {
            JSONObject pv = find(variants, "_id", claimed.optString("pid", null));
            JSONObject vv = pv == null ? null : find(pv.getJSONArray("validityVariants"), "_id", claimed.optString("vid", null));
            if (vv == null) {
                return null;
            }
            price = vv.getDouble("price");
            mrp = vv.optDouble("mrp", price);
        }
        return new JSONObject().put("id", id).put("type", type).put("title", res.optString("galridex:title"))
                .put("price", price).put("mrp", mrp).put("pid", claimed.optString("pid")).put("vid", claimed.optString("vid"))
                .put("eid", product.optString("eid", id));
    }

    /** The items priced from the catalogue, or null when one is unknown. */
    private static JSONArray pricedItems(ReaderApiServer server, JSONArray claimed) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < claimed.length(); i++) {
            JSONObject item = priced(server, claimed.getJSONObject(i));
            if (item == null) {
                return null;
            }
            items.put(item);
        }
        return items;
    }

    private static double total(JSONArray items) throws JSONException {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            total += items.getJSONObject(i).getDouble("price");
        }
        return total;
    }

    /** The promo code's discount on amount for the user, or an error text (String) when it does not apply. */
    private static Object promoDiscount(ReaderApiServer server, JSONObject promo, String userId, double amount) throws JSONException {
        if (promo == null) {
            return "This promo code is not valid";
        }
        if (promo.has("validTill") && promo.getString("validTill").compareTo(now()) < 0) {
            return "This promo code has expired";
        }
        JSONArray usedBy = promo.optJSONArray("usedBy");
        int used = usedBy == null ? 0 : usedBy.length();
        if (used >= promo.optInt("maxUses", Integer.MAX_VALUE) || (usedBy != null && usedBy.toString().contains("\"" + userId + "\""))) {
            return "This promo code has already been used";
        }
        double discount = promo.optString("type").equals("percent") ? amount * promo.getDouble("value") / 100 : promo.getDouble("value");
        return Math.min(amount, Math.round(discount * 100) / 100.0);
    }

    private static long balance(ReaderApiServer server, String userId) throws JSONException {
        JSONArray all = array(server, "walletTransactions");
        JSONObject newest = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.optString("userId").equals(userId) && (newest == null
                    || t.getJSONObject("createdDate").getString("$date").compareTo(newest.getJSONObject("createdDate").getString("$date")) >= 0)) {
                newest = t;
            }
        }
        return newest == null ? 0 : newest.getLong("balance");
    }

    private static double monetaryValue(ReaderApiServer server) throws JSONException {
        return server.organization().optDouble("creditMonetaryValue", 1);
    }

    /** {creditsApplicable, creditsValue}: as many whole credits as the balance and amount allow. */
    private static JSONObject applicableCredits(ReaderApiServer server, String userId, double amount) throws JSONException {
        double value = monetaryValue(server);
        long credits = Math.max(0, Math.min(balance(server, userId), (long) Math.floor(amount / value)));
        return new JSONObject().put("creditsApplicable", credits).put("creditsValue", credits * value)
                .put("monetaryValue", String.valueOf(value).replaceAll("\\.0$", ""));
    }

    private static void own(ReaderApiServer server, String userId, String itemId, String type) throws JSONException {
        JSONArray library = array(server, "library");
        for (int i = 0; i < library.length(); i++) {
            JSONObject e = library.getJSONObject(i);
            if (e.optString("userId").equals(userId) && e.optString("itemId").equals(itemId)) {
                return;
            }
        }
        library.put(new JSONObject().put("userId", userId).put("itemId", itemId).put("type", type));
    }

    /** Grants the order's items, consumes its promo and credits and writes the transaction row. */
    private static void complete(ReaderApiServer server, JSONObject order, String txnId, String mode) throws JSONException {
        String userId = order.getString("userId");
        JSONArray items = order.getJSONArray("items");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            own(server, userId, item.getString("id"), item.getString("type"));
            double mrp = item.getDouble("mrp");
            rows.put(new JSONObject().put("title", item.getString("title")).put("type", item.getString("type"))
                    .put("id", item.getString("id")).put("quantity", "1").put("price", String.valueOf(item.get("price")))
                    .put("discount", mrp > 0 ? Math.round((mrp - item.getDouble("price")) * 100 / mrp) : 0)
                    .put("mrp", String.valueOf(item.get("mrp"))).put("pubProductId", item.optString("pid")).put("eid", item.getString("eid")));
        }
        JSONObject promo = find(array(server, "promoCodes"), "_id", order.optString("promocodeId", null));
        if (promo != null) {
            if (!promo.has("usedBy")) {
                promo.put("usedBy", new JSONArray());
            }
            promo.getJSONArray("usedBy").put(userId);
        }
        long credits = order.optLong("creditsUsed");
        if (credits > 0) {
            array(server, "walletTransactions").put(new JSONObject().put("_id", newId()).put("userId", userId)
                    .put("amount", -credits).put("balance", balance(server, userId) - credits)
                    .put("message", "Used for order " + order.getString("ORDERID"))
                    .put("createdDate", new JSONObject().put("$date", now())));
        }
        array(server, "transactions").put(new JSONObject().put("_id", newId()).put("userId", userId)
                .put("ORDERID", order.getString("ORDERID")).put("TXNID", txnId).put("PAYMENTMODE", mode)
                .put("TXNAMOUNT", String.valueOf(order.getDouble("amount")))
                .put("createdDate", new JSONObject().put("$date", now()))
                .put("promocode", order.optString("promocode", "NA")).put("promoDiscount", order.optDouble("promoDiscount", 0))
                .put("items", rows));
        order.put("isOrderProcessed", true);
    }

    /* ---------------------------------------------------------------- handlers */

    /** POST users/<id>/profile {userData = the user JSON text}: saves the profile fields (not id, e-mail, password, verification). */
    private static ReaderApiServer.Reply profile(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        if (!r.vars.get(0).equals(r.user.getString("_id"))) {
            return ReaderApiServer.json(403, new JSONObject().put("message", "Not your profile"));
        }
        JSONObject update = new JSONObject(r.param("userData"));
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.matches("_id|email|password|type|role|phoneVerified|emailVerified|downloadedCourses")) {
                r.user.put(key, update.get(key));
            }
        }
        return ReaderApiServer.json(200, new JSONObject().put("response", true));
    }

    /**
     * POST pretransactions {transaction = JSON text with ORDERID, items, [promocode], [creditsUsed], ...}:
     * records the order priced here; an order that costs nothing after promo and credits completes at once.
     */
    private static ReaderApiServer.Reply preTransaction(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject claimed = new JSONObject(r.param("transaction"));
        String userId = r.user.getString("_id");
        String orderId = claimed.optString("ORDERID");
        JSONArray items = pricedItems(server, claimed.optJSONArray("items") == null ? new JSONArray() : claimed.getJSONArray("items"));
        if (orderId.isEmpty() || find(array(server, "pretransactions"), "ORDERID", orderId) != null) {
            return ReaderApiServer.json(400, new JSONObject().put("message", "A new order id is required"));
        }
        if (items == null || items.length() == 0) {
            return ReaderApiServer.json(400, new JSONObject().put("message", "The order has no known items"));
        }
        double amount = total(items);
        JSONObject order = new JSONObject().put("_id", newId()).put("ORDERID", orderId).put("userId", userId)
                .put("items", items).put("totalWOPromo", amount).put("paymentGateway", claimed.optString("paymentGateway"))
                .put("currencyCode", claimed.optString("currencyCode")).put("createdDate", new JSONObject().put("$date", now()));
        if (!claimed.optString("promocode").isEmpty()) {
            JSONObject promo = find(array(server, "promoCodes"), "code", claimed.getString("promocode"));
            Object discount = promoDiscount(server, promo, userId, amount);
            if (discount instanceof String) {
                return ReaderApiServer.json(400, new JSONObject().put("message", discount));
            }
            amount -= (Double) discount;
            order.put("promocode", promo.getString("code")).put("promocodeId", promo.getString("_id")).put("promoDiscount", discount);
        }
        if (claimed.optLong("creditsUsed") > 0) {
            JSONObject credits = applicableCredits(server, userId, amount);
            amount -= credits.getDouble("creditsValue");
            order.put("creditsUsed", credits.getLong("creditsApplicable") > 0 ? credits.get("creditsApplicable") : null);
            order.put("creditsValue", credits.getDouble("creditsValue"));
        }
        amount = Math.max(0, Math.round(amount * 100) / 100.0);
        order.put("amount", amount).put("isOrderProcessed", false);
        array(server, "pretransactions").put(order);
        if (amount <= 0) {
            complete(server, order, "NA", order.has("creditsUsed") ? "credits" : "promocode");
        }
        return ReaderApiServer.json(200, new JSONObject().put("ORDERID", orderId).put("TXNAMOUNT", amount)
                .put("isOrderProcessed", order.getBoolean("isOrderProcessed")));
    }

    /** POST promocodes/<code>/redeem {itemsData = JSON array text, amount, currencyCode}: {valid, _id, total, discount} or {valid:false, error}. */
    private static ReaderApiServer.Reply redeemPromo(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONArray items = pricedItems(server, new JSONArray(r.param("itemsData")));
        if (items == null || items.length() == 0) {
            return ReaderApiServer.json(200, new JSONObject().put("valid", false).put("error", "The cart has no known items"));
        }
        double amount = total(items);
        JSONObject promo = find(array(server, "promoCodes"), "code", r.vars.get(0));
        Object discount = promoDiscount(server, promo, r.user.getString("_id"), amount);
        if (discount instanceof String) {
            return ReaderApiServer.json(200, new JSONObject().put("valid", false).put("error", discount));
        }
        return ReaderApiServer.json(200, new JSONObject().put("valid", true).put("_id", promo.getString("_id"))
                .put("discount", discount).put("total", amount - (Double) discount));
    }

    /** GET transactions/credits/applicable/get {amount, currencyCode}: the credits the user can spend on amount. */
    private static ReaderApiServer.Reply credits(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        double amount;
        try {
            amount = Double.parseDouble(r.param("amount"));
        } catch (NumberFormatException | NullPointerException e) {
            return ReaderApiServer.json(400, new JSONObject().put("message", "amount is required"));
        }
        return ReaderApiServer.json(200, applicableCredits(server, r.user.getString("_id"), amount));
    }

    /** POST v1|v2/coupans/code {code}: grants the access code's items; {response:"true", message} or {response:"false", error}. */
    private static ReaderApiServer.Reply accessCode(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        if (!r.vars.get(0).matches("v1|v2")) {
            return null;
        }
        String userId = r.user.getString("_id");
        JSONObject code = find(array(server, "accessCodes"), "code", r.param("code") == null ? null : r.param("code").trim());
        if (code == null) {
            return ReaderApiServer.json(200, new JSONObject().put("response", "false").put("error", "This access code is not valid"));
        }
        if (!code.has("usedBy")) {
            code.put("usedBy", new JSONArray());
        }
        JSONArray usedBy = code.getJSONArray("usedBy");
        if (usedBy.toString().contains("\"" + userId + "\"") || usedBy.length() >= code.optInt("maxUses", Integer.MAX_VALUE)) {
            return ReaderApiServer.json(200, new JSONObject().put("response", "false").put("error", "This access code has already been used"));
        }
        JSONArray items = code.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            own(server, userId, items.getJSONObject(i).getString("itemId"), items.getJSONObject(i).getString("type"));
        }
        usedBy.put(userId);
        return ReaderApiServer.json(200, new JSONObject().put("response", "true").put("message", "The items are in your library"));
    }

    /** GET users/transactions/get {skip, limit}: the user's completed orders, newest first. */
    private static ReaderApiServer.Reply history(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = array(server, "transactions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("userId").equals(r.user.getString("_id"))) {
                list.add(all.getJSONObject(i));
            }
        }
        list.sort((a, b) -> b.optJSONObject("createdDate").optString("$date").compareTo(a.optJSONObject("createdDate").optString("$date")));
        int skip = r.param("skip") == null ? 0 : Integer.parseInt(r.param("skip"));
        int limit = r.param("limit") == null ? 12 : Integer.parseInt(r.param("limit"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(list.size(), skip + limit); i++) {
            page.put(list.get(i));
        }
        return ReaderApiServer.json(200, new JSONObject().put("data", page));
    }

    /** POST library/add {itemId, itemLabel = addBook|addAssessment|addVideo|addPackage|addCourse}: adds a free item. */
    private static ReaderApiServer.Reply addFree(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        String label = String.valueOf(r.param("itemLabel"));
        String type = label.equals("addBook") ? "books" : label.equals("addAssessment") ? "assessments"
                : label.equals("addVideo") ? "videos" : label.equals("addPackage") ? "packages" : label.equals("addCourse") ? "courses" : null;
        JSONObject product = type == null ? null : find(array(server, type), "_id", r.param("itemId"));
        if (product == null) {
            return ReaderApiServer.json(200, new JSONObject().put("response", "false").put("message", "This item is not in the store"));
        }
        JSONObject res = product.getJSONObject("galridex:resource");
        JSONArray variants = product.optJSONArray("productVariants");
        if (res.optDouble("galridex:price", 0) != 0 || (variants != null && variants.length() > 0)) {
            return ReaderApiServer.json(200, new JSONObject().put("response", "false").put("message", "This item is not free"));
        }
        own(server, r.user.getString("_id"), product.getString("_id"), type);
        return ReaderApiServer.json(200, new JSONObject().put("response", "true"));
    }

    /** A gateway's confirmation: completes the order when the gateway's record shows it paid in full. */
    private static ReaderApiServer.Reply confirm(ReaderApiServer server, ReaderApiServer.Request r, String gateway, String key, String value)
            throws JSONException {
        JSONObject payment = find(array(server, "gatewayPayments"), key, value);
        JSONObject order = payment == null || !payment.optString("gateway").equals(gateway) ? null
                : mine(array(server, "pretransactions"), "ORDERID", payment.optString("orderId"), r.user.getString("_id"));
        if (order == null || !payment.optString("status").matches("captured|SUCCESSFUL")
                || payment.optDouble("amount") < order.getDouble("amount")) {
            return ReaderApiServer.json(400, new JSONObject().put("message", "No payment has been made for this order"));
        }
        if (!order.getBoolean("isOrderProcessed")) {
            complete(server, order, value, gateway);
        }
        return ReaderApiServer.json(200, new JSONObject().put("response", true).put("ORDERID", order.getString("ORDERID")));
    }

    /** POST payuza/checkout {data = JSON text with orderId ...}: the PayU reference of the user's order (the body is the reference). */
    private static ReaderApiServer.Reply payuZaStart(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject order = mine(array(server, "pretransactions"), "ORDERID", new JSONObject(r.param("data")).optString("orderId"),
                r.user.getString("_id"));
        if (order == null || order.getBoolean("isOrderProcessed")) {
            return ReaderApiServer.json(400, new JSONObject().put("message", "No open order"));
        }
        if (!order.has("payuReference")) {
            order.put("payuReference", String.valueOf(Math.abs(RANDOM.nextLong())));
        }
        return ReaderApiServer.text(200, order.getString("payuReference"));
    }

    /** POST payuza/checkout/final {payuReference}: {successful, transactionState} of the reference's payment. */
    private static ReaderApiServer.Reply payuZaFinal(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        ReaderApiServer.Reply reply = confirm(server, r, "payuza", "reference", r.param("payuReference"));
        return ReaderApiServer.json(200, new JSONObject().put("successful", true)
                .put("transactionState", reply.status == 200 ? "SUCCESSFUL" : "FAILED"));
    }

    /** POST payuza/checkout/cancel {payuReference}: the order of that reference is cancelled. */
    private static ReaderApiServer.Reply payuZaCancel(ReaderApiServer server, ReaderApiServer.Request r) throws JSONException {
        JSONObject order = mine(array(server, "pretransactions"), "payuReference", r.param("payuReference"), r.user.getString("_id"));
        if (order == null) {
            return ReaderApiServer.json(404, new JSONObject().put("message", "No such order"));
        }
        if (!order.getBoolean("isOrderProcessed")) {
            order.put("cancelled", true);
        }
        return ReaderApiServer.json(200, new JSONObject().put("response", true));
    }
}
