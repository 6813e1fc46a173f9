/*
 * Signs in two cards through AddCard: jane's by username and password, and a second card by its
 * printed number and registration code. It then checks SignIn's saved-card list and what tapping a
 * row does. A stale saved token must give an error toast and no next screen, while a good one
 * opens Balance and makes that card current in AppUtil.sPxAPI. The ssoAccessToken helper asks that
 * API for a card's SSO access token using the app's client id and secret.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Switching between the saved cards on SignIn. */
public class SignInTest extends StubServerTestBase {

	@Test
	public void listsBothSignedInCardsAndSignsInWithTheTappedOne() throws Exception {
		AddCardTest.submit(AddCardTest.open(true), R.id.username, "jane", R.id.password, "secret123");
		AddCardTest.submit(AddCardTest.open(false), R.id.printedCardNumber, "6001000000000002",
				R.id.registrationCode, "2222");
		// Clears the activities that AddCard started, so the null check below concerns SignIn
		// alone.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		Activity a = Robolectric.buildActivity(SignIn.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.sign_in_cards);
		assertEquals(2, list.getCount());
		assertEquals("6001000000000001", list.getItemAtPosition(0));
		assertEquals("6001000000000002", list.getItemAtPosition(1));
		// The second card, the one added last, starts as the checked row.
		assertEquals(1, list.getCheckedItemPosition());

		// a saved token the server no longer knows gives an error and no screen
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("card_token_6001000000000002", null);
		// The real token is kept in token so that it can be restored before the later tap on row
		// 1.
		prefs.edit().putString("card_token_6001000000000002", "stale").commit();
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals(a.getString(R.string.error_invalid_token), lastToast());
		assertNull(nextStarted(a));

		// each card keeps the SSO token got for it: jane's is hers, the printed card has none
		shadowOf(list).performItemClick(0);
		idle();
		assertEquals(Balance.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals("6001000000000001", AppUtil.sPxAPI.getCardNumber());
		assertEquals("6001000000000001", server.accessTokens.get(ssoAccessToken("6001000000000001")));
		prefs.edit().putString("card_token_6001000000000002", token).commit();
		Activity again = Robolectric.buildActivity(SignIn.class).setup().get();
		shadowOf((ListView) again.findViewById(R.id.sign_in_cards)).performItemClick(1);
		idle();
		assertEquals("6001000000000002", AppUtil.sPxAPI.getCardNumber());
		// Card 2 was signed in by number and code rather than by jane's SSO sign-in, so asking for
		// its SSO token fails.
		assertThrows(PxInvalidTokenException.class, () -> ssoAccessToken("6001000000000002"));
		// The three item taps above, stale row 1, row 0 and row 1 again, match three /live/refresh
		// requests over the whole test.
		assertEquals(3, server.requests.stream().filter(r -> r.equals("/live/refresh")).count());
	}

	private String ssoAccessToken(String card) throws Exception {
		return AppUtil.sPxAPI.ssoAccessToken(context, card, context.getString(R.string.sso_client_id),
				context.getString(R.string.sso_client_secret));
	}
}
