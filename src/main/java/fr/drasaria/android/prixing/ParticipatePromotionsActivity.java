/*
 * Loads promotions from the "v3/promotions" endpoint and lets the user tick several of them, then
 * assign one category to all ticked ones through a "v3/crowd_actions" POST. onCreate wires the
 * list and button and sends the first request. mApiHandler fills the shared mPromotions list,
 * which PromotionsAdapter renders by position. Each row tap toggles Promotion.selected, and the
 * button's label and enabled state follow the selected count. The button opens
 * CategoryPickerDialog, whose confirmation calls postCategory, which on success removes the posted
 * promotions from mPromotions.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.adapter.CategoryAdapter;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.Promotion;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Activity} de participation aux promotions
 */
public class ParticipatePromotionsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private StatefulView mStatefulView;
	
	private Button mButton;
	private PromotionsAdapter mAdapter;
	private ArrayList<Promotion> mPromotions;
	private TitleBarItem mRefreshItem;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.participate_promotions_activity);
        
		mListView = (ListView) findViewById(android.R.id.list);
		mStatefulView = (StatefulView) findViewById(R.id.state);
		mButton = (Button) findViewById(R.id.button);
		// Stays disabled until at least one promotion is selected; onItemClick and postCategory
		// enable or disable it from getSelectedCount.
		mButton.setEnabled(false);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CategoryPickerDialog().show();
			}
		});
		
		// The handler clears and refills this same instance in place, and the adapter is built
		// with it, so both always see one list.
		mPromotions = new ArrayList<Promotion>();
		mAdapter = new PromotionsAdapter(this, mPromotions);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
        
        requestPromotions();
    }
    
    @Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
    	// Kept so the API handler can toggle the loading indicator; the handler checks it for null
    	// before use.
    	mRefreshItem = titleBar.add(R.id.tb_refresh, TitleBarItem.Type.Refresh);
		return true;
	}
    
	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch(item.getId()){
		case R.id.tb_refresh:
			requestPromotions();
			break;
		default:
			return super.onTitleBarItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Dispatches on msg.what: api_init shows loading, api_result_ok replaces the list, and api_eof
	 * stops loading and picks Data or Empty from the list size.
	 */
	private HandlerHelper.ReportHandler mApiHandler = new HandlerHelper.ReportHandler(this){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Starts as an empty object so a message without a "json" extra leaves
			// has("promotions") false rather than failing on null.
			JSONObject reponse = new JSONObject();
			try {
				Bundle bundle = msg.getData();
				
				if(bundle != null && bundle.containsKey("json")){
					reponse = new JSONObject(bundle.getString("json"));
				}
				
				switch (msg.what) {
				case R.id.api_init:
					if(mRefreshItem != null){
						mRefreshItem.setLoading(true);
					}
					mStatefulView.setState(StatefulView.State.Loading);
					break;
				case R.id.api_eof:
					if(mRefreshItem != null){
						mRefreshItem.setLoading(false);
					}
					// Example: with 3 promotions loaded the view shows Data; after a response
					// carrying an empty array it shows Empty.
					mStatefulView.setState(mPromotions.size() > 0 ? StatefulView.State.Data : StatefulView.State.Empty);
					break;
				case R.id.api_result_ok:
					// A successful response without the "promotions" key keeps the current list,
					// but the adapter is still notified.
					if(reponse.has("promotions")) {
						mPromotions.clear();
						
						JSONArray promotions = reponse.getJSONArray("promotions");
						for(int i = 0; i < promotions.length();i++) {
							mPromotions.add(new Promotion(promotions.getJSONObject(i)));
						}
			    	}
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				// Parsing errors are reported and otherwise swallowed; an error inside the loop
				// leaves mPromotions cleared and only partly refilled.
				getBeamy().reportExceptionToCapptain(e);
			}
		}
	};
	
	private void requestPromotions(){
		// Sends an empty parameter bundle; every call, at start or on refresh, replaces the list
		// once its result arrives.
		getApiRunner().requestRails("GET", "v3/promotions", new Bundle(), mApiHandler);
	}
	
	/**
	 * Post category on current selected promotions
	 * @param categoryId
	 */
	private void postCategory(final long categoryId){
		// Ids are captured when the request is sent, so the success callback removes exactly those
		// promotions even if the selection changed meanwhile.
		final ArrayList<String> ids = new ArrayList<String>();
		for (Promotion p : mPromotions) {
			if(p.selected){
				ids.add(String.valueOf(p.id));
			}
		}
		
		Bundle data = new Bundle();
		data.putString("resource_type", "Promotion");
		// Example: selected ids 12 and 40 are sent as resource_id "12,40".
		data.putString("resource_id", TextUtils.join(",", ids));
		data.putString("action_type", "Category");
		data.putString("action_id", String.valueOf(categoryId));
		
		getApiRunner().requestRails("POST", "v3/crowd_actions", data, new HandlerHelper.ProgressHandler(this, this) {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				if (msg.what == R.id.api_result_ok) {
					/*
					 * Remove affected promotions and update adapter
					 */
					for (String id : ids) {
						for (Promotion p : mPromotions) {
							// Each id removes only its first matching promotion, and the break
							// leaves the inner loop right after removal, before the iterator
							// advances again.
							if(p.id == Long.valueOf(id)){
								mPromotions.remove(p);
								break;
							}
						}
					}
					mAdapter.notifyDataSetChanged();
					// Only the zero case resets the button; if other promotions stay selected, its
					// label and enabled state are left as they were.
					if(getSelectedCount() == 0){
						mButton.setEnabled(false);
						mButton.setText(ParticipatePromotionsActivity.this.getString(R.string.participate_promotions_select));
					}
				}
			}
		});
	}
	
	/**
	 * Return selected promotions count
	 * @return count
	 */
	private int getSelectedCount(){
		// Linear scan over mPromotions; it runs after every toggle and after every successful
		// post.
		int count = 0;
		for (Promotion p : mPromotions) {
			if(p.selected){
				count++;
			}
		}
		return count;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Flips only the model flag; the checkbox follows through notifyDataSetChanged and
		// bindRegularView.
		Promotion promo = (Promotion) parent.getItemAtPosition(position);
		promo.selected = !promo.selected;
		
		int selectedCount = getSelectedCount();
		// Zero selected disables the button with the select prompt, one uses the singular submit
		// text, and two or more use the plural text.
		if(selectedCount == 0){
			mButton.setEnabled(false);
			mButton.setText(getString(R.string.participate_promotions_select));
		}else if(selectedCount == 1){
			mButton.setEnabled(true);
			mButton.setText(getString(R.string.participate_promotions_submit));
		} else {
			mButton.setEnabled(true);
			mButton.setText(getString(R.string.participate_promotions_submit_multiple));
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * CategoryPicker {@link Dialog}
	 */
	private class CategoryPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
		
		private ListView mListView;
		private Cursor mCursor;
		private CategoryAdapter mAdapter;

		public CategoryPickerDialog(){
			super(ParticipatePromotionsActivity.this, R.style.PopupDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.category_picker_dialog);
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mListView = (ListView) findViewById(android.R.id.list); 
			
			// Reads categories from the content provider with a fixed filter on parent_id and
			// level, ordered by absolute_rank; the query runs when the dialog is constructed.
			mCursor = getContentResolver().query(PrixingContract.Categories.CONTENT_URI, Category.Query.PROJECTION, 
					"parent_id <> 201388 AND parent_id <> 201427 AND level > 1 AND level < 3", 
					null, 
					"absolute_rank ASC");
			
			if (mCursor != null){
				// The activity takes over the cursor's lifecycle; a null cursor is still handed to
				// the adapter below.
				startManagingCursor(mCursor);
			}
			mAdapter = new CategoryAdapter(ParticipatePromotionsActivity.this);
			mAdapter.swapCursor(mCursor);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		};

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
			// Moving the cursor to the tapped row makes column 5 read that row's value, which
			// fills the confirmation message.
			mCursor.moveToPosition(position);
			
			/*
			 * Prompt user confirmation
			 */
			final String name = mCursor.getString(5);
			
			HoloDialogBuilder builder = new HoloDialogBuilder(ParticipatePromotionsActivity.this);
            builder.setTitle(R.string.attention);
            builder.setMessage(getString(R.string.participate_promotions_validate_category, name));
            builder.setPositiveButton(getString(R.string.confirmer), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Posts first, then closes both the confirmation and the picker; cancelling
					// closes only the confirmation and keeps the picker open.
					postCategory(id);
					dialog.dismiss();
					dismiss();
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
	}
	
	/**
	 * {@link SectionedArrayAdapter} de gestion des promotions
	 */
	private class PromotionsAdapter extends SectionedArrayAdapter<Promotion> {
		
		private static final int DIVIDER_HEIGHT = 1; //dp
		private int mScaledDividerHeight;
		
		public PromotionsAdapter(Activity activity, ArrayList<Promotion> objects) {
			super(activity, objects);

			Resources r = activity.getResources();
			// Converts 1 dp to pixels with rounding: at density 2.0 this gives (int) 2.5 = 2, and
			// at 1.5 it gives (int) 2.0 = 2.
			mScaledDividerHeight = (int) (DIVIDER_HEIGHT * r.getDisplayMetrics().density + 0.5f);
		}

		@Override
		public boolean isHeaderNecessary(int position) {
			// No position asks for a section header, so every row is a regular view.
			return false;
		}

		@Override
		public void bindHeader(HeadedItemView headedItemView, int position) {
			/*
			 * No headers for this Adapter
			 */
		}

		@Override
		public View newRegularView(Context context, int position, HeadedItemView parent) {
			// Inflates without attaching to parent, then caches the child views in a ViewHolder
			// tag so bindRegularView skips repeated lookups.
			View v = LayoutInflater.from(ParticipatePromotionsActivity.this).inflate(R.layout.participate_promotion_item_view, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(com.hcnx.hello.R.id.title);
			holder.desc = (TextView) v.findViewById(R.id.desc);
			holder.image = (ImageView) v.findViewById(com.hcnx.hello.R.id.image);
			holder.check = (CheckBox) v.findViewById(com.hcnx.hello.R.id.checkbox);
			holder.price = (TextView) v.findViewById(R.id.price);
			v.setTag(holder);
			return v;
		}

		@Override
		public void bindRegularView(View v, Context context, int position) {
			// Reads mPromotions by position directly, the same list the handler and postCategory
			// modify.
			Promotion promotion = mPromotions.get(position);
			ViewHolder holder = (ViewHolder) v.getTag();
			
			// The divider belongs to the enclosing HeadedItemView; position 0 gets height 0, and
			// every other row gets the scaled height.
			if(v.getParent() instanceof HeadedItemView) {
				/*
				 * Hide divider for first item
				 */
				((HeadedItemView) v.getParent()).setDividerHeight
					(position == 0 ? 0 : mScaledDividerHeight);
			}

			holder.title.setText(promotion.title);
			holder.desc.setText(promotion.description);
			holder.price.setText(FormatUtils.getValueFormat(promotion.pricePromo));
			holder.check.setChecked(promotion.selected);
			// The image is requested by URL on every bind, since the row view may be reused.
			PrixingApplication.getInstance().getImageLoader().load(holder.image, promotion.urlImgSmall);
		}
		
	}
	
	/**
	 * Holds one row's child views and is stored as that row's tag.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView desc;
		public TextView price;
		public ImageView image;
		public CheckBox check;
	}
}
