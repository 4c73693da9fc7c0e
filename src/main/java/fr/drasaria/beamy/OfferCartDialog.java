/*
 * Dialog listing cashback offers with checkboxes, from which the user picks a store to check in at
 * and confirms reimbursement of the checked offers. Toggling a checkbox flips the Offer's checked
 * flag in the shared list and calls updateUi. updateUi recounts the selection, rewrites the label
 * and button texts, and enables confirm only when at least one offer is checked and the user is
 * checked in. The check-in button hands off to StoreListActivity through CashbackActivity, and
 * confirm hands off to its startTicketProcessing; both close the dialog.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.type.Offer;
import fr.drasaria.beamy.type.Store;

import java.util.ArrayList;

public class OfferCartDialog extends Dialog {
	
	private Beamy mBeamy;
	private CashbackActivity mActivity;
	
	private TextView mLabel;
	private Button mCheckIn;
	private Button mConfirm;
	
	private ListView mListView;
	
	private ImageView mImage;
	private TextView mStoreName;
	private TextView mStoreAddress1;
	private TextView mStoreAddress2;
	
	private LinearLayout mStoreLayout;
	
	/**
	 * The same list is passed to the adapter, whose checkbox listener changes the checked flag of
	 * its elements.
	 */
	private ArrayList<Offer> mOffers;

	public OfferCartDialog(final CashbackActivity activity, ArrayList<Offer> offers) {
		super(activity);
		
		mActivity = activity;
		mOffers = offers;
		mBeamy = Beamy.getInstance();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offer_cart_dialog);

		mLabel = (TextView)findViewById(R.id.label);
		mCheckIn = (Button)findViewById(R.id.checkin);
		mConfirm = (Button)findViewById(R.id.confirm);
		
		mImage = (ImageView)findViewById(R.id.image);
		mStoreName = (TextView)findViewById(R.id.name);
		mStoreAddress1 = (TextView)findViewById(R.id.address);
		mStoreAddress2 = (TextView)findViewById(R.id.address2);
		
		mStoreLayout = (LinearLayout)findViewById(R.id.layout);
		
		mListView = (ListView)findViewById(R.id.listview);
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, StoreListActivity.class);
				i.putExtra("checkin", true);
				// Request code 2 sends the store-picking result back to CashbackActivity's
				// onActivityResult, not to this dialog.
				mActivity.startActivityForResult(i, 2);
				dismiss();
			}
		});
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mActivity.startTicketProcessing();
			}
		});
		
		mListView.setAdapter(new OfferAdapter(mActivity, mOffers));
        
        // Stretches the dialog to nearly full screen before the first updateUi.
        inflateDialog((LinearLayout)findViewById(R.id.main_layout));
        
        updateUi();
	}
	
	/**
	 * Sums the checked offers: two checked offers of value 150 and 200 give selected 2 and amount
	 * 350. These are passed with the currency of the last checked offer to the plural confirm
	 * text; the currency stays empty when nothing is checked.
	 */
	private void updateUi() {
		
		int amount = 0;
		int selected = 0;
		String currency = "";
		
		for (Offer o : mOffers)
			if (o.checked) {
				++selected;
				amount += o.getValue();
				currency = o.getCurrency();
			}

		boolean enable = false;
		
		// With 0 checked, confirm stays disabled; 1, or more than 1, selects the singular or the
		// multiple info text.
		switch (selected) {
		case 0:
			mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement0));
			break;
		case 1:
			enable = true;
			mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement1));
			break;
		default:
			enable = true;
			mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement2));
			break;
		}
		
		mCheckIn.setText(mActivity.getResources().getString((mBeamy.isUserCheckedIn() ? R.string.changer_magasin : R.string.choisir_magasin)));
		
		if (enable)
			mConfirm.setText(mActivity.getResources().getQuantityString(R.plurals.rembourser_offre, selected, String.valueOf(selected), Offer.getValueFormat(amount, currency)));
		else
			mConfirm.setText(mActivity.getResources().getString(R.string.aucune_offre));
		
		// Enabling and disabling happen only on a state change, so the 400 ms fade between alpha
		// 0.2 and 1 runs once per transition, and fillAfter keeps the final alpha.
		if (enable && mBeamy.isUserCheckedIn() && !mConfirm.isEnabled()) {
			mConfirm.setEnabled(true);
			AlphaAnimation alpha = new AlphaAnimation(0.2f, 1f);
			alpha.setDuration(400);
			alpha.setFillAfter(true);
			mConfirm.startAnimation(alpha);
		}
		else if ((!enable || !mBeamy.isUserCheckedIn()) && mConfirm.isEnabled()) {
			mConfirm.setEnabled(false);
			AlphaAnimation alpha = new AlphaAnimation(1f, 0.2f);
			alpha.setDuration(400);
			alpha.setFillAfter(true);
			mConfirm.startAnimation(alpha);
		}
		
		// Magasin info
		if (mBeamy.isUserCheckedIn()) {
			Store store = mBeamy.getCheckinStore();

			mBeamy.getImageLoader().load(mImage, store.getUrlLogo());
			mStoreName.setText(store.getName());
			mStoreAddress1.setText(store.getAddress());
			// The second address line is the zip followed by the city, e.g. zip 75001 and city
			// Lyon give "75001 Lyon".
			mStoreAddress2.setText(new StringBuilder(String.valueOf(store.getZip())).append(" ").append(store.getCity()).toString());
			mStoreLayout.setVisibility(View.VISIBLE);
		}
		else {
			mStoreLayout.setVisibility(View.GONE);
			mLabel.setText(mActivity.getResources().getString(R.string.info_remboursement0));
			mConfirm.setText(mActivity.getResources().getString(R.string.aucun_magasin));
		}
		
	}
	
	/**
	 * Sets a minimum size equal to the display width and height minus 10 pixels, so the dialog
	 * covers almost the whole screen; being static, it needs only the layout.
	 */
	public static void inflateDialog(LinearLayout layout) {
		WindowManager wm = (WindowManager)layout.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		layout.setMinimumWidth(display.getWidth() - 10);
		layout.setMinimumHeight(display.getHeight() - 10);
	}

	/**
	 * Binds each Offer to a row; getView inflates offer_list_cell itself instead of the layout
	 * given to super.
	 */
	class OfferAdapter extends ArrayAdapter<Offer> {

		Activity mContext;
		ArrayList<Offer> mContent;

		OfferAdapter(Activity context, ArrayList<Offer> content) {
			super(context, R.layout.list_separator, content);
			this.mContext = context;
			this.mContent = content;
		}

		private class ViewHolder {
			TextView title;
			TextView value;
			CheckBox check;
			ImageView image;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			ViewHolder holder;

			if (row == null) {
				holder = new ViewHolder();

				row = View.inflate(mContext, R.layout.offer_list_cell, null);

				holder.title = (TextView) row.findViewById(R.id.title);
				holder.value = (TextView) row.findViewById(R.id.value);
				holder.check = (CheckBox) row.findViewById(R.id.checkbox);
				holder.image = (ImageView) row.findViewById(R.id.image);

				// The listener is created once per inflated row and reads the offer from the
				// checkbox tag, which every bind resets, so a recycled row toggles the offer it
				// currently shows.
				holder.check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox)v;
						Offer offer = (Offer)v.getTag();
						offer.checked = !offer.checked;
						checkBox.setChecked(offer.checked);
						
						updateUi();
					}
				});
				
				row.setTag(holder);
			} 
			else {
				holder = (ViewHolder) row.getTag();
			}

			Offer offer = (Offer)getItem(position);
			
			holder.title.setText(offer.getTitle());
			holder.value.setText(offer.getValueFullFormat());
			// The checkbox state is restored from the model on every bind, since recycled rows
			// still carry the state of their previous offer.
			holder.check.setChecked(offer.checked);
			holder.check.setTag(offer);

			mBeamy.getImageLoader().load(holder.image, offer.getUrlImage());

			return row;
		}
	}
}
