/*
 * Searches other users by text and returns the one picked to the calling activity. Typing three or
 * more characters schedules a search through mApiRequestHandler after a short delay, each new
 * keystroke replacing the pending one, while submitting searches at once. requestUsers records the
 * query in mQuery and sends a GET whose messages ApiSearchHandler collects into mUsers, dropping
 * responses for any other query, and shows once the call ends. A row's share button sends the
 * user's JSON back with RESULT_OK under ListShareActivity.EXTRA_USER_JSON and closes the screen.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.model.User;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListShareCreateActivity
    extends BaseActivity
    implements AdapterView.OnItemClickListener, SearchView.OnQueryListener {

    /**
     * Quiet time before a typed query is sent; typing "mar" then "mart" within 500 ms sends only
     * "mart".
     */
    private static final long API_REQUEST_DELAY = 500L;

    private static final int MESSAGE_REQUEST_API  = 555;
    /**
     * Shorter text never starts a search, either by typing or by submitting.
     */
    private static final int MIN_SEARCH_CHAR_COUNT = 3;

    private StatefulView mStatefulView;
    private ListView     mListView;
    private SearchView   mSearchView;

    /**
     * Last query sent; used to skip a submit of the same text and to drop responses that belong to
     * an earlier query.
     */
    private String       mQuery;

    /**
     * Replaced at each api_init and filled by api_result_ok before api_eof shows it.
     */
    ArrayList<User>      mUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHostContentView(R.layout.list_share_create_activity);

        // Regular components
        mStatefulView = (StatefulView) findViewById(R.id.state);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        mStatefulView.setDataView(mListView);

        // SearchView
        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setQueryHint(getString(R.string.search_user));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
        mSearchView.setImeOnFocusEnabled(false);
        mSearchView.setOnQueryListener(this);
        mSearchView.setLoadingIndicatorEnabled(true);

        mUsers = new ArrayList<User>();

        setTitle(R.string.share_list_add);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed search so no request starts after the activity is destroyed.
        mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(SearchView view, String query) {
        // Returns false when the text is too short or was already sent, e.g. "ab" or a repeat of
        // mQuery; otherwise the pending delayed search is cancelled so the same query does not go
        // out twice.
        if ((query.length() >= MIN_SEARCH_CHAR_COUNT)
        && !TextUtils.equals(query, mQuery)) {
            mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
            requestUsers(query);
            return true;
        }
        return false;
    }

    @Override
    public void onQueryTextChange(SearchView view, String query) {
        // Text shorter than three characters neither schedules nor cancels a search.
        if (query.length() >= MIN_SEARCH_CHAR_COUNT) {
            Message message = Message.obtain();
            message.what = MESSAGE_REQUEST_API;
            message.obj = query;

            // Removing the earlier message before posting restarts the delay on every keystroke,
            // so only the last text within the delay is searched.
            mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
            mApiRequestHandler.sendMessageDelayed(message, API_REQUEST_DELAY);
        }
    }

    private void requestUsers(String query) {
        // Set before the request so ApiSearchHandler compares each response's query with this
        // value.
        mQuery = query;
        String url = Command.V4.Search.User(mQuery);
        // When Command.V4.Search.User gives null no request is sent, though mQuery has already
        // been updated.
        if (url != null) {
            getBeamy().getApiRunner().requestRails("GET", url, new Bundle(), new ApiSearchHandler(this));
        }
    }

    private void showSearchResults(ArrayList<User> users) {
        // A null or empty result shows the Empty state; otherwise a new adapter replaces the
        // previous results.
        if ((users == null) || (users.size() == 0)) {
            mStatefulView.setState(StatefulView.State.Empty);
        } else {
            mStatefulView.setState(StatefulView.State.Data);
            mListView.setAdapter(new UsersArrayAdapter(this, users));
        }
    }

    private void sendResult(User user) {
        // Send back this result
        Intent data = new Intent();
        // The user's stored JSON string is what ListShareActivity.onActivityResult parses back
        // into a User.
        data.putExtra(ListShareActivity.EXTRA_USER_JSON, user.jsonString);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
    }

    private class ViewHolder {
        TextView title;
        TextView subtitle;
        AsyncImageView image;
        Button action;
    }

    private class UsersArrayAdapter
        extends SectionedArrayAdapter<User> {

        public UsersArrayAdapter(Activity activity, ArrayList<User> list) {
            super(activity, list);
        }

        @Override
        public void bindRegularView(View view, Context context, int position) {
            final User user = (User) getItem(position);

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.title.setText(user.firstName);
            holder.subtitle.setText(user.firstName + "  " + user.lastName);
            holder.image.setUrl(user.icon);
            // The button is labelled share and returns this row's user; the listener is set again
            // on each bind so reused rows return their current user.
            holder.action.setText(ListShareCreateActivity.this.getString(R.string.share_list_share));
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendResult(user);
                }
            });
        }

        @Override
        public View newRegularView(Context context, int i, HeadedItemView headedItemView) {
            LayoutInflater inflater = ListShareCreateActivity.this.getLayoutInflater();

            View view = inflater.inflate(R.layout.user_item_view, headedItemView, false);

            ViewHolder holder = new ViewHolder();
            holder.title    = (TextView)        view.findViewById(com.hcnx.hello.R.id.title);
            holder.subtitle = (TextView)        view.findViewById(R.id.subtitle);
            holder.image    = (AsyncImageView)  view.findViewById(com.hcnx.hello.R.id.image);
            holder.action   = (Button)          view.findViewById(R.id.btn);

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindHeader(HeadedItemView headedItemView, int i) {}

        @Override
        public boolean isHeaderNecessary(int i) {
            return false;
        }
    }

    /**
     * Created with the activity and run on the thread that created it; it receives the delayed
     * search messages with the query text in obj.
     */
    private Handler mApiRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_REQUEST_API:
                    requestUsers((String) message.obj);
                    break;
            }
        }
    };

    /**
     * Handles one search call's messages in the order api_init, api_result_ok, api_eof, and passes
     * any other code to BasicHandler.
     */
    private class ApiSearchHandler
        extends HandlerHelper.BasicHandler {

        public ApiSearchHandler(PrixingActivity prixingActivity) {
            super(prixingActivity);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case R.id.api_init:
                    // Results collect in mUsers. The list is replaced at the start of each request,
                    // so earlier searches never mix in.
                    mUsers = new ArrayList<User>();
                    mSearchView.setLoading(true);
                    break;
                case R.id.api_result_ok:
                    try {
                        JSONObject json = new JSONObject(message.getData().getString("json"));
                        // A response counts only if its query field equals mQuery; e.g. if the
                        // "mar" response arrives after "mart" was sent, its users are dropped.
                        if (TextUtils.equals(json.getString("query"), mQuery) && json.has("users")) {
                            mUsers.addAll(User.fromJSONArray(json.getJSONArray("users")));
                        }
                    } catch (JSONException e) {
                        PrixingApplication.getInstance().reportExceptionToCapptain(e);
                    }
                break;
                case R.id.api_eof:
                    // Stops the loading indicator and shows whatever was collected, which is empty
                    // when every response was dropped or failed to parse.
                    mSearchView.setLoading(false);
                    showSearchResults(mUsers);
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }
}
