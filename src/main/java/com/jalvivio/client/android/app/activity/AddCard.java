/*
 * Collects a guest's sign-up or sign-in details from a long form and signs in on a background task
 * through the shared API object kept in AppUtil.sPxAPI. onCreate builds the form through setup().
 * The sign-in button turns the form into a GuestAuthenticationFields through makeFields() and
 * starts SignInTask. A successful sign-in may chain SSOLoginTask, then opens Enroll or Balance
 * depending on whether the account is registered. The one running task is tracked in mTask;
 * navigation buttons cancel it, and onSaveInstanceState records it by name so onCreate can restart
 * it after the activity is recreated.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.List;

public class AddCard extends Activity {

	/**
	 * Both date helpers are bound to their edit text in setup(); makeFields reads them through
	 * asDate(), and onCreateDialog uses them to build picker dialogs.
	 */
	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	private CheckBoxHelper optInHelper;
	/**
	 * Holds the single tracked task, either a SignInTask or an SSOLoginTask; each task sets it
	 * back to null when it finishes or is cancelled, and onSaveInstanceState uses its runtime type
	 * to choose the name it saves.
	 */
	private AsyncTask<?, ?, ?> mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setup();

		// Switch the header title when opened for signing in
		// This must run after setup(), which always sets the header to add_card_title; setting the
		// sign-in title earlier would be overwritten.
		boolean signin = getIntent().getBooleanExtra("sign_in", false);
		if (signin) {
			TextView tv = (TextView) findViewById(R.id.add_card_header_title);
			tv.setText(R.string.signin_button);
		}
	
		// After recreation, a task recorded by onSaveInstanceState is restarted with the saved
		// fields, and the saved API object replaces the static one before the task starts.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("task")) {
				String task = savedInstanceState.getString("task");
				GuestAuthenticationFields fields = (GuestAuthenticationFields) savedInstanceState.getSerializable("fields");
				JalvivioAPI api = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
				AppUtil.sPxAPI = api;
				// These names must match the strings onSaveInstanceState writes; any other name
				// restarts nothing.
				if (task.equals("SignInTask")) {
					mTask = new SignInTask(api, fields).execute();
				} else if (task.equals("SSOLoginTask")) {
					mTask = new SSOLoginTask(api, fields).execute();
				}
			}
		}
		// A new API object is made only when neither a restore nor an earlier assignment has set
		// the static field.
		if (AppUtil.sPxAPI == null) {
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
		}
	} 

	/**
	 * Inflates the layout and wires every view; all other view lookups in this class depend on it
	 * having run first.
	 */
	private void setup(){
		// Set title
		setContentView(R.layout.add_card);
		TextView tv = (TextView) findViewById(R.id.add_card_header_title);
		tv.setText(R.string.add_card_title);

		// Add the label entries to the spinners
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, 
				R.string.salutation_label, R.array.salutation_array);
		// Each spinner is filled with its label entry followed by the array entries; makeFields
		// reads these spinners back through the matching getSpinnerEntryWithDummyFirstEntry call.
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, 
				R.string.stateProvince_label, R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.password_hint_question, 
				R.string.passwordHintQuestion_label, R.array.passwordHintQuestion_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, 
				R.string.country_label, R.array.country_array);

		//Set up the date picker helpers
		dateOfBirthHelper = new DatePickerHelper(this, R.id.date_of_birth_edittext);
		anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
		optInHelper = new CheckBoxHelper(this, R.id.optIn);

		// Enable Fields
		AppUtil.displayFields(this, R.string.add_card_default_fields, false);

		//Add phone number formatting text watcher to the three phone number fields
		((EditText) findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.mobile_phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// The server-list button is visible only in debug builds, and like the other navigation
		// buttons it cancels the running task first.
		Button btn = (Button) findViewById(R.id.add_card_server_list);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling before leaving means onCancelled runs instead of onPostExecute, so a
				// sign-in that completes later cannot open Enroll or Balance over the screen the
				// user moved to.
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				startActivity(new Intent(AddCard.this, ServerSelectionActivity.class));
			}
		});
		if (BaseAndroidApp.isDebugBuild) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}

		Button signInButton = (Button) findViewById(R.id.signin_btn);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form is read here on the UI thread, and the task works only on this snapshot
				// of the values.
				GuestAuthenticationFields fields = makeFields();
				// This constructor replaces AppUtil.sPxAPI with a newly made API object before the
				// task runs.
				mTask = new SignInTask(fields).execute(); 
			}
		});

		Button resetButton = (Button) findViewById(R.id.reset_btn);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				// The typed username and card number are passed to the reset screen as the extras
				// "username" and "cardnumber".
				EditText username = (EditText) findViewById(R.id.username);
				EditText cardnumber = (EditText) findViewById(R.id.printedCardNumber);
				Intent intent = new Intent(AddCard.this, ResetPassword.class);
				intent.putExtra("username", username.getText().toString());
				intent.putExtra("cardnumber", cardnumber.getText().toString());
				startActivity(intent);
			}
		});

		Button backButton = (Button) findViewById(R.id.add_card_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				finish();
			}
		});

		// Set up the onClick listener for the date-picker button.
		Button dateOfBirthButton = (Button) findViewById(R.id.date_of_birth_btn);
		dateOfBirthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				// The dialog id is the button's id; onCreateDialog maps it back to the
				// date-of-birth helper.
				showDialog(R.id.date_of_birth_btn);
			}
		});

		btn = (Button) findViewById(R.id.anniversay_date_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				// Here the id is the anniversary field's own id, which onCreateDialog maps to the
				// anniversary helper.
				showDialog(R.id.anniversaryDate);
			}
		});

		EditText etpassword = (EditText) findViewById(R.id.password);
		// The default typeface is set first, then the transformation masks the typed characters.
		etpassword.setTypeface(Typeface.DEFAULT); 
		etpassword.setTransformationMethod(new PasswordTransformationMethod()); 
	}

	/**
	 * Builds a new GuestAuthenticationFields from every form view; phone fields go through
	 * getPhoneValue, spinners through the label-aware reader, and the two dates come from their
	 * helpers.
	 */
	private GuestAuthenticationFields makeFields() {
		GuestAuthenticationFields ga = new GuestAuthenticationFields();
		ga.setOptIn(optInHelper.getValue());
		ga.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
		ga.setFirstName(AppUtil.getEditTextValue(this, R.id.first_name));
		ga.setLastName(AppUtil.getEditTextValue(this, R.id.last_name));
		ga.setEmail(AppUtil.getEditTextValue(this, R.id.email));
		ga.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
		ga.setFax(AppUtil.getPhoneValue(this, R.id.fax));
		ga.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobile_phone));
		ga.setDateOfBirth(dateOfBirthHelper.asDate());
		ga.setAnniversaryDate(anniversaryDateHelper.asDate());
		ga.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
		ga.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
		ga.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
		ga.setCity(AppUtil.getEditTextValue(this, R.id.city));
		ga.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
		ga.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
		ga.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));
		ga.setUsername(AppUtil.getEditTextValue(this, R.id.username));
		ga.setPassword(AppUtil.getEditTextValue(this, R.id.password));
		ga.setPasswordHintQuestion(AppUtil.getSpinnerEntryWithDummyFirstEntry(
				this,
				R.id.password_hint_question));
		ga.setPasswordHintAnswer(AppUtil.getEditTextValue(this, R.id.password_hint_answer));
		ga.setCustomerNumber(AppUtil.getEditTextValue(this, R.id.customer_number));
		ga.setPrintedCardNumber(AppUtil.getEditTextValue(this, R.id.printedCardNumber));
		ga.setRegistrationCode(AppUtil.getEditTextValue(this, R.id.registrationCode));
		return ga;
	}


	/**
	 * The result type is Object so doInBackground can return either the AccountInformation or the
	 * exception it caught, and onPostExecute branches on the type on the UI thread.
	 */
	private class SignInTask extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private final GuestAuthenticationFields mFields;
		/**
		 * Chosen in onPreExecute by the index of the selected server URL within server_url; it
		 * stays null if the URL matches none of the first three entries.
		 */
		private String mCardTemplateCode;

		public SignInTask(GuestAuthenticationFields fields) {
			mFields = fields;
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(AddCard.this);
		}

		/**
		 * Used on restore, keeping the API object saved in the bundle instead of making a new one.
		 */
		public SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
			mFields = fields;
			AppUtil.sPxAPI = api;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no connection the task cancels itself; doInBackground still runs but its
			// isCancelled check skips the network call, and onCancelled runs instead of
			// onPostExecute.
			if (!AppUtil.isConnected(AddCard.this)) {
				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url = sharedPref.getString("server_key",
						getString(R.string.server_selection_default));
				String[] cardCode = getResources().getStringArray(
						R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(
						R.array.server_url);

				// The two arrays are matched by index: for example, if the stored server_key
				// equals server_url[1], then card_template_code[1] is used.
				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
				mProgressDialog = AppUtil.showProgressDialog(AddCard.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled () {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Clearing mTask keeps onSaveInstanceState from saving a task that will not finish.
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object outcome;
			AccountInformation accInfo = null;
			try {
				if (!isCancelled()) {
					accInfo = AppUtil.sPxAPI.signIn(AddCard.this, mCardTemplateCode, mFields);
				}
				outcome = accInfo;
			} catch (Exception e) {
				outcome = e;   // Hand the exception to onPostExecute for reporting
			}
			return outcome;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// The two specific exception types must be tested before the general Exception branch,
			// which would otherwise take them.
			if (result instanceof PxInsufficientAuthInfoException) {
				List<AuthenticationMethod> methods = ((PxInsufficientAuthInfoException) result).getAuthenticationMethods();
				TextView textView = (TextView) findViewById(R.id.add_card_section_title);
				textView.setText(R.string.add_card_section_title_post);
				// Each method's required fields are revealed in turn; with a null list only the
				// section heading and the toast change.
				if (methods != null) {
					for (AuthenticationMethod method : methods) {
						AppUtil.displayFields(AddCard.this, method.getRequiredFields());
						Log.i(this.toString(), "Required Fields: " + method.getRequiredFields());
					}
				}
				Toast.makeText(AddCard.this, getString(R.string.more_auth_fields_required), Toast.LENGTH_SHORT).show();
				mTask = null;
			} else if (result instanceof PxInvalidInputsException) {
				Toast.makeText(AddCard.this,
						AppUtil.formatInvalidInputsError(AddCard.this, ((PxInvalidInputsException)result).getErrorsByField()),
						Toast.LENGTH_SHORT).show();
				mTask = null;
			} else if (result instanceof Exception) {
				Toast.makeText(AddCard.this, AppUtil.mapError(AddCard.this, ((Exception)result).getMessage()), Toast.LENGTH_SHORT).show();
				mTask = null;
			} else {
				AccountInformation accInfo = (AccountInformation)result;
				Resources res = getResources();
				// mTask is cleared first, so it stays null unless the SSO task below replaces it.
				mTask = null;
				// SSO login runs as an extra step after a successful sign-in only when the build
				// enables it; mTask then refers to it.
				if (res.getBoolean(R.bool.is_sso_configured)) {
					mTask = new SSOLoginTask(AppUtil.sPxAPI, mFields).execute();
				}
				Log.i(this.toString(), "Attempting to opt into push");
				// Push registration runs after every successful sign-in, whether or not SSO is
				// configured.
				AppUtil.registerBackground(BaseAndroidApp.getAppContext());			
				// Unregistered accounts go to Enroll and registered ones go to Balance; this
				// activity is not finished and stays beneath them.
				if (!accInfo.isRegistered()) {
					startActivity(new Intent(AddCard.this, Enroll.class));
				} else {
					startActivity(new Intent(AddCard.this, Balance.class));
				}
			}
		}
	}

	/**
	 * Both the date-of-birth field id and its button id lead to the same helper; any other unknown
	 * id yields null and no dialog is built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerHelper h = null;
		if (id == R.id.date_of_birth_edittext || id == R.id.date_of_birth_btn) {
			h = dateOfBirthHelper;
		}
		if (id == R.id.anniversaryDate) {
			h = anniversaryDateHelper;
		}
		return (h == null) ? null : h.makeDatePickerDialog(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a tracked task is saved: its class name under "task", its fields, and the static
		// API under the PXCONTEXT key, which are the same three keys onCreate reads back.
		if (mTask != null) {
			if (mTask instanceof SignInTask) {
				outState.putString("task", "SignInTask");
				outState.putSerializable("fields", ((SignInTask)mTask).mFields);
				outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
			} else if (mTask instanceof SSOLoginTask) {
				outState.putString("task", "SSOLoginTask");
				outState.putSerializable("fields", ((SSOLoginTask)mTask).mFields);
				outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
			}
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change that reaches this method locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Requests SSO credentials after a successful sign-in or on restore; it calls AppUtil.sPxAPI
	 * directly, so that field must already hold the API used for sign-in.
	 */
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
		private final GuestAuthenticationFields mFields;
		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;

		public SSOLoginTask(JalvivioAPI pxAPI, 
				GuestAuthenticationFields	fields) {
			mFields = fields;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// It picks the card template code the same way SignInTask does, but no progress dialog
			// is created, so this step runs without covering the screen.
			if (!AppUtil.isConnected(AddCard.this)) {
				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);
			}else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url = sharedPref.getString("server_key",
						getString(R.string.server_selection_default));
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected void onCancelled () {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!isCancelled()) {
					// The requested scope string is fixed, and the client id and secret are read
					// from string resources.
					AppUtil.sPxAPI.signInSSO(AddCard.this, 
							mCardTemplateCode, mFields, 
							getString(R.string.sso_client_id),
							getString(R.string.sso_client_secret),
							"account_read user_read");

				}
			} catch (Exception e) {
				// Failures are only logged; SignInTask has already started the next screen, so
				// nothing is shown to the user.
				Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing mTask means no task remains to be saved or cancelled.
			mTask = null;
		}
	}
}
