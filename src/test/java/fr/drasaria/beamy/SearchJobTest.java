/*
 * Tests product search and category browsing against the back end held by the Host rule. A search
 * started from the home menu opens the matching stored product. The category list is walked down
 * to a leaf whose products are then listed, and the picking mode shows a different first row and
 * more categories. A word that no title holds and an unreachable server each set the state view. A
 * search that overflows one page shows a footer that loads the rest. Screens are built from the
 * intents that activities recorded, and rows are read through the views that the adapters build.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.drasaria.android.prixing.CategoriesListActivity;
import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.widget.RootView;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @Rule
    public Host host = new Host();

    @Test
    public void aWordFromTheMenusSearchFindsTheStoredProductAndOpensIt() throws Exception {
        Activity home = StartTest.Launcher.launch();
        ((RootView) home.findViewById(R.id.pi_root_view)).getMenu().findViewById(R.id.btn_menu_search).performClick();
        Activity categories = next(home);
        assertEquals(CategoriesListActivity.class, categories.getClass());

        // The word is typed in capitals while the stored title is in lower case, so the search is
        // expected to match regardless of case.
        Activity found = search(categories, "APPLES");
        ListView results = (ListView) found.findViewById(android.R.id.list);
        Host.waitFor(() -> results.getCount() > 0);

        assertEquals(1, results.getCount());
        assertEquals("Golden apples 1 kg", ((Product) results.getItemAtPosition(0)).title);
        results.performItemClick(null, 0, 0);
        Intent product = shadowOf(found).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The product is passed on by its id, 102, and not by its title.
        assertEquals(102L, product.getLongExtra("fr.drasaria.beamy.extra.PRODUCT_ID", 0));
    }

    @Test
    public void walkingFromTheRootDownToDrinksLeafListsItsProductsAndEmptyOnesAreOnlyOfferedWhenPicking() throws Exception {
        Activity categories = Robolectric.buildActivity(CategoriesListActivity.class).setup().get();
        ListView levels = (ListView) categories.findViewById(android.R.id.list);
        Host.waitFor(() -> levels.getCount() > 0);
        // Row 0 is the "All products" entry, so Drinks sits at position 2.
        assertEquals(List.of("All products", "Food", "Drinks"), names(levels));

        levels.performItemClick(null, 2, 0);
        Host.waitFor(() -> names(levels).contains("Water"));
        // After going down a level, row 0 is still "All products" and the children follow it;
        // Water at row 1 is a leaf, so clicking it starts a products screen instead of reloading
        // this list.
        assertEquals(List.of("All products", "Water", "Juice"), names(levels));
        levels.performItemClick(null, 1, 0);
        ListView products = (ListView) next(categories).findViewById(android.R.id.list);
        Host.waitFor(() -> products.getCount() > 0);
        assertEquals(1, products.getCount());
        assertEquals("Still mineral water 6 x 1.5 L", ((Product) products.getItemAtPosition(0)).title);

        Activity picker = Robolectric.buildActivity(CategoriesListActivity.class,
                new Intent(CategoriesListActivity.ACTION_PICK_CATEGORY)).setup().get();
        ListView choices = (ListView) picker.findViewById(android.R.id.list);
        Host.waitFor(() -> choices.getCount() > 0);
        // In picking mode row 0 becomes "Choose this category", and Household, which the browse
        // list does not show, is offered.
        assertEquals(List.of("Choose this category", "Food", "Drinks", "Household"), names(choices));
    }

    @Test
    public void aWordThatNoTitleHoldsShowsTheEmptyStateAndAnUnreachableServerTheErrorState() throws Exception {
        Activity categories = Robolectric.buildActivity(CategoriesListActivity.class).setup().get();
        StatefulView state = (StatefulView) search(categories, "caviar").findViewById(R.id.state);
        Host.waitFor(() -> state.getState() == StatefulView.State.Empty);
        assertEquals(StatefulView.State.Empty, state.getState());

        // The back end is stopped only after the first search is done, so only the second screen's
        // first load meets the failure.
        host.backEnd.stop();
        Activity offline = Robolectric.buildActivity(CategoriesListActivity.class).setup().get();
        StatefulView offlineState = (StatefulView) offline.findViewById(R.id.state);
        Host.waitFor(() -> offlineState.getState() == StatefulView.State.Error);
        assertEquals(StatefulView.State.Error, offlineState.getState());
    }

    @Test
    public void aFullPageOffersMoreAndTheFooterFetchesTheNextPage() throws Exception {
        // Adds 57 products whose titles all hold "drinking", with ids 2001 to 2057, so the results
        // run past one page.
        for (int i = 1; i <= 57; i++) {
            host.backEnd.store.add("products", new JSONObject().put("id", 2000 + i).put("title", "Drinking yoghurt " + i).put("category_id", 4));
        }
        Activity categories = Robolectric.buildActivity(CategoriesListActivity.class).setup().get();
        ListView results = (ListView) search(categories, "drinking").findViewById(android.R.id.list);
        Host.waitFor(() -> results.getCount() > 0);
        assertEquals(1, results.getFooterViewsCount());

        // With a first page of 50 rows at positions 0 to 49, position 50 is the footer; its view
        // is built and passed in so the click handler receives it.
        results.performItemClick(results.getAdapter().getView(50, null, results), 50, 0);
        Host.waitFor(() -> results.getFooterViewsCount() == 0);
        assertEquals(0, results.getFooterViewsCount());
        // All 57 shown, the first page's last one too.
        assertEquals(57, results.getCount());
        // Product 50 at position 49 ends the first page and product 57 at position 56 ends the
        // second, so no row is lost or repeated where the pages meet.
        assertEquals("Drinking yoghurt 50", ((Product) results.getItemAtPosition(49)).title);
        assertEquals("Drinking yoghurt 57", ((Product) results.getItemAtPosition(56)).title);
    }

    /** Types the words in the categories' search box, submits them and opens the results. */
    private static Activity search(Activity categories, String words) throws Exception {
        // The query is set, the submit button is clicked, and the results screen is built from the
        // intent that the categories screen recorded.
        SearchView box = (SearchView) categories.findViewById(R.id.search_view);
        box.setQuery(words);
        box.findViewById(R.id.pi_submit_button).performClick();
        return next(categories);
    }

    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call yields the
        // next one; if nothing was started it returns null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component name, so whichever activity was started is
        // built with its own intent and extras.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's view is built fresh, without a recycled view, and the text of its
            // R.id.name child is read.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }
}
