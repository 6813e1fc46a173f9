/*
 * Drives the Balance activity through Robolectric against the stub server, with jane signed in
 * before every test, and checks what it shows and which requests it sends. Tests count recorded
 * server requests by path suffix to see how often each fetch ran. They move Balance's static
 * throttle timestamps back by reflection to step past the refresh windows without waiting. Because
 * those timestamps are static, they carry across Balance instances within a test. After every
 * action, idle() runs the queued background work before anything is asserted.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Balances, message count (Messages itself: MessagesTest), refresh throttles, recharge entry; signed
 * in as jane.
 */
public class BalanceTest extends StubServerTestBase {

	@Before
	public void signInJane() throws Exception {
		// Every test relies on this session; tests that change the stub server's data for jane,
		// such as her messages or emailVerified flag, expect Balance to load her account and card
		// 6001000000000001.
		signIn("jane", "secret123");
	}

	/** Sets a throttle of Balance to that many minutes ago. */
	private static void lastCheck(String name, int minutesAgo) throws Exception {
		// getDeclaredField with setAccessible reaches a private field, and set(null, ...) works
		// only because the field is static, so the new time applies to every Balance instance. In
		// the refresh test, moving the messages stamp back 4 minutes was enough to let messages
		// refetch, and 11 minutes let both fetches run again.
		Field field = Balance.class.getDeclaredField(name);
		field.setAccessible(true);
		Calendar when = Calendar.getInstance();
		when.add(Calendar.MINUTE, -minutesAgo);
		field.set(null, when);
	}

	private static Balance open() {
		// setup() runs create, start and resume; idle() then runs the queued fetches, so the
		// returned screen already shows the loaded data.
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		idle();
		return balance;
	}

	private long count(String name) {
		// Matches every recorded path whose last segment is the given name, repeats included, so
		// the result is how many times that fetch reached the server.
		return server.requests.stream().filter(path -> path.endsWith("/" + name)).count();
	}

	private String expiry(String balances) throws Exception {
		// Reads the first expiration of the first entry in the named balance array on jane's card
		// and formats it with Date.toString, the same text the expected list output is built from.
		JSONObject card = server.cards.get("6001000000000001");
		long millis = card.getJSONArray(balances).getJSONObject(0).getJSONArray("expirations").getJSONObject(0)
				.getLong("expirationDate");
		return new Date(millis).toString();
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void listsBalancesInOrderWithExpirationsCardNumberAndTier() throws Exception {
		Balance balance = open();
		ExpandableListView list = balance.getExpandableListView();
		// Groups start collapsed and their child rows, which hold the expiration lines, appear in
		// screenText only after each group is expanded and the view idles.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.expandGroup(i);
		}
		idle();
		// Each group shows its name and amount; groups with expirations add one child line, where
		// the verb follows the count: 1 expires, 5 expire.
		assertEquals("Stored Value\n25\nCharge\n0\nFree Coffee\n2\n1 expires on " + expiry("rewardBalances")
				+ "\nPoints\n120\n5 expire on " + expiry("pointBalances") + "\n", screenText(list));
		assertEquals("Card number\n 6001000000000001\nTier\n Gold\n",
				screenText(balance.findViewById(R.id.account_information)));
	}

	@Test
	public void messagesButtonReadsNoneLabelOrOneMessage() throws Exception {
		List<JSONObject> janes = server.messages.get("jane");
		// Trims jane's seeded messages to exactly one, then removes that one and keeps it, so the
		// first screen sees none and the second screen sees one. This needs at least one seeded
		// message.
		janes.subList(1, janes.size()).clear();
		JSONObject first = janes.remove(0);
		Button none = open().findViewById(R.id.messages_button);
		assertEquals(context.getString(R.string.messages_button_label_none), none.getText().toString());
		// With no messages, the button carries the none label but is hidden.
		assertEquals(View.GONE, none.getVisibility());

		// a new screen within the refresh windows (as after a card switch) fetches again
		janes.add(first);
		assertEquals("1 message", ((Button) open().findViewById(R.id.messages_button)).getText().toString());
		// Each of the two screens fetched account information once, so the static throttle did not
		// stop a newly opened screen from loading.
		assertEquals(2, count("accountInformation"));
	}

	@Test
	public void refreshFetchesNothingWithinTheWindowsAndAgainAfterThem() throws Exception {
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<Balance> controller = Robolectric.buildActivity(Balance.class).setup();
		idle();
		View refresh = controller.get().findViewById(R.id.refreshbtn);
		// The first setup fetches messages and account information once each.
		assertEquals(List.of(1L, 1L), List.of(count("messages"), count("accountInformation")));

		refresh.performClick();
		idle();
		controller.pause().resume();
		idle();
		// Neither the refresh click nor a pause and resume inside the windows sent another
		// request.
		assertEquals(List.of(1L, 1L), List.of(count("messages"), count("accountInformation")));

		// Only the messages stamp is moved back, so messages refetch while account information
		// stays throttled.
		lastCheck("sCheckMessages", 4);
		refresh.performClick();
		idle();
		assertEquals(List.of(2L, 1L), List.of(count("messages"), count("accountInformation")));

		lastCheck("sCheckMessages", 11);
		lastCheck("sCheckAccountInformation", 11);
		refresh.performClick();
		idle();
		assertEquals(List.of(3L, 2L), List.of(count("messages"), count("accountInformation")));

		// a refused message fetch still lets the account information load
		server.accessTokens.clear();
		lastCheck("sCheckMessages", 11);
		lastCheck("sCheckAccountInformation", 11);
		refresh.performClick();
		idle();
		// Both counts rise by one, so a refused request is still recorded by the stub server.
		assertEquals(List.of(4L, 3L), List.of(count("messages"), count("accountInformation")));
	}

	@Test
	public void messagesButtonOpensJanesMessagesAfterTheAccountInformationLoadWasCancelled() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Handing the list's add method to the AsyncTask executor queues every background task
		// instead of running it, so the test picks which tasks run and in what order.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		background.remove(0).run(); // payment configuration
		idle();
		background.remove(0).run(); // messages
		idle();
		ShadowDialog.getLatestDialog().cancel(); // the user cancels the account information's loading dialog
		idle();
		// The account information task is still queued and never ran, yet the button still starts
		// Messages with jane's username.
		balance.findViewById(R.id.messages_button).performClick();
		Intent messages = nextStarted(balance);
		assertEquals(Messages.class.getName(), messages.getComponent().getClassName());
		assertEquals("jane", messages.getStringExtra("username"));
	}

	@Test
	public void rechargeButtonShowsWithPaymentConfigAndOpensRechargeWhenEmailVerified() {
		Balance balance = open();
		Button recharge = balance.findViewById(R.id.recharge_activity_button);
		// Jane's seeded account has a payment configuration and a verified email, so the button
		// shows and the click goes straight to RechargeActivity.
		assertEquals(View.VISIBLE, recharge.getVisibility());
		recharge.performClick();
		idle();
		assertEquals(RechargeActivity.class.getName(), nextStarted(balance).getComponent().getClassName());
	}

	@Test
	public void unverifiedEmailDialogSendsVerificationOnYesAndStopsOnNo() throws Exception {
		// Marking jane unverified before opening makes a recharge click show a confirmation dialog
		// instead of starting RechargeActivity.
		server.users.get("jane").put("emailVerified", false);
		Balance balance = open();
		Button recharge = balance.findViewById(R.id.recharge_activity_button);

		recharge.performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Yes asks the server to send a verification email to jane's address and shows a toast
		// naming it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Verification email sent to jane@example.com", lastToast());
		assertEquals(List.of("jane@example.com"), server.verificationEmails);

		// The email is still unverified, so the dialog shows again. No then toasts that recharge
		// cannot continue, starts nothing and sends no second email.
		recharge.performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(context.getString(R.string.recharge_unverified_email_cannot_continue), lastToast());
		assertNull(nextStarted(balance));
		assertEquals(1, server.verificationEmails.size());
	}
}
