/*
 * Robolectric tests of the product screens, each starting from a number typed in the keypad, which
 * opens the product page. From that page they cover creating an unknown product, posting a price,
 * reviews, error reports, nearby and online prices with their history, the gallery and its votes,
 * favourites, the information card and adding a photo. Each test builds every screen from the
 * intent that the previous one started, through typeEan() and started(). Results are handed back
 * by hand with receiveResult. Checks read view texts by id, or as bracketed row texts gathered by
 * listTexts() and texts(), alongside the records in the Host rule's back-end store. Tests that
 * change store records do so before the product page is opened.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import fr.drasaria.android.prixing.ImageFullscreenActivity;
import fr.drasaria.android.prixing.KeypadActivity;
import fr.drasaria.android.prixing.PriceEditActivity;
import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.android.prixing.ProductCreationActivity;
import fr.drasaria.android.prixing.ProductGalleryActivity;
import fr.drasaria.android.prixing.ProductInformationActivity;
import fr.drasaria.android.prixing.ProductPriceActivity;
import fr.drasaria.android.prixing.ProductPricesActivity;
import fr.drasaria.android.prixing.ProductReviewsListActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;

@RunWith(RobolectricTestRunner.class)
public class ProductJobTest {
    /**
     * JUnit makes a new test object for each test method, so each test gets its own Host instance.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void anEanTypedInTheKeypadOpensItsProductPage() throws Exception {
        Activity product = typeEan("3760000000017");
        // The product page loads asynchronously, so the test waits for the expected title before
        // reading the brand.
        Host.waitFor(() -> "Organic semi-skimmed milk 1 L".equals(text(product, R.id.product_title)));

        assertEquals("Organic semi-skimmed milk 1 L", text(product, R.id.product_title));
        assertEquals("Prairie", text(product, R.id.product_brand));
    }

    @Test
    public void anInvalidEanIsRefusedInTheKeypad() throws Exception {
        // The keypad is built with no intent, as the launcher of its own.
        Activity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        ((EditText) keypad.findViewById(R.id.input)).setText("3760000000018");
        // The button is pressed on a number the keypad refuses; started() returns null because no
        // screen at all was started.
        keypad.findViewById(R.id.button).performClick();

        assertNull(started(keypad));
        // The keypad stays open after the refusal.
        assertFalse(keypad.isFinishing());
    }

    @Test
    public void anUnknownEanOffersToCreateTheProductWhichThenOpens() throws Exception {
        // Creating a product needs a signed-in user.
        signIn();
        ProductActivity product = (ProductActivity) typeEan("3760000000055");
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // For an unknown EAN the product page shows an alert, and its positive button asks to
        // create the product.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The creation intent is kept so that its result can be handed back to the product page
        // below.
        Intent create = started(product);
        ProductCreationActivity creation = Robolectric.buildActivity(ProductCreationActivity.class, create).setup().get();
        ((EditText) creation.findViewById(R.id.create_name)).setText("Rye bread 500 g");
        ((EditText) creation.findViewById(R.id.create_brand)).setText("Fournil");
        creation.findViewById(R.id.select_category).performClick();
        // The category chooser's result is delivered by hand, carrying category 4 under the extra
        // key that the creation screen reads.
        shadowOf(creation).receiveResult(started(creation), Activity.RESULT_OK,
                new Intent().putExtra("fr.drasaria.beamy.extra.CATEGORY_ID", 4L));
        // The done item in the title bar sends the new product, and the screen finishes when the
        // back end has answered.
        Host.tapTitleBarItem(creation, R.id.tb_done);
        Host.waitFor(creation::isFinishing);
        // Built activities are not linked to each other, so the creation screen's result code is
        // passed to the product page here.
        shadowOf(product).receiveResult(create, shadowOf(creation).getResultCode(), new Intent());
        Host.waitFor(() -> "Rye bread 500 g".equals(text(product, R.id.product_title)));

        JSONObject created = host.backEnd.store.first("products", "title", "Rye bread 500 g");
        // The new product's eans array holds only the number that was typed.
        assertEquals("[\"3760000000055\"]", created.getJSONArray("eans").toString());
        assertEquals(4, created.getLong("category_id"));
        assertEquals("Fournil", text(product, R.id.product_brand));
    }

    @Test
    public void aPostedPriceShowsInTheProductsPrices() throws Exception {
        signIn();
        ProductActivity product = (ProductActivity) typeEan("3760000000031");
        // The product first shows its existing best price from another shop, 3,20.
        Host.waitFor(() -> "City Grocer Oberkampf".equals(text(product, R.id.product_price_shop_name)));
        assertTrue(text(product, R.id.product_price).startsWith("3,20"));
        // Checking in shop 201 makes it the shop for the new price; its name is known only after
        // the check-in completes.
        DeviceManager shops = DeviceManager.get(product);
        shops.checkInShop(201);
        Host.waitFor(() -> shops.getCheckedInShopName() != null);

        product.findViewById(R.id.btn_add).performClick();
        Intent add = started(product);
        PriceEditActivity edit = Robolectric.buildActivity(PriceEditActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.add_price)).setText("2.95");
        edit.findViewById(R.id.confirm).performClick();
        Host.waitFor(edit::isFinishing);
        // The price is kept on the device first (Price.create), off the main thread.
        Host.waitFor(() -> "295".equals(DeviceSyncTest.first(PrixingContract.Prices.CONTENT_URI, "value",
                "product_id=103 AND shop_id=201")));
        // The edit screen's result is handed back so that the product page refreshes its best
        // price.
        shadowOf(product).receiveResult(add, shadowOf(edit).getResultCode(), new Intent());
        Host.waitFor(() -> "Corner Market Bastille".equals(text(product, R.id.product_price_shop_name)));

        // The page shows the new price with a comma as the decimal separator, 2,95.
        assertTrue(text(product, R.id.product_price).startsWith("2,95"));
        // The lists synchronisation then uploads it, and the back end keeps it.
        Host.runJobs();
        Host.waitFor(() -> host.backEnd.store.first("prices", "value", 295) != null);
        JSONObject kept = host.backEnd.store.first("prices", "value", 295);
        assertEquals(103, kept.getLong("product_id"));
        assertEquals(201, kept.getLong("shop_id"));
    }

    @Test
    public void aWrittenReviewIsKeptAndShownOnTheNextRead() throws Exception {
        signIn();
        // The page for this EAN is product 102, which starts with no reviews.
        ProductActivity product = (ProductActivity) typeEan("3760000000024");
        View reviews = product.findViewById(R.id.product_container_reviews);
        Host.waitFor(() -> "0".equals(text(reviews, R.id.count)));
        reviews.findViewById(R.id.btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(5);
        ((EditText) dialog.findViewById(R.id.comment)).setText("  Crisp and sweet. ");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The dialog closes once the review is posted.
        Host.waitFor(() -> !dialog.isShowing());

        assertEquals("1", text(reviews, R.id.count));
        JSONObject kept = host.backEnd.store.first("reviews", "product_id", 102);
        // The back end keeps the comment with its spaces trimmed: "  Crisp and sweet. " becomes
        // "Crisp and sweet.".
        assertEquals("Crisp and sweet.", kept.getString("content"));
        // user_name comes from the first name given to the user in signIn.
        assertEquals("Claire", kept.getString("user_name"));
        // Opening the page again reads the review back, and the add button now offers to modify
        // the user's own review.
        Activity again = typeEan("3760000000024");
        Host.waitFor(() -> "1".equals(text(again.findViewById(R.id.product_container_reviews), R.id.count)));
        assertEquals(String.valueOf(again.getText(R.string.modify_my_review)),
                text(again.findViewById(R.id.product_container_reviews), R.id.btn_add));
    }

    @Test
    public void anErrorReportNeedsItsCommentThenReachesTheBackEnd() throws Exception {
        // Reporting an error works without signing in.
        ProductActivity product = (ProductActivity) typeEan("3760000000048");
        Host.waitFor(() -> "Soleil".equals(text(product, R.id.product_brand)));
        Host.tapTitleBarItem(product, R.id.tb_more);
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The third item of the title bar's overflow popup opens the error report dialog.
        items.performItemClick(null, 2, items.getAdapter().getItemId(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup boxes = (ViewGroup) dialog.findViewById(R.id.checkboxes_container);
        // The third checkbox marks one error.
        boxes.getChildAt(2).findViewById(R.id.item_checkbox).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();

        // Without a comment, OK leaves the dialog open and sends nothing.
        assertTrue(dialog.isShowing());
        assertEquals(0, host.backEnd.store.all("error_reports").size());
        ((EditText) dialog.findViewById(R.id.comment)).setText("The juice is 75 cl.");
        dialog.findViewById(R.id.btn_ok).performClick();
        Host.waitFor(() -> host.backEnd.store.all("error_reports").size() == 1);
        JSONObject report = host.backEnd.store.all("error_reports").get(0);
        assertEquals("3760000000048", report.getString("target"));
        assertEquals("The juice is 75 cl.", report.getString("info"));
        // One checked box gives one entry in errors, and target holds the product's EAN.
        assertEquals(1, report.getJSONArray("errors").length());
    }

    @Test
    public void theProductsPricesListTheShopsNearbyAndOnline() throws Exception {
        // An extra price of 99 for product 101 at shop 203, which appears only under the online
        // tab.
        host.backEnd.store.add("prices", new JSONObject("{\"product_id\":101,\"shop_id\":203,\"value\":99,"
                + "\"cur\":\"EUR\",\"created_at\":1704067200,\"updated_at\":1704067200}"));
        ProductActivity product = (ProductActivity) typeEan("3760000000017");
        // The page is kept on the device for the prices screen, which reads it.
        Host.waitFor(() -> Product.findById(101, product) != null);
        product.findViewById(R.id.btn_see_all).performClick();
        ProductPricesActivity prices = Robolectric.buildActivity(ProductPricesActivity.class, started(product)).setup().get();
        List<String> lists = new ArrayList<String>();
        // listTexts appends to the list it is given, so the list is cleared before each try; the
        // wait ends when both tabs' lists are laid out and the second one holds its shop.
        Host.waitFor(() -> {
            lists.clear();
            return listTexts(prices.getWindow().getDecorView(), lists).size() == 2 && lists.get(1).contains("Grocer online");
        });

        // Nearby: the shops around, cheapest first; the online shop only in the other tab.
        String nearby = lists.get(0);
        assertTrue(nearby.startsWith("[Corner Market Bastille]"));
        // Row texts are joined in layout order, so a smaller index means an earlier row: 1,09
        // comes before the other shop's name.
        assertTrue(nearby.indexOf("1,09") < nearby.indexOf("[City Grocer Oberkampf]"));
        assertFalse(nearby.contains("Grocer online"));
        assertTrue(lists.get(1).startsWith("[Grocer online]"));
    }

    @Test
    public void allTheReviewsOpenFromTheReviewsCard() throws Exception {
        ProductActivity product = (ProductActivity) typeEan("3760000000017");
        View reviews = product.findViewById(R.id.product_container_reviews);
        // Product 101 has one review in the store.
        Host.waitFor(() -> "1".equals(text(reviews, R.id.count)));
        reviews.findViewById(R.id.btn_see_all).performClick();
        Activity all = Robolectric.buildActivity(ProductReviewsListActivity.class, started(product)).setup().get();
        List<String> lists = new ArrayList<String>();
        Host.waitFor(() -> {
            lists.clear();
            // Only the first list is read, once the seeded review's text has appeared in it.
            return listTexts(all.getWindow().getDecorView(), lists).get(0).contains("Tastes fresh");
        });

        // A review row starts with its author's text and ends with the review content.
        assertTrue(lists.get(0).startsWith("[Claire M.]"));
        assertTrue(lists.get(0).endsWith("[Tastes fresh, good value.]"));
    }

    @Test
    public void theProductsPicturesOpenInTheGalleryWhereAPictureIsVotedFor() throws Exception {
        signIn();
        // A second picture with id 9 is added to product 103 before the page loads, so the gallery
        // has two pages.
        host.backEnd.store.find("products", 103).getJSONArray("images_urls").put(new JSONObject(
                "{\"id\":9,\"small\":\"" + host.backEnd.baseUrl() + "images/promotion.png\",\"large\":\""
                        + host.backEnd.baseUrl() + "images/promotion.png\"}"));
        ProductActivity product = (ProductActivity) typeEan("3760000000031");
        Host.waitFor(() -> "Source Claire".equals(text(product, R.id.product_brand)));
        // With more than one picture, the picture container opens the gallery.
        product.findViewById(R.id.product_image_container).performClick();
        ProductGalleryActivity gallery = Robolectric.buildActivity(ProductGalleryActivity.class, started(product))
                .setup().get();
        ViewPager pages = (ViewPager) gallery.findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());

        // The vote applies to the current page, which is the added picture at index 1.
        pages.setCurrentItem(1);
        Host.tapTitleBarItem(gallery, R.id.tb_vote);
        Dialog vote = ShadowDialog.getLatestDialog();
        ((ViewGroup) vote.findViewById(R.id.radiogroup)).getChildAt(0).performClick();
        Host.waitFor(() -> host.backEnd.store.first("image_votes", "image_id", 9) != null);

        assertFalse(vote.isShowing());
        JSONObject kept = host.backEnd.store.first("image_votes", "image_id", 9);
        assertEquals("user:2", kept.getString("owner"));
        // The first choice is stored as vote 1 for the signed-in owner.
        assertEquals(1, kept.getInt("vote"));
    }

    @Test
    public void theActionsCardsStarKeepsAFavouriteOnTheBackEndAndInTheFavouritesListStillOnAfterRefresh() throws Exception {
        signIn();
        ProductActivity product = (ProductActivity) typeEan("3760000000024");
        Host.waitFor(() -> product.findViewById(R.id.ib_favorites) != null);
        // The star adds the product as a favourite both on the back end and in the device's
        // __favorites list.
        product.findViewById(R.id.ib_favorites).performClick();
        Host.waitFor(() -> host.backEnd.store.first("product_favorites", "owner", "user:2") != null);
        assertEquals(102, host.backEnd.store.first("product_favorites", "owner", "user:2").getLong("product_id"));
        Host.waitFor(() -> "102".equals(DeviceSyncTest.first(PrixingContract.ListItems.CONTENT_URI, "item_id",
                "list_uuid='__favorites'")));

        // The current star view is kept so that its replacement can be detected.
        View star = product.findViewById(R.id.ib_favorites);
        Host.tapTitleBarItem(product, R.id.tb_more);
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The fifth popup item reloads the page, which rebuilds the actions card with a new star
        // view.
        items.performItemClick(null, 4, items.getAdapter().getItemId(4));
        Host.waitFor(() -> product.findViewById(R.id.ib_favorites) != star);
        // After the reload, the star is still selected.
        assertTrue(product.findViewById(R.id.ib_favorites).isSelected());
    }

    @Test
    public void aNearbyPriceOpensItsHistoryInThatShop() throws Exception {
        // A former price of 125 at shop 201 for product 101.
        host.backEnd.store.add("price_history", new JSONObject("{\"product_id\":101,\"shop_id\":201,\"value\":125,"
                + "\"cur\":\"EUR\",\"created_at\":1672531200,\"updated_at\":1672531200}"));
        ProductActivity product = (ProductActivity) typeEan("3760000000017");
        Host.waitFor(() -> Product.findById(101, product) != null);
        product.findViewById(R.id.btn_see_all).performClick();
        ProductPricesActivity prices = Robolectric.buildActivity(ProductPricesActivity.class, started(product)).setup().get();
        // The first list is the nearby list; the wait ends once its row for shop 201 is shown.
        Host.waitFor(() -> {
            List<String> lists = listTexts(prices.getWindow().getDecorView(), new ArrayList<String>());
            return !lists.isEmpty() && lists.get(0).contains("Corner Market Bastille");
        });
        ListView nearby = (ListView) prices.findViewById(android.R.id.list);
        // Clicking the first nearby row opens that shop's price history.
        nearby.performItemClick(nearby.getChildAt(0), 0, nearby.getAdapter().getItemId(0));
        Activity shop = Robolectric.buildActivity(ProductPriceActivity.class, started(prices)).setup().get();
        View history = shop.findViewById(R.id.prices_list);
        // The history fills asynchronously; 1,25 is the seeded former price.
        Host.waitFor(() -> texts(history).contains("1,25"));

        // Newest first: the current price, then the former one.
        assertTrue(texts(history).indexOf("1,09") < texts(history).indexOf("1,25"));
        // The history screen names the shop of the row that was clicked.
        assertEquals("Corner Market Bastille", text(shop, R.id.shop_name));
    }

    @Test
    public void theInformationCardOpensTheProductsInformation() throws Exception {
        ProductActivity product = (ProductActivity) typeEan("3760000000017");
        // The information card is added only once the product has loaded.
        Host.waitFor(() -> product.findViewById(R.id.see_informations) != null);
        assertEquals(View.VISIBLE, product.findViewById(R.id.distributon_bar).getVisibility());

        product.findViewById(R.id.see_informations).performClick();
        ProductInformationActivity information = Robolectric.buildActivity(ProductInformationActivity.class,
                started(product)).setup().get();
        ViewPager tabs = (ViewPager) information.findViewById(R.id.view_pager);
        // The information screen has two tabs.
        assertEquals(2, tabs.getAdapter().getCount());
        // Settling lets the tab's web view receive its content before it is read.
        Host.settle();
        WebView general = (WebView) tabs.getChildAt(0).findViewById(R.id.web_view);
        // The first tab's HTML is loaded as data with a base URL and includes the nutrition text.
        assertTrue(shadowOf(general).getLastLoadDataWithBaseURL().data.contains("protein 3.2 g"));
    }

    @Test
    public void thePictureOpensFullScreenAndATakenPictureIsAddedToTheProduct() throws Exception {
        signIn();
        // Camera and storage permissions are granted so that taking a photo starts the camera
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // On Wi-Fi: on a slow connection the full screen picture is not downloaded.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProductActivity product = (ProductActivity) typeEan("3760000000048");
        Host.waitFor(() -> "Soleil".equals(text(product, R.id.product_brand)));
        // With a single picture, the picture container opens the full-screen view rather than the
        // gallery.
        product.findViewById(R.id.product_image_container).performClick();
        ImageFullscreenActivity full = Robolectric.buildActivity(ImageFullscreenActivity.class, started(product))
                .setup().get();
        // The progress view disappears once the picture has downloaded; the refresh item then
        // stays hidden.
        Host.waitFor(() -> full.findViewById(R.id.imageview_activity_progress).getVisibility() == View.GONE);
        assertFalse(full.getTitleBar().findItem(R.id.tb_refresh).isVisible());

        Host.tapTitleBarItem(product, R.id.tb_more);
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The second popup item asks to add a picture, and the first choice of the following
        // dialog opens the camera.
        items.performItemClick(null, 1, items.getAdapter().getItemId(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = started(product);
        // The camera result carries no data, so the 400 by 300 photo is written to the product
        // page's temporary photo file.
        FileOutputStream photo = new FileOutputStream(
                PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(product));
        Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        photo.close();
        shadowOf(product).receiveResult(camera, Activity.RESULT_OK, null);
        // After the photo, the page starts the crop screen, whose result is handed back after
        // confirming.
        Intent crop = started(product);
        CropImageActivity cropping = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropping.findViewById(R.id.confirm).performClick();
        shadowOf(product).receiveResult(crop, shadowOf(cropping).getResultCode(), null);
        // The upload adds a second entry to product 104's images_urls.
        Host.waitFor(() -> host.backEnd.store.find("products", 104).optJSONArray("images_urls").length() == 2);
        String url = host.backEnd.store.find("products", 104).getJSONArray("images_urls").getJSONObject(1).getString("large");
        Host.settle();

        // Two pictures now: the picture opens the gallery, the new one last.
        product.findViewById(R.id.product_image_container).performClick();
        Intent gallery = started(product);
        assertEquals(ProductGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(url, gallery.getStringArrayListExtra("fr.drasaria.beamy.extra.BIG_IMAGES_URLS").get(1));
        HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("image/jpeg", served.getContentType());
        // The served picture is a JPEG, and the photo taken 400 wide comes back 300 wide.
        assertEquals(300, BitmapFactory.decodeStream(served.getInputStream()).getWidth());
        // The new picture can be voted for at once: the gallery has its id.
        ProductGalleryActivity pictures = Robolectric.buildActivity(ProductGalleryActivity.class, gallery).setup().get();
        ((ViewPager) pictures.findViewById(R.id.view_pager)).setCurrentItem(1);
        Host.tapTitleBarItem(pictures, R.id.tb_vote);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radiogroup)).getChildAt(0).performClick();
        // The new picture's id is read from the store to find its vote.
        long id = host.backEnd.store.find("products", 104).getJSONArray("images_urls").getJSONObject(1).getLong("id");
        Host.waitFor(() -> host.backEnd.store.first("image_votes", "image_id", id) != null);
    }

    /** The texts of each list's rows, list by list. */
    static List<String> listTexts(View view, List<String> lists) {
        if (view instanceof ListView) {
            lists.add(texts(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listTexts(((ViewGroup) view).getChildAt(i), lists);
            }
        }
        return lists;
    }

    /**
     * Joins the non-empty texts under a view depth first, each in brackets; a row with a name and
     * a price gives "[name][1,09]". Empty text views add nothing.
     */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.append("[").append(((TextView) view).getText()).append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Signs in the back end's user whose e-mail is confirmed, as the program does after a login. */
    static void signIn() throws Exception {
        UserManager.get(RuntimeEnvironment.getApplication()).login(new User(new JSONObject(
                "{\"id\":2,\"first_name\":\"Claire\",\"email_confirmed\":1}")), false);
        PrixingApplication.getInstance().getApi().setAccessToken("0f5c3a1e-7b2d-4c8e-9a6f-1d2e3f4a5b6c");
    }

    /** Types the number in the keypad as a user would and opens the screen that it starts. */
    static Activity typeEan(String ean) throws Exception {
        Activity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        ((EditText) keypad.findViewById(R.id.input)).setText(ean);
        // No button is pressed: a valid number typed in the keypad is enough for it to start the
        // next screen.
        Intent next = started(keypad);
        // The started class is resolved by name, whether it is the product page or another screen.
        Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, next).setup().get();
    }

    /** The next screen that the activity started, past the system's permission requests. */
    static Intent started(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    static String text(Activity activity, int id) {
        // Searches the whole window, title bar included.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A missing view gives null, which is why the waits call equals on the expected string
        // rather than on the result.
        return view == null ? null : String.valueOf(view.getText());
    }
}
