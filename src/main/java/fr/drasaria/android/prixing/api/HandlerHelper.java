/*
 * Provides Handler subclasses that react to API message ids. BasicHandler maps error ids to
 * Crouton notices on its activity. ProgressHandler runs those notices first, then opens a
 * non-cancelable progress dialog on api_init and closes it on errors or api_eof. The two Report
 * handlers add a notice showing the result text on api_result_ok, one with the dialog behaviour
 * and one without.
 */
package fr.drasaria.android.prixing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HoloProgressDialog;
import fr.drasaria.beamy.R;

public class HandlerHelper {
    /**
     * Uses the no-argument Handler constructor, so it must be created on a thread with a Looper,
     * and it handles messages on that thread.
     */
    public static class BasicHandler extends Handler {
        private PrixingActivity mActivity;

        public BasicHandler(PrixingActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // A null activity skips only these notices; subclasses still run their own switch
            // after super returns.
            if (mActivity == null) {
                return;
            }

            switch (msg.what) {
                case R.id.api_error:
                case R.id.api_error_credentials_exception:
                case R.id.api_error_object_not_found:
                    // For these ids, msg.obj must be a String holding the text to show; if it is
                    // null, nothing is shown.
                    if (msg.obj != null) {
                        Crouton.makeText(mActivity, (String) msg.obj, 2).show();
                    }
                    break;
                // These ids show fixed resource strings and ignore msg.obj.
                case R.id.api_error_internal:
                    Crouton.makeText(mActivity, R.string.api_error_internal, 2).show();
                    break;
                case R.id.api_error_io_exception:
                    Crouton.makeText(mActivity, R.string.api_error_no_network, 2).show();
                    break;
                case R.id.api_error_service_unavailable:
                    Crouton.makeText(mActivity, R.string.api_error_server_down, 2).show();
                    break;
            }
        }

        protected PrixingActivity getPrixingActivity() {
            return mActivity;
        }
    }

    public static class ProgressHandler extends BasicHandler {
        private Context mContext;
        private HoloProgressDialog mDialog;
        private String mMessage;

        public ProgressHandler(PrixingActivity activity, Context context) {
            this(activity, context, null);
        }

        public ProgressHandler(PrixingActivity activity, Context context, String message) {
            super(activity);

            mContext = context;
            mMessage = message;
        }

        private void showProgressDialog() {
            // Closing any previous dialog first keeps repeated api_init messages from stacking
            // dialogs.
            dismissProgressDialog();
            // show() throws BadTokenException when the window token is no longer valid, for
            // example while the activity is finishing; the dialog is then simply not shown.
            try {
                if (mMessage == null) {
                    // The default text is resolved once and kept in mMessage for later dialogs.
                    mMessage = mContext.getString(R.string.patientez);
                }
                mDialog = new HoloProgressDialog(mContext);
                mDialog.setMessage(mMessage);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }

        private void dismissProgressDialog() {
            try {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case R.id.api_init:
                    showProgressDialog();
                    break;
                case R.id.api_error:
                case R.id.api_error_internal:
                case R.id.api_error_object_not_found:
                case R.id.api_error_credentials_exception:
                case R.id.api_error_io_exception:
                case R.id.api_eof:
                    dismissProgressDialog();
                    break;
            }
        }
    }

    public static class ReportProgressHandler extends ProgressHandler {
        public ReportProgressHandler(PrixingActivity activity, Context context) {
            super(activity, context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // api_result_ok is not in ProgressHandler's dismiss list, so the dialog stays open
            // after this notice until api_eof or an error arrives.
            if (msg.what == R.id.api_result_ok) {
                if (msg.obj != null) {
                    Crouton.makeText(getPrixingActivity(), (String) msg.obj, 1).show();
                }
            }
        }
    }

    public static class ReportHandler extends BasicHandler {
        public ReportHandler(PrixingActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == R.id.api_result_ok) {
                if (msg.obj != null) {
                    Crouton.makeText(getPrixingActivity(), (String) msg.obj, 1).show();
                }
            }
        }
    }
}
