/*
 * Exercises the fidelity card screens against the back end: adding a card through the chain
 * picker, deleting and editing a synced card, and the checks of the edit screen when no chain is
 * chosen. A server card reaches the app only through syncedCard, which adds it to the back end's
 * store and runs the device sync jobs before any screen opens. next walks the intents that an
 * activity started until one targets the wanted class, builds it and lets it settle; giveResult
 * hands a picker's result back. Barcodes stored as base64 PNG are read back with ZXing in decode,
 * so the tests check the picture's content, not only its presence.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.drasaria.android.prixing.ChainsListActivity;
import fr.drasaria.android.prixing.FidelityCardActivity;
import fr.drasaria.android.prixing.FidelityCardEditActivity;
import fr.drasaria.android.prixing.FidelityCardsListActivity;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.scanner.ScanActivity;

@RunWith(RobolectricTestRunner.class)
public class FidelityCardsJobTest {
    /**
     * The card number of every test; syncedCard stores it with the EAN-13 format, and each barcode
     * picture must decode back to it.
     */
    private static final String EAN = "4006381333931";

    @Rule
    public Host host = new Host();

    @Test
    public void aCardAddedWithAChainAndANumberReachesTheServerAndShowsWithItsBarcode() throws Exception {
        Activity home = StartTest.Launcher.launch();
        home.findViewById(R.id.fast_access_fidelity_cards).performClick();
        FidelityCardsListActivity list = next(home, FidelityCardsListActivity.class);

        // The add item must be shown with a size, or tapTitleBarItem fails the test.
        Host.tapTitleBarItem(list, R.id.tb_add);
        ChainsListActivity chains = next(list, ChainsListActivity.class);
        ListView chainList = (ListView) chains.findViewById(android.R.id.list);
        Host.waitFor(() -> chainList.getCount() > 0);
        // Row 0 is the chain whose shop name the server card must carry below.
        chainList.performItemClick(null, 0, chainList.getAdapter().getItemId(0));
        // The chain picker's result goes back to the list, which then starts the edit screen.
        giveResult(list, chains);

        FidelityCardEditActivity edit = next(list, FidelityCardEditActivity.class);
        ((EditText) edit.findViewById(R.id.number)).setText(EAN);
        ((EditText) edit.findViewById(R.id.name)).setText("Family card");
        edit.findViewById(R.id.validate).performClick();
        // Waiting for the screen to finish lets the save request come back before the store is
        // read.
        Host.waitFor(edit::isFinishing);

        JSONObject card = host.backEnd.store.all("fidcards").get(0);
        // With no signed-in user the card is owned by the device, written as device: followed by
        // its id.
        assertEquals("device:" + deviceId(), card.getString("owner"));
        assertEquals("City Grocer", card.getString("shop_name"));
        GridView grid = (GridView) list.findViewById(android.R.id.list);
        Host.waitFor(() -> grid.getCount() == 1);
        assertEquals(1, grid.getCount());

        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        Activity shown = next(list, FidelityCardActivity.class);
        ImageView image = (ImageView) shown.findViewById(R.id.image);
        Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // The provider row with the id that the server gave the card must hold a barcode picture
        // that decodes to the number.
        assertEquals(EAN, decode(DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "barcode64",
                "_id=" + card.getLong("id"))));
    }

    /** The device sync brings the owner's cards; one deleted from its screen is gone on both sides. */
    @Test
    public void aCardDeletedFromItsScreenIsGoneOnBothSides() throws Exception {
        long id = syncedCard();
        Activity shown = Robolectric.buildActivity(FidelityCardActivity.class, new Intent()
                .putExtra(FidelityCardActivity.EXTRA_FIDELITY_CARD_ID, id)).setup().get();

        // Deleting asks to confirm; the positive button sends the request.
        Host.tapTitleBarItem((BaseActivity) shown, R.id.tb_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(shown::isFinishing);

        assertTrue(shown.isFinishing());
        assertTrue(host.backEnd.store.all("fidcards").isEmpty());
        // A null selection matches any row, so null means the app has no card left.
        assertNull(DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "content", null));
    }

    /** The server refuses a card id that it doesn't hold for the caller, and the app keeps its copy. */
    @Test
    public void anotherOwnersCardIsRefusedAndStaysOnBothSides() throws Exception {
        long id = syncedCard();
        // Giving the server row another owner makes the server refuse this device's delete.
        host.backEnd.store.find("fidcards", id).put("owner", "device:someone-else");
        Activity shown = Robolectric.buildActivity(FidelityCardActivity.class, new Intent()
                .putExtra(FidelityCardActivity.EXTRA_FIDELITY_CARD_ID, id)).setup().get();

        // The delete is called directly, without the confirm dialog; settle gives the refused
        // request time to come back, as no change is awaited.
        FidelityCardsListActivity.destroyFidelityCard((BaseActivity) shown, shown, id);
        Host.settle();

        // On the refusal the screen stays open, the server keeps its row and the app keeps its
        // copy.
        assertFalse(shown.isFinishing());
        assertEquals(1, host.backEnd.store.all("fidcards").size());
        assertEquals(EAN, DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "content", null));
    }

    @Test
    public void aCardEditedFromItsScreenWithAScannedNumberIsReplacedWithItsNewBarcode() throws Exception {
        long id = syncedCard();
        BaseActivity shown = Robolectric.buildActivity(FidelityCardActivity.class, new Intent()
                .putExtra(FidelityCardActivity.EXTRA_FIDELITY_CARD_ID, id)).setup().get();
        Host.tapTitleBarItem(shown, R.id.tb_edit);
        FidelityCardEditActivity edit = next(shown, FidelityCardEditActivity.class);
        EditText number = (EditText) edit.findViewById(R.id.number);
        // The edit screen starts from the card's current number.
        assertEquals(EAN, number.getText().toString());

        edit.findViewById(R.id.scan).performClick();
        // Only the start of the scanner is checked; its screen is never run, and its result is
        // given directly below.
        Intent scan = shadowOf(edit).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner reads a QR code (format 4), which the saved card keeps.
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("number", "ABC-123").putExtra("format", 4));
        edit.findViewById(R.id.validate).performClick();
        Host.waitFor(edit::isFinishing);

        JSONObject card = host.backEnd.store.find("fidcards", id);
        assertEquals("ABC-123", card.getString("content"));
        assertEquals(4, card.getInt("barcode_type"));
        assertEquals("Corner Market", card.getString("shop_name"));
        // Counting rows shows a single card after the edit: the edited card is replaced, not added
        // a second time.
        assertEquals("1", DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "count(*)", null));
        assertEquals("ABC-123", decode(DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "barcode64", null)));
    }

    /** The edit screen refuses an empty number and, with no chain, an empty shop name; the shop's logo is kept. */
    @Test
    public void aCardWithoutAChainNeedsANumberAndAShopNameAndKeepsItsLogo() throws Exception {
        // INVALID_CHAIN opens the screen with no chain, where a shop name must be typed.
        FidelityCardEditActivity edit = Robolectric.buildActivity(FidelityCardEditActivity.class, new Intent()
                .putExtra(ChainsListActivity.EXTRA_CHAIN_ID, ChainsListActivity.INVALID_CHAIN)).setup().get();
        // The first validate has no number and the second no shop name; neither may finish the
        // screen or post a card.
        edit.findViewById(R.id.validate).performClick();
        ((EditText) edit.findViewById(R.id.number)).setText(EAN);
        edit.findViewById(R.id.validate).performClick();
        Host.settle();
        assertFalse(edit.isFinishing());
        assertTrue(host.backEnd.store.all("fidcards").isEmpty());

        // A 300 by 300 PNG is written to the temporary photo file, and the result with request
        // code 104 makes the screen take it as the shop's logo.
        File photo = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(edit);
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        edit.onActivityResult(104, Activity.RESULT_OK, null);
        ((EditText) edit.findViewById(R.id.store_edit)).setText("Martin Bakery");
        android.widget.Spinner categories = (android.widget.Spinner) edit.findViewById(R.id.spinner);
        assertEquals(6, categories.getCount());
        categories.setSelection(2); // the shop categories in their order: Local shops
        edit.findViewById(R.id.validate).performClick();
        Host.waitFor(edit::isFinishing);

        JSONObject card = host.backEnd.store.all("fidcards").get(0);
        assertEquals("Martin Bakery", card.getString("shop_name"));
        assertFalse(card.has("chain_id"));
        // Position 2 of the spinner gives category id 201391, while syncedCard's card uses 201390.
        assertEquals(201391, card.getLong("category_id"));
        // The logo URL must be served by the back end with status 200, and the provider row keeps
        // the same URL.
        HttpURLConnection logo = (HttpURLConnection) new URL(card.getString("logo")).openConnection();
        assertEquals(200, logo.getResponseCode());
        assertEquals(card.getString("logo"), DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "logo", null));
    }

    /** A card of this device on the server, brought to the app by the device sync. */
    private long syncedCard() throws Exception {
        // The card carries the barcode64 made by backend.FidelityCards.barcode for EAN-13, so the
        // app receives a picture to decode.
        JSONObject card = new JSONObject().put("content", EAN).put("barcode_type", 1).put("chain_id", 1)
                .put("shop_name", "Corner Market").put("category_id", 201390).put("count", 0).put("owner", "device:" + deviceId())
                .put("barcode64", backend.FidelityCards.barcode(EAN, com.google.zxing.BarcodeFormat.EAN_13));
        // Adding the card to the store gives it the id that is read back on return.
        host.backEnd.store.add("fidcards", card);
        SynchronizationManager.get(RuntimeEnvironment.getApplication()).sync();
        Host.runJobs();
        // The sync must have saved the card locally before any screen opens on it.
        assertEquals(EAN, DeviceSyncTest.first(PrixingContract.FidelityCards.CONTENT_URI, "content", null));
        return card.getLong("id");
    }

    private static String deviceId() {
        return fr.drasaria.android.prixing.app.DeviceManager.get(RuntimeEnvironment.getApplication()).getDeviceId();
    }

    /** Builds the activity of the type that the program last started (the system's screens aside). */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        T next = Robolectric.buildActivity(type, intent).setup().get();
        // settle lets the new screen's loaders answer before the caller uses it.
        Host.settle();
        return next;
    }

    /** Hands the result that the picked activity set back to the one that started it for result. */
    private static void giveResult(Activity caller, Activity picked) {
        // The picked activity's own intent is the one the caller started for result, so
        // receiveResult matches it to that request.
        shadowOf(caller).receiveResult(picked.getIntent(), shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
    }

    /** Reads the barcode in a base64 PNG back with ZXing. */
    private static String decode(String base64) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // HybridBinarizer turns the ARGB pixels to black and white, and MultiFormatReader with no
        // hints tries each format it knows, so both EAN-13 and QR pictures decode.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }
}
