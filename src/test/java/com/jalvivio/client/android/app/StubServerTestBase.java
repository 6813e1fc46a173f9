package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stub.LoyaltyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stub loyalty server on the app's default port for each test, runs AsyncTasks inside
 * execute() and gives the small steps the screen tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTestBase {

	protected LoyaltyServer server;
	protected Context context;

	@Before
	public void startServer() {
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		AppUtil.sPxAPI = null;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = LoyaltyServer.start(8086);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Delivers what the tasks posted to the main thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Signs the app's client in with a username and password, as AddCard does. */
	protected void signIn(String username, String password) throws Exception {
		AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(context);
		GuestAuthenticationFields fields = new GuestAuthenticationFields();
		fields.setUsername(username);
		fields.setPassword(password);
		AppUtil.sPxAPI.signIn(context, "201", fields);
	}

	/** The texts a person sees on the screen, top to bottom. */
	protected static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(screenText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
