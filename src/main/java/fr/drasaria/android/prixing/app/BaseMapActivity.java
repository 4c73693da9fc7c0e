/*
 * Base activity for map screens that hands nearly every lifecycle, layout, title bar, navigation,
 * service and callback hook to one PrixingActivityHelper built in onCreate. For view inflation,
 * touch, key-up and back, the helper is asked first, and the superclass runs only if the helper
 * does not handle the event. When the location permission request with code 300 returns, the
 * helper refreshes first and then the subclass's refreshMapWithPermission runs. Every intent
 * started from here passes through the helper's augmentIntent before reaching the system. sendView
 * reports a screen view through the application's default analytics tracker.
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

/**
 * Activité destinée à accueillir une Map Google.
 * <br/>
 * Cette classe rafraîchit la carte une fois les droits GPS accordés
 */
public abstract class BaseMapActivity extends AppCompatActivity implements PrixingActivity {

  /**
   * Built in onCreate and used by almost every method below, so any of those methods called before
   * onCreate would hit a null helper.
   */
  private PrixingActivityHelper mHelper;

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Runs before the request code check, so the superclass also sees results for permission
    // requests other than the location one.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 300 : code de la demande de permission de localisation
    if (requestCode == 300) {
      // Runs whatever grantResults hold, so it also runs after a denial. The helper refreshes
      // before this activity's own refresh, so the map redraw sees the helper's updated state.
      mHelper.refreshAfterGPSRightPermissionsGranted();
      refreshAfterGPSRightPermissionsGranted();
    }
  }

  @Override
  public void refreshAfterGPSRightPermissionsGranted() {
    // Appelle refreshMapWithPermission une fois que les droits de localisation ont été accordés
    refreshMapWithPermission();
  }

  /**
   * Each concrete map screen implements this to redraw its map. It is reached only through
   * refreshAfterGPSRightPermissionsGranted, after the code 300 permission result.
   */
  protected abstract void refreshMapWithPermission();

  protected boolean isRouteDisplayed() {
    // Defaults to false, so a subclass must override it to report a displayed route.
    return false;
  }


  /******************************* Méthodes de cycle de vie **********************************/

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before mHelper.onCreate and before any other delegate, since every later call goes
    // through this instance.
    mHelper = new PrixingActivityHelper(this);
    mHelper.onCreate(savedInstanceState);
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
    mHelper.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    mHelper.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Bundle getProperties() {
    // The bundle comes from the helper, so its contents depend on what the helper gathered during
    // onCreate and onRestoreInstanceState.
    return mHelper.getProperties();
  }

  /**************************** Méthodes spécifiques au layout ****************************/

  @Override
  public void setHostContentView(int layoutResId) {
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
    // The helper gets the first chance to build each inflated view. A null result means it does
    // not handle that tag, so the platform factory builds it instead.
    View createdView = mHelper.onCreateView(name, context, attrs);
    if (createdView != null) {
      return createdView;
    }
    return super.onCreateView(name, context, attrs);
  }

  @Override
  public RootView getRootView() {
    return mHelper.getRootView();
  }

  /**************************** Méthodes de la barre de titre **************************/

  @Override
  public TitleBar getTitleBar() {
    return mHelper.getTitleBar();
  }

  @Override
  public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
    return mHelper.dispatchTitleBarItemSelected(item);
  }

  @Override
  public boolean onTitleBarItemSelected(TitleBarItem item) {
    return mHelper.onTitleBarItemSelected(item);
  }

  @Override
  public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
    return mHelper.dispatchCreateTitleBarItems(titleBar);
  }

  @Override
  public boolean onCreateTitleBarItems(TitleBar titleBar) {
    return mHelper.onCreateTitleBarItems(titleBar);
  }

  @Override
  public void invalidateTitleBarItems() {
    mHelper.invalidateTitleBarItems();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    mHelper.onTitleChanged(title, color);
  }

  /**************************** Méthodes diverses et variées *****************************/

  @Override
  public void onBackPressed() {
    // When the helper's onBack returns true, the back press is consumed and super.onBackPressed is
    // skipped, so the activity stays open. When it returns false, the platform's default back
    // behaviour runs.
    if (onBack()) {
      return;
    }
    super.onBackPressed();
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
    // A true result from the helper consumes the touch, and normal dispatch to the window and
    // views is skipped for that event.
    if (mHelper.dispatchTouchEvent(ev)) {
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Same short-circuit as for touches. The platform key-up handling runs only when the helper
    // returns false.
    if (mHelper.onKeyUp(keyCode, event)) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void startActivity(Intent intent) {
    // The helper may change the intent in place before the system reads it. startActivityForResult
    // below does the same, so both launch paths carry the same additions.
    mHelper.augmentIntent(intent);
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    mHelper.augmentIntent(intent);
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public boolean startFeature(Feature feature) {
    // Feature launching is entirely up to the helper. The boolean it returns is passed back to the
    // caller unchanged.
    return mHelper.startFeature(feature);
  }

  @Override
  public boolean startFeature(Feature feature, IntentExtrasAjuster adjuster) {
    return mHelper.startFeature(feature, adjuster);
  }

  @Override
  public int getLayoutStyle() {
    return mHelper.getLayoutStyle();
  }

  @Override
  public boolean isCompatDestroyed() {
    return mHelper.isCompatDestroyed();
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

  // --- LOCAL RECEIVER ----------------------------------------------------------------------------------------------------------------------
  @Override
  public void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
    // Registration and removal both go through the helper, so any receiver added here should be
    // removed with unregisterLocalReceiver.
    mHelper.registerLocalReceiver(broadcastReceiver, intentFilter);
  }

  @Override
  public void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
    mHelper.unregisterLocalReceiver(broadcastReceiver);
  }

  // --- SERVICE -----------------------------------------------------------------------------------------------------------------------------

  @Override
  public Object getPrixingService(String serviceName) {
    return mHelper.getPrixingService(serviceName);
  }

  @Override
  public File getTempDir() {
    return mHelper.getTempDir();
  }

  // --- CALLBACKS ---------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onDataChanged(Bundle dataBundle) {
    // The data, API error and service-unavailable callbacks all pass their bundle to the helper,
    // which decides how the screen reacts.
    mHelper.onDataChanged(dataBundle);
  }

  @Override
  public void onApiErrorReceived(Bundle dataBundle) {
    mHelper.onApiErrorReceived(dataBundle);
  }

  @Override
  public void onServiceUnavailable(Bundle dataBundle) {
    mHelper.onServiceUnavailable(dataBundle);
  }

  public void sendView(String screenName) {
    // The cast requires the application class to be PrixingApplication; any other Application
    // would throw ClassCastException here.
    Tracker tracker = ((PrixingApplication) getApplication()).getDefaultTracker();
    // The screen name is set on the tracker itself, so later hits sent through the same tracker
    // also carry this name until it is changed.
    tracker.setScreenName(screenName);
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }
}
