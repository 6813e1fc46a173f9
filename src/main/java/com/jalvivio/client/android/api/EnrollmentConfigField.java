package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * One custom question of the enrolment form. field names it (custom1 to custom6), type is
 * "selection" or "entry".
 */
public class EnrollmentConfigField implements Serializable {

	private static final long serialVersionUID = 919655947664834616L;
	private String field;
	private String type;
	private String label;

	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
