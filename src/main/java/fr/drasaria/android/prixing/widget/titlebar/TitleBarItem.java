package fr.drasaria.android.prixing.widget.titlebar;

import android.graphics.drawable.Drawable;

import fr.drasaria.beamy.R;

/**
 * Represents an item of the title bar.
 */
public class TitleBarItem {
    private final int mId;
    /**
     * Used only to reach resources for titles and icons.
     */
    private TitleBar mTitleBar;
    private boolean mEnabled = true;
    private boolean mVisible = true;
    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private int mIconResId;
    private Drawable mIconDrawable;

    private boolean mShowAsText;

    private TitleBarItemView mView;
    private boolean mLoading;

    /**
     * Creates a new instance.
     *
     * @param id Unique id to identify this item.
     * @param title The title used in the chooser and the content descriptor.
     */
    TitleBarItem(TitleBar titleBar, int id, CharSequence title) {
        mTitleBar = titleBar;
        mId = id;
        mTitle = title;
    }

    /**
     * Creates a new instance.
     *
     * @param id Unique id to identify this item.
     */
    TitleBarItem(TitleBar titleBar, int id) {
        this(titleBar, id, null);
    }

    /**
     * Returns the unique id.
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets the title using a string resource.
     *
     * @param resId Resource identifier.
     */
    public TitleBarItem setTitle(int resId) {
        // A resource id of 0 clears the title instead of looking up a string.
        mTitle = resId == 0 ? null : mTitleBar.getResources().getString(resId);
        return this;
    }

    /**
     * Returns the title.
     */
    public CharSequence getTitle() {
        return mTitle;
    }

    /**
     * Sets the condensed title using a string resource.
     *
     * @param resId Resource identifier.
     */
    public TitleBarItem setTitleCondensed(int resId) {
        mTitleCondensed = resId == 0 ? null : mTitleBar.getResources().getString(
                resId);
        return this;
    }

    /**
     * Returns the condensed title - if not set, returns the
     * {@link #getTitle()}.
     */
    public CharSequence getTitleCondensed() {
        // Falls back to the full title, so this returns null only when both titles are unset.
        return mTitleCondensed == null ? mTitle : mTitleCondensed;
    }

    /**
     * Sets the displayed icon.
     */
    public TitleBarItem setIcon(Drawable icon) {
        // The two icon setters are mutually exclusive. Whichever is called last decides what
        // getIcon returns.
        mIconResId = 0;
        mIconDrawable = icon;
        return this;
    }

    /**
     * Sets the displayed icon using a drawable resource.
     *
     * @param resId Resource identifier.
     */
    public TitleBarItem setIcon(int resId) {
        mIconDrawable = null;
        mIconResId = resId;
        return this;
    }

    /**
     * Returns the icon drawable.
     */
    public Drawable getIcon() {
        if (mIconDrawable != null) {
            return mIconDrawable;
        } else {
            if (mIconResId != 0) {
                // The drawable is loaded from resources on every call and is not cached.
                return mTitleBar.getResources().getDrawable(mIconResId);
            }
        }
        // Returns null when neither a drawable nor a resource id is set.
        return null;
    }

    /**
     * Enable or disables this item.
     */
    public TitleBarItem setEnabled(boolean enabled) {
        // This only stores the flag. Unlike setLoading, nothing is pushed to an attached view
        // here.
        mEnabled = enabled;
        return this;
    }

    /**
     * Returns if this item is enabled, or not.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enable or disables this item's visibility.
     */
    public TitleBarItem setVisible(boolean visible) {
        // This only stores the flag. Nothing is pushed to an attached view here.
        mVisible = visible;
        return this;
    }

    /**
     * Returns if this item is visible, or not.
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Sets the loading state. If set to true, then the image button is replaced
     * by a progress bar. The default value is false, and after all operations
     * which might show this progress bar, its recommended to set it back to
     * false.
     *
     * @param loading True, to show the progress bar - False (default), to show
     *            the image button.
     */
    public void setLoading(boolean loading) {
        // Only real changes are forwarded to the view. setView does not push the current loading
        // state onto a newly set view.
        if (mLoading != loading) {
            mLoading = loading;
            if (mView != null) {
                mView.setLoading(loading);
            }
        }
    }

    /**
     * @return True, if the progress bar is displayed - False, if the image
     *         button is displayed.
     */
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * @return True if item is rendered as text False, otherwise.
     */
    public boolean isShownAsText() {
        return mShowAsText;
    }

    /**
     * Configure this item to be shown as text.
     *
     * @param showAsText true to show this item as text, false for an icon.
     */
    public void setShowAsText(final boolean showAsText) {
        mShowAsText = showAsText;
    }

    /**
     * Sets the real underlying view, that is used to display and manipulate the
     * data used by the title bar item.
     *
     * @param view View.
     */
    void setView(TitleBarItemView view) {
        // The view may be null. setLoading checks for that.
        mView = view;
    }

    /**
     * Creates a new instance for the provided type.
     *
     * @param titleBar TitleBar.
     * @param itemId The new instance's id.
     * @param itemType The new instance's type.
     * @return A new instance for the provided type.
     */
    static TitleBarItem createWithType(TitleBar titleBar,
            int itemId,
            TitleBarItem.Type itemType) {
        return createWithType(titleBar, itemId, itemType, false);
    }

    /**
     * Creates a new instance with the provided type, and optionally shows it as
     * text.
     *
     * @param titleBar TitleBar.
     * @param itemId The new instance's id.
     * @param itemType The new instance's type.
     * @param showAsText True, if item should be shown as text.
     * @return A new instance for the provided type.
     */
    static TitleBarItem createWithType(TitleBar titleBar,
            int itemId,
            TitleBarItem.Type itemType,
            boolean showAsText) {

        // A null type yields a null item, so callers must check the result.
        if (itemType == null) {
            return null;
        }

        TitleBarItem titleBarItem = new TitleBarItem(titleBar, itemId);
        titleBarItem.setIcon(itemType.getIconResId());
        titleBarItem.setTitle(itemType.getTitleResId());
        titleBarItem.setShowAsText(showAsText);

        return titleBarItem;

    }

    /**
     * Each constant pairs an icon drawable resource with a title string resource, which
     * createWithType applies to a new item.
     */
    public enum Type {

        Add(R.drawable.ic_tb_add, R.string.tb_add),
        Alert(R.drawable.ic_tb_alert, R.string.tb_alert),
        Buy(R.drawable.ic_tb_buy, R.string.tb_buy),
        Call(R.drawable.ic_tb_call, R.string.tb_call),
        Close(R.drawable.ic_tb_close, R.string.tb_close),
        Delete(R.drawable.ic_tb_delete, R.string.tb_delete),
        Done(R.drawable.ic_tb_done, R.string.tb_done),
        Edit(R.drawable.ic_tb_edit, R.string.tb_edit),
        Favorite(R.drawable.ic_tb_favorite, R.string.tb_favorite),
        Filter(R.drawable.ic_tb_filter, R.string.tb_filter),
        GoToSettings(R.drawable.ic_tb_go_to_settings, R.string.tb_go_to_settings),
        Help(R.drawable.ic_tb_help, R.string.tb_help),
        Locate(R.drawable.ic_tb_locate, R.string.tb_locate),
        Pin(R.drawable.ic_tb_pin, R.string.tb_pin),
        Refresh(R.drawable.ic_tb_refresh, R.string.tb_refresh),
        Scan(R.drawable.ic_fast_access_scan, R.string.tb_scan),
        Search(R.drawable.ic_tb_search, R.string.tb_search),
        Share(R.drawable.ic_tb_share, R.string.tb_share),
        ShowAsGrid(R.drawable.ic_tb_show_as_grid, R.string.tb_show_as_grid),
        ShowAsList(R.drawable.ic_tb_show_as_list, R.string.tb_show_as_list),
        ShowOnMap(R.drawable.ic_tb_show_on_map, R.string.tb_show_on_map),
        Sort(R.drawable.ic_tb_sort, R.string.tb_sort),
        Unfavorite(R.drawable.ic_tb_unfavorite, R.string.tb_unfavorite),
        Cards(R.drawable.ic_app_menu_fidelity_cards_white, R.string.fast_access_fidelity_cards);

        /** Icon drawable resource id. */
        int icon;
        /** Title string resource id. */
        int title;

        Type(int icon, int title) {
            this.icon = icon;
            this.title = title;
        }

        /**
         * Returns the item's string representation resource id.
         */
        public int getTitleResId() {
            return title;
        }

        /**
         * Returns the item's image set resource id.
         */
        public int getIconResId() {
            return icon;
        }
    }
}
