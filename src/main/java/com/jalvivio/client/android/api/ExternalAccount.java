/*
 * Pair of strings that editExternalAccounts sends as one {"system", "accountId"} object each,
 * inside the list that replaces all of the user's external accounts.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * An account of the user in another system.
 */
public class ExternalAccount implements Serializable {

	private static final long serialVersionUID = 156160018289834356L;
	private String system;
	private String accountId;

	public String getSystem() {
		return system;
	}
	public void setSystem(String system) {
		this.system = system;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
