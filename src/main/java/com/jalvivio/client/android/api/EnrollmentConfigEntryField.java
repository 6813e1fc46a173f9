package com.jalvivio.client.android.api;

/**
 * A custom question answered in free text. A maxLength of zero or less means no limit.
 */
public class EnrollmentConfigEntryField extends EnrollmentConfigField {

	private static final long serialVersionUID = 2778097497237765369L;
	private int maxLength;

	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
