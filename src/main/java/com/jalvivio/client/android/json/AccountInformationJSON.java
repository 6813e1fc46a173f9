/*
 * Builds AccountInformation from the account reply, reading flat values through JSONHelper and
 * handing each nested object or array to AccountFieldsJSON or BalanceJSON; a nested part that is
 * absent leaves its property unset.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.CardInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountInformation from the server's account object (see BalanceJSON and AccountFieldsJSON
 * for the nested parts). A missing balance stays null.
 */
public class AccountInformationJSON {

	public static AccountInformation fromJSON(JSONObject json) throws JSONException {
		AccountInformation a = new AccountInformation();
		a.setUsername(JSONHelper.string(json, "username"));
		// optBoolean gives false when isRegistered is missing.
		a.setRegistered(json.optBoolean("isRegistered"));
		// isNull is true for both a missing key and JSON null, so the code stays null there; a
		// value that is present but not a number reads as 0 through optInt.
		a.setCardTemplateCode(json.isNull("cardTemplateCode") ? null : Integer.valueOf(json.optInt("cardTemplateCode")));
		a.setCardTemplateLabel(JSONHelper.string(json, "cardTemplateLabel"));
		a.setTierCode(json.isNull("tierCode") ? null : Integer.valueOf(json.optInt("tierCode")));
		a.setTierLabel(JSONHelper.string(json, "tierLabel"));
		JSONObject o = json.optJSONObject("fields");
		if (o != null) {
			a.setFields(AccountFieldsJSON.fromJSON(o));
		}
		o = json.optJSONObject("primaryCard");
		if (o != null) {
			CardInformation card = new CardInformation();
			card.setPrintedCardNumber(JSONHelper.string(o, "printedCardNumber"));
			a.setPrimaryCard(card);
		}
		o = json.optJSONObject("storedValueBalance");
		if (o != null) {
			a.setStoredValueBalance(BalanceJSON.fromJSON(o));
		}
		o = json.optJSONObject("chargeBalance");
		if (o != null) {
			a.setChargeBalance(BalanceJSON.fromJSON(o));
		}
		// listFromJSON returns null rather than an empty list when the array is missing, so a
		// caller has to tell null apart from empty.
		a.setRewardBalances(BalanceJSON.listFromJSON(json.optJSONArray("rewardBalances")));
		a.setPointBalances(BalanceJSON.listFromJSON(json.optJSONArray("pointBalances")));
		return a;
	}
}
