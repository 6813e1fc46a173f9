package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * LocationsMap calculates the User's location and finds the user's nearby
 * stores. User can specify range which he wishes to see the nearby locations.
 * Once the nearby locations are found, locations are shown in the
 * Google Map. User can click on location on the Map to
 * view the details of the store.
 */

public class LocationsMap extends MapActivity implements LocationListener {

	private static final int TO_MILES = 69;
	private MapView mMapView;
	private LocationManager mLocMngr;
	private MyLocationOverlay mLocOverlay;
	private Location mCurrentLocation;
	private double mMaxDistance;
	private String orderingStoreCode;
	private ToggleButton select;
	Spinner spinner;
	private static int mPos;
	SharedPreferences pref;
	List<Store> mStoreLocs;

	private static final int TWO_MINUTES = 1000 * 60 * 2; // Two minutes

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
					.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		String distance = pref.getString("distance", null);
		mLocMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		initialUISetup();

		mMapView = (MapView) findViewById(R.id.map_view);
		List<Overlay> mapOverlays = mMapView.getOverlays();
		// Spinner for filtering the records by miles
		spinner = (Spinner) findViewById(R.id.distance_list);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.distance_array,
						R.layout.distance_filter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The preference holds the spinner position as a string, not the distance itself.
		if (distance != null)
			spinner.setSelection(Integer.valueOf(distance));
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// The selected item's text is the distance; text that is not a number falls back to 5.0.
		try {
			mMaxDistance = Double.valueOf(spinner.getItemAtPosition(
					spinner.getSelectedItemPosition()).toString());
		} catch (NumberFormatException ex) {
			mMaxDistance = 5.0;
		}

		mLocOverlay = new MyLocationOverlay(LocationsMap.this, mMapView);
		mLocOverlay.enableMyLocation();
		mapOverlays.add(mLocOverlay);

		mMapView.setBuiltInZoomControls(true);
		mMapView.getController().setZoom(15);

		// Updates arrive at most every 60000 ms with no minimum distance, and they only feed
		// mCurrentLocation.
		mLocMngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0,
				this);
	}

	private void initialUISetup() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.locations_map);
		Button btn = (Button) findViewById(R.id.accountbtn);
		btn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing Balance instance forward instead of stacking
				// a new one.
				startActivity(new Intent(LocationsMap.this, Balance.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

			}
		});

		Button btn1 = (Button) findViewById(R.id.locationbtn);
		btn1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				startActivity(new Intent(LocationsMap.this, LocationsList.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		Button btn2 = (Button) findViewById(R.id.homebtn);
		btn2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				startActivity(new Intent(LocationsMap.this, Home.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		Button btn3 = (Button) findViewById(R.id.embeddedbrowserbtn);
		String isBrowser = getString(R.bool.embedded_browser_enabled);
		// Boolean(String) is true only for "true", ignoring case; any other text skips the button
		// setup.
		Boolean isBrowserEnabled = new Boolean(isBrowser);
		if (isBrowserEnabled) {
			btn3.setVisibility(View.VISIBLE);
			btn3.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					URLValidation urlValidator = new URLValidation(LocationsMap.this);
					if (urlValidator.validateUrl()) {

						startActivity(new Intent(LocationsMap.this,
								EmbeddedBrowser.class)
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((mLocOverlay != null) && !mLocOverlay.isMyLocationEnabled()) {
			mLocOverlay.enableMyLocation();
		}
		// onPause removed the updates; registering the same listener again replaces the request.
		mLocMngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
		// Updating spinner from the preference
		if (pref.getString("distance", null) != null)
			spinner.setSelection(Integer.valueOf(pref.getString("distance",
					null)));
		refreshMap();
	}

	protected void onPause() {
		super.onPause();

		if ((mLocOverlay != null) && mLocOverlay.isMyLocationEnabled()) {
			mLocOverlay.disableMyLocation();
		}
		mLocMngr.removeUpdates(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The API object is saved so onCreate can restore AppUtil.sPxAPI when the activity is
		// recreated.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
				AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	private void changeLocation(Location location) {
		if (location != null) {
			// GeoPoint takes microdegrees as int, and the cast truncates; for example, 42.1234567
			// becomes 42123456.
			mMapView.getController().animateTo(
					new GeoPoint((int) (location.getLatitude() * 1E6),
							(int) (location.getLongitude() * 1E6)));
			new GetNearbyLocations(location).execute();
			// The span is in microdegrees and grows linearly with the chosen distance; for 5.0 it
			// is 1E6 / 69 * 5, about 72463.
			int span = (int) (1E6 / TO_MILES * mMaxDistance);
			mMapView.getController().zoomToSpan(span, span);
			mMapView.invalidate();
		}
	}

	/**
	 * Find fresh location fix by daisy chain out and comparing:
	 * 
	 * 1. mCurrentLocation 2. lastKnownLocation from the GPs Provider 3.
	 * lastKnownLocation from the Network Provider 4. Location from the
	 * MyLocationOverlay
	 * 
	 * Then select most recent and most accurate from the four in that order.
	 */
	private void refreshMap() {
		Location curLoc = null;

		// The network provider is read only when GPS is disabled, not when GPS is enabled but has
		// no last fix. The overlay fix is consulted only when both the stored fix and the provider
		// fix are null.
		if (mLocMngr
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			curLoc = mLocMngr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (mLocMngr
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			curLoc = mLocMngr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if ((mCurrentLocation != null) && (curLoc != null)) {
			// The stored fix is the candidate and the provider's last known fix is the current
			// best. The stored fix is replaced only when it does not beat that one. When curLoc is
			// null, the stored fix is kept as is.
			if (!isBetterLocation(mCurrentLocation, curLoc)) {
				mCurrentLocation = curLoc;
			}
		} else if ((mCurrentLocation == null) && (curLoc != null)) {
			mCurrentLocation = curLoc;
		} else if ((mCurrentLocation == null) && (curLoc == null)) {
			curLoc = mLocOverlay.getLastFix();
			// mCurrentLocation is null on this branch, so isBetterLocation(null, curLoc) always
			// returns false and any overlay fix is taken.
			if ((curLoc != null) && !isBetterLocation(mCurrentLocation, curLoc)) {
				mCurrentLocation = curLoc;
			}
		}

		if (mCurrentLocation == null) {
			Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
		} else {
			changeLocation(mCurrentLocation);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// This only stores the fix; the map moves on the next refreshMap, from onResume or a
		// spinner change.
		mCurrentLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/*
	 * Fetches the stores within the selected max distance and drops their pins on the map
	 */

	private class GetNearbyLocations extends
			AsyncTask<Location, Void, Object> {

		List<Overlay> mMapOverLays;
		List<Store> mLocations;
		private final Location mLocation;

		public GetNearbyLocations(Location location) {
			mMapOverLays = mMapView.getOverlays();
			mLocations = null;
			mLocation = location;
		}

		protected Object doInBackground(Location... params) {

			try {
				// mMaxDistance is read when the task runs, so it reflects the value at that moment
				// rather than at construction.
				mLocations = AppUtil.sPxAPI.nearbyLocations(LocationsMap.this,
						mLocation.getLatitude(), mLocation.getLongitude(),
						mMaxDistance, null);
			} catch (Exception ex) {
				// The exception is returned rather than thrown so onPostExecute can report it on
				// the UI thread.
				return ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result instanceof Exception) {
				Toast.makeText(
						LocationsMap.this,
						AppUtil.mapError(LocationsMap.this,
								((Exception) result).getMessage()),
						Toast.LENGTH_SHORT).show();
			} else {
				// A null or empty result clears the store pins and mStoreLocs; the my-location
				// overlay stays.
				if ((mLocations == null) || (mLocations.size() == 0)) {
					mStoreLocs = mLocations;
					mMapOverLays.clear();
					mMapOverLays.add(mLocOverlay);
					mMapView.postInvalidate();
				} else {
					// onTap resolves tapped pins against this list, so it must hold the same
					// stores as the pins added below.
					mStoreLocs = mLocations;
					Drawable d = LocationsMap.this.getResources().getDrawable(
							R.drawable.marker);

					// Clearing existing pins from map first then updating
					mMapOverLays.clear();
					mMapOverLays.add(mLocOverlay);

					MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(
							d, mMapView);
					for (Store location : mLocations) {

						itemizedOverlay.addOverlay(addLocation(location));
					}

					mMapOverLays.add(itemizedOverlay);
					mMapView.postInvalidate();
				}
			}
		}
	}

	private OverlayItem addLocation(Store location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// This uses the same microdegree conversion as changeLocation.
		GeoPoint point = new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6));
		return new OverlayItem(point, location.getName(),
				location.getCode());
	}

	/** Determines whether one Location reading is better than the current
     * Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else if (location == null) {
        	 isBetterLocation = false;
        } else {

        // Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        // TWO_MINUTES is 120000 ms. A fix exactly two minutes apart is not significant either
	        // way and falls through to the accuracy checks.
	        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	        boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetterLocation = true;
            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {

            // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
              
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
          
                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true;
                } else {
                    isBetterLocation = false;
                }
          }
       }
        return isBetterLocation;
       
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          // Two null providers count as the same provider.
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

	/**
	 * Description: Class that implements OnItemSelectedListener which listens
	 * on the spinner and drops the pins on the map
	 */
	private class MyOnItemSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			try {
				// The position is saved only when the item parses, so a non-numeric item is never
				// restored from preferences.
				mMaxDistance = Double.valueOf(parent.getItemAtPosition(pos)
						.toString());
				mPos = pos;
				/*
				 * Saving the spinner state to preference
				 */
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("distance", String.valueOf(mPos));
				editor.commit();

			} catch (NumberFormatException ex) {
				mMaxDistance = 5.0;
			}

			refreshMap();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class MyItemizedOverlay<item> extends
			ItemizedOverlay<OverlayItem> {

		private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
			// boundCenter places the marker's center on the store's point.
			super(boundCenter(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate() runs after each add so the overlay rereads size() and createItem() before
			// the items are drawn or tapped.
			populate();
		}

		@Override
		protected boolean onTap(int index) {
			OverlayItem mapOverlay = mOverlays.get(index);
			Store selLocation = null;
			if ((mStoreLocs == null) || (mStoreLocs.size() == 0)) {
				return true;
			}

			for (Store loc : mStoreLocs) {
				// Pins carry the store code as their snippet (see addLocation), so the first store
				// with that code wins.
				if (mapOverlay.getSnippet().equals(loc.getCode())) {
					selLocation = loc;
					break;
				}
			}

			if (selLocation != null) {
				Intent intent = new Intent(LocationsMap.this,
						LocationsDetails.class);
				Bundle bdl = new Bundle();
				bdl.putSerializable("store", selLocation);
				intent.putExtras(bdl);
				startActivity(intent);
			}
			// The tap is consumed even when no store matches.
			return true;
		}

		@Override
		protected OverlayItem createItem(int index) {
			return mOverlays.get(index);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}
	}

	/*
	 * Overridden this method to force the app to run in Portrait mode.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Web view client object to handle URL click in the web page.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Links load in this same WebView, and returning true keeps the URL from being handed
			// elsewhere.
			view.loadUrl(url);
			return true;
		}
	}

}
