/*
 * Tests the shop features end to end under Robolectric, against the in-process back end and store
 * held by the Host rule: the nearby list, text search, favourites, check-in, reviews, position
 * checks, adding a shop, category filters, the map screen and manual localization. Most tests
 * start with openShops, which grants location, launches home, runs pending jobs, opens Shops and
 * simulates a GPS fix in Paris, so two shops are near the device. The framework never starts
 * screens here: helpers take the intent that an activity recorded, build the target themselves and
 * pass results back with receiveResult. The map is driven through GoogleMap's private members,
 * read by reflection, and through touch sequences followed by Host.settle.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fr.drasaria.android.prixing.ChainsListActivity;
import fr.drasaria.android.prixing.LocateMyselfActivity;
import fr.drasaria.android.prixing.PlacePointActivity;
import fr.drasaria.android.prixing.ShopActivity;
import fr.drasaria.android.prixing.ShopEditActivity;
import fr.drasaria.android.prixing.ShopsActivity;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.widget.SearchView;

@RunWith(RobolectricTestRunner.class)
public class ShopsJobTest {
    @Rule
    public Host host = new Host();

    /** From the app menu: the shops near the device (not the one in Lyon), then one of them opened. */
    @Test
    public void shopsFromTheMenuListTheNearOnesAndOpenOne() throws Exception {
        ShopsActivity shops = openShops();
        ListView list = (ListView) shops.findViewById(android.R.id.list);
        // The list fills only after the location fix is handled, so its count is polled.
        Host.waitFor(() -> list.getCount() == 2);

        assertEquals(2, list.getCount());
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows expose provider ids and not names, so each name is read back from the shops
            // provider by its _id.
            names.add(DeviceSyncTest.first(PrixingContract.Shops.CONTENT_URI, "name", "_id=" + list.getItemIdAtPosition(i)));
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Corner Market Bastille", "City Grocer Oberkampf")), names);
        // The row id is passed as the click's id; start then builds the shop screen from the
        // intent that the list recorded.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Activity shop = start(shops);
        TextView name = (TextView) shop.findViewById(R.id.shop_name);
        Host.waitFor(() -> name.getText().length() > 0);
        // Either of the two shops may come first, so both names are accepted.
        assertTrue(name.getText().toString().matches("Corner Market Bastille|City Grocer Oberkampf"));
        assertTrue(((TextView) shop.findViewById(R.id.shop_address)).getText().toString().contains("rue"));
    }

    /** A search of four letters or more also asks the back end, whose shops far away are then listed. */
    @Test
    public void aTextSearchBringsShopsFromTheServer() throws Exception {
        ShopsActivity shops = openShops();
        ListView list = (ListView) shops.findViewById(android.R.id.list);
        // The search box exists only after the title bar's search item is tapped, and it is found
        // as the first SearchView under the decor view.
        Host.tapTitleBarItem(shops, R.id.tb_search);
        SearchView search = find(shops.getWindow().getDecorView(), SearchView.class);
        search.setQuery("Part-Dieu");
        // Only one row is left, id 261, a shop far from the device that comes from the back end
        // and not from the nearby list.
        Host.waitFor(() -> list.getCount() == 1);

        assertEquals(1, list.getCount());
        assertEquals(261, list.getItemIdAtPosition(0));
    }

    @Test
    public void aSearchCutBackToThreeLettersBeforeItIsSentStopsLoading() throws Exception {
        ShopsActivity shops = openShops();
        Host.tapTitleBarItem(shops, R.id.tb_search);
        SearchView search = find(shops.getWindow().getDecorView(), SearchView.class);
        // Four letters start the loading indicator at once; cutting back to three before the
        // request is sent must leave it off once pending work has run.
        search.setQuery("Part");
        assertTrue(search.isLoading(true));
        search.setQuery("Par"); // within the half second before the search is sent
        Host.settle();

        assertFalse(search.isLoading(false));
    }

    /** A shop marked favourite on its card shows in the favourites tab. */
    @Test
    public void theFavouritesTabListsTheMarkedShops() throws Exception {
        ShopsActivity shops = openShops();
        // Shop 201 is opened directly while Shops stays alive, so the favourites tab later sees
        // the mark through the shared stored data.
        ShopActivity shop = openShop(201);
        actionButton(shop, R.string.shop_d_favorite).performClick();
        Host.settle();
        // Tab 1 holds the favourites, and its list is the second ListView in depth-first order
        // under the decor view, hence index 1.
        Host.tapTab(shops, 1);
        Host.settle();

        ListView favourites = (ListView) find(shops.getWindow().getDecorView(), ListView.class, 1);
        Host.waitFor(() -> favourites.getCount() == 1);
        assertEquals(201, favourites.getItemIdAtPosition(0));
    }

    /** Check-in asks for a shop from the list; once checked in, the same screen offers to leave it. */
    @Test
    public void checkInPicksAShopAndTheCheckoutBarLeavesIt() throws Exception {
        ShopsActivity shops = openShops();
        DeviceManager device = DeviceManager.get(shops);
        // The check-in request makes Shops start a pick screen, which is built from the recorded
        // intent.
        device.requestCheckIn(shops, true);
        Activity pick = start(shops);
        // While no shop is checked in, the checkout bar stays hidden.
        assertEquals(View.GONE, pick.findViewById(R.id.checkout_bar).getVisibility());
        ListView list = (ListView) pick.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getCount() == 2);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        // Picking a row ends the pick screen and stores that row's id and a name as the checked-in
        // shop.
        assertTrue(pick.isFinishing());
        assertEquals(list.getItemIdAtPosition(0), device.getCheckedInShopId());
        assertNotNull(device.getCheckedInShopName());

        device.requestCheckIn(shops, true);
        Activity again = start(shops);
        // On a second request, now checked in, the bar shows, and its button clears the check-in.
        assertEquals(View.VISIBLE, again.findViewById(R.id.checkout_bar).getVisibility());
        again.findViewById(R.id.btn_checkout).performClick();
        assertFalse(device.isCheckedInShop());
    }

    /**
     * A signed-in user rates all three criteria 1 star, which moves shop 201 from 4.0/5 to 2.5/5
     * on screen and changes the ratings stored on the server.
     */
    @Test
    public void aReviewFromTheDialogChangesTheShopsRatings() throws Exception {
        signIn();
        ShopActivity shop = openShop(201);
        TextView rating = (TextView) shop.findViewById(R.id.rating);
        Host.waitFor(() -> rating.getText().length() > 0);
        assertEquals("4.0/5", rating.getText().toString());

        shop.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All three rating bars of the dialog are set to 1 before OK is clicked.
        for (int id : new int[] { R.id.rating_quality, R.id.rating_cleanness, R.id.rating_accessibility }) {
            ((RatingBar) dialog.findViewById(id)).setRating(1);
        }
        dialog.findViewById(R.id.btn_ok).performClick();
        // Polled because the new rating shows only after the posted review is answered.
        Host.waitFor(() -> rating.getText().toString().equals("2.5/5"));

        assertEquals("2.5/5", rating.getText().toString());
        // The stored ratings string is compared whole, in the back end's own format.
        assertEquals("2,2.5,2.0,3.0", host.backEnd.store.find("shops", 201).getString("ratings"));

        // Both reviews, the other user's and this one, in the list of all of them.
        // "See all" hands on the reviews that the shop screen holds: they are fetched again after the post.
        java.lang.reflect.Field held = ShopActivity.class.getDeclaredField("mReviewsData");
        // The held reviews are parsed from their string form; while they reload they may not
        // parse, and that counts as not ready rather than as a failure.
        held.setAccessible(true);
        Host.waitFor(() -> {
            try {
                return new org.json.JSONArray(String.valueOf(held.get(shop))).length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        shop.findViewById(R.id.btn_see_all).performClick();
        // The list screen is built from the intent that "See all" recorded and must show both
        // reviews at once.
        ListView reviews = (ListView) start(shop).findViewById(android.R.id.list);
        assertEquals(2, reviews.getCount());
    }

    /** "Check its position" on a shop's card: the point placed on the map reaches the server in degrees. */
    @Test
    public void aCheckedPositionReachesTheServer() throws Exception {
        ShopActivity shop = openShop(201);
        // Item 0 of the shop's overflow menu, then the positive button of the confirmation dialog
        // it opens.
        clickPopupItem(shop, R.id.tb_more, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The map picker's intent; its result is produced by placePoint and handed back to the
        // shop screen as if the picker had returned it.
        Intent pick = started(shop);
        Intent point = placePoint(pick, 48.8534, 2.3688);
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, point);
        Host.waitFor(() -> !host.backEnd.store.all("shop_position_checks").isEmpty());

        JSONObject check = host.backEnd.store.first("shop_position_checks", "shop_id", 201);
        // Degrees are compared to within 1e-5.
        assertEquals(48.8534, check.getDouble("latitude"), 1e-5);
        assertEquals(2.3688, check.getDouble("longitude"), 1e-5);
    }

    /**
     * A favourite mark adds a shop_favorites row on the server and sets is_favorite to "1"
     * locally; a second click on the rebuilt button removes the row.
     */
    @Test
    public void favouriteMarksReachTheServerAndComeBackOff() throws Exception {
        ShopActivity shop = openShop(202);
        // The first button is kept so that the wait below can detect a new instance, which shows
        // that the card was built again.
        View favorite = actionButton(shop, R.string.shop_d_favorite);
        favorite.performClick();
        Host.waitFor(() -> !host.backEnd.store.where("shop_favorites", "shop_id", 202).isEmpty());
        assertEquals(1, host.backEnd.store.where("shop_favorites", "shop_id", 202).size());
        assertEquals("1", DeviceSyncTest.first(PrixingContract.Shops.CONTENT_URI, "is_favorite", "_id=202"));

        // The card is built again from the stored shop, now a favourite.
        Host.waitFor(() -> actionButton(shop, R.string.shop_d_favorite) != favorite);
        // The card is rebuilt, so the button is looked up anew each time instead of reusing the
        // held one.
        assertTrue(actionButton(shop, R.string.shop_d_favorite).isSelected());
        actionButton(shop, R.string.shop_d_favorite).performClick();
        Host.waitFor(() -> host.backEnd.store.where("shop_favorites", "shop_id", 202).isEmpty());
        assertTrue(host.backEnd.store.where("shop_favorites", "shop_id", 202).isEmpty());
    }

    /**
     * With shop 202 removed from the server store, the mark is refused: the button turns selected
     * at once, then is cleared once the answer is handled, and the local flag goes back to "0".
     */
    @Test
    public void aFavouriteMarkThatTheServerRefusesIsTakenBack() throws Exception {
        ShopActivity shop = openShop(202);
        host.backEnd.store.remove("shops", "id", 202);
        actionButton(shop, R.string.shop_d_favorite).performClick();
        assertTrue(actionButton(shop, R.string.shop_d_favorite).isSelected());
        Host.settle();
        assertFalse(actionButton(shop, R.string.shop_d_favorite).isSelected());
        assertEquals("0", DeviceSyncTest.first(PrixingContract.Shops.CONTENT_URI, "is_favorite", "_id=202"));
    }

    /** Adding a shop: chain picked, point placed on the map, form sent; the new shop is listed. */
    @Test
    public void aShopAddedThroughTheEditorIsStoredAndListed() throws Exception {
        signIn();
        ShopsActivity shops = openShops();
        // Chain 1 is picked and the point is placed at 48.8600, 2.3550 before the form is filled.
        ShopEditActivity edit = editor(shops, 48.8600, 2.3550);
        fill(edit, "Corner Market Marais");
        Host.tapTitleBarItem(edit, R.id.tb_done);
        Host.waitFor(edit::isFinishing);

        JSONObject stored = host.backEnd.store.first("shops", "name", "Corner Market Marais");
        assertNotNull(stored);
        // The latitude is sent as 48.8600 and compared as 48.86 to within 1e-5.
        assertEquals(48.86, stored.getDouble("latitude"), 1e-5);
        // The editor's result is passed back to Shops, which then lists three shops: the two
        // nearby ones and the new one.
        shadowOf(shops).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ListView list = (ListView) shops.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getCount() == 3);
        assertEquals(3, list.getCount());
    }

    /** The title bar's filter lists the shop categories; unticking one hides its shops from the nearby tab. */
    @Test
    public void theFilterListsTheShopCategoriesAndUntickedOnesHideTheirShops() throws Exception {
        ShopsActivity shops = openShops();
        ListView list = (ListView) shops.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getCount() == 2);
        Host.tapTitleBarItem(shops, R.id.tb_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView categories = (ListView) filter.findViewById(android.R.id.list);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < categories.getCount(); i++) {
            // Column 1 of each cursor row holds the category name; the six names come in this
            // order.
            names.add(((android.database.Cursor) categories.getItemAtPosition(i)).getString(1));
        }
        assertEquals(java.util.Arrays.asList("Hard discount", "Hypermarkets", "Local shops", "Organic shops",
                "Other shops", "Supermarkets"), names);

        // Clicking row 5, Supermarkets, unticks it; after confirming, only shop 202 stays, so shop
        // 201 falls in that category.
        categories.performItemClick(null, 5, categories.getItemIdAtPosition(5));
        filter.findViewById(R.id.confirm).performClick();
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals(202, list.getItemIdAtPosition(0));
    }

    /** "Independent shop" in the chains list: the editor offers the shop categories, and the one picked is kept. */
    @Test
    public void aShopOfNoChainIsSentWithTheCategoryPicked() throws Exception {
        signIn();
        ShopsActivity shops = openShops();
        // Item 1 of the overflow menu is the add-shop entry; the chains screen's add button picks
        // a shop of no chain.
        clickPopupItem(shops, R.id.tb_more, 1);
        Intent chains = started(shops);
        Activity chainsList = Robolectric.buildActivity(ChainsListActivity.class, chains).setup().get();
        chainsList.findViewById(R.id.btn_add).performClick();
        shadowOf(shops).receiveResult(chains, shadowOf(chainsList).getResultCode(), shadowOf(chainsList).getResultIntent());
        ShopEditActivity edit = (ShopEditActivity) start(shops);
        // The toast for empty data must not have been shown.
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast(edit.getString(R.string.db_empty)));
        android.widget.Spinner categories = (android.widget.Spinner) edit.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // The spinner offers the same six categories as the filter; index 3 is Organic shops.
        assertEquals(6, categories.getCount());
        categories.setSelection(3);
        assertEquals("Organic shops", categories.getSelectedItem());

        // The editor has already started the map picker; its intent is taken from the editor's own
        // queue.
        Intent pick = started(edit);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, placePoint(pick, 48.8600, 2.3550));
        Host.settle();
        fill(edit, "Martin Organic");
        Host.tapTitleBarItem(edit, R.id.tb_done);
        Host.waitFor(edit::isFinishing);
        JSONObject stored = host.backEnd.store.first("shops", "name", "Martin Organic");
        // The category picked is sent as its id, and the shop carries no chain_id key at all.
        assertEquals(201395, stored.getLong("category_id"));
        assertFalse(stored.has("chain_id"));
    }

    /**
     * A point placed where the address lookup finds nothing must leave the name field empty.
     */
    @Test
    public void aChainShopPlacedWhereNoAddressIsFoundIsNotNamedAfterANullCity() throws Exception {
        signIn();
        ShopEditActivity edit = editor(openShops(), 45.0, -30.0); // at sea
        assertEquals("", ((EditText) edit.findViewById(R.id.add_store_name)).getText().toString());
    }

    /**
     * A point a few metres from shop 201, which belongs to chain 1, brings up a duplicates dialog
     * before anything is sent; confirming in it sends the shop anyway.
     */
    @Test
    public void aShopNextToOneOfItsChainOffersTheDuplicates() throws Exception {
        signIn();
        ShopsActivity shops = openShops();
        ShopEditActivity edit = editor(shops, 48.8533, 2.3690);
        fill(edit, "Corner Market Roquette");
        Host.tapTitleBarItem(edit, R.id.tb_done);
        // The wait is for the duplicates dialog itself, recognised by its confirm button, because
        // another dialog may be the latest one.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ajout_magasin_doublon_valider) != null);

        Dialog duplicates = ShadowDialog.getLatestDialog();
        ListView list = (ListView) duplicates.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals(201, list.getItemIdAtPosition(0));
        // The back end holds no such shop while the dialog is open.
        assertEquals(null, host.backEnd.store.first("shops", "name", "Corner Market Roquette"));

        duplicates.findViewById(R.id.ajout_magasin_doublon_valider).performClick();
        Host.waitFor(edit::isFinishing);
        assertNotNull(host.backEnd.store.first("shops", "name", "Corner Market Roquette"));
    }

    /**
     * "Show on a map": the stored shops' markers; a marker's info window opens its shop; zoomed out
     * and panned more than 2 km from where the last pan left the map, the shops there are fetched.
     */
    @Test
    public void theMapShowsTheShopsOpensOneAndFetchesThoseWhereItIsPanned() throws Exception {
        ShopsActivity shops = openShops();
        // Item 0 of the Shops overflow menu opens the map screen.
        clickPopupItem(shops, R.id.tb_more, 0);
        Activity activity = start(shops);
        View view = activity.findViewById(R.id.mapView);
        // The markers come from the stored shops, two near the device.
        Host.waitFor(() -> titles(view).size() == 2);
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Corner Market Bastille", "City Grocer Oberkampf")),
                new java.util.HashSet<String>(titles(view)));

        float[] bastille = onScreen(view, 48.8532, 2.3691);
        // The first tap, 5 px above the marker's point, opens its info window; the second, 30 px
        // above, lands on the window and opens the shop.
        tap(view, bastille[0], bastille[1] - 5);
        tap(view, bastille[0], bastille[1] - 30);
        Intent opened = started(activity);
        assertEquals(ShopActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(201, opened.getLongExtra(ShopActivity.EXTRA_SHOP_ID, 0));

        // A copy of shop 201 is stored as shop 204 at another point; it exists only on the server,
        // so it can reach the map only by a fetch.
        host.backEnd.store.add("shops", new JSONObject(host.backEnd.store.find("shops", 201).toString()).put("id", 204)
                .put("name", "Corner Market Montmartre").put("latitude", 48.8867).put("longitude", 2.3431));
        // After zooming out, a short 20 px drag marks where the last pan left the map; bringing
        // the new point to the centre then pans past the 2 km limit and triggers the fetch.
        zoomOutTo(view, 48.8867, 2.3431);
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f + 20, view.getHeight() / 2f);
        float[] montmartre = onScreen(view, 48.8867, 2.3431);
        drag(view, montmartre[0], montmartre[1], view.getWidth() / 2f, view.getHeight() / 2f);
        Host.waitFor(() -> titles(view).contains("Corner Market Montmartre"));
        assertTrue(titles(view).contains("Corner Market Montmartre"));
    }

    /** "New shop": the point placed by a tap on the map, the form filled from the nearest address. */
    @Test
    public void aPointTappedOnTheMapFillsTheNewShopsAddress() throws Exception {
        signIn();
        // The point is placed by a tap; the address, zip, city and country fields are then filled
        // from the lookup, so the city field is polled.
        ShopEditActivity edit = editor(openShops(), 48.8614, 2.3528);
        Host.waitFor(() -> ((EditText) edit.findViewById(R.id.add_store_city)).length() > 0);

        assertEquals("40 rue Rambuteau", ((EditText) edit.findViewById(R.id.add_store_address)).getText().toString());
        assertEquals("75003", ((EditText) edit.findViewById(R.id.add_store_zip)).getText().toString());
        assertEquals("PARIS", ((EditText) edit.findViewById(R.id.add_store_city)).getText().toString());
        assertEquals("FRANCE", ((EditText) edit.findViewById(R.id.add_store_country)).getText().toString());
        Host.tapTitleBarItem(edit, R.id.tb_done);
        Host.waitFor(() -> host.backEnd.store.first("shops", "address", "40 rue Rambuteau") != null);
        JSONObject stored = host.backEnd.store.first("shops", "address", "40 rue Rambuteau");
        // The name is built from the chain's name followed by the city found.
        assertEquals("Corner Market PARIS", stored.getString("name"));
        assertEquals(48.8614, stored.getDouble("latitude"), 1e-5);
        assertEquals(2.3528, stored.getDouble("longitude"), 1e-5);
    }

    /** "Localize" from the app menu: a typed address, kept among the recent searches, is where Shops then looks. */
    @Test
    public void localizeWithATypedAddressSetsWhereShopsLooks() throws Exception {
        Activity home = StartTest.Launcher.launch();
        home.findViewById(R.id.btn_menu_my_position).performClick();
        PlacePointActivity place = (PlacePointActivity) start(home);
        assertEquals(LocateMyselfActivity.class, place.getClass());

        SearchView search = (SearchView) place.findViewById(R.id.search_view);
        search.setQuery("place Charles Beraudier, Lyon");
        search.findViewById(R.id.pi_submit_button).performClick();
        // The first submit leaves use_count at "0"; submitting the same search again raises it to
        // "1", which shows that the search is kept among the recent ones.
        assertEquals("0", DeviceSyncTest.first(PrixingContract.Searches.CONTENT_URI, "use_count", "type=1"));
        search.findViewById(R.id.pi_submit_button).performClick();
        Host.settle();
        assertEquals("1", DeviceSyncTest.first(PrixingContract.Searches.CONTENT_URI, "use_count", "type=1"));
        LocatorManager locator = LocatorManager.get(place);
        Host.waitFor(() -> locator.getPositioningMode() == LocatorManager.POSITIONING_MODE_MANUAL);
        // The address kept is the one resolved from the typed search, not the text as typed.
        assertEquals("5 place Charles Beraudier, Lyon", locator.getAddress());
        Host.tapTitleBarItem(place, R.id.tb_done);
        assertTrue(place.isFinishing());

        home.findViewById(R.id.btn_menu_stores).performClick();
        ListView list = (ListView) start(home).findViewById(android.R.id.list);
        // Pending jobs run before the wait, so the list is loaded around the manual position and
        // shows only shop 261.
        Host.runJobs();
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        assertEquals(261, list.getItemIdAtPosition(0));
    }

    /** "Localize": a tap on the map sets the position at the nearest address; the my-location button goes back to the device's. */
    @Test
    public void localizeWithATapOnTheMapThenBackToTheDevicesLocation() throws Exception {
        Activity home = StartTest.Launcher.launch();
        home.findViewById(R.id.btn_menu_my_position).performClick();
        Activity place = start(home);
        View view = place.findViewById(R.id.mapView);
        float[] rambuteau = onScreen(view, 48.8614, 2.3528);
        tap(view, rambuteau[0], rambuteau[1]);
        LocatorManager locator = LocatorManager.get(place);
        Host.waitFor(() -> locator.getPositioningMode() == LocatorManager.POSITIONING_MODE_MANUAL);

        assertEquals("40 rue Rambuteau, Paris", locator.getAddress());
        // The position kept is that of the resolved address, 48.8615, 2.3530, and not the tapped
        // 48.8614, 2.3528.
        assertEquals(48.8615, locator.getUserLocation().getLatitude(), 1e-6);
        assertEquals(2.3530, locator.getUserLocation().getLongitude(), 1e-6);
        // The bounds of the map's my-location button are asked from the map by reflection; a tap
        // at its centre switches back to the automatic mode.
        RectF myLocation = (RectF) call(map(view), "button", 0, false);
        tap(view, myLocation.centerX(), myLocation.centerY());
        assertEquals(LocatorManager.POSITIONING_MODE_AUTO, locator.getPositioningMode());
    }

    /**
     * A network fix a minute older than the GPS fix that openShops gave, even at 10 m accuracy,
     * must leave the device location at 48.8580.
     */
    @Test
    public void anOlderNetworkFixDoesNotReplaceTheDevicesNewerOne() throws Exception {
        ShopsActivity shops = openShops();
        Location older = new Location(LocationManager.NETWORK_PROVIDER);
        older.setLatitude(45.7640);
        older.setLongitude(4.8357);
        older.setAccuracy(10);
        older.setTime(System.currentTimeMillis() - 60 * 1000);
        shadowOf((LocationManager) shops.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(older);
        Host.settle();

        assertEquals(48.8580, LocatorManager.get(shops).getDeviceLocation().getLatitude(), 1e-6);
    }

    /** Home, then the Shops entry of the app menu, with the device placed in Paris near two shops. */
    private ShopsActivity openShops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Permission is granted and GPS is enabled before home launches, so location requests can
        // start on the screens that follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Activity home = StartTest.Launcher.launch();
        // Jobs queued by launching home run before Shops opens.
        Host.runJobs();
        home.findViewById(R.id.btn_menu_stores).performClick();
        ShopsActivity shops = (ShopsActivity) start(home);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8580);
        here.setLongitude(2.3700);
        // Stamped with the current time, so that it counts as newer than the network fix of the
        // test above.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Settling delivers the fix; the jobs it queues then run, so the nearby shops can load.
        Host.settle();
        Host.runJobs();
        return shops;
    }

    /**
     * Builds the shop screen for the given id and returns once its name is shown, that is, once
     * the card has been filled.
     */
    private ShopActivity openShop(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class)
                .putExtra(ShopActivity.EXTRA_SHOP_ID, id);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        Host.waitFor(() -> ((TextView) shop.findViewById(R.id.shop_name)).getText().length() > 0);
        return shop;
    }

    /** The add-shop entry, chain 1 picked, then the point placed on the map. */
    private ShopEditActivity editor(ShopsActivity shops, double latitude, double longitude) throws Exception {
        clickPopupItem(shops, R.id.tb_more, 1);
        Intent chains = started(shops);
        Activity chainsList = Robolectric.buildActivity(ChainsListActivity.class, chains).setup().get();
        ListView chainList = (ListView) chainsList.findViewById(android.R.id.list);
        // Polled until more than one row is shown, so chain rows are loaded and not only a first
        // fixed row.
        Host.waitFor(() -> chainList.getCount() > 1);
        for (int i = 0; i < chainList.getCount(); i++) {
            // The chain whose row id is 1 is clicked wherever it stands in the list.
            if (chainList.getItemIdAtPosition(i) == 1) {
                chainList.performItemClick(null, i, 1);
            }
        }
        // The chains screen's result goes back to Shops, which then starts the editor.
        shadowOf(shops).receiveResult(chains, shadowOf(chainsList).getResultCode(), shadowOf(chainsList).getResultIntent());
        ShopEditActivity edit = (ShopEditActivity) start(shops);

        Intent pick = started(edit);
        // The editor's map picker is driven by placePoint and its result handed back; settling
        // lets the editor handle it.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, placePoint(pick, latitude, longitude));
        Host.settle();
        return edit;
    }

    /** The map screen as started, zoomed out until the point shows, the point tapped, then its Done: the result that it hands back. */
    private static Intent placePoint(Intent pick, double latitude, double longitude) throws Exception {
        PlacePointActivity place = (PlacePointActivity) Robolectric.buildActivity(
                Class.forName(pick.getComponent().getClassName()).asSubclass(Activity.class), pick).setup().get();
        View view = place.findViewById(R.id.mapView);
        zoomOutTo(view, latitude, longitude);
        float[] point = onScreen(view, latitude, longitude);
        tap(view, point[0], point[1]);
        Host.tapTitleBarItem(place, R.id.tb_done);
        // Done must have set RESULT_OK, otherwise the placed point would not be handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
        return shadowOf(place).getResultIntent();
    }

    /** The map of the view (the stand-in's, in stubs/), once it is ready. */
    private static GoogleMap map(View view) throws InterruptedException {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view).getMapAsync(ready -> map[0] = ready);
        Host.waitFor(() -> map[0] != null);
        return map[0];
    }

    /** A member of the stand-in map that the tests use to find where a user would tap. */
    private static Object call(GoogleMap map, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : GoogleMap.class.getDeclaredMethods()) {
            // A method is matched by name and parameter count only, and the first match is called;
            // with no match the test fails on the name.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(map, args);
            }
        }
        throw new AssertionError(name);
    }

    /** Where a point stands on the map's view. */
    private static float[] onScreen(View view, double latitude, double longitude) throws Exception {
        // Screen coordinates in pixels, as x then y, within the map view.
        return (float[]) call(map(view), "toScreen", new LatLng(latitude, longitude));
    }

    /** The titles of the markers on the map. */
    private static java.util.List<String> titles(View view) {
        try {
            // The markers are read from the map's private list; any reflection failure fails the
            // test with its cause.
            java.lang.reflect.Field markers = GoogleMap.class.getDeclaredField("mMarkers");
            markers.setAccessible(true);
            java.util.List<String> titles = new java.util.ArrayList<String>();
            for (Object marker : (java.util.List<?>) markers.get(map(view))) {
                titles.add(((Marker) marker).getTitle());
            }
            return titles;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the map's zoom-out button until the point shows well inside the map. */
    private static void zoomOutTo(View view, double latitude, double longitude) throws Exception {
        // The zoom-out button's bounds are read once and tapped at their centre.
        RectF zoomOut = (RectF) call(map(view), "button", 0, true);
        // The point must be at least 40 px from the left edge, 60 from the top, 60 from the right
        // and 40 from the bottom; the point is measured again after each tap.
        for (float[] p = onScreen(view, latitude, longitude); p[0] < 40 || p[1] < 60 || p[0] > view.getWidth() - 60
                || p[1] > view.getHeight() - 40; p = onScreen(view, latitude, longitude)) {
            tap(view, zoomOut.centerX(), zoomOut.centerY());
        }
    }

    /**
     * A tap is a drag that ends where it starts; the move loop then sends no MOVE events, only
     * DOWN and UP.
     */
    private static void tap(View view, float x, float y) throws InterruptedException {
        drag(view, x, y, x, y);
    }

    /** A finger put down on the view, moved in steps and lifted. */
    private static void drag(View view, float x1, float y1, float x2, float y2) throws InterruptedException {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Up to four MOVE events, 20 ms apart, each a quarter of the way; from (100,100) to
        // (120,100) they pass 105, 110, 115 and 120. UP follows 100 ms after DOWN.
        for (int i = 1; i <= 4 && (x1 != x2 || y1 != y2); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        // Settling runs the work that the touches posted before the caller checks anything.
        Host.settle();
    }

    /**
     * Fills the name with the given text and the address fields with a fixed address in Paris.
     */
    private static void fill(ShopEditActivity edit, String name) {
        ((EditText) edit.findViewById(R.id.add_store_name)).setText(name);
        ((EditText) edit.findViewById(R.id.add_store_address)).setText("20 rue de la Roquette");
        ((EditText) edit.findViewById(R.id.add_store_zip)).setText("75011");
        ((EditText) edit.findViewById(R.id.add_store_city)).setText("PARIS");
        ((EditText) edit.findViewById(R.id.add_store_country)).setText("FRANCE");
    }

    /** The title bar's overflow menu of the shops screen, and one of its items. */
    private static void clickPopupItem(BaseActivity activity, int item, int position) {
        Host.tapTitleBarItem(activity, item);
        // The popup is found as the application's latest list popup window, the one that the tap
        // just opened.
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        items.performItemClick(null, position, items.getItemIdAtPosition(position));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, 0);
    }

    /** The n-th view of the type under the given one, depth first. */
    private static <T extends View> T find(View view, Class<T> type, int n) {
        java.util.List<View> found = new java.util.ArrayList<View>();
        // A stack: children are pushed last to first, so the first child pops first, which gives
        // depth-first order with each parent before its children.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
        views.push(view);
        while (!views.isEmpty()) {
            View v = views.pop();
            if (type.isInstance(v)) {
                found.add(v);
            }
            for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
                views.push(((ViewGroup) v).getChildAt(i));
            }
        }
        // An n past the number of views found makes get throw.
        return type.cast(found.get(n));
    }

    /**
     * Action buttons are the children of R.id.container matched by their text; each call searches
     * again, so a rebuilt card yields its new button.
     */
    private static View actionButton(Activity shop, int text) {
        ViewGroup actions = (ViewGroup) shop.findViewById(R.id.container);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(shop.getString(text))) {
                return child;
            }
        }
        throw new AssertionError("no action " + shop.getString(text));
    }

    /** The next screen of this program that the activity started (the system's permission requests left aside). */
    private static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents with no component, such as the system's permission requests, are skipped; null
        // is returned once the queue is empty.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** The activity that the given one started, created as the system would. */
    private static Activity start(Activity from) throws Exception {
        Intent intent = started(from);
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Claire, signed in with her confirmed e-mail and the token that the back end holds for her. */
    private void signIn() throws Exception {
        // User 2 is logged in from the store, and the API is given that user's token, so that the
        // following requests are made as this user.
        JSONObject claire = host.backEnd.store.find("users", 2);
        UserManager.get(RuntimeEnvironment.getApplication()).login(new User(claire), false);
        PrixingApplication.getInstance().getApi().setAccessToken(claire.getString("token"));
    }
}
