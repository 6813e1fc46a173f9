package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.PaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment method as {"cardHolderName", "cardNumber", "cardSecurityCode", "cardType",
 * "expirationMonth": int, "expirationYear": int, "savedCard": b}; a method that is not a credit
 * card gives an empty object.
 */
public class PaymentMethodJSON {

	public static JSONObject toJSON(PaymentMethod method) throws JSONException {
		JSONObject json = new JSONObject();
		if (method instanceof CreditCardPaymentMethod) {
			CreditCardPaymentMethod card = (CreditCardPaymentMethod) method;
			JSONHelper.put(json, "cardHolderName", card.getCardHolderName());
			JSONHelper.put(json, "cardNumber", card.getCardNumber());
			JSONHelper.put(json, "cardSecurityCode", card.getCardSecurityCode());
			JSONHelper.put(json, "cardType", card.getCardType());
			json.put("expirationMonth", card.getExpirationMonth());
			json.put("expirationYear", card.getExpirationYear());
			json.put("savedCard", card.isSavedCard());
		}
		return json;
	}
}
