/*
 * Part of the stand-in back end (see BackEnd): cash-back offers, the coupons that their owner takes
 * for them, the receipts sent to claim them (multipart POST v3/tickets), and the owner's
 * transactions and balance, which a payout request lowers.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;

class Offers {
    static void register(BackEnd backEnd) {
        backEnd.on("GET", "v3/offers", call -> {
            List<JSONObject> offers = new ArrayList<JSONObject>();
            for (JSONObject offer : call.backEnd.store.all("offers")) {
                if (Catalogues.ids(call).contains(offer.getString("id"))) {
                    offers.add(offer);
                }
            }
            return new JSONObject().put("offers", BackEnd.array(offers));
        });
        backEnd.on("POST", "v3/coupons", Offers::takeCoupon);
        backEnd.on("GET", "v3/transactions", Offers::transactions);
        backEnd.on("POST", "v3/transactions", Offers::payout);
        backEnd.on("POST", "v3/tickets", Offers::ticket);
    }

    /** One coupon per owner and offer: the one held, else a new one, available until a receipt claims it. */
    private static Object takeCoupon(Call call) throws JSONException {
        Store store = call.backEnd.store;
        JSONObject offer = store.find("offers", Long.parseLong(call.param("offer_id")));
        if (offer == null) {
            return BackEnd.error(404, "This offer no longer exists.");
        }
        for (JSONObject coupon : store.where("coupons", "owner", call.owner())) {
            if (coupon.getLong("offer_id") == offer.getLong("id")) {
                return new JSONObject().put("coupon", shown(store, coupon));
            }
        }
        if (offer.optInt("is_soldout") == 1) {
            return BackEnd.error(400, "This offer is sold out.");
        }
        JSONObject coupon = store.add("coupons", new JSONObject().put("offer_id", offer.getLong("id"))
                .put("uuid", UUID.randomUUID().toString()).put("status", "available").put("owner", call.owner())
                .put("created_at", Store.now()).put("updated_at", Store.now()));
        return new JSONObject().put("coupon", shown(store, coupon));
    }

    private static Object transactions(Call call) throws JSONException {
        Store store = call.backEnd.store;
        List<JSONObject> coupons = new ArrayList<JSONObject>();
        for (JSONObject coupon : store.where("coupons", "owner", call.owner())) {
            coupons.add(shown(store, coupon));
        }
        return new JSONObject().put("transactions", BackEnd.array(store.where("transactions", "owner", call.owner())))
                .put("coupons", BackEnd.array(coupons)).put("balance", balance(call));
    }

    /** A payout of the given cents, for a signed-in user with a payment method, within the balance. */
    private static Object payout(Call call) throws JSONException {
        JSONObject user = call.user();
        if (user == null) {
            return BackEnd.error(403, "Please sign in to ask for a payout.");
        }
        int value = Integer.parseInt(call.param("value"));
        if (!user.has("payment_type")) {
            return BackEnd.error(400, "Please give a payment method first.");
        }
        if (value < 1 || value > balance(call)) {
            return BackEnd.error(400, "The amount asked is over your balance.");
        }
        user.put("balance", balance(call) - value);
        JSONObject transaction = call.backEnd.store.add("transactions", new JSONObject().put("status", "pending")
                .put("payment_type", user.getString("payment_type")).put("value", value)
                .put("comment", "Payout request").put("reason", "").put("owner", call.owner())
                .put("created_at", Store.now()).put("updated_at", Store.now()));
        return new JSONObject().put("transaction", transaction).put("balance", user.getInt("balance"));
    }

    /**
     * Keeps the receipt and moves on each coupon that it names: pending when the scanned EAN is
     * one of its offer's, rejected otherwise. Answers with those coupons.
     */
    private static Object ticket(Call call) throws Exception {
        Map<String, byte[]> parts = multipart(call);
        Store store = call.backEnd.store;
        String token = text(parts, "token");
        JSONObject user = token == null ? null : store.first("users", "token", token);
        String owner = user != null ? "user:" + user.optLong("id") : "device:" + text(parts, "device");
        if (parts.get("file") == null || parts.get("file").length == 0) {
            return BackEnd.error(400, "The receipt picture is missing.");
        }
        JSONArray fragments = new JSONObject(text(parts, "json")).getJSONArray("ticket_fragments");
        List<JSONObject> coupons = new ArrayList<JSONObject>();
        for (int i = 0; i < fragments.length(); i++) {
            JSONObject fragment = fragments.getJSONObject(i);
            JSONObject coupon = store.first("coupons", "uuid", fragment.optString("coupon_uuid"));
            if (coupon == null || !owner.equals(coupon.optString("owner"))) {
                return BackEnd.error(404, "Unknown coupon " + fragment.optString("coupon_uuid"));
            }
            JSONObject offer = store.find("offers", coupon.getLong("offer_id"));
            boolean bought = Arrays.asList(offer.optString("eans").split(",")).contains(fragment.optString("ean"));
            coupon.put("status", bought ? "pending" : "rejected").put("updated_at", Store.now())
                    .put("comment", bought ? "Receipt received, being checked." : "The product scanned is not this offer's.");
            coupons.add(shown(store, coupon));
        }
        store.add("tickets", new JSONObject().put("owner", owner).put("file_size", parts.get("file").length)
                .put("ticket_fragments", fragments).put("lat", text(parts, "lat")).put("lng", text(parts, "lng"))
                .put("created_at", Store.now()));
        return new JSONObject().put("coupons", BackEnd.array(coupons));
    }

    /** The balance that the owner holds: the signed-in user's, none for a device. */
    private static int balance(Call call) {
        JSONObject user = call.user();
        return user == null ? 0 : user.optInt("balance");
    }

    /** The coupon as the app reads it, with its offer's title. */
    private static JSONObject shown(Store store, JSONObject coupon) throws JSONException {
        JSONObject offer = store.find("offers", coupon.getLong("offer_id"));
        JSONObject shown = new JSONObject(coupon.toString()).put("offer_title", offer == null ? "" : offer.optString("title"));
        shown.remove("owner");
        return shown;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Call call) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = call.contentType == null ? "" : call.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + type.substring(at + "boundary=".length()).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with the delimiter without its leading line break.
        byte[] body = new byte[call.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(call.body, 0, body, 2, call.body.length);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"") + "name=\"".length();
            parts.put(headers.substring(name, headers.indexOf('"', name)),
                    Arrays.copyOfRange(body, headersEnd + 4, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
