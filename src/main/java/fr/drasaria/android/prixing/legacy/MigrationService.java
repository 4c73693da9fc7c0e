/*
 * Background job that copies shopping lists from an older local database file into the current
 * content provider. onHandleWork first probes the provider, then opens the legacy file through
 * OpenHelper, runs listsMigration, requests a list sync and sets the success flag in
 * MigrationManager. listsMigration walks every legacy list and maps it to a target list id. It
 * turns each entry's barcode into a product or a generic item through the EAN predicates, adds it
 * with its original timestamp and then stamps the list's dates. The legacy database handle sits in
 * a field so the helper methods share it.
 */
package fr.drasaria.android.prixing.legacy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import fr.drasaria.android.prixing.app.BaseIntentService;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import java.io.File;
import java.util.Date;

public class MigrationService extends BaseIntentService {

    private static final int DATABASE_VERSION = 25;
    private static final String DATABASE_NAME = "beamy.db";

    private static final String LOG_TAG = "MigrationService";

    private static final String TABLE_LIST_ENTRY = "list_entry";
    private static final String TABLE_LIST = "list";

    private static final String HISTORY_LIST_NAME = "__history";
    private static final String FAVORITE_LIST_NAME = "__favorite";

    private ContentResolver mContentResolver;
    private ContentManager mContentManager;
    private MigrationManager mMigrationManager;

    private SQLiteDatabase mDb;

    static final int JOB_ID = 1001;

    /**
     * Every enqueue from MigrationManager goes through here with the same JOB_ID.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MigrationService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent work) {

        mContentResolver = getContentResolver();
        mContentManager = ContentManager.get(this);
        mMigrationManager = MigrationManager.get(this);

        log(" *** Starting migration service *** ");

        try {
            // A throwaway query on generic items checks the provider before any migration work; on
            // SQLException the job returns without the success flag, so the next startMigration
            // enqueues it again.
            Cursor c = mContentResolver.query(PrixingContract.GenericItems.CONTENT_URI, GenericItem.Query.PROJECTION, null, null, null);
            CursorUtils.moveToFirst(c);
            CursorUtils.closeQuietly(c);
        } catch (SQLException ex) {
            // The job runs on a worker thread without a Looper, so the toast is shown from the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MigrationService.this, R.string.migration_needs_restart, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        mDb = null;

        // The file is checked first because opening a missing name through a SQLiteOpenHelper
        // creates an empty database, and OpenHelper.onCreate adds no tables to it.
        if (doesDatabaseExist(this, DATABASE_NAME)) {
            OpenHelper openHelper = new OpenHelper(this);
            try {
                mDb = openHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                // ignore
            }
        }

        // A missing or unopenable legacy file still sets the success flag, so the job is not
        // retried on later launches.
        if (mDb == null) {
            log(" *** Impossible to open legacy db *** ");
            mMigrationManager.setMigrationSuccessfull();
            return;
        }

        listsMigration();

        // Sync the newly migrated lists
        ListsSynchronizationManager.get(this).requestListsSynchronization();

        // Also reached when listsMigration stopped early on an SQLException it swallowed, so a
        // partial run is recorded as complete.
        mMigrationManager.setMigrationSuccessfull();

        mDb.close();

        log(" *** Finishing migration service *** ");
    }

    private static boolean doesDatabaseExist(Context context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    /**
     * Each legacy list row yields one target list id. The history row maps to the fixed
     * "__history" id and the favorite row to "__favorites". Any other row gets a new list from
     * List.create, with shouldCreateLists set. Entries are then read by the legacy list _id and
     * added in cursor order.
     */
    private void listsMigration() {

        log("Start of lists migration");

        // Both lookups return -1 when the legacy table has no list with that name or the query
        // throws.
        final long historyId = getListIdByName(HISTORY_LIST_NAME);
        final long favoriteId = getListIdByName(FAVORITE_LIST_NAME);

        Cursor c = null;
        try {
            c = mDb.rawQuery("select _id,name from " + TABLE_LIST, null);
            if (CursorUtils.moveToFirst(c)) {

                do {

                    // List
                    long oldId = c.getLong(0);
                    String name = c.getString(1);
                    String listId = null;
                    boolean shouldCreateLists = false;

                    if (oldId == historyId) {
                        listId = HISTORY_LIST_NAME;
                    } else if (oldId == favoriteId) {
                        // The appended 's' gives "__favorites", which differs from the
                        // "__favorite" name looked up in the legacy table.
                        listId = FAVORITE_LIST_NAME + 's';
                    } else {
                        listId = List.create(null, name, null, 0, true, true, this);
                        // Only lists created here pass shouldCreateLists as true to addItemToList;
                        // history and favorites entries pass false.
                        shouldCreateLists = true;
                    }

                    // A null id from List.create skips that list and all its entries.
                    if (listId != null) {
                        // The range starts inverted, min at the current time in seconds and max at
                        // 0, so real entries narrow it; e.g. entries with ts 1000 and 1500 give
                        // min 1000 and max 1500.
                        long minTimestamp = (new Date().getTime()) / 1000;
                        long maxTimestamp = 0;

                        log("Migrating list " + name);

                        // List entries
                        Cursor c2 = mDb.rawQuery("select ean, ts, url_img, title, quantity, status from " + TABLE_LIST_ENTRY + " where id_list=" + oldId, null);
                        if (CursorUtils.moveToFirst(c2)) {

                            do {
                                String ean = c2.getString(0);
                                long timestamp = c2.getLong(1);
                                int quantity = c2.getInt(4);
                                String productName = c2.getString(3);

                                if (timestamp > maxTimestamp)
                                    maxTimestamp = timestamp;

                                if (timestamp < minTimestamp)
                                    minTimestamp = timestamp;

                                log("List item found: EAN<" + ean + "> TITLE<" + productName + ">");

                                long productId = 0;
                                long genericItemId = 0;

                                // Branches are tested in order: the literal "qrcode" adds nothing,
                                // custom codes and weight codes become generic items named by
                                // title, and any other code becomes a product.
                                if (isQRCode(ean)) {
                                    log("- Skipping QR CODE");
                                } else if (isEanCustom(ean)) {
                                    log("- Custom EAN detected");
                                    GenericItem genericItem = GenericItem.findOrCreateByName(productName, mContentResolver);
                                    genericItemId = genericItem.id;
                                } else if (isEanGeneratedByWeight(ean)) {
                                    // Appending the code keeps weight items with the same title
                                    // apart, e.g. title "Ham" with code 2123456789012 becomes "Ham
                                    // 2123456789012".
                                    productName = productName + " " + ean;
                                    log("- EAN generated by weight TITLE<" + productName + ">");
                                    GenericItem genericItem = GenericItem.findOrCreateByName(productName, mContentResolver);
                                    genericItemId = genericItem.id;
                                } else {
                                    Product product = Product.findByEan(ean, this);
                                    // When no product matches the EAN, a new product row is
                                    // created from the EAN alone.
                                    if (!Product.isValidId(product.id)) {
                                        product = Product.create(ean, this);
                                        productId = product.id;
                                        log("-- Created temporary productId " + productId);
                                    } else {
                                        productId = product.id;
                                        log("-- Found productId " + productId);
                                    }
                                }

                                // At most one of the two ids is set by the branches above; a QR
                                // code leaves both at their initial 0, and nothing is added when
                                // neither passes isValidId.
                                if (Product.isValidId(productId)) {
                                    // The legacy timestamp is passed through so the migrated item
                                    // keeps its original time.
                                    mContentManager.addItemToList(productId, "Product", listId, quantity, null, 0, null, 0, true, shouldCreateLists, timestamp);
                                    log("-- Added new item Product to list " + productId);
                                } else if (GenericItem.isValidId(genericItemId)) {
                                    mContentManager.addItemToList(genericItemId, "GenericItem", listId, quantity, null, 0, null, 0, true, shouldCreateLists, timestamp);
                                    log("-- Added new item GenericItem to list " + genericItemId);
                                }

                            } while (c2.moveToNext());

                            // Reached only when the list had at least one entry, so an empty
                            // legacy list gets no date update.
                            CursorUtils.closeQuietly(c2);

                            // Update list timestamp
                            ContentValues values = new ContentValues();

                            // History and favorites keep their existing created_at; only other
                            // lists take the oldest entry's time.
                            if (List.isNotHistoryOrFavorite(listId)) {
                                // Legacy ts values are treated as seconds (min starts at getTime()
                                // / 1000) and stored as milliseconds, e.g. 1000 becomes 1000000.
                                values.put("created_at", minTimestamp * 1000);
                            }

                            values.put("updated_at", maxTimestamp * 1000);

                            mContentResolver.update(PrixingContract.Lists.buildListUri(listId), values, null, null);

                        }

                    }

                } while (c.moveToNext());

            }
        } catch (SQLException ex) {
            // ignore
        } finally {
            // An SQLException anywhere above ends the walk over the remaining lists; the outer
            // cursor is still closed here.
            CursorUtils.closeQuietly(c);
        }

        log("End of lists migration");

    }

    /**
     * Returns the _id of the first legacy list whose name equals the bound argument, or -1 when
     * none matches or the query throws.
     */
    private long getListIdByName(String name) {

        long id = -1;
        Cursor c = null;

        try {
            c = mDb.rawQuery("select _id from " + TABLE_LIST + " where name=?", new String[]{name});
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error accessing db", e);
        } finally {
            CursorUtils.closeQuietly(c);
        }

        return id;

    }

    private boolean isQRCode(String ean) {
        return "qrcode".equals(ean);
    }

    private float decodePrice(String ean) {

        if (ean == null) return 0f;

        if (ean.length() != 13)
            return 0f;

        try {
            float price = Float.valueOf(ean.substring(7, 12));
            return Float.valueOf(Math.round(price / 6.55957f)) / 100f;
        } catch (NumberFormatException e) {
            return 0f;
        }

    }

    /**
     * Example: "2123456789012" starts with "2", is longer than 8 and is not custom, so it is a
     * weight code; "2123" fails the length test.
     */
    private boolean isEanGeneratedByWeight(String ean) {

        if (ean == null) return false;

        return !isEanCustom(ean)
                &&
                (ean.startsWith("2") || ean.startsWith("02"))
                && ean.length() > 8;

    }

    private boolean isEanCustom(String ean) {

        if (ean == null) return false;

        // && binds tighter than ||, so the length test applies only to the "0200000" prefix; any
        // code starting with "Z" or "2000000" is custom whatever its length.
        return ean.startsWith("Z") || ean.startsWith("2000000") || ean.startsWith("0200000") && ean.length() > 8;

    }

    /**
     * A null code counts as a product code, because both prefix tests return false on null and
     * isQRCode compares with equals.
     */
    public boolean isProductEan(String ean) {
        return !isEanCustom(ean) && !isEanGeneratedByWeight(ean) && !isQRCode(ean);
    }

    private void log(String s) {
    }

    /**
     * Neither callback changes the schema, so the helper opens the legacy file at version 25 as it
     * stands; the existence check in onHandleWork keeps it from running on a missing file.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            return;
        }

    }

}
