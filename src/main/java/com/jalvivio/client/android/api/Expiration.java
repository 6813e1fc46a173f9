/*
 * One entry of a Balance's expirations list; both fields are null until set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * An amount of a balance and the date it expires.
 */
public class Expiration implements Serializable {

	private static final long serialVersionUID = -3582963055023465716L;
	private BigDecimal amount;
	/**
	 * The accessors hand the same mutable Date in and out without copying it.
	 */
	private Date expirationDate;

	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
}
