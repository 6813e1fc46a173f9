/*
 * Maps a user's profile to and from a flat JSON object. fromJSON and toJSON handle the same keys
 * except emailVerified, which is only read, so a round trip through toJSON drops it. The custom
 * questions travel as custom1 onward and are passed to UserFields with n counting from 1.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.UserFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserFields as a flat object with the property names, custom questions as custom1 to custom6;
 * null and empty values are left out, dates are yyyy-MM-dd. Replies also carry emailVerified.
 */
public class UserFieldsJSON {

	/**
	 * Both loops use this bound, so reading and writing cover the same custom keys.
	 */
	private static final int CUSTOM_QUESTIONS = 6;

	public static UserFields fromJSON(JSONObject json) {
		UserFields u = new UserFields();
		u.setOptIn(JSONHelper.bool(json, "optIn"));
		u.setSalutation(JSONHelper.string(json, "salutation"));
		u.setFirstName(JSONHelper.string(json, "firstName"));
		u.setLastName(JSONHelper.string(json, "lastName"));
		u.setEmail(JSONHelper.string(json, "email"));
		u.setPhone(JSONHelper.string(json, "phone"));
		u.setFax(JSONHelper.string(json, "fax"));
		u.setMobilePhone(JSONHelper.string(json, "mobilePhone"));
		// day parses yyyy-MM-dd with a US-locale SimpleDateFormat; text that does not parse gives
		// null rather than an error, so a malformed date in the reply is dropped without notice.
		u.setDateOfBirth(JSONHelper.day(json, "dateOfBirth"));
		u.setAnniversaryDate(JSONHelper.day(json, "anniversaryDate"));
		u.setCompanyName(JSONHelper.string(json, "companyName"));
		u.setAddress1(JSONHelper.string(json, "address1"));
		u.setAddress2(JSONHelper.string(json, "address2"));
		u.setCity(JSONHelper.string(json, "city"));
		u.setStateProvince(JSONHelper.string(json, "stateProvince"));
		u.setPostalCode(JSONHelper.string(json, "postalCode"));
		u.setCountry(JSONHelper.string(json, "country"));
		u.setUsername(JSONHelper.string(json, "username"));
		u.setPassword(JSONHelper.string(json, "password"));
		u.setPasswordHintQuestion(JSONHelper.string(json, "passwordHintQuestion"));
		u.setPasswordHintAnswer(JSONHelper.string(json, "passwordHintAnswer"));
		u.setEmailVerified(JSONHelper.bool(json, "emailVerified"));
		// The key is built as "custom" + n: for n = 3 it reads "custom3" into question 3, and a
		// missing key sets null for that slot.
		for (int n = 1; n <= CUSTOM_QUESTIONS; n++) {
			u.setCustomQuestion(JSONHelper.string(json, "custom" + n), n);
		}
		return u;
	}

	public static JSONObject toJSON(UserFields u) throws JSONException {
		JSONObject json = new JSONObject();
		if (u == null) {
			return json;
		}
		JSONHelper.put(json, "optIn", u.getOptIn());
		JSONHelper.put(json, "salutation", u.getSalutation());
		JSONHelper.put(json, "firstName", u.getFirstName());
		JSONHelper.put(json, "lastName", u.getLastName());
		JSONHelper.put(json, "email", u.getEmail());
		JSONHelper.put(json, "phone", u.getPhone());
		JSONHelper.put(json, "fax", u.getFax());
		JSONHelper.put(json, "mobilePhone", u.getMobilePhone());
		// JSONHelper.put formats a Date back to yyyy-MM-dd, which is the pattern day parses, so
		// dates round-trip at day precision and the time of day is lost.
		JSONHelper.put(json, "dateOfBirth", u.getDateOfBirth());
		JSONHelper.put(json, "anniversaryDate", u.getAnniversaryDate());
		JSONHelper.put(json, "companyName", u.getCompanyName());
		JSONHelper.put(json, "address1", u.getAddress1());
		JSONHelper.put(json, "address2", u.getAddress2());
		JSONHelper.put(json, "city", u.getCity());
		JSONHelper.put(json, "stateProvince", u.getStateProvince());
		JSONHelper.put(json, "postalCode", u.getPostalCode());
		JSONHelper.put(json, "country", u.getCountry());
		JSONHelper.put(json, "username", u.getUsername());
		JSONHelper.put(json, "password", u.getPassword());
		JSONHelper.put(json, "passwordHintQuestion", u.getPasswordHintQuestion());
		JSONHelper.put(json, "passwordHintAnswer", u.getPasswordHintAnswer());
		// A null or empty answer is left out, so the body holds only the custom questions that
		// have answers.
		for (int n = 1; n <= CUSTOM_QUESTIONS; n++) {
			JSONHelper.put(json, "custom" + n, u.getCustomQuestion(n));
		}
		return json;
	}
}
