/*
 * Dialog that creates a new list or edits an existing list's name and logo, and reports the result
 * through a Callback. Without a uuid, confirming calls createList with the typed name, or a
 * date-based default name when the field is empty. With a uuid, an async provider query fills the
 * name and logo and keeps them as originals, and confirming reports only the fields that changed.
 * The host sets the logo through setLogo or setLogoUrl, and the logo area opens an image picker.
 */
package fr.drasaria.android.prixing.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.Date;

public class ListEditDialog extends Dialog {

    private Activity mActivity;
    private Callback mCallback;
    private TextView mName;
    /**
     * Built from today's date; shown as the hint and used as the name whenever the trimmed input
     * is empty.
     */
    private String mNameHint;
    private String mUuid;
    private String mLogoUrl;
    private ImageView mLogoImageView;
    /**
     * Values loaded from the provider, compared in updateList; they stay null when creating.
     */
    private String mOriginalName;
    private String mOriginalLogoUrl;

    private final NotifyingAsyncQueryHandler mQueryHandler;

    public ListEditDialog(Activity activity, Callback callback) {
        this(activity, null, callback);
    }

    /**
     * Builds the whole UI in the constructor; any editor action on the name field confirms, and
     * the soft keyboard is forced visible.
     */
    public ListEditDialog(Activity activity, String uuid, Callback callback) {
        super(activity, R.style.PopupDialog);
        mActivity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_edit_dialog);

        mQueryHandler = new NotifyingAsyncQueryHandler(mActivity.getContentResolver(), mAsyncQueryListener);

        mCallback = callback;

        mUuid = uuid;

        mNameHint = mActivity.getString(R.string.list_at, DateFormat.format("dd/MM/yyyy", new Date()));

        mName = (TextView) findViewById(R.id.name);
        mName.setHint(mNameHint);
        mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onConfirm();
                return true;
            }
        });

        mLogoImageView = (ImageView) findViewById(com.hcnx.hello.R.id.image);

        findViewById(R.id.logo_area).setOnClickListener(new OnImageClickListener());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onConfirm();
            }
        });

        // Edit mode: loads the row asynchronously and relabels the confirm button; the fields fill
        // in when onQueryComplete runs.
        if (mUuid != null) {
            final Uri listUri = PrixingContract.Lists.buildListUri(mUuid);
            mQueryHandler.startQuery(listUri, List.Query.PROJECTION);
            confirm.setText(mActivity.getString(R.string.valider));
        }
    }

    /**
     * Chooses create or update by whether a uuid was given, and dismisses in both cases.
     */
    private void onConfirm() {
        if (mUuid == null) {
            createList();
        } else {
            updateList();
        }
        dismiss();
    }

    /**
     * A bitmap logo has no URL, so mLogoUrl is cleared and a later create or update passes null
     * unless a URL is set afterwards.
     */
    public void setLogo(Bitmap bitmap) {
        mLogoImageView.setImageBitmap(bitmap);
        mLogoUrl = null;
    }

    public void setLogoUrl(String url) {
        mLogoUrl = url;
        PrixingApplication.getInstance().getImageLoader().load(mLogoImageView, url);
    }

    public interface Callback {

        public void createList(String name, String logoUrl);

        public void updateListName(String uuid, String name);

        public void updateListLogo(String uuid, String logoUrl);
    }

    /**
     * Example: input "   " trims to empty, so the list is created with the date-based hint as its
     * name.
     */
    private void createList() {
        String name = mName.getEditableText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            name = mNameHint;
        }

        mCallback.createList(name, mLogoUrl);
    }

    /**
     * TextUtils.equals handles null originals; clearing the name of a list makes it the hint,
     * which differs from the original and triggers updateListName.
     */
    private void updateList() {
        String name = mName.getEditableText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            name = mNameHint;
        }

        if (!TextUtils.equals(mOriginalName, name)) {
            mCallback.updateListName(mUuid, name);
        }

        if (!TextUtils.equals(mOriginalLogoUrl, mLogoUrl)) {
            mCallback.updateListLogo(mUuid, mLogoUrl);
        }
    }

    private NotifyingAsyncQueryHandler.AsyncQueryListener mAsyncQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {

        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Columns 2 and 4 of List.Query.PROJECTION hold the name and logo URL.
            if (CursorUtils.moveToFirst(cursor)) {
                mOriginalName = cursor.getString(2);
                mName.setText(mOriginalName);

                mOriginalLogoUrl = cursor.getString(4);

                if (mOriginalLogoUrl != null) {
                    if (mOriginalLogoUrl.startsWith("base64://")) {
                        setLogo(ImageUtils.convertBase64ToBitmap(mOriginalLogoUrl.substring(9)));
                        mLogoUrl = mOriginalLogoUrl;
                    } else {
                        setLogoUrl(mOriginalLogoUrl);
                    }
                }
            }
            // Closes the cursor whether or not a row was found.
            CursorUtils.closeQuietly(cursor);
        }

        // No-ops: this dialog only issues a query.
        @Override
        public void onInsertComplete(int token, Object cookie, Uri uri) {
        }

        @Override
        public void onUpdateComplete(int token, Object cookie, int result) {
        }

        @Override
        public void onDeleteComplete(int token, Object cookie, int result) {
        }
    };

    private class OnImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only offer the image picker when storage and camera permissions are granted
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                ImageUtils.showImagePickerDialog(mActivity, 100, 101, 102, 103, null);
            }
        }
    }
}
