package com.jalvivio.client.android.app.constants;

/**
 * Keys for values that screens put in Intents and saved-state Bundles.
 */
public class IntentExtraKeys {

	/**
	 * The serialized JalvivioAPI (and with it the signed-in session) in a saved-state Bundle.
	 */
	public static final String PXCONTEXT_EXTRA = "com.jalvivio.client.android.app.PXCONTEXT";

	private IntentExtraKeys() {
	}
}
