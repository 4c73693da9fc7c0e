package fr.drasaria.android.prixing.json;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Pair;

import fr.drasaria.android.prixing.http.HttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses on its own worker thread and builds a Node tree beside the JSONArray/JSONObject result.
 * Every event goes through one Handler, so listener callbacks run on the thread that constructed
 * the parser, in the order the worker posted them: a token's begin event before its consumed
 * event, and onDocumentDone last.
 */
public class JSONAsyncParser {
  /**
   * Events of parsing of the JSON Document being processed by the JSONAsyncParser.
   */
  public interface AsyncParserEventsListener {
    /**
     * Called when the document is entirely consumed.
     * @param data The JSON document structure.
     * @param root The root of the JSON document.
     */
    void onDocumentDone(Object data, Node root);
    /**
     * Called when a string is consumed.
     * @param data The string consumed.
     * @param node The node that holds this string.
     * @param depth The depth of this string.
     */
    void onStringConsumed(String data, Node node, int depth);
    /**
     * Called when a number is consumed.
     * @param data The number consumed.
     * @param node The node that holds this number.
     * @param depth The depth of this number.
     */
    void onNumberConsumed(String data, Node node, int depth);
    /**
     * Called when a JSON Object is consumed.
     * @param data The JSON Object consumed.
     * @param node The node that holds this object.
     * @param depth The depth of this object.
     */
    void onObjectConsumed(ParcelableJSONObject data, Node node, int depth);
    /**
     * Called when a JSON Array is consumed.
     * @param data The JSON Array consumed.
     * @param node The node that holds this array.
     * @param depth The depth of this array.
     */
    void onArrayConsumed(ParcelableJSONArray data, Node node, int depth);
    /**
     * Called when a boolean is consumed.
     * @param data The boolean consumed.
     * @param node The node that holds this boolean.
     * @param depth The depth of this boolean.
     */
    void onBooleanConsumed(Boolean data, Node node, int depth);
    /**
     * Called on error during parsing process.
     * @param error The error that occurs.
     */
    void onError(Throwable error);
    /**
     * Called when a token from the document is consumed to be able to allow returning true if
     *  the value of this token is what is expected.
     * @param tokenType The type of the consumed token.
     * @param node The node that holds this token in the document.
     * @param depth The depth of this token.
     * @return True if the listenner need to be notified by its callbacks that an expected token is consumed.
     */
    boolean onConsumeToken(TokenType tokenType, Node node, int depth);
  }
  /**
   * Empty implementation of an AsyncParserEventsListener to allow the implementation of
   *  only the callback you need.
   */
  public static class AsyncParserEventsListenerAdapter implements AsyncParserEventsListener {

    @Override public void onDocumentDone(Object data, Node root) {}
    @Override public void onStringConsumed(String data, Node node, int depth) {}
    @Override public void onNumberConsumed(String data, Node node, int depth) {}
    @Override public void onObjectConsumed(ParcelableJSONObject data, Node node, int depth) {}
    @Override public void onArrayConsumed(ParcelableJSONArray data, Node node, int depth) {}
    @Override public void onBooleanConsumed(Boolean data, Node node, int depth) {}
    @Override public void onError(Throwable error) {}

    @Override
    public boolean onConsumeToken(TokenType tokenType, Node node, int depth) {
      return false;
    }

  }
  /**
   * Represents state of an asynchronous request on the json document processed by the JSONAsyncParser.
   */
  private static class ParserRequest {
    /** Current idenfiant of the request being processed. */
    private AtomicInteger mRequest = new AtomicInteger();
    /**
     * Begin a new request.
     * @param name Name to assign to the request.
     * @param depth Depth where the request is issued.
     */
    public void begin(String name, int depth) {
      mRequest.set(toHashCode(name, depth));
    }
    /**
     * End the request.
     */
    public void end() {
      mRequest.set(0);
    }
    /**
     * Tell if the request is terminated or not.
     */
    public boolean isDone() {
      return 0 == mRequest.intValue();
    }

    @Override
    public boolean equals(Object o) {
      // Only an Integer serial is compared, and an idle request, holding 0, matches nothing.
      if (o instanceof Integer) {
        return  ((Integer)o).intValue() == mRequest.intValue()
            && 0 != mRequest.intValue();
      }
      return super.equals(o);
    }
    /**
     * Convert a name and depth to get the serial associated with a request.
     * @param name Name to assign to the request.
     * @param seed Depth where the request is issued.
     * @return The requestSerial generated.
     */
    public static int toHashCode(String name, int seed) {
      if (name == null) {
        return 31 * seed + 1;
      }
      int h = 0;
      final int len = name.length();
      char[] val = name.toCharArray();
      
      for (int i = 0; i < len; i++) {
          // With h starting at 0, the first step yields the char itself; after that h becomes h *
          // (seed + 31) + c. For "ab" at depth 1 that gives 97, then 97 * 32 + 98 = 3202. A null
          // name yields 31 * depth + 1, and overflow wraps silently.
          h = (h * seed) + (31 * h + val[i]);
      }
      return h;
    }

    @Override
    public String toString() {
      return mRequest.intValue() + "";
    }
  }

  /**
   * These codes only need to differ from one another, since the handler dispatches on them alone.
   */
  private static final int MESSAGE_CALL_CONSUME = 0xFA12E;
  private static final int MESSAGE_CALL_CONSUMED = 0xCAFE;
  private static final int MESSAGE_CALL_ERROR = 0xFEED;
  private static final int MESSAGE_CALL_DONE = 0xBEEF;
  private static final String KEY_NAME = "bundle:name";
  private static final String KEY_DEPTH = "bundle:depth";
  private static final String KEY_TYPE = "bundle:type";

  private JsonReader mJsonReader;
  private HttpConnection mConnection;
  private final Map<AsyncParserEventsListener, ParserRequest> mListenners = new HashMap<AsyncParserEventsListener, ParserRequest>();
  private Thread mWorkingThread;
  /**
   * Handler() binds to the Looper of the constructing thread. Constructing the parser on a thread
   * without a Looper fails, and every callback runs on that thread.
   */
  private Handler mHandler = new JSONAsyncParserHandler(this);
  /**
   * -1 disables the depth limit.
   */
  private int mMaxDepth = -1;

  /**
   * Creates an asynchronous JSON parser processing the document from the connection given
   *  in parameter.
   * @param connection The connection on the JSON document to load.
   */
  public JSONAsyncParser(HttpConnection connection) {
    this.mConnection = connection;
  }
  /**
   * Creates an asynchronous JSON parser processing the document from the stream given
   *  in parameter.
   * @param reader The stream from which to process a JSON document.
   */
  public JSONAsyncParser(Reader reader) {
    mJsonReader = new JsonReader(reader);
  }

  /**
   * Creates an asynchronous JSON parser processing the document from the stream given
   *  in parameter. No events are notified for tokens deeper than maxDepth.
   * @param reader The stream from which to process a JSON document.
   * @param maxDepth The maximum depth for which events are notified.
   */
  public JSONAsyncParser(Reader reader, int maxDepth) {
    this(reader);
    mMaxDepth = maxDepth;
  }

  /**
   * Creates an asynchronous JSON parser processing the document from the connection given
   *  in parameter. No events are notified for tokens deeper than maxDepth.
   * @param connection The connection on the JSON document to load.
   * @param maxDepth The maximum depth for which events are notified.
   */
  public JSONAsyncParser(HttpConnection connection, int maxDepth) {
    this(connection);
    mMaxDepth = maxDepth;
  }
  /** 
   * Add an asychronous event listenner for parsing.
   * @param listenner Object to register as listenner.
   */
  public void addAsyncParserEventsListener(AsyncParserEventsListener listenner) {
    mListenners.put(listenner, new ParserRequest());
  }

  /**
   * Removes listenner from asynchronous events listenners.
   * @param listenner The listenner to remove.
   */
  public void removeAsyncParserEventsListener(AsyncParserEventsListener listenner) {
    mListenners.remove(listenner);
  }

  /**
   * Starts reading and processing the JSON stream in parameter of the constructor.
   */
  public void startReading() {
    // A second call does nothing, so a parser reads its document only once.
    if (mWorkingThread == null) {
      // Begin thread.
      mWorkingThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // The connection is opened here, on the worker thread; a parser built from a Reader
            // skips this step.
            if (mJsonReader == null && mConnection != null) {
              mConnection.open();
              BufferedReader in =
                new BufferedReader(
                  new InputStreamReader(mConnection.getInputStream(), "UTF-8"));
              mJsonReader = new JsonReader(in);
            } 
            mJsonReader.setLenient(true);
            Node root = new Node();
            // The root call starts with no result at depth -1. The top-level value is therefore
            // reported at depth -1 and its members at 0, and that value becomes the returned
            // result.
            Object result = consumeNode(null, root, -1);
            fireOnDocumentDone(result, root);
          } catch (RuntimeException e) {
            fireOnError(e.getCause() instanceof IOException ? e.getCause() : e);
          } catch (Exception e) {
            fireOnError(e);
          } finally {
            // The connection is closed even after an error; a Reader passed to the constructor is
            // left open.
            if (mConnection != null) {
              mConnection.close();
            }
          }
        }
      });
      mWorkingThread.start();
    }
  }

  /**
   * Read token per token the JSON stream of the document and creates the Node representation
   *  for this token.
   * @param result The current result from the running read.
   * @param node The current node to read into.
   * @param depth The depth of reading from the current run.
   * @return The result of the current run with modified data during the run.
   */
  private Object consumeNode(Object result, Node node, int depth) {
    // Reads sibling values until an END token, which it only peeks. consumeArray and consumeObject
    // consume the closing bracket afterwards, so this loop must not call endArray or endObject
    // itself.
    Object currentResult = result;
    String name = null;
    try {
      Node entry;
      JsonToken token;
      do {
        token = mJsonReader.peek();
        entry = null;
        // Only value tokens get a Node. A name pending from the previous iteration makes the child
        // a named member; otherwise it becomes an indexed element.
        if (   token != JsonToken.NAME 
            && token != JsonToken.END_ARRAY
            && token != JsonToken.END_OBJECT
            && token != JsonToken.END_DOCUMENT) {
          entry = new Node();
          if (name != null) {
            node.put(name,  entry);
          } else {
            node.put(entry);
          }
        }
        Object tmpData = null;
        switch (token) {
        case BEGIN_ARRAY:
          entry.setType(TokenType.ARRAY);
          fireOnConsumeObject(TokenType.ARRAY, entry, depth);
          tmpData = consumeArray(currentResult, entry, depth);
          break;
        case BEGIN_OBJECT:
          entry.setType(TokenType.OBJECT);
          fireOnConsumeObject(TokenType.OBJECT, entry, depth);
          tmpData = consumeObject(currentResult, entry, depth);
          break;
        case BOOLEAN:
          entry.setType(TokenType.BOOLEAN);
          fireOnConsumeObject(TokenType.BOOLEAN, entry, depth);
          tmpData = consumeData(currentResult, entry, depth);
          break;
        case END_ARRAY:
          break;
        case END_DOCUMENT:
          break;
        case END_OBJECT:
          break;
        case NAME:
          name = mJsonReader.nextName();
          break;
        // No begin event is fired for null, and consumeData returns null, so a JSON null gets a
        // Node but never reaches the result.
        case NULL:
          entry.setType(TokenType.NULL);
          tmpData = consumeData(currentResult, entry, depth);
          break;
        case NUMBER:
          // Every number is reported as INTEGER and delivered as its text, whatever its form.
          entry.setType(TokenType.INTEGER);
          fireOnConsumeObject(TokenType.INTEGER, entry, depth);
          tmpData = consumeData(currentResult, entry, depth);
          break;
        case STRING:
          entry.setType(TokenType.STRING);
          fireOnConsumeObject(TokenType.STRING, entry, depth);
          tmpData = consumeData(currentResult, entry, depth);
          break;
        default:
          break;
        }
        // At the root the first value becomes the result; below it, each value is added to the
        // container passed in.
        if (currentResult == null) {
          currentResult = tmpData;
        } else if (tmpData != null) {
          putData(currentResult, entry, tmpData);
          // The name is cleared only after a value is stored. A null value leaves it set until the
          // next NAME replaces it.
          name = null;
        }

      } while (  token != null
              && token != JsonToken.END_ARRAY
              && token != JsonToken.END_OBJECT
              && token != JsonToken.END_DOCUMENT);      
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } catch (JSONException e) {
      e.printStackTrace();
      fireOnError(e);
    }
    return currentResult;
  }

  /**
   * Consumes an array of the document.
   */
  private Object consumeArray(Object currentResult, Node entry, int depth) throws IOException {
    mJsonReader.beginArray();
    ParcelableJSONArray consumed = new ParcelableJSONArray();
    // Children sit one level deeper. The array's consumed event fires only after all nested
    // events, so a container is always delivered complete.
    consumeNode(consumed, entry, depth + 1);
    mJsonReader.endArray();
    fireOnConsumed(TokenType.ARRAY, entry, depth, consumed);
    return consumed;
  }

  /**
   * Consumes an object of the document. 
   */
  private Object consumeObject(Object currentResult, Node entry, int depth) throws IOException {
    Object consumed;
    mJsonReader.beginObject();
    consumed = new ParcelableJSONObject();
    consumeNode(consumed, entry, depth + 1);
    mJsonReader.endObject();
    fireOnConsumed(TokenType.OBJECT, entry, depth, consumed);
    return consumed;
  }
  /**
   * Consumes a simple value of the document.
   */
  private Object consumeData(Object currentResult, Node entry, int depth) throws IOException {
    Object consumed = null;
    // Peeked again because consumeNode only peeked the token.
    switch (mJsonReader.peek()) {
      case STRING:
        consumed = mJsonReader.nextString();
        fireOnConsumed(TokenType.STRING, entry, depth, consumed);
        break;
      case BOOLEAN:
        consumed = mJsonReader.nextBoolean();
        fireOnConsumed(TokenType.BOOLEAN, entry, depth, consumed);
        break;
      case NUMBER:
        consumed = mJsonReader.nextString();
        fireOnConsumed(TokenType.INTEGER, entry, depth, consumed);
        break;
      case NULL:
        mJsonReader.nextNull();
      default:
    }
    return consumed;
  }

  /**
   * The value is dropped (returning false) when the container is an object and the entry has no
   * name, or when the container is neither an array nor an object.
   */
  private boolean putData(Object result, Node entry, Object data) throws JSONException {
    if (result instanceof JSONArray) {
      ((JSONArray) result).put(data);
    } else if (result instanceof JSONObject && entry.getName() != null) {
      ((JSONObject) result).put(entry.getName(), data);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Requests a notification to the implementation of AsyncParserEventsListener if an asynchronous request that
   *  needs the consumption of a token is found.
   */
  private void callOnConsumeObject(TokenType type, Node entry, int depth) {
    Entry<AsyncParserEventsListener, ParserRequest> lEntry;
    ParserRequest request;
    AsyncParserEventsListener key;
    for (Iterator<Entry<AsyncParserEventsListener, ParserRequest>> i = mListenners.entrySet().iterator();
         i.hasNext(); ) {
      lEntry = i.next();
      request = lEntry.getValue();
      key = lEntry.getKey();
      // A listener is offered a token only while its request is idle. Returning true starts a
      // request keyed by the token's name and depth, and later tokens are not offered to it until
      // the matching value has been delivered.
      if (   (request.isDone() && key.onConsumeToken(type, entry, depth))) {
        request.begin(entry.getName(), depth);
      }
    }
  }

  /**
   * Fires onConsumeObject in the handler queue.
   */
  private void fireOnConsumeObject(TokenType type, Node entry, int depth) {
    // -1 means no limit. Tokens deeper than mMaxDepth are still parsed and kept in the tree; only
    // their events are dropped.
    if (mMaxDepth > -1 && depth > mMaxDepth) {
      return;
    }
    Message msg = new Message();
    Bundle data = new Bundle();
    data.putString(KEY_NAME, entry.getName());
    data.putInt(KEY_DEPTH, depth);
    data.putInt(KEY_TYPE, type.ordinal());
    msg.what = MESSAGE_CALL_CONSUME;
    msg.obj = entry;
    msg.setData(data);
    mHandler.sendMessage(msg);
  }

  /**
   * Notifies an asynchronous request that has been processed with data found in the JSON document.
   */
  private void callOnConsumed(TokenType type, Node entry, int depth, Object result) {
    ParserRequest request;
    Entry<AsyncParserEventsListener, ParserRequest> lEntry;
    AsyncParserEventsListener key;
    // Recomputed from the same name and depth as in callOnConsumeObject, so the pending request
    // can be matched.
    Integer hashcode = ParserRequest.toHashCode(entry.getName(), depth); 
    for (Iterator<Entry<AsyncParserEventsListener, ParserRequest>> i = mListenners.entrySet().iterator();
         i.hasNext(); ) {
      lEntry = i.next();
      request = lEntry.getValue();
      key = lEntry.getKey();
      try {
        // The Integer boxing matters, because ParserRequest.equals only compares against an
        // Integer.
        if (request.equals(hashcode)) {
          switch (type) {
          case FLOAT :
          case DOUBLE:
          case INTEGER:
          case LONG:
            key.onNumberConsumed((String) result, entry, depth);
            break;
          case STRING:
            key.onStringConsumed((String) result, entry, depth);
            break;
          case ARRAY:
            key.onArrayConsumed((ParcelableJSONArray) result, entry, depth);
            break;
          case OBJECT:
            key.onObjectConsumed((ParcelableJSONObject) result, entry, depth);
            break;
          case BOOLEAN:
            key.onBooleanConsumed((Boolean) result, entry, depth);
            break;
          default:
            break;
          }
          // Ending the request after delivery frees the listener for its next token.
          request.end();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Fires onConsumed in the processing queue.
   */
  private void fireOnConsumed(TokenType type, Node entry, int depth, Object result) {
    // Uses the same depth filter as fireOnConsumeObject, so begin and consumed events stay paired.
    if (mMaxDepth > -1 && depth > mMaxDepth) {
      return;
    }
    Message msg = new Message();
    Bundle data = new Bundle();
    data.putString(KEY_NAME, entry.getName());
    data.putInt(KEY_DEPTH, depth);
    data.putInt(KEY_TYPE, type.ordinal());
    msg.obj = new Pair<Object, Node>(result, entry);
    msg.what = MESSAGE_CALL_CONSUMED;
    msg.setData(data);
    mHandler.sendMessage(msg);
  }

  /**
   * Notifies all the listenners that the document read is over.
   * @param result The document result.
   * @param root The root node of the document.
   */
  private void callOnDocumentDone(Object result, Node root) {
    for (Iterator<Entry<AsyncParserEventsListener, ParserRequest>> i = mListenners.entrySet().iterator();
      i.hasNext(); ) {
      i.next().getKey().onDocumentDone(result, root);
    }
  }
  /**
   * Fires onDocumentDone when the document read is over.
   */
  private void fireOnDocumentDone(Object result, Node root) {
    Message msg = new Message();
    Bundle data = new Bundle();
    msg.obj = new Pair<Object, Node>(result, root);
    msg.what = MESSAGE_CALL_DONE;
    msg.setData(data);
    mHandler.sendMessage(msg);
  }

  /**
   * Notifies all the listenners that the document read has generated an unexpected error.
   */
  private void callOnError(Throwable e) {
    for (Iterator<Entry<AsyncParserEventsListener, ParserRequest>> i = mListenners.entrySet().iterator();
        i.hasNext(); ) {
      i.next().getKey().onError(e);
    }
  }
  /**
   * Fires onError in the handler queue.
   */
  private void fireOnError(Throwable e) {
    Message msg = new Message();
    Bundle data = new Bundle();
    msg.obj = e;
    msg.what = MESSAGE_CALL_ERROR;
    msg.setData(data);
    mHandler.sendMessage(msg);
  }

  /**
   * Representation of a node in the DOM tree of the JSON document.
   */
  public static class Node {
    private String mName;
    private int mIndex = -1;
    private TokenType mType;
    private final List<Node> mChildren = new LinkedList<JSONAsyncParser.Node>();
    private Node mParent;
    
    public Node() {
      // No op.
    }

    public Node(TokenType type) {
    	setType(type);
    }

    public void setType(TokenType type) {
    	mType = type;
    }

    public TokenType getType() {
    	return mType;
    }
    /**
     * Adds an unidentified node at the end of the children of this node. 
     * @param entry Node to add as a child of this node.
     */
    public void put(Node entry) {
    	// Adding an unnamed child turns this node into an ARRAY. The root therefore becomes ARRAY
    	// once its single top-level child is added.
    	setType(TokenType.ARRAY);
      entry.mIndex = mChildren.size();
      entry.mParent = this;
      mChildren.add(entry);
    }
    /**
     * Adds an identified node to the children of this node. 
     * @param name Name to assign to this node in the DOM tree.
     * @param entry Node to add as a child of this node.
     */
    public void put(String name, Node entry) {
    	// Named children keep index -1.
    	setType(TokenType.OBJECT);
      entry.mName = name;
      entry.mParent = this;
      mChildren.add(entry);
    }
    /**
     * Retrieves the children of this node.
     * @return A List<Node> representing all the children of this node.
     */
    public List<Node> getChildren() {
      return mChildren;
    }

    /**
     * Retrieves the name associated with this node.
     * @return The name associated with this node if any, null if this node represents an element of an array.
     */
    public String getName() {
      return mName;
    }

    /**
     * Retrieves the index of the entry in the array if this node represents the index of an element of an array.
     */
	public int getIndex() {
		return mIndex;
	}

	/**
	 * @return The parent node in the DOM tree representing the JSON document.
	 */
	public Node getParent() {
		return mParent;
	}

	/**
	 * @return True if this node is the root of the whole JSON document.
	 */
	public boolean isRoot() {
		return mParent == null;
	}

	@Override
    public String toString() {
      return toString(0);
    }

	public String toString(int depth) {
	  StringBuilder builder;
	  if (depth == 0) {
	    builder = new StringBuilder();
	  } else {
	    // A fresh CharBuffer holds '\0' characters, which are replaced by spaces, two per level;
	    // depth 3 indents 6 spaces.
	    CharBuffer buffer = CharBuffer.allocate(depth * 2);
	    builder = new StringBuilder(buffer.toString().replace('\0', ' '));
	  }
	  if (mName != null) {
	  	builder.append(mName);
	  } else {
	  	if (!isRoot()) {
        builder.append(mIndex);
        
	  	} else {
        builder.append("{root}");
	  	}
	  }
	  builder.append(" : ").append(mType);

	  for (Iterator<Node> i = mChildren.iterator(); i.hasNext(); ) {
	    builder.append("\n").append(i.next().toString(depth + 1));
	  }
    return builder.toString();
	}
  }

  /**
   * Handler spécialement dévoué à la gestion des évènements du mécanisme de lecture du
   *  document JSON.
   */
  private static class JSONAsyncParserHandler extends Handler {
    /**
     * Weak, so queued messages do not keep the parser alive. Once the parser is collected, pending
     * events are dropped.
     */
    private WeakReference<JSONAsyncParser> mAsyncParser;

    public JSONAsyncParserHandler(JSONAsyncParser asyncParser) {
      super();
      mAsyncParser = new WeakReference<JSONAsyncParser>(asyncParser);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (mAsyncParser.get() == null) {
        // Plus de raison de traiter un évènement si le parseur n'existe plus.
        return;
      }
      Bundle data;
      String name;
      int depth;
      TokenType type;
      Pair<Object, Node> pair;
      switch (msg.what) {
        case MESSAGE_CALL_ERROR:
          mAsyncParser.get().callOnError((Throwable) msg.obj);
          break;
        case MESSAGE_CALL_CONSUME:
          data = msg.getData();
          name = data.getString(KEY_NAME);
          depth = data.getInt(KEY_DEPTH);
          type = TokenType.fromOrdinal(data.getInt(KEY_TYPE));
          Node node = (Node) msg.obj;
          mAsyncParser.get().callOnConsumeObject(type, node, depth);
          break;
        case MESSAGE_CALL_CONSUMED:
          data = msg.getData();
          name = data.getString(KEY_NAME);
          depth = data.getInt(KEY_DEPTH);
          type = TokenType.fromOrdinal(data.getInt(KEY_TYPE));
          pair = (Pair<Object, Node>) msg.obj;
          mAsyncParser.get().callOnConsumed(type, pair.second, depth, pair.first);
          break;
        case MESSAGE_CALL_DONE:
          pair = (Pair<Object, Node>) msg.obj;
          mAsyncParser.get().callOnDocumentDone(pair.first, pair.second);
      }
    }
  }
}
