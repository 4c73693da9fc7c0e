/*
 * Robolectric tests that start the app as a device launcher would and check what follows.
 * Launcher.launch resolves the package's MAIN/LAUNCHER activity and runs it. It then advances the
 * main looper two seconds so the splash screen starts its successor, and builds that successor
 * from the started intent. The first and third tests go through it; the second queries the
 * categories provider directly.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.widget.RootView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void launcherHandsOverToHomeWithItsAppMenu() throws Exception {
        Activity home = Launcher.launch();

        assertEquals(HomeActivity.class, home.getClass());
        RootView root = (RootView) home.findViewById(R.id.pi_root_view);
        assertNotNull(root);
        // Both menu buttons are looked up through the RootView's menu, not the activity, so they
        // must live inside it.
        assertNotNull(root.getMenu().findViewById(R.id.btn_menu_scan));
        assertNotNull(root.getMenu().findViewById(R.id.btn_menu_lists));
    }

    @Test
    public void providerReadsTheShippedAssetsDatabase() {
        android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(fr.drasaria.android.prixing.provider.PrixingContract.Categories.CONTENT_URI,
                        new String[] { "name" }, null, null, null);
        assertNotNull(c);
        try {
            assertEquals(15, c.getCount()); // the product categories 1 to 8, then 201388 and its six shop categories
        } finally {
            c.close();
        }
    }

    /** The home screen asks to turn location services on only while one of them (GPS, network) is off. */
    @Test
    public void homeAsksForLocationServicesOnlyWhileOneIsOff() throws Exception {
        Launcher.launch();
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());

        android.location.LocationManager locations = (android.location.LocationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Only the network provider is switched off, which is enough to trigger the prompt.
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        Activity home = Launcher.launch();
        android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.home_turn_on_localization), shadowOf(prompt).getMessage().toString());
    }

    /** Does the host's part: starts the manifest's launcher and follows the splash screen's hand-over. */
    public static class Launcher {
        public static Activity launch() throws Exception {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("fr.drasaria.beamy");
            // The first resolved activity is taken; if none matches, get(0) throws.
            android.content.pm.ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication()
                    .getPackageManager().queryIntentActivities(main, 0).get(0);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(launcher, main).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // Robolectric records the intent instead of creating the activity, so it is built by
            // hand with that same intent and its extras.
            Intent next = shadowOf(splash).getNextStartedActivity();
            Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity shown = Robolectric.buildActivity(target, next).setup().get();
            // Runs tasks posted during setup, such as dialogs, before the caller inspects the
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            return shown;
        }
    }
}
