/*
 * Wraps a JSON array so it can cross a Parcel and be walked with for-each. Each element is written
 * as a type ordinal plus its value and the list is closed by the END type; the Parcel constructor
 * reads entries back until END, and a counter of put calls lets an iterator notice appends made
 * while it runs.
 */
package fr.drasaria.android.prixing.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementation of JSONArray as a Parcelable and Iterable object.
 */
public class ParcelableJSONArray extends JSONArray implements Parcelable, Iterable<Object> {
  /**
   * Counts calls to put(Object); each iterator keeps a copy to compare against.
   */
  private int mDelta = 0;

  public ParcelableJSONArray() {
  }
  
  private ParcelableJSONArray(Parcel in) {
    // One type ordinal is read per element and the loop stops at END; reading the value is left to
    // that type, so it must match writeToParcel. An element that fails is logged and skipped.
    while (true) {
      TokenType token = TokenType.fromOrdinal(in.readInt());
      if (token == TokenType.END) {
        return;
      }
      try {
        token.readFromParcel(in, this);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public ParcelableJSONArray(JSONArray jsonArray) {
    super();
    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        // This indexed put is not the overridden put(Object), so copying leaves the counter at
        // zero.
        this.put(i, jsonArray.opt(i));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public JSONArray put(Object o) {
    mDelta++;
    return super.put(o);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Object o;
    TokenType type;
    for (int i = 0; i < this.length(); i++) {
      o = this.opt(i);
      type = TokenType.getTokenTypeOf(o);
      out.writeInt(type.ordinal());
      type.writeToParcel(out, flags, o);
    }
    TokenType.END.writeToParcel(out, flags, null);
  }

  public static final Parcelable.Creator<ParcelableJSONArray> CREATOR = new Parcelable.Creator<ParcelableJSONArray>() {
    public ParcelableJSONArray[] newArray(int size) {
      return new ParcelableJSONArray[size];
    }

    public ParcelableJSONArray createFromParcel(Parcel in) {
      return new ParcelableJSONArray(in);
    }
  };

  /**
   * Iterator implementation.
   */
  @Override
  public Iterator<Object> iterator() {
    return new Itr();
  }

  private class Itr implements Iterator<Object> {
    /**
     * Snapshot taken at creation; next() throws once any append has happened since.
     */
    private int mDelta = ParcelableJSONArray.this.mDelta;
    private int mCurrentIndex = -1;

    @Override
    public boolean hasNext() {
      // The index starts at -1, so for three elements hasNext holds while it is -1, 0 or 1.
      return mCurrentIndex + 1 < ParcelableJSONArray.this.length();
    }

    @Override
    public Object next() {
      if (mDelta != ParcelableJSONArray.this.mDelta) {
        throw new IllegalStateException();
      }
      mCurrentIndex++;
      if (mCurrentIndex >= ParcelableJSONArray.this.length()) {
        throw new ArrayIndexOutOfBoundsException();
      }
      try {
        return ParcelableJSONArray.this.get(mCurrentIndex);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void remove() {
      throw new IllegalStateException("This iterator cannot remove any element from its source.");
    }
  }
}
