package com.jalvivio.client.android.app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.JalvivioHttpAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens: the API instance, connectivity, progress dialogs, form fields
 * named by string resources, error texts, formatting and the last known location.
 */
public class AppUtil {

	private static final String TAG = "AppUtil";

	/**
	 * The API every screen uses. Screens put it in their saved state and restore it from there.
	 */
	public static JalvivioAPI sPxAPI;

	private static final String LAST_LOCATION_LAT = "last_location_lat";
	private static final String LAST_LOCATION_LONG = "last_location_long";
	private static final String LAST_LOCATION_TIME = "last_location_time";
	private static final String STORED_LOCATION_PROVIDER = "stored";
	/**
	 * A location older than this (10 minutes) is not trusted for nearby-store lookups.
	 */
	private static final long LOCATION_MAX_AGE = 10 * 60 * 1000;

	private static final String PUSH_REGISTER_ACTION = "com.google.android.c2dm.intent.REGISTER";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	private AppUtil() {
	}

	public static JalvivioAPI makeJalvivioAPI(Context context) {
		return new JalvivioHttpAPI();
	}

	// ------------------------------------------------------------------ connectivity and dialogs

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void notConnectedToast(Context context) {
		Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();
	}

	/**
	 * Makes (but does not show) a progress dialog; cancelling it cancels the task.
	 */
	public static ProgressDialog showProgressDialog(Context context, int titleRes, int messageRes,
			final AsyncTask<?, ?, ?> task) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(titleRes);
		dialog.setMessage(context.getString(messageRes));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (task != null) {
					task.cancel(true);
				}
			}
		});
		return dialog;
	}

	// ------------------------------------------------------------------ form values

	/**
	 * Fills a spinner with a label entry at position 0 followed by the array's entries.
	 */
	public static void addDummyFirstEntryToSpinner(Activity activity, int spinnerId, int labelRes, int arrayRes) {
		View view = activity.findViewById(spinnerId);
		if (!(view instanceof Spinner)) {
			return;
		}
		List<String> entries = new ArrayList<String>();
		entries.add(activity.getString(labelRes));
		entries.addAll(Arrays.asList(activity.getResources().getStringArray(arrayRes)));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) view).setAdapter(adapter);
	}

	/**
	 * The selected entry of a spinner set up by addDummyFirstEntryToSpinner; null while the label
	 * entry (or nothing) is selected.
	 */
	public static String getSpinnerEntryWithDummyFirstEntry(Activity activity, int spinnerId) {
		View view = activity.findViewById(spinnerId);
		if (!(view instanceof Spinner)) {
			return null;
		}
		Spinner spinner = (Spinner) view;
		int position = spinner.getSelectedItemPosition();
		if (position == AdapterView.INVALID_POSITION || position == 0) {
			return null;
		}
		Object item = spinner.getItemAtPosition(position);
		return item == null ? null : item.toString();
	}

	/**
	 * The trimmed text of an edit text; null when the view is missing or holds only spaces.
	 */
	public static String getEditTextValue(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (!(view instanceof EditText)) {
			return null;
		}
		String text = ((EditText) view).getText().toString().trim();
		return text.length() == 0 ? null : text;
	}

	/**
	 * The digits of a (formatted) phone field, for example "4155550101" for "(415) 555-0101";
	 * null when there are none.
	 */
	public static String getPhoneValue(Activity activity, int id) {
		String text = getEditTextValue(activity, id);
		if (text == null) {
			return null;
		}
		String digits = text.replaceAll("[^0-9]", "");
		return digits.length() == 0 ? null : digits;
	}

	// ------------------------------------------------------------------ fields named by resources

	/**
	 * Shows the fields named in a comma-separated string resource. Names are view id names; names
	 * without a view are skipped. Required fields get a mark at the end of their hint.
	 */
	public static void displayFields(Activity activity, int stringRes, boolean required) {
		for (String name : splitNames(activity.getString(stringRes))) {
			showField(activity, name, required);
		}
	}

	/**
	 * Shows the named fields, for example the required fields of an AuthenticationMethod.
	 */
	public static void displayFields(Activity activity, List<String> names) {
		if (names == null) {
			return;
		}
		for (String name : names) {
			showField(activity, name, false);
		}
	}

	/**
	 * Moves the children of the given layout into the order of the names in the string resource;
	 * children it does not name keep their order after them. A named view that is not a direct
	 * child is moved with the row that holds it; names in wrappers are views moved whole.
	 */
	public static void orderFields(Activity activity, int stringRes, int layoutId, List<String> wrappers) {
		View layoutView = activity.findViewById(layoutId);
		if (!(layoutView instanceof ViewGroup)) {
			return;
		}
		ViewGroup layout = (ViewGroup) layoutView;
		List<View> placed = new ArrayList<View>();
		int index = 0;
		for (String name : splitNames(activity.getString(stringRes))) {
			View target = findField(activity, name);
			if (target == null) {
				continue;
			}
			if (wrappers == null || !wrappers.contains(name)) {
				while (target.getParent() instanceof View && target.getParent() != layout) {
					target = (View) target.getParent();
				}
			}
			if (target.getParent() != layout || placed.contains(target)) {
				continue;
			}
			layout.removeView(target);
			layout.addView(target, index++);
			placed.add(target);
		}
	}

	/**
	 * Names from the string resource whose fields are shown but hold no value. Dates, check boxes
	 * (which must be ticked), spinners and phones are read through the given helpers and lists; a
	 * date wrapper "x" also matches the helper "x_edittext". Names without a shown view are left
	 * to the caller.
	 */
	public static List<String> requiredFields(Activity activity, int stringRes,
			Map<String, DatePickerHelper> dates, Map<String, CheckBoxHelper> checkBoxes,
			List<String> spinners, List<String> phones) {
		List<String> empty = new ArrayList<String>();
		for (String name : splitNames(activity.getString(stringRes))) {
			View view = findField(activity, name);
			if (view == null || view.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (!hasValue(activity, name, view, dates, checkBoxes, spinners, phones)) {
				empty.add(name);
			}
		}
		return empty;
	}

	/**
	 * The names from the string resource (for example R.string.unique_fields): the fields the
	 * server must keep unique. The other parameters match requiredFields.
	 */
	public static List<String> uniqueFields(Activity activity, int stringRes,
			Map<String, DatePickerHelper> dates, Map<String, CheckBoxHelper> checkBoxes,
			List<String> spinners, List<String> phones) {
		return splitNames(activity.getString(stringRes));
	}

	private static boolean hasValue(Activity activity, String name, View view,
			Map<String, DatePickerHelper> dates, Map<String, CheckBoxHelper> checkBoxes,
			List<String> spinners, List<String> phones) {
		DatePickerHelper date = null;
		if (dates != null) {
			date = dates.get(name);
			if (date == null) {
				date = dates.get(name + "_edittext");
			}
		}
		if (date != null) {
			return date.asDate() != null;
		}
		if (checkBoxes != null && checkBoxes.containsKey(name)) {
			return Boolean.TRUE.equals(checkBoxes.get(name).getValue());
		}
		if (spinners != null && spinners.contains(name)) {
			return getSpinnerEntryWithDummyFirstEntry(activity, view.getId()) != null;
		}
		if (phones != null && phones.contains(name)) {
			return getPhoneValue(activity, view.getId()) != null;
		}
		if (view instanceof EditText) {
			return getEditTextValue(activity, view.getId()) != null;
		}
		return true;
	}

	private static void showField(Activity activity, String name, boolean required) {
		View view = findField(activity, name);
		if (view == null) {
			return;
		}
		view.setVisibility(View.VISIBLE);
		// A field may sit in a hidden row with its picker button; show the row with it.
		if (view.getParent() instanceof View) {
			View parent = (View) view.getParent();
			if (parent.getVisibility() == View.GONE) {
				parent.setVisibility(View.VISIBLE);
			}
		}
		if (required) {
			String mark = activity.getString(R.string.required_mark);
			markRequired(view, mark);
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					markRequired(group.getChildAt(i), mark);
				}
			}
		}
	}

	private static void markRequired(View view, String mark) {
		if (view instanceof EditText) {
			EditText editText = (EditText) view;
			CharSequence hint = editText.getHint();
			if (hint != null && !hint.toString().endsWith(mark)) {
				editText.setHint(hint + mark);
			}
		}
	}

	private static View findField(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		return id == 0 ? null : activity.findViewById(id);
	}

	private static List<String> splitNames(String names) {
		List<String> result = new ArrayList<String>();
		if (names == null) {
			return result;
		}
		for (String name : names.split(",")) {
			String trimmed = name.trim();
			if (trimmed.length() > 0) {
				result.add(trimmed);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ error texts

	/**
	 * One line per field and error code, for example "Email is not valid".
	 */
	public static String formatInvalidInputsError(Context context, Map<String, List<String>> errorsByField) {
		if (errorsByField == null || errorsByField.isEmpty()) {
			return context.getString(R.string.error_generic);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : errorsByField.entrySet()) {
			String field = readableFieldName(entry.getKey());
			List<String> codes = entry.getValue();
			if (codes == null || codes.isEmpty()) {
				codes = Arrays.asList("invalid");
			}
			for (String code : codes) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(field).append(' ').append(describeInvalidInput(context, code));
			}
		}
		return sb.toString();
	}

	/**
	 * For example "Email is already in use."
	 */
	public static String formatUniquenessError(Context context, String field) {
		if (field == null || field.trim().length() == 0) {
			return context.getString(R.string.error_generic);
		}
		return context.getString(R.string.uniqueness_error, readableFieldName(field));
	}

	/**
	 * Turns a server error code into text through the string resource error_CODE; any other
	 * message is returned unchanged.
	 */
	public static String mapError(Context context, String message) {
		if (message == null || message.trim().length() == 0) {
			return context.getString(R.string.error_generic);
		}
		if (message.matches("[a-z_]+")) {
			int id = context.getResources().getIdentifier("error_" + message, "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return message;
	}

	private static String describeInvalidInput(Context context, String code) {
		int id = 0;
		if (code != null && code.matches("[a-z_]+")) {
			id = context.getResources().getIdentifier("invalid_input_" + code, "string", context.getPackageName());
		}
		return context.getString(id != 0 ? id : R.string.invalid_input_invalid);
	}

	/**
	 * "payment/cardHolderName" gives "Card holder name".
	 */
	private static String readableFieldName(String field) {
		if (field == null) {
			return "";
		}
		String name = field.substring(field.lastIndexOf('/') + 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i == 0) {
				sb.append(Character.toUpperCase(c));
			} else if (Character.isUpperCase(c)) {
				sb.append(' ').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ formatting

	/**
	 * "4155550101" gives "(415) 555-0101"; "5550101" gives "555-0101"; other numbers are returned
	 * as they are.
	 */
	public static String formatPhone(String phone) {
		if (phone == null) {
			return null;
		}
		String digits = phone.replaceAll("[^0-9]", "");
		String prefix = "";
		if (digits.length() == 11 && digits.startsWith("1")) {
			prefix = "1 ";
			digits = digits.substring(1);
		}
		if (digits.length() == 10) {
			return prefix + "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
		}
		if (digits.length() == 7 && prefix.length() == 0) {
			return digits.substring(0, 3) + "-" + digits.substring(3);
		}
		return phone;
	}

	/**
	 * Miles with one decimal, for example "1.2 mi"; empty when unknown.
	 */
	public static String formatDistance(Double miles) {
		if (miles == null) {
			return "";
		}
		return String.format(Locale.US, "%.1f mi", miles);
	}

	/**
	 * The store's name and address on separate lines, then its phone as formatPhone writes it
	 * (when includePhone) and the short card number of the last check-in there, when there is one.
	 */
	public static String formatLocationInformation(Context context, Store store, String shortCardNumber,
			boolean includePhone) {
		List<String> lines = new ArrayList<String>();
		addLine(lines, store.getName());
		Address address = store.getAddress();
		if (address != null) {
			addLine(lines, address.getAddress1());
			addLine(lines, address.getAddress2());
			StringBuilder cityLine = new StringBuilder();
			if (notEmpty(address.getCity())) {
				cityLine.append(address.getCity());
			}
			if (notEmpty(address.getState())) {
				cityLine.append(cityLine.length() > 0 ? ", " : "").append(address.getState());
			}
			if (notEmpty(address.getPostalCode())) {
				cityLine.append(cityLine.length() > 0 ? " " : "").append(address.getPostalCode());
			}
			addLine(lines, cityLine.toString());
			if (includePhone && notEmpty(address.getPhone())) {
				addLine(lines, formatPhone(address.getPhone()));
			}
		}
		if (notEmpty(shortCardNumber)) {
			addLine(lines, context.getString(R.string.short_card_number_label) + " " + shortCardNumber);
		}
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}

	private static void addLine(List<String> lines, String line) {
		if (notEmpty(line)) {
			lines.add(line.trim());
		}
	}

	private static boolean notEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}

	// ------------------------------------------------------------------ location

	/**
	 * The newest of the providers' last known locations and the stored last location; null when
	 * there is none.
	 */
	public static Location getBestLocation(Context context, LocationManager locationManager) {
		Location best = getStoredLocation(context);
		if (locationManager != null) {
			for (String provider : locationManager.getAllProviders()) {
				Location location;
				try {
					location = locationManager.getLastKnownLocation(provider);
				} catch (SecurityException e) {
					Log.w(TAG, "No permission to read provider " + provider, e);
					continue;
				} catch (IllegalArgumentException e) {
					continue;
				}
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		return best;
	}

	/**
	 * True when there is no location or it is more than ten minutes old.
	 */
	public static boolean locationTooOld(Location location) {
		return location == null || System.currentTimeMillis() - location.getTime() > LOCATION_MAX_AGE;
	}

	/**
	 * Stores the location with the current time as the last location.
	 */
	public static void updateMyLocation(Context context, double latitude, double longitude) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(LAST_LOCATION_LAT, Double.toString(latitude))
				.putString(LAST_LOCATION_LONG, Double.toString(longitude))
				.putLong(LAST_LOCATION_TIME, System.currentTimeMillis())
				.apply();
	}

	/**
	 * The newest of the location stored by updateMyLocation and the device providers' last known
	 * locations, or null when there is none.
	 */
	public static Location getMyLastLocation(Context context) {
		return getBestLocation(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The location stored by updateMyLocation, or null when none is stored.
	 */
	private static Location getStoredLocation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, ?> all = prefs.getAll();
		Double latitude = readNumber(all.get(LAST_LOCATION_LAT));
		Double longitude = readNumber(all.get(LAST_LOCATION_LONG));
		if (latitude == null || longitude == null) {
			return null;
		}
		Double time = readNumber(all.get(LAST_LOCATION_TIME));
		Location location = new Location(STORED_LOCATION_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time == null ? 0 : time.longValue());
		return location;
	}

	/**
	 * Reads a stored number, whether it was kept as a number or as text.
	 */
	private static Double readNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ push

	/**
	 * Asks the platform's push service, in the background, to register this app. A failure is
	 * only logged.
	 */
	public static void registerBackground(Context context) {
		new RegisterTask(context).execute();
	}

	private static class RegisterTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;

		RegisterTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Intent intent = new Intent(PUSH_REGISTER_ACTION);
				intent.setPackage(PUSH_SERVICE_PACKAGE);
				intent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				intent.putExtra("sender", mContext.getString(R.string.push_sender_id));
				ComponentName service = mContext.startService(intent);
				if (service == null) {
					Log.w(TAG, "Push registration service not found");
				}
			} catch (Exception e) {
				Log.e(TAG, "Push registration request failed", e);
			}
			return null;
		}
	}
}
