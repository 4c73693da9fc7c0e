/*
 * Exercises features reached from outside the main flow: links are resolved through the manifest
 * to the filter activity, which forwards to a screen, and open builds that screen from the
 * forwarded intent and lets it settle. Posts and the install referrer are staged in the back-end
 * store or sent as a broadcast, queued jobs are run through Host, and results are read from views,
 * WebView shadows, preferences or the store. rowTitled, containsText and findWebView walk view
 * trees depth first to find rows and the web view.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.drasaria.android.prixing.FidelityCardsListActivity;
import fr.drasaria.android.prixing.HelpActivity;
import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.PostActivity;
import fr.drasaria.android.prixing.PostsListActivity;
import fr.drasaria.android.prixing.PreferencesListActivity;
import fr.drasaria.android.prixing.PrixingIntentFilter;
import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.webkit.WebViewActivity;

/** The jobs around the start: posts, links into the app, settings, the install referrer, help. */
@RunWith(RobolectricTestRunner.class)
public class AroundStartTest {
    @Rule
    public Host host = new Host();

    /**
     * The Robolectric application, used to send the referrer broadcast and to reach the
     * synchronization manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPostOfTheBackEndShowsInThePostsListAndOpens() throws Exception {
        // The post's id 803 is what the list row is later matched on; the list is awaited at three
        // rows, this post plus two others the store already holds.
        host.backEnd.store.add("posts", new JSONObject().put("id", 803).put("title", "Spring recipes")
                .put("subtitle", "Cook with the season").put("content", "<p>Asparagus and peas.</p>")
                .put("logo", host.backEnd.baseUrl() + "images/post.png"));

        Activity posts = open(link("prixing://posts"));
        assertEquals(PostsListActivity.class, posts.getClass());
        // Runs the queued jobs so the posts are fetched from the back end before the list is
        // awaited.
        Host.runJobs();
        ListView list = (ListView) posts.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getCount() == 3);
        // row ends as the last position whose item id is 803 and stays -1 if none has it; the loop
        // does not stop early.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            row = list.getItemIdAtPosition(i) == 803 ? i : row;
        }
        list.performItemClick(null, row, 803);

        Activity post = open(shadowOf(posts).getNextStartedActivity());
        assertEquals(PostActivity.class, post.getClass());
        // The title is set once the post has loaded, so it is waited for before being read.
        Host.waitFor(() -> "Spring recipes".contentEquals(post.getTitle()));
        assertEquals("Spring recipes", post.getTitle().toString());
        WebView web = findWebView(post);
        // The post's HTML is loaded as data with a base URL, so it is read from the shadow's last
        // loadDataWithBaseURL call.
        assertEquals("<p>Asparagus and peas.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aLinkOpensItsProductAndAnUnknownLinkOpensHome() throws Exception {
        Intent product = link("prixing://products/101");
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The product link carries the id as a long extra; -1 is only the default for a missing
        // extra.
        assertEquals(101, product.getLongExtra("fr.drasaria.beamy.extra.PRODUCT_ID", -1));

        // One more path segment after the id no longer matches the product route, and the filter
        // falls back to the home screen.
        Intent unknown = link("prixing://products/101/reviews");
        assertEquals(HomeActivity.class.getName(), unknown.getComponent().getClassName());
    }

    @Test
    public void theOlderLinksOpenTheirScreenAndTheirFeature() throws Exception {
        Intent product = link("ean://3760000000024");
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The older ean scheme passes the code on as a string extra rather than as a product id.
        assertEquals("3760000000024", product.getStringExtra("fr.drasaria.beamy.extra.PRODUCT_EAN"));

        Activity cards = open(link("fidcards://"));
        assertEquals(FidelityCardsListActivity.class, cards.getClass());
    }

    @Test
    public void theScanBeepTurnedOffInTheSettingsIsWhatTheScanCodeReads() throws Exception {
        // Precondition: the beep is on before the settings are touched, so the tap below must turn
        // it off.
        assertTrue(PrixingApplication.getInstance().getPreferences().isBeepOnScan());
        ActivityController<PreferencesListActivity> settings = Robolectric.buildActivity(PreferencesListActivity.class).setup();
        ListView rows = (ListView) settings.get().findViewById(android.R.id.list);
        Host.settle();
        // The row is found by its title text rather than a fixed position; the id argument plays
        // no part in finding it.
        rows.performItemClick(null, rowTitled(rows, R.string.prefs_scan_bip_title), 0);
        // The preference is read only after the screen pauses, so the check covers whatever the
        // screen stores as it leaves the foreground.
        settings.pause();

        assertFalse(PrixingApplication.getInstance().getPreferences().isBeepOnScan());
    }

    @Test
    public void theInstallReferrerGoesWithTheNextDeviceSync() throws Exception {
        // setPackage limits delivery to this app's own receivers for the referrer action.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=flyer"));
        // Lets the receiver run before the sync is requested.
        Host.settle();
        SynchronizationManager.get(app).sync();
        // The sync reaches the back end only when the queued jobs run; exactly one device record
        // carrying the referrer must result.
        Host.runJobs();

        assertEquals(1, host.backEnd.store.where("devices", "referrer", "utm_source=flyer").size());
    }

    @Test
    public void helpsLegalRowOpensItsPageInTheWebView() throws Exception {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView rows = (ListView) help.findViewById(android.R.id.list);
        // Position 6 of the help rows is the legal one, clicked with id 6 as well.
        rows.performItemClick(null, 6, 6);

        Activity page = open(shadowOf(help).getNextStartedActivity());
        assertEquals(WebViewActivity.class, page.getClass());
        // The page is checked through the shadow's last loaded URL, query parameter included.
        assertEquals("https://www.vendora.example/pages/cgu?layout=mobile", shadowOf(findWebView(page)).getLastLoadedUrl());
    }

    /** Sends the link as the system does, to the activity whose manifest filter takes it, and returns what that starts. */
    private static Intent link(String uri) {
        // The browsable category makes this the same VIEW intent a browser sends for a tapped
        // link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY keeps to activities whose filters also declare the default category,
        // as for an implicit start; when nothing matches, resolveActivity returns null and the
        // next line throws.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(PrixingIntentFilter.class.getName(), target.activityInfo.name);
        Activity filter = Robolectric.buildActivity(PrixingIntentFilter.class, view).setup().get();
        // The filter activity does not show the target screen itself; the intent it started next
        // is returned for the caller to check or open.
        return shadowOf(filter).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        // The intent must name an explicit component; asSubclass throws if the named class is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume; Host.settle then lets the work
        // it posted run.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return activity;
    }

    private static int rowTitled(ListView rows, int title) {
        // The title is resolved to its string once and matched in full, not as a substring.
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are built through the adapter, so a row off screen is still found; the first
            // match wins.
            if (containsText(rows.getAdapter().getView(i, null, rows), text)) {
                return i;
            }
        }
        // The title in the message shows which setting row was missing.
        throw new AssertionError("no row " + text);
    }

    private static boolean containsText(android.view.View view, String text) {
        // contentEquals compares the whole text, so a label that only contains the title does not
        // match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static WebView findWebView(Activity activity) {
        // Searching from the decor view covers the whole window, not just the content view.
        return findWebView(activity.getWindow().getDecorView());
    }

    static WebView findWebView(android.view.View view) {
        // Returns the first WebView met in depth-first order, or null when the tree holds none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
