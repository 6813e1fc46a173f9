package com.jalvivio.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** JSON helpers and the error reply of the stub loyalty server (see LoyaltyServer). */
final class Wire {

	private Wire() {
	}

	/** An error reply. */
	static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final JSONObject reply;

		Failure(String code, String message, Object... extra) {
			super(code);
			status = code.equals("invalid_token") || code.equals("invalid_credentials") ? 401
					: code.equals("not_found") || code.startsWith("unknown_") ? 404
					: code.equals("uniqueness") || code.equals("already_checked_in") ? 409 : 400;
			Object[] pairs = Arrays.copyOf(new Object[] {"error", code, "message", message}, 4 + extra.length);
			System.arraycopy(extra, 0, pairs, 4, extra.length);
			reply = obj(pairs);
		}
	}

	/** An object from key/value pairs; null values are left out. */
	static JSONObject obj(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				object.putOpt((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<>();
		for (Iterator<String> it = object.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	static JSONObject object(JSONObject parent, String key) {
		JSONObject child = parent.optJSONObject(key);
		return child == null ? new JSONObject() : child;
	}

	/** The value as a string, or null if missing, JSON null or blank. */
	static String str(JSONObject object, String key) {
		Object value = object.opt(key);
		return value == null || value == JSONObject.NULL || value.toString().isBlank() ? null : value.toString();
	}

	/** The value as a number, or null if missing or JSON null; a non-number is an invalid input. */
	static Double number(JSONObject object, String key) {
		String value = str(object, key);
		try {
			return value == null ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			throw invalidInputs(addError(new JSONObject(), key, "invalid"));
		}
	}

	static JSONObject addError(JSONObject errors, String field, String code) {
		try {
			JSONArray codes = errors.optJSONArray(field);
			errors.put(field, (codes == null ? new JSONArray() : codes).put(code));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return errors;
	}

	/** Adds null_field under prefix + name for each of the fields that the object lacks. */
	static JSONObject missing(JSONObject errors, JSONObject object, String prefix, String... fields) {
		for (String field : fields) {
			if (str(object, field) == null) {
				addError(errors, prefix + field, "null_field");
			}
		}
		return errors;
	}

	static Failure invalidInputs(JSONObject errorsByField) {
		return new Failure("invalid_inputs", "Invalid inputs: " + keys(errorsByField), "errorsByField", errorsByField);
	}
}
