/*
 * Base fragment that binds itself to its host activity: on attach it stores the activity as the
 * typed contract T, and on detach it drops it. It keeps a title-bar flag across recreation through
 * the saved-state bundle and tells the host PrixingActivity to rebuild its title-bar items when
 * that flag changes. It also notifies an activity that implements
 * PrixingFragmentLifecycleCallbacks after each view is created. The back-press and title-bar hooks
 * return false unless a subclass overrides them.
 */
package fr.drasaria.android.prixing.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;

public abstract class PrixingFragment<T> extends Fragment {

	public interface PrixingFragmentLifecycleCallbacks {
		public void onViewCreated(Fragment fragment, View view);
	}

	private static final String ARGS_HAS_TITLE_BAR_ITEMS = "internalArgs:hasTitleBarItems";

	private T mContract;
	private boolean mHasTitleBarItems;

	@Override
	public void onAttach(Activity activity) {
		// T is erased, so this cast checks nothing; an activity that does not implement the
		// contract fails only where the result of getContract is used.
		@SuppressWarnings("unchecked")
		T contract = (T) activity;
		mContract = contract;

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a recreated fragment has saved state; a new one keeps the default false.
		if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState;
			mHasTitleBarItems = bundle.getBoolean(ARGS_HAS_TITLE_BAR_ITEMS, false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the detached activity.
		mContract = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() instanceof PrixingFragmentLifecycleCallbacks) {
			((PrixingFragmentLifecycleCallbacks) getActivity()).onViewCreated(this, view);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle bundle = outState;
		bundle.putBoolean(ARGS_HAS_TITLE_BAR_ITEMS, mHasTitleBarItems);
	}

	public void setHasTitleBarItems(boolean hasTitleBarItems) {
		if (mHasTitleBarItems != hasTitleBarItems) {
			mHasTitleBarItems = hasTitleBarItems;
			// A hidden fragment skips the refresh, but the new value is still stored for later.
			if (!isHidden()) {
				getPrixingActivity().invalidateTitleBarItems();
			}
		}
	}

	public boolean hasTitleBarItems() {
		return mHasTitleBarItems;
	}

	public PrixingActivity getPrixingActivity() {
		return (PrixingActivity) getActivity();
	}

	public final T getContract() {
		return mContract;
	}

	public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	public void unregisterLocalReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	public PrixingApplication getBeamy() {
		return getPrixingActivity().getBeamy();
	}

	public boolean onBackPressed() {
		return false;
	}

	public boolean onCreateTitleBarItems(TitleBar titlleBar) {
		return false;
	}

	public boolean onTitleBarItemSelected(TitleBarItem item) {
		return false;
	}

}
