/*
 * Shows an offer's promotional image before the offer itself. The offer id and add-to-list flag
 * come from the intent, and the activity finishes at once without an id. A loader reads the promo
 * image URL. With a URL the image is shown and a view trace is posted. With no URL the offer opens
 * directly. With no row, a single offer synchronization is requested, and a data-changed notice
 * with code 9 restarts the loader. Tapping the image or the button opens the offer and finishes.
 * onResume runs a separate query only for analytics.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

/**
 * Activity that displays the promotional image of an offer before opening it.
 */
public class OfferPromoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private boolean mAddToList;
    /**
     * Ensures at most one offer synchronization per activity instance when the loader finds no
     * row.
     */
    private boolean mHasTriedToSync;
    private AsyncImageView mAsyncImageView;
    private long mOfferId;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHostContentView(R.layout.offer_promo_activity);

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(mOnClickListener);
        // Both lookups hit the same view id, so the clickable image and mAsyncImageView are the
        // same view.
        ImageView imageView = (ImageView) findViewById(com.hcnx.hello.R.id.image);
        imageView.setOnClickListener(mOnClickListener);

        mAsyncImageView = (AsyncImageView) findViewById(com.hcnx.hello.R.id.image);
        mAsyncImageView.setOnAsyncImageViewLoadListener(mOnAsyncImageViewLoadListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mHasTriedToSync = false;
        // -1 marks a missing extra, and the activity finishes below without starting a loader.
        mOfferId = getIntent().getLongExtra("fr.drasaria.beamy.extra.OFFER_ID", -1);
        mAddToList = getIntent().getBooleanExtra("fr.drasaria.beamy.extra.ADD_TO_LIST", false);

        if (mOfferId != -1) {
            // Loader id 0 is the same id that onDataChanged restarts.
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A direct query by offer id that serves only the analytics labels below.
        Cursor c = getContentResolver().query(PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY,
                "Offers._id==?", new String[]{String.valueOf(mOfferId)}, null);

        String offertitle = "";
        String category = "";
        if (c != null) {
            if (c.moveToFirst()) {
                // Columns 1 and 17 are positions in Offer.Query.PROJECTION_WITH_CATEGORY. If no
                // row is found, both labels stay as empty strings.
                offertitle = c.getString(1);
                category = c.getString(17);
            }
            c.close();
        }

        // Send event from gallery
        if (getIntent().getBooleanExtra("fr.drasaria.beamy.extra.FROM_ACTION", false)) {
            sendEvent("Basic-event", "Tap", "Home - Carrousel - " + mOfferId + " - " + offertitle, 0L);
        }

        sendView("Bons de r\u00e9duction - Ecran display");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "0" when the hn_id preference was never stored.
        sendEvent("Basic-event", "Display", "Bons de r\u00e9duction - Ecran display" + " - " + mOfferId + " - " + offertitle + " - " + category + " - " + preferences.getString("hn_id", "0"), 0L);
    }

    private void openOffer() {
        Intent intent = new Intent(OfferPromoActivity.this, OfferActivity.class);
        // Forwards the same offer id and add-to-list flag, with the show-promo extra set to false.
        intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", mOfferId);
        intent.putExtra("fr.drasaria.beamy.extra.ADD_TO_LIST", mAddToList);
        intent.putExtra("fr.drasaria.beamy.extra.OFFER_SHOW_PROMO", false);
        startActivity(intent);

        // Finishing means Back from the offer does not return to this promo screen.
        finish();
    }

    @Override
    public void onDataChanged(Bundle bundle) {
        super.onDataChanged(bundle);
        // Only code 9 triggers a reload; other codes, or a missing key (which reads as 0), are
        // ignored.
        switch (bundle.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
            case 9:
                // Restarting reruns onCreateLoader, so the offer row is read again after its data
                // changed.
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openOffer();
        }
    };

    private AsyncImageView.OnAsyncImageViewLoadListener mOnAsyncImageViewLoadListener = new AsyncImageView.OnAsyncImageViewLoadListener() {
        // The progress bar is visible only while the image loads, and it is hidden on success and
        // on failure alike.
        @Override
        public void onLoadingStarted(AsyncImageView view) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(AsyncImageView view, Exception e) {
            mProgressBar.setVisibility(View.GONE);
        }
    };

    private interface OfferPromoQuery {
        /**
         * URL_IMAGE must match the column's position in this one-column projection.
         */
        String[] PROJECTION = {
                "url_promo_img"
        };

        int URL_IMAGE = 0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, PrixingContract.Offers.buildOfferUri(mOfferId),
                OfferPromoQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With a row for the offer, its promo URL decides between showing the image and opening
        // the offer.
        if (CursorUtils.moveToFirst(cursor)) {
            String imageUrl = cursor.getString(OfferPromoQuery.URL_IMAGE);

            // The URL is handed to the image view before the null check, and a null URL skips the
            // promo entirely.
            mAsyncImageView.setUrl(imageUrl);
            if (imageUrl != null) {
                PrixingApplication.getInstance().getApiRunner().postTrace("Offer", mOfferId, "view");
            } else {
                openOffer();
            }
        } else {
            // No row yet: synchronization is requested only on the first miss. Later misses leave
            // the screen waiting, with no further requests.
            if (!mHasTriedToSync) {
                mHasTriedToSync = true;
                SynchronizationManager.get(this).syncOffer(mOfferId);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Bundle getProperties() {
        Bundle properties = super.getProperties();
        if (properties == null) {
            properties = new Bundle();
        }
        // Hides the title bar for this screen, leaving the other base properties as they were.
        properties.putBoolean("prixingProperty:isTitleBarVisible", false);
        return properties;
    }
}
