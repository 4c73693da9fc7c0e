/*
 * Shows a category hierarchy as a tappable grid of sub-categories, generic items and offers, plus
 * a sectioned list of items used before, and lets the user add any of them to the current list.
 * The current position is the stack mPath of Path entries with home (id 1) at the bottom. Each
 * change to the stack goes through onDataChanged, which cancels any running BuildItemsListTask and
 * starts a new one. That task queries the content providers in the background into its own lists,
 * and onPostExecute copies them into mItems and mItemsByFour, which GridItemAdapter and
 * GridItemCategoryAdapter read. It then rebuilds the breadcrumb buttons and picks grid or list
 * mode. A search box filters GenericItemsAdapter and shows matches in a ListPopupWindow, and
 * mItemsCountCache marks items already on the list, which drives both the badges and what a tap
 * does.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.android.prixing.adapter.GenericItemsAdapter;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * The host activity must be a ListItemsActivity, because onAttach casts to it. Grid clicks and
 * long clicks, search text changes and filter results all arrive through the interfaces
 * implemented here.
 */
public class GenericItemsFragment extends PrixingFragment<Void> implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ListsActivity.ListsActivityUpdatableFragment, SearchView.OnQueryListener,
        Filter.FilterListener {

    /**
     * PATH is the saved-state key for the serialized path. HOME is the name of the root entry,
     * which buildPathLayout matches to draw the home icon instead of a text button.
     */
    private static final String PATH = "path";
    private static final String HOME = "home";

    /**
     * Fallback images passed to ImageUtils.displayUrlorBase64; directory tiles get
     * mDefaultDirectoryDrawable and every other tile gets mDefaultDrawable.
     */
    private Drawable mDefaultDrawable;
    private Drawable mDefaultDirectoryDrawable;
    private ListItemsActivity mActivity;
    private String mListUuid;
    private GridView mGridView;
    private ListView mListView;
    private GridItemAdapter mAdapter;
    private GridItemCategoryAdapter mHistoryAdapter;
    /**
     * Maps a category id to its number of generic items. prepareGenericItemsCountCacheByCategory
     * fills it only while it is empty, so it is loaded once per fragment instance and then reused
     * on every rebuild.
     */
    private HashMap<Long, Integer> mGenericsPerCategoryCountCache;
    /**
     * Backing list of mAdapter. It is cleared and refilled in place so the adapter keeps the same
     * instance and only needs notifyDataSetChanged.
     */
    private ArrayList<GridItem> mItems;
    /**
     * Rows of up to four items for the history list, refilled in place by onPostExecute just like
     * mItems.
     */
    private ArrayList<GridItemByFour> mItemsByFour;
    /**
     * Navigation stack. The element at index 1, one level below home, selects the special modes:
     * id -2 is the promotions directory and id -1 is the usual-products history.
     */
    private Stack<Path> mPath;
    /**
     * Maps keys such as "42-GenericItem" (id, dash, type) to a count string. A non-null entry
     * means the item is already on the list. Each task run replaces the whole map.
     */
    private HashMap<String, String> mItemsCountCache;
    private FrameLayout mDataLayout;
    private LinearLayout mPathLayout;
    private ImageButton mScanButton;
    private SearchView mSearchView;
    private ListPopupWindow mPopup;
    private GenericItemsAdapter mSearchAdapter;
    /**
     * Set by the task when the root is the -1 directory. onPostExecute reads it to choose list
     * mode over grid mode.
     */
    private boolean mHistoryProductBrowsingMode;

    /**
     * Only the latest task is kept. Starting a new one always cancels the previous one first, so
     * stale results are not published.
     */
    private BuildItemsListTask mBuildItemsListTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDefaultDrawable = getResources().getDrawable(R.drawable.ic_default_product);
        mDefaultDirectoryDrawable = getResources().getDrawable(R.drawable.ic_empty_prospectus);

        // The list uuid comes only from the fragment arguments. It is forwarded to association,
        // item and special-directory queries.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mListUuid = bundle.getString("arg:listUuid");
        }
        // Restoring the saved path comes before the default below, so a saved path wins over the
        // home-only stack.
        if (savedInstanceState != null) {
            buildPathFromString(savedInstanceState.getString(PATH));
        }

        mGenericsPerCategoryCountCache = new HashMap<Long, Integer>();
        mItemsCountCache = new HashMap<String, String>();
        // Falls back to a lone home entry when nothing was restored, or when the restored string
        // held no valid "id;name" tokens.
        if (mPath == null || mPath.isEmpty()) {
            mPath = new Stack<Path>();
            mPath.push(new Path(1L, HOME));
        }
        mItems = new ArrayList<GridItem>();
        // The adapters and popup are built with mActivity. This works because Android calls
        // onAttach before onCreate.
        mAdapter = new GridItemAdapter(mActivity, mItems);
        mItemsByFour = new ArrayList<GridItemByFour>();
        mHistoryAdapter = new GridItemCategoryAdapter(mActivity, mItemsByFour);
        mSearchAdapter = new GenericItemsAdapter(mActivity);
        
        // Search results are shown in this popup, not inline. Clicking a row goes to
        // mOnSearchItemClickListener.
        mPopup = new ListPopupWindow(mActivity, null, com.hcnx.hello.R.attr.popupMenuStyle);
        mPopup.setAdapter(mSearchAdapter);
        mPopup.setOnItemClickListener(mOnSearchItemClickListener);
        
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        mActivity = (ListItemsActivity) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is stored as text. For example, home plus category 12 named Drinks gives
        // "1;home\t12;Drinks\t".
        outState.putString(PATH, pathToString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_items_fragment, container, false);

        mGridView = (GridView) view.findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        // The grid gets click and long-click listeners here. The history list does not, because
        // its rows are disabled and each cell installs its own listeners in bindClick.
        mGridView.setAdapter(mAdapter);
        
        mListView = (ListView) view.findViewById(R.id.listview);
        mListView.setAdapter(mHistoryAdapter);
        
        mDataLayout = (FrameLayout) view.findViewById(R.id.data);
        mScanButton = (ImageButton) view.findViewById(R.id.scan);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ScanActivity.class);
                intent.putExtra("mode_rafale", true);
                intent.putExtra("pick_item", true);
                // The scan screen is started through the activity, so its result with request code
                // 4720 is delivered to the activity's onActivityResult, not to this fragment.
                mActivity.startActivityForResult(intent, 4720);
            }
        });

        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        mSearchView.setQueryHint(getString(R.string.search_search_product));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
        mSearchView.setImeOnFocusEnabled(false);
        mSearchView.setOnQueryListener(this);

        mPathLayout = (LinearLayout) view.findViewById(R.id.path);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume rebuilds the content without animation, so changes made in the item, offer
        // or scan screens show up on return.
        onDataChanged(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops the background queries. A cancelled AsyncTask never reaches
        // onPostExecute, so nothing is published to views that are no longer visible.
        if (mBuildItemsListTask != null) {
            mBuildItemsListTask.cancel(true);
        }
    }

    /** {@inheritDoc} */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes mItems directly because the grid adapter is backed by that same
        // list.
        GridItem item = mItems.get(position);
        if (item.type == ItemType.GenericItem) {
            // Only generic items respond. Editable ones get a two-choice menu (delete or
            // association), and all others go straight to the association screen.
            final GenericItem genericItem = GenericItem.find(item.id, mActivity.getContentResolver());
            if (genericItem.isEditable) {
                CharSequence[] items = {
                        getString(R.string.generic_item_quickmenu_delete),
                        getString(R.string.generic_item_quickmenu_association)
                };
                HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
                builder.setTitle(R.string.action);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The case numbers follow the order of the items array above: 0 is
                            // delete and 1 is association.
                            case 0:
                                GenericItem.delete(genericItem.id, mActivity);
                                break;

                            case 1:
                                launchAssociation(genericItem);
                        }
                    }
                });
                builder.show();
            } else {
                launchAssociation(genericItem);
            }

            // Returning false for every other type leaves the long press unconsumed.
            return true;
        }
        return false;
    }

    /**
     * Opens the association screen as a modal for the given generic item, passing its uuid, its
     * category and the current list. The request code is 268, and the result goes to the activity.
     */
    private void launchAssociation(GenericItem genericItem) {
        Intent intent = new Intent(mActivity, GenericItemAssociationsActivity.class);
        intent.putExtra("fr.drasaria.beamy.extra.GENERIC_ITEM_UUID", genericItem.uuid);
        intent.putExtra("fr.drasaria.beamy.extra.CATEGORY_ID", genericItem.categoryId);
        intent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", mListUuid);
        intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
        intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
        mActivity.startActivityForResult(intent, 268);
    }
    
    /** {@inheritDoc} */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks from the grid pass fromHistory false, so the grid adapter is the one refreshed
        // after an add.
        onGridItemClick(mItems.get(position), view, false);
    }

    /**
     * Directories push a new level and reload with animation. Any other tile with an entry in
     * mItemsCountCache is already on the list, so its edit screen opens. Otherwise offers open the
     * offer screen, Add tiles open the creation screen, and generic items and products are added
     * at once and given a provisional badge of "1".
     */
    private void onGridItemClick(final GridItem item, View view, boolean fromHistory) {
        if (item.type == ItemType.Directory) {
            // The comparison is by name against the top of the stack, so tapping a directory named
            // like the current level pushes nothing.
            if (TextUtils.equals(mPath.peek().name, item.name) == false) {
                mPath.add(new Path(item));
                onDataChanged(true);
            }
        } else {
            // This key must match the format of the keys produced by
            // ListItem.buildItemsCountForCurrentList, or added items would not show as present.
            final String itemAsFullString = item.id + "-" + item.type;
            String itemCount = mItemsCountCache.get(itemAsFullString);
            if (itemCount == null) {
                if (item.type == ItemType.Offer) {
                    Intent intent = new Intent(mActivity, OfferActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                    intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                    intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", item.id);
                    intent.putExtra("fr.drasaria.beamy.extra.ADD_TO_LIST", true);
                    mActivity.startActivity(intent);
                } else if (item.type == ItemType.Add) {
                    Intent intent = new Intent(mActivity, ListItemActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                    intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                    intent.putExtra("fr.drasaria.beamy.extra.ITEM_TYPE", ItemType.Add.toString());
                    intent.putExtra("fr.drasaria.beamy.extra.CATEGORY_ID", item.categoryId);
                    mActivity.startActivity(intent);
                } else {
                    // Mark the item as added and refresh the badges
                    mItemsCountCache.put(itemAsFullString, String.valueOf(1));
                    // Only the adapter that owns the tapped view needs refreshing. History cells
                    // pass true and grid tiles pass false.
                    if (fromHistory) {
                    	mHistoryAdapter.notifyDataSetChanged();
                    } else {
                    	mAdapter.notifyDataSetChanged();
                    }
                    if (item.type == ItemType.GenericItem) {
                        // The add and the flying-icon animation run only for GenericItem and
                        // Product. Other types still get the cache mark above but are not added
                        // here.
                        ContentManager.get(getActivity()).addGenericItemToCurrentList(item.id, 0, null);
                        animateIcon(view, item);
                    } else if (item.type == ItemType.Product) {
                        ContentManager.get(getActivity()).addProductToCurrentList(item.id);
                        animateIcon(view, item);
                    }
                }
            } else {
                Intent intent = new Intent(mActivity, ListItemActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                intent.putExtra("fr.drasaria.beamy.extra.ITEM_ID", item.id);
                intent.putExtra("fr.drasaria.beamy.extra.ITEM_TYPE", item.type.toString());
                intent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", mListUuid);
                mActivity.startActivity(intent);
            }
        }
    }

	/**
	 * Flies a copy of the tapped icon from its position toward the top-left of the screen to show
	 * that the item was added. A new ImageView is placed over pi_content_view at the icon's screen
	 * position, then translated and faded over 500 ms.
	 */
	private void animateIcon(View view, GridItem item) {
		final int logoSizeInPixels = getResources().getDimensionPixelSize(R.dimen.logo_size_small);
		final ImageView image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);

		// Get screen locations.
		int[] location = new int[2];
		image.getLocationOnScreen(location);

		ViewGroup cv = (ViewGroup) mActivity.findViewById(R.id.pi_content_view);
		int[] mainLocation = new int[2];
		cv.getLocationOnScreen(mainLocation);
		final ImageView replacer = new ImageView(mActivity);
		replacer.setMaxWidth(logoSizeInPixels);
		replacer.setMaxHeight(logoSizeInPixels);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(logoSizeInPixels, logoSizeInPixels);
		params.gravity = Gravity.TOP;
		params.leftMargin = location[0];
		// The top margin is made relative to the container by subtracting the container's screen
		// top, because FrameLayout margins are measured from the container.
		params.topMargin = location[1] - mainLocation[1];

        ImageUtils.displayUrlorBase64(item.icon, replacer, item.type == ItemType.Directory ? 
                mDefaultDirectoryDrawable : mDefaultDrawable);
		cv.addView(replacer, params);

		// The target is centred in the first sixth of the display width. For example, a 720 px
		// display with a 48 px logo gives 120 - 24 = 96 px.
		final int destLeft = DeviceManager.getDisplayWidth(mActivity) / 6 - logoSizeInPixels / 2;
		final int destTop = getResources().getDimensionPixelSize(R.dimen.pi_default_bar_height);

		// The deltas are measured from the icon's on-screen start. For an icon at (300, 600) with
		// destLeft 96 and destTop 56, the overlay moves by (-204, -544).
		final int deltaX = destLeft - location[0];
		final int deltaY = destTop - location[1];

		TranslateAnimation trAnimation = new TranslateAnimation(0, deltaX, 0, deltaY);
		AlphaAnimation alAnimation = new AlphaAnimation(1.0f, 0.3f);

		// false means each child animation keeps its own interpolator, but setInterpolator on the
		// set still applies DecelerateInterpolator to the combined motion and fade.
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(trAnimation);
		animSet.addAnimation(alAnimation);
		animSet.setInterpolator(new DecelerateInterpolator());
		animSet.setDuration(500);
		animSet.setAnimationListener(new AnimationHelper.GoneAnimationListener(replacer));
		replacer.startAnimation(animSet);
    }

    /**
     * The grid and the history list share the data frame. Exactly one of them is visible after
     * either mode switch.
     */
    private void setGridViewMode() {
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
	}

	private void setListViewMode() {
		mGridView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Public entry point for a rebuild without the fade transition.
	 */
	public void reloadData() {
        onDataChanged(false);
    }

    /**
     * An AsyncTask instance can run only once, so each reload creates a new task after cancelling
     * the running one.
     */
    private void onDataChanged(boolean smoothTransition) {
        if (mBuildItemsListTask != null) {
            mBuildItemsListTask.cancel(true);
        }
        mBuildItemsListTask = new BuildItemsListTask(smoothTransition);
        mBuildItemsListTask.execute();
    }

    private String pathToString() {
        return pathToString(mPath.size());
    }

    /**
     * Serializes the first size entries counted from the bottom of the stack, since Stack extends
     * Vector and get(i) indexes from the bottom. Each entry ends with a tab, and String.split
     * drops the trailing empty piece when the text is read back.
     */
    private String pathToString(int size) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            Path current = mPath.get(i);
            builder.append(current.id);
            builder.append(";");
            builder.append(current.name);
            builder.append("\t");
        }
        return builder.toString();
    }

    /**
     * A null or empty string leaves mPath untouched. Otherwise the stack is cleared and rebuilt in
     * order.
     */
    private void buildPathFromString(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (mPath == null) {
            mPath = new Stack<Path>();
        }
        mPath.clear();

        String tokens[] = path.split("\t");
        for (String token : tokens) {
            String items[] = token.split(";");
            // A token with anything other than exactly two ';'-separated fields is skipped, for
            // example a name that itself contains ';'. A non-numeric id makes Long.valueOf throw
            // NumberFormatException.
            if (items.length == 2) {
                mPath.push(new Path(Long.valueOf(items[0]), items[1]));
            }
        }
    }

    /**
     * Handles a tap on a search result. The row name is read from column 2 of the adapter's cursor
     * before the popup is closed. A row id of 0 opens the creation screen, and any other id with a
     * name is added to the current list as a generic item.
     */
    private AdapterView.OnItemClickListener mOnSearchItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = mSearchAdapter.getCursor();
            if (cursor != null) {
                String name = cursor.getString(2);

                // The query listener is detached while the box is cleared, so the reset does not
                // run onQueryTextChange. It is reattached right after.
                mSearchView.setOnQueryListener(null);
                mSearchView.setQuery("");
                mSearchView.setOnQueryListener(GenericItemsFragment.this);
                mSearchView.clearFocus();
                mPopup.dismiss();

                if (id == 0) {
                    // Create a new product
                    Intent i = new Intent(mActivity, ListItemActivity.class);
                    i.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                    i.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                    i.putExtra("fr.drasaria.beamy.extra.ITEM_TYPE", ItemType.Add.toString());
                    i.putExtra("fr.drasaria.beamy.extra.ITEM_NAME", name.substring(2));
                    mActivity.startActivity(i);
                } else if (!TextUtils.isEmpty(name)) {
                    ContentManager.get(mActivity).addGenericItemToCurrentList(id, 0, null);
                    Toast.makeText(mActivity,
                            getString(R.string.list_item_product_specific_added, name), Toast.LENGTH_SHORT)
                            .show();
                }                
            }
        }
    };

    /**
     * Rebuilds the breadcrumb bar with one button per stack entry, and the home entry becomes an
     * icon button. Buttons are disabled for the current (last) level, and the home button is
     * disabled when home is the only level. Each click restores the path truncated after that
     * entry. For example, in home/12/34, tapping 12 restores "1;home\t12;…\t" and reloads with
     * animation.
     */
    private void buildPathLayout() {
        float dp = DeviceManager.getDensity(mActivity);
        mPathLayout.removeAllViews();

        int i = 0;
        for (Path item : mPath) {
            Button b = new Button(mActivity);
            b.setMaxLines(1);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            // Text buttons are capped at 200 dp and one line, so long category names are
            // ellipsized instead of stretching the bar.
            b.setMaxWidth((int) (200 * dp));
            View newButton;
            if (TextUtils.equals(HOME, item.name)) {
                newButton = new ImageButton(mActivity);
                ((ImageButton) newButton).setImageResource(R.drawable.navbar_home);
                newButton.setEnabled(mPath.size() > 1);
            } else {
                b.setText(item.name);
                newButton = b;
                newButton.setEnabled(i < mPath.size() - 1);
            }
            i++;

            // This is taken after i++, so the captured string holds every entry up to and
            // including this one.
            final String currentPath = pathToString(i);
            newButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buildPathFromString(currentPath);
                    onDataChanged(true);
                }
            });
            
            mPathLayout.addView(newButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Pops one level and reloads, returning true when the back press was consumed. At the home
     * level it returns false and leaves the back press to the caller.
     */
    public boolean onBackPressed() {
        if (mPath.size() > 1) {
            mPath.pop();
            onDataChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Does nothing when already at home, which avoids a needless reload. Otherwise the whole stack
     * is replaced by a single home entry.
     */
    public void backToHome() {
        if (mPath.size() > 1) {
            mPath.clear();
            mPath.push(new Path(1L, HOME));
            onDataChanged(true);
        }
    }

    public void onSearchQueryChanged(String newQuery) {
    }

    public void setLoading(boolean loading) {
    }
    
    /** {@inheritDoc} */
    public void onQueryTextChange(SearchView view, String newText) {
        String filterText = newText.trim();
        if (!TextUtils.isEmpty(filterText)) {
            mSearchAdapter.getFilter().filter(filterText, this);
        } else {
            mPopup.dismiss();
        }
    }

    /** {@inheritDoc} */
    public boolean onQueryTextSubmit(SearchView view, String query) {
        return true;
    }

    /** {@inheritDoc} */
    public void onFilterComplete(int count) {
        mActivity.getWindow().getDecorView().post(new Runnable() {
            public void run() {
                if (!mPopup.isShowing()) {
                    Resources resources = getResources();
                    
                    // Width
                    final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    // The width is the larger of half the screen and the preferred popup width.
                    // For example, a 1080 px screen and a 320 px preference give 540 px.
                    final int width = Math.max(displayMetrics.widthPixels / 2,
                            resources.getDimensionPixelSize(R.dimen.popup_menu_prefered_width));
                    mPopup.setContentWidth(width);

                    // Location
                    mPopup.setAnchorView(mSearchView);
                    // INPUT_METHOD_NEEDED lets the popup coexist with the soft keyboard, so typing
                    // can continue while results are shown.
                    mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    
                    // Display
                    mPopup.show();
                }
            }
        });
        
    }

    /**
     * Sectioned list adapter over mItemsByFour, with four item cells per row. A category header
     * appears above the first row of each category.
     */
    private class GridItemCategoryAdapter extends SectionedArrayAdapter<GridItemByFour> {

        public GridItemCategoryAdapter(Context context, ArrayList<GridItemByFour> items) {
            super(context, items);
        }

        @Override
        public void bindRegularView(View view, Context context, int position) {
            ViewHolder holder = (ViewHolder) view.getTag();
            
            // The divider of the enclosing headed item is zeroed so the cell rows read as one
            // block.
            if (view.getParent() instanceof HeadedItemView) {
                ((HeadedItemView) view.getParent()).setDividerHeight(0);
            }
            
            GridItemByFour item = getItem(position);
            // All four slots are bound on every call. Empty (null) slots are cleared, so a
            // recycled row never shows items left over from an earlier position.
            for (int i = 0; i < 4; i++) {
				bindItemView(holder.items[i], item.items[i]);
			}
        }

        private void bindItemView(ItemViewHolder holder, GridItem item) {
        	
			if (item != null) {
				holder.bindView(item);
				holder.bindClick(item);
			} else {
				holder.clearView();
			}
        }

        @Override
        public View newRegularView(Context context, int position, HeadedItemView parent) {
            View view = mActivity.getLayoutInflater().inflate(R.layout.generic_items_view, parent,
                    false);

            ViewHolder holder = new ViewHolder();
            // Each slot holder is built with the id of its container, which becomes its clickable
            // layout with a selector background.
            holder.items = new ItemViewHolder[4];
            holder.items[0] = new ItemViewHolder(view.findViewById(R.id.item_1), R.id.item_1);
            holder.items[1] = new ItemViewHolder(view.findViewById(R.id.item_2), R.id.item_2);
            holder.items[2] = new ItemViewHolder(view.findViewById(R.id.item_3), R.id.item_3);
            holder.items[3] = new ItemViewHolder(view.findViewById(R.id.item_4), R.id.item_4);
            
            view.setTag(holder);
            
            return view;
        }

        @Override
        public void bindHeader(HeadedItemView view, int position) {
            // A null or empty category name leaves the header text unchanged. Non-empty names are
            // shown upper-cased in the default locale.
            String string = getItem(position).categoryName;
            if (!TextUtils.isEmpty(string)) {
                view.setHeader(string.toUpperCase(Locale.getDefault()));
            }
        }

        @Override
        public boolean isHeaderNecessary(int position) {
            // Row 0 always gets a header. Later rows get one only when their category differs from
            // the previous row's. For example, a category split into two rows of 4 and 2 items
            // shows one header.
            if (position == 0) {
                return true;
            }

            GridItemByFour item = getItem(position);
            GridItemByFour previousItem = getItem(position - 1);
            return !TextUtils.equals(item.categoryName, previousItem.categoryName);
        }

        @Override
        public boolean isEnabled(int position) {
        	// Whole rows are never enabled, so taps land only on the per-cell listeners set in
        	// bindClick.
        	return false;
        }
    }

    /**
     * Holds the four cell holders of one history row. It is stored as the row view's tag.
     */
    private class ViewHolder {
        ItemViewHolder[] items;

    }
    
    /**
     * Binds a single tile and is shared by the grid and the history list. The one-argument
     * constructor leaves layout null, so bindClick works only on holders built with the
     * two-argument form, which is the form the history adapter uses.
     */
    private class ItemViewHolder {
        TextView title, count, countPromo;
        ImageView image, promo, add, dropdown;
        LinearLayout layout;
        FrameLayout imageLayout;

        public ItemViewHolder(View view) {
        	image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);
            promo = (ImageView) view.findViewById(R.id.promo);
          	add = (ImageView) view.findViewById(com.hcnx.hello.R.id.add);
            dropdown = (ImageView) view.findViewById(R.id.dropdown);
            title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
	        count = (TextView) view.findViewById(R.id.count);
	        countPromo = (TextView) view.findViewById(R.id.count_promo);
            imageLayout = (FrameLayout) view.findViewById(R.id.image_layout);
        }
        
        /**
         * The id names the cell's own LinearLayout inside the row. It receives the selector
         * background and, later, the click listeners.
         */
        public ItemViewHolder(View view, int id) {
        	this(view);

            layout = (LinearLayout) view.findViewById(id);
            layout.setBackgroundResource(R.drawable.list_selector);
        }

        /**
         * Blanks an unused history slot by removing text, image and badges. The promo marker and
         * the image size are left as they were.
         */
        public void clearView() {
        	title.setText(null);
			image.setImageBitmap(null);
			
			add.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
            countPromo.setVisibility(View.GONE);
            dropdown.setVisibility(View.GONE);
		}

		/**
		 * Fills one tile from a GridItem: title, icon, badge, promo marker and image size.
		 */
		public void bindView(final GridItem gridItem) {
			// Titles get two minimum lines at the home level and three at deeper levels.
			title.setMinLines(mPath.peek().id == 1L ? 2 : 3);
            
        	title.setText(gridItem.name);

            ImageUtils.displayUrlorBase64(gridItem.icon, image, gridItem.type == ItemType.Directory
                    ? mDefaultDirectoryDrawable : mDefaultDrawable);

            // A badge set on the item itself wins, such as the promotions count. Otherwise the
            // count recorded for the item in mItemsCountCache is used.
            String string = gridItem.badge;
            if (string == null) {
                final String itemAsFullString = gridItem.id + "-" + gridItem.type;
                String itemCount = mItemsCountCache.get(itemAsFullString);
                if (itemCount != null)
                    string = String.valueOf(itemCount);
            }

            // With no badge, the add icon shows for every type except directories and Add tiles.
            if (string == null) {
                add.setVisibility(gridItem.type == ItemType.Directory || gridItem.type == ItemType.Add ? View.GONE : View.VISIBLE);
                count.setVisibility(View.GONE);
                countPromo.setVisibility(View.GONE);
                dropdown.setVisibility(View.GONE);
            } else {
                add.setVisibility(View.GONE);
                // Directory badges go in the promo-style counter. Item counts go in the plain
                // counter together with the dropdown marker.
                if (gridItem.type == ItemType.Directory) {
                	dropdown.setVisibility(View.GONE);
                    count.setVisibility(View.GONE);
                    countPromo.setVisibility(View.VISIBLE);
                    countPromo.setText(string);
                } else {
                    countPromo.setVisibility(View.GONE);
                    dropdown.setVisibility(View.VISIBLE);
                    count.setVisibility(View.VISIBLE);
                    count.setText(string);
                }
            }

            int logoSizeInPixels = getResources().getDimensionPixelSize(R.dimen.logo_size_small);
            // Inside the promotions directory (level 1 id -2), tiles drop the promo marker and use
            // the big logo, which suits the two-column grid. Elsewhere only offers show the
            // marker.
            if (mPath != null && mPath.size() > 1 && mPath.elementAt(1).id == -2L) {
                promo.setVisibility(View.GONE);
                logoSizeInPixels = getResources().getDimensionPixelSize(R.dimen.logo_size_big);
            } else {
                promo.setVisibility(gridItem.type == ItemType.Offer ? View.VISIBLE : View.GONE);
            }
            
            // The image container is forced to a square of the chosen logo size on every bind.
            imageLayout.setLayoutParams(new LinearLayout.LayoutParams(logoSizeInPixels, logoSizeInPixels));
		}

		/**
		 * Installs per-cell listeners for history slots. A tap behaves like a grid tap but
		 * refreshes the history adapter. A long press offers a single action that calls
		 * ListItem.deleteFromArchive with the item's type and id.
		 */
		public void bindClick(final GridItem gridItem) {
			layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onGridItemClick(gridItem, v, true);                	
                }
            });
			layout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    CharSequence[] items = { getString(R.string.generic_items_delete_from_favorites) };
                    HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
                    builder.setTitle(R.string.action);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    ListItem.deleteFromArchive(
                                            gridItem.type.toString(), gridItem.id, mActivity);
                                    break;
                            }
                        }
                    });
                    builder.show();

                    return true;
                }
            });	
		}

    }

    /**
     * Rebuilds the content for the top of mPath. onPreExecute snapshots the path on the UI thread.
     * doInBackground runs queries into task-local lists, and onPostExecute publishes them only
     * when the run was not cancelled, so views never see half-built lists.
     */
    private class BuildItemsListTask extends AsyncTask<Void, Integer, Boolean> {

        private ArrayList<GridItem> mItemsDirectory;
        private ArrayList<GridItem> mItemsGenerics;
        private ArrayList<GridItemByFour> mItemsByFourTemporary;
        private Path mRootPath;
        private Path mCurrentPath;
        private String mUsualProductsString;
        private String mPromotionsString;
        private boolean mSmoothTransition;

        public BuildItemsListTask(boolean smoothTransition) {
            mSmoothTransition = smoothTransition;
        }

        @Override
        protected void onPreExecute() {
            // Reset on the UI thread before the background step, which may set it to true for the
            // history directory.
            mHistoryProductBrowsingMode = false;
            mUsualProductsString = getString(R.string.usual_products);
            mPromotionsString = getString(R.string.promotions);

            // The root is the level just below home, or home itself when the stack has one entry.
            // For example, home/-2 gives root -2 and current -2.
            mCurrentPath = mPath.peek();
            if (mPath.size() > 1) {
                mRootPath = mPath.elementAt(1);
            } else {
                mRootPath = mCurrentPath;
            }

            mItemsDirectory = new ArrayList<GridItem>();
            mItemsGenerics = new ArrayList<GridItem>();
            mItemsByFourTemporary = new ArrayList<GridItemByFour>();

            // Without a smooth transition the old content stays visible until the new content
            // replaces it.
            if (mSmoothTransition) {
                hidePathLayout();
                hideDataView();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A run always lasts at least 300 ms so the fade-out has time to finish. For example,
            // queries taking 120 ms lead to a 180 ms sleep.
            long before = new Date().getTime();

            // The map of items already on the list is rebuilt on each run, so badges follow
            // changes made elsewhere.
            mItemsCountCache = ListItem.buildItemsCountForCurrentList(mActivity);

            if (mRootPath.id == -2L) {
                // This is the "Promotions" directory
                addAllOffers();
            } else if (mRootPath.id == -1L) {
                // This is the "My Products" directory
                mHistoryProductBrowsingMode = true;
                buildItemsHistoryMode();
            } else {
                // At home only the special directories and top-level subdirectories are shown.
                // Deeper levels show, in order, the category's offers, the popular items for this
                // depth, the category's own generic items and then its subdirectories.
                if (mCurrentPath.id != 1L) {
                    prepareGenericItemsCountCacheByCategory();
                    addOffersBelongingToCurrentCategory();
                    
                    if (mPath.size() > 1) {
                        // The depth is the stack size. For example, home/12/34 gives level 3, so
                        // only items with popular=3 under category 34 are added.
                        addPopularGenericItemsForLevelAndCategory(mPath.size(), mCurrentPath.id);
                    }

                    addGenericItemsForCategory(mCurrentPath.id);
                }
                
                if (mCurrentPath.id == 1L) {
                    addSpecialDirectoryItems();
                }
                addSubDirectoriesForCurrentCategory();
            }
            // Returning false also makes onPostExecute skip publishing if the task was cancelled
            // during the queries or the sleep.
            if (isCancelled())
                return false;
            
            final int minimumImpatienceTime = 300;
            long after = new Date().getTime();
            long duration = after - before;
            if (duration < minimumImpatienceTime) {
                try {
                    Thread.sleep(minimumImpatienceTime - duration);
                } catch (InterruptedException e) {}
            }
            
            if (isCancelled())
                return false;

            return true;
        }

		@Override
		protected void onPostExecute(Boolean success) {
            // Items, including offers and popular items, come before directories in the grid,
            // because both lists are appended in that order.
            if (success) {
            	mItems.clear();
                mItems.addAll(mItemsGenerics);
                mItems.addAll(mItemsDirectory);

                mItemsByFour.clear();
                mItemsByFour.addAll(mItemsByFourTemporary);

                buildPathLayout();

                if (mHistoryProductBrowsingMode) {
                    setListViewMode();
                    mHistoryAdapter.notifyDataSetChanged();
                } else {
                    setGridViewMode();
                    // The promotions directory uses two columns for its larger logos. Every other
                    // grid uses four.
                    if (mRootPath.id == -2L) {
                    	mGridView.setNumColumns(2);
                    } else {
                    	mGridView.setNumColumns(4);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                // With animation, the breadcrumb bar fades back in only below home. Without
                // animation, visibility is set directly, and the bar is hidden at home.
                if (mSmoothTransition) {
                    showDataView();
                    if (mCurrentPath.id != 1L) {
                        showPathLayout();
                    }
                } else {
                    mDataLayout.setVisibility(View.VISIBLE);
                    mPathLayout.setVisibility(mCurrentPath.id == 1L ? View.GONE : View.VISIBLE);
                }
            }
		}

        /**
         * Reads column 1 as the category id and column 0 as the count from the count-by-category
         * URI. This runs only when the cache is empty.
         */
        private void prepareGenericItemsCountCacheByCategory() {
            if (mGenericsPerCategoryCountCache.size() == 0) {
                Cursor countCursor = mActivity.getContentResolver().query(PrixingContract.GenericItems.CONTENT_WITH_COUNT_BY_CATEGORIES_URI, null, null, null, null);
                if (CursorUtils.moveToFirst(countCursor)) {
                    do {
                        mGenericsPerCategoryCountCache.put(countCursor.getLong(1), countCursor.getInt(0));
                    } while(countCursor.moveToNext());
                }
                CursorUtils.closeQuietly(countCursor);
            }
        }

        /**
         * Selects offers that are active now (date_start before and date_end after the current
         * Unix time in seconds), have no accepted coupon and belong to the current category,
         * ordered by status_order then newest start first.
         */
        private void addOffersBelongingToCurrentCategory() {
            Cursor localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY, "(date_start< strftime('%s','now') AND date_end > strftime('%s','now')) AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND status='accepted') AND category_id=?", new String[]{String.valueOf(mCurrentPath.id)}, "status_order DESC,date_start DESC");
            addOffersFromCursor(localCursor);
        }

        /**
         * Uses the same active-offer rule as addOffersBelongingToCurrentCategory but across every
         * category, for the promotions directory.
         */
        private void addAllOffers() {
            Cursor localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI, Offer.Query.PROJECTION_WITH_CATEGORY, "(date_start< strftime('%s','now') AND date_end > strftime('%s','now')) AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND status='accepted')", null, "status_order DESC,date_start DESC");
            addOffersFromCursor(localCursor);
        }

        /**
         * Relies on the column order of Offer.Query.PROJECTION_WITH_CATEGORY: 0 is id, 1 is name,
         * 3 is icon and 20 is category id. The loop stops early once the task is cancelled, and
         * the cursor is closed either way.
         */
        private void addOffersFromCursor(Cursor cursor) {
            if (CursorUtils.moveToFirst(cursor)) {
                do {
                    GridItem localGridItem = new GridItem(cursor.getLong(0));
                    localGridItem.name = cursor.getString(1);
                    localGridItem.icon = cursor.getString(3);
                    localGridItem.categoryId = cursor.getLong(20);
                    localGridItem.type = ItemType.Offer;
                    mItemsGenerics.add(localGridItem);
                }
                while ((cursor.moveToNext()) && (!isCancelled()));
            }
            CursorUtils.closeQuietly(cursor);
        }

        /**
         * Adds the usual-products directory (id -1) when other lists, excluding '__history', have
         * rows of type Product or GenericItem with deleted=1 and synchronized=1. Adds the
         * promotions directory (id -2), with the active-offer count as its badge, when that count
         * is above zero.
         */
        private void addSpecialDirectoryItems() {
            Cursor localCursor;
            localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.ListItems.CONTENT_URI, ListItem.Query.PROJECTION_COUNT, "ListItems.list_uuid<>'__history' AND ListItems.list_uuid<>? AND (type='Product' OR type='GenericItem')AND ListItems.deleted=1 AND ListItems.synchronized=1", new String[] {GenericItemsFragment.this.mListUuid}, null);
            if ((CursorUtils.moveToFirst(localCursor)) && (localCursor.getInt(0) > 0)) {
                GridItem localGridItem1 = new GridItem(-1L);
                localGridItem1.name = mUsualProductsString;
                localGridItem1.icon = "icons://my_products.png";
                localGridItem1.type = ItemType.Directory;
                mItemsDirectory.add(localGridItem1);
            }
            CursorUtils.closeQuietly(localCursor);
            if (isCancelled()) {
                return;
            }
            localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.Offers.CONTENT_URI, Offer.Query.PROJECTION_COUNT, "(date_start< strftime('%s','now') AND date_end > strftime('%s','now')) AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND status='accepted')", null, null);
            if (CursorUtils.moveToFirst(localCursor)) {
                int i = localCursor.getInt(0);
                if (i > 0) {
                    GridItem localGridItem2 = new GridItem(-2L);
                    localGridItem2.name = mPromotionsString;
                    localGridItem2.icon = "icons://promotions.png";
                    localGridItem2.type = ItemType.Directory;
                    localGridItem2.badge = String.valueOf(i);
                    mItemsDirectory.add(localGridItem2);
                }
            }
            CursorUtils.closeQuietly(localCursor);
        }

        /**
         * Lists child categories that have generic items, in absolute_rank order. Below home, a
         * child that has exactly one generic item and no qualifying child categories of its own is
         * flattened: its items are added directly and no tile is created if any were found. For
         * example, 1 item plus 0 sub-categories totals 1 and is flattened, while 1 plus 2 totals 3
         * and stays a tile.
         */
        private void addSubDirectoriesForCurrentCategory() {
            Cursor cursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.Categories.CONTENT_URI, Category.Query.PROJECTION, "parent_id=? AND has_generic_items=1", new String[] { String.valueOf(mCurrentPath.id) }, "absolute_rank ASC");

            if (CursorUtils.moveToFirst(cursor)) {
                do {
                    long categoryId = cursor.getLong(0);
                    boolean retval = true;
                    if (mCurrentPath.id > 1L) {
                        Integer count = mGenericsPerCategoryCountCache.get(categoryId);
                        if (count != null && count == 1) {
                            if (count == 1) {
                                Cursor subCountCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.Categories.CONTENT_URI, new String[] { "COUNT(*)" }, "parent_id=? AND has_generic_items=1", new String[] { String.valueOf(categoryId) }, null);
                                if (CursorUtils.moveToFirst(subCountCursor)) {
                                    count += subCountCursor.getInt(0);
                                }
                                CursorUtils.closeQuietly(subCountCursor);
                            }
                            if (count == 1) {
                                retval = !addGenericItemsForCategory(categoryId);
                            }
                        }
                        // A zero in column 3 of the category row always keeps the directory tile,
                        // even after flattening.
                        if (cursor.getInt(3) == 0) {
                            retval = true;
                        }
                    }
                    if (retval) {
                        GridItem item = new GridItem(categoryId);
                        item.name = cursor.getString(1);
                        item.icon = cursor.getString(2);
                        item.type = ItemType.Directory;
                        mItemsDirectory.add(item);
                    }
                }
                while ((cursor.moveToNext()) && (!isCancelled()));
            }
            CursorUtils.closeQuietly(cursor);
            
            // Add the 'Add' button
            if (mCurrentPath.id > 1L) {
            	GridItem item = new GridItem(mCurrentPath.id);
                item.name = getString(R.string.create_generic_item);
                item.categoryId = mCurrentPath.id;
                item.icon = "icons://add.png";
                item.type = ItemType.Add;
                mItemsDirectory.add(item);
            }
        }

        /**
         * Appends the category's non-deleted generic items by rank. It returns true when at least
         * one row existed, which the flattening rule in addSubDirectoriesForCurrentCategory
         * depends on.
         */
        private boolean addGenericItemsForCategory(long categoryId) {
            boolean retval = false;
            Cursor cursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.GenericItems.CONTENT_URI, GenericItem.Query.PROJECTION, "category_id=? AND deleted=0", new String[] { String.valueOf(categoryId) }, "rank");
            if (CursorUtils.moveToFirst(cursor)) {
                retval = true;
                do {
                	mItemsGenerics.add(buildGenericGridItemFromCursor(cursor));
                } while (cursor.moveToNext() && !isCancelled());
            }
            CursorUtils.closeQuietly(cursor);
            return retval;
        }

        /**
         * Matches generic items in every category whose ancestry starts with the category's own
         * ancestry plus "/id", and whose popular value equals the depth. For example, ancestry
         * "1/5" and id 12 give the pattern "1/5/12%".
         */
        private void addPopularGenericItemsForLevelAndCategory(int level, long categoryId) {
            Category localCategory = Category.find(categoryId, GenericItemsFragment.this.mActivity);

            Cursor localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.GenericItems.CONTENT_URI, GenericItem.Query.PROJECTION, "category_id IN (SELECT _id FROM Categories WHERE ancestry LIKE ?) AND popular=" + level, new String[] { localCategory.ancestry + "/" + categoryId + "%" }, "rank");
            if (CursorUtils.moveToFirst(localCursor)) {
                do {
                    mItemsGenerics.add(buildGenericGridItemFromCursor(localCursor));
                }
                while ((localCursor.moveToNext()) && (!isCancelled()));
            }
            CursorUtils.closeQuietly(localCursor);
        }

        /**
         * Uses column 12 as the display name and falls back to column 2 when it is empty. Column 3
         * is the icon and column 4 the category id.
         */
        private GenericItemsFragment.GridItem buildGenericGridItemFromCursor(Cursor cursor) {
            GridItem localGridItem = new GridItem(cursor.getLong(0));

            localGridItem.name = cursor.getString(12);
            if (TextUtils.isEmpty(localGridItem.name)) {
                localGridItem.name = cursor.getString(2);
            }
            localGridItem.icon = cursor.getString(3);
            localGridItem.categoryId = cursor.getLong(4);
            localGridItem.type = ItemType.GenericItem;

            return localGridItem;
        }

        /**
         * Builds the usual-products history. It first loads the rank of each top-level category by
         * name, then counts how often each archived item appears, orders items by category rank
         * and frequency, and finally groups them into rows of four per category for the list
         * adapter.
         */
        private void buildItemsHistoryMode() {
            Cursor localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.Categories.CONTENT_URI, Category.Query.PROJECTION, "parent_id=1", null, null);
            HashMap<String, Integer> categoryRanks = new HashMap<String, Integer>();
            if (CursorUtils.moveToFirst(localCursor)) {
                do {
                    categoryRanks.put(localCursor.getString(1), localCursor.getInt(4));
                }
                while (localCursor.moveToNext());
            }
            CursorUtils.closeQuietly(localCursor);
            localCursor = GenericItemsFragment.this.mActivity.getContentResolver().query(PrixingContract.ListItems.CONTENT_WITH_ALL_URI, null, "ListItems.deleted=1 AND ListItems.synchronized=1 AND ListItems.type IN ('GenericItem','Product')", null, "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ListItems.created_at END AS my_order");
            // Sort key per item: category rank, then number of occurrences, then item identity
            HashMap<String, String> sortKeys = new HashMap<String, String>();
            if (CursorUtils.moveToFirst(localCursor)) {
                do {
                    String itemType = localCursor.getString(2);
                    GridItem localGridItem = new GridItem(localCursor.getLong(1));
                    localGridItem.name = localCursor.getString(3);
                    localGridItem.icon = localCursor.getString(4);
                    localGridItem.categoryName = Category.extractFirstElementOfPath(localCursor.getString(9));
                    localGridItem.categoryId = localCursor.getLong(20);
                    if (TextUtils.equals(itemType, "GenericItem")) {
                        localGridItem.type = ItemType.GenericItem;
                    } else {
                        localGridItem.type = ItemType.Product;
                    }
                    // The serialized item is the map key, so repeated rows for the same item
                    // increase one counter.
                    String itemKey = localGridItem.toString();
                    String previousSortKey = sortKeys.get(itemKey);
                    // Each sort key is "<rank part>-<times seen>-<id><type>". The rank part is
                    // 10000 minus the top category's rank, padded to five characters, so after the
                    // reverse sort below, lower-ranked categories come first. The count is
                    // zero-padded to five digits so it sorts numerically. Example: rank 3,
                    // item seen twice, id 42 → " 9997-00002-42GenericItem". The occurrence count must
                    // stay the second '-'-separated field, because later rows of the same item
                    // read it back from there.
                    String rankPrefix = String.format("%5d", (10000 - categoryRanks.get(localGridItem.categoryName)));
                    if (previousSortKey == null) {
                        sortKeys.put(itemKey, rankPrefix + "-" + String.format("%05d", 1) + "-" + localGridItem.id + localGridItem.type);
                    } else {
                        sortKeys.put(itemKey, rankPrefix + "-" + String.format("%05d", 1 + Integer.valueOf(previousSortKey.split("-")[1])) + "-" + String.valueOf(localGridItem.id) + localGridItem.type);
                    }
                }
                while ((localCursor.moveToNext()) && (!isCancelled()));
            }
            CursorUtils.closeQuietly(localCursor);
            if (isCancelled()) {
                return;
            }
            // Inverts the map so a sort key leads back to its serialized item. Sort keys are
            // distinct because each one ends with the item id and type.
            HashMap<String, String> itemsBySortKey = new HashMap<String, String>();
            for (String itemKey : sortKeys.keySet()) {
                itemsBySortKey.put(sortKeys.get(itemKey), itemKey);
            }
            // Sorting and then reversing gives descending order: lower category rank first, and
            // within a category the most frequent items first.
            ArrayList<String> localArrayList = new ArrayList<String>(sortKeys.values());
            Collections.sort(localArrayList);
            Collections.reverse(localArrayList);
            for (String sortKey : localArrayList) {
                // Each item is rebuilt from its toString form, so the field order of toString and
                // of the String constructor must stay in step.
                GridItem localGridItem = new GridItem(itemsBySortKey.get(sortKey));
                mItemsGenerics.add(localGridItem);
            }
            // Starts a new row when the category changes or four slots are filled. For example,
            // category A with 5 items and B with 2 gives rows A[4], A[1] and B[2]. Unused slots
            // stay null.
            GridItemByFour localGridItemByFour = null;
            String previousCategory = null;
            int i = 0;
            for (GridItem curItem : mItemsGenerics) {
                if ((!TextUtils.equals(previousCategory, curItem.categoryName)) || (i == 4)) {
                    if (localGridItemByFour != null) {
                        mItemsByFourTemporary.add(localGridItemByFour);
                    }
                    localGridItemByFour = new GridItemByFour(curItem.categoryName);
                    previousCategory = curItem.categoryName;
                    i = 0;
                }
                localGridItemByFour.items[i] = curItem;
                i++;
            }
            if (localGridItemByFour != null) {
                mItemsByFourTemporary.add(localGridItemByFour);
            }
        }

        /**
         * Both views are disabled during the fade-out so taps on the old content are ignored while
         * the rebuild runs.
         */
        private void hideDataView() {
            mGridView.setEnabled(false);
            mListView.setEnabled(false);
            mDataLayout.startAnimation(AnimationHelper.fadeOut(new AnimationHelper.GoneAnimationListener(
                    mDataLayout), 100));
        }
        
        /**
         * The fade-in is set before the view is made visible, so it plays as the frame appears.
         * Both views are enabled again afterwards.
         */
        private void showDataView() {
            mDataLayout.setAnimation(AnimationHelper.fadeIn(null, 100));
            mDataLayout.setVisibility(View.VISIBLE);
            mGridView.setEnabled(true);
            mListView.setEnabled(true);
        }
        
        /**
         * The bar is set to GONE only when its fade-out ends, so it stays visible for the whole
         * animation.
         */
        private void hidePathLayout() {
            mPathLayout.startAnimation(AnimationHelper.fadeOut(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    mPathLayout.setVisibility(View.GONE);
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationStart(Animation animation) {
                }
            }, 100));
        }
        
        private void showPathLayout() {
            mPathLayout.setAnimation(AnimationHelper.fadeIn(null, 100));
            mPathLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One breadcrumb level. The id is a category id, or -1 or -2 for the special directories. The
     * name becomes the button text and is what onGridItemClick compares.
     */
    private class Path {
        long id;
        String name;

        public Path(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Path(GridItem item) {
            this.id = item.id;
            this.name = item.name;
        }
    }

    /**
     * A tile or history entry. toString and the String constructor round-trip it through
     * pipe-separated text.
     */
    private class GridItem {
        long id;
        long categoryId;
        String name;
        String icon;
        ItemType type;
        String badge;
        String categoryName;

        public GridItem(long id) {
            this.id = id;
        }

        /**
         * For example, "42|7|Milk|null|GenericItem|Dairy" gives id 42, category 7, a null icon and
         * category Dairy. With only five fields, categoryName stays null. An unknown type name
         * makes ItemType.valueOf throw IllegalArgumentException.
         */
        public GridItem(String data) {
            super();
            String as[] = data.split("\\|");
            id = Long.valueOf(as[0]).longValue();
            categoryId = Long.valueOf(as[1]).longValue();
            name = as[2];
            icon = TextUtils.equals("null", as[3]) ? null : as[3];
            type = ItemType.valueOf(as[4]);
            if (as.length == 6) {
                categoryName = as[5];
            }
        }
        
        public String toString() {
            return id + "|" + categoryId + "|" + name + "|" + icon + "|" + type + "|" + categoryName;
        }
    }

    /**
     * One history row of up to four items sharing a category name. Slots not filled stay null, and
     * bindItemView clears them.
     */
    private class GridItemByFour {
        String categoryName;
        GridItem[] items;

        public GridItemByFour(String categoryName) {
            this.categoryName = categoryName;
            items = new GridItem[4];
        }

    }

    /**
     * Grid adapter over mItems. Views are recycled through an ItemViewHolder stored as the tag,
     * and only bindView runs, because grid clicks come from the GridView's own listeners.
     */
    private class GridItemAdapter extends ArrayAdapter<GridItem> {

        private Context mContext;

        public GridItemAdapter(Context context, ArrayList<GridItem> items) {
            super(context, R.layout.generic_item_view, items);
            mContext = context;
        }

    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		ItemViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.generic_item_view, parent, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            
            GridItem item = getItem(position);
            holder.bindView(item);
            return convertView;
        }

    }

    /**
     * The constant names are used as text in intent extras, in the count-cache keys and in
     * GridItem's serialized form, so renaming one changes all of those strings.
     */
    public enum ItemType {
        Directory, GenericItem, Product, Promotion, Offer, Add
    }

}
