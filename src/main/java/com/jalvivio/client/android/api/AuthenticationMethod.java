package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * One way to sign in: the names of the fields it needs together.
 */
public class AuthenticationMethod implements Serializable {

	private static final long serialVersionUID = -4295500321478930739L;
	private List<String> requiredFields;

	public List<String> getRequiredFields() {
		return requiredFields;
	}
	public void setRequiredFields(List<String> requiredFields) {
		this.requiredFields = requiredFields;
	}
}
