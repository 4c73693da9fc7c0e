/*
 * Builds a menu screen of four participation options and turns taps on them into share, rating,
 * sponsorship or promotion-ranking actions. onCreate fills the inner ParticipateAdapter with
 * resource ids and binds it to the list, and onItemClick dispatches on the tapped row's position.
 * The sponsorship and promotion options need a signed-in user; without one, userDialog offers a
 * login started for result. onActivityResult then handles a successful login by reopening the
 * dashboard and closing this screen.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

public class ParticipateActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public static final String TAG = "ParticipateActivity";

	/**
	 * These codes double as list positions: onItemClick switches on position, not on the stored
	 * id, so each code must equal the order in which onCreate adds its row.
	 */
	private static final int PARTAGER = 0;
	private static final int NOTER = 1;
	private static final int PARRAINER = 2;
	private static final int PROMOTIONS = 3;
	/**
	 * Request code linking the login started in userDialog to onActivityResult.
	 */
	private static final int LOGIN = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.participate_activity);
		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.participez));
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		ParticipateAdapter adapter = new ParticipateAdapter(this);
		adapter.addItem(PARTAGER, R.string.partager, R.string.participate_partager, R.color.participate_normal);
		adapter.addItem(NOTER, R.string.noter, R.string.participate_noter, R.color.participate_normal);
		adapter.addItem(PARRAINER, R.string.mission_parrainage, R.string.mission_parrainage_info, R.color.participate_normal);
		// Only the promotions row uses the participate_important color; the other three share
		// participate_normal.
		adapter.addItem(PROMOTIONS, R.string.promotions, R.string.participate_promotion, R.color.participate_important);

		ListView listView = (ListView)ParticipateActivity.this.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only LOGIN is handled, and only on RESULT_OK; a cancelled login leaves this screen open.
		// CLEAR_TOP closes any activities above an existing dashboard in the task before showing
		// it.
		switch(requestCode) {
		case LOGIN:
			if(resultCode == RESULT_OK) {
				Intent intent = new Intent(this, DashboardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch(position) {
		case PARTAGER:
			// If no installed app can handle the intent, ActivityNotFoundException is swallowed
			// and the tap does nothing.
			try{
				Intent partage = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
				partage.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.preferences_share_text));
				partage.setType("text/plain");
				partage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(partage);
			} catch(ActivityNotFoundException ex) {
			}
			break;
		case NOTER:
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fr.drasaria.beamy"));
				startActivity(intent);
			} catch(ActivityNotFoundException ex) {
			}
			break;
		case PARRAINER:
			// Without a user, a login prompt is shown instead; the affiliate screen opens only
			// after the user signs in and taps again, because a successful login goes to the
			// dashboard.
			if(mBeamy.hasUser()) {
				Intent intent = new Intent(this, AffiliateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else
				userDialog();

			break;
		case PROMOTIONS:
			if(mBeamy.hasUser()) {
				Intent intent = new Intent(this, ParticipatePromotionActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else
				userDialog();

			break;
		}
	}

	/**
	 * The dialog has a single positive button, which starts LoginActivity with request code LOGIN
	 * so the result returns to onActivityResult.
	 */
	private void userDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.attention);
		alert.setMessage(R.string.participate_login);
		alert.setIcon(R.drawable.icon_small);
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(ParticipateActivity.this, LoginActivity.class);
				startActivityForResult(intent, LOGIN);
			}
		});
		alert.show();
	}

	/**
	 * Keeps rows in insertion order, and getItemId returns the position, so a row's id matches its
	 * position.
	 */
	public class ParticipateAdapter extends BaseAdapter {

		/**
		 * Each field except id holds an Android resource id that is resolved only when the row is
		 * drawn.
		 */
		class MyContent {
			int id;
			int title;
			int text;
			int color;
		}

		ArrayList<MyContent> mContent;
		Activity mContext;

		public ParticipateAdapter(Activity context) {
			mContext = context;
			mContent = new ArrayList<ParticipateActivity.ParticipateAdapter.MyContent>();
		}

		public void addItem(int id, int title, int text, int color) {
			MyContent item = new MyContent();
			item.id = id;
			item.title = title;
			item.text = text;
			item.color = color;
			mContent.add(item);
		}

		/**
		 * Cached child views stored in each row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		private class MyTag {
			LinearLayout layout;
			TextView title;
			TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag tag;
			View item;
			// A recycled view already carries a MyTag from an earlier inflate, so only new views
			// are inflated and tagged.
			if(convertView == null) {
				tag = new MyTag();

				item = View.inflate(mContext, R.layout.participate_cell, null);
				tag.layout = (LinearLayout)item.findViewById(R.id.layout);
				tag.title = (TextView)item.findViewById(R.id.title);
				tag.text = (TextView)item.findViewById(R.id.message);
				item.setTag(tag);
			} else {
				item = convertView;
				tag = (MyTag)item.getTag();
			}

			final MyContent data = mContent.get(position);
			// data.color is a color resource id, so it is resolved to an ARGB value before use as
			// the background.
			tag.layout.setBackgroundColor(mContext.getResources().getColor(data.color));
			tag.title.setText(mContext.getString(data.title));
			tag.text.setText(mContext.getString(data.text));

			return item;
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		@Override
		public MyContent getItem(int position) {
			return mContent.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
