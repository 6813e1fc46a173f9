/*
 * Opens EmbeddedBrowser after signing jane in and running the same SSO sign-in through
 * AppUtil.sPxAPI, then checks the URL it loads and how it handles full-screen video. The token in
 * the loaded URL is looked up in the stub server's access tokens to show it was issued for her
 * card. The controller is kept so later steps can pause the same activity.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The browser page with the SSO token and card number, and full-screen video. */
public class EmbeddedBrowserTest extends StubServerTestBase {

	/**
	 * Set by open() so a test can drive lifecycle calls such as pause on the activity it opened.
	 */
	private ActivityController<EmbeddedBrowser> controller;

	private EmbeddedBrowser open() throws Exception {
		signIn("jane", "secret123");
		GuestAuthenticationFields fields = new GuestAuthenticationFields();
		fields.setUsername("jane");
		fields.setPassword("secret123");
		// As AddCard does after signing in.
		AppUtil.sPxAPI.signInSSO(context, "201", fields, context.getString(R.string.sso_client_id),
				context.getString(R.string.sso_client_secret), "account_read user_read");
		// The activity is built only after the SSO sign-in, so the URL it loads is checked against
		// the token that sign-in produced.
		controller = Robolectric.buildActivity(EmbeddedBrowser.class).setup();
		idle();
		return controller.get();
	}

	@Test
	public void loadsThePageWithTheSsoTokenAndCardNumber() throws Exception {
		EmbeddedBrowser browser = open();
		String url = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
		String prefix = "http://localhost:8086/pages/browser?token=";
		assertTrue(url, url.startsWith(prefix) && url.endsWith("&card=6001000000000001"));
		// Cuts out the text between the prefix and "&card="; for example,
		// "...browser?token=abc&card=6001000000000001" gives abc.
		String token = url.substring(prefix.length(), url.indexOf("&card="));
		// The stub server maps each access token it issued to a card number, so this ties the
		// page's token to jane's card.
		assertEquals("6001000000000001", server.accessTokens.get(token));
		assertTrue(server.requests.contains("/live/sso/accessToken"));

		// a pause (screen off, another app) keeps the browser
		controller.pause();
		assertFalse(browser.isFinishing());
	}

	@Test
	public void fullScreenVideoHidesThePageAndBackLeavesItFirst() throws Exception {
		EmbeddedBrowser browser = open();
		WebChromeClient chrome = shadowOf((WebView) browser.findViewById(R.id.webView)).getWebChromeClient();
		View video = new View(browser);
		// Calls the chrome client directly, as the WebView would when a video goes full screen;
		// the callback passed here does nothing.
		chrome.onShowCustomView(video, () -> { });
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.nonVideoLayout).getVisibility());
		assertEquals(video.getParent(), browser.findViewById(R.id.videoLayout));

		// The first back press only leaves full screen and restores the page without finishing;
		// the second finishes the activity.
		browser.onBackPressed();
		assertEquals(View.VISIBLE, browser.findViewById(R.id.nonVideoLayout).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.videoLayout).getVisibility());
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}
}
