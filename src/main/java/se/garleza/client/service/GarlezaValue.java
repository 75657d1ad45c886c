package se.garleza.client.service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server answer: a JSON array, a JSON object, or nothing (an empty body).
 */
public class GarlezaValue {
	/**
	 * At most one of array and object is set. Both null means the server sent an empty body.
	 */
	private final JSONArray array;
	private final JSONObject object;

	public GarlezaValue() {
		this.array = null;
		this.object = null;
	}

	public GarlezaValue(JSONArray array) {
		this.array = array;
		this.object = null;
	}

	public GarlezaValue(JSONObject object) {
		this.array = null;
		this.object = object;
	}

	/**
	 * Null when the value holds an object or nothing.
	 */
	public JSONArray getArray() {
		return array;
	}

	/**
	 * Null when the value holds an array or nothing.
	 */
	public JSONObject getObject() {
		return object;
	}

	/**
	 * There is no hasArray; test getArray against null instead.
	 */
	public boolean hasObject() {
		return object != null;
	}

	/**
	 * Returns this value, or throws when it holds no array.
	 */
	public GarlezaValue requireArray() {
		// Returns this so a call can chain, for example value.requireArray().getArray().
		if (array == null) {
			throw new IllegalStateException("Expected a JSON array, got " + this);
		}
		return this;
	}

	/**
	 * Returns this value, or throws when it holds no object.
	 */
	public GarlezaValue requireObject() {
		if (object == null) {
			throw new IllegalStateException("Expected a JSON object, got " + this);
		}
		return this;
	}

	@Override
	public String toString() {
		// An empty value shows as "<empty>", so the require methods can name it in their message.
		return array != null ? array.toString() : object != null ? object.toString() : "<empty>";
	}
}
