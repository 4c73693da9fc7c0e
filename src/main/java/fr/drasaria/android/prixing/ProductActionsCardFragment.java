/*
 * Shows a product's action card with like count, promotion count and favorite toggle, and forwards
 * each tap to the host through the listener contract. newInstance removes promotions with repeated
 * ids and stores the like count, the promotion count, the promotion JSON and the favorite flag in
 * the arguments. When the fragment is recreated without newInstance, onViewCreated rebuilds the
 * promotion array from that stored JSON before binding the counts and the click listeners. One
 * shared click listener dispatches on view id and also updates the like display and the favorite
 * selection on screen.
 */
package fr.drasaria.android.prixing;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.json.ParcelableJSONArray;
import fr.drasaria.beamy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActionsCardFragment extends PrixingFragment<ProductActionsCardFragment.OnProductActionsCardFragmentListener> {

    /**
     * Implemented by the host and reached through getContract; each callback receives this
     * fragment so the host can read getPromos.
     */
    public static interface OnProductActionsCardFragmentListener {
		void onActionLike(ProductActionsCardFragment fragment);
		void onActionShare(ProductActionsCardFragment fragment);
		void onActionPromo(ProductActionsCardFragment fragment);
		void onActionReview(ProductActionsCardFragment fragment);
		void onActionFavorite(ProductActionsCardFragment fragment);
	}

    /**
     * ARGS_PROMOS holds only the count; ARGS_PROMOS_JSON holds the deduplicated array as text so
     * it can be rebuilt after re-creation.
     */
    private static final String ARGS_LIKE_COUNT = "args:like_count";
    private static final String ARGS_PROMOS = "args:promos"; 
    private static final String ARGS_IS_FAV = "args:is_fav";
    private static final String ARGS_PROMOS_JSON = "args:promos_json";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.like:
				// Shows the stored count plus one without changing the arguments, then disables
				// the button so the shown count rises only once.
				getContract().onActionLike(ProductActionsCardFragment.this);
				((TextView) getView().findViewById(R.id.tv_like)).setText(Integer.toString(getArguments().getInt(ARGS_LIKE_COUNT) + 1));
				((TextView) getView().findViewById(R.id.tv_like_label)).setText(getResources().getQuantityString(R.plurals.likes_label, getArguments().getInt(ARGS_LIKE_COUNT) + 1));
				getView().findViewById(R.id.like).setEnabled(false);
				break;
			case R.id.favorites:
			// Both views flip the same button's selection before telling the host.
			case R.id.ib_favorites:
				mIbFavorite.setSelected(!mIbFavorite.isSelected());
				getContract().onActionFavorite(ProductActionsCardFragment.this);
				break;				
			case R.id.avis:
				getContract().onActionReview(ProductActionsCardFragment.this);
				break;
			case R.id.promo:
				getContract().onActionPromo(ProductActionsCardFragment.this);
				break;
			default:
				break;
			}
		}
	};

	private ImageButton mIbFavorite;
	/**
	 * Set directly by newInstance but null in a fragment the framework recreated, until
	 * onViewCreated rebuilds it.
	 */
	private ParcelableJSONArray mPromosArray;

	public ParcelableJSONArray getPromos() {
		return mPromosArray;
	}

	public static ProductActionsCardFragment newInstance(int likeCount, ParcelableJSONArray promos, boolean isFavorite, Resources res) {
		ProductActionsCardFragment f = new ProductActionsCardFragment();
		// Deduplicated before counting, so the stored count and the shown count leave out repeated
		// ids.
		f.mPromosArray = removeCopy(promos);
		Bundle args = new Bundle();
		args.putInt(ARGS_LIKE_COUNT, likeCount);
		args.putInt(ARGS_PROMOS, f.mPromosArray.length());
		args.putString(ARGS_PROMOS_JSON, f.mPromosArray.toString());
		args.putBoolean(ARGS_IS_FAV, isFavorite);
		f.setArguments(args);
		return f;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_activity_fragment_actions, container, false);
    }
	
    @SuppressLint("NewApi")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	Bundle args = getArguments();
    	if (args == null)
    		return;
    	// If the stored JSON fails to parse, an empty array is used and the promotion count shows
    	// 0.
    	if (mPromosArray == null) {
    		try {
    			mPromosArray = removeCopy(new JSONArray(args.getString(ARGS_PROMOS_JSON)));
    		} catch (JSONException e) {
    			mPromosArray = new ParcelableJSONArray();
    		}
    	}
    	
    	view.findViewById(R.id.like).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.promo).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.avis).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.favorites).setOnClickListener(mOnClickListener);
    	view.findViewById(R.id.ib_favorites).setOnClickListener(mOnClickListener);

		((TextView) view.findViewById(R.id.tv_like)).setText(Integer.toString(args.getInt(ARGS_LIKE_COUNT)));
		((TextView) view.findViewById(R.id.tv_like_label)).setText(getResources().getQuantityString(R.plurals.likes_label, args.getInt(ARGS_LIKE_COUNT)));
		((TextView) view.findViewById(R.id.tv_promo)).setText(Integer.toString(mPromosArray.length()));
		((TextView) view.findViewById(R.id.tv_promo_label)).setText(getResources().getQuantityString(R.plurals.promotions_label, mPromosArray.length()));
		
		mIbFavorite = (ImageButton) view.findViewById(R.id.ib_favorites); 
		// Taken from the arguments each time the view is created, so a toggle made since then is
		// not restored.
		mIbFavorite.setSelected(args.getBoolean(ARGS_IS_FAV));
    }

    // Keeps only the first promo for each id
    private static ParcelableJSONArray removeCopy(JSONArray promos) {
    	// Each kept object is compared against everything kept so far, e.g. ids [5, 7, 5] give [5,
    	// 7]; objects without an id count as id 0, so only the first of them stays.
    	ParcelableJSONArray dest = new ParcelableJSONArray();
    	int len = promos.length();
    	for (int i = 0; i < len; i++) {
    		// Entries that are not JSON objects are dropped.
    		JSONObject obj = promos.optJSONObject(i);
    		if (obj == null)
    			continue;
    		if (!isInArray(dest, obj.optLong("id")))
    			dest.put(obj);
    	}
    	return dest;
    }
    
    /**
     * Linear scan; optLong returns 0 for a missing id, so a missing id matches id 0.
     */
    private static boolean isInArray(JSONArray array, long id) {
    	int len = array.length();
    	for (int i = 0; i < len; i++) {
    		JSONObject obj = array.optJSONObject(i);
    		if (obj != null && obj.optLong("id") == id)
    			return true;
    	}
    	return false;
    }
}
