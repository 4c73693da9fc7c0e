/*
 * Lets the user create a shopping list, either tied to a shop or with a custom name and logo. On
 * success it returns the new list's uuid, shop name and list name to the caller. A loader fills
 * the list with favorite or nearby shops; tapping one, or picking any shop through ShopsActivity
 * from the footer, creates a list named after that shop. The add button opens ListEditDialog,
 * whose image choices come back through onActivityResult: camera and gallery images pass through
 * CropImageActivity into mBitmap, while icon picks set a logo URL. Every path ends in the private
 * createList, which finishes the activity only on success.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.adapter.ShopsWithFavoritesAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.dialog.ListEditDialog;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.io.File;

public class ListCreateActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Holds the cropped logo decoded in the FROM_CROP result. DialogCallback encodes it as a
     * base64 logo when the dialog supplies no URL.
     */
    private Bitmap mBitmap;
    /**
     * Request codes matched in onActivityResult. FROM_CROP is issued here after a camera or
     * gallery image has been chosen.
     */
    public final static int IMAGE_FROM_CAMERA = 100;
    public final static int IMAGE_FROM_GALLERY = 101;
    public final static int IMAGE_FROM_ICON = 102;
    public final static int IMAGE_FROM_GOOGLE = 103;
    public final static int FROM_CROP = 104;

    private static final int RETURN_FROM_SHOP_PICKER = 123;

    private ListEditDialog mDialog;
    private ListView mListView;
    private ShopsWithFavoritesAdapter mAdapter;
    /**
     * Appended to the sort clause as the SQL LIMIT, so at most 20 shops are listed.
     */
    private static final int MAX_SHOPS_COUNT = 20;
    private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 7654;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHostContentView(R.layout.list_create_activity);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        // The footer lets the user pick any shop, not only those the query returns. Taps on it are
        // handled by its own text view listener.
        View moreView = getLayoutInflater().inflate(R.layout.list_create_activity_footer, mListView, false);
        TextView tv = (TextView) moreView.findViewById(R.id.more_text);
        tv.setText(getString(R.string.custom_creation_shop));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShopPickerActivity();
            }
        });
        mListView.addFooterView(moreView);

        mDialog = new ListEditDialog(this, new DialogCallback());

        setTitle(R.string.create_list);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage and camera must both already be granted to open the dialog directly.
                // Otherwise a request is made only from API level M upward, because
                // requestPermissions exists only there; below M no request is made.
                if (ContextCompat.checkSelfPermission(ListCreateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(ListCreateActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    mDialog.show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ListCreateActivity.this
                            .requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
                }
            }
        });

        mAdapter = new ShopsWithFavoritesAdapter(this);
        mListView.setAdapter(mAdapter);

        // Loader id 0 is the only loader here, and its rows arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_ADD_PHOTOS: {
                // Check if this user granted us the permission we need
                if (ContextCompat.checkSelfPermission(ListCreateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(ListCreateActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // The dialog is shown whether or not both permissions were granted, so the
                    // result only decides when it opens.
                    mDialog.show();
                } else {
                    mDialog.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Listes de courses - Edition - Liste enseignes");
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        switch (item.getId()) {
        }

        return super.onTitleBarItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // path stays null except after a successful camera or gallery pick; a non-null path
        // triggers the crop step at the end of this method.
        File path = null;

        switch (requestCode) {
        case IMAGE_FROM_CAMERA:
            if (resultCode == Activity.RESULT_OK) {
                path = ImageUtils.getImageFileFromCamera(this);
            }
            break;
        case IMAGE_FROM_GALLERY:
            if (resultCode == Activity.RESULT_OK) {
                path = ImageUtils.getImageFileFromGallery(this, data);
            }
            break;
        case IMAGE_FROM_ICON:
            if (resultCode == Activity.RESULT_OK) {
                mDialog.setLogoUrl(data.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL"));
            }
            break;
        case IMAGE_FROM_GOOGLE:
            if (resultCode == Activity.RESULT_OK) {
                mDialog.setLogoUrl(data.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL"));
            }
            break;
        case FROM_CROP:
            if (resultCode == Activity.RESULT_OK) {
                // Reads the same temporary file that was passed as result-path to
                // CropImageActivity. The file is deleted after decoding, so it is not left on
                // disk.
                File croppedFile = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this);
                mBitmap = Helper.decodeFile(croppedFile, 200);
                mDialog.setLogo(mBitmap);
                croppedFile.delete();
            }
            break;
        case RETURN_FROM_SHOP_PICKER:
            if (resultCode == RESULT_OK) {
                // A missing extra falls back to id 0. The list is created only if Shop.isValidId
                // accepts the loaded shop's id.
                Shop shop = Shop.get(data.getLongExtra("fr.drasaria.beamy.extra.PICKED_SHOP_ID", 0), this);
                if (Shop.isValidId(shop.id)) {
                    // The name comes from the list_for string filled with the shop name, and the
                    // shop's logo becomes the list logo.
                    createList(getString(R.string.list_for, shop.name), shop.logo, shop.id, shop.name);
                }
            }
            break;
        }

        if (path != null) {
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("image-path", path.getPath());
            // result-path is the temporary photo file, which the FROM_CROP branch above reads
            // back.
            intent.putExtra("result-path", PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this).getPath());
            startActivityForResult(intent, FROM_CROP);
        }
    }

    private void createList(String listName, String logoUrl, long shopId, String shopName) {
        // List.create returns the new list's uuid. A null or empty uuid counts as a failed
        // creation, and the activity stays open.
        String uuid = List.create(null, listName, logoUrl,
                shopId, true, false, this);
        if (TextUtils.isEmpty(uuid)) {
            Crouton.makeText(this, R.string.list_creation_error, 2).show();
        } else {
            // On success a trace is posted and the caller receives the uuid, shop name and list
            // name. The shop name is null for lists made from the dialog.
            PrixingApplication.getInstance().getApiRunner().postTrace("List", 0, "create");

            Intent intent = new Intent();
            intent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", uuid);
            intent.putExtra("fr.drasaria.beamy.extra.LIST_SHOP_NAME", shopName);
            intent.putExtra("fr.drasaria.beamy.extra.LIST_NAME", listName);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Receives the dialog's confirm action. Only creation does anything, and it passes shop id 0
     * and no shop name.
     */
    public class DialogCallback implements ListEditDialog.Callback {

        @Override
        public void createList(String listName, String logoUrl) {

            logoUrl = TextUtils.isEmpty(logoUrl) && mBitmap != null ? "base64://" + ImageUtils.convertBitmapToBase64(mBitmap) : logoUrl;

            ListCreateActivity.this.createList(listName, logoUrl, 0, null);
        }

        @Override
        public void updateListName(String oldName, String newName) {

        }

        @Override
        public void updateListLogo(String listName, String logoUrl) {

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Works on the result of ArraysUtils.copyOf, not on Shop.Query.PROJECTION itself, before
        // column 8 is overwritten.
        final String[] PROJECTION = ArraysUtils.copyOf(Shop.Query.PROJECTION);
        LocatorManager locatorManager = (LocatorManager) getPrixingService("prixing:locator");
        // column 8 of the shop projection holds the distance to the user
        PROJECTION[8] = ContentHelper.buildDistanceProjection(locatorManager.getUserLocation());
        // Rows are favorites or shops inside the device's search radius, restricted to the listed
        // category ids. Favorites sort first, then shops by distance in descending order, and the
        // LIMIT rides on the sort clause.
        return new CursorLoader(this, PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_URI
                , PROJECTION, "(is_favorite=1 OR "
                + ContentHelper.buildDistanceSelection(locatorManager.getUserLocation(), Double.valueOf(DeviceManager.get(this).getSearchRadius()).doubleValue()) + ")"
                + " AND Categories._id IN("
                + "201389,201390,201395,201396,201391" + ")", null
                , "is_favorite DESC,distance DESC LIMIT " + MAX_SHOPS_COUNT);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Each new load result replaces the adapter's cursor and refreshes the list.
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    private void startShopPickerActivity() {
        Intent intent = new Intent(this, ShopsActivity.class);
        // Opens the shop list in pick mode as a modal, with no check-in and no checkout bar. The
        // picked id returns under PICKED_SHOP_ID with request code RETURN_FROM_SHOP_PICKER.
        intent.putExtra("fr.drasaria.beamy.extra.SHOULD_PICK_SHOP", true);
        intent.putExtra("fr.drasaria.beamy.extra.SHOULD_CHECK_IN", false);
        intent.putExtra("fr.drasaria.beamy.extra.SHOW_CHECKOUT_BAR", false);
        intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
        startActivityForResult(intent, RETURN_FROM_SHOP_PICKER);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row position indexes the adapter cursor directly, and the row id is passed on as the
        // shop id.
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        // columns: 1 = name, 2 = logo, 3 = fallback logo
        String listName = getString(R.string.list_for, FormatUtils.capitalizeString(cursor.getString(1)));
        String logoUrl = cursor.getString(2);
        // If the logo column is empty, column 3 is used instead. Column 1 is capitalized for the
        // list name but passed unchanged as the shop name.
        createList(listName, TextUtils.isEmpty(logoUrl) ? cursor.getString(3) : logoUrl, id, cursor.getString(1));
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        return true;
    }
}
