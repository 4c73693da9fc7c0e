/*
 * Shows a dialog in which the user ticks one or more error categories, optionally types a comment,
 * and sends a JSON error report. The constructor takes two parallel arrays: the category labels
 * and flags saying which categories need a comment. onCreate builds one checkbox row per label,
 * and each click updates mCheckedItems and the enabled state of the send button. On send,
 * sendErrorReport validates the input, builds the JSON, and posts it either through the activity's
 * API runner (when a Handler was given) or through PrixingHttpClient with the given AsyncCallback.
 * Validation errors appear in an in-dialog banner that slides in, stays briefly, then slides out.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.ParameterMap;

import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.view.animation.AnimationListenerAdapter;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportDialog extends Dialog {
    /**
     * Used both as the request path and as the value of its "p" query parameter in the HTTP
     * branch.
     */
    private static final String API_COMMAND = "error_report";

    /**
     * Keys of the report object: "errors" holds the labels of the checked categories and "info"
     * holds the trimmed-free comment text exactly as typed.
     */
    private static final String API_TYPE = "type";
    private static final String API_TARGET = "target";
    private static final String API_ERRORS = "errors";
    private static final String API_INFO = "info";
    /**
     * Form parameter that carries the serialized report in the HTTP branch.
     */
    private static final String API_JSON = "json";

    /**
     * Bundle keys for the construction values kept across
     * onSaveInstanceState/onRestoreInstanceState.
     */
    private static final String SAVE_TYPE = "save:type";
    private static final String SAVE_TARGET = "save:target";
    private static final String SAVE_ITEMS = "save:items";
    private static final String SAVE_NEED_TEXT = "save:need_text";

    /**
     * Tagged onto each checkbox so the shared click listener knows which index of mCheckedItems to
     * update.
     */
    private static class DataHolder {
        int position;
        public DataHolder(int anInt) {
            position = anInt;
        }
    }

    /**
     * Static Handler bound to the looper of the thread that initializes this class; it only delays
     * the banner's slide-out.
     */
    private static final Handler sHandler = new Handler();

    private PrixingActivity mActivity;
    private String mType;
    private String mTarget;
    private String[] mItems;
    /**
     * mNeedText[i] true means checking mItems[i] requires a non-empty comment; mCheckedItems is
     * rebuilt at the same length by initUI.
     */
    private boolean[] mNeedText;
    private boolean[] mCheckedItems;

    private TextView mFakeCrouton;

    private Button mSendButton;

    /**
     * The send path depends on which of these is set: a non-null mHandler uses the API runner,
     * otherwise mApiAsyncCallback receives the HTTP response.
     */
    private Handler mHandler;
    private AsyncCallback mApiAsyncCallback;

    /**
     * Arrays must be non-null and of equal length, or an IllegalStateException is thrown before
     * any field is set.
     */
    public ErrorReportDialog(PrixingActivity activity, String type, String target, String[] items, boolean[] needText, Handler handler) {
        super(activity.getProxy().getActivity(), R.style.Theme_Prixing_Dialog_Custom);
        if (items == null || needText == null || items.length != needText.length) {
            throw new IllegalStateException("Arrays must not be null and have the same exact size");
        }
        mActivity = activity;
        mType = type;
        mTarget = target;
        mItems = items;
        mNeedText = needText;
        mHandler = handler;
    }

    /**
     * Sets neither mHandler nor mApiAsyncCallback, so sending falls to the HTTP branch with a null
     * callback.
     */
    private ErrorReportDialog(PrixingActivity activity, String type, String target, String[] items, boolean[] needText) {
        super(activity.getProxy().getActivity(), R.style.Theme_Prixing_Dialog_Custom);
        if (items == null || needText == null || items.length != needText.length) {
            throw new IllegalStateException("Arrays must not be null and have the same exact size");
        }
        mActivity = activity;
        mType = type;
        mTarget = target;
        mItems = items;
        mNeedText = needText;
    }

    /**
     * Leaves mHandler null, so sendErrorReport always takes the PrixingHttpClient branch and
     * reports to asyncCallback.
     */
    public ErrorReportDialog(PrixingActivity activity, String type, String target, String[] items, boolean[] needText, AsyncCallback asyncCallback) {
        super(activity.getProxy().getActivity(), R.style.Theme_Prixing_Dialog_Custom);
        if (items == null || needText == null || items.length != needText.length) {
            throw new IllegalStateException("Arrays must not be null and have the same exact size");
        }
        mActivity = activity;
        mType = type;
        mTarget = target;
        mItems = items;
        mNeedText = needText;
        mApiAsyncCallback = asyncCallback;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        if (state == null) {
            state = new Bundle();
        }
        state.putString(SAVE_TYPE, mType);
        state.putString(SAVE_TARGET, mTarget);
        state.putStringArray(SAVE_ITEMS, mItems);
        state.putBooleanArray(SAVE_NEED_TEXT, mNeedText);
        return state;
    }

    /**
     * Reads back the keys written by onSaveInstanceState, so it expects a Bundle produced there.
     */
    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mType = savedInstanceState.getString(SAVE_TYPE);
        mTarget = savedInstanceState.getString(SAVE_TARGET);
        mItems = savedInstanceState.getStringArray(SAVE_ITEMS);
        mNeedText = savedInstanceState.getBooleanArray(SAVE_NEED_TEXT);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_report_error);
        mSendButton = (Button) findViewById(R.id.btn_ok);
        mSendButton.setOnClickListener(mOnSendClickListener);
        findViewById(R.id.btn_cancel).setOnClickListener(mOnCancelClickListener);
        mFakeCrouton = (TextView) findViewById(R.id.fake_crouton_view);

        initUI();
    }

    /**
     * Starts with every entry unchecked, adds one row per label in order, then disables the send
     * button because nothing is checked yet.
     */
    protected void initUI() {
        mCheckedItems = new boolean[mItems.length];
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup container = (ViewGroup) findViewById(R.id.checkboxes_container);
        for (int i = 0; i < mItems.length; i++) {
            mCheckedItems[i] = false;
            createItem(inflater, container, i);
        }
        handleSendButton();
    }

    /**
     * Row label and index tag go on the checkbox itself, which is what the click listener reads.
     */
    protected void createItem(LayoutInflater inflater, ViewGroup container, int counter) {
        View view = inflater.inflate(R.layout.snippet_checkbox_item, null);
        ((TextView) view.findViewById(R.id.item_checkbox)).setText(mItems[counter]);
        ((TextView) view.findViewById(R.id.item_checkbox)).setTag(new DataHolder(counter));
        ((TextView) view.findViewById(R.id.item_checkbox)).setOnClickListener(mOnClickCheckBoxListener);
        // Only the last row hides its divider, and INVISIBLE keeps its space; with 3 items, rows 0
        // and 1 show a divider and row 2 does not.
        view.findViewById(R.id.item_divider).setVisibility(counter < mItems.length - 1 ? View.VISIBLE : View.INVISIBLE);
        container.addView(view, counter);
    }

    /**
     * Collects the checked labels in item order and stops at the first checked item that needs a
     * comment when none was typed, then either sends and dismisses or shows the banner.
     */
    protected void sendErrorReport() {
        TextView editTextView = (TextView) findViewById(R.id.comment);

        String text = editTextView.getText().toString();
        String errorMsg = "";

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray checkedItemsArray = new JSONArray();
            for (int i = 0; i < mItems.length; i++) {
                if (mCheckedItems[i]) {
                    checkedItemsArray.put(mItems[i]);
                    // Example: if item 1 is checked, mNeedText[1] is true and the comment is
                    // empty, the message is formatted with mItems[1] and nothing is sent.
                    if (mNeedText[i] && text.length() == 0) {
                        errorMsg = getContext().getResources().getString(R.string.report_an_error_field_require_further_informations, mItems[i]);
                        // Nulling both objects makes every later put step skip, so control reaches
                        // showError.
                        checkedItemsArray = null;
                        jsonObject = null;
                        break;
                    }
                }
            }
            // An empty list of labels is left out instead of being sent as an empty array.
            if (checkedItemsArray != null && checkedItemsArray.length() > 0) {
                jsonObject.put(API_ERRORS, checkedItemsArray);
            }
            if (jsonObject != null && text.length() > 0) {
                jsonObject.put(API_INFO, text);
            }
            // Only content from the user counts here: type and target are added after this check,
            // so they alone never trigger a send. errorMsg stays "" unless the needs-comment check
            // set it.
            if (jsonObject != null && jsonObject.length() > 0) {
                jsonObject.put(API_TYPE, mType);
                jsonObject.put(API_TARGET, mTarget);
                if (mHandler != null) {
                    mActivity.getApiRunner().requestRails("POST", API_COMMAND, jsonObject, mHandler);
                } else {
                    ParameterMap params = PrixingHttpClient.obtainDefaultParameterMap(getContext());
                    params.add(API_JSON, jsonObject.toString());
                    PrixingHttpClient httpClient = new PrixingHttpClient(mActivity.getProxy().getActivity());
                    httpClient.post(API_COMMAND + "?p=" + API_COMMAND, params, mApiAsyncCallback);
                }
                // Dismisses right after the request is started, without waiting for its response.
                dismiss();
            } else {
                showError(errorMsg);
            }
        } catch (JSONException e) {
            // A JSON failure is only reported; the dialog stays open.
            PrixingApplication.getInstance().reportExceptionToCapptain(e);
        }
    }

    /**
     * Always replaces the text, but skips the animation while the banner is already visible, so
     * repeated errors do not restart it.
     */
    protected void showError(CharSequence errorMsg) {
        mFakeCrouton.setText(errorMsg);
        if (mFakeCrouton.getVisibility() == View.VISIBLE) return;
        int height = getContext().getResources().getDimensionPixelOffset(R.dimen.holo_dialog_title_height);
        // Slides the banner down from one dialog-title height above its position over 400 ms;
        // mInAnimationListener then schedules the slide-out.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
                , Animation.ABSOLUTE, -height, Animation.RELATIVE_TO_SELF, 0);
        mFakeCrouton.setVisibility(View.VISIBLE);
        animation.setInterpolator(Crouton.NOTIFICATION_ANIMATION_INTERPOLATOR);
        animation.setDuration(400);
        animation.setAnimationListener(mInAnimationListener);
        mFakeCrouton.startAnimation(animation);
    }

    protected void handleSendButton() {
        // Send is enabled only while at least one category is checked.
        mSendButton.setEnabled(isArrayContainingAnyTrue(mCheckedItems));
    }

    private View.OnClickListener mOnClickCheckBoxListener = new View.OnClickListener() {
        public void onClick(View view) {
            DataHolder data = (DataHolder) view.getTag();
            // Reads the checkbox's own new state rather than toggling, so the array always mirrors
            // the UI.
            mCheckedItems[data.position] = ((CheckBox) view).isChecked();
            handleSendButton();
        }
    };

    /**
     * Stops at the first true entry or at the last index, then returns that entry, so the last
     * element is checked by the return itself; [false,false,true] stops at 2 and returns true.
     */
    private static boolean isArrayContainingAnyTrue(boolean[] items) {
        int i = 0;
        while (i < items.length - 1 && !items[i]) {
            i++;
        }
        return items[i];
    }

    private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener mOnSendClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            sendErrorReport();
        }
    };

    private Animation.AnimationListener mInAnimationListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Holds the banner for 1300 ms after the slide-in, then slides it back up by the title
            // height over 400 ms.
            sHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    int height = getContext().getResources().getDimensionPixelOffset(R.dimen.holo_dialog_title_height);
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0
                            , Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -height);
                    animation.setInterpolator(Crouton.NOTIFICATION_ANIMATION_INTERPOLATOR);
                    animation.setDuration(400);
                    animation.setAnimationListener(mOutAnimationListener);
                    mFakeCrouton.startAnimation(animation);
                }
            }, 1300);
        }
    };

    private Animation.AnimationListener mOutAnimationListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE lets the next showError pass its visibility check and animate again.
            mFakeCrouton.setVisibility(View.GONE);
        }
    };
}
