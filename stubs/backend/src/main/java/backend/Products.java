/*
 * Part of the stand-in back end (see BackEnd): products and their page of cards, products created
 * from an unknown EAN, posted pictures, likes, favourites and image votes, their prices (posted, synced, history),
 * their reviews and review votes, error reports, and the sync of products and of the scan history.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;
import backend.BackEnd.Reply;

class Products {
    static void register(BackEnd backEnd) {
        backEnd.on("GET", "v4/products/{key}", Products::page);
        backEnd.on("POST", "v4/products", Products::create);
        for (String kind : new String[] { "votes", "favorites" }) {
            backEnd.on("POST", "v4/products/{id}/" + kind, call -> mark(call, "product_" + kind, true));
            backEnd.on("DELETE", "v4/products/{id}/" + kind, call -> mark(call, "product_" + kind, false));
        }
        backEnd.on("POST", "v4/products/{id}/images", Products::addImage);
        backEnd.on("GET", "v4/products/{id}/images/{image}", call -> {
            JSONObject image = call.backEnd.store.find("product_images", call.id("image"));
            return image == null ? Reply.json(404, BackEnd.error(404, "No picture"))
                    : new Reply(200, "image/jpeg", Base64.getMimeDecoder().decode(image.getString("data")));
        });
        backEnd.on("POST", "v4/products/{id}/images/{image}/votes", call -> call.backEnd.store.add("image_votes",
                new JSONObject().put("image_id", call.id("image")).put("owner", call.owner()).put("vote", call.param("vote"))));
        backEnd.on("POST", "v4/prices", call -> new JSONObject().put("price", shown(call, keep(call, new JSONObject()
                .put("product_id", call.param("product_id")).put("shop_id", call.param("shop_id"))
                .put("value", call.param("value")).put("cur", call.param("cur"))))));
        backEnd.on("POST", "v4/sync/prices", Products::syncPrices);
        backEnd.on("POST", "v4/sync/products", call -> {
            List<JSONObject> products = new ArrayList<JSONObject>();
            String eans = call.param("eans");
            for (JSONObject product : call.backEnd.store.all("products")) {
                boolean asked = Catalogues.ids(call).contains(product.getString("id"));
                for (String ean : eans == null || eans.isEmpty() ? new String[0] : eans.split(",")) {
                    asked |= hasEan(product, ean);
                }
                if (asked) {
                    products.add(product);
                }
            }
            return new JSONObject().put("products", BackEnd.array(products));
        });
        backEnd.on("GET", "v4/sync/product_scans", call -> new JSONObject().put("product_scans",
                BackEnd.array(call.backEnd.store.where("product_scans", "owner", call.owner()))));
        backEnd.on("DELETE", "v4/products/{id}/scans", call -> {
            call.backEnd.store.remove("product_scans", "key", call.owner() + "/" + call.id("id"));
            return new JSONObject();
        });
        backEnd.on("GET", "v4/products/{id}/prices/{shop}", call -> new JSONObject().put("prices", BackEnd.array(
                history(call, call.id("id"), call.id("shop")))));
        backEnd.on("GET", "v4/products/{id}/reviews", call -> reviews(call, call.id("id")));
        backEnd.on("POST", "v4/products/{id}/reviews", Products::review);
        backEnd.on("DELETE", "v4/products/{id}/reviews", Products::review);
        backEnd.on("POST", "v4/product_reviews/{id}/votes", call -> {
            if (call.backEnd.store.find("reviews", call.id("id")) == null) {
                return BackEnd.error(404, "Unknown review");
            }
            call.backEnd.store.remove("review_votes", "key", call.owner() + "/" + call.id("id"));
            if (!"-1".equals(call.param("vote"))) {
                call.backEnd.store.add("review_votes", new JSONObject().put("key", call.owner() + "/" + call.id("id"))
                        .put("owner", call.owner()).put("product_review_id", call.id("id")).put("vote", call.param("vote")));
            }
            return new JSONObject();
        });
        backEnd.on("POST", "error_report", call -> {
            call.backEnd.store.add("error_reports", call.json().put("owner", call.owner()));
            return new JSONObject().put("message", "Thank you, your report was sent.");
        });
    }

    /**
     * The product page (a bare array of cards) by id or by "E" + EAN, with the promotions of its category and its
     * first offer; HTTP 404 for an unknown one. Each read is a scan that the product's scan_count counts.
     */
    private static Object page(Call call) throws JSONException {
        Store store = call.backEnd.store;
        String key = call.vars.get("key");
        JSONObject product = null;
        for (JSONObject p : store.all("products")) {
            if (key.startsWith("E") ? hasEan(p, key.substring(1)) : key.equals(p.optString("id"))) {
                product = p;
            }
        }
        if (product == null) {
            return Reply.json(404, BackEnd.error(404, "Unknown product"));
        }
        long id = product.getLong("id");
        product.put("scan_count", product.optInt("scan_count") + 1);
        store.remove("product_scans", "key", call.owner() + "/" + id);
        store.add("product_scans", new JSONObject().put("key", call.owner() + "/" + id).put("product_id", id).put("owner", call.owner())
                .put("origin", call.param("origin")).put("created_at", Store.now()));
        JSONObject shown = new JSONObject(product.toString());
        JSONObject information = (JSONObject) shown.remove("information");
        shown.put("liked", marked(call, "product_votes", id) ? 1 : 0)
                .put("like_count", store.where("product_votes", "product_id", id).size())
                .put("favorited", marked(call, "product_favorites", id) ? 1 : 0)
                .put("price_average_text", "shops nationwide (median)");
        JSONArray local = new JSONArray();
        JSONArray online = new JSONArray();
        for (JSONObject price : prices(call, id, 0)) {
            JSONObject shop = price.optJSONObject("shop");
            if (shop != null && shop.optInt("is_online") == 1) {
                online.put(price.put("name", shop.optString("name")).put("logo", shop.optString("logo"))
                        .put("url", shop.optString("url")));
            } else if (shop != null && near(call, shop)) {
                local.put(price);
            }
        }
        JSONArray cards = new JSONArray().put(new JSONObject().put("product", shown))
                .put(new JSONObject().put("prices_local", local)).put(new JSONObject().put("prices_online", online))
                .put(new JSONObject().put("reviews", reviews(call, id)))
                .put(new JSONObject().put("promotions", BackEnd.array(store.where("promotions", "category_id", product.opt("category_id")))));
        for (JSONObject offer : store.all("offers")) {
            if (Arrays.stream(offer.optString("eans").split(",")).anyMatch(ean -> hasEan(shown, ean))) {
                cards.put(new JSONObject().put("offer", offer));
                break;
            }
        }
        return Reply.json(200, information == null ? cards : cards.put(new JSONObject().put("information", information)));
    }

    /** Keeps a posted picture (create_image "base64://<jpeg>") as the product's newest one. */
    private static Object addImage(Call call) throws JSONException {
        JSONObject product = call.backEnd.store.find("products", call.id("id"));
        String image = call.param("create_image");
        if (product == null || image == null || !image.startsWith("base64://")) {
            return BackEnd.error(product == null ? 404 : 400, product == null ? "Unknown product" : "No picture was sent");
        }
        return keepImage(call, product, image);
    }

    /** Keeps the picture ("base64://<jpeg>") as the product's newest one, served at v4/products/{id}/images/{image}. */
    private static JSONObject keepImage(Call call, JSONObject product, String image) throws JSONException {
        Store store = call.backEnd.store;
        // Picture ids are shared by all products (image votes name only them).
        long id = 0;
        for (JSONObject p : store.all("products")) {
            JSONArray images = p.optJSONArray("images_urls");
            for (int i = 0; images != null && i < images.length(); i++) {
                id = Math.max(id, images.getJSONObject(i).optLong("id"));
            }
        }
        store.add("product_images", new JSONObject().put("id", id + 1).put("product_id", product.getLong("id"))
                .put("owner", call.owner()).put("data", image.substring("base64://".length())));
        String url = call.backEnd.baseUrl() + "v4/products/" + product.getLong("id") + "/images/" + (id + 1);
        JSONObject shown = new JSONObject().put("id", id + 1).put("small", url).put("large", url);
        product.getJSONArray("images_urls").put(shown);
        return new JSONObject(shown.toString());
    }

    private static boolean hasEan(JSONObject product, String ean) {
        JSONArray eans = product.optJSONArray("eans");
        for (int i = 0; eans != null && i < eans.length(); i++) {
            if (ean.equals(eans.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Within the caller's radius when it sends where it is. */
    private static boolean near(Call call, JSONObject shop) throws JSONException {
        return call.param("lat") == null || !shop.has("latitude")
                || Shops.distance(Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lng")),
                        shop.getDouble("latitude"), shop.getDouble("longitude")) <= (call.param("radius") == null
                                ? 20 : Double.parseDouble(call.param("radius")));
    }

    /** A product from the form field "product" ({create_ean, create_title, ...}); one per EAN. */
    private static Object create(Call call) throws JSONException {
        JSONObject form = new JSONObject(call.param("product"));
        String ean = form.optString("create_ean");
        for (JSONObject p : call.backEnd.store.all("products")) {
            if (hasEan(p, ean)) {
                return BackEnd.error(400, "This product already exists");
            }
        }
        if (ean.isEmpty() || form.optString("create_title").isEmpty()) {
            return BackEnd.error(400, "A product needs its barcode and its name");
        }
        JSONObject product = call.backEnd.store.add("products", new JSONObject().put("eans", new JSONArray().put(ean))
                .put("title", form.getString("create_title")).put("brand", form.optString("create_brand"))
                .put("category_id", form.optLong("create_category_id")).put("scan_count", 0).put("reviews_count", 0)
                .put("reviews_average", 0).put("created_by", call.owner()).put("images_urls", new JSONArray()));
        if (form.optString("create_image").startsWith("base64://")) {
            keepImage(call, product, form.getString("create_image"));
        }
        return new JSONObject().put("product", product);
    }

    /** Likes ("product_votes") and favourites of the caller: set or unset. */
    private static Object mark(Call call, String kind, boolean on) throws JSONException {
        String key = call.owner() + "/" + call.id("id");
        call.backEnd.store.remove(kind, "key", key);
        if (on) {
            call.backEnd.store.add(kind, new JSONObject().put("key", key).put("owner", call.owner())
                    .put("product_id", call.id("id")));
        }
        return new JSONObject();
    }

    private static boolean marked(Call call, String kind, long productId) {
        return call.backEnd.store.first(kind, "key", call.owner() + "/" + productId) != null;
    }

    /** Keeps a price, replacing the one of the same product in the same shop. */
    private static JSONObject keep(Call call, JSONObject price) throws JSONException {
        Store store = call.backEnd.store;
        long now = Store.now();
        price.put("product_id", Long.parseLong(price.get("product_id").toString()))
                .put("shop_id", Long.parseLong(price.get("shop_id").toString()))
                .put("value", Integer.parseInt(price.get("value").toString())).put("cur", price.optString("cur", "EUR"))
                .put("created_at", now).put("updated_at", now).put("owner", call.owner());
        // The history of a product in a shop is the list of its former prices.
        for (JSONObject old : prices(call, price.getLong("product_id"), price.getLong("shop_id"))) {
            old.remove("shop");
            old.remove("id");
            store.add("price_history", old);
        }
        for (JSONObject old : new ArrayList<JSONObject>(store.all("prices"))) {
            if (old.optLong("product_id") == price.getLong("product_id") && old.optLong("shop_id") == price.getLong("shop_id")) {
                store.remove("prices", "id", old.getLong("id"));
            }
        }
        return store.add("prices", price);
    }

    /** The prices of a product, in one shop (shopId > 0) or in all, each with its shop. */
    private static List<JSONObject> prices(Call call, long productId, long shopId) throws JSONException {
        List<JSONObject> prices = new ArrayList<JSONObject>();
        for (JSONObject price : call.backEnd.store.where("prices", "product_id", productId)) {
            if (shopId <= 0 || price.optLong("shop_id") == shopId) {
                prices.add(shown(call, price));
            }
        }
        return prices;
    }

    /** The former prices of a product in a shop, oldest first, then its current one. */
    private static List<JSONObject> history(Call call, long productId, long shopId) throws JSONException {
        List<JSONObject> prices = new ArrayList<JSONObject>();
        for (JSONObject old : call.backEnd.store.where("price_history", "product_id", productId)) {
            if (old.optLong("shop_id") == shopId) {
                prices.add(old);
            }
        }
        prices.addAll(prices(call, productId, shopId));
        return prices;
    }

    private static JSONObject shown(Call call, JSONObject price) throws JSONException {
        JSONObject shown = new JSONObject(price.toString());
        shown.remove("owner");
        JSONObject shop = call.backEnd.store.find("shops", price.optLong("shop_id"));
        return shop == null ? shown : shown.put("shop", Shops.shown(call, shop));
    }

    /** Keeps the uploaded prices; answers the prices asked for (products in a shop, or a product in shops). */
    private static Object syncPrices(Call call) throws JSONException {
        List<JSONObject> prices = new ArrayList<JSONObject>();
        JSONArray uploads = new JSONArray(call.param("prices") == null ? "[]" : call.param("prices"));
        for (int i = 0; i < uploads.length(); i++) {
            prices.add(shown(call, keep(call, uploads.getJSONObject(i))));
        }
        String products = call.param("shop_id") != null ? call.param("product_ids") : call.param("product_id");
        String shops = call.param("shop_id") != null ? call.param("shop_id") : call.param("shop_ids");
        for (String product : products == null ? new String[0] : products.split(",")) {
            for (String shop : shops == null ? new String[0] : shops.split(",")) {
                if (!product.isEmpty() && !shop.isEmpty()) {
                    prices.addAll(prices(call, Long.parseLong(product), Long.parseLong(shop)));
                }
            }
        }
        return new JSONObject().put("prices", BackEnd.array(prices));
    }

    /** The reviews card, and the reviews list: reviews newest first, the caller's review and votes, and the totals. */
    private static JSONObject reviews(Call call, long productId) throws JSONException {
        Store store = call.backEnd.store;
        JSONObject product = store.find("products", productId);
        JSONObject reply = new JSONObject();
        JSONArray votes = new JSONArray();
        List<JSONObject> reviews = store.where("reviews", "product_id", productId);
        JSONArray shown = new JSONArray();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            JSONObject review = reviews.get(i);
            shown.put(review);
            if (review.optString("owner").equals(call.owner()) || call.user() != null
                    && review.optLong("user_id") == call.user().optLong("id")) {
                reply.put("product_review", review);
            }
            JSONObject vote = store.first("review_votes", "key", call.owner() + "/" + review.getLong("id"));
            if (vote != null) {
                votes.put(new JSONObject().put("product_review_id", review.getLong("id")).put("vote", vote.getInt("vote")));
            }
        }
        reply.put("product_reviews", shown).put("votes", votes);
        if (product != null) {
            reply.put("reviews_count", product.optInt("reviews_count")).put("reviews_average", product.optDouble("reviews_average"));
        }
        return reply;
    }

    /** Posts (rating, content) or deletes the caller's review; a changed review keeps its id. The product's totals follow. */
    private static Object review(Call call) throws JSONException {
        Store store = call.backEnd.store;
        long productId = call.id("id");
        JSONObject product = store.find("products", productId);
        if (product == null) {
            return BackEnd.error(404, "Unknown product");
        }
        JSONObject user = call.user();
        JSONObject mine = null;
        for (JSONObject review : store.where("reviews", "product_id", productId)) {
            if (review.optString("owner").equals(call.owner()) || user != null && review.optLong("user_id") == user.optLong("id")) {
                mine = review;
            }
        }
        if (!call.method.equals("POST") && mine != null) {
            store.remove("reviews", "id", mine.getLong("id"));
        } else if (call.method.equals("POST")) {
            int rating = call.param("rating") == null ? 0 : Integer.parseInt(call.param("rating"));
            if (rating < 1 || rating > 5) {
                return BackEnd.error(400, "A rating goes from 1 to 5");
            }
            (mine != null ? mine : store.add("reviews", new JSONObject())).put("product_id", productId).put("owner", call.owner())
                    .put("user_id", user == null ? 0 : user.optLong("id"))
                    .put("user_name", user == null ? "Anonymous" : user.optString("first_name"))
                    .put("rating", rating).put("content", call.param("content")).put("created_at", Store.now());
        }
        double sum = 0;
        List<JSONObject> reviews = store.where("reviews", "product_id", productId);
        for (JSONObject review : reviews) {
            sum += review.optInt("rating");
        }
        product.put("reviews_count", reviews.size()).put("reviews_average", reviews.isEmpty() ? 0 : sum / reviews.size());
        return new JSONObject().put("product", product);
    }
}
