/*
 * Sign-in screen that lists the saved card numbers and signs in with the card the user taps.
 * onCreate makes sure the static API object in AppUtil exists, restoring it from saved state or
 * building a new one, because onResume and the sign-in task both use it without a null check.
 * onResume rebuilds the list on each resume from the API's saved cards. A tap passes the card at
 * that position to SignInWithCardTask, which signs in off the main thread and, on success, opens
 * Balance.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved cards, the default one checked; tapping a card signs in with it. The buttons
 * open AddCard (sign in with new credentials) and Enroll.
 */
public class SignIn extends Activity {

	/**
	 * Replaced on every resume. The item click handler looks up the tapped card here, so this list
	 * must match the one the adapter shows.
	 */
	private List<String> mCards = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		// Runs when there was no saved state, or the saved state held no API object, and the
		// static field was not already set.
		if (AppUtil.sPxAPI == null) {
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
		}
		initialUISetup();
	}

	public void initialUISetup() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_in);

		ListView list = (ListView) findViewById(R.id.sign_in_cards);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new SignInWithCardTask(mCards.get(position)).execute();
			}
		});

		Button signInButton = (Button) findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SignIn.this, AddCard.class).putExtra("sign_in", true));
			}
		});

		Button enrollButton = (Button) findViewById(R.id.sign_in_enroll_button);
		enrollButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SignIn.this, Enroll.class));
			}
		});
	}

	/**
	 * Fills the list on every resume, so a card saved by AddCard shows when the user comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		List<String> cards = AppUtil.sPxAPI.getSavedCards(this);
		// A null from getSavedCards is treated as no cards.
		mCards = (cards == null) ? new ArrayList<String>() : cards;
		ListView list = (ListView) findViewById(R.id.sign_in_cards);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, mCards));
		int defaultIndex = AppUtil.sPxAPI.getDefaultCardIndex(this);
		// An out-of-range default, such as -1, or index 2 with only two cards, leaves no row
		// checked.
		if (defaultIndex >= 0 && defaultIndex < mCards.size()) {
			list.setItemChecked(defaultIndex, true);
		}
		// With no saved card only the buttons show.
		int visibility = mCards.isEmpty() ? View.GONE : View.VISIBLE;
		list.setVisibility(visibility);
		findViewById(R.id.sign_in_cards_label).setVisibility(visibility);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Puts the shared API object in the bundle that onCreate reads back when the activity is
		// recreated.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}

	/**
	 * Signs in with a saved card; the result is the account information or the exception thrown.
	 */
	private class SignInWithCardTask extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private final String mCardNumber;

		public SignInWithCardTask(String cardNumber) {
			mCardNumber = cardNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(SignIn.this)) {
				AppUtil.notConnectedToast(SignIn.this);
				// After cancel, onPostExecute is skipped; onCancelled runs instead and finds no
				// dialog to dismiss.
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(SignIn.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			try {
				// Any exception, including the Px* types, is returned as the result rather than
				// thrown.
				return AppUtil.sPxAPI.signInWithExistingCard(SignIn.this, mCardNumber);
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof Exception) {
				// The toast shows the text that mapError gives for the exception's message, which
				// for Px* exceptions is the server error code.
				Toast.makeText(SignIn.this, AppUtil.mapError(SignIn.this, ((Exception) result).getMessage()),
						Toast.LENGTH_LONG).show();
			} else {
				startActivity(new Intent(SignIn.this, Balance.class));
				// finish drops SignIn from the back stack, so Back from Balance does not return
				// here.
				finish();
			}
		}
	}
}
