/*
 * Writes the recharge billing address as JSON; JSONHelper.put leaves out each part that is null or
 * empty.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address2 (recharge billing address) as {"street", "city", "state", "postalCode", "country"}.
 */
public class Address2JSON {

	public static JSONObject toJSON(Address2 address) throws JSONException {
		JSONObject json = new JSONObject();
		// A null address yields {} rather than throwing.
		if (address != null) {
			JSONHelper.put(json, "street", address.getStreet());
			JSONHelper.put(json, "city", address.getCity());
			JSONHelper.put(json, "state", address.getState());
			JSONHelper.put(json, "postalCode", address.getPostalCode());
			JSONHelper.put(json, "country", address.getCountry());
		}
		return json;
	}
}
