/*
 * Robolectric tests that drive the offer screens from start to finish against the back end held by
 * the Host rule. The screens covered are the offers grid and an offer's page, coupon taking,
 * receipt photo and scan, payouts, virtual coupons, sharing, scaled pictures and the help page.
 * Each test either launches the start screen or signs in, then builds each following activity from
 * the intent that the previous screen started, using next() and started(). It then checks the
 * texts on screen, the JSON records in host.backEnd.store and the rows in the device's content
 * provider. Tests that seed or change store records do so before the screens read them.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.drasaria.android.prixing.OfferActivity;
import fr.drasaria.android.prixing.OffersActivity;
import fr.drasaria.android.prixing.TicketProcessActivity;
import fr.drasaria.android.prixing.VirtualCouponActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.beamy.scanner.ScanActivity;

@RunWith(RobolectricTestRunner.class)
public class OffersJobTest {
    /**
     * Access token set on the app's API client before the launch. The back end records what is
     * done with it under owner user:2, as the assertions on coupons, tickets and transactions
     * check.
     */
    private static final String TOKEN = "0f5c3a1e-7b2d-4c8e-9a6f-1d2e3f4a5b6c";

    /**
     * JUnit makes a new test object for each test method, so each test gets its own Host instance.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void anOfferFromTheMenuOpensWithItsTitleAndValue() throws Exception {
        // Launches the start screen and runs the jobs it scheduled before the menu button is used.
        Activity home = StartTest.Launcher.launch();
        Host.runJobs();
        home.findViewById(R.id.btn_menu_offers).performClick();
        Activity offers = next(home);
        AdapterView<?> grid = (AdapterView<?>) offers.findViewById(android.R.id.list);
        // The grid fills asynchronously, so it is polled until the three offers kept by the store
        // are listed.
        Host.waitFor(() -> grid.getCount() == 3);

        // A touch asks the adapter whether the row is enabled, which moves its cursor there, then clicks.
        fr.drasaria.android.prixing.adapter.OffersAdapter adapter = (fr.drasaria.android.prixing.adapter.OffersAdapter) grid.getAdapter();
        // Index of the row whose offer id is 701; the loop also stops at the first position the
        // adapter reports disabled.
        int position = 0;
        while (adapter.isEnabled(position) && adapter.getCursor().getLong(0) != 701) {
            position++;
        }
        // No row view is passed; only the position reaches the grid's item click handling.
        grid.performItemClick(null, position, 0);
        // The click starts one screen, that screen starts the promotion screen, and the promotion
        // screen starts the offer's screen, giving three next() hops in all.
        Activity promo = next(next(offers));
        Activity offer = next(promo);

        assertEquals(OfferActivity.class, offer.getClass());
        // The title is filled after the offer is loaded, so the test waits for a non-empty title
        // before comparing it.
        Host.waitFor(() -> text(offer, R.id.title).length() > 0);
        assertEquals("1 euro back on organic milk", text(offer, R.id.title));
        // Only the leading digit is checked, so the currency or decimals around the value may
        // change freely.
        assertTrue(text(offer, R.id.valuetext).startsWith("1"));
    }

    @Test
    public void anOfferThatEndedAnHourAgoSaysExpiredAndOneEndingInAnHourHasADayLeft() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // FormatUtils takes end times in seconds, hence the division of the millisecond clock by
        // 1000.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(res.getString(R.string.expire), FormatUtils.getTimeToEndText(res, now - 3600));
        // An end one hour away still gives the one-day plural, so any remaining time under a day
        // reads as one day.
        assertEquals(res.getQuantityString(R.plurals.plus_que_x_jours2, 1, 1), FormatUtils.getTimeToEndText(res, now + 3600));
    }

    @Test
    public void takingACouponStoresItForTheUserAndLeadsToTheReceiptSteps() throws Exception {
        signIn();
        OfferActivity offer = openOffer(701);
        // The create button sits inside the view flipper, on its first child.
        offer.findViewById(R.id.viewflipper).findViewById(R.id.create).performClick();
        // The coupon is written to the device's provider once the request returns; until then the
        // lookup of its uuid gives null.
        Host.waitFor(() -> DeviceSyncTest.first(PrixingContract.Coupons.CONTENT_URI, "uuid", "offer_id=701") != null);
        // Both offers can go on the receipt: the cart lists them, with the one taken selected.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // The back end kept one coupon for the signed-in owner, and the device copy must share its
        // uuid.
        JSONObject coupon = host.backEnd.store.first("coupons", "owner", "user:2");
        assertEquals(701, coupon.getLong("offer_id"));
        assertEquals(coupon.getString("uuid"), DeviceSyncTest.first(PrixingContract.Coupons.CONTENT_URI, "uuid", "offer_id=701"));
        // Confirming moved the flipper from its first child to its second.
        assertEquals(1, ((ViewFlipper) offer.findViewById(R.id.viewflipper)).getDisplayedChild());
    }

    @Test
    public void aSoldOutOfferSaysSoAndTheServerRefusesItsCoupon() throws Exception {
        // Offer 702 is marked sold out in the store before the app fetches it.
        host.backEnd.store.find("offers", 702).put("is_soldout", 1);
        signIn();
        OfferActivity offer = openOffer(702);

        // For a sold-out offer, the date line shows the sold-out text in place of a date.
        assertEquals(offer.getString(R.string.offer_soldout), text(offer, R.id.date));
        offer.findViewById(R.id.viewflipper).findViewById(R.id.create).performClick();
        // Lets pending requests finish, so the null checks below cannot pass just because a
        // request had not yet run.
        Host.settle();
        assertNull(host.backEnd.store.first("coupons", "offer_id", 702));
        // The null selection matches every coupon on the device, so no coupon of any offer was
        // stored.
        assertNull(DeviceSyncTest.first(PrixingContract.Coupons.CONTENT_URI, "uuid", null));
    }

    @Test
    public void aReceiptWithTheBoughtProductMovesTheSelectedCouponOn() throws Exception {
        // The back end already holds an available coupon c-701 for this user, which the receipt
        // below must refer to.
        host.backEnd.store.add("coupons", new JSONObject().put("offer_id", 701).put("uuid", "c-701")
                .put("status", "available").put("owner", "user:2"));
        signIn();
        OfferActivity offer = openOffer(701);
        offer.findViewById(R.id.viewflipper).findViewById(R.id.create).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The start button launches the receipt process for a result.
        offer.findViewById(R.id.start).performClick();
        Intent toTicket = shadowOf(offer).getNextStartedActivityForResult().intent;
        // Permissions are granted before the receipt screen is built so it can go straight to the
        // camera; started() still skips any permission request intents.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TicketProcessActivity ticket = Robolectric.buildActivity(TicketProcessActivity.class, toTicket).setup().get();

        // The receipt screen's first request is an image capture.
        Intent camera = started(ticket);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the photo is written where the screen reads it:
        // its temporary photo file in the disk cache.
        FileOutputStream photo = new FileOutputStream(
                PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(ticket));
        // A 40 by 80 JPEG at quality 90 is enough for a non-empty upload.
        Bitmap.createBitmap(40, 80, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        photo.close();
        shadowOf(ticket).receiveResult(camera, Activity.RESULT_OK, null);
        // After the photo, the receipt screen asks the scanner for the product of the coupon,
        // passed as target_ean.
        Intent scan = started(ticket);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("3760000000017", scan.getStringExtra("target_ean"));
        // The scan result reports the same EAN with success set, as a matching scan would.
        shadowOf(ticket).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("ean", "3760000000017").putExtra("success", true));
        // The receipt screen finishes once the ticket is sent.
        Host.waitFor(() -> ticket.isFinishing());

        JSONObject sent = host.backEnd.store.first("tickets", "owner", "user:2");
        // A positive file_size shows that the photo bytes reached the back end.
        assertTrue(sent.getInt("file_size") > 0);
        assertEquals("c-701", sent.getJSONArray("ticket_fragments").getJSONObject(0).getString("coupon_uuid"));
        // After the upload, the device's copy of the coupon changes status to pending.
        assertEquals("pending", DeviceSyncTest.first(PrixingContract.Coupons.CONTENT_URI, "status", "uuid='c-701'"));
    }

    @Test
    public void aPayoutLowersTheBalanceShownAndOneOverTheServersBalanceIsRefused() throws Exception {
        // One executed payout of 200 already exists for the user, so the transaction history
        // starts with one entry.
        host.backEnd.store.add("transactions", new JSONObject().put("status", "executed").put("payment_type", "rib")
                .put("value", 200).put("comment", "Payout").put("reason", "").put("owner", "user:2"));
        signIn();
        // The offers screen is opened directly on its payments part.
        Activity offers = Robolectric.buildActivity(OffersActivity.class, new Intent()
                .putExtra(OffersActivity.EXTRA_FRAGMENT, OffersActivity.FRAGMENT_PAYMENTS)).setup().get();
        // The create button exists only once the payments part is laid out, so the test checks for
        // null before isShown.
        Host.waitFor(() -> offers.findViewById(R.id.create) != null && offers.findViewById(R.id.create).isShown());
        String before = text(offers, R.id.value);

        // payout() fills the amount and confirms both dialogs.
        payout(offers, "1.50");
        Host.waitFor(() -> !text(offers, R.id.value).equals(before));
        // After the request, the store holds balance 200 for user 2 and two transactions: the
        // seeded one and the new payout.
        assertEquals(200, host.backEnd.store.find("users", 2).getInt("balance"));
        assertEquals(2, host.backEnd.store.where("transactions", "owner", "user:2").size());
        String after = text(offers, R.id.value);
        assertTrue(after.startsWith("2"));

        // Only the server's balance is lowered, to 100, so the screen still shows the former value
        // while the next request asks for more than the server holds.
        host.backEnd.store.find("users", 2).put("balance", 100);
        payout(offers, "1.50");
        // Settling first makes the unchanged balance, transaction count and text below mean a
        // refusal rather than a request still in flight.
        Host.settle();
        assertEquals(100, host.backEnd.store.find("users", 2).getInt("balance"));
        assertEquals(2, host.backEnd.store.where("transactions", "owner", "user:2").size());
        assertEquals(after, text(offers, R.id.value));
    }

    @Test
    public void anOffersVirtualCouponShowsItsPictureForItsChainAndIsTraced() throws Exception {
        signIn();
        OfferActivity offer = openOffer(703);
        TextView create = (TextView) offer.findViewById(R.id.viewflipper).findViewById(R.id.create);
        // For offer 703, the create button offers to show a virtual coupon rather than to take
        // one.
        assertEquals(offer.getString(R.string.show_virtual_coupon), create.getText().toString());
        create.performClick();

        // The click starts the virtual coupon screen with the picture URL and chain id 1 from the
        // offer's virtual coupons.
        Intent intent = started(offer);
        assertEquals(VirtualCouponActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(host.backEnd.baseUrl() + "images/coupon.png", intent.getStringExtra(VirtualCouponActivity.EXTRA_BARCODE_URL));
        assertEquals(1, intent.getLongExtra(VirtualCouponActivity.EXTRA_CHAIN_ID, 0));
        // The controller is kept so that the screen can be paused later.
        org.robolectric.android.controller.ActivityController<VirtualCouponActivity> shown =
                Robolectric.buildActivity(VirtualCouponActivity.class, intent).setup();
        ImageView picture = (ImageView) shown.get().findViewById(R.id.vc_barcode);
        // The picture downloads asynchronously, so the test waits for a bitmap drawable that
        // actually holds a bitmap.
        Host.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
        // Masking with 0xffffff drops the alpha byte, so only the colour channels of the top-left
        // pixel are compared.
        assertEquals(0x795548, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) & 0xffffff);

        // Pausing the screen is what sends the view trace.
        shown.pause();
        Host.waitFor(() -> host.backEnd.store.first("traces", "resource_type", "VirtualCoupon") != null);
        JSONObject trace = host.backEnd.store.first("traces", "resource_type", "VirtualCoupon");
        // The trace names virtual coupon 7031 and the action view.
        assertEquals(7031, trace.getLong("resource_id"));
        assertEquals("view", trace.getString("resource_action"));
    }

    @Test
    public void anOfferWhoseVirtualCouponsNameNoChainOpensAnEmptyChainChooser() throws Exception {
        // Offer 703 is given an empty virtual_coupons array before it is loaded.
        host.backEnd.store.find("offers", 703).put("virtual_coupons", new org.json.JSONArray());
        signIn();
        OfferActivity offer = openOffer(703);
        offer.findViewById(R.id.viewflipper).findViewById(R.id.create).performClick();

        ListView chains = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // With no virtual coupons, the chain chooser dialog opens with no rows.
        assertEquals(0, chains.getAdapter().getCount());
    }

    @Test
    public void sharingAnOfferThatTheServerDoesNotHaveDoesNothing() throws Exception {
        // There is no signIn here; the start runs without an access token.
        StartTest.Launcher.launch();
        Host.runJobs();
        // Offer 799 has no record in the store.
        OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OfferActivity.class).putExtra(OfferActivity.EXTRA_OFFER_ID, 799L)
                .putExtra(OfferActivity.EXTRA_SHOULD_SHOW_OFFER_PROMO, false)).setup().get();
        Host.settle();
        while (shadowOf(offer).getNextStartedActivity() != null) { // the start's own screens
        }

        // Any screen started before this point was drained above, so any intent found next can
        // only come from the share.
        Host.tapTitleBarItem(offer, R.id.tb_share);
        // Sharing an offer the server lacks starts nothing.
        assertNull(shadowOf(offer).getNextStartedActivity());
    }

    @Test
    public void aPictureGivenItsDensityIsScaledToTheScreens() throws Exception {
        fr.drasaria.android.prixing.widget.AsyncImageView picture =
                new fr.drasaria.android.prixing.widget.AsyncImageView(RuntimeEnvironment.getApplication());
        // The input density is half the screen's, so the picture is scaled up by two.
        picture.setInDensity(picture.getResources().getDisplayMetrics().densityDpi / 2);
        picture.setUrl(host.backEnd.baseUrl() + "images/coupon.png");
        Host.waitFor(() -> picture.isLoaded());

        // The served picture is 96 pixels wide, and scaling by two gives 192.
        assertEquals(2 * 96, picture.getBitmap().getWidth());
    }

    @Test
    public void anOffersHelpRowShowsTheStepsPageThatShipsWithTheApp() throws Exception {
        StartTest.Launcher.launch();
        Host.runJobs();
        OfferActivity offer = openOffer(701);
        ListView rows = (ListView) offer.findViewById(android.R.id.list);
        // The help row is the first row after the list's header views.
        int help = rows.getHeaderViewsCount();
        assertEquals(offer.getString(R.string.offer_help), ((TextView) rows.getAdapter().getView(help, null, rows)
                .findViewById(R.id.text)).getText().toString());
        // The item id is read at the same position, so the list's click listener gets matching
        // position and id.
        rows.performItemClick(null, help, rows.getItemIdAtPosition(help));

        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // Removing the asset URL prefix leaves the path that AssetManager opens.
        String shipped = IOUtils.toString(offer.getAssets().open(url.replace("file:///android_asset/", "")), "UTF-8");
        assertTrue(shipped.contains("<h1>How do I get my cash back?</h1>"));
    }

    /** Asks for a payout in the payment dialog and confirms it. */
    private static void payout(Activity offers, String amount) {
        offers.findViewById(R.id.create).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText(amount);
        dialog.findViewById(R.id.submit).performClick();
        // Submitting the amount opens a second, confirming dialog, so the latest dialog is looked
        // up again.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The signed-up user's token, brought in by the start's device sync with the offers. */
    private static void signIn() throws Exception {
        // The token is set before the launch so that the start's requests already carry it.
        PrixingApplication.getInstance().getApi().setAccessToken(TOKEN);
        StartTest.Launcher.launch();
        Host.runJobs();
    }

    /** The offer's screen as the offers list opens it past its promotional picture. */
    private static OfferActivity openOffer(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class)
                .putExtra(OfferActivity.EXTRA_OFFER_ID, id).putExtra(OfferActivity.EXTRA_SHOULD_SHOW_OFFER_PROMO, false);
        OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        // The offer loads asynchronously; waiting for the title ensures its data is on screen when
        // the screen is returned.
        Host.waitFor(() -> text(offer, R.id.title).length() > 0);
        return offer;
    }

    private static Activity next(Activity from) throws InterruptedException {
        // Peeking does not consume the intent, so started() below still reads it.
        Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = started(from);
        try {
            // The activity class is taken from the intent's component and built with that intent,
            // whichever screen was started.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test rather than being declared by every caller.
            throw new AssertionError(e);
        }
    }

    /** The next activity that the screen started, past the system's permission requests. */
    private static Intent started(Activity from) {
        // Permission requests show up as started intents with this action; they are consumed until
        // a different intent appears.
        Intent intent = shadowOf(from).getNextStartedActivity();
        while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** The text of a view of the screen's own content, under the title bar. */
    private static String text(Activity activity, int id) {
        // Screens with a view flipper are searched inside it, others inside pi_content_view, so
        // texts in the title bar are never matched.
        View content = activity.findViewById(R.id.viewflipper);
        View view = (content != null ? content : activity.findViewById(R.id.pi_content_view)).findViewById(id);
        // A missing view gives an empty string, so waits on a length greater than zero can run
        // before the view exists.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
