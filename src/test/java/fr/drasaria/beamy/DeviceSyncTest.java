/*
 * Checks the device synchronization: launching the app queues sync work that Host.runJobs runs,
 * and the results are read from the app's content provider and from the back end's store. The
 * second test shows a refused token leaving the user signed in, nothing saved and the sync idle.
 * first reads one column of the first matching provider row and is also used by the other tests.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.type.User;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
    @Rule
    public Host host = new Host();

    @Test
    public void startSyncsTheDeviceAndSavesItsOffersAndPosts() throws Exception {
        Activity home = StartTest.Launcher.launch();
        // The sync only runs when runJobs drains the enqueued work; the news list then fills on
        // the main thread.
        Host.runJobs();
        ListView news = (ListView) home.findViewById(android.R.id.list);
        Host.waitFor(() -> news.getCount() > 1);

        // Exactly one device row on the back end has push set to t after the sync.
        assertEquals(1, host.backEnd.store.where("devices", "push", "t").size());
        assertEquals("1 euro back on organic milk",
                first(PrixingContract.Offers.CONTENT_URI, "title", "_id=701"));
        assertEquals("Cash-back", first(PrixingContract.Posts.CONTENT_URI, "title", "_id=802"));
        assertTrue(news.getCount() > 1);
    }

    @Test
    public void aTokenThatTheBackEndRefusesSavesNothingAndKeepsTheUser() throws Exception {
        UserManager users = UserManager.get(RuntimeEnvironment.getApplication());
        users.login(new User(new JSONObject("{\"id\":7,\"first_name\":\"Paul\"}")), false);
        // The back end refuses this token, so the sync must fail without logging the user out.
        PrixingApplication.getInstance().getApi().setAccessToken("00000000-0000-4000-8000-000000000000");

        SynchronizationManager sync = SynchronizationManager.get(RuntimeEnvironment.getApplication());
        sync.sync();
        Host.runJobs();

        assertFalse(users.isAnonymous());
        // A null selection matches any offer, so null here means no offer was saved at all.
        assertEquals(null, first(PrixingContract.Offers.CONTENT_URI, "title", null));
        assertEquals(SynchronizationManager.SyncState.Idle, sync.getSyncState());
    }

    static String first(Uri uri, String column, String selection) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only the one column is projected, so getString(0) reads it; a null selection matches
        // every row.
        Cursor cursor = resolver.query(uri, new String[] { column }, selection, null, null);
        try {
            // moveToFirst is false on an empty result, which yields null; the finally closes the
            // cursor either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
