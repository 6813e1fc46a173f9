/*
 * Reads one server message; unlike the other fields, id goes through getLong, so a missing or
 * non-numeric id throws JSONException instead of becoming null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message from {"id": long, "date": epoch millis, "message": text}.
 */
public class MessageJSON {

	public static Message fromJSON(JSONObject json) throws JSONException {
		Message m = new Message();
		m.setId(json.getLong("id"));
		m.setDate(JSONHelper.timestamp(json, "date"));
		m.setMessage(JSONHelper.string(json, "message"));
		return m;
	}
}
