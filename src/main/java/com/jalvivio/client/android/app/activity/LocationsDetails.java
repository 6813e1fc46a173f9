/*
 * Shows one store's detail screen: a satellite map centred on the store with a marker and the
 * user's location, a text description whose phone number can be tapped, and buttons for
 * directions, calling, check-in, tab navigation and external links. onCreate reads the store and a
 * fallback latitude/longitude from the launching intent, then lets saved state override the store
 * and the shared AppUtil.sPxAPI before initialUISetup builds the layout. The map overlays are
 * rebuilt on every onResume, and location tracking stops in onPause. A check-in runs in an
 * AsyncTask kept in mTask, which onDestroy cancels, and its outcome is shown in a dialog.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationsDetails extends MapActivity {

	private MapView mMapView;
	/**
	 * Replaced by a new overlay on every onResume; onPause relies on onResume having set it first.
	 */
	private MyLocationOverlay mMyLoc;

	/**
	 * Holds only the most recent check-in task, because each tap overwrites it, so onDestroy can
	 * cancel only that one.
	 */
	private AsyncTask<?, ?, ?> mTask;

	public Object mLastLocations;

	/**
	 * Must be non-null by the time initialUISetup runs, since nearly every method dereferences it
	 * without a check.
	 */
	private Store mStore;

	/**
	 * Fallback start point for directions, read from the extras "last_location_lat" and
	 * "last_location_long"; stays null when those keys are absent.
	 */
	private Double mDeliveredLocationLat;
	private Double mDeliveredLocationLong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("store")) {
				mStore = (Store) extras.getSerializable("store");
			}
			if (extras.containsKey("last_location_long")) {
				mDeliveredLocationLong = (Double) extras.getSerializable("last_location_long");
			}
			if (extras.containsKey("last_location_lat")) {
				mDeliveredLocationLat = (Double) extras.getSerializable("last_location_lat");
			}
		}

		// if we are resuming from a saved state, restore the relevant data
		if (savedInstanceState != null) {
			// Restoring the static API object here lets a recreated process keep using
			// AppUtil.sPxAPI; the saved store also replaces the one read from the intent.
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			}
			if (savedInstanceState.containsKey("store")) {
				mStore = (Store) savedInstanceState.getSerializable("store");
			}
		}

		// Must follow the store assignment, because the setup reads mStore.getCode() and the
		// store's address.
		initialUISetup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so setupMap clears the old overlays before adding new ones.
		setupMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the screen is not visible.
		mMyLoc.disableMyLocation();
	}

	@Override
	protected void onDestroy() {
		// A check-in still running would show its dialog on this finished screen.
		if (mTask != null) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	public void initialUISetup() {
		// requestWindowFeature has to come before setContentView, which is why the layout is set
		// only after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.location_detail);

		// Display location description.
		String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(LocationsDetails.this, mStore.getCode());
		// The short card number is looked up by store code and passed on so the description can
		// include it.
		TextView tv = (TextView) findViewById(R.id.location_description_textview);
		setLocationDescription(tv, shortCardNumber);

		// click listener - back button
		Button b = (Button) findViewById(R.id.location_detail_back_btn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back button clicked. Close this activity.
				LocationsDetails.this.finish();
			}
		});

		// Tab buttons
		//Account Tab
		Button button = (Button) findViewById(R.id.accountbtn);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing instance of the tab's activity forward
				// instead of stacking another copy.
				startActivity(new Intent(LocationsDetails.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		//Locations Tab
		Button button1 = (Button) findViewById(R.id.locationbtn);
		button1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LocationsDetails.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		//Home Tab
		Button button2 = (Button) findViewById(R.id.homebtn);
		button2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LocationsDetails.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		
		//Embedded browser Tab
		Button b0 = (Button) findViewById(R.id.embeddedbrowserbtn);
	    // The bool resource is read as text, and new Boolean(String) is true only for "true" in
	    // any case. Otherwise the button keeps the visibility set in the layout.
	    String isBrowser= getString(R.bool.embedded_browser_enabled);
	    Boolean isBrowserEnabled = new Boolean(isBrowser);
	    if(isBrowserEnabled)
	    {
	    	b0.setVisibility(View.VISIBLE);    	
	    	b0.setOnClickListener(new OnClickListener() {
	  		public void onClick(View v) {
	  			URLValidation urlValidator = new URLValidation(LocationsDetails.this);
	  			// The embedded browser opens only when URLValidation accepts the URL; otherwise
	  			// the tap does nothing here.
	  			if(urlValidator.validateUrl())
	  		    {
	  				startActivity(new Intent(LocationsDetails.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	  		    }
	  		}
	    });
	  }

		// ****************************************
		// Action buttons.
		// ****************************************
		b = (Button) findViewById(R.id.location_details_directions_btn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getMapDirections();
			}
		});

		// ****************************************
		// Check-in button
		// ****************************************
		b = (Button) findViewById(R.id.location_details_checkin_btn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A second tap starts another task while the first may still be running.
				mTask = new CheckInProcess().execute();
			}
		});

		// ****************************************
		// Call button
		// ****************************************
		b = (Button) findViewById(R.id.location_details_call_btn);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the boudin flag is set, this button opens LocationsMap for the store code
				// instead of dialing.
				if (getResources().getBoolean(R.bool.boudin)) {
					Intent myIntent = new Intent(LocationsDetails.this, LocationsMap.class);
					Log.e("in store code", mStore.getCode() == null ? "null" : mStore.getCode());
					myIntent.putExtra("storeCode", mStore.getCode());
					startActivity(myIntent);
				} else {
					String phoneNumber = mStore.getAddress().getPhone();
					// A null phone skips dialing; an empty string still reaches makeCall as
					// "tel:".
					if (phoneNumber != null)
						makeCall(mStore.getAddress().getPhone());
				}
			}
		});
	}

	/**
	 * Only the first occurrence of the formatted phone becomes a link. Example: text "Main
	 * St\n(555) 123-4567" with phone "(555) 123-4567" (14 characters) starts at index 8, giving a
	 * span over 8 to 22, end exclusive.
	 */
	private void setLocationDescription(TextView locationDescriptionview, final String shortCardNumber) {
		String addressString = AppUtil.formatLocationInformation(LocationsDetails.this, mStore, shortCardNumber, true);
		// Check if store has a phone number
		String phone = mStore.getAddress().getPhone();
		if (phone != null && !phone.equals("")) {
			String phoneFormat = AppUtil.formatPhone(phone);
			// If formatPhone's output does not appear verbatim in the description, the text is
			// shown without a link.
			if (addressString.contains(phoneFormat)) {
				int phoneLength = phoneFormat.length();
				int phoneStartingIndex = addressString.indexOf(phoneFormat);
				int phoneEndingIndex = phoneStartingIndex + phoneLength;

				// Without LinkMovementMethod, taps would never reach the ClickableSpan's onClick.
				locationDescriptionview.setMovementMethod(LinkMovementMethod.getInstance());
				// SPANNABLE makes getText return a Spannable, which the cast on the next line
				// needs.
				locationDescriptionview.setText(addressString, TextView.BufferType.SPANNABLE);
				Spannable mySpannable = (Spannable) locationDescriptionview.getText();
				ClickableSpan myClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// Reads the phone from mStore at tap time rather than reusing the
						// formatted value.
						makeCall(mStore.getAddress().getPhone());
					}
				};
				mySpannable.setSpan(myClickableSpan, phoneStartingIndex, phoneEndingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				locationDescriptionview.setText(addressString);
			}

		} else {
			locationDescriptionview.setText(addressString);
		}
	}

	private void setupMap() {
		// lat/long
		GeoPoint storeloc = new GeoPoint((int) (mStore.getLatitude() * 1E6), (int) (mStore.getLongitude() * 1E6));
		// GeoPoint takes microdegrees, so 37.7749 becomes 37774900; the int cast truncates toward
		// zero.
		mMapView = (MapView) findViewById(R.id.map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setSatellite(true);

		// Zoom into the current store.
		mMapView.getController().animateTo(storeloc);
		mMapView.getController().setZoom(17);

		List<Overlay> mapOverlays = mMapView.getOverlays();
		// A fresh overlay on each resume; the previous one was disabled in onPause.
		mMyLoc = new MyLocationOverlay(this, mMapView);
		mMyLoc.enableMyLocation();

		
		Drawable d = this.getResources().getDrawable(R.drawable.marker);
		// Clearing first keeps repeated resumes from stacking extra markers and location overlays.
		mapOverlays.clear();
		mapOverlays.add(mMyLoc);
		MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(d);
		itemizedOverlay.addOverlay(addLocation(mStore));
		mapOverlays.add(itemizedOverlay);
		// postInvalidate asks for a redraw so the new overlays appear.
		mMapView.postInvalidate();
	}

	/**
	 * Builds the store's marker with its name as title and its code as snippet, using the same
	 * microdegree conversion as setupMap.
	 */
	private OverlayItem addLocation(Store location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

		return new OverlayItem(point, location.getName(), location.getCode());
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; the screen reports that no route is drawn.
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves what onCreate restores: the shared API object and the store. The fallback
		// coordinates are not saved here; they come from the intent again.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		outState.putSerializable("store", mStore);
		super.onSaveInstanceState(outState);
	}

	/********************************************************************************************************************** 
	 * Description: This method is called when the Online Reservations Button is tapped.
	 * Parameters: View
	 * Return Value: void
	 **********************************************************************************************************************/

	public void reservation(View v)
	{
		openExternalBrowser(getString(R.string.reservation_url));	
	}

	/********************************************************************************************************************** 
	 * Description: This method is called when the Order Online Button is tapped.
	 * Parameters: View
	 * Return Value: void
	 **********************************************************************************************************************/

	public void orderOnline(View v)
	{
		openExternalBrowser(getString(R.string.orderonline_url));			
	}

	/**********************************************************************************************************************
	 * Description: This method is called by the button handlers to open a browser and navigate to 
	 * the url
	 * Parameters: String
	 * Return Value: void
	 **********************************************************************************************************************/

	private void openExternalBrowser(String url)
	{
		// ACTION_VIEW with the BROWSABLE category hands the URL to an app that can open web links.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/********************************************************************************************************************** 
	 * Description: This method is called when the Menu Button is tapped.
	 * Parameters: View
	 * Return Value: void
	 **********************************************************************************************************************/

	public void menu(View v)
	{
		openExternalBrowser(getString(R.string.menu_url));			
	}

	public void getMapDirections() {
		// The start point is the device's last known location if there is one, otherwise the
		// coordinates passed in the extras.
		Location myLocation = AppUtil.getMyLastLocation(LocationsDetails.this);
		StringBuilder uri = new StringBuilder();

		Double lat;
		Double lng;

		if (myLocation != null) {
			lat = myLocation.getLatitude();
			lng = myLocation.getLongitude();
		} else {
			lat = mDeliveredLocationLat;
			lng = mDeliveredLocationLong;
		}

		// Both parts must be present. Example: start 40.0, -74.0 and store 40.1, -74.1 give
		// "...maps?saddr=40.0,-74.0&daddr=40.1,-74.1". Otherwise a toast reports that no location
		// is known.
		if (lat != null && lng != null) {
			uri.append("http://maps.google.com/maps?");

			uri.append("saddr=");
			uri.append(lat);
			uri.append(",");
			uri.append(lng);

			uri.append("&");

			uri.append("daddr=");
			uri.append(mStore.getLatitude());
			uri.append(",");
			uri.append(mStore.getLongitude());
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
			startActivity(i);
		} else {
			Toast.makeText(LocationsDetails.this, getText(R.string.no_location), Toast.LENGTH_LONG).show();
		}
	}

	private void makeCall(String phoneNumber) {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Devices without a phone radio or telephony service get no dialer at all.
		if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return;
		String uri = "tel:" + phoneNumber;
		// ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Runs only for configuration changes the activity handles itself, and asks for portrait
		// orientation again each time.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/*---------------				Inner Class																		 ------------- */

	/*-----------------------------------------------------------------------------------------------------------------------
	 * This class extends AsyncTask to check in at the current store off the UI thread and then shows the result
	 * (success, already checked in, or error) in a dialog.
	 *---------------------------------------------------------------------------------------------------------------------*/

	private class CheckInProcess extends AsyncTask<Void, Void, Object> {

		/**
		 * The dialog and its views are created fresh in each onPostExecute.
		 */
		Dialog d = null;
		Button dismissButton = null;
		TextView dialogTextView = null;
		TextView dialogTitle = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(LocationsDetails.this)) {
				AppUtil.notConnectedToast(LocationsDetails.this);
				// Cancelling before doInBackground means onPostExecute is never called, so no
				// dialog appears; the toast is the only feedback.
				this.cancel(true);
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			// task has started
			Object o = null;

			try {
				// Failures are returned as the result rather than thrown, so onPostExecute can
				// choose the dialog by the result's type. An already-checked-in reply is logged at
				// debug level, while other exceptions are logged at error level.
				o = AppUtil.sPxAPI.checkIn(LocationsDetails.this, mStore);
			} catch (PxAlreadyCheckedInException e) {
				o = e;
				Log.d("LocationDetails", e.getMessage(), e);
			} catch (Exception e) {
				o = e;
				Log.e("LocationDetails", e.getMessage(), e);
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);

			/*---------- Begin: Customizations for ShortCode callouts -----------*/
			Boolean shortCodeInHeader = !getString(R.string.shortcode_in_header).equalsIgnoreCase("0");
			String resultContent = null;

			d = new Dialog(LocationsDetails.this);

			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.result_dialog);
			// The dialog can also be closed with the back key, besides the dismiss button.
			d.setCancelable(true);

			dialogTitle = (TextView) d.findViewById(R.id.result_title);
			dialogTextView = (TextView) d.findViewById(R.id.result_detail);
			dialogTextView.setGravity(Gravity.CENTER_HORIZONTAL);

			dismissButton = (Button) d.findViewById(R.id.dismiss_button);
			dismissButton.setText(getString(R.string.dismiss_button));

			dismissButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					d.dismiss();
				}
			});

			/*  Success dialog  */
			if (result != null && result instanceof CheckinReply) {

				CheckinReply reply = (CheckinReply) result;
				dialogTitle.setText(getString(R.string.success_dialog_title) + (shortCodeInHeader ? reply.getShortCardNumber() : ""));

				dismissButton.setText(getString(R.string.ok_button));

				String expiration = " ";
				// Example: 1,800,000 ms left gives 1800 s and 30 minutes; integer division makes
				// 89,999 ms show as 1. A past expiry gives a negative count. A parse failure keeps
				// the " " default.
				if (reply.getShortCardNumber() != null && reply.getShortCardNumber().length() > 0 && reply.getExpirationTime() != null && !reply.getExpirationTime().equals("")) {
					try {
						// The expected text is a date and time followed by a numeric zone offset
						// such as +0000.
						SimpleDateFormat dm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
						Date date = dm.parse(reply.getExpirationTime());
						long diffMillisecs = date.getTime() - new Date().getTime();
						expiration = "" + ((diffMillisecs / 1000) / 60);
					} catch (Exception e) {
						Log.e("LocationsDetails.beginCheckIn", "Unable to get checkin duration: " + e.getMessage());
					}
				}
				// The body joins the label, the card number (unless it is in the header), the
				// trimmed prefix, the minutes and the suffix.
				resultContent = getString(R.string.checkin_short_card_num_text) + (shortCodeInHeader ? "" : reply.getShortCardNumber()) + getString(R.string.checkin_expires_prefix).trim()
						+ expiration + getString(R.string.checkin_expires_suffix);

				if (reply != null && reply.getShortCardNumber() != null) {
					TextView locationDescriptionview = (TextView)findViewById(R.id.location_description_textview);
					// Redraws the description so it shows the card number from this check-in.
					setLocationDescription(locationDescriptionview, reply.getShortCardNumber());
				}
			}
			/*  Already Checked in dialog  */
			else if (result != null && result instanceof PxAlreadyCheckedInException) {

				PxAlreadyCheckedInException pxAlreadyCheckedInExceptionObject = (PxAlreadyCheckedInException) result;

				dialogTitle.setText(getString(R.string.already_checked_in_title) + (shortCodeInHeader ? pxAlreadyCheckedInExceptionObject.getShortCardNumber() : ""));
				dismissButton.setText(getString(R.string.dismiss_button));

				// Without a card number, resultContent stays null and the dialog body is empty.
				if ((pxAlreadyCheckedInExceptionObject.getShortCardNumber() != null) && (pxAlreadyCheckedInExceptionObject.getShortCardNumber().length() > 0)) {
					// String.valueOf turns a null expiration into the text "null"; it is replaced
					// only when the expiration is a Date.
					String expiration = String.valueOf(pxAlreadyCheckedInExceptionObject.getExpiration());
					Log.v("LocationsDetails.beginCheckin()", "e.getExpiration: " + expiration);
					if (pxAlreadyCheckedInExceptionObject.getExpiration() != null && pxAlreadyCheckedInExceptionObject.getExpiration() instanceof Date) {
						long diffMillisecs = pxAlreadyCheckedInExceptionObject.getExpiration().getTime() - new Date().getTime();
						expiration = "" + ((diffMillisecs / 1000) / 60);
					}

					resultContent = getString(R.string.checkin_short_card_num_text) + (shortCodeInHeader ? "" : pxAlreadyCheckedInExceptionObject.getShortCardNumber())
							+ getString(R.string.checkin_expires_prefix).trim() + expiration + getString(R.string.checkin_expires_suffix);
				}

			}
			/*  Error dialog  */
			else if (result != null && result instanceof Exception) {

				Exception e = (Exception) result;
				dialogTitle.setText(getString(R.string.error_dialog_title));
				// The body is the exception's message, which may be null.
				resultContent = e.getMessage();

				dismissButton.setText(getString(R.string.dismiss_button));
			}

			// A null result leaves the title as in the layout and the body empty.
			dialogTextView.setText(resultContent);
			d.show();

			/*----------- End: Customizations for ShortCode callouts -----------*/
		}
	} // end of CheckInProcess Class definition

	/*-----------------------------------------------------------------------------------------------------------------------
	 * This class implements the maps overlay that takes items and adds them into the mapview.
	 *---------------------------------------------------------------------------------------------------------------------*/

	private class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom sets the marker's bounds so that its bottom centre sits on the
			// point.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate must run after each change so the overlay rereads size() and createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			// Called by populate with indexes from 0 to size() - 1.
			return (mOverlays.get(i));
		}

		@Override
		public int size() {
			return (mOverlays.size());
		}

	}

}
