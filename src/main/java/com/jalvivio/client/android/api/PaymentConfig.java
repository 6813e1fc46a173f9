package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * What a recharge may be: amounts from minAmount to maxAmount, paid with one of cardTypes.
 */
public class PaymentConfig implements Serializable {

	private static final long serialVersionUID = -397166456149109409L;
	private Double minAmount;
	private Double maxAmount;
	private List<String> cardTypes;

	public Double getMinAmount() {
		return minAmount;
	}
	public void setMinAmount(Double minAmount) {
		this.minAmount = minAmount;
	}
	public Double getMaxAmount() {
		return maxAmount;
	}
	public void setMaxAmount(Double maxAmount) {
		this.maxAmount = maxAmount;
	}
	public List<String> getCardTypes() {
		return cardTypes;
	}
	public void setCardTypes(List<String> cardTypes) {
		this.cardTypes = cardTypes;
	}
}
