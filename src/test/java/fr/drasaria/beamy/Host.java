package fr.drasaria.beamy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import backend.BackEnd;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;

/**
 * Does the host's part for the tests and the start command: starts the stand-in back end on a
 * free loopback port and points the app's setting at it, runs the work that the program hands to
 * the job scheduler, and, after each test, forgets the program's singletons (and the local
 * broadcast manager, whose receivers would outlive their test) so that the next test starts on its
 * new application.
 */
public class Host extends ExternalResource {
    private static final String[] SINGLETONS = { "app.DeviceManager", "app.UserManager",
            "app.SynchronizationManager", "app.ListsSynchronizationManager", "app.ContentManager",
            "location.LocatorManager", "location.AsyncGeocoder", "service.SyncingManager",
            "net.PrixingConnectivityManager", "image.ImageLoader", "provider.DatabaseHandler",
            "legacy.MigrationManager", "android.support.v4.content.LocalBroadcastManager" };

    public BackEnd backEnd;

    @Override
    protected void before() throws Throwable {
        // The user has granted what the app asks for at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // Location services are on: GPS and network (Robolectric leaves the network provider off).
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // The device is on Wi-Fi (Robolectric's is on mobile data of no known kind, which the app
        // counts as slow: it then loads no picture from the network).
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        forgetSingletons(true);
        // In native graphics mode, the first use of a NIO buffer by the graphics library must be on
        // this thread: a picture decoded first on a loader's thread aborts the JVM (JniConstants).
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // The device plays the app's sounds (the scan's beep).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // The device's geocoding service answers from its address book.
        geocoder.AddressBookGeocoder.install(new File("stubs/geocoder/addresses.json"));
        backEnd = BackEnd.start(new File("stubs/backend/data.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DeviceManager.PREFS_API_BASE_URL, backEnd.baseUrl())
                .putString(DeviceManager.PREFS_IMAGE_SEARCH_BASE_URL, backEnd.baseUrl() + "web").commit();
    }

    @Override
    protected void after() {
        // Stopping the back end ends the app's requests of this test; their replies are then let
        // through here, so that none reaches the next test and makes a singleton of this one.
        backEnd.stop();
        try {
            waitFor(() -> false, 30);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Jobs.sWork.clear();
        forgetSingletons(false);
        // FileProvider keeps the roots that it found for its authority: folders of this test's application.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Forgets the program's singletons, or only those that hold another application than this
     * test's (made by a thread of an earlier test that ended late).
     */
    private static void forgetSingletons(boolean onlyStale) {
        try {
            for (String name : SINGLETONS) {
                for (Field field : Class.forName(name.startsWith("android") ? name : "fr.drasaria.android.prixing." + name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == field.getDeclaringClass()) {
                        field.setAccessible(true);
                        if (!onlyStale || isStale(field.get(null))) {
                            field.set(null, null);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isStale(Object singleton) throws IllegalAccessException {
        for (Field field : singleton == null ? new Field[0] : singleton.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(singleton);
            if (value instanceof Context && ((Context) value).getApplicationContext() != RuntimeEnvironment.getApplication()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the enqueued work, and the work that it enqueues, as the system's job scheduler would. */
    public static void runJobs() throws Exception {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!Jobs.sWork.isEmpty()) {
            Object[] work = Jobs.sWork.remove(0);
            Class<? extends Service> type = Class.forName(((ComponentName) work[0]).getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            onHandleWork.invoke(service.get(), work[1]);
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main thread run for a while, as loaders and requests answer from other threads. */
    public static void settle() throws InterruptedException {
        waitFor(() -> false, 100);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 2000);
    }

    /** Lets the main thread run until the condition holds (replies come on other threads). */
    private static void waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps an item of the screen's title bar as a user would: it must be shown, with a size. */
    public static void tapTitleBarItem(PrixingActivity activity, int id) {
        ViewGroup item = (ViewGroup) activity.getTitleBar().getViewForItem(activity.getTitleBar().findItem(id));
        View button = item.getChildAt(0);
        tap(button, "title bar item " + button.getResources().getResourceEntryName(id));
    }

    /** Taps the title bar's tab at the position (among the tabs) through its shown view. */
    public static void tapTab(PrixingActivity activity, int position) {
        View tab = ((ViewGroup) ((android.app.Activity) activity).findViewById(R.id.pi_tb_tabs_container)).getChildAt(position * 2);
        tap(tab, "tab " + position);
    }

    /** Clicks the view, which a user can only do when it is shown, with a size. */
    private static void tap(View view, String what) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(what + " not visible");
        }
        view.performClick();
    }

    /** The job scheduler of the host: keeps the work that the program enqueues for runJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> sWork = new ArrayList<Object[]>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            sWork.add(new Object[] { job.getService(), work.getIntent() });
            return super.enqueue(job, work);
        }
    }
}
