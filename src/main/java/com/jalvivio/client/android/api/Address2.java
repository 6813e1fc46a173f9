/*
 * Serializable bean of five strings, null until set, with one street line where Address has two
 * and no phone. The recharge call converts it with Address2JSON into the "address" of its request
 * body.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Billing address of a one-off recharge.
 */
public class Address2 implements Serializable {

	private static final long serialVersionUID = 2191575365069103949L;
	/**
	 * The whole street as one value, unlike address1 and address2 in Address.
	 */
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;

	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
}
