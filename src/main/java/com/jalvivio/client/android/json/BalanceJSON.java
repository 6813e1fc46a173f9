/*
 * Reads balances and their expiration lists; AccountInformationJSON uses fromJSON for a single
 * balance and listFromJSON for an array of them.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Balance from {"name", "longName", "balance": number, "expirations": [{"amount": number,
 * "expirationDate": epoch millis}]}.
 */
public class BalanceJSON {

	public static Balance fromJSON(JSONObject json) throws JSONException {
		Balance b = new Balance();
		b.setName(JSONHelper.string(json, "name"));
		b.setLongName(JSONHelper.string(json, "longName"));
		// decimal builds a BigDecimal from the value's string form; a missing key gives null, and
		// a string that is not a number throws NumberFormatException.
		b.setBalance(JSONHelper.decimal(json, "balance"));
		JSONArray array = json.optJSONArray("expirations");
		// Without an expirations array the setter is never called; an empty array gives an empty
		// list.
		if (array != null) {
			List<Expiration> expirations = new ArrayList<Expiration>();
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, which
				// aborts the whole balance.
				JSONObject e = array.getJSONObject(i);
				Expiration expiration = new Expiration();
				expiration.setAmount(JSONHelper.decimal(e, "amount"));
				expiration.setExpirationDate(JSONHelper.timestamp(e, "expirationDate"));
				expirations.add(expiration);
			}
			b.setExpirations(expirations);
		}
		return b;
	}

	/**
	 * Reads the balances of an array; null when the array is missing.
	 */
	static List<Balance> listFromJSON(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		List<Balance> balances = new ArrayList<Balance>();
		for (int i = 0; i < array.length(); i++) {
			balances.add(fromJSON(array.getJSONObject(i)));
		}
		return balances;
	}
}
