/*
 * Builds a form to create or edit a loyalty card and sends it to the server. onCreate reads a card
 * id and a chain id from the intent and starts one of two cursor loaders; onLoadFinished fills the
 * form, and the card loader can start the chain loader when the stored card belongs to a chain. A
 * logo goes from camera or gallery through a crop screen into mBitmap. saveCard checks the fields,
 * works out a barcode type if none is known, and sends JSON by POST or PUT. The response handler
 * keeps the returned card across its init, result and end messages, replaces the local row, then
 * finishes the activity.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.CategoriesSpinner;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.util.Helper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own callback for both cursor loaders, and onCreateLoader and onLoadFinished
 * pick the loader by its id.
 */
public class FidelityCardEditActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra naming the card to edit; when it is absent it reads as -1, and saveCard then
     * creates a new card with POST.
     */
    public static final String EXTRA_FIDELITY_CARD_ID = "fr.drasaria.beamy.extra.FIDELITY_CARD_ID";

    /**
     * Request codes that onActivityResult uses to tell results apart; a successful camera or
     * gallery result leads on to FROM_CROP.
     */
    private static final int FROM_SCANNER = 101;
    private static final int IMAGE_FROM_CAMERA = 102;
    private static final int IMAGE_FROM_GALLERY = 103;
    private static final int FROM_CROP = 104;
    /**
     * Checked in onRequestPermissionsResult so that only the photo permission request opens the
     * image picker.
     */
    private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 5432;

    /**
     * Loader ids; LOADER_CHAIN can be started directly from onCreate or later from the card
     * loader's result.
     */
    private static final int LOADER_FIDELITY_CARD = 0;
    private static final int LOADER_CHAIN = 1;

    private ImageButton mLogoImageButton;
    private ImageView mLogoImageView;
    private TextView mChainDescTextView;
    private TextView mChainNameTextView;
    private EditText mChainNameEditText;
    private EditText mContentEditText;
    private CategoriesSpinner mCategorySpinner;
    private EditText mCardNameEditText;
    private EditText mCommentEditText;
    private Button mValidateButton;

    /**
     * Zero or less means a new card; above zero selects PUT on that id in saveCard.
     */
    private long mFidelityCardId;
    /**
     * Above zero means the card is tied to a known chain: the shop fields are hidden and only
     * chain_id is sent. The card loader can overwrite this value.
     */
    private long mChainId;
    /**
     * Cropped logo set by the FROM_CROP result; it is null until the user picks an image, and it
     * is sent only when no chain is set.
     */
    private Bitmap mBitmap;
    /**
     * Zero means the type is still unknown, and saveCard then works it out from the content; a
     * scan or a loaded card sets it first.
     */
    private int mBarcodeType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.fidelity_card_edit_activity);
        // This extra also reads as -1 when absent, so every "> 0" check below treats a missing
        // chain as none.
        mChainId = getIntent().getLongExtra("fr.drasaria.beamy.extra.CHAIN_ID", -1);
        mFidelityCardId = getIntent().getLongExtra(EXTRA_FIDELITY_CARD_ID, -1);
        setTitle((mChainId > 0) ? R.string.fidcard_edit : R.string.fidcard_new);

        mContentEditText = ((EditText) findViewById(R.id.number));
        mCardNameEditText = ((EditText) findViewById(R.id.name));
        mCommentEditText = ((EditText) findViewById(R.id.comment));
        mChainNameEditText = ((EditText) findViewById(R.id.store_edit));
        mChainNameTextView = ((TextView) findViewById(R.id.store));
        mCategorySpinner = (CategoriesSpinner) findViewById(R.id.spinner);

        mLogoImageView = (ImageView) findViewById(com.hcnx.hello.R.id.image);
        mLogoImageButton = (ImageButton) findViewById(R.id.add_image);
        mValidateButton = (Button) findViewById(R.id.validate);
        mChainDescTextView = (TextView) findViewById(R.id.desc);

        // The button and the image share one listener type, so tapping either opens the same
        // picker flow.
        mLogoImageButton.setOnClickListener(new OnImageClickListener());
        mLogoImageView.setOnClickListener(new OnImageClickListener());
        mValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCard();
            }
        });
        ((Button) findViewById(R.id.scan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scannerIntent = new Intent(FidelityCardEditActivity.this, ScanActivity.class);
                scannerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Marks the scan as being for a loyalty card; the scanner returns "number" and
                // "format" extras, which are read in onActivityResult.
                scannerIntent.putExtra("fidcard", "true");

                startActivityForResult(scannerIntent, FROM_SCANNER);
            }
        });
        // Fills the category spinner under a fixed parent id so that the loaders can later select
        // a category in it.
        mCategorySpinner.loadCategoriesForParentId(201388L);
        // A card id takes precedence; the chain loader starts from here only when there is no card
        // to load.
        if (mFidelityCardId > 0) {
            setTitle(R.string.edit_fidcard);
            getSupportLoaderManager().initLoader(LOADER_FIDELITY_CARD, null, this);
        } else if (mChainId > 0) {
            getSupportLoaderManager().initLoader(LOADER_CHAIN, null, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen name each time the activity comes to the foreground.
        sendView("Cartes de fid\u00e9lit\u00e9 - Edition");
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        // The done item saves just as the validate button does; any other item goes to the base
        // class, which decides the return value.
        switch (item.getId()) {
            case R.id.tb_done:
                saveCard();
                break;
            default:
                return super.onTitleBarItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera or gallery result sets this, and after the switch a non-null
        // file starts the crop step.
        File fileForCrop = null;

        switch (requestCode) {
            case FROM_SCANNER:
                if (resultCode == RESULT_OK) {
                    mContentEditText.setText(data.getStringExtra("number"));
                    // Stores the scanned format so that saveCard keeps it instead of guessing; a
                    // missing extra gives 0, which triggers the guess.
                    mBarcodeType = data.getIntExtra("format", 0);
                }
                break;
            case IMAGE_FROM_CAMERA:
                if (resultCode == RESULT_OK)
                    fileForCrop = ImageUtils.getImageFileFromCamera(this);
                break;
            case IMAGE_FROM_GALLERY:
                if (resultCode == RESULT_OK)
                    fileForCrop = ImageUtils.getImageFileFromGallery(this, data);
                break;
            case FROM_CROP:
                if (resultCode == RESULT_OK) {
                    File file = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this);
                    mBitmap = Helper.decodeFile(file, 200);
                    mLogoImageView.setImageBitmap(mBitmap);
                    mLogoImageButton.setVisibility(View.GONE);
                    // The temporary file is deleted once decoded, since the bitmap is now held in
                    // mBitmap for upload.
                    file.delete();
                }
                break;
        }

        // Camera and gallery images both pass through CropImageActivity, so FROM_CROP is the only
        // place a logo is decoded.
        if (fileForCrop != null) {
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("image-path", fileForCrop.getPath());
            intent.putExtra("result-path", PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this).getPath());
            startActivityForResult(intent, FROM_CROP);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks both permissions again rather than reading grantResults; the picker opens only
        // when both are granted, and otherwise nothing happens.
        if (requestCode == REQUEST_CODE_PERMISSIONS_ADD_PHOTOS
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Ok, we've got the permissions...
            ImageUtils.showImagePickerDialog(this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
        }
    }

    /**
     * Handles taps on the logo. It ignores them when a chain is set, since the logo then comes
     * from the chain row. It opens the picker at once when both permissions are held, and
     * otherwise requests both at runtime on API 23 and later.
     */
    private class OnImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mChainId > 0) return;
            if (ContextCompat.checkSelfPermission(FidelityCardEditActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(FidelityCardEditActivity.this,
                            android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // We already have the permissions, no need to ask for it again...
                ImageUtils.showImagePickerDialog(FidelityCardEditActivity.this,
                        IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Either one or both of the permissions are missing
                requestPermissions(new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.CAMERA
                }, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
            }
        }
    }

    /**
     * Checks the fields, then builds and sends the request. An empty number always stops it; an
     * empty shop name stops it only when no chain is set. Either failure shows a message and sends
     * nothing.
     */
    private void saveCard() {
        String content = mContentEditText.getEditableText().toString();
        String chainName = mChainNameEditText.getEditableText().toString();
        if (TextUtils.isEmpty(content)) {
            Crouton.makeText(this, R.string.fidcard_error_content, 2).show();
            return;
        }
        if (mChainId <= 0 && TextUtils.isEmpty(chainName)) {
            Crouton.makeText(this, R.string.fidcard_error_chain, 2).show();
            return;
        }
        // Example: content accepted by checkEanValidity13 gives type 1; otherwise content accepted
        // by checkEanValidity8 gives 6; anything else gives 2. A type already set by a scan or by
        // the loaded card is kept.
        if (mBarcodeType == 0) {
            if (Helper.checkEanValidity13(content)) {
                mBarcodeType = 1;
            } else if (Helper.checkEanValidity8(content)) {
                mBarcodeType = 6;
            } else {
                mBarcodeType = 2;
            }
        }

        try {
            JSONObject dataJson = new JSONObject();
            // A known chain sends just its id; a free-form shop sends its name, the selected
            // category and the logo as base64.
            if (mChainId > 0) {
                dataJson.put("chain_id", mChainId);
            } else {
                dataJson.put("shop_name", chainName);
                dataJson.put("category_id", mCategorySpinner.getSelectedCategoryId());
                dataJson.put("image_data", ImageUtils.convertBitmapToBase64(mBitmap));
            }
            dataJson.put("content", content);
            dataJson.put("name", mCardNameEditText.getEditableText().toString());
            dataJson.put("comment", mCommentEditText.getEditableText().toString());
            dataJson.put("barcode_type", mBarcodeType);

            // The API runner receives the JSON body as a string under the "json" key.
            Bundle request = new Bundle();
            request.putString("json", dataJson.toString());

            // Editing sends PUT to the card's path and creating sends POST to the collection; both
            // replies go to the same handler.
            if (mFidelityCardId > 0) {
                getApiRunner().requestRails("PUT", "v3/fidcards/" + mFidelityCardId, request,
                        mApiAddFidelityCardHandler);
            } else {
                getApiRunner().requestRails("POST", "v3/fidcards", request, mApiAddFidelityCardHandler);
            }
        } catch (JSONException e) {
            // A JSON failure is reported and no request is sent, so the form stays as it is.
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
    }

    /**
     * Receives the API messages: api_init, then api_result_ok carrying the reply, then api_eof.
     * mFidcardJson carries the returned card from the result message to the end message and is
     * cleared at init so that an old reply is not reused.
     */
    private Handler mApiAddFidelityCardHandler = new HandlerHelper.ProgressHandler(this, this) {
        private JSONObject mFidcardJson = null;

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Stays an empty object when a message has no "json" data, so has("fidcard") is false
            // and the stored card is kept.
            JSONObject records = new JSONObject();
            try {
                Bundle data = message.getData();
                if (data != null && data.containsKey("json"))
                    records = new JSONObject(data.getString("json"));

                switch (message.what) {
                    case R.id.api_init:
                        mFidcardJson = null;
                        break;
                    case R.id.api_result_ok:
                        if (records.has("fidcard")) {
                            mFidcardJson = records.getJSONObject("fidcard");
                        }
                        break;
                    case R.id.api_eof:
                        // With no card in the reply, or an id of zero or less, the activity stays
                        // open and nothing is written locally.
                        if (mFidcardJson != null) {
                            long fidcardId = mFidcardJson.getLong("id");

                            if (fidcardId > 0) {
                                // Deleting by id and then inserting replaces any local copy of
                                // this card with the server's version instead of adding a second
                                // row.
                                getContentResolver().delete(PrixingContract.FidelityCards.buildFidelityCardUri(fidcardId),
                                        null, null);
                                ContentValues cv = PrixingContract.FidelityCards.buildDataFromApi(mFidcardJson);
                                getContentResolver().insert(PrixingContract.FidelityCards.CONTENT_URI, cv);
                                // Tells other components that local data changed, then returns
                                // RESULT_OK to the caller and closes.
                                Synchronizer.sendDataChangedBroadcast(FidelityCardEditActivity.this, 5);
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                        break;
                }
            } catch (JSONException e) {
                // A malformed reply is reported; the activity stays open.
                getBeamy().reportExceptionToCapptain(e);
            }
        }
    };

    /**
     * Builds the query for the loader id: the card by its id, or the chain-with-categories view
     * filtered by mChainId. An unknown id falls back to the card query.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        Uri uri;
        String[] projection;

        switch (id) {
            case LOADER_FIDELITY_CARD:
                uri = ContentUris.withAppendedId(PrixingContract.FidelityCards.CONTENT_URI, mFidelityCardId);
                projection = FidelityCardQuery.PROJECTION;
                break;
            case LOADER_CHAIN:
                uri = PrixingContract.Chains.CONTENT_WITH_CATEGORIES_URI;
                projection = PrixingContract.Chains.ChainQuery.PROJECTION;
                selection = "Chains._id == ?";
                // The chain id is passed as a string argument bound to the "?" in the selection.
                selectionArgs = new String[] { "" + mChainId };
                break;
            default:
                uri = ContentUris.withAppendedId(PrixingContract.FidelityCards.CONTENT_URI, mFidelityCardId);
                projection = FidelityCardQuery.PROJECTION;
        }

        return new CursorLoader(this,
                uri,
                projection,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_FIDELITY_CARD:
                if (cursor == null) return;

                if (cursor.moveToFirst()) {
                    // The stored chain id replaces the one from the intent; when it is set, the
                    // chain loader fills the shop fields, and otherwise they come from the card
                    // row itself.
                    mChainId = cursor.getLong(FidelityCardQuery.CHAIN_ID);
                    mBarcodeType = cursor.getInt(FidelityCardQuery.BARCODE_TYPE);
                    if (mChainId > 0) {
                        getSupportLoaderManager().initLoader(LOADER_CHAIN, null, this);
                    } else {
                        // Shows the add-image button for a free-form shop so its logo can be
                        // changed; the chain branch hides it again.
                        mLogoImageButton.setVisibility(View.VISIBLE);
                        mChainNameEditText.setText(cursor.getString(FidelityCardQuery.STORE));
                        PrixingApplication.getInstance().getImageLoader().load(
                                mLogoImageView,
                                cursor.getString(FidelityCardQuery.LOGO));
                        mCategorySpinner.setSelectionFromCategoryId(
                                cursor.getLong(FidelityCardQuery.CATEGORY_ID));
                    }
                    // The number, card name and comment are filled in whether or not the card
                    // belongs to a chain.
                    mContentEditText.setText(cursor.getString(FidelityCardQuery.CONTENT));
                    mCardNameEditText.setText(cursor.getString(FidelityCardQuery.NAME));
                    mCommentEditText.setText(cursor.getString(FidelityCardQuery.COMMENT));
                }
                break;

            case LOADER_CHAIN:
                if (cursor == null) return;

                if (cursor.moveToFirst()) {
                    // Chain columns: 1 = name, 2 = logo, 3 = category id, 4 = description
                    mChainDescTextView.setText(cursor.getString(4));
                    // INVISIBLE keeps the edit field's layout space while the read-only chain name
                    // shows instead.
                    mChainNameEditText.setVisibility(View.INVISIBLE);
                    mLogoImageButton.setVisibility(View.GONE);
                    mChainNameTextView.setVisibility(View.VISIBLE);
                    mCategorySpinner.setVisibility(View.GONE);
                    mChainNameTextView.setText(cursor.getString(1));
                    PrixingApplication.getInstance().getImageLoader().load(
                            mLogoImageView,
                            cursor.getString(2));

                    long rootId;
                    // The chain's category id from column 3 is selected in the spinner, although
                    // the spinner itself is hidden for chains.
                    long categId = cursor.getLong(3);

                    rootId = categId;
                    mCategorySpinner.setSelectionFromCategoryId(rootId);
                }
                break;
        }
    }

    /**
     * Nothing is released here because no cursor is kept after onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Each index must match its column's position in PROJECTION; for example CHAIN_ID = 6 reads
     * "chain_id", the seventh entry. Reordering the array without updating the indices reads the
     * wrong columns.
     */
    private interface FidelityCardQuery {
        String[] PROJECTION = {
                "shop_name",
                "name",
                "logo",
                "content",
                "comment",
                "category_id",
                "chain_id",
                "barcode_type"
        };

        int STORE = 0;
        int NAME = 1;
        int LOGO = 2;
        int CONTENT = 3;
        int COMMENT = 4;
        int CATEGORY_ID = 5;
        int CHAIN_ID = 6;
        int BARCODE_TYPE = 7;
    }
}
