/*
 * Holds API route strings as constants and builder methods, grouped by API version and resource.
 * Each nested class builds its $ path from its parent's $, so V4.Products.$ is "v4/products", and
 * its builders append ids and sub-resources to that path. No builder prepends ROOT, so every
 * result is a relative path. The V3 classes also carry key names such as ID and NAME for their
 * resources.
 */
package fr.drasaria.android.prixing.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Command {
    /**
     * Private constructor, because the class only groups constants and static builders and is
     * never instantiated.
     */
    private Command() {
    }

    public static final class V3 {
        public static final String ROOT = "https://www.prixing.fr/api/";
        /**
         * V3.$ is private, so outside code reaches v3 paths only through nested public values such
         * as Additives.$, which is "v3/additives".
         */
        private static final String $ = "v3";

        public static final String DEVICE = "device";

        public static final class Additives {
            public static final String $ = V3.$ + "/additives";

            public static final String ADDITIVES = "additives";
            public static final String ID = "id";
            public static final String CODE = "code";
            public static final String ALIAS = "alias";
            public static final String ORIGIN = "origin";
            public static final String ORIGIN_2 = "origin2";
            public static final String NAME = "name";
            public static final String TYPE = "additive_type";
            public static final String FUNCTION = "function";
            public static final String DESCRIPTION = "description";
            public static final String START = "start";
            public static final String END = "end";
            public static final String AUTHORIZATION = "auth";
            public static final String TOXICITY = "toxicity";
            public static final String DANGEROUSNESS = "dangerosity";
            public static final String RISKS = "risks";
            public static final String EFFECTS = "effects";
            public static final String DOSAGE = "proportion";
            public static final String SOURCES = "sources";
            public static final String RESTRICTIONS = "restrictions";
        }

        /**
         * Chains is an interface, so its fields are implicitly public static final, just like the
         * constants in the sibling classes.
         */
        public interface Chains {
            public static final String $ = V3.$ + "/chains";

            public static final String CHAINS = "chains";
            public static final String ID = "id";
            public static final String NAME = "name";
            public static final String LOGO = "url_logo";
            public static final String CATEGORY_ID = "category_id";
            public static final String HAS_CATALOGUES = "has_catalogues";
        }

        public static final class Assets {
            /**
             * Assets.$ stays private; only Version.$ ("v3/assets/version") is exposed.
             */
            private static final String $ = V3.$ + "/assets";

            public static final class Version {
                public static final String $ = Assets.$ + "/version";
                public static final String VERSION = "version";
                public static final String CHECKSUM = "checksum";
                public static final String URL = "url";
            }
        }

        public static final class Users {
            private static final String $ = V3.$ + "/users";

            public static final class ActiveCount {
                /**
                 * This route constant is named route rather than $, and it resolves to
                 * "v3/users/active_count".
                 */
                public static final String route = Users.$ + "/active_count";
                public static final String COUNT = "count";
            }
        }
    }

    public static final class V4 {
        public static final String ROOT = "https://www.prixing.fr/api/";
        private static final String $ = "v4";

        public static final class GenericItemAssociations {
            public static final String $ = V4.$ + "/generic_item_associations";

            /**
             * The key is appended unchanged, with no URL encoding, so route("x") gives
             * "v4/generic_item_associations/x".
             */
            public static String route(String key) {
                return $ + "/" + key;
            }
        }

        public static final class Products {
            public static final String $ = V4.$ + "/products";

            public static String Product(long id) {
                return $ + "/" + id;
            }

            /**
             * The String overload puts an E between the slash and the code, so Product("123")
             * gives "v4/products/E123". The long overload gives "v4/products/123" for
             * Product(123).
             */
            public static String Product(String code) {
                return $ + "/E" + code;
            }

            /**
             * Favorites, Reviews, Scans, Images and Like all extend the numeric product path; for
             * example, Reviews(42) gives "v4/products/42/reviews".
             */
            public static String Favorites(long id) {
                return Product(id) + "/favorites";
            }

            public static String Reviews(long id) {
                return Product(id) + "/reviews";
            }

            public static String Scans(long id) {
                return Product(id) + "/scans";
            }

            public static String Images(long id) {
                return Product(id) + "/images";
            }

            /**
             * The first argument is the product and the second is the image, so ImagesVotes(5, 3)
             * gives "v4/products/5/images/3/votes".
             */
            public static String ImagesVotes(long productId, long id) {
                return Images(productId) + "/" + id + "/votes";
            }

            public static String Like(long productId) {
                return Product(productId) + "/votes";
            }

            /**
             * Prices(5, 9) gives "v4/products/5/prices/9".
             */
            public static String Prices(long productId, long priceId) {
                return Product(productId) + "/prices/" + priceId;
            }
        }

        public static final class Prices {
            public static final String $ = V4.$ + "/prices";
        }

        public static final class Lists {
            public static final String $ = V4.$ + "/lists";

            /**
             * listId is inserted without encoding, so Share("abc", 7) gives
             * "v4/lists/abc/users/7/share".
             */
            public static String Share(String listId, long userId) {
                return $ + "/" + listId + "/users/" + userId + "/share";
            }
        }

        public static final class Shops {
            public static final String $ = V4.$ + "/shops";

            public static String Favorites(long id) {
                return $ + "/" + id + "/favorites";
            }

            public static String Reviews(long id) {
                return $ + "/" + id + "/reviews";
            }
        }

        public static final class Sync {
            /**
             * Each Sync child appends one segment to "v4/sync". For example, Sync.Prices.$ is
             * "v4/sync/prices", which differs from the top-level Prices.$ "v4/prices".
             */
            public static final String $ = V4.$ + "/sync";

            public static final class Products {
                public static final String $ = Sync.$ + "/products";
            }

            public static final class Devices {
                public static final String $ = Sync.$ + "/devices";
            }

            public static final class Prices {
                public static final String $ = Sync.$ + "/prices";
            }

            public static final class Lists {
                public static final String $ = Sync.$ + "/lists";
            }

            public static final class GenericItems {
                public static final String $ = Sync.$ + "/generic_items";
            }

            public static final class ProductScans {
                public static final String $ = Sync.$ + "/product_scans";
            }
        }

        public static final class Search {
            public static final String $ = V4.$ + "/search";

            /**
             * The search text is form-encoded as UTF-8, so spaces become + and non-ASCII bytes
             * become %XX. Product("café au lait") gives "v4/search/products/caf%C3%A9+au+lait".
             */
            public static String Product(String search) {
                try {
                    return $ + "/products/" + URLEncoder.encode(search, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // Java requires every platform to support UTF-8, so this null return is not
                    // expected in practice.
                    return null;
                }
            }

            public static String User(String search) {
                try {
                    return $ + "/users/" + URLEncoder.encode(search, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }

        public static final class ProductReviews {
            /**
             * VOTE_NONE is -1, so it cannot collide with the three vote kinds numbered from 0.
             */
            public static final int VOTE_NONE = -1;
            public static final int VOTE_UP = 0;
            public static final int VOTE_DOWN = 1;
            public static final int VOTE_FLAG = 2;

            public static final String $ = V4.$ + "/product_reviews";

            public static String Votes(long reviewId) {
                return $ + "/" + reviewId + "/votes";
            }

            public static String Reviews(long productId) {
                // This delegates to Products.Product, so Reviews(42) yields the same
                // "v4/products/42/reviews" as Products.Reviews(42), not a path under
                // "v4/product_reviews".
                return Products.Product(productId) + "/reviews";
            }
        }
    }
}
