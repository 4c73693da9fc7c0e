/*
 * Runs content-resolver queries one at a time on a single background HandlerThread and hands each
 * result back through a Handler created with the singleton. run lazily builds the singleton,
 * stores the Context in the QueryRunnable and posts it to the worker. The worker calls the
 * abstract run, keeps its result and sends the same object back, so onPostQuery(Result) runs on
 * the other thread.
 */
package fr.drasaria.android.prixing.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class DatabaseHandler {
  private static final int MESSAGE_RUN = 100;
  private static DatabaseHandler sInstance;
  /**
   * Created with no Looper argument, so it binds to the Looper of the thread that first calls run.
   * That thread must have a Looper, and every onPostQuery runs there.
   */
  private Handler mMainThreadHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MESSAGE_RUN)
        ((QueryRunnable)msg.obj).onPostQuery();
    }
  };
  private WorkerThread mThread;

  private DatabaseHandler() {
    mThread = new WorkerThread();
    mThread.start();
  }

  private static void init() {
    if (sInstance == null)
      sInstance = new DatabaseHandler();
  }

  public static void run(Context context, QueryRunnable<?> runnable) {
    if (runnable == null || context == null) {
      return;
    }
    init();
    // Set before posting because the worker's run reads mContext to get the ContentResolver.
    runnable.mContext = context;
    Message msg = sInstance.obtainMessage();
    msg.what = MESSAGE_RUN;
    msg.obj = runnable;
    sInstance.push(msg);
  }

  private Message obtainMessage() {
    return sInstance.mThread.mWorkerHandler.obtainMessage();
  }

  private void push(Message message) {
    sInstance.mThread.mWorkerHandler.sendMessage(message);
  }

  public abstract static class QueryRunnable<Result> {

    private Context       mContext;
    private Result        mResult;

    private void setResult(Result result) {
      mResult = result;
    }

    public Result getResult() {
      return mResult;
    }

    private void onPostQuery() {
      onPostQuery(getResult());
    }

    private void run() {
      setResult(run(mContext, mContext.getContentResolver()));
    }

    public abstract Result run(Context context, ContentResolver contentResolver);
    public void onPostQuery(Result result) {
    }

  }

  private class WorkerThread extends HandlerThread {

    private PrivateHandler mWorkerHandler;

    public WorkerThread() {
      super(WorkerThread.class.getCanonicalName());
    }

    @Override
    public synchronized void start() {
      // getLooper waits until the new thread has prepared its Looper, so mWorkerHandler exists
      // before the constructor returns and run can post to it.
      super.start();
      mWorkerHandler = new PrivateHandler(getLooper());
    }

    private class PrivateHandler extends Handler {
      public PrivateHandler(Looper looper) {
        super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == MESSAGE_RUN) {
          QueryRunnable<?> query = (QueryRunnable<?>) msg.obj;
          query.run();
          Message doneMessage = mMainThreadHandler.obtainMessage(MESSAGE_RUN);
          doneMessage.obj = query;
          mMainThreadHandler.sendMessage(doneMessage);
        }
      }
    }

  }

}
