/*
 * Shows a grid of available cashback offers beside a horizontal cart strip, moving offers between
 * the two lists and storing cart membership as offer favorites in the preferences. On create it
 * fills both lists from the cached offers and the stored favorites, then asks the server for fresh
 * offers; the response handler replaces the available list, saves it and rebuilds the cart from
 * favorites again. The adapter wraps mAvailableOffers itself, so that list is only ever changed in
 * place and then followed by notifyDataSetChanged. Dialogs call addOfferToCart and
 * removeOfferFromCart, and startTicketProcessing hands the checked cart offers to the ticket
 * screen, whose OK result empties the cart.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.image.TicketProcessActivity;
import fr.drasaria.beamy.type.Offer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackActivity extends BaseListActivity implements OnItemClickListener {
	public static final String TAG = "CashbackActivity";
	public static final boolean DEBUG = false;

	private static final int DURATION = 500;
	private static final int RETURN_FROM_TICKET = 1;
	public static final int RETURN_FROM_CHECKIN = 2;
	private ArrayList<Offer> mCart;
	private ArrayList<Offer> mAvailableOffers;
	private OfferAdapter mOfferAdapter;
	private LinearLayout mCartLayout;
	private LinearLayout mCartMainLayout;
	private LinearLayout mConfirmLayout;
	private HorizontalScrollView mScrollView;
	private TextView mEmptyCart;
	private TextView mValueText;
	private TextView mCountText;
	/**
	 * Sum of getValue() over the cart; the displayed text may lag behind it while updateValue
	 * animates.
	 */
	private int mValue = 0;
	private GridView mGridView;
	private RelativeLayout mCartHeader;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashback_activity);
		initListComponents(new OnClickListener() {
			public void onClick(View v) {
				requestOffers();
			}
		});

		mGridView = (GridView) findViewById(R.id.gridview);
		mEmptyCart = (TextView) findViewById(R.id.cart_empty);
		mValueText = (TextView) findViewById(R.id.cart_value);
		mCountText = (TextView) findViewById(R.id.cart_count);
		mCartHeader = (RelativeLayout) findViewById(R.id.cart_header);
		mCartLayout = (LinearLayout) findViewById(R.id.cart_layout);
		mCartMainLayout = (LinearLayout) findViewById(R.id.cart_main_layout);
		mScrollView = (HorizontalScrollView) findViewById(R.id.cart_scroll);
		mConfirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);
		mGridView.setOnItemClickListener(this);
		ArrayList<Offer> offers = mBeamy.getDataHelper().loadOffers();
		// A copy is taken so mAvailableOffers can shrink as offers move into the cart while offers
		// stays complete for the offer_id lookup below.
		mAvailableOffers = (ArrayList<Offer>) offers.clone();
		mOfferAdapter = new OfferAdapter(this, mAvailableOffers);
		mGridView.setAdapter(mOfferAdapter);
		
		mCart = new ArrayList<Offer>();
		populateCartFromFavorites();

		mConfirmLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mCart.size() > 0) {
					new OfferCartDialog(CashbackActivity.this, mCart).show();
				}
			}
		});
		
		updateUi();
		
		requestOffers();
		
		// An offer_id of 0 means none was passed; otherwise the matching cached offer is opened in
		// a dialog, told whether it is not yet a favorite.
		long offerId = getIntent().getLongExtra("offer_id", 0);
		if (offerId > 0) {
			Offer offer = null;
			// No break, so if ids repeat the last match wins.
			for(Offer o:offers) {
				if(o.getId()==offerId) {
					offer = o;
				}
			}
			if(offer != null) {
				new OfferDialog(this, offer, !mBeamy.getPreferences().isOfferInFavorites(offerId)).show();
			}
		
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {

		
		case RETURN_FROM_TICKET:
			if(resultCode==Activity.RESULT_OK) {
				emptyCart();
			}
			break;
			
		case RETURN_FROM_CHECKIN:
			// Reopens the cart dialog whatever the result code was.
			new OfferCartDialog(this, mCart).show();
			break;
		}
	}

	
	/**
	 * Only cart offers marked checked are sent, as a JSON array string in the "offers" extra; with
	 * none checked no screen is started.
	 */
	public void startTicketProcessing() {
		try {
			JSONArray offers = new JSONArray();
			for (Offer o : mCart) {
				if(o.checked == true) {
					offers.put(o.toJSONObject());
				}
			}
			if(offers.length()>0) {
				Intent intent = new Intent(CashbackActivity.this, TicketProcessActivity.class);
				intent.putExtra("offers", offers.toString());
				startActivityForResult(intent, RETURN_FROM_TICKET);
			}
		} catch(JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
	}

	
	
	/**
	 * Favorites are cleared and re-added only for offers still present in the available list, so
	 * stale ids drop out; e.g. favorites {1,5} with available {1,2,3} give cart {1}, favorites
	 * {1}, available {2,3}. The total is set directly here, without animation.
	 */
	private synchronized void populateCartFromFavorites() {
		mCart.clear();
		mValue = 0;
		for(Offer o : mAvailableOffers) {
			if (mBeamy.getPreferences().isOfferInFavorites(o.getId())) {
				mCart.add(o);
			}
		}
		mBeamy.getPreferences().clearOfferFavorites();
		for(Offer o : mCart) {
			mBeamy.getPreferences().addOfferToFavorites(o.getId());
			mAvailableOffers.remove(o);
			mValue += o.getValue();
		}
		buildCartLayout(false);
		mValueText.setText(Offer.getValueFormat(mValue, null));
		mOfferAdapter.notifyDataSetChanged();
	}
	
	private synchronized void emptyCart() {
		mCart.clear();
		mBeamy.getPreferences().clearOfferFavorites();
		// Refill the list in place so the adapter keeps showing it
		mAvailableOffers.clear();
		mAvailableOffers.addAll(mBeamy.getDataHelper().loadOffers());
		mOfferAdapter.notifyDataSetChanged();
		mValue = 0;
		// With an empty cart, buildCartLayout hides the value text through updateUi, so mValueText
		// itself is not reset.
		buildCartLayout(false);
	}
	
	/**
	 * Moves the matching available offer into the cart, stores it as a favorite, appends it with a
	 * fade-in and animates the total upward.
	 */
	public synchronized void addOfferToCart(long offerId) {
		Offer offer = null;
		for(Offer o : mAvailableOffers) {
			if(o.getId() == offerId) {
				offer = o;
			}
		}
		if(offer != null) {
			mCart.add(offer);
			mAvailableOffers.remove(offer);
		}
		mOfferAdapter.notifyDataSetChanged();
		mBeamy.getPreferences().addOfferToFavorites(offer.getId());
		buildCartLayout(true);
		updateValue(offer.getValue(), true);
		
	}

	/**
	 * Moves the matching cart offer back to the available list, removes it from favorites, redraws
	 * the cart without animation and animates the total downward.
	 */
	public synchronized void removeOfferFromCart(long offerId) {
		Offer offer = null;
		for(Offer o : mCart) {
			if(o.getId() == offerId) {
				offer = o;
			}
		}
		if(offer != null) {
			mCart.remove(offer);
		}
		for(Offer o : mAvailableOffers) {
			if(o.getId() == offerId) {
				offer = o;
			}
		}
		if(offer != null) {
			mAvailableOffers.add(offer);
		}
		mOfferAdapter.notifyDataSetChanged();
		mBeamy.getPreferences().removeOfferFromFavorites(offer.getId());
		buildCartLayout(false);
		updateValue(offer.getValue(), false);
		
	}

	
	// Animates the displayed cart value towards its new total
	private void updateValue(final int value, final boolean add) {
		
		// mValue holds the new total at once; only the displayed text is animated from startValue.
		final int startValue = mValue;
		mValue = startValue + ((add) ? value : -value);
		(new CountDownTimer(DURATION, 20) {
			
			public void onTick(long millisUntilFinished) {
				// Ticks every 20 ms; e.g. value 300 with 200 ms elapsed gives delta 300*200/500 =
				// 120 shown on top of startValue.
				int delta = value * (DURATION - (int) millisUntilFinished) / DURATION;
				mValueText.setText(Offer.getValueFormat(startValue + ((add) ? delta : -delta), null));
			}
			
			public void onFinish() {
				// Shows the current total, which includes any later change.
				mValueText.setText(Offer.getValueFormat(mValue, null));
			}
		}).start();
	}
	
	
	private void updateUi() {
		if (mCart.size() > 0) {
			mCartMainLayout.setVisibility(View.VISIBLE);
			mCartHeader.setVisibility(View.VISIBLE);
			mEmptyCart.setVisibility(View.GONE);
			mValueText.setVisibility(View.VISIBLE);
			// Count text uses a plural resource chosen by cart size.
			mCountText.setText(getResources().getQuantityString(R.plurals.offres_disponibles, mCart.size(), mCart.size()));
		} else {
			mCartMainLayout.setVisibility(View.GONE);
			mCartHeader.setVisibility(View.GONE);
			mEmptyCart.setVisibility(View.VISIBLE);
			mValueText.setVisibility(View.GONE);
		}
		// Empty mode is chosen only when no available offers are left, independent of the cart.
		if(mAvailableOffers.size()==0) {
			setEmptyMode();
		} else {
			setNormalMode();
		}
	}

	
	/**
	 * Rebuilds every cart view from scratch on each call; with animate set only the last item
	 * fades in, which is the one addOfferToCart just appended.
	 */
	private void buildCartLayout(boolean animate) {
		updateUi();
		
		mCartLayout.removeAllViews();

		for (int i=0; i<mCart.size(); i++) {
			final Offer offer = mCart.get(i);
			View view = View.inflate(this, R.layout.offer_gallery_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			mBeamy.getImageLoader().load(image, offer.getUrlImage());
			if (i == mCart.size()-1 && animate) {
				view.setAnimation(AnimationHelper.fadeInLong(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
						mScrollView.smoothScrollTo(99999, 0);
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {}
				}));
			}
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cart items open the dialog with false, whereas grid items pass true.
					new OfferDialog(CashbackActivity.this, offer, false).show();
				}
			});
			mCartLayout.addView(view);
		}

	}

	private void requestOffers() {
		mBeamy.getApiRunner().requestRails("GET", "offers", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Stays an empty object when the message carries no json, so has("offers") is
				// false and nothing is replaced.
				JSONObject ret = new JSONObject();
				try {
					Bundle bundle = msg.getData();
					if (bundle != null && bundle.containsKey("json")) {
						ret = new JSONObject(bundle.getString("json"));
					}
					switch (msg.what) {
					case R.id.api_result_ok:
						if (ret.has("offers")) {
							synchronized(CashbackActivity.this) {
								mAvailableOffers.clear();
								JSONArray jsonOffers = ret.getJSONArray("offers");
								for (int i=0; i< jsonOffers.length(); i++) {
									mAvailableOffers.add(new Offer(jsonOffers.getJSONObject(i)));
								}
								mBeamy.getDataHelper().saveOffers(mAvailableOffers);
								// Also refreshes the cart and runs updateUi through
								// buildCartLayout, which is why this case returns instead of
								// breaking.
								populateCartFromFavorites();
							}
						}
						return;
					case R.id.api_init:
						// The loading state appears only when nothing cached is on screen.
						if(mAvailableOffers.size()==0) setLoadingMode();
						return;
						
					case R.id.api_eof:
						break;
					case R.id.api_error_internal:
					case R.id.api_error_io_exception:
						// Failure is shown only when no offers are listed; cached offers stay
						// visible otherwise.
						if(mAvailableOffers.size()==0) setFailMode();
						break;
					default:
						return;
					}
					
					updateUi();

				} catch (JSONException e) {mBeamy.reportExceptionToCapptain(e);}
			}

		});
	}
	



	
	/**
	 * Grid adapter over the same list object as mAvailableOffers; each cell is inflated from
	 * offer_cell and its views are cached in a ViewHolder tag for reuse.
	 */
	class OfferAdapter extends ArrayAdapter<Offer> {
		Activity mContext;
		ArrayList<Offer> mContent;

		OfferAdapter(Activity context, ArrayList<Offer> content) {
			super(context, R.layout.list_separator, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (rowView == null) {
				viewHolder = new ViewHolder();
				rowView = View.inflate(mContext, R.layout.offer_cell, null);
				viewHolder.title = (TextView) rowView.findViewById(R.id.title);
				viewHolder.value = (TextView) rowView.findViewById(R.id.value);
				viewHolder.rembourse = (TextView) rowView.findViewById(R.id.rembourse);
				viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			final Offer offer = (Offer) getItem(position);

			viewHolder.title.setText(offer.getTitle());
			viewHolder.value.setText(offer.getValueFormat());
			// Chooses the plural label when the offer value exceeds 100.
			viewHolder.rembourse.setText(getString((offer.getValue() > 100) ? R.string.rembourses : R.string.rembourse));
			mBeamy.getImageLoader().load(viewHolder.image, offer.getUrlImage());
			
			return rowView;
		}

		private class ViewHolder {
			TextView title;
			TextView value;
			TextView rembourse;
			ImageView image;
		}
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid items come from the available list, so the dialog opens with true.
		Offer offer = (Offer) parent.getItemAtPosition(position);
		new OfferDialog(this, offer, true).show();
		
	}

}
