package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

/**
 * Reads a form check box. The view is looked up on each call, so the helper can be made before
 * the field is shown.
 */
public class CheckBoxHelper {

	private final Activity mActivity;
	private final int mId;

	public CheckBoxHelper(Activity activity, int id) {
		mActivity = activity;
		mId = id;
	}

	/**
	 * Whether the box is ticked; null when the box is missing or not shown, so a field the form
	 * does not offer is left out of the request.
	 */
	public Boolean getValue() {
		View view = mActivity.findViewById(mId);
		if (!(view instanceof CheckBox) || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		return Boolean.valueOf(((CheckBox) view).isChecked());
	}
}
