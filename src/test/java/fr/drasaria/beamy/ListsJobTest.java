/*
 * Robolectric tests that drive the lists screens end to end: opening them from the home menu,
 * creating a list, scanning a product into it twice, renaming a list, and giving it an icon from
 * the shipped set or from a web image search. Each test then checks both the widgets and the rows
 * stored through the content provider. Every screen a test reaches is built from the intent the
 * previous screen started, through next, and background work is awaited with the Host rule's
 * runJobs, settle and waitFor. Two helpers give a shared start: a saved "Weekend" list shown on
 * the lists screen, and that list's icon menu opened. The result code and intent of a screen
 * started for a result are handed back to its caller with receiveResult.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import fr.drasaria.android.prixing.ListItemActivity;
import fr.drasaria.android.prixing.ListItemsActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.image.GoogleImagePickerActivity;
import fr.drasaria.android.prixing.image.IconPickerActivity;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.RootView;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;

@RunWith(RobolectricTestRunner.class)
public class ListsJobTest {
    /**
     * Each test gets its own Host, whose backEnd also gives the address under which web pictures
     * are served.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void aListCreatedFromTheMenuShowsAScannedProductWithItsQuantity() throws Exception {
        Activity home = StartTest.Launcher.launch();
        // Queued jobs are run before the menu is used, so the lists screen opens with the launch
        // work finished.
        Host.runJobs();
        ((RootView) home.findViewById(R.id.pi_root_view)).getMenu().findViewById(R.id.btn_menu_lists).performClick();
        Activity lists = next(home);
        lists.findViewById(R.id.btn_add).performClick();
        // Granted before the creation screen is set up below, so its setup runs with storage and
        // camera already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // The creation screen is started for a result; its class is taken from the intent, and the
        // same intent later identifies the result.
        Intent creation = shadowOf(lists).getNextStartedActivityForResult().intent;
        Activity create = Robolectric.buildActivity(Class.forName(creation.getComponent().getClassName())
                .asSubclass(Activity.class), creation).setup().get();
        ListView shops = (ListView) create.findViewById(android.R.id.list);
        Host.waitFor(() -> shops.getCount() == 3); // the food shops near the user, then the footer
        // Sets compare the two shop ids without caring in which order the nearby shops are listed.
        assertEquals(java.util.Set.of(201L, 202L), java.util.Set.of(shops.getItemIdAtPosition(0), shops.getItemIdAtPosition(1)));
        create.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name)).setText("Weekend");
        dialog.findViewById(R.id.confirm).performClick();
        // Once the save has settled, the creation screen's result is passed back to the lists
        // screen, which then starts the new list's items screen.
        Host.settle();
        shadowOf(lists).receiveResult(creation, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        Activity items = next(lists);
        // The same EAN comes back from the scanner twice, each scan settled before the next, so
        // the second one finds the first already stored.
        for (int scan = 0; scan < 2; scan++) {
            shadowOf(items).callOnActivityResult(ListItemsActivity.RETURN_FROM_SCAN, Activity.RESULT_OK,
                    new Intent().putExtra("ean", "3760000000017"));
            Host.settle();
        }
        ListView list = (ListView) items.findViewById(android.R.id.list);
        Host.waitFor(() -> list.getCount() > 0);
        // The quantity is read from the last visible row; two scans of one EAN must show on it as
        // "2 pieces".
        TextView quantity = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.quantity);
        assertEquals("2 pieces", quantity.getText().toString());

        // The first data row sits just after the headers: with one header it is position 1.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent started;
        do { // the scanner, started again after each scan, comes first
            started = shadowOf(items).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(ListItemActivity.class.getName()));
        // first returns column text, so the extra's long is turned into a string before the two
        // ids are compared.
        assertEquals(DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "_id", null),
                String.valueOf(started.getLongExtra("fr.drasaria.beamy.extra.LIST_ITEM_ID", 0)));
        Activity item = Robolectric.buildActivity(ListItemActivity.class, started).setup().get();
        Host.settle();
        // The quantity area opens an edit dialog; its close button is what stores the typed value.
        item.findViewById(R.id.content_container_quantity).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.quantity_text)).setText("4");
        edit.findViewById(R.id.close).performClick();
        // The write is asynchronous, so the stored quantity is polled until it reads 4.
        Host.waitFor(() -> "4".equals(DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "quantity", null)));
        assertEquals("4", DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "quantity", null));
    }

    @Test
    public void aListRenamedInItsEditDialogKeepsItsOwnPicture() throws Exception {
        // The list's picture is set straight in the provider, selected by name, so the rename
        // below starts from a known icon.
        Activity lists = openTheListsWithANewList();
        String picture = "base64://iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        android.content.ContentValues icon = new android.content.ContentValues();
        icon.put("icon", picture);
        lists.getContentResolver().update(PrixingContract.Lists.CONTENT_URI, icon, "name='Weekend'", null);
        ListView rows = (ListView) lists.findViewById(android.R.id.list);
        // Position 2 is the Weekend row, after the history and favourites rows; the long-click
        // listener is called directly with no row view.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, rows.getItemIdAtPosition(2));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // Edit
        Dialog edit = ShadowDialog.getLatestDialog();
        TextView name = (TextView) edit.findViewById(R.id.name);
        // The dialog fills its name field after it opens; the test waits for the old name there
        // before typing the new one.
        Host.waitFor(() -> "Weekend".contentEquals(name.getText()));
        name.setText("Long weekend");
        edit.findViewById(R.id.confirm).performClick();
        Host.settle();

        // The icon stored under the new name must be the same base64 picture set before the
        // rename.
        assertEquals(picture, DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "icon", "name='Long weekend'"));
    }

    @Test
    public void aListTakesTheIconPickedAmongTheShippedOnes() throws Exception {
        Activity lists = changeTheIconOfANewList();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3); // Choose an icon
        // The icon picker is started for a result; its grid must offer 12 shipped icons.
        Intent picking = shadowOf(lists).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(IconPickerActivity.class, picking).setup().get();
        GridView icons = (GridView) picker.findViewById(R.id.gridview);
        assertEquals(12, icons.getCount());
        // getView builds the second cell outside any layout pass; its image loads in the
        // background, so the test waits for it.
        AsyncImageView second = (AsyncImageView) icons.getAdapter().getView(1, null, icons);
        Host.waitFor(() -> second.isLoaded());
        assertNotNull(second.getBitmap());

        icons.performItemClick(second, 1, 1);
        shadowOf(lists).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("icons://travaux.png", DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI, "icon",
                "name='Weekend'"));
    }

    @Test
    public void aListTakesThePicturePickedFromTheWebSearch() throws Exception {
        Activity lists = changeTheIconOfANewList();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2); // Search the web
        Intent picking = shadowOf(lists).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(GoogleImagePickerActivity.class, picking).setup().get();
        StatefulView state = (StatefulView) picker.findViewById(R.id.state);
        GridView pictures = (GridView) picker.findViewById(R.id.gridview);
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery("tomatoes");
        picker.findViewById(R.id.pi_submit_button).performClick();
        Host.waitFor(() -> state.getState() == StatefulView.State.Data);
        assertEquals(16, pictures.getCount()); // a page, the matching picture first
        picker.findViewById(R.id.next).performClick(); // the last 4 pictures, then an answer without results
        // The empty answer for the next page puts the state view in Error.
        Host.waitFor(() -> state.getState() == StatefulView.State.Error);
        picker.findViewById(R.id.pi_submit_button).performClick(); // the same words again
        Host.waitFor(() -> state.getState() == StatefulView.State.Data);

        pictures.performItemClick(null, 0, 0);
        shadowOf(lists).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picked picture is stored as its address on the back end, not as a copy of its
        // pixels.
        assertEquals(host.backEnd.baseUrl() + "web/tomato.png", DeviceSyncTest.first(PrixingContract.Lists.CONTENT_URI,
                "icon", "name='Weekend'"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewItemTypedInAListGetsThePictureThatTheWebSearchFindsForItsName() throws Exception {
        Activity lists = openTheListsWithANewList();
        ListView rows = (ListView) lists.findViewById(android.R.id.list);
        // Opens the Weekend list, the third row, which starts its items screen.
        rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
        PrixingActivity items = (PrixingActivity) next(lists);
        Host.tapTab(items, 1); // Products
        ((SearchView) ((Activity) items).findViewById(R.id.search_view)).setQuery("carrots");
        // The suggestions popup appears only after the typed text is searched; both the popup and
        // its list view must exist before it is read.
        Host.waitFor(() -> ShadowListPopupWindow.getLatestListPopupWindow() != null
                && ShadowListPopupWindow.getLatestListPopupWindow().getListView() != null);
        ListView found = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        Host.waitFor(() -> found.getCount() > 0);
        // Suggestions of existing items have non-zero ids; the entry that creates a new item from
        // the typed text has id 0, so the loop stops on it.
        int create = 0;
        while (found.getItemIdAtPosition(create) != 0) { // "+ carrots"
            create++;
        }
        found.performItemClick(null, create, 0);

        PrixingActivity item = (PrixingActivity) next((Activity) items);
        AsyncImageView picture = (AsyncImageView) ((Activity) item).findViewById(com.hcnx.hello.R.id.image);
        // The new item's picture comes from a web search for its name; it must be loaded before
        // the category is set and the item saved.
        Host.waitFor(() -> picture.isLoaded());
        // A category result with id 5 is delivered as the category picker would send it.
        shadowOf((Activity) item).callOnActivityResult(ListItemActivity.PICKED_CATEGORY, Activity.RESULT_OK,
                new Intent().putExtra(ListItemActivity.EXTRA_CATEGORY_ID, 5L));
        Host.tapTitleBarItem(item, R.id.tb_done);
        Host.settle();
        String icon = DeviceSyncTest.first(PrixingContract.GenericItems.CONTENT_URI, "icon", "name='carrots'");
        byte[] png = android.util.Base64.decode(icon.substring("base64://".length()), android.util.Base64.DEFAULT);
        Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The centre pixel is compared with the expected colour by the sum of the three channel
        // differences, which must stay under 12.
        int pixel = stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
        // carrot.png's orange (240, 120, 20), as the stored picture's compression leaves it
        assertTrue(Math.abs(Color.red(pixel) - 240) + Math.abs(Color.green(pixel) - 120) + Math.abs(Color.blue(pixel) - 20) < 12);
    }

    /** Opens the lists from the menu with a new list, Weekend, shown after the history and the favourites. */
    private static Activity openTheListsWithANewList() throws Exception {
        Activity home = StartTest.Launcher.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // The list is saved through the model before the lists screen opens, so it is shown from
        // its first load.
        List.create(null, "Weekend", "icons://shopping.png", 0, true, false, home);
        ((RootView) home.findViewById(R.id.pi_root_view)).getMenu().findViewById(R.id.btn_menu_lists).performClick();
        Activity lists = next(home);
        ListView rows = (ListView) lists.findViewById(android.R.id.list);
        // Three rows are the history, the favourites and Weekend.
        Host.waitFor(() -> rows.getCount() == 3);
        return lists;
    }

    /** Opens the lists, then "Change icon" on the new list; gives the lists screen. */
    private static Activity changeTheIconOfANewList() throws Exception {
        Activity lists = openTheListsWithANewList();
        ListView rows = (ListView) lists.findViewById(android.R.id.list);
        // A long click on row 2 opens the Weekend list's menu; its second entry, Change icon,
        // opens the icon source menu that the tests then use.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, rows.getItemIdAtPosition(2));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // Change icon
        return lists;
    }

    /**
     * Builds and sets up the activity that from most recently started; getNextStartedActivity
     * removes that intent from the queue, so a second call on the same activity gets the one after
     * it.
     */
    static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an AssertionError, so callers fail the test without
            // declaring it.
            throw new AssertionError(e);
        }
    }
}
