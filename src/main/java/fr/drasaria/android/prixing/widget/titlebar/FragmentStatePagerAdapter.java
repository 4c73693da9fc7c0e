package fr.drasaria.android.prixing.widget.titlebar;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * PagerAdapter whose pages are fragments. A page that leaves the pager is removed from the
 * FragmentManager and only its saved state is kept, so it comes back in the same state. The pager
 * state also records the fragments still attached; when it is restored, each of them is handed to
 * {@link #onFragmentRestore(Fragment, int)} so subclasses can pick up the instance in use.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private static final String STATE_SAVED_STATES = "savedStates";
    private static final String STATE_FRAGMENT_PREFIX = "fragment:";

    private final FragmentManager mFragmentManager;

    /**
     * Operations queued between startUpdate and finishUpdate, committed as one.
     */
    private FragmentTransaction mCurTransaction;

    /**
     * Saved state of the pages that were removed, by position. Null where there is none.
     */
    private final ArrayList<Fragment.SavedState> mSavedStates = new ArrayList<Fragment.SavedState>();

    /**
     * Fragment of each page currently in the pager, by position. Null where there is none.
     */
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    private Fragment mPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Returns the fragment for the page at the given position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Called for each fragment found in the restored pager state, with its page position. The
     * fragment is the one the FragmentManager restored, not one returned by getItem.
     */
    protected void onFragmentRestore(Fragment fragment, int position) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page already in place (for example, restored) is reused.
        if (position < mFragments.size()) {
            final Fragment fragment = mFragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        final Fragment fragment = getItem(position);
        if (position < mSavedStates.size()) {
            final Fragment.SavedState savedState = mSavedStates.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // Only the primary page shows its menu and counts as visible to the user.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        while (mSavedStates.size() <= position) {
            mSavedStates.add(null);
        }
        mSavedStates.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        if (fragment == mPrimaryItem) {
            mPrimaryItem = null;
        }
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mPrimaryItem) {
            if (mPrimaryItem != null) {
                mPrimaryItem.setMenuVisibility(false);
                mPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (!mSavedStates.isEmpty()) {
            state = new Bundle();
            state.putParcelableArray(STATE_SAVED_STATES,
                    mSavedStates.toArray(new Fragment.SavedState[mSavedStates.size()]));
        }
        for (int i = 0; i < mFragments.size(); i++) {
            final Fragment fragment = mFragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                mFragmentManager.putFragment(state, STATE_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        final Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);

        mSavedStates.clear();
        mFragments.clear();

        final Parcelable[] savedStates = bundle.getParcelableArray(STATE_SAVED_STATES);
        if (savedStates != null) {
            for (Parcelable savedState : savedStates) {
                mSavedStates.add((Fragment.SavedState) savedState);
            }
        }

        for (String key : bundle.keySet()) {
            if (key.startsWith(STATE_FRAGMENT_PREFIX)) {
                final int position = Integer.parseInt(key.substring(STATE_FRAGMENT_PREFIX.length()));
                final Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    while (mFragments.size() <= position) {
                        mFragments.add(null);
                    }
                    fragment.setMenuVisibility(false);
                    mFragments.set(position, fragment);
                    onFragmentRestore(fragment, position);
                }
            }
        }
    }
}
