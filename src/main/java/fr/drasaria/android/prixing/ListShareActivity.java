/*
 * Shows the users a list is shared with and lets the user add or remove them. onCreate reads the
 * list uuid from the intent and starts loader 0, whose cursor row yields a users JSON string that
 * onLoadFinished turns into adapter rows. The add button opens ListShareCreateActivity for a
 * result, whose user JSON becomes a POST through addSharing, while each row's delete button sends
 * a DELETE through removeSharing. ApiShareHandler writes the users array from the response into
 * the local list row, then closes the screen after an addition or restarts the loader after a
 * removal so the list is re-read.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.User;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListShareActivity
    extends BaseActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String EXTRA_LIST_UUID = "fr.drasaria.beamy.extra.LIST_UUID";
    /**
     * Key of the picked user's JSON in the result sent back by ListShareCreateActivity.sendResult
     * and read here in onActivityResult.
     */
    public static final String EXTRA_USER_JSON = "fr.drasaria.beamy.extra.USER_JSON";

    /**
     * Request code that lets onActivityResult tell the picker's result apart from any other
     * activity result.
     */
    private static final int RETURN_FROM_ADD_SHARING = 5463;

    /**
     * Read once from the intent and used for the loader URI and for both share commands.
     */
    private String mListUuid;

    /**
     * Switches between Loading, Data and Empty; mListView is registered as its data view in
     * onCreate.
     */
    private StatefulView  mStatefulView;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHostContentView(R.layout.list_share_activity);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mListView     = (ListView)     findViewById(android.R.id.list);

        mStatefulView.setDataView(mListView);

        // Get the list uuid we are watching from intent
        mListUuid = getIntent().getStringExtra(EXTRA_LIST_UUID);
        setTitle(R.string.share_list_title);

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShareCreateActivity();
            }
        });

        // Must run after mListUuid is set, because onCreateLoader builds the list URI from it.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void startShareCreateActivity() {
        Intent intent = new Intent(this, ListShareCreateActivity.class);
        intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
        intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
        startActivityForResult(intent, RETURN_FROM_ADD_SHARING);
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        switch (item.getId()) {
        }

        return super.onTitleBarItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for this request code adds a sharing; a cancelled picker adds nothing,
        // and extra JSON that fails to parse is dropped without any message.
        if ((requestCode == RETURN_FROM_ADD_SHARING) && (resultCode == Activity.RESULT_OK)) {
            try {
                addSharing(new User(new JSONObject(data.getStringExtra(EXTRA_USER_JSON))));
            } catch (JSONException e) {
                // Cannot decode the json from extra
                return;
            }
        }
    }

    // LoaderCallbacks
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Runs on the first load and again on each restartLoader after a removal, so the loading
        // state shows during every reload.
        mStatefulView.setState(StatefulView.State.Loading);
        return new CursorLoader(this,
            PrixingContract.Lists.buildListUri(mListUuid),
            List.Query.PROJECTION,
            null, null , null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        ArrayList<User> users = new ArrayList<User>();

        // The cursor holds the single row of the list, with columns taken by index from
        // List.Query.PROJECTION.
        if (CursorUtils.moveToFirst(data)) {
            // A non-empty column 13 means sharing is refused: a toast is shown and the screen is
            // closed.
            String externalUuid = data.getString(13);
            if (!TextUtils.isEmpty(externalUuid)) {
                Toast.makeText(this, R.string.share_list_not_allowed, Toast.LENGTH_LONG).show();
                finish();
            }

            // Column 12 holds the current sharing as a JSON string, which User.fromJSON turns into
            // users.
            String usersJson = data.getString(12);
            if (!TextUtils.isEmpty(usersJson)) {
                users.addAll(User.fromJSON(usersJson));
            }
        }

        // No row, an empty users column or an empty array all end in the Empty state.
        if (users.size() > 0) {
            mListView.setAdapter(new UsersArrayAdapter(this, users));
            mStatefulView.setState(StatefulView.State.Data);
        } else {
            mStatefulView.setState(StatefulView.State.Empty);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }


    /**
     * Sends a POST for this list and the user's id; the handler is flagged as a creation, so
     * success shows a toast and closes the screen.
     */
    private void addSharing(User user) {
        getBeamy().getApiRunner().requestRails(
            "POST",
            Command.V4.Lists.Share(mListUuid, user.id),
            new Bundle(),
            new ApiShareHandler(user.firstName, true));
    }

    /**
     * Same command as addSharing sent as a DELETE; the handler is flagged as a removal, so success
     * reloads the list instead of closing the screen.
     */
    private void removeSharing(User user) {
        getBeamy().getApiRunner().requestRails(
            "DELETE",
            Command.V4.Lists.Share(mListUuid, user.id),
            new Bundle(),
            new ApiShareHandler(user.firstName, false));
    }

    /**
     * Follows the messages of one API call, in the order api_init, api_result_ok, api_eof, and
     * acts on api_eof only when mSuccess was set along the way.
     */
    private class ApiShareHandler
        extends HandlerHelper.ProgressHandler {

        private String mUserName;
        private boolean mIsCreation;
        private boolean mSuccess;

        public ApiShareHandler(String userName, boolean isCreation) {
            super(ListShareActivity.this, ListShareActivity.this);
            mUserName = userName;
            mIsCreation = isCreation;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch(message.what) {
                case R.id.api_init:
                    // Reset at the start of each call so an earlier call's success does not carry
                    // over.
                    mSuccess = false;
                    break;
                case R.id.api_result_ok:
                    try {
                        JSONObject json = new JSONObject(message.getData().getString("json"));
                        if (json.has("users")) {
                            // Stores the users array returned by the server as the list's sharing
                            // JSON, the same column onLoadFinished reads, so the restarted loader
                            // shows the new state.
                            List.updateSharing(mListUuid, json.getJSONArray("users").toString(), ListShareActivity.this);
                            // Set only when the response holds a users array; a parse failure is
                            // reported and leaves it false, so api_eof does nothing.
                            mSuccess = true;
                        }
                    } catch (JSONException e) {
                        PrixingApplication.getInstance().reportExceptionToCapptain(e);
                    }
                    break;
                case R.id.api_eof:
                    if (mSuccess) {
                        // After an addition the toast shows the user's first name and the screen
                        // closes; after a removal the loader is restarted so the removed user
                        // drops out of the list.
                        if (mIsCreation) {
                            Toast.makeText(ListShareActivity.this, getString(R.string.share_list_shared, mUserName), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            getSupportLoaderManager().restartLoader(0, null, ListShareActivity.this);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rows have no section headers; each row shows a user and a delete button.
     */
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
            // Subtitle is the first and last name separated by two spaces, e.g. "Ann" and "Lee"
            // give "Ann  Lee".
            holder.subtitle.setText(user.firstName + "  " + user.lastName);
            holder.image.setUrl(user.icon);

            holder.action.setText(ListShareActivity.this.getString(R.string.delete));
            // The listener is set again on each bind, so a reused row view removes the user now at
            // its position, not the one it showed before.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeSharing(user);
                }
            });
        }

        @Override
        public View newRegularView(Context context, int i, HeadedItemView headedItemView) {
            LayoutInflater inflater = ListShareActivity.this.getLayoutInflater();

            View view = inflater.inflate(R.layout.user_item_view, headedItemView, false);

            ViewHolder holder = new ViewHolder();
            // Title and image ids come from com.hcnx.hello.R, while subtitle and button ids come
            // from the app's own R.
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
     * Built in newRegularView and kept in the row's tag so bindRegularView finds the child views
     * without searching again.
     */
    private class ViewHolder {
        TextView title;
        TextView subtitle;
        AsyncImageView image;
        Button action;
    }
}
