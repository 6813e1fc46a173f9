package com.jalvivio.client.android.api.exception;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.List;

/**
 * The fields given do not identify an account; any one of the listed methods would.
 */
public class PxInsufficientAuthInfoException extends Exception {

	private static final long serialVersionUID = 2779301863416521007L;
	private final List<AuthenticationMethod> authenticationMethods;

	public PxInsufficientAuthInfoException(List<AuthenticationMethod> authenticationMethods) {
		super("insufficient_auth_info");
		this.authenticationMethods = authenticationMethods;
	}

	public List<AuthenticationMethod> getAuthenticationMethods() {
		return authenticationMethods;
	}
}
