/*
 * Builds a card of shop action buttons for locating the shop on a map, starting navigation,
 * dialling its number and toggling it as a favourite. newInstance packs the shop values into the
 * fragment arguments, and onViewCreated unpacks them and hands them to setData. setData clears the
 * container and adds each button through addActionButton, which puts a divider between buttons.
 * The two location buttons appear only when both coordinates exist, and the call button only when
 * a number is present. Each launch handler starts an external intent, shows a Crouton message if
 * no app handles it, then reports a view and an event through the hosting BaseActivity.
 */
package fr.drasaria.android.prixing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.R;

public class ShopActionsCardFragment extends PrixingFragment<ShopActionsCardFragment.OnShopActionsCardFragmentListener> {
	/**
	 * Bundle cannot hold a null double, so the coordinates are stored only when both are present,
	 * with a flag recording that. Name and chain are stored only in that case too, so without a
	 * location they read back as null.
	 */
	public static ShopActionsCardFragment newInstance(long id, String number, Double latitude, Double longitude, String name, String chain, String website, boolean shopFavorite) {
		ShopActionsCardFragment fragment = new ShopActionsCardFragment();

		Bundle args = new Bundle();
		args.putLong(ARGS_SHOP_ID, id);
		args.putString(ARGS_NUMBER, number);
		if(latitude!=null && longitude!=null) {
			args.putBoolean(ARGS_HAS_LOCATION, true);
			args.putDouble(ARGS_LATITUDE, latitude);
			args.putDouble(ARGS_LONGITUDE, longitude);
			args.putString(ARGS_NAME, name);
			args.putString(ARGS_CHAIN, chain);
		} else {
			args.putBoolean(ARGS_HAS_LOCATION, false);
		}
		args.putString(ARGS_WEBSITE, website);
		args.putBoolean(ARGS_FAVORITE, shopFavorite);

		fragment.setArguments(args);
		return fragment;
	}

	private static final String ARGS_SHOP_ID = "args:shopId";
	private static final String ARGS_NUMBER = "args:timetable";
	private static final String ARGS_HAS_LOCATION = "args:hasLocation";
	private static final String ARGS_LATITUDE = "args:latitude";
	private static final String ARGS_LONGITUDE = "args:longitude";
	private static final String ARGS_NAME = "args:name";
	private static final String ARGS_CHAIN = "args:chain";
	private static final String ARGS_WEBSITE = "args:website";
	private static final String ARGS_FAVORITE = "args:favorite";

	/**
	 * Set in onViewCreated and used by setData and addActionButton, so setData only works after
	 * the view has been created with arguments.
	 */
	private LinearLayout mContainer;
	/**
	 * Points at the favourite button so its click handler can flip the selected state.
	 */
	private Button mFavButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_card_actions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		// Without arguments mContainer stays null and no buttons are built.
		if(args==null) return;

		mContainer = (LinearLayout) view.findViewById(R.id.container);

		// When the flag is false each conditional yields a null Double, so setData sees no
		// location; when true the stored doubles are boxed.
		this.setData(args.getLong(ARGS_SHOP_ID),
				args.getString(ARGS_NUMBER),
				args.getBoolean(ARGS_HAS_LOCATION) ? args.getDouble(ARGS_LATITUDE) : null,
				args.getBoolean(ARGS_HAS_LOCATION) ? args.getDouble(ARGS_LONGITUDE) : null,
				args.getString(ARGS_NAME), args.getString(ARGS_CHAIN),
				args.getString(ARGS_WEBSITE),
				args.getBoolean(ARGS_FAVORITE)
				);
	}

	public void setData(final long id, final String number, final Double latitude, final Double longitude, final String name, final String chain, final String website, final boolean shopFavorite) {
		// removeAllViews makes repeated calls rebuild the buttons rather than append duplicates.
		if(getView()==null) return;

		mContainer.removeAllViews();

		boolean hasLocation = (latitude!=null && longitude!=null);

		//Appel directions
		if(hasLocation)this.addActionButton(R.string.shop_d_locate, R.drawable.btn_locate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// For example, latitude 48.85, longitude 2.35 and name "X" give
					// "geo:0,0?q=48.85,2.35 (X)&z=17", a pin at the coordinates with a label at
					// zoom 17.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+latitude+","+longitude+" ("+name+")&z=17")));
				}catch(ActivityNotFoundException e){
					// Execution continues after the message, so the analytics below are sent even
					// when no map app was found.
					Crouton.makeText(getPrixingActivity(), R.string.map_activity_error, 2);
				}
				// The cast assumes the host is a BaseActivity. The event label joins chain, id,
				// name, coordinates and the stored "hn_id" preference, which defaults to "0".
				if(getActivity() != null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					((BaseActivity) getActivity()).sendView("Magasins - Détails magasin - "+"Localiser");
					((BaseActivity) getActivity()).sendEvent("Basic-event", "Display", "Magasins - Détails magasin - "+"Localiser" + " - " + chain + " - " + id + " - " + name + " - " + latitude + ":" + longitude + " - "+prefs.getString("hn_id", "0"), 0L);
				}
			}
		});

		//Appel itinéraire
		if(hasLocation)this.addActionButton(R.string.shop_d_itinary, R.drawable.btn_itinary, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+latitude+","+longitude+" ("+name+")&z=17")));
				}catch(ActivityNotFoundException e){
					Crouton.makeText(getPrixingActivity(), R.string.map_activity_error, 2);
				}

				if(getActivity() != null) {
					((BaseActivity) getActivity()).sendView("Magasins - Détails magasin - "+"Itinéraire");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					String itinaryLatLong = latitude + ":" + longitude;
					((BaseActivity) getActivity()).sendEvent("Basic-event", "Display", "Magasins - Détails magasin - "+"Itinéraire" + " - " + chain + " - " + id + " - " + name + " - " + itinaryLatLong + " - "+prefs.getString("hn_id", "0"), 0L);
				}
			}
		});

		//Appel téléphone
		if(!TextUtils.isEmpty(number)) this.addActionButton(R.string.shop_d_call, R.drawable.ic_action_call, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_DIAL opens the dialler with the number filled in; it does not place
					// the call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number)));
				}catch(ActivityNotFoundException e){
					Crouton.makeText(getPrixingActivity(), R.string.phone_activity_error, 2);
				}

				if(getActivity() != null) {
					((BaseActivity) getActivity()).sendView("Magasins - Détails magasin - "+"Appeler");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					// This button does not require a location, so for a shop without coordinates
					// this string is "null:null".
					String itinaryLatLong = latitude + ":" + longitude;
					((BaseActivity) getActivity()).sendEvent("Basic-event", "Display", "Magasins - Détails magasin - "+"Appeler" + " - " + chain + " - " + id + " - " + name + " - " + itinaryLatLong + " - "+prefs.getString("hn_id", "0"), 0L);
				}
			}
		});

		// Favorite action
		this.addActionButton(R.string.shop_d_favorite, R.drawable.btn_favorite, shopFavorite, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContract().onFavoriteAction();
				// The button flips its own selected state right after notifying the contract,
				// without waiting for any result.
				mFavButton.setSelected(!mFavButton.isSelected());
			}
		});
	}

	/**
	 * Non-favourite buttons start unselected.
	 */
	private void addActionButton(int textRes, int drawableRes, View.OnClickListener listener) {
		addActionButton(textRes, drawableRes, false, listener);
	}

	private void addActionButton(int textRes, int drawableRes, boolean selected, View.OnClickListener listener) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// A divider is added only before the second and later buttons, so n buttons get n-1
		// dividers. Passing the container as root attaches the divider at once.
		if(mContainer.getChildCount() > 0) {
			inflater.inflate(R.layout.shop_card_actions_divider, mContainer);
		}

		// With attachToRoot false the button takes the container's layout params but is added only
		// after it is configured.
		Button button = (Button) inflater.inflate(R.layout.shop_card_actions_button, mContainer, false);
		button.setText(textRes);
		button.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
		button.setOnClickListener(listener);
		button.setSelected(selected);

		// The favourite button is recognised by its drawable, so any button built with
		// btn_favorite becomes mFavButton.
		if(drawableRes == R.drawable.btn_favorite) {
			mFavButton = button;
		}

		mContainer.addView(button);
	}

	/**
	 * The favourite click reaches the host through getContract(), typed by this interface.
	 */
	public interface OnShopActionsCardFragmentListener {
		public void onFavoriteAction();
	}
}
