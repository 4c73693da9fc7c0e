/*
 * Base for the app's activities. In onCreate it requests a custom title bar unless told not to,
 * listens for a logged-out broadcast that finishes the activity, and keeps a reference to the
 * Beamy singleton. onResume restores the user and registers the title bar that a subclass places
 * in mTitleBar. It also sends the search key to the scanner and keeps at most one blocking
 * progress dialog open.
 */
package fr.drasaria.beamy.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.widget.TitleBar;

public class BaseActivity extends CapptainActivity {

    protected Beamy mBeamy;
    protected TitleBar mTitleBar;
    private ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The title feature is skipped when the launching intent carries a notitlebar extra or for
        // DashboardActivity. requestWindowFeature works only before content is set, so subclasses
        // must call super.onCreate before setContentView.
        if (extras == null || !extras.containsKey("notitlebar")) {
            if (!getClass().getName().equals("fr.drasaria.beamy.DashboardActivity")) {
                requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            }
        }
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mLoggedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.LOGGED_OUT"));
        mBeamy = Beamy.getInstance();
    }

    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onResume() {

        // A valid access token with no loaded user means the user is reloaded from preferences
        // before the screen shows.
        if (mBeamy.getApi().hasValidAccessToken() && !mBeamy.hasUser()) {
            mBeamy.getPreferences().restoreUser();
        }

        // mTitleBar stays null unless a subclass assigns it before onResume.
        if (mTitleBar != null) {
            mBeamy.registerTitleBar(mTitleBar);
            mTitleBar.updateLocation();
        }
        
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoggedOutReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                Intent intent = new Intent(getBaseContext(), ScanActivity.class);
                // CLEAR_TOP reuses an existing ScanActivity in the task and closes the activities
                // above it instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, ev);
                break;
        }
        return ret;
    }

    public void showIndeterminateProgressDialog(int messageId) {
        // Closing any previous dialog first keeps mDialog pointing at the only dialog shown.
        dismissIndeterminateProgressDialog();

        try {
            mDialog = new ProgressDialog(this);
            mDialog.setIcon(R.drawable.icon_small);
            mDialog.setMessage(getString(messageId));
            mDialog.setIndeterminate(true);
            // The dialog is not cancelable, so the back key cannot close it; only
            // dismissIndeterminateProgressDialog does.
            mDialog.setCancelable(false);
            mDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // the activity window is no longer valid; ignore
        }
    }

    public void dismissIndeterminateProgressDialog() {
        try {
            if ((mDialog != null) && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            // dialog no longer attached to a window; ignore
        } catch (final Exception e) {
            // ignore
        }
    }
    

}
