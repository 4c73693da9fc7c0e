/*
 * Caches product JSON in a content provider on a background HandlerThread and hands results back
 * through a Handler bound to the thread that first uses the class. The static save, load and run
 * methods lazily create one shared instance, wrap their listener and argument in a Task and queue
 * it on the worker. PrivateHandler does the database work, writes the result into the Task's
 * second slot and reposts the same what code to mMainHandler, which calls the listener. Every
 * reply also schedules a TASK_STOP on the worker, and each load, save or custom task removes
 * pending stops.
 */
package fr.drasaria.android.prixing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;

import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.model.Review;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.JSONArrayUtils;
import fr.drasaria.android.prixing.util.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDataHandler {
    /**
     * Message codes used by both handlers; each reply keeps the code of the request it answers.
     */
    private static final int TASK_LOAD = 100;
    private static final int TASK_SAVE = 200;
    private static final int TASK_STOP = 300;
    private static final int TASK_CUSTOM = 400;

    /**
     * Delay in milliseconds before a TASK_STOP reaches the worker after each reply.
     */
    private static final int DELAY_BEFORE_STOP = 500;

    private Context mContext;
    private DatabaseHandlerThread mWorkerTread = new DatabaseHandlerThread();
    /**
     * Built with the no-argument Handler constructor during construction, so it runs on the looper
     * of the thread that first calls save, load or run; listeners are called there, not on the
     * worker.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Task task = (Task) msg.obj;
            // This is the main Handler's own obtainMessage; the message is then sent through the
            // worker's handler instead.
            Message stopMessage = obtainMessage();
            stopMessage.what = TASK_STOP;
            mWorkerTread.mHandler.sendMessageDelayed(stopMessage, DELAY_BEFORE_STOP);

            switch(msg.what) {
                case TASK_LOAD:
                    // args[0] is the listener, and the worker has replaced args[1] with the
                    // product's JSON array.
                    if (task.args[0] != null) {
                        ((OnProductCacheLoadedListener)task.args[0]).onProductCacheParsed((JSONArray) task.args[1]);
                    }
                    break;

                case TASK_SAVE:
                    if (task.args[0] != null) {
                        ((OnProductCacheSavedListener)task.args[0]).onProductCacheSaved();
                    }
                    break;

                case TASK_CUSTOM:
                    if (task.args[0] != null) {
                        ((QueryRunnable)task.args[0]).onPostQuery(task.args[1]);
                    }
                    break;

                case TASK_STOP:
                    if (!mWorkerTread.mHandler.hasMessages(TASK_LOAD) && !mWorkerTread.mHandler.hasMessages(TASK_SAVE)) {
                    }
                    break;
            }
        }
    };

    /**
     * Single shared instance, created by init on first use.
     */
    private static ProductDataHandler sProductDataHandler;

    private ProductDataHandler(Context context) {
        // Only the application context is kept, because the instance outlives any caller.
        mContext = context.getApplicationContext();
        mWorkerTread = new DatabaseHandlerThread();
        // start also creates the worker's handler, so push and obtainMessage work as soon as the
        // constructor returns.
        mWorkerTread.start();
    }

    private static void init(Context context) {
        if (sProductDataHandler == null) {
            sProductDataHandler = new ProductDataHandler(context);
        }
    }

    /**
     * Element 0 of products must hold a product object with id and eans; otherwise the worker logs
     * the exception and the listener is never called.
     */
    public static void save(Context context, JSONArray products, OnProductCacheSavedListener listener) {
        init(context);
        Message message = sProductDataHandler.obtainMessage();
        message.what = TASK_SAVE;
        message.obj = new Task(listener, products);
        sProductDataHandler.push(message);
    }

    /**
     * A Long argument looks the product up by id, and the String overload below looks it up by
     * EAN; when nothing matches, the listener is not called.
     */
    public static void load(Context context, long id, OnProductCacheLoadedListener listener) {
        init(context);
        Message message = sProductDataHandler.obtainMessage();
        message.what = TASK_LOAD;
        message.obj = new Task(listener, id);
        sProductDataHandler.push(message);
    }

    public static void load(Context context, String ean, OnProductCacheLoadedListener listener) {
        init(context);
        Message message = sProductDataHandler.obtainMessage();
        message.what = TASK_LOAD;
        message.obj = new Task(listener, ean);
        sProductDataHandler.push(message);
    }

    /**
     * customQuery.run executes on the worker thread, and its return value goes to onPostQuery on
     * the main handler's thread.
     */
    public static void run(Context context, QueryRunnable customQuery) {
        init(context);
        Message message = sProductDataHandler.obtainMessage();
        message.what = TASK_CUSTOM;
        message.obj = new Task(customQuery);
        sProductDataHandler.push(message);
    }

    /**
     * Reviews whose toJson throws are left out, so the array can be shorter than the list.
     */
    public static JSONArray reviewsToJSon(List<Review> reviews) {
        JSONArray reviewsJson = new JSONArray();
        for(Review review : reviews) {
            try {
                reviewsJson.put(review.toJson());
            } catch(Exception e) { }
        }
        return reviewsJson;
    }

    /**
     * Returns the first object in depth-first order that directly holds key (the holder, not the
     * value under key), or null.
     */
    public static JSONObject findJSonObject(JSONArray json, String key, int maxDepth) {
        return (JSONObject) findObject(key, json, maxDepth, 0, JSONObject.class);
    }

    /**
     * Throws when no object within maxDepth holds key, and getJSONArray throws when the value
     * under key is not an array.
     */
    public static JSONArray findJSonArray(JSONArray json, String key, int maxDepth) throws JSONException {
        JSONObject found = findJSonObject(json, key, maxDepth);
        if (found == null) {
            throw new JSONException("No object holds " + key);
        }
        return found.getJSONArray(key);
    }

    /**
     * Only objects and arrays are searched; any other value ends its branch with null.
     */
    private static Object findObject(String key, Object current, int maxDepth, int depth, Class<?> returnType) {
        if (current instanceof JSONObject) {
            return iterateThroughObject(key, (JSONObject) current, maxDepth, depth, returnType);
        } else if (current instanceof JSONArray) {
            return iterateThroughArray(key, (JSONArray) current, maxDepth, depth, returnType);
        } else {
            return null;
        }
    }

    private static Object iterateThroughObject(String key, JSONObject json, int maxDepth, int depth, Class<?> returnType) {
        // An object holding the key is returned itself, before its children are searched.
        if (json.has(key)) {
            return json;
        }
        Object result = null;
        JSONArray names = json.names();
        // names is null for an empty object, which has nothing to search.
        if (names == null) {
            return null;
        }
        int size = names.length();
        for(int i=0; i<size; i++) {
            Object next = json.opt(names.optString(i));
            if (depth < maxDepth) {
                // Each step down adds 2 to depth, and descent stops once depth reaches maxDepth.
                // With maxDepth 3 on a top-level array, its elements are checked at depth 2, their
                // children at depth 4, and nothing below that.
                result = findObject(key, next, maxDepth, depth + 2, returnType);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same depth rule as objects; arrays are searched through but never returned.
     */
    private static Object iterateThroughArray(String key, JSONArray json, int maxDepth, int depth, Class<?> returnType) {
        Object result = null;
        int size = json.length();
        for(int i=0; i<size; i++) {
            Object next = json.opt(i);
            if (depth < maxDepth) {
                result = findObject(key, next, maxDepth, depth + 2, returnType);
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    private void push(Message message) {
        // Messages are obtained from and sent to the worker's handler, so tasks run one at a time
        // in queue order on the worker thread.
        mWorkerTread.mHandler.sendMessage(message);
    }

    private Message obtainMessage() {
        return mWorkerTread.mHandler.obtainMessage();
    }

    /**
     * run executes on the worker thread; onPostQuery receives its result on the main handler's
     * thread.
     */
    public static interface QueryRunnable {
        public Object run(Context context, ContentResolver contentResolver);
        public void onPostQuery(Object result);
    }

    public static interface OnProductCacheSavedListener {
        public void onProductCacheSaved();
    }

    public static interface OnProductCacheLoadedListener {
        public void onProductCacheParsed(JSONArray json);
    }

    /**
     * args[0] holds the listener or query and args[1] the request argument; the worker overwrites
     * args[1] with the result before the same Task is reposted.
     */
    private static class Task {
        private int task;
        private Object[] args;

        public Task(ProductDataHandler.OnProductCacheLoadedListener listener, Object arg) {
            task = TASK_LOAD;
            args = new Object[2];
            args[0] = listener;
            args[1] = arg;
        }

        public Task(ProductDataHandler.OnProductCacheSavedListener listener, Object arg) {
            task = TASK_SAVE;
            args = new Object[2];
            args[0] = listener;
            args[1] = arg;
        }

        /**
         * args[1] starts null and later receives the return value of run.
         */
        public Task(QueryRunnable customQuery) {
            task = TASK_CUSTOM;
            args = new Object[2];
            args[0] = customQuery;
        }
    }

    private class DatabaseHandlerThread extends HandlerThread {
        private Handler mHandler;

        private static final String HANDLER_NAME = "fr.drasaria.android.prixing.ProductHandler.DatabaseHandler";

        public DatabaseHandlerThread() {
            super(HANDLER_NAME);
        }

        @Override
        public synchronized void start() {
            super.start();
            // getLooper waits until the thread's looper exists, so mHandler is set before start
            // returns.
            mHandler = new PrivateHandler(getLooper());
        }

        class PrivateHandler extends Handler {
            public PrivateHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // The reply copies what and obj, so the main handler receives the same Task that
                // the worker fills in.
                Message message = mMainHandler.obtainMessage(msg.what, msg.obj);
                Task task = (Task) msg.obj;

                try {
                    switch(msg.what) {
                        case TASK_LOAD:
                            // Real work drops any TASK_STOP still waiting in the queue.
                            removeMessages(TASK_STOP);
                            Product product = null;
                            if (task.args[1] instanceof Long) {
                                product = Product.findById((Long) task.args[1], mContext);

                            } else if (task.args[1] instanceof String) {
                                product = Product.findByEan((String) task.args[1], mContext);
                            }

                            // No matching product: the reply is recycled and nothing is posted, so
                            // the listener is not called.
                            if (product == null) {
                                message.recycle();
                                message = null;

                            } else {
                                // rawJson is parsed as an array; a parse failure lands in the
                                // catch block with no reply.
                                task.args[1] = new JSONArray(product.rawJson);
                            }

                            break;

                        case TASK_SAVE:
                            removeMessages(TASK_STOP);
                            ContentResolver resolver = mContext.getContentResolver();
                            ContentValues values = new ContentValues();

                            JSONArray products = (JSONArray) task.args[1];
                            // The full array is stored as json, while the listing columns come
                            // from element 0's product object; optString gives an empty string for
                            // a missing title, brand or review field.
                            values.put("json", products.toString()); // Save the whole JSON
                            values.put("title", products.getJSONObject(0).getJSONObject("product").optString("title"));
                            values.put("brand", products.getJSONObject(0).getJSONObject("product").optString("brand"));
                            values.put("ratings_average", products.getJSONObject(0).getJSONObject("product").optString("reviews_average"));
                            values.put("ratings_count", products.getJSONObject(0).getJSONObject("product").optString("reviews_count"));
                            // EANs are stored comma-joined with a comma at each end, e.g. eans 123
                            // and 456 become ,123,456, so each code sits between two commas.
                            values.put("ean", "," + StringUtils.join(JSONArrayUtils.toStringArray(products.getJSONObject(0).getJSONObject("product").getJSONArray("eans")), ",") + ","); // Save the whole eans
                            long id = products.getJSONObject(0).getJSONObject("product").getLong("id");

                            // When the id is not cached yet the row is inserted with the product
                            // id as _id; otherwise the row with that _id is updated.
                            if (Product.findById(id, mContext) == null) {
                                values.put(BaseColumns._ID, id);
                                resolver.insert(PrixingContract.Products.CONTENT_URI, values);

                            } else {
                                resolver.update(PrixingContract.Products.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id)});
                            }

                            message.what = TASK_SAVE;
                            message.obj = task;
                            break;

                        case TASK_STOP:
                            // A stop is only echoed back to the main handler.
                            message.what = TASK_STOP;
                            break;

                        case TASK_CUSTOM:
                            removeMessages(TASK_STOP);

                            // A Task without a query gets no reply.
                            if (task.args[0] == null) {
                                message.recycle();
                                message = null;

                            } else {
                                task.args[1] = ((QueryRunnable) task.args[0]).run(mContext, mContext.getContentResolver());
                            }

                            break;
                    }

                    // message is null when the task produces no reply.
                    if (message != null) {
                        mMainHandler.sendMessage(message);
                    }

                } catch(Exception e) {
                    // Any exception, e.g. a missing product or eans field during a save, is logged
                    // and no reply is sent.
                    e.printStackTrace();
                }
            }
        }
    }
}
