/*
 * Defines the content URIs, MIME types and column names of the app's content provider, and turns
 * JSON answers from the API into batched provider writes. Each entity class pairs a column
 * interface with CONTENT_URI constants built by adding path segments to the authority Uri, plus id
 * builders that either go through buildItemUri or append the id as text. The save helpers build
 * rows with buildDataFromApi, which starts from prepareContentValues for the two timestamps. They
 * queue delete-then-insert operations into one list and pass it to applyBatch, which runs it
 * against AUTHORITY. Some save helpers first query stored rows to compare statuses for
 * notifications, or to return ids that are not stored yet.
 */
package fr.drasaria.android.prixing.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.util.Notifier;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract class for interacting with the Prixing content provider. It defines the {@link Uri} formats, column
 * names and utility methods such as {@link Products#CONTENT_URI} and {@link Products#buildProductUri} for
 * generating {@link Uri}, as well as helpers to save API answers.
 */

public class PrixingContract {

	/**
	 * Sentinel id of -1. Every builder here that takes a long id throws IllegalArgumentException
	 * for it, so it can never become an item Uri by mistake.
	 */
	public static final long INVALID_ID = -1;

	/** Authority of this content provider*/
	public static final String AUTHORITY = "fr.drasaria.beamy.provider.prixing";


	/******* Paths / cursors types **********/

	public static final String PATH_NAME = "name";
	/**
	 * Segment placed before a uuid in the ListItems, Lists and GenericItems builders, e.g.
	 * lists/uuid/<uuid>, so uuid lookups have their own path shape next to numeric ids.
	 */
	public static final String PATH_UUID = "uuid";
	public static final String PATH_LOCAL = "local";
	/**
	 * Last segment of the grouped Prices Uri; the ungrouped variant has the same segments without
	 * it.
	 */
	public static final String PATH_GROUPBY = "group";
	public static final String PATH_ADDITIVES = "additives";
	public static final String PATH_DISPLAYS = "displays";
	public static final String PATH_COUPONS = "coupons";
	public static final String PATH_OFFERS = "offers";
	public static final String PATH_FIDELITY_CARDS = "fidelity_cards";
	public static final String PATH_GENERIC_ITEMS = "generic_items";
	public static final String PATH_GENERIC_ITEM_SETS = "generic_item_sets";
	public static final String PATH_GENERIC_ITEM_ASSOCIATIONS = "generic_item_associations";	
	public static final String PATH_LISTS = "lists";
	public static final String PATH_LIST_ITEMS = "list_items";
	public static final String PATH_PRICES = "prices";
	/**
	 * Added after the joined shop and catalogue Uris to form their sticky variants.
	 */
	public static final String PATH_STICKY = "sticky";
	public static final String PATH_PRODUCTS = "products";
	public static final String PATH_PROMOTIONS_PER_CATALOGUES = "promotions_per_catalogues";
	public static final String PATH_PROMOTIONS = "promotions";
	public static final String PATH_CATALOGUES = "catalogues";
	public static final String PATH_POSTS = "posts";
	public static final String PATH_CATALOGUES_PER_SHOPS = "catalogues_per_shops";
	public static final String PATH_CATEGORIES = "categories";
	public static final String PATH_CHAINS = "chains";
	public static final String PATH_TRANSACTIONS = "transactions";
	/** A path for all data */
	public static final String PATH_ALL = "all";
	/** A path for the global database which handles inter database operations */
	public static final String PATH_GLOBAL = "_global_";
	/**
	 * These three strings spell the same paths that _Global_ builds from its own CONTENT_URI plus
	 * literal segments. _Global_ does not read these constants, so a change to either side has to
	 * be made on both.
	 */
	public static final String PATH_GLOBAL_GET_VERSIONS = "_global_/versions";
	public static final String PATH_GLOBAL_GET_LINE_COUNTS = "_global_/line_counts";
	public static final String PATH_GLOBAL_WIPE_DATA = "_global_/wipe_data";
	public static final String PATH_ALERTS = "alerts";
	public static final String PATH_SHOPS = "shops";
	public static final String PATH_SHOP_FAVORITES = "shop_favorites";
	public static final String PATH_SEARCHES = "searches";
	public static final String PATH_TRACES = "traces";

	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Generate a fully expanded {@link Uri} based on the given base Uri and item (integer
	 * identifier)
	 * 
	 * @param uri
	 *            Uri
	 * @param id
	 *            identifier of the item
	 * @return Uri
	 */
	private static Uri buildItemUri(Uri uri, long id) {
		// Negative ids are refused before anything is appended, so INVALID_ID fails at once
		// instead of producing a Uri that ends in /-1.
		if (id < 0) {
			throw new IllegalArgumentException("Identifier cannot be < 0");
		}
		// withAppendedId adds the id as a final path segment. Example: Shops.CONTENT_URI with 42
		// gives .../shops/42.
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Helper to insert created_at and update_at fields on all prixing tables
	 * 
	 * @param shopData
	 * @return
	 * @throws JSONException
	 */
	public static ContentValues prepareContentValues(JSONObject shopData) throws JSONException {
		// Only the two timestamp keys are copied, each one only when the JSON has it. getLong
		// throws JSONException when a present value is not numeric. Each buildDataFromApi starts
		// from this map and adds its entity columns on top of it.
		ContentValues values = new ContentValues();
		if (shopData.has(PrixingColumns.CREATED_AT))
			values.put(PrixingColumns.CREATED_AT, shopData.getLong(PrixingColumns.CREATED_AT));
		if (shopData.has(PrixingColumns.UPDATED_AT))
			values.put(PrixingColumns.UPDATED_AT, shopData.getLong(PrixingColumns.UPDATED_AT));
		return values;
	}

    /**
     * Runs the whole operation list against AUTHORITY in a single applyBatch call. Any exception,
     * including a failing operation, is caught and reported through the application instance
     * rather than rethrown. Callers therefore return normally even when nothing was written, and
     * ids they return do not prove that the rows exist.
     */
    public static void applyBatch(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            resolver.applyBatch(AUTHORITY, ops);
        } catch (Exception e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
    }

	/**
	 * Base of every entity class here. Through BaseColumns it supplies _ID, which each
	 * buildDataFromApi fills from the API id except Prices, and it adds the two timestamp names
	 * that prepareContentValues copies.
	 */
	interface PrixingColumns extends BaseColumns {

		/** Timestamp indicating when this entry was created */
		String CREATED_AT = "created_at";

		/** Timestamp indicating when this entry was updated */
		String UPDATED_AT = "updated_at";

	}

	/**
	 * Location columns for both Shops and offers and model classes
	 */
	public interface LocationColumns {

		/**
		 * Raw coordinates as sent by the API. Shops.buildDataFromApi reads these two keys and
		 * hands them to ContentHelper only when both are present.
		 */
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";

		/** Location data */
		String SINLAT = "sinlat";
		/**
		 * Each of these names is a separate column next to the raw coordinates. Shops and Offers
		 * both implement this interface, so they share the same column names.
		 */
		String SINLNG = "sinlng";
		String COSLAT = "coslat";
		String COSLNG = "coslng";

		String DISTANCE = "distance";
	}

	interface TransactionsColumns {
		String STATUS = "status";
		String VALUE = "value";
		String PAYMENT_TYPE = "payment_type";
		String COMMENT = "comment";
		String REASON = "reason";
	}

	/**
	 * Transactions are kept as a mirror of the API. The array save replaces the whole table, while
	 * the single save replaces one row by id.
	 */
	public static class Transactions implements TransactionsColumns , PrixingColumns {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.transaction";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.transaction";

		/** Basic Uri for transactions */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TRANSACTIONS).build();

		/** Uri for transactions united with coupons */
		public static final Uri CONTENT_UNION_COUPONS = CONTENT_URI.buildUpon().appendPath(PATH_COUPONS).build();

		/**
		 * Rejects negative ids through buildItemUri, like the other long-id builders.
		 */
		public static Uri buildTransactionUri(long transactionId) {
			return buildItemUri(CONTENT_URI, transactionId);
		}

		/**
		 * Every key is read with a throwing getter, so a transaction without id, status,
		 * payment_type, value, comment or reason aborts the save with JSONException. value is
		 * stored in its string form here, while the array save reads the same key with getInt for
		 * the notification.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(STATUS, data.getString("status"));
			values.put(PAYMENT_TYPE, data.getString("payment_type"));
			values.put(VALUE, data.getString("value"));
			values.put(COMMENT, data.getString("comment"));
			values.put(REASON, data.getString("reason"));
			return values;
		}

		/**
		 * Parse a transactions listing from the API and save them
		 * 
		 * @param transactionsData
		 *            the data returned by the API
		 * @param resolver
		 * @throws JSONException
		 */
        public static void saveJSONArrayFromApi(JSONArray transactionsData, ContentResolver resolver, Context context) throws JSONException {
            // Save statuses for later comparison to send notifications
            Cursor cursor = resolver.query(CONTENT_URI, new String[]{_ID, STATUS}, null, null, null);
            // Snapshot of id to status taken before any write. The batch below starts with a
            // table-wide delete, so without this map there would be no previous status to compare
            // against.
            HashMap<Long, String> previousStatuses = new HashMap<Long, String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Index 0 is _ID and index 1 is STATUS, following the order of the projection
                    // passed to query.
                    previousStatuses.put(cursor.getLong(0), cursor.getString(1));
                }
                cursor.close();
            }
			// A JSONException from any element escapes before applyBatch, so the whole list is
			// dropped and the table stays as it was. Notifications already sent for earlier
			// elements are not taken back.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			// First clean everything
			batch.add(ContentProviderOperation.newDelete(CONTENT_URI).build());
			// Add all transactions
			for (int i = 0, count = transactionsData.length(); i < count; i++) {
                // Parsed once here for the id, value and status checks. buildDataFromApi receives
                // the same element fetched again from the array.
                JSONObject transactionData = transactionsData.getJSONObject(i);
				final long id = transactionData.getLong("id");
                final int value = transactionData.getInt("value");
				// Inserts are queued after the table-wide delete that heads the batch, so the
				// provider applies delete-all first and then one insert per element in array
				// order.
				batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
                    .withValues(buildDataFromApi(transactionsData.getJSONObject(i))) //
                    .build());
                // Notify if status changed
                String previousStatus = previousStatuses.get(id);
                // getString throws when the key is missing, so a null newStatus cannot occur here.
                // The null test that follows only matters for previousStatus.
                String newStatus = transactionData.getString(STATUS);
                // Only transactions that were already stored and whose status text changed raise a
                // notification. New ids have no previous entry and stay silent. Example: stored
                // pending, API refunded gives one notification carrying the id, the int value and
                // refunded. The notification is sent while the batch is being built, before
                // applyBatch runs.
                if (newStatus != null && previousStatus != null && !newStatus.equals(previousStatus)) {
                    Notifier.notifyStatusChangedForTransaction(context, id, value, newStatus);
                }
            }
            // Applied once after the loop, so readers see either the old table or the new one,
            // never a half-rebuilt one.
            applyBatch(resolver, batch);
        }

		/**
		 * Replaces one transaction by deleting its item Uri and inserting fresh values in the same
		 * batch. It returns the id read from the JSON even if the batch fails, since applyBatch
		 * swallows errors.
		 */
		public static long saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			final long id = data.getLong("id");
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(buildTransactionUri(id)).build());
			batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
                                .withValues(buildDataFromApi(data)) //
                                .build());
            applyBatch(resolver, batch);
			return id;
		}
	}

	interface TracesColumns {
		/** Action of the trace */
		String RES_ACTION = "r_action";
		/** Type of the traced resource */
		String RES_TYPE = "r_type";
		/** Identifier of the traced resource */
		String RES_ID = "r_id";
		/** Uuid of the traced resource */
		String RES_UUID = "r_uuid";
	}

	/**
	 * Traces only declare their Uri and MIME types here. Rows are written elsewhere through
	 * CONTENT_URI or buildTraceUri.
	 */
	public static class Traces implements TracesColumns, PrixingColumns {
        public static final int SEND_LIMIT = 50;
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.traces";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.traces";
		/** Basic Uri for traces */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TRACES).build();

		public static Uri buildTraceUri(long traceId) {
			return buildItemUri(CONTENT_URI, traceId);
		}
	}

	/**
	 * Searches are the logged searches used in location queries and searches
	 * of products or promotions.
	 */
	interface SearchesColumns {
		String TYPE = "type";
		String QUERY = "query";
		String USE_COUNT = "use_count";
	}

    /**
     * Various constants and helpers for Searches entries.
     */
    public static class Searches implements SearchesColumns, PrixingColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.searches";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.searches";
        /** Basic Uri for searches */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SEARCHES).build();
        /**
         * Limit value exposed for callers of the searches table.
         */
        public static final int SEARCH_LIMIT = 10;
        /** Types of searches that need to be logged */
        public static final int TYPE_USER_LOCALIZATION = 1;
        public static final int TYPE_PRODUCT_SEARCH = 2;
        public static final int TYPE_PROMOTION_SEARCH = 3;

        /**
         * Numeric id builder through buildItemUri, so negative ids throw.
         */
        public static Uri buildSearchUri(long searchId) {
            return buildItemUri(CONTENT_URI, searchId);
        }
    }

	interface ShopsColumns {
		String NAME = "name";
		String IS_ONLINE = "is_online";
		String CHAIN_ID = "chain_id";
		String CATEGORY_ID = "category_id";
        String IS_FAVORITE = "is_favorite";
		String URL = "url";
		String TELEPHONE = "telephone";
		String ADDRESS = "address";
		String POSTALCODE = "postalcode";
		String CITY = "city";
		String COUNTRY = "country";
		String RATINGS = "ratings";
		String PRODUCTS_COUNT = "products_count";
		String INFO = "info";
		String IS_STICKY = "is_sticky";
		String LOGO = "logo";
	}

	/**
	 * Shops also implement LocationColumns, so a shop row carries the coordinate columns. The
	 * nested CONTENT_WITH_* Uris only add segments such as chains and categories after shops.
	 */
	public static class Shops implements ShopsColumns, PrixingColumns, LocationColumns {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.shop";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.shop";
		/** Basic Uri for shops */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHOPS).build();
		/** Shops with their chains linked */
		public static final Uri CONTENT_WITH_CHAINS_URI = CONTENT_URI.buildUpon().appendPath(PATH_CHAINS).build();
		/** Shops with their chains linked and categories(chains and shops) linked */
		public static final Uri CONTENT_WITH_CHAINS_AND_CATEGORIES_URI = CONTENT_WITH_CHAINS_URI.buildUpon()
				.appendPath(PATH_CATEGORIES).build();
		/** Shops with chains and categories and sticky ones */
        public static final Uri CONTENT_WITH_CHAINS_AND_CATEGORIES_STICKY_URI = CONTENT_WITH_CHAINS_AND_CATEGORIES_URI //
	                        .buildUpon().appendPath(PATH_STICKY).build();
		/** Shops with chains, categories and catalogues linked */
        public static final Uri CONTENT_WITH_CHAINS_AND_CATEGORIES_AND_CATALOGUES_URI = CONTENT_WITH_CHAINS_AND_CATEGORIES_URI //
	                        .buildUpon().appendPath(PATH_CATALOGUES).build();
		/** Shops with prices */
		public static final Uri CONTENT_WITH_PRICE_URI = CONTENT_URI //
	                        .buildUpon().appendPath(PATH_PRICES).build();

		public static Uri buildShopUri(long shopId) {
			return buildItemUri(CONTENT_URI, shopId);
		}

		/**
		 * Generates a Uri for the content provider shops limited to chain / category items
		 */
		public static Uri buildShopChainCategoryUri(long shopId) {
			// Builds .../shops/chains/categories/<id>, so a single shop can be fetched through the
			// joined path instead of the plain one.
			return buildItemUri(CONTENT_WITH_CHAINS_AND_CATEGORIES_URI, shopId);
		}

		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			// With no favorite set and isFavorite false, the stored flag comes only from the JSON
			// is_favorite key, which defaults to 0.
			return buildDataFromApi(data, null, false);
		}

		public static ContentValues buildDataFromApi(JSONObject data, boolean isFavorite) throws JSONException {
			// Passing true forces the flag to 1 whatever the JSON says. Passing false falls back
			// to the JSON value.
			return buildDataFromApi(data, null, isFavorite);
		}

		public static ContentValues buildDataFromApi(JSONObject data, HashSet<Long> favoriteIds,
				boolean isFavorite) throws JSONException {
			// id, name and is_online are required, because getString and getInt throw when they
			// are missing. Every other field is copied only when its key exists, so absent keys
			// leave that column unset in the insert instead of writing null.
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(NAME, data.getString("name"));
			values.put(IS_ONLINE, data.getInt(IS_ONLINE));
			// Location values are written only when both coordinates exist. A shop with only one
			// of them gets no location columns at all.
			if (data.has(LATITUDE) && data.has(LONGITUDE)) {
				ContentHelper.injectLocationValues(values, data.getDouble(LATITUDE), data.getDouble(LONGITUDE));
			}
			if (data.has(CHAIN_ID))
				values.put(CHAIN_ID, data.getLong(CHAIN_ID));
			if (data.has(CATEGORY_ID))
				values.put(CATEGORY_ID, data.getLong(CATEGORY_ID));
			if (data.has(ADDRESS))
				values.put(ADDRESS, data.getString(ADDRESS));
			if (data.has(POSTALCODE))
				values.put(POSTALCODE, data.getString(POSTALCODE));
			if (data.has(CITY))
				values.put(CITY, data.getString(CITY));
			if (data.has(COUNTRY))
				values.put(COUNTRY, data.getString(COUNTRY));
			if (data.has(URL))
				values.put(URL, data.getString(URL));
			if (data.has(TELEPHONE))
				values.put(TELEPHONE, data.getString(TELEPHONE));
			if (data.has(INFO))
				values.put(INFO, data.getString(INFO));
			if (data.has(LOGO))
				values.put(LOGO, data.getString(LOGO));
			// The API key is sticky, while the stored column is is_sticky. It is read as a long.
			if (data.has("sticky"))
				values.put(IS_STICKY, data.getLong("sticky"));
			if (data.has(RATINGS))
				values.put(RATINGS, data.getString(RATINGS));
			if (data.has(PRODUCTS_COUNT)) {
				values.put(PRODUCTS_COUNT, data.getLong(PRODUCTS_COUNT));
			}
            // The favorite flag is resolved in three steps: an id found in favoriteIds gives 1,
            // otherwise the JSON is_favorite value is used with 0 as default, and isFavorite true
            // overrides both. Example: a shop in the stored set whose JSON says 0 stays 1, and a
            // shop outside the set with JSON 1 becomes 1.
            int shopFavorite = favoriteIds != null && favoriteIds.contains(data.getLong("id")) ? 1 : 0;
			if (shopFavorite == 0) {
				shopFavorite = data.optInt(IS_FAVORITE, 0);
			}
            // The flag is always written, so every inserted shop row has an explicit 0 or 1.
            values.put(IS_FAVORITE, isFavorite ? 1 : shopFavorite);
			return values;
		}

		/**
		 * Return a hash list of all favorite shops, maintaining their eventual favorite status
		 * when downloading from the API
		 * 
		 * @param resolver
		 * @return
		 */
		public static HashSet<Long> getFavoriteShopsHashSet(ContentResolver resolver) {
			// The column indices read below depend on the column order of
			// Shop.Query.PROJECTION_SHOP_ONLY, so any change to that projection must keep the
			// indices in step.
			Cursor cursor = resolver.query(CONTENT_URI, Shop.Query.PROJECTION_SHOP_ONLY, null, null, null);
			// A set gives constant-time lookups for the contains check done once per shop in
			// buildDataFromApi.
			HashSet<Long> results = new HashSet<Long>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Column 9 is the favorite flag, column 0 the shop id
					boolean isFavorite = cursor.getInt(9) == 1;
					if (isFavorite) {
						results.add(cursor.getLong(0));
					}
				}
				cursor.close();
			}
			// Empty when the query returns no cursor or no shop is flagged, in which case only the
			// JSON decides the flags.
			return results;
		}

        /**
         * Save JSON answer after API search
         *
         * @param data
         * @param resolver
         * @return an ArrayList of new catalogues associated with new shops
         * @throws JSONException
         */
        public static ArrayList<Long> saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) throws JSONException {
            // Saves with isFavorite false, so flags come from stored favorites and the JSON.
            return saveJSONArrayFromApi(data, resolver, false);
        }

        /**
         * Save JSON answer after API search
         *
         * @param data
         * @param resolver
         * @param isFavorite used when answer comes from API
         * @return an ArrayList of new catalogues associated with new shops
         * @throws JSONException
         */
        public static ArrayList<Long> saveJSONArrayFromApi(JSONArray data, ContentResolver resolver, boolean isFavorite) throws JSONException {
            // Keep track of all catalogue ids linked to shops to fetch the metadata
            Cursor cursor = resolver.query(Catalogues.CONTENT_URI, new String[]{Catalogues._ID}, null, null, null);
            // Ids to return: catalogues linked to the saved shops that were neither stored before
            // this call nor already collected, so each new id appears once, in the order first
            // seen.
            ArrayList<Long> catalogueIds = new ArrayList<Long>();
            // Snapshot of the catalogue ids stored before the batch, used to tell newly linked
            // catalogues apart from known ones.
            ArrayList<Long> oldCatalogueIds = new ArrayList<Long>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    oldCatalogueIds.add(cursor.getLong(0));
                }
                cursor.close();
            }
            // Keep track of shops that were marked as favorite
            HashSet<Long> favoriteIds = getFavoriteShopsHashSet(resolver);

			// One batch for every shop, so all replacements and link rewrites are applied together
			// in a single applyBatch call.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject shopData;
			for (int i = 0, count = data.length(); i < count; i++) {
				shopData = data.getJSONObject(i);
				// A shop whose data throws is skipped and the rest are still saved. Operations
				// already queued for that shop stay in the batch. The shop's values are built before
				// its delete is queued, so a shop whose data throws keeps its stored row.
				try {
					long shopId = shopData.getLong("id");
					ContentValues shopValues = buildDataFromApi(shopData, favoriteIds, isFavorite);
					// Delete by id followed by insert works as an upsert that replaces every
					// column of the shop, including ones absent from the new JSON.
					batch.add(ContentProviderOperation.newDelete(Shops.buildShopUri(shopId)).build());
					batch.add(ContentProviderOperation.newInsert(Shops.CONTENT_URI) //
								.withValues(shopValues) //
								.build());
					// Then add associated catalogues
					if (shopData.has("catalogues_id")) {
						// Rewrites the shop's catalogue links and gets back the linked ids in JSON
						// order, which may contain repeats.
						ArrayList<Long> cataloguesIdsAddedForShop = addCataloguesForShopOperations(batch, shopData.getJSONArray("catalogues_id"), shopId);
						for (long catalogueId : cataloguesIdsAddedForShop) {
							// Example: stored catalogues {5} and a shop linking [5, 7, 7] add only
							// 7 to the result. The second 7 is caught by the check on
							// catalogueIds.
							if (!oldCatalogueIds.contains(catalogueId) && !catalogueIds.contains(catalogueId)) {
								catalogueIds.add(catalogueId);
							}
						}
					}
				} catch (Exception e) {
					// Catch exceptions so it does not make the query fail
					continue;
				}
			}
            applyBatch(resolver, batch);
            // The caller receives the new catalogue ids so it can fetch their metadata. The list
            // is empty when every linked catalogue was already stored.
            return catalogueIds;
        }

		/**
		 * Saves the data from a call to the /shops/id api
		 */
		public static long saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			// Single-shop save. It consults no stored favorite set, so the flag comes only from
			// the JSON is_favorite key, with 0 as default. Unlike the array save, a JSONException
			// here aborts the whole call before any write.
			final long shopId = data.getLong("id");
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(Shops.buildShopUri(shopId)).build());
			batch.add(ContentProviderOperation.newInsert(Shops.CONTENT_URI) //
						.withValues(buildDataFromApi(data)) //
						.build());
			// Links are rewritten only when the key is present. Without it, the shop's existing
			// catalogue links stay untouched.
			if (data.has("catalogues_id"))
				addCataloguesForShopOperations(batch, data.getJSONArray("catalogues_id"), shopId);
            applyBatch(resolver, batch);
			return shopId;
		}

		/**
		 * Create operations to add an array of pairs shopid/catalogueid
		 * 
		 * @param batch
		 * @param catalogues_id
		 * @param shopId
		 * @return an ArrayList of catalogue ids that were added for a shop
		 * @throws JSONException
		 */
		private static ArrayList<Long> addCataloguesForShopOperations(ArrayList<ContentProviderOperation> batch,
				JSONArray catalogues_id, long shopId) throws JSONException {
			// Deletes every existing link row for this shop first, so the inserts that follow
			// replace the shop's links rather than add to them. An empty array therefore leaves
			// the shop with no links.
			batch.add(ContentProviderOperation.newDelete(CataloguesPerShops.CONTENT_URI) //
						.withSelection(CataloguesPerShops.SHOP_ID + "=?", new String[] { String.valueOf(shopId) }) //
						.build());
			ArrayList<Long> cataloguesIds = new ArrayList<Long>();
			// One ContentValues instance is reused. shop_id is set once, and catalogue_id is
			// overwritten on each iteration before its insert is built.
			ContentValues values = new ContentValues();
			values.put(CataloguesPerShops.SHOP_ID, shopId);
			for (int i = 0; i < catalogues_id.length(); i++) {
				values.put(CataloguesPerShops.CATALOGUE_ID, catalogues_id.getLong(i));
				batch.add(ContentProviderOperation.newInsert(CataloguesPerShops.CONTENT_URI).withValues(values)
						.build());
				// Reads the same index again to report it, so the returned list mirrors the JSON
				// array, duplicates included.
				cataloguesIds.add(catalogues_id.getLong(i));
			}
			return cataloguesIds;
		}
	}

	interface PostsColumns {
		String TITLE = "title";
		String SUBTITLE = "subtitle";
		String CONTENT = "content";
		String LOGO = "logo";
	}

	public static class Posts implements PostsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.posts";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.posts";
		/** Basic Uri for posts */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSTS).build();

		public static Uri buildPostUri(long postId) {
			return buildItemUri(CONTENT_URI, postId);
		}

		/**
		 * id is stored through getString, while both save methods build the item Uri with getLong
		 * on the same key. title, subtitle, content and logo are all required.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getString("id"));
			values.put(TITLE, data.getString(TITLE));
			values.put(SUBTITLE, data.getString(SUBTITLE));
			values.put(CONTENT, data.getString(CONTENT));
			values.put(LOGO, data.getString(LOGO));
			return values;
		}

		/**
		 * There is no table-wide delete, so posts missing from the answer keep their rows. Each
		 * listed post is replaced by id.
		 */
		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) throws JSONException {
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject postData;
			for (int i = 0, count = data.length(); i < count; i++) {
				postData = data.getJSONObject(i);
				batch.add(ContentProviderOperation.newDelete(Posts.buildPostUri(postData.getLong("id"))).build());
				batch.add(ContentProviderOperation.newInsert(Posts.CONTENT_URI) //
							.withValues(buildDataFromApi(postData)) //
							.build());
			}
            applyBatch(resolver, batch);
		}

		/**
		 * Same delete-then-insert by id as the array save, for a single post.
		 */
		public static void saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(Posts.buildPostUri(data.getLong("id"))).build());
			batch.add(ContentProviderOperation.newInsert(Posts.CONTENT_URI) //
						.withValues(buildDataFromApi(data)) //
						.build());
            applyBatch(resolver, batch);
		}
	}

	interface CataloguesPerShopsColumns {
		String CATALOGUE_ID = "catalogue_id";
		String SHOP_ID = "shop_id";
	}

	/**
	 * Link table between catalogues and shops. Shops.addCataloguesForShopOperations rewrites it
	 * per shop, and Catalogues.cleanExpiredEntries clears it per catalogue.
	 */
	public static class CataloguesPerShops implements CataloguesPerShopsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.catalogues_per_shop";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.catalogues_per_shop";
		/** Basic Uri for catalogues per shop */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATALOGUES_PER_SHOPS)
				.build();

		public static Uri buildCataloguesPerShopUri(long cataloguePerShopId) {
			return buildItemUri(CONTENT_URI, cataloguePerShopId);
		}
	}

	interface CataloguesColumns {
		String TITLE = "title";
		String CHAIN_ID = "chain_id";
		String DATE_START = "date_start";
		String DATE_END = "date_end";
		String COVER_SMALL = "cover_small";
		String COVER_BIG = "cover_big";
		String META_CODE = "meta_code";

		/**
		 * Filled in buildDataFromApi with the length of the pages array. It stays unset when the
		 * API sends no pages.
		 */
		String PAGES_COUNT = "pages_count";
		/** Json data for pages, not to be used directly */
		String PAGES = "pages";
		
		String PROMOTIONS_COUNT = "promotions_count";
		String PREMIUM = "premium";
		/** Width and height of the original catalogue image */
		String WIDTH = "width";
		/**
		 * Read as longs in buildDataFromApi, and only when the key exists.
		 */
		String HEIGHT = "height";
		String IS_STICKY = "is_sticky";
	}

	/**
	 * Catalogue rows link to shops through CataloguesPerShops and to promotions through
	 * PromotionsPerCatalogues. The save and clean methods below keep both link tables in line with
	 * the catalogue rows.
	 */
	public static class Catalogues implements CataloguesColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.catalogues";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.catalogues";
		/** Basic Uri for catalogues */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATALOGUES).build();
		/** Catalogues with their shops linked */
		public static final Uri CONTENT_WITH_SHOPS_URI = CONTENT_URI.buildUpon().appendPath(PATH_SHOPS).build();
		/** Catalogues with their shops and chains linked */
		public static final Uri CONTENT_WITH_SHOPS_AND_CHAINS_URI = CONTENT_WITH_SHOPS_URI.buildUpon()
				.appendPath(PATH_CHAINS).build();
		/** Catalogues with their shops and chains linked and highly featured for sticky */
		public static final Uri CONTENT_WITH_SHOPS_AND_CHAINS_STICKY_URI = CONTENT_WITH_SHOPS_AND_CHAINS_URI //
					.buildUpon().appendPath(PATH_STICKY).build();

		/**
		 * Numeric id builder through buildItemUri, so negative ids throw.
		 */
		public static Uri buildCatalogueUri(long catalogueId) {
			return buildItemUri(CONTENT_URI, catalogueId);
		}

		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			// PROMOTIONS_COUNT comes from the API key count. Title, dates, both covers, meta_code,
			// premium and count are all required, and the dates are read as longs.
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(TITLE, data.getString(TITLE));
			values.put(DATE_START, data.getLong(DATE_START));
			values.put(DATE_END, data.getLong(DATE_END));
			values.put(COVER_SMALL, data.getString(COVER_SMALL));
			values.put(COVER_BIG, data.getString(COVER_BIG));
			values.put(META_CODE, data.getString(META_CODE));
			values.put(PREMIUM, data.getLong(PREMIUM));
			values.put(PROMOTIONS_COUNT, data.getLong("count"));
			// Pages are stored as the raw JSON array text, with PAGES_COUNT set to its length.
			// Example: an array of three page objects gives pages_count 3.
			if (data.has(PAGES)) {
				JSONArray pages = data.getJSONArray(PAGES);
				values.put(PAGES, pages.toString());
				values.put(PAGES_COUNT, pages.length());
			}
			if (data.has(CHAIN_ID))
				values.put(CHAIN_ID, data.getLong(CHAIN_ID));
			if (data.has(WIDTH))
				values.put(WIDTH, data.getLong(WIDTH));
			if (data.has(HEIGHT))
				values.put(HEIGHT, data.getLong(HEIGHT));
			// The API key is sticky, stored in is_sticky.
			if (data.has("sticky"))
				values.put(IS_STICKY, data.getLong("sticky"));
			return values;
		}

		/**
		 * Generates the content provider operation that marks promotions for deletion for a given
		 * catalogue
		 */
		private static ContentProviderOperation buildDeletePromotionsPerCatalogues(long catalogueId) {
			// Deletes every link row whose catalogue_id matches, whatever the promotion. Used
			// before re-inserting the links sent by the API.
			return ContentProviderOperation.newDelete(PromotionsPerCatalogues.CONTENT_URI) //
						.withSelection(PromotionsPerCatalogues.CATALOGUE_ID + "=?",
								new String[] { String.valueOf(catalogueId) }).build();
		}

		/**
		 * Save JSON answer after API search
		 * 
		 * @param data
		 * @param resolver
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) throws JSONException {
			// For each catalogue: replace its row, clear its promotion links, then insert links
			// taken from either promotions_id (ids only) or ppc (compact rows with placement).
			// When neither key is present, the catalogue ends up with no links.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject catalogueData;
			for (int i = 0, count = data.length(); i < count; i++) {
				catalogueData = data.getJSONObject(i);
				long catalogueId = catalogueData.getLong("id");
				// Delete by id then insert replaces every column of the catalogue row.
				batch.add(ContentProviderOperation.newDelete(Catalogues.buildCatalogueUri(catalogueId)).build());
				batch.add(ContentProviderOperation.newInsert(Catalogues.CONTENT_URI) //
							.withValues(buildDataFromApi(catalogueData)) //
							.build());
				// Delete promotionsPerCatalogues before adding the ones from the API answer
				batch.add(buildDeletePromotionsPerCatalogues(catalogueId));
				// Format with promotion ids only
				final ContentValues values = new ContentValues();
				// array and j are shared by both branches below. values is created fresh for each
				// catalogue, so link columns never carry over from one catalogue to the next.
				JSONArray array;
				int j;
				// promotions_id is checked first. ppc is only read when promotions_id is absent,
				// so a payload with both uses ids only.
				if (catalogueData.has("promotions_id")) {
					array = catalogueData.getJSONArray("promotions_id");
					// catalogue_id is set once per catalogue, and promotion_id is overwritten on
					// each iteration.
					values.put(PromotionsPerCatalogues.CATALOGUE_ID, catalogueId);
					for (j = 0; j < array.length(); j++) {
						values.put(PromotionsPerCatalogues.PROMOTION_ID, array.getLong(j));
						batch.add(ContentProviderOperation.newInsert(PromotionsPerCatalogues.CONTENT_URI) //
									.withValues(values) //
									.build());
					}
				} else
				// Compact format: "promotion_id,x,y,w,h,page,rank"
				if (catalogueData.has("ppc")) {
					// Compact rows carry the placement of each promotion on a catalogue page.
					array = catalogueData.getJSONArray("ppc");
					values.put(PromotionsPerCatalogues.CATALOGUE_ID, catalogueId);
					for (j = 0; j < array.length(); j++) {
						String ppc = array.getString(j);
						// Example: "12,10,20,100,50,3,1" splits into seven parts, giving promotion
						// 12 at x 10, y 20, width 100, height 50 on page 3 with rank 1.
						String[] row = ppc.split(",");
						// Rows with any other number of fields are skipped without error, and the
						// remaining rows are still saved.
						if (row == null || row.length != 7)
							continue;
						// Each of the seven columns is overwritten on every row, so nothing from
						// the previous row carries over in the reused values.
						values.put(PromotionsPerCatalogues.PROMOTION_ID, Long.valueOf(row[0]));
						values.put(PromotionsPerCatalogues.X, Long.valueOf(row[1]));
						values.put(PromotionsPerCatalogues.Y, Long.valueOf(row[2]));
						values.put(PromotionsPerCatalogues.W, Long.valueOf(row[3]));
						values.put(PromotionsPerCatalogues.H, Long.valueOf(row[4]));
						values.put(PromotionsPerCatalogues.PAGE, Long.valueOf(row[5]));
						values.put(PromotionsPerCatalogues.RANK, Long.valueOf(row[6]));

						batch.add(ContentProviderOperation.newInsert(PromotionsPerCatalogues.CONTENT_URI) //
									.withValues(values) //
									.build());
					}
				}
			}
            applyBatch(resolver, batch);
		}

		/**
		 * Remove catalogues per shops and promotions associated with catalogues which have expired
		 * Currently only removes catalogues and their linked promotions/shops
		 */
		public static void cleanExpiredEntries(ContentResolver resolver) {
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			// The selection compares date_end with SQLite strftime('%s','now'), the current Unix
			// time in seconds, so date_end has to be stored in seconds for the test to hold.
			Cursor cursor = resolver.query(Catalogues.CONTENT_URI, //
					new String[] { Catalogues._ID }, //
					Catalogues.DATE_END + "< strftime('%s','now')", //
					null, //
					null //
					);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long catalogueId = cursor.getLong(0);
					// Removes the shop links of the expired catalogue.
					batch.add(ContentProviderOperation.newDelete(CataloguesPerShops.CONTENT_URI) //
								.withSelection(CataloguesPerShops.CATALOGUE_ID + "=?",
										new String[] { Long.toString(catalogueId) })
								.build());
					// Promotion ids are read through the link table before the delete of the links
					// is queued, because the links are the only way to find which promotions
					// belong to this catalogue.
					Cursor promotionsForCatalogue = resolver.query(PromotionsPerCatalogues.CONTENT_URI, //
							new String[] { PromotionsPerCatalogues.PROMOTION_ID },
							PromotionsPerCatalogues.CATALOGUE_ID + "= ?", //
							new String[] { Long.toString(catalogueId) }, //
							null //
							);
					if (promotionsForCatalogue != null) {
						while (promotionsForCatalogue.moveToNext()) {
							// Deletes each linked promotion row by its own id through
							// Promotions.buildPromotionUri.
							batch.add(ContentProviderOperation.newDelete(
									Promotions.buildPromotionUri(promotionsForCatalogue.getLong(0))).build());
						}
						promotionsForCatalogue.close();
					}
					// Removes the link rows after their promotions have been queued for deletion.
					batch.add(ContentProviderOperation.newDelete(PromotionsPerCatalogues.CONTENT_URI) //
								.withSelection(PromotionsPerCatalogues.CATALOGUE_ID + "=?",
										new String[] { Long.toString(catalogueId) })
								.build());
					// The catalogue row itself is deleted last in its group.
					batch.add(ContentProviderOperation.newDelete(Catalogues.buildCatalogueUri(catalogueId)).build());
				}
				cursor.close();
			}
            // Nothing is written while the cursors are open. All deletes run together in one
            // applyBatch, and an empty batch is passed when nothing has expired.
            applyBatch(resolver, batch);
		}
	}

	interface PromotionsPerCataloguesColumns {
		String PROMOTION_ID = "promotion_id";
		String CATALOGUE_ID = "catalogue_id";
		String RANK = "rank";
		String X = "x";
		String Y = "y";
		String W = "w";
		String H = "h";
		String PAGE = "page";
	}

	/**
	 * In charge of associating catalogues with promotions and vice-versa
	 */
	public static class PromotionsPerCatalogues implements PromotionsPerCataloguesColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.promotions_per_catalogue";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.promotions_per_catalogue";
		/** Basic Uri for promotions per catalogue */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PROMOTIONS_PER_CATALOGUES)
				.build();

		/**
		 * Numeric id builder for a link row itself, through buildItemUri.
		 */
		public static Uri buildPromotionsPerCatalogueUri(long promotionsPerCatalogueId) {
			return buildItemUri(CONTENT_URI, promotionsPerCatalogueId);
		}

		/** Catalogues with their promotions */
		public static Uri buildCatalogueUri(long catalogueId) {
			// Builds .../promotions_per_catalogues/catalogues/<id>, keyed by the catalogue id
			// rather than the link row id.
			return buildItemUri(CONTENT_URI.buildUpon().appendPath(PATH_CATALOGUES).build(), catalogueId);
		}

		/** Promotions with their catalogues */
		public static Uri buildPromotionUri(long promotionId) {
			// Builds .../promotions_per_catalogues/promotions/<id>, keyed by the promotion id.
			return buildItemUri(CONTENT_URI.buildUpon().appendPath(PATH_PROMOTIONS).build(), promotionId);
		}
	}

    interface PromotionsColumns {
        String CATEGORY_ID = "category_id";
        String TITLE = "title";
        String DESCRIPTION = "description";
        String CURRENCY = "currency";
        String PRICE_NORMAL = "price_normal";
        String PRICE_PROMO = "price_promo";
        /**
         * Filled from the API key meca, and only when that key is present.
         */
        String MECANIQUE = "mecanique";
        String URL_IMAGE_SMALL = "url_image_small";
        String URL_IMAGE_BIG = "url_image_big";
        String URL_IMAGE_BRAND = "url_image_brand";
        String RANK = "rank";
    }

	/**
	 * Promotion cursor in charge of connecting promotions with their catalogues and vice-versa See
	 * {@link PromotionsPerCatalogues} for joins
	 */
	public static class Promotions implements PromotionsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.promotions";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.promotions";
		/** Basic Uri for promotions */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PROMOTIONS).build();
		/** Promotions with their catalogues */
		public static final Uri CONTENT_WITH_CATALOGUES_URI = CONTENT_URI.buildUpon().appendPath(PATH_CATALOGUES)
				.build();
		/** Promotions with their catalogues and categories */
		public static final Uri CONTENT_WITH_CATALOGUES_AND_CATEGORIES_URI = CONTENT_WITH_CATALOGUES_URI.buildUpon()
				.appendPath(PATH_CATEGORIES).build();
		/** Promotions with their catalogues and categories AND shops */
		public static final Uri CONTENT_WITH_CATALOGUES_AND_CATEGORIES_AND_SHOPS_URI = CONTENT_WITH_CATALOGUES_AND_CATEGORIES_URI
				.buildUpon().appendPath(PATH_SHOPS).build();
		/** Promotions with their catalogues and categories AND shops AND chains */
		public static final Uri CONTENT_WITH_CATALOGUES_AND_CATEGORIES_AND_SHOPS_AND_CHAINS_URI = CONTENT_WITH_CATALOGUES_AND_CATEGORIES_AND_SHOPS_URI
				.buildUpon().appendPath(PATH_CHAINS).build();

		/**
		 * Numeric id builder through buildItemUri, used by the save below and by
		 * Catalogues.cleanExpiredEntries.
		 */
		public static Uri buildPromotionUri(long promotionId) {
			return buildItemUri(CONTENT_URI, promotionId);
		}

		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			// Core fields are required and prices are read as doubles. Currency defaults to EUR
			// when the cur key is absent, so every stored promotion has a currency. mecanique is
			// set only when meca exists.
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(CATEGORY_ID, data.getLong(CATEGORY_ID));
			values.put(TITLE, data.getString(TITLE));
			values.put(DESCRIPTION, data.getString(DESCRIPTION));
			values.put(RANK, data.getInt(RANK));
			values.put(PRICE_NORMAL, data.getDouble(PRICE_NORMAL));
			values.put(PRICE_PROMO, data.getDouble(PRICE_PROMO));
			values.put(URL_IMAGE_SMALL, data.getString(URL_IMAGE_SMALL));
			values.put(URL_IMAGE_BIG, data.getString(URL_IMAGE_BIG));
			values.put(URL_IMAGE_BRAND, data.getString(URL_IMAGE_BRAND));
			if (data.has("meca"))
				values.put(MECANIQUE, data.getString("meca"));
			if (data.has("cur"))
				values.put(CURRENCY, data.getString("cur"));
			else
				values.put(CURRENCY, "EUR");
			return values;
		}

		/**
		 * Replaces each promotion by id and returns the ids in array order. The list is returned
		 * even if applyBatch fails, since that failure is swallowed.
		 */
		public static ArrayList<Long> saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) //
				throws JSONException {
			ArrayList<Long> ids = new ArrayList<Long>();
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject productData;
			for (int i = 0, count = data.length(); i < count; i++) {
				productData = data.getJSONObject(i);
				long id = productData.getLong("id");
				batch.add(ContentProviderOperation.newDelete(Promotions.buildPromotionUri(id)).build());
				batch.add(ContentProviderOperation.newInsert(Promotions.CONTENT_URI) //
							.withValues(buildDataFromApi(productData)) //
							.build());
				// An id is added only after its operations are queued, so a JSONException on an
				// element stops the method before anything is returned or written.
				ids.add(id);
			}
            applyBatch(resolver, batch);
			return ids;
		}
	}

	public static final class ChainsCounts {
		public static final String CHAINS_INDEX_EXTRAS = "chains_index_extras";
		public static final String EXTRA_CHAINS_INDEX_TITLES = "chains_index_titles";
		public static final String EXTRA_CHAINS_INDEX_COUNTS = "chains_index_counts";
	}

	/**
	 * Column names of chain rows. The ChainQuery projections below address them with a Chains
	 * table prefix.
	 */
	interface ChainsColumns {
		String NAME = "name";
		String LOGO = "logo";
		String CATEGORY_ID = "category_id";
		String HAS_CATALOGUES = "has_catalogues";
	}

	public static class Chains implements ChainsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.chain";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.chain";
		/** Basic Uri for chains */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHAINS).build();
		/** Chains with their categories */
		public static final Uri CONTENT_WITH_CATEGORIES_URI = CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES)
				.build();

		public static Uri buildChainUri(long chainId) {
			return buildItemUri(CONTENT_URI, chainId);
		}

		/**
		 * The int constants are positions within PROJECTION: 1 name, 2 logo, 3 the chain's
		 * category id, 4 the category name from the Categories table. PROJECTION_ONLY_CHAIN shares
		 * the first four positions, so indices 1 to 3 work with both projections.
		 */
		public interface ChainQuery {
			String[] PROJECTION_ONLY_CHAIN = { //
					"Chains._id", "Chains.name", "Chains.logo", "Chains.category_id" };
			String[] PROJECTION = { //
			"Chains._id", "Chains.name", "Chains.logo", "Chains.category_id", "Categories.name" };
			/**
			 * Takes the chain id as its single selection argument.
			 */
			String SELECTION = "Chains._id == ?";
			int CATEGORY_ID = 3;
			int CATEGORY = 4;
			int NAME = 1;
			int LOGO = 2;
		}
	}

    /**
     * Holds fixed category ids used as roots and defaults for products and chains, plus the
     * category Uri builders.
     */
    public static class Categories implements CategoriesColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.category";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.category";
        /** Root ancestor category of products */
		public static final long PRODUCT_ANCESTOR_CATEGORY_ID = 1;
		/** Root ancestor category of chains */
		public static final long CHAIN_ANCESTOR_CATEGORY_ID = 201388;
		public static final long DEAL_ANCESTOR_CATEGORY_ID = 201427;
		/** Default category for chains */
		public static final long DEFAULT_CHAIN_CATEGORY_ID = 201412;
		/** Default category for products */
		public static final long DEFAULT_PRODUCT_CATEGORY_ID = 195266;
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();

		/**
		 * Numeric id builder through buildItemUri, so negative ids throw.
		 */
		public static Uri buildCategoryUri(long categoryId) {
			return buildItemUri(CONTENT_URI, categoryId);
		}
	}

	interface CategoriesColumns {
		String NAME = "name";
		/**
		 * The Java name ICON maps to the column url_img.
		 */
		String ICON = "url_img";
		String PARENT_ID = "parent_id";
		String IS_LEAF = "is_leaf";
        String HAS_GENERIC_ITEMS = "has_generic_items";
		/** Level in hierarchy tree */
		String LEVEL = "level";
		String PATH = "path";
		String ANCESTRY = "ancestry";
		String RANK = "rank";
		String ABSOLUTE_RANK = "absolute_rank";
	}

	/**
	 * Alerts columns names
	 */
	interface AlertsColumns {
		String TYPE = "type";
		String KEYWORD = "keyword";
		String CITY = "city";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";
		String RADIUS = "radius";
	}

	public static class Alerts implements AlertsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.alert";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.alert";
		/** Basic Uri for alerts */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALERTS).build();

		public static Uri buildAlertUri(long alertId) {
			return buildItemUri(CONTENT_URI, alertId);
		}

		/**
		 * TYPE is filled from the API key resource_type. Every field is required, coordinates are
		 * read as doubles and radius as an int.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(TYPE, data.getString("resource_type"));
			values.put(KEYWORD, data.getString(KEYWORD));
			values.put(CITY, data.getString(CITY));
			values.put(LATITUDE, data.getDouble(LATITUDE));
			values.put(LONGITUDE, data.getDouble(LONGITUDE));
			values.put(RADIUS, data.getInt(RADIUS));
			return values;
		}

		/**
		 * Replaces one alert by id and returns the id read from the JSON.
		 */
		public static long saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			final long id = data.getLong("id");
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(buildAlertUri(id)).build());
			batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
						.withValues(buildDataFromApi(data)) //
						.build());
            applyBatch(resolver, batch);
			return id;
		}

		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) throws JSONException {
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			// Full replace: every alert is deleted before the inserts, so an empty array leaves
			// the table empty. The delete is only applied if the whole array parsed without error.
			batch.add(ContentProviderOperation.newDelete(CONTENT_URI).build());
			for (int i = 0, count = data.length(); i < count; i++) {
				batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
							.withValues(buildDataFromApi(data.getJSONObject(i))) //
							.build());
			}
            applyBatch(resolver, batch);
		}
	}

	/**
	 * Coupon columns names
	 */
	interface CouponsColumns {
		String OFFER_ID = "offer_id";
		String UUID = "uuid";
		String STATUS = "status";
		/**
		 * Stored sort key derived in buildDataFromApi from the status text rather than sent by the
		 * API.
		 */
		String STATUS_ORDER = "status_order";
		String COMMENT = "comment";
		String IS_SELECTED = "is_selected";
		String SCANNED_EAN = "scanned_ean";
		String SCANNED_IMAGE = "scanned_image";
	}

	/**
	 * Related to Coupon and Offer couplets
	 */
	public static class Coupons implements CouponsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.coupon";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.coupon";
		/** Basic Uri for coupons */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COUPONS).build();
		/** Coupons to Offers getting the associated offer data for display purposes */
		public static final Uri CONTENT_WITH_OFFERS_URI = CONTENT_URI.buildUpon().appendPath(PATH_OFFERS).build();

		public static Uri buildCouponUri(long couponId) {
			return buildItemUri(CONTENT_URI, couponId);
		}

		/**
		 * Builds a coupon row with a computed status_order. id, offer_id and uuid are required,
		 * while status and comment are optional.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			ContentValues values = prepareContentValues(data);
			// status_order ranks statuses for sorting: rejected 1, pending 2, anything else 3, and
			// a coupon with no status key also gets 3. Example: status validated gives 3.
			int statusOrder = 3;
			if (data.has(STATUS)) {
				String status = data.getString(STATUS);
				values.put(STATUS, status);
				if ("pending".equals(status))
					statusOrder = 2;
				else if ("rejected".equals(status))
					statusOrder = 1;
			}
			// Read after the status so that status_order is already known. The put order does not
			// matter for the resulting row.
			values.put(_ID, data.getLong("id"));
			values.put(OFFER_ID, data.getLong(OFFER_ID));
			values.put(UUID, data.getString(UUID));
			if (data.has(COMMENT))
				values.put(COMMENT, data.getString(COMMENT));
			if (data.has("offer_title")) {
			}
			// Always written, so every coupon row has a sort key.
			values.put(STATUS_ORDER, statusOrder);
			return values;
		}

		/**
		 * Parse array of coupons and save them
		 * 
		 * @param couponsData
		 *            data from the API for coupons
		 * @param resolver
		 * @param context 
		 * @param cleanTable
		 *            wether we wipe the table before adding data
		 * @return ids of the offers referenced by the coupons but not yet stored
		 * @throws JSONException
		 */
		public static ArrayList<Long> saveJSONArrayFromApi(JSONArray couponsData, ContentResolver resolver, Context context,
				boolean cleanTable) throws JSONException {
            // Save statuses for later comparison to send notifications
            Cursor cursor = resolver.query(CONTENT_URI, //
					new String[] { Coupons._ID, Coupons.STATUS }, null, null, null);
			// Snapshot of id to status taken before any write. With cleanTable the batch deletes
			// the whole table, which would leave nothing to compare against.
			HashMap<Long, String> couponsStatuses = new HashMap<Long, String>();
			// moveToFirst followed by do-while reads every row, and an empty cursor skips the
			// loop.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					couponsStatuses.put(cursor.getLong(0), cursor.getString(1));
				} while(cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
            // Get all existing offers
            cursor = resolver.query(Offers.CONTENT_URI, new String[]{Offers._ID}, null, null, null);
            // Offers referenced by coupons but not stored, each listed once in first-seen order.
            // The list is returned so the caller can fetch them.
            ArrayList<Long> offersNeeded = new ArrayList<Long>();
            // Snapshot of stored offer ids, checked once per coupon with a linear contains.
            ArrayList<Long> offersIdsExists = new ArrayList<Long>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    offersIdsExists.add(cursor.getLong(0));
                } while(cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			// cleanTable true queues a single delete-all up front. When false, each coupon is
			// deleted by its id just before its reinsertion.
			if (cleanTable) {
				batch.add(ContentProviderOperation.newDelete(CONTENT_URI).build());
			}
			for (int i = 0, count = couponsData.length(); i < count; i++) {
				JSONObject couponData = couponsData.getJSONObject(i);
                // offer_title, offer_id and id are required for every coupon. A missing key throws
                // before applyBatch, so nothing from this call is written.
                String offerTitle = couponData.getString("offer_title");
                long offerId = couponData.getLong("offer_id");
                long couponId = couponData.getLong("id");
                // Example: stored offers {3} and coupons on offers [3, 8, 8] give [8].
                if (!offersIdsExists.contains(offerId) && !offersNeeded.contains(offerId)) {
                    offersNeeded.add(offerId);
                }
                if (!cleanTable)
					batch.add(ContentProviderOperation.newDelete(buildCouponUri(couponId)).build());
				// Only coupons carrying a status are inserted and compared. One without a status
				// is still deleted by id when cleanTable is false, and the table-wide delete
				// removes it when true.
				if (couponData.has(STATUS)) {
					batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
                        .withValues(buildDataFromApi(couponData)) //
                        .build());
                    // Notify if status changed
                    String previousStatus = couponsStatuses.get(couponId);
                    String newStatus = couponData.getString(STATUS);
                    // A notification is sent only when the coupon was stored before and its status
                    // text changed, e.g. pending to validated. New coupons stay silent, and the
                    // notification goes out before the batch is applied.
                    if (newStatus != null && previousStatus != null && !newStatus.equals(previousStatus)) {
                        Notifier.notifyStatusChangedForCoupon(context, couponId, offerTitle, newStatus);
                        // Update balance value if possible
                        if (couponData.has("balance")) {
                            UserManager userManager = UserManager.get(context);
                            if (!userManager.isAnonymous()) {
                                userManager.getUser().setBalance(couponData.getInt("balance"));
                                userManager.notifyUserModified();
                            }
                        }
                    }
                }
            }
            applyBatch(resolver, batch);
            // Returned even when applyBatch fails, so the caller may fetch offers for coupons that
            // were not saved.
            return offersNeeded;
        }

		/**
		 * Parse a list with only one coupon
		 * 
		 * @param data
		 * @param resolver
		 * @throws JSONException
		 */
		public static long saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			// Single-coupon save by delete then insert. Unlike the array save, it raises no
			// notification and collects no offer ids.
			final long couponId = data.getLong("id");
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(buildCouponUri(couponId)).build());
			batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
					.withValues(buildDataFromApi(data)) //
					.build());
            applyBatch(resolver, batch);
			return couponId;
		}
	}

	interface OffersColumns {
		String CATEGORY_ID = "category_id";
		String TITLE = "title";
		String BRAND = "brand";
		String IS_SOLDOUT = "is_soldout";
		String SOON_SOLDOUT = "soon_soldout";
		String DESCRIPTION = "description";
		String CGV = "cgv";
		String DATE_START = "date_start";
		String DATE_END = "date_end";
		String URL_IMAGE_PROMO = "url_promo_img";
		String URL_IMAGE_PRODUCT_SMALL = "url_img_small";
		String URL_IMAGE_PRODUCT_BIG = "url_img_big";
		String VALUE = "value";
		String VALUE_TEXT = "value_text";
		String CURRENCY = "currency";
		String GRACE = "grace";
		String PREMIUM = "premium";
		/** Serialized array of eans */
		String EANS = "eans";
		/** Serialized array of product_ids */
		String PRODUCT_IDS = "product_ids";
		/** Serialized JSON array of virtual coupons */
		String VIRTUAL_COUPONS = "virtual_coupons";
	}

	/**
	 * Offers carry location columns through LocationColumns. The array save also detects offers
	 * turning soon sold out, by comparing against the stored rows.
	 */
	public static class Offers implements OffersColumns, PrixingColumns, LocationColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.offer";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.offer";
		/** Basic Uri for offers */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_OFFERS).build();
		/** Users coupons associated to their respective offers */
		public static final Uri CONTENT_WITH_COUPONS_URI = CONTENT_URI.buildUpon().appendPath(PATH_COUPONS).build();
		/** Users coupons associated to their respective offers with categories plugged */
		public static final Uri CONTENT_WITH_COUPONS_AND_CATEGORIES_URI = CONTENT_WITH_COUPONS_URI.buildUpon()
				.appendPath(PATH_CATEGORIES).build();

		public static Uri buildOfferUri(long offerId) {
			return buildItemUri(CONTENT_URI, offerId);
		}

		/**
		 * Most fields are required. eans and product_ids are stored as the strings the API sends,
		 * while virtual_coupons is stored as the JSON text of its array.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(TITLE, data.getString(TITLE));
			values.put(BRAND, data.getString(BRAND));
			values.put(DESCRIPTION, data.getString(DESCRIPTION));
			values.put(CGV, data.getString(CGV));
			values.put(CATEGORY_ID, data.getLong(CATEGORY_ID));
			values.put(DATE_START, data.getLong(DATE_START));
			values.put(DATE_END, data.getLong(DATE_END));
			values.put(URL_IMAGE_PRODUCT_SMALL, data.getString(URL_IMAGE_PRODUCT_SMALL));
			values.put(URL_IMAGE_PRODUCT_BIG, data.getString(URL_IMAGE_PRODUCT_BIG));
			values.put(VALUE, data.getLong(VALUE));
			values.put(GRACE, data.getLong(GRACE));
			values.put(SOON_SOLDOUT, data.getLong(SOON_SOLDOUT));
			values.put(IS_SOLDOUT, data.getLong(IS_SOLDOUT));
			values.put(PREMIUM, data.getLong(PREMIUM));
			if (data.has(URL_IMAGE_PROMO))
				values.put(URL_IMAGE_PROMO, data.getString(URL_IMAGE_PROMO));
			if (data.has(EANS))
				values.put(EANS, data.getString(EANS));
			if (data.has(PRODUCT_IDS))
				values.put(PRODUCT_IDS, data.getString(PRODUCT_IDS));
			if (data.has(VALUE_TEXT))
				values.put(VALUE_TEXT, data.getString(VALUE_TEXT));
			if (data.has(CURRENCY))
				values.put(CURRENCY, data.getString(CURRENCY));
			if (data.has(VIRTUAL_COUPONS))
				values.put(VIRTUAL_COUPONS, data.getJSONArray(VIRTUAL_COUPONS).toString());
			return values;
		}

		/**
		 * @param data
		 * @param resolver
		 * @param context
		 *            to launch notifications
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver, Context context)
				throws JSONException {
			// Snapshot of soon_soldout per stored offer, taken before the batch replaces the rows.
			Cursor cursor = resolver.query(Offers.CONTENT_URI, new String[] { Offers._ID, Offers.SOON_SOLDOUT },
					null, null, null);
			HashMap<Long, Boolean> previousSoonSoldout = new HashMap<Long, Boolean>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					// Stored as 1 for true, and any other value reads as false.
					boolean soonSoldout = cursor.getLong(1) == 1;
					previousSoonSoldout.put(id, soonSoldout);
				}
				cursor.close();
			}
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject offerData;
			for (int i = 0, count = data.length(); i < count; i++) {
				offerData = data.getJSONObject(i);
				// There is no table-wide delete, so offers absent from the answer keep their rows.
				batch.add(ContentProviderOperation.newDelete(Offers.buildOfferUri(offerData.getLong("id"))).build());
				batch.add(ContentProviderOperation.newInsert(Offers.CONTENT_URI) //
							.withValues(buildDataFromApi(offerData)) //
							.build());
				// Notifications
				long id = offerData.getLong("id");
				// The same flag is read again from the JSON, with 1 meaning true as in the
				// snapshot.
				boolean soonSoldout = offerData.getLong(SOON_SOLDOUT) == 1;
				Boolean previousValue = previousSoonSoldout.get(id);
				// Notifies only when an offer already stored switches from false to true. A switch
				// back to false, or an offer seen for the first time, stays silent. null is tested
				// first, so the unboxing comparison only sees stored values.
				if (previousValue != null && previousValue != soonSoldout) {
					if (soonSoldout) {
						Notifier.notifySoonSoldOutOffer(context, id, offerData.getString(TITLE));
					}
				}
			}
            applyBatch(resolver, batch);
		}

		/**
		 * Parse a list with only one offer
		 * 
		 * @param data
		 * @param resolver
		 * @throws JSONException
		 */
		public static long saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			// Single-offer save without notifications. It returns the id read from the JSON.
			final long offerId = data.getLong("id");
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(buildOfferUri(offerId)).build());
			batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
					.withValues(buildDataFromApi(data)) //
					.build());
            applyBatch(resolver, batch);
			return offerId;
		}
	}

	interface FidelityCardsColumns {
		String COUNT = "count";
		String NAME = "name";
		String CATEGORY_ID = "category_id";
		String CHAIN_ID = "chain_id";
		/**
		 * The Java name STORE maps to the column shop_name.
		 */
		String STORE = "shop_name";
		String CONTENT = "content";
		/**
		 * Column and API key are both barcode64.
		 */
		String BARCODE = "barcode64";
		String BARCODE_TYPE = "barcode_type";
		String COMMENT = "comment";
		String LOGO = "logo";
	}

	public static class FidelityCards implements FidelityCardsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.fidelitycard";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.fidelitycard";
		/** Basic Uri for fidelity cards */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FIDELITY_CARDS) //
				.build();
		/** Fildelity cards with associated categories */
		public static final Uri CONTENT_WITH_CATEGORIES_URI = CONTENT_URI.buildUpon() //
				.appendPath(PATH_CATEGORIES).build();

		/**
		 * Numeric id builder through buildItemUri. The parameter is the fidelity card id despite
		 * its name.
		 */
		public static Uri buildFidelityCardUri(long offerId) {
			return buildItemUri(CONTENT_URI, offerId);
		}

		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			// content, barcode64, barcode_type, count, shop_name and category_id are required.
			// chain_id, name, logo and comment are optional.
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getLong("id"));
			values.put(CONTENT, data.getString(CONTENT));
			values.put(BARCODE, data.getString("barcode64"));
			values.put(BARCODE_TYPE, data.getInt("barcode_type"));
			values.put(COUNT, data.getLong(COUNT));
			values.put(STORE, data.getString("shop_name"));
			values.put(CATEGORY_ID, data.getLong(CATEGORY_ID));
			if (data.has(CHAIN_ID))
				values.put(CHAIN_ID, data.getLong(CHAIN_ID));
			if (data.has(NAME))
				values.put(NAME, data.getString(NAME));
			if (data.has(LOGO))
				values.put(LOGO, data.getString(LOGO));
			if (data.has(COMMENT))
				values.put(COMMENT, data.getString(COMMENT));
			return values;
		}

		/**
		 * Parse a list of fidelity cards and save them
		 * 
		 * @param data
		 * @param resolver
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) throws JSONException {
			// Full replace: all cards are deleted, then those in the answer are inserted, so the
			// table mirrors the last answer that parsed completely.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newDelete(CONTENT_URI).build());
			for (int i = 0, count = data.length(); i < count; i++) {
				batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
							.withValues(buildDataFromApi(data.getJSONObject(i))) //
							.build());
			}
            applyBatch(resolver, batch);
		}
	}

	interface PricesColumns {
		String SHOP_ID = "shop_id";
		String PRODUCT_ID = "product_id";
		String VALUE = "value";
		String CURRENCY = "currency";
		/**
		 * Holds the API's own price id, kept apart from the local _id that the provider assigns.
		 */
		String SERVER_ID = "server_id";
		/**
		 * Set to 1 for every row coming from the API in buildDataFromApi.
		 */
		String SYNCHRONIZED = "synchronized";
		String SYNCED_AT = "synced_at";
	}

	/**
	 * Prices of products in shops
	 */
	public static class Prices implements PricesColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.price";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.price";
		/** Basic Uri for prices */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRICES).build();
		/** Prices with shops, chains and categories, without grouping */
		public static final Uri CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES = CONTENT_URI.buildUpon()
				.appendPath(PATH_SHOPS).appendPath(PATH_CHAINS).appendPath(PATH_CATEGORIES).build();
		/** Prices with shops, chains and categories, grouped */
		public static final Uri CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES_GROUPED = CONTENT_URI.buildUpon()
				.appendPath(PATH_SHOPS).appendPath(PATH_CHAINS).appendPath(PATH_CATEGORIES).appendPath(PATH_GROUPBY)
				.build();

		/**
		 * Numeric id builder on the local _id through buildItemUri.
		 */
		public static Uri buildPriceUri(long priceId) {
			return buildItemUri(CONTENT_URI, priceId);
		}

		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			// _id is left to the provider, and the API id goes to server_id only when it is
			// present. product_id, shop_id, value and cur are required.
			ContentValues values = prepareContentValues(data);
			if (data.has("id"))
				values.put(SERVER_ID, data.getLong("id")); // Server id is different from _id
			values.put(PRODUCT_ID, data.getLong(PRODUCT_ID));
			values.put(SHOP_ID, data.getLong("shop_id"));
			values.put(VALUE, data.getInt("value"));
			values.put(CURRENCY, data.getString("cur"));
			// created_at and updated_at are required here, unlike in prepareContentValues which
			// copies them only when present. These puts overwrite the same keys.
			values.put(CREATED_AT, data.getLong(CREATED_AT));
			values.put(UPDATED_AT, data.getLong(UPDATED_AT));
			// Current time in Unix seconds. Example: 1500000500123 ms gives 1500000500.
			values.put(SYNCED_AT, new Date().getTime() / 1000L);
			values.put(SYNCHRONIZED, 1);
			return values;
		}

		/**
		 * Parse a prices listing from the API and save them
		 * 
		 * @param data
		 *            the data returned by the API
		 * @param resolver
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver) throws JSONException {
			// Capacity of two operations per price, since addOperation queues one delete and one
			// insert for each.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(
					data.length() * 2);
			JSONObject priceData;
			for (int i = 0, count = data.length(); i < count; i++) {
				priceData = data.getJSONObject(i);
				addOperation(batch, priceData);
			}
            // No table-wide delete: only the shop and product pairs present in the answer are
            // replaced.
            applyBatch(resolver, batch);
		}

		/**
		 * Save a single price from the API
		 * 
		 * @param data
		 * @param resolver
		 * @throws JSONException
		 */
		public static void saveJSONObjectFromApi(JSONObject data, ContentResolver resolver) throws JSONException {
			// Same pair-keyed replacement as the array save, for a single price.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			addOperation(batch, data);
            applyBatch(resolver, batch);
		}

		private static void addOperation(final ArrayList<ContentProviderOperation> batch, JSONObject priceData)
				throws JSONException {
			// Prices are keyed by the shop and product pair, not by id. The delete removes any row
			// for that pair, synchronized or not, so each pair holds at most one row after the
			// batch. When a pair repeats in one array, the last entry wins.
			long productId = priceData.getLong(PricesColumns.PRODUCT_ID);
			long shopId = priceData.getLong(PricesColumns.SHOP_ID);
			batch.add(ContentProviderOperation.newDelete(CONTENT_URI) //
					.withSelection(PricesColumns.SHOP_ID + "=? AND " + PricesColumns.PRODUCT_ID + "=?",
							new String[] { String.valueOf(shopId), String.valueOf(productId) }) //
					.build());
			batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
					.withValues(buildDataFromApi(priceData)) //
					.build());
		}
	}

	interface ProductsColumns {
		/**
		 * The Java name EANS maps to the column ean, which holds the eans joined with commas.
		 */
		String EANS = "ean";
		String TITLE = "title";
		String URL_IMG_SMALL = "url_img_small";
		String BRAND = "brand";
		String CATEGORY_ID = "category_id";
		String PRICE_MEDIAN = "price_median";
		String RATINGS_COUNT = "ratings_count";
		String RATINGS_AVERAGE = "ratings_average";
		String JSON = "json";
	}

	/**
	 * Products get to be saved when fetched from API search results or from API retrieve a specific
	 * product
	 */
	public static class Products implements ProductsColumns, PrixingColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.product";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.product";
		/** Basic Uri for products */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).build();

		/**
		 * Produces the same shape as withAppendedId by appending the decimal id as text. Example:
		 * 7 gives .../products/7.
		 */
		public static Uri buildProductUri(long productId) {
			if (productId < 0) {
				throw new IllegalArgumentException("Identifier cannot be < 0");
			}
			return CONTENT_URI.buildUpon().appendPath(Long.toString(productId)).build();
		}

		/**
		 * Takes the JSON text to store in the json column, and a resolver for the Product.update
		 * calls on each ean.
		 */
		public static ContentValues buildDataFromApi(JSONObject data, String productJson,
				ContentResolver resolver) throws JSONException {
			ContentValues values = prepareContentValues(data);
			long productId = data.getLong("id");
			values.put(_ID, productId);
			// Update the ean associations and store them joined
			if (data.has("eans")) {
				// Collects the eans in JSON order for the joined column.
				ArrayList<String> ean = new ArrayList<String>();
				JSONArray eans = data.getJSONArray("eans");
				for (int i = 0; i < eans.length(); i++) {
					String currentEan = eans.getString(i);
					// Runs at once for each ean while values are being built, outside the batch,
					// so these updates take effect even when the later batch fails or a later
					// product throws.
					Product.update(currentEan, productId, resolver);
					ean.add(currentEan);
				}
				// Example: eans ["A", "B"] are stored as "A,B".
				values.put(EANS, TextUtils.join(",", ean));
			}
			if (data.has(TITLE))
				values.put(TITLE, data.getString(TITLE));
			if (data.has(BRAND)) {
				values.put(BRAND, data.getString(BRAND));
			}
			if (data.has(CATEGORY_ID)) {
				values.put(CATEGORY_ID, data.getLong(CATEGORY_ID));
			}
			if (data.has(PRICE_MEDIAN)) {
				values.put(PRICE_MEDIAN, data.getLong(PRICE_MEDIAN));
			}
			if (data.has("best_image"))
				values.put(URL_IMG_SMALL, data.getString("best_image"));
			// reviews_count and reviews_average are required, while every other optional field is
			// guarded by has.
			values.put(RATINGS_COUNT, data.getInt("reviews_count"));
			values.put(RATINGS_AVERAGE, data.getDouble("reviews_average"));
			// Stores the JSON text passed by the caller. The array save passes each product's full
			// JSON string.
			values.put(JSON, productJson);

			return values;
		}

		/**
		 * Save JSON answer after API product search
		 * 
		 * @param jsonProducts
		 * @param resolver
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray jsonProducts, ContentResolver resolver)
				throws JSONException {
			// Each product is replaced by id. There is no table-wide delete, so products not in
			// the answer keep their rows.
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject productData;
			for (int i = 0, count = jsonProducts.length(); i < count; i++) {
				productData = jsonProducts.getJSONObject(i);
				// Delete all previous products and create news
				batch.add(ContentProviderOperation.newDelete(Products.buildProductUri(productData.getLong("id")))
						.build());
				batch.add(ContentProviderOperation.newInsert(Products.CONTENT_URI) //
							.withValues(buildDataFromApi(productData, productData.toString(), resolver)) //
							.build());
			}
            applyBatch(resolver, batch);
		}
	}

	public static class ListItems implements ListItemsColumns, PrixingColumns {
		/** Basic Uri for list items (including all possible informations) */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIST_ITEMS).build();

		/** List items with their lists **/
		public static final Uri CONTENT_WITH_LISTS_URI = CONTENT_URI.buildUpon().appendPath(PATH_LISTS).build();

		/** List items with all their associated data */
		public static final Uri CONTENT_WITH_ALL_URI = CONTENT_URI.buildUpon() //
			.appendPath(PATH_ALL).build();

		/** List items with their associated generic items */
		public static final Uri CONTENT_WITH_GENERIC_ITEMS_URI = CONTENT_URI.buildUpon() //
			.appendPath(PATH_GENERIC_ITEMS).build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.list_items";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.list_items";

		/**
		 * If Item from a Product scan (or product searchresult)
		 */
		public static final int ORIGIN_SCAN = 0;
		/**
		 * If item from a Product search (or offer search result)
		 */
		public static final int ORIGIN_SEARCH = 1;

		/**
		 * Appends the decimal id as text after rejecting negatives, like buildProductUri.
		 */
		public static Uri buildListItemUri(long listItemId) {
			if (listItemId < 0) {
				throw new IllegalArgumentException("Identifier cannot be < 0");
			}
			return CONTENT_URI.buildUpon().appendPath(Long.toString(listItemId)).build();
		}

		/**
		 * Builds .../list_items/uuid/<uuid>. The uuid is not checked.
		 */
		public static Uri buildListItemUri(String listItemUuid) {
			return CONTENT_URI.buildUpon().appendPath(PATH_UUID).appendPath(listItemUuid).build();
		}

		/**
		 * Builds .../list_items/lists/uuid/<listUuid>, which targets the items of one list through
		 * the list's uuid.
		 */
		public static Uri buildListItemUriByListUuid(String listUuid) {
			return CONTENT_URI.buildUpon().appendPath(PATH_LISTS).appendPath(PATH_UUID).appendPath(listUuid)
					.build();
		}

		/**
		 * Only the timestamps come from the API here. The other list item columns are filled by
		 * callers.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			return prepareContentValues(data);
		}
	}

	/**
	 * The *_CHANGED columns and SYNCHRONIZED are per-field and per-row flags stored alongside the
	 * list item data.
	 */
	interface ListItemsColumns {
		String UUID = "uuid";
		String LIST_UUID = "list_uuid";
		String PRICE = "price";
		String LOCATION = "location";
		String CURRENCY = "currency";
		String ORIGIN = "origin";
		String ITEM_ID = "item_id";
		String TYPE = "type";
		String QUANTITY = "quantity";
		String QUANTITY_TEXT = "quantity_text";
		String CROSSED = "crossed";
		String COMMENTS = "comments";
		String DELETED = "deleted";
		String COMMENTS_CHANGED = "comments_changed";
		String CROSSED_CHANGED = "crossed_changed";
		String DELETED_CHANGED = "deleted_changed";
		String PRICE_CHANGED = "price_changed";
		String QUANTITY_CHANGED = "quantity_changed";
		String SYNCHRONIZED = "synchronized";
	}

	public static class Lists implements ListsColumns, PrixingColumns {
		/** Basic Uri for lists */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LISTS).build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.list";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.list";

		/**
		 * Appends the decimal id as text after rejecting negatives.
		 */
		public static Uri buildListUri(long listId) {
			if (listId < 0) {
				throw new IllegalArgumentException("Identifier cannot be < 0");
			}
			return CONTENT_URI.buildUpon().appendPath(Long.toString(listId)).build();
		}

		/**
		 * Builds .../lists/uuid/<listUuid>.
		 */
		public static Uri buildListUri(String listUuid) {
			return CONTENT_URI.buildUpon().appendPath(PATH_UUID).appendPath(listUuid).build();
		}

		/**
		 * Only the timestamps are copied. Callers add the list fields.
		 */
		public static ContentValues buildDataFromApi(JSONObject data) throws JSONException {
			return prepareContentValues(data);
		}
	}

	interface ListsColumns {
		String UUID = "uuid";
		String NAME = "name";
		String NAME_CHANGED = "name_changed";
		String DESCRIPTION = "description";
		String CATEGORY_ID = "category_id";
		String SHOP_ID = "shop_id";
		String ICON = "icon";
		String DELETED = "deleted";
		String DESCRIPTION_CHANGED = "description_changed";
		String SHOP_ID_CHANGED = "shop_id_changed";
		String ICON_CHANGED = "icon_changed";
		String DELETED_CHANGED = "deleted_changed";
		String OWNER = "owner";
		String USERS = "users";
		String SYNCHRONIZED = "synchronized";
	}

	public static class GenericItems implements GenericItemsColumns, PrixingColumns {
		/** Basic Uri for generic items */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GENERIC_ITEMS).build();
		/** Uri for local generic items */
		public static final Uri CONTENT_URI_LOCAL = CONTENT_URI.buildUpon().appendPath(PATH_LOCAL).build();
        /** GroupBy category uri */
        public static final Uri CONTENT_WITH_COUNT_BY_CATEGORIES_URI = CONTENT_URI.buildUpon().appendPath(PATH_CATEGORIES).build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.generic_item";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.generic_item";

		/**
		 * Appends the decimal id as text after rejecting negatives.
		 */
		public static Uri buildGenericItemUri(long id) {
			if (id < 0) {
				throw new IllegalArgumentException("Identifier cannot be < 0");
			}
			return CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
		}

		/**
		 * Builds .../generic_items/uuid/<uuid>. The array save uses it to delete the previous row
		 * with the same uuid.
		 */
		public static Uri buildGenericItemUri(String uuid) {
			return CONTENT_URI.buildUpon().appendPath(PATH_UUID).appendPath(uuid).build();
		}

		/**
		 * Builds .../generic_items/name/<name>. appendPath encodes the name, so a name containing
		 * a slash stays one segment.
		 */
		public static Uri buildGenericItemUriByName(String name) {
			return CONTENT_URI.buildUpon().appendPath(PATH_NAME).appendPath(name).build();
		}

		/**
		 * Save generic items from an API answer
		 *
		 * @param genericItems
		 * @param resolver
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray genericItems, ContentResolver resolver)
				throws JSONException {
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			JSONObject genericItemData;
			for (int i = 0, count = genericItems.length(); i < count; i++) {
				genericItemData = genericItems.getJSONObject(i);
				// uuid and name are required, and the uuid serves as the replacement key rather
				// than a numeric id.
				String uuid = genericItemData.getString("uuid");
				String name = genericItemData.getString("name");
				ContentValues values = new ContentValues();
				values.put(GenericItems.UUID, uuid);
				values.put(GenericItems.NAME, name);
				// The icon path is derived from the uuid by GenericItem, not taken from the JSON.
				values.put(GenericItems.ICON, GenericItem.buildIconPathFromUuid(uuid));
				if (genericItemData.has("editable"))
					values.put(GenericItems.EDITABLE, genericItemData.getInt("editable"));
				if (genericItemData.has(GenericItems.POPULAR))
					values.put(GenericItems.POPULAR, genericItemData.getInt(GenericItems.POPULAR));
				// category_id is required, whereas editable and popular are copied only when
				// present.
				values.put(GenericItems.CATEGORY_ID, genericItemData.getLong(GenericItems.CATEGORY_ID));
				// Delete all previous generic items and create news
				batch.add(ContentProviderOperation.newDelete(GenericItems.buildGenericItemUri(uuid)).build());
				// Queued right after the delete by uuid, so each generic item is replaced as a
				// pair of operations.
				batch.add(ContentProviderOperation.newInsert(GenericItems.CONTENT_URI) //
						.withValues(values) //
						.build());
			}
            applyBatch(resolver, batch);
		}
	}

	/**
	 * Information required for generic item search and representation
	 */
	interface GenericItemsColumns {
		String UUID = "uuid";
		String NAME = "name";
		String SHORT_NAME = "short_name";
		String ICON = "icon";
		String CATEGORY_ID = "category_id";
		String RANK = "rank";
		String POPULAR = "popular";
		String EDITABLE = "editable";
		String NAME_CHANGED = "name_changed";
		String CATEGORY_CHANGED = "category_changed";
		String ICON_CHANGED = "icon_changed";
		String DELETED = "deleted";
		String DELETED_CHANGED = "deleted_changed";
		String SYNCHRONIZED = "synchronized";
	}

    public static class GenericItemAssociations implements GenericItemAssociationsColumns, PrixingColumns {
        /** Basic Uri for generic item associations */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GENERIC_ITEM_ASSOCIATIONS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.generic_item_association";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.generic_item_association";

        /**
         * Numeric id builder through buildItemUri.
         */
        public static Uri buildGenericItemAssociationUri(long id) {
            return buildItemUri(CONTENT_URI, id);
        }

        /**
         * Builds .../generic_item_associations/<itemUuid>, with no uuid segment, unlike
         * GenericItems.
         */
        public static Uri buildAssociationsUri(String itemUuid) {
            return CONTENT_URI.buildUpon().appendPath(itemUuid).build();
        }
    }

    public static class GenericItemSets implements GenericItemSetsColumns, PrixingColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.generic_item_set";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.generic_item_set";
        /** Basic Uri for generic item sets */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GENERIC_ITEM_SETS).build();

        /**
         * Default set ID used as main set of generic items
         */
        public static final long MAIN_SET_ID = 1;

        /**
         * Numeric id builder through buildItemUri. MAIN_SET_ID 1 passes the negative check.
         */
        public static Uri buildGenericItemSetUri(long id) {
            return buildItemUri(CONTENT_URI, id);
        }
    }

    interface GenericItemSetsColumns {
        String NAME = "name";
        String ICON = "icon";
        String DESCRIPTION = "description";
    }

    interface GenericItemAssociationsColumns {
        String GENERIC_ITEM_UUID = "generic_item_uuid";
        String PRODUCT_ID = "product_id";
        String RANK = "rank";
    }

	/**
	 * Configuration for various placement of display on screen
	 */
	public static class Displays implements DisplaysColumns, PrixingColumns {
		/**
		 * Codes passed to getCursorIndexForUrl and matched in preloadImage's switch. A result of 0
		 * matches none of them.
		 */
		private static final int COLUMN_320 = 1;
		private static final int COLUMN_480 = 2;
		private static final int COLUMN_720 = 3;
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.displays";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.displays";
		/** Basic Uri for displays spread plates */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DISPLAYS).build();

		/**
		 * Numeric id builder through buildItemUri.
		 */
		public static Uri buildDisplayUri(long displayId) {
			return buildItemUri(CONTENT_URI, displayId);
		}

		/**
		 * @return the cursor index matching the screen resolution, 0 if no match
		 */
		public static int getCursorIndexForUrl(Context context, int column320, int column480, int column720) {
			// Stays 0 unless one of the known screen shapes matches.
			int columnIndex = 0;
			// Get easy to use screen dimensions: width is the larger side, height the smaller one
			int screenWidth = DeviceManager.getScreenWidth(context);
			int screenHeight = DeviceManager.getScreenHeight(context);
			// Swaps so that screenWidth holds the longer side and screenHeight the shorter one, so
			// portrait and landscape give the same result.
			if (screenWidth <= screenHeight) {
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
			// Example: a 480x800 portrait screen swaps to width 800 and height 480 and yields
			// column480. A short side of 720 matches whatever the long side is, and any other size
			// gives 0.
			if (screenHeight == 320 && screenWidth == 480) {
				columnIndex = column320;
			} else if (screenHeight == 480 && screenWidth == 800) {
				columnIndex = column480;
			} else if (screenHeight == 720) {
				columnIndex = column720;
			}

			return columnIndex;
		}

		/**
		 * Preload a theme image so it's instantly displayed at demand
		 * 
		 * @param context
		 * @param data
		 * @throws JSONException
		 */
		public static void preloadImage(Context context, JSONObject data) throws JSONException {
			// Index 0 matches no case, so nothing is loaded on screens that do not match. A
			// missing URL key also loads nothing.
			int columnIndex = getCursorIndexForUrl(context, COLUMN_320, COLUMN_480, COLUMN_720);
			switch (columnIndex) {
			case COLUMN_320:
				if (data.has(DisplaysColumns.URL_320))
					PrixingApplication.getInstance().getImageLoader().load(data.getString(DisplaysColumns.URL_320));
				break;
			case COLUMN_480:
				if (data.has(DisplaysColumns.URL_480))
					PrixingApplication.getInstance().getImageLoader().load(data.getString(DisplaysColumns.URL_480));
				break;
			case COLUMN_720:
				if (data.has(DisplaysColumns.URL_720))
					PrixingApplication.getInstance().getImageLoader().load(data.getString(DisplaysColumns.URL_720));
				break;
			}
		}

		/**
		 * id is stored as a string. format, action and both dates are required, while the urls and
		 * capping are optional.
		 */
		public static ContentValues buildDataFromApi(JSONObject data, Context context) //
				throws JSONException {
			ContentValues values = prepareContentValues(data);
			values.put(_ID, data.getString("id"));
			String format = data.getString(FORMAT);
			values.put(FORMAT, format);
			values.put(ACTION, data.getString(ACTION));
			values.put(DATE_START, data.getLong(DATE_START));
			values.put(DATE_END, data.getLong(DATE_END));
			if (data.has(URL_320))
				values.put(URL_320, data.getString(URL_320));
			if (data.has(URL_480))
				values.put(URL_480, data.getString(URL_480));
			if (data.has(URL_720))
				values.put(URL_720, data.getString(URL_720));
			if (data.has(CAPPING))
				values.put(CAPPING, data.getInt(CAPPING));
			// For theme displays, the image is preloaded while the values are being built, before
			// the batch is applied or checked.
			if ("theme".equals(format))
				preloadImage(context, data);
			return values;
		}

		/**
		 * Save displays configurations received from the API
		 * 
		 * @param data
		 *            the data returned by the API
		 * @param resolver
		 * @param context
		 * @throws JSONException
		 */
		public static void saveJSONArrayFromApi(JSONArray data, ContentResolver resolver, Context context) //
				throws JSONException {
			final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			// Full replace: every display is deleted before the answer is inserted.
			batch.add(ContentProviderOperation.newDelete(CONTENT_URI).build());
			for (int i = 0, count = data.length(); i < count; i++) {
				batch.add(ContentProviderOperation.newInsert(CONTENT_URI) //
							.withValues(buildDataFromApi(data.getJSONObject(i), context)) //
							.build());
			}
            applyBatch(resolver, batch);
		}

		public static void cleanExpiredEntries(ContentResolver resolver) {
			// Deletes directly through the resolver rather than through a batch, comparing
			// date_end with the current Unix time in seconds.
			resolver.delete(CONTENT_URI, DATE_END + "< strftime('%s','now')", null);
		}
	}

	interface DisplaysColumns {
		String ACTION = "action";
		String URL_320 = "url_320";
		String URL_480 = "url_480";
		String URL_720 = "url_720";
		String COUNT = "count";
		String FORMAT = "format";
		String DATE_START = "date_start";
		String DATE_END = "date_end";
		/**
		 * Number of times this screen is displayed
		 */
		String CAPPING = "capping";
	}

	public static class Additives implements AdditivesColumns, PrixingColumns {
		@Deprecated
		public static final int DANGEROUSNESS_UNKNOWN = -1;
		@Deprecated
		public static final int DANGEROUSNESS_NONE = 1;
		@Deprecated
		public static final int DANGEROUSNESS_LOW = 2;
		@Deprecated
		public static final int DANGEROUSNESS_MEDIUM = 3;
		@Deprecated
		public static final int DANGEROUSNESS_HIGH = 4;

		/**
		 * Authorization levels from 1 to 3, with -1 for unknown.
		 */
		public static final int AUTHORIZATION_UNKNOWN = -1;
		public static final int AUTHORIZATION_AUTHORIZED = 1;
		public static final int AUTHORIZATION_LIMITED = 2;
		public static final int AUTHORIZATION_FORBIDDEN = 3;

		public static final int DANGEROUSNESS_2_UNKNOWN = -1;
		public static final int DANGEROUSNESS_2_NONE = 1;
		public static final int DANGEROUSNESS_2_SOME_RISKS = 2;

		/**
		 * Here unknown is 0 and natural is -1, unlike the other scales where -1 means unknown.
		 */
		public static final int SYNTHETIC_UNKNOWN = 0;
		public static final int SYNTHETIC_SYNTHETIC = 1;
		public static final int SYNTHETIC_NATURAL = -1;

		/**
		 * Maps dangerousness2 to a color: 1 green, 2 orange, and any other value, including -1,
		 * light grey.
		 */
		public static int getColorForDangerousness2(Context context, int dangerousness2) {
			switch (dangerousness2) {
			case DANGEROUSNESS_2_NONE:
				return context.getResources().getColor(R.color.green);
			case DANGEROUSNESS_2_SOME_RISKS:
				return context.getResources().getColor(R.color.orange);
			default:
				return context.getResources().getColor(R.color.light_grey);
			}
		}

		/**
		 * Same mapping as the color method, to section titles: 1 none, 2 some risks, anything else
		 * unknown.
		 */
		public static String getSectionForDangerousness2(Context context, int dangerousness2) {
			switch (dangerousness2) {
			case DANGEROUSNESS_2_NONE:
				return context.getResources().getString(R.string.dangerousness_2_none);
			case DANGEROUSNESS_2_SOME_RISKS:
				return context.getResources().getString(R.string.dangerousness_2_some_risks);
			default:
				return context.getResources().getString(R.string.dangerousness_2_unknown);
			}
		}

		/** Basic Uri for additives */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ADDITIVES).build();
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.prixing.additive";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.prixing.additive";

		/**
		 * Numeric id builder through buildItemUri.
		 */
		public static Uri buildAdditiveUri(long additiveId) {
			return buildItemUri(CONTENT_URI, additiveId);
		}
	}

	interface AdditivesColumns {
		String NAME = "name";
		String ALIAS = "alias";
		String CODE = "code";
		String DESCRIPTION = "description";
		String EFFECTS = "effects"; 
		@Deprecated
		String DANGEROUSNESS = "dangerousness";
		String DANGEROUSNESS_2 = "dangerousness2";
		String TYPE = "type";
		String ORIGIN = "origin";
		String ORIGIN_2 = "origin2";
		String RISKS = "risks";
		String TOXICITY = "toxicity";
		String FUNCTION = "function";
		String AUTHORIZATION = "authorization";
		String RESTRICTIONS = "restrictions";
		String SYNTHETIC = "synthetic";
		String SOURCES = "sources";
		/**
		 * The Java name DOSAGE maps to the column proportion.
		 */
		String DOSAGE = "proportion";
	}

	/**
     * Global entries for all databases or only a given database.
     */
    public static class _Global_ {
        /**
         * Private root for the nested interfaces. Callers reach the global paths only through
         * LineCounts, Versions and WipeData.
         */
        private static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GLOBAL).build();

		/** Line counts for all databases */
        public interface LineCounts {
			/**
			 * Builds .../_global_/line_counts, the same path as PATH_GLOBAL_GET_LINE_COUNTS.
			 */
			Uri CONTENT_URI = _Global_.CONTENT_URI.buildUpon().appendPath("line_counts").build();
			String TABLE_NAME = "table_name";
			String LINE_COUNT = "line_count";
            String DATABASE_NAME = "database_name";
        }

		/** Versions for all databases */
        public interface Versions {
			/**
			 * Builds .../_global_/versions, the same path as PATH_GLOBAL_GET_VERSIONS.
			 */
			Uri CONTENT_URI = _Global_.CONTENT_URI.buildUpon().appendPath("versions").build();
            String VERSION = "version";
            String DATABASE_NAME = "database_name";
        }

        public interface WipeData {
            /**
             * Builds .../_global_/wipe_data, the same path as PATH_GLOBAL_WIPE_DATA.
             */
            Uri CONTENT_URI = _Global_.CONTENT_URI.buildUpon().appendPath("wipe_data").build();
        }

		/**
		 * The main database
		 */
		public static final long ID_DATABASE_MAIN = 1;
		/**
		 * The assets database
		 */
		public static final long ID_DATABASE_ASSETS = 2;
		/**
		 * Special constant to get all data from all databases
		 */
		public static final long ID_DATABASE_ALL = 3;
	}

}
