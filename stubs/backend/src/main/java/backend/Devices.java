/*
 * Part of the stand-in back end (see BackEnd): device registration and the global sync that the
 * app runs at start (POST v4/sync/devices), the push id (PUT v4/sync/devices/{id}), the count of
 * active users, the usage traces, and the version and file of the newest assets database held.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;
import backend.BackEnd.Reply;

class Devices {
    private static final String[] DEVICE_FIELDS = { "push", "referrer", "capptain_id", "version", "build", "phone",
            "os", "carrier", "radius", "last_synced_at" };

    static void register(BackEnd backEnd) {
        backEnd.on("POST", "v4/sync/devices", Devices::sync);
        backEnd.on("PUT", "v4/sync/devices/{device}", call -> {
            device(call, call.vars.get("device")).put("capptain_id", call.param("capptain_id"));
            return new JSONObject();
        });
        backEnd.on("GET", "v3/users/active_count",
                call -> new JSONObject().put("count", call.backEnd.store.all("devices").size()));
        backEnd.on("POST", "v3/traces", call -> {
            JSONArray traces = call.json().optJSONArray("traces");
            for (int i = 0; traces != null && i < traces.length(); i++) {
                call.backEnd.store.add("traces", traces.getJSONObject(i).put("device", call.param("device")));
            }
            return new JSONObject();
        });
        backEnd.on("GET", "v3/assets/version", call -> {
            byte[] db = assets(call);
            // SQLite keeps its user_version in the four bytes at offset 60 of the file.
            int version = ((db[60] & 0xff) << 24) | ((db[61] & 0xff) << 16) | ((db[62] & 0xff) << 8) | (db[63] & 0xff);
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(db)) {
                sha1.append(String.format("%02x", b));
            }
            // A checksum that the publisher gave with the file is sent as given.
            String checksum = newest(call).optString("checksum", sha1.toString());
            return Reply.json(200, new JSONObject().put("version", version).put("checksum", checksum)
                    .put("url", call.backEnd.baseUrl() + "v3/assets/file"));
        });
        backEnd.on("GET", "v3/assets/file", call -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(assets(call));
            gzip.close();
            return new Reply(200, "application/gzip", out.toByteArray());
        });
    }

    /** The device's record, made on its first call. */
    static JSONObject device(Call call, String id) throws JSONException {
        JSONObject device = call.backEnd.store.first("devices", "device", id);
        return device != null ? device : call.backEnd.store.add("devices", new JSONObject().put("device", id));
    }

    private static Object sync(Call call) throws JSONException {
        Store store = call.backEnd.store;
        JSONObject user = call.user();
        if (call.param("token") != null && user == null) {
            return BackEnd.error(403, "Your session has expired, please sign in again.");
        }
        JSONObject device = device(call, call.param("device"));
        for (String field : DEVICE_FIELDS) {
            if (call.param(field) != null) {
                device.put(field, call.param(field));
            }
        }

        JSONObject reply = new JSONObject();
        if (user != null) {
            reply.put("user", Users.shown(user));
        }
        String owner = call.owner();
        reply.put("offers", BackEnd.array(store.all("offers")));
        List<JSONObject> coupons = new ArrayList<JSONObject>();
        for (JSONObject coupon : store.where("coupons", "owner", owner)) {
            JSONObject offer = store.find("offers", coupon.getLong("offer_id"));
            coupons.add(new JSONObject(coupon.toString()).put("offer_title", offer == null ? "" : offer.optString("title")));
        }
        reply.put("coupons", BackEnd.array(coupons));
        reply.put("transactions", BackEnd.array(store.where("transactions", "owner", owner)));
        reply.put("fidcards", BackEnd.array(store.where("fidcards", "owner", owner)));
        List<JSONObject> shops = new ArrayList<JSONObject>();
        for (JSONObject favorite : store.where("shop_favorites", "owner", owner)) {
            JSONObject shop = store.find("shops", favorite.getLong("shop_id"));
            if (shop != null) {
                shops.add(new JSONObject(shop.toString()).put("is_favorite", 1));
            }
        }
        reply.put("shop_favorites", BackEnd.array(shops));
        JSONArray products = new JSONArray();
        for (JSONObject favorite : store.where("product_favorites", "owner", owner)) {
            products.put(favorite.getLong("product_id"));
        }
        reply.put("product_favorites", products);
        reply.put("posts", BackEnd.array(store.all("posts")));
        reply.put("displays", BackEnd.array(store.all("displays")));
        reply.put("alerts", BackEnd.array(store.where("alerts", "owner", owner)));
        return reply;
    }

    /** The assets database held last: the newest one published. */
    private static JSONObject newest(Call call) {
        List<JSONObject> assets = call.backEnd.store.all("assets");
        return assets.get(assets.size() - 1);
    }

    private static byte[] assets(Call call) throws IOException {
        File file = new File(newest(call).optString("file"));
        FileInputStream in = new FileInputStream(file.isAbsolute() ? file : new File(call.backEnd.store.folder, file.getPath()));
        try {
            return BackEnd.read(in);
        } finally {
            in.close();
        }
    }
}
