/*
 * Builds the flat request body for a guest sign-in, with every property under its own name and no
 * nesting. It writes the same keys as UserFieldsJSON.toJSON up to passwordHintAnswer, then adds
 * customerNumber, printedCardNumber and registrationCode and has no custom questions.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GuestAuthenticationFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GuestAuthenticationFields as a flat object with the property names; null and empty values
 * are left out, dates are yyyy-MM-dd.
 */
public class GuestAuthenticationFieldsJSON {

	public static JSONObject toJSON(GuestAuthenticationFields g) throws JSONException {
		JSONObject json = new JSONObject();
		// A null argument gives an empty object, so a caller always has a body to send.
		if (g == null) {
			return json;
		}
		// A value that is neither a Date nor a String is put unchanged, so its JSON type follows
		// the getter's Java type.
		JSONHelper.put(json, "optIn", g.getOptIn());
		JSONHelper.put(json, "salutation", g.getSalutation());
		JSONHelper.put(json, "firstName", g.getFirstName());
		JSONHelper.put(json, "lastName", g.getLastName());
		JSONHelper.put(json, "email", g.getEmail());
		JSONHelper.put(json, "phone", g.getPhone());
		JSONHelper.put(json, "fax", g.getFax());
		JSONHelper.put(json, "mobilePhone", g.getMobilePhone());
		JSONHelper.put(json, "dateOfBirth", g.getDateOfBirth());
		JSONHelper.put(json, "anniversaryDate", g.getAnniversaryDate());
		JSONHelper.put(json, "companyName", g.getCompanyName());
		JSONHelper.put(json, "address1", g.getAddress1());
		JSONHelper.put(json, "address2", g.getAddress2());
		JSONHelper.put(json, "city", g.getCity());
		JSONHelper.put(json, "stateProvince", g.getStateProvince());
		JSONHelper.put(json, "postalCode", g.getPostalCode());
		JSONHelper.put(json, "country", g.getCountry());
		JSONHelper.put(json, "username", g.getUsername());
		JSONHelper.put(json, "password", g.getPassword());
		JSONHelper.put(json, "passwordHintQuestion", g.getPasswordHintQuestion());
		JSONHelper.put(json, "passwordHintAnswer", g.getPasswordHintAnswer());
		JSONHelper.put(json, "customerNumber", g.getCustomerNumber());
		JSONHelper.put(json, "printedCardNumber", g.getPrintedCardNumber());
		JSONHelper.put(json, "registrationCode", g.getRegistrationCode());
		return json;
	}
}
