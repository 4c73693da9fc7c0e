/*
 * Part of the stand-in back end (see BackEnd): the signed-in users' shopping lists, their items
 * and own generic items, merged from what the app sends and answered in the shape it reads (items
 * come in with product_id, promotion_id, offer_id or generic_uuid and go out as rtp/rid); sharing
 * a list with other users, finding users by name, generic items with their associated products,
 * and products found by words.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;

class Lists {
    private static final String[] LIST_FIELDS = { "name", "icon", "shop_id", "deleted" };
    private static final String[] ITEM_FIELDS = { "pr", "cu", "crs", "qtt", "qtxt", "cm", "del" };
    private static final String[] GENERIC_FIELDS = { "name", "icon", "category_id", "deleted" };
    private static final String[][] RESOURCES = { { "product_id", "Product" }, { "promotion_id", "Promotion" },
            { "offer_id", "Offer" }, { "generic_uuid", "GenericItem" } };

    static void register(BackEnd backEnd) {
        backEnd.on("POST", "v4/sync/lists", Lists::sync);
        backEnd.on("POST", "v4/lists/{uuid}/users/{user}/share", call -> share(call, true));
        backEnd.on("DELETE", "v4/lists/{uuid}/users/{user}/share", call -> share(call, false));
        backEnd.on("GET", "v4/search/users/{q}", Lists::searchUsers);
        backEnd.on("POST", "v4/sync/generic_items", call -> {
            List<JSONObject> items = new ArrayList<JSONObject>();
            JSONArray uuids = call.json().optJSONArray("uuids");
            for (int i = 0; uuids != null && i < uuids.length(); i++) {
                JSONObject item = call.backEnd.store.first("generic_items", "uuid", uuids.getString(i));
                if (item != null) {
                    items.add(item);
                }
            }
            return new JSONObject().put("generic_items", BackEnd.array(items));
        });
        backEnd.on("GET", "v4/generic_item_associations/{uuid}", call -> {
            List<JSONObject> associations = call.backEnd.store.where("generic_item_associations", "generic_uuid",
                    call.vars.get("uuid"));
            Collections.sort(associations, (a, b) -> a.optInt("order") - b.optInt("order"));
            List<JSONObject> products = new ArrayList<JSONObject>();
            for (JSONObject association : associations) {
                JSONObject product = call.backEnd.store.find("products", association.optLong("product_id"));
                if (product != null) {
                    products.add(product);
                }
            }
            return new JSONObject().put("products", BackEnd.array(products));
        });
        backEnd.on("GET", "v4/search/products/{q}", call -> {
            String query = call.vars.get("q");
            List<JSONObject> products = new ArrayList<JSONObject>();
            for (JSONObject product : call.backEnd.store.all("products")) {
                if (product.optString("title").toLowerCase().contains(query.toLowerCase()) && (call.param("category_id") == null
                        || call.param("category_id").equals(product.optString("category_id")))) {
                    products.add(product);
                }
            }
            return new JSONObject().put("query", query).put("products", BackEnd.array(products));
        });
    }

    /** Merges what the device sends into the user's lists, then answers with all that the user sees. */
    private static Object sync(Call call) throws JSONException {
        JSONObject user = call.user();
        if (user == null || user.optInt("email_confirmed") != 1) {
            return BackEnd.error(403, "Sign in with a confirmed e-mail to sync your lists");
        }
        long userId = user.getLong("id");
        Store store = call.backEnd.store;
        JSONObject sent = call.json();
        JSONArray lists = sent.optJSONArray("lists");
        for (int i = 0; lists != null && i < lists.length(); i++) {
            JSONObject in = lists.getJSONObject(i);
            JSONObject list = store.first("lists", "uuid", in.getString("uuid"));
            if (list == null) {
                list = store.add("lists", new JSONObject().put("uuid", in.getString("uuid")).put("owner", userId)
                        .put("name", "").put("shop_id", 0).put("c_at", Store.now()).put("users", new JSONArray()));
            }
            copy(in, list, LIST_FIELDS).put("u_at", Store.now());
        }
        JSONArray genericItems = sent.optJSONArray("generic_items");
        for (int i = 0; genericItems != null && i < genericItems.length(); i++) {
            JSONObject in = genericItems.getJSONObject(i);
            JSONObject item = store.first("generic_items", "uuid", in.getString("uuid"));
            if (item == null) {
                item = store.add("generic_items", new JSONObject().put("uuid", in.getString("uuid"))
                        .put("owner", userId).put("editable", 1).put("name", ""));
            }
            copy(in, item, GENERIC_FIELDS);
        }
        JSONArray items = sent.optJSONArray("list_items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject in = items.getJSONObject(i);
            JSONObject item = store.first("list_items", "uuid", in.getString("uuid"));
            if (item == null) {
                item = new JSONObject().put("uuid", in.getString("uuid")).put("list_uuid", in.getString("list_uuid"))
                        .put("crs", 0).put("qtt", 1);
                for (String[] resource : RESOURCES) {
                    if (in.has(resource[0])) {
                        item.put("rtp", resource[1]).put("rid", in.get(resource[0]));
                    }
                }
                store.add("list_items", item);
            }
            copy(in, item, ITEM_FIELDS);
        }

        List<JSONObject> shownLists = new ArrayList<JSONObject>();
        List<JSONObject> shownItems = new ArrayList<JSONObject>();
        for (JSONObject list : store.all("lists")) {
            if (list.getLong("owner") == userId || contains(list.getJSONArray("users"), userId)) {
                shownLists.add(shown(call, list, userId));
                for (JSONObject item : store.where("list_items", "list_uuid", list.getString("uuid"))) {
                    JSONObject shown = new JSONObject(item.toString());
                    shown.remove("id");
                    shownItems.add(shown);
                }
            }
        }
        List<JSONObject> shownGenerics = new ArrayList<JSONObject>();
        for (JSONObject item : store.where("generic_items", "owner", userId)) {
            shownGenerics.add(new JSONObject().put("uuid", item.getString("uuid")).put("name", item.getString("name"))
                    .put("category_id", item.optLong("category_id")).put("deleted", item.optInt("deleted")));
        }
        return new JSONObject().put("lists", BackEnd.array(shownLists)).put("list_items", BackEnd.array(shownItems))
                .put("generic_items", BackEnd.array(shownGenerics));
    }

    /** The list as the user sees it: its owner only when someone else owns it, its share users. */
    private static JSONObject shown(Call call, JSONObject list, long userId) throws JSONException {
        JSONObject shown = new JSONObject(list.toString());
        shown.remove("id");
        shown.remove("owner");
        if (list.getLong("owner") != userId) {
            shown.put("owner", shareUser(call.backEnd.store.find("users", list.getLong("owner"))));
        }
        shown.put("users", users(call, list));
        return shown;
    }

    private static Object share(Call call, boolean add) throws JSONException {
        JSONObject list = call.backEnd.store.first("lists", "uuid", call.vars.get("uuid"));
        JSONObject user = call.user();
        if (user == null) {
            return BackEnd.error(403, "Sign in to share a list");
        }
        if (list == null || list.getLong("owner") != user.getLong("id")) {
            return BackEnd.error(404, "Unknown list");
        }
        long shared = call.id("user");
        if (call.backEnd.store.find("users", shared) == null) {
            return BackEnd.error(404, "Unknown user");
        }
        JSONArray users = new JSONArray();
        JSONArray old = list.getJSONArray("users");
        for (int i = 0; i < old.length(); i++) {
            if (old.getLong(i) != shared) {
                users.put(old.getLong(i));
            }
        }
        if (add) {
            users.put(shared);
        }
        list.put("users", users);
        return new JSONObject().put("users", users(call, list));
    }

    private static Object searchUsers(Call call) throws JSONException {
        String query = call.vars.get("q");
        JSONObject me = call.user();
        List<JSONObject> users = new ArrayList<JSONObject>();
        for (JSONObject user : call.backEnd.store.all("users")) {
            String name = (user.optString("first_name") + " " + user.optString("last_name")).toLowerCase();
            if (user.has("email") && name.contains(query.toLowerCase())
                    && (me == null || me.getLong("id") != user.getLong("id"))) {
                users.add(shareUser(user));
            }
        }
        return new JSONObject().put("query", query).put("users", BackEnd.array(users));
    }

    private static JSONArray users(Call call, JSONObject list) throws JSONException {
        JSONArray shown = new JSONArray();
        JSONArray ids = list.getJSONArray("users");
        for (int i = 0; i < ids.length(); i++) {
            shown.put(shareUser(call.backEnd.store.find("users", ids.getLong(i))));
        }
        return shown;
    }

    /** A share user as the app reads it. */
    private static JSONObject shareUser(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getLong("id")).put("first_name", user.optString("first_name"))
                .put("last_name", user.optString("last_name")).putOpt("image_url", user.opt("image_url"));
    }

    private static boolean contains(JSONArray ids, long id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject copy(JSONObject from, JSONObject to, String[] fields) throws JSONException {
        for (String field : fields) {
            if (from.has(field) && !from.isNull(field)) {
                to.put(field, from.get(field));
            }
        }
        return to;
    }
}
