/*
 * Exercises RechargeActivity with jane signed in and a fresh activity before each test. fill types
 * every form field and picks expiration year index 1, submit clicks the button and calls idle, and
 * storedValue reads the balance the server holds for card 6001000000000001. One test walks the
 * amount buttons and then recharges. The other submits bad forms and checks each toast and that
 * the balance is unchanged.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** RechargeActivity fills amounts, checks fields and recharges the stored value; signed in as jane. */
public class RechargeActivityTest extends StubServerTestBase {

	private RechargeActivity recharge;

	@Before
	public void signInAndOpen() throws Exception {
		signIn("jane", "secret123");
		recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) recharge.findViewById(id)).setText(text);
	}

	/** Fills every field, with a card that expires next year (the year list starts at the current one). */
	private void fill(String cardNumber, String amount) {
		type(R.id.cardholder_name_edittext, "Jane Doe");
		type(R.id.credit_card_number_edittext, cardNumber);
		type(R.id.cvv_edittext, "123");
		type(R.id.billing_address_edittext, "10 Valencia Street");
		type(R.id.city_edittext, "San Francisco");
		type(R.id.zip_edittext, "94103");
		type(R.id.amount_recharge_edittext, amount);
		((Spinner) recharge.findViewById(R.id.expiration_year_spinner)).setSelection(1);
		idle();
	}

	private void submit() {
		recharge.findViewById(R.id.recharge_submit_button).performClick();
		idle();
	}

	private double storedValue() throws JSONException {
		return server.cards.get("6001000000000001").getJSONObject("storedValueBalance").getDouble("balance");
	}

	@Test
	public void amountButtonsFillTheAmountAndAGoodRechargeClosesAndAddsIt() throws Exception {
		fill("4111111111111111", "");
		int[] buttons = {R.id.ten_dollar_button, R.id.twenty_dollar_button, R.id.twenty_five_dollar_button,
				R.id.fifty_dollar_button};
		String[] amounts = {"10", "20", "25", "50"};
		// Each button overwrites the amount, so after the loop the field holds 50, set by the last
		// button.
		for (int i = 0; i < buttons.length; i++) {
			recharge.findViewById(buttons[i]).performClick();
			assertEquals(amounts[i], ((EditText) recharge.findViewById(R.id.amount_recharge_edittext)).getText().toString());
		}
		submit();
		assertTrue(recharge.isFinishing());
		// 25 + 50 = 75: the card starts at 25, the same balance the second test expects to stay
		// unchanged.
		assertEquals(75.0, storedValue(), 0.001);
	}

	@Test
	public void anEmptyFieldOrTheServersFieldErrorsToastAndKeepTheScreen() throws Exception {
		type(R.id.amount_recharge_edittext, "20");
		submit();
		assertEquals(context.getString(R.string.recharge_missing_field_error), lastToast());
		// An empty field is caught before any /recharge request reaches the server.
		assertFalse(server.requests.stream().anyMatch(path -> path.endsWith("/recharge")));

		// A single space is not treated like the empty fields above and instead gets the
		// card-number message.
		fill(" ", "20");
		submit();
		assertEquals("Card Number cannot be empty", lastToast());

		// An amount of 500 is refused as too high, the screen stays open and the balance stays at
		// 25.
		fill("4111111111111111", "500");
		submit();
		assertEquals("Amount is too high", lastToast());
		assertFalse(recharge.isFinishing());
		assertEquals(25.0, storedValue(), 0.001);
	}
}
