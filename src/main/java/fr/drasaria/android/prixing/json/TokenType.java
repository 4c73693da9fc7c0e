package fr.drasaria.android.prixing.json;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind of a JSON value, used by the streaming parser and to flatten ParcelableJSONArray and
 * ParcelableJSONObject into a Parcel. In a Parcel each value is written as its ordinal (written by
 * the container) followed by the payload that writeToParcel emits for its type; END marks the end
 * of a container and, unlike the others, writes its own ordinal.
 */
public enum TokenType {
  /** Nested array: its elements, then END. */
  ARRAY {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      ParcelableJSONArray array = value instanceof ParcelableJSONArray
          ? (ParcelableJSONArray) value : new ParcelableJSONArray((JSONArray) value);
      array.writeToParcel(out, flags);
    }

    @Override
    Object readValue(Parcel in) {
      return ParcelableJSONArray.CREATOR.createFromParcel(in);
    }
  },
  /** Nested object: its entries, then END. */
  OBJECT {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      ParcelableJSONObject object = value instanceof ParcelableJSONObject
          ? (ParcelableJSONObject) value : new ParcelableJSONObject((JSONObject) value);
      object.writeToParcel(out, flags);
    }

    @Override
    Object readValue(Parcel in) {
      return ParcelableJSONObject.CREATOR.createFromParcel(in);
    }
  },
  /** One int, 1 for true and 0 for false. */
  BOOLEAN {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeInt(((Boolean) value).booleanValue() ? 1 : 0);
    }

    @Override
    Object readValue(Parcel in) {
      return Boolean.valueOf(in.readInt() != 0);
    }
  },
  /** No payload; read back as JSONObject.NULL. */
  NULL {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
    }

    @Override
    Object readValue(Parcel in) {
      return JSONObject.NULL;
    }
  },
  /** One int (Integer, Short and Byte values). */
  INTEGER {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeInt(((Number) value).intValue());
    }

    @Override
    Object readValue(Parcel in) {
      return Integer.valueOf(in.readInt());
    }
  },
  /** One string (also any value of a type not listed here, through toString()). */
  STRING {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeString(value.toString());
    }

    @Override
    Object readValue(Parcel in) {
      return in.readString();
    }
  },
  /** One float. */
  FLOAT {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeFloat(((Number) value).floatValue());
    }

    @Override
    Object readValue(Parcel in) {
      return Float.valueOf(in.readFloat());
    }
  },
  /** One double. */
  DOUBLE {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeDouble(((Number) value).doubleValue());
    }

    @Override
    Object readValue(Parcel in) {
      return Double.valueOf(in.readDouble());
    }
  },
  /** One long. */
  LONG {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeLong(((Number) value).longValue());
    }

    @Override
    Object readValue(Parcel in) {
      return Long.valueOf(in.readLong());
    }
  },
  /** End of a container: writes its own ordinal and carries no value. */
  END {
    @Override
    public void writeToParcel(Parcel out, int flags, Object value) {
      out.writeInt(ordinal());
    }

    @Override
    Object readValue(Parcel in) {
      throw new IllegalStateException("END carries no value");
    }
  };

  private static final TokenType[] VALUES = values();

  /**
   * The constant with this ordinal, as written in a Parcel or a Bundle.
   */
  public static TokenType fromOrdinal(int ordinal) {
    return VALUES[ordinal];
  }

  /**
   * The type under which value is written: null and JSONObject.NULL give NULL, and a value of any
   * other class than those listed gives STRING.
   */
  public static TokenType getTokenTypeOf(Object value) {
    if (value == null || value == JSONObject.NULL) {
      return NULL;
    } else if (value instanceof JSONArray) {
      return ARRAY;
    } else if (value instanceof JSONObject) {
      return OBJECT;
    } else if (value instanceof Boolean) {
      return BOOLEAN;
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return INTEGER;
    } else if (value instanceof Long) {
      return LONG;
    } else if (value instanceof Float) {
      return FLOAT;
    } else if (value instanceof Double) {
      return DOUBLE;
    } else {
      return STRING;
    }
  }

  /**
   * Writes the payload of value, which must be of this type (see getTokenTypeOf).
   */
  public abstract void writeToParcel(Parcel out, int flags, Object value);

  abstract Object readValue(Parcel in);

  /**
   * Reads one payload of this type and appends it to array.
   */
  public void readFromParcel(Parcel in, ParcelableJSONArray array) throws JSONException {
    array.put(readValue(in));
  }

  /**
   * Reads the key, then one payload of this type, and puts the pair into object.
   */
  public void readFromParcel(Parcel in, ParcelableJSONObject object) throws JSONException {
    String key = in.readString();
    object.put(key, readValue(in));
  }
}
