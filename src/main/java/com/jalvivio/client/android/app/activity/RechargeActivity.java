package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen that collects card details, billing address and amount and submits one recharge through
 * AppUtil.sPxAPI. It closes itself when the recharge returns without an error.
 */
public class RechargeActivity extends Activity 
{

	private CreditCardPaymentMethod mPayment;
	private Address2 mAddress;
	private String mAmount;
	/**
	 * Non-null while a RechargeAccountTask is pending. The submit button starts a task only when
	 * this is null, so every way the task ends must set it back to null.
	 */
	private AsyncTask<?, ?, ?> mTask;
	
	/**
	 * Keys for the bundle written in onSaveInstanceState.
	 */
	private static final String TASK = "task";
	private static final String PAYMENT = "userfields";
	private static final String ADDRESS = "accountfields";
	private static final String AMOUNT = "amount";
	
	// default country until one is picked in the country spinner
	private String mCountry = "US";
	// stateProvince enumerated as string
	private String mState = "AL";
	// cardtypes selected from user
	private String mCardType = "AMEX";
	//expiration month to selected in spinner
	private int expiration_month = 1;
	//expiration_year to be selected in spinner
	private int expiration_year = 2013;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The API context is in saved state only if a recharge was pending when state was saved.
		// Otherwise the static AppUtil.sPxAPI is left as it is.
		if(savedInstanceState != null 
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
			AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		setupUI();
	}
	
	private void setupUI() {
		// This must run before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recharge_activity);
		
		Button btn = (Button)this.findViewById(R.id.recharge_back_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go back to previous page
				finish();
			}
		});

		Button button = (Button)findViewById(R.id.accountbtn);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing instance of the target screen forward
				// instead of stacking a new one. The other navigation buttons work the same way.
				startActivity(new Intent(RechargeActivity.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		Button button1 = (Button)findViewById(R.id.locationbtn);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RechargeActivity.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		Button button2 = (Button)findViewById(R.id.homebtn);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RechargeActivity.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		Button btn1 = (Button)this.findViewById(R.id.embeddedbrowserbtn);
		String isBrowser = getString(R.bool.embedded_browser_enabled);
		// A bool resource read with getString gives "true" or "false". Boolean(String) is true
		// only for "true", ignoring case, so the button stays hidden otherwise.
		Boolean isBrowserEnabled = new Boolean(isBrowser);
		if (isBrowserEnabled) {
			btn1.setVisibility(View.VISIBLE);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					URLValidation urlValidator = new URLValidation(RechargeActivity.this);
					// The browser opens only when the URL check passes.
					if(urlValidator.validateUrl()) {
						startActivity(new Intent(RechargeActivity.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		}
		
		// Set listener for the $10 button to fill the amount EditText field
		Button btn2 = (Button)this.findViewById(R.id.ten_dollar_button);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText amount = (EditText)findViewById(R.id.amount_recharge_edittext);
				amount.setText(R.string.ten_dollars);
			}
		});;
		
		// Set listener for the $20 button to fill the amount EditText field
		Button btn3 = (Button)this.findViewById(R.id.twenty_dollar_button);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText amount = (EditText)findViewById(R.id.amount_recharge_edittext);
				amount.setText(R.string.twenty_dollars);
			}
		});;
		
		// Set listener for the $25 button to fill the amount EditText field
		Button btn4  = (Button)this.findViewById(R.id.twenty_five_dollar_button);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText amount = (EditText)findViewById(R.id.amount_recharge_edittext);
				amount.setText(R.string.twenty_five_dollars);
			}
		});;
		
		// Set listener for the $50 button to fill the amount EditText field
		Button btn5 = (Button)this.findViewById(R.id.fifty_dollar_button);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText amount = (EditText)findViewById(R.id.amount_recharge_edittext);
				amount.setText(R.string.fifty_dollars);
			}
		});
		
		// Set listener for the Recharge Button
		Button btn6  = (Button)this.findViewById(R.id.recharge_submit_button);
		btn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean dataReady = gatherInput();
				if(!dataReady) {
					Toast.makeText(RechargeActivity.this, 
							R.string.recharge_missing_field_error, 
							Toast.LENGTH_LONG).show();
				}
				else {
					//This task gets called when submit button is clicked
					if(mTask == null) {
						// A click while a recharge is pending does not start a second one.
						mTask = new RechargeAccountTask().execute();
					}
				}
			}
		});
		
		// A spinner reports its initial selection as well, so the field defaults above are
		// replaced by each array's first entry once layout runs.
		Spinner spinner = (Spinner) findViewById(R.id.expiration_month_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.months_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									@Override
									public void onItemSelected(AdapterView<?> parent,
												View view, int position, long id) {
									// Positions are zero-based, so months_array must list month 1
									// first: position 0 gives 1 and position 11 gives 12.
									RechargeActivity.this.expiration_month = position + 1;
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
									}
			
		});
		
		Spinner spinner1 = (Spinner) findViewById(R.id.expiration_year_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this,
		        R.array.year_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner1.setAdapter(adapter);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									@Override
									public void onItemSelected(AdapterView<?> parent,
												View view, int position, long id) {
									// The label itself becomes the year, so every entry of
									// year_array must be a plain integer. Any other entry throws
									// NumberFormatException here, on the UI thread.
									RechargeActivity.this.expiration_year = Integer.valueOf(RechargeActivity.this.getResources().getStringArray(R.array.year_array)[position]);
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
									}
			
		});
		
		Spinner spinner2 = (Spinner) findViewById(R.id.card_type_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this,
		        R.array.credit_card_types, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner2.setAdapter(adapter);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									@Override
									public void onItemSelected(AdapterView<?> parent,
												View view, int position, long id) {
									// Cases must follow the order of credit_card_types. A position
									// past 5 keeps the previous card type.
									switch (position) {
									case 0:
										RechargeActivity.this.mCardType = "AMEX";
										break;
									case 1:
										RechargeActivity.this.mCardType = "DINERS_CLUB";
										break;
									case 2:
										RechargeActivity.this.mCardType = "DISCOVER";
										break;
									case 3:
										RechargeActivity.this.mCardType = "JCB";
										break;
									case 4:
										RechargeActivity.this.mCardType = "MASTERCARD";
										break;
									case 5:
										RechargeActivity.this.mCardType = "VISA";
										break;
									}
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
									}
			
		});
		
		Spinner spinner3 = (Spinner) findViewById(R.id.state_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this,
		        R.array.stateProvince_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner3.setAdapter(adapter);
		spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									@Override
									public void onItemSelected(AdapterView<?> parent,
												View view, int position, long id) {
									// The displayed entry itself is sent as the state, so
									// stateProvince_array must hold the values to submit.
									RechargeActivity.this.mState = RechargeActivity.this.getResources().getStringArray(R.array.stateProvince_array)[position];
									}
									@Override
									public void onNothingSelected(AdapterView<?> parent) {
									}
			
		});
		
		Spinner spinner4 =  (Spinner) findViewById(R.id.country_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		adapter = ArrayAdapter.createFromResource(this,
		        R.array.country_array, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner4.setAdapter(adapter);
		spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									@Override
									public void onItemSelected(AdapterView<?> parent,
												View view, int position, long id) {
									// As with the state, the displayed country entry is sent
									// unchanged.
									RechargeActivity.this.mCountry = RechargeActivity.this.getResources().getStringArray(R.array.country_array)[position];
									}
									@Override
									public void onNothingSelected(android.widget.AdapterView<?> parent) {
									}
			
		});
	}
	
	/*
	 *  This the setUp function to collect all user data fields and encapsulate them into CreditCardPaymentMethod (mPayment),
	 *  Address2 (mAddress) and AMOUNT (mAmount) objects in order to be validated and passed accross to PxAPI.recharge call
	 */
	
	private boolean gatherInput() {
		
		// Each call builds new payment and address objects from the current screen contents and
		// replaces the ones the activity holds.
		mPayment = new CreditCardPaymentMethod();
		EditText et = (EditText)findViewById(R.id.cardholder_name_edittext);
		String cardHolderName = et.getText().toString();
		EditText et1 = (EditText)findViewById(R.id.credit_card_number_edittext);
		String credit_card_number= et1.getText().toString();
		EditText et2 = (EditText)findViewById(R.id.cvv_edittext);
		String cvv = et2.getText().toString();
		// the card is never saved
		boolean saveCard = false;
		mPayment.setCardHolderName(cardHolderName);
		mPayment.setCardNumber(credit_card_number);
		mPayment.setCardSecurityCode(cvv);
		mPayment.setCardType(mCardType);
		mPayment.setExpirationMonth(expiration_month);
		mPayment.setExpirationYear(expiration_year);
		mPayment.setSavedCard(saveCard);

		mAddress = new Address2();
		EditText et3 = (EditText)findViewById(R.id.billing_address_edittext);
		String billingaddress = et3.getText().toString();
		EditText et4 = (EditText)findViewById(R.id.city_edittext);
		String city = et4.getText().toString();
		EditText et5 = (EditText)findViewById(R.id.zip_edittext);
		String zip = et5.getText().toString();
		mAddress.setStreet(billingaddress);
		mAddress.setCity(city);
		mAddress.setCountry(mCountry);
		mAddress.setPostalCode(zip);
		mAddress.setState(mState);
		EditText et6 = (EditText)findViewById(R.id.amount_recharge_edittext);
		mAmount = et6.getText().toString();
		
		return validateRechargeFields(mPayment, mAddress, mAmount);
	}
	
	private boolean validateRechargeFields(CreditCardPaymentMethod payment, Address2 address, String amount) {
		// This only checks that fields are present. A field holding only spaces passes, and the
		// formats of number, CVV, postal code and amount are not checked here.
		return (payment.getCardHolderName() != null && !payment.getCardHolderName().equals("")
			&& payment.getCardNumber() != null && !payment.getCardNumber().equals("")
			&& payment.getCardSecurityCode() != null && !payment.getCardSecurityCode().equals("")
			&& address.getStreet() != null && !address.getStreet().equals("")
			&& address.getCity() != null && !address.getCity().equals("")
			&& address.getPostalCode() != null && !address.getPostalCode().equals("")
			&& amount != null && !amount.equals(""));
	}
	
	/*
	 This is the recharge AsyncTask that is called when the user clicks the submit button to recharge the SVC (Stored Value Card) 
	 */
	
	
	private class RechargeAccountTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Stays null when onPreExecute cancels before the dialog is created.
		 */
		private ProgressDialog mProgressDialog; 
		 
		public RechargeAccountTask() {}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			//show toast if no connectivity
			if(!AppUtil.isConnected(RechargeActivity.this)) {
				AppUtil.notConnectedToast(RechargeActivity.this);
				// Cancelling here does not stop doInBackground from being invoked, which is why it
				// checks isCancelled. AsyncTask then calls onCancelled instead of onPostExecute.
				cancel(true);
				return;
			}
			//show progress dialog
			mProgressDialog = AppUtil.showProgressDialog(
					RechargeActivity.this,
					R.string.loading_title_label, 
					R.string.loading_title_label, 
					this);
			mProgressDialog.show();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The dialog is null when onPreExecute cancelled before creating it.
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			JSONObject response = null;
			
			try {
				if(!isCancelled()) {
					// Double.valueOf accepts "10" or "10.50" (giving 10.5), including surrounding
					// whitespace. Text like "$10" or only spaces throws NumberFormatException,
					// which becomes the result.
					response = AppUtil.sPxAPI.recharge(RechargeActivity.this, Double.valueOf(mAmount), mPayment, mAddress);
				}
			} catch (PxInvalidInputsException e) {
				// Exceptions are returned rather than thrown, so onPostExecute can show them on
				// the UI thread.
				return e;
			} catch (NumberFormatException n) {
				return n;
			}catch (PxException e) {
				return e;
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if(result instanceof PxInvalidInputsException) {
					PxInvalidInputsException e = (PxInvalidInputsException)result;
					Map<String, List<String>> errorMap = e.getErrorsByField();
					
					/*
					 * The errorMap is parsed so that the
					 * user can be prompted with the field that was flagged with an error.
					 */
					
					for(String key : errorMap.keySet()) {
					
						// Only the first entry that has at least one error code is reported,
						// because the break below ends the loop after one toast. Which entry comes
						// first depends on the map's iteration order.
						List<String> values = errorMap.get(key);
						
						if(values.size() < 1) {
							continue;
						}
						
						// A key path such as "payment/cardNumber" keeps only its last segment,
						// "cardNumber". A key made only of slashes splits to an empty array and is
						// kept whole.
						String[] keySplit = key.split("/");
						
						if( keySplit!= null && keySplit.length != 0) {
							key = keySplit[keySplit.length - 1];
						}
						// turn a camelCase field name into capitalised words
						if(key.length() > 0) {
							char[] keyCharArray = key.toCharArray();  // this returns a CharArray of all characters
						    key =  ("" + keyCharArray[0]).toUpperCase(); // Toupper the first Character in the Char Array
						    // Each later character gets a space before it when it is uppercase, so
						    // "cardNumber" becomes "Card Number". An empty key skips this block,
						    // so keyCharArray[0] is never read.
						    for( char c = 1; c <= keyCharArray.length - 1; c++ ){
						    	if(Character.isUpperCase(keyCharArray[c])) key += " ";
						    	key += keyCharArray[c];}
						}

						// Only the first error code for the field is shown.
						String value = values.get(0);
						String postfix; // this will be appended to the messageId string
						
						// An unrecognized code drops the field name and shows only the generic
						// invalid-inputs string.
						if(value.equalsIgnoreCase("too_low"))  { postfix = " is too low.";}
						else if (value.equalsIgnoreCase("too_high"))  { postfix = " is too high";}
						else if (value.equalsIgnoreCase("null_field"))  { postfix = " cannot be empty";}
						else if (value.equalsIgnoreCase("too_short"))  { postfix = " is too short";}
						else if (value.equalsIgnoreCase("too_long"))  { postfix = " is too long";}
						else if (value.equalsIgnoreCase("invalid_date"))  { postfix = " is an invalid date";}
						else		  { key = "";  postfix = getString(R.string.invalid_recharge_inputs);} // this is the general fall through error message
						Toast.makeText(RechargeActivity.this, key + postfix, Toast.LENGTH_LONG).show();
						break;
					}
					mTask = null;
					return;
				}
				else if(result instanceof PxException) {
					String message = ((PxException)result).getMessage();
					Toast.makeText(RechargeActivity.this, message, Toast.LENGTH_LONG).show();
					mTask = null;
				}
				else if(result instanceof NumberFormatException) {
					String message = ((NumberFormatException)result).getMessage();
					Toast.makeText(RechargeActivity.this, message, Toast.LENGTH_LONG).show();
					mTask = null;
				}
				else{
					// Any result that is not one of these exceptions, including a null response,
					// counts as success and closes the screen.
					mTask = null;
					RechargeActivity.this.finish();
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is written only while a recharge is pending. The API context is included so
		// onCreate can restore AppUtil.sPxAPI.
		if(mTask != null){
			outState.putString(TASK, RechargeActivity.class.getSimpleName());
			outState.putSerializable(PAYMENT, mPayment);
			outState.putSerializable(ADDRESS, mAddress);
			outState.putString(AMOUNT, mAmount);
			//put the sPxAPI sys variable to preserve login data
			outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This runs only for configuration changes the activity is declared to handle itself.
		super.onConfigurationChanged(newConfig);
		//Keeps the screen in portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
}
