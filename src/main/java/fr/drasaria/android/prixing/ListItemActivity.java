/*
 * Shows one shopping-list entry and, for a type equal to GenericItemsFragment.ItemType.Add, a form
 * that creates a new generic item. For an existing entry, a cursor loader reads the row and
 * refreshUi copies its columns into fields. refreshUi then adds or updates the quantity/price,
 * associations, comments and actions card fragments, finding each by tag. Callbacks from those
 * cards and from the edit dialogs write through the static ListItem, GenericItem and Association
 * helpers, and most then call finish(). In edit mode, typing a name schedules a delayed image
 * search. Picking an image goes through camera or gallery, then cropping, and is stored as a
 * base64 icon; mImageLocked stops later searches from replacing the chosen image.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.dialog.ListItemCommentsEditDialog;
import fr.drasaria.android.prixing.dialog.ListItemPriceEditDialog;
import fr.drasaria.android.prixing.dialog.ListItemQuantityEditDialog;
import fr.drasaria.android.prixing.model.Association;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity displays the details of a single item from a list.
 */
public class ListItemActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ListItemQuantityPriceCardFragment.OnListItemQuantityPriceCardFragmentListener,
        ListItemCommentsCardFragment.OnListItemCommentsCardFragmentListener,
        ListItemActionsCardFragment.OnListItemActionsCardFragmentListener,
        ListItemAssociationsCardFragment.OnListItemAssociationsCardFragmentListener {
    /**
     * The ID of the current {@link fr.drasaria.android.prixing.model.ListItem}.
     *
     * <p>Type: long.</p>
     */
    public static final String EXTRA_LIST_ITEM_ID = "fr.drasaria.beamy.extra.LIST_ITEM_ID";
    /**
     * The {@link fr.drasaria.android.prixing.model.ListItem} type.
     *
     * <p>The values can be :
     * <ul>
     * <li>Product</li>
     * <li>GenericItem</li>
     * <li>Promotion</li>
     * <li>Offer</li>
     * </ul>
     * </p>
     */
    public static final String EXTRA_ITEM_TYPE = "fr.drasaria.beamy.extra.ITEM_TYPE";
    /**
     * The UUID of the list containing the item.
     */
    public static final String EXTRA_LIST_UUID = "fr.drasaria.beamy.extra.LIST_UUID";
    /**
     * The {@link fr.drasaria.android.prixing.model.ListItem}'s "item id".
     */
    public static final String EXTRA_ITEM_ID = "fr.drasaria.beamy.extra.ITEM_ID";
    /**
     * {@link fr.drasaria.android.prixing.model.ListItem} creation mode.
     * The item itself is not provided and must be created.
     */
    public static final String EXTRA_ITEM_NAME = "fr.drasaria.beamy.extra.ITEM_NAME";
    /**
     * Category id. In create mode it selects the category to preload. It is also the key the
     * category picker returns its choice under, and it is passed on to the picker and the
     * associations screen.
     */
    public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";

    /**
     * Loader ids compared in onCreateLoader and onLoadFinished. Only LOADER_ITEM and
     * LOADER_CATEGORY get a loader; any other id gets null from onCreateLoader.
     */
    public static final int LOADER_ITEM = 5869;
    public static final int LOADER_CATEGORY = 2576;
    public static final int LOADER_ASSOCIATIONS = 1275;

    /**
     * The message code, plus the delay in milliseconds before a typed name is sent to the image
     * search; a newer keystroke cancels the pending message.
     */
    private static final int GOOGLE_IMAGE_REQUEST = 123;
    private static final int GOOGLE_IMAGE_REQUEST_DELAY = 1000;

    /**
     * Request code for the combined storage and camera permission request started from the image
     * tap handler.
     */
    private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 9876;

    /**
     * True when the item type extra equals the Add item type. In that case no list entry is
     * loaded, the Done title bar button is added, and the Done button creates a generic item.
     */
    private boolean mCreateMode;
    /**
     * Cursor from the last item load, already moved to its first row; refreshUi reads it by the
     * ListItemsQuery indexes.
     */
    private Cursor mCursor;
    private long mId;
    private String mLogo;
    private String mType;
    private String mUuid;
    private String mQuantityText;
    private String mCurrency;
    private String mComments;
    private String mTitle;
    private String mListUuid;
    private long mItemId;
    private long mCategoryId;
    private long mCreatedAt;
    /**
     * Only read from the cursor when the quantity text is empty, so with a text quantity it keeps
     * its previous value (0 on first load).
     */
    private int mQuantity;
    /**
     * The stored price, or the expected price when the stored price is 0 and the expected price is
     * positive.
     */
    private int mPrice;
    /**
     * Set only when the entry's type is GenericItem and the item is found. When it is null,
     * rename, icon and category writes are skipped.
     */
    private GenericItem mGenericItem;
    private AsyncImageView mAsyncImageView;
    private EditText mEditText;

    /**
     * Name passed in for creation. When non-empty, the created item is also added to the current
     * list.
     */
    private String mCreatedItemName;

    /**
     * Once true, queryGoogleImage still renames the item but skips the search, so a picked,
     * cropped or existing image is not overwritten.
     */
    private boolean mImageLocked;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing numeric extras default to 0, which the loader and create checks treat as absent.
        mId = getIntent().getLongExtra(EXTRA_LIST_ITEM_ID, 0);
        mType = getIntent().getStringExtra(EXTRA_ITEM_TYPE);
        mListUuid = getIntent().getStringExtra(EXTRA_LIST_UUID);
        mItemId = getIntent().getLongExtra(EXTRA_ITEM_ID, 0);
        mCategoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0);
        mCreatedItemName = getIntent().getStringExtra(EXTRA_ITEM_NAME);

        mCreateMode = TextUtils.equals(GenericItemsFragment.ItemType.Add.toString(), mType);

        setHostContentView(R.layout.list_item_activity);

        mAsyncImageView = (AsyncImageView) findViewById(com.hcnx.hello.R.id.image);
        mAsyncImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mEditText = (EditText) findViewById(R.id.edit_name);

        // A null title in view mode; the item title view is filled later by refreshUi.
        setTitle(mCreateMode ? getString(R.string.create_generic_item) : null);

        if (mCreateMode) {
            // With a category, editing starts only after LOADER_CATEGORY returns its name. Without
            // one, editing starts at once with a placeholder label. The name is set after
            // setEditionMode because that method registers the TextWatcher, so setText triggers
            // requestImage. For example, "milk" queues a search.
            if (mCategoryId > 0) {
                getSupportLoaderManager().restartLoader(LOADER_CATEGORY, null, this);
            } else {
                if (!TextUtils.isEmpty(mCreatedItemName)) {
                    setEditionMode(getString(R.string.category_choice), true);
                    mEditText.setText(mCreatedItemName);
                }
            }
        } else {
            // View mode: onLoadFinished hands the item row to refreshUi.
            getSupportLoaderManager().restartLoader(LOADER_ITEM, null, this);
        }
    }

    /**
     * The Done button exists only in create mode, so tb_done always leads to creation.
     */
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        if (mCreateMode) {
            titleBar.add(R.id.tb_done, TitleBarItem.Type.Done);
        }
        return true;
    }

    public boolean onTitleBarItemSelected(TitleBarItem item) {
        if (item.getId() == R.id.tb_done) {
            createGenericItem();
        }
        return true;
    }

    public void onDataChanged(Bundle data) {
        super.onDataChanged(data);

        // Codes 18 and 20 reload the entry (view mode only); code 21 asks an existing associations
        // card to refetch for the current generic item. Other codes are ignored.
        switch (data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
            case 18:
            case 20:
                if (!mCreateMode) {
                    getSupportLoaderManager().restartLoader(LOADER_ITEM, null, this);
                }
                break;

            case 21:
                final Fragment fragmentAssociations =
                        getSupportFragmentManager().findFragmentByTag(FRAGMENT_ASSOCIATIONS);

                if (mGenericItem != null && fragmentAssociations != null) {
                    ((ListItemAssociationsCardFragment) fragmentAssociations)
                            .requestAssociations(mGenericItem.uuid);
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both permissions are checked again instead of reading grantResults, and the picker opens
        // only when both are granted; a partial grant does nothing.
        if (requestCode == REQUEST_CODE_PERMISSIONS_ADD_PHOTOS) {
            final int writeExternalCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final int cameraCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (writeExternalCheck == PackageManager.PERMISSION_GRANTED
                    && cameraCheck == PackageManager.PERMISSION_GRANTED) {
                ImageUtils.showImagePickerDialog(this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY, 0,
                        IMAGE_FROM_GOOGLE, mTitle);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the camera and gallery branches set sourceFile; a non-null file is then sent to the
        // crop screen below.
        File sourceFile = null;

        switch (requestCode) {
            case IMAGE_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    sourceFile = ImageUtils.getImageFileFromCamera(this);
                }
                break;

            case IMAGE_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    sourceFile = ImageUtils.getImageFileFromGallery(this, data);
                }
                break;

            // The picked icon URL loads asynchronously, so the icon is saved from onLoadingEnded,
            // once the bitmap exists in the view, not right after setUrl.
            case IMAGE_FROM_GOOGLE:
                if (resultCode == RESULT_OK) {
                    mAsyncImageView.setOnAsyncImageViewLoadListener(
                            new AsyncImageView.OnAsyncImageViewLoadListener() {
                                @Override
                                public void onLoadingStarted(AsyncImageView asyncImageView) {
                                    // Do nothing
                                }

                                @Override
                                public void onLoadingEnded(AsyncImageView asyncImageView,
                                                           Bitmap bitmap) {
                                    updateGenericItemBitmap();
                                }

                                @Override
                                public void onLoadingFailed(AsyncImageView asyncImageView,
                                                            Exception exception) {
                                    // Do nothing
                                }
                            }
                    );
                    mAsyncImageView.setUrl(
                            data.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL"));
                    mImageLocked = true;
                }
                break;

            // The crop screen wrote into the shared temporary photo file. The file is decoded and
            // shown, then saved while the view holds the bitmap, and deleted afterwards.
            case FROM_CROP:
                if (resultCode == RESULT_OK) {
                    File croppedFile = PrixingApplication.getInstance().getDiskCache()
                            .getPhotoTemporaryFile(this);
                    Bitmap bitmap = Helper.decodeFile(croppedFile, 200);

                    mAsyncImageView.setImageBitmap(bitmap);

                    mImageLocked = true;
                    updateGenericItemBitmap();

                    croppedFile.delete();
                }
                break;

            // Restarting LOADER_CATEGORY refreshes the category label through setEditionMode. For
            // an existing generic item the new category is also written right away; in create mode
            // it is used by createGenericItem.
            case PICKED_CATEGORY:
                if (resultCode == RESULT_OK) {
                    mCategoryId = data.getLongExtra(EXTRA_CATEGORY_ID, 0);
                    getSupportLoaderManager().restartLoader(LOADER_CATEGORY, null, this);

                    if (mGenericItem != null) {
                        GenericItem.updateCategory(mGenericItem.uuid, mCategoryId, this);
                    }
                }
                break;

            // A product id that fails Product.isValidId is ignored and the screen stays open.
            case PICKED_ASSOCIATION:
                if (resultCode == RESULT_OK) {
                    final long productId = data.getLongExtra("fr.drasaria.beamy.extra.PRODUCT_ID", 0);

                    if (Product.isValidId(productId)) {
                        applyAssociation(productId);
                    }
                }
                break;
        }

        // The crop result path is the same temporary file that the FROM_CROP branch reads back.
        if (sourceFile != null) {
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("image-path", sourceFile.getPath());
            intent.putExtra("result-path",
                    PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this).getPath());
            startActivityForResult(intent, FROM_CROP);
        }
    }

    /**
     * Clears the load listener first, so later URL loads such as search thumbnails do not save the
     * icon again. The current bitmap is then stored as the icon of an existing generic item.
     */
    private void updateGenericItemBitmap() {
        mAsyncImageView.setOnAsyncImageViewLoadListener(null);

        if (mGenericItem != null) {
            GenericItem.updateIcon(mGenericItem.uuid, bitmapToIcon64(), this);
        }
    }

    /**
     * The item loader matches by row id when mId is valid. Otherwise it matches by the list UUID,
     * type and item id triple from the extras. Both use the same projection and ordering, and
     * onLoadFinished reads only the first row.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ITEM) {
            if (ListItem.isValidId(mId)) {
                return new CursorLoader(this,
                        PrixingContract.ListItems.CONTENT_WITH_ALL_URI,
                        null,
                        "ListItems._id=?",
                        new String[]{
                                String.valueOf(mId)
                        },
                        "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ListItems.created_at END AS my_order"
                );
            } else {
                return new CursorLoader(this,
                        PrixingContract.ListItems.CONTENT_WITH_ALL_URI,
                        null,
                        "ListItems.list_uuid=? AND ListItems.type=? AND ListItems.item_id=?",
                        new String[]{
                                mListUuid, mType, String.valueOf(mItemId)
                        },
                        "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ListItems.created_at END AS my_order"
                );
            }
        } else if (id == LOADER_CATEGORY) {
            // Reads a single category row. onLoadFinished takes the category name from it.
            return new CursorLoader(this,
                    PrixingContract.Categories.buildCategoryUri(mCategoryId),
                    Category.Query.PROJECTION,
                    null,
                    null,
                    null
            );
        } else {
            return null;
        }
    }

    /**
     * A null cursor is ignored. An empty cursor closes the screen, which also happens when a
     * reload after a change finds the entry gone.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_ITEM) {
            if (data != null) {
                if (data.moveToFirst()) {
                    mCursor = data;
                    refreshUi();
                } else {
                    finish();
                }
            }
        } else if (loader.getId() == LOADER_CATEGORY) {
            if (data != null) {
                if (data.moveToFirst()) {
                    // Column 5 holds the category name
                    setEditionMode(data.getString(5), true);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Nothing to release: mCursor is only read from onLoadFinished through refreshUi.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Opens the category picker as a modal with the current category. The choice comes back under
     * PICKED_CATEGORY.
     */
    private void launchCategoryPicker() {
        Intent intent = new Intent(this, CategoryPickerActivity.class);
        intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
        intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
        intent.putExtra(EXTRA_CATEGORY_ID, mCategoryId);
        startActivityForResult(intent, PICKED_CATEGORY);
    }

    /**
     * animated is true in the create flow: it focuses the name field and forces the keyboard. It
     * is false for an editable existing generic item: that locks the image so its logo is kept,
     * and prefills the name.
     */
    private void setEditionMode(String categoryName, boolean animated) {
        if (animated) {
            mEditText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            mImageLocked = true;
        }

        // Tapping the image opens the camera, gallery or search picker once both permissions are
        // granted. Otherwise it requests them on API 23 and later, and the result returns to
        // onRequestPermissionsResult.
        findViewById(R.id.list_item_image_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final int writeExternalCheck = ContextCompat.checkSelfPermission(ListItemActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                final int cameraCheck = ContextCompat.checkSelfPermission(ListItemActivity.this, Manifest.permission.CAMERA);

                if (writeExternalCheck == PackageManager.PERMISSION_GRANTED
                        && cameraCheck == PackageManager.PERMISSION_GRANTED) {
                    ImageUtils.showImagePickerDialog(ListItemActivity.this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY, 0,
                            IMAGE_FROM_GOOGLE, mTitle);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ListItemActivity.this.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
                    }
                }
            }
        });

        // Shows the dropdown markers and makes the category row clickable, so that the category
        // can be changed.
        findViewById(R.id.dropdown).setVisibility(View.VISIBLE);
        findViewById(R.id.category_dropdown).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.list_item_category)).setText(categoryName);
        findViewById(R.id.list_item_category_container).setBackgroundResource(R.drawable.list_selector);
        findViewById(R.id.list_item_category_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCategoryPicker();
            }
        });
        mEditText.setVisibility(View.VISIBLE);
        // The keyboard action searches right away with the trimmed text. This skips the delay and
        // the minimum length check in requestImage.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
                queryGoogleImage(mEditText.getEditableText().toString().trim());

                return true;
            }
        });
        // The prefill happens before the watcher is added, so loading an existing title does not
        // start a search.
        if (!animated) {
            mEditText.setText(mTitle);
        }
        mEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                requestImage(editable.toString().trim());
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }
        });

        // The editable name field takes the place of the static title.
        findViewById(R.id.list_item_title).setVisibility(View.GONE);
    }

    /**
     * Only names longer than 2 characters that differ from mTitle are sent. Removing the pending
     * message keeps just the latest name. For example, typing "mil" then "milk" within 1000 ms
     * searches only "milk". mTitle is updated at once and is also the query the image picker
     * receives.
     */
    private void requestImage(String name) {
        if (name.length() > 2 && !TextUtils.equals(mTitle, name)) {
            mTitle = name;
            Message message = Message.obtain();
            message.what = GOOGLE_IMAGE_REQUEST;
            message.obj = name.toString();
            mGoogleImageRequestHandler.removeMessages(GOOGLE_IMAGE_REQUEST);
            mGoogleImageRequestHandler.sendMessageDelayed(message,
                    GOOGLE_IMAGE_REQUEST_DELAY);
        }
    }

    /**
     * A name shorter than 2 characters or a missing category shows a message and keeps the form
     * open. A false result from GenericItem.create is reported as an existing name. A
     * two-character name can be created but never triggers the delayed search.
     */
    private void createGenericItem() {
        String name = mEditText.getEditableText().toString().trim();

        if (name.length() < 2) {
            Crouton.makeText(this, getString(R.string.create_generic_item_name_too_short),
                    2).show();
            return;
        }

        if (mCategoryId == 0) {
            Crouton.makeText(this, getString(R.string.create_generic_item_category_missing),
                    2).show();
            return;
        }

        if (GenericItem.create(name, bitmapToIcon64(), mCategoryId, this)) {
            if (!TextUtils.isEmpty(mCreatedItemName)) {
                // The new item's id is looked up by name, then the item is added to the current
                // list.
                long genericItemId = GenericItem.findOrCreateByName(name, getContentResolver()).id;

                ContentManager.get(this).addGenericItemToCurrentList(genericItemId, 0, null);

                Toast.makeText(this,
                        getString(R.string.list_item_product_specific_added, name),
                        Toast.LENGTH_SHORT).show();
            }

            finish();
        } else {
            Crouton.makeText(this, getString(R.string.create_generic_item_existing_name),
                    2).show();
        }
    }

    private String bitmapToIcon64() {
        Bitmap bitmap = mAsyncImageView.getBitmap();

        return bitmap != null ? "base64://" + ImageUtils.convertBitmapToBase64(bitmap) : null;
    }

    /**
     * Delivers the delayed search messages from requestImage on this activity's thread. Other
     * message codes go to the default handling.
     */
    private Handler mGoogleImageRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case GOOGLE_IMAGE_REQUEST:
                    queryGoogleImage((String) message.obj);
                    break;

                default:
                    super.handleMessage(message);
            }
        }
    };

    /**
     * An existing generic item is renamed on every search, even when the image is locked. The
     * search uses a base URL from DeviceManager, with the public endpoint as fallback, and allows
     * up to 5 retries.
     */
    private void queryGoogleImage(final String query) {
        if (mGenericItem != null) {
            GenericItem.updateName(mGenericItem.uuid, query, this);
        }

        if (mImageLocked) {
            return;
        }

        AndroidHttpClient httpClient = new AndroidHttpClient(
                DeviceManager.get(this).getImageSearchBaseUrl("https://ajax.googleapis.com"));
        httpClient.setMaxRetries(5);

        httpClient.get("/ajax/services/search/images", httpClient.newParams()
                .add("v", "1.0")
                .add("q", query)
                .add("hl", "fr"), new AsyncCallback() {
            public void onComplete(HttpResponse httpResponse) {
                // Takes the thumbnail URL of the first result only. Any parse error, empty result
                // or failed request leaves the current image unchanged.
                if (httpResponse != null && !TextUtils.isEmpty(httpResponse.getBodyAsString())) {
                    try {
                        JSONObject json = new JSONObject(httpResponse.getBodyAsString());
                        JSONArray results =
                                json.getJSONObject("responseData").getJSONArray("results");

                        if (results.length() > 0) {
                            JSONObject item1 = results.getJSONObject(0);

                            mAsyncImageView.setUrl(item1.getString("tbUrl"));
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // Do nothing
            }
        });
    }

    /**
     * Runs after each item load. Each card is found by its tag and updated, or added only when
     * absent, so reloads do not stack duplicate cards. commitAllowingStateLoss lets the add go
     * through even when the load finishes after state was saved.
     */
    private void refreshUi() {
        if (mCursor == null || mCursor.isClosed()) {
            return;
        }

        mId = mCursor.getLong(ListItemsQuery._ID);
        mLogo = mCursor.getString(ListItemsQuery.LOGO);
        mType = mCursor.getString(ListItemsQuery.TYPE);
        mUuid = mCursor.getString(ListItemsQuery.UUID);
        mItemId = mCursor.getLong(ListItemsQuery.ITEM_ID);
        mComments = mCursor.getString(ListItemsQuery.COMMENTS);
        mTitle = mCursor.getString(ListItemsQuery.TITLE);
        mCreatedAt = mCursor.getLong(ListItemsQuery.CREATED_AT);

        // Reports a view of this entry with its type and item id.
        PrixingApplication.getInstance().getApiRunner().postTrace(mType, mItemId, "list_item");

        mAsyncImageView.setUrl(mLogo);

        ((TextView) findViewById(R.id.list_item_title)).setText(mTitle);

        ((TextView) findViewById(R.id.list_item_category))
                .setText(mCursor.getString(ListItemsQuery.CATEGORY_NAME));

        // A non-empty quantity text takes the place of the numeric quantity.
        mQuantityText = mCursor.getString(ListItemsQuery.QUANTITY_TEXT);
        if (TextUtils.isEmpty(mQuantityText)) {
            mQuantity = mCursor.getInt(ListItemsQuery.QUANTITY);
        }

        mPrice = mCursor.getInt(ListItemsQuery.PRICE);
        // Example: a price of 0 with an expected price of 250 shows 250 and marks it as coming
        // from the expected price.
        int listItemPrice = mCursor.getInt(ListItemsQuery.EXPECTED_PRICE);
        boolean fromExpectedPrice = false;
        if (mPrice == 0 && listItemPrice > 0) {
            mPrice = listItemPrice;
            fromExpectedPrice = true;
        }

        mCurrency = mCursor.getString(ListItemsQuery.CURRENCY_SYMBOL);

        Fragment fragmentQuantityAndPrice =
                getSupportFragmentManager().findFragmentByTag(FRAGMENT_QUANTITY_PRICE);

        if (fragmentQuantityAndPrice != null) {
            ((ListItemQuantityPriceCardFragment) fragmentQuantityAndPrice).setQuantityValue(mQuantity, mQuantityText);
            ((ListItemQuantityPriceCardFragment) fragmentQuantityAndPrice).setPriceValue(mPrice, mCurrency, mType, fromExpectedPrice);
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.list_item_items_container,
                            ListItemQuantityPriceCardFragment.newInstance(mQuantity, mQuantityText,
                                    mPrice, mCurrency, mType, fromExpectedPrice), FRAGMENT_QUANTITY_PRICE)
                    .commitAllowingStateLoss();
        }

        // Only generic items get an associations card, and only when a UUID is present. Editable
        // ones also switch the header into edit mode on each load.
        if (TextUtils.equals(mType, "GenericItem")) {
            mGenericItem = GenericItem.find(mItemId, getContentResolver());

            if (mGenericItem != null && !TextUtils.isEmpty(mGenericItem.uuid)) {
                Fragment fragmentAssociations =
                        getSupportFragmentManager().findFragmentByTag(FRAGMENT_ASSOCIATIONS);

                if (fragmentAssociations != null) {
                    ((ListItemAssociationsCardFragment) fragmentAssociations)
                            .requestAssociations(mGenericItem.uuid);
                } else {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.list_item_items_container,
                                    ListItemAssociationsCardFragment.newInstance(mGenericItem.uuid),
                                    FRAGMENT_ASSOCIATIONS
                            ).commitAllowingStateLoss();
                }

                if (mGenericItem.isEditable) {
                    setEditionMode(mCursor.getString(ListItemsQuery.CATEGORY_NAME), false);
                }
            }
        }

        // The comments card is added only once comments exist; before that, comments are added
        // through the actions card.
        if (!TextUtils.isEmpty(mComments)) {
            Fragment fragmentComments =
                    getSupportFragmentManager().findFragmentByTag(FRAGMENT_COMMENTS);

            if (fragmentComments != null) {
                ((ListItemCommentsCardFragment) fragmentComments).setCommentsValue(mComments);
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.list_item_items_container,
                                ListItemCommentsCardFragment.newInstance(mComments),
                                FRAGMENT_COMMENTS
                        ).commitAllowingStateLoss();
            }
        }

        // Details can be opened only for Product, Promotion and Offer; the actions card also
        // learns whether comments exist and whether the quantity is 0.
        boolean clicable = TextUtils.equals("Product", mType) ||
                TextUtils.equals("Promotion", mType) ||
                TextUtils.equals("Offer", mType);

        Fragment fragmentActions = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ACTIONS);

        if (fragmentActions != null) {
            ((ListItemActionsCardFragment) fragmentActions).setData(clicable,
                    !TextUtils.isEmpty(mComments), mQuantity == 0);
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.list_item_items_container,
                            ListItemActionsCardFragment.newInstance(clicable,
                                    !TextUtils.isEmpty(mComments), mQuantity == 0),
                            FRAGMENT_ACTIONS
                    ).commitAllowingStateLoss();
        }
    }

    @Override
    public void onModifyQuantityClicked() {
        // Opens the quantity dialog seeded with the current number and text.
        new ListItemQuantityEditDialog(this, mQuantity, mQuantityText).show();
    }

    /**
     * Writes the new quantity for this entry's UUID and closes the screen instead of waiting for a
     * reload.
     */
    public void updateQuantity(int quantity, String quantityText) {
        ListItem.updateQuantity(mUuid, quantity, quantityText, this);
        finish();
    }

    @Override
    public void onModifyPriceClicked() {
        // Products open the price editor only for a confirmed user; generic items use a local
        // price dialog; other types do nothing.
        if ("Product".equals(mType)) {
            if (UserManager.get(this).checkForConfirmedUser(this)) {
                Intent intent = new Intent(this, PriceEditActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID", mItemId);
                intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_NAME", mTitle);
                intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_IMAGE_URL", mLogo);
                startActivity(intent);
            }
        } else if ("GenericItem".equals(mType)) {
            new ListItemPriceEditDialog(this, mPrice, mCurrency).show();
        }
    }

    /**
     * Stores price and currency for this entry, then closes.
     */
    public void updatePrice(int price, String currency) {
        ListItem.updatePrice(mUuid, price, currency, this);
        finish();
    }

    @Override
    public void onAddComments() {
        // Opens the comments dialog with an empty starting text.
        new ListItemCommentsEditDialog(this, "").show();
    }

    @Override
    public void onDelete() {
        ListItem.delete(mUuid, this);
        finish();
    }

    // Hiding an item sets its quantity to 0
    @Override
    public void onHide() {
        ListItem.updateQuantity(mUuid, 0, null, this);
        finish();
    }

    @Override
    public void onShow() {
        // Showing an item again sets its quantity to 1 with no quantity text, the reverse of
        // onHide.
        ListItem.updateQuantity(mUuid, 1, null, this);
        finish();
    }

    @Override
    public void onModifyCommentsClicked() {
        new ListItemCommentsEditDialog(this, mComments).show();
    }

    /**
     * Saves the comments for this entry and closes the screen.
     */
    public void updateComments(String comments) {
        ListItem.updateComments(mUuid, comments, this);
        finish();
    }

    @Override
    public void onOpenDetails() {
        // Each type opens its own screen as a modal with the item id under a type-specific extra;
        // other types do nothing.
        if ("Product".equals(mType)) {
            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
            intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
            intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID", mItemId);
            startActivity(intent);
        } else if ("Promotion".equals(mType)) {
            Intent intent = new Intent(this, PromotionsListActivity.class);
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
            intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
            intent.putExtra("fr.drasaria.beamy.extra.PROMOTION_ID", mItemId);
            startActivity(intent);
        } else if ("Offer".equals(mType)) {
            Intent intent = new Intent(this, OfferActivity.class);
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
            intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
            intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", mItemId);
            startActivity(intent);
        }
    }

    @Override
    public void onAssociationClicked(Product product) {
        // Picking a suggested product replaces this entry right away.
        applyAssociation(product.id);
    }

    @Override
    public void onSeeMoreAssociationsClicked() {
        // Opens the full associations list for this generic item, scoped to its category and list.
        // The chosen product returns under PICKED_ASSOCIATION.
        Intent intent = new Intent(this, GenericItemAssociationsActivity.class);
        intent.putExtra("fr.drasaria.beamy.extra.GENERIC_ITEM_UUID", mGenericItem.uuid);
        intent.putExtra(EXTRA_CATEGORY_ID, mGenericItem.categoryId);
        intent.putExtra(EXTRA_LIST_UUID, mListUuid);
        intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
        intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
        startActivityForResult(intent, PICKED_ASSOCIATION);
    }

    private void applyAssociation(long productId) {
        // Swaps this entry for the product, passing the list UUID and the entry's creation time,
        // then confirms with a toast and closes.
        Association.applyAssociation(mUuid, mListUuid, productId, mCreatedAt, this);

        Toast.makeText(this, R.string.list_item_generic_replaced, Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * Column indexes in the cursor returned by the item loader.
     */
    private interface ListItemsQuery {
        /**
         * These indexes must match the column order of CONTENT_WITH_ALL_URI, because the item
         * loader requests a null projection. Skipped indexes are columns this screen does not
         * read.
         */
        int _ID = 0;
        int ITEM_ID = 1;
        int TYPE = 2;
        int TITLE = 3;
        int LOGO = 4;
        int CREATED_AT = 5;
        int CATEGORY_NAME = 9;
        int QUANTITY = 10;
        int QUANTITY_TEXT = 11;
        int PRICE = 12;
        int CURRENCY_SYMBOL = 13;
        int UUID = 15;
        int COMMENTS = 17;
        int EXPECTED_PRICE = 18;
    }

    /**
     * Tags used to find existing cards so that refreshUi updates them instead of adding new ones.
     */
    private static final String FRAGMENT_QUANTITY_PRICE = "fragment:quantityPrice";
    private static final String FRAGMENT_COMMENTS = "fragment:comments";
    private static final String FRAGMENT_ACTIONS = "fragment:actions";
    private static final String FRAGMENT_ASSOCIATIONS = "fragment:associations";

    /**
     * Activity request codes shared by the image picker dialog, the crop step and the pickers.
     * onActivityResult dispatches on them, and the picker dialog receives 0 for its third option.
     */
    public static final int IMAGE_FROM_CAMERA = 100;
    public static final int IMAGE_FROM_GALLERY = 101;
    public static final int IMAGE_FROM_GOOGLE = 103;
    public static final int FROM_CROP = 104;
    public static final int PICKED_CATEGORY = 851;
    public static final int PICKED_ASSOCIATION = 268;
}
