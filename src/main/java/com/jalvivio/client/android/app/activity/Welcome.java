/*
 * Greets the member with the card number held by the shared API object in AppUtil.sPxAPI, then
 * sends them on to Home. The API object travels through the saved-state Bundle:
 * onSaveInstanceState writes it and onCreate reads it back when the activity is recreated.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Greets a newly enrolled member with the new card number; the button goes on to Home.
 */
public class Welcome extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialUISetup reads the card number from sPxAPI, so the object must be restored before
		// that call.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		initialUISetup();
	}

	public void initialUISetup() {
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		TextView message = (TextView) findViewById(R.id.welcome_message);
		message.setText(getString(R.string.welcome_message, AppUtil.sPxAPI.getCardNumber()));

		Button btn = (Button) findViewById(R.id.welcome_continue_button);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Welcome.this, Home.class));
				// Finishing keeps Back in Home from returning to this screen.
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key onCreate checks, so a recreated screen gets the same API object
		// back.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}
}
