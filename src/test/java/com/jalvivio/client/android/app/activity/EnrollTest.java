/*
 * Runs Enroll, and then Welcome, against the stub server: it fills the form through
 * AddCardTest.type, presses next, then checks the users, cards and requests the server recorded
 * and the screen started afterwards. open takes an optional intent. Null is a fresh join that
 * creates a card, while the intent AddCard started for an unregistered card makes enrolment
 * register that card instead. Failed checks show up as toasts with no new user on the server. The
 * favourite store list depends on the device's last known GPS fix.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Enrolment, its checks, favourite store and custom questions, Welcome and push opt-in: Enroll and
 * Welcome against the stub server.
 */
public class EnrollTest extends StubServerTestBase {

	private static Activity open(Intent intent) {
		// idle() runs the work that setup queued before the test reads or fills the form.
		Activity a = Robolectric.buildActivity(Enroll.class, intent).setup().get();
		idle();
		return a;
	}

	/** Fills the required fields with a new user's values, then the given (id, text) pairs. */
	private static void fill(Activity a, Object... idsAndTexts) {
		// Each call retypes every required field before the given pairs, so a later call changes
		// one field while the others become valid again; fill(a, R.id.email, "") leaves everything
		// set except the email.
		AddCardTest.type(a, R.id.firstName, "Sam", R.id.lastName, "Lee", R.id.email, "sam@example.com",
				R.id.username, "sam", R.id.password, "pass1234");
		AddCardTest.type(a, idsAndTexts);
	}

	private static void next(Activity a) {
		// Pressing next submits the form; idle lets the server call and its result finish before
		// anything is asserted.
		a.findViewById(R.id.enroll_do_next).performClick();
		idle();
	}

	@Test
	public void newAccountOpensWelcomeWhichShowsTheCardAndGoesHome() throws Exception {
		// Join while jane's registered card is signed in makes a new account and leaves her card to her
		signIn("jane", "secret123");
		// Passing null opens a plain join with no card handed in.
		Activity a = open(null);
		fill(a);
		next(a);

		// Sam gets the new card 6001000000000100 while jane keeps hers, and the app's current card
		// becomes the new one.
		assertTrue(server.users.containsKey("sam"));
		assertEquals("sam", server.cards.get("6001000000000100").optString("username"));
		assertEquals("jane", server.cards.get("6001000000000001").optString("username"));
		assertEquals("6001000000000100", AppUtil.sPxAPI.getCardNumber());
		// Enrolment also starts a push registration service with the REGISTER action.
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", push.getAction());
		Intent welcome = nextStarted(a);
		assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());

		// Welcome is built from the exact intent Enroll started, so the new card number shown in
		// its message comes from that intent.
		Activity w = Robolectric.buildActivity(Welcome.class, welcome).setup().get();
		assertTrue(((TextView) w.findViewById(R.id.welcome_message)).getText().toString().contains("6001000000000100"));
		w.findViewById(R.id.welcome_continue_button).performClick();
		assertEquals(Home.class.getName(), nextStarted(w).getComponent().getClassName());
	}

	@Test
	public void signedInWithAnUnregisteredCardRegistersItAndOpensBalance() {
		// Submitting an unregistered card on AddCard makes it start Enroll, and that intent is
		// passed to open.
		Activity add = AddCardTest.open(false);
		AddCardTest.submit(add, R.id.printedCardNumber, "6001000000000002", R.id.registrationCode, "2222");
		Activity a = open(nextStarted(add));
		fill(a);
		next(a);

		assertEquals("sam", server.cards.get("6001000000000002").optString("username"));
		assertTrue(server.requests.contains("/live/register"));
		assertFalse(server.requests.contains("/live/createAndRegister"));
		assertEquals(Balance.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void enrolmentChecksShowToasts() {
		Activity a = open(null);
		fill(a, R.id.email, "");
		next(a);
		// The toast lists each missing field's name under the required-fields text, and nothing
		// reaches createAndRegister.
		assertEquals(a.getString(R.string.required_fields_text) + "\nemail", lastToast());
		assertFalse(server.requests.contains("/live/createAndRegister"));

		fill(a, R.id.username, "jane");
		next(a);
		assertEquals("Username is already in use.", lastToast());
		fill(a, R.id.email, "JANE@example.com");
		next(a);
		assertEquals("Email is already in use.", lastToast());
		fill(a, R.id.password, "abc");
		next(a);
		assertEquals("Password is too short", lastToast());
		// After all four failed attempts only jane exists on the server, and no screen was
		// started.
		assertEquals(1, server.users.size());
		assertNull(nextStarted(a));
	}

	@Test
	public void favoriteStoreAndCustomQuestionsReachTheServer() throws Exception {
		Activity byGroup = open(null);
		Spinner stores = (Spinner) byGroup.findViewById(R.id.favorite_store);
		// Without a GPS fix the spinner lists 4 entries, with Market Street at position 1.
		assertEquals(4, stores.getCount());
		assertEquals("Market Street", stores.getItemAtPosition(1));

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location sanJose = new Location(LocationManager.GPS_PROVIDER);
		sanJose.setLatitude(37.3382);
		sanJose.setLongitude(-121.8863);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, sanJose);
		// Given a fix near San Jose, a newly opened Enroll narrows the list to 2 entries with San
		// Jose second.
		Activity a = open(null);
		stores = (Spinner) a.findViewById(R.id.favorite_store);
		assertEquals(View.VISIBLE, stores.getVisibility());
		assertEquals(2, stores.getCount());
		assertEquals("San Jose", stores.getItemAtPosition(1));

		// Custom question 1 is a spinner of choices and question 2 is free text with a hint.
		Spinner drink = (Spinner) a.findViewById(R.id.Custom_Question_1);
		EditText nickname = (EditText) a.findViewById(R.id.Custom_Question_2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.custom_questions_enroll_layout).getVisibility());
		assertEquals("Tea", drink.getItemAtPosition(2));
		assertEquals("Nickname", nickname.getHint().toString());
		stores.setSelection(1);
		drink.setSelection(2);
		nickname.setText("Sammy");
		fill(a);
		next(a);

		JSONObject user = server.users.get("sam");
		// The server stores the picked Tea as the code T, the typed nickname as entered, and San
		// Jose as favourite store code 104 on the new card.
		assertEquals("T", user.getString("custom1"));
		assertEquals("Sammy", user.getString("custom2"));
		assertEquals("104", server.cards.get("6001000000000100").getJSONObject("fields").getString("favoriteStore"));
	}
}
