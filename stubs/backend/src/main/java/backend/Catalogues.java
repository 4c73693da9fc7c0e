/*
 * Part of the stand-in back end (see BackEnd): shops' catalogues, with their pages and where each
 * promotion stands on them, the promotions, which users may classify (see Search.classify), and
 * the caller's alerts.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;

class Catalogues {
    static void register(BackEnd backEnd) {
        backEnd.on("GET", "v3/catalogues/?", Catalogues::catalogues);
        backEnd.on("GET", "v3/promotions", Catalogues::promotions);
        backEnd.on("POST", "v3/promotions", Catalogues::promotions);
        backEnd.on("POST", "v3/crowd_actions", Search::classify);
        backEnd.on("DELETE", "v3/alerts/{id}", Catalogues::deleteAlert);
    }

    /** The caller's own alert only; another's, or one that is gone, is not found. */
    private static Object deleteAlert(Call call) throws JSONException {
        JSONObject alert = call.backEnd.store.find("alerts", call.id("id"));
        if (alert == null || !call.owner().equals(alert.optString("owner"))) {
            return BackEnd.error(404, "Unknown alert");
        }
        call.backEnd.store.remove("alerts", "id", call.id("id"));
        return new JSONObject();
    }

    /** By ids, or those that hold a promotion; each with its promotions count, and their shops. */
    private static Object catalogues(Call call) throws JSONException {
        Store store = call.backEnd.store;
        List<JSONObject> catalogues = new ArrayList<JSONObject>();
        for (JSONObject catalogue : store.all("catalogues")) {
            JSONArray ppc = catalogue.optJSONArray("ppc");
            boolean holdsPromotion = false;
            for (int i = 0; ppc != null && i < ppc.length(); i++) {
                holdsPromotion |= ppc.getString(i).startsWith(call.param("promotion_id") + ",");
            }
            if (ids(call).contains(catalogue.getString("id")) || holdsPromotion) {
                catalogues.add(new JSONObject(catalogue.toString()).put("count", ppc == null ? 0 : ppc.length()));
            }
        }
        List<JSONObject> shops = new ArrayList<JSONObject>();
        for (JSONObject shop : store.all("shops")) {
            JSONArray links = shop.optJSONArray("catalogues_id");
            for (int i = 0; links != null && i < links.length(); i++) {
                for (JSONObject catalogue : catalogues) {
                    if (links.getLong(i) == catalogue.getLong("id") && !shops.contains(shop)) {
                        shops.add(shop);
                    }
                }
            }
        }
        return new JSONObject().put("catalogues", BackEnd.array(catalogues)).put("shops", BackEnd.array(shops));
    }

    /** By ids, by category, by words in their title or description; with none of these, those that lack a category. */
    private static Object promotions(Call call) throws JSONException {
        String query = call.param("query");
        String category = call.param("category_id");
        List<JSONObject> promotions = new ArrayList<JSONObject>();
        for (JSONObject promotion : call.backEnd.store.all("promotions")) {
            boolean found;
            if (call.param("ids") != null) {
                found = ids(call).contains(promotion.getString("id"));
            } else if (category != null) {
                found = category.equals(promotion.optString("category_id"));
            } else if (query != null) {
                found = (promotion.optString("title") + " " + promotion.optString("description")).toLowerCase()
                        .contains(query.toLowerCase());
            } else {
                found = promotion.optLong("category_id") == 0;
            }
            if (found) {
                promotions.add(promotion);
            }
        }
        return new JSONObject().put("promotions", BackEnd.array(promotions));
    }

    static List<String> ids(Call call) {
        String ids = call.param("ids");
        return ids == null ? new ArrayList<String>() : Arrays.asList(ids.split(","));
    }
}
