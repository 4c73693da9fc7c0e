/*
 * Lets the user create a product for the EAN passed in EXTRA_EAN. The user types a name and brand,
 * picks a category through CategoryPickerActivity, and may add a photo from camera or gallery that
 * CropImageActivity writes into the disk cache's temporary photo file. onActivityResult routes
 * each returning screen by request code and updates mCategoryId, mHasPhoto and the views. The Done
 * title bar item runs validate and then create, which posts the fields as one JSON string to
 * v4/products. mCategoryId and mHasPhoto survive recreation through the saved instance state.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HoloProgressDialog;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCreationActivity extends BaseActivity {
    /**
     * Key of the intent string extra holding the EAN; it is read once in onCreate and create sends
     * it as create_ean.
     */
    public static final String EXTRA_EAN = "extras:ean";

    private static final String SAVE_CATEGORY_ID = "save:category_id";
    private static final String SAVE_HAS_PHOTO = "save:has_photo";

    /**
     * Request codes matched in onActivityResult: 512 is the crop result, while 513 and 514 are the
     * gallery and camera picks handed to ImageUtils.showImagePickerDialog. They must differ from
     * each other and from SELECT_CATEGORY.
     */
    private static final int IMAGE_FROM_CROPPING = 512;
    private static final int IMAGE_FROM_GALLERY = 513;
    private static final int IMAGE_FROM_CAMERA = 514;

    private static final int SELECT_CATEGORY = 256;

    /**
     * 0 means no category chosen; validate rejects 0, and the select and reselect views are
     * toggled on it.
     */
    private long mCategoryId = 0L;
    /**
     * Set only when a crop returns RESULT_OK, because the temporary file can exist without a crop
     * from this screen; it decides whether that file is shown, sent and deleted.
     */
    private boolean mHasPhoto = false;

    // Layout elements
    private EditText mCreateBrandText;
    private EditText mCreateNameText;
    private View mCategorySelect;
    private View mCategoryReselect;
    private AsyncImageView mCategoryImage;
    private TextView mCategoryName;
    private AsyncImageView mProductImage;

    /**
     * Non-null while a create request is in flight; create returns early while it is set, so
     * repeated Done taps send a single request.
     */
    private HoloProgressDialog mDialog;
    private String mEan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHostContentView(R.layout.add_product_activity);

        mEan = getIntent().getStringExtra(EXTRA_EAN);
        setTitle(R.string.product_create_title);

        mCreateBrandText = (EditText) findViewById(R.id.create_brand);
        mCreateNameText = (EditText) findViewById(R.id.create_name);

        mProductImage = (AsyncImageView) findViewById(com.hcnx.hello.R.id.image);
        mCategoryImage = (AsyncImageView) findViewById(R.id.category_image);
        mCategoryName = (TextView) findViewById(R.id.category_name);
        mCategorySelect = findViewById(R.id.select_category);
        mCategoryReselect = findViewById(R.id.reselect_category);

        // Placeholder shown centered until a cropped photo replaces it in loadImageFromPhoto.
        mProductImage.setImageResource(R.drawable.ic_add_photo_center);
        mProductImage.setScaleType(ImageView.ScaleType.CENTER);

        findViewById(R.id.image_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when both the storage and camera permissions are granted.
                // Otherwise, on API 23 and later both are requested and onRequestPermissionsResult
                // opens the picker; below 23 the tap does nothing.
                if (ContextCompat.checkSelfPermission(ProductCreationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ProductCreationActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    ImageUtils.showImagePickerDialog(ProductCreationActivity.this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);

                } else if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);

                }
            }
        });

        // The first-time select button and the reselect view open the same category picker.
        mCategorySelect.setOnClickListener(mOnSelectCategoryClickListener);
        mCategoryReselect.setOnClickListener(mOnSelectCategoryClickListener);

        // A fresh start has no category, so only the select button shows. After recreation the
        // saved id decides: non-zero hides the select container and shows reselect, 0 shows select
        // again, as in the SELECT_CATEGORY branch of onActivityResult.
        if (savedInstanceState == null) {
            mCategoryReselect.setVisibility(View.GONE);

        } else {
            mHasPhoto = savedInstanceState.getBoolean(SAVE_HAS_PHOTO);
            mCategoryId = savedInstanceState.getLong(SAVE_CATEGORY_ID, 0);
            if (mCategoryId != 0L) {
                findViewById(R.id.select_button_container).setVisibility(View.GONE);
                mCategoryReselect.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.select_button_container).setVisibility(View.VISIBLE);
                mCategoryReselect.setVisibility(View.GONE);
            }
        }

        // The cropped photo is kept in the cache file, not in the saved state, so after recreation
        // it is decoded again from disk.
        if (mHasPhoto) {
            loadImageFromPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Neither the request code nor the grant results are read; both permissions are checked
        // directly, so the picker opens only if both are now granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            ImageUtils.showImagePickerDialog(ProductCreationActivity.this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
        }
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        super.onCreateTitleBarItems(titleBar);
        titleBar.add(R.id.tb_done, TitleBarItem.Type.Done);
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        // validate returns null when any field is invalid and create ignores a null map, so
        // invalid input shows errors without sending anything.
        if (item.getId() == R.id.tb_done) {
            create(validate());
        }
        return true;
    }

    private void create(ParameterMap params) {
        if (mDialog != null || params == null) {
            return;
        }

        mDialog = new HoloProgressDialog(this);
        mDialog.setMessage(getString(R.string.product_create_send));
        mDialog.setIndeterminate(true);
        // Not cancelable: only the response callbacks dismiss the dialog and clear mDialog.
        mDialog.setCancelable(false);
        mDialog.show();

        // Send to server
        params.add("create_ean", mEan);

        File imageFile = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this);
        // The photo is sent only if a crop succeeded (mHasPhoto) and its file still exists. The
        // file is deleted once the server accepts the product.
        if (imageFile.exists() && mHasPhoto) {
            params.add("create_image", "base64://" + ImageUtils.convertBitmapToBase64(Helper.decodeFile(imageFile, 800)));
        }

        // Every validated field, plus create_ean and the optional image, becomes a string member
        // of one JSON object, e.g. create_title Milk, create_brand Acme, create_category_id 5.
        JSONObject product = new JSONObject();
        try {
            for(Map.Entry<String, String> entry : params.entrySet()) {
                product.put(entry.getKey(), entry.getValue());
            }
        } catch(Exception e) {

        }

        // The default parameters from PrixingHttpClient are joined by a single product field
        // holding the JSON text.
        ParameterMap postParams = PrixingHttpClient.obtainDefaultParameterMap(this);
        postParams.add("product", product.toString());

        PrixingHttpClient client = new PrixingHttpClient(this);
        client.post("v4/products", postParams, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse httpResponse) {
                try {
                    JSONObject result = new JSONObject(httpResponse.getBodyAsString());
                    // Success is read from the status field of the JSON body, not from the HTTP
                    // code. On 200 the temporary photo is removed and the caller gets RESULT_OK;
                    // any other status shows the body's message field.
                    if (result.getInt("status") == 200) {
                        if (mHasPhoto) {
                            PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(ProductCreationActivity.this).delete();
                        }
                        setResult(RESULT_OK);
                        finish();

                    } else {
                        Crouton.makeText(ProductCreationActivity.this, result.getString("message"), 2).show();
                    }

                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks status or message; a generic
                    // error is shown instead.
                    e.printStackTrace();
                    Crouton.makeText(ProductCreationActivity.this, R.string.product_create_send_error, 2).show();
                }

                // Clearing mDialog lets the user press Done again after a failed attempt; after a
                // success the activity is already finishing.
                mDialog.dismiss();
                mDialog = null;
            }

            @Override
            public void onError(Exception e) {
                // Transport failure: the same generic error is shown, and the dialog is released
                // so another attempt can be made.
                e.printStackTrace();
                Crouton.makeText(ProductCreationActivity.this, R.string.product_create_send_error, 2).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }

    /**
     * Decodes the temporary crop output into the product preview; called after a crop and after
     * recreation when mHasPhoto is set.
     */
    private void loadImageFromPhoto() {
        File imageFile = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this);
        Bitmap bitmap = Helper.decodeFile(imageFile, 800);
        mProductImage.setImageBitmap(bitmap);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the category id and the photo flag are saved here.
        outState.putLong(SAVE_CATEGORY_ID, mCategoryId);
        outState.putBoolean(SAVE_HAS_PHOTO, mHasPhoto);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing, so a cancelled crop keeps the previous photo
        // and mHasPhoto.
        if (resultCode != RESULT_OK) {
            return;
        }

        File file = null;
        // The camera and gallery branches only resolve a source file, which the crop step below
        // turns into the temporary photo. The crop result itself sets mHasPhoto.
        switch (requestCode) {
            case IMAGE_FROM_CAMERA:
                file = ImageUtils.getImageFileFromCamera(this);
                break;

            case IMAGE_FROM_GALLERY:
                file = ImageUtils.getImageFileFromGallery(this, data);
                break;

            case IMAGE_FROM_CROPPING:
                mHasPhoto = true;
                loadImageFromPhoto();
                break;

            case SELECT_CATEGORY:
                mCategoryImage.setUrl(data.getStringExtra("fr.drasaria.beamy.extra.CATEGORY_ICON"));
                mCategoryName.setText(data.getStringExtra("fr.drasaria.beamy.extra.CATEGORY_NAME"));
                // A result without an id yields 0, which brings back the select button and leaves
                // validate rejecting the form.
                mCategoryId = data.getLongExtra("fr.drasaria.beamy.extra.CATEGORY_ID", 0);
                if (mCategoryId != 0L) {
                    findViewById(R.id.select_button_container).setVisibility(View.GONE);
                    mCategoryReselect.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.select_button_container).setVisibility(View.VISIBLE);
                    mCategoryReselect.setVisibility(View.GONE);
                }
                break;
        }

        // Only the camera and gallery branches set file. The picked image is cropped into the
        // temporary photo file, and that result returns as IMAGE_FROM_CROPPING. A null file starts
        // no crop.
        if (file != null) {
            Intent i = new Intent(ProductCreationActivity.this, CropImageActivity.class);
            i.putExtra("image-path", file.getPath());
            i.putExtra("result-path", PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(ProductCreationActivity.this).getPath());
            startActivityForResult(i, IMAGE_FROM_CROPPING);
        }
    }

    /**
     * Shared by the select and reselect views. It sends the current mCategoryId (0 when none) with
     * the modal and show-all flags, and the choice comes back as SELECT_CATEGORY.
     */
    private View.OnClickListener mOnSelectCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ProductCreationActivity.this, CategoryPickerActivity.class);
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
            intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
            intent.putExtra("fr.drasaria.beamy.extra.CATEGORY_ID", mCategoryId);
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_ALL", true);
            startActivityForResult(intent, SELECT_CATEGORY);
        }
    };

    /**
     * Checks name, brand and category in turn without stopping early, so every error shows at
     * once. The first failure nulls the map and later valid fields are skipped. E.g. an empty name
     * with brand Acme and category 5 marks the name field, adds nothing more and returns null.
     * Text is trimmed, so a name of only spaces fails.
     */
    private ParameterMap validate() {
        ParameterMap params = new ParameterMap();

        String name = mCreateNameText.getText().toString().trim();
        String brand = mCreateBrandText.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            setEditTextError(mCreateNameText, R.string.product_create_name_error);
            params = null;
        } else {
            params.add("create_title", name);
        }

        if (TextUtils.isEmpty(brand)) {
            setEditTextError(mCreateBrandText, R.string.product_create_brand_error);
            params = null;
        } else if (params != null) {
            params.add("create_brand", brand);
        }

        long categoryId = mCategoryId;
        if (categoryId == 0) {
            Crouton.makeText(this, R.string.product_create_category_error, 2).show();
            params = null;
        } else if (params != null) {
            params.add("create_category_id", String.valueOf(categoryId));
        }

        return params;
    }

    /**
     * Spans the whole message, from 0 to error.length(), with a foreground color, so the error
     * popup text uses gram_primary_light.
     */
    private void setEditTextError(EditText editText, int resId) {
        String error = getString(resId);
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.gram_primary_light));

        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(error);
        ssbuilder.setSpan(fgcspan, 0, error.length(), 0);
        editText.setError(ssbuilder);
    }

    /**
     * Request code for the storage and camera permission request made from the photo tap.
     */
    private final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 4321;
}
