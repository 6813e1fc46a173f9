/*
 * Opens AddCard through AddCardTest's helper, types jane and taps reset, then builds ResetPassword
 * from the Intent that was started. The username carries over and the card number stays empty. One
 * submit toasts the success text plus jane's email, and a second submit for an unknown name toasts
 * the bare code unknown_account.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Password reset, opened from AddCard's reset button. */
public class ResetPasswordTest extends StubServerTestBase {

	@Test
	public void resetFromAddCardGivesTheEmailOrTheServersError() {
		Activity add = AddCardTest.open(true);
		AddCardTest.type(add, R.id.username, "jane");
		add.findViewById(R.id.reset_btn).performClick();
		Activity a = Robolectric.buildActivity(ResetPassword.class, nextStarted(add)).setup().get();
		EditText username = (EditText) a.findViewById(R.id.username_title_reset_password_label_edittext);
		assertEquals("jane", username.getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.printed_card_number_title_label_edittext)).getText().toString());

		a.findViewById(R.id.submit_reset_password_button).performClick();
		idle();
		assertEquals(a.getString(R.string.successful_password_reset) + " jane@example.com", lastToast());

		username.setText("nobody");
		a.findViewById(R.id.submit_reset_password_button).performClick();
		idle();
		assertEquals("unknown_account", lastToast());
	}
}
