/*
 * Shows the user's fidelity cards in a grid read from the content provider, and lets the user sort
 * them, open one, edit it, delete it or start adding a new one. One cursor loader runs at a time,
 * and its id (usage, store or category) picks both the SQL sort order and, on the first load, the
 * adapter: a flat list for usage and store, sections with category headers for category. The
 * chosen id is saved in shared preferences and restored in onCreate. Adding a card goes through a
 * chain picker started for a result, and deleting one goes through a server call followed by a
 * local delete and a data-changed broadcast that restarts the loader.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class FidelityCardsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnPopupMenuItemClickListener {
	/**
	 * Preference key that stores the last chosen loader id, so the sort order survives restarts.
	 */
	private static final String FIDELITY_CARDS_PREFERED_LOADER = "fidelityCardPreferedLoader";
	private static final int LOCKER = 10;
	
	/**
	 * These ids serve as loader ids, as popup menu item ids and as the saved preference value, so
	 * they must stay distinct and in step with each other.
	 */
	private static final int LOADER_USAGE = 0;
	private static final int LOADER_STORE = 1;
	private static final int LOADER_CATEGORY = 2;
	
	/**
	 * Request code for the chain picker, matched in onActivityResult.
	 */
	private static final int FROM_CHAIN_PICKER = 101;
	
	private SharedPreferences mPreferences;
	private GridView mListView;
	private StatefulView mStatefulView;
	private FidelityCardsAdapter mAdapter;
	private DeviceManager mDeviceManager;
	/**
	 * Id of the loader now running; switching sort destroys the old loader before starting this
	 * one.
	 */
	private int mCurrentLoaderId;
	private LoaderManager mLoaderManager;
	private TitleBarItem mAddItem;
	/**
	 * True only while the last load returned rows; onCreateTitleBarItems reads it to decide
	 * whether to add the sort button.
	 */
	private boolean mIsSortItemVisible;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.fidelity_cards_list_activity);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mDeviceManager = DeviceManager.get(this);
		mStatefulView = (StatefulView) findViewById(fr.drasaria.beamy.R.id.state);
		mStatefulView.setEmptySpecs(R.string.no_fidelity_card_title, R.string.no_fidelity_card_subtitle, fr.drasaria.beamy.R.drawable.ic_empty_fidelity_card);
		mStatefulView.setLoadingText(R.string.loading);
		mListView = (GridView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// A stored value that is not one of the three loader ids, such as 7, falls back to the
		// usage order.
		mCurrentLoaderId = mPreferences.getInt(FIDELITY_CARDS_PREFERED_LOADER, LOADER_USAGE);
		switch (mCurrentLoaderId) {
			case LOADER_USAGE:
			case LOADER_STORE:
			case LOADER_CATEGORY:  break;
			default: mCurrentLoaderId = LOADER_USAGE;
		}
		mLoaderManager = getSupportLoaderManager();
		mLoaderManager.initLoader(mCurrentLoaderId, null, this);
		
		BannerView banner = (BannerView) this.findViewById(R.id.banner);
		// The banner is set up only once, on the first create, and hides itself while the grid
		// scrolls.
		if (! banner.isInitialized()) {
			banner.init(null, this, this.getString(R.string.banner_ad_liste_cartes));
			banner.autoHideOnListViewScroll(mListView);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The query runs again on every resume, so edits made in the card or edit screens show up
		// on return.
		mLoaderManager.restartLoader(mCurrentLoaderId, null, this);
		sendView("Cartes de fidélité - Liste cartes");
	}
	
	@Override
	public void onDataChanged(Bundle bundle) {
		super.onDataChanged(bundle);
		// Change codes 3, 4 and 5 rerun the current query; destroyFidelityCard broadcasts 4, so a
		// deletion refreshes this list.
		switch (bundle.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
			case 3:
			case 4:
			case 5: {
				mLoaderManager.restartLoader(mCurrentLoaderId, null, this);
				break;
			}
		}
	}
	
	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		mAddItem = titleBar.add(R.id.tb_add, fr.drasaria.beamy.R.string.tb_add_fidelity_card, fr.drasaria.beamy.R.drawable.ic_tb_add);
		// The sort button appears only when there are cards; onLoadFinished flips the flag and
		// calls invalidateTitleBarItems to rebuild this bar.
		if (mIsSortItemVisible) {
			titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
		}
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
			case R.id.tb_add:
				// Adding a card needs an anonymous user or a confirmed email; otherwise a dialog
				// offers to start email validation.
				if (UserManager.get(this).isAnonymousOrHasConfirmedEmail()) {
					Intent intent = new Intent(this, ChainsListActivity.class);
					intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
					intent.putExtra("fr.drasaria.beamy.extra.NO_CHAIN_TEXT", this.getString(R.string.create_card));
					// The picked chain comes back in onActivityResult under FROM_CHAIN_PICKER,
					// which then opens the card editor.
					startActivityForResult(intent, FROM_CHAIN_PICKER);
					sendView("Cartes de fidélité - Edition - Liste enseignes");
				}
				else {
					HoloDialogBuilder dialog = new HoloDialogBuilder(this);
					dialog.setTitle(R.string.attention);
					dialog.setMessage(R.string.need_valid_email);
					dialog.setPositiveButton(this.getString(R.string.do_validate_email), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startFeature(PrixingActivity.Feature.ValidEmail);
						}
					});
					dialog.setNegativeButton(this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				break;
			case R.id.tb_sort: {
					PopupMenu popup = new PopupMenu(this, getTitleBar().getViewForItem(item));
					popup.setOnPopupMenuItemClickListener(this);
					// Each radio item's id is a loader id, so onPopupMenuItemClicked can use the
					// clicked id directly; the current order is shown checked.
					popup.setPopupMenuItems(
							PopupMenuItem.createRadioItem(LOADER_USAGE, getString(R.string.usage), mCurrentLoaderId == LOADER_USAGE),
							PopupMenuItem.createRadioItem(LOADER_STORE, getString(R.string.name_card), mCurrentLoaderId == LOADER_STORE),
							PopupMenuItem.createRadioItem(LOADER_CATEGORY, getString(R.string.category), mCurrentLoaderId == LOADER_CATEGORY));
					popup.show();
					break;
				}
			default:
				return super.onTitleBarItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, FidelityCardActivity.class);
		// The id comes from the adapter row and is passed on so the card screen can load that
		// card.
		intent.putExtra("fr.drasaria.beamy.extra.FIDELITY_CARD_ID", id);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled picker does nothing.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					case FROM_CHAIN_PICKER: {
						Intent intent = new Intent(this, FidelityCardEditActivity.class);
						intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
						// If the result has no chain id, -1 is passed on to the editor.
						intent.putExtra("fr.drasaria.beamy.extra.CHAIN_ID", data.getLongExtra("fr.drasaria.beamy.extra.CHAIN_ID", -1));
						startActivity(intent);
						break;
					}
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		// Option 0 opens the editor for this card; option 1 asks for confirmation and then deletes
		// it.
		CharSequence[] items = {getString(fr.drasaria.beamy.R.string.modifier_carte), getString(fr.drasaria.beamy.R.string.supprimer_carte)};
		
		HoloDialogBuilder builder = new HoloDialogBuilder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
	    	@Override
	        public void onClick(DialogInterface dialog, int item) {
	            switch (item) {
	            	case 0: {
	            		Intent intent = new Intent(FidelityCardsListActivity.this, FidelityCardEditActivity.class);
	            		intent.putExtra("fr.drasaria.beamy.extra.FIDELITY_CARD_ID", id);
	            		FidelityCardsListActivity.this.startActivity(intent);
	            		break;
	            	}
	            	case 1: {
	            		HoloDialogBuilder builder = new HoloDialogBuilder(FidelityCardsListActivity.this);
	            		builder.setTitle(FidelityCardsListActivity.this.getString(fr.drasaria.beamy.R.string.fidelity_card_delete));
	            		builder.setMessage(FidelityCardsListActivity.this.getString(fr.drasaria.beamy.R.string.fidelity_card_will_be_deleted));
	            		builder.setPositiveButton(FidelityCardsListActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
	            			@Override
							public void onClick(DialogInterface dialog, int which) {
	            				destroyFidelityCard(FidelityCardsListActivity.this, FidelityCardsListActivity.this, id);
							}
	            		});
	            		builder.setNegativeButton(FidelityCardsListActivity.this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
	            			@Override
							public void onClick(DialogInterface dialog, int which) {
	            				dialog.cancel();
							}
	            		});
	            		builder.show();
	            		break;
	            	}
	            }
		    }
	    });
		builder.show();
		return true;
	}
	
	/**
	 * Deletes a card on the server and then locally; it is static so other screens can call it
	 * with their own progress host. For card id 42 the request is DELETE on "v3/fidcards/42". The
	 * local row is removed and change code 4 is broadcast only when the reply is api_result_ok, so
	 * a failed call leaves the card on the device.
	 */
	public static void destroyFidelityCard(PrixingActivity progressCaller, final Context context, final long fidelityCardId) {
		PrixingApplication.getInstance().getApiRunner().requestRails("DELETE", "v3/fidcards/" + fidelityCardId, new HandlerHelper.ProgressHandler(progressCaller, context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == R.id.api_result_ok) {
					context.getContentResolver().delete(PrixingContract.FidelityCards.buildFidelityCardUri(fidelityCardId), null, null);
					Synchronizer.sendDataChangedBroadcast(context, 4);
				}
			}
		});
	}
	
	// LOADER
	
	private interface FidelityCardsQuery {
		/**
		 * Usage order puts the most used cards first (count descending), then sorts by category
		 * rank, then by shop name.
		 */
		String SORT_ORDER_USAGE = "FidelityCards.count DESC, Categories.rank ASC, FidelityCards.shop_name ASC";
		String SORT_ORDER_STORE = "FidelityCards.shop_name ASC";
		String SORT_ORDER_CATEGORY = "Categories.rank ASC, FidelityCards.shop_name ASC";
		
		/**
		 * The column order must match the index constants below; index 0 is the row id.
		 */
		public static final String[] PROJECTION = {
			"FidelityCards._id",
			"FidelityCards.shop_name",
			"FidelityCards.name",
			"FidelityCards.logo",
			"FidelityCards.content",
			"Categories.name"
		};
		
		int STORE = 1;
		int NAME = 2;
		int LOGO = 3;
		int NUMBER = 4;
		int CATEGORY_NAME = 5;
	}
		
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sortOrder;
		// An unknown id gets the usage order, as in onCreate.
		switch (id) {
			case LOADER_USAGE: sortOrder = FidelityCardsQuery.SORT_ORDER_USAGE; break;
			case LOADER_STORE: sortOrder = FidelityCardsQuery.SORT_ORDER_STORE; break;
			case LOADER_CATEGORY: sortOrder = FidelityCardsQuery.SORT_ORDER_CATEGORY; break;
			default: 
				sortOrder = FidelityCardsQuery.SORT_ORDER_USAGE;
		}
		return new CursorLoader(this, PrixingContract.FidelityCards.CONTENT_WITH_CATEGORIES_URI, FidelityCardsQuery.PROJECTION, null, null, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter type is chosen only when no adapter exists; onLoaderReset clears it, so
		// after a sort change the next load builds the adapter that fits the new loader id.
		if (mAdapter == null) {
			switch (loader.getId()) {
				case LOADER_USAGE:
				case LOADER_STORE: mAdapter = new FidelityCardsNameAdapter(this); break;
				default: mAdapter = new FidelityCardsCategoryAdapter(this);
			}
		}
		
		// An empty result shakes the add button as a hint, shows the empty state and hides the
		// sort button; a result with rows does the reverse.
		if (CursorUtils.isEmpty(cursor)) {
			if (mAddItem != null) {
				getTitleBar().getViewForItem(mAddItem).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			}
			mStatefulView.setState(StatefulView.State.Empty);
			if (mIsSortItemVisible) {
				mIsSortItemVisible = false;
				invalidateTitleBarItems();
			}
		}
		else {
			mStatefulView.setState(StatefulView.State.Data);
			if (! mIsSortItemVisible) {
				mIsSortItemVisible = true;
				invalidateTitleBarItems();
			}
		}
		
		// swapCursor runs before setAdapter, so the category adapter has built its header checker
		// for this cursor before the grid binds any row.
		mAdapter.swapCursor(cursor);
		mListView.setAdapter(mAdapter);
		
		if (cursor != null) {
			// The cursor is rewound to before the first row so that the loop walks every card,
			// sending one display event per card with its shop name (column 1) and its content
			// (column 4).
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				sendEvent("Basic-event", "Display", "Cartes de fidélité - " + cursor.getString(1) + " - " + cursor.getString(4) + " - " + prefs.getString("hn_id", "0"), 0L);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor and drops the adapter so that a fresh one is built on the next
		// load.
		mAdapter.swapCursor(null);
		mAdapter = null;
	}
	
	@Override
	public void onPopupMenuItemClicked(PopupMenu popupMenu, int index, int id) {
		int lastLoaderId = mCurrentLoaderId;
		// Choosing the order already in use does nothing and leaves the popup open.
		if (id != lastLoaderId) {
			mLoaderManager.destroyLoader(lastLoaderId);
			mCurrentLoaderId = id;
			// The choice is saved before the new loader starts, so onCreate restores it next time.
			mPreferences.edit().putInt(FIDELITY_CARDS_PREFERED_LOADER, mCurrentLoaderId).commit();
			mLoaderManager.initLoader(mCurrentLoaderId, null, this);
			popupMenu.dismiss();
		}
	}
	
	private void hideList() {
		mListView.setVisibility(View.INVISIBLE);
	}
	
	private void showList() {
		mListView.setVisibility(View.VISIBLE);
	}
	
	// ADAPTERS
	
	private static class FidelityCardsViewHolder {
		TextView store;
		TextView name;
		TextView number;
		ImageView image;
		CharArrayBuffer storeBuffer = new CharArrayBuffer(128);
		CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		CharArrayBuffer numberBuffer = new CharArrayBuffer(128);
	}
	
	private abstract class FidelityCardsAdapter extends SectionedCursorAdapter {
	    public FidelityCardsAdapter(Context context) {
	    	super(context);
	    }

		@Override
	    public void bindRegularView(View view, Context context, Cursor cursor) {
			FidelityCardsViewHolder viewHolder = (FidelityCardsViewHolder) view.getTag();
			
			CharArrayBuffer storeBuffer = viewHolder.storeBuffer;
			cursor.copyStringToBuffer(FidelityCardsQuery.STORE, storeBuffer);
		    viewHolder.store.setText(storeBuffer.data, 0, storeBuffer.sizeCopied);
		    
		    CharArrayBuffer nameBuffer = viewHolder.nameBuffer;
		    cursor.copyStringToBuffer(FidelityCardsQuery.NAME, nameBuffer);
		    viewHolder.name.setText(nameBuffer.data, 0, nameBuffer.sizeCopied);
		    
		    CharArrayBuffer numberBuffer = viewHolder.numberBuffer;
		    cursor.copyStringToBuffer(FidelityCardsQuery.NUMBER, numberBuffer);
		    viewHolder.number.setText(numberBuffer.data, 0, numberBuffer.sizeCopied);
		    
		    String logoUrl = cursor.getString(FidelityCardsQuery.LOGO);
		    // A card with no logo URL, whether null or empty, shows the placeholder drawable;
		    // otherwise the shared image loader fetches the URL into the view.
		    if (TextUtils.isEmpty(logoUrl)) {
		    	viewHolder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_fidelity_card));
		    }
		    else {
		    	PrixingApplication.getInstance().getImageLoader().load(viewHolder.image, logoUrl);
		    }
	    }
	    
	    @Override
	    public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
	        final View view = getLayoutInflater().inflate(fr.drasaria.beamy.R.layout.fidelity_card_item_view, parent, false);
	        FidelityCardsViewHolder viewHolder = new FidelityCardsViewHolder();
	        viewHolder.store = (TextView) view.findViewById(R.id.store);
	        viewHolder.name = (TextView) view.findViewById(R.id.name);
	        viewHolder.number = (TextView) view.findViewById(R.id.number);
	        viewHolder.image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);
	        // The holder is stored as the tag so bindRegularView can get back the child views
	        // without searching for them again.
	        view.setTag(viewHolder);
	        return view;
	    }
	}
	
	/**
	 * Flat adapter for the usage and store orders: isHeaderNecessary always returns false, so no
	 * section headers are shown.
	 */
	private class FidelityCardsNameAdapter extends FidelityCardsAdapter {
		private int mScaledDividerHeight = 0;
		private static final int DIVIDER_HEIGHT = 1;
		
		public FidelityCardsNameAdapter(Context context) {
		    super(context);
		}
		
		@Override
		public void bindRegularView(View view, Context context, Cursor cursor) {
			super.bindRegularView(view, context, cursor);
			// The first row, at cursor position 0, gets no divider; every other row gets
			// mScaledDividerHeight.
			if (view.getParent() instanceof HeadedItemView) {
				((HeadedItemView)view.getParent()).setDividerHeight((cursor.getPosition() == 0 ? 0 : mScaledDividerHeight));
			}
		}
		
		@Override
		public void bindHeader(HeadedItemView view, Cursor cursor) {
		}
		
		@Override
		public boolean isHeaderNecessary(Cursor cursor) {
			return false;
		}
	}
	
	/**
	 * Sectioned adapter for the category order: a header is shown wherever the category name
	 * differs from the previous row's. This only groups correctly because that order sorts by
	 * category rank first.
	 */
	private class FidelityCardsCategoryAdapter extends FidelityCardsAdapter {
		private HeaderChecker<String> mTypeHeaderChecker;
		
		public FidelityCardsCategoryAdapter(Context context) {
			super(context);
		}
		
		@Override
		public void bindHeader(HeadedItemView view, Cursor cursor) {
			String category = cursor.getString(FidelityCardsQuery.CATEGORY_NAME);
			// A null or empty category is passed through unchanged; any other name is upper-cased
			// in the default locale.
			view.setHeader(TextUtils.isEmpty(category) ? category : category.toUpperCase(Locale.getDefault()));
		}
		
		@Override
		public boolean isHeaderNecessary(Cursor cursor) {
			return mTypeHeaderChecker.isHeaderNecessary();
		}
		
		@Override
		public Cursor swapCursor(Cursor c) {
			// A new checker is built for each cursor, including null, because it reads category
			// values from the cursor it was given; it must exist before super.swapCursor triggers
			// binding.
			mTypeHeaderChecker = new HeaderChecker<String>(c, new HeaderChecker.HeaderCheckerCallback<String>() {
				@Override
				public String getValue(Cursor c) {
					return c.getString(FidelityCardsQuery.CATEGORY_NAME);
				}
				@Override
				public boolean areValuesEquals(String value1, String value2) {
					// TextUtils.equals treats two null categories as equal, so rows with no
					// category share one section.
					return TextUtils.equals(value1, value2);
				}
			});
			return super.swapCursor(c);
		}
	}
}
