/*
 * Exercises client calls that have no screen against the stub server. Each test starts signed in
 * as jane, calls the API, then checks the reply together with what the server kept. The last test
 * drives token refresh, token refusal and network failure to show which exception type each call
 * raises.
 */
package com.jalvivio.client.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Auto-recharge, recharge history, external accounts and saved-card deletion, which have no screen,
 * through the client AppUtil.makeJalvivioAPI makes; signed in as jane.
 */
public class JalvivioHttpAPITest extends StubServerTestBase {

	private JalvivioAPI api;

	@Before
	public void signInJane() throws Exception {
		signIn("jane", "secret123");
		api = AppUtil.sPxAPI;
	}

	private static CreditCardPaymentMethod card() {
		CreditCardPaymentMethod card = new CreditCardPaymentMethod();
		card.setCardHolderName("Jane Doe");
		card.setCardNumber("4111111111111111");
		card.setCardSecurityCode("123");
		card.setCardType("VISA");
		card.setExpirationMonth(12);
		card.setExpirationYear(2030);
		return card;
	}

	@Test
	public void autoRechargeOnThenOffAndTheHistoryListsTheRecharges() throws Exception {
		Address address = new Address();
		address.setAddress1("10 Valencia Street");
		address.setCity("San Francisco");
		JSONObject on = api.autoRechargeEnabled(context, 20.0, 5.0, card(), address);
		// The whole string is compared, so key order matters, and the amounts 20.0 and 5.0 print
		// as the JSON numbers 20 and 5.
		assertEquals("{\"enabled\":true,\"amount\":20,\"triggerAmount\":5}", on.toString());
		// 6001000000000001 is the card jane signs in with; the server keeps the whole request on
		// it, so the card and address can be checked as they were sent.
		JSONObject kept = server.cards.get("6001000000000001").getJSONObject("autoRecharge");
		assertEquals("4111111111111111", kept.getJSONObject("paymentMethod").getString("cardNumber"));
		assertEquals("San Francisco", kept.getJSONObject("address").getString("city"));

		assertFalse(api.autoRechargeDisable(context, false).getBoolean("enabled"));
		// Disabling replaces the stored object with enabled false alone, which drops the earlier
		// card and address.
		assertEquals("{\"enabled\":false}", server.cards.get("6001000000000001").getString("autoRecharge"));

		Address2 billing = new Address2();
		billing.setStreet("10 Valencia Street");
		billing.setCity("San Francisco");
		billing.setPostalCode("94103");
		api.recharge(context, 10.0, card(), billing);
		api.recharge(context, 15.5, card(), billing);
		// Recharges are listed in the order they were made, so index 0 is the 10.0 one and index 1
		// the 15.5 one.
		JSONArray recharges = api.rechargeHistory(context).getJSONArray("recharges");
		assertEquals(2, recharges.length());
		assertEquals(10.0, recharges.getJSONObject(0).getDouble("amount"), 0.001);
		assertEquals(15.5, recharges.getJSONObject(1).getDouble("amount"), 0.001);
	}

	@Test
	public void editedExternalAccountsAreKeptByTheServer() throws Exception {
		ExternalAccount account = new ExternalAccount();
		account.setSystem("partner");
		account.setAccountId("P-42");
		// Each edit replaces the user's whole list, so the empty list that follows leaves no
		// accounts.
		api.editExternalAccounts(context, null, "jane", List.of(account));
		assertEquals("[{\"system\":\"partner\",\"accountId\":\"P-42\"}]", server.externalAccounts.get("jane").toString());
		api.editExternalAccounts(context, null, "jane", List.of());
		assertEquals(0, server.externalAccounts.get("jane").length());
	}

	@Test
	public void aDeletedSavedCardLeavesThePaymentConfigAndCannotBeDeletedTwice() throws Exception {
		api.deleteSavedCreditCard(context, "cc1", null);
		assertEquals(0, server.paymentConfig.getJSONArray("savedCards").length());
		PxException again = assertThrows(PxException.class, () -> api.deleteSavedCreditCard(context, "cc1", null));
		// AppUtil.mapError turns the exception message into the text a user would see.
		assertEquals(context.getString(R.string.error_unknown_saved_card), AppUtil.mapError(context, again.getMessage()));
	}

	@Test
	public void anExpiredTokenIsRenewedARefusedOneOrAnUnreachableServerGiveTheExceptionsEachCallDeclares() throws Exception {
		// A lifetime of 0 makes the token from this sign-in already expired; setting 3600 back
		// before the next call lets the refreshed token last.
		server.tokenSeconds = 0;
		signIn("jane", "secret123");
		server.tokenSeconds = 3600;
		assertEquals("jane", AppUtil.sPxAPI.getAccountInformation(context).getUsername());
		assertTrue(server.requests.contains("/live/refresh"));

		// With its token set emptied, the server refuses the access token: getAccountInformation
		// throws PxInvalidTokenException, and rechargeHistory throws a PxException whose message
		// maps to the invalid-token text.
		server.accessTokens.clear();
		assertThrows(PxInvalidTokenException.class, () -> api.getAccountInformation(context));
		PxException refused = assertThrows(PxException.class, () -> api.rechargeHistory(context));
		assertEquals(context.getString(R.string.error_invalid_token), AppUtil.mapError(context, refused.getMessage()));

		// Pointing server_key at an unreachable address makes the next calls fail on the network:
		// one throws IOException directly, and the other wraps it as the cause of a PxException.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_key", "http://localhost:1/live/").commit();
		assertThrows(IOException.class, () -> api.getAccountInformation(context));
		PxException down = assertThrows(PxException.class, () -> api.getMyMessages(context, "jane"));
		assertTrue(down.getCause() instanceof IOException);
	}
}
