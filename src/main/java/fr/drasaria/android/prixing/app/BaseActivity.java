/*
 * Base activity that forwards lifecycle, layout, title bar, input and service calls to one
 * PrixingActivityHelper created in onCreate. Lifecycle callbacks run the framework's super first
 * and the helper second, except onCreate, where the helper runs first. Touch, key-up, back and
 * view inflation give the helper the first chance to consume the event before the framework
 * handles it. Every intent sent through startActivity or startActivityForResult passes through
 * augmentIntent first. It also sends Google Analytics screen views and events through the
 * application's default tracker.
 */
package fr.drasaria.android.prixing.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.drasaria.android.prixing.widget.RootView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;

public abstract class BaseActivity extends AppCompatActivity implements PrixingActivity {
    /**
     * Assigned in onCreate; every forwarding method relies on onCreate having run, because the
     * field is null before that.
     */
    private PrixingActivityHelper mHelper;
    /**
     * Overwritten with the application's default tracker on each sendView or sendEvent call.
     */
    Tracker mTracker;

    @Override
    public void refreshAfterGPSRightPermissionsGranted() {
        // to be overridden when in need
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Requests other than 300 get only the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 300: GPS permission request
        if (requestCode == 300) {
            // Forwards to the helper rather than to this class's own
            // refreshAfterGPSRightPermissionsGranted, whatever grantResults contain.
            mHelper.refreshAfterGPSRightPermissionsGranted();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is built and its onCreate run before super.onCreate, so callbacks the
        // framework triggers from inside super.onCreate, such as onCreateView, already find
        // mHelper set.
        mHelper = new PrixingActivityHelper(this);
        mHelper.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mHelper.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper's onDestroy runs after the framework's own teardown.
        mHelper.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle getProperties() {
        return mHelper.getProperties();
    }

    @Override
    public void setHostContentView(int layoutResId) {
        // All three setHostContentView overloads pass straight to the helper instead of calling
        // setContentView here, so the helper decides how the layout is installed.
        mHelper.setHostContentView(layoutResId);
    }

    @Override
    public void setHostContentView(View view) {
        mHelper.setHostContentView(view);
    }

    @Override
    public void setHostContentView(View view, ViewGroup.LayoutParams params) {
        mHelper.setHostContentView(view, params);
    }

    @Override
    public void ensureLayout() {
        mHelper.ensureLayout();
    }

    @Override
    public boolean verifyLayout() {
        return mHelper.verifyLayout();
    }

    @Override
    public int createLayout() {
        return mHelper.createLayout();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mHelper.onContentChanged();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The helper gets the first chance to create each inflated view; a null result falls back
        // to the default inflation.
        final View view = mHelper.onCreateView(name, context, attrs);
        if (view != null) {
            return view;
        }
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public RootView getRootView() {
        return mHelper.getRootView();
    }

    @Override
    public TitleBar getTitleBar() {
        return mHelper.getTitleBar();
    }

    @Override
    public boolean dispatchTitleBarItemSelected(TitleBarItem aTitleBarItem) {
        return mHelper.dispatchTitleBarItemSelected(aTitleBarItem);
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem aTitleBarItem) {
        return mHelper.onTitleBarItemSelected(aTitleBarItem);
    }

    @Override
    public boolean dispatchCreateTitleBarItems(TitleBar aTitleBar) {
        return mHelper.dispatchCreateTitleBarItems(aTitleBar);
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar aTitleBar) {
        return mHelper.onCreateTitleBarItems(aTitleBar);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Title changes reach the helper only after the framework has applied them.
        mHelper.onTitleChanged(title, color);
    }

    @Override
    public void invalidateTitleBarItems() {
        mHelper.invalidateTitleBarItems();
    }

    @Override
    public void onBackPressed() {
        // A true result from onBack means the helper consumed the press, so the default back
        // handling is skipped.
        if (onBack()) {
            return;
        }
        try {
            // The framework's back handling can throw IllegalStateException once instance state
            // has been saved; the exception is swallowed, so the press does nothing.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    @Override
    public boolean onBack() {
        return mHelper.onBack();
    }

    @Override
    public void onGlobalLayout() {
        mHelper.onGlobalLayout();
    }

    @Override
    public int getTitleBarDimisserId() {
        return mHelper.getTitleBarDimisserId();
    }

    @Override
    public void toggleTitleBar() {
        mHelper.toggleTitleBar();
    }

    @Override
    public void lockTitleBar() {
        mHelper.lockTitleBar();
    }

    @Override
    public void unlockTitleBar() {
        mHelper.unlockTitleBar();
    }

    @Override
    public PrixingActivityProxy getProxy() {
        return mHelper.getProxy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch the helper consumes never reaches the normal dispatch.
        if (mHelper.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key-up event the helper handles never reaches the framework.
        if (mHelper.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void startActivity(Intent intent) {
        // The helper sees the intent before it is launched. The overloads that take an options
        // Bundle are not overridden here, so they skip this step.
        mHelper.augmentIntent(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mHelper.augmentIntent(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean startFeature(Feature aFeature) {
        return mHelper.startFeature(aFeature);
    }

    @Override
    public boolean startFeature(Feature aFeature, IntentExtrasAjuster aIntentAjuster) {
        return mHelper.startFeature(aFeature, aIntentAjuster);
    }

    @Override
    public int getLayoutStyle() {
        return mHelper.getLayoutStyle();
    }

    @Override
    public PrixingApplication getBeamy() {
        return mHelper.getBeamy();
    }

    @Override
    public RemoteImageLoader getImageLoader() {
        return mHelper.getImageLoader();
    }

    @Override
    public AsyncApiRunner getApiRunner() {
        return mHelper.getApiRunner();
    }

    @Override
    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mHelper.registerLocalReceiver(receiver, filter);
    }

    @Override
    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        mHelper.unregisterLocalReceiver(receiver);
    }

    @Override
    public Object getPrixingService(String name) {
        return mHelper.getPrixingService(name);
    }

    @Override
    public File getTempDir() {
        return mHelper.getTempDir();
    }

    @Override
    public void onDataChanged(Bundle data) {
        mHelper.onDataChanged(data);
    }

    @Override
    public void onApiErrorReceived(Bundle data) {
        mHelper.onApiErrorReceived(data);
    }

    @Override
    public boolean isCompatDestroyed() {
        return mHelper.isCompatDestroyed();
    }

    @Override
    public void onServiceUnavailable(Bundle data) {
        mHelper.onServiceUnavailable(data);
    }

    // GOOGLE ANALYTICS
    public void sendView(String _screenName) {

        // The tracker is fetched from the application on every call, which requires
        // getApplication() to return a PrixingApplication.
        mTracker = ((PrixingApplication) getApplication()).getDefaultTracker();
        // A screen name set on the tracker also applies to later hits it sends, including events
        // from sendEvent.
        mTracker.setScreenName(_screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public void sendEvent(final String category, final String action, final String label, final long value) {

        mTracker = ((PrixingApplication) getApplication()).getDefaultTracker();
        // No screen name is set here, so the event carries whatever screen name the tracker last
        // received from sendView.
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build()
        );

    }
}
