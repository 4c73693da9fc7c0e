/*
 * Exposes the app's SQLite data through a ContentProvider. A UriMatcher turns each incoming URI
 * into an integer code, and insert, delete, query, update and getType switch on that code to pick
 * a table, a join, or raw SQL assembled with SelectionBuilder. Reads use getReadableDatabase and
 * writes use getWritableDatabase of a PrixingDatabase helper created in onCreate; if opening
 * fails, a toast is posted on the handler thread and the call returns null or 0. insert, delete,
 * query, update and applyBatch each call waitForAccess first, which blocks while startAttach's
 * background thread replaces the attached database; the shared volatile latch is set before that
 * thread starts and cleared when it finishes.
 */
package fr.drasaria.android.prixing.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import fr.drasaria.android.prixing.CataloguesListFragment;
import fr.drasaria.android.prixing.CouponsListFragment;
import fr.drasaria.android.prixing.ListItemsActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.database.MetaCursor;
import fr.drasaria.android.prixing.database.SQLiteDatabaseCompat;
import fr.drasaria.android.prixing.database.SelectionBuilder;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.service.SyncingManager;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Provider that stores {@link PrixingContract} data.
 */
public class PrixingProvider extends ContentProvider implements PrixingDatabase.PrixingDatabaseListener {
	private static final String LOG_TAG = "PrixingProvider";
	private static final boolean INFO_LOGS_ENABLED = false;

	/**
	 * Bound to the looper of the thread that constructs the provider; reportSQLiteException and
	 * startAttach post work to it so toasts and the sync callback run there rather than on the
	 * calling thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set in onCreate. Every data method opens its database through this helper, and startAttach's
	 * worker thread calls updateAttachedDatabase on the same instance.
	 */
	private PrixingDatabase mOpenHelper;

	/**
	 * Built once when the class loads; insert, delete, query, update and getType all resolve URIs
	 * through it.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Match codes. Most entities own a block, with the collection code ending in 0 and its
	 * single-row code one higher (ADDITIVES 100, ADDITIVES_ID 101); the other values in a block
	 * name joins or special views. The values only need to be distinct, because they serve solely
	 * as switch labels.
	 */
	private static final int _GLOBAL_WIPE_DATA_ID = 10;
	private static final int _GLOBAL_GET_VERSIONS = 20;
	private static final int _GLOBAL_GET_VERSIONS_ID = 21;
	private static final int _GLOBAL_GET_LINE_COUNTS = 30;
	private static final int _GLOBAL_GET_LINE_COUNTS_ID = 31;
	private static final int ADDITIVES = 100;
	private static final int ADDITIVES_ID = 101;
	private static final int ALERTS = 110;
	private static final int ALERTS_ID = 111;
	private static final int CATALOGUES = 120;
	private static final int CATALOGUES_ID = 121;
	private static final int CATALOGUES_SHOPS_CHAINS = 122;
	private static final int CATALOGUES_STICKY = 123;
	private static final int CATALOGUES_PER_SHOPS = 130;
	private static final int CATEGORIES = 200;
	private static final int CATEGORIES_ID = 201;
	private static final int CHAINS = 300;
	private static final int CHAINS_ID = 301;
	private static final int CHAINS_CATEGORIES = 302;
	private static final int COUPONS = 310;
	private static final int COUPONS_ID = 311;
	private static final int COUPONS_OFFERS = 312;
	private static final int COUPONS_OFFERS_ID = 313;
	private static final int DISPLAYS = 410;
	private static final int DISPLAYS_ID = 411;
	private static final int FIDELITY_CARDS = 500;
	private static final int FIDELITY_CARDS_ID = 501;
	private static final int FIDELITY_CARDS_CHAINS_CATEGORIES = 502;
	private static final int GENERIC_ITEMS = 510;
	private static final int GENERIC_ITEMS_ID = 511;
	private static final int GENERIC_ITEMS_UUID = 512;
	private static final int GENERIC_ITEMS_NAME = 513;
	private static final int GENERIC_ITEMS_COUNT_BY_CATEGORIES = 514;
	private static final int GENERIC_ITEMS_LOCAL = 515;
	private static final int GENERIC_ITEM_ASSOCIATIONS = 516;
	private static final int GENERIC_ITEM_ASSOCIATIONS_GENERIC_UUID = 517;
	private static final int GENERIC_ITEM_SETS = 520;
	private static final int GENERIC_ITEM_SETS_ID = 521;
	private static final int LISTS = 530;
	private static final int LISTS_ID = 531;
	private static final int LISTS_UUID = 532;
	private static final int LIST_ITEMS = 540;
	private static final int LIST_ITEMS_ID = 541;
	private static final int LIST_ITEMS_ALL = 542;
	private static final int LIST_ITEMS_LISTS = 543;
	private static final int LIST_ITEMS_UUID = 544;
	private static final int LIST_ITEMS_LIST_UUID = 545;
	private static final int LIST_ITEMS_GENERIC_ITEMS = 546;
	private static final int LIST_ITEMS_COUNT_DISTINCT = 547;
	private static final int OFFERS = 600;
	private static final int OFFERS_ID = 601;
	private static final int OFFERS_COUPONS = 602;
	private static final int OFFERS_COUPONS_ID = 603;
	private static final int OFFERS_COUPONS_CATEGORIES = 604;
	private static final int OFFERS_COUPONS_CATEGORIES_ID = 605;
	private static final int POSTS = 610;
	private static final int POSTS_ID = 611;
	private static final int PRICES = 615;
	private static final int PRICES_ID = 616;
	private static final int PRICES_SHOPS_CHAINS_CATEGORIES = 617;
	private static final int PRICES_SHOPS_CHAINS_CATEGORIES_GROUP_BY_VALUE = 618;
	private static final int PRODUCTS = 620;
	private static final int PRODUCTS_ID = 621;
	private static final int PROMOTIONS = 630;
	private static final int PROMOTIONS_ID = 631;
	private static final int PROMOTIONS_CATALOGUES = 632;
	private static final int PROMOTIONS_CATALOGUES_CATEGORIES = 633;
	private static final int PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS = 634;
	private static final int PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS_CHAINS = 635;
	private static final int PROMOTIONS_PER_CATALOGUES = 640;
	private static final int PROMOTIONS_PER_CATALOGUES_CATALOGUE_ID = 641;
	private static final int PROMOTIONS_PER_CATALOGUES_PROMOTION_ID = 642;
	private static final int SHOPS = 700;
	private static final int SHOPS_ID = 701;
	private static final int SHOPS_CHAINS_CATEGORIES = 702;
	private static final int SHOPS_CHAINS_CATEGORIES_CATALOGUES = 703;
	private static final int SHOPS_CHAINS_CATEGORIES_ID = 704;
	private static final int SHOPS_STICKY = 705;
	private static final int SHOPS_PRICES = 706;
	private static final int SEARCHES = 800;
	private static final int SEARCHES_ID = 801;
	private static final int TRACES = 810;
	private static final int TRACES_ID = 811;
	private static final int TRANSACTIONS = 900;
	private static final int TRANSACTIONS_ID = 901;
	private static final int TRANSACTIONS_UNION_COUPONS = 902;


	/**
	 * Maps path patterns under one authority to the codes above. A '#' segment matches digits only
	 * and '*' matches any single segment, so literal segments such as 'sticky', 'all' or
	 * 'categories' cannot be taken for an id. URIs that match nothing give NO_MATCH (-1) and reach
	 * each method's default branch.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// URIs built by the contract classes must carry this authority; a URI under any other
		// authority never matches and ends in UnsupportedOperationException.
		final String authority = "fr.drasaria.beamy.provider.prixing";

		// global/internal
		matcher.addURI(authority, "_global_/wipe_data", _GLOBAL_WIPE_DATA_ID);
		// The global routes are served by helper methods: versions and line_counts can be read
		// only through query, and wipe_data is reachable only through delete.
		matcher.addURI(authority, "_global_/versions", _GLOBAL_GET_VERSIONS);
		matcher.addURI(authority, "_global_/versions/#", _GLOBAL_GET_VERSIONS_ID);
		matcher.addURI(authority, "_global_/line_counts", _GLOBAL_GET_LINE_COUNTS);
		matcher.addURI(authority, "_global_/line_counts/#", _GLOBAL_GET_LINE_COUNTS_ID);

		matcher.addURI(authority, "additives", ADDITIVES);
		matcher.addURI(authority, "additives/#", ADDITIVES_ID);

		matcher.addURI(authority, "alerts", ALERTS);
		matcher.addURI(authority, "alerts/#", ALERTS_ID);
		
		matcher.addURI(authority, "catalogues", CATALOGUES);
		matcher.addURI(authority, "catalogues/#", CATALOGUES_ID);
		matcher.addURI(authority, "catalogues/shops/chains", CATALOGUES_SHOPS_CHAINS);
		matcher.addURI(authority, "catalogues/shops/chains/sticky", CATALOGUES_STICKY);

		matcher.addURI(authority, "catalogues_per_shops", CATALOGUES_PER_SHOPS);

		matcher.addURI(authority, "categories", CATEGORIES);
		matcher.addURI(authority, "categories/#", CATEGORIES_ID);

		matcher.addURI(authority, "chains", CHAINS);
		matcher.addURI(authority, "chains/#", CHAINS_ID);
		matcher.addURI(authority, "chains/categories", CHAINS_CATEGORIES);
		
		matcher.addURI(authority, "coupons", COUPONS);
		matcher.addURI(authority, "coupons/#", COUPONS_ID);
		matcher.addURI(authority, "coupons/offers", COUPONS_OFFERS);
		matcher.addURI(authority, "coupons/offers/#", COUPONS_OFFERS_ID);
		
		matcher.addURI(authority, "displays", DISPLAYS);
		matcher.addURI(authority, "displays/#", DISPLAYS_ID);
		
		matcher.addURI(authority, "fidelity_cards", FIDELITY_CARDS);
		matcher.addURI(authority, "fidelity_cards/#", FIDELITY_CARDS_ID);
		matcher.addURI(authority, "fidelity_cards/categories", FIDELITY_CARDS_CHAINS_CATEGORIES);
		
		matcher.addURI(authority, "generic_items/categories", GENERIC_ITEMS_COUNT_BY_CATEGORIES);
		matcher.addURI(authority, "generic_item_sets", GENERIC_ITEM_SETS);
		matcher.addURI(authority, "generic_item_sets/#", GENERIC_ITEM_SETS_ID);
		matcher.addURI(authority, "generic_items", GENERIC_ITEMS);
		matcher.addURI(authority, "generic_items/#", GENERIC_ITEMS_ID);
		// For the 'uuid' and 'name' routes, the whole last segment is the key; delete, query and
		// update read it back with getLastPathSegment.
		matcher.addURI(authority, "generic_items/uuid/*", GENERIC_ITEMS_UUID);
		matcher.addURI(authority, "generic_items/name/*", GENERIC_ITEMS_NAME);
		matcher.addURI(authority, "generic_items/local", GENERIC_ITEMS_LOCAL);

		matcher.addURI(authority, "generic_item_associations", GENERIC_ITEM_ASSOCIATIONS);
		// Keyed by a generic item's uuid rather than a row id. Only delete, query and getType
		// handle this code.
		matcher.addURI(authority, "generic_item_associations/*", GENERIC_ITEM_ASSOCIATIONS_GENERIC_UUID);

		matcher.addURI(authority, "lists", LISTS);
		matcher.addURI(authority, "lists/#", LISTS_ID);
		matcher.addURI(authority, "lists/uuid/*", LISTS_UUID);

		matcher.addURI(authority, "list_items", LIST_ITEMS);
		matcher.addURI(authority, "list_items/#", LIST_ITEMS_ID);
		matcher.addURI(authority, "list_items/all", LIST_ITEMS_ALL);
		matcher.addURI(authority, "list_items/lists", LIST_ITEMS_LISTS);
		matcher.addURI(authority, "list_items/generic_items", LIST_ITEMS_GENERIC_ITEMS);
		matcher.addURI(authority, "list_items/uuid/*", LIST_ITEMS_UUID);
		matcher.addURI(authority, "list_items/lists/uuid/*", LIST_ITEMS_LIST_UUID);
		matcher.addURI(authority, "list_items/categories", LIST_ITEMS_COUNT_DISTINCT);

		matcher.addURI(authority, "offers", OFFERS);
		matcher.addURI(authority, "offers/#", OFFERS_ID);
		matcher.addURI(authority, "offers/coupons", OFFERS_COUPONS);
		matcher.addURI(authority, "offers/coupons/#", OFFERS_COUPONS_ID);
		matcher.addURI(authority, "offers/coupons/categories", OFFERS_COUPONS_CATEGORIES);
		matcher.addURI(authority, "offers/coupons/categories/#", OFFERS_COUPONS_CATEGORIES_ID);
		
		matcher.addURI(authority, "posts", POSTS);
		matcher.addURI(authority, "posts/#", POSTS_ID);
		
		matcher.addURI(authority, "prices", PRICES);
		matcher.addURI(authority, "prices/#", PRICES_ID);
		matcher.addURI(authority, "prices/shops/chains/categories", PRICES_SHOPS_CHAINS_CATEGORIES);
		matcher.addURI(authority, "prices/shops/chains/categories/group", PRICES_SHOPS_CHAINS_CATEGORIES_GROUP_BY_VALUE);
		
		matcher.addURI(authority, "products", PRODUCTS);
		matcher.addURI(authority, "products/#", PRODUCTS_ID);
		
		matcher.addURI(authority, "promotions", PROMOTIONS);
		matcher.addURI(authority, "promotions/#", PROMOTIONS_ID);
		matcher.addURI(authority, "promotions/catalogues", PROMOTIONS_CATALOGUES);
		// Unlike its siblings, this pattern ends in a numeric catalogue id, which query reads with
		// ContentUris.parseId.
		matcher.addURI(authority, "promotions/catalogues/categories/#", PROMOTIONS_CATALOGUES_CATEGORIES);
		matcher.addURI(authority, "promotions/catalogues/categories/shops", PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS);
		matcher.addURI(authority, "promotions/catalogues/categories/shops/chains", PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS_CHAINS);
		
		matcher.addURI(authority, "promotions_per_catalogues", PROMOTIONS_PER_CATALOGUES);
		// The numeric tail is a catalogue id or a promotion id, not a PromotionsPerCatalogues row
		// id.
		matcher.addURI(authority, "promotions_per_catalogues/catalogues/#", PROMOTIONS_PER_CATALOGUES_CATALOGUE_ID);
		matcher.addURI(authority, "promotions_per_catalogues/promotions/#", PROMOTIONS_PER_CATALOGUES_PROMOTION_ID);

		matcher.addURI(authority, "shops", SHOPS);
		matcher.addURI(authority, "shops/#", SHOPS_ID);
		matcher.addURI(authority, "shops/chains/categories", SHOPS_CHAINS_CATEGORIES);
		matcher.addURI(authority, "shops/chains/categories/catalogues", SHOPS_CHAINS_CATEGORIES_CATALOGUES);
		// Numeric shop id. The 'sticky' route on the next line is a separate literal pattern.
		matcher.addURI(authority, "shops/chains/categories/#", SHOPS_CHAINS_CATEGORIES_ID);
		matcher.addURI(authority, "shops/chains/categories/sticky", SHOPS_STICKY);
		matcher.addURI(authority, "shops/prices", SHOPS_PRICES);

		matcher.addURI(authority, "searches", SEARCHES);
		matcher.addURI(authority, "searches/#", SEARCHES_ID);

		matcher.addURI(authority, "traces", TRACES);
		matcher.addURI(authority, "traces/#", TRACES_ID);

		matcher.addURI(authority, "transactions", TRANSACTIONS);
		matcher.addURI(authority, "transactions/#", TRANSACTIONS_ID);
		matcher.addURI(authority, "transactions/coupons", TRANSACTIONS_UNION_COUPONS);

		return matcher;
	}

	/**
	 * Adds one row and returns its item URI built from the new row id. ContentHelper.addTimestamps
	 * is applied to values before the table is chosen. insertOrThrow raises an SQLException on
	 * constraint or other failures instead of returning -1. Only collection codes are accepted;
	 * id, join and global URIs throw UnsupportedOperationException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		waitForAccess();
		ContentHelper.addTimestamps(values);
		final SQLiteDatabase db;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			// On an open failure the toast is queued and the caller gets a null URI instead of an
			// exception, so callers must handle null.
			reportSQLiteException(e);
			return null;
		}
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case ADDITIVES: {
				long id = db.insertOrThrow("Additives", null, values);
				return PrixingContract.Additives.buildAdditiveUri(id);
			} case ALERTS: {
				long id = db.insertOrThrow("Alerts", null, values);
				return PrixingContract.Alerts.buildAlertUri(id);
			} case CATALOGUES: {
				long id = db.insertOrThrow("Catalogues", null, values);
				return PrixingContract.Catalogues.buildCatalogueUri(id);
			} case CATALOGUES_PER_SHOPS: {
				long id = db.insertOrThrow("CataloguesPerShops", null, values);
				return PrixingContract.CataloguesPerShops.buildCataloguesPerShopUri(id);
			} case CATEGORIES: {
				long id = db.insertOrThrow("Categories", null, values);
				return PrixingContract.Categories.buildCategoryUri(id);
			} case CHAINS: {
				long id = db.insertOrThrow("Chains", null, values);
				return PrixingContract.Chains.buildChainUri(id);
			} case COUPONS: {
				long id = db.insertOrThrow("Coupons", null, values);
				return PrixingContract.Coupons.buildCouponUri(id);
			} case DISPLAYS: {
				long id = db.insertOrThrow("Displays", null, values);
				return PrixingContract.Displays.buildDisplayUri(id);
			} case FIDELITY_CARDS: {
				long id = db.insertOrThrow("FidelityCards", null, values);
				return PrixingContract.FidelityCards.buildFidelityCardUri(id);
			} case GENERIC_ITEMS: {
				// Generic items are written to GenericItemsLocal, not to the GenericItems source
				// that query reads for the same URI; GENERIC_ITEMS_LOCAL reads this table
				// directly.
				long id = db.insertOrThrow("GenericItemsLocal", null, values);
				return PrixingContract.GenericItems.buildGenericItemUri(id);
			} case GENERIC_ITEM_ASSOCIATIONS: {
				long id = db.insertOrThrow("GenericItemAssociations", null, values);
				return PrixingContract.GenericItemAssociations.buildGenericItemAssociationUri(id);
			} case GENERIC_ITEM_SETS: {
				long id = db.insertOrThrow("GenericItemSets", null, values);
				return PrixingContract.GenericItemSets.buildGenericItemSetUri(id);
			} case LISTS: {
				long id = db.insertOrThrow("Lists", null, values);
				return PrixingContract.Lists.buildListUri(id);
			} case LIST_ITEMS: {
				long id = db.insertOrThrow("ListItems", null, values);
				return PrixingContract.ListItems.buildListItemUri(id);
			} case OFFERS: {
				long id = db.insertOrThrow("Offers", null, values);
				return PrixingContract.Offers.buildOfferUri(id);
			} case POSTS: {
				long id = db.insertOrThrow("Posts", null, values);
				return PrixingContract.Posts.buildPostUri(id);
			} case PRICES: {
				long id = db.insertOrThrow("Prices", null, values);
				return PrixingContract.Prices.buildPriceUri(id);
			} case PRODUCTS: {
				long id = db.insertOrThrow("Products", null, values);
				return PrixingContract.Products.buildProductUri(id);
			} case PROMOTIONS: {
				long id = db.insertOrThrow("Promotions", null, values);
				return PrixingContract.Promotions.buildPromotionUri(id);
			} case PROMOTIONS_PER_CATALOGUES: {
				long id = db.insertOrThrow("PromotionsPerCatalogues", null, values);
				return PrixingContract.PromotionsPerCatalogues.buildPromotionsPerCatalogueUri(id);
			} case SHOPS: {
				long id = db.insertOrThrow("Shops", null, values);
				return PrixingContract.Shops.buildShopUri(id);
			} case SEARCHES: {
				long id = db.insertOrThrow("Searches", null, values);
				return PrixingContract.Searches.buildSearchUri(id);
			} case TRACES: {
				long id = db.insertOrThrow("Traces", null, values);
				return PrixingContract.Traces.buildTraceUri(id);
			} case TRANSACTIONS: {
				long id = db.insertOrThrow("Transactions", null, values);
				return PrixingContract.Transactions.buildTransactionUri(id);
			} default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
	}

	/**
	 * Deletes rows and returns the count from the builder. Collection codes pass the caller's
	 * selection through. Id, uuid and list_uuid codes match only on the key taken from the URI and
	 * ignore selection and selectionArgs, unlike query and update, which combine both.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		waitForAccess();
		final SQLiteDatabase db;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			reportSQLiteException(e);
			// An open failure reports 0 rows deleted rather than throwing.
			return 0;
		}
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
			// Tables are listed from the 'main' schema only, so tables that belong to an attached
			// database are not touched by this wipe.
			case _GLOBAL_WIPE_DATA_ID: {
				int count = 0;
				// user lists are kept when wiping the synced data
				for (String table : SQLiteDatabaseCompat.getTableNames(db, "main")) {
					if (TextUtils.equals(table, "Lists") || TextUtils.equals(table, "ListItems")) {
						continue;
					}
					count += db.delete(table, null, null);
				}
				return count;
			} case ADDITIVES: {
				builder.table("Additives");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case ALERTS: {
				builder.table("Alerts");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case ALERTS_ID: {
				// parseId reads the last path segment as a number; it is turned back into a string
				// so it can be bound to the '?' placeholder.
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Alerts");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case CATALOGUES: {
				builder.table("Catalogues");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case CATALOGUES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Catalogues");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case CATALOGUES_PER_SHOPS: {
				builder.table("CataloguesPerShops");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case CATEGORIES: {
				builder.table("Categories");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case CHAINS: {
				builder.table("Chains");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case COUPONS: {
				builder.table("Coupons");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case COUPONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Coupons");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case DISPLAYS: {
				builder.table("Displays");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case DISPLAYS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Displays");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case FIDELITY_CARDS: {
				builder.table("FidelityCards");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case FIDELITY_CARDS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("FidelityCards");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case GENERIC_ITEMS: {
				builder.table("GenericItemsLocal");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case GENERIC_ITEMS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("GenericItemsLocal");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case GENERIC_ITEMS_UUID: {
				builder.table("GenericItemsLocal");
				// The uuid is the raw last path segment, bound as an argument, so it is compared
				// as text.
				builder.where("uuid = ?", uri.getLastPathSegment());
				return builder.delete(db);
			} case GENERIC_ITEMS_NAME: {
				builder.table("GenericItemsLocal");
				builder.where("name = ?", uri.getLastPathSegment());
				return builder.delete(db);
			} case GENERIC_ITEM_ASSOCIATIONS_GENERIC_UUID: {
				builder.table("GenericItemAssociations");
				// Removes every association of one generic item at once, matching
				// generic_item_uuid rather than the association's own key.
				builder.where("generic_item_uuid = ?", uri.getLastPathSegment());
				return builder.delete(db);
			} case GENERIC_ITEM_SETS: {
				builder.table("GenericItemSets");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case GENERIC_ITEM_SETS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("GenericItemSets");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case LISTS: {
				builder.table("Lists");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case LISTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Lists");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case LISTS_UUID: {
				builder.table("Lists");
				builder.where("uuid = ?", uri.getLastPathSegment());
				return builder.delete(db);
			} case LIST_ITEMS: {
				builder.table("ListItems");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case LIST_ITEMS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("ListItems");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case LIST_ITEMS_UUID: {
				builder.table("ListItems");
				builder.where("uuid = ?", uri.getLastPathSegment());
				return builder.delete(db);
			} case LIST_ITEMS_LIST_UUID: {
				builder.table("ListItems");
				// Deletes every item of one list, found through the list's uuid in the URI.
				builder.where("list_uuid = ?", uri.getLastPathSegment());
				return builder.delete(db);
			} case OFFERS: {
				builder.table("Offers");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case OFFERS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Offers");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case POSTS: {
				builder.table("Posts");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case POSTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Posts");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case PRICES: {
				builder.table("Prices");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case PRICES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Prices");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case PRODUCTS: {
				builder.table("Products");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case PRODUCTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Products");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case PROMOTIONS: {
				builder.table("Promotions");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case PROMOTIONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Promotions");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case PROMOTIONS_PER_CATALOGUES: {
				builder.table("PromotionsPerCatalogues");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case PROMOTIONS_PER_CATALOGUES_CATALOGUE_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("PromotionsPerCatalogues");
				// Deletes all promotion links of one catalogue. The numeric segment is used as
				// catalogue_id, not as a row id.
				builder.where("catalogue_id = ?", id);
				return builder.delete(db);
			} case SHOPS: {
				builder.table("Shops");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case SHOPS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Shops");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case TRACES: {
				builder.table("Traces");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case TRACES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Traces");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} case TRANSACTIONS: {
				builder.table("Transactions");
				builder.where(selection, selectionArgs);
				return builder.delete(db);
			} case TRANSACTIONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Transactions");
				builder.where("_id = ?", id);
				return builder.delete(db);
			} default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Reads rows for every match code. Plain table and id routes go through SelectionBuilder, and
	 * any id or uuid from the URI is combined with the caller's selection. Join routes pass a
	 * multi-table FROM clause. A few routes build raw SQL with UNION and repeat the selection
	 * arguments once per copy of the selection. The method returns null only when the database
	 * cannot be opened; unknown URIs throw.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		waitForAccess();
		final SQLiteDatabase db;
		try {
			db = mOpenHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			reportSQLiteException(e);
			return null;
		}
		SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case _GLOBAL_GET_VERSIONS: {
				// The version and line-count routes skip SelectionBuilder and return the helper's
				// cursor, so projection, selection and sortOrder are ignored.
				return mOpenHelper.getVersions(-1L);
			} case _GLOBAL_GET_VERSIONS_ID: {
				return mOpenHelper.getVersions(ContentUris.parseId(uri));
			} case _GLOBAL_GET_LINE_COUNTS: {
				return mOpenHelper.getLineCounts(-1L);
			} case _GLOBAL_GET_LINE_COUNTS_ID: {
				return mOpenHelper.getLineCounts(ContentUris.parseId(uri));
			} case ADDITIVES: {
				builder.table("Additives");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case ADDITIVES_ID: {
				// The id condition and the caller's selection are both added to the builder, so a
				// selection can narrow a single-row read further.
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Additives");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case ALERTS: {
				builder.table("Alerts");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case ALERTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Alerts");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CATALOGUES: {
				builder.table("Catalogues");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CATALOGUES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Catalogues");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CATALOGUES_SHOPS_CHAINS: {
				// Left joins keep catalogues that have no shop rows, with null shop and chain
				// columns; a catalogue linked to several shops appears once per shop.
				builder.table("Catalogues"
						+ " LEFT OUTER JOIN CataloguesPerShops"
							+ " ON Catalogues._id=CataloguesPerShops.catalogue_id"
						+ " LEFT OUTER JOIN Shops"
							+ " ON CataloguesPerShops.shop_id=Shops._id"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id"
				);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CATALOGUES_STICKY: {
				builder.table("Catalogues"
						+ " LEFT OUTER JOIN CataloguesPerShops"
							+ " ON Catalogues._id=CataloguesPerShops.catalogue_id"
						+ " LEFT OUTER JOIN Shops"
							+ " ON CataloguesPerShops.shop_id=Shops._id"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id");
				builder.where(selection, selectionArgs);
				// outer projection reads the aliased columns of the inner queries
				String[] PROJECTION_STICKY = ArraysUtils.copyOf(CataloguesListFragment.CataloguesQuery.PROJECTION);
				// Positions 0, 6, 8, 11, 12 and 14 of the fragment's projection are replaced by
				// bare names, so the outer SELECT refers to columns of the subquery result. The
				// other positions are reused unchanged, so the caller's projection must produce
				// matching column names.
				PROJECTION_STICKY[0] = "_id";
				PROJECTION_STICKY[6] = "catalogues_promotions_count";
				PROJECTION_STICKY[8] = "chains_logo";
				PROJECTION_STICKY[11] = "chains_name";
				PROJECTION_STICKY[14] = "catalogues_sticky";
				PROJECTION_STICKY[12] = "distance";
				// Built once and embedded three times below: in queryPinned, in queryRest, and
				// again inside queryRest's NOT IN subquery.
				final String queryPerShops = builder.queryToSql(projection);
				
				// the nearest sticky catalogue comes first, then all the others
				final String queryPinned = queryPerShops + " AND Catalogues.is_sticky=1 ORDER BY distance DESC LIMIT 1";
				// NOT IN re-runs queryPinned to exclude the pinned row, so that row is not listed
				// twice once UNION ALL joins both parts. Only this rest part is ordered by the
				// caller's sortOrder.
				final String queryRest = "SELECT " + TextUtils.join(",", PROJECTION_STICKY)
						+ " FROM (" + queryPerShops + " AND Catalogues._id NOT IN (SELECT _id FROM (" + queryPinned + "))"
						+ " ORDER BY " + sortOrder + ")";
				// The selection placeholders appear three times in the final SQL, in the order
				// queryPinned, queryRest, nested queryPinned, so the arguments are repeated:
				// ['a','b'] becomes ['a','b','a','b','a','b']. selectionArgs must be non-null here
				// because its length sizes the array.
				String[] args = new String[3 * selectionArgs.length];
				System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
				System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
				System.arraycopy(selectionArgs, 0, args, 2 * selectionArgs.length, selectionArgs.length);

				// UNION ALL keeps the pinned row first, with no global sort and no removal of
				// duplicates.
				return db.rawQuery("SELECT " + TextUtils.join(",", PROJECTION_STICKY) + " FROM (" + queryPinned + ") UNION ALL "+queryRest, args);
			} case CATEGORIES: {
				builder.table("Categories");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CATEGORIES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Categories");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CHAINS: {
				builder.table("Chains");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CHAINS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Chains");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case CHAINS_CATEGORIES: {
				builder.table("Chains"
						+ " LEFT OUTER JOIN Categories"
							+ " ON Chains.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				final Cursor c = builder.query(db, projection, sortOrder);
				// Per-letter counts are attached only when the URI carries
				// chains_index_extras=true. The same builder, with its join and selection, is
				// reused for the count query.
				return readBooleanQueryParameter(uri, "chains_index_extras", false) ? bundleChainsCountExtras(c, db, builder, sortOrder) : c;
			} case COUPONS: {
				builder.table("Coupons");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case COUPONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Coupons");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case COUPONS_OFFERS: {
				builder.table("Coupons LEFT OUTER JOIN Offers ON Coupons.offer_id=Offers._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case COUPONS_OFFERS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Coupons LEFT OUTER JOIN Offers ON Coupons.offer_id=Offers._id");
				// Qualified as Coupons._id because both joined tables have an _id column.
				builder.where("Coupons._id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case DISPLAYS: {
				builder.table("Displays");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case DISPLAYS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Displays");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case FIDELITY_CARDS: {
				builder.table("FidelityCards");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case FIDELITY_CARDS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("FidelityCards");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case FIDELITY_CARDS_CHAINS_CATEGORIES: {
				// Chains and Categories are each joined through the card's own chain_id and
				// category_id; left joins keep cards that lack either.
				builder.table("FidelityCards"
						+ " LEFT OUTER JOIN Chains"
							+ " ON FidelityCards.chain_id=Chains._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON FidelityCards.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEMS: {
				builder.table("GenericItems");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEMS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("GenericItems");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEMS_UUID: {
				builder.table("GenericItems");
				builder.where("uuid = ?", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEMS_NAME: {
				builder.table("GenericItems");
				// Adds deleted=0 to the name match, so rows flagged as deleted are not returned by
				// name. The other GenericItems routes do not filter on that column.
				builder.where("name = ? AND deleted=0", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEMS_COUNT_BY_CATEGORIES: {
				// GROUP BY 2 refers to the second result column, category_id. Projection,
				// selection and sortOrder are ignored on this route.
				final String qCountGenericItemsGroupedByCategories = "SELECT COUNT(*),category_id FROM GenericItems GROUP BY 2";
				return db.rawQuery(qCountGenericItemsGroupedByCategories, null);
			} case GENERIC_ITEMS_LOCAL: {
				builder.table("GenericItemsLocal");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEM_ASSOCIATIONS_GENERIC_UUID: {
				// Inner join: associations whose product_id has no Products row are dropped.
				builder.table("GenericItemAssociations INNER JOIN Products ON GenericItemAssociations.product_id=Products._id");
				builder.where("generic_item_uuid = ?", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEM_SETS: {
				builder.table("GenericItemSets");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case GENERIC_ITEM_SETS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("GenericItemSets");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LISTS: {
				builder.table("Lists");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LISTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Lists");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LISTS_UUID: {
				builder.table("Lists");
				builder.where("uuid = ?", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LIST_ITEMS: {
				builder.table("ListItems");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LIST_ITEMS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("ListItems");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LIST_ITEMS_ALL: {
				// one query per item type, merged with UNION; #TITLE# stands for the title column of each type
				builder.table("ListItems"
					+ " INNER JOIN Products"
						+ " ON (ListItems.item_id=Products._id AND ListItems.type='Product')"
					+ " LEFT OUTER JOIN Categories"
						+ " ON Products.category_id=Categories._id"
					+ " LEFT OUTER JOIN Prices"
						+ " ON Products._id=Prices.product_id AND Prices.shop_id=?");
				// The Prices join carries its own '?' for the shop id. That is why args below
				// starts with one extra value before the copies of the selection arguments.
				builder.where(selection, selectionArgs);
				String[] PROJECTION_PRODUCTS_LIST_ITEM = ArraysUtils.copyOf(ListItemsActivity.ListItemsQuery.PROJECTION_PRODUCTS);
				// Slot 21 of each type's projection is overwritten with the caller's sortOrder
				// after #TITLE# is resolved, so each part carries that expression as a column
				// computed from its own title column. For example, '#TITLE# COLLATE NOCASE'
				// becomes 'Products.title COLLATE NOCASE'. sortOrder must be non-null here.
				PROJECTION_PRODUCTS_LIST_ITEM[21] = sortOrder.replace("#TITLE#", "Products.title");
				// #TITLE# is also replaced in the generated SQL itself, which covers any
				// occurrence in the selection or in the shared projection entries.
				final String q1 = builder.queryToSql(PROJECTION_PRODUCTS_LIST_ITEM).replace("#TITLE#", "Products.title");

				// A fresh builder per part: each UNION member has its own FROM clause, while the
				// same selection is applied to all four.
				builder = new SelectionBuilder();
				builder.table("ListItems"
					+ " INNER JOIN Promotions"
						+ " ON (ListItems.item_id=Promotions._id AND ListItems.type='Promotion')"
					+ " LEFT OUTER JOIN Categories"
						+ " ON Promotions.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				String[] PROJECTION_PROMOTIONS_LIST_ITEM = ArraysUtils.copyOf(ListItemsActivity.ListItemsQuery.PROJECTION_PROMOTIONS);
				PROJECTION_PROMOTIONS_LIST_ITEM[21] = sortOrder.replace("#TITLE#", "Promotions.title");
				// Promotions have no Prices join, so this part adds no placeholder beyond the
				// selection.
				final String q2 = builder.queryToSql(PROJECTION_PROMOTIONS_LIST_ITEM).replace("#TITLE#", "Promotions.title");

				builder = new SelectionBuilder();
				builder.table("ListItems"
						+ " INNER JOIN GenericItems"
						+ " ON (ListItems.item_id=GenericItems._id AND ListItems.type='GenericItem')"
						+ " LEFT OUTER JOIN Categories"
						+ " ON GenericItems.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				String[] PROJECTION_GENERIC_ITEMS_LIST_ITEM = ArraysUtils.copyOf(ListItemsActivity.ListItemsQuery.PROJECTION_GENERIC_ITEMS);
				PROJECTION_GENERIC_ITEMS_LIST_ITEM[21] = sortOrder.replace("#TITLE#", "GenericItems.name");
				// Generic items use their name column as the title.
				final String q3 = builder.queryToSql(PROJECTION_GENERIC_ITEMS_LIST_ITEM).replace("#TITLE#", "GenericItems.name");

				builder = new SelectionBuilder();
				builder.table("ListItems"
						+ " INNER JOIN Offers"
						+ " ON (ListItems.item_id=Offers._id AND ListItems.type='Offer')"
						+ " LEFT OUTER JOIN Categories"
						+ " ON Offers.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				String[] PROJECTION_OFFERS_LIST_ITEM = ArraysUtils.copyOf(ListItemsActivity.ListItemsQuery.PROJECTION_OFFERS);
				PROJECTION_OFFERS_LIST_ITEM[21] = sortOrder.replace("#TITLE#", "Offers.title");
				// Offers use their title column, resolved the same way as the other three parts.
				final String q4 = builder.queryToSql(PROJECTION_OFFERS_LIST_ITEM).replace("#TITLE#", "Offers.title");

				// ca counts the caller's arguments; with none, only the shop id is bound.
				int ca=0;
				if (selectionArgs!=null) {
					ca=selectionArgs.length;
				}
				// the first argument is the checked-in shop for the prices join
				String[] args = new String[1+4*ca];
				// Example with selectionArgs ['L1']: args becomes [shopId, 'L1', 'L1', 'L1',
				// 'L1'], which matches the Prices placeholder in q1 followed by the selection in
				// q1, q2, q3 and q4.
				args[0]=String.valueOf(DeviceManager.get(getContext()).getCheckedInShopId());
				if (ca>0) {
					System.arraycopy(selectionArgs, 0, args, 1, ca);
					System.arraycopy(selectionArgs, 0, args, 1+ca, ca);
					System.arraycopy(selectionArgs, 0, args, 1+(2*ca), ca);
					System.arraycopy(selectionArgs, 0, args, 1+(3*ca), ca);
				}

				// UNION removes identical rows across the four parts. The ordering puts rows with
				// a non-zero quantity before zero ones (false sorts before true), then sorts by
				// crossed and my_order, then by creation time. Creation time is newest-first only
				// when the first selection argument is '__history'.
				String queryFinal = q1+ " UNION " +q2+" UNION "+ q3+ " UNION " +q4
				+" ORDER BY quantity=0,crossed,my_order,"+(ArraysUtils.isEmpty(selectionArgs) || !TextUtils.equals(selectionArgs[0], "__history") ? "ListItems.created_at" : "ListItems.created_at DESC");
				return db.rawQuery(queryFinal, args);
			} case LIST_ITEMS_LISTS: {
				// Inner join on the list's uuid, so each item row carries its list's columns and
				// lists without items are omitted.
				builder.table("Lists INNER JOIN ListItems ON Lists.uuid=ListItems.list_uuid");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LIST_ITEMS_GENERIC_ITEMS: {
				builder.table("ListItems"
					+ " INNER JOIN GenericItems"
						+ " ON (ListItems.item_id=GenericItems._id AND ListItems.type='GenericItem')"
					+ " LEFT OUTER JOIN Categories"
						+ " ON GenericItems.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LIST_ITEMS_UUID: {
				builder.table("ListItems");
				builder.where("uuid = ?", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case LIST_ITEMS_LIST_UUID: {
				builder.table("ListItems");
				builder.where("list_uuid = ?", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case OFFERS: {
				builder.table("Offers");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case OFFERS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Offers");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case OFFERS_COUPONS: {
				// The left join keeps offers with no coupon; an offer with several coupons appears
				// once per coupon.
				builder.table("Offers"
						+ " LEFT OUTER JOIN Coupons"
							+ " ON Coupons.offer_id=Offers._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case OFFERS_COUPONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Offers"
						+ " LEFT OUTER JOIN Coupons"
							+ " ON Coupons.offer_id=Offers._id");
				// Qualified because Coupons also has an _id column.
				builder.where("Offers._id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case OFFERS_COUPONS_CATEGORIES: {
				builder.table("Offers"
						+ " LEFT OUTER JOIN Coupons"
							+ " ON Coupons.offer_id=Offers._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON Offers.category_id=Categories._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case OFFERS_COUPONS_CATEGORIES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Offers"
						+ " LEFT OUTER JOIN Coupons"
							+ " ON Coupons.offer_id=Offers._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON Offers.category_id=Categories._id");
				builder.where("Offers._id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case POSTS: {
				builder.table("Posts");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case POSTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Posts");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PRICES: {
				builder.table("Prices");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PRICES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Prices");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PRICES_SHOPS_CHAINS_CATEGORIES: {
				builder.table("Prices"
						+ " INNER JOIN Shops"
							+ " ON Shops._id = Prices.shop_id"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)");
				// The Categories join matches either the chain's category or the shop's own
				// category, so a shop whose two categories differ yields two rows per price.
				builder.where(selection, selectionArgs);
				// The projection is copied one slot longer, and the last slot receives a distance
				// column. That column comes from the user's location, or is fixed at 0 when no
				// location is known, so 'distance' is present either way. projection must be
				// non-null.
				String[] projectionPlus = ArraysUtils.copyOf(projection, projection.length+1);
				Location userLocation = LocatorManager.get(getContext()).getUserLocation();
				if (userLocation!=null) {
					projectionPlus[projectionPlus.length-1]= ContentHelper.buildDistanceProjection(userLocation);
				} else {
					projectionPlus[projectionPlus.length-1]= " 0 AS distance";
				}
				return builder.query(db, projectionPlus, sortOrder);
			} case PRICES_SHOPS_CHAINS_CATEGORIES_GROUP_BY_VALUE: {
				// Inner query: prices joined to shop, chain and category, selected with the fixed
				// Price.Query projection plus distance rather than with the caller's projection.
				SelectionBuilder groupedByValueBuilder = new SelectionBuilder();
				groupedByValueBuilder.table(
						"Prices"
						+ " INNER JOIN Shops"
							+ " ON Shops._id = Prices.shop_id"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)");
				groupedByValueBuilder.where(selection, selectionArgs);
				String[] projectionPlus = ArraysUtils.copyOf(Price.Query._PROJECTION_WITH_GROUPED_SHOPS, Price.Query._PROJECTION_WITH_GROUPED_SHOPS.length+1);
				Location userLocation = LocatorManager.get(getContext()).getUserLocation();
				if (userLocation!=null) {
					projectionPlus[projectionPlus.length-1]= ContentHelper.buildDistanceProjection(userLocation);
				} else {
					projectionPlus[projectionPlus.length-1]= " 0 AS distance";
				}
				// The inner rows are ordered with every ASC in sortOrder turned into DESC, for
				// example 'value ASC' becomes 'value DESC'. The whole inner query then becomes the
				// FROM source of the outer builder.
				builder.table("(" + groupedByValueBuilder.queryToSql(projectionPlus) + " ORDER BY " + sortOrder.replace("ASC", "DESC") +") ");
				// The outer builder has no selection of its own, so selectionArgs bind only the
				// inner placeholders. It refers to Chains._id and to the sort order through
				// PrixingDatabase.Alias, because outside the subquery the columns can be reached
				// only by the inner result's names.
				return db.rawQuery(builder.queryToSql(projection, PrixingDatabase.Alias("Chains._id")) + " ORDER BY " + PrixingDatabase.Alias(sortOrder), selectionArgs);
			} case PRODUCTS: {
				builder.table("Products");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PRODUCTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Products");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS: {
				builder.table("Promotions");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Promotions");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_CATALOGUES: {
				// Inner joins keep only promotions linked to at least one catalogue, repeated once
				// per link.
				builder.table("Promotions"
						+ " INNER JOIN PromotionsPerCatalogues"
							+ " ON Promotions._id=PromotionsPerCatalogues.promotion_id"
						+ " INNER JOIN Catalogues"
							+ " ON Catalogues._id=PromotionsPerCatalogues.catalogue_id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_CATALOGUES_CATEGORIES: {
				builder.table("Promotions"
						+ " INNER JOIN PromotionsPerCatalogues"
							+ " ON Promotions._id=PromotionsPerCatalogues.promotion_id"
						+ " INNER JOIN Catalogues"
							+ " ON Catalogues._id=PromotionsPerCatalogues.catalogue_id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON Promotions.category_id=Categories._id");
				// The numeric tail of the URI is the catalogue id, combined with the caller's
				// selection.
				builder.where("Catalogues._id = ?", Long.toString(ContentUris.parseId(uri)));
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS: {
				builder.table("Promotions"
						+ " INNER JOIN PromotionsPerCatalogues"
							+ " ON Promotions._id=PromotionsPerCatalogues.promotion_id"
						+ " INNER JOIN Catalogues"
							+ " ON Catalogues._id=PromotionsPerCatalogues.catalogue_id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON Promotions.category_id=Categories._id"
						+ " INNER JOIN CataloguesPerShops"
							+ " ON Catalogues._id=CataloguesPerShops.catalogue_id"
						+ " INNER JOIN Shops"
							+ " ON CataloguesPerShops.shop_id=Shops._id");
				// Inner joins drop promotions whose catalogue has no shop, and repeat a promotion
				// once per shop carrying its catalogue.
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS_CHAINS: {
				builder.table("Promotions"
						+ " INNER JOIN PromotionsPerCatalogues"
							+ " ON Promotions._id=PromotionsPerCatalogues.promotion_id"
						+ " INNER JOIN Catalogues"
							+ " ON Catalogues._id=PromotionsPerCatalogues.catalogue_id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON Promotions.category_id=Categories._id"
						+ " INNER JOIN CataloguesPerShops"
							+ " ON Catalogues._id=CataloguesPerShops.catalogue_id"
						+ " INNER JOIN Shops"
							+ " ON CataloguesPerShops.shop_id=Shops._id"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_PER_CATALOGUES: {
				builder.table("PromotionsPerCatalogues");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_PER_CATALOGUES_CATALOGUE_ID: {
				builder.table("PromotionsPerCatalogues");
				builder.where("catalogue_id = ?", Long.toString(ContentUris.parseId(uri)));
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case PROMOTIONS_PER_CATALOGUES_PROMOTION_ID: {
				builder.table("PromotionsPerCatalogues");
				builder.where("promotion_id = ?", Long.toString(ContentUris.parseId(uri)));
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS: {
				builder.table("Shops");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Shops");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS_PRICES: {
				// The left join keeps shops without prices, with null price columns; a shop with
				// several prices appears once per price.
				builder.table("Shops LEFT OUTER JOIN Prices ON Prices.shop_id = Shops._id");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS_CHAINS_CATEGORIES: {
				builder.table("Shops"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS_CHAINS_CATEGORIES_CATALOGUES: {
				builder.table("Shops"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)"
						+ " INNER JOIN CataloguesPerShops"
							+ " ON Shops._id=CataloguesPerShops.shop_id"
					);
				// The inner join to CataloguesPerShops keeps only shops linked to a catalogue,
				// repeated once per linked catalogue.
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS_CHAINS_CATEGORIES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Shops"
						+ " LEFT OUTER JOIN Chains"
							+ " ON Shops.chain_id=Chains._id"
						+ " LEFT OUTER JOIN Categories"
							+ " ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)"
					);
				// Qualified because Chains and Categories also have an _id column.
				builder.where("Shops._id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case SHOPS_STICKY: {
				builder.table("Shops"
					+ " LEFT OUTER JOIN Chains"
					+ " ON Shops.chain_id=Chains._id"
					+ " LEFT OUTER JOIN Categories"
					+ " ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)"
				);
				builder.where(selection, selectionArgs);
				// outer projection reads the aliased columns of the inner queries
				String[] PROJECTION_STICKY = ArraysUtils.copyOf(Shop.Query.PROJECTION);
				// Positions 0, 1, 2, 3, 7, 8 and 12 of Shop.Query.PROJECTION are replaced by bare
				// result-column names for the outer SELECT; the other entries are reused as they
				// are.
				PROJECTION_STICKY[0] = "_id";
				PROJECTION_STICKY[1] = "shops_name";
				PROJECTION_STICKY[2] = "shops_logo";
				PROJECTION_STICKY[3] = "chains_logo";
				PROJECTION_STICKY[7] = "categories_name";
				PROJECTION_STICKY[12] = "chains_name";
				PROJECTION_STICKY[8] = "distance";
				
				// the nearest sticky shop comes first, then all the others
				final String queryPerShops = builder.queryToSql(projection);
				// Uses the same pinning scheme as CATALOGUES_STICKY, but the remaining shops are
				// ordered by distance DESC rather than by sortOrder, which this route does not
				// use.
				final String queryInnerUnion = queryPerShops + " AND is_sticky=1 ORDER BY distance DESC LIMIT 1";
				final String queryOuterUnion = "SELECT " + TextUtils.join(",", PROJECTION_STICKY)
						+ " FROM (" + queryPerShops + " AND Shops._id NOT IN (SELECT _id FROM (" + queryInnerUnion + "))"
						+ " ORDER BY distance DESC)";
				// Again three copies of the selection arguments, for the pinned part, the rest
				// part and the NOT IN subquery; selectionArgs must be non-null.
				String[] args = new String[3 * selectionArgs.length];
				System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
				System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
				System.arraycopy(selectionArgs, 0, args, 2 * selectionArgs.length, selectionArgs.length);

				return db.rawQuery("SELECT " + TextUtils.join(",", PROJECTION_STICKY) + " FROM (" + queryInnerUnion + ") UNION ALL "+queryOuterUnion, args);
			} case SEARCHES: {
				builder.table("Searches");
				builder.where(selection, selectionArgs);
				// Capped at 10 rows through the builder's limit argument, with no grouping or
				// having clause.
				return builder.query(db, projection, null, null, sortOrder, Integer.toString(10));
			} case TRACES: {
				builder.table("Traces");
				builder.where(selection, selectionArgs);
				return builder.query(db, projection, sortOrder);
			} case TRANSACTIONS: {
				builder.table("Transactions");
				builder.where(selection, selectionArgs);
				// Capped at 50 rows, newest or oldest first depending on the caller's sortOrder.
				return builder.query(db, projection, null, null, sortOrder, Integer.toString(50));
			} case TRANSACTIONS_UNION_COUPONS: {
				builder.table("Transactions");
				// The transactions part has no selection, so selectionArgs bind only placeholders
				// in the coupons part.
				final String queryTransactions = builder.queryToSql(CouponsListFragment.TransactionsCouponsQuery.PROJECTION_TRANSACTIONS);
				builder = new SelectionBuilder();
				builder.table("Coupons LEFT OUTER JOIN Offers ON Coupons.offer_id=Offers._id");
				builder.where(selection, selectionArgs);
				final String queryCoupons = builder.queryToSql(CouponsListFragment.TransactionsCouponsQuery.PROJECTION_COUPONS);

				// UNION drops duplicate rows, and ORDER BY applies to the combined result, so
				// sortOrder must name a result column of the union.
				String unionQuery = queryTransactions + " UNION " + queryCoupons + " ORDER BY " + sortOrder;
				Logger.log(unionQuery);

				return db.rawQuery(unionQuery,selectionArgs);

			} default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Columns for the alphabetical chain index: the first character of each chain name and how
	 * many rows share it. The COLUMN_ constants are positions in COLUMNS.
	 */
	private interface ChainsIndexQuery {
		public static final String LETTER = "letter";
		public static final String COUNT = "count";

		public static final String[] COLUMNS = new String[] {
				"SUBSTR(Chains.name,1,1) AS " + LETTER,
				"COUNT(*)" + " AS " + COUNT,
		};

		public static final int COLUMN_LETTER = 0;
		public static final int COLUMN_COUNT = 1;
	}

	/**
	 * Updates rows and returns the affected count. Only the codes listed here are writable, and
	 * Alerts, Displays, FidelityCards, Shops and Searches accept only single-row URIs. Id routes
	 * combine the URI key with the caller's selection. The Lists uuid, ListItems uuid and
	 * ListItems list_uuid routes ignore selection and selectionArgs.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		waitForAccess();
		final SQLiteDatabase db;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			reportSQLiteException(e);
			// An open failure reports 0 rows updated rather than throwing.
			return 0;
		}
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case ALERTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Alerts");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case CATEGORIES: {
				builder.table("Categories");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case CATEGORIES_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Categories");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case CHAINS: {
				builder.table("Chains");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case CHAINS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Chains");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case COUPONS: {
				builder.table("Coupons");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case COUPONS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Coupons");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case DISPLAYS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Displays");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case FIDELITY_CARDS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("FidelityCards");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case GENERIC_ITEMS: {
				// As with insert, generic item updates target GenericItemsLocal.
				builder.table("GenericItemsLocal");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case GENERIC_ITEMS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("GenericItemsLocal");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case GENERIC_ITEMS_UUID: {
				builder.table("GenericItemsLocal");
				builder.where("uuid = ?", uri.getLastPathSegment());
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case GENERIC_ITEM_SETS: {
				builder.table("GenericItemSets");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case GENERIC_ITEM_SETS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("GenericItemSets");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case LISTS: {
				builder.table("Lists");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case LISTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Lists");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case LISTS_UUID: {
				builder.table("Lists");
				builder.where("uuid = ?", uri.getLastPathSegment());
				return builder.update(db, values);
			} case LIST_ITEMS: {
				builder.table("ListItems");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case LIST_ITEMS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("ListItems");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case LIST_ITEMS_UUID: {
				builder.table("ListItems");
				builder.where("uuid = ?", uri.getLastPathSegment());
				return builder.update(db, values);
			} case LIST_ITEMS_LIST_UUID: {
				builder.table("ListItems");
				builder.where("list_uuid = ?", uri.getLastPathSegment());
				return builder.update(db, values);
			} case PRODUCTS: {
				builder.table("Products");
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case PRODUCTS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Products");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case SHOPS_ID: {
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Shops");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} case SEARCHES_ID: {
				// Only the Searches route refreshes a timestamp in values before writing; other
				// updates store values as given.
				ContentHelper.updateTimestamp(values);
				final String id = Long.toString(ContentUris.parseId(uri));
				builder.table("Searches");
				builder.where("_id = ?", id);
				builder.where(selection, selectionArgs);
				return builder.update(db, values);
			} default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Returns a cursor MIME type: the 'vnd.android.cursor.dir/' prefix for routes that yield many
	 * rows and 'vnd.android.cursor.item/' for single-row routes. It neither waits on the attach
	 * latch nor opens the database. Codes without a case here, such as the global routes, throw.
	 */
	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case ADDITIVES: return "vnd.android.cursor.dir/vnd.prixing.additive";
			case ADDITIVES_ID: return "vnd.android.cursor.item/vnd.prixing.additive";
			case ALERTS: return "vnd.android.cursor.dir/vnd.prixing.alert";
			case ALERTS_ID: return "vnd.android.cursor.item/vnd.prixing.alert";
			case CATALOGUES: return "vnd.android.cursor.dir/vnd.prixing.catalogues";
			case CATALOGUES_ID: return "vnd.android.cursor.item/vnd.prixing.catalogues";
			case CATALOGUES_PER_SHOPS: return "vnd.android.cursor.dir/vnd.prixing.catalogues_per_shop";
			case CATEGORIES: return "vnd.android.cursor.dir/vnd.prixing.category";
			case CATEGORIES_ID: return "vnd.android.cursor.item/vnd.prixing.category";
			case CHAINS: return "vnd.android.cursor.dir/vnd.prixing.chain";
			case CHAINS_ID: return "vnd.android.cursor.item/vnd.prixing.chain";
			case COUPONS: return "vnd.android.cursor.dir/vnd.prixing.chain";
			case COUPONS_ID: return "vnd.android.cursor.item/vnd.prixing.chain";
			case COUPONS_OFFERS: return "vnd.android.cursor.dir/vnd.prixing.chain";
			case COUPONS_OFFERS_ID: return "vnd.android.cursor.item/vnd.prixing.chain";
			case DISPLAYS: return "vnd.android.cursor.dir/vnd.prixing.displays";
			case DISPLAYS_ID: return "vnd.android.cursor.item/vnd.prixing.displays";
			case FIDELITY_CARDS: return "vnd.android.cursor.dir/vnd.prixing.fidelitycard";
			case FIDELITY_CARDS_ID: return "vnd.android.cursor.item/vnd.prixing.fidelitycard";
			case FIDELITY_CARDS_CHAINS_CATEGORIES: return "vnd.android.cursor.dir/vnd.prixing.fidelitycard";
			case GENERIC_ITEMS: return "vnd.android.cursor.dir/vnd.prixing.generic_item";
			case GENERIC_ITEMS_ID: return "vnd.android.cursor.item/vnd.prixing.generic_item";
			case GENERIC_ITEM_ASSOCIATIONS_GENERIC_UUID: return "vnd.android.cursor.dir/vnd.prixing.generic_item_association";
			case GENERIC_ITEM_SETS: return "vnd.android.cursor.dir/vnd.prixing.generic_item_set";
			case GENERIC_ITEM_SETS_ID: return "vnd.android.cursor.item/vnd.prixing.generic_item_set";
			case LISTS: return "vnd.android.cursor.dir/vnd.prixing.list";
			case LISTS_ID: return "vnd.android.cursor.item/vnd.prixing.list";
			case LIST_ITEMS: return "vnd.android.cursor.dir/vnd.prixing.list_items";
			case LIST_ITEMS_ID: return "vnd.android.cursor.item/vnd.prixing.list_items";
			case LIST_ITEMS_ALL: return "vnd.android.cursor.dir/vnd.prixing.list_items";
			case OFFERS: return "vnd.android.cursor.dir/vnd.prixing.offer";
			case OFFERS_ID: return "vnd.android.cursor.item/vnd.prixing.offer";
			case OFFERS_COUPONS: return "vnd.android.cursor.dir/vnd.prixing.offer";
			case OFFERS_COUPONS_ID: return "vnd.android.cursor.item/vnd.prixing.offer";
			case OFFERS_COUPONS_CATEGORIES: return "vnd.android.cursor.dir/vnd.prixing.offer";
			case POSTS: return "vnd.android.cursor.dir/vnd.prixing.posts";
			case POSTS_ID: return "vnd.android.cursor.item/vnd.prixing.posts";
			case PRICES: return "vnd.android.cursor.dir/vnd.prixing.price";
			case PRICES_ID: return "vnd.android.cursor.item/vnd.prixing.price";
			case PRODUCTS: return "vnd.android.cursor.dir/vnd.prixing.product";
			case PRODUCTS_ID: return "vnd.android.cursor.item/vnd.prixing.product";
			case PROMOTIONS: return "vnd.android.cursor.dir/vnd.prixing.promotions";
			case PROMOTIONS_ID: return "vnd.android.cursor.item/vnd.prixing.promotions";
			case PROMOTIONS_CATALOGUES: return "vnd.android.cursor.dir/vnd.prixing.promotions";
			case PROMOTIONS_CATALOGUES_CATEGORIES: return "vnd.android.cursor.dir/vnd.prixing.promotions";
			case PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS: return "vnd.android.cursor.dir/vnd.prixing.promotions";
			case PROMOTIONS_CATALOGUES_CATEGORIES_SHOPS_CHAINS: return "vnd.android.cursor.dir/vnd.prixing.promotions";
			case PROMOTIONS_PER_CATALOGUES: return "vnd.android.cursor.dir/vnd.prixing.promotions_per_catalogue";
			case SHOPS: return "vnd.android.cursor.dir/vnd.prixing.shop";
			case SHOPS_ID: return "vnd.android.cursor.item/vnd.prixing.shop";
			case SHOPS_CHAINS_CATEGORIES: return "vnd.android.cursor.dir/vnd.prixing.shop";
			case SHOPS_CHAINS_CATEGORIES_CATALOGUES: return "vnd.android.cursor.dir/vnd.prixing.shop";
			case SHOPS_STICKY: return "vnd.android.cursor.dir/vnd.prixing.shop";
			case SEARCHES: return "vnd.android.cursor.dir/vnd.prixing.searches";
			case SEARCHES_ID: return "vnd.android.cursor.item/vnd.prixing.searches";
			case TRACES: return "vnd.android.cursor.dir/vnd.prixing.traces";
			case TRACES_ID: return "vnd.android.cursor.item/vnd.prixing.traces";
			case TRANSACTIONS: return "vnd.android.cursor.dir/vnd.prixing.transaction";
			case TRANSACTIONS_ID: return "vnd.android.cursor.item/vnd.prixing.transaction";
			case TRANSACTIONS_UNION_COUPONS: return "vnd.android.cursor.dir/vnd.prixing.transaction";
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Builds the helper and registers this provider as its listener, so onAllCursorsClosed below
	 * receives the helper's callback. No database is opened in this method.
	 */
	@Override
	public boolean onCreate() {
		mOpenHelper = new PrixingDatabase(getContext());
		mOpenHelper.setPrixingDatabaseListener(this);
		return true;
	}
	
	/**
	 * Runs all operations inside one transaction. Each ContentProviderOperation.apply calls back
	 * into insert, update or delete of this provider and may read earlier entries of results for
	 * back-references, so results is filled in order. If any operation throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls every change back.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		waitForAccess();
		SQLiteDatabase db;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			reportSQLiteException(e);
			// On an open failure, applyBatch returns a null array rather than an empty one.
			return null;
		}
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Data methods can run on binder threads, so the toast is posted to mHandler rather than shown
	 * directly. The exception is neither logged nor rethrown, which leaves callers with null or 0.
	 */
	private void reportSQLiteException(SQLiteException e) {
		mHandler.post(new Runnable() {
			@Override public void run() {
				Toast.makeText(getContext(), R.string.db_open_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Wraps c in a MetaCursor whose extras hold two parallel arrays, chains_index_titles and
	 * chains_index_counts, with one entry per first letter. Example: chains named Arbre, Avenue
	 * and Bois give titles ['A', 'B'] and counts [2, 1]. If db or builder is null, c is returned
	 * unwrapped.
	 */
	private Cursor bundleChainsCountExtras(Cursor c, SQLiteDatabase db, SelectionBuilder builder, String sortOrder) {
		if (db==null || builder==null) {
			return c;
		}

		// LETTER is passed in the builder's group-by position, so rows are counted per first
		// letter under the same join and selection as c.
		final Cursor cursor = builder.query(db, ChainsIndexQuery.COLUMNS, ChainsIndexQuery.LETTER, null, sortOrder, null);
		String[] titles;
		int[] counts;
		try {
			int numLetters = cursor.getCount();
			titles = new String[numLetters];
			counts = new int[numLetters];
			for (int i = 0; i < numLetters; i++) {
				// Advancing once per counted row keeps titles and counts aligned index by index.
				cursor.moveToNext();
				titles[i] = cursor.getString(ChainsIndexQuery.COLUMN_LETTER);
				counts[i] = cursor.getInt(ChainsIndexQuery.COLUMN_COUNT);
			}
		} finally {
			// Only the count cursor is closed; c stays open and reaches the caller inside the
			// wrapper.
			cursor.close();
		}
		Bundle bundle = new Bundle();
		bundle.putStringArray("chains_index_titles", titles);
		bundle.putIntArray("chains_index_counts", counts);

		final MetaCursor metaCursor = new MetaCursor(c);
		metaCursor.setExtras(bundle);
		return metaCursor;
	}

	/**
	 * A null uri or an absent key gives defaultValue. Any present value other than 'true',
	 * compared ignoring case, gives false: 'TRUE' yields true and '1' yields false.
	 */
	private static boolean readBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
		if (uri==null) return defaultValue;
		final String flag = uri.getQueryParameter(key);
		return (flag == null) ? defaultValue : Boolean.parseBoolean(flag);
	}

	/**
	 * Non-null only while startAttach's worker is replacing the attached database. It is volatile
	 * so request threads see a new latch, or its clearing, without locking.
	 */
	private volatile CountDownLatch mCountDownLatch;

	// blocks while the attached assets database is being updated
	private void waitForAccess() {
		// The field is read once into latch, so the null check and await use the same object even
		// if the worker clears the field in between.
		final CountDownLatch latch = mCountDownLatch;
		if (latch == null) {
			return;
		}
		Log.e(LOG_TAG, "Waiting: " + Thread.currentThread().getName());
		// Interruptions do not end the wait: the interrupt flag is set again and await is retried
		// until the latch opens.
		while (true) {
			try {
				latch.await();
				break;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Listener callback from PrixingDatabase. Once no cursors are open, this provider is handed to
	 * SyncingManager.startAttachIfNecessary.
	 */
	@Override
	public void onAllCursorsClosed() {
		SyncingManager.get(getContext()).startAttachIfNecessary(this);
	}

	/**
	 * Installs a one-count latch before starting the worker. Calls to insert, delete, query,
	 * update and applyBatch that begin afterwards block in waitForAccess until
	 * updateAttachedDatabase returns; calls already past that check are not stopped.
	 */
	public void startAttach(final String filePath, final int version) {
		mCountDownLatch = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override public void run() {
				long start = System.currentTimeMillis();
				Log.e(LOG_TAG, "Updating assets database");
				mOpenHelper.updateAttachedDatabase(filePath, version);
				Log.e(LOG_TAG, "Assets database updated in " + (System.currentTimeMillis() - start) + "ms");
				// countDown comes before the field is cleared: threads holding the latch are
				// released first, and later calls then read null and skip the wait.
				mCountDownLatch.countDown();
				mCountDownLatch = null;
				// The success notification is posted to mHandler's thread instead of running on
				// the worker.
				mHandler.post(new Runnable() {
					@Override public void run() {
						SyncingManager.get(getContext()).onAttachSucceed();
					}
				});
			}
		}).start();
	}
}
