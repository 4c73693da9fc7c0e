/*
 * Shows the user's coupon and transaction history from one loader query and lets them request a
 * payout of their balance. The list header shows the balance and a create button. The button leads
 * to a payment-type prompt, a low-balance notice or PaymentDialog. In PaymentDialog the user types
 * an amount, which is turned into hundredths and checked against MIN_VALUE and the balance. After
 * a confirmation step, sendPaymentOrder posts that amount. Both the refresh item and a payout
 * response store the returned rows and balance, then broadcast a data change; the list reloads on
 * resume or through onDataChanged.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.adapter.CouponsAdapter;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.text.TextWatcherAdapter;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.UserActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback for loader events and list row clicks.
 */
public class CouponsListFragment extends PrixingFragment<Void> implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	/**
	 * Lowest payout amount, in hundredths like the balance, because getValue scales the typed
	 * amount by 100. It is used by the create button check, the dialog validation and the min/max
	 * hint.
	 */
	private static final int MIN_VALUE = 1;

	private ListView mListView;
	private CouponsAdapter mCouponsAdapter;
	private View mHeader;
	private Button mButton;
	private StatefulView mStatefulView;
	private TitleBarItem mRefreshItem;
	private TextView mValueText;
	/**
	 * Set in onCreate; holds the user whose payment type and balance drive every payout check and
	 * the header text.
	 */
	private UserManager mUserManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so the title bar calls onCreateTitleBarItems for this fragment.
		setHasTitleBarItems(true);
		mUserManager = UserManager.get(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.coupons_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		// Inflated against the list only to resolve layout params and not attached; the list adds
		// it as a header below.
		mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.coupons_list_header, mListView, false);
		mValueText = (TextView) mHeader.findViewById(R.id.value);
		
		mButton = (Button) mHeader.findViewById(R.id.create);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: a missing payment type wins over a low balance, and
				// only a user passing both gets the amount dialog.
				if (!mUserManager.getUser().hasPaymentType()) {
					userPaymentDialog();
				} else if (mUserManager.getUser().getBalance() < MIN_VALUE) {
					moreMoneyDialog();
				} else {
					PaymentDialog dialog = new PaymentDialog(getActivity());
					dialog.show();
				}
			}
		});

		// Added before onLoadFinished sets the adapter, since older ListView versions reject
		// addHeaderView after setAdapter.
		mListView.addHeaderView(mHeader);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume so rows written while the fragment was paused appear.
		restartLoader();
		BaseActivity activity = (BaseActivity) getActivity();
		activity.sendView("Bons de réduction - Remboursements");
	}

	public void onDataChanged() {
		restartLoader();
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		// Kept so the refresh request handler can turn its loading indicator on and off.
		mRefreshItem = titleBar.add(R.id.tb_refresh, TitleBarItem.Type.Refresh);
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
		case R.id.tb_refresh:
			refreshTransactions();
			return true;
		}

		return super.onTitleBarItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Queries the transactions/coupons union and drops coupons whose status is "available". It
		// sorts with TransactionsCouponsQuery.ORDER because only the union's aliased columns
		// (status_order, updated_at) exist here.
		return new CursorLoader(getActivity(), PrixingContract.Transactions.CONTENT_UNION_COUPONS,
				null, "Coupons.status!=?", CouponsQuery.SELECTION_ARGS_AVAILABLE,
				TransactionsCouponsQuery.ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter is created lazily on the first load; restartLoader also reads its null state
		// to decide between initLoader and restartLoader.
		if (mCouponsAdapter == null) {
			mCouponsAdapter = new CouponsAdapter(getActivity());
			mListView.setAdapter(mCouponsAdapter);
		}

		// A null or empty result shows the empty state and hides the header, so the balance and
		// create button vanish with it.
		if (cursor == null || cursor.getCount() == 0) {
			mStatefulView.setState(StatefulView.State.Empty);
			mHeader.setVisibility(View.GONE);
		} else {
			mStatefulView.setState(StatefulView.State.Data);
			mHeader.setVisibility(View.VISIBLE);
		}

		mCouponsAdapter.swapCursor(cursor);
		// Seeing the list clears the notifications posted under ids -3 and -2.
		cancelTransactionsNotifications();
		cancelCouponsNotifications();
		updateBalanceValue();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For coupon rows the row id is Offers._id aliased as _id, so the offer screen opens with
		// its promo part hidden.
		Intent intent = new Intent(getActivity(), OfferActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", id);
		intent.putExtra("fr.drasaria.beamy.extra.OFFER_SHOW_PROMO", false);
		startActivity(intent);
	}

	/**
	 * Loader id 2 is shared by both branches. initLoader reuses a running loader on the first
	 * call, while restartLoader forces a fresh query once data has been shown.
	 */
	private void restartLoader() {
		LoaderManager lm = getActivity().getSupportLoaderManager();
		if (mCouponsAdapter == null) {
			lm.initLoader(2, null, this);
		} else {
			lm.restartLoader(2, null, this);
		}
	}

	private void refreshTransactions() {
		// The handler gets api_init, then api_result_ok with a "json" extra, then api_eof. A
		// missing extra leaves an empty object, so every has() check fails and nothing is saved.
		getBeamy().getApiRunner().requestRails("GET", "v3/transactions", new HandlerHelper.BasicHandler(getPrixingActivity()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject json = new JSONObject();
				try {
					Bundle data = msg.getData();
					if (data != null && data.containsKey("json")) {
						json = new JSONObject(data.getString("json"));
					}

					switch (msg.what) {
					// The init and end-of-request messages bracket the spinner on the refresh
					// item.
					case R.id.api_init:
						mRefreshItem.setLoading(true);
						break;
					case R.id.api_result_ok:
						if (json.has("transactions")) {
							// Each array is stored through the provider before its broadcast, so
							// listeners reload rows that already exist. Transactions are broadcast
							// with code 11 and coupons with code 10.
							PrixingContract.Transactions.saveJSONArrayFromApi(json.getJSONArray("transactions"),
									CouponsListFragment.this.getActivity().getContentResolver(),
									CouponsListFragment.this.getActivity());
							Synchronizer.sendDataChangedBroadcast(CouponsListFragment.this.getActivity(), 11);
						}
						if (json.has("coupons")) {
							PrixingContract.Coupons.saveJSONArrayFromApi(json.getJSONArray("coupons"),
									CouponsListFragment.this.getActivity().getContentResolver(),
									CouponsListFragment.this.getActivity(), true);
							Synchronizer.sendDataChangedBroadcast(CouponsListFragment.this.getActivity(), 10);
						}
						if (json.has("balance")) {
							// The server balance replaces the local one, is persisted, and the
							// header and create button follow at once.
							mUserManager.getUser().setBalance(json.getInt("balance"));
							mUserManager.saveUser();
							updateBalanceValue();
						}
						break;
					case R.id.api_eof:
						mRefreshItem.setLoading(false);
						break;
					}
				} catch (JSONException jsonException) {
					CouponsListFragment.this.getBeamy().reportExceptionToCapptain(jsonException);
				}

			}
		});
	}

	
	private void cancelTransactionsNotifications() {
		NotificationManager mgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(-3);
	}

	private void cancelCouponsNotifications() {
		NotificationManager mgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(-2);
	}
	
	private void moreMoneyDialog() {
		HoloDialogBuilder builder = new HoloDialogBuilder(getActivity());
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.paiement_balance_minimum);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private void userPaymentDialog() {
		HoloDialogBuilder builder = new HoloDialogBuilder(getActivity());
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.type_paiement_absent);
		builder.setPositiveButton(getString(R.string.dashboard_profil), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Sets the header balance text and enables the create button only for a positive balance. With
	 * MIN_VALUE at 1 and an int balance this matches the moreMoneyDialog threshold.
	 */
	private void updateBalanceValue() {
		mValueText.setText(FormatUtils.getValueFormat(mUserManager.getUser().getBalance()));
		mButton.setEnabled(mUserManager.getUser().getBalance() > 0);
	}

	/**
	 * Sends the amount in hundredths as a string parameter, for example 1250 for "12.5". A success
	 * stores the single returned transaction and the new balance; this handler has no init or
	 * end-of-request branches.
	 */
	private void sendPaymentOrder(int value) {
		Bundle params = new Bundle();
		params.putString("value", String.valueOf(value));

		getBeamy().getApiRunner().requestRails("POST", "v3/transactions", params,
				new HandlerHelper.ProgressHandler(getPrixingActivity(), getActivity()) {

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						JSONObject json = new JSONObject();
						try {
							Bundle data = msg.getData();
							if (data != null && data.containsKey("json")) {
								json = new JSONObject(data.getString("json"));
							}

							switch (msg.what) {
							case R.id.api_result_ok:
								if (json.has("transaction")) {
									PrixingContract.Transactions.saveJSONObjectFromApi(json.getJSONObject("transaction"),
											CouponsListFragment.this.getActivity().getContentResolver());
									Synchronizer.sendDataChangedBroadcast(CouponsListFragment.this.getActivity(), 11);
								}
								if (json.has("balance")) {
									mUserManager.getUser().setBalance(json.getInt("balance"));
									mUserManager.saveUser();
									updateBalanceValue();
								}
								break;
							}
						} catch (JSONException jsonException) {
							PrixingApplication.getInstance().reportExceptionToCapptain(jsonException);
						}

					}
				});
	}

	/**
	 * Collects and validates the payout amount, then hands it to verify for confirmation before
	 * any request is sent.
	 */
	private class PaymentDialog extends Dialog {
		private EditText mEditValue;

		public PaymentDialog(Activity activity) {
			super(activity, R.style.PopupDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.payment_dialog);
			
			TextView typeView = (TextView) findViewById(R.id.type);
			TextView minmaxView = (TextView) findViewById(R.id.minmax);
			mEditValue = (EditText) findViewById(R.id.value);
			final Button confirm = (Button) findViewById(R.id.submit);
			Button cancel = (Button) findViewById(R.id.cancel);

			UserManager userBase = UserManager.get(getActivity());
			// A payment type of "rib" shows the bank-transfer label; any other value shows the
			// PayPal label.
			typeView.setText(getString("rib".equals(userBase.getUser().getPaymentType()) ? R.string.paiement_par_virement : R.string.paiement_par_paypal));
			// Shows the allowed range, from MIN_VALUE up to the current balance, both formatted
			// the same way as the header.
			minmaxView.setText(getString(R.string.paiement_minmax, FormatUtils.getValueFormat(MIN_VALUE), FormatUtils.getValueFormat(mUserManager.getUser().getBalance())));
			
			mEditValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	// The keyboard Go action submits only when the value is already valid;
	            	// otherwise the event is left to the default handling.
	            	if (isValueValid() && actionId == EditorInfo.IME_ACTION_GO) {
	            		verify();
	                    return true;
	                }
	                
	                return false;
	            }
	        });
			
			mEditValue.addTextChangedListener(new TextWatcherAdapter() {
				@Override
				public void onTextChanged(CharSequence text, int start, int count, int after) {
					// Re-evaluated on every edit, so the confirm button tracks the typed amount.
					confirm.setEnabled(isValueValid());
				}
			});

			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					verify();
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			// Opens with the keyboard shown, because the dialog is only an amount field.
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		/**
		 * Shows a yes/no dialog with the formatted amount. Yes hides the keyboard, closes both
		 * dialogs and then sends getValue(), which the EditText still holds after dismissal.
		 */
		private void verify() {
			// ask confirmation before validating payment
			HoloDialogBuilder builder = new HoloDialogBuilder(getActivity());
			builder.setTitle(R.string.attention);
			builder.setMessage(getString(R.string.paiement_verification, FormatUtils.getValueFormat(getValue())));
			builder.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					dialog.dismiss();
					dismiss();

					sendPaymentOrder(getValue());
				}
			});
			builder.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();
		}

		/**
		 * Parses the text as a float and truncates its value times 100 to an int, for example
		 * "12.5" gives 1250. Empty or non-numeric text throws NumberFormatException and yields 0.
		 */
		private int getValue() {
			float f = 0;
			try {
				f = Float.valueOf(mEditValue.getText().toString());
			} catch (NumberFormatException ex) {
				return 0;
			}
			return (int) (f * 100.0f);
		}

		private boolean isValueValid() {
			int value = getValue();
			// Inclusive range MIN_VALUE to balance. With a balance of 1500, "15" gives 1500 and
			// passes, "16" gives 1600 and fails, and a returned 0 always fails.
			return value >= MIN_VALUE && value <= mUserManager.getUser().getBalance();
		}
	}

	/**
	 * Column, selection and sort definitions for coupon queries on the Offers and Coupons tables;
	 * this class itself reads only SELECTION_ARGS_AVAILABLE.
	 */
	public interface CouponsQuery {
		// @formatter:off
		String[] PROJECTION = {
				"Offers._id",
				"Coupons._id",
				"uuid",
				"comment",
				"status",
				"title",
				"value",
				"value_text",
				"url_img_small",
				"Coupons.updated_at",
				"is_soldout",
				"soon_soldout",
				"date_end",
				"is_selected",
				"eans",
				"scanned_ean",
				"scanned_image",
				"grace",
				"url_promo_img",
				"date_start" };
		
		String[] PROJECTION_COUNT = {
				"COUNT(*)"
		};
		
		String[] PROJECTION_SUM = {
				"SUM( value)"
		};
		
		/**
		 * Each index is a position in PROJECTION, so reordering that array means renumbering
		 * these.
		 */
		int OFFER_ID = 0;
		int COUPON_ID = 1;
		int UUID = 2;
		int COMMENT = 3;
		int STATUS = 4;
		int TITLE = 5;
		int VALUE = 6;
		int VALUE_TEXT = 7;
		int URL_IMAGE_PRODUCT_SMALL = 8;
		int UPDATED_AT = 9;
		int IS_SOLDOUT = 10;
		int SOON_SOLDOUT = 11;
		int DATE_END = 12;
		int IS_SELECTED = 13;
		int EANS = 14;
		int SCANNED_EAN = 15;
		int SCANNED_IMAGE = 16;
		int GRACE = 17;
		int URL_IMAGE_PROMO = 18;
		int DATE_START = 19;
		
		String ORDER = "status_order, Coupons.updated_at DESC, date_end DESC"; 
		// order by status_order, updated_at desc, date_end desc
		
		String SELECTION_SELECTED = "is_selected=1";
		String SELECTION_NOT_VIRTUAL = " AND virtual_coupons IS NULL";
		
		
		/**
		 * Dates are compared to Unix seconds from strftime('%s','now'), and grace counts days at
		 * 86400 seconds each. With grace 2, a coupon stays in range until 172800 seconds past
		 * date_end.
		 */
		String SELECTION_DATE_COUPONS 		= "(date_start< strftime('%s','now') "
										 + 			"AND date_end > strftime('%s','now') - grace*86400)";
		
		String SELECTION_DATE_OFFERS 		= "(date_start< strftime('%s','now') "
										+ 			"AND date_end > strftime('%s','now'))";
		
		/**
		 * Correlated subquery, true when the current offer has at least one coupon row.
		 */
		String SELECTION_WITH_COUPON 		= "EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id)";

		String SELECTION_STATUS_EQUAL = "Coupons.status=?";
		String SELECTION_STATUS_NOT_EQUAL = "Coupons.status!=?";

		/**
		 * AND binds tighter than OR, so offers with coupons use the grace window and offers
		 * without coupons use the strict window. A NULL status or one differing from the single
		 * selection arg also passes.
		 */
		String SELECTION_STATUS_1 		   	= "(" + SELECTION_DATE_COUPONS + " AND  "
										 	+ SELECTION_WITH_COUPON
										 	+ " OR "
										 	+ "(" + SELECTION_DATE_OFFERS
							    			+ " AND NOT " + SELECTION_WITH_COUPON + "))"
										 	+ " AND "
										 	+ "(status IS NULL OR status<>?)";
		
		
		/**
		 * Same date rule as SELECTION_STATUS_1, but it takes two status args that must both
		 * differ, for example SELECTION_ARGS_ACCEPTED_AND_PENDING.
		 */
		String SELECTION_STATUS_2 		   	= "(" + SELECTION_DATE_COUPONS + " AND  "
											 	+ SELECTION_WITH_COUPON
											 	+ " OR "
											 	+ "(" + SELECTION_DATE_OFFERS
								    			+ " AND NOT " + SELECTION_WITH_COUPON + "))"
											 	+ " AND "
											 	+ "(status IS NULL OR (status<>? AND status<>?))";
		
		/**
		 * The date rule alone, without any status filter or selection args.
		 */
		String SELECTION_DATE =  "(" + SELECTION_DATE_COUPONS + " AND  "
										 	+ SELECTION_WITH_COUPON
										 	+ " OR "
										 	+ "(" + SELECTION_DATE_OFFERS
							    			+ " AND NOT " + SELECTION_WITH_COUPON + "))";
		
		
		
		
		String[] SELECTION_ARGS_AVAILABLE 		   = {"available"};
		
		String[] SELECTION_ARGS_ACCEPTED_AND_PENDING 		   = {"accepted", "pending"};
		String[] SELECTION_ARGS_ACCEPTED_REJECTED_AND_PENDING  = {"accepted", "pending", "rejected"};
		String[] SELECTION_ARGS_ACCEPTED = {"accepted"};
	}
	
	/**
	 * Two projections for the halves of the union, with the same 12 columns in the same order so
	 * they line up. Transaction rows fill status_order with 10 and use an empty image, 0 date_end
	 * and 0 grace.
	 */
	public interface TransactionsCouponsQuery {
		// @formatter:off
		String[] PROJECTION_TRANSACTIONS = {
				"_id",
				"status",
				"comment",
				"reason",
				"payment_type",
				"value",
				"created_at",
				"updated_at",
				"10 as status_order",
				"'' AS url_img_small",
				"0 AS date_end",
				"0 AS grace"};

		/**
		 * Column 3 is title aliased as comment and column 4 is value_text as payment_type, filling
		 * the slots transactions use for reason and payment_type.
		 */
		String[] PROJECTION_COUPONS = {
				"Offers._id AS _id",
				"status",
				"comment",
				"title AS comment",
				"value_text AS payment_type",
				"value",
				"Coupons.created_at AS created_at",
				"Coupons.updated_at AS updated_at",
				"status_order AS status_order",
				"url_img_small",
				"date_end",
				"grace"};

		/**
		 * Positions in the union rows, with index 0 as _id. TITLE and VALUE_TEXT share 3 and 4
		 * with REASON and PAYMENT_TYPE, so the reader picks the name by row type.
		 */
		int STATUS = 1;
		int COMMENT = 2;
		int REASON = 3;
		int PAYMENT_TYPE = 4;
		int VALUE = 5;
		int CREATED_AT = 6;
		int UPDATED_AT = 7;
		int STATUS_ORDER = 8;
		int URL_IMAGE_PRODUCT_SMALL = 9;
		int DATE_END = 10;
		int GRACE = 11;
		int TITLE = 3;
		int VALUE_TEXT = 4;

		/**
		 * Every transaction row carries status_order 10, so it sorts against coupon rows by that
		 * value first, then by most recent update.
		 */
		String ORDER = "status_order, updated_at DESC";
	}
}
