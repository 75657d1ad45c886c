/*
 * Maps string keys to GarlezaValue server answers in memory; getPersistent and putPersistent do no
 * disk work. Only saveToDisk writes, storing the whole map as one JSON object under
 * "generic_cache", with each key holding its array or object. The constructor restores that
 * object, so a put outlasts the process only after a saveToDisk. Every public method takes the
 * cache's lock.
 */
package se.garleza.client.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.akquinet.android.androlog.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.garleza.client.service.GarlezaValue;

/**
 * Server answers kept by key, one cache per app. The values live in memory; saveToDisk writes them
 * to the preferences, and a new cache reads them back, so they survive a restart of the app.
 */
@Singleton
public class GenericCache {
	private static final String PREFERENCE_KEY = "generic_cache";

	private final Map<String, GarlezaValue> values = new HashMap<String, GarlezaValue>();
	private final SharedPreferences preferences;

	@Inject
	public GenericCache(Application application) {
		preferences = application.getSharedPreferences("GARLEZA", Context.MODE_PRIVATE);
		try {
			JSONObject stored = new JSONObject(preferences.getString(PREFERENCE_KEY, "{}"));
			for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = stored.get(key);
				// A stored value that is neither an array nor an object throws ClassCastException,
				// which the catch below handles. Entries read before it are kept; the rest are
				// lost.
				values.put(key, value instanceof JSONArray ? new GarlezaValue((JSONArray) value)
						: new GarlezaValue((JSONObject) value));
			}
		} catch (JSONException | ClassCastException e) {
			Log.e(this, "unreadable cache", e);
		}
	}

	public synchronized Optional<GarlezaValue> getPersistent(String key) {
		return Optional.fromNullable(values.get(key));
	}

	public synchronized void putPersistent(String key, GarlezaValue value) {
		values.put(key, value);
	}

	public synchronized void saveToDisk() {
		JSONObject stored = new JSONObject();
		try {
			for (Map.Entry<String, GarlezaValue> entry : values.entrySet()) {
				GarlezaValue value = entry.getValue();
				// An empty GarlezaValue stays in memory but is never written. After a restart,
				// getPersistent for that key returns absent.
				if (value.getArray() != null || value.hasObject()) {
					stored.put(entry.getKey(), value.hasObject() ? value.getObject() : value.getArray());
				}
			}
		} catch (JSONException e) {
			Log.e(this, "error", e);
		}
		preferences.edit().putString(PREFERENCE_KEY, stored.toString()).commit();
	}
}
