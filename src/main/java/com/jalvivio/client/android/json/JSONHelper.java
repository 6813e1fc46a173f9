package com.jalvivio.client.android.json;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading and writing of single values for the XxxJSON classes. Missing and JSON null values
 * read as null; null and empty values are not written. Days (dates of birth etc.) travel as
 * yyyy-MM-dd, timestamps as epoch milliseconds.
 */
final class JSONHelper {

	private static final String DAY = "yyyy-MM-dd";

	private JSONHelper() {
	}

	static String string(JSONObject o, String name) {
		return o.isNull(name) ? null : o.optString(name);
	}

	static Boolean bool(JSONObject o, String name) {
		return o.isNull(name) ? null : Boolean.valueOf(o.optBoolean(name));
	}

	static Double number(JSONObject o, String name) {
		return o.isNull(name) ? null : Double.valueOf(o.optDouble(name));
	}

	static BigDecimal decimal(JSONObject o, String name) {
		return o.isNull(name) ? null : new BigDecimal(o.opt(name).toString());
	}

	static Date timestamp(JSONObject o, String name) {
		return o.isNull(name) ? null : new Date(o.optLong(name));
	}

	static Date day(JSONObject o, String name) {
		String s = string(o, name);
		try {
			return s == null ? null : new SimpleDateFormat(DAY, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static void put(JSONObject o, String name, Object value) throws JSONException {
		if (value instanceof Date) {
			value = new SimpleDateFormat(DAY, Locale.US).format((Date) value);
		}
		if (value != null && !"".equals(value)) {
			o.put(name, value);
		}
	}
}
