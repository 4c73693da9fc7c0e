/*
 * Records usage traces in the local Traces table and uploads them to the server in batches over
 * HttpApi. postTrace dedups each trace by a type/action/id key, stores it, and may trigger
 * flushTraces, which queries all pending rows through the async query handler. The listener
 * receives that cursor and sendTracesToServer posts the rows as one JSON array. On success it
 * deletes the uploaded rows, and the end-of-request message releases the flush flag. GenericItem
 * traces first take a lookup pass to fetch the item's uuid before they are stored. The
 * requestRails/request overloads run each HTTP call on its own new thread.
 */
package fr.drasaria.beamy.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncApiRunner {

	/**
	 * Tokens passed to startQuery so that onQueryComplete can tell a pending-traces query from a
	 * GenericItem uuid lookup.
	 */
	private static final int QUERY_TRACES = 0;
	private static final int QUERY_GENERIC_UUID = 1;

	private ContentResolver mContentResolver;
	private NotifyingAsyncQueryHandler mQueryHandler;

	/**
	 * Set by flushTraces and cleared only in sendTracesToServer: either when the cursor is empty,
	 * or when the request's api_eof message arrives.
	 */
	private boolean mIsTracesFlushRunning = false;

	private HttpApi mApi;

	/**
	 * Dedup keys of traces posted since the last flush, shared between callers under its own lock;
	 * flushTraces empties it.
	 */
	private ArrayList<String> mHash;

	public AsyncApiRunner(HttpApi api) {
		this(api, api.mContext.getContentResolver());
	}

	public AsyncApiRunner(HttpApi api, ContentResolver cr) {
		mApi = api;
		mContentResolver = cr;
		mQueryHandler = new NotifyingAsyncQueryHandler(cr, mAsyncQueryListener);
		mHash = new ArrayList<String>();
	}

	/**
	 * For a GenericItem the trace needs the item's uuid, so the row is looked up asynchronously
	 * with the action as cookie, and the listener finishes the post. Other types are stored at
	 * once with a null uuid through the async insert.
	 */
	public void postTrace(String type, long id, String action) {
		if (TextUtils.equals("GenericItem", type)) {
			mQueryHandler.startQuery(QUERY_GENERIC_UUID, action, PrixingContract.GenericItems.buildGenericItemUri(id), GenericItem.Query.PROJECTION, null, null, null);
		} else {
			postTrace(type, id, null, action, true);
		}
	}

	public void postTrace(String type, long id, String uuid, String action, boolean now) {
		// Skip traces already queued since the last flush
		String s = type + "/" + action + "/" + (id > 0 ? id : uuid);
		synchronized (mHash) {
			if (mHash.contains(s)) {
				return;
			}
			mHash.add(s);
		}

	    ContentValues values = new ContentValues();
	    values.put("r_type", type);
	    values.put("r_action", action);
	    values.put("r_uuid", uuid);
	    values.put("r_id", id);

        // With now the row is inserted asynchronously and no upload starts; otherwise the insert
        // is synchronous so the row exists before flushTraces queries the table.
        if (now) {
		    mQueryHandler.startInsert(PrixingContract.Traces.CONTENT_URI, values);
        } else {
        	mContentResolver.insert(PrixingContract.Traces.CONTENT_URI, values);
			flushTraces();
		}
	}

	public void flushTraces() {
		// Guards against overlapping uploads; a call made while a flush is running returns without
		// querying, and its rows wait for a later flush.
		if (mIsTracesFlushRunning) return;
		mIsTracesFlushRunning = true;
		synchronized (mHash) {
			// Clearing the keys lets the same trace be recorded again after this flush.
			mHash.clear();
		}
		mQueryHandler.startQuery(QUERY_TRACES, PrixingContract.Traces.CONTENT_URI, TracesQuery.PROJECTION, null, null, TracesQuery.ORDER);
	}

	private void sendTracesToServer(Cursor c) {
        long lastId = 0;
        if (c!=null && c.moveToFirst()) {
        	JSONArray traces = new JSONArray();
	    	do {
				try {
			    	JSONObject json = new JSONObject();
					// lastId ends as the _id of the last row in created_at order. It is read
					// before the JSON puts, so a row that fails to serialize is skipped but still
					// counted.
					lastId = c.getLong(TracesQuery.ID);
					json.put("resource_type", c.getString(TracesQuery.RES_TYPE));
					json.put("resource_action", c.getString(TracesQuery.RES_ACTION));
					json.put("resource_id", c.getLong(TracesQuery.RES_ID));
					json.put("created_at", c.getLong(TracesQuery.CREATED_AT));
					String uuid = c.getString(TracesQuery.RES_UUID);
					if (!TextUtils.isEmpty(uuid)) {
						json.put("resource_uuid", uuid);
					}
					traces.put(json);
				} catch (JSONException e) {}
			} while(c.moveToNext());
	    	JSONObject jsonParams = new JSONObject();
	    	try {
	    		jsonParams.put("traces", traces);
	    	} catch (JSONException e) {}

			final long fLastId = lastId;
			// new Handler() binds to the looper of the thread running this callback, so the
			// replies below run there.
			requestRails("POST", "v3/traces", jsonParams, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// After a successful upload of rows with _id 3, 4 and 7, fLastId is 7 and
					// every row with _id <= 7 is deleted.
					case R.id.api_result_ok :
						// Remove traces ids.
						mQueryHandler.startDelete(PrixingContract.Traces.CONTENT_URI, TracesQuery.SELECTION_DELETE, new String[]{String.valueOf(fLastId)});
						break;
					// HttpApi sends api_eof last on both success and error, so the flag clears
					// either way; after a failure the rows stay in the table for the next flush.
					case R.id.api_eof :
						mIsTracesFlushRunning = false;
						break;
					}
				}
			});
        } else {
			mIsTracesFlushRunning = false;
        }
        // Safe to close here because the request thread only receives the already-built JSON
        // string.
        if (c!=null) c.close();
	}

	private NotifyingAsyncQueryHandler.AsyncQueryListener mAsyncQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {
		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
			
	        switch (token) {
	        case QUERY_TRACES :
	        	sendTracesToServer(cursor);
	        	break;
	        case QUERY_GENERIC_UUID :
	        	if (CursorUtils.moveToFirst(cursor)) {
	        		// Column 1 of GenericItem.Query.PROJECTION is read as the uuid; posting with
	        		// id 0 makes the dedup key use that uuid. If no row is found, no trace is
	        		// recorded.
	        		String uuid = cursor.getString(1);
	        		postTrace("GenericItem", 0, uuid, (String) cookie, true);
	        	}
	        	CursorUtils.closeQuietly(cursor);
	        	break;
	        }
		}

		@Override
		public void onInsertComplete(int token, Object cookie, Uri uri) {}

		@Override
		public void onUpdateComplete(int token, Object cookie, int result) {}

		@Override
		public void onDeleteComplete(int token, Object cookie, int result) {}
	};

	/**
	 * ID through CREATED_AT are positions in PROJECTION and must change together with it.
	 */
	private interface TracesQuery {
        String[] PROJECTION = new String[] {"_id", "r_type", "r_id", "r_uuid", "r_action", "created_at"};

        int ID = 0;
        int RES_TYPE = 1;
        int RES_ID = 2;
        int RES_UUID = 3;
        int RES_ACTION = 4;
        int CREATED_AT = 5;
        
        String ORDER = "created_at";
        /**
         * Deletes every row up to the last uploaded _id in one statement.
         */
        String SELECTION_DELETE = "_id<=?"; 
    }

	/**
	 * The JSON body is sent as a single "json" form or query parameter.
	 */
	public Thread requestRails(String method, String service, JSONObject jsonParams, Handler handler) {
		Bundle params = new Bundle();
		params.putString("json", jsonParams.toString());
		return requestRails(method, service, params, handler);
	}

	public Thread requestRails(String method,String service, Handler handler) {
		Bundle params = new Bundle();
		return requestRails(method, service, params, handler);
	}

	/** The older screens' name for requestRails; useCache is not kept: every reply is fetched. */
	public Thread requestRails(String method, String service, Bundle params, Handler handler, boolean useCache) {
		return requestRails(method, service, params, handler);
	}

	public Thread request(String method, String service, Bundle params, Handler handler) {
		return requestRails(method, service, params, handler);
	}

	public Thread request(String method, String service, JSONObject jsonParams, Handler handler) {
		return requestRails(method, service, jsonParams, handler);
	}

	public Thread request(String method, String service, Handler handler) {
		return requestRails(method, service, handler);
	}

	/**
	 * Each call starts a new thread that runs the blocking mApi.request; results reach the caller
	 * only through the handler's messages.
	 */
	public Thread requestRails(final String method, final String service, final Bundle params, final Handler handler) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				mApi.request(method, service, params, handler);
			}
		};

		thread.start();
		return thread;
	}
}
