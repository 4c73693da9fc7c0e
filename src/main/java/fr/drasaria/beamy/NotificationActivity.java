/*
 * Shows stored notifications in a paged list. onCreate loads the first MAX entries from the data
 * helper, and each tap on the load-more footer appends the next MAX and calls updateUi. updateUi
 * adds or removes the footer by comparing the helper's total count with mStart + MAX. mContent is
 * the one list shared by the activity and NotificationAdapter, so appending to it and calling
 * notifyDataSetChanged is what refreshes the rows. The adapter inflates a price-change cell or a
 * message cell for each item type, fills it, wires its click targets, and marks the item read once
 * it has been bound.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.MessageNotification;
import fr.drasaria.beamy.type.Notification;
import fr.drasaria.beamy.type.ProductNotification;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity {
	
	public static final String TAG = NotificationActivity.class.getSimpleName(); 
	public static final boolean DEBUG = false;
	
	/**
	 * Page size: the number of notifications fetched per request and the step by which mStart
	 * advances.
	 */
	private static final int MAX = 50;
	
	NotificationAdapter mAdapter;
	ArrayList<Notification> mContent;
	View mFooter;
	/**
	 * Offset of the last page fetched: 0 for the first page, then 50, 100 and so on after each
	 * footer tap.
	 */
	int mStart = 0;
	/**
	 * Tracks whether mFooter is attached, so updateUi never adds it twice and never removes it
	 * when it is absent.
	 */
	boolean mHasFooter = false;
	LinearLayout mEmptyLayout;
	ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_activity);

		// Initialize Title bar
		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.notifications));
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Build footer view
		mFooter = View.inflate(this, R.layout.loadmore_cell, null);
		
		// Shown only when the first page is empty; its visibility is set once here and is not
		// updated after later loads.
		mEmptyLayout = (LinearLayout)findViewById(R.id.empty);
		
		// Initialize list view
		mListView = (ListView)findViewById(R.id.listview);
		// Adapter rows report isEnabled false, so item clicks act only on the footer; row content
		// reacts through the listeners set in getView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				if (view == mFooter) {
					// The offset is advanced before fetching so the request starts right after the
					// rows already shown, e.g. going from 0 to 50 fetches items 50 to 99.
					mStart += MAX;
					ArrayList<Notification> news = mBeamy.getDataHelper().getNotifications(mStart, MAX);
					for (Notification n : news)
						mContent.add(n);
					// mContent is the same list the adapter holds, so this notification is enough
					// to display the appended rows.
					mAdapter.notifyDataSetChanged();
					// Re-evaluates the footer against the new offset, which removes it once the
					// last page is loaded.
					updateUi();
				}
			}
		});  
		
		mContent = mBeamy.getDataHelper().getNotifications(0, MAX);
		mEmptyLayout.setVisibility(mContent.size() > 0 ? View.GONE : View.VISIBLE);
		// Called before setAdapter so that a needed footer is attached first; older Android
		// versions only accept addFooterView before an adapter is set.
		updateUi();
		
		mAdapter = new NotificationAdapter(this, mContent);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Keeps the footer attached only while more notifications exist beyond the loaded pages. With
	 * total 120: mStart 0 gives 120 > 50, so the footer is added; mStart 50 gives 120 > 100, so it
	 * is kept; mStart 100 gives 120 <= 150, so it is removed.
	 */
	private void updateUi() {
		int total = mBeamy.getDataHelper().getTotalNotificationsCount();
		if (total > mStart + MAX && !mHasFooter) {
			mListView.addFooterView(mFooter);
			mHasFooter = true;
		}
		else if (mHasFooter && total <= mStart + MAX) {
			mListView.removeFooterView(mFooter);
			mHasFooter = false;
		}
	}

	/**
	 * Binds mContent rows to one of two cell layouts, chosen by each notification's type.
	 */
	class NotificationAdapter extends ArrayAdapter<Notification> {

		Activity mContext;
		ArrayList<Notification> mContent;

		NotificationAdapter(Activity context, ArrayList<Notification> content) {
			super(context, R.layout.notification_product_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		/**
		 * The two layouts are recycled separately, so getType must return 0 or 1 for every item,
		 * because the value is used directly as the view type index.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public Notification getItem(int position) {
			return mContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getType();
		}

		/**
		 * Rows are not selectable as list items; taps are handled by the product, store, share and
		 * action views inside each cell.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * View holder stored as the row tag so that recycled rows skip findViewById. It holds the
		 * views of both layouts, and ids absent from the inflated layout are left null.
		 */
		private class MyTag {
			TextView productName;
			TextView storeName;
			ImageView productImage;
			ImageView storeImage;
			ImageView priceArrow;
			TextView title;
			TextView time;
			TextView oldPrice;
			TextView newPrice;
			TextView oldDate;
			TextView newDate;
			TextView percent;
			LinearLayout mainLayout;
			RelativeLayout titleLayout;
			LinearLayout productLayout;
			RelativeLayout storeLayout;
			RelativeLayout priceLayout;
			ImageView shareButton;
			
			TextView message;
			Button actionButton;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// ListView only passes a convertView inflated for the same view type, so a recycled
			// row's tag matches the layout needed here.
			int type = getItemViewType(position);

			MyTag tag;

			if (row == null) {

				tag = new MyTag();

				switch (type) {
				case 0: // product price change
					row = View.inflate(mContext, R.layout.notification_product_cell, null);
					break;
				case 1: // message
					row = View.inflate(mContext, R.layout.notification_message_cell, null);
					break;
				default:
					break;
				}

				tag.productName = (TextView)row.findViewById(R.id.product_name);
				tag.storeName = (TextView)row.findViewById(R.id.store_name);
				tag.productImage = (ImageView)row.findViewById(R.id.product_image);
				tag.storeImage = (ImageView)row.findViewById(R.id.store_image);
				tag.priceArrow = (ImageView)row.findViewById(R.id.arrow);
				tag.title = (TextView)row.findViewById(R.id.title);
				tag.time = (TextView)row.findViewById(R.id.time);
				tag.oldPrice = (TextView)row.findViewById(R.id.old_price);
				tag.newPrice = (TextView)row.findViewById(R.id.new_price);
				tag.oldDate = (TextView)row.findViewById(R.id.old_date);
				tag.newDate = (TextView)row.findViewById(R.id.new_date);
				tag.percent = (TextView)row.findViewById(R.id.percent);
				tag.mainLayout = (LinearLayout)row.findViewById(R.id.main_layout);
				tag.titleLayout = (RelativeLayout)row.findViewById(R.id.title_layout);
				tag.productLayout = (LinearLayout)row.findViewById(R.id.product_layout);
				tag.storeLayout = (RelativeLayout)row.findViewById(R.id.store_layout);
				tag.priceLayout = (RelativeLayout)row.findViewById(R.id.price_layout);
				tag.shareButton = (ImageView)row.findViewById(R.id.share);
				
				tag.message = (TextView)row.findViewById(R.id.message);
				tag.actionButton = (Button)row.findViewById(R.id.button);

				row.setTag(tag);
			}
			else {
				tag = (MyTag) row.getTag();
			}

			switch (type) {
			case 0: // product price change
			{
				final ProductNotification notification = (ProductNotification)getItem(position);
				
				// Background colour: read rows share one colour, while unread rows use a
				// price-rise or a price-drop colour.
				tag.mainLayout.setBackgroundColor(mContext.getResources().getColor(notification.isRead() ? 
						R.color.notification_product_bg_read :
						(notification.isMoreExpensive() ? R.color.notification_product_bg_unread_hausse : R.color.notification_product_bg_unread_baisse)));

				tag.title.setText(notification.isMoreExpensive() ? R.string.notification_produit_hausse : R.string.notification_produit_baisse);
				// The title bar colour depends on both read state and price direction, which gives
				// four combinations.
				tag.titleLayout.setBackgroundColor(mContext.getResources().getColor(notification.isRead() ? 
						(notification.isMoreExpensive() ? R.color.notification_product_title_read_hausse  : R.color.notification_product_title_read_baisse) :
						(notification.isMoreExpensive() ? R.color.notification_product_title_unread_hausse : R.color.notification_product_title_unread_baisse)));
				
				tag.time.setText(Helper.buildRelativeDate(notification.getDate()));
				
				tag.productName.setText(notification.getProductName());
				tag.storeName.setText(notification.getStoreName());
				
				mBeamy.getImageLoader().load(tag.productImage, notification.getProductImageUrl());
				mBeamy.getImageLoader().load(tag.storeImage, notification.getStoreImageUrl());
				
				tag.oldPrice.setText(notification.getOldPriceFormat());
				tag.newPrice.setText(notification.getNewPriceFormat());
				// Red for a rise and green for a drop, matching the arrow and frame chosen below.
				tag.newPrice.setTextColor(mContext.getResources().getColor(notification.isMoreExpensive() ? R.color.alert_red : R.color.alert_green));
				tag.percent.setText(notification.getPercent());
				tag.percent.setTextColor(mContext.getResources().getColor(notification.isMoreExpensive() ? R.color.alert_red : R.color.alert_green));
				tag.priceArrow.setImageDrawable(mContext.getResources().getDrawable(notification.isMoreExpensive() ? R.drawable.arrow_up_red : R.drawable.arrow_down_green));
				tag.priceLayout.setBackgroundDrawable(mContext.getResources().getDrawable(notification.isMoreExpensive() ? R.drawable.cadre_rouge : R.drawable.cadre_vert));
				
				tag.newDate.setText(Helper.buildRelativeDate(notification.getNewPriceDate()));
				tag.oldDate.setText(Helper.buildRelativeDate(notification.getOldPriceDate()));
				
				// Listeners are reassigned on every bind because the row may be recycled for
				// another notification; the final local captured here is the notification now
				// shown.
				tag.productLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(NotificationActivity.this, ProductActivity.class);
						i.putExtra("ean_from_list", notification.getEan());
						startActivity(i);
					}
				});
				tag.storeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(NotificationActivity.this, StoreActivity.class);
						i.putExtra("id_store", notification.getIdStore());
						startActivity(i);
					}
				});
				
				// Sharing is offered only when the notification has a short URL; INVISIBLE rather
				// than GONE keeps the cell layout unchanged.
				if (notification.hasShortUrl()) {
					tag.shareButton.setVisibility(View.VISIBLE);
					tag.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The shared text is the product name, a localized rise or drop
							// phrase, the percent and the short URL.
							StringBuilder text = new StringBuilder();
							text.append(notification.getProductName());
							text.append(". ");
							text.append(getString(notification.isMoreExpensive() ? R.string.en_hausse_de : R.string.en_baisse_de));
							text.append(" ");
							text.append(notification.getPercent());
							text.append(" ");
							text.append(notification.getShortUrl());

							// If no installed app handles ACTION_SEND, the
							// ActivityNotFoundException is swallowed and the tap does nothing.
							try {
								Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
								intent.putExtra(Intent.EXTRA_TEXT, text.toString());
								intent.setType("text/plain");
								// FLAG_ACTIVITY_NEW_DOCUMENT opens the sharing app as its own
								// document task in recents rather than stacked on this activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								startActivity(intent);
							} catch (final ActivityNotFoundException e) {
								// ignore
							}
						}
					});
				}
				else
					tag.shareButton.setVisibility(View.INVISIBLE);

				// The colours above were picked before this call, so an item shows as unread on
				// its first display and as read once its row is bound again.
				if (!notification.isRead())
					notification.markAsRead();
				
				break;
			}
			case 1: // message
			{
				final MessageNotification message = (MessageNotification)getItem(position);
				
				tag.mainLayout.setBackgroundColor(mContext.getResources().getColor(message.isRead() ? 
						R.color.notification_message_bg_read : R.color.notification_message_bg_unread));
				
				tag.message.setTextColor(mContext.getResources().getColor(message.isRead() ? 
						R.color.notification_message_text_read : R.color.notification_message_text_unread));
				
				tag.titleLayout.setBackgroundColor(mContext.getResources().getColor(message.isRead() ? 
						R.color.notification_message_title_read : R.color.notification_message_title_unread));
				
				tag.title.setText(message.getTitle());
				tag.time.setText(Helper.buildRelativeDate(message.getDate()));

				// The message body is HTML; the link movement method makes its anchors tappable
				// inside the TextView.
				tag.message.setText(Html.fromHtml(message.getMessage()));
				tag.message.setMovementMethod(LinkMovementMethod.getInstance());
				
				// The action button opens getActionUrl with ACTION_VIEW; GONE removes the button
				// from the layout when the message has no action.
				if (message.hasActionButton()) {
					tag.actionButton.setVisibility(View.VISIBLE);
					tag.actionButton.setText(message.getActionButton());
					tag.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(message.getActionUrl()));
								startActivity(i);
							} catch (final ActivityNotFoundException e) {
								// ignore
							}
						}
					});
				}
				else
					tag.actionButton.setVisibility(View.GONE);
				
				if (message.hasShortUrl()) {
					tag.shareButton.setVisibility(View.VISIBLE);
					tag.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The message share text is only the title and the short URL.
							StringBuilder text = new StringBuilder();
							text.append(message.getTitle());
							text.append(" ");
							text.append(message.getShortUrl());

							try {
								Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
								intent.putExtra(Intent.EXTRA_TEXT, text.toString());
								intent.setType("text/plain");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								startActivity(intent);
							} catch (final ActivityNotFoundException e) {
								// ignore
							}
						}
					});
				}
				else
					tag.shareButton.setVisibility(View.INVISIBLE);
				
				if (!message.isRead())
					message.markAsRead();
				
				break;
			}
			default:
				break;
			}

			return row;
		}
	}
}
