package com.jalvivio.client.android.api.exception;

/**
 * The value of the named field is already taken by another user.
 */
public class PxUniquenessException extends Exception {

	private static final long serialVersionUID = 4417986302198850627L;
	private final String field;

	public PxUniquenessException(String field) {
		super("uniqueness");
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
