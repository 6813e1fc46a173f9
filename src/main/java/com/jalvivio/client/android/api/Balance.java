package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One balance of an account (stored value, charge, a reward or points) and what of it
 * expires when. The balance is null when the server sent none.
 */
public class Balance implements Serializable {

	private static final long serialVersionUID = 1001016421294103094L;
	private String name;
	private String longName;
	private BigDecimal balance;
	private List<Expiration> expirations;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLongName() {
		return longName;
	}
	public void setLongName(String longName) {
		this.longName = longName;
	}
	public BigDecimal getBalance() {
		return balance;
	}
	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}
	public List<Expiration> getExpirations() {
		return expirations;
	}
	public void setExpirations(List<Expiration> expirations) {
		this.expirations = expirations;
	}
}
