/*
 * Adds card details to PaymentMethod and inherits its serialization. The recharge and
 * auto-recharge calls convert it with PaymentMethodJSON into their request bodies.
 */
package com.jalvivio.client.android.api;

/**
 * Credit card details of a recharge. Months run from 1 to 12. savedCard asks the server to
 * keep the card.
 */
public class CreditCardPaymentMethod extends PaymentMethod {

	private static final long serialVersionUID = -867520687136257068L;
	private String cardHolderName;
	private String cardNumber;
	private String cardSecurityCode;
	private String cardType;
	/**
	 * A primitive int defaults to 0, which lies outside 1 to 12, so an unset month can be told
	 * apart; nothing here checks the range.
	 */
	private int expirationMonth;
	/**
	 * Stored as given, with no check on digits or range; 0 when never set.
	 */
	private int expirationYear;
	/**
	 * Defaults to false, so the card is not kept unless this is set.
	 */
	private boolean savedCard;

	public String getCardHolderName() {
		return cardHolderName;
	}
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getCardSecurityCode() {
		return cardSecurityCode;
	}
	public void setCardSecurityCode(String cardSecurityCode) {
		this.cardSecurityCode = cardSecurityCode;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public int getExpirationMonth() {
		return expirationMonth;
	}
	public void setExpirationMonth(int expirationMonth) {
		this.expirationMonth = expirationMonth;
	}
	public int getExpirationYear() {
		return expirationYear;
	}
	public void setExpirationYear(int expirationYear) {
		this.expirationYear = expirationYear;
	}
	public boolean isSavedCard() {
		return savedCard;
	}
	public void setSavedCard(boolean savedCard) {
		this.savedCard = savedCard;
	}
}
