package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Reply to a check-in: the short card number to show at the store and when it stops being
 * valid, as text in the form yyyy-MM-dd HH:mm:ss Z.
 */
public class CheckinReply implements Serializable {

	private static final long serialVersionUID = -3058788307337272479L;
	private String shortCardNumber;
	private String expirationTime;

	public String getShortCardNumber() {
		return shortCardNumber;
	}
	public void setShortCardNumber(String shortCardNumber) {
		this.shortCardNumber = shortCardNumber;
	}
	public String getExpirationTime() {
		return expirationTime;
	}
	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}
}
