package com.jalvivio.client.android.util;

import java.io.Serializable;

/**
 * Tokens of a signed-in card: the access token sent with each call, the refresh token that
 * signs the card in again, when the access token expires (epoch milliseconds, 0 when unknown),
 * and whose they are. The username is null for a card that no user has registered.
 */
public class TokenInfo implements Serializable {

	private static final long serialVersionUID = 6153020781532406893L;
	private final String accessToken;
	private final String refreshToken;
	private final long expiry;
	private final String username;
	private final String printedCardNumber;

	public TokenInfo(String accessToken, String refreshToken, long expiry, String username, String printedCardNumber) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiry = expiry;
		this.username = username;
		this.printedCardNumber = printedCardNumber;
	}

	public String getAccessToken() {
		return accessToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public long getExpiry() {
		return expiry;
	}
	public String getUsername() {
		return username;
	}
	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
}
