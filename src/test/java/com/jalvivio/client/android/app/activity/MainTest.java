/*
 * Checks where the launcher activity Main sends the user. Each test builds Main through
 * Robolectric, takes the next started Intent and compares its target class: SignIn when no one is
 * signed in, and Home after signIn.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalvivio.client.android.app.StubServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher routes to SignIn, or to Home when signed in. Also the README's start command. */
public class MainTest extends StubServerTestBase {

	@Test
	public void startsAtSignInWhenNoOneIsSignedIn() {
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = nextStarted(main);
		assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
		// Main must finish itself as well as start the next screen.
		assertTrue(main.isFinishing());
		Activity first = Robolectric.buildActivity(SignIn.class, next).setup().get();
		// This only prints the first screen's text to the test output, and nothing is asserted on
		// it.
		System.out.println("First screen:\n" + screenText(first.getWindow().getDecorView()));
	}

	@Test
	public void startsAtHomeWhenSignedIn() throws Exception {
		signIn("jane", "secret123");
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Home.class.getName(), nextStarted(main).getComponent().getClassName());
	}
}
