package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric creates this in place of BaseAndroidApp (its "Test" name convention). A device signs
 * every installed package; Robolectric's package manager leaves the signatures out, so this gives
 * the package one, not the debug one, before the real onCreate runs.
 */
public class TestBaseAndroidApp extends BaseAndroidApp {

	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c") };
		super.onCreate();
	}
}
