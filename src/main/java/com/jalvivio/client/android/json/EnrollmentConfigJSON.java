/*
 * Turns the server's enrollment form description into an EnrollmentConfig: fromJSON walks the
 * config array in order, and fieldFromJSON picks the field subclass from each entry's type and
 * then fills the properties that every kind shares. A missing config array gives an empty field
 * list, not null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EnrollmentConfig from {"config": [field, ...]}. A field of type "selection" becomes an
 * EnrollmentConfigSelectionField with its "values" [{"label", "code"}], one of type "entry" an
 * EnrollmentConfigEntryField with its "maxLength" (0 when missing); other types stay a plain
 * EnrollmentConfigField.
 */
public class EnrollmentConfigJSON {

	public static EnrollmentConfig fromJSON(JSONObject json) throws JSONException {
		List<EnrollmentConfigField> fields = new ArrayList<EnrollmentConfigField>();
		JSONArray array = json.optJSONArray("config");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				fields.add(fieldFromJSON(array.getJSONObject(i)));
			}
		}
		EnrollmentConfig config = new EnrollmentConfig();
		config.setConfig(fields);
		return config;
	}

	private static EnrollmentConfigField fieldFromJSON(JSONObject json) throws JSONException {
		String type = JSONHelper.string(json, "type");
		EnrollmentConfigField field;
		// The comparison ignores case, so "Selection" or "ENTRY" match too; a missing type is
		// null, matches neither branch and falls through to the plain field.
		if ("selection".equalsIgnoreCase(type)) {
			JSONArray array = json.optJSONArray("values");
			// A missing values array gives a zero-length array, so the loop never reads from the
			// null array.
			EnrollmentConfigSelectionFieldValues[] values = new EnrollmentConfigSelectionFieldValues[array == null ? 0 : array.length()];
			for (int i = 0; i < values.length; i++) {
				JSONObject v = array.getJSONObject(i);
				values[i] = new EnrollmentConfigSelectionFieldValues();
				values[i].setLabel(JSONHelper.string(v, "label"));
				values[i].setCode(JSONHelper.string(v, "code"));
			}
			EnrollmentConfigSelectionField selection = new EnrollmentConfigSelectionField();
			selection.setValues(values);
			field = selection;
		} else if ("entry".equalsIgnoreCase(type)) {
			EnrollmentConfigEntryField entry = new EnrollmentConfigEntryField();
			// A maxLength that is not a number also reads as 0.
			entry.setMaxLength(json.optInt("maxLength"));
			field = entry;
		} else {
			field = new EnrollmentConfigField();
		}
		// These are set after the branch so that every subclass gets field, type and label the
		// same way; type keeps the server's own spelling and case.
		field.setField(JSONHelper.string(json, "field"));
		field.setType(type);
		field.setLabel(JSONHelper.string(json, "label"));
		return field;
	}
}
