/*
 * Shows and edits the signed-in user's profile across three panels of a view flipper, with
 * mPanelNumber tracking which is shown: 1 is the password form, 2 the summary and 3 the edit form.
 * updateUi reloads the User from UserManager and pushes it into the summary labels and both forms.
 * Text watchers then re-run the validation helpers, which draw tick, cross or square icons and
 * enable the OK buttons. Requests go through the activity's API runner, and their messages reach
 * ApiHandler, which stores a returned user, shows or closes a progress dialog and flips back to
 * the summary when the request ends. A local DATA_CHANGED broadcast and onResume both trigger
 * updateUi.
 */
package fr.drasaria.beamy;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.text.TextWatcherAdapter;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.beamy.widget.MyViewFlipper;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends PrixingFragment<Void> {

    public static final String TAG = "ProfileActivity";
    public static final boolean DEBUG = false;

    /**
     * Boolean argument key; when it is true in the fragment arguments, onCreate opens the
     * email-confirmation dialog as soon as the fragment is created.
     */
    public static final String ARG_VALIDATE_EMAIL = "arg:validateEmail";

    private TextView mProfileEmailTextView, mProfileEmailValidateTextView;
    private TextView mProfileZipTextView, mProfileCityTextView;
    private TextView mProfileNewsLetterTextView, mProfileOffersTextView;

    private MyViewFlipper mViewFlipper;
    /**
     * Panel index counted from 1. Only animateToNextPanel and animateToPreviousPanel change it,
     * and each moves the flipper in step, so the two must stay in sync for onBackPressed and
     * ApiHandler's end-of-request step to land on the summary.
     */
    private int mPanelNumber;
    private FragmentActivity mActivity;
    private PrixingActivity mPrixingActivity;

    private EditText mEditFirstName, mEditLastName, mEditEmail, mEditCity, mEditCodePostal;
    private Button mEditButtonOk, mEditButtonCancel;
    /**
     * Progress dialog shared by both API handlers; an init message creates one only when none is
     * showing, so overlapping requests reuse a single dialog.
     */
    private ProgressDialog mDialog;
    /**
     * Last user read by updateUi; submitChanges takes the id and birth date from it, so updateUi
     * must have run before the edit form is submitted.
     */
    private User mUser;
    private CheckBox mEditNewsLetter, mEditOffers;
    private LinearLayout mPassLayout;
    private EditText mPass1, mPass2, mPass3;
    private Button mChangePassButtonCancel, mChangePassButtonOk;

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds the fragment, normally the main thread, which lets its callbacks touch views and
     * dialogs.
     */
    private ApiHandler mApiHandler = new ApiHandler();

    /**
     * Separate handler for the confirmation-email request; the end of that request opens the
     * resynchronisation prompt instead of changing panels.
     */
    private ApiHandlerEmailValidation mApiHandlerEmailValidation = new ApiHandlerEmailValidation();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_activity, container, false);

        mViewFlipper = (MyViewFlipper) view.findViewById(R.id.user_profile_viewflipper);
        // Moves from the first child to the second so the summary shows at start, matching the
        // mPanelNumber of 2 that onCreate sets before this runs.
        mViewFlipper.showNext();

        // Panel one - profil
        mProfileEmailTextView = (TextView) view.findViewById(R.id.profile_email_text_view);
        mProfileEmailValidateTextView = (TextView) view.findViewById(R.id.profile_email_validate_text_view);
        mProfileZipTextView = (TextView) view.findViewById(R.id.profile_zip_text_view);
        mProfileCityTextView = (TextView) view.findViewById(R.id.profile_city_text_view);
        mProfileNewsLetterTextView = (TextView) view.findViewById(R.id.profile_news_letter_text_view);
        mProfileOffersTextView = (TextView) view.findViewById(R.id.profile_offers_text_view);

        // Tapping the info row goes forward to the edit form (panel 3); updateUi then refills the
        // form from the stored user, dropping any edits that were not sent.
        view.findViewById(R.id.full_info_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                animateToNextPanel();
                updateUi();
            }
        });
        // The password row goes backward to the password form (panel 1); updateUi also clears the
        // three password fields.
        view.findViewById(R.id.full_pass_word_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                animateToPreviousPanel();
                updateUi();
            }
        });
        view.findViewById(R.id.profile_edit_profile_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                animateToNextPanel();
                updateUi();
                ((BaseActivity) getActivity()).sendView("Profil - Infos - Edition");
            }
        });
        view.findViewById(R.id.profile_edit_pass_word_image_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                animateToPreviousPanel();
                updateUi();
                ((BaseActivity) getActivity()).sendView("Profil - Infos - Edition Mot de passe");
            }
        });

        // Panel two - editer le profil
        mEditFirstName = (EditText) view.findViewById(R.id.user_firstname);
        mEditLastName = (EditText) view.findViewById(R.id.user_lastname);
        mEditEmail = (EditText) view.findViewById(R.id.user_email);
        mEditCodePostal = (EditText) view.findViewById(R.id.user_code_postale);
        mEditCity = (EditText) view.findViewById(R.id.user_ville);
        mEditNewsLetter = (CheckBox) view.findViewById(R.id.user_news_letter);
        mEditOffers = (CheckBox) view.findViewById(R.id.user_offers);


        // Shared by all five profile fields: any change redraws every validation icon and
        // recomputes the OK state, so the button reflects the whole form, not just the field being
        // edited.
        TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
            public void afterTextChanged(final Editable editable) {
                updateValidationWidgets();
                checkIfSubmitButtonEnabled();
            }
        };
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView,
                    final int position, final long id) {
                updateValidationWidgets();
                checkIfSubmitButtonEnabled();
            }

            public void onNothingSelected(final AdapterView<?> arg0) {
                updateValidationWidgets();
                checkIfSubmitButtonEnabled();
            }
        };

        mEditFirstName.addTextChangedListener(textWatcher);
        mEditLastName.addTextChangedListener(textWatcher);
        mEditCodePostal.addTextChangedListener(textWatcher);
        mEditCity.addTextChangedListener(textWatcher);
        mEditEmail.addTextChangedListener(textWatcher);

        mEditButtonCancel = (Button) view.findViewById(R.id.user_button_cancel);
        // Cancel returns from the edit form to the summary without sending anything; the fields
        // keep their text until the next updateUi reloads them.
        mEditButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                keyboardAction();
                animateToPreviousPanel();
            }
        });
        mEditButtonOk = (Button) view.findViewById(R.id.user_button_ok);
        // OK is enabled only while checkIfSubmitButtonEnabled passes, so submitChanges runs with
        // all five profile fields valid.
        mEditButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                keyboardAction();
                submitChanges();
            }
        });

        // layout change password
        mPassLayout = (LinearLayout) view.findViewById(R.id.user_pass_layout);
        mPass1 = (EditText) view.findViewById(R.id.user_pass1);
        mPass2 = (EditText) view.findViewById(R.id.user_pass2);
        mPass3 = (EditText) view.findViewById(R.id.user_pass3);

        // All three password fields share this watcher; a change in any of them refreshes every
        // icon, because the confirmation icon and check depend on the new password too.
        TextWatcherAdapter textWatcherPassWord = new TextWatcherAdapter() {
            public void afterTextChanged(final Editable editable) {
                updateValidationWidgetsPassWord();
                checkIfSubmitButtonEnabledPassWord();
            }
        };
        mPass1.addTextChangedListener(textWatcherPassWord);
        mPass2.addTextChangedListener(textWatcherPassWord);
        mPass3.addTextChangedListener(textWatcherPassWord);

        mChangePassButtonCancel = (Button) view.findViewById(R.id.change_password_button_cancel);
        // Cancel on the password form moves forward, from panel 1 back to the summary.
        mChangePassButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                keyboardAction();
                animateToNextPanel();
            }
        });
        mChangePassButtonOk = (Button) view.findViewById(R.id.change_password_button_ok);
        mChangePassButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                keyboardAction();
                submitChangesPassWord();
            }
        });

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity must be set before showConfirmEmailDialog below, which builds its dialog from
        // it.
        mActivity = getActivity();
        mPrixingActivity = getPrixingActivity();
        // The summary starts as panel 2; onCreateView's single showNext displays the matching
        // flipper child.
        mPanelNumber = 2;

        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_VALIDATE_EMAIL)) {
            showConfirmEmailDialog();
        }

        // Paired with the unregister in onDestroy, so the receiver lives for the fragment's whole
        // life rather than its view's; updateUi's getView check covers broadcasts that arrive
        // while there is no view.
        registerLocalReceiver(mDataChangedReceiver,
                new IntentFilter("fr.drasaria.beamy.intent.action.DATA_CHANGED"));
    }

    /**
     * Any local DATA_CHANGED broadcast reloads the whole UI from UserManager, which also resets
     * the edit form and clears the password fields.
     */
    private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateUi();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(mDataChangedReceiver);
    }

    @Override
    public void onResume() {
        // Refreshes on every resume so the summary reflects changes made while the fragment was
        // paused, then reports the screen view through the activity.
        super.onResume();
        updateUi();
        ((BaseActivity) getActivity()).sendView("Profil - Infos");
    }

    @Override
    public boolean onBackPressed() {
        // Back on either side panel returns to the summary and consumes the event; on the summary,
        // or any other value, the superclass decides. The default label sits between the cases,
        // but 3 still matches its own case.
        switch (mPanelNumber) {
            case 1:
                animateToNextPanel();
                break;
            default:
                return super.onBackPressed();

            case 3:
                animateToPreviousPanel();
                break;
        }

        return true;
    }

    /**
     * Reads the current User from UserManager and writes it into the summary labels, the edit form
     * and the password form. It returns early when there is no view, as when a broadcast arrives
     * outside the view's lifetime.
     */
    private void updateUi() {
        if (getView() == null) {
            return;
        }

        final UserManager userMgr = UserManager.get(getActivity());
        mUser = userMgr.getUser();

        // Null or empty values show " -" in the summary, here and for zip and city.
        if (TextUtils.isEmpty(mUser.getEmail())) {
            mProfileEmailTextView.setText(" -");
        } else {
            mProfileEmailTextView.setText(mUser.getEmail());
        }

        // An unconfirmed email gets a link-coloured action: without a birth date it opens the edit
        // form so the profile can be completed; with one it opens the dialog offering to resend
        // the confirmation email.
        if (!mUser.hasConfirmedEmail()) {
            if (mUser.getBirthDate() == null) {
                mProfileEmailValidateTextView.setText(getString(R.string.preferences_complete_profile));
                mProfileEmailValidateTextView.setTextColor(getResources().getColor(R.color.link_text));
                mProfileEmailValidateTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        animateToNextPanel();
                        updateUi();
                    }
                });
            } else {
                mProfileEmailValidateTextView.setText(getString(R.string.preferences_email_validate));
                mProfileEmailValidateTextView.setTextColor(getResources().getColor(R.color.link_text));
                mProfileEmailValidateTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showConfirmEmailDialog();
                    }
                });
            }
        } else {
            mProfileEmailValidateTextView.setText(getString(R.string.oui));
            mProfileEmailValidateTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        }
        if (TextUtils.isEmpty(mUser.getZip())) {
            mProfileZipTextView.setText(" -");
        } else {
            mProfileZipTextView.setText(mUser.getZip());
        }
        if (TextUtils.isEmpty(mUser.getCity())) {
            mProfileCityTextView.setText(" -");
        } else {
            mProfileCityTextView.setText(mUser.getCity());
        }

        if (mUser.isNewsLetter()) {
            mProfileNewsLetterTextView.setText(getString(R.string.oui));
        } else {
            mProfileNewsLetterTextView.setText(getString(R.string.non));
        }

        if (mUser.isOffers()) {
            mProfileOffersTextView.setText(getString(R.string.oui));
        } else {
            mProfileOffersTextView.setText(getString(R.string.non));
        }

        // Setting these texts fires the text watcher as each field fills, but the explicit calls
        // below run once every field is set, so the final icons and button state reflect the whole
        // form.
        mEditFirstName.setText(mUser.getFirstName());
        mEditLastName.setText(mUser.getLastName());
        mEditEmail.setText(mUser.getEmail());
        mEditCodePostal.setText(mUser.getZip());
        mEditCity.setText(mUser.getCity());
        if (mUser.isNewsLetter()) {
            mEditNewsLetter.setChecked(true);
        } else {
            mEditNewsLetter.setChecked(false);
        }
        if (mUser.isOffers()) {
            mEditOffers.setChecked(true);
        } else {
            mEditOffers.setChecked(false);
        }

        updateValidationWidgets();
        checkIfSubmitButtonEnabled();

        // change pass word
        mPass1.setText(null);
        mPass2.setText(null);
        mPass3.setText(null);

        // Users without a password have the user_pass_layout block and the first-password label
        // hidden; checkIfSubmitButtonEnabledPassWord then skips the first field's check for them.
        if (mUser.hasPassword()) {
            mPassLayout.setVisibility(View.VISIBLE);
            mPassLayout.invalidate();
        } else {
            mPassLayout.setVisibility(View.GONE);
            TextView text = (TextView) getView().findViewById(R.id.user_pass1_text_view);
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        checkIfSubmitButtonEnabledPassWord();
    }

    /**
     * Shown after the confirmation email is requested; its button fetches the user again with GET
     * v3/users through ApiHandler, which replaces the stored user when the response holds one.
     */
    private void dialogSynchro() {
        HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.preferences_email_validate_finish));

        builder.setPositiveButton(getString(R.string.synchronisation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        mPrixingActivity.getApiRunner().requestRails("GET", "v3/users",
                                mApiHandler);
                    }
                });

        builder.show();
    }

    private boolean isFirstNameValid() {
        if (mEditFirstName.getText().length() > 0) {
            return true;
        }
        return false;
    }

    private boolean isLastNameValid() {
        if (mEditLastName.getText().length() > 0) {
            return true;
        }
        return false;
    }

    private boolean isEmailValid() {
        return Helper.isEmailValid(mEditEmail.getText().toString());
    }

    /**
     * Zip and city both need at least three characters: "75" fails and "750" passes. The
     * characters themselves are not checked.
     */
    private boolean isCodePostalValid() {
        if (mEditCodePostal.getText().length() > 2) {
            return true;
        }
        return false;
    }

    private boolean isCityValid() {
        if (mEditCity.getText().length() > 2) {
            return true;
        }
        return false;
    }

    /**
     * Active means the field is non-empty; an empty field gets the neutral square icon rather than
     * a cross.
     */
    private boolean isPass1Active() {
        if (mPass1.getText().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Passwords need four or more characters: "abc" gets a cross and "abcd" a tick.
     */
    private boolean isPass1Valid() {
        if (mPass1.getText().length() >= 4) {
            return true;
        }
        return false;
    }

    private boolean isPass2Active() {
        if (mPass2.getText().length() > 0) {
            return true;
        }
        return false;
    }

    private boolean isPass2Valid() {
        if (mPass2.getText().length() >= 4) {
            return true;
        }
        return false;
    }

    /**
     * The confirmation must equal the new password in mPass2 exactly, so two empty fields count as
     * matching; the length rule on mPass2 still keeps OK disabled in that case.
     */
    private boolean isPass3Valid() {
        if (mPass3.getText().toString().equals(mPass2.getText().toString())) {
            return true;
        }
        return false;
    }

    /**
     * Raises the counter and slides the next child in from the right. The counter and the flipper
     * move together; changing one without the other would break onBackPressed and ApiHandler's
     * return to the summary.
     */
    private void animateToNextPanel() {
        mPanelNumber++;
        mViewFlipper.setInAnimation(AnimationHelper.inFromRightAnimation(null));
        mViewFlipper.setOutAnimation(AnimationHelper.outToLeftAnimation(null));
        mViewFlipper.showNext();
    }

    /**
     * Mirror of animateToNextPanel: lowers the counter and slides the previous child in from the
     * left.
     */
    private void animateToPreviousPanel() {
        mPanelNumber--;
        mViewFlipper.setInAnimation(AnimationHelper.inFromLeftAnimation(null));
        mViewFlipper.setOutAnimation(AnimationHelper.outToRightAnimation(null));
        mViewFlipper.showPrevious();
    }

    private void updateValidationWidgets() {
        mEditFirstName.setCompoundDrawablesWithIntrinsicBounds(0, 0, isFirstNameValid() ? R.drawable.tick
                : R.drawable.cross, 0);

        mEditLastName.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLastNameValid() ? R.drawable.tick
                : R.drawable.cross, 0);

        mEditEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, isEmailValid() ? R.drawable.tick
                : R.drawable.cross, 0);

        mEditCodePostal.setCompoundDrawablesWithIntrinsicBounds(0, 0, !isCodePostalValid() ? R.drawable.cross
                : R.drawable.tick, 0);

        mEditCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, isCityValid() ? R.drawable.tick
                : R.drawable.cross, 0);
    }

    /**
     * Each field shows a square while empty, then a tick or a cross. The confirmation icon waits
     * on mPass2 being non-empty, so typing only in the confirmation field keeps a square. Example:
     * mPass2 "abcd" and mPass3 "abc" give a tick and a cross.
     */
    private void updateValidationWidgetsPassWord() {
        mPass1.setCompoundDrawablesWithIntrinsicBounds(0, 0, isPass1Active() ? isPass1Valid() ? R.drawable.tick
                : R.drawable.cross : R.drawable.square, 0);

        mPass2.setCompoundDrawablesWithIntrinsicBounds(0, 0, isPass2Active() ? isPass2Valid() ? R.drawable.tick
                : R.drawable.cross : R.drawable.square, 0);

        mPass3.setCompoundDrawablesWithIntrinsicBounds(0, 0, isPass2Active() ? isPass3Valid() ? R.drawable.tick
                : R.drawable.cross : R.drawable.square, 0);
    }

    private void checkIfSubmitButtonEnabled() {
        mEditButtonOk.setEnabled(isFirstNameValid() && isLastNameValid()
                && isEmailValid() && isCodePostalValid() && isCityValid());
    }

    /**
     * Reads hasPassword from UserManager directly rather than from mUser. With a password all
     * three checks apply; without one the current password is not needed, so a new password "abcd"
     * with a matching confirmation enables OK while mPass1 is empty.
     */
    private void checkIfSubmitButtonEnabledPassWord() {
        final UserManager userMgr = UserManager.get(getActivity());
        if (userMgr.getUser().hasPassword()) {
            mChangePassButtonOk.setEnabled(isPass1Valid() && isPass2Valid() && isPass3Valid());
        } else {
            mChangePassButtonOk.setEnabled(isPass2Valid() && isPass3Valid());
        }
    }

    private void keyboardAction() {
    }

    /**
     * Closes the shared progress dialog if it is showing; any exception raised while closing it is
     * caught and dropped.
     */
    public void dismissProgressDialog() {
        try {
            if ((mDialog != null) && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the current password as pass1 and the new one as pass2; the confirmation stays local
     * and only gates the OK button. The reply goes to ApiHandler, whose end-of-request step
     * returns from panel 1 to the summary.
     */
    private void submitChangesPassWord() {
        try {
            JSONObject body = new JSONObject();
            body.put("pass1", mPass1.getText().toString());
            body.put("pass2", mPass2.getText().toString());

            mPrixingActivity.getApiRunner().requestRails("POST", "v2/users/update_password", body,
                    mApiHandler);

        } catch (JSONException e) {
            // If building the body fails, no request is sent and the exception is reported instead
            // of being shown to the user.
            mPrixingActivity.getBeamy().reportExceptionToCapptain(e);
        }
    }

    /**
     * Offers two actions: resend the confirmation email, answered by ApiHandlerEmailValidation, or
     * reload the user with GET v3/users, answered by ApiHandler.
     */
    private void showConfirmEmailDialog() {
        HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.preferences_email_validate_message));

        builder.setPositiveButton(getString(R.string.preferences_email_validate_renvoyer),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        mPrixingActivity.getApiRunner().requestRails("GET", "user/send_email_confirmation",
                                mApiHandlerEmailValidation);
                    }
                });

        builder.setNegativeButton(getString(R.string.synchronisation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        mPrixingActivity.getApiRunner().requestRails("GET", "v3/users", mApiHandler);
                    }
                });

        builder.show();
    }

    /**
     * Builds the PUT body for v3/users/<id> from the form. Names are trimmed, while email, zip and
     * city go as typed. The birth date cannot be edited here and comes from mUser in the API's
     * format, and the checkboxes become 1 or 0.
     */
    private void submitChanges() {
        try {
            JSONObject body = new JSONObject();
            body.put("first_name", mEditFirstName.getText().toString().trim());
            body.put("last_name", mEditLastName.getText().toString().trim());
            body.put("email", mEditEmail.getText().toString());
            body.put("birthdate", mUser.getBirthDateFormatApi());
            body.put("zip", mEditCodePostal.getText().toString());
            body.put("city", mEditCity.getText().toString());
            if (mEditNewsLetter.isChecked()) {
                body.put("newsletter", 1);
            } else {
                body.put("newsletter", 0);
            }
            if (mEditOffers.isChecked()) {
                body.put("offers", 1);
            } else {
                body.put("offers", 0);
            }

            mPrixingActivity.getApiRunner().requestRails("PUT", "v3/users/" + mUser.getIdUser(), body,
                    mApiHandler);

        } catch (JSONException e) {
            mPrixingActivity.getBeamy().reportExceptionToCapptain(e);
        }
    }

    /**
     * Handles the API runner's messages for profile, password and resync requests. Its what field
     * picks the step: init shows a progress dialog, a result stores a returned user, the end
     * closes the dialog and returns to the summary, and any other value closes the dialog and
     * reports the error.
     */
    private class ApiHandler extends Handler {
        public void handleMessage(final Message msg) {
            // Starts as an empty object, so has("user") is simply false when the bundle carries no
            // json entry.
            JSONObject response = new JSONObject();
            Bundle data;
            try {
                data = msg.getData();
                if ((data != null) && data.containsKey("json")) {
                    response = new JSONObject(data.getString("json"));
                }

                switch (msg.what) {
                    case R.id.api_result_ok:
                        if (response.has("user")) {
                            // Replaces the stored user with the server's copy through
                            // UserManager.login.
                            UserManager.get(mActivity).login(new User(response.getJSONObject("user")), false);
                        }
                        break;
                    case R.id.api_init:
                        // Only one progress dialog at a time: a new one is made only when none
                        // exists or the old one is hidden. The final false argument to
                        // ProgressDialog.show makes it impossible for the user to cancel.
                        if ((mDialog == null) || !mDialog.isShowing()) {
                            mDialog = ProgressDialog.show(mActivity, "",
                                    getString(R.string.synchronisation), true, false);
                        }
                        break;
                    case R.id.api_eof:
                        dismissProgressDialog();
                        // Once the request ends, whatever its outcome, the fragment returns to the
                        // summary from either side panel; on the summary nothing moves.
                        if (mPanelNumber == 3) {
                            animateToPreviousPanel();
                        } else if (mPanelNumber == 1) {
                            animateToNextPanel();
                        }
                        break;
                    default:
                        dismissProgressDialog();
                        mPrixingActivity.getBeamy().notifyError(mPrixingActivity, msg);
                }
            } catch (JSONException e) {
                // A malformed json string or user object is reported through the app's error
                // reporter.
                mPrixingActivity.getBeamy().reportError(mPrixingActivity, e);
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Handles the confirmation-email request: on init it shows a sending dialog, it ignores the
     * result, and at the end it closes the dialog and opens dialogSynchro so the user can reload
     * their profile.
     */
    private class ApiHandlerEmailValidation extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            try {
                switch (msg.what) {
                    case R.id.api_eof:
                        dismissProgressDialog();
                        dialogSynchro();
                        break;
                    case R.id.api_result_ok:
                        break;
                    case R.id.api_init:
                        if ((mDialog == null) || !mDialog.isShowing()) {
                            mDialog = ProgressDialog.show(mActivity, "",
                                    getString(R.string.preferences_email_validate_envoie), true, false);
                        }
                        break;
                    default:
                        mPrixingActivity.getBeamy().notifyError(mPrixingActivity, msg);
                }
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }
}
