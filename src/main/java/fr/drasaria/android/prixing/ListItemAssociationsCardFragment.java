/*
 * Shows up to four products associated with a generic item, read through a CursorLoader that keeps
 * only associations created in the last 24 hours, sorted by rank. onViewCreated binds the four
 * slot views and the "see all" button, hides the whole card and starts the loader. onLoadFinished
 * either fills the slots and reveals the card, or, on an empty result, starts a
 * RetrieveAssociationsTask once; a later empty delivery ends loading and may show the empty text.
 * Each filled slot keeps its Product as the view tag, and one click listener turns slot and "see
 * all" taps into calls on the listener contract.
 */
package fr.drasaria.android.prixing;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.Association;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.beamy.R;

/**
 * A fragment for the list item associations card
 *
 */
public class ListItemAssociationsCardFragment
    extends PrixingFragment<ListItemAssociationsCardFragment.OnListItemAssociationsCardFragmentListener>
    implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Callback interface.
     */
    public interface OnListItemAssociationsCardFragmentListener {
        public void onAssociationClicked(Product product);
        public void onSeeMoreAssociationsClicked();
    }

    private static final String ARGS_UUID = "uuid";
    /**
     * Loader id that each loader callback checks before acting.
     */
    private static final int LOADER_ASSOCIATIONS = 1275;

    private TextView mEmptyText;
    private TextView mSeeAll;
    private LinearLayout mContentLayout;
    private ProgressBar mProgressBar;
    private View mAssociation1, mAssociation2, mAssociation3, mAssociation4;

    private String mGenericUuid;
    /**
     * Set to true the first time a row is shown and never reset. Later reloads then skip the
     * progress bar and never switch to the empty text over content already on screen.
     */
    private boolean mHasAssociations; // To know if we should show a progress bar or not
    /**
     * Stays null until the first empty result. Once it is non-null, later empty results do not
     * start a second task.
     */
    private Association.RetrieveAssociationsTask mAssociationsTask;
    /**
     * Card root. It stays GONE until showLayout runs for a non-empty cursor.
     */
    private View mView;

    /**
     * The uuid goes in the arguments, so the fragment can read it again in onViewCreated after the
     * framework re-creates it.
     */
    public static ListItemAssociationsCardFragment newInstance(String uuid) {
        ListItemAssociationsCardFragment fragment = new ListItemAssociationsCardFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_UUID, uuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public ListItemAssociationsCardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_item_card_associations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments, no views are bound and no load starts. The card stays as inflated.
        if (args == null) {
            return;
        }

        mContentLayout = (LinearLayout) view.findViewById(R.id.content_container);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        // All four slots share one listener, which reads the Product from the tag of the tapped
        // view.
        mAssociation1 = view.findViewById(R.id.association_1);
        mAssociation1.setOnClickListener(mOnClickListener);
        mAssociation2 = view.findViewById(R.id.association_2);
        mAssociation2.setOnClickListener(mOnClickListener);
        mAssociation3 = view.findViewById(R.id.association_3);
        mAssociation3.setOnClickListener(mOnClickListener);
        mAssociation4 = view.findViewById(R.id.association_4);
        mAssociation4.setOnClickListener(mOnClickListener);

        mEmptyText = (TextView) view.findViewById(R.id.empty);
        mSeeAll = (TextView) view.findViewById(R.id.btn_see_all);
        mSeeAll.setOnClickListener(mOnClickListener);

        requestAssociations(args.getString(ARGS_UUID));

        mView = view;
        mView.setVisibility(View.GONE);
    }

    /**
     * Restarts the associations loader for given param, which updates views
     * @param uuid the uuid of the generic item
     */
    public void requestAssociations(final String uuid) {
        // Must be stored before the restart, because onCreateLoader builds the query URI from
        // mGenericUuid. restartLoader drops any running load with the same id, so a new uuid
        // replaces the old query.
        mGenericUuid = uuid;
        LoaderManager.getInstance(this).restartLoader(LOADER_ASSOCIATIONS, null, this);
    }

    /**
     * While loading, content is INVISIBLE rather than GONE, so it keeps its space under the
     * progress bar.
     */
    private void setLoadingMode(boolean loading) {
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mContentLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    private void setEmptyMode() {
        mContentLayout.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ASSOCIATIONS) {
            // The spinner shows only before any association has been displayed. Reloads keep the
            // current slots visible.
            if (!mHasAssociations) {
                setLoadingMode(true);
            }
            // Only associations created within the last 24 hours
            return new CursorLoader(getActivity(),
                    PrixingContract.GenericItemAssociations.buildAssociationsUri(mGenericUuid),
                    Association.Query.PROJECTION,
                    "GenericItemAssociations.created_at> strftime('%s','now') - 24*3600" /*selection*/,
                    null /*selectionArgs*/, "rank" /*sortOrder*/);
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_ASSOCIATIONS) {
            // Passes for a null cursor or an open one. Only a non-null closed cursor falls through
            // to the retry below.
            if (data == null || !data.isClosed()) { // Ensures good cursor
                if (CursorUtils.moveToFirst(data)) {
                    // Fills up to four slots in cursor order and ignores extra rows. Slots with no
                    // row are cleared and hidden. "See all" shows only when a fourth row
                    // exists: 3 rows hide it, 4 or more show it.
                    boolean hasFourth = true;
                    // Marks that content exists, so later empty or reloading states leave it in
                    // place.
                    mHasAssociations = true;
                    applyProduct(mAssociation1, Product.fromAssociationCursor(data));
                    if (data.moveToNext()) {
                        applyProduct(mAssociation2, Product.fromAssociationCursor(data));
                    } else {
                        clearSlot(mAssociation2);
                    }
                    if (data.moveToNext()) {
                        applyProduct(mAssociation3, Product.fromAssociationCursor(data));
                    } else {
                        clearSlot(mAssociation3);
                    }
                    if (data.moveToNext()) {
                        applyProduct(mAssociation4, Product.fromAssociationCursor(data));
                    } else{
                        clearSlot(mAssociation4);
                        // Reached with one to three rows. Two rows, for example, fill slots 1 and
                        // 2 and clear slots 3 and 4.
                        hasFourth = false;
                    }
                    setLoadingMode(false);

                    mSeeAll.setVisibility(hasFourth ? View.VISIBLE : View.GONE);

                    showLayout();
                } else if (mAssociationsTask == null) {
                    mAssociationsTask = new Association.RetrieveAssociationsTask(mGenericUuid, getActivity());
                    mAssociationsTask.execute();
                } else {
                    // Empty again after the task was started: loading ends. The empty text appears
                    // only if no row was ever shown. Otherwise the slots filled earlier stay as
                    // they were.
                    setLoadingMode(false);
                    if (!mHasAssociations) {
                        setEmptyMode();
                    }
                }
                // The cursor belongs to the loader, which closes it.
            } else {// Retry query
                // A closed cursor cannot be read, so the same query is requested again.
                LoaderManager.getInstance(this).restartLoader(LOADER_ASSOCIATIONS, null, this);
            }
        }
    }

    private void showLayout() {
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * No cursor is kept in fields, so there is nothing to release when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Applies product to view
     * @param view to apply product to - usually one of the list item big card
     * @param product to apply to view
     */
    private void applyProduct(View view, Product product) {
        // The tag carries the Product to mOnClickListener. clearSlot nulls it for empty slots.
        view.setTag(product);
        view.setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(com.hcnx.hello.R.id.title)).setText(product.title);
        ((TextView)view.findViewById(R.id.subtitle)).setText(product.brand);
        ((AsyncImageView)view.findViewById(com.hcnx.hello.R.id.image)).setUrl(product.imageUrl);
        // The rating bar appears only with at least one rating, so a product with none shows no
        // bar rather than zero stars.
        if (product.ratingsCount > 0) {
            view.findViewById(R.id.rating).setVisibility(View.VISIBLE);
            ((RatingBar) view.findViewById(R.id.rating)).setRating(product.ratingsAverage);
        } else {
            view.findViewById(R.id.rating).setVisibility(View.GONE);
        }
    }

    private void clearSlot(View view) {
        view.setTag(null);
        // INVISIBLE keeps the slot's space, so the filled slots keep their positions. The null tag
        // makes taps on it do nothing.
        view.setVisibility(View.INVISIBLE);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Identity check. Every other view routed here is one of the four slots.
            if (v == mSeeAll) {
                getContract().onSeeMoreAssociationsClicked();
            } else {
                Product product = (Product) v.getTag();
                if (product != null) { // Avoid click on empty views
                    getContract().onAssociationClicked(product);
                }
            }
        }};
}
