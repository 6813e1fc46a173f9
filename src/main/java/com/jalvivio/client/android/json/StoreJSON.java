package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store from {"code", "name", "latitude", "longitude", "distance" (miles, only when looked up
 * by location), "address": Address}.
 */
public class StoreJSON {

	public static Store fromJSON(JSONObject json) {
		Store s = new Store();
		s.setCode(JSONHelper.string(json, "code"));
		s.setName(JSONHelper.string(json, "name"));
		s.setLatitude(json.optDouble("latitude"));
		s.setLongitude(json.optDouble("longitude"));
		s.setDistance(JSONHelper.number(json, "distance"));
		JSONObject address = json.optJSONObject("address");
		s.setAddress(address == null ? null : AddressJSON.fromJSON(address));
		return s;
	}

	/**
	 * Reads the "stores" array of a reply; an empty list when it has none.
	 */
	public static List<Store> listFromJSON(JSONObject reply) throws JSONException {
		List<Store> stores = new ArrayList<Store>();
		JSONArray array = reply.optJSONArray("stores");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				stores.add(fromJSON(array.getJSONObject(i)));
			}
		}
		return stores;
	}
}
