/*
 * Takes a photo of a purchase receipt for the coupons currently selected, asks for a product
 * barcode scan where a coupon needs one, then uploads everything. After the permission checks it
 * gets an image from the camera or the gallery. It shrinks the image and writes it as JPEG into
 * the disk cache's temporary photo file. It then walks the selected coupons through mCursor,
 * launching ScanActivity for each coupon that has a code in column 14 and saving each scan result
 * on that coupon's row. When no coupon is left to scan, SendTicketTask posts the photo and a JSON
 * list of the coupons' scan data as a multipart request and stores the coupons the server returns.
 * The steps share the temporary photo file, the position of mCursor and the offer fields, and each
 * one is chained through startActivityForResult and onActivityResult.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import fr.drasaria.android.prixing.CouponsListFragment.CouponsQuery;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.provider.PrixingContract.Coupons;
import fr.drasaria.android.prixing.provider.PrixingContract.Offers;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.HoloProgressDialog;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.api.HttpMultipartClient;
import fr.drasaria.beamy.api.ProgressListener;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.util.Base64Coder;
import fr.drasaria.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketProcessActivity extends BaseActivity {
    /**
     * USE_CAMERA defaults to true when the extra is absent, so a caller must pass false to get the
     * gallery picker.
     */
    public static final String EXTRA_USE_CAMERA = "fr.drasaria.beamy.USE_CAMERA";
    public static final String EXTRA_OFFER_ID = "fr.drasaria.beamy.OFFER_ID";
    private Boolean useCamera;
    /**
     * An offerId of 0, the default when OFFER_ID is absent, turns off the offer lookup and every
     * event that carries the offer in its label.
     */
    long offerId;
    /**
     * offerName and ean start as empty strings and are set only by the offer lookup, so any label
     * built without a lookup gets empty parts.
     */
    String offerName = "";
    String ean = "";

    private static final String LOG_TAG = "TicketProcessActivity";
    /**
     * Only equality matters here: onActivityResult compares against these three codes to tell
     * which launched activity returned.
     */
    private static final int FROM_CAMERA = 0x7B;
    private static final int FROM_GALLERY = 0x315;
    private static final int FROM_SCAN = 0x1C8;

    /**
     * A new dialog replaces this one on each showProgressDialog call; it stays null until an
     * upload starts.
     */
    private HoloProgressDialog mProgressDialog;
    /**
     * Holds the selected coupons during the scan sequence; its position marks the coupon being
     * scanned and it stays open until onDestroy.
     */
    private Cursor mCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_process_activity);

        Intent intent = getIntent();
        // Kept in a field so that onRequestPermissionsResult re-runs the same checks on the same
        // path.
        useCamera = intent.getBooleanExtra(EXTRA_USE_CAMERA, true);
        offerId = intent.getLongExtra(EXTRA_OFFER_ID, 0);
        // The camera path needs both CAMERA and external storage write; the gallery path only
        // needs storage write. Both requests use code 223, which onRequestPermissionsResult
        // handles.
        if (useCamera) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                init();
            } else {
                // Runtime permission requests exist only from Android M upward; below M the checks
                // above reflect permissions granted at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                }
            } else {
                init();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the permissions instead of reading grantResults. On denial the flow cannot
        // continue, so it shows a toast and finishes.
        if (requestCode == 223) {

            if (useCamera) {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    init();
                } else {
                    Toast.makeText(this, R.string.scan_no_permission_camera_storage, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.scan_no_permission_write_storage, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    init();
                }
            }
        }
    }

    private void init() {
        // The temporary photo file must be set up before launchCameraActivity asks for its URI and
        // before SendTicketTask reads it for upload.
        getBeamy().getDiskCache().initPhotoTemporaryFile(TicketProcessActivity.this);
        if (useCamera) {
            launchCameraActivity();
        } else {
            launchGalleryPicker();
        }

        // startActivityForResult returns at once, so this lookup finishes before any result comes
        // back to onActivityResult, where offerName and ean go into event labels.
        if (offerId != 0) {
            // Only the first matching row is read: column 1 goes into offerName and column 17 into
            // ean.
            Cursor cursor = getContentResolver().query(Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY, "Offers._id==?", new String[]{String.valueOf(offerId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    offerName = cursor.getString(1);
                    ean = cursor.getString(17);
                }
                cursor.close();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // mCursor is opened in prepareSelectionCursor and stays open across every scan round trip,
        // so this is where it is released.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    private void launchGalleryPicker() {
        try {
            // If no app can handle the pick intent, an alert is shown and the activity stays open.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), FROM_GALLERY);
        } catch (ActivityNotFoundException anfe) {
            Helper.showAlert(this,
                    R.string.operation_impossible,
                    R.string.no_gallery_intent);
        }
    }

    private void launchCameraActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes its full-size photo to this content URI. The authority string must
        // match the FileProvider declared for the app, or getUriForFile throws.
        Uri p = FileProvider.getUriForFile(getApplicationContext(), "fr.drasaria.beamy.PrixingApplication.FileProvider", getBeamy().getDiskCache().getPhotoTemporaryFile(TicketProcessActivity.this));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, p);
        startActivityForResult(intent, FROM_CAMERA);

        // Caméra Bons de réduction
        sendView("Bons de réduction - Détails offre - Tunnel participation - Photo");
        // Loads the offer row so that the display event below can carry the offer name. The last
        // part of the label is the stored "hn_id" preference, which defaults to "0".
        if (offerId != 0) {
            if (offerId != 0) {
                Cursor cursor = getContentResolver().query(Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY, "Offers._id==?", new String[]{String.valueOf(offerId)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        offerName = cursor.getString(1);
                        ean = cursor.getString(17);
                    }
                    cursor.close();
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Photo - " + offerId + " - " + offerName + " - " + prefs.getString("hn_id", "0"), 0L);
        }
    }

	/**
	 * Downsamples image and writes it as JPEG into the temporary photo file, returning true on
	 * success. On failure it shows an alert whose OK button finishes the activity, then returns
	 * false. In the camera case the input is that same file; this works because the decode has
	 * ended and the input stream is closed before FileOutputStream truncates the file.
	 */
	private boolean compressImage(File image) {

        File photoFile = getBeamy().getDiskCache().getPhotoTemporaryFile(TicketProcessActivity.this);
        FileInputStream fileInputStream = null;
        FileOutputStream out = null;
		try {
			//First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
            fileInputStream = new FileInputStream(image);
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated. The stream is consumed, so it is reopened for the real decode.
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();

            // nous évitons de décoder une image de plusieurs millions de pixels (cas des récents smartphones)
            // sinon un manque de mémoire pourra survenir au moment de décoder l'image
            int SCALE = 1;
            // Raises SCALE until the sampled pixel count is at most 4,000,000 (3200 × 1250). For a
            // 4000 × 3000 photo, SCALE 1 gives 12,000,000, which is too many. SCALE 2 gives
            // 12,000,000 / 4 = 3,000,000, so the loop stops at 2.
            while( options.outWidth * options.outHeight * (1 / Math.pow(SCALE, 2)) > 3200 * 1250 ) {
                ++SCALE;
            }

            // A fresh Options object is used so the bounds-only flag from the first pass cannot
            // carry over. RGB_565 uses two bytes per pixel instead of four.
            options = new BitmapFactory.Options();
            options.inSampleSize = SCALE;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            
            // Maintenant nous pouvons décoder, et sans risque. Avec le ratio si besoin.
            fileInputStream = new FileInputStream(image);
            Bitmap compressed = BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            // decodeStream returns null when the data cannot be decoded as an image.
            if (compressed == null) {
                photoFailAlert();
                return false;
            }


            out = new FileOutputStream(photoFile);
            // The JPEG at quality 80 replaces the contents of the temporary photo file, and that
            // is the file SendTicketTask uploads.
            compressed.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            compressed.recycle();
            return true;
		} catch (IOException ioe) {
            photoFailAlert();
		} catch (OutOfMemoryError memoryError) {
            memoryFailAlert();
		} finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(out);
		}
        return false;
    }

    /**
     * Both failure alerts finish the activity when OK is pressed, which ends the flow without an
     * upload.
     */
    private void photoFailAlert() {
        HoloDialogBuilder alert = new HoloDialogBuilder(TicketProcessActivity.this);
        alert.setTitle(R.string.erreur);
        alert.setMessage(R.string.ticket_image_absente);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();
    }

    private void memoryFailAlert() {
        HoloDialogBuilder alert = new HoloDialogBuilder(TicketProcessActivity.this);
        alert.setTitle(R.string.erreur);
        alert.setMessage(R.string.ticket_memoire_faible);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();
    }
    
    private void prepareSelectionCursor() {
        // Only coupons with is_selected=1 take part. With no such coupon the activity finishes
        // without uploading; otherwise the scan sequence starts at the first row.
        mCursor = getContentResolver().query(Coupons.CONTENT_WITH_OFFERS_URI,
                CouponsQuery.PROJECTION,
                "is_selected=1", null, null);
        if (mCursor == null || !mCursor.moveToFirst()) {
            finish(); //failed to acquire cursor
        } else {
            //prepare for the selection procedure.
            doEanValidation();
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch either continues the chain (compress, then scan, then upload) or finishes
		// the activity. The branch is chosen by the request code the step was launched with.
		if (requestCode == FROM_CAMERA) {
			if (resultCode == RESULT_OK) {
				File photoFile = getBeamy().getDiskCache().getPhotoTemporaryFile(TicketProcessActivity.this);
				// A zero-length file after this cleanup counts as a missing photo, so
				// compressImage never runs on it.
				getBeamy().getDiskCache().verifyFileAndCleanPhotoGallery(TicketProcessActivity.this, photoFile);
				if (photoFile != null && photoFile.length() != 0) {
					if (compressImage(photoFile)) {
                        prepareSelectionCursor();
					}
				} else {
					photoFailAlert();
				}
			} else {
                // A cancelled camera ends the flow. The cancel event then carries the offer id,
                // name and EAN found by the lookup.
                finish();

                // Annulation Prise photo (Tunnel de participation)
                if (offerId != 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sendEvent("ODR-event", "FromPhotoBackToApp", "Bons de réduction - Tunnel de participation - Annulation - Prise de photo - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
                }
			}
		} else if (requestCode == FROM_GALLERY) {
			if (resultCode == RESULT_OK) {
				// The picked image is resolved to a file, and its compressed copy goes into the
				// temporary photo file, so the upload reads the same file as on the camera path.
				File photoFile = ImageUtils.getImageFileFromGallery(TicketProcessActivity.this, data);
				if (compressImage(photoFile)) {
                    prepareSelectionCursor();
				}
			} else {
				finish();
			}
		} else if (requestCode == FROM_SCAN) {
			if (resultCode == RESULT_OK) {
                if (data != null) {
		            // This local ean hides the field, so the Scan OK/KO event labels in this
		            // branch carry the scanned code rather than the offer's EAN.
		            final String ean = data.getStringExtra("ean");

                    // If the scan image cannot be decoded, the stream stays empty and an empty
                    // byte array is Base64-encoded and stored.
                    Bitmap bitmap = Helper.decodeFile(getBeamy().getDiskCache().getScanTemporaryFile(), 200);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    }
                    String base64image = String.valueOf(Base64Coder.encode(stream.toByteArray()));
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    ContentValues values = new ContentValues();
                    values.put("scanned_ean", ean);
                    values.put("scanned_image", base64image);
                    // The row to update is found by column 1 of mCursor, the row doEanValidation
                    // stopped on. SendTicketTask later re-queries the selected coupons and sends
                    // columns 15 and 16 of each row.
                    getContentResolver().update(Coupons.buildCouponUri(mCursor.getLong(1)), values, null, null);

                    // Moves past the coupon just scanned. doEanValidation then finds the next
                    // coupon that needs a scan, or the upload starts when no row is left.
                    if (mCursor.moveToNext()) {
                        doEanValidation();
                    } else {
                        new SendTicketTask().execute();
                    }

                    if (data.getBooleanExtra("success", false)) {
                        // Message "Scan réussi" (Tunnel de participation)
                        sendView("Bons de réduction - Détails offre - Tunnel participation - Scan - Ecran OK");
                        if (offerId != 0) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Scan - Ecran OK - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
                        }
                    } else {
                        // Message "Scan raté" (Tunnel de participation)
                        sendView("Bons de réduction - Détails offre - Tunnel participation - Scan - Ecran KO");
                        if (offerId != 0) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Scan - Ecran KO - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
                        }
                    }
				} else {
                    // A successful result without data rescans the current coupon, since mCursor
                    // has not moved. Without a cursor the flow cannot continue.
                    if (mCursor != null) {
                        doEanValidation();
                    } else {
                        Toast.makeText(this, R.string.error_please_retry, Toast.LENGTH_LONG).show();
                        finish();

                        // Message "Scan raté" (Tunnel de participation)
                        sendView("Bons de réduction - Détails offre - Tunnel participation - Scan - Ecran KO");
                        if (offerId != 0) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Scan - Ecran KO - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
                        }
                    }
                }
			} else {
				// Cancelling the scanner ends the flow before anything is sent, even when earlier
				// coupons were already scanned and saved.
				finish();

                // Annulation Scan (Tunnel de participation)
                if (offerId != 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sendEvent("ODR-event", "Tap", "Bons de réduction - Tunnel de participation - Annulation - Scan - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
                }
			}
		}
	}

    /**
     * Requires mCursor to be on a valid row. Starting there, it skips every row whose column 14 is
     * null. For rows A (null) and B (set) it stops on B and launches the scanner for it. If every
     * remaining row is null, the cursor moves past the end, ean stays null and the upload starts.
     * An empty string stops the loop and also starts the upload at once.
     */
    private void doEanValidation() {
        String ean = null;
        do {
            ean = mCursor.getString(14);
        } while (ean == null && mCursor.moveToNext());
        
        if (TextUtils.isEmpty(ean)) {
            //proceed to sending
            new SendTicketTask().execute();
        } else {
            //the offer has an EAN, we need to scan for it.
            Intent scannerIntent = new Intent(TicketProcessActivity.this, ScanActivity.class);
            // The scanner gets the code to look for, plus columns 5 and 8 of the current row as
            // target_name and target_url_image.
            scannerIntent.putExtra("target_ean", ean);
            scannerIntent.putExtra("target_name", mCursor.getString(5));
            scannerIntent.putExtra("target_url_image", mCursor.getString(8));
            startActivityForResult(scannerIntent, FROM_SCAN);

            // Scan page transverse lancée (Tunnel de participation)
            sendView("Bons de réduction - Détails offre - Tunnel participation - Scan");
            if (offerId != 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Scan - " + offerId + " - " + offerName + " - " + prefs.getString("hn_id", "0"), 0L);
            }
        }
    }

    /**
     * Returns true only when the server's JSON status is 200 and a coupons array comes back.
     * response and errorMsg are reset in onPreExecute, so a retry does not reuse text from a
     * failed run.
     */
    private class SendTicketTask extends AsyncTask<Void, Integer, Boolean> {

        private String response;
        private String errorMsg;

        @Override
        protected void onPreExecute() {
            errorMsg = null;
            response = null;
            showProgressDialog(R.string.ticket_envoi);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String host = "www.ticketapp.example";
            DeviceManager dm = DeviceManager.get(TicketProcessActivity.this);
            if (dm.isInDevelopmentMode()) {
                host = "dev.ticketapp.example";
            }
            // The host-based URL is passed to getApiBaseUrl as its default. The scheme, host, port
            // and path used below all come from the URI that call returns.
            Uri api = Uri.parse(dm.getApiBaseUrl("https://" + host + "/api/"));

            try {
                // préparation du protocole multi-part
                JSONObject associatedCoupons = new JSONObject();
                JSONArray matchings = new JSONArray();

                // The selected coupons are queried again instead of reusing mCursor, whose
                // position has moved past the rows. Each row adds coupon_uuid from column 2, ean
                // from column 15 and image_data from column 16.
                final Cursor cursor = getContentResolver().query(Coupons.CONTENT_WITH_OFFERS_URI,
                        CouponsQuery.PROJECTION,
                        "is_selected=1", null, null);

                if (cursor == null || ! cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    errorMsg = "La requête SQL sur les coupons n'a rendu aucun résultat";
                    return false;
                }
                do {
                    JSONObject matching = new JSONObject();

                    matching.put("coupon_uuid", cursor.getString(2));
                    matching.put("ean", cursor.getString(15));
                    matching.put("image_data", cursor.getString(16));

                    matchings.put(matching);
                } while (cursor.moveToNext());
                cursor.close();

                // The JSON sent has the form
                // {"ticket_fragments":[{"coupon_uuid":…,"ean":…,"image_data":…}, …]}, with one
                // entry per selected coupon.
                associatedCoupons.put("ticket_fragments", matchings);

                File ticket = getBeamy().getDiskCache().getPhotoTemporaryFile(TicketProcessActivity.this);

                FileInputStream is = new FileInputStream(ticket);
                HttpMultipartClient mpc = new HttpMultipartClient(api.getScheme(), api.getHost(), api.getPath() + "v3/tickets", api.getPort(), new ProgressListener() {
                    @Override
                    public void transferred(int num) {
                        mProgressDialog.setProgress(num);
                    }
                });
                // For a newly opened FileInputStream, available() is the number of unread bytes,
                // and that is passed as the file part's length.
                mpc.addFile("file", is, is.available());
                mpc.addField("json", associatedCoupons.toString());
                DeviceManager dm1 = DeviceManager.get(TicketProcessActivity.this);
                mpc.addField("device", dm1.getDeviceId());
                // The token field is sent only while the API holds a valid access token, and
                // lat/lng only when the locator has a location.
                if (getBeamy().getApi().hasValidAccessToken()) {
                    mpc.addField("token", getBeamy().getApi().getAccessToken());
                }

                LocatorManager locator = (LocatorManager) getPrixingService("prixing:locator");
                Location loc = locator.getDeviceLocation();
                if (loc != null) {
                    mpc.addField("lat", String.valueOf(loc.getLatitude()));
                    mpc.addField("lng", String.valueOf(loc.getLongitude()));
                }

                mpc.setRequestMethod("POST");
                // The request goes to the base path plus "v3/tickets". For example, a base path
                // "/api/" gives "/api/v3/tickets".
                mpc.sendAndReadEncoded();

                response = mpc.getResponseBody();
                JSONObject resultObj = new JSONObject(response);
                // The status read here comes from the JSON body, not from HTTP. A non-200 status
                // shows the server's message. A 200 without a coupons array falls through to false
                // with errorMsg still null, so the generic message is shown.
                int status = resultObj.getInt("status");
                if (status != 200) {
                    errorMsg = resultObj.getString("message");
                } else {
                    if (resultObj.has("coupons")) {
                        JSONArray coupons = resultObj.getJSONArray("coupons");
                        // The coupons are saved without a per-row change notice, and a single
                        // data-changed broadcast follows.
                        Coupons.saveJSONArrayFromApi(coupons, getContentResolver(), TicketProcessActivity.this, /*notify update*/ false);
                        Synchronizer.sendDataChangedBroadcast(TicketProcessActivity.this, 10);
                        return true;
                    }
                }
            } catch (IOException e) {
                // L'erreur IOException n'est pas rapportée
            } catch (JSONException e) {
                TicketProcessActivity.this.getBeamy().reportExceptionToCapptain(e);
                // The raw server response goes into the dialog text, so the user sees what could
                // not be parsed.
                errorMsg = "Réponse reçue inattendue:\n"+response+"\n\nSi le problème persiste, écrivez à contact@ticketapp.example";
            } catch (NullPointerException ne) {
                // l'erreur NPE est rapportée sans mettre à jour errorMsg
                TicketProcessActivity.this.getBeamy().reportExceptionToCapptain(ne);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean noErrors) {
            dismissProgressDialog();
            // On success the result is RESULT_OK and the activity finishes, which ends the whole
            // flow.
            if (noErrors) {
                Toast.makeText(TicketProcessActivity.this,
                        getString(R.string.ticket_transmis),
                        Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();

                if (offerId != 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sendEvent("ODR-event", "AddedToRefund", "Bons de réduction - Tunnel de participation - Complété - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
                }

            } else {

                // The retry button starts a new task, which re-queries the coupons and re-reads
                // the temporary photo file; the cancel button finishes the activity.
                if (errorMsg == null) {
                    errorMsg = getString(R.string.ticket_non_transmis);
                }
                HoloDialogBuilder alert = new HoloDialogBuilder(TicketProcessActivity.this);
                alert.setTitle(R.string.erreur);
                alert.setMessage(errorMsg);
                alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                alert.setPositiveButton(getString(R.string.reessayer), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new SendTicketTask().execute();
                    }
                });
                alert.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Without this, a cancelled task would leave the non-cancelable dialog on screen.
            dismissProgressDialog();
        }
    }

    private void showProgressDialog(int stringResId) {
        // Dismissing first keeps retries from stacking dialogs. A BadTokenException while showing
        // is ignored, so the upload goes on without a visible dialog. The processing event is
        // recorded on every call, retries included.
        dismissProgressDialog();
        try {
            mProgressDialog = new HoloProgressDialog(this);
            
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(stringResId));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

        // Écran de traitement (Tunnel de participation)
        sendView("Bons de réduction - Détails offre - Tunnel participation - Traitement");
        if (offerId != 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Traitement - " + offerId + " - " + offerName + " - " + ean + " - " + prefs.getString("hn_id", "0"), 0L);
        }
    }

    private void dismissProgressDialog() {
        // Any exception while dismissing is ignored, so callers such as onPostExecute and
        // onCancelled always carry on.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            return;
        }
    }
}
