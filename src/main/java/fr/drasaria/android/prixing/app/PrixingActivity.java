/*
 * Declares the contract that the app's screens implement on top of PrixingContext: hosting content
 * views, a title bar and a root view, layout checks, back handling, and callbacks for service,
 * data and API-error bundles. It also holds shared intent action and extra names, keys of the
 * properties bundle, and constants for modal and layout styles. Feature links each menu entry to a
 * button resource id, the Activity class to start and, for some entries, an IntentExtrasAjuster
 * that adds extras to the launch intent. startFeature takes a Feature and, in one form, an extra
 * adjuster.
 */
package fr.drasaria.android.prixing.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.BonusListActivity;
import fr.drasaria.android.prixing.CataloguesActivity;
import fr.drasaria.android.prixing.CategoriesListActivity;
import fr.drasaria.android.prixing.FidelityCardsListActivity;
import fr.drasaria.android.prixing.HelpActivity;
import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.ListsActivity;
import fr.drasaria.android.prixing.LocateMyselfActivity;
import fr.drasaria.android.prixing.OffersActivity;
import fr.drasaria.android.prixing.PreferencesListActivity;
import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.android.prixing.ShopsActivity;
import fr.drasaria.android.prixing.widget.RootView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.UserActivity;
import fr.drasaria.beamy.scanner.ScanActivity;

public interface PrixingActivity extends PrixingContext {
    /**
     * Prefixes for action and extra names; the extra constants below spell out the same prefix in
     * full.
     */
    final static String SUFFIX_ACTION = "fr.drasaria.beamy.action.";
    final static String SUFFIX_EXTRA = "fr.drasaria.beamy.extra.";

    /**
     * Keys for values read from the Bundle returned by getProperties.
     */
    public static final String PROPERTY_HAS_APPLICATION_MENU = "prixingProperty:hasApplicationMenu";
    public static final String PROPERTY_IS_TITLE_BAR_VISIBLE = "prixingProperty:isTitleBarVisible";

    public static final String EXTRA_TITLE = "fr.drasaria.beamy.extra.TITLE";
    public static final String EXTRA_MODAL_STYLE = "fr.drasaria.beamy.extra.MODAL_STYLE";
    /**
     * Boolean extra that DeviceManager.requestCheckIn sets when it opens the shop picker.
     */
    public static final String EXTRA_SHOW_AS_MODAL = "fr.drasaria.beamy.extra.SHOW_AS_MODAL";

    public static enum Feature {
        /**
         * Placeholder with no button (-1) and no target Activity.
         */
        Unknown(-1, null),
        News(R.id.btn_menu_news, HomeActivity.class),
        Development(R.id.btn_menu_development, ProductActivity.class),
        Connect(R.id.btn_menu_my_profile, UserActivity.class),
        /**
         * Opens the same Activity as Connect, but its ajuster adds the VALIDATE_EMAIL flag to the
         * intent.
         */
        ValidEmail(R.id.btn_menu_valid_email, UserActivity.class, new ValidateEmailAdjuster()),
        Localize(R.id.btn_menu_my_position, LocateMyselfActivity.class),
        Scan(R.id.btn_menu_scan, ScanActivity.class),
        Promotions(R.id.btn_menu_prospectus, CataloguesActivity.class),
        Offers(R.id.btn_menu_offers, OffersActivity.class),
        FidelityCards(R.id.btn_menu_fidelity_cards, FidelityCardsListActivity.class),
        Lists(R.id.btn_menu_lists, ListsActivity.class),
        Shops(R.id.btn_menu_stores, ShopsActivity.class),
        Search(R.id.btn_menu_search, CategoriesListActivity.class),
        Settings(R.id.btn_menu_settings, PreferencesListActivity.class),
        Bonus(R.id.btn_menu_bonus, BonusListActivity.class),
        Help(R.id.btn_menu_help, HelpActivity.class);

        /**
         * Package-private fields set once by the constructors; ajuster stays null for entries
         * built with two arguments.
         */
        int buttonId;
        Class<? extends Activity> target;
        IntentExtrasAjuster ajuster;

        Feature(int buttonId, Class<? extends Activity> target) {
            this.buttonId = buttonId;
            this.target = target;
        }

        Feature(int buttonId, Class<? extends Activity> target, IntentExtrasAjuster ajuster) {
            this(buttonId, target);
            this.ajuster = ajuster;
        }
    }

    public interface ModalStyle {
        public static final int DEFAULT = 1;
        public static final int WITH_UP = 2;
    }

    public interface LayoutStyle {
        final public static int NONE = -1;
        final public static int PLAIN = 0;
        final public static int GROUPED = 1;
        final public static int LOGIN = 2;
    }

    /**
     * Callback that edits the extras of a launch intent; Feature entries may carry one, and
     * startFeature accepts one in its second form.
     */
    public interface IntentExtrasAjuster {
        public void adjustIntentExtras(Intent intent);
    }

    /**
     * A class nested in an interface is implicitly public and static; one instance is created for
     * ValidEmail.
     */
    public class ValidateEmailAdjuster implements IntentExtrasAjuster {
        @Override
        public void adjustIntentExtras(Intent intent) {
            intent.putExtra("fr.drasaria.beamy.extra.VALIDATE_EMAIL", true);
        }
    }

    public void onServiceUnavailable(Bundle bundle);
    public void onDataChanged(Bundle bundle);
    public void onApiErrorReceived(Bundle bundle);
    public void setHostContentView(View view);
    public void setHostContentView(View view, ViewGroup.LayoutParams params);
    public void setHostContentView(int resId);
    public PrixingActivityProxy getProxy();
    public TitleBar getTitleBar();
    public RootView getRootView();
    public void ensureLayout();
    /**
     * Declared without public, yet interface methods are public all the same.
     */
    boolean verifyLayout();
    public int getTitleBarDimisserId();
    public Bundle getProperties();
    public boolean onBack();
    public void refreshAfterGPSRightPermissionsGranted();
    public boolean startFeature(Feature feature);
    public boolean startFeature(Feature feature, IntentExtrasAjuster adjuster);
    public int getLayoutStyle();
    public void invalidateTitleBarItems();
    public void unlockTitleBar();
    public void lockTitleBar();
    public void toggleTitleBar();
    public void onGlobalLayout();
    public int createLayout();
    public boolean isCompatDestroyed();
    public boolean onCreateTitleBarItems(TitleBar titleBar);
    public boolean onTitleBarItemSelected(TitleBarItem titleBarItem);
    public boolean dispatchCreateTitleBarItems(TitleBar titleBar);
    public boolean dispatchTitleBarItemSelected(TitleBarItem titleBarItem);
}
