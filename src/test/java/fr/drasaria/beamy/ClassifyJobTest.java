/*
 * Drives the classification screens end to end under Robolectric against the back end that the
 * Host rule starts, then checks both the app's lists and the rows that the back end stored. Each
 * test but the anonymous one signs in through signIn, reaches or builds an activity, clicks list
 * rows with click, and waits with Host.waitFor, since loaders and requests answer on other threads
 * and the main looper must run for their results to show. A picker's result is handed back by hand
 * with receiveResult because the picker is built as a separate activity.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.drasaria.android.prixing.BonusListActivity;
import fr.drasaria.android.prixing.CategoriesListActivity;
import fr.drasaria.android.prixing.ParticipateProductActivity;
import fr.drasaria.android.prixing.ParticipatePromotionsActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.widget.RootView;

@RunWith(RobolectricTestRunner.class)
public class ClassifyJobTest {
    /** The position of each row of the Bonus list. */
    private static final int CLASSIFY_PROMOTIONS = 3, CLASSIFY_PRODUCTS = 4;

    /**
     * Before each test the rule starts the back end and points the app's settings at it; after
     * each it stops it and clears the singletons, so every test starts from the same data.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void aProductClassifiedFromTheMenusBonusGetsItsCategoryOnTheServerAndLeavesTheList() throws Exception {
        signIn();
        Activity home = StartTest.Launcher.launch();
        ((RootView) home.findViewById(R.id.pi_root_view)).getMenu().findViewById(R.id.btn_menu_bonus).performClick();
        Activity bonus = SearchJobTest.next(home);
        assertEquals(BonusListActivity.class, bonus.getClass());
        click((ListView) bonus.findViewById(android.R.id.list), CLASSIFY_PRODUCTS);
        Activity participate = SearchJobTest.next(bonus);
        assertEquals(ParticipateProductActivity.class, participate.getClass());
        ListView products = (ListView) participate.findViewById(R.id.listview);
        // The products arrive from the back end on another thread, so the list is empty until the
        // wait lets the main looper run.
        Host.waitFor(() -> products.getCount() > 0);
        assertEquals("Plain yoghurt 4 x 125 g", ((Product) products.getItemAtPosition(0)).title);

        click(products, 0);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the row's action dialog starts the category picker for result, whose
        // intent is taken next to build the picker.
        actions.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(participate).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(CategoriesListActivity.class, pick).setup().get();
        ListView categories = (ListView) picker.findViewById(android.R.id.list);
        Host.waitFor(() -> categories.getCount() > 0);
        // The first click at row 1 opens a lower level, which must hold Dairy at row 1 once
        // loaded; the second click picks it and sets the picker's result.
        click(categories, 1);
        Host.waitFor(() -> SearchJobTest.names(categories).contains("Dairy"));
        assertEquals("Dairy", SearchJobTest.names(categories).get(1));
        click(categories, 1);
        // The product screen posts the picked category; the product leaving the list shows that
        // the request has come back.
        shadowOf(participate).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Host.waitFor(() -> products.getCount() == 0);

        assertEquals(0, products.getCount());
        // Product 150 now has category 4, and its crowd action is owned by user id 2, the one that
        // signIn logs in.
        assertEquals(4, host.backEnd.store.find("products", 150).getLong("category_id"));
        assertEquals("user:2", host.backEnd.store.first("crowd_actions", "resource_id", 150).getString("owner"));
    }

    @Test
    public void theSelectedPromotionsGetTheCategoryPickedFromTheShippedDatabase() throws Exception {
        signIn();
        Activity promotions = Robolectric.buildActivity(ParticipatePromotionsActivity.class).setup().get();
        ListView list = (ListView) promotions.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        Button classify = (Button) promotions.findViewById(R.id.button);
        // The classify button stays disabled until a promotion is selected.
        assertFalse(classify.isEnabled());

        click(list, 0);
        assertTrue(classify.isEnabled());
        classify.performClick();
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The dialog's categories come from the app's shipped database, so its four rows are there
        // at once, with no wait.
        assertEquals(4, categories.getCount());
        // Picking row 2 and confirming must give promotion 650 the category id 6, checked below.
        categories.performItemClick(null, 2, categories.getItemIdAtPosition(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> list.getCount() == 0);

        assertEquals(0, list.getCount());
        assertEquals(6, host.backEnd.store.find("promotions", 650).getLong("category_id"));
    }

    @Test
    public void anAnonymousUserIsAskedToSignInAndClassifiesNothing() throws Exception {
        Activity bonus = Robolectric.buildActivity(BonusListActivity.class).setup().get();
        // Without signIn the user is anonymous; row 3 would open the promotions screen.
        click((ListView) bonus.findViewById(android.R.id.list), CLASSIFY_PROMOTIONS);

        // Drains every started activity and fails if any targets the promotions screen; intents
        // without a component pass.
        for (Intent started; (started = shadowOf(bonus).getNextStartedActivity()) != null;) {
            assertTrue(started.getComponent() == null
                    || !started.getComponent().getClassName().equals(ParticipatePromotionsActivity.class.getName()));
        }
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals(bonus.getString(R.string.need_create_account), shadowOf(asked).getMessage().toString());
    }

    @Test
    public void choosingTheWholeRootLevelPostsNothing() throws Exception {
        signIn();
        Activity participate = Robolectric.buildActivity(ParticipateProductActivity.class).setup().get();
        ListView products = (ListView) participate.findViewById(R.id.listview);
        Host.waitFor(() -> products.getCount() > 0);
        click(products, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(participate).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(CategoriesListActivity.class, pick).setup().get();
        ListView categories = (ListView) picker.findViewById(android.R.id.list);
        Host.waitFor(() -> categories.getCount() > 0);
        click(categories, 0);
        shadowOf(participate).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // No change is awaited here, so settle gives any request a fixed time to come back before
        // the checks.
        Host.settle();

        // Picking row 0 of the root level leaves the product listed and adds no crowd action on
        // the back end.
        assertEquals(1, products.getCount());
        assertTrue(host.backEnd.store.all("crowd_actions").isEmpty());
    }

    /** Signs in the back end's user whose e-mail is confirmed, with its access token. */
    private static void signIn() throws Exception {
        UserManager.get(RuntimeEnvironment.getApplication())
                .login(new User(new JSONObject("{\"id\":2,\"first_name\":\"Claire\",\"email_confirmed\":1}")), false);
        PrixingApplication.getInstance().getApi().setAccessToken("0f5c3a1e-7b2d-4c8e-9a6f-1d2e3f4a5b6c");
    }

    private static void click(ListView list, int position) {
        // performItemClick takes the row's id as well as its position; reading it from the list
        // keeps it consistent with the adapter.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }
}
