package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.ResetPasswordReply;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;

/**
 * Screen that asks for a password reset by username and/or printed card number. After success it
 * stays open and only shows a toast.
 */
public class ResetPassword extends Activity {

	/**
	 * Non-null while a ResetPasswordTask is pending. Submit clicks do nothing while it is set.
	 */
	private AsyncTask<?, ?, ?> mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null 
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
			AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		// The layout must exist before the extras below are copied into its EditTexts.
		initialUISetup();
		/*
		 Get any parameters passed in to this from the calling activity.
		 Checks to see if the cardnumber and/or the user name was set.
		 If so, it populate them in the appropriate fields
		 */
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {								//if there are extras?			
			if(extras.containsKey("username")) {			//check if the calling activity has already set the username or email
				EditText username = (EditText)findViewById(R.id.username_title_reset_password_label_edittext);
				username.setText(extras.getString("username"));			//all extras are in the form of name-value pairs
				}
			if(extras.containsKey("cardnumber")) {
				EditText cardnumber = (EditText)findViewById(R.id.printed_card_number_title_label_edittext);
				cardnumber.setText(extras.getString("cardnumber"));}
		}
	}
	
	public void initialUISetup() {
		
		// This must run before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.reset_password);
		
		/* 
		 * Get values from User (emailand/or username and the cardnumber) and call the ResetPasswordTask
		 */
		
		Button btn = (Button)findViewById(R.id.submit_reset_password_button);  
		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText)findViewById(R.id.username_title_reset_password_label_edittext);
				String username = et.getText().toString();
				EditText et1 = (EditText)findViewById(R.id.printed_card_number_title_label_edittext);
				String printedCardNumber = et1.getText().toString();
				//This task gets called when submit button is clicked
				if(mTask == null) {
					// Both fields are passed exactly as typed, and empty text is not rejected
					// here. This call site always passes null as the hint answer.
					mTask = new ResetPasswordTask(printedCardNumber, username, null).execute();
				}
			}
			
		});
		
		Button btn1 = (Button)findViewById(R.id.back_button);  
		
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes this screen and opens AddCard with "sign_in" set to true, so Back does
				// not return here.
				finish();
				Intent intent = new Intent(ResetPassword.this, AddCard.class);
				intent.putExtra("sign_in", true);
				startActivity(intent);
			}
			
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
			// Unlike RechargeActivity, this saves the API context on every state save, so onCreate
			// can always restore AppUtil.sPxAPI.
			outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/*
		 * Keeps the screen in portrait
		 */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**ResetPasswordTask acts as a thread to do the ResetPassword api call*/
	private class ResetPasswordTask extends AsyncTask<Void, Void, Object> {
		
		private final String mPrintedCardNumber;
		private final String mUsername;
		/**
		 * Null for every task started from this screen.
		 */
		private final String mPasswordHintAnswer ;
		private ProgressDialog mProgressDialog;
		
		public ResetPasswordTask(String printedCardNumber, String username, String passwordHintAnswer){
			this.mPrintedCardNumber = printedCardNumber;
			this.mUsername = username;
			this.mPasswordHintAnswer = passwordHintAnswer;
		}
		
		//Before the task is executed...
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			//show toast if no connectivity
			if(!AppUtil.isConnected(ResetPassword.this)) {
				AppUtil.notConnectedToast(ResetPassword.this);
				// As in RechargeActivity, doInBackground is still invoked after this cancel, hence
				// its isCancelled check. onCancelled then runs instead of onPostExecute.
				cancel(true);
				return;
			}
			//show progress dialog
			mProgressDialog = AppUtil.showProgressDialog(
					ResetPassword.this,
					R.string.loading_title_label, 
					R.string.loading_title_label, 
					this);
			mProgressDialog.show();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		//During the task
		@Override
		protected Object doInBackground(Void... params) {
			
			ResetPasswordReply response = null;
			
			try {
				
				if(!isCancelled()){										//check this task is not already canceled
					response = AppUtil.sPxAPI.resetPassword(ResetPassword.this,
													mPrintedCardNumber,
													mUsername,
													mPasswordHintAnswer);
				}
			} catch (IOException e) {
				Log.e(this.toString(), e.getMessage(), e);
				return e;										// we need to propagate the exception out so that the user does not just have a hanging UI, waiting for something eventually to happen 
			} catch (PxException e) {
				Log.e(this.toString(), e.getMessage());
				return e;
			} catch (PxInvalidInputsException e) {
				Log.e(this.toString(), e.getMessage());
				return e;
			}
			
			return response;										//go to onPostExecute
		}
	
		//After task..
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The dialog is dismissed before branching so it never outlives any result.
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			if(result == null) {
				Log.e("ResetPassword.ResetPasswordTask", "Null was passed into onPostExecute event");
				ResetPassword.this.mTask = null;
			} else if(result instanceof IOException) {
				CharSequence message = ((IOException)result).getMessage();
				Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
				ResetPassword.this.mTask = null;
			} else if(result instanceof PxException) {
				CharSequence message  = ((PxException)result).getMessage();
				Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
				ResetPassword.this.mTask = null;
			} else if (result instanceof PxInvalidInputsException) {
				CharSequence message = ((PxInvalidInputsException)result).getMessage();
				Toast.makeText(ResetPassword.this, message, Toast.LENGTH_LONG).show();
				ResetPassword.this.mTask = null;
			} else {
				// Trailing whitespace in the resource string is trimmed so exactly one space
				// separates it from the returned email. Without an email the string is shown as it
				// is.
				String message = getString(R.string.successful_password_reset);
				if(result instanceof ResetPasswordReply) {
					String email = ((ResetPasswordReply)result).getEmail();
					if(email != null) {
						message = message.trim() + " " + email;
					}
				}
				Toast.makeText(ResetPassword.this,message,Toast.LENGTH_LONG).show();
				ResetPassword.this.mTask = null;
			}
		}
	}	
}
