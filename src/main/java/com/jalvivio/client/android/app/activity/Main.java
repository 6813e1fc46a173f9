package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Launcher. Opens Home when a card is signed in, otherwise SignIn, and closes itself.
 */
public class Main extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn()) {
			startActivity(new Intent(this, Home.class));
		} else {
			startActivity(new Intent(this, SignIn.class));
		}
		finish();
	}
}
