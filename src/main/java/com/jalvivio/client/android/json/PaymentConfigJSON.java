/*
 * Reads the payment limits and the accepted card types; the amounts become Doubles through
 * JSONHelper.number and are null when missing.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.PaymentConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PaymentConfig from {"minAmount", "maxAmount", "cardTypes": [s], ...}.
 */
public class PaymentConfigJSON {

	public static PaymentConfig fromJSON(JSONObject json) {
		PaymentConfig config = new PaymentConfig();
		config.setMinAmount(JSONHelper.number(json, "minAmount"));
		config.setMaxAmount(JSONHelper.number(json, "maxAmount"));
		JSONArray array = json.optJSONArray("cardTypes");
		// Without cardTypes the setter is skipped; an empty array gives an empty list, and an
		// element that is not a string is kept in its string form.
		if (array != null) {
			List<String> types = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				types.add(array.optString(i));
			}
			config.setCardTypes(types);
		}
		return config;
	}
}
