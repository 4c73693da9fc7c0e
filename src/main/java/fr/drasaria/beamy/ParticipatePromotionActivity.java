/*
 * Shows a grid of promotions for the user to sort into categories, using a server API that reports
 * each request through Handler messages. A request moves through api_init, then api_result_ok or
 * an error code, and ends with api_eof. requestPromotions refills mContent and mCategories, which
 * the grid and the dialogs read from. Tapping a promotion pod fetches its details and opens a
 * PromotionDialog with the loaded categories. postCategory sends the chosen category and, on
 * success, removes that promotion from the grid.
 */
package fr.drasaria.beamy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import fr.drasaria.beamy.adapter.PodsAdapter;
import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.type.Category;
import fr.drasaria.beamy.type.Pod;
import fr.drasaria.beamy.type.Promotion;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipatePromotionActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	private PodsAdapter mAdapter;
	private GridView mGridView;
	/**
	 * This list object is passed to PodsAdapter in onCreate, so the grid reads it directly;
	 * changes to it must be followed by notifyDataSetChanged to appear.
	 */
	private ArrayList<Pod> mContent = new ArrayList<Pod>();
	/**
	 * Categories from the latest list response, passed to every PromotionDialog.
	 */
	private ArrayList<Category> mCategories = new ArrayList<Category>();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.gridview_loader_layout);
		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.classer_promotions));
		mTitleBar.showButton1(R.drawable.ic_title_refresh, new View.OnClickListener() {
			public void onClick(View view) {
				requestPromotions();
			}
		});
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		mGridView = (GridView)findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);

		// The listener given here also reloads the promotions, with the text shown when the list
		// is empty.
		initListComponents(new View.OnClickListener() {
			public void onClick(View view) {
				requestPromotions();
			}
		}, getString(R.string.participate_promotion_vide), mGridView);

		mAdapter = new PodsAdapter(this, mContent);
		mGridView.setAdapter(mAdapter);

		requestPromotions();
	}

	private void requestPromotions() {
		Bundle bundle = new Bundle();
		mBeamy.getApiRunner().requestRails("GET", "promotions", bundle, mApiHandler);
	}

	/**
	 * mHasError spans all messages of one request; api_init resets it, and the error cases set it
	 * for api_eof to read.
	 */
	private Handler mApiHandler = new Handler() {
		boolean mHasError;

		public void handleMessage(Message message) {
			JSONObject json = new JSONObject();
			try {
				Bundle data = message.getData();
				// When no json is attached, the empty object stays in place, so the has() checks
				// below add nothing.
				if(data != null && data.containsKey("json"))
					json = new JSONObject(data.getString("json"));
				switch(message.what) {
				case R.id.api_init:
					mHasError = false;
					mContent.clear();
					mCategories.clear();
					setLoadingMode();
					mTitleBar.setProgressVisible(true);
					break;
				case R.id.api_result_ok:
					// A malformed element stops parsing at that point, but entries added before it
					// stay in the lists.
					try {
						if(json.has("promotions")) {
							JSONArray array = json.getJSONArray("promotions");
							for(int i = 0; i < array.length(); ++i)
								mContent.add(new Promotion(array.getJSONObject(i)));
						}
						if(json.has("categories")) {
							JSONArray array = json.getJSONArray("categories");
							for(int i = 0; i < array.length(); ++i)
								mCategories.add(new Category(array.getJSONObject(i)));
						}
					} catch(JSONException e) {
						mBeamy.reportExceptionToCapptain(e);
					}
					break;
				case R.id.api_error_io_exception:
				case R.id.api_error_internal:
					mHasError = true;
					break;
				case R.id.api_eof:
					// For example, two parsed promotions and no error give normal mode, zero
					// promotions give empty mode, and any IO or internal error gives fail mode
					// even if items were parsed.
					if(!mHasError) {
						if(mContent.size() > 0)
							setNormalMode();
						else setEmptyMode();
					} else
						setFailMode();
					mTitleBar.setProgressVisible(false);
					break;
				}
			} catch(JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	};

	private void requestPromotion(long id) {
		Bundle bundle = new Bundle();
		bundle.putString("radius", "0");
		bundle.putString("no_trace", "1");
		mBeamy.getApiRunner().requestRails("GET", "promotions/" + id, bundle, new Handler() {
			// Set only on api_result_ok, so api_eof opens the dialog only when the details
			// actually arrived.
			Promotion mPromotion;

			public void handleMessage(Message message) {
				JSONObject json = new JSONObject();
				try {
					Bundle data = message.getData();
					if(data != null && data.containsKey("json"))
						json = new JSONObject(data.getString("json"));
					switch(message.what) {
					case R.id.api_init:
						showIndeterminateProgressDialog(R.string.patientez);
						break;
					case R.id.api_result_ok:
						// getJSONObject throws if "promotion" is absent; the outer catch reports
						// it and mPromotion stays null, so no dialog is shown.
						mPromotion = new Promotion(json.getJSONObject("promotion"));
						break;
					case R.id.api_eof:
						dismissIndeterminateProgressDialog();
						if(mPromotion != null) {
							PromotionDialog promotionDialog = new PromotionDialog(ParticipatePromotionActivity.this, mPromotion, mCategories);
							promotionDialog.show();
						}
						break;
					// All other codes, including the error messages, are passed to notifyError.
					default:
						mBeamy.notifyError(ParticipatePromotionActivity.this, message);
						break;
					}
				} catch(JSONException e) {
					mBeamy.reportExceptionToCapptain(e);
				}
			}
		});
	}

	/**
	 * Sends one crowd action linking the promotion to category_id; resource and action ids are
	 * sent as strings.
	 */
	public void postCategory(Promotion promotion, long category_id) {
		Bundle bundle = new Bundle();
		bundle.putString("resource_type", "Promotion");
		bundle.putString("resource_id", String.valueOf(promotion.getId()));
		bundle.putString("action_type", "Category");
		bundle.putString("action_id", String.valueOf(category_id));

		mBeamy.getApiRunner().requestRails("POST", "crowd_actions", bundle, new Handler() {
			public void handleMessage(Message message) {
				JSONObject json = new JSONObject();
				try {
					Bundle data = message.getData();
					if(data != null && data.containsKey("json"))
						json = new JSONObject(data.getString("json"));
					switch(message.what) {
					case R.id.api_init:
						showIndeterminateProgressDialog(R.string.patientez);
						break;
					case R.id.api_result_ok:
						for(Pod pod : mContent) {
							// Pods match by id, and only the first match is removed; the break
							// also ends the for-each right after the removal, which would
							// otherwise throw ConcurrentModificationException.
							if(pod.getId() == promotion.getId()) {
								mContent.remove(pod);
								break;
							}
						}
						mAdapter.notifyDataSetChanged();
						break;
					case R.id.api_eof:
						dismissIndeterminateProgressDialog();
						break;
					case R.id.api_process_score:
						mBeamy.processScore(json.getString("score"));
						break;
					default:
						mBeamy.notifyError(ParticipatePromotionActivity.this, message);
						break;
					}
				} catch(JSONException e) {
					mBeamy.reportExceptionToCapptain(e);
				}
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Pod pod = (Pod)parent.getItemAtPosition(pos);
		// Only pods of type 3 are promotions and open details; taps on other types do nothing.
		switch(pod.getType()) {
		// promotion pods
		case 3:
			requestPromotion(pod.getId());
			break;
		}
	}
}
