/*
 * Drives the AddCard screen through Robolectric against the stub server. open builds the screen,
 * and type and submit fill its fields and tap Sign in. Because the base class runs AsyncTasks
 * inline, idle then delivers the results, so each test can check toasts, the next started
 * activity, the client's state and the server's request log.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in with the fields the server asks for and its errors, adding a card, SSO, server selection
 * and push opt-in: AddCard against the stub server.
 */
public class AddCardTest extends StubServerTestBase {

	/**
	 * The sign_in extra picks the mode: true shows the sign-in header, false the layout for
	 * entering a printed card number.
	 */
	static Activity open(boolean signIn) {
		return Robolectric.buildActivity(AddCard.class, new Intent().putExtra("sign_in", signIn)).setup().get();
	}

	/** Types into the fields: id, text, id, text, ... */
	static void type(Activity a, Object... idsAndTexts) {
		// The arguments alternate view id and text, so an odd count throws
		// ArrayIndexOutOfBoundsException at the last id.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Types into the fields, taps Sign in and delivers the result. */
	static void submit(Activity a, Object... idsAndTexts) {
		type(a, idsAndTexts);
		a.findViewById(R.id.signin_btn).performClick();
		// Until idle runs, the posted result has not reached the screen, so no toast or started
		// activity would be seen yet.
		idle();
	}

	@Test
	public void signInWithPasswordOpensBalanceSavesCardGetsSsoTokenAndRegistersPush() throws Exception {
		Activity a = open(true);
		assertEquals(a.getString(R.string.signin_button), ((TextView) a.findViewById(R.id.add_card_header_title)).getText().toString());
		submit(a, R.id.username, "jane", R.id.password, "secret123");

		assertEquals(Balance.class.getName(), nextStarted(a).getComponent().getClassName());
		assertTrue(AppUtil.sPxAPI.isSignedIn());
		assertEquals("6001000000000001", AppUtil.sPxAPI.getCardNumber());
		assertTrue(AppUtil.sPxAPI.isCardSaved(context, "6001000000000001"));
		// SSO: is_sso_configured is true in the shipped values
		assertTrue(server.requests.contains("/live/sso/signIn"));
		assertNotNull(AppUtil.sPxAPI.ssoAccessToken(context, "6001000000000001",
				a.getString(R.string.sso_client_id), a.getString(R.string.sso_client_secret)));
		// push opt-in
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", push.getAction());
	}

	@Test
	public void onlyAPrintedCardNumberShowsTheFieldsTheServerAsksFor() {
		Activity a = open(false);
		// The registration code field stays hidden until the server's reply to a card number alone
		// asks for more fields.
		assertEquals(View.GONE, a.findViewById(R.id.registrationCode).getVisibility());
		submit(a, R.id.printedCardNumber, "6001000000000002");

		assertEquals(a.getString(R.string.add_card_section_title_post),
				((TextView) a.findViewById(R.id.add_card_section_title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.registrationCode).getVisibility());
		assertEquals(a.getString(R.string.more_auth_fields_required), lastToast());
		assertNull(nextStarted(a));
	}

	@Test
	public void signInErrorsShowToasts() {
		Activity a = open(true);
		submit(a, R.id.username, "jane", R.id.password, "wrong");
		assertEquals(a.getString(R.string.error_invalid_credentials), lastToast());

		submit(a, R.id.username, "", R.id.password, "secret123");
		assertEquals("Username " + a.getString(R.string.invalid_input_null_field), lastToast());

		// With no active network the app shows not_connected and sends nothing, as the unchanged
		// request count shows.
		int sent = server.requests.size();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		submit(a, R.id.username, "jane", R.id.password, "secret123");
		assertEquals(a.getString(R.string.not_connected), lastToast());
		assertEquals(sent, server.requests.size());
		// nextStarted has not been called before in this test, so null means none of the three
		// attempts opened a screen.
		assertNull(nextStarted(a));
	}

	@Test
	public void printedCardAndRegistrationCodeOfAnUnregisteredCardOpenEnroll() {
		Activity a = open(false);
		// On the stub, 6001000000000002 with code 2222 is an unregistered card, so the client
		// takes the card number and the app opens Enroll instead of Balance.
		submit(a, R.id.printedCardNumber, "6001000000000002", R.id.registrationCode, "2222");
		assertEquals(Enroll.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals("6001000000000002", AppUtil.sPxAPI.getCardNumber());
	}

	@Test
	public void pickedServerReceivesTheNextCall() {
		ServerSelectionActivity picker = Robolectric.buildActivity(ServerSelectionActivity.class).setup().get();
		// Picking item 1 stores its URL under server_key and closes the picker.
		shadowOf(picker.getListView()).performItemClick(1);
		assertEquals("http://localhost:8086/test/",
				PreferenceManager.getDefaultSharedPreferences(context).getString("server_key", null));
		assertTrue(picker.isFinishing());

		submit(open(true), R.id.username, "jane", R.id.password, "secret123");
		// The base class gives each test a fresh server and cleared preferences, so the sign-in is
		// request 0, and its path shows that the client used the picked server.
		assertEquals("/test/signIn", server.requests.get(0));
	}
}
