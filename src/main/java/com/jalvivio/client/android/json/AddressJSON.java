/*
 * Converts Address to and from the same seven keys, so reading back a toJSON result restores every
 * non-empty value; an empty string comes back as null because put leaves it out.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address as {"address1", "address2", "city", "state", "postalCode", "country", "phone"}.
 */
public class AddressJSON {

	/**
	 * Each key that is missing or JSON null becomes null; a value that is not a string comes back
	 * in its string form through optString.
	 */
	public static Address fromJSON(JSONObject json) {
		Address a = new Address();
		a.setAddress1(JSONHelper.string(json, "address1"));
		a.setAddress2(JSONHelper.string(json, "address2"));
		a.setCity(JSONHelper.string(json, "city"));
		a.setState(JSONHelper.string(json, "state"));
		a.setPostalCode(JSONHelper.string(json, "postalCode"));
		a.setCountry(JSONHelper.string(json, "country"));
		a.setPhone(JSONHelper.string(json, "phone"));
		return a;
	}

	public static JSONObject toJSON(Address address) throws JSONException {
		JSONObject json = new JSONObject();
		// A null address gives an empty object.
		if (address != null) {
			JSONHelper.put(json, "address1", address.getAddress1());
			JSONHelper.put(json, "address2", address.getAddress2());
			JSONHelper.put(json, "city", address.getCity());
			JSONHelper.put(json, "state", address.getState());
			JSONHelper.put(json, "postalCode", address.getPostalCode());
			JSONHelper.put(json, "country", address.getCountry());
			JSONHelper.put(json, "phone", address.getPhone());
		}
		return json;
	}
}
