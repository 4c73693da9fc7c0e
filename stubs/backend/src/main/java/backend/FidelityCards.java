/*
 * Part of the stand-in back end (see BackEnd): the fidelity cards of their owner, created
 * (POST v3/fidcards), changed (PUT v3/fidcards/{id}) and deleted (DELETE v3/fidcards/{id}). Each
 * card comes back with "barcode64", a PNG of its number drawn in its barcode type with ZXing's
 * core; the device sync (Devices) returns the owner's cards. The logo of a shop that has no chain
 * is kept as sent and served at v3/fidcards/{id}/logo.
 */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import backend.BackEnd.Call;
import backend.BackEnd.Reply;

public class FidelityCards {
    /** The app's barcode_type codes, as its scanner gives them: 1 EAN-13, 2 Code 128, ... 6 EAN-8. */
    private static final BarcodeFormat[] FORMATS = { BarcodeFormat.CODE_128, BarcodeFormat.EAN_13,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39,
            BarcodeFormat.EAN_8 };

    static void register(BackEnd backEnd) {
        backEnd.on("POST", "v3/fidcards", call -> save(call, new JSONObject().put("count", 0)));
        backEnd.on("PUT", "v3/fidcards/{id}", call -> {
            JSONObject card = owned(call);
            return card == null ? BackEnd.error(404, "Unknown fidelity card") : save(call, card);
        });
        backEnd.on("DELETE", "v3/fidcards/{id}", call -> {
            JSONObject card = owned(call);
            if (card == null) {
                return BackEnd.error(404, "Unknown fidelity card");
            }
            call.backEnd.store.remove("fidcards", "id", card.getLong("id"));
            call.backEnd.store.remove("fidcard_logos", "id", card.getLong("id"));
            return new JSONObject();
        });
        backEnd.on("GET", "v3/fidcards/{id}/logo", call -> {
            JSONObject logo = call.backEnd.store.find("fidcard_logos", call.id("id"));
            return logo == null ? Reply.json(404, BackEnd.error(404, "No logo"))
                    : new Reply(200, "image/jpeg", Base64.getMimeDecoder().decode(logo.getString("data")));
        });
    }

    /** The caller's card named in the path, or null. */
    private static JSONObject owned(Call call) {
        JSONObject card = call.backEnd.store.find("fidcards", call.id("id"));
        return card != null && call.owner().equals(card.optString("owner")) ? card : null;
    }

    /** Fills the card from the call's json, keeps it (a new one gets its id) and returns it. */
    private static Object save(Call call, JSONObject card) throws Exception {
        Store store = call.backEnd.store;
        JSONObject json = call.json();
        String content = json.optString("content").trim();
        if (content.isEmpty()) {
            return BackEnd.error(400, "The card number is missing");
        }
        int type = json.optInt("barcode_type", 2);
        String barcode;
        try {
            barcode = barcode(content, FORMATS[type >= 0 && type < FORMATS.length ? type : 0]);
        } catch (IllegalArgumentException e) {
            // A number that the type can't hold (a wrong EAN check digit, letters in ITF) is drawn in Code 128.
            barcode = barcode(content, BarcodeFormat.CODE_128);
            type = 2;
        }
        if (json.has("chain_id")) {
            JSONObject chain = store.find("chains", json.getLong("chain_id"));
            if (chain == null) {
                return BackEnd.error(404, "Unknown chain");
            }
            card.put("chain_id", chain.getLong("id")).put("shop_name", chain.getString("name"))
                    .put("category_id", chain.getLong("category_id")).put("logo", chain.optString("logo"));
        } else {
            String shop = json.optString("shop_name").trim();
            if (shop.isEmpty()) {
                return BackEnd.error(400, "The shop's name is missing");
            }
            card.remove("chain_id");
            card.put("shop_name", shop).put("category_id", json.optLong("category_id"));
        }
        card.put("content", content).put("barcode_type", type).put("barcode64", barcode)
                .put("name", json.optString("name")).put("comment", json.optString("comment"))
                .put("owner", call.owner()).put("updated_at", Store.now());
        if (!card.has("id")) {
            store.add("fidcards", card.put("created_at", Store.now()));
        }
        if (!json.has("chain_id") && json.has("image_data")) {
            store.remove("fidcard_logos", "id", card.getLong("id"));
            store.add("fidcard_logos", new JSONObject().put("id", card.getLong("id")).put("data", json.getString("image_data")));
            card.put("logo", call.backEnd.baseUrl() + "v3/fidcards/" + card.getLong("id") + "/logo");
        } else if (!json.has("chain_id") && store.find("fidcard_logos", card.getLong("id")) == null) {
            card.remove("logo");
        }
        return new JSONObject().put("fidcard", card);
    }

    /** The number drawn in the format, as a base64 PNG; IllegalArgumentException when the format can't hold it. */
    public static String barcode(String content, BarcodeFormat format) throws Exception {
        boolean square = format == BarcodeFormat.QR_CODE;
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, square ? 200 : 400, square ? 200 : 100);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
