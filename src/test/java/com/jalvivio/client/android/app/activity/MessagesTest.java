/*
 * Drives the Messages screen against the test base's server, with jane signed in before each test.
 * The helpers open the screen and call idle, tick row checkboxes by position, and read back the
 * message ids the server still holds for jane. One test reaches Messages from Balance's button and
 * deletes one row. The other deletes three rows after one of them has already gone from the
 * server, and expects an error toast and an empty, reloaded list.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Messages lists the user's messages and deletes the checked ones; signed in as jane. */
public class MessagesTest extends StubServerTestBase {

	@Before
	public void signInJane() throws Exception {
		signIn("jane", "secret123");
	}

	private static Messages open(Intent intent) {
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		idle();
		return messages;
	}

	/**
	 * Rows are the list's child views, so a position only reaches a row that is laid out on
	 * screen.
	 */
	private static void check(ListView list, int... rows) {
		for (int row : rows) {
			((CheckBox) list.getChildAt(row).findViewById(R.id.messagescheckbox)).performClick();
		}
	}

	private List<Long> idsOnServer() {
		return server.messages.get("jane").stream().map(m -> m.optLong("id")).toList();
	}

	@Test
	public void balanceOpensMessagesWhereTheCheckedOneIsDeleted() {
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		idle();
		Button button = balance.findViewById(R.id.messages_button);
		// The button label counts jane's messages, which number three at the start of this test.
		assertEquals("3 messages", button.getText().toString());
		button.performClick();
		Messages messages = open(nextStarted(balance));
		ListView list = messages.getListView();
		assertTrue(screenText(list).contains("Welcome!\n"));

		check(list, 0);
		messages.findViewById(R.id.messages_delete_button).performClick();
		idle();
		// Checking row 0 removed only id 1, the "Welcome!" message, and left ids 2 and 3 in their
		// order.
		assertEquals(List.of(2L, 3L), idsOnServer());
		String shown = screenText(list);
		assertTrue(shown, !shown.contains("Welcome!") && shown.contains("Double points this week")
				&& shown.contains("Your reward is ready"));
	}

	@Test
	public void aMessageGoneFromTheServerIsReportedAndTheListReloadsEvenWhenEmpty() {
		Messages messages = open(new Intent().putExtra("username", "jane"));
		ListView list = messages.getListView();
		check(list, 0, 1, 2);
		// Removing id 3 on the server while the screen still shows it makes one of the three
		// deletions fail.
		server.messages.get("jane").removeIf(m -> m.optLong("id") == 3);
		messages.findViewById(R.id.messages_delete_button).performClick();
		idle();
		// The failed deletion shows this toast, yet ids 1 and 2 are still deleted and the list
		// reloads to zero rows.
		assertEquals(context.getString(R.string.error_unknown_message), lastToast());
		assertEquals(List.of(), idsOnServer());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, messages.findViewById(android.R.id.empty).getVisibility());
	}
}
