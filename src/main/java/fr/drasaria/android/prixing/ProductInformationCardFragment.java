/*
 * Shows a card summarizing a product's nutritional information. newInstance stores an
 * InformationCard parcel in the fragment arguments, and onViewCreated reads it back to fill a
 * distribution bar with protein, lipid and glucid shares. The bar and its divider are hidden when
 * the shares are missing or all zero, and tapping the see-informations view forwards to the host's
 * listener. InformationCard is built from a JSON object and travels through the arguments Bundle
 * as a Parcelable, so its read and write orders must match.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.util.JSONArrayUtils;
import fr.drasaria.android.prixing.util.StringUtils;
import fr.drasaria.android.prixing.widget.DistributionBarView;
import fr.drasaria.beamy.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInformationCardFragment extends PrixingFragment<ProductInformationCardFragment.OnProductInformationCardFragmentListener> {
	private static final String ARGS_INFORMATION_CARD = "args:informationCard";
	
	public interface OnProductInformationCardFragmentListener {
		void onInformationClicked();
	}
	
	private DistributionBarView mDistributionBarView;
	/**
	 * Calls the contract returned by getContract(), so the host must implement the listener
	 * interface by the time a click arrives.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getContract().onInformationClicked();
		}
	};

	/**
	 * Passing the card through setArguments lets it be restored with the fragment after
	 * recreation, instead of being kept in a field.
	 */
	public static ProductInformationCardFragment newInstance(InformationCard informationCard) {
		ProductInformationCardFragment fragment = new ProductInformationCardFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARGS_INFORMATION_CARD, informationCard);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_card_information, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle arguments = getArguments();
		// With no arguments or no card, the view stays as inflated and no click listener is
		// attached.
		if (arguments == null) {
			return;
		}
		
		InformationCard informationCard = arguments.getParcelable(ARGS_INFORMATION_CARD);
		
		if (informationCard == null) {
			return;
		}
		
		mDistributionBarView = (DistributionBarView) view.findViewById(R.id.distributon_bar);
		DistributionBarView.Distribution distribution = new DistributionBarView.Distribution.Builder()
			.add(getString(R.string.product_d_info_proteins), informationCard.proteinsShare, getResources().getColor(R.color.share_proteins))
			.add(getString(R.string.product_d_info_lipids), informationCard.lipidsShare, getResources().getColor(R.color.share_lipids))
			.add(getString(R.string.product_d_info_glucids), informationCard.glucidsShare, getResources().getColor(R.color.share_glucids))
			.build();
		mDistributionBarView.setDistribution(distribution);
		
		// && binds tighter than ||, so the bar is hidden when all three shares are 0, or when any
		// of the three keys was absent from the JSON, whatever the values.
		if (informationCard.glucidsShare == 0 && informationCard.proteinsShare == 0 && informationCard.lipidsShare == 0 || 
				informationCard.hasShare == false) {
			mDistributionBarView.setVisibility(View.GONE);
			view.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		
		view.findViewById(R.id.see_informations).setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Plain data holder whose package-private fields are read directly by the fragment.
	 */
	public static final class InformationCard implements Parcelable {
		public static final Creator<InformationCard> CREATOR = new Creator<InformationCard>() {
			@Override
			public InformationCard createFromParcel(Parcel parcel) {
				return new InformationCard(parcel);
			}

			@Override
			public InformationCard[] newArray(int i) {
				return new InformationCard[i];
			}
		};
		
		String headers;
		int proteinsShare;
		int lipidsShare;
		int glucidsShare;
		String generalContent;
		String extraContent;
		/**
		 * True only when nutritional_base held all three keys, and false when that object is
		 * absent.
		 */
		boolean hasShare;
		
		public InformationCard() {
			
		}
		
		/**
		 * Headers are joined with ", " into one string. When nutritional_base is an object, each
		 * share is read with optInt, so a missing key gives 0: {"Protéines":10,"Lipides":5} yields
		 * shares 10, 5, 0 and hasShare false. A missing extra or general key gives the empty
		 * string through optString.
		 */
		public InformationCard(JSONObject json) throws JSONException, UnsupportedEncodingException {
			headers = StringUtils.join(JSONArrayUtils.toStringArrayNoException(json.optJSONArray(JsonKey.HEADERS)), ", ");
			if (json.optJSONObject(JsonKey.NUTRITIONAL_BASE) != null) {
				proteinsShare = json.getJSONObject(JsonKey.NUTRITIONAL_BASE).optInt(JsonKey.NutritionalBase.PROTEINS);
				lipidsShare = json.getJSONObject(JsonKey.NUTRITIONAL_BASE).optInt(JsonKey.NutritionalBase.LIPIDS);
				glucidsShare = json.getJSONObject(JsonKey.NUTRITIONAL_BASE).optInt(JsonKey.NutritionalBase.GLUCIDS);

				hasShare = json.getJSONObject(JsonKey.NUTRITIONAL_BASE).has(JsonKey.NutritionalBase.PROTEINS) && json.getJSONObject(JsonKey.NUTRITIONAL_BASE).has(JsonKey.NutritionalBase.LIPIDS) && json.getJSONObject(JsonKey.NUTRITIONAL_BASE).has(JsonKey.NutritionalBase.GLUCIDS);
			}
			
			extraContent = json.optString(JsonKey.EXTRA);
			generalContent = json.optString(JsonKey.GENERAL);
			
		}
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them. Changing one side
		 * without the other shifts every later value.
		 */
		private InformationCard(Parcel in) {
			headers = in.readString();
			proteinsShare = in.readInt();
			lipidsShare = in.readInt();
			glucidsShare = in.readInt();
			generalContent = in.readString();
			extraContent = in.readString();
			// The boolean travels as a byte, 1 for true and 0 for false.
			hasShare = in.readByte() == 1 ? true : false;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(headers);
			dest.writeInt(proteinsShare);
			dest.writeInt(lipidsShare);
			dest.writeInt(glucidsShare);
			dest.writeString(generalContent);
			dest.writeString(extraContent);
			dest.writeByte((byte) (hasShare ? 1 : 0));
		}
		
		/**
		 * Keys are matched literally against the JSON, and the nutrient keys include their accents
		 * and spaces.
		 */
		private interface JsonKey {
			String HEADERS = "headers";
			String GENERAL = "general";
			String NUTRITIONAL_BASE = "nutritional_base";
			String EXTRA = "extra";
			
			interface NutritionalBase {
				String PROTEINS = "Protéines";
				String GLUCIDS = "Glucides totaux";
				String LIPIDS = "Lipides";
			}
		}
	}
}
