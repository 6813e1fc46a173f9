package com.jalvivio.client.android.api;

/**
 * A custom question answered by picking one of its values.
 */
public class EnrollmentConfigSelectionField extends EnrollmentConfigField {

	private static final long serialVersionUID = 3916039171927987664L;
	private EnrollmentConfigSelectionFieldValues[] values;

	public EnrollmentConfigSelectionFieldValues[] getValues() {
		return values;
	}
	public void setValues(EnrollmentConfigSelectionFieldValues[] values) {
		this.values = values;
	}
}
