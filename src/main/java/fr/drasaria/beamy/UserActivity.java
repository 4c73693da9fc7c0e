package fr.drasaria.beamy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import fr.drasaria.android.prixing.LoginActivity;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;

/**
 * The user's account. A signed-out (anonymous) user is sent to LoginActivity instead; a signed-in
 * user gets two tabs in one view pager: the profile and the bank details.
 */
public class UserActivity extends BaseActivity {
	// Public
	public static final String EXTRA_VALIDATE_EMAIL = "fr.drasaria.beamy.extra.VALIDATE_EMAIL";

	public static final String FRAGMENT_PROFILE = "fragment:profile";
	public static final String FRAGMENT_BANK = "fragment:bank";

	// Private
	private TabManager mTabManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The account screens need a signed-in user: the login flow takes over and this screen
		// closes.
		if (UserManager.get(this).isAnonymous()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		setHostContentView(R.layout.viewpager_activity);

		// Opened from the menu's "validate your email" item, the profile asks to confirm it.
		Bundle profileArgs = new Bundle();
		profileArgs.putBoolean(UserProfileFragment.ARG_VALIDATE_EMAIL, getIntent().getBooleanExtra(EXTRA_VALIDATE_EMAIL, false));

		// Tab order: 0 is the profile, 1 the bank details.
		mTabManager = new TabManager(this, R.id.view_pager);
		mTabManager.addTab(getTitleBar().newTab().setText(R.string.user_tab_profile), FRAGMENT_PROFILE, UserProfileFragment.class, profileArgs);
		mTabManager.addTab(getTitleBar().newTab().setText(R.string.user_tab_bank), FRAGMENT_BANK, UserBankFragment.class);
		getTitleBar().selectTabIfNecessary(getTitleBar().getTabAt(0));
	}

	@Override
	public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
		// Title-bar callbacks can arrive before onCreate builds the tab manager, or after a
		// signed-out start skipped it.
		return mTabManager != null && mTabManager.dispatchCreateTitleBarItems(titleBar);
	}

	@Override
	public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
		return mTabManager != null && mTabManager.dispatchTitleBarItemSelected(item);
	}

	@Override
	public boolean onBack() {
		// Both fragments flip back from their edit panels to their summary before leaving.
		if (super.onBack()) {
			return true;
		}
		if (mTabManager == null) {
			return false;
		}
		Fragment activeFragment = mTabManager.getActiveFragment();
		return activeFragment instanceof PrixingFragment && ((PrixingFragment) activeFragment).onBackPressed();
	}
}
