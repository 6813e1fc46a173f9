package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks the configured embedded browser address before the browser screen opens.
 */
public class URLValidation {

	/**
	 * Placeholders the browser screen fills in with the SSO token and the printed card number.
	 */
	private static final String[] PLACEHOLDERS = { "$OAUTH", "$PCN" };

	private final Context mContext;

	public URLValidation(Context context) {
		mContext = context;
	}

	/**
	 * True when R.string.embedded_browser_url is an absolute http or https address with a host
	 * (placeholders allowed); otherwise shows a toast and returns false.
	 */
	public boolean validateUrl() {
		boolean valid = isUsable(mContext.getString(R.string.embedded_browser_url));
		if (!valid) {
			Toast.makeText(mContext, R.string.invalid_embedded_browser_url, Toast.LENGTH_LONG).show();
		}
		return valid;
	}

	private static boolean isUsable(String url) {
		if (url == null) {
			return false;
		}
		String candidate = url.trim();
		for (String placeholder : PLACEHOLDERS) {
			candidate = candidate.replace(placeholder, "x");
		}
		try {
			URI uri = new URI(candidate);
			String scheme = uri.getScheme();
			return scheme != null
					&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& uri.getHost() != null && uri.getHost().length() > 0;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
