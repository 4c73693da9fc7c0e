/*
 * Image helpers for Android screens: a chooser dialog that starts camera, gallery, icon or
 * query-based picker activities for result, and follow-up calls that recover the chosen file. Also
 * converts between bitmaps, drawables and Base64 text, scales barcodes, rotates images, tints
 * badges and snapshots views. The camera path writes to a temporary file held by the application's
 * disk cache; showImagePickerDialog prepares it and getImageFileFromCamera later reads it, so they
 * must run in that order. Base64 text passes through Base64Coder in both directions.
 */
package fr.drasaria.android.prixing.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.image.GoogleImagePickerActivity;
import fr.drasaria.android.prixing.image.IconPickerActivity;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Base64Coder;
import fr.drasaria.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageUtils {

    /**
     * Shows only the camera and gallery entries, since zero request codes disable the icon and
     * picker entries.
     */
    public static void showImagePickerDialog(final Activity activity, final int REQUEST_CODE_CAMERA, final int REQUEST_CODE_GALLERY) {
        showImagePickerDialog(activity, REQUEST_CODE_CAMERA, REQUEST_CODE_GALLERY, 0, 0, null);
    }

    /**
     * Request codes above zero enable the optional entries. The list always starts with camera
     * then gallery, and holds 2, 3 or 4 entries depending on how many optional codes are set. Each
     * choice starts an activity for result with its own request code, which the caller's
     * onActivityResult uses to tell them apart.
     */
    public static void showImagePickerDialog(final Activity activity, final int REQUEST_CODE_CAMERA, final int REQUEST_CODE_GALLERY, final int REQUEST_CODE_ICON, final int REQUEST_CODE_GOOGLE, String query) {
        String[] items = null;
        if (REQUEST_CODE_ICON > 0 && REQUEST_CODE_GOOGLE > 0) {
            items = new String[4];
        }
        else if (REQUEST_CODE_ICON > 0 || REQUEST_CODE_GOOGLE > 0) {
            items = new String[3];
        }
        else {
            items = new String[2];
        }

        items[0] = activity.getString(R.string.select_camera);
        items[1] = activity.getString(R.string.select_gallery);

        int idxIcon = -1;
        int idxGoogle = -1;

        // With only the icon code set, e.g. icon 5 and picker 0, the list has three entries, the
        // icon sits at index 2 and idxGoogle stays -1.
        if (REQUEST_CODE_GOOGLE > 0) {
            items[2] = activity.getString(R.string.select_google);
            idxGoogle = 2;
        }
        if (REQUEST_CODE_ICON > 0) {
            // The icon entry comes after the Google entry when both are shown
            idxIcon = idxGoogle == 2 ? 3 : 2;
            items[idxIcon] = activity.getString(R.string.select_icon);
        }

        // Final copies let the anonymous listener read the indices. A value of -1 never equals a
        // clicked position, so a disabled entry cannot match.
        final int idxNewShoppingListIcon = idxIcon;
        final int idxNewShoppingListGoogle = idxGoogle;

        final String QUERY = query;

        HoloDialogBuilder adb = new HoloDialogBuilder(activity);
        adb.setTitle(R.string.select_image_from);

        adb.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                if (item == 0) {

                    // The temporary file must exist before its content URI is built and passed to
                    // the camera as EXTRA_OUTPUT. The camera then writes the full photo there
                    // instead of returning it in the result.
                    PrixingApplication.getInstance().getDiskCache().initPhotoTemporaryFile(activity);

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The authority must match a FileProvider declared in the app manifest, or
                    // getUriForFile fails.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(activity.getApplicationContext(), "fr.drasaria.beamy.PrixingApplication.FileProvider", PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(activity)));

                    activity.startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
                }
                else if (item == 1){
                    try {
                        Intent i = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityForResult(i, REQUEST_CODE_GALLERY);
                    }
                    catch (ActivityNotFoundException exception) {
                        // A device with no app for ACTION_PICK shows an alert instead of crashing.
                        Helper.showAlert(activity, R.string.operation_impossible, R.string.no_gallery_intent);
                    }
                }
                else if (item == idxNewShoppingListIcon) {
                    Intent pickIconIntent = new Intent(activity, IconPickerActivity.class);
                    // SHOW_AS_MODAL is set for both picker activities. The query-based picker also
                    // receives QUERY when a non-empty query was given.
                    pickIconIntent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                    activity.startActivityForResult(pickIconIntent, REQUEST_CODE_ICON);
                }
                else if (item == idxNewShoppingListGoogle) {
                    Intent pickIconIntent = new Intent(activity, GoogleImagePickerActivity.class);
                    pickIconIntent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                    if (!TextUtils.isEmpty(QUERY)) {
                        pickIconIntent.putExtra("fr.drasaria.beamy.extra.QUERY", QUERY);
                    }
                    activity.startActivityForResult(pickIconIntent, REQUEST_CODE_GOOGLE);
                }
            }
        });
        adb.show();
    }

    /**
     * Returns the temporary file the camera wrote to, after passing it to the disk cache's
     * verification step. Running out of memory there yields null.
     */
    public static File getImageFileFromCamera(Activity activity) {
        try {
            File file = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(activity);

            PrixingApplication.getInstance().getDiskCache().verifyFileAndCleanPhotoGallery(activity, file);

            return file;
        }
        catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Resolves the picked content URI to a file path through the MediaStore DATA column. Any
     * failure returns null, such as null result data, a null cursor, or an empty result where
     * getString fails. The cursor is closed in every case.
     */
    public static File getImageFileFromGallery(Context activity, Intent data) {
        Cursor cursor = null;
        try {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            File file = new File(picturePath);

            return file;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for a null bitmap; otherwise encodes a JPEG at quality 85 to Base64.
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        byte[] imageByteView = null;
        String base64 = null;

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            imageByteView = baos.toByteArray();

            base64 = new String(Base64Coder.encode(imageByteView));
        }
        return base64;
    }

    /**
     * Null or empty input returns null. Square images grow by 1.5 times the density, so 100x100 at
     * density 2 becomes 300x300. Others are stretched to 400 by 100 density units, so 200x50 at
     * density 2 becomes 800x200.
     */
    public static Bitmap buildBarcode(Context activity, String base64) {
        float dpiDensity = DeviceManager.getDensity(activity);

        if (base64 == null || base64.length() == 0) {
            return null;
        }

        byte[] img = Base64Coder.decode(base64);
        Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

        Matrix matrix = new Matrix();
        float widthScale;
        float heightScale;
        if (bitmap.getWidth() == bitmap.getHeight()) {
            widthScale = 1.5f * dpiDensity;
            heightScale = 1.5f * dpiDensity;
        }
        else {
            widthScale = 400f * dpiDensity / bitmap.getWidth();
            heightScale = 100f * dpiDensity / bitmap.getHeight();
        }
        matrix.postScale(widthScale, heightScale);

        // Filtering is off, so pixels are scaled without smoothing.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        return bitmap;
    }

    /**
     * Returns a new, filtered bitmap. createBitmap sizes it to hold the rotated content, so 90
     * degrees swaps width and height.
     */
    public static Bitmap rotateImage(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * True for every density other than exactly low or medium, including values between the
     * standard buckets.
     */
    public static boolean isHdpiOrMore(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.densityDpi != DisplayMetrics.DENSITY_MEDIUM && metrics.densityDpi != DisplayMetrics.DENSITY_LOW;
    }

    /**
     * A null or unparsable color leaves 0 and returns the stock red badge. A color that parses to
     * 0, such as fully transparent black, does the same.
     */
    public static Bitmap colorBadgeDrawable(Resources resources, String hexColor) {
        int color = 0;

        try {
            color = hexColor != null ? Color.parseColor(hexColor) : 0;
        }
        catch (Exception e) {
            //nothing
        }

        if (color != 0) {
            Bitmap badge = ((BitmapDrawable) resources.getDrawable(R.drawable.gray_badge)).getBitmap();
            Paint paint = new Paint(color);
            // Multiplying by black zeroes each RGB channel and adding the color replaces it. Every
            // pixel of the gray badge takes the given color, while its alpha, and so its shape, is
            // kept.
            LightingColorFilter filter = new LightingColorFilter(Color.BLACK, color);
            paint.setColorFilter(filter);
            Bitmap newBitmap = Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), badge.getConfig());
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(badge, new Matrix(), paint);

            return newBitmap;
        }
        else {
            return ((BitmapDrawable) resources.getDrawable(R.drawable.red_badge)).getBitmap();
        }
    }

    /**
     * The drawable must be a BitmapDrawable. Encodes lossless PNG, where the quality argument has
     * no effect, then recycles the bitmap, so the drawable must not be drawn afterwards.
     */
    public static String convertDrawableToBase64(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        if (bitmap == null) return null;

        ByteArrayOutputStream bytesArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytesArrayOutputStream);
        byte[] byteArray = bytesArrayOutputStream.toByteArray();
        String draw = String.valueOf(Base64Coder.encode(byteArray));
        bitmap.recycle();

        return draw;
    }

    /**
     * Null or empty input gives null, and BitmapFactory also returns null when the bytes are not a
     * decodable image.
     */
    public static Bitmap convertBase64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) return null;

        byte[] img = Base64Coder.decode(base64);
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    public static void displayUrlorBase64(String imageUrl, ImageView imageView, Drawable placeholder) {
        if (imageUrl != null) {
            if (imageUrl.startsWith("base64://")) {
                imageView.setImageBitmap(ImageUtils.convertBase64ToBitmap(imageUrl.substring(9)));
            }
            else {
                PrixingApplication.getInstance().getImageLoader().load(imageView, imageUrl);
            }
        }
        else {
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * The view must already be laid out with a non-zero size, since createBitmap rejects a zero
     * width or height. The background, or white when there is none, is painted first, then the
     * view is drawn over it.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        Drawable bgDrawable =view.getBackground();

        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }
        else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);

        return returnedBitmap;
    }
}
