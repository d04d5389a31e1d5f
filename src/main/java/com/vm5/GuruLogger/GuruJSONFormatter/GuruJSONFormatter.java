/*
 * Builds the JSON event records sent to the log stream and hex-encodes them, XOR-ing the bytes
 * with the pattern first when a pattern is set. Each instance holds one root JSONObject that
 * carries the timezone, the session token and two token maps. The setters fill those maps in
 * place, putIntoRootJSON adds extra keys, and createEvent overwrites the event fields on the same
 * root before serializing it. Anything set earlier therefore appears in every later event until it
 * is replaced. unconvertLog reverses the encoding when given the same pattern.
 */
package com.vm5.GuruLogger.GuruJSONFormatter;

import com.vm5.utilities.Utils;
import com.vm5.utilities.VM5Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GuruJSONFormatter {
  private static final String TAG = "GuruJSONFormatter";
  /**
   * Read once when the class loads, so every instance reports the same value for the life of the
   * process.
   */
  private static final double TIME_ZONE = Utils.getTimeZone();

  private final String mInputSrcId;
  private final String mPattern;
  private final String mSessionToken;
  private final JSONObject mRootJSON;
  /**
   * Both token maps are stored inside the root by reference in the constructor, so later puts into
   * them show up in the serialized root without being added again.
   */
  private final JSONObject mProfileTokens;
  private final JSONObject mCoupleTokens;

  public GuruJSONFormatter(String inputSrcId, String pattern) {
    this(inputSrcId, pattern, UUID.randomUUID().toString());
  }

  public GuruJSONFormatter(
      String inputSrcId, String pattern, String sessionToken) {
    if (inputSrcId == null || inputSrcId.length() == 0) {
      throw new IllegalArgumentException(
          "Input source id cannot be null or empty.");
    }
    mInputSrcId = inputSrcId;
    // An empty pattern is stored as null, which makes convertLog hex-encode plain UTF-8. It also
    // guarantees that encrypt never gets a zero-length key.
    mPattern = ((pattern == null || pattern.length() == 0)? null : pattern);

    if (sessionToken == null || sessionToken.length() == 0) {
      throw new IllegalArgumentException(
          "session token cannot be null or empty.");
    }
    mSessionToken = sessionToken;

    mRootJSON = new JSONObject();
    mProfileTokens = new JSONObject();
    mCoupleTokens = new JSONObject();
    try {
      mRootJSON.put("@client_timezone", TIME_ZONE);
      mRootJSON.put("@session_token", mSessionToken);
      mRootJSON.put("@profile_tokens", mProfileTokens);
      mRootJSON.put("@couple_tokens", mCoupleTokens);
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  public String getSessionToken() { return mSessionToken; }

  public void putIntoRootJSON(String name, JSONObject value) {
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException("name cannot be null or empty.");
    }
    // Keys starting with "@" are the ones this class writes itself, so rejecting them stops
    // callers from overwriting the session token or the event fields.
    if (name.startsWith("@")) {
      throw new IllegalArgumentException("name should not start with \"@\"");
    }

    try {
      // The value itself counts as layer 1, so one nested object level is allowed. For example,
      // {"a":{"b":1}} passes, but {"a":{"b":{"c":1}}} fails. Only JSONObject values are descended
      // into.
      if (value != null && !checkJSONObjectLayer(value, 2)) {
        throw new IllegalArgumentException("value should not have more than 2 layers");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    try {
      // With org.json, putting a null value removes the key, so passing null clears an entry set
      // earlier.
      mRootJSON.put(name, value);
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  public void setProfileToken(String name, String token) {
    // The cast selects the private Object overload; without it this call would resolve to itself.
    setProfileToken(name, (Object)token);
  }

  public void setProfileTokenNull(String name) {
    // JSONObject.NULL keeps the key and serializes it as null, whereas a Java null would remove
    // the key.
    setProfileToken(name, JSONObject.NULL);
  }

  private void setProfileToken(String name, Object value) {
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException("name cannot be null or empty.");
    }

    try {
      mProfileTokens.put(name, value);
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  public void setCoupleToken(String name, String token) {
    setCoupleToken(name, (Object)token);
  }

  public void setCoupleTokenNull(String name) {
    setCoupleToken(name, JSONObject.NULL);
  }

  private void setCoupleToken(String name, Object value) {
    if (name == null) {
      throw new IllegalArgumentException("name cannot be null or empty.");
    }

    try {
      mCoupleTokens.put(name, value);
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  public String createEvent(
      String eventType, String eventName, JSONObject eventExtra,
      long eventTime) {
    if (eventType == null || eventType.length() == 0) {
      throw new IllegalArgumentException(
          "Event type cannot be null or empty.");
    }
    if (eventName == null || eventName.length() == 0) {
      throw new IllegalArgumentException(
          "Event name cannot be null or empty.");
    }

    try {
      if (eventExtra != null && !checkJSONObjectLayer(eventExtra, 2)) {
        throw new IllegalArgumentException("Event extra should not "+
            "have more than 2 layers");
      }
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }

    try {
      // These four keys are overwritten on every call, so the root holds only the latest event. A
      // missing extra becomes NULL rather than keeping the previous event's extra.
      mRootJSON.put("@client_epoch_time", eventTime);
      mRootJSON.put("@event_type", eventType);
      mRootJSON.put("@event_name", eventName);
      mRootJSON.put(
          "@event_extra", eventExtra == null? JSONObject.NULL : eventExtra);

      // The serialized root includes the current contents of both token maps and every key added
      // through putIntoRootJSON.
      String jsonString = mRootJSON.toString();

      VM5Log.v("GuruJSONFormatter",
          "send: " + mInputSrcId + ": " + jsonString);

      // The converted payload contains only hex digits, so it can be placed inside a JSON string
      // literal without escaping.
      return
        "{\"@input_src_id\":\"" + mInputSrcId +
          "\",\"@data\":\"" + convertLog(jsonString) + "\"}";
    } catch (JSONException e) {
      if (VM5Log.isErrorLoggingEnabled()) {
        e.printStackTrace();
      }
    }
    // Reached only when a put fails; the event is then sent with an empty @data.
    return "{\"@input_src_id\":\"" + mInputSrcId + "\",\"@data\":\"\"}";
  }

  /**
   * With a pattern, the UTF-8 bytes are XOR-ed and then hex-encoded. Without one, the UTF-8 bytes
   * are hex-encoded directly. Returns "" only if UTF-8 encoding throws.
   */
  private String convertLog(String src) {
    if (mPattern != null) {
      byte[] data = encrypt(src, mPattern);
      return Utils.toHex(data);
    } else {
      try {
        byte[] bytes = src.getBytes("UTF-8");
        return Utils.toHex(bytes);
      } catch (UnsupportedEncodingException e) {
        VM5Log.e(TAG, "toHex: " + e);
      }
    }
    return "";
  }

  private byte[] encrypt(String source, String key) {
    try {
      byte[] srcBytes = source.getBytes("UTF-8");
      byte[] keyBytes = key.getBytes("US-ASCII");
      byte[] cipherBytes = new byte[srcBytes.length];
      for(int i = 0; i < srcBytes.length; i++) {
        // The key repeats over the source. A 5-byte source with a 2-byte key uses key bytes 0, 1,
        // 0, 1, 0.
        cipherBytes[i] = (byte)(srcBytes[i] ^ keyBytes[i % keyBytes.length]);
      }

      return cipherBytes;
    } catch (UnsupportedEncodingException e) {
      VM5Log.e(TAG, "encrypt: " + e);
    }
    return null;
  }

  /**
   * Uses the pattern argument, not mPattern. Hex is decoded to bytes and mapped one byte per char
   * through ISO-8859-1 so that decrypt gets the same bytes back. The XOR result is then decoded
   * with the platform default charset. A non-null pattern must be non-empty, because its length is
   * the modulus in decrypt.
   */
  public String unconvertLog(String pattern, String src) {
    if (pattern != null) {
      String dst =  new String(Utils.fromHex(src), StandardCharsets.ISO_8859_1);
      byte[] data = decrypt(dst, pattern);
      return new String(data);
    } else {
      try {
        byte[] bytes = src.getBytes("UTF-8");
        return new String(Utils.fromHex(new String(bytes)));
      } catch (UnsupportedEncodingException e) {
        VM5Log.e(TAG, "toHex: " + e);
      }
    }
    return "";
  }

  private byte[] decrypt(String source, String key) {
    try {
      byte[] srcBytes = source.getBytes("ISO-8859-1");
      byte[] keyBytes = key.getBytes("US-ASCII");
      byte[] cipherBytes = new byte[srcBytes.length];
      for(int i = 0; i < srcBytes.length; i++) {
        // Applying XOR with the same repeating key a second time restores the bytes that encrypt
        // started from.
        cipherBytes[i] = (byte)(srcBytes[i] ^ keyBytes[i % keyBytes.length]);
      }

      return cipherBytes;
    } catch (UnsupportedEncodingException e) {
      VM5Log.e(TAG, "encrypt: " + e);
    }
    return null;
  }

  public static long getCurrentEpochTime() {
    return System.currentTimeMillis();
  }

  /**
   * Counts obj as one layer and returns false as soon as a JSONObject value appears once maxLayer
   * has reached 1. A null object passes.
   */
  private boolean checkJSONObjectLayer(JSONObject obj, int maxLayer)
      throws JSONException {
    if (obj == null) {
      return true;
    }

    Iterator<String> iter = obj.keys();
    while (iter.hasNext()) {
      Object o = obj.get(iter.next());

      if (o instanceof JSONObject) {
        if (maxLayer == 1) {
          return false;
        }
        if (!checkJSONObjectLayer((JSONObject)o, maxLayer - 1)) {
          return false;
        }
      }
    }
    return true;
  }
}
