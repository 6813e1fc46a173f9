package com.jalvivio.client.android.api.exception;

/**
 * The access token is valid but does not allow this call.
 */
public class PxInsufficientTokenScopeException extends Exception {

	private static final long serialVersionUID = -6425570094371130845L;

	public PxInsufficientTokenScopeException() {
		super("insufficient_scope");
	}
}
