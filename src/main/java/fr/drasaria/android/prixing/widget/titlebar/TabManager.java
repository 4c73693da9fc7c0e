package fr.drasaria.android.prixing.widget.titlebar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;

import java.util.HashMap;

/**
 * This class is used to manage all tabs and fragments manipulation associated
 */
public final class TabManager implements TitleBar.TabListener {

    /**
     * One entry per tab given to addTab. Keys are compared by identity, so adding the same Tab
     * again replaces its entry.
     */
    private final HashMap<TitleBar.Tab, TabInfo> mTabInfos = new HashMap<>();
    private PrixingActivity mPrixingActivity;
    private int mContainerId;
    /**
     * This is the tab last passed to onTabSelected. It is null until the first selection, and
     * until then the active fragment and tag lookups return null.
     */
    private TitleBar.Tab mLastTab;
    private OnTabChangedListener mOnTabChangedListener;
    private ViewPager mViewPager;

    /**
     * The mode depends on the container view. A ViewPager gets an adapter that pages between the
     * tab fragments. Any other container has fragments attached and detached in place by the tab
     * callbacks.
     */
    public TabManager(PrixingActivity prixingActivity, int containerId) {
        mPrixingActivity = prixingActivity;
        mContainerId = containerId;
        final FragmentActivity activity = mPrixingActivity.getProxy().getFragmentActivity();
        final View contentView = activity.findViewById(mContainerId);
        if (contentView instanceof ViewPager) {
            mViewPager = (ViewPager) contentView;
            mViewPager.setAdapter(new TabPagerAdapter(activity.getSupportFragmentManager()));
            // A swipe changes the page first, and the title bar is then brought in line.
            // selectTabIfNecessary does nothing for the tab already selected. TitleBar stores the
            // new tab before calling onTabSelected, so the loop selectTab, setCurrentItem,
            // onPageSelected does not select again.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    TitleBar titleBar = mPrixingActivity.getTitleBar();
                    titleBar
                            .selectTabIfNecessary(titleBar.getTabAt(position));
                }
            });
        }
    }

    /**
     * Add a new tab for this fragment manager
     *
     * @param tab            The tab
     * @param tag            The tag
     * @param fragmentClass  The class of the associated fragment
     */
    public void addTab(TitleBar.Tab tab, String tag, Class<? extends Fragment> fragmentClass) {
        addTab(tab, tag, fragmentClass, null);
    }

    /**
     * Add a new tab for this fragment manager
     *
     * @param tab            The tab
     * @param tag            The tag
     * @param fragmentClass  The class of the associated fragment
     * @param args           The bundle used to construct the fragment
     */
    public void addTab(TitleBar.Tab tab, String tag, Class<? extends Fragment> fragmentClass, Bundle args) {
        final TabInfo tabInfo = new TabInfo(tag, fragmentClass, args);
        final FragmentActivity activity = mPrixingActivity.getProxy().getFragmentActivity();
        // This must come before the title bar addTab below, which throws when a tab has no
        // listener.
        tab.setTabListener(this);
        if (mViewPager == null) {
            // A fragment with this tag may already be in the FragmentManager, for instance one
            // restored with the activity state. It is reused instead of creating a second
            // instance, and detached so only the selected tab shows.
            tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Only detach a previously attached fragment
            if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
                final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.detach(tabInfo.fragment);
                transaction.commit();
            }
        }
        // The tab is registered before it goes into the title bar. Adding the first tab selects it
        // at once, and onTabSelectedNormal looks the tab up in this map.
        mTabInfos.put(tab, tabInfo);
        if (mViewPager != null) {
            // Keeps the pager count in step with mTabInfos.
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        mPrixingActivity.getTitleBar().addTab(tab);
    }

    /**
     * Set the callback that will be called when a tab is selected
     *
     * @param listener The listener
     */
    public void setOnTabChangedListener(OnTabChangedListener listener) {
        mOnTabChangedListener = listener;
    }

    /**
     * Returns the Fragment associated with the given tag.
     * Can be null if no tab has this tag or its fragment has not been created yet.
     *
     * @return The fragment
     */
    public Fragment findFragmentByTag(String tag) {
        // Linear scan. If two tabs share a tag, the first one met in map order wins. A null tag
        // never matches.
        for (TabInfo tabInfo : mTabInfos.values()) {
            if (tag != null && tag.equals(tabInfo.tag)) {
                return tabInfo.fragment;
            }
        }
        return null;
    }


    /**
     * Returns the Fragment currently displayed by this TabManager.
     * Can be null if no tab has been selected yet.
     *
     * @return The fragment
     */
    public Fragment getActiveFragment() {
        final TabInfo lastTabInfo = mTabInfos.get(mLastTab);
        if (lastTabInfo != null) {
            return lastTabInfo.fragment;
        }
        return null;
    }

    /**
     * Returns the Fragment tag currently displayed by this TabManager.
     *
     * @return The tag
     */
    public String getActiveFragmentTag() {
        final TabInfo lastTabInfo = mTabInfos.get(mLastTab);
        if (lastTabInfo != null) {
            return lastTabInfo.tag;
        }
        return null;
    }

    @Override
    public void onTabSelected(TitleBar.Tab tab, FragmentTransaction ft) {
        if (mViewPager == null) {
            onTabSelectedNormal(tab, ft);
        } else {
            onTabSelectedPager(tab, ft);
        }
        // Updated after the fragment work is queued but before the title bar items are rebuilt and
        // listeners notified. getActiveFragment then already returns the new tab's fragment.
        mLastTab = tab;
        mPrixingActivity.invalidateTitleBarItems();
        if (mOnTabChangedListener != null) {
            mOnTabChangedListener.onTabSelected(tab);
        }
    }

    private void onTabSelectedNormal(TitleBar.Tab tab, FragmentTransaction ft) {
        final TabInfo tabInfo = mTabInfos.get(tab);
        // The fragment is created on first selection and added under its tag. Afterwards it is
        // only attached or detached, so the same instance and its state are kept between
        // selections.
        if (tabInfo.fragment == null) {
            tabInfo.fragment = Fragment.instantiate(mPrixingActivity.getProxy().getFragmentActivity(),
                    tabInfo.klass.getName(), tabInfo.args);
            ft.add(mContainerId, tabInfo.fragment, tabInfo.tag);
        } else {
            ft.attach(tabInfo.fragment);
        }
    }

    private void onTabSelectedPager(TitleBar.Tab tab, FragmentTransaction ft) {
        // The tab position doubles as the page index, because the adapter resolves pages through
        // getTabAt.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TitleBar.Tab tab, FragmentTransaction ft) {
        if (mViewPager == null) {
            onTabUnselectedNormal(tab, ft);
        } else {
            onTabUnselectedPager(tab, ft);
        }
        if (mOnTabChangedListener != null) {
            mOnTabChangedListener.onTabUnselected(tab);
        }
    }

    private void onTabUnselectedNormal(TitleBar.Tab tab, FragmentTransaction ft) {
        final TabInfo tabInfo = mTabInfos.get(tab);
        if (tabInfo.fragment != null) {
            ft.detach(tabInfo.fragment);
        }
    }

    /**
     * Nothing to undo here: the pager keeps its pages, and the next selection only moves the
     * current item.
     */
    private void onTabUnselectedPager(TitleBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(TitleBar.Tab tab, FragmentTransaction ft) {
        if (mOnTabChangedListener != null) {
            mOnTabChangedListener.onTabReselected(tab);
        }
    }

    /**
     * Called by PrixingActivity when a title bar item is selected
     *
     * @param item The title bar item
     * @return True if the event have been consumed
     */
    public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
        // The activity gets the first chance. The active fragment sees the item only when the
        // activity does not consume it.
        if (mPrixingActivity.onTitleBarItemSelected(item)) {
            return true;
        }
        return onTitleBarItemSelected(item);
    }

    /**
     * Forwards a title bar item selection to the active PrixingFragment
     *
     * @param item The title bar item
     * @return True if the event have been consumed
     */
    private boolean onTitleBarItemSelected(TitleBarItem item) {
        final Fragment activeFragment = getActiveFragment();
        if (activeFragment instanceof PrixingFragment) {
            PrixingFragment fragment = (PrixingFragment) activeFragment;
            if (fragment.hasTitleBarItems()) {
                return fragment.onTitleBarItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Called by PrixingActivity to create title bar items for both this PrixingActivity and PrixingFragments
     *
     * @param titleBar The title bar
     * @return True if some items have been created
     */
    public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
        boolean result = false;
        // This uses |= rather than || so that both the activity and the active fragment always get
        // to add their items.
        result |= mPrixingActivity.onCreateTitleBarItems(titleBar);
        result |= onCreateTitleBarItems(titleBar);
        return result;
    }

    /**
     * Creates title bar items from the active PrixingFragment
     *
     * @param titleBar The title bar
     * @return True if some items have been created
     */
    private boolean onCreateTitleBarItems(TitleBar titleBar) {
        final Fragment activeFragment = getActiveFragment();
        if (activeFragment instanceof PrixingFragment) {
            PrixingFragment fragment = (PrixingFragment) activeFragment;
            if (fragment.hasTitleBarItems()) {
                return fragment.onCreateTitleBarItems(titleBar);
            }
        }
        return false;
    }

    /**
     * Used as a callback when the user select a tab
     */
    public interface OnTabChangedListener {

        /**
         * Called when a tab has been selected
         */
        void onTabSelected(TitleBar.Tab tab);

        /**
         * Called when a tab is no more selected
         */
        void onTabUnselected(TitleBar.Tab tab);

        /**
         * Called when a tab has been re-selected
         */
        void onTabReselected(TitleBar.Tab tab);

    }

    /**
     * Holds how to build one tab's fragment. fragment stays null until it is found, instantiated
     * or restored.
     */
    private static final class TabInfo {
        final String tag;
        final Class<? extends Fragment> klass;
        final Bundle args;

        Fragment fragment;

        TabInfo(String tag, Class<? extends Fragment> fragmentClass, Bundle args) {
            this.tag = tag;
            this.klass = fragmentClass;
            this.args = args;
        }

    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The page index and the tab position are the same number, so the title bar must hold
            // a tab at this position. The instance is cached so getActiveFragment can return it.
            final TabInfo tabInfo = mTabInfos.get(mPrixingActivity.getTitleBar().getTabAt(position));
            if (tabInfo.fragment == null) {
                final FragmentActivity activity = mPrixingActivity.getProxy().getFragmentActivity();
                tabInfo.fragment = Fragment.instantiate(activity, tabInfo.klass.getName(), tabInfo.args);
            }
            return tabInfo.fragment;
        }

        @Override
        public int getCount() {
            return mTabInfos.size();
        }

        @Override
        protected void onFragmentRestore(Fragment fragment, int position) {
            super.onFragmentRestore(fragment, position);
            // Records the instance the adapter brings back for this position, so the cached
            // fragment is the one on screen. Title bar items are rebuilt because they may come
            // from it.
            final TabInfo tabInfo = mTabInfos.get(mPrixingActivity.getTitleBar().getTabAt(position));
            tabInfo.fragment = fragment;
            mPrixingActivity.invalidateTitleBarItems();
        }

    }

}
