/*
 * Builds a card showing how many distinct promotions a product has, and saves those promotions
 * into the content provider when its view is created. newInstance deduplicates the JSON array by
 * id and stores the count, a pluralised description and a comma-separated id list in the
 * arguments. It keeps the unique array on the instance. onViewCreated fills the card and starts
 * SyncPromotions, which disables the card while saving and enables it again afterwards. A tap
 * hands the id list to the listener contract.
 */
package fr.drasaria.android.prixing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.json.ParcelableJSONArray;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPromotionsCardFragment extends PrixingFragment<ProductPromotionsCardFragment.OnProductPromotionCardFragmentListener>{

    /**
     * Only the first maxLength unique entries contribute ids; positions past the end give null
     * from opt and are skipped. Example: unique ids 5, 7, 9 with maxLength 2 build "5,7," and the
     * trailing comma is then cut to "5,7". No entries gives an empty string.
     */
    public static ProductPromotionsCardFragment newInstance(int maxLength, Resources resources, ParcelableJSONArray arr) {
        ProductPromotionsCardFragment fragment = new ProductPromotionsCardFragment();
        ParcelableJSONArray unique = removeCopy(arr);
        fragment.mArray = unique;
        final Bundle b = new Bundle();
        b.putInt(ARGS_COUNT, unique.length());
        b.putString(ARGS_DESCRIPTION, resources.getQuantityString(R.plurals.product_promotions_text, unique.length()));
        fragment.setArguments(b);
        String ids = "";
        for (int i = 0; i < maxLength; ++i) {
            Object o = unique.opt(i);
            if (o instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) o;
                ids += jsonObject.optLong("id") + ",";
            }
        }
        if (ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
        }
        b.putString(ARGS_IDS, ids);
        return fragment;
    }

    /**
     * Keeps the first object for each id, in order, and drops entries that are not objects. An
     * object without an id counts as id 0 through optLong, so only one such object survives.
     */
    private static ParcelableJSONArray removeCopy(JSONArray arr) {
        ParcelableJSONArray deDup = new ParcelableJSONArray();
        int l = arr.length();
        for (int i = 0; i < l; ++i) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && !isInArray(deDup, o.optLong("id"))) {
                deDup.put(o);
            }
        }
        return deDup;
    }

    /**
     * Linear scan, called once per input entry, so deduplication grows quadratically with the
     * array length.
     */
    private static boolean isInArray(JSONArray array, long id) {
        int count = array.length();
        for (int i = 0; i < count; ++i) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.optLong("id") == id) {
                return true;
            }
        }
        return false;
    }

    private final static String ARGS_COUNT = "args:count";
    private final static String ARGS_DESCRIPTION = "args:description";
    private static final String ARGS_IDS = "args:ids";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the comma-separated ids that newInstance stored in the arguments.
            getContract().onPromotionClicked(getArguments().getString(ARGS_IDS));
        }
    };
    /**
     * Held only on the instance, not in the arguments, so a fragment the system recreates through
     * its no-argument constructor has it null and skips the sync.
     */
    private ParcelableJSONArray mArray;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_card_promotions, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle b = getArguments();
        // Without arguments the card is neither filled nor given its click listener.
        if (b == null) {
            return;
        }
        view.findViewById(R.id.content_container).setOnClickListener(mOnClickListener);
        ((TextView) view.findViewById(R.id.count)).setText(Integer.toString(b.getInt(ARGS_COUNT)));
        ((TextView) view.findViewById(R.id.description)).setText(b.getString(ARGS_DESCRIPTION));
        if (mArray != null) {
            // From Honeycomb on, execute runs tasks one after another, so the thread-pool executor
            // is used to let this save run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SyncPromotions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mArray);
            } else {
                new SyncPromotions().execute(mArray);
            }
        }
    }

    /**
     * Saves the promotions through PrixingContract.Promotions. The card container stays disabled
     * from onPreExecute until onPostExecute, so it cannot be tapped mid-save.
     */
    private class SyncPromotions extends AsyncTask<ParcelableJSONArray, Void, Void> {

        @Override
        protected void onPreExecute() {
            getView().findViewById(R.id.content_container).setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ParcelableJSONArray... params) {
            // Skips saving if the fragment has lost its activity. A JSON error on one array is
            // printed, and the remaining arrays are still saved.
            Context activity = getActivity();
            if (activity != null) {
                for (ParcelableJSONArray arr : params) {
                    try {
                        PrixingContract.Promotions.saveJSONArrayFromApi(arr, activity.getContentResolver());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            // The save may finish after the view is gone, so the container is enabled again only
            // while both the activity and the view exist.
            if (getActivity() == null || getView() == null) {
                return;
            }
            getView().findViewById(R.id.content_container).setEnabled(true);


        }

    }

    /**
     * Implemented by the host returned from getContract(); it receives the ids as one
     * comma-separated string.
     */
    public interface OnProductPromotionCardFragmentListener {
        void onPromotionClicked(String ids);
    }
}
