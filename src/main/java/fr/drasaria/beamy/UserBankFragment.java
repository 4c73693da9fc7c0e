/*
 * Shows and edits a user's payout details in a three-panel flipper: a PayPal email editor, an
 * overview of the current IBAN/BIC, PayPal email and payment type, and a bank account (RIB)
 * editor. mPanelNumber mirrors which flipper child is visible and decides which endpoint
 * submitChanges posts to, so every flip must move it in step. Requests go through the activity's
 * API runner to ApiHandler, which after a successful update re-fetches the user, stores it through
 * UserManager and returns to the overview. updateUi then repaints every widget from that stored
 * user. While the email is unconfirmed, an overlay is shown, the panels are disabled, and
 * ApiHandlerEmailValidation handles the request that resends the confirmation email.
 */
package fr.drasaria.beamy;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.text.TextWatcherAdapter;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.beamy.widget.MyViewFlipper;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBankFragment extends PrixingFragment<Void> {
	@SuppressWarnings("unused")
	public static final String TAG = "UserBankActivity";
	public static final boolean DEBUG = false;
	private static final int CHECKS_DIGITS_LENGTH = 2;
	private static final int BANK_CODE_LENGTH = 5;
	private static final int BRANCH_CODE_LENGTH = 5;
	private static final int ACCOUNT_NUMBER_LENGTH = 11;

	private LinearLayout mHideLinearLayout;
	private Button mHideEmailValidate;
	
	/* ViewFlipper */
	private TextView mIbanLabel;
	private TextView mBicLabel;
	private TextView mShowEmailPaypal;
	private LinearLayout mShowFullRib;
	private LinearLayout mShowFullPaypal;
	private CheckBox mShowRibCheckBox;
	private CheckBox mShowPaypalCheckBox;
	private MyViewFlipper mViewFlipper;
	/* ViewFlipper */
	
	/* Paypal Panel */
	private EditText mEditPaypalEmail;
	private Button mEditPaypalButtonOk;
	private Button mEditPaypalButtonCancel;
	/* #Paypal Panel */

	/* UserBankAccountHelper stuff (RIB panel)*/
	private UserBankAccountHelper mUserBankAccountHelper;
	
	/* Edit panel */
	private Button mEditButtonOk;
	private Button mEditButtonCancel;
	/* #edit panel */
	/* #UserBankAccountHelper stuff*/

	private PrixingActivity mPrixingActivity;
	private FragmentActivity mActivity;
	/**
	 * Handles all three update requests and the follow-up user fetch. It is created at field init,
	 * so it is bound to the Looper of the thread that builds the fragment, and its callbacks run
	 * there.
	 */
	private ApiHandler mApiHandler = new ApiHandler();
	private User mUser;
	private Drawable mImageTick;
	private Drawable mImageCross;
	
	private ApiHandlerEmailValidation mApiHandlerEmailValidation = new ApiHandlerEmailValidation();
	/**
	 * Shared by both handlers. Each handler reuses a dialog that is already showing instead of
	 * stacking a second one, and dismissProgressDialog closes it.
	 */
	private ProgressDialog mDialog;
	
	/* Current panel number: 1 = paypal edit panel, 2 = overview, 3 = rib edit panel */
	private int mPanelNumber;
	/* Selected payment type (from the check boxes) */
	private String mShowPaymentType;
	
	public static UserBankFragment newInstance() {
		UserBankFragment ubf = new UserBankFragment();
		return ubf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_bank_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mHideLinearLayout = (LinearLayout) view.findViewById(R.id.user_bank_linear_layout);
		mHideEmailValidate = (Button) view.findViewById(R.id.bank_email_valide_button);
		
		// Start on the overview, which is what panel 2 means.
		mPanelNumber = 2;
		
		/* The flipper */
		mViewFlipper = (MyViewFlipper) view.findViewById(R.id.user_bank_viewflipper);
		// Child order is PayPal editor, overview, RIB editor, so one showNext from the first child
		// lands on the overview and matches mPanelNumber = 2.
		mViewFlipper.showNext();
		
		/* The TextViews with the format */
		mIbanLabel = (TextView) view.findViewById(R.id.label_iban);
		mBicLabel = (TextView) view.findViewById(R.id.label_bic);
		
		/* Show mail to paypal */
		mShowEmailPaypal = (TextView) view.findViewById(R.id.show_email_paypal_text_view);
		
		/* The checkboxes */
		mShowRibCheckBox = (CheckBox) view.findViewById(R.id.rib_check_box);
		mShowPaypalCheckBox = (CheckBox) view.findViewById(R.id.paypal_check_box);
		
		/* The layout with the RIB form */
		mShowFullRib = (LinearLayout) view.findViewById(R.id.full_iban_bank_text_view);
		
		/* The layout with the Paypal form */
		mShowFullPaypal = (LinearLayout) view.findViewById(R.id.full_paypal_layout);
	
		/* Edit RIB panel */
		mUserBankAccountHelper = new UserBankAccountHelper(view);
		// mUser is only assigned in updateUi, which first runs after this from onResume, so on the
		// first view it is still null here. updateUi passes the fresh user again.
		mUserBankAccountHelper.setUser(mUser);
		
		/* Buttons to submit or cancel edition */
		mEditButtonOk = (Button) view.findViewById(R.id.change_bank_button_ok);
		mEditButtonCancel = (Button) view.findViewById(R.id.change_bank_button_cancel);
		
		/* Edit Paypal panel */
		mEditPaypalEmail = (EditText) view.findViewById(R.id.email_paypal_edit_text); 
		mEditPaypalButtonOk = (Button) view.findViewById(R.id.change_paypal_button_ok);
		mEditPaypalButtonCancel = (Button) view.findViewById(R.id.change_paypal_button_cancel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		mPrixingActivity = getPrixingActivity();
		
		mImageTick = this.getResources().getDrawable(R.drawable.tick);
		mImageCross = this.getResources().getDrawable(R.drawable.cross);
		
		// Registered and unregistered in onCreate/onDestroy rather than with the view, so a
		// broadcast can arrive while no view exists. updateUi returns early in that case.
		registerLocalReceiver(mDataChangedReceiver, new IntentFilter(
				"fr.drasaria.beamy.intent.action.DATA_CHANGED"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLocalReceiver(mDataChangedReceiver);
	}
	
	/**
	 * Repaints from the stored user whenever a data-changed broadcast arrives.
	 */
	private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			updateUi();
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The resend button sits in the overlay shown for an unconfirmed email. Its positive
		// choice asks the server to resend the confirmation, and mApiHandlerEmailValidation
		// handles the reply.
		mHideEmailValidate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HoloDialogBuilder ad = new HoloDialogBuilder(mActivity);
				ad.setTitle(getString(R.string.attention));
				ad.setMessage(getString(R.string.preferences_email_validate_message));
				ad.setPositiveButton(
						getString(R.string.preferences_email_validate_renvoyer),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mPrixingActivity.getApiRunner().requestRails("GET", "user/send_email_confirmation", mApiHandlerEmailValidation);
							}
						});
				ad.setNegativeButton(getString(R.string.annuler),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				ad.show();
			}
		});
		
		mShowRibCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A CheckBox toggles itself before its click listener runs, so this undoes the
				// toggle. The box keeps its old state until the server confirms and updateUi sets
				// it from the stored payment type.
				mShowRibCheckBox.setChecked(!mShowRibCheckBox.isChecked());
				// A valid bank form leads to a confirm dialog that submits payment type rib from
				// the overview. Otherwise the user is offered to open the RIB editor, one panel to
				// the right.
				if (mUserBankAccountHelper.isEditFormValid()) {
					HoloDialogBuilder ad = new HoloDialogBuilder(mActivity);
					ad.setTitle(getString(R.string.preferences_banque_type));
					ad.setMessage(getString(R.string.preferences_banque_message_rib));
					ad.setPositiveButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Must be set before submitChanges, which posts
									// mShowPaymentType while mPanelNumber is 2.
									mShowPaymentType = "rib";
									submitChanges();
								}
							});
					ad.setNegativeButton(getString(R.string.annuler),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					ad.show();
				} else {
					HoloDialogBuilder ad = new HoloDialogBuilder(mActivity);
					ad.setTitle(getString(R.string.attention));
					ad.setMessage(getString(R.string.preferences_banque_message_rib_invalide));
					ad.setPositiveButton(
							getString(R.string.editer),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									animateToNextPanel();
									updateUi();
								}
							});
					ad.setNegativeButton(getString(R.string.annuler),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					ad.show();
				}
			}
		});
		mShowPaypalCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Undoes the automatic toggle, as for the RIB box.
				mShowPaypalCheckBox.setChecked(!mShowPaypalCheckBox.isChecked());

			    	// After the revert, isChecked is the state from before the click. The switch
			    	// to PayPal is therefore offered only when the typed email is valid and PayPal
			    	// was not already selected. Every other case shows the invalid-email dialog,
			    	// whose edit button flips left to the PayPal editor.
			    	if (isPaypalEmailValid() && !mShowPaypalCheckBox.isChecked()) {
						HoloDialogBuilder ad = new HoloDialogBuilder(mActivity);
						ad.setTitle(getString(R.string.preferences_banque_type));
						ad.setMessage(getString(R.string.preferences_banque_message_paypal));
						ad.setPositiveButton(
								getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										mShowPaymentType = "paypal";
										submitChanges();
									}
								});
						ad.setNegativeButton(getString(R.string.annuler),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						ad.show();
					} else {
						HoloDialogBuilder ad = new HoloDialogBuilder(mActivity);
						ad.setTitle(getString(R.string.attention));
						ad.setMessage(getString(R.string.preferences_banque_message_paypal_invalide));
						ad.setPositiveButton(
								getString(R.string.editer),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										animateToPreviousPanel();
										updateUi();
									}
								});
						ad.setNegativeButton(getString(R.string.annuler),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						ad.show();
					}
			}
		});
                
		// Clic sur Rib
		mShowFullRib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Overview to RIB editor: panel 2 becomes 3.
				animateToNextPanel();
				updateUi();
				((BaseActivity)getActivity()).sendView("Profil - Banque - Edition RIB");
			}
		});
		
		// Clic sur Paypal
		mShowFullPaypal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Overview to PayPal editor: panel 2 becomes 1.
				animateToPreviousPanel();
				updateUi();
				((BaseActivity)getActivity()).sendView("Profil - Banque - Edition PayPal");
			}
		});
		
		/* Clic on RIB panel OK button */
		mEditButtonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard first. submitChanges then posts the RIB form, because
				// mPanelNumber is 3 while this panel is shown.
				keyboardAction();
				submitChanges();
			}
		});
		
		/* Clic on RIB panel cancel button */
		mEditButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keyboardAction();
				// RIB editor back to the overview (3 to 2), repainted from the stored user.
				animateToPreviousPanel();
				updateUi();
			}
		});
		
		/* Key events in the paypal panel */
		mEditPaypalEmail.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// Also fires for the setText done in updateUi, so the tick/cross icon and the OK
				// button always follow the field's current text.
				updateValidationWidgetsPaypal();
				checkIfSubmitButtonEnabledPaypal();
			}
		});
		
		/* Clic on Paypal panel Ok button */
		mEditPaypalButtonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keyboardAction();
				// Posts the PayPal email, because mPanelNumber is 1 while this panel is shown.
				submitChanges();
			}
		});
		
		/* Clic on Paypal panel cancel button */
		mEditPaypalButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				keyboardAction();
				// PayPal editor back to the overview (1 to 2).
				animateToNextPanel();
				updateUi();
			}
		});
	}
	
	@Override
    public void onResume() {
	    super.onResume();

	    // First point where both the view exists and the user can be loaded, so updateUi does real
	    // work here.
	    updateUi();
	    ((BaseActivity)getActivity()).sendView("Profil - Banque");
	}
	
	@Override
	public boolean onBackPressed() {

		// Editor panels consume back and slide to the overview: panel 1 moves right, panel 3 moves
		// left. On the overview the parent class decides.
		switch (mPanelNumber) {
		case 1 :
			animateToNextPanel();
			return true;
		case 3 :
			animateToPreviousPanel();
			return true;
		default :
			return super.onBackPressed();
		}
	}
	
	private void keyboardAction() {
		// The PayPal field's window token serves for either editor, since views in the same window
		// share it.
		InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMgr.hideSoftInputFromWindow(mEditPaypalEmail.getWindowToken(), 0);
	}
	
	private void animateToNextPanel() {
		// The counter and the flipper move together. Callers keep mPanelNumber within 1 to 3,
		// because submitChanges and onBackPressed read it as the visible panel.
		mPanelNumber++;
		mViewFlipper.setInAnimation(AnimationHelper.inFromRightAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToLeftAnimation(null));
		mViewFlipper.showNext();
	}

	private void animateToPreviousPanel() {
		mPanelNumber--;
		mViewFlipper.setInAnimation(AnimationHelper.inFromLeftAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToRightAnimation(null));
		mViewFlipper.showPrevious();
	}
	
	private void updateUi() {
		// The receiver outlives the view, so calls made without a view are ignored.
		if (this.getView() == null)
			return;
		
		// Always reloads from UserManager, so the screen shows what was last stored, for example
		// after ApiHandler logs in the re-fetched user.
		mUser = UserManager.get(getActivity()).getUser();
		mUserBankAccountHelper.setUser(mUser);
		
		// Unconfirmed email shows the overlay with the resend button and disables the two editor
		// rows and both check boxes.
		if (!mUser.hasConfirmedEmail()){
			mHideLinearLayout.setVisibility(View.VISIBLE);
			enableViewFlipper(false);
		}else{
			mHideLinearLayout.setVisibility(View.GONE);
			enableViewFlipper(true);
		}
			
		
		/* Show info depending on paypal and rib validity */
		mIbanLabel.setText(isBankInfoValid() ? mUser.getBankIban() : "-");
		mBicLabel.setText(isBankInfoValid() ? mUser.getBankBic() : "-");
		
		/* Show paypal email */
		if (!TextUtils.isEmpty(mUser.getEmailPaypal()))
			mShowEmailPaypal.setText(mUser.getEmailPaypal());
		else
			mShowEmailPaypal.setText("-");
		
		// Replaces any choice left from a confirm dialog with the stored type. A value other than
		// empty, rib or paypal leaves both boxes as they were.
		mShowPaymentType = mUser.getPaymentType();
		 /* Update selected check box */
		 if(mShowPaymentType == null || mShowPaymentType.compareTo("") == 0 ){
			 mShowRibCheckBox.setChecked(false);
			 mShowPaypalCheckBox.setChecked(false);
			} else if ( mShowPaymentType.compareTo("rib") == 0 ) {
				mShowRibCheckBox.setChecked(true);
				mShowPaypalCheckBox.setChecked(false);
			} else if (mShowPaymentType.compareTo("paypal") == 0 ){
				mShowRibCheckBox.setChecked(false);
				mShowPaypalCheckBox.setChecked(true);
			}
		
		
		/* Update Paypal Panel */
		if (mUser.getEmailPaypal() != null && mUser.getEmailPaypal().compareToIgnoreCase("") != 0) {
			mEditPaypalEmail.setText(mUser.getEmailPaypal());
		}
		
		updateValidationWidgetsRib();
		checkIfSubmitButtonEnabledRib();
		
		updateValidationWidgetsPaypal();
		checkIfSubmitButtonEnabledPaypal();
	}
    /**
     * Locks or unlocks the overview's two rows that open the editors and the two payment-type
     * boxes.
     */
    private void enableViewFlipper(boolean to){
	mShowFullRib.setEnabled(to);
	mShowFullPaypal.setEnabled(to);
	mShowPaypalCheckBox.setEnabled(to);
	mShowRibCheckBox.setEnabled(to);
}
    
	
	private void checkIfSubmitButtonEnabledRib() {
	}
	
	private void checkIfSubmitButtonEnabledPaypal() {
		// OK in the PayPal panel is usable only while the typed email passes Helper.isEmailValid.
		mEditPaypalButtonOk.setEnabled(
			isPaypalEmailValid()
		);
	}

	private boolean isBankInfoValid() {
		if (mUser == null)
			return false;
		// Both fields must be non-null and non-empty, and a null user counts as invalid.
		return mUser.getBankIban() != null && mUser.getBankIban().length() > 0
					&& mUser.getBankBic() != null && mUser.getBankBic().length() > 0;
	}
	
	private boolean isFullNameValid() {
		if (mUser == null)
			return false;
		return !TextUtils.isEmpty(mUser.getFirstName()) && !TextUtils.isEmpty(mUser.getLastName());
	}
	
	private boolean isPaypalEmailValid() {
		return Helper.isEmailValid(mEditPaypalEmail.getText().toString());
	}
	
	private void updateValidationWidgetsRib() {
	}
	
	private void updateValidationWidgetsPaypal() {
		// Puts the icon at the right end of the field: a tick for a valid email, a cross
		// otherwise.
		mEditPaypalEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, isPaypalEmailValid() ? R.drawable.tick : R.drawable.cross, 0);
	}
	
	private void submitChanges() {
		// The endpoint follows the visible panel: 3 posts the RIB form, 1 the trimmed PayPal
		// email, and 2 the chosen payment type. Any other value sends nothing, and every request
		// reports to mApiHandler.
		try {
			/* Rib panel */
			if (mPanelNumber == 3) {
				JSONObject o = mUserBankAccountHelper.serializeFormToJson();
				mPrixingActivity.getApiRunner().requestRails("POST", "v2/users/update_sepa", o, mApiHandler);
			} else if (mPanelNumber == 1){
			/* Paypal panel */
				JSONObject o = new JSONObject();
				o.put("email_paypal", mEditPaypalEmail.getText().toString().trim());
				mPrixingActivity.getApiRunner().requestRails("POST", "v2/users/update_paypal_email", o, mApiHandler);
			} else if (mPanelNumber == 2) {
				JSONObject o = new JSONObject();
				o.put("payment_type", mShowPaymentType);
				mPrixingActivity.getApiRunner().requestRails("POST", "v2/users/update_payment_type", o, mApiHandler);
			}
		} catch (JSONException e) {
			// A JSON failure is reported and no request is sent.
			mPrixingActivity.getBeamy().reportExceptionToCapptain(e);
		}
	}
	
	/**
	 * Handles each exchange as init, result and eof messages. The flags carry the result to the
	 * eof step: mFromRails when the response had a message, and mRailsSuccess when that message
	 * was success_update.
	 */
	private class ApiHandler extends Handler {
		private boolean mRailsSuccess;
		private boolean mFromRails;
		
		@Override
		public void handleMessage(Message msg) {
			// An empty object is used when the message carries no json, so the has() checks below
			// still work.
			JSONObject jsonResponse = new JSONObject();
			try {
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					jsonResponse = new JSONObject(bundle.getString("json"));
				}
				
				switch (msg.what) {
					case R.id.api_init:
						// During the follow-up user fetch, the dialog from the update is still
						// showing and is reused, so only one spinner appears.
						if (mDialog == null || !mDialog.isShowing())
							mDialog = ProgressDialog.show(mActivity, "", getString(R.string.synchronisation), true, false);
						// Reset per exchange so flags from an earlier request do not carry over.
						mFromRails = false;
						mRailsSuccess = false;
						break;
					case R.id.api_eof:
						// Update accepted: fetch the user through this same handler. That second
						// exchange has no message, so it ends in the next branch, which closes the
						// dialog.
						if (mFromRails && mRailsSuccess) {
						      mPrixingActivity.getApiRunner().requestRails("GET", "v3/users", mApiHandler);

						} else if (!mFromRails) {
							dismissProgressDialog();
							updateUi();
							if (mPanelNumber == 3) {
								mPanelNumber = 2;
								mViewFlipper.showPrevious();
							} else if (mPanelNumber == 1) {
								mPanelNumber = 2;
								mViewFlipper.showNext();
							}
						} else {
							dismissProgressDialog();
							Crouton.makeText(mPrixingActivity, R.string.api_error_internal, 2).show();

							if (mPanelNumber == 3 ) {
								mPanelNumber = 2;
								mViewFlipper.showPrevious();
							} else if (mPanelNumber == 1) {
								mPanelNumber = 2;
								mViewFlipper.showNext();
							}
						}
						break;
					case R.id.api_result_ok:
						if (jsonResponse.has("message")) {
							// Any message marks an update response, and only the exact text
							// success_update counts as success.
							mFromRails = true;
							if (jsonResponse.getString("message").compareTo("success_update") == 0) {
								mRailsSuccess = true;
							} else {
								mRailsSuccess = false;
							}
						} else {
							mFromRails = false;
							try {
								// Without a message, the body is read as a user and stored via
								// login. A missing user key is reported, and the eof step still
								// runs.
								User user = new User(jsonResponse.getJSONObject("user"), true);
								UserManager.get(mActivity).login(user, false);								
							} catch (JSONException e) {
								mPrixingActivity.getBeamy().reportError(mPrixingActivity, e);
							}
						}
						break;
					default:
						// Any other message code is passed on as an error notice.
						mPrixingActivity.getBeamy().notifyError(mPrixingActivity, msg);
				}
			} catch (JSONException e) {
				mPrixingActivity.getBeamy().reportError(mPrixingActivity, e);
			} catch (WindowManager.BadTokenException e) {
				// The activity is no longer attached to a window
			}
		}
	}

	/**
	 * Does nothing when no dialog exists or it is hidden. Any exception from dismiss is swallowed,
	 * so handler code after the call still runs.
	 */
	public void dismissProgressDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Handles the resend-confirmation request: a spinner on init, and on eof a dialog offering to
	 * sync. The result body is never read.
	 */
	private class ApiHandlerEmailValidation extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case R.id.api_init:
						if (mDialog == null || !mDialog.isShowing())
							mDialog = ProgressDialog.show(mActivity, "", getString(R.string.preferences_email_validate_envoie), true, false);
						break;
					case R.id.api_eof:
						dismissProgressDialog();
						dialogSynchro();
						break;
					case R.id.api_result_ok:
						break;
					default:
						mPrixingActivity.getBeamy().notifyError(mPrixingActivity, msg);
				}
			} catch (WindowManager.BadTokenException e) {
				// The activity is no longer attached to a window
			}
		}		
	}
	
	private void dialogSynchro(){
		HoloDialogBuilder ad = new HoloDialogBuilder(mActivity);
		ad.setTitle(getString(R.string.attention));
		ad.setMessage(getString(R.string.preferences_email_validate_finish));
		ad.setPositiveButton(
				getString(R.string.synchronisation),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Sync starts only from this button.
						SynchronizationManager.get(mActivity).sync();
					}
				});
		ad.show();
	}
}
