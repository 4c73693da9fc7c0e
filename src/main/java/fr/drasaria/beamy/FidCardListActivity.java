/*
 * Lists the user's saved loyalty cards from mBeamy.getFidCards(), rebuilding the list on each
 * resume. A tap opens FidCardActivity with the card as JSON; a long press offers to edit it in
 * AddFidCardActivity or to delete it through an API request. The title bar's add button asks the
 * API for the list of chains; mApiHandler gathers them between the api_init and api_eof messages,
 * then shows a choice dialog whose pick opens AddFidCardActivity for that chain. The same handler
 * takes "fidcard" and "delete" replies by changing the stored list, saving it to preferences and
 * rebuilding the adapter. mCard carries the card from the long press to the delete reply.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.FidCard;
import fr.drasaria.beamy.util.ProgressHandler;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the fidcard list activity
 * 
 */
public class FidCardListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final boolean DEBUG = false;
	public static final String TAG = "FidCardListActivity";
	/**
	 * Set by each long press; the handler removes whatever card this holds when the "delete" reply
	 * arrives.
	 */
	private FidCard mCard;
	private ListView mListView;
	
		
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.fidcard_list_activity);
        mTitleBar = new TitleBar(this);
        mTitleBar.setInfoText(getString(R.string.cartes_fidelite));
        mTitleBar.showButton2(R.drawable.ic_title_add, new View.OnClickListener() { public void onClick(View view) { prepareFidChoiceDialog(); } });
        
        mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so changes to the stored card list made while another activity was
		// in front show on return.
		updateAdapter();
	}

	private Handler mApiHandler = new ProgressHandler(this) {
		// Chains gathered for one request; replaced with a new list on each api_init, which must
		// arrive before api_result_ok or api_eof.
		ArrayList<FidCard> mCards;
		
		public void handleMessage(Message message) {
			// Starts empty, so a message without a "json" extra fails every has() check below and
			// changes nothing.
			JSONObject json = new JSONObject();
			try {
				Bundle b = message.getData();
				if (b != null && b.containsKey("json")) {
					String json_debug = b.getString("json");
					json = new JSONObject(json_debug);
				}

				switch (message.what) {
				case R.id.api_init:
					mCards = new ArrayList<FidCard>();
					showProgressDialog();
					break;
				
				case R.id.api_result_ok:
					if (json.has("cards")) {
						// An entry with id 0 and the autre_enseigne label goes first, so any
						// non-empty chain list offers it; picking it sends id_chain 0.
						mCards.add(new FidCard(0, getString(R.string.autre_enseigne)));
						JSONArray fidcards = json.getJSONArray("cards");
						for (int i = 0; i < fidcards.length(); i++) {
							mCards.add(new FidCard(fidcards.getJSONObject(i)));
						}
					} else if (json.has("fidcard")) {
						mBeamy.addFidCard(new FidCard(json.getJSONObject("fidcard")));
						mBeamy.getPreferences().saveFidCards();
						updateAdapter();
					} else if (json.has("delete")) {
						mBeamy.removeFidCard(mCard);
						mBeamy.getPreferences().saveFidCards();
						updateAdapter();
					}
					break;
					
				case R.id.api_eof:
					dismissProgressDialog();
					// Stays empty when the reply held "fidcard" or "delete" instead of "cards", so
					// no chain dialog opens after an add or delete.
					if (mCards.size() > 0) {
						showFidChoiceDialog(mCards);
					}
					break;

				default:
					// Any other message code counts as an error: the progress dialog is closed and
					// the message goes to notifyError.
					dismissProgressDialog();
					mBeamy.notifyError(FidCardListActivity.this, message);
				}
			} catch (NumberFormatException e) {
				mBeamy.reportExceptionToCapptain(e);
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
			
		}
	};

    /** Handles clicks on a fidcard, opens the card view */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is a FidCard; it is sent as a JSON string, which FidCardActivity parses
		// back into a card.
		FidCard fidcard = (FidCard) parent.getItemAtPosition(position);
		try {
			Intent intent = new Intent(this, FidCardActivity.class);
			intent.putExtra("notitlebar", "true");
			intent.putExtra("fidcard", fidcard.toJSONObject().toString());
			startActivity(intent);	
		} catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
	}

	/** Handles long clicks on a fidcard, offers to edit or delete it */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mCard = (FidCard) parent.getItemAtPosition(position);
		CharSequence[] items = {getString(R.string.modifier_carte), getString(R.string.supprimer_carte)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_small);
		builder.setTitle(R.string.choisissez);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int item) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(FidCardListActivity.this);
				Intent intent;
				switch (item) {
				case 0:
					intent = new Intent(FidCardListActivity.this, AddFidCardActivity.class);
					intent.putExtra("edit", "true");
					intent.putExtra("id_card", mCard.getId());
					intent.putExtra("id_chain", mCard.getIdChain());
					intent.putExtra("logo", mCard.getUrlImage());
					intent.putExtra("store", mCard.getStore());
					intent.putExtra("name", mCard.getName());
					intent.putExtra("number", mCard.getNumber());
					// Only a flag is sent: 1 when the card holds base64 barcode data, 0 when it is
					// empty; the barcode itself is not passed.
					intent.putExtra("barcode", mCard.getBarcode64().length() > 0 ? 1 : 0);
					startActivity(intent);
					break;
	
				case 1:
					alert.setTitle(getString(R.string.attention));
					alert.setIcon(R.drawable.icon_small);
					alert.setMessage(getString(R.string.supprimer_carte));
					alert.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						    Bundle params = new Bundle();
						    params.putString("action", "delete");
						    params.putString("id_card", String.valueOf(mCard.getId()));
							// The reply with a "delete" key makes the handler remove mCard from
							// the stored list and save.
							mBeamy.getApiRunner().request("GET", "add_fidcard", params, mApiHandler);
						}
					});
					alert.setNegativeButton(getString(R.string.annuler),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
					break;
					
				}
			}
		});
		builder.show();
		// Returning true consumes the long press, so onItemClick does not fire for it as well.
		return true;
	}

	/** Prepare request for chain choice dialog */
	private void prepareFidChoiceDialog() {
	    Bundle params = new Bundle();
	    params.putString("action", "getlist");
		// The "cards" reply fills the handler's chain list; the chain dialog opens only on
		// api_eof.
		mBeamy.getApiRunner().request("GET", "add_fidcard", params, mApiHandler);
	}

	/** Dialog box to choose the fidelity chain */
	private void showFidChoiceDialog(ArrayList<FidCard> cards) {
		// show() throws BadTokenException when the activity's window is gone, for example if the
		// activity finished while the request was running.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choix_enseigne);
			builder.setIcon(R.drawable.icon_small);
			final ListView list = new ListView(this);
			list.setFastScrollEnabled(true);
			builder.setView(list);
			builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); } 
			});
			builder.setInverseBackgroundForced(true); // Makes it light
			// The adapter is attached after show(); the dialog's content is this list and only the
			// cancel button below it.
			final AlertDialog dialog = builder.show();
			
			list.setAdapter(new FidCardAdapter(this, cards));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FidCard card = (FidCard) parent.getItemAtPosition(position);
					Intent intent = new Intent(FidCardListActivity.this, AddFidCardActivity.class);
					// The picked chain's id goes as id_chain; for the first, extra entry this is
					// 0.
					intent.putExtra("id_chain", card.getId());
					intent.putExtra("logo", card.getUrlImage());
					intent.putExtra("store", card.getStore());
					startActivity(intent);
					dialog.cancel();
				}
            });
		} catch (WindowManager.BadTokenException e) {
    		// The activity window is no longer valid, fail silently
		}
	}
	
	/** Updates the ListView adapter */
	private void updateAdapter() {
		// A new adapter over mBeamy's card list itself; getView reads that list directly through
		// mContent.
		mListView.setAdapter(new FidCardAdapter(this, mBeamy.getFidCards()));
	}
	
	/**
	 * Adapter between fidcards and list items
	 *
	 */
	class FidCardAdapter extends ArrayAdapter<FidCard> {
		/**
		 * The same list given to super, so the positions used in getView match getCount and
		 * getItem.
		 */
		ArrayList<FidCard> mContent;
		Activity mContext;
		private class MyTag {
			TextView name;
			TextView store;
			ImageView image;
		}
		
		FidCardAdapter(Activity context, ArrayList<FidCard> content) {
			super(context, R.layout.fidcard_cell, content);
			mContext = context;
			mContent = content;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag tag;
			// A row is inflated once and its child views kept in a MyTag; recycled rows reuse the
			// tag instead of searching again.
			if (convertView == null) {
				tag = new MyTag();
				convertView = View.inflate(mContext, R.layout.fidcard_cell, null);
				
				tag.name = (TextView) convertView.findViewById(R.id.name);
				tag.store = (TextView) convertView.findViewById(R.id.store);
				tag.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(tag);
			} else {
				tag = (MyTag) convertView.getTag();
			}
			
			if (mContent.get(position).getName() != null && mContent.get(position).getName().length() > 0) {
				tag.name.setText(mContent.get(position).getName());
				// Visibility is set back on, because a recycled row may have had its name hidden
				// for an earlier card.
				tag.name.setVisibility(View.VISIBLE);
			} else {
				tag.name.setVisibility(View.GONE);
			}
			tag.store.setText(mContent.get(position).getStore());
			// The logo is requested on every bind, recycled rows included.
			mBeamy.getImageLoader().load(tag.image, mContent.get(position).getUrlImage());
			
			return(convertView);
		}
	}
}
