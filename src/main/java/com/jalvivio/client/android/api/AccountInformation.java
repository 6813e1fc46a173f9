/*
 * Serializable holder for one account's data, filled through setters and read back through getters
 * with no logic between them. Scalars cover identity, registration, card template and tier, and
 * objects and lists hold the fields, cards and balances.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

public class AccountInformation implements  Serializable{
	
	/**
	 * Fixed so that saved or passed serialized instances still deserialize after edits to the
	 * class that keep the field layout compatible.
	 */
	private static final long serialVersionUID = -8469211385147811239L;
	private String username;
	/**
	 * Primitive, so it reads false until set, while the other fields stay null.
	 */
	private boolean isRegistered;
	private Integer cardTemplateCode;
	private String cardTemplateLabel;
	private Integer tierCode;
	private String tierLabel;
	private AccountFields fields;
	private CardInformation primaryCard;
	/**
	 * Every list setter keeps the caller's list itself, so later changes to that list show through
	 * the getter.
	 */
	private List<CardInformation> additionalCards;
	private Balance storedValueBalance;
	private Balance chargeBalance;
	/**
	 * Rewards and points may hold several balances each, while stored value and charge hold one.
	 */
	private List<Balance> rewardBalances;
	private List<Balance> pointBalances;
	
	
	

	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isRegistered() {
		return isRegistered;
	}
	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}
	public Integer getCardTemplateCode() {
		return cardTemplateCode;
	}
	public void setCardTemplateCode(Integer cardTemplateCode) {
		this.cardTemplateCode = cardTemplateCode;
	}
	public String getCardTemplateLabel() {
		return cardTemplateLabel;
	}
	public void setCardTemplateLabel(String cardTemplateLabel) {
		this.cardTemplateLabel = cardTemplateLabel;
	}
	public Integer getTierCode() {
		return tierCode;
	}
	public void setTierCode(Integer tierCode) {
		this.tierCode = tierCode;
	}
	public String getTierLabel() {
		return tierLabel;
	}
	public void setTierLabel(String tierLabel) {
		this.tierLabel = tierLabel;
	}
	public AccountFields getFields() {
		return fields;
	}
	public void setFields(AccountFields fields) {
		this.fields = fields;
	}
	public CardInformation getPrimaryCard() {
		return primaryCard;
	}
	public void setPrimaryCard(CardInformation primaryCard) {
		this.primaryCard = primaryCard;
	}
	public List<CardInformation> getAdditionalCards() {
		return additionalCards;
	}
	public void setAdditionalCards(List<CardInformation> additionalCards) {
		this.additionalCards = additionalCards;
	}
	public Balance getStoredValueBalance() {
		return storedValueBalance;
	}
	public void setStoredValueBalance(Balance storedValue) {
		this.storedValueBalance = storedValue;
	}
	public Balance getChargeBalance() {
		return chargeBalance;
	}
	public void setChargeBalance(Balance charge) {
		this.chargeBalance = charge;
	}
	public List<Balance> getRewardBalances() {
		return rewardBalances;
	}
	public void setRewardBalances(List<Balance> rewards) {
		this.rewardBalances = rewards;
	}
	public List<Balance> getPointBalances() {
		return pointBalances;
	}
	public void setPointBalances(List<Balance> points) {
		this.pointBalances = points;
	}

	
}
