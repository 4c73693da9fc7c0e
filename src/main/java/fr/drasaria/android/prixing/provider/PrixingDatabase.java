/*
 * Defines and maintains the app's local SQLite schema: a main database, plus an assets database
 * that the superclass attaches using the name, chunk path and version passed to it. Nested
 * interfaces hold three kinds of strings that query code concatenates into SQL: table names,
 * ready-made FROM-clause joins and table-qualified column names. onCreate builds every main table
 * and index. onUpgrade walks the version steps in order and rebuilds the main schema from scratch
 * if it cannot reach DATABASE_VERSION. After attaching, onAttach recreates a temporary
 * GenericItems view over both databases; getLineCounts and getVersions expose diagnostics as
 * in-memory cursors.
 */
package fr.drasaria.android.prixing.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import fr.drasaria.android.prixing.database.AttachedSQLiteOpenHelper;
import fr.drasaria.android.prixing.database.NotifyingCursorFactory;
import fr.drasaria.android.prixing.database.SQLiteDatabaseCompat;

import java.util.List;

/**
 * Implements the factory listener so the NotifyingCursorFactory created in the constructor can
 * report when its cursors are all closed; that report is relayed to at most one
 * PrixingDatabaseListener.
 */
public class PrixingDatabase extends AttachedSQLiteOpenHelper implements NotifyingCursorFactory.OnNotifyingCursorFactoryListener {
	private static final String LOG_TAG = "DatabaseManager";
	private static final String DATABASE_NAME = "prixing.db";
	/**
	 * Must equal the version reached by the last case in onUpgrade. If it were raised to 10
	 * without a new case, every upgrade would stop at 9, fail the final comparison, and drop and
	 * recreate all main tables.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String DATABASE_ATTACHED_NAME = "prixing_assets.db";
	/**
	 * Handed to the superclass alongside the attached file name and chunk directory; getVersions
	 * reports the attached version through getAttachedDbVersion rather than reading this constant.
	 */
	private static final int DATABASE_ATTACHED_VERSION = 9;
	private static final String DATABASE_ATTACHED_CHUNKS_PATH = "databases";

	/**
	 * Turns a dotted table reference into an identifier usable as an alias by replacing every dot
	 * with an underscore, e.g. "main.Shops" becomes "main_Shops".
	 */
	public static String Alias(String table) {
		return table.replace('.', '_');
	}

	/**
	 * Builds a FROM-clause term that names a table and aliases it in one go, e.g. "main.Shops"
	 * gives "main.Shops AS main_Shops", so columns can then be referenced as main_Shops.name.
	 */
	public static String QualifyAlias(String table) {
		return table + " AS " + Alias(table);
	}

	/**
	 * Receives the forwarded all-cursors-closed event; the helper keeps a single instance, set
	 * through setPrixingDatabaseListener.
	 */
	public interface PrixingDatabaseListener {
		void onAllCursorsClosed();
	}

	/**
	 * Schema names used as prefixes in SQL. "main" is SQLite's built-in name for the primary
	 * database file. The GenericItems view and the table listings qualify asset tables with
	 * "assets", so the attached database has to be reachable under that name.
	 */
	public interface Databases {
		final static String MAIN = "main";
		final static String ASSETS = "assets";
	}

	/**
	 * Column-definition fragments that each end with ", " so they can be placed directly before
	 * further column definitions. Every CREATE TABLE here starts with PRIMARY_KEY and then
	 * TIMESTAMPS, so every table gets an auto-incremented _id and the two timestamp columns.
	 */
	public interface Columns {
		final static String PRIMARY_KEY = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		final static String TIMESTAMPS = "created_at INTEGER, updated_at INTEGER, ";
		/**
		 * Only the Shops table includes this fragment; the six REAL columns are declared here but
		 * nothing in this class fills them.
		 */
		final static String LOCATION = "longitude REAL, latitude REAL, coslat REAL, sinlat REAL, coslng REAL, sinlng REAL, ";
	}

	/**
	 * Names of tables living in the main database. The interface is private; callers reach the
	 * names through Tables, which inherits them.
	 */
	private interface MainTables {
		final static String ALERTS = "Alerts";
		final static String CATALOGUES_PER_SHOPS = "CataloguesPerShops";
		final static String CATALOGUES = "Catalogues";
		final static String COUPONS = "Coupons";
		final static String DEALS = "Deals";
		final static String DISPLAYS = "Displays";
		final static String FIDELITY_CARDS = "FidelityCards";
		final static String GENERIC_ITEM_ASSOCIATIONS = "GenericItemAssociations";
		final static String GENERIC_ITEM_SETS = "GenericItemSets";
		final static String LIST_ITEMS = "ListItems";
		final static String LISTS = "Lists";
		/**
		 * The local table is named GenericItemsLocal so that the name GenericItems stays free for
		 * the temporary view that merges it with the asset table.
		 */
		final static String GENERIC_ITEMS = "GenericItemsLocal";
		final static String OFFERS = "Offers";
		final static String POSTS = "Posts";
		final static String PRICES = "Prices";
		final static String PRODUCTS = "Products";
		final static String PROMOTIONS_PER_CATALOGUES = "PromotionsPerCatalogues";
		final static String PROMOTIONS = "Promotions";
		final static String SEARCHES = "Searches";
		final static String SHOPS = "Shops";
		final static String TRACES = "Traces";
		final static String TRANSACTIONS = "Transactions";
	}

	/**
	 * Names of tables read from the attached assets database. Several upgrade steps still refer to
	 * them without a schema prefix, so SQLite resolves each name by searching the schemas in
	 * order.
	 */
	private interface AssetsTables {
		final static String GENERIC_ITEMS_BASE = "GenericItemsBase";
		final static String ADDITIVES = "Additives";
		final static String CATEGORIES = "Categories";
		final static String CHAINS = "Chains";
	}

	/**
	 * Merges the two private name sets so that Tables can publish every table name without making
	 * MainTables or AssetsTables public.
	 */
	private interface BaseTables extends MainTables, AssetsTables {
	}

	/**
	 * Besides the inherited table names, holds FROM-clause join expressions. LEFT OUTER JOIN keeps
	 * the left row with NULL columns when nothing matches, while INNER JOIN drops it; that
	 * difference decides which rows a query can return.
	 */
	public interface Tables extends BaseTables {
		/**
		 * The INNER JOIN on CataloguesPerShops keeps only shops linked to at least one catalogue,
		 * and a shop appears once per link. For example, a shop tied to three catalogues yields
		 * three rows.
		 */
		final static String SHOPS_JOIN_CHAINS_JOIN_CATEGORIES_JOIN_CATALOGUES = "Shops" +
				" LEFT OUTER JOIN Chains ON Shops.chain_id=Chains._id" +
				" LEFT OUTER JOIN Categories ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)" +
				" INNER JOIN CataloguesPerShops ON Shops._id=CataloguesPerShops.shop_id";
		/**
		 * The OR condition can match two Categories rows for one shop, the chain's category and
		 * the shop's own category, and the shop is then returned twice.
		 */
		final static String SHOPS_JOIN_CHAINS_JOIN_CATEGORIES = "Shops" +
				" LEFT OUTER JOIN Chains ON Shops.chain_id=Chains._id" +
				" LEFT OUTER JOIN Categories ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)";
		/**
		 * Produces one row per price of a shop; a shop with no price still appears once, with NULL
		 * price columns.
		 */
		final static String SHOPS_JOIN_PRICES = "Shops" + " LEFT OUTER JOIN Prices ON Prices.shop_id = Shops._id";
		final static String CATALOGUES_JOIN_SHOPS_JOIN_CHAINS = "Catalogues" +
				" LEFT OUTER JOIN CataloguesPerShops ON Catalogues._id=CataloguesPerShops.catalogue_id" +
				" LEFT OUTER JOIN Shops ON CataloguesPerShops.shop_id=Shops._id" +
				" LEFT OUTER JOIN Chains ON Shops.chain_id=Chains._id";
		/**
		 * The INNER JOIN drops any price whose shop_id matches no row in Shops; the chain and
		 * category columns are NULL when those rows are missing.
		 */
		final static String PRICES_JOIN_SHOPS_CHAINS_JOIN_CATEGORIES = "Prices" +
				" INNER JOIN Shops ON Shops._id = Prices.shop_id" +
				" LEFT OUTER JOIN Chains ON Shops.chain_id=Chains._id" +
				" LEFT OUTER JOIN Categories ON (Chains.category_id=Categories._id OR Shops.category_id=Categories._id)";
		final static String CHAINS_JOIN_CATEGORIES = "Chains" +
				" LEFT OUTER JOIN Categories ON Chains.category_id=Categories._id";
		final static String FIDELITY_CARDS_JOIN_CHAINS_JOIN_CATEGORIES = "FidelityCards" +
				" LEFT OUTER JOIN Chains ON FidelityCards.chain_id=Chains._id" +
				" LEFT OUTER JOIN Categories ON FidelityCards.category_id=Categories._id";

		/**
		 * Both joins are INNER, so only promotions linked to a catalogue appear, and a promotion
		 * listed in two catalogues yields two rows.
		 */
		final static String PROMOTIONS_JOIN_CATALOGUES = "Promotions" +
				" INNER JOIN PromotionsPerCatalogues ON Promotions._id=PromotionsPerCatalogues.promotion_id" +
				" INNER JOIN Catalogues ON Catalogues._id=PromotionsPerCatalogues.catalogue_id";
		/**
		 * Each of the following constants extends the previous string, so changing
		 * PROMOTIONS_JOIN_CATALOGUES changes all of them.
		 */
		final static String PROMOTIONS_JOIN_CATALOGUES_JOIN_CATEGORIES = PROMOTIONS_JOIN_CATALOGUES +
				" LEFT OUTER JOIN Categories ON Promotions.category_id=Categories._id";
		/**
		 * The INNER JOINs to CataloguesPerShops and Shops multiply rows again: one promotion in
		 * one catalogue sold by four shops yields four rows.
		 */
		final static String PROMOTIONS_JOIN_CATALOGUES_JOIN_CATEGORIES_JOIN_SHOPS = PROMOTIONS_JOIN_CATALOGUES_JOIN_CATEGORIES +
				" INNER JOIN CataloguesPerShops ON Catalogues._id=CataloguesPerShops.catalogue_id" +
				" INNER JOIN Shops ON CataloguesPerShops.shop_id=Shops._id";
		final static String PROMOTIONS_JOIN_CATALOGUES_JOIN_CATEGORIES_JOIN_SHOPS_JOIN_CHAINS = PROMOTIONS_JOIN_CATALOGUES_JOIN_CATEGORIES_JOIN_SHOPS +
				" LEFT OUTER JOIN Chains ON Shops.chain_id=Chains._id";
		final static String COUPONS_JOIN_OFFERS = "Coupons" +
				" LEFT OUTER JOIN Offers ON Coupons.offer_id=Offers._id";
		final static String OFFERS_JOIN_COUPONS = "Offers" +
				" LEFT OUTER JOIN Coupons ON Coupons.offer_id=Offers._id";
		final static String OFFERS_JOIN_COUPONS_JOIN_CATEGORIES = OFFERS_JOIN_COUPONS +
				" LEFT OUTER JOIN Categories ON Offers.category_id=Categories._id";
		/**
		 * Joins the GenericItems view rather than the local table, so list entries can match both
		 * local and asset generic items. The view only exists after onAttach has run on the
		 * current connection. The type test sits inside ON, so rows of other types are dropped by
		 * the INNER JOIN.
		 */
		final static String LIST_ITEMS_JOIN_GENERIC_ITEMS = "ListItems" +
				" INNER JOIN GenericItems ON (ListItems.item_id=GenericItems._id AND ListItems.type='GenericItem')" +
				" LEFT OUTER JOIN Categories ON GenericItems.category_id=Categories._id";

		final static String LIST_ITEMS_JOIN_PRODUCTS = "ListItems" +
				" INNER JOIN Products ON (ListItems.item_id=Products._id AND ListItems.type='Product')" +
				" LEFT OUTER JOIN Categories ON Products.category_id=Categories._id";
		/**
		 * The "?" inside this FROM clause is a bound parameter. Because SQLite binds anonymous
		 * placeholders in the order they appear, the shop id must be the first selection argument,
		 * ahead of any argument used in the WHERE clause.
		 */
		final static String LIST_ITEMS_JOIN_PRODUCTS_JOIN_PRICES = LIST_ITEMS_JOIN_PRODUCTS +
				" LEFT OUTER JOIN Prices ON Products._id=Prices.product_id AND Prices.shop_id=?";
		final static String LIST_ITEMS_JOIN_PROMOTIONS = "ListItems" +
				" INNER JOIN Promotions ON (ListItems.item_id=Promotions._id AND ListItems.type='Promotion')" +
				" LEFT OUTER JOIN Categories ON Promotions.category_id=Categories._id";
		final static String LIST_ITEMS_JOIN_OFFERS = "ListItems" +
				" INNER JOIN Offers ON (ListItems.item_id=Offers._id AND ListItems.type='Offer')" +
				" LEFT OUTER JOIN Categories ON Offers.category_id=Categories._id";
		/**
		 * Lists and their items are linked by uuid values, not by _id, and only lists that have at
		 * least one item appear.
		 */
		final static String LISTS_JOIN_LIST_ITEMS = "Lists" +
				" INNER JOIN ListItems ON Lists.uuid=ListItems.list_uuid";
		final static String GENERIC_ITEM_ASSOCIATIONS_JOIN_PRODUCTS = "GenericItemAssociations" +
				" INNER JOIN Products ON GenericItemAssociations.product_id=Products._id";
	}

	/**
	 * Names of views. GenericItems is recreated as a TEMP view by createGenericItemsView each time
	 * the assets database is attached.
	 */
	public interface Views {
		final static String GENERIC_ITEMS = "GenericItems";
	}

	/**
	 * Column names prefixed with their table, such as "Shops._id", so that queries over the joins
	 * above are unambiguous where several joined tables share a column name like _id, name or
	 * category_id.
	 */
	public interface Qualified {

		final static String CATALOGUES_ID = MainTables.CATALOGUES + '.' + "_id";
		final static String CATALOGUES_CREATED_AT = MainTables.CATALOGUES + '.' + "created_at";
		final static String CATALOGUES_PROMOTIONS_COUNT = MainTables.CATALOGUES + '.' + "promotions_count";
		final static String CATALOGUES_IS_STICKY = MainTables.CATALOGUES + '.' + "is_sticky";
		final static String CATALOGUES_PER_SHOPS_CATALOGUE_ID = MainTables.CATALOGUES_PER_SHOPS + '.' + "catalogue_id";
		final static String CATALOGUES_PER_SHOPS_SHOP_ID = MainTables.CATALOGUES_PER_SHOPS + '.' + "shop_id";

		final static String CATEGORIES_ID = AssetsTables.CATEGORIES + '.' + "_id";
		final static String CATEGORIES_PARENT_ID = AssetsTables.CATEGORIES + '.' + "parent_id";
		final static String CATEGORIES_NAME = AssetsTables.CATEGORIES + '.' + "name";
		/**
		 * Maps to the url_img column, which upgradeToVersion2 adds to Categories.
		 */
		final static String CATEGORIES_ICON = AssetsTables.CATEGORIES + '.' + "url_img";
		final static String CATEGORIES_PATH = AssetsTables.CATEGORIES + '.' + "path";
		final static String CATEGORIES_ABSOLUTE_RANK = AssetsTables.CATEGORIES + '.' + "absolute_rank";

		final static String CHAINS_ID = AssetsTables.CHAINS + '.' + "_id";
		final static String CHAINS_CATEGORY_ID = AssetsTables.CHAINS + '.' + "category_id";
		final static String CHAINS_NAME = AssetsTables.CHAINS + '.' + "name";
		final static String CHAINS_LOGO = AssetsTables.CHAINS + '.' + "logo";

		final static String COUPONS_ID = MainTables.COUPONS + '.' + "_id";
		final static String COUPONS_OFFERS_ID = MainTables.COUPONS + '.' + "offer_id";
		final static String COUPONS_STATUS = MainTables.COUPONS + '.' + "status";
		final static String COUPONS_CREATED_AT = MainTables.COUPONS + '.' + "created_at";
		final static String COUPONS_UPDATED_AT = MainTables.COUPONS + '.' + "updated_at";

		final static String FIDELITY_CARDS_CHAIN_ID = MainTables.FIDELITY_CARDS + '.' + "chain_id";
		final static String FIDELITY_CARDS_CATEGORY_ID = MainTables.FIDELITY_CARDS + '.' + "category_id";

		/**
		 * These refer to the merged view rather than GenericItemsLocal, so queries over them see
		 * items from both databases.
		 */
		final static String GENERIC_ITEMS_ID = Views.GENERIC_ITEMS + '.' + "_id";
		final static String GENERIC_ITEMS_CATEGORY_ID = Views.GENERIC_ITEMS + '.' + "category_id";
		final static String GENERIC_ITEMS_ICON = Views.GENERIC_ITEMS + '.' + "icon";
		final static String GENERIC_ITEMS_NAME = Views.GENERIC_ITEMS + '.' + "name";
		final static String GENERIC_ITEMS_UUID = Views.GENERIC_ITEMS + '.' + "uuid";

		final static String GENERIC_ITEM_ASSOCIATIONS_CREATED_AT = MainTables.GENERIC_ITEM_ASSOCIATIONS + '.' + "created_at";
		final static String GENERIC_ITEM_ASSOCIATIONS_PRODUCT_ID = MainTables.GENERIC_ITEM_ASSOCIATIONS + '.' + "product_id";

		final static String LIST_ITEMS_ID = MainTables.LIST_ITEMS + '.' + "_id";
		final static String LIST_ITEMS_UUID = MainTables.LIST_ITEMS + '.' + "uuid";
		final static String LIST_ITEMS_LIST_UUID = MainTables.LIST_ITEMS + '.' + "list_uuid";
		final static String LIST_ITEMS_CREATED_AT = MainTables.LIST_ITEMS + '.' + "created_at";
		final static String LIST_ITEMS_UPDATED_AT = MainTables.LIST_ITEMS + '.' + "updated_at";
		final static String LIST_ITEMS_ITEM_ID = MainTables.LIST_ITEMS + '.' + "item_id";
		final static String LIST_ITEMS_TYPE = MainTables.LIST_ITEMS + '.' + "type";
		final static String LIST_ITEM_LOCATION = MainTables.LIST_ITEMS + '.' + "location";
		final static String LIST_ITEMS_PRICE = MainTables.LIST_ITEMS + '.' + "price";
		final static String LIST_ITEMS_CURRENCY = MainTables.LIST_ITEMS + '.' + "currency";
		final static String LIST_ITEMS_SYNCHRONIZED = MainTables.LIST_ITEMS + '.' + "synchronized";
		final static String LIST_ITEMS_DELETED = MainTables.LIST_ITEMS + '.' + "deleted";
		final static String LIST_ITEMS_DELETED_CHANGED = MainTables.LIST_ITEMS + '.' + "deleted_changed";

		final static String LISTS_ID = MainTables.LISTS + '.' + "_id";
		final static String LISTS_UUID = MainTables.LISTS + '.' + "uuid";
		final static String LISTS_CREATED_AT = MainTables.LISTS + '.' + "created_at";
		final static String LISTS_UPDATED_AT = MainTables.LISTS + '.' + "updated_at";

		final static String OFFERS_ID = MainTables.OFFERS + '.' + "_id";
		final static String OFFERS_CATEGORY_ID = MainTables.OFFERS + '.' + "category_id";
		final static String OFFERS_TITLE = MainTables.OFFERS + '.' + "title";
		final static String OFFERS_VALUE = MainTables.OFFERS + '.' + "value";
		final static String OFFERS_CURRENCY = MainTables.OFFERS + '.' + "currency";
		final static String OFFERS_URL_IMG_SMALL = MainTables.OFFERS + '.' + "url_img_small";

		final static String PROMOTIONS_ID = MainTables.PROMOTIONS + '.' + "_id";
		final static String PROMOTIONS_TITLE = MainTables.PROMOTIONS + '.' + "title";
		final static String PROMOTIONS_DESCRIPTION = MainTables.PROMOTIONS + '.' + "description";
		/**
		 * The Promotions column is url_image_small, whereas Offers and Products use url_img_small;
		 * the constant hides that difference from callers.
		 */
		final static String PROMOTIONS_URL_IMG_SMALL = MainTables.PROMOTIONS + '.' + "url_image_small";
		final static String PROMOTIONS_CURRENCY = MainTables.PROMOTIONS + '.' + "currency";
		final static String PROMOTIONS_PRICE_PROMO = MainTables.PROMOTIONS + '.' + "price_promo";
		final static String PROMOTIONS_CATEGORY_ID = MainTables.PROMOTIONS + '.' + "category_id";
		final static String PROMOTIONS_RANK = MainTables.PROMOTIONS + '.' + "rank";

		final static String PROMOTIONS_PER_CATALOGUES_PROMOTION_ID = MainTables.PROMOTIONS_PER_CATALOGUES + '.' + "promotion_id";
		final static String PROMOTIONS_PER_CATALOGUES_CATALOGUE_ID = MainTables.PROMOTIONS_PER_CATALOGUES + '.' + "catalogue_id";
		final static String PROMOTIONS_PER_CATALOGUES_PAGE = MainTables.PROMOTIONS_PER_CATALOGUES + '.' + "page";
		final static String PROMOTIONS_PER_CATALOGUES_RANK = MainTables.PROMOTIONS_PER_CATALOGUES + '.' + "rank";

		final static String SHOPS_ID = MainTables.SHOPS + '.' + "_id";
		final static String SHOPS_LOGO = MainTables.SHOPS + '.' + "logo";
		final static String SHOPS_NAME = MainTables.SHOPS + '.' + "name";
		final static String SHOPS_LONGITUDE = MainTables.SHOPS + '.' + "longitude";
		final static String SHOPS_LATITUDE = MainTables.SHOPS + '.' + "latitude";
		final static String SHOPS_ADDRESS = MainTables.SHOPS + '.' + "address";
		final static String SHOPS_POSTALCODE = MainTables.SHOPS + '.' + "postalcode";
		final static String SHOPS_CITY = MainTables.SHOPS + '.' + "city";
		final static String SHOPS_URL = MainTables.SHOPS + '.' + "url";
		final static String SHOPS_CATEGORY_ID = MainTables.SHOPS + '.' + "category_id";
		final static String SHOPS_CHAIN_ID = MainTables.SHOPS + '.' + "chain_id";
		final static String SHOPS_IS_FAVORITE = MainTables.SHOPS + '.' + "is_favorite";
		final static String SHOPS_IS_STICKY = MainTables.SHOPS + '.' + "is_sticky";

		final static String PRICES_ID = MainTables.PRICES + '.' + "_id";
		final static String PRICES_SHOP_ID = MainTables.PRICES + '.' + "shop_id";
		final static String PRICES_VALUE = MainTables.PRICES + '.' + "value";
		final static String PRICES_CURRENCY = MainTables.PRICES + '.' + "currency";
		final static String PRICES_UPDATED_AT = MainTables.PRICES + '.' + "updated_at";
		final static String PRICES_PRODUCT_ID = MainTables.PRICES + '.' + "product_id";

		final static String PRODUCTS_ID = MainTables.PRODUCTS + '.' + "_id";
		final static String PRODUCTS_CATEGORY_ID = MainTables.PRODUCTS + '.' + "category_id";
		final static String PRODUCTS_TITLE = MainTables.PRODUCTS + '.' + "title";
		final static String PRODUCTS_BRAND = MainTables.PRODUCTS + '.' + "brand";
		final static String PRODUCTS_URL_IMG_SMALL = MainTables.PRODUCTS + '.' + "url_img_small";
		final static String PRODUCTS_PRICE_MEDIAN = MainTables.PRODUCTS + '.' + "price_median";
	}

	/**
	 * Null until setPrixingDatabaseListener is called; onAllCursorsClosed skips the call while it
	 * is null.
	 */
	private PrixingDatabaseListener mPrixingDatabaseListener;

	/**
	 * Reused to avoid creating the array again and again
	 */
	private final Object[] mTempTwoElementsArray = new Object[2];

	/**
	 * Reused to avoid creating the array again and again
	 */
	private final Object[] mTempThreeElementsArray = new Object[3];

	/**
	 * Prixing database constructor
	 * @param context
	 * @param factory
	 */
	private PrixingDatabase(Context context, NotifyingCursorFactory factory) {
		// The superclass receives both the main database settings and the attached database's file
		// name, chunk directory and version.
		super(context, DATABASE_NAME, factory, DATABASE_VERSION, DATABASE_ATTACHED_NAME, DATABASE_ATTACHED_CHUNKS_PATH,
				DATABASE_ATTACHED_VERSION);
		// Registered after the superclass call so that the factory's all-cursors-closed callback
		// reaches onAllCursorsClosed on this instance.
		factory.setOnNotifyingCursorFactoryListener(this);
	}

	/**
	 * Package-private entry point. Each helper gets its own NotifyingCursorFactory, so the
	 * all-closed callback concerns only the cursors of this helper.
	 */
	PrixingDatabase(Context context) {
		this(context, new NotifyingCursorFactory());
	}

	/**
	 * Creates the database's tables and indexes
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates only main-database tables. Categories, Chains, Additives and GenericItemsBase
		// are not created here and are read from the assets database.
		db.execSQL("CREATE TABLE " + Tables.ALERTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"type TEXT, " +
				"keyword TEXT, " +
				"city TEXT, " +
				"latitude REAL, " +
				"longitude REAL, " +
				"radius INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.CATALOGUES + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"title TEXT, " +
				"chain_id INTEGER, " +
				"date_start INTEGER, " +
				"date_end INTEGER, " +
				"cover_small TEXT, " +
				"cover_big TEXT, " +
				"meta_code TEXT, " +
				"pages_count INTEGER, " +
				"promotions_count INTEGER, " +
				"width INTEGER, " +
				"height INTEGER, " +
				"premium INTEGER, " +
				"is_sticky INTEGER DEFAULT 0, " +
				"pages TEXT)");
		db.execSQL("CREATE TABLE " + Tables.CATALOGUES_PER_SHOPS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"catalogue_id INTEGER, " +
				"shop_id INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.COUPONS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"offer_id INTEGER, " +
				"status TEXT, " +
				"status_order INTEGER, " +
				"uuid TEXT, " +
				"comment TEXT, " +
				"is_selected INTEGER, " +
				"scanned_ean TEXT, " +
				"scanned_image TEXT)");
		db.execSQL("CREATE TABLE " + Tables.DISPLAYS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"format TEXT, " +
				"action TEXT, " +
				"date_start INTEGER, " +
				"date_end INTEGER, " +
				"capping INTEGER DEFAULT 1," +
				"count INTEGER DEFAULT 0," +
				"url_320 TEXT, " +
				"url_480 TEXT, " +
				"url_720 TEXT)");
		db.execSQL("CREATE TABLE " + Tables.FIDELITY_CARDS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"chain_id INTEGER, " +
				"category_id INTEGER, " +
				"name TEXT, " +
				"shop_name TEXT, " +
				"content TEXT, " +
				"logo TEXT, " +
				"barcode64 TEXT, " +
				"barcode_type INTEGER, " +
				"count INTEGER, " +
				"comment TEXT)");
		// Uses the local table name GenericItemsLocal. Its columns include every column the
		// GenericItems view selects, and that view requires those names to exist.
		db.execSQL("CREATE TABLE " + Tables.GENERIC_ITEMS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"uuid TEXT, " +
				"name TEXT, " +
				"short_name TEXT, " +
				"icon TEXT, " +
				"popular INTEGER DEFAULT 0, " +
				"rank INTEGER DEFAULT 0, " +
				"editable INTEGER DEFAULT 0, " +
				"name_changed INTEGER DEFAULT 0, " +
				"icon_changed INTEGER DEFAULT 0, " +
				"category_changed INTEGER DEFAULT 0, " +
				"synchronized INTEGER DEFAULT 0, " +
				"deleted INTEGER DEFAULT 0, " +
				"deleted_changed INTEGER DEFAULT 0, " +
				"category_id INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.GENERIC_ITEM_SETS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"name TEXT, " +
				"icon TEXT, " +
				"description TEXT)");
		db.execSQL("CREATE TABLE " + Tables.GENERIC_ITEM_ASSOCIATIONS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"generic_item_uuid TEXT, " +
				"product_id INTEGER, " +
				"rank INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.LISTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"uuid TEXT, " +
				"name TEXT, " +
				"icon TEXT, " +
				"description TEXT, " +
				"users TEXT, " +
				"owner TEXT, " +
				"deleted INTEGER DEFAULT 0, " +
				"synchronized INTEGER DEFAULT 0, " +
				"shop_id INTEGER DEFAULT 0, " +
				"category_id INTEGER DEFAULT 0, " +
				"name_changed INTEGER DEFAULT 0, " +
				"icon_changed INTEGER DEFAULT 0, " +
				"description_changed INTEGER DEFAULT 0, " +
				"shop_id_changed INTEGER DEFAULT 0, " +
				"deleted_changed INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + Tables.LIST_ITEMS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"uuid TEXT, " +
				"list_uuid TEXT, " +
				"item_id INTEGER, " +
				"type INTEGER, " +
				"location TEXT, " +
				"quantity INTEGER, " +
				"quantity_text TEXT, " +
				"crossed INTEGER DEFAULT 0, " +
				"origin INTEGER DEFAULT 0, " +
				"price INTEGER, " +
				"deleted INTEGER DEFAULT 0, " +
				"synchronized INTEGER DEFAULT 0, " +
				"comments TEXT, " +
				"currency TEXT, " +
				"quantity_changed INTEGER DEFAULT 0, " +
				"crossed_changed INTEGER DEFAULT 0, " +
				"comments_changed INTEGER DEFAULT 0, " +
				"price_changed INTEGER DEFAULT 0, " +
				"deleted_changed INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + Tables.OFFERS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"date_start INTEGER, " +
				"date_end INTEGER, " +
				"category_id INTEGER, " +
				"title TEXT, " +
				"value INTEGER, " +
				"currency TEXT DEFAULT 'EUR', " +
				"brand TEXT, " +
				"description TEXT, " +
				"cgv TEXT, " +
				"grace INTEGER, " +
				"soon_soldout INTEGER, " +
				"is_soldout INTEGER, " +
				"premium INTEGER, " +
				"eans TEXT, " +
				"product_ids TEXT, " +
				"value_text TEXT, " +
				"url_img_small TEXT, " +
				"url_img_big TEXT, " +
				"url_promo_img TEXT, " +
				"virtual_coupons TEXT)");
		db.execSQL("CREATE TABLE " + Tables.POSTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"title TEXT, " +
				"subtitle TEXT, " +
				"content TEXT, " +
				"logo TEXT)");
		db.execSQL("CREATE TABLE " + Tables.PRICES + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"product_id INTEGER, " +
				"shop_id INTEGER, " +
				"server_id INTEGER, " +
				"synced_at INTEGER, " +
				"synchronized INTEGER, " +
				"value INTEGER, " +
				"currency TEXT)");
		// New products get the default category_id when no category is supplied.
		db.execSQL("CREATE TABLE " + Tables.PRODUCTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"title TEXT, " +
				"brand TEXT, " +
				"url_img_small TEXT, " +
				"price_median INTEGER, " +
				"ratings_count INTEGER, " +
				"ratings_average REAL, " +
				"ean TEXT, " +
				"json TEXT, " +
				"category_id INTEGER DEFAULT 195266)");
		db.execSQL("CREATE TABLE " + Tables.PROMOTIONS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"title TEXT, " +
				"description TEXT, " +
				"price_normal REAL, " +
				"price_promo REAL, " +
				"currency TEXT DEFAULT 'EUR', " +
				"url_image_small TEXT, " +
				"url_image_big TEXT, " +
				"url_image_brand TEXT, " +
				"rank INTEGER, " +
				"mecanique TEXT, " +
				"category_id INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.PROMOTIONS_PER_CATALOGUES + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"catalogue_id INTEGER, " +
				"promotion_id INTEGER, " +
				"x INTEGER, " +
				"y INTEGER, " +
				"w INTEGER, " +
				"h INTEGER, " +
				"page INTEGER, " +
				"rank INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.SEARCHES + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"query TEXT, " +
				"type INTEGER, " +
				"use_count INTEGER)");
		// The only table built with Columns.LOCATION, which is placed between the timestamps and
		// the remaining columns.
		db.execSQL("CREATE TABLE " + Tables.SHOPS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				Columns.LOCATION +
				"chain_id INTEGER, " +
				"category_id INTEGER, " +
				"name TEXT, " +
				"address TEXT, " +
				"postalcode TEXT, " +
				"city TEXT, " +
				"country TEXT, " +
				"url TEXT, " +
				"telephone TEXT, " +
				"info TEXT, " +
				"logo TEXT, " +
				"is_favorite INTEGER, " +
				"is_online INTEGER, " +
				"is_sticky INTEGER DEFAULT 0, " +
				"ratings TEXT, " +
				"products_count INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + Tables.TRACES + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"r_type TEXT, " +
				"r_action TEXT, " +
				"r_uuid TEXT, " +
				"r_id INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.TRANSACTIONS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"status TEXT, " +
				"payment_type TEXT, " +
				"value INTEGER, " +
				"comment TEXT, " +
				"reason TEXT)");

		// The same eight indexes are created by upgradeToVersion9, so a fresh install and an
		// upgraded one end with the same indexes; any change here should be made in both places.
		db.execSQL("CREATE INDEX idx_gi_category_id" + " ON " + Tables.GENERIC_ITEMS + "(" + "category_id" + ")");
		db.execSQL("CREATE INDEX idx_gi_synchronized" + " ON " + Tables.GENERIC_ITEMS + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_l_synchronized" + " ON " + Tables.LISTS + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_li_synchronized" + " ON " + Tables.LIST_ITEMS + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_p_synchronized" + " ON " + Tables.PRICES + "(" + "synchronized" + ")");
		// A composite index also serves queries that filter on list_uuid alone, since SQLite can
		// use its leftmost column by itself.
		db.execSQL("CREATE INDEX idx_li_list_uuid_and_deleted" + " ON " + Tables.LIST_ITEMS + "(" +
				"list_uuid" + "," + "deleted" + ")");
		// Covers lookups of one list's entry for a given type and item id, such as checking
		// whether an item is already in a list.
		db.execSQL("CREATE INDEX idx_li_list_uuid_and_type_and_item_id" + " ON " + Tables.LIST_ITEMS + "(" +
				"list_uuid" + "," + "type" + "," + "item_id" + ")");
		db.execSQL("CREATE INDEX idx_gia_product_id" + " ON " + Tables.GENERIC_ITEM_ASSOCIATIONS + "(" + "product_id" + ")");

	}

	/**
	 * Upgrades the schema step by step. If a step fails, or the old version is
	 * unknown, all tables of the main database are dropped and recreated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {

		// Switch with no 'break' to take the upgrade in the order
		try {
			// The cases have no break, so execution starts at the stored version and runs every
			// later step. For example, oldVersion 6 runs the steps to 7, 8 and 9 and ends at 9.
			switch (oldVersion) {
			case 1:
				// from 1 to 2
				upgradeToVersion2(db);
				// The version is advanced only after its step returns, so when a later step
				// throws, oldVersion still records the last version that was fully reached.
				oldVersion = 2;
			case 2:
				// from 2 to 3
				upgradeToVersion3(db);
				oldVersion = 3;
			case 3:
				// from 3 to 4
				upgradeToVersion4(db);
				oldVersion = 4;
			case 4:
				// from 4 to 5
				upgradeToVersion5(db);
				oldVersion = 5;
			case 5:
				// from 5 to 6
				upgradeToVersion6(db);
				oldVersion = 6;
			case 6:
				// from 6 to 7
				upgradeToVersion7(db);
				oldVersion = 7;
			case 7:
				// from 7 to 8
				upgradeToVersion8(db);
				oldVersion = 8;
			case 8:
				// from 8 to 9
				upgradeToVersion9(db);
				oldVersion = 9;
			// Reached directly for versions below 1 or at least 9. Those values skip every step,
			// so any value other than 9 ends in the rebuild below.
			default:
				break;
			}
		} catch (SQLiteException e) {
			// oldVersion keeps the last version reached; the database is rebuilt below
		}

		// Last resort if the upgrade did not reach the current version.
		// Destroy all data and create a new database.
		if (oldVersion != DATABASE_VERSION) {
			// Lists only tables of the main schema, so the assets database is left untouched. For
			// example, a step failing while oldVersion is 4 leaves 4 ≠ 9, and every main table is
			// dropped, losing its rows.
			for (String table : SQLiteDatabaseCompat.getTableNames(db, Databases.MAIN)) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			// Recreates the tables and indexes of the current version. The GenericItems view is
			// not built here; onAttach builds it.
			onCreate(db);
		}
	}

	/**
	 * Called when all the cursors are closed
	 * Propagates the callback
	 */
	@Override
	public void onAllCursorsClosed() {
		// Runs on whatever thread the factory uses for its callback.
		if (mPrixingDatabaseListener != null) mPrixingDatabaseListener.onAllCursorsClosed();
	}

	/**
	 * Runs the superclass attach handling first and then rebuilds the view, because the view reads
	 * assets.GenericItemsBase and needs that schema to be present.
	 */
	@Override
	public void onAttach(SQLiteDatabase db) {
		super.onAttach(db);
		createGenericItemsView(db);
	}

	/**
	 * Replaces any previous listener; passing null stops forwarding.
	 */
	void setPrixingDatabaseListener(PrixingDatabaseListener databaseListener) {
		mPrixingDatabaseListener = databaseListener;
	}

	/**
	 * Get the line counts for each table in each database
	 * @param dbFlag bit 1: main database, bit 2: assets database
	 * @return a cursor containing 3 columns: database_name, table_name and
	 * line_count.
	 */
	Cursor getLineCounts(long dbFlag) {
		// dbFlag is a bit mask: 1 gives main-database rows, 2 gives assets rows, 3 gives both with
		// the main rows first, and 0 gives an empty cursor that still has the three columns.
		SQLiteDatabase db = getReadableDatabase();
		MatrixCursor c = new MatrixCursor(new String[] {
				"database_name", "table_name",
				"line_count"
			});
		if ((dbFlag & 1L) != 0) {
			getLineCountsForDatabase(db, Databases.MAIN, c);
		}
		if ((dbFlag & 2L) != 0) {
			getLineCountsForDatabase(db, Databases.ASSETS, c);
		}
		return c;
	}

	/**
	 * Same bit mask as getLineCounts. The main version is the SQLite user version stored in the
	 * opened database. The assets version comes from the superclass, so the readable database is
	 * opened only when bit 1 is set.
	 */
	Cursor getVersions(long dbFlag) {
		MatrixCursor c = new MatrixCursor(new String[] {
				"database_name", "version"
			});

		if ((dbFlag & 1L) != 0) {
			SQLiteDatabase db = getReadableDatabase();
			// Refilling the shared array is safe because addRow copies the values before the array
			// is written again for the assets row.
			mTempTwoElementsArray[0] = Databases.MAIN;
			mTempTwoElementsArray[1] = db.getVersion();
			c.addRow(mTempTwoElementsArray);
		}
		if ((dbFlag & 2L) != 0) {
			mTempTwoElementsArray[0] = Databases.ASSETS;
			mTempTwoElementsArray[1] = getAttachedDbVersion();
			c.addRow(mTempTwoElementsArray);
		}
		return c;
	}

	/**
	 * Adds one row per table of the given schema, holding the result of COUNT(*). A null table
	 * list adds nothing. COUNT(*) always returns exactly one row, so moveToFirst lands on a row
	 * even for an empty table, whose count is 0.
	 */
	private void getLineCountsForDatabase(SQLiteDatabase db, String databaseName, MatrixCursor c) {
		List<String> tables = SQLiteDatabaseCompat.getTableNames(db, databaseName);
		if (tables != null) {
			for (String table : tables) {
				Cursor count = null;
				try {
					// The table name comes from the schema listing and is concatenated unquoted.
					// It is not qualified with databaseName, so it resolves through SQLite's
					// normal name search.
					count = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
					count.moveToFirst();
					mTempThreeElementsArray[0] = databaseName;
					mTempThreeElementsArray[1] = table;
					mTempThreeElementsArray[2] = count.getInt(0);
					c.addRow(mTempThreeElementsArray);
				} finally {
					count.close();
				}
			}
		}
	}

	/**
	 * Any existing view is dropped first because a TEMP view lasts as long as the connection, and
	 * CREATE would fail if a view of that name already existed. The view has to be TEMP because
	 * SQLite forbids a view stored in main from referencing objects in another attached database.
	 * Both SELECTs list the same 15 columns in the same order, as UNION requires. UNION also
	 * removes rows that are identical across all 15 columns.
	 */
	private void createGenericItemsView(SQLiteDatabase db) {
		db.execSQL("DROP VIEW IF EXISTS " + Views.GENERIC_ITEMS);
		db.execSQL("CREATE TEMP VIEW " + Views.GENERIC_ITEMS + " AS " +
				"SELECT " + "_id, " +
				"name, " +
				"uuid, " +
				"icon, " +
				"popular, " +
				"category_id, " +
				"short_name, " +
				"editable, " +
				"synchronized, " +
				"deleted, " +
				"deleted_changed, " +
				"name_changed, " +
				"icon_changed, " +
				"category_changed, " +
				"rank " +
				"FROM " + Databases.MAIN + "." + MainTables.GENERIC_ITEMS + " " +
				"UNION " +
				"SELECT " + "_id, " +
				"name, " +
				"uuid, " +
				"icon, " +
				"popular, " +
				"category_id, " +
				"short_name, " +
				"editable, " +
				"synchronized, " +
				"deleted, " +
				"deleted_changed, " +
				"name_changed, " +
				"icon_changed, " +
				"category_changed, " +
				"rank " +
				"FROM " + Databases.ASSETS + "." + AssetsTables.GENERIC_ITEMS_BASE);
	}

	/**
	 * The table name is unqualified, so SQLite applies the change to the first schema in its
	 * search order that has a Categories table.
	 */
	private void upgradeToVersion2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + AssetsTables.CATEGORIES + " ADD " + "url_img" + " " + "TEXT");
	}

	/**
	 * Adds columns to existing tables. Existing rows read NULL for each new column, since none of
	 * them has a default.
	 */
	private void upgradeToVersion3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MainTables.CATALOGUES + " ADD " + "chain_id" + " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.CATALOGUES + " ADD " + "width" + " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.CATALOGUES + " ADD " + "height" + " " + "INTEGER");

		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS_PER_CATALOGUES + " ADD " + "x"
				+ " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS_PER_CATALOGUES + " ADD " + "y"
				+ " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS_PER_CATALOGUES + " ADD " + "w"
				+ " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS_PER_CATALOGUES + " ADD " + "h"
				+ " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS_PER_CATALOGUES + " ADD " + "page"
				+ " " + "INTEGER");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS_PER_CATALOGUES + " ADD " + "rank"
				+ " " + "INTEGER");
	}

	/**
	 * Creates Alerts with the same columns as onCreate, because databases created before version 4
	 * lack the table entirely.
	 */
	private void upgradeToVersion4(SQLiteDatabase db) {
		final String sqlTypeInteger = " INTEGER";
		final String sqlTypeText = " TEXT";
		// Create Alerts Table
		db.execSQL("CREATE TABLE " + Tables.ALERTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"type" + sqlTypeText + ", " +
				"keyword" + sqlTypeText + ", " +
				"city" + sqlTypeText + ", " +
				"latitude REAL, " +
				"longitude REAL, " +
				"radius" + sqlTypeInteger + ")");
		// Add catalogues flag to Chains
		db.execSQL("ALTER TABLE " + AssetsTables.CHAINS + " ADD " + "has_catalogues" + sqlTypeInteger);
	}

	/**
	 * Because the columns have defaults, existing rows read capping 1 and count 0 without any
	 * UPDATE.
	 */
	private void upgradeToVersion5(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MainTables.DISPLAYS + " ADD " + "capping" + " INTEGER DEFAULT 1");
		db.execSQL("ALTER TABLE " + MainTables.DISPLAYS + " ADD " + "count" + " INTEGER DEFAULT 0");
	}

	/**
	 * IF EXISTS makes each drop succeed even when the table is absent, for example when it never
	 * lived in the main database.
	 */
	private void upgradeToVersion6(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + AssetsTables.ADDITIVES);
		db.execSQL("DROP TABLE IF EXISTS " + AssetsTables.CATEGORIES);
		db.execSQL("DROP TABLE IF EXISTS " + AssetsTables.CHAINS);
		db.execSQL("DROP TABLE IF EXISTS " + MainTables.DEALS);
	}

	/**
	 * Shared by both version 7 alterations. Existing rows read is_sticky as 0.
	 */
	private final static String SQL_ADD_COLUMN_IS_STICKY = " ADD " + "is_sticky" + " INTEGER DEFAULT 0";

	private void upgradeToVersion7(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MainTables.CATALOGUES + SQL_ADD_COLUMN_IS_STICKY);
		db.execSQL("ALTER TABLE " + MainTables.SHOPS + SQL_ADD_COLUMN_IS_STICKY);
	}

	/**
	 * Existing offers read NULL for virtual_coupons.
	 */
	private void upgradeToVersion8(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + MainTables.OFFERS + " ADD " + "virtual_coupons" + " TEXT");
	}

	/**
	 * The CREATE TABLE statements have no IF NOT EXISTS. If any of these tables already exists,
	 * SQLiteException propagates to onUpgrade, oldVersion stays at 8, and the main schema is
	 * rebuilt from scratch.
	 */
	private void upgradeToVersion9(SQLiteDatabase db) {
		// Alter GenericItems
		db.execSQL("CREATE TABLE " + Tables.GENERIC_ITEMS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"uuid TEXT, " +
				"name TEXT, " +
				"short_name TEXT, " +
				"icon TEXT, " +
				"popular INTEGER DEFAULT 0, " +
				"rank INTEGER DEFAULT 0, " +
				"editable INTEGER DEFAULT 0, " +
				"name_changed INTEGER DEFAULT 0, " +
				"icon_changed INTEGER DEFAULT 0, " +
				"category_changed INTEGER DEFAULT 0, " +
				"synchronized INTEGER DEFAULT 0, " +
				"deleted INTEGER DEFAULT 0, " +
				"deleted_changed INTEGER DEFAULT 0, " +
				"category_id INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.GENERIC_ITEM_ASSOCIATIONS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"generic_item_uuid TEXT, " +
				"product_id INTEGER, " +
				"rank INTEGER)");
		db.execSQL("CREATE TABLE " + Tables.GENERIC_ITEM_SETS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"name TEXT, " +
				"icon TEXT, " +
				"description TEXT)");
		db.execSQL("CREATE TABLE " + Tables.LISTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"uuid TEXT, " +
				"name TEXT, " +
				"icon TEXT, " +
				"description TEXT, " +
				"users TEXT, " +
				"owner TEXT, " +
				"deleted INTEGER DEFAULT 0, " +
				"synchronized INTEGER DEFAULT 0, " +
				"shop_id INTEGER DEFAULT 0, " +
				"category_id INTEGER DEFAULT 0, " +
				"name_changed INTEGER DEFAULT 0, " +
				"icon_changed INTEGER DEFAULT 0, " +
				"description_changed INTEGER DEFAULT 0, " +
				"shop_id_changed INTEGER DEFAULT 0, " +
				"deleted_changed INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + Tables.LIST_ITEMS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"uuid TEXT, " +
				"list_uuid TEXT, " +
				"item_id INTEGER, " +
				"type INTEGER, " +
				"location TEXT, " +
				"quantity INTEGER, " +
				"quantity_text TEXT, " +
				"crossed INTEGER DEFAULT 0, " +
				"origin INTEGER DEFAULT 0, " +
				"price INTEGER, " +
				"deleted INTEGER DEFAULT 0, " +
				"synchronized INTEGER DEFAULT 0, " +
				"comments TEXT, " +
				"currency TEXT, " +
				"quantity_changed INTEGER DEFAULT 0, " +
				"crossed_changed INTEGER DEFAULT 0, " +
				"comments_changed INTEGER DEFAULT 0, " +
				"price_changed INTEGER DEFAULT 0, " +
				"deleted_changed INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + Tables.PRODUCTS + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"title TEXT, " +
				"brand TEXT, " +
				"url_img_small TEXT, " +
				"price_median INTEGER, " +
				"ratings_count INTEGER, " +
				"ratings_average REAL, " +
				"users TEXT, " +
				"ean TEXT, " +
				"json TEXT, " +
				"category_id INTEGER DEFAULT 195266)");
		db.execSQL("CREATE TABLE " + Tables.PRICES + " (" +
				Columns.PRIMARY_KEY +
				Columns.TIMESTAMPS +
				"product_id INTEGER, " +
				"shop_id INTEGER, " +
				"server_id INTEGER, " +
				"synced_at INTEGER, " +
				"synchronized INTEGER, " +
				"value INTEGER, " +
				"currency TEXT)");
		// Both currency columns default to 'EUR', so existing offers and promotions read 'EUR'
		// without being rewritten.
		db.execSQL("ALTER TABLE " + MainTables.OFFERS + " ADD " + "product_ids" + " TEXT");
		db.execSQL("ALTER TABLE " + MainTables.OFFERS + " ADD " + "currency" + " TEXT DEFAULT 'EUR'");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS + " ADD " + "mecanique" + " TEXT");
		db.execSQL("ALTER TABLE " + MainTables.PROMOTIONS + " ADD " + "currency" + " TEXT DEFAULT 'EUR'");
		db.execSQL("ALTER TABLE " + MainTables.SHOPS + " ADD " + "ratings" + " TEXT");
		db.execSQL("ALTER TABLE " + MainTables.SHOPS + " ADD " + "products_count" + " INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE " + MainTables.TRACES + " ADD " + "r_uuid" + " TEXT");
		// The same eight indexes as onCreate, built on the tables this step has just created.
		db.execSQL("CREATE INDEX idx_gi_category_id" + " ON " + Tables.GENERIC_ITEMS + "(" + "category_id" + ")");
		db.execSQL("CREATE INDEX idx_gi_synchronized" + " ON " + Tables.GENERIC_ITEMS + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_l_synchronized" + " ON " + Tables.LISTS + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_li_synchronized" + " ON " + Tables.LIST_ITEMS + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_p_synchronized" + " ON " + Tables.PRICES + "(" + "synchronized" + ")");
		db.execSQL("CREATE INDEX idx_li_list_uuid_and_deleted" + " ON " + Tables.LIST_ITEMS + "(" +
				"list_uuid" + "," + "deleted" + ")");
		db.execSQL("CREATE INDEX idx_li_list_uuid_and_type_and_item_id" + " ON " + Tables.LIST_ITEMS + "(" +
				"list_uuid" + "," + "type" + "," + "item_id" + ")");
		db.execSQL("CREATE INDEX idx_gia_product_id" + " ON " + Tables.GENERIC_ITEM_ASSOCIATIONS + "(" + "product_id" + ")");
	}
}
