package fr.drasaria.android.prixing.widget.titlebar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingActivityProxy;

import java.util.ArrayList;

/**
 * TitleBar components allow actionBar customisation and behavior
 */
public class TitleBar {

    /**
     * {@link #setDisplayOptions(int)} flag:
     * show nothing.
     */
    public static final int DISPLAY_SHOW_NONE = 0;

    /**
     * {@link #setDisplayOptions(int)} flag:
     * show the home button.
     */
    public static final int DISPLAY_SHOW_HOME = 1;

    /**
     * {@link #setDisplayOptions(int)} flag:
     * show the 'Up' button.
     */
    public static final int DISPLAY_SHOW_UP = 2;

    /**
     * Translucent black background for the title bar
     */
    public static final Drawable TRANSLUCENT_BACKGROUND = new ColorDrawable(Color.argb(150, 0, 0, 0));

    /**
     * mItems and mTabs stay null until their first add, so every reader checks for null.
     */
    private PrixingActivityProxy mProxy;
    private TitleBarView mTitleBarView;
    private ArrayList<TitleBarItem> mItems;
    private ArrayList<TabImpl> mTabs; // List of Tabs
    private TabImpl mSelectedTab; // Currently selected Tab


    /**
     * Routes the view's home, up, action and tab clicks to mOnTitleBarViewListener.
     */
    public TitleBar(PrixingActivity activity) {
        mProxy = new PrixingActivityProxy(activity);
        mTitleBarView = mProxy.getPrixingActivity().getRootView().getHost().getTitleBarView();
        mTitleBarView.setOnTitleBarViewListener(mOnTitleBarViewListener);
    }

    // *** Resources *** //

    public Resources getResources() {
        return mProxy.getActivity().getResources();
    }

    public Context getContext() {
        return mProxy.getActivity();
    }

    // *** TitleBar view *** //


    /**
     * @return The TitleBar height
     */
    public int getHeight() {
        return mTitleBarView.getHeight();
    }

    /**
     * Returns the title for this action bar.
     *
     * @return The title
     */
    public CharSequence getTitle() {
        return mTitleBarView.getTitle();
    }

    /**
     * Sets the title for this action bar.
     *
     * @param resId The title resource ID
     */
    public void setTitle(int resId) {
        mTitleBarView.setTitle(resId);
    }

    /**
     * Sets the title for this action bar.
     *
     * @param title The title
     */
    public void setTitle(CharSequence title) {
        mTitleBarView.setTitle(title);
    }

    /**
     * Returns the subtitle for this action bar.
     *
     * @return The subtitle
     */
    public CharSequence getSubtitle() {
        return mTitleBarView.getSubtitle();
    }

    /**
     * Sets the subtitle for this action bar.
     *
     * @param resId The subtitle resource ID
     */
    public void setSubtitle(int resId) {
        mTitleBarView.setSubtitle(resId);
    }

    /**
     * Sets the subtitle for this action bar.
     *
     * @param subtitle The subtitle
     */
    public void setSubtitle(CharSequence subtitle) {
        mTitleBarView.setSubtitle(subtitle);
    }

    /**
     * Sets a custom view to display in the title bar.
     *
     * @param view Custom view to place in the title bar.
     */
    public void setCustomView(View view) {
        mTitleBarView.setCustomView(view);
    }

    /**
     * Sets the callbacks used with custom overlays
     *
     * @param listener The callbacks
     */
    public void setOnOverlayTitleBarListener(OnOverlayTitleBarListener listener) {
        mTitleBarView.setOnOverlayTitleBarViewListener(listener);
    }

    /**
     * Set an indicator view which is visible in the center of the title bar when move down the content
     *
     * @param indicatorView The view which will be shown in the title bar
     */
    public void setIndicatorView(View indicatorView) {
        mTitleBarView.setIndicatorView(indicatorView);
    }


    /**
     * Set the TitleBar background drawable.
     *
     * @param background The new background drawable
     */
    public void setBackgroundDrawable(Drawable background) {
        mTitleBarView.setBackgroundDrawable(background);
    }

    /**
     * Set the TitleBar stacked background drawable.
     *
     * @param background The new background drawable
     */
    public void setStackedBackgroundDrawable(Drawable background) {
        mTitleBarView.setStackedBackgroundDrawable(background);
    }

    /**
     * Hide the title bar, only when it is displayed as an overlay.
     */
    public void hide() {
        // Outside overlay mode the bar is part of the layout and stays visible. hideNow has no
        // such check.
        if (mProxy.getPrixingActivity().getRootView().getHost()
                .isTitleBarAsOverlay()) {
            mTitleBarView.hide();
        }
    }

    /**
     * Immediately hide the title bar and remove the content foreground.
     */
    public void hideNow() {
        // Unlike hide, this works in every mode, sets GONE directly and also clears the content
        // foreground.
        mProxy.getPrixingActivity().getRootView().getHost().getContentView().setForeground(null);
        mTitleBarView.setVisibility(View.GONE);
    }

    /**
     * Show the title bar, only when it is displayed as an overlay.
     */
    public void show() {
        if (mProxy.getPrixingActivity().getRootView().getHost()
                .isTitleBarAsOverlay()) {
            mTitleBarView.show();
        }
    }

    /**
     * Returns true if the ActionBar view is currently Visible
     *
     * @return Whether the ActionBar is Visible.
     */
    public boolean isShowing() {
        return mTitleBarView.isShowing();
    }

    public boolean isTransitioning() {
        return mTitleBarView.isTransitioning();
    }


    /**
     * Set options for navigation style.
     * Use a combination of the DISPLAY_ flags.
     *
     * @param flags TitleBar DISPLAY_* flags to set
     */
    public void setDisplayOptions(int flags) {
        // flags are DISPLAY_ values combined with |. For example, DISPLAY_SHOW_HOME |
        // DISPLAY_SHOW_UP is 3, and DISPLAY_SHOW_NONE is 0.
        mTitleBarView.setDisplayOptions(flags);
    }

    public void setLoading(boolean isLoading) {
        mTitleBarView.setLoading(isLoading);
    }

    // *** Items *** //

    /**
     * Notify to the view that the items collection has changed
     */
    public void invalidateItems() {
        // Hands the view the live list, which is null until the first add.
        mTitleBarView.setItems(mItems);
    }

    /**
     * Returns the view associated to an item contained in the items collection
     * Returns null if the item is not in the collection
     *
     * @param menuItem The menu items
     * @return The associated view if any
     */
    public View getViewForItem(TitleBarItem menuItem) {
        if (mItems == null) {
            return null;
        }
        final int count = mItems.size();
        for (int index = 0; index < count; index++) {
            // Compares by identity. The index counts every item, hidden ones included.
            if (mItems.get(index) == menuItem) {
                return mTitleBarView.getActionViewAtIndex(index);
            }
        }
        return null;
    }

    /**
     * Add a new item to the items collection for this PrixingActivity
     *
     * @param itemId The item ID
     * @param type   The item type
     * @return The menu item
     */
    public TitleBarItem add(int itemId, TitleBarItem.Type type) {
        return add(TitleBarItem.createWithType(this, itemId, type));
    }


    /**
     * Add a new item to the items collection for this PrixingActivity
     *
     * @param itemId    The item ID
     * @param type      The item type
     * @param isVisible Whether the action is visible
     * @return The menu item
     */
    public TitleBarItem add(int itemId, TitleBarItem.Type type,
                            boolean isVisible) {
        return add(TitleBarItem.createWithType(this, itemId, type, isVisible));
    }

    /**
     * Add a new item to the items collection for this PrixingActivity
     *
     * @param itemId     The item ID
     * @param titleResId The item title resource ID
     * @param icon       The item icon resource ID
     * @return The menu item
     */
    public TitleBarItem add(int itemId, int titleResId, int icon) {
        TitleBarItem item = new TitleBarItem(this, itemId);
        item.setIcon(icon);
        item.setTitle(titleResId);
        return add(item);
    }

    /**
     * Duplicate IDs are accepted, and findItem returns the first match.
     */
    private TitleBarItem add(TitleBarItem item) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.add(item);
        return item;
    }

    /**
     * Clears the items collection.
     */
    public void clear() {
        if (mItems == null) {
            return;
        }
        mItems.clear();
        // The list is kept, now empty, for later adds, while the view is given null.
        mTitleBarView.setItems(null);
    }

    /**
     * Returns the TitleBar item with the given identifier.
     *
     * @param id The item ID
     * @return The item with the given ID or null
     */
    public TitleBarItem findItem(int id) {
        if (mItems == null) {
            return null;
        }
        for (TitleBarItem menuItem : mItems) {
            if (menuItem.getId() == id) {
                return menuItem;
            }
        }
        return null;
    }

    /**
     * Returns the item at the given index in the TitleBar.
     *
     * @param index The index
     * @return The menu item or null if the index is out of range
     */
    public TitleBarItem getItem(int index) {
        // Out-of-range indexes return null here, whereas getTabAt throws.
        if (mItems == null || index < 0 || index >= mItems.size()) {
            return null;
        }
        return mItems.get(index);
    }

    /**
     * Returns the number of items in the TitleBar menu.
     *
     * @return The number of menu items in this menu
     */
    public int size() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * These are callbacks for the TitleBarView to communicate with this class.
     */
    private TitleBarView.OnTitleBarViewListener mOnTitleBarViewListener = new TitleBarView.OnTitleBarViewListener() {

        @Override
        public void onHomeClick() {
            // Home toggles the root view with an animation instead of navigating.
            mProxy.getPrixingActivity().getRootView().animateToggle();
        }

        @Override
        public void onUpClick() {
            // Up finishes the current activity.
            mProxy.getActivity().finish();
        }

        @Override
        public void onActionClick(int index) {
            // index counts only non-null visible items. For example, with items [A visible, B
            // hidden, C visible], index 1 selects C. Each position is met once, so at most one
            // item is dispatched.
            if (mItems == null) {
                return;
            }
            final int count = mItems.size();
            int position = 0;
            for (int i = 0; i < count; i++) {
                final TitleBarItem item = mItems.get(i);
                if (item != null && item.isVisible()) {
                    if (position == index) {
                        mProxy.getPrixingActivity().dispatchTitleBarItemSelected(item);
                    }
                    position++;
                }
            }
        }

        @Override
        public void onTabClick(int position) {
            // position indexes mTabs directly. addTab assigns tab positions from the list size, so
            // the two stay aligned.
            selectTab(mTabs.get(position));
        }

    };

    /**
     * Callbacks for the show and hide animations of the title bar overlay.
     */
    public interface OnOverlayTitleBarListener {
        void onShowAnimationStart(Animation animation);

        void onShowAnimationEnd();

        void onHideAnimationStart(Animation animation);

        void onHideAnimationEnd();
    }

    // *** Tabs *** //

    /**
     * A tab is a top-level component of the action bar. Tabs have a label, an icon, or both,
     * and notify an associated {@link TabListener} when selected by the user.
     */
    public interface Tab {

        /**
         * Invalid position of the tab.
         */
        int INVALID_POSITION = -1;

        /**
         * Set the text displayed on this tab.
         *
         * @param resId Resource ID referring to the text that should be displayed
         * @return The current instance, for call chaining
         */
        Tab setText(int resId);

        /**
         * Set the text displayed on this tab.
         *
         * @param text Text to display
         * @return The current instance, for call chaining
         */
        Tab setText(CharSequence text);

        /**
         * Return the text currently displayed on this tab
         *
         * @return A CharSequence containing the text label
         */
        CharSequence getText();

        /**
         * Set the text displayed as a badge on this tab.
         *
         * @param resId Resource ID referring to the text that should be displayed
         * @return The current instance, for call chaining
         */
        Tab setBadgeText(int resId);

        /**
         * Set the text displayed as a badge on this tab.
         *
         * @param text Text to display as a badge
         * @return The current instance, for call chaining
         */
        Tab setBadgeText(CharSequence text);

        /**
         * Return the text currently displayed as a badge on this tab
         *
         * @return A CharSequence containing the text label
         */
        CharSequence getBadgeText();

        /**
         * Set the icon displayed on this tab.
         *
         * @param resId Resource ID referring to the icon that should be displayed
         * @return The current instance, for call chaining
         */
        Tab setIcon(int resId);

        /**
         * Set the icon displayed on this tab.
         *
         * @param icon The drawable to use as an icon
         * @return The current instance, for call chaining
         */
        Tab setIcon(Drawable icon);

        /**
         * Return the icon currently displayed on this tab.
         *
         * @return The drawable used as an icon
         */
        Drawable getIcon();

        /**
         * Return the current position of this tab in the action bar.
         *
         * @return Current position, or {@link #INVALID_POSITION} if this tab is not currently in a TitleBar
         */
        int getPosition();

        /**
         * Set a description of this tab's content for use in accessibility support. If no content
         * description is provided the title will be used.
         *
         * @param resId A resource ID referring to the description text
         * @return The current instance, for call chaining
         */
        Tab setContentDescription(int resId);

        /**
         * Set a description of this tab's content for use in accessibility support. If no content
         * description is provided the title will be used.
         *
         * @param contentDesc Description of this tab's content
         * @return The current instance, for call chaining
         */
        Tab setContentDescription(CharSequence contentDesc);

        /**
         * Return the current description of this tab's content for accessibility support.
         *
         * @return The tab's content description
         */
        CharSequence getContentDescription();

        /**
         * Set the {@link TabListener} that will handle switching to and from this tab.
         * All tabs must have a TabListener set before being added to the TitleBar.
         *
         * @param listener The TabListener to associate with this tab
         * @return The current instance, for call chaining
         */
        Tab setTabListener(TabListener listener);

    }

    /**
     * Callback interface invoked when a tab is selected, unselected or reselected.
     * A TabListener is required for each tab added to a TitleBar.
     */
    public interface TabListener {

        /**
         * Called when a tab enters the selected state.
         *
         * @param tab The tab that was selected
         * @param ft  A {@link FragmentTransaction} for queuing fragment operations to execute
         *            during a tab switch. The previous tab's unselect and this tab's select will be
         *            executed in a single transaction. This FragmentTransaction does not support
         *            being added to the back stack.
         */
        void onTabSelected(Tab tab, FragmentTransaction ft);

        /**
         * Called when a tab exits the selected state.
         *
         * @param tab The tab that was unselected
         * @param ft  A {@link FragmentTransaction} for queuing fragment operations to execute
         *            during a tab switch. This tab's unselect and the newly selected tab's select
         *            will be executed in a single transaction. This FragmentTransaction does not
         *            support being added to the back stack.
         */
        void onTabUnselected(Tab tab, FragmentTransaction ft);

        /**
         * Called when a tab that is already selected is chosen again by the user. Some applications
         * may use this action to return to the top level of a category.
         *
         * @param tab The tab that was reselected.
         * @param ft  A {@link FragmentTransaction} for queuing fragment operations to execute
         *            once this method returns. This FragmentTransaction does not support
         *            being added to the back stack.
         */
        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    /**
     * Create a new tab for this TitleBar. It is shown once passed to addTab, which gives it its
     * position; a TabListener must be set before that.
     *
     * @return A new tab
     */
    public Tab newTab() {
        return new TabImpl();
    }

    public void addTab(Tab tab) {
        // The first tab added is selected automatically.
        addTab(tab, getTabCount() == 0);
    }

    public void addTab(Tab tab, boolean setSelected) {
        if (mTabs == null) {
            mTabs = new ArrayList<TabImpl>();
        }
        // Only TabImpl instances are accepted. Any other Tab implementation throws
        // ClassCastException here.
        final TabImpl impl = (TabImpl) tab;
        // Checked before the tab reaches the view or the list.
        if (impl.getTabListener() == null) {
            throw new IllegalStateException("TitleBar tabs must have a TabListener");
        }
        // The position equals the index the tab takes in mTabs; with two tabs present, the new one
        // gets 2. It is set before the view adds the tab and before selectTab reads it.
        impl.setPosition(mTabs.size());
        mTitleBarView.addTab(tab, setSelected);
        mTabs.add(impl);
        // Selection happens after the tab is in mTabs, so a listener that resolves tabs by
        // position can find it.
        if (setSelected) {
            selectTab(tab);
        }
    }

    /**
     * Remove a tab from the TitleBar.
     *
     * @param tab The tab to remove
     */
    public void removeTab(Tab tab) {
        removeTabAt(tab.getPosition());
    }

    /**
     * Remove the tab at the given position. Currently does nothing.
     *
     * @param position Position of the tab to remove
     */
    public void removeTabAt(int position) {
    }

    public void hideTabs() {
        mTitleBarView.hideTabs();
    }

    /**
     * Returns the tab at the specified index.
     */
    public Tab getTabAt(int index) {
        // Returns null only when no tab was ever added. An out-of-range index throws
        // IndexOutOfBoundsException.
        return mTabs == null ? null : mTabs.get(index);
    }

    /**
     * Returns the number of tabs currently registered with the action bar.
     *
     * @return Tab count
     */
    public int getTabCount() {
        return mTabs == null ? 0 : mTabs.size();
    }


    /**
     * Select the tab if it is not already selected. When this is
     * changed, the TabListener is triggered and the new tab is displayed.
     *
     * @param tab The tab to select
     */
    public void selectTabIfNecessary(Tab tab) {
        // Reference comparison. It skips the reselect callback that selectTab fires for the
        // current tab, and the ViewPager page-change sync relies on this.
        if (mSelectedTab != tab) {
            selectTab(tab);
        }
    }

    /**
     * Select the specified tab. When this is changed, the
     * TabListener is triggered and the new tab is displayed.
     *
     * @param tab Tab to select
     */
    public void selectTab(Tab tab) {
        // One transaction carries both the old tab's unselect and the new tab's select, so the
        // fragment swap is committed as a unit. It cannot be added to the back stack.
        final FragmentTransaction ft = mProxy.getFragmentActivity().getSupportFragmentManager()
                .beginTransaction().disallowAddToBackStack();
        // tab must be non-null, since getPosition is called before any check.
        mTitleBarView.selectTab(tab.getPosition());
        if (mSelectedTab == tab) {
            if (mSelectedTab != null && mSelectedTab.getTabListener() != null) {
                mSelectedTab.getTabListener().onTabReselected(mSelectedTab, ft);
            }
        } else {
            if (mSelectedTab != null && mSelectedTab.getTabListener() != null) {
                mSelectedTab.getTabListener().onTabUnselected(mSelectedTab, ft);
            }
            // Stored before onTabSelected, so a nested selectTabIfNecessary for the same tab does
            // nothing. One example is a pager page change.
            mSelectedTab = (TabImpl) tab;
            if (mSelectedTab != null && mSelectedTab.getTabListener() != null) {
                mSelectedTab.getTabListener().onTabSelected(mSelectedTab, ft);
            }
        }
        // Pager mode and reselection usually queue nothing, and the commit is skipped then.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    private class TabImpl implements Tab {

        private Drawable mIcon;
        private CharSequence mText;
        private CharSequence mBadgeText;
        private CharSequence mContentDescription;

        private TabListener mTabListener;

        private int mPosition = INVALID_POSITION;

        /**
         * Set by addTab. Until then the tab keeps INVALID_POSITION and its setters do not refresh
         * the view.
         */
        void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public int getPosition() {
            return mPosition;
        }

        @Override
        public Tab setText(int resId) {
            return setText(mTitleBarView.getContext().getString(resId));
        }

        @Override
        public Tab setText(CharSequence text) {
            mText = text;
            // Only a tab already in the bar has a view to refresh. The same rule applies to the
            // other setters.
            if (mPosition != INVALID_POSITION) {
                mTitleBarView.updateTab(mPosition);
            }
            return this;
        }

        @Override
        public CharSequence getText() {
            return mText;
        }

        @Override
        public Tab setBadgeText(int resId) {
            return setBadgeText(mTitleBarView.getContext().getString(resId));
        }

        @Override
        public Tab setBadgeText(CharSequence text) {
            mBadgeText = text;
            if (mPosition != INVALID_POSITION) {
                mTitleBarView.updateTab(mPosition);
            }
            return this;
        }

        @Override
        public CharSequence getBadgeText() {
            return mBadgeText;
        }

        @Override
        public Tab setIcon(int resId) {
            return setIcon(mTitleBarView.getContext().getResources().getDrawable(resId));
        }

        @Override
        public Tab setIcon(Drawable icon) {
            mIcon = icon;
            if (mPosition != INVALID_POSITION) {
                mTitleBarView.updateTab(mPosition);
            }
            return this;
        }

        @Override
        public Drawable getIcon() {
            return mIcon;
        }

        @Override
        public Tab setContentDescription(int resId) {
            return setContentDescription(mTitleBarView.getContext().getString(resId));
        }

        @Override
        public Tab setContentDescription(CharSequence contentDesc) {
            mContentDescription = contentDesc;
            if (mPosition != INVALID_POSITION) {
                mTitleBarView.updateTab(mPosition);
            }
            return this;
        }

        @Override
        public CharSequence getContentDescription() {
            // Falls back to the tab text when no description is set or it is empty.
            return TextUtils.isEmpty(mContentDescription) ? mText : mContentDescription;
        }

        @Override
        public Tab setTabListener(TabListener listener) {
            mTabListener = listener;
            return this;
        }

        public TabListener getTabListener() {
            return mTabListener;
        }
    }

}
