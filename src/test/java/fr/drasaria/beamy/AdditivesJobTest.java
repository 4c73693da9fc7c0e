/*
 * Drives the additives feature end to end under Robolectric: from the home menu through the bonus
 * list to the additives list and one additive's detail screen, then checks how a newer assets
 * database published on the back end is taken up. publishNewerDatabase copies the back end's
 * shipped database, adds a row and registers the copy; additivesAfterTheUpdate then opens the
 * list, runs the queued jobs and reopens the list until it shows the expected number of names.
 * names and texts read rows and detail views back as plain strings for the assertions.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.drasaria.android.prixing.AdditiveActivity;
import fr.drasaria.android.prixing.AdditivesListActivity;
import fr.drasaria.android.prixing.BonusListActivity;
import fr.drasaria.android.prixing.widget.RootView;

@RunWith(RobolectricTestRunner.class)
public class AdditivesJobTest {
    @Rule
    public Host host = new Host();
    /**
     * Gives each test its own empty folder, which publishNewerDatabase needs since Files.copy
     * fails when the target file already exists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theMenusBonusListsTheShippedAdditivesAndOneOpensWithItsDetails() throws Exception {
        Activity home = StartTest.Launcher.launch();
        ((RootView) home.findViewById(R.id.pi_root_view)).getMenu().findViewById(R.id.btn_menu_bonus).performClick();
        Activity bonus = SearchJobTest.next(home);
        assertEquals(BonusListActivity.class, bonus.getClass());
        ListView features = (ListView) bonus.findViewById(android.R.id.list);
        // Position 0 of the bonus features is the row that leads to the additives list, as the
        // class check below requires.
        features.performItemClick(null, 0, features.getItemIdAtPosition(0));
        Activity additives = SearchJobTest.next(bonus);
        assertEquals(AdditivesListActivity.class, additives.getClass());
        ListView list = (ListView) additives.findViewById(android.R.id.list);
        // The rows arrive after the activity is built, so the names are only read once the list is
        // non-empty.
        Host.waitFor(() -> list.getCount() > 0);
        assertEquals(List.of("Curcumin", "Ascorbic acid", "Sodium nitrite"), names(list));

        // Position 2 is "Sodium nitrite" in the order asserted above, hence the code E250 expected
        // on its screen.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        Activity additive = SearchJobTest.next(additives);
        assertEquals(AdditiveActivity.class, additive.getClass());
        TextView code = (TextView) additive.findViewById(R.id.code);
        // The code is filled in after the screen is built, so it is waited on before the details
        // are read.
        Host.waitFor(() -> code.getText().length() > 0);
        assertEquals("E250", code.getText().toString());
        // In the flattened text each label is followed by its value on the next line, e.g.
        // "Function\npreservative\n", so one contains check pins a label and its value together.
        String details = texts(additive.findViewById(R.id.container));
        assertTrue(details, details.contains("Function\npreservative\n"));
        assertTrue(details, details.contains("Origin\nsynthetic\n"));
        assertTrue(details, details.contains("Toxicity\nhigh in large doses\n"));
    }

    @Test
    public void aNewerAssetsDatabaseWithAWrongChecksumIsNotSwappedIn() throws Exception {
        // The checksum given here is expected not to match the file, so the list must keep the
        // shipped three additives.
        publishNewerDatabase("0000000000000000000000000000000000000000");
        assertEquals(List.of("Curcumin", "Ascorbic acid", "Sodium nitrite"), additivesAfterTheUpdate(3));
    }

    @Test
    public void aNewerAssetsDatabaseWithTheRightChecksumIsSwappedInAndRead() throws Exception {
        // putOpt skips a null value, so this record is published with no checksum field at all;
        // the list is then expected to show four names, with Citric acid third.
        publishNewerDatabase(null);
        assertEquals(List.of("Curcumin", "Ascorbic acid", "Citric acid", "Sodium nitrite"), additivesAfterTheUpdate(4));
    }

    /** Puts on the back end a copy of the shipped database at version 10 with one more additive. */
    private void publishNewerDatabase(String checksum) throws Exception {
        File newer = new File(folder.getRoot(), "prixing_assets-10.db");
        // The source is the file named by the first "assets" record, resolved against the store's
        // folder.
        Files.copy(new File(host.backEnd.store.folder, host.backEnd.store.all("assets").get(0).getString("file")).toPath(),
                newer.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newer.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Row id 4 comes after the three shipped additives, and every listed column is filled.
        db.execSQL("INSERT INTO Additives (_id, name, code, dangerousness2, type, origin, toxicity, function)"
                + " VALUES (4, 'Citric acid', 'E330', 1, 'acid', 'citrus fruit', 'none known', 'acidity regulator')");
        // The version is raised after the insert and before close, so the copy is complete when it
        // is registered below.
        db.setVersion(10);
        db.close();
        host.backEnd.store.add("assets", new JSONObject().put("file", newer.getPath()).putOpt("checksum", checksum));
    }

    /**
     * Opens the additives list, which has the program enqueue the assets update, runs it, leaves the
     * list (its cursor closed, the provider may swap the database) and reads the list again, opening
     * it anew a few times while the swap is still to come (it waits for every cursor to be closed).
     */
    private static List<String> additivesAfterTheUpdate(int expected) throws Exception {
        ActivityController<AdditivesListActivity> shown = Robolectric.buildActivity(AdditivesListActivity.class).setup();
        ListView first = (ListView) shown.get().findViewById(android.R.id.list);
        Host.waitFor(() -> first.getCount() > 0);
        // Runs the update job that opening the list enqueued; the first list is still open at this
        // point, so its cursor keeps the old database in use.
        Host.runJobs();
        List<String> names = null;
        // Stops at the first reopened list whose size matches expected, or after ten tries; names
        // is null only before the first pass, so the list is always reopened at least once. If the
        // sizes never match, the last names are returned and the caller's assertEquals shows the
        // difference.
        for (int attempt = 0; attempt < 10 && (names == null || names.size() != expected); attempt++) {
            // Destroying the screen closes its cursor; settle lets the provider act on that before
            // the list is built again.
            shown.pause().stop().destroy();
            Host.settle();
            shown = Robolectric.buildActivity(AdditivesListActivity.class).setup();
            ListView list = (ListView) shown.get().findViewById(android.R.id.list);
            Host.waitFor(() -> list.getCount() > 0);
            names = names(list);
        }
        return names;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built through the adapter with no recycled view, so rows that are
            // not on screen are read too.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The texts under a view, one a line. */
    private static String texts(View view) {
        // Any TextView, subclasses included, adds its text and a line break.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // Views that are neither text nor groups add nothing; groups are walked in child order,
        // depth first.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
