/*
 * Wraps a JSON object so it can travel through a Parcel and be walked as name/value pairs.
 * writeToParcel emits, for each key, a type ordinal, the key and the value, then ends with the END
 * type; the private Parcel constructor reads ordinals until END and hands each entry to its type
 * to restore. put and remove bump a counter that the iterator compares against, so changes made
 * outside the iterator are rejected.
 */
package fr.drasaria.android.prixing.json;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of JSONObject as a Parcelable and Iterable object.
 */
public class ParcelableJSONObject extends JSONObject implements Parcelable, Iterable<Pair<String, Object>> {
  /**
   * Bumped by put, remove and the iterator's own remove.
   */
  private int mDelta = 0;

  public ParcelableJSONObject() {
  }

  public ParcelableJSONObject(String json) throws JSONException {
    super(json);
  }
  
  public ParcelableJSONObject(JSONObject jsonObject) {
    super();
    // A null source yields an empty object instead of failing.
    if (jsonObject == null) {
      return;
    }
    @SuppressWarnings("unchecked")
    Iterator<String> iter = jsonObject.keys();
    String key;
    while (iter.hasNext()) {
      key = iter.next();
      try {
        // putOpt leaves out entries whose value is null.
        super.putOpt(key, jsonObject.opt(key));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private ParcelableJSONObject(Parcel in) {
    while (true) {
      TokenType token = TokenType.fromOrdinal(in.readInt());
      if (token == TokenType.END) {
        return;
      }
      try {
        // The type reads the key and value itself, so it must read them in the order writeToParcel
        // wrote them: key first, then value. An entry that fails is logged and the loop goes on to
        // the next ordinal.
        token.readFromParcel(in, this);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Object o;
    TokenType type;
    String key;
    Iterator<String> iter = this.keys();
    while (iter.hasNext()) {
      key = iter.next();
      o = this.opt(key);
      type = TokenType.getTokenTypeOf(o);
      out.writeInt(type.ordinal());
      out.writeString(key);
      type.writeToParcel(out, flags, o);
    }
    TokenType.END.writeToParcel(out, flags, null);
  }

  public static final Parcelable.Creator<ParcelableJSONObject> CREATOR = new Parcelable.Creator<ParcelableJSONObject>() {
    public ParcelableJSONObject[] newArray(int size) {
      return new ParcelableJSONObject[size];
    }

    public ParcelableJSONObject createFromParcel(Parcel in) {
      return new ParcelableJSONObject(in);
    }
  };

  @Override
  public JSONObject put(String name, Object value) throws JSONException {
    mDelta++;
    return super.put(name, value);
  }

  @Override
  public Object remove(String name) {
    mDelta++;
    return super.remove(name);
  }

  /**
   * Iterator implementation.
   */
  @Override
  public Iterator<Pair<String, Object>> iterator() {
    return new JSONIterator();
  }

  @SuppressWarnings("unchecked")
  private class JSONIterator implements Iterator<Pair<String, Object>> {
    /**
     * Copy of the object's counter at creation; any put or remove done outside this iterator makes
     * the next call to next() throw ConcurrentModificationException.
     */
    private int mDelta = ParcelableJSONObject.this.mDelta;
    private Iterator<String> mNamesIterator;
    private String mCurrentName;

    public JSONIterator() {
      mNamesIterator = ParcelableJSONObject.this.keys();
    }

    @Override
    public boolean hasNext() {
      return mNamesIterator.hasNext();
    }

    @Override
    public Pair<String, Object> next() {
      if (mDelta != ParcelableJSONObject.this.mDelta) {
        throw new ConcurrentModificationException();
      }
      try {
        mCurrentName = mNamesIterator.next();
        return new Pair<String, Object>(mCurrentName, ParcelableJSONObject.this.get(mCurrentName));
      } catch (Exception e) {
        // Any failure of get or of the names iterator reaches the caller as IllegalStateException.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void remove() {
      // Only valid once next() has returned a name.
      if (mCurrentName == null) {
        throw new IllegalStateException();
      } else {
        ParcelableJSONObject.this.mDelta++;
        mNamesIterator.remove();
        // Resyncing this copy after bumping the object's counter keeps the iterator usable after
        // its own removal.
        this.mDelta = ParcelableJSONObject.this.mDelta;
      }
    }
    
  }

  /**
   * Converts a JSONArray into an array of strings.
   */
  public static String[] JSONArrayToStringArray(JSONArray names) {
    String names2[] = new String[names.length()];
    for (int i = 0; i < names2.length; i++) {
      // Each slot is filled through optString, so the result has exactly names.length() entries
      // and an empty array gives an empty result.
      names2[i] = names.optString(i);
    }
    return names2;
  }

}
