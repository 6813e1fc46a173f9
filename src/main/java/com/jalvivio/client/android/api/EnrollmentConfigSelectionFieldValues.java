package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * One choice of a selection question: the label shown and the code sent.
 */
public class EnrollmentConfigSelectionFieldValues implements Serializable {

	private static final long serialVersionUID = 2999123686710634085L;
	private String label;
	private String code;

	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
