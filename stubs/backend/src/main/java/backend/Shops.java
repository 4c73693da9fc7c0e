/*
 * Part of the stand-in back end (see BackEnd): shops, found around a point or by words, one by
 * one, marked as favourites of their owner; shops that the app adds (with the stored shops of
 * the same chain near them offered first when it asks to verify), their pictures, the positions
 * that users check, and the users' reviews, from which a shop's ratings are worked out.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;

class Shops {
    static void register(BackEnd backEnd) {
        backEnd.on("GET", "v3/shops", Shops::search);
        backEnd.on("GET", "v3/shops/{id}", call -> {
            JSONObject shop = call.backEnd.store.find("shops", call.id("id"));
            return shop == null ? BackEnd.error(404, "Unknown shop") : new JSONObject().put("shop", shown(call, shop));
        });
        backEnd.on("POST", "v3/shops", Shops::create);
        backEnd.on("PUT", "v3/shops/{id}", call -> {
            JSONObject shop = call.backEnd.store.find("shops", call.id("id"));
            if (shop == null) {
                return BackEnd.error(404, "Unknown shop");
            }
            call.backEnd.store.add("shop_images", new JSONObject().put("shop_id", shop.getLong("id"))
                    .put("owner", call.owner()).put("image_data", call.json().optString("image_data")));
            return new JSONObject().put("shop", shown(call, shop));
        });
        backEnd.on("POST", "v3/shop_position_checks", call -> {
            if (call.backEnd.store.find("shops", Long.parseLong(call.param("shop_id"))) == null) {
                return BackEnd.error(404, "Unknown shop");
            }
            call.backEnd.store.add("shop_position_checks", new JSONObject().put("shop_id", Long.parseLong(call.param("shop_id")))
                    .put("owner", call.owner()).put("latitude", Double.parseDouble(call.param("latitude")))
                    .put("longitude", Double.parseDouble(call.param("longitude"))).put("created_at", Store.now()));
            return new JSONObject().put("message", "Thank you, the shop's position will be checked.");
        });
        backEnd.on("POST", "v4/shops/{id}/favorites", call -> favorite(call, true));
        backEnd.on("DELETE", "v4/shops/{id}/favorites", call -> favorite(call, false));
        backEnd.on("GET", "v4/shops/{id}/reviews", Shops::reviews);
        backEnd.on("POST", "v4/shops/{id}/reviews", call -> review(call, true));
        backEnd.on("DELETE", "v4/shops/{id}/reviews", call -> review(call, false));
    }

    /** A shop's name, address and position must be given; with verify=1, stored shops of its chain near it come back instead. */
    private static Object create(Call call) throws JSONException {
        JSONObject json = call.json();
        if (json.optString("name").isEmpty() || !json.has("latitude") || !json.has("longitude")) {
            return BackEnd.error(400, "A shop needs a name and a position");
        }
        if (json.optInt("verify") == 1) {
            List<JSONObject> duplicates = new ArrayList<JSONObject>();
            for (JSONObject shop : call.backEnd.store.where("shops", "chain_id", json.optLong("chain_id"))) {
                if (shop.has("latitude") && distance(json.getDouble("latitude"), json.getDouble("longitude"),
                        shop.getDouble("latitude"), shop.getDouble("longitude")) <= DUPLICATE_RADIUS) {
                    duplicates.add(shown(call, shop));
                }
            }
            if (!duplicates.isEmpty()) {
                return new JSONObject().put("shops", BackEnd.array(duplicates));
            }
        }
        JSONObject shop = new JSONObject().put("is_online", 0).put("ratings", "0,0,0,0").put("products_count", 0)
                .put("created_at", Store.now()).put("updated_at", Store.now()).put("owner", call.owner());
        for (String key : new String[] { "name", "address", "postalcode", "city", "country", "latitude", "longitude",
                "telephone", "url", "chain_id", "category_id" }) {
            if (json.has(key)) {
                shop.put(key, json.get(key));
            }
        }
        shop.put("info", json.optString("misc"));
        return new JSONObject().put("shop", shown(call, call.backEnd.store.add("shops", shop)));
    }

    /** Kilometres within which a shop of the same chain counts as a possible duplicate. */
    private static final double DUPLICATE_RADIUS = 0.5;

    private static Object favorite(Call call, boolean favorite) throws JSONException {
        long id = call.id("id");
        if (call.backEnd.store.find("shops", id) == null) {
            return BackEnd.error(404, "Unknown shop");
        }
        call.backEnd.store.remove("shop_favorites", "key", call.owner() + "/" + id);
        if (favorite) {
            call.backEnd.store.add("shop_favorites", new JSONObject().put("key", call.owner() + "/" + id)
                    .put("owner", call.owner()).put("shop_id", id));
        }
        return new JSONObject();
    }

    /** The caller's own ratings ("quality,clean,access") and everyone's reviews of the shop. */
    private static Object reviews(Call call) throws JSONException {
        JSONObject reply = new JSONObject();
        List<JSONObject> reviews = call.backEnd.store.where("shop_reviews", "shop_id", call.id("id"));
        for (JSONObject review : reviews) {
            if (review.getString("owner").equals(call.owner())) {
                reply.put("shop_review", review);
            }
        }
        return reply.put("shop_reviews", BackEnd.array(reviews));
    }

    /** Keeps (or removes) the signed-in caller's review and works out the shop's ratings again. */
    private static Object review(Call call, boolean post) throws JSONException {
        JSONObject shop = call.backEnd.store.find("shops", call.id("id"));
        JSONObject user = call.user();
        if (shop == null) {
            return BackEnd.error(404, "Unknown shop");
        }
        if (user == null) {
            return BackEnd.error(403, "Sign in to review a shop");
        }
        Store store = call.backEnd.store;
        store.remove("shop_reviews", "key", call.owner() + "/" + shop.getLong("id"));
        if (post) {
            int[] ratings = new int[3];
            String[] keys = { "quality_rating", "clean_rating", "access_rating" };
            for (int i = 0; i < 3; i++) {
                ratings[i] = call.param(keys[i]) == null ? 0 : Integer.parseInt(call.param(keys[i]));
                if (ratings[i] < 1 || ratings[i] > 5) {
                    return BackEnd.error(400, "Ratings go from 1 to 5");
                }
            }
            JSONObject review = new JSONObject().put("key", call.owner() + "/" + shop.getLong("id"))
                    .put("owner", call.owner()).put("shop_id", shop.getLong("id"))
                    .put("user_name", user.optString("first_name")).put("updated_at", Store.now())
                    .put("ratings", ratings[0] + "," + ratings[1] + "," + ratings[2]);
            for (int i = 0; i < 3; i++) {
                review.put(keys[i], ratings[i]);
            }
            store.add("shop_reviews", review);
        }
        List<JSONObject> reviews = store.where("shop_reviews", "shop_id", shop.getLong("id"));
        double[] sums = new double[3];
        for (JSONObject review : reviews) {
            sums[0] += review.getInt("quality_rating");
            sums[1] += review.getInt("clean_rating");
            sums[2] += review.getInt("access_rating");
        }
        int n = reviews.size();
        shop.put("ratings", n == 0 ? "0,0,0,0" : n + "," + sums[0] / n + "," + sums[1] / n + "," + sums[2] / n);
        shop.put("updated_at", Store.now());
        return new JSONObject().put("shop", shown(call, shop));
    }

    /** Shops within the radius (km) of lat/lng, or, with a query, those whose name, address or city hold it. */
    private static Object search(Call call) throws JSONException {
        String query = call.param("query");
        double radius = call.param("radius") != null ? Double.parseDouble(call.param("radius")) : 20;
        List<JSONObject> shops = new ArrayList<JSONObject>();
        for (JSONObject shop : call.backEnd.store.all("shops")) {
            boolean found;
            if (query != null && !query.isEmpty()) {
                String text = (shop.optString("name") + " " + shop.optString("address") + " " + shop.optString("city"))
                        .toLowerCase();
                found = text.contains(query.toLowerCase());
            } else {
                found = shop.has("latitude") && call.param("lat") != null
                        && distance(Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lng")),
                                shop.getDouble("latitude"), shop.getDouble("longitude")) <= radius;
            }
            if (found) {
                shops.add(shown(call, shop));
            }
        }
        JSONObject reply = new JSONObject().put("shops", BackEnd.array(shops));
        if (query == null) {
            reply.put("radius", radius);
        }
        if (call.param("with_catalogues") != null) {
            reply.put("with_catalogues", 1);
        }
        return reply;
    }

    /** The shop as the caller sees it, with is_favorite for the caller's favourites. */
    static JSONObject shown(Call call, JSONObject shop) throws JSONException {
        boolean favorite = false;
        for (JSONObject f : call.backEnd.store.where("shop_favorites", "owner", call.owner())) {
            favorite |= f.optLong("shop_id") == shop.getLong("id");
        }
        return new JSONObject(shop.toString()).put("is_favorite", favorite ? 1 : 0);
    }

    /** Great-circle distance in kilometres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
