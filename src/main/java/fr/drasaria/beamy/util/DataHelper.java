/*
 * Keeps the app's local data in one SQLite database opened through the nested OpenHelper. That
 * data covers scan lists and their entries, cached product, store and additive JSON, prices,
 * carts, notifications, offers, favorite pods, guarantees, cached request results and log lines.
 * The constructor opens the database, deleting and recreating the file if opening throws a
 * SQLiteException. It then compiles the reusable insert, select and update statements kept in
 * fields, purges stale product and log rows, and logs row counts. Public methods either rebind and
 * run one of those compiled statements or query through getDb(). Most save methods delete the row
 * with the same key before inserting, and most failures become -1, null, 0 or an empty list.
 */
package fr.drasaria.beamy.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Additive;
import fr.drasaria.beamy.type.Cart;
import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.LocalPrice;
import fr.drasaria.beamy.type.MessageNotification;
import fr.drasaria.beamy.type.Notification;
import fr.drasaria.beamy.type.Offer;
import fr.drasaria.beamy.type.Pod;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.type.ProductNotification;
import fr.drasaria.beamy.type.Promotion;
import fr.drasaria.beamy.type.ScanList;
import fr.drasaria.beamy.type.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to interface with the database
 *
 */
public class DataHelper {
    public static final String TAG = "DataHelper";

    private static final String DATABASE_NAME = "beamy.db";
    /**
     * Passed to SQLiteOpenHelper, so raising it makes onUpgrade run on existing installs. A schema
     * change therefore needs both a new "oldVersion <= N" step in onUpgrade and the same statement
     * in createDb, so that fresh and upgraded databases end up with the same tables.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String TABLE_LIST = "list";
    private static final String TABLE_LIST_ENTRY = "list_entry";
    private static final String TABLE_PRODUCT = "product";
    private static final String TABLE_PRICE = "price";
    private static final String TABLE_STORE = "store";
    private static final String TABLE_ADDITIVE = "additive";
    private static final String TABLE_CART = "cart";
    private static final String TABLE_NOTIFICATION = "notification";
    private static final String TABLE_OFFER = "offer";
    /**
     * Public unlike the other table names, so code outside this class can refer to the guarantee
     * table by this constant.
     */
    public static final String TABLE_GUARANTEE = "guarantee";
    private static final String TABLE_CACHE = "cache";
    private static final String TABLE_PODS = "pods";
    private static final String TABLE_LOGGER = "logger";

    /**
     * The column order in each INSERT below fixes the 1-based bind indexes used by the method that
     * runs it. For example, INSERT_LIST_ENTRY puts ean at index 2 and status at index 11, which is
     * exactly how insertListEntry binds them.
     */
    private static final String INSERT_LIST = "insert into " + TABLE_LIST + "(name) VALUES(?)";
    /**
     * Eleven placeholders, matching the eleven binds in insertListEntry; ts receives the scan
     * time, which later orders list entries newest first.
     */
    private static final String INSERT_LIST_ENTRY = "insert into " + TABLE_LIST_ENTRY + "(id_list,ean,ts,lat,lng,id_store,store_name,url_img,title,quantity,status) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_PRODUCT = "insert into " + TABLE_PRODUCT + "(ean,json,ts) VALUES(?,?,?)";
    /**
     * price is stored as an integer equal to the price times 10000, and from_user is 0 when the
     * price comes from a LocalPrice (see insertPriceEntry).
     */
    private static final String INSERT_PRICE_ENTRY = "insert into " + TABLE_PRICE + "(ean,id_store,price,ts,from_user) VALUES(?,?,?,?,?)";
    private static final String INSERT_STORE = "insert into " + TABLE_STORE + "(id,json,ts) VALUES(?,?,?)";
    private static final String INSERT_ADDITIVE = "insert into " + TABLE_ADDITIVE + "(code,json) VALUES(?,?)";
    private static final String INSERT_CART = "insert into " + TABLE_CART + "(json,name,ts) VALUES(?,?,?)";
    /**
     * _id is bound explicitly from the notification's own id instead of being generated, so
     * saveNotification must delete any existing row with that id first.
     */
    private static final String INSERT_NOTIFICATION = "insert into " + TABLE_NOTIFICATION + "(_id,json,ts,is_read,type,short_url) VALUES(?,?,?,?,?,?)";
    private static final String INSERT_OFFER = "insert into " + TABLE_OFFER + "(_id,json) VALUES(?,?)";
    /**
     * Lists sixteen columns and leaves out titre, which the table declares, so titre stays unset
     * on rows written through this statement; saveGuarantee fills the sixteen placeholders from
     * JSON array indexes 0 to 14.
     */
    private static final String INSERT_GUARANTEE = "insert into " + TABLE_GUARANTEE + "(_id, gp_id, gp_famille, gp_categorie, kelkoo_categorie, le_guide_categorie, is_fat, tranche, prix, garantie_type, duree, description, link, img_url, titre_detail, description_detail) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * The md5 column holds whatever key string the caller passes to saveRequestToCache and
     * getRequestFromCache.
     */
    private static final String INSERT_CACHE = "insert into " + TABLE_CACHE + "(md5,result,ts) VALUES(?,?,?)";
    private static final String INSERT_PODS = "insert into " + TABLE_PODS + "(pod_id,type,json) VALUES(?,?,?)";
    private static final String INSERT_LOGGER = "insert into " + TABLE_LOGGER + "(ts,activity,content) VALUES(?,?,?)";

    /**
     * Counts the entries of one list by id_list; used for ScanList.size and getListCount.
     */
    private static final String SELECT_COUNT_LIST = "select count(*) from " + TABLE_LIST_ENTRY + " where id_list=?";
    private static final String SELECT_NAME_LIST = "select name from " + TABLE_LIST + " where _id=?";
    private static final String SELECT_PRICE = "select price from " + TABLE_PRICE + " where ean=? and id_store=?";
    /**
     * The first parameter is the key and the second is the current time in milliseconds. Only rows
     * younger than 3600*4*1000 = 14,400,000 ms (four hours) match, so a result saved at time t and
     * looked up at t plus five hours is not returned.
     */
    private static final String SELECT_CACHE = "select result from " + TABLE_CACHE + " where md5=? and ?-ts<3600*4*1000";

    /**
     * Rewrites title and image for an EAN in every list, whereas UPDATE_LIST_ENTRY below adds
     * id_list to limit the change to one list.
     */
    private static final String UPDATE_LIST_ENTRIES = "update " + TABLE_LIST_ENTRY + " set title=?,url_img=? where ean=?";
    private static final String UPDATE_LIST_ENTRY = "update " + TABLE_LIST_ENTRY + " set title=?,url_img=? where ean=? and id_list=?";
    /**
     * Marks one notification read by its _id; a missing id makes it update nothing.
     */
    private static final String UPDATE_NOTIFICATION_READ = "update " + TABLE_NOTIFICATION + " set is_read=1 where _id=?";

    /**
     * Opened in the constructor and reopened by getDb() when null; the compiled statements below
     * are created against this handle.
     */
    private SQLiteDatabase mDb;
    /**
     * Used to open and delete the database file and to resolve the localized list names in
     * getScanList.
     */
    private Context mContext;

    /**
     * Each statement is compiled once in the constructor and reused. Every call binds all its
     * placeholders again before executing it. The bindings live on the shared statement object, so
     * two calls on the same statement must not run at the same time.
     */
    private SQLiteStatement mInsertList;
    private SQLiteStatement mInsertListEntry;
    private SQLiteStatement mInsertProduct;
    private SQLiteStatement mInsertPriceEntry;
    private SQLiteStatement mInsertStore;
    private SQLiteStatement mInsertAdditive;
    private SQLiteStatement mInsertCart;
    private SQLiteStatement mInsertNotification;
    private SQLiteStatement mInsertOffer;
    private SQLiteStatement mInsertGuarantee;
    private SQLiteStatement mInsertCache;
    private SQLiteStatement mInsertPods;
    private SQLiteStatement mInsertLogger;

    /**
     * Single-value queries run with simpleQueryForLong or simpleQueryForString, which throw
     * SQLiteDoneException when no row matches; the callers catch that as "not found".
     */
    private SQLiteStatement mSelectCountList;
    private SQLiteStatement mSelectNameList;
    private SQLiteStatement mSelectPrice;
    private SQLiteStatement mSelectCache;

    private SQLiteStatement mUpdateListEntries;
    private SQLiteStatement mUpdateListEntry;
    private SQLiteStatement mUpdateNotificationRead;

    /**
     * Supplies the schema: createDb for a fresh file and cumulative version steps in onUpgrade for
     * older files.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds every table at the current schema in one pass; onCreate and rebuildDb call it.
         */
        public static void createDb(SQLiteDatabase db) {

            db.execSQL("CREATE TABLE " + TABLE_LIST + "(_id INTEGER PRIMARY KEY, name TEXT)");
            // quantity defaults to 1 and status to 0, the same values the upgrade steps give to
            // rows that existed before those columns were added.
            db.execSQL("CREATE TABLE " + TABLE_LIST_ENTRY + "(_id INTEGER PRIMARY KEY, id_list INTEGER,ean TEXT, ts INT, lat REAL, lng REAL, id_store INTEGER, store_name TEXT,url_img TEXT, title TEXT, quantity INTEGER DEFAULT 1, status INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_PRODUCT + "(id INTEGER PRIMARY KEY, ean TEXT, json TEXT, ts INT)");
            // price is an INT holding the price multiplied by 10000, for example 15000 for 1.5;
            // getPriceEntry and getTotalPriceFromList divide by 10000 again.
            db.execSQL("CREATE TABLE " + TABLE_PRICE + "(id INTEGER PRIMARY KEY, ean TEXT, id_store INT, price INT, ts INT, from_user INT)");
            db.execSQL("CREATE TABLE " + TABLE_ADDITIVE + "(id INTEGER PRIMARY KEY, code TEXT, json TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_STORE + "(id INTEGER PRIMARY KEY, json TEXT, ts INT)");
            db.execSQL("CREATE TABLE " + TABLE_CART + "(_id INTEGER PRIMARY KEY, json TEXT, name TEXT, ts INT)");
            db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + "(_id INTEGER PRIMARY KEY, json TEXT, ts INT, is_read INT, type INT, short_url TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_OFFER + "(_id INTEGER PRIMARY KEY, json TEXT)");

            // Creates the history list with a fixed _id of 1. Other code relies on that id:
            // getScanList shows it under a localized name, deleteList never removes it,
            // getScanListCount subtracts it, and selectListsContainingEan and
            // getCursorScanListWithoutHistory skip it.
            db.execSQL("insert into " + TABLE_LIST + " values(1,'__history')");

            db.execSQL("CREATE TABLE " + TABLE_GUARANTEE + "(_id INTEGER PRIMARY KEY, gp_id VARCHAR(50), gp_famille VARCHAR(50), gp_categorie VARCHAR(50), kelkoo_categorie VARCHAR(50), le_guide_categorie VARCHAR(50), is_fat VARCHAR(50), tranche VARCHAR(50), prix VARCHAR(50), garantie_type VARCHAR(50), duree VARCHAR(50), titre VARCHAR(255), description VARCHAR(255), link VARCHAR(255), img_url VARCHAR(255), titre_detail VARCHAR(255), description_detail VARCHAR(255))");
            db.execSQL("CREATE TABLE " + TABLE_CACHE + "(_id INTEGER PRIMARY KEY, md5 TEXT, result TEXT, ts INT)");
            db.execSQL("CREATE TABLE " + TABLE_PODS + "(_id INTEGER PRIMARY KEY, pod_id INT, type INT, json TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_LOGGER + "(_id INTEGER PRIMARY KEY, ts INT, activity TEXT, content TEXT)");
        }

        /**
         * Uses plain DROP TABLE without IF EXISTS, so every table must exist or execSQL throws and
         * the later drops are not run; rebuildDb calls it just before createDb.
         */
        public static void dropDb(SQLiteDatabase db) {
            db.execSQL("DROP TABLE " + TABLE_LIST);
            db.execSQL("DROP TABLE " + TABLE_LIST_ENTRY);
            db.execSQL("DROP TABLE " + TABLE_PRODUCT);
            db.execSQL("DROP TABLE " + TABLE_PRICE);
            db.execSQL("DROP TABLE " + TABLE_ADDITIVE);
            db.execSQL("DROP TABLE " + TABLE_STORE);
            db.execSQL("DROP TABLE " + TABLE_CART);
            db.execSQL("DROP TABLE " + TABLE_NOTIFICATION);
            db.execSQL("DROP TABLE " + TABLE_OFFER);
            db.execSQL("DROP TABLE " + TABLE_GUARANTEE);
            db.execSQL("DROP TABLE " + TABLE_CACHE);
            db.execSQL("DROP TABLE " + TABLE_PODS);
            db.execSQL("DROP TABLE " + TABLE_LOGGER);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Called by SQLiteOpenHelper only when the file has no schema yet.
            Logger.log(TAG, "Creating database");
            // A SQLException here is only logged, so a failing statement leaves the tables created
            // before it and opening continues.
            try {
                createDb(db);
            } catch (SQLException e) {
                Logger.log(TAG, "onCreate()", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The checks are independent ifs, not else-ifs, so every step whose bound is at least
            // oldVersion runs, in ascending order. Upgrading from 12 to 17 runs the offer,
            // guarantee, cache, pods and logger steps. Each step has its own try, so a step that
            // fails, for example because its table already exists, is only logged and later steps
            // still run. newVersion is not consulted.
            Logger.log(TAG, "Upgrading database");
            if (oldVersion <= 4) {
                try {
                    // Adding the column with DEFAULT 1 gives every existing entry a quantity of
                    // one.
                    db.execSQL("ALTER TABLE " + TABLE_LIST_ENTRY + " ADD quantity INTEGER DEFAULT 1");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 5) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_PRICE + "(id INTEGER PRIMARY KEY, ean TEXT, id_store INT, price INT, ts INT, from_user INT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 6) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_ADDITIVE + "(id INTEGER PRIMARY KEY, code TEXT, json TEXT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 7) {
                try {
                    // Existing entries get status 0, the value the unchecked-quantity query treats
                    // as not checked.
                    db.execSQL("ALTER TABLE " + TABLE_LIST_ENTRY + " ADD status INTEGER DEFAULT 0");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 8) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_STORE + "(id INTEGER PRIMARY KEY, json TEXT, ts INT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 9) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_CART + "(_id INTEGER PRIMARY KEY, json TEXT, name TEXT, ts INT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 10) {
                try {
                    // The notification table is first created here without short_url, and the next
                    // step adds that column. The two steps must stay in this order, because a
                    // database at version 10 goes through both.
                    db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + "(_id INTEGER PRIMARY KEY, json TEXT, ts INT, is_read INT, type INT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 11) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_NOTIFICATION + " ADD short_url TEXT");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 12) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_OFFER + "(_id INTEGER PRIMARY KEY, json TEXT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 13) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_GUARANTEE + "(_id INTEGER PRIMARY KEY, gp_id VARCHAR(50), gp_famille VARCHAR(50), gp_categorie VARCHAR(50), kelkoo_categorie VARCHAR(50), le_guide_categorie VARCHAR(50), is_fat VARCHAR(50), tranche VARCHAR(50), prix VARCHAR(50), garantie_type VARCHAR(50), duree VARCHAR(50), titre VARCHAR(255), description VARCHAR(255), link VARCHAR(255), img_url VARCHAR(255), titre_detail VARCHAR(255), description_detail VARCHAR(255))");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 14) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_CACHE + "(_id INTEGER PRIMARY KEY, md5 TEXT, result TEXT, ts INT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 15) {
                try {
                    db.execSQL("CREATE TABLE " + TABLE_PODS + "(_id INTEGER PRIMARY KEY, pod_id INT, type INT, json TEXT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
            if (oldVersion <= 16) {
                try {
                    // The last step matches DATABASE_VERSION 17; a future version needs a "<= 17"
                    // step after this one.
                    db.execSQL("CREATE TABLE " + TABLE_LOGGER + "(_id INTEGER PRIMARY KEY, ts INT, activity TEXT, content TEXT)");
                } catch (SQLException e) {
                    Logger.log(TAG, "onUpgrade()", e);
                }
            }
        }
    }

    public DataHelper(Context context) {
        // The outer try converts a failure of the recovery path into IllegalArgumentException;
        // errors after opening are handled by the inner try further down.
        try {

            this.mContext = context;
            // The helper is local, so it is not kept; getDb() builds a new one if mDb is ever
            // null.
            OpenHelper openHelper = new OpenHelper(mContext);
            try {
                // getWritableDatabase runs onCreate or onUpgrade as needed before returning the
                // handle.
                mDb = openHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                // database corrupted
                Logger.log(TAG, "Database is corrupted. Delete and recreate!");
                // Deleting the file makes the second getWritableDatabase start from an empty file
                // and run onCreate, which discards all stored data. If this retry also throws
                // SQLiteException, the outer catch reports it and throws.
                mContext.deleteDatabase(DATABASE_NAME);
                mDb = openHelper.getWritableDatabase();
            }

            try {
                // The statements can only be compiled after mDb is open, because each one is bound
                // to this database handle.
                mInsertList = mDb.compileStatement(INSERT_LIST);
                mInsertListEntry = mDb.compileStatement(INSERT_LIST_ENTRY);
                mInsertPriceEntry = mDb.compileStatement(INSERT_PRICE_ENTRY);
                mInsertProduct = mDb.compileStatement(INSERT_PRODUCT);
                mInsertStore = mDb.compileStatement(INSERT_STORE);
                mInsertCart = mDb.compileStatement(INSERT_CART);
                mInsertAdditive = mDb.compileStatement(INSERT_ADDITIVE);
                mInsertNotification = mDb.compileStatement(INSERT_NOTIFICATION);
                mInsertOffer = mDb.compileStatement(INSERT_OFFER);
                mInsertGuarantee = mDb.compileStatement(INSERT_GUARANTEE);
                mInsertCache = mDb.compileStatement(INSERT_CACHE);
                mInsertPods = mDb.compileStatement(INSERT_PODS);
                mInsertLogger = mDb.compileStatement(INSERT_LOGGER);

                mSelectCountList = mDb.compileStatement(SELECT_COUNT_LIST);
                mSelectNameList = mDb.compileStatement(SELECT_NAME_LIST);
                mSelectPrice = mDb.compileStatement(SELECT_PRICE);
                mSelectCache = mDb.compileStatement(SELECT_CACHE);

                mUpdateListEntries = mDb.compileStatement(UPDATE_LIST_ENTRIES);
                mUpdateListEntry = mDb.compileStatement(UPDATE_LIST_ENTRY);
                mUpdateNotificationRead = mDb.compileStatement(UPDATE_NOTIFICATION_READ);

                int nb;
                long ts;
                //remove old product cache ...
                ts = new Date().getTime() - 30L * 24L * 3600L * 1000L;
                nb = mDb.delete(TABLE_PRODUCT, "ts<?", new String[] { String.valueOf(ts) });
                if (nb > 0) {
                    Logger.log(TAG, "Removed " + nb + " old products from the database");
                }
                //remove old logs ...
                ts = new Date().getTime();
                nb = mDb.delete(TABLE_LOGGER, "ts<?", new String[] { String.valueOf(ts) });
                if (nb > 0) {
                    Logger.log(TAG, "Removed " + nb + " old logs from the database");
                }
                // stats
                Cursor c;
                // The counts from here on are only written to the log; each cursor is closed
                // before the next query reuses the variable.
                c = mDb.rawQuery("select count(*) from " + TABLE_PRODUCT, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " products in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
                c = mDb.rawQuery("select count(*) from " + TABLE_ADDITIVE, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " additives in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
                c = mDb.rawQuery("select count(*) from " + TABLE_CART, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " carts in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
                c = mDb.rawQuery("select count(*) from " + TABLE_NOTIFICATION, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " notifications in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
                c = mDb.rawQuery("select count(*) from " + TABLE_STORE, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " stores in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
                c = mDb.rawQuery("select count(*) from " + TABLE_CACHE, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " requests cache in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
                c = mDb.rawQuery("select count(*) from " + TABLE_LOGGER, null);
                if ((c != null) && (c.moveToFirst())) {
                    nb = c.getInt(0);
                    Logger.log(TAG, nb + " log lines in the database");
                }
                if (c != null) {
                    if (!c.isClosed())
                        c.close();
                }
            } catch (SQLiteException e) {
                // A failure while compiling statements, purging or counting is reported, but
                // construction still finishes with the database open.
                Beamy.getInstance().reportExceptionToCapptain(e);
            }
        } catch (SQLiteException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
            // Reached when opening fails even after deleting the file, so callers get an unchecked
            // exception instead of a helper without a database.
            throw new IllegalArgumentException("Base de données corrompues");
        }
    }

    public SQLiteDatabase getDb() {
        // Opens the database again only if mDb is null; otherwise it returns the handle opened by
        // the constructor. Failure is reported and thrown as IllegalArgumentException.
        if (mDb == null) {
            try {
                OpenHelper openHelper = new OpenHelper(mContext);
                mDb = openHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                Beamy.getInstance().reportExceptionToCapptain(e);
                throw new IllegalArgumentException("Impossible to initialize SQLite DB");
            }
        }
        return mDb;
    }

    public long saveProduct(final Product product) {
        // Returns the new row id, or -1 when product is null or when serializing or inserting
        // fails.
        long result = -1;
        if (product != null) {
            try {
                // Deleting first keeps one row per EAN and resets ts to now, which restarts the
                // 30-day purge window checked in the constructor.
                getDb().delete(TABLE_PRODUCT, "ean=?", new String[] { product.getEan() });
                mInsertProduct.bindString(1, product.getEan());
                mInsertProduct.bindString(2, product.toJSONObject().toString());
                mInsertProduct.bindLong(3, new Date().getTime());
                result = mInsertProduct.executeInsert();
                Logger.log(TAG, "Product " + product.getEan() + " saved in db / Result:" + result);
            } catch (JSONException e) {
                Beamy.getInstance().reportExceptionToCapptain(e);
            } catch (SQLException e) {
                Beamy.getInstance().reportExceptionToCapptain(e);
            }
        }
        return result;
    }

    public Product loadProduct(String ean) {
        // Returns null when no row matches, when the query fails or when the stored JSON cannot be
        // parsed; only the json column is read even though ts is selected too.
        Logger.log(TAG, "Loading product " + ean + " from database");
        Product product = null;
        Cursor c = null;
        try {
            c = getDb().rawQuery("select json,ts from " + TABLE_PRODUCT + " where ean=?", new String[] { ean });
            if (c.moveToFirst()) {
                product = new Product(new JSONObject(c.getString(0)));
            }
        } catch (JSONException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        if (product == null)
            Logger.log(TAG, "Product is null!");
        return product;
    }

    /**
     * A null store is only logged; otherwise the store is written as JSON under its id.
     */
    public void saveStore(final Store store) {
        if (store == null) {
            Logger.log(TAG, "Store is null, can't save in db!");
        } else {
            try {
                // id is the INTEGER PRIMARY KEY and is bound explicitly, so without this delete a
                // second save of the same store would fail on the duplicate key.
                getDb().delete(TABLE_STORE, "id=?", new String[] { String.valueOf(store.getIdStore()) });
                mInsertStore.bindLong(1, store.getIdStore());
                mInsertStore.bindString(2, store.toJSONObject().toString());
                mInsertStore.bindLong(3, new Date().getTime());
                mInsertStore.executeInsert();
                Logger.log(TAG, "Store " + store.getIdStore() + " saved in db");
            } catch (JSONException e) {
                Beamy.getInstance().reportExceptionToCapptain(e);
            } catch (SQLException e) {
                Beamy.getInstance().reportExceptionToCapptain(e);
            }
        }
    }

    public Store loadStore(int id) {
        // Mirrors loadProduct: null when the store id is absent or its JSON does not parse.
        Logger.log(TAG, "Loading store " + id + " from database");
        Store store = null;
        Cursor c = null;
        try {
            c = getDb().rawQuery("select json,ts from " + TABLE_STORE + " where id=?", new String[] { String.valueOf(id) });
            if (c.moveToFirst()) {
                store = new Store(new JSONObject(c.getString(0)));
            }
        } catch (JSONException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        if (store == null)
            Logger.log(TAG, "Store is null!");
        return store;
    }

    public long saveCart(final String json, final String name) {
        // Appends a new row on every call, with no check for duplicates. The returned row id is
        // the key used later by loadCart and deleteCartResult, and a null json returns -1 without
        // touching the database.
        long result = -1;
        if (json != null) {
            try {
                mInsertCart.bindString(1, json);
                mInsertCart.bindString(2, name);
                mInsertCart.bindLong(3, new Date().getTime());
                result = mInsertCart.executeInsert();
                Logger.log(TAG, "Cart <" + result + "> saved in db");
            } catch (SQLException e) {
                Beamy.getInstance().reportExceptionToCapptain(e);
            }
        }
        return result;
    }

    public Cart loadCart(long id) {
        // Parses the stored JSON into a Cart, then sets its list name from the separate name
        // column; returns null when the id is absent or the JSON does not parse.
        Logger.log(TAG, "Loading cart <" + id + "> from database");
        Cart cart = null;
        Cursor c = null;
        try {
            c = getDb().rawQuery("select json,name,ts from " + TABLE_CART + " where _id=?", new String[] { String.valueOf(id) });
            if (c.moveToFirst()) {
                String json = c.getString(0);
                String name = c.getString(1);
                cart = new Cart(new JSONObject(json));
                cart.setListName(name);
            }
        } catch (JSONException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        if (cart == null)
            Logger.log(TAG, "Cart is null!");
        return cart;
    }

    /*
     * Database wide methods
     */
    public void clearProducts() {
        // Deletes every cached product regardless of age, so later loadProduct calls return null
        // until products are saved again.
        getDb().execSQL("delete from " + TABLE_PRODUCT);
    }

    public void clearAdditives() {
        // Empties the additive table; getAdditives then returns an empty list.
        getDb().execSQL("delete from " + TABLE_ADDITIVE);
    }

    public void rebuildDb() {
        // Deletes all stored data. createDb also inserts the history row with _id 1 again.
        OpenHelper.dropDb(getDb());
        OpenHelper.createDb(getDb());
    }

    public long saveAdditive(final String code, final String json) {
        // Keyed by code: any earlier row with that code is deleted before the new JSON is
        // inserted. Returns the new row id or -1.
        long result = -1;
        try {
            getDb().delete(TABLE_ADDITIVE, "code=?", new String[] { code });
            mInsertAdditive.bindString(1, code);
            mInsertAdditive.bindString(2, json);
            result = mInsertAdditive.executeInsert();
            Logger.log(TAG, "Additive " + code + " saved in db / Result:" + result);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
        return result;
    }

    public Additive loadAdditive(String code) {
        // Returns null when the code is not stored or its JSON does not parse.
        Logger.log(TAG, "Loading additive " + code + " from database");
        Additive additive = null;
        Cursor c = null;
        try {
            c = getDb().rawQuery("select json from " + TABLE_ADDITIVE + " where code=?", new String[] { code });
            if (c.moveToFirst()) {
                additive = new Additive(new JSONObject(c.getString(0)));
            }
        } catch (JSONException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return additive;
    }

    public ArrayList<Additive> getAdditives() {
        // Rows whose JSON does not parse are skipped. The rest are sorted by code in ascending
        // String.compareTo order, so "E100" sorts before "E200".
        ArrayList<Additive> additives = new ArrayList<Additive>();
        Cursor c = null;
        c = getDb().rawQuery("select json from " + TABLE_ADDITIVE, null);
        if (c.moveToFirst()) {
            do {
                Additive additive = null;
                try {
                    additive = new Additive(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    Beamy.getInstance().reportExceptionToCapptain(e);
                }
                if (additive != null) {
                    additives.add(additive);
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        Comparator<Additive> comparator = new Comparator<Additive>() {
            @Override
            public int compare(Additive object1, Additive object2) {
                return object1.code.compareTo(object2.code);
            }
        };
        Collections.sort(additives, comparator);
        return additives;
    }

    public void saveOffers(ArrayList<Offer> offers) {
        try {
            // The whole table is emptied first, so after the call the stored offers are exactly
            // the ones passed in.
            getDb().execSQL("delete from " + TABLE_OFFER);
            long result;
            for (Offer offer : offers) {
                // A JSON failure skips only that offer. A SQLException, such as a duplicate offer
                // id hitting the primary key, leaves the loop through the outer catch, and offers
                // inserted before it stay stored.
                try {
                    mInsertOffer.bindLong(1, offer.getId());
                    mInsertOffer.bindString(2, offer.toJSONObject().toString());
                    result = mInsertOffer.executeInsert();
                    Logger.log(TAG, "Offer " + offer.getId() + " saved in db / Result:" + result);
                } catch (JSONException e) {
                    Beamy.getInstance().reportExceptionToCapptain(e);
                }
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
    }

    public ArrayList<Offer> loadOffers() {
        ArrayList<Offer> offers = new ArrayList<Offer>();
        // Offers whose JSON does not parse are skipped; the order is whatever the unordered query
        // returns.
        Cursor c = getDb().query(TABLE_OFFER, new String[] { "json" }, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                try {
                    Offer offer = new Offer(new JSONObject(c.getString(0)));
                    offers.add(offer);
                } catch (JSONException e) {
                    Beamy.getInstance().reportExceptionToCapptain(e);
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return offers;
    }

    public void addLog(String tag, String line) {
        // Each line gets the current time as ts, so the next DataHelper construction deletes it.
        try {
            mInsertLogger.bindLong(1, new Date().getTime());
            mInsertLogger.bindString(2, tag);
            mInsertLogger.bindString(3, line);
            mInsertLogger.executeInsert();
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    public String getLog() {
        // Produces {"deviceInfo": ..., "log": [{"t": ts, "a": activity, "l": content}, ...]} from
        // every stored log row, or returns null if building the JSON fails.
        JSONObject jLog;
        try {
            jLog = new JSONObject();
            jLog.put("deviceInfo", Beamy.getInstance().getAppInfo());
            JSONArray jLines = new JSONArray();
            Cursor c = getDb().query(TABLE_LOGGER, new String[] {"ts","activity","content"}, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    JSONObject jLine = new JSONObject();
                    jLine.put("t", c.getLong(0));
                    jLine.put("a", c.getString(1));
                    jLine.put("l", c.getString(2));
                    jLines.put(jLine);
                } while (c.moveToNext());
            }
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
            jLog.put("log", jLines);
            return jLog.toString();
        } catch (JSONException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
        return null;
    }

    public void addPodToFavorites(Pod pod) {
        try {
            // Removing the same (pod_id, type) pair first keeps a single favorite row per pod and
            // type.
            removePodFromFavorites(pod);

            mInsertPods.bindLong(1, pod.getId());
            mInsertPods.bindLong(2, pod.getType());
            mInsertPods.bindString(3, pod.toJSONObject().toString());
            long result = mInsertPods.executeInsert();
            Logger.log(TAG, "POD " + pod.getId() + " saved in db / Result:" + result);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (JSONException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
    }

    public void removePodFromFavorites(Pod pod) {
        // Matches on both pod_id and type, so two pods with the same id but different types are
        // separate favorites.
        getDb().execSQL("delete from " + TABLE_PODS + " where pod_id=? and type=?", new String[] { String.valueOf(pod.getId()), String.valueOf(pod.getType()) });
    }

    public ArrayList<Pod> getPodFavorites() {
        ArrayList<Pod> pods = new ArrayList<Pod>();
        // The single projection string "type, json" is placed into the SELECT as written, so the
        // cursor still has two columns: type at index 0 and json at index 1.
        Cursor c = getDb().query(TABLE_PODS, new String[] { "type, json" }, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                try {
                    int type = c.getInt(0);
                    JSONObject json = new JSONObject(c.getString(1));
                    // Only type 1 (Deal) and type 3 (Promotion) produce objects; rows of any other
                    // type are skipped without a report.
                    switch (type) {
                    case 1:
                        pods.add(new Deal(json));
                        break;
                    case 3:
                        pods.add(new Promotion(json));
                        break;
                    }
                } catch (JSONException e) {
                    Beamy.getInstance().reportExceptionToCapptain(e);
                }
            } while (c.moveToNext());
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return pods;
    }

    public boolean isPodInFavorites(Pod pod) {
        boolean result = false;
        // Uses mDb directly instead of getDb(), so it depends on the constructor having opened the
        // database; true when at least one row matches the pair.
        Cursor c = mDb.rawQuery("select _id from " + TABLE_PODS + " where pod_id=? and type=?", new String[] { String.valueOf(pod.getId()), String.valueOf(pod.getType()) });
        if (c.moveToFirst()) {
            result = true;
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return result;
    }

    /*
     * Other stuff
     */
    public long saveNotification(final Notification notification) {
        // Replaces any row with the same _id, storing the content string, timestamp, type, short
        // URL and is_read as 1 or 0. Returns the new row id or -1 when the insert fails.
        long result = -1;
        try {
            getDb().delete(TABLE_NOTIFICATION, "_id=?", new String[] { String.valueOf(notification.getId()) });
            mInsertNotification.bindLong(1, notification.getId());
            mInsertNotification.bindString(2, notification.getContentString());
            mInsertNotification.bindLong(3, notification.getTimestamp());
            mInsertNotification.bindLong(4, notification.isRead() ? 1 : 0);
            mInsertNotification.bindLong(5, notification.getType());
            mInsertNotification.bindString(6, notification.getShortUrl());
            result = mInsertNotification.executeInsert();
            Logger.log(TAG, "Notification " + notification.getId() + " saved in db / Result:" + result);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
        return result;
    }

    public ArrayList<Notification> getNotifications(int start, int max) {
        ArrayList<Notification> ret = new ArrayList<Notification>();
        // Rows are read newest first by ts. The loop counts every row in i, including rows of
        // unknown type, and only rows at positions start to start+max-1 are converted.
        Cursor c = getDb().query(TABLE_NOTIFICATION, new String[] { "_id", "json", "ts", "is_read", "short_url", "type" }, null,
                null, null, null, "ts desc");
        if (c.moveToFirst()) {
            int i = 0;
            do {
                // With start=10 and max=5, rows 0 to 9 are skipped and rows 10 to 14 are
                // converted. The loop ends once i reaches 15.
                if (i >= start) {
                    int type = c.getInt(5);
                    Notification notif = null;
                    // Type 0 becomes a ProductNotification and type 1 a MessageNotification. Other
                    // types, and rows whose JSON fails, take a slot in the page but add nothing,
                    // so a page can hold fewer than max items.
                    switch (type) {
                    case 0:
                        try {
                            notif = new ProductNotification(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3) == 1,
                                    c.getString(4));
                        } catch (JSONException e) {
                            Beamy.getInstance().reportExceptionToCapptain(e);
                        }
                        break;
                    case 1:
                        try {
                            notif = new MessageNotification(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3) == 1,
                                    c.getString(4));
                        } catch (JSONException e) {
                            Beamy.getInstance().reportExceptionToCapptain(e);
                        }
                        break;
                    }
                    if (notif != null) {
                        ret.add(notif);
                    }
                }
                i++;
            } while ((c.moveToNext()) && (i < (start + max)));
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return ret;
    }

    public int getUnreadNotificationsCount() {
        Cursor c = null;
        try {
            // Counts rows whose is_read is 0, which markNotificationAsRead sets to 1; returns 0
            // when the query fails.
            c = getDb().rawQuery("select count(*) from " + TABLE_NOTIFICATION + " where is_read=0", null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return 0;
    }

    public int getTotalNotificationsCount() {
        Cursor c = null;
        try {
            // Counts all stored notifications, read or not; returns 0 on failure.
            c = getDb().rawQuery("select count(*) from " + TABLE_NOTIFICATION, null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return 0;
    }

    public void markNotificationAsRead(long id) {
        // Runs the shared compiled update with no try, so a database error reaches the caller.
        mUpdateNotificationRead.bindLong(1, id);
        mUpdateNotificationRead.execute();
    }

    public long saveRequestToCache(String key, String result) {
        // Appends a row on each call without removing older rows for the same key. The lookup
        // therefore returns whichever matching row SQLite yields first among those under four
        // hours old. Returns the row id or -1.
        long id = -1;
        try {
            mInsertCache.bindString(1, key);
            mInsertCache.bindString(2, result);
            mInsertCache.bindLong(3, new Date().getTime());
            id = mInsertCache.executeInsert();
            Logger.log(TAG, "Request saved to cache " + key);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
        return id;
    }

    public String getRequestFromCache(String key) {
        Logger.log(TAG, "Looking for request " + key + " in cache");
        String ret = null;
        // Binding the current time as the second argument is what makes the four-hour age test in
        // SELECT_CACHE work.
        mSelectCache.bindString(1, key);
        mSelectCache.bindLong(2, new Date().getTime());
        try {
            // No matching row, or only rows older than four hours, makes this throw
            // SQLiteDoneException, and the method then returns null.
            ret = mSelectCache.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // not found in cache or too old
        }
        // Runs after every lookup, hit or miss, and deletes rows older than 3600*24*1000 =
        // 86,400,000 ms (24 hours). Rows between four and 24 hours old are therefore kept but
        // never returned.
        getDb().execSQL("delete from " + TABLE_CACHE + " where ?-ts>3600*24*1000",
                new String[] { String.valueOf(new Date().getTime()) });
        return ret;
    }

    public long saveGuarantee(JSONArray line) {
        long result = -1;
        try {
            // Index 0 is used twice: parsed as a number for the _id primary key and bound as text
            // for gp_id. A non-numeric value throws NumberFormatException, which the last catch
            // handles, and the method returns -1.
            mInsertGuarantee.bindLong(1, Long.parseLong(line.get(0).toString()));
            mInsertGuarantee.bindString(2, line.get(0).toString());
            mInsertGuarantee.bindString(3, line.get(1).toString());
            mInsertGuarantee.bindString(4, line.get(2).toString());
            mInsertGuarantee.bindString(5, line.get(3).toString());
            mInsertGuarantee.bindString(6, line.get(4).toString());
            mInsertGuarantee.bindString(7, line.get(5).toString());
            // Index 6 goes into prix with " €" appended, so a value of 49 is stored as "49 €".
            mInsertGuarantee.bindString(8, line.get(6).toString() + " €");
            mInsertGuarantee.bindString(9, line.get(7).toString());
            mInsertGuarantee.bindString(10, line.get(8).toString());
            // Index 9 goes into duree with " ans" appended, so 2 is stored as "2 ans".
            mInsertGuarantee.bindString(11, line.get(9).toString() + " ans");
            mInsertGuarantee.bindString(12, line.get(10).toString());
            mInsertGuarantee.bindString(13, line.get(11).toString());
            mInsertGuarantee.bindString(14, line.get(12).toString());
            mInsertGuarantee.bindString(15, line.get(13).toString());
            mInsertGuarantee.bindString(16, line.get(14).toString());
            result = mInsertGuarantee.executeInsert();
            Logger.log(TAG, "Guarantee saved in db / Result:" + result);
        } catch (SQLException e) {
            Logger.log(TAG, "------------------------> Error 1 : " + e.getLocalizedMessage());
            Beamy.getInstance().reportExceptionToCapptain(e);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.log(TAG, "------------------------> Error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }

    public long insertList(String name) {
        // Acts as get-or-create: if a list already has this name, its id is returned and nothing
        // is inserted. On a database built by createDb, insertList("__history") returns 1.
        long result = -1;
        Cursor c = null;
        try {
            c = getDb().rawQuery("select _id from " + TABLE_LIST + " where name=?", new String[] { name });
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
            mInsertList.bindString(1, name);
            result = mInsertList.executeInsert();
            Logger.log(TAG, "List " + name + " created / Result:" + result);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return result;
    }

    public boolean renameList(int id, String new_name) {
        Cursor c = null;
        try {
            // Any list already holding new_name, including the list being renamed, makes the
            // method return false without updating.
            c = getDb().rawQuery("select _id from " + TABLE_LIST + " where name=?", new String[] { new_name });
            if (c.moveToFirst()) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("name", new_name);
            // Returns true after the update even if no list has this id, because the number of
            // updated rows is not checked.
            getDb().update(TABLE_LIST, values, "_id=?", new String[] { String.valueOf(id) });
            return true;
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        // Reached only after a database error, so the rename is reported as failed.
        return false;
    }

    public String getListName(int id) {
        // Returns null when no list has this id, because simpleQueryForString throws
        // SQLiteDoneException on an empty result.
        mSelectNameList.bindLong(1, id);
        String name = null;
        try {
            name = mSelectNameList.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // probably doesn't exist
        }
        return name;
    }

    public int selectQuantityListEntry(long id_list, String ean) {
        // Returns the quantity of the first matching entry, or 0 when the EAN is not in the list
        // or the query fails.
        Cursor c = null;
        try {
            c = getDb().rawQuery("select quantity from " + TABLE_LIST_ENTRY + " where id_list=? and ean=?",
                    new String[] { String.valueOf(id_list), ean });
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return 0;
    }

    public float getTotalPriceFromList(long id_list, int id_store) {
        Cursor c = null;
        int price = 0;
        try {
            // Joins entries with the prices stored for one store, so entries without a price row
            // add nothing to the sum.
            c = getDb().rawQuery(
                    "select sum(l.quantity*p.price) from " + TABLE_LIST_ENTRY + " as l, " + TABLE_PRICE
                            + " as p where l.id_list=? and l.ean=p.ean and p.id_store=?",
                    new String[] { String.valueOf(id_list), String.valueOf(id_store) });
            if (c.moveToFirst()) {
                price = c.getInt(0);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        // Converts back from the stored scale: two items at 15000 plus one at 25000 sum to 55000,
        // which returns 5.5.
        return price / 10000f;
    }

    public int getTotalMissingPricesFromList(long id_list, int id_store) {
        Cursor c = null;
        int nb = 0;
        try {
            // Only entries with quantity above zero and an ean other than 'qrcode' are checked.
            c = getDb().rawQuery("select ean from " + TABLE_LIST_ENTRY + " where ean<>'qrcode' and quantity> 0 and id_list=?",
                    new String[] { String.valueOf(id_list) });
            if (c.moveToFirst()) {
                do {
                    String ean = c.getString(0);
                    Logger.log(TAG, "checking price for ean <" + ean + ">");
                    Cursor c2 = null;
                    try {
                        c2 = getDb().rawQuery(
                                "select price from " + TABLE_PRICE + " where ean=? and id_store=?",
                                new String[] { ean, String.valueOf(id_store) });
                        // A price row holding 0 counts as missing, just like no row. For a list
                        // with one priced entry, one entry priced 0 and one with no price row, the
                        // result is 2.
                        if (c2.moveToFirst()) {
                            if (c2.getInt(0) != 0)
                                continue;
                        }
                    } finally {
                        if (c2 != null) {
                            if (!c2.isClosed())
                                c2.close();
                        }
                    }
                    Logger.log(TAG, "price not found for ean " + ean);
                    nb += 1;
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
            // A query failure returns 0 from the catch instead of the count gathered so far.
            return 0;
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return nb;
    }

    // created list entry;
    public long insertListEntry(long id_list, final InfoScan info) {
        // Returns the new row id, or -1 when the insert fails.
        long result = -1;
        // Deleting the same (id_list, ean) pair first keeps one entry per EAN in each list. This
        // delete is outside the try, so its SQLException reaches the caller.
        getDb().delete(TABLE_LIST_ENTRY, "id_list=? and ean=?", new String[] { String.valueOf(id_list), info.ean });
        try {
            mInsertListEntry.bindLong(1, id_list);
            mInsertListEntry.bindString(2, info.ean);
            // scantime becomes ts, which getCursorInfoScan sorts by, newest first.
            mInsertListEntry.bindLong(3, info.scantime);
            mInsertListEntry.bindDouble(4, info.lat);
            mInsertListEntry.bindDouble(5, info.lng);
            mInsertListEntry.bindLong(6, info.id_store);
            mInsertListEntry.bindString(7, info.store_name);
            mInsertListEntry.bindString(8, info.url_img);
            mInsertListEntry.bindString(9, info.title);
            mInsertListEntry.bindLong(10, info.quantity);
            mInsertListEntry.bindLong(11, info.status);
            result = mInsertListEntry.executeInsert();
            Logger.log(TAG, "Product " + info.ean + " added in list #" + id_list + " / Result:" + result);
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
        return result;
    }

    public void replaceListEntry(long id_list, final String ean, final InfoScan info) {
        // Removes the entry for the old ean. insertListEntry then also removes any entry for
        // info.ean, so the list ends up with a single entry for info.ean.
        getDb().delete(TABLE_LIST_ENTRY, "id_list=? and ean=?", new String[] { String.valueOf(id_list), ean });
        insertListEntry(id_list, info);
    }

    public long insertListEntry(final InfoScan info) {
        // insertList returns the existing history list id (1 on a database built by createDb) or
        // creates the list if it is missing.
        long id = insertList("__history");
        return insertListEntry(id, info);
    }

    public long insertListEntryInFavorite(final InfoScan info) {
        // Creates the "__favorite" list on first use; later calls reuse its id.
        long id = insertList("__favorite");
        return insertListEntry(id, info);
    }

    public void insertListEntryInFavorite(final String ean) {
        long id = insertList("__favorite");
        InfoScan info = new InfoScan();
        info.ean = ean;
        Product product = loadProduct(ean);
        // Without a cached product, the EAN is used as the title and url_img keeps whatever
        // default InfoScan has.
        if (product == null) {
            info.title = ean;
        } else {
            info.title = product.getTitle();
            info.url_img = product.getPreferredImageUrl(0);
            // Android's bindString throws IllegalArgumentException for null, and insertListEntry
            // binds url_img, so a missing image becomes an empty string.
            if (info.url_img == null)
                info.url_img = "";
        }
        insertListEntry(id, info);
    }

    public void removeListEntryFromFavorite(final String ean) {
        // Finds the favorite list through insertList, which creates an empty favorite list if none
        // exists yet.
        long id = insertList("__favorite");
        getDb().delete(TABLE_LIST_ENTRY, "id_list=? and ean=?", new String[] { String.valueOf(id), ean });
    }

    public void updateListEntries(Product product) {
        if (null != product) {
            // Uses the first preferred image URL, and an empty string when there is none, for the
            // same null-binding reason as above.
            String url = product.getPreferredImageUrl(0);
            if (url == null)
                url = "";
            mUpdateListEntries.bindString(1, product.getTitle());
            mUpdateListEntries.bindString(2, url);
            mUpdateListEntries.bindString(3, product.getEan());
            // Updates every list entry with this product's EAN in all lists; a null product does
            // nothing.
            mUpdateListEntries.execute();
        }
    }

    public void updateListEntry(int id_list, Product product) {
        // Same as updateListEntries but limited to one list through the fourth parameter; product
        // must not be null.
        String url = product.getPreferredImageUrl(0);
        if (url == null)
            url = "";
        mUpdateListEntry.bindString(1, product.getTitle());
        mUpdateListEntry.bindString(2, url);
        mUpdateListEntry.bindString(3, product.getEan());
        mUpdateListEntry.bindLong(4, id_list);
        mUpdateListEntry.execute();
    }

    public void updateListEntry(int id_list, InfoScan infoScan) {
        // Copies title and image from the InfoScan onto that EAN's entry in one list; both fields
        // must be non-null strings to be bound.
        mUpdateListEntry.bindString(1, infoScan.title);
        mUpdateListEntry.bindString(2, infoScan.url_img);
        mUpdateListEntry.bindString(3, infoScan.ean);
        mUpdateListEntry.bindLong(4, id_list);
        mUpdateListEntry.execute();
    }

    public int getQuantityTotalFromList(long id_list) {
        Cursor c = null;
        try {
            // Sums quantities over all entries of the list, including 'qrcode' rows; returns 0 on
            // failure.
            c = getDb().rawQuery("select sum(quantity) from " + TABLE_LIST_ENTRY + " where id_list=?",
                    new String[] { String.valueOf(id_list) });
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return 0;
    }

    public int getQuantityTotalFromListWhereNotChecked(int id_list) {
        Cursor c = null;
        try {
            // status 0 means not checked here, and resetListStatus sets every entry of a list back
            // to 0.
            c = getDb().rawQuery("select sum(quantity) from " + TABLE_LIST_ENTRY + " where status=0 and id_list=?",
                    new String[] { String.valueOf(id_list) });
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        return 0;
    }

    public ArrayList<InfoScan> selectScanList(long id_list) {
        ArrayList<InfoScan> ret = new ArrayList<InfoScan>();
        Logger.log(TAG, "select all entries from table " + TABLE_LIST_ENTRY + " id_list=" + id_list);
        // Passing true keeps 'qrcode' entries; rows come back newest first and are mapped by
        // getInfoScan.
        Cursor c = getCursorInfoScan(id_list, true);
        if (c.moveToFirst()) {
            do {
                ret.add(getInfoScan(c));
            } while (c.moveToNext());
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return ret;
    }

    public String selectListsContainingEan(final String ean) {
        StringBuilder strb = new StringBuilder();
        Cursor c = null;
        try {
            // The query skips the history list (_id 1) and the favorite list, so only user-created
            // lists are named.
            long id_fav = Beamy.getInstance().getFavoriteListId();
            c = getDb().rawQuery(
                    "select l.name from " + TABLE_LIST + " as l, " + TABLE_LIST_ENTRY + " as e where l._id=e.id_list"
                            + " and l._id > 1 and l._id <> " + id_fav + " and e.ean=?", new String[] { ean });
            if (c.moveToFirst()) {
                do {
                    strb.append(c.getString(0));
                    strb.append(", ");
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
        // Removes the trailing ", ". For lists "A" and "B" the builder holds "A, B, " and the
        // result is "A, B"; with no match it returns "".
        if (strb.length() > 0)
            strb.delete(strb.length() - 2, strb.length());
        return strb.toString();
    }

    public InfoScan getInfoScan(final Cursor c) {
        // Column indexes follow the projection order of getCursorInfoScan, so a cursor from any
        // other query must return the same eleven columns in that order.
        InfoScan info = new InfoScan();
        info.id = c.getInt(0);
        info.ean = c.getString(1);
        // ts holds milliseconds, so it becomes a Date directly.
        info.date = new Date(c.getLong(2));
        info.lat = c.getDouble(3);
        info.lng = c.getDouble(4);
        info.id_store = c.getInt(5);
        info.store_name = c.getString(6);
        info.url_img = c.getString(7);
        info.title = c.getString(8);
        info.quantity = c.getInt(9);
        info.status = c.getInt(10);
        return info;
    }

    public void updateInfoScanQuantity(final InfoScan info) {
        // Updates by row _id, so only this entry changes even if the same EAN is in other lists.
        Logger.log(TAG, "update " + TABLE_LIST_ENTRY + " set quantity=" + info.quantity + " where _id=" + info.id);
        ContentValues values = new ContentValues();
        values.put("quantity", info.quantity);
        getDb().update(TABLE_LIST_ENTRY, values, "_id=?", new String[] { String.valueOf(info.id) });
    }

    public void updateInfoScanStatus(final InfoScan info) {
        // Like updateInfoScanQuantity, this changes status on this single entry only, matched by
        // its row _id.
        Logger.log(TAG, "update " + TABLE_LIST_ENTRY + " set status=" + info.status + " where _id=" + info.id);
        ContentValues values = new ContentValues();
        values.put("status", info.status);
        getDb().update(TABLE_LIST_ENTRY, values, "_id=?", new String[] { String.valueOf(info.id) });
    }

    public void getInfoScanStatus(final InfoScan info) {
        // Reloads status and quantity from the database into the given InfoScan; the object is
        // left unchanged when its id is not found.
        Cursor c = null;
        try {
            c = getDb().rawQuery("select status,quantity from " + TABLE_LIST_ENTRY + " where _id=?",
                    new String[] { String.valueOf(info.id) });
            if (c.moveToFirst()) {
                info.status = (int) c.getLong(0);
                info.quantity = (int) c.getLong(1);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
    }

    public void resetListStatus(int id_list) {
        // id_list is an int and is joined into the SQL text; every entry of the list becomes
        // status 0.
        getDb().execSQL("update " + TABLE_LIST_ENTRY + " set status=0 where id_list=" + id_list);
    }

    public void populateInfoScan(InfoScan info) {
        Cursor c = null;
        try {
            // Takes title and image from the first entry with this EAN in any list; info is left
            // unchanged when none exists.
            c = getDb().rawQuery("select title,url_img from " + TABLE_LIST_ENTRY + " where ean=?", new String[] { info.ean });
            if (c.moveToFirst()) {
                info.title = c.getString(0);
                info.url_img = c.getString(1);
            }
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        } finally {
            if (c != null) {
                if (!c.isClosed())
                    c.close();
            }
        }
    }

    public Cursor getCursorCart() {
        // Returns an open cursor over carts, newest first; the caller must close it.
        return getDb().query(TABLE_CART, new String[] { "_id", "name", "ts" }, null, null, null, null, "ts desc");
    }

    public Cursor getCursorInfoScan(long id_list, boolean show_qrcode) {
        // show_qrcode false adds ean<>'qrcode' to hide those entries. Both branches use the same
        // column order and newest-first sort, and the caller must close the cursor.
        if (show_qrcode)
            return getDb().query(TABLE_LIST_ENTRY,
                    new String[] { "_id", "ean", "ts", "lat", "lng", "id_store", "store_name", "url_img", "title", "quantity", "status" },
                    "id_list=?", new String[] { String.valueOf(id_list) }, null, null, "ts desc");
        else
            return getDb().query(TABLE_LIST_ENTRY,
                    new String[] { "_id", "ean", "ts", "lat", "lng", "id_store", "store_name", "url_img", "title", "quantity", "status" },
                    "id_list=? and ean<>'qrcode'", new String[] { String.valueOf(id_list) }, null, null, "ts desc");
    }

    public void insertPriceEntry(String ean, LocalPrice price) {
        // Prices taken from a LocalPrice are stored with from_user 0.
        insertPriceEntry(ean, price.getPrice().floatValue(), price.getStore().getIdStore(), 0);
    }

    public void insertPriceEntry(String ean, float price, int id_store, int from_user) {
        Logger.log(TAG, "Adding price " + price + " for product " + ean + " in store " + id_store + " / from_user=" + from_user);
        // Removes any earlier price for this EAN and store, so one price row is kept per pair.
        getDb().delete(TABLE_PRICE, "ean=? and id_store=?", new String[] { ean, String.valueOf(id_store) });
        try {
            mInsertPriceEntry.bindString(1, ean);
            mInsertPriceEntry.bindLong(2, id_store);
            // Scales to an integer: 1.5 becomes 15000. The cast truncates any fraction left after
            // scaling.
            mInsertPriceEntry.bindLong(3, (long) (price * 10000.f));
            mInsertPriceEntry.bindLong(4, new Date().getTime());
            mInsertPriceEntry.bindLong(5, from_user);
            mInsertPriceEntry.executeInsert();
        } catch (SQLException e) {
            Beamy.getInstance().reportExceptionToCapptain(e);
        }
    }

    public float getPriceEntry(String ean, int id_store) {
        mSelectPrice.bindString(1, ean);
        mSelectPrice.bindLong(2, id_store);
        float price = 0.f;
        try {
            // Divides the stored integer back, so 15000 returns 1.5; when there is no row,
            // SQLiteDoneException leaves the price at 0.
            price = mSelectPrice.simpleQueryForLong() / 10000.f;
        } catch (SQLiteDoneException e) {
            //Pas grave s'il n'y a pas de prix
        }
        return price;
    }

    public ArrayList<ScanList> selectList() {
        // Returns every list, history and favorite included, in _id order.
        ArrayList<ScanList> ret = new ArrayList<ScanList>();
        Cursor c = getCursorScanList();
        if (c.moveToFirst()) {
            do {
                ret.add(getScanList(c));
            } while (c.moveToNext());
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return ret;
    }

    public Cursor getCursorScanList() {
        // Open cursor of every list in _id order; the caller must close it.
        return getDb().query(TABLE_LIST, new String[] { "_id", "name" }, null, null, null, null, "_id");
    }

    public Cursor getCursorScanListWithoutHistory() {
        // Excludes the history list (_id 1) and the favorite list whose id the application
        // singleton supplies.
        return getDb().query(TABLE_LIST, new String[] { "_id", "name" }, "_id>1 and _id<>?", new String[] { String.valueOf(Beamy
                .getInstance().getFavoriteListId()) }, null, null, "_id");
    }

    public int getScanListCount() {
        Cursor c = mDb.rawQuery("select count(*) from " + TABLE_LIST, null);
        int count = 0;
        if (c.moveToFirst()) {
            // Subtracts one for the history row that createDb inserts and deleteList never
            // removes; three rows give 2.
            count = c.getInt(0) - 1;
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return count;
    }

    public ScanList getScanList(final Cursor c) {
        // Shows id 1 under the localized history string and "__favorite" under the localized
        // followed-products string; other lists keep their stored name.
        ScanList scanlist = new ScanList();
        scanlist.id = c.getInt(0);
        if (scanlist.id == 1) {
            scanlist.name = mContext.getString(R.string.historique);
        } else {
            scanlist.name = c.getString(1);
            if ("__favorite".equals(scanlist.name)) {
                scanlist.name = mContext.getString(R.string.produits_suivis);
            }
        }
        // Runs the shared count statement for the size; it has no try, so a failure reaches the
        // caller.
        mSelectCountList.bindLong(1, scanlist.id);
        scanlist.size = (int) mSelectCountList.simpleQueryForLong();
        return scanlist;
    }

    public int getListCount(final long id) {
        // Counts entries in list id, 'qrcode' rows included.
        mSelectCountList.bindLong(1, id);
        return (int) mSelectCountList.simpleQueryForLong();
    }

    public int getCartCount() {
        // Like isPodInFavorites, uses mDb directly; returns 0 when the count row is missing.
        Cursor c = mDb.rawQuery("select count(*) from " + TABLE_CART, null);
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        if (c != null) {
            if (!c.isClosed())
                c.close();
        }
        return count;
    }

    public void deleteList(long id) {
        // Always empties the list. The list row itself is deleted only when id > 1, so deleting
        // the history list clears it but keeps it.
        clearList(id);
        if (id > 1) {
            getDb().delete(TABLE_LIST, "_id=?", new String[] { String.valueOf(id) });
        }
    }

    public void clearList(final long id) {
        // Removes every entry of the list and keeps the list row.
        getDb().delete(TABLE_LIST_ENTRY, "id_list=?", new String[] { String.valueOf(id) });
    }

    public void deleteInfoScan(final int id) {
        // Deletes one entry by its row _id.
        getDb().delete(TABLE_LIST_ENTRY, "_id=?", new String[] { String.valueOf(id) });
    }

    public void deleteCartResult(final long id) {
        // Removes one cart by the row id saveCart returned.
        getDb().delete(TABLE_CART, "_id=?", new String[] { String.valueOf(id) });
    }

    public void deleteAllCartResults() {
        // Empties the cart table; getCartCount returns 0 afterwards.
        getDb().execSQL("delete from " + TABLE_CART);
    }
}
