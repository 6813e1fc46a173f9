/*
 * Mutable serializable bean whose two strings stay null until set; register and createAndRegister
 * convert it with AccountFieldsJSON into the "account" object of their request body.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Account fields sent at enrolment and read back with the account.
 */
public class AccountFields implements Serializable {

	private static final long serialVersionUID = 1615659596466767352L;
	private String customerNumber;
	private String favoriteStore;

	public String getCustomerNumber() {
		return customerNumber;
	}
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}
	public String getFavoriteStore() {
		return favoriteStore;
	}
	public void setFavoriteStore(String favoriteStore) {
		this.favoriteStore = favoriteStore;
	}
}
