/*
 * Holds one printed card number; the primary card's number is what the client saves the card and
 * its refresh token under.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A card of an account.
 */
public class CardInformation implements Serializable {

	private static final long serialVersionUID = 2897019354774810385L;
	private String printedCardNumber;

	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
	public void setPrintedCardNumber(String printedCardNumber) {
		this.printedCardNumber = printedCardNumber;
	}
}
