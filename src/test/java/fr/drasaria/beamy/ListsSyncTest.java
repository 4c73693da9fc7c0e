/*
 * Robolectric tests of lists synchronisation with the back end and of the screens that rely on it.
 * They cover pushing lists and items made on the device, pulling the server's lists and generic
 * items the device lacks, crossed flags, sharing, user and product searches, server associations,
 * and migrating an older database at start. The server side is host.backEnd.store, a store of JSON
 * rows that tests seed and read back; the device side is read through the content provider with
 * DeviceSyncTest.first. Sync tests sign in with signIn, make a local list with newListWithMilk,
 * then call sync, which requests a sync, moves the main looper past its delay and runs the queued
 * jobs. Migration tests write rows into the older database and close it before the jobs run.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.drasaria.android.prixing.GenericItemAssociationsActivity;
import fr.drasaria.android.prixing.ListItemActivity;
import fr.drasaria.android.prixing.ListShareActivity;
import fr.drasaria.android.prixing.ListShareCreateActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.widget.SearchView;

@RunWith(RobolectricTestRunner.class)
public class ListsSyncTest {
    @Rule
    public Host host = new Host();

    /**
     * The test application serves as the context for models, managers and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aListMadeOfflineReachesTheServerAndTheServersListsArrive() throws Exception {
        // User 2 is a signed-in user whose data goes to the server, unlike user 3 below.
        signIn(2);
        // The local list holds product 101 with quantity 3 and has not been sent yet.
        String uuid = newListWithMilk("Party");
        // A list owned by user 2 that exists only on the server, with one item: product 102,
        // quantity 2, not crossed.
        host.backEnd.store.add("lists", new JSONObject().put("uuid", "0b5e2a10-1111-4000-8000-000000000001")
                .put("owner", 2).put("name", "From the web").put("shop_id", 0).put("c_at", 1704067200)
                .put("u_at", 1704067200).put("users", new JSONArray()));
        host.backEnd.store.add("list_items", new JSONObject().put("uuid", "0b5e2a10-2222-4000-8000-000000000002")
                .put("list_uuid", "0b5e2a10-1111-4000-8000-000000000001").put("rtp", "Product").put("rid", 102)
                .put("crs", 0).put("qtt", 2));

        sync();
        // The pulled item's quantity is polled until it arrives, selected by its list uuid, item
        // id and type.
        Host.waitFor(() -> "2".equals(DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "quantity",
                "list_uuid='0b5e2a10-1111-4000-8000-000000000001' AND item_id=102 AND type='Product'")));

        // The pushed list and its item must carry the local name, the owner, product 101 and
        // quantity 3.
        JSONObject list = host.backEnd.store.first("lists", "uuid", uuid);
        assertEquals("Party", list.getString("name"));
        assertEquals(2, list.getLong("owner"));
        JSONObject item = host.backEnd.store.first("list_items", "list_uuid", uuid);
        assertEquals("Product", item.getString("rtp"));
        assertEquals(101, item.getLong("rid"));
        assertEquals(3, item.getInt("qtt"));
        assertEquals("From the web", DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "name",
                "uuid='0b5e2a10-1111-4000-8000-000000000001'"));
        // After a successful push the local list is flagged as synchronised.
        assertEquals("1", DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "synchronized", "uuid='" + uuid + "'"));
    }

    @Test
    public void aGenericItemThatTheDeviceLacksIsFetchedByItsUuid() throws Exception {
        signIn(2);
        // The server list holds one generic item given only by a uuid that no local generic item
        // has.
        host.backEnd.store.add("lists", new JSONObject().put("uuid", "0b5e2a10-3333-4000-8000-000000000003")
                .put("owner", 2).put("name", "Bakery").put("shop_id", 0).put("c_at", 1704067200)
                .put("u_at", 1704067200).put("users", new JSONArray()));
        host.backEnd.store.add("list_items", new JSONObject().put("uuid", "0b5e2a10-4444-4000-8000-000000000004")
                .put("list_uuid", "0b5e2a10-3333-4000-8000-000000000003").put("rtp", "GenericItem")
                .put("rid", "5d7b2a6e-0000-4000-8000-000000000099").put("crs", 0).put("qtt", 1));

        sync();
        Host.waitFor(() -> DeviceSyncTest.first(PrixingContract.GenericItems.CONTENT_URI, "name",
                "uuid='5d7b2a6e-0000-4000-8000-000000000099'") != null);

        // The item's name can only come from the back end's generic items, so a stored name shows
        // it was fetched by uuid.
        assertEquals("Wholemeal bread", DeviceSyncTest.first(PrixingContract.GenericItems.CONTENT_URI, "name",
                "uuid='5d7b2a6e-0000-4000-8000-000000000099'"));
        assertEquals("GenericItem", DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "type",
                "list_uuid='0b5e2a10-3333-4000-8000-000000000003'"));
    }

    @Test
    public void aTickedItemIsKeptOnTheDeviceAndReachesTheServer() throws Exception {
        signIn(2);
        String uuid = newListWithMilk("Market");
        // The first sync pushes the item, which gives the server a row to update later.
        sync();
        Host.waitFor(() -> host.backEnd.store.first("list_items", "list_uuid", uuid) != null);
        // The item's own uuid is kept to cross it and to find it on the server.
        String item = DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "uuid", "list_uuid='" + uuid + "'");

        ListItem.updateCrossed(item, true, app);
        Host.settle();
        // The lists sync runs at most once in 5 s of wall time (ListsSynchronizationManager).
        Thread.sleep(5000);
        // The second sync must send the crossed flag; optInt reads 0 while the field is missing.
        sync();
        Host.waitFor(() -> host.backEnd.store.first("list_items", "uuid", item).optInt("crs") == 1);

        assertEquals(1, host.backEnd.store.first("list_items", "uuid", item).getInt("crs"));
        // The local row stays crossed after the sync.
        assertEquals("1", DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "crossed", "uuid='" + item + "'"));
    }

    @Test
    public void aUserWhoseEmailIsNotConfirmedIsNotSynced() throws Exception {
        // User 3 is the one whose email is unconfirmed.
        signIn(3);
        String uuid = newListWithMilk("Unconfirmed");
        sync();
        // Nothing is expected to arrive, so the test only settles instead of waiting on a
        // condition.
        Host.settle();

        assertTrue(host.backEnd.store.all("lists").isEmpty());
        // The local list stays flagged as not synchronised.
        assertEquals("0", DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "synchronized", "uuid='" + uuid + "'"));
    }

    @Test
    public void sharingAListKeepsTheUsersThatTheServerReturns() throws Exception {
        signIn(2);
        String uuid = newListWithMilk("Shared");
        sync();
        // The list must exist on the server before it can be shared.
        Host.waitFor(() -> host.backEnd.store.first("lists", "uuid", uuid) != null);

        Intent intent = new Intent(app, ListShareActivity.class).putExtra(ListShareActivity.EXTRA_LIST_UUID, uuid);
        Activity share = Robolectric.buildActivity(ListShareActivity.class, intent).setup().get();
        // Request code 5463 with a user as JSON is the result the share screen expects from its
        // user picker.
        shadowOf(share).callOnActivityResult(5463, Activity.RESULT_OK, new Intent().putExtra(
                ListShareActivity.EXTRA_USER_JSON, "{\"id\":3,\"first_name\":\"Hugo\",\"last_name\":\"Bernard\"}"));
        // String.valueOf turns a null column into "null", so contains can be called before the
        // users column is filled.
        Host.waitFor(() -> String.valueOf(DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "users",
                "uuid='" + uuid + "'")).contains("Hugo"));

        // The device keeps each shared user with a name, while the server list keeps user ids
        // only.
        JSONArray users = new JSONArray(DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "users", "uuid='" + uuid + "'"));
        assertEquals("Hugo", users.getJSONObject(0).getString("first_name"));
        assertEquals(3, host.backEnd.store.first("lists", "uuid", uuid).getJSONArray("users").getLong(0));
    }

    @Test
    public void usersAreFoundByTwoWordsOfTheirName() throws Exception {
        signIn(2);
        ListShareCreateActivity search = Robolectric.buildActivity(ListShareCreateActivity.class,
                new Intent(app, ListShareCreateActivity.class)).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Hugo Bern");
        search.findViewById(R.id.pi_submit_button).performClick();
        ListView users = (ListView) search.findViewById(android.R.id.list);
        Host.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);

        assertEquals(1, users.getAdapter().getCount());
        assertEquals(3, ((fr.drasaria.android.prixing.model.User) users.getAdapter().getItem(0)).id);
    }

    @Test
    public void productsToAssociateAreFoundInTheGenericItemsCategoryOnly() throws Exception {
        // The screen is opened for category 7, a fresh list and a shipped generic item, given by
        // uuid.
        GenericItemAssociationsActivity search = Robolectric.buildActivity(GenericItemAssociationsActivity.class,
                new Intent(app, GenericItemAssociationsActivity.class)
                        .putExtra(GenericItemAssociationsActivity.EXTRA_CATEGORY_ID, 7L)
                        .putExtra(GenericItemAssociationsActivity.EXTRA_LIST_UUID, newListWithMilk("Juice"))
                        .putExtra(GenericItemAssociationsActivity.EXTRA_GENERIC_ITEM_UUID,
                                "5d7b2a6e-0000-4000-8000-000000000001")).setup().get();
        Host.settle(); // the screen's own list has loaded before the user types
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("1 L");
        search.findViewById(R.id.pi_submit_button).performClick();
        ListView products = (ListView) search.findViewById(android.R.id.list);
        // The list first shows the screen's own entries; the wait lasts until the first entry is a
        // Product from the search.
        Host.waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0
                && products.getAdapter().getItem(0) instanceof fr.drasaria.android.prixing.model.Product);

        assertEquals(1, products.getAdapter().getCount());
        // Only product 104 matches "1 L" within category 7.
        assertEquals(104, ((fr.drasaria.android.prixing.model.Product) products.getAdapter().getItem(0)).id);
    }

    @Test
    public void aGenericItemShowsTheProductsAssociatedWithItOnTheServer() throws Exception {
        // The list is made without signing in; the associations come from the server when the item
        // screen opens.
        String list = fr.drasaria.android.prixing.model.List.create(null, "Dairy", null, 0, true, false, app);
        long milk = GenericItem.findOrCreateByUuid("5d7b2a6e-0000-4000-8000-000000000001", app.getContentResolver()).id;
        // The shipped generic item is added with quantity 1; settling makes its row readable
        // before its _id is taken.
        ContentManager.get(app).addItemToList(milk, "GenericItem", list, 1, null, 0, null, 0, false, true, 0);
        Host.settle();
        long row = Long.parseLong(DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "_id", "list_uuid='" + list + "'"));

        // The item screen is opened on that row and its list by their extras.
        Activity item = Robolectric.buildActivity(ListItemActivity.class, new Intent(app, ListItemActivity.class)
                .putExtra("fr.drasaria.beamy.extra.LIST_ITEM_ID", row).putExtra("fr.drasaria.beamy.extra.LIST_UUID", list))
                .setup().get();
        // The first association view exists before its title is filled, so both are awaited.
        Host.waitFor(() -> item.findViewById(R.id.association_1) != null
                && ((TextView) item.findViewById(R.id.association_1).findViewById(R.id.title)).length() > 0);

        assertEquals("Organic semi-skimmed milk 1 L",
                ((TextView) item.findViewById(R.id.association_1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theOlderVersionsListsAreMigratedAtStart() throws Exception {
        // The older database is written with one list and one entry of quantity 2 for an EAN.
        SQLiteDatabase old = olderVersionsDatabase();
        old.execSQL("INSERT INTO list VALUES (?, ?)", new Object[] { 1, "Old groceries" });
        old.execSQL("INSERT INTO list_entry VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] { 1, "3760000000017", 1400000000, null, "Milk", 2, 0 });
        old.close();

        // The migration runs among the jobs at start.
        Host.runJobs();
        Host.settle();

        String uuid = DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "uuid", "name='Old groceries'");
        assertEquals("2", DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "quantity", "list_uuid='" + uuid + "'"));
        // The entry's EAN is stored as a product.
        assertEquals("3760000000017", DeviceSyncTest.first(PrixingContract.Products.CONTENT_URI, "ean", null));
    }

    @Test
    public void anOlderVersionsEntryWithoutAnEanDoesNotStopTheMigration() throws Exception {
        SQLiteDatabase old = olderVersionsDatabase();
        old.execSQL("INSERT INTO list VALUES (?, ?)", new Object[] { 1, "Old groceries" });
        // An entry with a null EAN comes before one with an EAN; the later one must still be
        // migrated.
        old.execSQL("INSERT INTO list_entry VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { 1, null, 1400000000, null, "Bread", 1, 0 });
        old.execSQL("INSERT INTO list_entry VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] { 1, "3760000000017", 1400000100, null, "Milk", 2, 0 });
        old.close();

        Host.runJobs();
        Host.settle();

        String uuid = DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "uuid", "name='Old groceries'");
        // The quantity=2 filter picks the Milk row.
        assertEquals("2", DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "quantity", "list_uuid='" + uuid + "' AND quantity=2"));
    }

    /**
     * A migrated list with an item of its own (a custom EAN), then a shipped generic item and one
     * made by the user: each shows once with its quantity and price, opens itself, and is synced
     * under its own uuid.
     */
    @Test
    public void shippedOwnAndMigratedGenericItemsKeepEachItsRow() throws Exception {
        // The entry's EAN is one of the app's own items, so it is migrated as a generic item named
        // Oat milk.
        SQLiteDatabase old = olderVersionsDatabase();
        old.execSQL("INSERT INTO list VALUES (?, ?)", new Object[] { 1, "Picnic" });
        old.execSQL("INSERT INTO list_entry VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] { 1, "2000000000015", 1400000000, null, "Oat milk", 2, 0 });
        old.close();
        Host.runJobs();
        Host.settle();
        String list = DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "uuid", "name='Picnic'");
        // Finds the migrated item by name; the shipped milk is found by its uuid.
        GenericItem oat = GenericItem.findOrCreateByName("Oat milk", app.getContentResolver());
        GenericItem milk = GenericItem.findOrCreateByUuid("5d7b2a6e-0000-4000-8000-000000000001", app.getContentResolver());
        GenericItem.create("Basil", null, 5, app); // as the item screen makes one, then finds it by its name
        GenericItem basil = GenericItem.findOrCreateByName("Basil", app.getContentResolver());
        // Milk gets quantity 4 at 119 and Basil quantity 3 at 250, both in EUR; Oat milk keeps the
        // migrated quantity and no price.
        ContentManager.get(app).addItemToList(milk.id, "GenericItem", list, 4, null, 119, "EUR", 0, false, true, 0);
        ContentManager.get(app).addItemToList(basil.id, "GenericItem", list, 3, null, 250, "EUR", 0, false, true, 0);
        Host.settle();

        Activity items = Robolectric.buildActivity(fr.drasaria.android.prixing.ListItemsActivity.class, new Intent(app,
                fr.drasaria.android.prixing.ListItemsActivity.class).putExtra("fr.drasaria.beamy.extra.LIST_UUID", list)).setup().get();
        ListView rows = (ListView) items.findViewById(android.R.id.list);
        // The first item row sits after the headers.
        int first = rows.getHeaderViewsCount();
        // Three item rows, with headers and footers left out of the count.
        Host.waitFor(() -> rows.getCount() - first - rows.getFooterViewsCount() == 3);
        java.util.Map<String, String> shown = new java.util.HashMap<String, String>();
        // The expected local id of each title, used to check that each row opens its own list
        // item.
        java.util.Map<String, Long> ids = java.util.Map.of("Oat milk", oat.id, "Milk", milk.id, "Basil", basil.id);
        for (int position = first; position < first + 3; position++) {
            rows.setSelection(position); // the rows are tall: each is scrolled to the top of the list
            Host.settle();
            // Child views are counted from the first visible row: position 3 shown at the top is
            // child 0.
            android.view.View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            TextView price = (TextView) row.findViewById(R.id.price);
            // The shown text is the quantity, then the price when its view is visible: 119 shows
            // as "4 pieces, 1.19 €".
            shown.put(title, ((TextView) row.findViewById(R.id.quantity)).getText() + (price.isShown() ? ", " + price.getText() : ""));
            rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
            // Each click starts one activity, taken off the queue here, so the next row's check
            // sees its own intent.
            Intent opened = shadowOf(items).getNextStartedActivity();
            assertEquals(ListItemActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "_id", "type='GenericItem' AND item_id=" + ids.get(title)),
                    String.valueOf(opened.getLongExtra("fr.drasaria.beamy.extra.LIST_ITEM_ID", 0)));
        }
        assertEquals(java.util.Map.of("Oat milk", "2 pieces", "Milk", "4 pieces, 1.19 \u20ac", "Basil", "3 pieces, 2.50 \u20ac"), shown);

        // Signing in only after the local work, so all three items go in one sync.
        signIn(2);
        sync();
        Host.waitFor(() -> host.backEnd.store.where("list_items", "list_uuid", list).size() == 3);
        java.util.Map<String, String> synced = new java.util.HashMap<String, String>();
        for (JSONObject item : host.backEnd.store.where("list_items", "list_uuid", list)) {
            // Each pushed item is keyed by rid as "quantity/price"; optInt gives 0 for a missing
            // price, so Oat milk reads "2/0".
            synced.put(item.getString("rid"), item.getInt("qtt") + "/" + item.optInt("pr"));
        }
        assertEquals(java.util.Map.of(oat.uuid, "2/0", milk.uuid, "4/119", basil.uuid, "3/250"), synced);
        // Both user-made generic items, Basil and the migrated Oat milk, are pushed with their
        // names.
        assertEquals("Basil", host.backEnd.store.first("generic_items", "uuid", basil.uuid).getString("name"));
        assertEquals("Oat milk", host.backEnd.store.first("generic_items", "uuid", oat.uuid).getString("name"));
    }

    /** Signs in as a user of the data file, keeping the user and the token the way the app does. */
    /** The older version's lists database, with its two tables and no row. */
    private SQLiteDatabase olderVersionsDatabase() {
        // The older tables are made under the name beamy.db in the app's database directory and
        // returned open for the test's rows.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("beamy.db"), null);
        old.execSQL("CREATE TABLE list (_id INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("CREATE TABLE list_entry (id_list INTEGER, ean TEXT, ts INTEGER, url_img TEXT, title TEXT, quantity INTEGER, status INTEGER)");
        return old;
    }

    private void signIn(long id) throws Exception {
        // The user's row is copied through its JSON text before it becomes the signed-in User.
        JSONObject user = host.backEnd.store.find("users", id);
        UserManager.get(app).login(new User(new JSONObject(user.toString())), false);
        // The user's token from the store becomes the API's access token, so sync requests are
        // sent as this user.
        PrixingApplication.getInstance().getApi().setAccessToken(user.getString("token"));
    }

    /**
     * Creates a list with the given name holding product 101 at quantity 3, settled so its rows
     * are stored before its uuid is returned.
     */
    private String newListWithMilk(String name) throws Exception {
        String uuid = fr.drasaria.android.prixing.model.List.create(null, name, null, 0, true, false, app);
        ContentManager.get(app).addItemToList(101, "Product", uuid, 3, null, 0, null, 0, false, true, 0);
        Host.settle();
        return uuid;
    }

    /** Asks for a lists sync as the program does, lets its delay pass and runs the work. */
    private void sync() throws Exception {
        ListsSynchronizationManager.get(app).requestListsSynchronization();
        // idleFor moves the looper's clock, not wall time, which is why the crossed-item test also
        // sleeps for real between two syncs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Host.runJobs();
    }
}
