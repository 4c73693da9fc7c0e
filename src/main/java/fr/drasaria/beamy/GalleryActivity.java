/*
 * Shows the images of the product named by the "ean" extra: one large picture above a horizontal
 * strip of thumbnails, each thumbnail with its vote score. The user can vote an image up or down,
 * or report it after a confirmation dialog. A thumbnail click picks the image shown large, held in
 * mGroup, and votes and reports act on that image. Requests go through the app's API runner with
 * mApiHandler. That handler also gets the delayed messages that re-enable voting and hide the
 * controls. Tapping the large picture fades the buttons and score labels in or out, and they hide
 * by themselves two seconds after creation.
 */
package fr.drasaria.beamy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.ImageGroup;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.widget.StatusBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity {
	
	/**
	 * Private message codes for ApiHandler; they share a switch with R.id.api_result_ok, so their
	 * values must differ from that id.
	 */
	private static final int ENABLE_VOTE = 123456;
	private static final int HIDE_BUTTONS = 654321;
	/**
	 * True while the controls are visible; toggleButtons flips it, and the adapter reads it so
	 * newly built thumbnails match the current state.
	 */
	private boolean mShowButtons = true;
	private ImageView mImage;
	private ProgressBar mProgress;
	private Gallery mGallery;
	private ImageButton mUp, mDown, mClose, mAlert;
	/**
	 * Score labels of the thumbnail views inflated by the latest adapter; each new ImageAdapter
	 * replaces this list, so toggling only reaches labels from the current adapter.
	 */
	private ArrayList<TextView> mScore;
	private String mEan;
	private ImageGroup mGroup;
	/**
	 * Image the last vote was sent for, kept apart from mGroup so the reply updates that image's
	 * score even if another thumbnail was picked in the meantime.
	 */
	private ImageGroup mVoteGroup;
	private ApiHandler mApiHandler = new ApiHandler();
	private Product mProduct;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		
		// The launching intent must carry extras; getExtras() returns null when there are none.
		mEan = getIntent().getExtras().getString("ean");
		mProduct = mBeamy.getDataHelper().loadProduct(mEan);
		
		// With no product or no images there is nothing to show, so the activity closes and none
		// of the views are bound.
		if (mProduct == null || mProduct.getImageCount() == 0) {
			finish();
		}
		else {
			mImage = (ImageView) findViewById(R.id.image);
			mProgress = (ProgressBar) findViewById(R.id.progress);
			mGallery = (Gallery) findViewById(R.id.gallery);
			mGallery.setAdapter(new ImageAdapter(this, mProduct.getSortedImageGroup()));
			mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Changes both the large picture and the image that later votes and alerts
					// target.
					mGroup = (ImageGroup) parent.getItemAtPosition(position);
					mBeamy.getImageLoader().load(mImage,
							mProgress, mGroup.getBigUrl());
				} 
			});
			// Before any click, the first group of the same sorted list used by the strip is the
			// current image.
			mGroup = mProduct.getSortedImageGroup().get(0);
			mBeamy.getImageLoader().load(mImage, mProgress, mGroup.getBigUrl());

			mUp = (ImageButton) findViewById(R.id.up);
			mUp.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					sendVote(true);	
				}
			});
			mDown = (ImageButton) findViewById(R.id.down);
			mDown.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					sendVote(false);
				}
			});
			mClose = (ImageButton) findViewById(R.id.close);
			mClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mAlert = (ImageButton) findViewById(R.id.alert);
			mAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(GalleryActivity.this);
		        	alert.setTitle(getString(R.string.attention));
		        	alert.setIcon(R.drawable.icon_small);
		        	alert.setMessage(getString(R.string.envoyer_alerte_image));
		        	alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) { 
		        			sendAlertReport();
		        			dialog.dismiss();
		        		}
		        	});
		        	alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			dialog.cancel();
		        		}
		        	});
		        	alert.show();
				}
			});
			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleButtons();
				}
			});

			// Auto-hide after 2000 ms; the handler toggles only if the controls are still shown,
			// so a tap that already hid them is not undone.
			Message msg = new Message();
			msg.what = HIDE_BUTTONS;
			mApiHandler.sendMessageDelayed(msg, 2000);
		}
	}

	//-------------------------------------------------//
	
	 private void toggleButtons() {
		 Animation anim;
		 // Fading in makes the views visible at animation start so the fade can be seen; fading
		 // out sets them GONE only at the end, otherwise they would vanish before fading.
		 if (!mShowButtons) {
			 anim = AnimationHelper.fadeIn(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) {
					mUp.setVisibility(View.VISIBLE);
					mDown.setVisibility(View.VISIBLE);
					mAlert.setVisibility(View.VISIBLE);
					mClose.setVisibility(View.VISIBLE);
					for (TextView v : mScore) {
						v.setVisibility(View.VISIBLE);
					}
				}
			 });
		 }
		 else {
			 anim = AnimationHelper.fadeOut(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mUp.setVisibility(View.GONE);
					mDown.setVisibility(View.GONE);
					mAlert.setVisibility(View.GONE);
					mClose.setVisibility(View.GONE);
					for (TextView v : mScore) {
						v.setVisibility(View.GONE);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			 });
		 }
		 // One animation object is shared by every control and label so they all fade together.
		 mUp.setAnimation(anim);
		 mDown.setAnimation(anim);
		 mClose.setAnimation(anim);
		 mAlert.setAnimation(anim);
		 for (TextView v : mScore) {
			 v.setAnimation(anim);
		 }
		 anim.start();
		 mImage.invalidate();
		 for (TextView v : mScore) {
			 v.invalidate();
		 }
		 mShowButtons = !mShowButtons;
	}
	
	//-------------------------------------------------//

	private class ApiHandler extends Handler {
		public void handleMessage(Message message) {
			// An empty object by default, so payload-free messages such as ENABLE_VOTE and
			// HIDE_BUTTONS can share the parsing code; parse errors go to the exception reporter.
			JSONObject json = new JSONObject();
			try {
				Bundle bundle = message.getData();
				if (bundle != null && bundle.containsKey("json")) {
					String json_debug = bundle.getString("json");
					json = new JSONObject(json_debug);
				}
				switch (message.what) {
				// Ends the 2500 ms voting lock set by sendVote.
				case ENABLE_VOTE:
					mUp.setEnabled(true);
					mDown.setEnabled(true);
					break;
				// A report reply carries "error_report". A vote reply carries "vote_added" or
				// "vote_updated" plus "sum_vote", which becomes the voted image's new score.
				case R.id.api_result_ok:
					if (json.has("error_report")) {
						StatusBox.toast(GalleryActivity.this, R.string.envoi_alert_ok, 1500, 0);
					}
					else if (json.has("vote_added") || json.has("vote_updated")) {
						// getInt throws JSONException when "sum_vote" is absent; the catch below
						// handles it and the toast is skipped.
						mVoteGroup.setScore(json.getInt("sum_vote"));
						if (mProduct != null) {
							// The adapter is rebuilt so the thumbnails show the new score; this
							// also resets mScore. The product is then saved and its list entries
							// refreshed.
							mGallery.setAdapter(new ImageAdapter(GalleryActivity.this,
									mProduct.getSortedImageGroup()));
							mBeamy.getDataHelper().saveProduct(mProduct);
							mBeamy.getDataHelper().updateListEntries(mProduct);
						}
						StatusBox.toast(GalleryActivity.this, json.has("vote_added") ?
								R.string.envoi_vote_ok : R.string.envoi_vote_maj, 1500, 0);
					}
					break;
				// Last case of the switch, so no break is needed.
				case HIDE_BUTTONS:
					if (mShowButtons) {
						toggleButtons();
					}
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	};
	
	//-------------------------------------------------//
	
	private void sendVote(boolean up) {
		try {
			JSONObject json = new JSONObject();
			// An up vote is sent as 1 and a down vote as -1.
			json.put("vote", up ? 1 : -1);
			// Snapshot of the voted image for use by the reply handler.
			mVoteGroup = mGroup;
			json.put("url", mVoteGroup.getBigUrl());
			json.put("ean", mEan);
			mBeamy.getApiRunner().request("POST", "add_image_vote", json, mApiHandler);
			getCapptainAgent().sendEvent("add_image_vote", null);
		} catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}		
		// Both buttons are disabled even if building the request failed; the ENABLE_VOTE message
		// 2500 ms later turns them back on, which limits rapid repeat votes.
		mUp.setEnabled(false);
		mDown.setEnabled(false);
		Message msg = new Message();
		msg.what = ENABLE_VOTE;
		mApiHandler.sendMessageDelayed(msg, 2500);
	}

	//-------------------------------------------------//
	
	private void sendAlertReport() {
		try {
			JSONObject error = new JSONObject();
			JSONArray array = new JSONArray();
			// Body sent: {"errors":[big url of the current image],"type":"image","target":ean}.
			array.put(mGroup.getBigUrl());
			error.put("errors", array);
			error.put("type", "image");
			error.put("target", mEan);
			mBeamy.getApiRunner().request("POST", "report_error", error, mApiHandler);
		}
		catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
	}
	
	//-------------------------------------------------//

	public class ImageAdapter extends ArrayAdapter<ImageGroup> {
		private Context mContext;
		private ArrayList<ImageGroup> mContent;

		public ImageAdapter(Context context, ArrayList<ImageGroup> content) {
			super(context, R.layout.gallery_item, content);
			mContext = context;
			mContent = content;
			// Resets the activity-wide score list that toggleButtons walks.
			mScore = new ArrayList<TextView>();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag tag;
			// View recycling: a new view is inflated with its children cached in a MyTag, and its
			// score label is registered once; recycled views reuse the tag.
			if (convertView == null) {
				tag = new MyTag();
				convertView = View.inflate(mContext, R.layout.gallery_item, null);
				tag.image = (ImageView) convertView.findViewById(R.id.image);
				tag.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				tag.score = (TextView) convertView.findViewById(R.id.score);
				mScore.add(tag.score);
				convertView.setTag(tag);
			} else {
				tag = (MyTag) convertView.getTag();
			}
			ImageGroup group = mContent.get(position);
			tag.score.setText(String.valueOf(group.getScore()));
			// Example: a score of 0 gets the oval background and -1 gets oval_red.
			if (group.getScore() >= 0) {
				tag.score.setBackgroundDrawable(getResources().getDrawable(R.drawable.oval));
			}
			else {
				tag.score.setBackgroundDrawable(getResources().getDrawable(R.drawable.oval_red));
			}
			// A view built while the controls are hidden must start hidden too.
			if (mShowButtons) {
				tag.score.setVisibility(View.VISIBLE);
			}
			else {
				tag.score.setVisibility(View.GONE);
			}
			// Thumbnails load the small url; the large picture uses the big one.
			mBeamy.getImageLoader().load(tag.image, tag.progress, group.getSmallUrl());
			return convertView;
		}

		class MyTag {
			ImageView image;
			ProgressBar progress;
			TextView score;
		}
	}
	
	//-------------------------------------------------//

}
