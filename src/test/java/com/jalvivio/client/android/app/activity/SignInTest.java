package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J12: switching between the saved cards on SignIn. */
public class SignInTest extends StubServerTestBase {

	@Test
	public void listsBothSignedInCardsAndSignsInWithTheTappedOne() {
		AddCardTest.submit(AddCardTest.open(true), R.id.username, "jane", R.id.password, "secret123");
		AddCardTest.submit(AddCardTest.open(false), R.id.printedCardNumber, "6001000000000002",
				R.id.registrationCode, "2222");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		Activity a = Robolectric.buildActivity(SignIn.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.sign_in_cards);
		assertEquals(2, list.getCount());
		assertEquals("6001000000000001", list.getItemAtPosition(0));
		assertEquals("6001000000000002", list.getItemAtPosition(1));
		assertEquals(1, list.getCheckedItemPosition());

		// a saved token the server no longer knows gives an error and no screen
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("card_token_6001000000000002", "stale").commit();
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals(a.getString(R.string.error_invalid_token), lastToast());
		assertNull(nextStarted(a));

		shadowOf(list).performItemClick(0);
		idle();
		assertEquals(Balance.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals("6001000000000001", AppUtil.sPxAPI.getCardNumber());
		assertEquals(2, server.requests.stream().filter(r -> r.equals("/live/refresh")).count());
	}
}
