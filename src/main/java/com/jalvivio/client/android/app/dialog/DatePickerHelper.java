package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Ties a date field to a date picker dialog. The field holds the date as yyyy-MM-dd.
 */
public class DatePickerHelper {

	private static final String FORMAT = "yyyy-MM-dd";

	private final Activity mActivity;
	private final int mEditTextId;

	public DatePickerHelper(Activity activity, int editTextId) {
		mActivity = activity;
		mEditTextId = editTextId;
	}

	/**
	 * Makes a dialog that starts at the field's date (today when the field is empty) and writes
	 * the picked date into the field.
	 */
	public DatePickerDialog makeDatePickerDialog(Context context) {
		Calendar start = Calendar.getInstance();
		Date current = asDate();
		if (current != null) {
			start.setTime(current);
		}
		return new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				picked.clear();
				picked.set(year, monthOfYear, dayOfMonth);
				EditText field = getField();
				if (field != null) {
					field.setText(newFormat().format(picked.getTime()));
				}
			}
		}, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The field's date, or null when the field is missing, empty or not a yyyy-MM-dd date.
	 */
	public Date asDate() {
		EditText field = getField();
		if (field == null) {
			return null;
		}
		String text = field.getText().toString().trim();
		if (text.length() == 0) {
			return null;
		}
		try {
			return newFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	private EditText getField() {
		return (EditText) mActivity.findViewById(mEditTextId);
	}

	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		format.setLenient(false);
		return format;
	}
}
