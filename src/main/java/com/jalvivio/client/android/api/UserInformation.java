/*
 * Serializable wrapper holding one UserFields; getFields returns that same object, or null until
 * setFields is called.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * What the server knows about a user.
 */
public class UserInformation implements Serializable {

	private static final long serialVersionUID = 3295382278269955448L;
	private UserFields fields;

	public UserFields getFields() {
		return fields;
	}
	public void setFields(UserFields fields) {
		this.fields = fields;
	}
}
