/*
 * Keeps two JSON config caches, one for test-mode placements and one for normal ones, in a
 * concurrent map in memory and mirrors them as encrypted strings in a SharedPreferences file for
 * each region. The constructor decrypts and parses both stored strings. It keeps each one only if
 * its creation stamp is set and still inside the expiry window. Callers pick a cache directly with
 * a boolean, or with a placement id that SDKController maps to test or normal mode. updateCache
 * and clearCache write to storage at once, while updateSingle changes memory only until a later
 * flush.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class SDKSessionPrefs {
	/**
	 * Expiry window in milliseconds, compared against Date.getTime() values; the two-argument
	 * constructor uses it.
	 */
	private static final long PREFS_CONFIG_EXPIRE_DURATION = 85800000L;
	/**
	 * updateCache stamps this field into every cached object; a zero or absent value counts as
	 * expired in both init and checkExpired.
	 */
	private static final String PREFS_CONFIG_CREATE_TIME_FIELD = "_createTime";

	private static final String PREFS_TEST_CONFIG = "PrefTestConfig";
	private static final String PREFS_NORMAL_CONFIG = "PrefNormalConfig";
	private static final String PREFS_CONFIG_FILE = "ADNSDK";

	private final SharedPreferences mSharedPreferences;
	private final String mPrefsConfigFileName;
	private final long mPrefsExpiredDuration;
	/**
	 * Keyed by the two PREFS_*_CONFIG names, which are also the SharedPreferences keys, so
	 * flushConfig can store an entry under its own map key.
	 */
	private final ConcurrentHashMap<String, JSONObject> mSessionMap;

	private static final String KEY_AES = "PLACEHOLDER_AES_KEY_32_BYTES____";
	private static final String IV_AES = "PLACEHOLDER_IV16";

	public SDKSessionPrefs(Context ctx, String region) {
		this(ctx, region, PREFS_CONFIG_EXPIRE_DURATION);
	}

	public SDKSessionPrefs(Context ctx, String region, long duration) {
		// Each region gets its own preferences file, e.g. region "eu" gives "ADNSDK_eu".
		mPrefsConfigFileName = PREFS_CONFIG_FILE + "_" + region;
		mPrefsExpiredDuration = duration;
		mSessionMap = new ConcurrentHashMap<String, JSONObject>();

		mSharedPreferences = ctx.getSharedPreferences(mPrefsConfigFileName,
				Context.MODE_PRIVATE);
		String encryptedTestConfig = mSharedPreferences.getString(
				PREFS_TEST_CONFIG, "");
		String prefsTestConfig = HidingUtil.decryptAES(IV_AES, KEY_AES,
				encryptedTestConfig);

		String encryptedNormalConfig = mSharedPreferences.getString(
				PREFS_NORMAL_CONFIG, "");
		String prefsNormalConfig = HidingUtil.decryptAES(IV_AES, KEY_AES,
				encryptedNormalConfig);

		// A cache that fails the check is simply left out of the map, so reads on it return the
		// empty or zero defaults.
		init(PREFS_TEST_CONFIG, prefsTestConfig, duration);
		init(PREFS_NORMAL_CONFIG, prefsNormalConfig, duration);
	}

	private void init(String uniqueKey, String jsonStr, long duration) {
		try {
			// If the decrypted text is not valid JSON, the JSONException is swallowed and the
			// cache stays absent.
			JSONObject config = new JSONObject(jsonStr);

			long now = new Date().getTime();
			long createTime = config.optLong(PREFS_CONFIG_CREATE_TIME_FIELD);

			// Example: with createTime 1000 and duration 500, a load at time 1500 keeps the
			// config, while a load at 1501 drops it.
			if ((createTime != 0) && (now <= createTime + duration)) {
				mSessionMap.put(uniqueKey, config);
			}
		} catch (JSONException e) {
		}
	}

	public void updateCache(String placeId, JSONObject addObject) {
		try {
			if (addObject == null) {
				return;
			}

			final long now = new Date().getTime();
			// The stamp is written into the caller's own object before the copy is made.
			addObject.put(PREFS_CONFIG_CREATE_TIME_FIELD, now);

			// Replace whole sub-cache
			final String configJsonStr = addObject.toString();
			// Round-tripping through a string gives the map its own copy, so later changes to
			// addObject do not reach the cache.
			final JSONObject configJson = new JSONObject(configJsonStr);
			// The whole cache for the placement's mode is replaced, not merged, and is committed
			// to storage right away.
			if (SDKController.getInstance().isTestMode(placeId)) {
				mSessionMap.put(PREFS_TEST_CONFIG, configJson);
				flushConfig(PREFS_TEST_CONFIG);
			} else {
				mSessionMap.put(PREFS_NORMAL_CONFIG, configJson);
				flushConfig(PREFS_NORMAL_CONFIG);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Writes the same field into both caches.
	 */
	public void updateSingle(String field, String value) {
		updateSingle(false, field, value);
		updateSingle(true, field, value);
	}

	public void updateSingle(boolean test, String field, String value) {
		final String prefsCache;
		if (test) {
			prefsCache = PREFS_TEST_CONFIG;
		} else {
			prefsCache = PREFS_NORMAL_CONFIG;
		}
		JSONObject prefs = mSessionMap.get(prefsCache);
		// A fresh cache has no create-time field, so checkExpired would remove it unless
		// updateCache stamps it first.
		if (prefs == null) {
			prefs = new JSONObject();
		}

		try {
			prefs.put(field, value);
		} catch (Exception e) {
		}
		// Only memory changes here; the value reaches storage on the next flushConfig for this
		// key.
		mSessionMap.put(prefsCache, prefs);
	}

	public void updateSingle(String placeId, String field, String value) {
		final boolean test = SDKController.getInstance().isTestMode(placeId);
		updateSingle(test, field, value);
	}

	public String getString(final String placeId, final String key) {
		final boolean test = SDKController.getInstance().isTestMode(placeId);
		return getString(test, key);
	}

	public String getString(final boolean test, final String key) {
		final String prefsCache;
		if (test) {
			prefsCache = PREFS_TEST_CONFIG;
		} else {
			prefsCache = PREFS_NORMAL_CONFIG;
		}
		JSONObject prefs = mSessionMap.get(prefsCache);
		if (prefs == null) {
			// A missing cache reads as an empty string, the same as a missing key.
			return "";
		}

		return prefs.optString(key, "");
	}

	public long getLong(final String placeId, final String key) {
		final boolean test = SDKController.getInstance().isTestMode(placeId);
		return getLong(test, key);
	}

	public long getLong(final boolean test, final String key) {
		final String prefsCache;
		if (test) {
			prefsCache = PREFS_TEST_CONFIG;
		} else {
			prefsCache = PREFS_NORMAL_CONFIG;
		}
		JSONObject prefs = mSessionMap.get(prefsCache);
		if (prefs == null) {
			// A missing cache or key reads as zero, which is also the value that marks a cache as
			// expired.
			return 0;
		}

		return prefs.optLong(key, 0);
	}

	private void flushConfig(final String uniqueKey) {
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		// If the entry is absent, an empty string is stored, which overwrites the previous stored
		// value.
		String encryptedConfig = "";
		if (mSessionMap.get(uniqueKey) != null) {
			encryptedConfig = HidingUtil.encryptAES(IV_AES, KEY_AES,
					mSessionMap.get(uniqueKey).toString());
		}
		editor.putString(uniqueKey, encryptedConfig);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public void checkExpired(String placeId) {
		final String uniqueKey;
		final boolean test = SDKController.getInstance().isTestMode(placeId);
		if (test) {
			uniqueKey = PREFS_TEST_CONFIG;
		} else {
			uniqueKey = PREFS_NORMAL_CONFIG;
		}
		final long createTime = getLong(placeId, PREFS_CONFIG_CREATE_TIME_FIELD);
		final long now = new Date().getTime();
		// Removes the cache from memory only; the stored copy stays until that key is next
		// flushed, which then writes an empty string.
		if ((createTime == 0) || (now > createTime + mPrefsExpiredDuration)) {
			mSessionMap.remove(uniqueKey);
		}
	}

	public void flush() {
		flushConfig(PREFS_TEST_CONFIG);
		flushConfig(PREFS_NORMAL_CONFIG);
	}

	public void clearCache() {
		// Puts empty objects rather than removing the entries, so readers still find a cache, and
		// writes both to storage at once.
		mSessionMap.put(PREFS_TEST_CONFIG, new JSONObject());
		mSessionMap.put(PREFS_NORMAL_CONFIG, new JSONObject());

		flushConfig(PREFS_TEST_CONFIG);
		flushConfig(PREFS_NORMAL_CONFIG);
	}
}
