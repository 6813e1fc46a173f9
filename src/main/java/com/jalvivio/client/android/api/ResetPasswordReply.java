package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Reply to a password reset: the address the reset mail went to.
 */
public class ResetPasswordReply implements Serializable {

	private static final long serialVersionUID = -591782469024494851L;
	private String email;

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
