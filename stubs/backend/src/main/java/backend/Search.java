/*
 * Part of the stand-in back end (see BackEnd): products found by the words of their title or by
 * category, a page at a time; the category tree with the number of products under each category;
 * and the crowd actions by which users give a category to products and promotions that lack one.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;

class Search {
    /** Products in one page of results, sent as max_count. */
    static final int PAGE = 50;

    static void register(BackEnd backEnd) {
        backEnd.on("GET", "v3/products", Search::products);
        backEnd.on("GET", "products", Search::withoutCategory);
        backEnd.on("GET", "products/categories/{id}", Search::categories);
        backEnd.on("POST", "crowd_actions", Search::classify);
    }

    /** Those whose title holds every word of the query, in the category or below it (0 or the root, 1: any); a page from offset. */
    private static Object products(Call call) throws JSONException {
        Store store = call.backEnd.store;
        String query = call.param("query");
        long category = call.param("category_id") == null ? 0 : Long.parseLong(call.param("category_id"));
        int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject product : store.all("products")) {
            if ((query == null || holdsWords(product.optString("title"), query))
                    && (category <= 1 || under(store, product.optLong("category_id"), category))) {
                found.add(product);
            }
        }
        List<JSONObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size()));
        return new JSONObject().put("products", BackEnd.array(page)).put("max_count", PAGE);
    }

    /** The products that still need a category. */
    private static Object withoutCategory(Call call) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject product : call.backEnd.store.all("products")) {
            if (product.optLong("category_id") == 0) {
                found.add(product);
            }
        }
        return new JSONObject().put("products", BackEnd.array(found));
    }

    /** The children of a category, each with the count of products under it; the category's count and path below the root. */
    private static Object categories(Call call) throws JSONException {
        Store store = call.backEnd.store;
        JSONObject category = store.find("categories", call.id("id"));
        if (category == null) {
            return BackEnd.error(404, "No such category");
        }
        JSONArray children = new JSONArray();
        for (JSONObject child : store.where("categories", "parent_id", category.getLong("id"))) {
            long id = child.getLong("id");
            children.put(new JSONObject().put("id", id).put("name", child.getString("name"))
                    .put("count", count(store, id))
                    .put("leaf", store.where("categories", "parent_id", id).isEmpty() ? 1 : 0));
        }
        List<String> path = new ArrayList<String>();
        for (JSONObject c = category; c != null && c.optLong("parent_id") != 0; c = store.find("categories", c.optLong("parent_id"))) {
            path.add(0, c.getString("name"));
        }
        return new JSONObject().put("categories", children).put("count", count(store, category.getLong("id")))
                .put("path", new JSONArray(path));
    }

    /** Gives the category action_id to the products or promotions of resource_id (CSV), and keeps the action. */
    static Object classify(Call call) throws JSONException {
        Store store = call.backEnd.store;
        String type = call.param("resource_type");
        String kind = "Product".equals(type) ? "products" : "Promotion".equals(type) ? "promotions" : null;
        String action = call.param("action_id");
        if (kind == null || !"Category".equals(call.param("action_type")) || action == null
                || store.find("categories", Long.parseLong(action)) == null) {
            return BackEnd.error(400, "Unknown crowd action");
        }
        List<JSONObject> resources = new ArrayList<JSONObject>();
        for (String id : String.valueOf(call.param("resource_id")).split(",")) {
            JSONObject resource = store.find(kind, Long.parseLong(id));
            if (resource == null) {
                return BackEnd.error(404, "No such " + type + ": " + id);
            }
            resources.add(resource);
        }
        for (JSONObject resource : resources) {
            resource.put("category_id", Long.parseLong(action));
            store.add("crowd_actions", new JSONObject().put("resource_type", type).put("resource_id", resource.get("id"))
                    .put("action_type", "Category").put("action_id", Long.parseLong(action))
                    .put("owner", call.owner()).put("created_at", Store.now()));
        }
        return new JSONObject();
    }

    private static boolean holdsWords(String title, String query) {
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!title.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the category is the ancestor or below it. */
    private static boolean under(Store store, long category, long ancestor) {
        for (JSONObject c = store.find("categories", category); c != null; c = store.find("categories", c.optLong("parent_id"))) {
            if (c.optLong("id") == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static int count(Store store, long category) {
        int count = 0;
        for (JSONObject product : store.all("products")) {
            if (under(store, product.optLong("category_id"), category)) {
                count++;
            }
        }
        return count;
    }
}
