/*
 * Maps AccountFields to and from its JSON object through JSONHelper, so a missing or JSON null key
 * reads as null and a null or empty value is not written.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountFields as {"customerNumber": s, "favoriteStore": s}.
 */
public class AccountFieldsJSON {

	public static AccountFields fromJSON(JSONObject json) {
		AccountFields a = new AccountFields();
		a.setCustomerNumber(JSONHelper.string(json, "customerNumber"));
		a.setFavoriteStore(JSONHelper.string(json, "favoriteStore"));
		return a;
	}

	public static JSONObject toJSON(AccountFields fields) throws JSONException {
		JSONObject json = new JSONObject();
		// A null argument gives an empty object rather than an exception.
		if (fields != null) {
			JSONHelper.put(json, "customerNumber", fields.getCustomerNumber());
			JSONHelper.put(json, "favoriteStore", fields.getFavoriteStore());
		}
		return json;
	}
}
