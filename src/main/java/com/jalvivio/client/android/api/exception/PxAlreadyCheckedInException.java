package com.jalvivio.client.android.api.exception;

import java.util.Date;

/**
 * The card is still checked in at the store: the short card number of that check-in and when
 * it expires (null when the server sent no expiry).
 */
public class PxAlreadyCheckedInException extends Exception {

	private static final long serialVersionUID = -3304778652915376548L;
	private final String shortCardNumber;
	private final Date expiration;

	public PxAlreadyCheckedInException(String shortCardNumber, Date expiration) {
		super("already_checked_in");
		this.shortCardNumber = shortCardNumber;
		this.expiration = expiration;
	}

	public String getShortCardNumber() {
		return shortCardNumber;
	}
	public Date getExpiration() {
		return expiration;
	}
}
