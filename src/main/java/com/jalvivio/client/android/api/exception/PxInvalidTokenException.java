package com.jalvivio.client.android.api.exception;

/**
 * The access or refresh token is missing, unknown or no longer valid.
 */
public class PxInvalidTokenException extends Exception {

	private static final long serialVersionUID = -1520938402759913216L;

	public PxInvalidTokenException() {
		super("invalid_token");
	}
}
