/*
 * Defines the list model and the static operations that keep local shopping lists in the content
 * provider in step with the server. Local edits write new values with a per-field change flag of 1
 * and clear "synchronized", then ask the synchronization manager for a sync.
 * prepareSyncJsonFromRow turns a row into an outgoing JSON payload and marks the sent fields 2.
 * processServerResponse applies the server's answer, keeping fields that still carry local
 * changes. Writes go through NotifyingAsyncQueryHandler so that finished updates broadcast a data
 * change, and archiveList builds a hidden copy plus a JSON report for posting.
 */
package fr.drasaria.android.prixing.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import fr.drasaria.android.prixing.ListItemsActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List extends SyncableModel {
    public static final String TYPE_NAME = "List";

    /**
     * Icon URIs that can be picked as a list theme, in display order.
     */
    public static final String[] THEME_ICONS = new String[] {
            "icons://marche.png",
            "icons://travaux.png",
            "icons://librairie.png",
            "icons://multimedia.png",
            "icons://bague.png",
            "icons://naissance.png",
            "icons://shopping.png",
            "icons://voyage.png",
            "icons://cadeaux.png",
            "icons://recette.png",
            "icons://pharma.png",
            "icons://noel.png",
    };

    /**
     * Key used in every provider URI for this list; fromCursor fills it and the three fields below
     * from a Query.PROJECTION row.
     */
    public String uuid;
    public String name;
    public long shopId;

    /**
     * Reserved uuid and icon for the built-in favorites list, which Query.SELECTION_FULL_SYNC and
     * destroyAll leave out.
     */
    public interface Favorites {
        public static final String UUID = "__favorites";
        public static final String ICON = "icons://favorite.png";
    }

    /**
     * Reserved uuid and icon for the built-in history list, excluded from the same queries as
     * favorites.
     */
    public interface History {
        public static final String UUID = "__history";
        public static final String ICON = "icons://history.png";
    }

    /**
     * Runs a full projection query just to test whether any row comes back; the cursor is closed
     * before returning, whatever the result.
     */
    public static boolean exists(String uuid, ContentResolver cr) {
        Cursor cursor = cr.query(PrixingContract.Lists.buildListUri(uuid), Query.PROJECTION, null, null, null);
        boolean rv = !CursorUtils.isEmpty(cursor);
        CursorUtils.closeQuietly(cursor);
        return rv;
    }

    /**
     * Builds the outgoing sync object for the current cursor row, which must use Query.PROJECTION.
     * With all=false, only fields whose change flag hasChanged accepts are included; with
     * all=true, name, icon and shop_id are always sent. Each included field's flag is set to 2 on
     * the local row. For example, if only the name was edited, the result is {uuid, name} and the
     * row gets name_changed=2. Deletion is sent only when both changed and deleted equals 1.
     */
    public static JSONObject prepareSyncJsonFromRow(Cursor cursor, boolean all, Context context) {
        JSONObject json = new JSONObject();
        try {
            ContentValues values = new ContentValues();
            String uuid = cursor.getString(Query.UUID);
            // An empty uuid is left out of the payload, but the local update below still uses it
            // to build the row URI.
            if (! TextUtils.isEmpty(uuid)) {
                json.put("uuid", uuid);
            }
            if (hasChanged(cursor, Query.NAME_CHANGED) || all) {
                json.put("name", cursor.getString(Query.NAME));
                values.put("name_changed", 2);
            }
            if (hasChanged(cursor, Query.ICON_CHANGED) || all) {
                json.put("icon", cursor.getString(Query.ICON));
                values.put("icon_changed", 2);
            }
            if (hasChanged(cursor, Query.SHOP_ID_CHANGED) || all) {
                json.put("shop_id", cursor.getLong(Query.SHOP_ID));
                values.put("shop_id_changed", 2);
            }
            if (hasChanged(cursor, Query.DELETED_CHANGED) && cursor.getLong(Query.DELETED) == 1) {
                json.put("deleted", 1);
                values.put("deleted_changed", 2);
            }
            // The row is written only when at least one flag was recorded, so an unchanged row
            // causes no provider update.
            if (values.size() > 0) {
                context.getContentResolver().update(PrixingContract.Lists.buildListUri(uuid), values, null, null);
            }
        } catch (JSONException e) {
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
        return json;
    }

    /**
     * Applies one list object from the server. A deletion removes the list row and all its items.
     * Otherwise each field is taken from the server only if the local row has no pending change
     * for it, and "synchronized" ends at 1 only when no local change remains. An unknown uuid is
     * inserted as a new list, and when notify is set a system notification opens it.
     */
    public static void processServerResponse(JSONObject response, boolean notify, Context context) {
        Cursor cursor = null;
        try {
            String uuid = response.getString("uuid");
            boolean deleted = false;
            if (response.has("deleted") && response.getLong("deleted") == 1) {
                deleted = true;
            }

            // Server deletions are physical deletes, not the soft deleted=1 flag used for
            // signed-in local deletes.
            if (deleted) {
                context.getContentResolver().delete(PrixingContract.Lists.buildListUri(uuid), null, null);
                context.getContentResolver().delete(PrixingContract.ListItems.buildListItemUriByListUuid(uuid), null, null);

            } else {
                boolean allSynchronized = true;
                ContentValues values = new ContentValues();
                // Owner and users are always overwritten, and set to null when missing, so sharing
                // data comes from the server alone.
                if (response.has("owner")) {
                    values.put("owner", response.getJSONObject("owner").toString());
                } else {
                    values.putNull("owner");
                }

                if (response.has("users")) {
                    values.put("users", response.getJSONArray("users").toString());
                } else {
                    values.putNull("users");
                }

                // When the server reports a legacy_uuid that still exists locally, the local row
                // is found under that old uuid instead of the new one.
                String lookupUuid = uuid;
                if (response.has("legacy_uuid") && exists(response.getString("legacy_uuid"), context.getContentResolver())) {
                    lookupUuid = response.getString("legacy_uuid");
                }
                cursor = context.getContentResolver().query(PrixingContract.Lists.buildListUri(lookupUuid), Query.PROJECTION, null, null, null);
                if (CursorUtils.moveToFirst(cursor)) {
                    // A field with a pending local edit keeps its local value and blocks full
                    // synchronization, so the edit is sent again on the next pass.
                    if (! hasChanged(cursor, Query.NAME_CHANGED)) {
                        values.put("name", response.getString("name"));
                        values.put("name_changed", 0);
                    } else {
                        allSynchronized = false;
                    }
                    if (! hasChanged(cursor, Query.ICON_CHANGED)) {
                        if (response.has("icon")) {
                            values.put("icon", response.getString("icon"));
                        } else {
                            values.putNull("icon");
                        }
                        values.put("icon_changed", 0);
                    } else {
                        allSynchronized = false;
                    }
                    if (! hasChanged(cursor, Query.SHOP_ID_CHANGED)) {
                        values.put("shop_id", response.getLong("shop_id"));
                        values.put("shop_id_changed", 0);
                    } else {
                        allSynchronized = false;
                    }
                    // A pending local delete also keeps the row unsynchronized, even though no
                    // deleted value is written here.
                    if (hasChanged(cursor, Query.DELETED_CHANGED)) {
                        allSynchronized = false;
                    }

                    // updated_at is set to the device's current time, not to the server's u_at, so
                    // every accepted response moves the list up in ORDER_UPDATE.
                    values.put("updated_at", new Date().getTime());
                    values.put("synchronized", allSynchronized ? 1 : 0);

                    // With a legacy_uuid, the update targets the legacy row and writes the server
                    // uuid into it, renaming the list in place; the items still stored under the
                    // legacy uuid are then deleted.
                    if (response.has("legacy_uuid")) {
                        String legacyUuid = response.getString("legacy_uuid");
                        values.put("uuid", uuid);
                        context.getContentResolver().update(PrixingContract.Lists.buildListUri(legacyUuid), values, null, null);
                        context.getContentResolver().delete(PrixingContract.ListItems.buildListItemUriByListUuid(legacyUuid), null, null);
                    } else {
                        context.getContentResolver().update(PrixingContract.Lists.buildListUri(uuid), values, null, null);
                    }

                } else {
                    // No local row: the server copy is inserted as already synchronized, with no
                    // change flags set.
                    values.put("uuid", uuid);
                    values.put("synchronized", 1);
                    values.put("name", response.getString("name"));
                    if (response.has("icon")) {
                        values.put("icon", response.getString("icon"));
                    }
                    values.put("shop_id", response.getLong("shop_id"));
                    // Server times are multiplied by 1000, from seconds to the milliseconds used
                    // locally; c_at = 1500 becomes created_at = 1500000.
                    values.put("created_at", response.getLong("c_at") * 1000);
                    values.put("updated_at", response.getLong("u_at") * 1000);
                    Uri listUri = context.getContentResolver().insert(PrixingContract.Lists.CONTENT_URI, values);
                    if (listUri != null && notify) {
                        // The inserted row's _id, read from the last segment of the returned URI,
                        // serves as both the notification id and the PendingIntent request code;
                        // an insert URI ending in "42" gives id 42. Distinct codes keep one list's
                        // intent extras from replacing another's under FLAG_UPDATE_CURRENT.
                        long id = Long.valueOf(listUri.getLastPathSegment()).longValue();
                        Intent resultIntent = new Intent(context, ListItemsActivity.class).putExtra("fr.drasaria.beamy.extra.LIST_UUID", uuid);
                        // FLAG_ACTIVITY_CLEAR_TOP makes tapping the notification reuse an existing
                        // ListItemsActivity on the back stack instead of stacking a new one on top
                        // of it.
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.stat_notify_prixing)
                                .setTicker(context.getResources().getString(R.string.new_list_incoming))
                                .setContentTitle(context.getResources().getString(R.string.new_list_incoming))
                                .setContentText(response.getString("name"));

                        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = mBuilder.setContentIntent(resultPendingIntent)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .build();
                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify((int)id, notification);
                    }
                }
                // The cursor is only opened in the non-deleted branch; on that path it is closed
                // here, and the catch below closes it if JSON parsing fails first.
                CursorUtils.closeQuietly(cursor);
            }

        } catch (JSONException e) {
            CursorUtils.closeQuietly(cursor);
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
    }

    /**
     * Creates a list, adding " (n)" to the name if a list with this name already exists.
     *
     * @return list uuid, or null for a legacy list whose name is already taken
     */
    public static String create(String uuid, String name, String icon, long shopId, boolean createItemToSync, boolean legacy, Context context) {
        // Finds a free name by querying non-deleted lists for the candidate and appending a
        // counter on each hit. For "Courses" taken and "Courses (2)" taken, the loop tries
        // "Courses (2)", then "Courses (3)", and stops at the first name with no match. Legacy
        // creation gives up with null on the first collision instead of renaming.
        boolean exists = true;
        int i = 2;
        String listName = name;
        while (exists) {
            Cursor cursor = context.getContentResolver().query(PrixingContract.Lists.CONTENT_URI, Query.PROJECTION, Query.SELECTION_NAME, new String[] { listName }, null);
            if (CursorUtils.moveToFirst(cursor)) { // there's already a list with this name, let's add (i) to the name

                if (legacy) {
                    CursorUtils.closeQuietly(cursor);
                    return null;
                }

                exists = true;
                listName = name + " (" + i + ")";
                i++;

            } else {
                exists = false;
            }

            CursorUtils.closeQuietly(cursor);
        }

        ContentValues listValues = new ContentValues();
        // A caller-supplied uuid is used unchanged; only a generated uuid gets the legacy prefix,
        // whose 8 characters replace the first 8 of the generated value.
        if (uuid == null) {
            uuid = SyncableModel.generateUuid();
            if (legacy) {
                // Replace start of uuid with "legacy00"
                uuid = "legacy00" + uuid.substring(8);
            }
        }

        // createItemToSync=true stores the list as unsynchronized with all three change flags at 1
        // so the next sync uploads it; false stores it as already synchronized with flags at 0.
        listValues.put("synchronized", createItemToSync ? 0 : 1);
        listValues.put("name", listName);
        listValues.put("name_changed", createItemToSync ? 1 : 0);
        listValues.put("icon", icon);
        listValues.put("icon_changed", createItemToSync ? 1 : 0);
        listValues.put("shop_id", shopId);
        listValues.put("shop_id_changed", createItemToSync ? 1 : 0);
        listValues.put("uuid", uuid);

        // Give history and favorites lists fixed creation dates
        if (TextUtils.equals(History.UUID, uuid)) {
            listValues.put("created_at", 0);
        }
        if (TextUtils.equals(Favorites.UUID, uuid)) {
            listValues.put("created_at", 1);
        }

        // Timestamps are added after the fixed created_at values above are put in the same
        // ContentValues.
        ContentHelper.addTimestamps(listValues);
        context.getContentResolver().insert(PrixingContract.Lists.CONTENT_URI, listValues);
        // The insert runs on the calling thread, so the broadcast and sync request happen only
        // after the row exists.
        Synchronizer.sendDataChangedBroadcast(context, 18);
        ListsSynchronizationManager.get(context).requestListsSynchronization();

        return uuid;
    }

    /**
     * Anonymous users have nothing to sync, so the list and its items are removed outright.
     * Signed-in users get a soft delete: the list row is flagged deleted with a pending change and
     * left for the server, while its items stay in place. Both paths run asynchronously through
     * the broadcasting handler.
     */
    public static void delete(String uuid, Context context) {
        NotifyingAsyncQueryHandler asyncQueryHandler = buildNotifyingAsyncQueryHandler(context);

        if (UserManager.get(context).isAnonymous()) {
            asyncQueryHandler.startDelete(PrixingContract.Lists.buildListUri(uuid));
            asyncQueryHandler.startDelete(PrixingContract.ListItems.buildListItemUriByListUuid(uuid));

        } else {
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            values.put("deleted_changed", 1);
            values.put("synchronized", 0);
            asyncQueryHandler.startUpdate(PrixingContract.Lists.buildListUri(uuid), values);
        }
        // Clear checked in list, if needed
        if (TextUtils.equals(uuid, DeviceManager.get(context).getCheckedInListUuid())) {
            DeviceManager.get(context).checkOutList();
        }
    }

    /**
     * Same split as delete, but for the list's items only: anonymous users lose the items
     * physically, while signed-in users get them flagged deleted and unsynchronized.
     */
    public static void deleteAllItems(String listUuid, Context context) {
        NotifyingAsyncQueryHandler asyncQueryHandler = buildNotifyingAsyncQueryHandler(context);

        if (UserManager.get(context).isAnonymous()) {
            asyncQueryHandler.startDelete(PrixingContract.ListItems.buildListItemUriByListUuid(listUuid));

        } else {
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            values.put("deleted_changed", 1);
            values.put("synchronized", 0);
            asyncQueryHandler.startUpdate(PrixingContract.ListItems.buildListItemUriByListUuid(listUuid), values);
        }
        // Clear checked in list, if needed
        if (TextUtils.equals(listUuid, DeviceManager.get(context).getCheckedInListUuid())) {
            DeviceManager.get(context).checkOutList();
        }
    }

    /**
     * Crossing or uncrossing touches only items in the opposite state that are not deleted and
     * have a positive quantity. With cross=true the selection matches crossed=0, so already
     * crossed items keep their current flags. Each matched item is marked changed and
     * unsynchronized.
     */
    public static void crossAllItems(String listUuid, boolean cross, Context context) {
        NotifyingAsyncQueryHandler asyncQueryHandler = buildNotifyingAsyncQueryHandler(context);
        ContentValues values = new ContentValues();
        values.put("crossed", cross ? 1 : 0);
        values.put("crossed_changed", 1);
        values.put("synchronized", 0);
        asyncQueryHandler.startUpdate(PrixingContract.ListItems.CONTENT_URI, values, "list_uuid=? AND crossed=" + (cross ? "0" : "1") + " AND quantity>0 AND deleted=0", new String[] { listUuid });
    }

    /**
     * Removes the list's items physically, whatever the user type, without any deleted flag for
     * the server.
     */
    public static void destroyItems(String listUuid, Context context) {
        NotifyingAsyncQueryHandler asyncQueryHandler = buildNotifyingAsyncQueryHandler(context);
        asyncQueryHandler.startDelete(PrixingContract.ListItems.buildListItemUriByListUuid(listUuid));
    }

    /**
     * Runs synchronously and removes every list except history and favorites, including
     * soft-deleted ones, together with their items. Nothing here broadcasts a change or requests
     * synchronization.
     */
    public static void destroyAll(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(PrixingContract.Lists.CONTENT_URI, Query.PROJECTION, Query.SELECTION_NOT_HISTORY_OR_FAVORITES, null, null);
        if (CursorUtils.moveToFirst(cursor)) {
            do {
                String listUuid = cursor.getString(Query.UUID);
                contentResolver.delete(PrixingContract.Lists.buildListUri(listUuid), null, null);
                contentResolver.delete(PrixingContract.ListItems.buildListItemUriByListUuid(listUuid), null, null);

            } while (cursor.moveToNext());
        }
        CursorUtils.closeQuietly(cursor);
    }

    /**
     * Renames a list through a chain of asynchronous count queries. The cookie carries the suffix
     * counter: 1 means the bare name, n > 1 means "name (n)". Each query counts non-deleted lists
     * with the candidate name, excluding this list's own uuid, so keeping the current name never
     * collides. The first candidate with a count of 0 is written with name_changed=1, and that
     * update triggers the broadcast and sync request.
     */
    public static void updateName(final String uuid, final String name, final Context context) {
        final NotifyingAsyncQueryHandler asyncQueryHandler = new NotifyingAsyncQueryHandler(context.getContentResolver());
        asyncQueryHandler.setQueryListener(new NotifyingAsyncQueryHandler.AsyncQueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                Integer i = (Integer)cookie;
                String listName = i == 1 ? name : (name + " (" + i + ")");
                int count = 0;
                // An empty cursor leaves count at 0, which counts as free.
                if (CursorUtils.moveToFirst(cursor)) {
                    count = cursor.getInt(0);
                }
                // A name is treated as taken when another non-deleted list already has it. For
                // example, if another list is named "X", the next query checks "X (2)"; if that
                // returns 0, the list becomes "X (2)".
                if (count > 0) {
                    // The next candidate is rebuilt from the original name, not from listName, so
                    // suffixes do not pile up as "X (2) (3)".
                    asyncQueryHandler.startQuery(0, (i + 1), PrixingContract.Lists.CONTENT_URI, List.Query.PROJECTION_COUNT, List.Query.SELECTION_NAME + " AND uuid!=?", new String[] { name + " (" + (i + 1) + ")", uuid }, null);

                } else {
                    ContentValues values = new ContentValues();
                    values.put("name", listName);
                    values.put("name_changed", 1);
                    values.put("synchronized", 0);
                    asyncQueryHandler.startUpdate(PrixingContract.Lists.buildListUri(uuid), values);
                }

                CursorUtils.closeQuietly(cursor);
            }

            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {

            }

            @Override
            public void onUpdateComplete(int token, Object cookie, int result) {
                Synchronizer.sendDataChangedBroadcast(context, 18);
                ListsSynchronizationManager.get(context).requestListsSynchronization();
            }

            @Override
            public void onDeleteComplete(int token, Object cookie, int result) {
            }
        });
        // Starts the chain with cookie 1, the bare name; token 0 is used for every query in the
        // chain.
        asyncQueryHandler.startQuery(0, 1, PrixingContract.Lists.CONTENT_URI, Query.PROJECTION_COUNT, Query.SELECTION_NAME + " AND uuid!=?", new String[] { name, uuid }, null);
    }

    /**
     * Writes the icon as a pending local change; completion broadcasts and requests a lists sync
     * through the shared handler.
     */
    public static void updateLogo(String uuid, String icon, Context context) {
        NotifyingAsyncQueryHandler asyncQueryHandler = buildNotifyingAsyncQueryHandler(context);
        ContentValues values = new ContentValues();
        values.put("icon", icon);
        values.put("icon_changed", 1);
        values.put("synchronized", 0);
        asyncQueryHandler.startUpdate(PrixingContract.Lists.buildListUri(uuid), values);
    }

    /**
     * Same pattern as updateLogo, for the shop id.
     */
    public static void updateShopId(String uuid, long shopId, Context context) {
        NotifyingAsyncQueryHandler asyncQueryHandler = buildNotifyingAsyncQueryHandler(context);
        ContentValues values = new ContentValues();
        values.put("shop_id", shopId);
        values.put("shop_id_changed", 1);
        values.put("synchronized", 0);
        asyncQueryHandler.startUpdate(PrixingContract.Lists.buildListUri(uuid), values);
    }

    /**
     * Writes users without any change flag or synchronized reset, and passes no listener, so none
     * of the completion callbacks that broadcast and request synchronization are attached.
     */
    public static void updateSharing(String uuid, String users, Context context) {
        ContentValues values = new ContentValues();
        values.put("users", users);
        NotifyingAsyncQueryHandler asyncQueryHandler = new NotifyingAsyncQueryHandler(context.getContentResolver(), null);
        asyncQueryHandler.startUpdate(PrixingContract.Lists.buildListUri(uuid), values);
    }

    /**
     * Builds the handler used by most writes here. A finished update broadcasts a data change and
     * requests a lists sync; a finished delete only broadcasts; finished queries and inserts do
     * nothing.
     */
    public static NotifyingAsyncQueryHandler buildNotifyingAsyncQueryHandler(final Context context) {
        return new NotifyingAsyncQueryHandler(context.getContentResolver(), new NotifyingAsyncQueryHandler.AsyncQueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {

            }

            @Override
            public void onInsertComplete(int i, Object o, Uri uri) {
            }

            @Override
            public void onUpdateComplete(int i, Object o, int rowsUpdated) {
                Synchronizer.sendDataChangedBroadcast(context, 18);
                ListsSynchronizationManager.get(context).requestListsSynchronization();
            }

            @Override
            public void onDeleteComplete(int i, Object o, int rowsDeleted) {
                Synchronizer.sendDataChangedBroadcast(context, 18);
            }
        });
    }

    /**
     * Reads from the cursor's current row, so the caller must have positioned it on a row built
     * with Query.PROJECTION.
     */
    public static List fromCursor(Cursor cursor) {
        List list = new List();
        list.uuid = cursor.getString(List.Query.UUID);
        list.name = cursor.getString(List.Query.NAME);
        list.shopId = cursor.getLong(List.Query.SHOP_ID);
        return list;
    }

    /**
     * TextUtils.equals accepts null, so a null uuid counts as neither history nor favorites and
     * returns true.
     */
    public static boolean isNotHistoryOrFavorite(String listUuid) {
        return ! (TextUtils.equals(listUuid, History.UUID) || TextUtils.equals(listUuid, Favorites.UUID));
    }

    public static boolean isHistory(String listUuid) {
        return TextUtils.equals(listUuid, History.UUID);
    }

    /**
     * Returns the most recently updated list, other than history and favorites.
     * If there is no list, create one and return it.
     */
    public static List getDefaultList(Context context) {
        List list = null;
        Cursor listCursor = context.getContentResolver().query(PrixingContract.Lists.CONTENT_URI, Query.PROJECTION, Query.SELECTION_FULL_SYNC, null, Query.ORDER_UPDATE);
        if (CursorUtils.moveToFirst(listCursor)) {
            list = List.fromCursor(listCursor);
        } else {
            list = new List();
            list.name = context.getString(R.string.my_list);
            list.uuid = List.create(null, list.name, "icons://shopping.png", 0, true, false, context);
        }
        CursorUtils.closeQuietly(listCursor);

        return list;
    }

    /*********************************************************************
     * Archive a list and send it to the server
     *********************************************************************/

    public static class ArchiveListAndSendReport extends AsyncTask<Void , Void, Boolean> {

        /**
         * Fields captured at construction and used on both the background thread and the UI
         * thread.
         */
        private String mListUuid;
        private boolean mShouldDelete;
        private Context mContext;

        public ArchiveListAndSendReport(String listUuid, boolean delete, Context context) {
            mListUuid = listUuid;
            mShouldDelete = delete;
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Archiving and posting the report run off the main thread; the result is always true,
            // so onPostExecute takes the same path whatever the post does.
            JSONObject list = archiveList(mListUuid, mContext);
            PrixingApplication.getInstance().getApiRunner().postTrace(List.TYPE_NAME, 0L, list.toString());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread after the report is posted. When deletion was requested the
            // list goes through the normal delete path; otherwise all its items are uncrossed, so
            // the list is ready for reuse.
            if (mShouldDelete) {
                List.delete(mListUuid, mContext);
            } else {
                ListItem.updateAllCrossed(mListUuid, false, mContext);
            }
        }
    }

    /**
     * Makes a hidden copy of the list and its eligible items, then returns a JSON report of the
     * original. The copy gets a new uuid and is stored with deleted=1 and synchronized=1, so it is
     * neither displayed nor sent by the sync pass. If the list is not found, an empty JSON object
     * is returned and nothing is inserted.
     */
    public static JSONObject archiveList(String listUuid, Context context) {
        JSONObject jsonList = new JSONObject();
        JSONArray jsonListItems = new JSONArray();

        ContentResolver contentResolver = context.getContentResolver();

        // Get list
        Cursor listCursor = contentResolver.query(PrixingContract.Lists.buildListUri(listUuid), List.Query.PROJECTION, null, null, null);
        if (CursorUtils.moveToFirst(listCursor)) {
            List list = List.fromCursor(listCursor);

            // Create an archive copy of the list, marked as deleted
            String newListUuid = SyncableModel.generateUuid();
            ContentValues listValues = new ContentValues();
            listValues.put("uuid", newListUuid);
            listValues.put("name", list.name);
            listValues.put("deleted", 1);
            listValues.put("synchronized", 1);
            contentResolver.insert(PrixingContract.Lists.CONTENT_URI, listValues);

            try {
                // The report carries the original uuid, not the archive copy's uuid.
                jsonList.put("uuid", listUuid);
                jsonList.put("name", list.name);
                jsonList.put("shop_id", list.shopId);
            } catch (JSONException e) {
                PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }

            // Get list's items
            Cursor listItemsCursor = contentResolver.query(PrixingContract.ListItems.buildListItemUriByListUuid(listUuid), ListItem.Query.PROJECTION_SIMPLE, "ListItems.deleted=0", null, "updated_at");
            if (CursorUtils.moveToFirst(listItemsCursor)) {
                // index counts only the items kept in the report. With items A (quantity 0), B (a
                // Product) and C (a GenericItem), A is skipped, B gets order 1 and C gets order 2.
                int index = 1;
                do {
                    ListItem listItem = ListItem.fromSimpleCursor(listItemsCursor);

                    // Keep item only if quantity > 0 and it is a generic item or a product
                    if (listItem.quantity > 0 && (TextUtils.equals("GenericItem", listItem.resourceType) || TextUtils.equals("Product", listItem.resourceType))) {
                        // Save list item in the archive list
                        listValues.clear();
                        // listValues is cleared and reused for each item row, so no list column is
                        // carried into item inserts.
                        listValues.put("uuid", SyncableModel.generateUuid());
                        listValues.put("list_uuid", newListUuid);
                        listValues.put("type", listItem.resourceType);
                        listValues.put("item_id", listItem.resourceId);
                        listValues.put("deleted", 1); // Mark as deleted so that it won't be displayed
                        listValues.put("synchronized", 1);
                        contentResolver.insert(PrixingContract.ListItems.CONTENT_URI, listValues);

                        // Build report
                        JSONObject jsonListItem = new JSONObject();
                        try {
                            jsonListItem.put("qtt", listItem.quantity);
                            if (TextUtils.equals(listItem.resourceType, "GenericItem")) {
                                GenericItem genericItem = GenericItem.find(listItem.resourceId, contentResolver);
                                // A generic item is identified by its uuid only when it already
                                // has one and is synchronized; otherwise its name is sent, and
                                // with neither value the entry holds just quantity and order.
                                if ( ! TextUtils.isEmpty(genericItem.uuid) && genericItem.isSynchronized) {
                                    jsonListItem.put("generic_uuid", genericItem.uuid);
                                } else if ( ! TextUtils.isEmpty(genericItem.name)) {
                                    jsonListItem.put("name", genericItem.name);
                                }
                            } else {
                                // Products are identified by resource type and id rather than by
                                // uuid.
                                jsonListItem.put("rtp", listItem.resourceType);
                                jsonListItem.put("rid", listItem.resourceId);
                            }
                            jsonListItem.put("order", index++);
                            jsonListItems.put(jsonListItem);

                        } catch (JSONException e) {
                            PrixingApplication.getInstance().reportExceptionToCapptain(e);
                        }
                    }

                } while (listItemsCursor.moveToNext());
            }
            CursorUtils.closeQuietly(listItemsCursor);

            try {
                // The items array is attached even when it is empty, so a found list always has a
                // list_items key.
                jsonList.put("list_items", jsonListItems);
            } catch (JSONException e) {
                PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }
        }
        CursorUtils.closeQuietly(listCursor);

        return jsonList;
    }

    /*********************************************************************
     * LIST QUERY
     *********************************************************************/

    public interface Query {

        String ORDER_TIME = "created_at";
        String ORDER_NAME = "name";
        /**
         * Sorts by the CNT alias defined in PROJECTION_COUNT_ITEMS, so it only works with a
         * projection that includes that subquery.
         */
        String ORDER_COUNT = "CNT DESC, updated_at DESC";
        String ORDER_UPDATE = "updated_at DESC";

        String SELECTION = "deleted=0";
        String SELECTION_NOT_SYNCHRONIZED = "synchronized=0";
        /**
         * Repeats the literal uuids of History and Favorites; a change to those constants must be
         * made here too.
         */
        String SELECTION_FULL_SYNC = "uuid!='__history' AND uuid!='__favorites' AND deleted=0";
        String SELECTION_NOT_HISTORY_OR_FAVORITES = "uuid!='__history' AND uuid!='__favorites'";
        String SELECTION_NAME = "name=? AND deleted=0";

        /**
         * Correlated subquery giving each list the number of items still to buy: not deleted,
         * quantity above zero, not crossed.
         */
        String PROJECTION_COUNT_ITEMS = "(SELECT COUNT(*) FROM ListItems WHERE list_uuid=Lists.uuid AND deleted=0 AND quantity>0 AND crossed=0) AS CNT";

        /**
         * Single-column count read with cursor.getInt(0) in updateName.
         */
        String[] PROJECTION_COUNT   = new String[] { "COUNT(*)" };

        /**
         * The index constants below are positions in this array; inserting or reordering a column
         * without updating them makes every Query index read the wrong field.
         */
        String[] PROJECTION         = new String[] { "_id", "uuid", "name", "name_changed", "icon", "icon_changed", "deleted", "deleted_changed", "shop_id", "shop_id_changed", "updated_at", Query.PROJECTION_COUNT_ITEMS, "users", "owner" };

        static final int ID                 = 0;
        static final int UUID               = 1;
        static final int NAME               = 2;
        static final int NAME_CHANGED       = 3;
        static final int ICON               = 4;
        static final int ICON_CHANGED       = 5;
        static final int DELETED            = 6;
        static final int DELETED_CHANGED    = 7;
        static final int SHOP_ID       = 8;
        static final int SHOP_ID_CHANGED    = 9;
        static final int UPDATED_AT         = 10;
        /**
         * Reads the CNT subquery result, not a stored column.
         */
        static final int ITEMS_COUNT        = 11;
        static final int USERS              = 12;
        static final int OWNER              = 13;
    }
}
