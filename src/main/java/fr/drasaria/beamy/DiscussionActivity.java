/*
 * Shows a product's discussion threads in two panels of a view flipper: a list of top-level posts,
 * each with its latest replies, and a detail panel for one post with all its replies and a reply
 * box. The product comes from the "ean" extra. requestDiscussions asks the API runner for its
 * posts, and ApiDiscussionHandler loads the JSON reply into the Product, re-sorts it and sets a
 * new list adapter. Votes, flags and follows are sent the same way, and their replies go to
 * ApiVoteHandler. Every request is stored in the single mApiThread field and interrupts a
 * still-running earlier one. mPanelNumber records the visible panel and decides what back and
 * close do.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.type.Post;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.widget.MyViewFlipper;
import fr.drasaria.beamy.widget.QuickAction;
import fr.drasaria.beamy.widget.QuickActionBar;
import fr.drasaria.beamy.widget.QuickActionWidget;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionActivity extends BaseListActivity implements OnItemClickListener {
	public static final boolean DEBUG = false;
	public static final String TAG = DiscussionActivity.class.getSimpleName();
	/**
	 * Request code used to open DiscussionNewActivity and matched in onActivityResult.
	 */
	static final int NEW_POST = 0;

	private Activity mContext;
	/**
	 * Id of the post that a vote, flag or follow request targets; it is built into the request
	 * path, so it must be set before the vote menu is shown.
	 */
	private int mIdPostSelected;
	private ListView mListViewParent;
	private Post mPostParent;
	private Product mProduct;
	private ImageView mImageParent;
	private TextView mNameParent;
	private TextView mDateParent;
	private TextView mContentParent;
	private ArrayList<Post> mPostChildren;
	/**
	 * Vote count view of the row whose vote area was tapped last; ApiVoteHandler writes the new
	 * count into it. It stays null until the first such tap.
	 */
	private TextView mTextVoteSelected;
	private LinearLayout mAnswersLinearLayout;
	private MyViewFlipper mViewFlipper;
	private QuickActionWidget mGridVote;
	private Button mNewReplyPostButton;
	private EditText mNewReplyPostEditText;
	private FieldTextWatcher mTextWatcher;
	/**
	 * 1 while the post list shows and 2 while the detail panel shows; the animate methods change
	 * it without bounds checks, so each move forward needs a matching move back.
	 */
	private int mPanelNumber;
	/**
	 * Shared by all requests so that a new one can interrupt the one still running.
	 */
	private Thread mApiThread;
	private ApiDiscussionHandler mApiDiscussionHandler;
	private ApiVoteHandler mApiVoteHandler;
	private TextView mNeedLogin;
	private ScrollView mPostScrollView;
	private LinearLayout mReplyLayout;
	private QuickActionWidget mGridReply;

	/**
	 * mContext is the activity itself; the adapter inflates its rows with it.
	 */
	public DiscussionActivity() {
		mContext = DiscussionActivity.this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Start on the list panel with no post selected.
		mPanelNumber = 1;
		mIdPostSelected = 0;
		setContentView(R.layout.discussion_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.fiche_discussion));
		
		// Only logged-in users may open the new-post screen; its result comes back in
		// onActivityResult under NEW_POST.
		mTitleBar.showButton1(R.drawable.ic_title_add, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBeamy.hasUser()) {
					Intent intent = new Intent(DiscussionActivity.this, DiscussionNewActivity.class);
		            DiscussionActivity.this.startActivityForResult(intent, NEW_POST);		            
				} else {
					Helper.showAlert(DiscussionActivity.this, R.string.attention, R.string.discussion_login, R.drawable.icon_small);
				}
			}
		});

		// On the detail panel this hides the keyboard and returns to the list; on the list panel
		// it closes the activity.
		mTitleBar.showButton2(R.drawable.ic_title_close, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPanelNumber == 2) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(mNewReplyPostEditText.getWindowToken(), 0);
					animateToPreviousPanel();
				} else {
					finish();
				}
			}
		});
		
		mTextWatcher = new FieldTextWatcher();
		mViewFlipper = (MyViewFlipper) findViewById(R.id.discussion_viewflipper);

		// Menu order matters: mActionListenerVote maps position 0 to "+1", 1 to "-1" and any other
		// position to a flag.
		mGridVote = new QuickActionBar(this);
		mGridVote.addQuickAction(new QuickAction(this, R.drawable.ic_arrow_up_v2, "+1"));
		mGridVote.addQuickAction(new QuickAction(this, R.drawable.ic_arrow_down_v2, "-1"));
		mGridVote.addQuickAction(new QuickAction(this, R.drawable.ic_alert_red, "Signaler"));
        mGridVote.setOnQuickActionClickListener(mActionListenerVote);
        	
        mImageParent = (ImageView) findViewById(R.id.image_user);
        mNameParent = (TextView) findViewById(R.id.user_name);
		mDateParent = (TextView) findViewById(R.id.date);
		mContentParent = (TextView) findViewById(R.id.content); 
		mAnswersLinearLayout = (LinearLayout) findViewById(R.id.discussion_reply_answers);
		mNewReplyPostButton = (Button) findViewById(R.id.post_button);
		mNewReplyPostEditText = (EditText) findViewById(R.id.answer_edit_text);
		mPostScrollView = (ScrollView) findViewById(R.id.scroll_view_reply);
		mReplyLayout = (LinearLayout) findViewById(R.id.reply_layout);
		mNeedLogin = (TextView) findViewById(R.id.need_login);
		// Logged-out users get a login notice in place of the reply box; this is checked only
		// once, at creation.
		if (! mBeamy.hasUser()) {
			mReplyLayout.setVisibility(View.GONE);		
			mNeedLogin.setVisibility(View.VISIBLE);		
		} 
		
		// Built with the same three actions in the same order and bound to the same listener as
		// mGridVote.
		mGridReply = new QuickActionBar(this);
		mGridReply.addQuickAction(new QuickAction(this, R.drawable.ic_arrow_up_v2, "+1"));
		mGridReply.addQuickAction(new QuickAction(this, R.drawable.ic_arrow_down_v2, "-1"));
		mGridReply.addQuickAction(new QuickAction(this, R.drawable.ic_alert_red, "Signaler"));
		mGridReply.setOnQuickActionClickListener(mActionListenerVote);

		// The product is loaded by EAN from the local data helper; if it is not found the activity
		// finishes and the list, handlers and request are never set up.
		final String ean = getIntent().getExtras().getString("ean");
		mProduct = mBeamy.getDataHelper().loadProduct(ean);		
		if (mProduct == null) {
			finish();
		} else {
			mListViewParent = (ListView) findViewById(R.id.discussion_listview);
			mListViewParent.setOnItemClickListener(this);
			mNewReplyPostEditText.addTextChangedListener(mTextWatcher);
			
			// The handlers must exist before requestDiscussions, because the runner delivers its
			// messages to them.
			mApiDiscussionHandler = new ApiDiscussionHandler();
			mApiVoteHandler = new ApiVoteHandler();
			// appel Api
			requestDiscussions();
			// The click listener passed in re-runs the same request.
			initListComponents(new OnClickListener() {
				@Override
				public void onClick(View v) {
					requestDiscussions();
				}
			});
		}
	}

	/**
	 * Sends a GET to product_posts for this product's EAN; ApiDiscussionHandler receives the
	 * result and rebuilds the list.
	 */
	private void requestDiscussions() {
		Bundle params = new Bundle();
		params.putString("ean", mProduct.getEan());
		// interrompre l'appel précédent
		if (mApiThread != null && mApiThread.isAlive())
			mApiThread.interrupt();
		mApiThread = mBeamy.getApiRunner().requestRails("GET", "product_posts", params, mApiDiscussionHandler);
	}
	
	/**
	 * Back on the detail panel returns to the list and consumes the key; any other key, or back on
	 * the list, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mPanelNumber == 2) {
			animateToPreviousPanel();
			onKeyDown = true;
		} else
			onKeyDown = super.onKeyDown(keyCode, event);
		return onKeyDown;
	}

	/**
	 * The reply button is enabled only when the box holds at least one character; a space counts.
	 */
	private boolean isContentValid() {
		return (mNewReplyPostEditText.getText().length() > 0);
	}

	private void animateToNextPanel() {
		mPanelNumber++;
		mViewFlipper.setInAnimation(AnimationHelper.inFromRightAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToLeftAnimation(null));
		mViewFlipper.showNext();
	}

	/**
	 * Focus moves to the list before the flip back to it.
	 */
	private void animateToPreviousPanel() {
		mPanelNumber--;
		mViewFlipper.setInAnimation(AnimationHelper.inFromLeftAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToRightAnimation(null));
		mListViewParent.requestFocus();
		mViewFlipper.showPrevious();
	}

	/**
	 * Position 0 posts vote "+1" and position 1 posts "-1" to product_posts/{id}/vote; any other
	 * position posts empty params to product_posts/{id}/flag. For example, with mIdPostSelected 42
	 * and position 1, the request is POST "product_posts/42/vote" with vote=-1.
	 */
	private QuickActionWidget.OnQuickActionClickListener mActionListenerVote = new QuickActionWidget.OnQuickActionClickListener() {
		@Override
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			String vote;
			if (position == 0 || position == 1) {
				if (position == 0) {
					vote = "+1";
				} else
					vote = "-1";
				Bundle params = new Bundle();
				params.putString("vote", vote);

				// interrompre l'appel Api si nécessaire
				if (mApiThread != null && mApiThread.isAlive())
					mApiThread.interrupt();
				mApiThread = mBeamy.getApiRunner().requestRails("POST", "product_posts/" + mIdPostSelected + "/vote", params, mApiVoteHandler);
			} else {
				Bundle params = new Bundle();

				// interrompre l'appel Api si nécessaire
				if (mApiThread != null && mApiThread.isAlive())
					mApiThread.interrupt();
				mApiThread = mBeamy.getApiRunner().requestRails("POST", "product_posts/" + mIdPostSelected + "/flag", params, mApiVoteHandler);
			}
		}
	};

	/**
	 * Handles taps on the post list only: it fills the detail header from the tapped post,
	 * rebuilds its replies, rebinds the reply button to this post and flips to panel 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mListViewParent) {
			mPostParent = (Post) parent.getItemAtPosition(position);
			
			mDateParent.setText(mPostParent.getRelativeDateFormat());
			mBeamy.getImageLoader().load(mImageParent, mPostParent.getUser().getPictureUrl());
			mNameParent.setText(mPostParent.getUser().getUserName());
			// Post content is stored as a JSON string with a "body" key; if parsing fails, the
			// content view keeps the previous post's text.
			try {
				JSONObject content = new JSONObject(mPostParent.getContent());
				mContentParent.setText(content.getString("body"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Replies are sorted with the flag true, where the list adapter uses false.
			mPostChildren = mProduct.sortDiscussionsByDate(mProduct.getDiscussionsChildren(mPostParent.getId()), true);			
			// Remove the replies of the post opened before this one.
			mAnswersLinearLayout.removeAllViews();
			for (int i=0;i<mPostChildren.size();i++) {
				Post childPost = mPostChildren.get(i);
				View childView = getLayoutInflater().inflate(R.layout.discussion_reply_child_cell, null);
				MyTagChild childTag = new MyTagChild();
				childTag.layout = (LinearLayout)childView.findViewById(R.id.reply_linear_layout);
				childTag.image = (ImageView)childView.findViewById(R.id.image_user);
				childTag.name = (TextView)childView.findViewById(R.id.user_name);
				childTag.date = (TextView)childView.findViewById(R.id.date);
				childTag.content =(TextView)childView.findViewById(R.id.content);
		
				childTag.date.setText(childPost.getRelativeDateFormat());
				mBeamy.getImageLoader().load(childTag.image, childPost.getUser().getPictureUrl());
				childTag.name.setText(childPost.getUser().getUserName());
				try {
					JSONObject content = new JSONObject(childPost.getContent());
					childTag.content.setText(content.getString("body"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				childTag.layout.setTag(childPost.getId());
				mAnswersLinearLayout.addView(childView);
			}

			// Adds the typed reply at once as a local Post owned by the current user, with the
			// text wrapped as {"body": text} and the open post as parent, then clears the input,
			// scrolls to the end and posts it to product_posts/create.
			mNewReplyPostButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String contentText = mNewReplyPostEditText.getText().toString();
						Post childPost = new Post(mBeamy.getUser_2(), new JSONObject().put("body", contentText).toString(),
																			new Date(System.currentTimeMillis()),1545, mPostParent.getId(), 0, true, 1);
						View childView = getLayoutInflater().inflate(R.layout.discussion_reply_child_cell, null);
						MyTagChild childTag = new MyTagChild();
						childTag.image = (ImageView)childView.findViewById(R.id.image_user);
						childTag.name = (TextView)childView.findViewById(R.id.user_name);
						childTag.date = (TextView)childView.findViewById(R.id.date);
						childTag.content =(TextView)childView.findViewById(R.id.content);
				
						childTag.date.setText(childPost.getRelativeDateFormat());
						mBeamy.getImageLoader().load(childTag.image, childPost.getUser().getPictureUrl());
						childTag.name.setText(childPost.getUser().getUserName());
						JSONObject content = new JSONObject(childPost.getContent());
						childTag.content.setText(content.getString("body"));

						mAnswersLinearLayout.addView(childView);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(mNewReplyPostEditText.getWindowToken(), 0);
						// Clearing the text fires FieldTextWatcher, which disables the button
						// again.
						mNewReplyPostEditText.setText("");
						mPostScrollView.fullScroll(ScrollView.FOCUS_DOWN);
						
						Bundle params = new Bundle();
						params.putString("parent_id", Integer.toString(childPost.getIdParent()));
						params.putString("ean", mProduct.getEan());
						params.putString("content", content.getString("body"));
						// created_at is the local post's time in epoch milliseconds.
						params.putLong("created_at", childPost.getDate().getTime());
						// interrompre l'appel Api si nécessaire
						if (mApiThread != null && mApiThread.isAlive())
							mApiThread.interrupt();
						// The server's answer goes to ApiDiscussionHandler, whose "post" branch
						// adds the post to the product and resets the list adapter.
						mApiThread = mBeamy.getApiRunner().requestRails("POST", "product_posts/create", params, mApiDiscussionHandler);
					} catch (JSONException e) {
						mBeamy.reportExceptionToCapptain(e);
					}
					
				}
			});
			animateToNextPanel();
		}
	}

	/**
	 * A NEW_POST result with RESULT_OK and non-empty "content" is posted as a new thread; a
	 * missing or empty content sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();

		switch (requestCode) {
		case NEW_POST:
			if (resultCode == RESULT_OK) {
				String content = extras.getString("content");

				if (content != null && content.length() != 0) {
					Bundle params = new Bundle();
					// Sent as the string "0", where replies send their parent's id.
					params.putString("parent_id", Integer.toString(0));
					params.putString("ean", mProduct.getEan());
					params.putString("content", content);
					params.putLong("created_at", System.currentTimeMillis());
					if (mApiThread != null && mApiThread.isAlive())
						mApiThread.interrupt();
					mApiThread = mBeamy.getApiRunner().requestRails("POST", "product_posts/create", params, mApiDiscussionHandler);
				}
			}
			break;
		}
	}

	/**
	 * Draws one top-level post per row with its vote count, follow star, follower count and up to
	 * two replies. Row views are reused through the MyTagParent holder stored as the view's tag.
	 */
	public class DiscussionParentAdapter extends ArrayAdapter<Post> {
		
		ArrayList<Post> mContent;
		
		public DiscussionParentAdapter(ArrayList<Post> content) {
			super(mContext, R.layout.discussion_parent_cell, content);
			mContent = content;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyTagParent tag;
			final Post post = mContent.get(position);
			ArrayList<Post> childrenPost = mProduct.sortDiscussionsByDate(mProduct.getDiscussionsChildren(post.getId()), false);
			
			if (convertView == null) {
				tag = new MyTagParent();
				convertView = View.inflate(mContext, R.layout.discussion_parent_cell, null);
				tag.image = (ImageView)convertView.findViewById(R.id.image_user);
				tag.imageFollow = (ImageView)convertView.findViewById(R.id.image_star_follow);
				tag.name = (TextView)convertView.findViewById(R.id.user_name);
				tag.date = (TextView)convertView.findViewById(R.id.date);
				tag.content =(TextView)convertView.findViewById(R.id.content);
				tag.vote = (TextView) convertView.findViewById(R.id.vote_text_view);
				tag.answerLayout = (LinearLayout) convertView.findViewById(R.id.answers_layout);
				tag.linearLayoutChildren = (LinearLayout) convertView.findViewById(R.id.children_post);
				tag.voteLinearLayout = (LinearLayout) convertView.findViewById(R.id.vote_linear_layout);
				tag.textViewNbAnswers = (TextView) convertView.findViewById(R.id.nb_answers_text);
				tag.textViewNbFollowers = (TextView) convertView.findViewById(R.id.nb_followers_text);
				// A reused row still holds the reply views of the post it showed before, so they
				// are cleared each time.
				tag.linearLayoutChildren.removeAllViewsInLayout();

				convertView.setTag(tag);
			} else {
				tag = (MyTagParent)convertView.getTag();
				tag.linearLayoutChildren.removeAllViewsInLayout();
			}
			
			tag.date.setText(post.getRelativeDateFormat());
			mBeamy.getImageLoader().load(tag.image, post.getUser().getPictureUrl());
			tag.name.setText(post.getUser().getUserName());
			// Positive counts get a plus sign: 3 shows "+3", while 0 and -2 show as "0" and "-2".
			if (post.getVote() > 0) {
				tag.vote.setText("+" + Integer.toString(post.getVote()));
			} else {
				tag.vote.setText(Integer.toString(post.getVote()));
			}
			// Contenu 
			try {
				JSONObject content = new JSONObject(post.getContent());
				tag.content.setText(content.getString("body"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (post.isFollow()) {
				tag.imageFollow.setImageResource(R.drawable.ic_fav_small_on);
			} else 
				tag.imageFollow.setImageResource(R.drawable.ic_fav_small_off);
			// The star carries its Post, so the click toggles that object's follow state and icon
			// before the request is sent; ApiVoteHandler reacts to the reply only if it holds
			// "vote" or "message".
			tag.imageFollow.setTag(post);
			tag.imageFollow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Post post = (Post) v.getTag();
					mIdPostSelected = post.getId();
					ImageView img = (ImageView) v;
					
					post.setFollow(!post.isFollow());
					
					if (post.isFollow()) {
						img.setImageResource(R.drawable.ic_fav_small_on);
					} else 
						img.setImageResource(R.drawable.ic_fav_small_off);
					
					Bundle params = new Bundle();
					if (mApiThread != null && mApiThread.isAlive()) mApiThread.interrupt();
					mApiThread = mBeamy.getApiRunner().requestRails("POST", "product_posts/" + mIdPostSelected + "/follow", params, mApiVoteHandler);					
				}
			});
			// Vote
			tag.voteLinearLayout.setTag(post.getId());
			tag.voteLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mIdPostSelected = (Integer)v.getTag();
					ViewGroup row = (ViewGroup) v;
					for (int itemPos = 0; itemPos < row.getChildCount(); itemPos++) {
						View view = row.getChildAt(itemPos);
						if (view instanceof TextView) {
							mTextVoteSelected = (TextView) view;
							break;
						}
					}
					mGridVote.show(v);
				}
			});
			// More than one gives the plural: 0 shows "0 personne", 2 shows "2 personnes".
			if (post.getNbFollowers() > 1) {
				tag.textViewNbFollowers.setText(post.getNbFollowers()+" personnes");
			} else
				tag.textViewNbFollowers.setText(post.getNbFollowers()+" personne");
			if (childrenPost.size() > 0 ) {
				// Follow + Answer
				tag.answerLayout.setVisibility(View.VISIBLE);
				if (childrenPost.size() > 1) {
					tag.textViewNbAnswers.setText(childrenPost.size()+" r\u00e9ponses");
				} else
					tag.textViewNbAnswers.setText(childrenPost.size()+" r\u00e9ponse");
				// 2 derniers commentaires si on en a au moins 2
				if (childrenPost.size() >= 2) {
					ArrayList<Post> childrenPostCopy = mProduct.sortDiscussionsByDate(mProduct.getDiscussionsChildren(post.getId()), false);
					childrenPost.removeAll(childrenPost);
					childrenPost.add(childrenPostCopy.get(1));
					childrenPost.add(childrenPostCopy.get(0));
				}
				for (int i=0;i<childrenPost.size();i++) {
					Post childPost = childrenPost.get(i);
					View childView = getLayoutInflater().inflate(R.layout.discussion_child_cell, null);
					MyTagChild childTag = new MyTagChild();
					childTag.image = (ImageView)childView.findViewById(R.id.image_user);
					childTag.name = (TextView)childView.findViewById(R.id.user_name);
					childTag.date = (TextView)childView.findViewById(R.id.date);
					childTag.content =(TextView)childView.findViewById(R.id.content);
			
					childTag.date.setText(childPost.getRelativeDateFormat());
					mBeamy.getImageLoader().load(childTag.image, childPost.getUser().getPictureUrl());
					childTag.name.setText(childPost.getUser().getUserName());
					try {
						JSONObject content = new JSONObject(childPost.getContent());
						childTag.content.setText(content.getString("body"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tag.linearLayoutChildren.addView(childView);
				}
				return convertView;
			} else {
				// AUCUNE REPONSES
				tag.answerLayout.setVisibility(View.GONE);
				return convertView;
			}
		}
	}

	/**
	 * Only afterTextChanged acts; it keeps the reply button's state in step with the box.
	 */
	private class FieldTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			updateValidationWidgets();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		private void updateValidationWidgets() {
			mNewReplyPostButton.setEnabled(isContentValid());
		}
	}

	/**
	 * Expects the runner to send api_init, then result messages, then api_eof. Init sets loading
	 * mode and clears the error flag; a result with "posts" loads the whole list, and one with
	 * "post" adds a single post. Either way the posts are re-sorted and given a new adapter of
	 * top-level posts. At eof the screen shows fail mode if any unknown message arrived; otherwise
	 * it shows normal or empty mode by discussion count.
	 */
	private class ApiDiscussionHandler extends Handler {
		private boolean mHasError;

		public void handleMessage(Message message) {
			Bundle bundle;
			// Starts as an empty object, so the has() checks return false when the message carries
			// no "json" entry.
			JSONObject json = new JSONObject();
			try {
				bundle = message.getData();
				if (bundle != null) {
					if (bundle.containsKey("json")) {
						String json_debug = bundle.getString("json");
						json = new JSONObject(json_debug);
					}
				}
				switch(message.what) {
				case R.id.api_init:
					setLoadingMode();
					mHasError = false;
					break;
				case R.id.api_result_ok:
					// Posts
					if (json.has("posts")) {
						mProduct.initDiscussionsJSON(json);
						mProduct.setDiscussions(mProduct.sortDiscussionsByDate(mProduct.getDiscussions(), false));						
						mListViewParent.setAdapter(new DiscussionParentAdapter(mProduct.getDiscussionsParent()));
					}
					// Post
					if (json.has("post")) {
						mProduct.initDiscussion(json.getJSONObject("post"));
						mProduct.setDiscussions(mProduct.sortDiscussionsByDate(mProduct.getDiscussions(), false));						
						mListViewParent.setAdapter(new DiscussionParentAdapter(mProduct.getDiscussionsParent()));
					}
					break;
				case R.id.api_eof:
					if (mHasError)
						setFailMode();
					else 
						if (mProduct.getDiscussionsCount() > 0) { setNormalMode(); } else { setEmptyMode(); }
					break;
				default:
					// Any other message id counts as an error, and the error is reported.
					mHasError = true;
					mBeamy.notifyError(DiscussionActivity.this, message);
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			} catch (ParseException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	}

	/**
	 * Handles the replies to vote, flag and follow requests. Only api_result_ok is acted on, so
	 * init, eof and error messages are ignored.
	 */
	private class ApiVoteHandler extends Handler {
		public void handleMessage(Message message) {
			Bundle bundle;
			JSONObject json = new JSONObject();
			try {
				bundle = message.getData();
				if (bundle != null) {
					if (bundle.containsKey("json")) {
						String json_debug = bundle.getString("json");
						json = new JSONObject(json_debug);
					}
				}
				switch(message.what) {
				case R.id.api_result_ok:
					if (json.has("vote")) {
						// Les votes s'affichent si ce n'est pas un Flag
						if (mTextVoteSelected != null) {
							if (json.getInt("vote") > 0) {
								mTextVoteSelected.setText("+"+Integer.toString(json.getInt("vote")));
							} else {
								mTextVoteSelected.setText(Integer.toString(json.getInt("vote")));
							}
						}
						CharSequence text = "Merci pour votre vote";
						Toast.makeText(DiscussionActivity.this, text, Toast.LENGTH_SHORT).show();
					}
					// A "message" equal to "flag" confirms a flag with a toast.
					if (json.has("message")) {
						if (json.get("message").toString().compareTo("flag") == 0) {
							Toast.makeText(DiscussionActivity.this, getString(R.string.message_signale), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	}

	/**
	 * Holder for the views of one reply cell; layout is set only when the detail panel is built.
	 */
	private class MyTagChild {
		public TextView content;
		public ImageView image;
		public TextView name;
		public TextView date;
		public LinearLayout layout;
	}

	/**
	 * Holder for a post row's views, stored as the row view's tag so they need not be looked up
	 * again on reuse.
	 */
	private class MyTagParent {
		public TextView content;
		public ImageView image;
		public ImageView imageFollow;
		public TextView name;
		public TextView date;
		public TextView vote;
		public LinearLayout answerLayout;
		public LinearLayout linearLayoutChildren;
		public LinearLayout voteLinearLayout;
		public TextView textViewNbAnswers;
		public TextView textViewNbFollowers;
	}
}
