package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enrollment screen that creates and registers a new account, or registers a card under the
 * signed-in account. Network work runs in AsyncTasks, and only one of them is tracked in mTask at
 * a time.
 */
public class Enroll extends Activity {
	
	private ProgressDialog mProgressDialog;
	private DatePickerHelper dateOfBirthHelper;
	private DatePickerHelper anniversaryDateHelper;
	private CheckBoxHelper optInHelper;

	private boolean isSignedIn;
	private List <Store> storeLocations = null;
	/**
	 * When favorite_store_group_code has this as its only entry, the store lookup is cancelled and
	 * the favorite store spinner stays hidden.
	 */
	private static final String NO_STORE_GROUP_CODE = "999";
	private EnrollmentConfig enrollConfig = null;
	/**
	 * Index i holds the view id for custom question i+1, so six questions are supported, numbered
	 * 1 to 6.
	 */
	private static final int [] CUSTOM_QUESTION_IDS = new int [] {R.id.Custom_Question_1, R.id.Custom_Question_2, R.id.Custom_Question_3, 
													R.id.Custom_Question_4, R.id.Custom_Question_5, R.id.Custom_Question_6};
	/**
	 * Keyed by custom question view id. It lets a spinner position be mapped back to the code of
	 * the chosen value.
	 */
	private SparseArray<EnrollmentConfigSelectionFieldValues[]> customQuestionsConfig = new SparseArray<EnrollmentConfigSelectionFieldValues[]>();

	/**
	 * The task currently treated as running; while it is non-null, runQueue starts nothing.
	 */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Tasks that are built but not yet executed, started one at a time by runQueue.
	 */
	private WorkQueue<AsyncTask<?, ?, ?>> mQ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must happen before setContentView in setupUI, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
		
		// A saved API object replaces the static one, so the session survives the activity being
		// recreated.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA))
			AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);

		if (AppUtil.sPxAPI == null)
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);

		setupUI();
	}
	
	public void setupUI() {
		setContentView(R.layout.enroll);

		AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.passwordHintQuestion, R.string.passwordHintQuestion_label, R.array.passwordHintQuestion_array);
		AppUtil.addDummyFirstEntryToSpinner(this,  R.id.country,  R.string.country_label,  R.array.country_array);

		dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
		anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate_edittext);
		optInHelper = new CheckBoxHelper(this, R.id.optIn);
		// This is read once here. It decides between createAndRegister and register, and which
		// screen follows success. Only a signed-in card that no user has registered is registered;
		// with a registered one, Join creates a new account.
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn()
				&& AppUtil.sPxAPI.getTokenInfo().getUsername() == null;

		displayFields();

		// Change the section title to something else
		((TextView)findViewById(R.id.enroll_section_title)).setText(getString(R.string.enroll_section_new_title));

		((EditText)findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText)findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText)findViewById(R.id.mobilePhone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// This runs after displayFields so the ordering applies to the fields that setup left in
		// place.
		AppUtil.orderFields(this, R.string.field_order, R.id.field_layout, getWrapperFields());
		
		EditText etpassword = (EditText) findViewById(R.id.password);
		etpassword.setTypeface(Typeface.DEFAULT);
		etpassword.setTransformationMethod(new PasswordTransformationMethod());
		
		// Both lookups start at once rather than through the queue. mTask ends up referring to the
		// CustomQuestionsTask.
		mTask = new StoreInformationTask().execute(new Void[0]);
		mTask = new CustomQuestionsTask().execute(new Void[0]);
		
		// Enable the Server List button if it is a Debug version of the application
		Button btn = (Button) findViewById(R.id.signin_server_list);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Enroll.this, ServerSelectionActivity.class));
			}
		});

		// Only the debug usage should be able to change it.
		if (BaseAndroidApp.isDebugBuild) {
			btn.setVisibility(View.VISIBLE);
		}
		
		Button btn1 = (Button) findViewById(R.id.enroll_do_home);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling and then replacing the queue keeps a queued registration from running
				// after leaving. onCancelled calls runQueue later on the UI thread and finds the
				// new, empty queue.
				if (mTask != null) {
					mTask.cancel(true);
				}
				mQ = new WorkQueue<AsyncTask<?, ?, ?>>();

				startActivity(new Intent(Enroll.this, Main.class));
			}
		});
		
		Button btn2 = (Button) findViewById(R.id.privacy_policy_button);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
				}
				mQ = new WorkQueue<AsyncTask<?, ?, ?>>();

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
				startActivity(browserIntent);
			}
		});
		
		Button btn3 = (Button) findViewById(R.id.enroll_do_next);
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// validateRequiredFields returns true when something is missing, so registration
				// proceeds only when every required field is filled.
				if (!validateRequiredFields()) {
					// Start a RegisterTask right away if no task is running; otherwise queue it
					if (mTask == null) {
						// Earlier queued work is started first. This registration runs now only if
						// the queue was empty; otherwise it waits its turn.
						runQueue();
						if (mTask == null) {
							mTask = new RegisterTask().execute(new Void[0]);
						} else {
							mQ.add(new RegisterTask());
						}
					} else {
						mQ.add(new RegisterTask());
					}
				}
			}
		});
	
		EditText et =(EditText)findViewById(R.id.dateOfBirth);
		et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(R.id.dateOfBirth);
			}
		});

		EditText et1 =(EditText)findViewById(R.id.anniversaryDate_edittext);
		et1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This requests the wrapper's id, not the edit text's, and onCreateDialog matches
				// on it.
				showDialog(R.id.anniversaryDate);
			}
		});
	}

	private void displayFields() {
		AppUtil.displayFields(this, R.string.required_fields, true);
		AppUtil.displayFields(this, R.string.optional_fields, false);		
	}
	
	/**
	 * Registers the user. Any failure is returned as the result instead of thrown, so
	 * onPostExecute can report it on the UI thread.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Object> {
		private UserFields mUserFields;
		private AccountFields mAccountFields;
		private String mCardTemplateCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When offline, the task is cancelled before any field is read, so onCancelled runs
			// instead of onPostExecute.
			if (!AppUtil.isConnected(Enroll.this)) {
				AppUtil.notConnectedToast(Enroll.this);
				cancel(true);
				
			} else {
				// Builds the input strings
				mUserFields = makeUserFields();
				mAccountFields = makeAccountFields();
				
				// Get the card template code to use
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
				// Position i in server_url pairs with position i in card_template_code. Both
				// arrays need at least three entries. A URL matching none of them leaves
				// mCardTemplateCode null.
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);
				
				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} else
				if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				} else
				if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
				
				// A dialog that is already showing is reused rather than stacked.
				if (mProgressDialog == null) {
					mProgressDialog = AppUtil.showProgressDialog(
						Enroll.this, 
						R.string.loading_title_label, 
						R.string.loading_title_label, 
						this
					);
					mProgressDialog.show();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// Request is finished, we can now get rid of the reference to its AsyncTask
			mTask = null;
			// Since we're done with this AsyncTask, run the next request in the queue
			runQueue();
		}
		
		@Override
  		protected Object doInBackground(Void... params) {
	  		try {
		  		// Cancelling in onPreExecute does not stop doInBackground from being called, so
		  		// this check is what skips the request in the offline case.
		  		if(!isCancelled()){
		  			if (!isSignedIn) {
		  				// A new user gets an account created together with the card template code;
		  				// a signed-in user only registers under the existing account.
		  				AppUtil.sPxAPI.createAndRegister(Enroll.this, mUserFields, mAccountFields, makeUniqueFieldsList(), mCardTemplateCode);
		  			} else {
		  				AppUtil.sPxAPI.register(Enroll.this, mUserFields, mAccountFields, makeUniqueFieldsList());
		  			}
		  		}
	  			return null;
	  		} catch (Exception ex) {
	  			return ex;
	  		}
  		}
		
		@Override
  		protected void onPostExecute(Object result) {
  			super.onPostExecute(result);
  			
  			if (mProgressDialog != null) {
  				mProgressDialog.dismiss();
				mProgressDialog = null;
  			}
  			
  			if (result == null) {
  				// The application context is passed because this activity is about to be left.
  				AppUtil.registerBackground(BaseAndroidApp.getAppContext());
  				
  				// Update defaultIdentity to the same card we just registered for.
  				AppUtil.sPxAPI.updateDefaultIdentity(Enroll.this);
  				
  				// If an SSO server is in use and configured, generate a new SSO refresh token with the user's credentials
  				GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
  				gaFields.setUsername(mUserFields.getUsername());
  				gaFields.setPassword(mUserFields.getPassword());
  				Resources res = getResources();
  				if (res.getBoolean(R.bool.is_sso_configured)) {
					// mTask is replaced by the SSO task, so queued work waits until SSOLoginTask
					// finishes and calls runQueue.
					mTask = new SSOLoginTask(gaFields).execute(new Void[0]);
				}
  				
  				// Success of either kind leaves this screen: new accounts go to Welcome, existing
  				// ones to Balance.
  				if (!isSignedIn) {
	  				// Registering a new account will result in an auto-login
  					startActivity(new Intent(Enroll.this, Welcome.class));
	  			} else {
  					// Registering under an existing account.
  					// Forward user back to balance screen
  					startActivity(new Intent(Enroll.this, Balance.class));
  				}
  			} else if (result instanceof PxUniquenessException) {
  				Toast.makeText(Enroll.this, 
  						AppUtil.formatUniquenessError(Enroll.this, ((PxUniquenessException)result).getField()),
  						Toast.LENGTH_SHORT).show();
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
  			} else if (result instanceof PxInvalidInputsException) {
  				Toast.makeText(Enroll.this, 
  						AppUtil.formatInvalidInputsError(Enroll.this, ((PxInvalidInputsException)result).getErrorsByField()),
  						Toast.LENGTH_SHORT).show();
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
  			} else {
  				// Whatever the result, the code after this block clears mTask and runs the queue
  				// once.
  				if (result instanceof Exception) {
  					Toast.makeText(Enroll.this, AppUtil.mapError(Enroll.this, ((Exception)result).getMessage()), Toast.LENGTH_SHORT).show();
  				}
			
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
  			}
  		}
	}
	
	/**
	 * Gets an SSO refresh token after a successful registration. Errors are only logged, the user
	 * sees nothing, and the queue always continues afterwards.
	 */
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
		private final GuestAuthenticationFields mGuestFields;
		private String mCardTemplateCode;
		
		public SSOLoginTask(GuestAuthenticationFields fields) {
			mGuestFields = fields;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
			String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
			String[] cardCode = getResources().getStringArray(R.array.card_template_code);
			String[] serverUrls = getResources().getStringArray(R.array.server_url);
			
			if (server_selection_url.equals(serverUrls[0])) {
				mCardTemplateCode = cardCode[0];
			} else
			if (server_selection_url.equals(serverUrls[1])) {
				mCardTemplateCode = cardCode[1];
			} else
			if (server_selection_url.equals(serverUrls[2])) {
				mCardTemplateCode = cardCode[2];
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Request is finished, we can now get rid of the reference to its AsyncTask
			mTask = null;
			// Since we're done with this AsyncTask, run the next request in the queue
			runQueue();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The scope string asks for read access to account and user data only.
				AppUtil.sPxAPI.signInSSO(
					Enroll.this,
					mCardTemplateCode,
					mGuestFields, 
					getString(R.string.sso_client_id),
					getString(R.string.sso_client_secret),
					"account_read user_read"
				);
			} catch (Exception e) {
				Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Request is finished, we can now get rid of the reference to its AsyncTask
			mTask = null;
			// Since we're done with this AsyncTask, run the next request in the queue
			runQueue();
		}
	}
	
	/**
	 * Builds user fields from the form. Spinners are read through the helper that skips the dummy
	 * first entry.
	 */
	private UserFields makeUserFields() {
		UserFields u = new UserFields();
		u.setOptIn(optInHelper.getValue());
		u.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
		u.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
		u.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
		u.setEmail(AppUtil.getEditTextValue(this, R.id.email));
		u.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
		u.setFax(AppUtil.getPhoneValue(this, R.id.fax));
		u.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
		u.setDateOfBirth(dateOfBirthHelper.asDate());
		u.setAnniversaryDate(anniversaryDateHelper.asDate());
		u.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
		u.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
		u.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
		u.setCity(AppUtil.getEditTextValue(this, R.id.city));
		u.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
		u.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
		u.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));
		u.setUsername(AppUtil.getEditTextValue(this, R.id.username));
		u.setPassword(AppUtil.getEditTextValue(this, R.id.password));
		u.setPasswordHintQuestion(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.passwordHintQuestion));
		u.setPasswordHintAnswer(AppUtil.getEditTextValue(this, R.id.passwordHintAnswer));

		if (enrollConfig != null) {
			View view;
			String customQuestionValue = "";
			// Only the first six custom questions are checked. setCustomQuestion takes the 1-based
			// question number.
			for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
				view = findViewById(CUSTOM_QUESTION_IDS[i]);
				
				// Custom questions missing from the enrollment config have no view and are not set
				// at all.
				if (view != null) {
					// Determine which user-input question type the current question is
					// We can then use the associated methods to get the user text/selection
					if (view instanceof EditText) {
						Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " EditText");
						customQuestionValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]);
					} else if (view instanceof Spinner) {
						Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " Spinner");
						// Get the value of the spinner
						AppUtil.getSpinnerEntryWithDummyFirstEntry(this, CUSTOM_QUESTION_IDS[i]);
						Spinner spinner = (Spinner) view;
						int selection = spinner.getSelectedItemPosition();
						// Position 0 is the prompt entry, so option k sits at position k+1. For
						// example, position 3 maps to config value index 2.
						if (selection != Spinner.INVALID_POSITION && selection != 0) {
							EnrollmentConfigSelectionFieldValues[] eConfigSelFieldValues = customQuestionsConfig.get(CUSTOM_QUESTION_IDS[i]);
							if (eConfigSelFieldValues != null) {
								customQuestionValue = eConfigSelFieldValues[selection-1].getCode();
							} else {
								customQuestionValue = null;
							}
						} else {
							customQuestionValue = null;
						}
					}
					u.setCustomQuestion(customQuestionValue, (i+1));
				}
			}
		}
		
		return u;
	}
	
	private AccountFields makeAccountFields() {
		AccountFields a = new AccountFields();
		a.setCustomerNumber(AppUtil.getEditTextValue(this, R.id.customerNumber));
		
		a.setFavoriteStore(null);
		Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
		if (spinner != null) {
			int spinnerPosition = spinner.getSelectedItemPosition();
			// Position 0 is the prompt, and store i sits at position i+1 in the list that
			// setupFavoriteStoresUI built from storeLocations.
			if (spinnerPosition != Spinner.INVALID_POSITION && spinnerPosition > 0) {
				a.setFavoriteStore(storeLocations.get(spinnerPosition-1).getCode());
			}
		}
		
		return a;
	}
	
	/**
	 * The keys are view id names that AppUtil uses to find values that are not plain edit texts.
	 */
	private Map<String, DatePickerHelper> getDateFields() {
		Map<String, DatePickerHelper> dates = new HashMap<String, DatePickerHelper>();
		dates.put("dateOfBirth", dateOfBirthHelper);
		dates.put("anniversaryDate_edittext", anniversaryDateHelper);
		return dates;
	}
	
	private Map<String, CheckBoxHelper> getCheckBoxFields() {
		Map<String, CheckBoxHelper> checkboxes = new HashMap<String, CheckBoxHelper>();
		checkboxes.put("optIn", optInHelper);
		return checkboxes;
	}
	
	private List<String> getWrapperFields() {
		List<String> wrappers = new ArrayList<String>();
		wrappers.add("dateOfBirth");
		wrappers.add("anniversaryDate");
		return wrappers;
	}
	
	private List<String> getSpinnerFields() {
		List<String> spinners = new ArrayList<String>();
		spinners.add("salutation");
		spinners.add("stateProvince");
		spinners.add("passwordHintQuestion");
		spinners.add("country");
		return spinners;
	}
	
	private List<String> getPhoneFields() {
		List<String> phones = new ArrayList<String>();
		phones.add("phone");
		phones.add("fax");
		phones.add("mobilePhone");
		return phones;
	}
	
	/**
	 * Returns true when at least one required field is empty, after listing the empty ones in a
	 * toast.
	 */
	private boolean validateRequiredFields() {
		boolean invalid = false;
		List<String> emptyFields = AppUtil.requiredFields(this, R.string.required_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
		validateRequiredCustomFields(emptyFields);
		validateRequiredFavoriteStore(emptyFields);

		if (emptyFields.size() > 0) {
			StringBuilder sb = new StringBuilder(getString(R.string.required_fields_text));
			for (String field : emptyFields) sb.append("\n").append(field);
			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
			invalid = true;
		}
		return invalid;
	}
	
	/**
	 * Marks customQuestionN as empty when it is listed in required_fields, its view exists, and it
	 * has no value. It is reported to the user as "CustomN".
	 */
	private void validateRequiredCustomFields(List<String> emptyFields) {
		String fieldsStr = getString(R.string.required_fields);
		
		String[] fields;
		// Determine if the custom1-custom6 fields are marked as required
		if (fieldsStr != null && fieldsStr.trim().length() > 0) {
			fields = fieldsStr.split(",");
			ArrayList<String> reqFields = new ArrayList<String>();
			for (String field : fields) reqFields.add(field.trim());
			
			// Check to see if there is a value in the field
			View view;
			boolean hasValue;
			for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
				view = findViewById(CUSTOM_QUESTION_IDS[i]);
				// Make sure the view isn't null, since not all custom questions will be displayed, their view will be null
				if (view != null) {
					// Create our field name for querying the reqFields list
					String fieldName = "customQuestion"+(i+1);
					
					hasValue = false;
					// Determine the view type and if the view contains a value
					if (view instanceof EditText) {
						Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " EditText");
						// Get the value in the edit text
						if (AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]) != null && !AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]).trim().equals("")) {
							hasValue = true;
						}
					} else if (view instanceof Spinner) {
						Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " Spinner");
						Spinner spinner = (Spinner) view;
						// Get the value of the spinner
						int selection = spinner.getSelectedItemPosition();
						if (selection != Spinner.INVALID_POSITION && selection != 0) {
							hasValue = true;
						}
					}
					
					if (reqFields.contains(fieldName) && hasValue == false) {
						emptyFields.add("Custom"+(i+1));
					}
				}
			}
		}
		return;
	}
	
	private void validateRequiredFavoriteStore(List<String> emptyFields) {
		String fieldsStr = getString(R.string.required_fields);
		
		String[] fields;
		// Determine if the favorite store field is marked as required
		if (fieldsStr != null) {
			if (fieldsStr.trim().length() > 0) {
				fields = fieldsStr.split(",");
				ArrayList<String> reqFields = new ArrayList<String>();
				for (String field : fields) {
					reqFields.add(field.trim());
				}
				
				// Check to see if the favorite store spinner has a value
				View view = findViewById(R.id.favorite_store);
				// Make sure the view isn't null
				if (view != null) {
					// If the spinner's visibility is visible, check to see if it contains a value
					if (view.getVisibility() == View.VISIBLE && view instanceof Spinner) {
						Spinner spinner = (Spinner) view;
						// Get the value of the spinner
						int selection = spinner.getSelectedItemPosition();
						
						// A visible spinner with no position at all is always reported. The prompt
						// entry counts as empty only when favoriteStore is required.
						if (selection == Spinner.INVALID_POSITION  || (selection == 0 && reqFields.contains("favoriteStore"))) {
							emptyFields.add(getString(R.string.favorite_store));
						}
					}
				}
			}
		}
		return;
	}
	
	private List<String> makeUniqueFieldsList() {
		return AppUtil.uniqueFields(this, R.string.unique_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields());
	}

	/**
	 * Loads stores for the favorite store spinner, preferring stores near the device over the
	 * configured store group.
	 */
	private class StoreInformationTask extends AsyncTask<Void, Void, Object> {
		private String mStoreGroupCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(Enroll.this)) {
				AppUtil.notConnectedToast(Enroll.this);
				cancel(true);
			} else {
				// Get the store group code
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				String[] storeGroup = getResources().getStringArray(R.array.favorite_store_group_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				// With a single entry, no server matching is done. A non-sentinel entry leaves
				// mStoreGroupCode null.
				if (storeGroup.length == 1) {
					if (storeGroup[0].equals(NO_STORE_GROUP_CODE)) {
						cancel(true);
					}
				} else
				if (server_selection_url.equals(serverUrls[0])) {
					mStoreGroupCode = storeGroup[0];
				} else
				if (server_selection_url.equals(serverUrls[1])) {
					mStoreGroupCode = storeGroup[1];
				} else
				if (server_selection_url.equals(serverUrls[2])) {
					mStoreGroupCode = storeGroup[2];
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
			runQueue();
		}

		@Override
		protected Object doInBackground(Void... params) {
			List<Store> stores = null;
			// Attempts to get the current location by getting the location from the GPS provider or if the GPS isn't available, from the network provider
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			// GPS is preferred and the network provider is the fallback. The last known fix can
			// still be null, which falls through to the store group lookup.
			if(locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Log.v("Enroll.StoreInformationTask", "GPS available, attempting to use location provided by GPS.");
			}else if(locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Log.v("Enroll.StoreInformationTask", "GPS unavailable, attempting to use location provided by network provider.");
			} else {
				Log.v("Enroll.StoreInformationTask", "Couldn't ascertain location. Displaying all stores in results");
			}
			if (location != null) {
				try {
					Double maxDistance = Double.parseDouble(getResources().getString(R.string.favorite_store_max_distance));
					int maxLocations = getResources().getInteger(R.integer.favorite_store_max_locations);
					stores = AppUtil.sPxAPI.nearbyLocations(
							Enroll.this, 
							location.getLatitude(), 
							location.getLongitude(), 
							maxDistance, 
							maxLocations);
				} catch (NumberFormatException e) {
					Log.e("Enroll.StoreInformationTask", 
							"NumberFormatException encountered while trying to get list of stores for spinner: " + e.getMessage());
				} catch (Exception e) {
					return e;
				}
			} else {
				try {
					stores = AppUtil.sPxAPI.getStoresByStoreGroup(Enroll.this, mStoreGroupCode);
				} catch (Exception e) {
					return e;
				}
			}
			return stores;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result instanceof Exception) {
				Toast.makeText(Enroll.this, ((Exception) result).toString(), Toast.LENGTH_LONG).show();
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
			} else {
				// A null or non-list result hides the favorite store spinner.
				if (result != null && result instanceof List) {
					storeLocations = (List<Store>) result;
				} else {
					storeLocations = null;
				}
				setupFavoriteStoresUI();
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
			}
		}
	}

	/**
	 * Fetches the enrollment config that defines which custom questions exist and their types.
	 */
	private class CustomQuestionsTask extends AsyncTask<Void, Void, Object> {
		private String mCardTemplateCode;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(Enroll.this)) {
				AppUtil.notConnectedToast(Enroll.this);
				cancel(true);
			} else {
				// Get the card template code to use
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} else
				if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				} else
				if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
			runQueue();
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			Object o;
			try {
				o = AppUtil.sPxAPI.getEnrollmentConfig(Enroll.this, mCardTemplateCode);
			} catch (Exception e) {
				o = e;
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			if (result instanceof Exception) {
				Toast.makeText(Enroll.this, ((Exception) result).toString(), Toast.LENGTH_LONG).show();
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
			} else {
				if (result != null && result instanceof EnrollmentConfig) {
					enrollConfig = (EnrollmentConfig) result;
				} else {
					enrollConfig = null;
				}
				// This also runs when the config is null, which leaves the custom questions layout
				// hidden.
				setupCustomQuestionsUI();
				// Request is finished, we can now get rid of the reference to its AsyncTask
				mTask = null;
				// Since we're done with this AsyncTask, run the next request in the queue
				runQueue();
			}
		}
	}

	private void setupFavoriteStoresUI() {
		if (storeLocations != null) {
			ArrayList<String> optionalFields = null;
			ArrayList<String> requiredFields = null;
			String[] fields;

			String optFieldsString = getString(R.string.optional_fields);
			if (optFieldsString != null && optFieldsString.trim().length() > 0) {
				fields = optFieldsString.split(",");
				if (fields != null && fields.length != 0) {
					optionalFields = new ArrayList<String>();
					for (int i = 0; i < fields.length; i++) {
						optionalFields.add(fields[i].trim());
					}			
				}
			}
			
			String reqFieldsString = getString(R.string.required_fields);
			if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
				fields = reqFieldsString.split(",");
				if (fields != null && fields.length != 0) {
					requiredFields = new ArrayList<String>();
					for (int i = 0; i < fields.length; i++) {
						requiredFields.add(fields[i].trim());
					}
				}
			}
			
			// Display a dropdown list of store locations unless both field lists exist and neither contains the field
			if ((optionalFields == null || optionalFields.contains("favoriteStore")) || (requiredFields == null || requiredFields.contains("favoriteStore"))) {
				ArrayList<String> stringStores = new ArrayList<String>();
				
				// The prompt goes first, so store i lands at position i+1. makeAccountFields
				// relies on this.
				stringStores.add(getString(R.string.favorite_store_spinner_default));
				for (int i = 0; i < storeLocations.size(); i++) {
					stringStores.add(storeLocations.get(i).getName());
				}
				Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringStores);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				
				spinner.setVisibility(View.VISIBLE);
			} else {
				Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
				spinner.setVisibility(View.GONE);
			}
		} else {
			Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
			spinner.setVisibility(View.GONE);
		}
		return;
	}

	private void setupCustomQuestionsUI() {
		LinearLayout custQuesLayout = (LinearLayout) findViewById(R.id.custom_questions_enroll_layout);
		// The layout starts hidden and is shown only once a custom field passes the optional or
		// required check.
		custQuesLayout.setVisibility(View.GONE);
		
		if (enrollConfig != null) {
			ViewPager.LayoutParams spinnerLayoutParams = new ViewPager.LayoutParams();
			spinnerLayoutParams.width = ViewPager.LayoutParams.WRAP_CONTENT;
			spinnerLayoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
			ViewPager.LayoutParams textLayoutParams = new ViewPager.LayoutParams();
			textLayoutParams.width = ViewPager.LayoutParams.FILL_PARENT;
			textLayoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
			ArrayList<String> optionalFields = null;
			ArrayList<String> requiredFields = null;
			String[] fields;

			String optFieldsString = getString(R.string.optional_fields);
			if (optFieldsString != null && optFieldsString.trim().length() > 0) {
				fields = optFieldsString.split(",");
				if (fields != null && fields.length != 0) {
					optionalFields = new ArrayList<String>();
					for (int i = 0; i < fields.length; i++) {
						optionalFields.add(fields[i].trim());
					}			
				}
			}
			
			String reqFieldsString = getString(R.string.required_fields);
			if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
				fields = reqFieldsString.split(",");
				if (fields != null && fields.length != 0) {
					requiredFields = new ArrayList<String>();
					for (int i = 0; i < fields.length; i++) {
						requiredFields.add(fields[i].trim());
					}
				}
			}
			
			//Iterate through the list of supported fields and display any Custom Question fields that are present
			int custQuestNum;
			for (EnrollmentConfigField field : enrollConfig.getConfig()) {
				if (field.getField().equalsIgnoreCase("custom1") || 
						field.getField().equalsIgnoreCase("custom2") || 
						field.getField().equalsIgnoreCase("custom3") || 
						field.getField().equalsIgnoreCase("custom4") || 
						field.getField().equalsIgnoreCase("custom5") || 
						field.getField().equalsIgnoreCase("custom6")
						) {
					try {
						// This drops the six-letter "custom" prefix. For example, "custom4" gives
						// 4, which maps to array index 3.
						custQuestNum = Integer.parseInt(field.getField().substring(6));
					} catch (Exception e) {
						Log.e("Enroll.setupCustomQuestionsUI", "Unable to parse field from enrollment config to determine which custom question needs to be built.");
						continue;
					}
					custQuestNum = custQuestNum - 1;
					
					//If the field is marked as optional or required then construct the appropriate element based on its type.
					if ((optionalFields == null || optionalFields.contains("customQuestion" + (custQuestNum+1)))
							|| (requiredFields == null || requiredFields.contains("customQuestion" + (custQuestNum+1)))) {
						if (field instanceof EnrollmentConfigSelectionField && field.getType().equalsIgnoreCase("selection")) {
							Log.v("Enroll.setupCustomQuestions", "SelectionField field");
							EnrollmentConfigSelectionField selectionField = (EnrollmentConfigSelectionField) field;
							Spinner spinner = new Spinner(this);
							ArrayAdapter<String> adapter;
							String prefix = getString(R.string.spinner_first_item_prefix);
							String suffix = getString(R.string.spinner_first_item_suffix);
							
							adapter = new ArrayAdapter<String>(this,
									android.R.layout.simple_spinner_item);
							// The label entry at position 0 is why makeUserFields subtracts one
							// from the selection.
							adapter.add(prefix.trim() + selectionField.getLabel() + suffix);
							EnrollmentConfigSelectionFieldValues[] selectionValues = selectionField.getValues();

							for (EnrollmentConfigSelectionFieldValues values : selectionValues) {
								adapter.add(values.getLabel());
							}
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							
							spinner.setAdapter(adapter);
							spinner.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
							spinner.setPrompt(selectionField.getLabel());
							spinner.setLayoutParams(spinnerLayoutParams);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(adapter);
							
							// The values are stored under the view id so a later spinner selection
							// can be turned into a value code.
							customQuestionsConfig.put(CUSTOM_QUESTION_IDS[custQuestNum], selectionField.getValues());
							
							custQuesLayout.addView(spinner);
						} else if (field instanceof EnrollmentConfigEntryField && field.getType().equalsIgnoreCase("entry")) {
							Log.v("Enroll.setupCustomQuestions", "EntryField field");
							EnrollmentConfigEntryField entryField = (EnrollmentConfigEntryField) field;
							EditText editText = new EditText(this);
							editText.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
							editText.setHint(entryField.getLabel());
							editText.setLayoutParams(textLayoutParams);
							
							// A max length of zero or less means the entry is unlimited.
							if (entryField.getMaxLength() > 0) {
								InputFilter[] filter = new InputFilter[] {new InputFilter.LengthFilter(entryField.getMaxLength())};
								editText.setFilters(filter);
							}
							
							custQuesLayout.addView(editText);
						}
						custQuesLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		return;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerHelper h = null;
		if (id == R.id.dateOfBirth) h = dateOfBirthHelper;
		if (id == R.id.anniversaryDate) h = anniversaryDateHelper;
		// Ids other than the two date fields produce no dialog.
		return h != null ? h.makeDatePickerDialog(this) : null;
	}
	/** Executes the next queued task if no task is currently running */
	private void runQueue() {
		// Queued tasks have never been executed. An AsyncTask can only be executed once, so each
		// one is polled out before it starts.
		if (mTask == null && !mQ.isEmpty()) {
			mTask = mQ.poll();
			mTask.execute();
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This is only called for changes the activity handles itself; the screen is then pinned
		// to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
