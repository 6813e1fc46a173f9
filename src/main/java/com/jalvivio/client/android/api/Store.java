package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A store. distance is in miles from the point asked about and is null when the store was not
 * looked up by location.
 */
public class Store implements Serializable {

	private static final long serialVersionUID = -1824729776967747111L;
	private String code;
	private String name;
	private double latitude;
	private double longitude;
	private Double distance;
	private Address address;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public Double getDistance() {
		return distance;
	}
	public void setDistance(Double distance) {
		this.distance = distance;
	}
	public Address getAddress() {
		return address;
	}
	public void setAddress(Address address) {
		this.address = address;
	}
}
