/*
 * Runs the catalogues screen: listing the catalogues of nearby shops, opening one on its first
 * page and a promotion from it, adding a promotion to the current list, listing a catalogue's
 * shops, the promotion categories, the chain and favourite-shop filters and deleting alerts, plus
 * one layout check of a page view. openCatalogues stages an alert for this device in the back-end
 * store, launches the app, runs its start-up jobs and opens the screen from the home menu, so a
 * test must change the store before calling it when the start-up sync has to see the change. tab
 * finds a tab's view through the fragment showing it, and openFirst opens the first catalogue and
 * lets its promotions sync.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fr.drasaria.android.prixing.CatalogueActivity;
import fr.drasaria.android.prixing.CatalogueAlertsFragment;
import fr.drasaria.android.prixing.CataloguePromotionsFragment;
import fr.drasaria.android.prixing.CataloguesActivity;
import fr.drasaria.android.prixing.CataloguesListFragment;
import fr.drasaria.android.prixing.PromotionsListActivity;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.StatefulView;

@RunWith(RobolectricTestRunner.class)
public class CataloguesJobTest {
    @Rule
    public Host host = new Host();

    @Test
    public void aNearbyShopsCatalogueOpensOnItsFirstPageAndAPromotionOnIt() throws Exception {
        BaseActivity catalogues = openCatalogues();
        // Two catalogues come back for the nearby shops; the first cell's page count reads "2
        // pages".
        GridView grid = (GridView) tab(catalogues, CataloguesListFragment.class).findViewById(R.id.listview);
        assertEquals(2, grid.getCount());
        assertEquals("Corner Market: spring offers",
                ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("2 pages", ((TextView) grid.getChildAt(0).findViewById(R.id.nb_pages)).getText().toString());

        CatalogueActivity catalogue = openFirst(catalogues);
        // The catalogue id travels as a long extra; 0 is only the default when it is absent.
        assertEquals(301, catalogue.getIntent().getLongExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", 0));
        // Index 0 is the catalogue's first page.
        assertEquals(0, ((ViewPager) catalogue.findViewById(R.id.view_pager)).getCurrentItem());
        ViewGroup page = (ViewGroup) catalogue.findViewById(R.id.scrollable_view);
        // Page 1 holds promotions 601 and 602: a zone and an "add to list" badge each.
        assertEquals(4, page.getChildCount());

        // Child 0 is the zone of promotion 601; tapping it starts the promotion screen with that
        // id, which is then built from the same intent.
        page.getChildAt(0).performClick();
        Intent next = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(601, next.getLongExtra("fr.drasaria.beamy.extra.PROMOTION_ID", 0));
        Activity promotion = Robolectric.buildActivity(PromotionsListActivity.class, next).setup().get();
        Host.settle();
        assertEquals("Organic milk", ((TextView) promotion.findViewById(R.id.title)).getText().toString());
        // The expected text uses String.format with the default locale, so 0.86f gives "0.86 €"
        // under a locale with a decimal point and "0,86 €" under one with a comma, and the screen
        // must show that same form.
        assertEquals(String.format("%.2f €", 0.86f),
                ((TextView) promotion.findViewById(R.id.price_promo)).getText().toString());
    }

    @Test
    public void aCatalogueThatTheServerDoesNotHaveEndsOnTheErrorState() throws Exception {
        // Id 399 is one the back end does not hold, so the screen must settle on its error state
        // instead of loading pages.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CatalogueActivity.class)
                .putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", 399L);
        CatalogueActivity catalogue = Robolectric.buildActivity(CatalogueActivity.class, open).setup().get();
        StatefulView state = (StatefulView) catalogue.findViewById(R.id.state);
        Host.waitFor(() -> state.getState() == StatefulView.State.Error);

        assertEquals(StatefulView.State.Error, state.getState());
    }

    @Test
    public void aPromotionAddedFromItsPageGoesOnTheCurrentList() throws Exception {
        CatalogueActivity catalogue = openFirst(openCatalogues());
        ViewGroup page = (ViewGroup) catalogue.findViewById(R.id.scrollable_view);

        // Child 1 is the badge of promotion 601; tapping it adds the promotion without leaving the
        // page.
        page.getChildAt(1).performClick();

        // The item is looked for on the list the device is checked in to, so it must land there
        // rather than on another list.
        String list = DeviceManager.get(RuntimeEnvironment.getApplication()).getCheckedInListUuid();
        assertEquals("601", DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "item_id",
                "type='Promotion' AND list_uuid='" + list + "'"));
        // The badge text becomes "1" once the promotion is on the list.
        assertEquals("1", ((TextView) page.getChildAt(1)).getText().toString());
    }

    @Test
    public void theShopsThatCarryACatalogueAreListedFromIt() throws Exception {
        CatalogueActivity catalogue = openFirst(openCatalogues());

        // The title bar's more item opens a popup menu, whose row 1 is the entry that lists the
        // shops.
        Host.tapTitleBarItem(catalogue, R.id.tb_more);
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        ListView shops = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The dialog's list fills from work queued on the main looper, so the looper is drained
        // before rows are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shops.getCount());
        assertEquals("Corner Market Bastille", ((TextView) shops.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aCategoryOfThePromotionsTabListsItsPromotionsFromTheBackEnd() throws Exception {
        BaseActivity catalogues = openCatalogues();
        // Tab index 2 is the one CataloguePromotionsFragment shows; settle lets its categories
        // load.
        Host.tapTab(catalogues, 2);
        Host.settle();
        ListView categories = (ListView) tab(catalogues, CataloguePromotionsFragment.class).findViewById(R.id.listview);
        // Walks the rows until the category with id 4; the loop has no upper bound, so that
        // category must be in the list.
        int position = 0;
        while (categories.getItemIdAtPosition(position) != 4) {
            position++;
        }
        // The row view, its position and id 4 are passed as a tap on that row would pass them.
        categories.performItemClick(categories.getChildAt(position), position, 4);
        Intent next = shadowOf(catalogues).getNextStartedActivity();
        Activity promotions = Robolectric.buildActivity(PromotionsListActivity.class, next).setup().get();
        ListView list = (ListView) promotions.findViewById(android.R.id.list);
        // The category's promotions come from the back end, so the list is awaited before its one
        // row is checked.
        Host.waitFor(() -> list.getCount() > 0);

        assertEquals(1, list.getCount());
        assertEquals("Organic milk", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anExpiredCatalogueOfANearbyShopIsNotListed() throws Exception {
        // The copy goes through toString and a new JSONObject, so changing it leaves catalogue 301
        // as it was; it gets id 303, its own meta code and title, and start and end values already
        // past.
        JSONObject expired = new JSONObject(host.backEnd.store.find("catalogues", 301).toString())
                .put("id", 303).put("meta_code", "cm-winter").put("title", "Corner Market: winter offers")
                .put("date_start", 1672531200).put("date_end", 1675209600);
        host.backEnd.store.add("catalogues", expired);
        // Shop 201 now lists 303 among its catalogues, so the catalogue is reachable from a nearby
        // shop and only its expiry can keep it out.
        host.backEnd.store.find("shops", 201).getJSONArray("catalogues_id").put(303);

        BaseActivity catalogues = openCatalogues();

        // Still the two current catalogues, and 303 is not in the provider at all, so it was
        // dropped before being saved.
        assertEquals(2, ((GridView) tab(catalogues, CataloguesListFragment.class).findViewById(R.id.listview)).getCount());
        assertNull(DeviceSyncTest.first(PrixingContract.Catalogues.CONTENT_URI, "title", "_id=303"));
    }

    @Test
    public void theChainFilterHidesTheOtherChainsCatalogues() throws Exception {
        BaseActivity catalogues = openCatalogues();
        GridView grid = (GridView) tab(catalogues, CataloguesListFragment.class).findViewById(R.id.listview);

        // The filter dialog lists the two chains, and only the chosen one is to stay after
        // confirming.
        Host.tapTitleBarItem(catalogues, R.id.tb_filter);
        Dialog filters = ShadowDialog.getLatestDialog();
        ListView chains = (ListView) filters.findViewById(android.R.id.list);
        assertEquals(2, chains.getCount());
        // Every row whose id is 2 is clicked; with distinct ids that is one row.
        for (int i = 0; i < chains.getCount(); i++) {
            if (chains.getItemIdAtPosition(i) == 2) {
                chains.performItemClick(chains.getChildAt(i), i, 2);
            }
        }
        filters.findViewById(R.id.confirm).performClick();
        // Confirming applies the filter, and the grid is awaited at the single catalogue of the
        // remaining chain.
        Host.waitFor(() -> grid.getCount() == 1);

        assertEquals(1, grid.getCount());
        assertEquals("Corner Market", ((TextView) grid.getChildAt(0).findViewById(R.id.chain)).getText().toString());
    }

    @Test
    public void favouriteShopsOnlyKeepsTheCataloguesOfTheShopsThatTheSyncMarked() throws Exception {
        // The favourite is owned by "device:" plus this device's id and is staged before the
        // screen opens, so it is the start-up sync that marks shop 202.
        host.backEnd.store.add("shop_favorites", new JSONObject().put("shop_id", 202).put("owner", "device:" + device()));
        BaseActivity catalogues = openCatalogues();
        GridView grid = (GridView) tab(catalogues, CataloguesListFragment.class).findViewById(R.id.listview);

        Host.tapTitleBarItem(catalogues, R.id.tb_filter);
        Dialog filters = ShadowDialog.getLatestDialog();
        // Turning on favourites only and confirming leaves just the catalogue of shop 202.
        filters.findViewById(R.id.favorites_only).performClick();
        filters.findViewById(R.id.confirm).performClick();
        Host.waitFor(() -> grid.getCount() == 1);

        assertEquals(1, grid.getCount());
        assertEquals("City Grocer", ((TextView) grid.getChildAt(0).findViewById(R.id.chain)).getText().toString());
    }

    @Test
    public void anAlertDeletedFromTheListIsGoneOnTheServerAndOnScreen() throws Exception {
        ListView alerts = alertsOf(openCatalogues());

        // The delete reaches the server: the store's alerts end empty, and the list is awaited
        // until it is empty too.
        deleteFirst(alerts);
        Host.waitFor(() -> alerts.getCount() == 0);

        assertEquals(0, host.backEnd.store.all("alerts").size());
        assertEquals(0, alerts.getCount());
    }

    @Test
    public void anAlertThatTheServerNoLongerHoldsStaysListed() throws Exception {
        ListView alerts = alertsOf(openCatalogues());
        // The alert is removed from the store after the device has saved it, so the delete request
        // finds nothing on the server.
        host.backEnd.store.remove("alerts", "id", 501);

        deleteFirst(alerts);
        // No count is awaited since the count must not change; settle lets the delete run its
        // course, after which both the row and the provider's record remain.
        Host.settle();

        assertEquals(1, alerts.getCount());
        assertEquals("Milk", DeviceSyncTest.first(PrixingContract.Alerts.CONTENT_URI, "keyword", "_id=501"));
    }

    /** The alerts tab of the screen, holding the device's one alert that the start-up sync saved. */
    private ListView alertsOf(BaseActivity catalogues) throws Exception {
        Host.tapTab(catalogues, 0);
        Host.settle();
        return (ListView) tab(catalogues, CatalogueAlertsFragment.class).findViewById(R.id.listview);
    }

    /** The view of the screen's tab that the given fragment shows. */
    private static View tab(BaseActivity catalogues, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type; isInstance means a
        // subclass also counts.
        for (Fragment fragment : catalogues.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Reaching here means no fragment of that type is attached to the screen.
        throw new AssertionError(type + " is not shown");
    }

    private static void deleteFirst(ListView alerts) {
        // Tapping an alert opens a confirmation dialog, and its positive button confirms the
        // delete.
        alerts.performItemClick(alerts.getChildAt(0), 0, alerts.getItemIdAtPosition(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The Promotions entry of the app menu, once the start-up sync has filled the provider. */
    /** A page's view given its place before it is laid out, then moved by the user and resized. */
    @Test
    public void aPageKeepsWhereTheUserMovedItWhenItIsResized() {
        // Content of 2000 by 2000 inside a 400 by 400 view leaves room to scroll; the offset of
        // 100 is set before any layout.
        fr.drasaria.android.prixing.widget.ScrollableView page =
                new fr.drasaria.android.prixing.widget.ScrollableView(RuntimeEnvironment.getApplication());
        page.setContentDimension(2000, 2000);
        page.setOffsets(100, 100);
        page.layout(0, 0, 400, 400);
        // After the first layout the offset is moved to 300, as a drag by the user would leave it.
        page.setOffsets(300, 300);
        // Widening the view to 500 must keep the moved x offset at 300 rather than return to the
        // 100 set before layout.
        page.layout(0, 0, 500, 400);

        assertEquals(300, page.getOffsetX());
    }

    private BaseActivity openCatalogues() throws Exception {
        // Alert 501 is owned by this device and staged before launch, so the start-up sync saves
        // it; the alerts tests rely on this one alert.
        host.backEnd.store.add("alerts", new JSONObject().put("id", 501).put("resource_type", "Promotion")
                .put("keyword", "Milk").put("city", "Paris").put("latitude", 48.8532).put("longitude", 2.3691)
                .put("radius", 5).put("owner", "device:" + device()));
        Activity home = StartTest.Launcher.launch();
        // Runs the start-up jobs so the sync has filled the provider before the menu is used.
        Host.runJobs();
        // The home menu's prospectus button starts the catalogues screen, which is built next from
        // the intent it started.
        home.findViewById(R.id.btn_menu_prospectus).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        BaseActivity catalogues = Robolectric.buildActivity(CataloguesActivity.class, next).setup().get();
        GridView grid = (GridView) tab(catalogues, CataloguesListFragment.class).findViewById(R.id.listview);
        // More than one catalogue is awaited, since the tests expect two.
        Host.waitFor(() -> grid.getCount() > 1);
        return catalogues;
    }

    /** The id that the app sends as its device's. */
    private static String device() {
        return DeviceManager.get(RuntimeEnvironment.getApplication()).getDeviceId();
    }

    /** Opens the first catalogue of the list and lets its promotions sync. */
    private static CatalogueActivity openFirst(BaseActivity catalogues) throws Exception {
        GridView grid = (GridView) tab(catalogues, CataloguesListFragment.class).findViewById(R.id.listview);
        // Position 0 is clicked with id 0; the catalogue id itself comes in the started intent,
        // 301 for the first cell.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(catalogues).getNextStartedActivity();
        CatalogueActivity catalogue = Robolectric.buildActivity(CatalogueActivity.class, open).setup().get();
        // Jobs run after the screen is built so the promotions of its pages sync; settle lets the
        // screen apply what was synced.
        Host.runJobs();
        Host.settle();
        return catalogue;
    }
}
