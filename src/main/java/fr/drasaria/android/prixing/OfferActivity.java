/*
 * Shows the details of one offer, loaded by id through a cursor loader, and lets the user check a
 * product by scanning it, add the offer to the current list and start a refund claim. The loaded
 * row is kept in mCursor, and the click handlers read its columns by position, so they depend on
 * showOffer having run on a non-empty row. A claim goes through requestCompensation. Offers with
 * virtual coupons open VirtualCouponActivity, either directly or through ChainsListDialog. Other
 * offers find or create a coupon, mark it selected, count the eligible offers and then flip to the
 * tutorial page, which launches TicketProcessActivity. Results from the scan and ticket screens
 * come back through onActivityResult, matched on the two request codes.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.adapter.ChainsAdapter;
import fr.drasaria.android.prixing.adapter.MenuItemsAdapter;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.dialog.ListPickerDialog;
import fr.drasaria.android.prixing.dialog.OfferInfoDialog;
import fr.drasaria.android.prixing.dialog.OffersCartDialog;
import fr.drasaria.android.prixing.model.MenuItem;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FeatureListsAdjuster;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.UndoBar;
import fr.drasaria.android.prixing.widget.UndoBarController;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.widget.MyViewFlipper;
import fr.drasaria.util.Helper;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callbacks for the single offer loader (id 0) and as the click listener for the menu
 * list under the header. Menu clicks are routed by item id, not by list position.
 */
public class OfferActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Extras read in onCreate. When absent, the offer id defaults to INVALID_ID, the promo flag to
     * true and the add-to-list flag to false. The from-action flag is only forwarded to the promo
     * screen.
     */
    public static final String EXTRA_FROM_ACTION = "fr.drasaria.beamy.extra.FROM_ACTION";
    public static final String EXTRA_OFFER_ID = "fr.drasaria.beamy.extra.OFFER_ID";
    public static final String EXTRA_SHOULD_ADD_TO_LIST = "fr.drasaria.beamy.extra.ADD_TO_LIST";
    public static final String EXTRA_SHOULD_SHOW_OFFER_PROMO = "fr.drasaria.beamy.extra.OFFER_SHOW_PROMO";

    /**
     * Sentinel for a missing offer id: onCreate finishes on it, and onCreateLoader also refuses
     * any negative id.
     */
    public static final long INVALID_ID = -1;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult: product
     * verification scan and ticket process.
     */
    private static final int FROM_SCAN = 101;
    private static final int FROM_TICKET = 102;

    private long mOfferId;
    /**
     * Row id of this offer's coupon. checkForCoupon sets it, either from the local table or from
     * the API response, before selectOtherOffersAndCheckCount flags it as selected.
     */
    private long mCouponId;
    private boolean mShowOfferPromo;
    private boolean mAddToList;
    /**
     * Limits the remote sync for a missing offer row to one request per activity instance, so
     * repeated empty loads do not trigger more syncs.
     */
    private boolean mHasTriedToSync;
    private ListView mListView;
    private MyViewFlipper mViewFlipper;
    private MenuItemsAdapter mAdapter;

    /**
     * Row delivered by the loader, already moved to the first row. The loader owns it, so
     * onLoaderReset only drops the reference and does not close it. Columns follow
     * Offer.Query.PROJECTION_WITH_CATEGORY: for example 1 is the title, 14 the comma-separated
     * product ids and 19 the virtual coupons JSON.
     */
    private Cursor mCursor;
    View mHeader;
    View mFooter;

    /**
     * Colours for the availability line, chosen in showOffer from the sold-out flags.
     */
    private int mColorSoldout;
    private int mColorSoonSoldout;
    private int mColorAvailable;

    /**
     * Shows the "added to list" bar, and either undoes the addition or jumps to the lists feature.
     */
    private UndoBarController mUndoBarController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHostContentView(R.layout.offer_activity);
        
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mViewFlipper = (MyViewFlipper) findViewById(R.id.viewflipper);
        // Kept invisible until showOffer has a row, so a missing or unsynced offer shows no
        // half-filled layout.
        mViewFlipper.setVisibility(View.INVISIBLE);

        mHeader = LayoutInflater.from(this).inflate(R.layout.header_offer_details, mListView, false);
        mFooter = LayoutInflater.from(this).inflate(R.layout.offer_conditions_layout, mListView, false);
        // Header and footer are added before showOffer calls setAdapter. The header count is later
        // subtracted from click positions in onItemClick.
        mListView.addHeaderView(mHeader);
        mListView.addFooterView(mFooter);

        mOfferId = getIntent().getLongExtra(EXTRA_OFFER_ID, INVALID_ID);
        // Unless the caller passes false here, this activity only forwards to OfferPromoActivity
        // and finishes below.
        mShowOfferPromo = getIntent().getBooleanExtra(EXTRA_SHOULD_SHOW_OFFER_PROMO, true);
        mAddToList = getIntent().getBooleanExtra(EXTRA_SHOULD_ADD_TO_LIST, false);

        mColorSoldout = getResources().getColor(R.color.red);
        mColorSoonSoldout = getResources().getColor(R.color.yellow);
        mColorAvailable = getResources().getColor(R.color.green);

        // Reset the selection state of all coupons
        ContentValues values = new ContentValues();
        // Runs asynchronously on each creation so that no coupon keeps the selected flag from an
        // earlier pass. selectOtherOffersAndCheckCount later sets the flag to 1 on this offer's
        // coupon only.
        values.put("is_selected", 0);
        new NotifyingAsyncQueryHandler(getContentResolver()).startUpdate(0, PrixingContract.Coupons.CONTENT_URI,
                values);

        mHasTriedToSync = false;

        // Initialize the undo bar and its controls.
        mUndoBarController = new UndoBarController(
                (UndoBar) findViewById(R.id.undo_bar),
                (TitleBarHost) findViewById(R.id.pi_title_bar_host),
                new UndoBarController.UndoListener() {
                    @Override
                    public void onUndo(final long id) {
                        // Undo removes the promotion with the id passed to showUndoBar, then opens
                        // a list picker. Choosing a list calls mCallback, which adds the offer
                        // again to the newly current list.
                        ContentManager.get(OfferActivity.this).removePromotionFromCurrentList(id);
                        new ListPickerDialog(OfferActivity.this, mCallback).show();
                    }

                    @Override
                    public void onClick() {
                        // Tapping the bar itself opens the lists feature, adjusted to the list the
                        // device is checked in to.
                        startFeature(PrixingActivity.Feature.Lists,
                                new FeatureListsAdjuster(DeviceManager.get(OfferActivity.this).getCheckedInListUuid()));
                    }
                });

        findViewById(R.id.pi_content_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // If the undo bar is visible when the screen is touched, hide
                // it.
                mUndoBarController.hideUndoBar();
                // Returning false leaves the touch unconsumed, so the content views still receive
                // it after the bar is hidden.
                return false;
            }
        });

        if (mShowOfferPromo) {
            // Show offer promo screen first
            Intent offerPromoIntent = new Intent(this, OfferPromoActivity.class);
            // The id and both flags are forwarded so OfferPromoActivity continues the same flow;
            // this instance then finishes.
            offerPromoIntent.putExtra(EXTRA_OFFER_ID, mOfferId);
            offerPromoIntent.putExtra(EXTRA_SHOULD_ADD_TO_LIST, mAddToList);
            offerPromoIntent.putExtra(EXTRA_FROM_ACTION, getIntent().getBooleanExtra(EXTRA_FROM_ACTION, false));
            startActivity(offerPromoIntent);
            finish();
        } else {
            if (mOfferId != INVALID_ID) {
                // Loader id 0 is the only loader used here, and onDataChanged restarts that same
                // id.
                getSupportLoaderManager().initLoader(0, null, this);
            } else {
                finish();
            }
        }

        final BannerView banner = (BannerView) findViewById(R.id.banner);
        // The guard keeps the banner from being initialised twice or binding a second scroll
        // listener.
        if (!banner.isInitialized()) {
            banner.init(null, this, getString(R.string.banner_ad_detail_offre));
            banner.autoHideOnListViewScroll(mListView);
        }
    }

    /**
     * Field initialisers run before onCreate, so this callback already exists when the undo
     * listener first uses it.
     */
    private ListPickerDialog.ListPickerCallback mCallback = new ListPickerDialog.ListPickerCallback() {

        @Override
        public void onNewListSelected() {
            addOfferToCurrentList();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Stays empty when the offer row is not in the local database yet; the display event is
        // then sent with an empty title.
        String offerTitle = "";
        
        // Recherche du nom de l'offre
        Cursor cursor = getContentResolver().query(
                PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY,
                "Offers._id==?",
                new String[] {
                    String.valueOf(mOfferId)
                }, null);

        // This query runs on the main thread on every resume, separately from the loader, only to
        // read the title column for analytics.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                offerTitle = cursor.getString(1);
            }
            cursor.close();
        }
        this.sendView("Bons de réduction - Détails offre");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The label joins the offer id, the title and the stored hn_id preference, which falls
        // back to "0" when unset.
        this.sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - " + mOfferId + " - " + offerTitle + " - "
                + prefs.getString("hn_id", "0"), 0L);
    }
    
    @Override
    public boolean onCreateTitleBarItems(final TitleBar titleBar) {
        // Only the share item is added, and onTitleBarItemSelected routes it to shareOffer.
        titleBar.add(R.id.tb_share, TitleBarItem.Type.Share);
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(final TitleBarItem item) {
        switch (item.getId()) {
        case R.id.tb_share:
            shareOffer();
            break;
        }
        // Every item, handled here or not, is still passed to the base class.
        return super.onTitleBarItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Returning null means no loader is created for a negative id; onCreate already finishes
        // in that case.
        if (mOfferId < 0) {
            return null;
        }

        // Appends mOfferId to the URI that joins coupons and categories, using the projection
        // whose column positions showOffer and the click handlers rely on.
        return new CursorLoader(this, ContentUris.withAppendedId(
                PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, mOfferId),
                Offer.Query.PROJECTION_WITH_CATEGORY, null, null, null);
    }

    @Override
    public void onDataChanged(final Bundle data) {
        super.onDataChanged(data);

        // Only change type 9 reloads the offer; any other type is handled by the base class alone.
        switch (data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
            case 9:
                getSupportLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A non-empty result replaces mCursor and redraws the whole screen, so each reload, such
        // as one restarted from onDataChanged, rebuilds the header, footer and menu.
        if (CursorUtils.moveToFirst(cursor)) {
            mCursor = cursor;
            showOffer();
        } else if (!mHasTriedToSync) {
            // The flag is set before the sync starts, so a later empty load does not request
            // again, and the screen stays hidden.
            mHasTriedToSync = true;
            SynchronizationManager.get(this).syncOffer(mOfferId);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // The loader is about to release the cursor, so no handler may keep reading it.
        mCursor = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case FROM_SCAN:
            // A cancelled scan or a missing result intent is reported as the wrong product, the
            // same as a failed match.
            if (resultCode == RESULT_OK && data != null) {
                boolean success = data.getBooleanExtra("success", false);
                if (success) {
                    // A successful match posts a "checked" trace for the offer and logs an event
                    // with the scanned EAN.
                    Helper.showAlert(OfferActivity.this, R.string.resultat, R.string.bon_produit);
                    // Trace des vérifications produits
                    PrixingApplication.getInstance().getApiRunner().postTrace("Offer", mOfferId, "checked");
                    String eanItem = data.getStringExtra("ean");
                    // The title is read back from the header view, which showOffer filled from
                    // column 1.
                    String offerTitle = ((TextView)mHeader.findViewById(com.hcnx.hello.R.id.title)).getText().toString();
                    sendEvent("Basic-event", "Scan", "Bons de réduction - Vérifier produit - OK - " + mOfferId + " - " + offerTitle + " - " + eanItem, 0L);
                } else {
                    Helper.showAlert(OfferActivity.this, R.string.resultat,
                            R.string.mauvais_produit);
                    if (data != null) {
                        String eanItem = data.getStringExtra("ean");
                        String offerTitle = ((TextView)mHeader.findViewById(com.hcnx.hello.R.id.title)).getText().toString();
                        sendEvent("Basic-event", "Scan", "Bons de réduction - Vérifier produit - KO - " + mOfferId + " - " + offerTitle + " - " + eanItem, 0L);
                    }
                }
            } else {
                Helper.showAlert(OfferActivity.this, R.string.resultat, R.string.mauvais_produit);
            }
            break;
        case FROM_TICKET:
            // Closes the offer screen once the claim flow reports RESULT_OK; other results leave
            // it open.
            if (resultCode == RESULT_OK) {
                finish();
            }
            break;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        // Dispatches on the MenuItem id from the adapter, or on an id passed by a direct call, as
        // the verify button does with 3.
        switch ((int) id) {
        case 0:
            new HelpDialog(this).show();
            break;
        case 1:
            // List positions include the header. With one header view, a click at position 2 maps
            // to adapter item 1.
            int fixedPos = pos - mListView.getHeaderViewsCount();
            // The title resource chosen in showOffer decides the branch. A single product id is
            // parsed as a long and opens ProductActivity. Several ids are passed as the raw
            // comma-separated string to ProductsActivity.
            if (mAdapter.getItem(fixedPos).getTitle() == R.string.offer_products_one) {
                Intent intent = new Intent(this, ProductActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID",
                        Long.valueOf(mCursor.getString(14)));
                intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                intent.putExtra("fr.drasaria.beamy.extra.TITLE", getString(mAdapter.getItem(fixedPos).getTitle()));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ProductsActivity.class);
                intent.putExtra("extras:product_ids", mCursor.getString(14));
                intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                intent.putExtra("fr.drasaria.beamy.extra.TITLE", getString(mAdapter.getItem(fixedPos).getTitle()));
                startActivity(intent);
            }
            break;
        case 2:
            // Shows the title, the description (column 15) and the conditions text (column 16).
            new OfferInfoDialog(this, mCursor.getString(1), mCursor.getString(15),
                    mCursor.getString(16)).show();
            break;
        case 3:
            // The scanner gets the target EAN, name and image so it can compare the scanned
            // product; the outcome returns under FROM_SCAN.
            Intent intent = new Intent(this, ScanActivity.class);
            // Ajout de l'ean cible
            intent.putExtra("target_ean", mCursor.getString(17));
            // Ajout du nom cible
            intent.putExtra("target_name", mCursor.getString(1));
            // Ajout de l'image du produit
            intent.putExtra("target_url_image", mCursor.getString(3));
            startActivityForResult(intent, FROM_SCAN);
            break;
        case 6:
            // Same path as the header button in add-to-list mode.
            addOfferToCurrentList();
            break;
        case 7:
            // Passes the virtual coupons JSON (column 19), which decides the flow inside
            // requestCompensation.
            requestCompensation(mCursor.getString(19));
            break;
        }
    }

    /**
     * Adds the offer to the current list through ContentManager. It then either closes the screen,
     * when opened in add-to-list mode, or shows the undo bar.
     */
    private void addOfferToCurrentList() {
        ContentManager.get(this).addOfferToCurrentList(mOfferId);

        if (mAddToList) {
            // If the offer comes from scan, we can close it once the promotion
            // has been added to the list.
            finish();
        } else {
            // The offer id travels with the undo bar so onUndo can remove this promotion again.
            mUndoBarController.showUndoBar(Html.fromHtml(getString(R.string.offer_added_to_list,
                    DeviceManager.get(this).getCheckedInListName())), mOfferId);
        }
    }

    /**
     * Fills the header, footer and menu from mCursor's current row. It reads mCursor without
     * checks and is only called from onLoadFinished after a successful moveToFirst.
     */
    private void showOffer() {
        String dateEnd = "";
        String valueText = "";

        if (mHeader != null) {
            mViewFlipper.setVisibility(View.VISIBLE);
            // The click trace is posted on every redraw, reloads included.
            if (mOfferId != INVALID_ID) {
                // Trace d'affichage
                PrixingApplication.getInstance().getApiRunner().postTrace("Offer", mOfferId, "click");
            }
            int refundValue = mCursor.getInt(2);

            String desc = mCursor.getString(6);
            // Values above 100 take the plural label: 150 gives the plural, while 100 or less
            // gives the singular. The number is formatted without cents.
            valueText = FormatUtils.getValueFormatWithoutCents(refundValue) + " " +
                    getString(refundValue > 100 ? R.string.rembourses : R.string.rembourse);

            ((TextView) mHeader.findViewById(com.hcnx.hello.R.id.title)).setText(mCursor
                    .getString(1));
            ((TextView) mHeader.findViewById(R.id.valuetext)).setText(valueText); // Valeur
                                                                                    // Remboursement
            if (!TextUtils.isEmpty(desc) && !desc.equalsIgnoreCase(valueText)) {
                // The separate description line appears only when it is non-empty and differs from
                // the value text, ignoring case, so the same text is not shown twice.
                mHeader.findViewById(R.id.desc).setVisibility(View.VISIBLE);
                ((TextView) mHeader.findViewById(R.id.desc)).setText(desc);
            } else {
                mHeader.findViewById(R.id.desc).setVisibility(View.GONE);
            }

            ((TextView) mHeader.findViewById(R.id.description)).setText(mCursor
                    .getString(15));

            // Image plein écran
            mHeader.findViewById(R.id.image_container).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Column 18 is read at click time, so the full-screen view uses whatever row
                    // mCursor holds then.
                    Intent intent = new Intent(OfferActivity.this, ImageFullscreenActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.IMAGE_URL", mCursor.getString(18));
                    OfferActivity.this.startActivity(intent);
                }
            });
            
            // The loader shows the progress view while the column 18 image is fetched into the
            // header.
            getBeamy().getImageLoader().load((ImageView) mHeader.findViewById(com.hcnx.hello.R.id.image),
                    (ProgressBar) findViewById(R.id.progress),
                    mCursor.getString(18));
            
            // Final so the button listener below can capture it for requestCompensation.
            final String jsonVirtualCoupons = mCursor.getString(19);

            TextView dateView = ((TextView) mHeader.findViewById(R.id.date));
            int isSoldOut = mCursor.getInt(7);
            int isSoonSoldOut = mCursor.getInt(8);
            // Sold out takes priority over soon sold out. Only when neither flag is 1 does the
            // line show the days remaining until the end timestamp in column 5, inserted into the
            // resource pattern's placeholder.
            if (isSoldOut == 1) {
                // Sold out
                dateView.setText(getResources().getString(R.string.offer_soldout));
                dateView.setTextColor(mColorSoldout);
            } else if (isSoonSoldOut == 1) {
                // Soon sold out
                dateView.setText(getResources().getString(R.string.offer_soon_soldout));
                dateView.setTextColor(mColorSoonSoldout);
            } else {
                // Still available
                int nbJours = FormatUtils.getDaysToTimestamp(mCursor.getLong(5));
                dateEnd = MessageFormat.format(
                        getResources().getString(R.string.encore_valable_x_jours), nbJours);
                dateView.setText(dateEnd);
                dateView.setTextColor(mColorAvailable);
            }

            final Button createCoupon = ((Button) mHeader.findViewById(R.id.create));
            // In add-to-list mode the main button adds the offer; otherwise it logs the claim
            // start and begins a claim.
            if (mAddToList) {
                // The button adds the offer to the list when the offer can be
                // added to a list
                createCoupon.setText(R.string.add_list);
                createCoupon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        addOfferToCurrentList();
                    }
                });
            } else {
                createCoupon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        String offerTitle = mCursor.getString(1);
                        String eanItem = mCursor.getString(17);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sendEvent("ODR-event", "Tap", "Bons de réduction - Tunnel de participation - Initialisation - " + mOfferId + " - " + offerTitle + " - " + eanItem + " - "
                                + prefs.getString("hn_id", "0"), 0L);
                        requestCompensation(jsonVirtualCoupons);
                    }
                });
            }
            
            Button verifyProduct = ((Button) mHeader.findViewById(R.id.verify));
            
            // Vérifie le produit - Intent pour faire la reconnaissance et la vérification directement
            if (verifyProduct != null) {
                // The button may be absent from the header layout, hence the null check. It reuses
                // menu case 3 with a null parent and view to start the scan.
                verifyProduct.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Lance le scan de vérification du produit
                        OfferActivity.this.onItemClick(null, null, 0, 3);
                    }
                });
            }

            // Offre déjà utilisée
            if ("accepted".equals(mCursor.getString(11))) {
                // Status "accepted" marks the offer as already used, so the claim button is
                // relabelled and disabled.
                createCoupon.setText(R.string.offer_already_used);
                createCoupon.setEnabled(false);
            }
            
            if (!TextUtils.isEmpty(jsonVirtualCoupons)) {
                // Applied after the used check, so an offer with virtual coupons shows this label
                // even when the button was disabled above.
                createCoupon.setText(R.string.show_virtual_coupon);
            }
        }

        // The footer shows the offer conditions from column 16.
        if (mFooter != null) {
            ((TextView) mFooter.findViewById(R.id.cgv)).setText(mCursor.getString(16));
        }
        
        // The menu is rebuilt on every redraw: help (id 0) always, and products (id 1) only when
        // column 14 is non-empty.
        ArrayList<MenuItem> entries = new ArrayList<MenuItem>();

        entries.add(new MenuItem(0, R.string.offer_help, R.drawable.ic_app_menu_help));

        // Produits associés
        if (!TextUtils.isEmpty(mCursor.getString(14))) {
            // Splitting on commas picks the label: "12,34" gives length 2, so the plural label;
            // "12" gives length 1, so the single-product label that onItemClick checks.
            int title = TextUtils.split(mCursor.getString(14), ",").length > 1 ? R.string.offer_products_other : R.string.offer_products_one;
            entries.add(new MenuItem(1, title, R.drawable.ic_app_menu_prospectus));
        }

        // A fresh adapter replaces the previous one on each reload.
        mAdapter = new MenuItemsAdapter(this, entries);
        mListView.setAdapter(mAdapter);
    }

    private void requestCompensation(final String jsonVirtualCoupons) {
        // Stops here unless the user check passes; any prompt for an unconfirmed user is left to
        // UserManager.
        if (!UserManager.get(this).checkForConfirmedUser(this)) {
            return;
        }

        // No virtual coupons means the coupon-and-ticket flow; otherwise the JSON lists one coupon
        // per store chain.
        if (TextUtils.isEmpty(jsonVirtualCoupons)) {
            checkForCoupon();
        } else {
            checkForVirtualCoupons(jsonVirtualCoupons);
        }
    }

    private void checkForVirtualCoupons(final String jsonCoupons) {
        try {
            // Any array length other than one, zero included, goes to the chain picker. A parse
            // error is reported through the application and nothing is shown.
            final JSONArray chains = new JSONArray(jsonCoupons);

            if (chains.length() == 1) {
                showVirtualCoupon(chains.getJSONObject(0));
            } else {
                new ChainsListDialog(this, chains).show();
            }
        } catch (JSONException jex) {
            PrixingApplication.getInstance().reportExceptionToCapptain(jex);
        }
    }

    private void showVirtualCoupon(final JSONObject coupon) {
        try {
            Intent intent = new Intent(this, VirtualCouponActivity.class);
            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
            // Each coupon object must hold coupon_url, id and chain_id. A missing key throws
            // before startActivity, so nothing opens and the error is reported.
            intent.putExtra("fr.drasaria.beamy.extra.BARCODE_URL", coupon.getString("coupon_url"));
            intent.putExtra("fr.drasaria.beamy.extra.VIRTUAL_COUPON_ID", coupon.getLong("id"));
            intent.putExtra("fr.drasaria.beamy.extra.CHAIN_ID", coupon.getLong("chain_id"));
            intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_URL", mCursor.getString(18));
            startActivity(intent);
        } catch (JSONException jex) {
            PrixingApplication.getInstance().reportExceptionToCapptain(jex);
        }
    }

    private void checkForCoupon() {
        // Reuses an existing local coupon for this offer so a second one is not requested from the
        // server.
        final Cursor coupons = getContentResolver().query(PrixingContract.Coupons.CONTENT_URI,
                new String[] {
                    "_id"
                }, "offer_id=?", new String[] {
                    String.valueOf(mOfferId)
                }, null);

        if (CursorUtils.moveToFirst(coupons)) {
            // The cursor is closed before moving on, because only the id is needed.
            mCouponId = coupons.getLong(0);
            coupons.close();
            selectOtherOffersAndCheckCount();
        } else {
            // Without a local coupon, one is created on the server by POSTing the offer id. The
            // flow continues only when the response parses and contains a coupon; that coupon is
            // saved locally and its row id is kept.
            Bundle args = new Bundle();

            args.putString("offer_id", String.valueOf(mOfferId));

            PrixingApplication.getInstance().getApiRunner().requestRails("POST",
                    "v3/coupons", args, new HandlerHelper.ProgressHandler(this, this, getString(R.string.generation_coupon)) {
                        @Override
                        public void handleMessage(final Message msg) {
                            super.handleMessage(msg);

                            try {
                                switch (msg.what) {
                                // Other message codes get only the base handler's treatment, and
                                // the flow stops.
                                case R.id.api_result_ok:
                                    JSONObject root = new JSONObject(msg.getData().getString("json"));

                                    if (root.has("coupon")) {
                                        mCouponId = PrixingContract.Coupons.saveJSONObjectFromApi(root
                                                .getJSONObject("coupon"), getContentResolver());

                                        selectOtherOffersAndCheckCount();
                                    }
                                    break;
                                }
                            } catch (JSONException exception) {
                                PrixingApplication.getInstance().reportExceptionToCapptain(exception);
                            }
                        }
                    });
        }
    }

    /**
     * Runs once mCouponId is known, whether it came from the local table or from the API.
     */
    private void selectOtherOffersAndCheckCount() {
        final ContentValues values = new ContentValues();
        // Flags this offer's coupon as selected, after onCreate cleared the flag on all coupons.
        values.put("is_selected", 1);
        getContentResolver().update(PrixingContract.Coupons
                .buildCouponUri(mCouponId), values, null, null);

        // Counts the offers a claim could include. An offer with a coupon counts if it has started
        // and ends later than grace days before now; grace 2 shifts the cutoff by 172800 seconds.
        // An offer without a coupon counts if it has started and not ended. Offers with either
        // status in SELECTION_ARGS_ACCEPTED_AND_PENDING, and offers with virtual coupons, are
        // excluded.
        final Cursor offers = getContentResolver().query(
                PrixingContract.Offers.CONTENT_WITH_COUPONS_URI,
                CouponsListFragment.CouponsQuery.PROJECTION_COUNT,
                "((date_start< strftime('%s','now') AND date_end > strftime('%s','now') - grace*86400) AND  EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id) OR ((date_start< strftime('%s','now') AND date_end > strftime('%s','now')) AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id))) AND (status IS NULL OR (status<>? AND status<>?)) AND virtual_coupons IS NULL",
                CouponsListFragment.CouponsQuery.SELECTION_ARGS_ACCEPTED_AND_PENDING, null);

        if ((offers != null) && offers.moveToFirst()) {
            // A count of 1 means only the new coupon's offer qualifies, so the choice dialog is
            // skipped.
            if (offers.getInt(0) == 1) {
                // Skip info dialog if we have only one offer, i.e. the
                // brand new coupon
                showTutorial();
            } else {
                // Any other count, zero included, shows the cart dialog. Its button dismisses it
                // and moves on to the tutorial.
                final OffersCartDialog dialog = new OffersCartDialog(this, this);
                dialog.setOnclickLisener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                        showTutorial();
                    }
                });
                dialog.show();
                // Google analytic
                this.sendView("Bons de réduction - Détails offre - Tunnel participation - Choix produits");
                String offerTitle = mCursor.getString(1);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                sendEvent("Basic-event", "Display", "Bons de réduction - Détails offre - Tunnel participation - Choix produits - " + mOfferId + " - " + offerTitle + " - " + prefs.getString("hn_id", "0"), 0L);

                // Cancelling only logs the abandonment; the flipper stays on the offer page.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        String offerTitle = mCursor.getString(1);
                        String eanItem = mCursor.getString(17);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sendEvent("ODR-event", "Tap", "Bons de réduction - Tunnel de participation - Annulation - Choix produits - " + mOfferId + " - " + offerTitle + " - " + eanItem + " - " + prefs.getString("hn_id", "0"), 0L);
                    }
                });
            }
        }
        // Closed on every path, including when the query returned no row.
        if (offers != null) {
            offers.close();
        }
    }

    /**
     * Slides the flipper from the offer page to its next child, which holds the start and gallery
     * buttons. The listeners are rebound each time this page is shown.
     */
    public void showTutorial() {
        mViewFlipper.setInAnimation(AnimationHelper.inFromRightAnimation(null));
        mViewFlipper.setOutAnimation(AnimationHelper.outToLeftAnimation(null));
        mViewFlipper.showNext();

        ((Button) findViewById(com.hcnx.hello.R.id.start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Start uses the camera; the gallery button below passes false to pick an existing
                // picture instead.
                startCompensationProcess(true);
            }
        });

        ((Button) findViewById(R.id.from_gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startCompensationProcess(false);
            }
        });
    }

    private void startCompensationProcess(final boolean useCamera) {
        // FROM_TICKET lets onActivityResult close this screen when the ticket flow returns
        // RESULT_OK.
        final Intent intent = new Intent(this, TicketProcessActivity.class);
        intent.putExtra("fr.drasaria.beamy.USE_CAMERA", useCamera);
        intent.putExtra("fr.drasaria.beamy.OFFER_ID", mOfferId);
        startActivityForResult(intent, FROM_TICKET);
    }

    private void shareOffer() {
        // Nothing to share until the offer's row has loaded.
        if (mCursor == null) {
            return;
        }
        try {
            // Shares the description (column 6) and the title (column 1) through the offer_share
            // string. The clear-when-task-reset flag lets the share app's screen be cleared when
            // this task is reset.
            final Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.offer_share, mCursor.getString(6),
                            mCursor.getString(1)));
            email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(email);
        } catch (ActivityNotFoundException exp) {
            // No installed app handles a text/plain send, so the user gets a short error notice
            // instead.
            Crouton.makeText(this, R.string.partager_erreur_email, 2).show();
        }
    }
    
    /**
     * Title-less popup that shows the bundled offer_steps.html asset in a WebView sized to the
     * display width and to the display height minus 20 pixels; menu item 0 opens it.
     */
    private class HelpDialog extends Dialog {
        
        public HelpDialog(final Activity ctx) {
            super(ctx, R.style.PopupDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(true);
            setContentView(R.layout.help_dialog);
            final WebView webview = (WebView) findViewById(R.id.webview);
            webview.setMinimumWidth(DeviceManager.getDisplayWidth(ctx));
            webview.setMinimumHeight(DeviceManager.getDisplayHeight(ctx) - 20);
            webview.loadUrl("file:///android_asset/help/offer_steps.html");
        }
    }
    
    /**
     * Lets the user pick a store chain when an offer has other than one virtual coupon. The rows
     * come from local Chains rows whose ids appear in the array, and a click opens the coupon with
     * the matching chain_id.
     */
    private class ChainsListDialog extends Dialog {

        public ChainsListDialog(final Activity context,
                final JSONArray chains) {
            super(context, R.style.PopupDialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.shops_list_dialog);

            ListView listView = (ListView) findViewById(android.R.id.list);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position,
                        final long id) {
                    try {
                        for (int i = 0; i < chains.length(); i++) {
                            JSONObject chain = chains.getJSONObject(i);
                            // The clicked row id is compared with each coupon's chain_id; setting
                            // i to the length stops after the first match. The dialog is dismissed
                            // whether or not one matched.
                            if (chain.getLong("chain_id") == id) {
                                showVirtualCoupon(chain);
                                i = chains.length();
                            }
                        }
                    } catch (JSONException jex) {
                        PrixingApplication.getInstance().reportExceptionToCapptain(jex);
                    }
                    ChainsListDialog.this.dismiss();
                }
            });
            // The adapter starts without a cursor; changeCursor below supplies the queried chains.
            ChainsAdapter adapter = new ChainsAdapter(context, false, getString(R.string.choose_chain));
            listView.setAdapter(adapter);

            // Query chains using known chain ids
            String inIds = "";
            try {
                for (int i = 0; i < chains.length(); i++) {
                    // Builds, for example, "3,7," for chain ids 3 and 7. The substring below drops
                    // the trailing comma to give "Chains._id IN (3,7)", and Math.max keeps the end
                    // index at zero when nothing was appended.
                    inIds += chains.getJSONObject(i).getLong("chain_id") + ",";
                }
            } catch (JSONException jex) {
                PrixingApplication.getInstance().reportExceptionToCapptain(jex);
            }

            // Rows are sorted by chain name.
            final Cursor chainsCursor = context.getContentResolver().query(
            PrixingContract.Chains.CONTENT_WITH_CATEGORIES_URI,
                    ChainsListActivity.ChainsQuery.PROJECTION, "Chains._id"
                            + " IN (" + inIds.substring(0, Math.max(inIds.length() - 1, 0)) + ")",
                    null, "Chains.name");

            // The adapter takes over the chains cursor from here.
            adapter.changeCursor(chainsCursor);
        }

    }
}
