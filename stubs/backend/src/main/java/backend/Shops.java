/*
 * Part of the stand-in back end (see BackEnd): shops, found around a point or by words, one by
 * one, marked as favourites of their owner.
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
