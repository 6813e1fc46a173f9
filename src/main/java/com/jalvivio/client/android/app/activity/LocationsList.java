/*
 * An Android screen that lists nearby stores by name and distance, filtered by a radius chosen in
 * a spinner. A location comes from the best known fix, or from GPS and network listeners when that
 * fix is too old. It is passed with maxDistance to AppUtil.sPxAPI.nearbyLocations. The resulting
 * Store list becomes one row map per store in groupData, shown through mAdapter, and mStores keeps
 * the same list so a clicked row can be mapped back to its Store. The spinner position is saved in
 * preferences under "distance" and restored in onResume. A new selection clears the rows and
 * reloads them through GetNearbyLocations.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays nearby store locations.
 */
public class LocationsList extends ListActivity {
    /**
     * Keys of each row map; the adapter binds NAME to location_name and DISTANCE to
     * location_distance.
     */
    private static final String NAME = "NAME";
    private static final String DISTANCE = "DISTANCE";
    /**
     * The adapter holds this same list, so rows are changed in place and the adapter is then
     * notified.
     */
    private final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    private SimpleAdapter mAdapter;
    /**
     * Its positions match the rows so a click can find its Store; it is assigned only from a
     * location fix or a finished GetNearbyLocations task.
     */
    private List<Store> mStores;
    private Location lastLocation;
    private LocationManager locationManager;
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * Radius for every nearbyLocations call, parsed from the selected spinner text; it is static,
     * so it is shared by all instances and stays 0.0 until some selection parses.
     */
    private static double maxDistance;
    Spinner spinner;
    /**
     * Last selected spinner position, also written to preferences as a string under "distance".
     */
    private static int mPos;
    private ToggleButton select;
    SharedPreferences pref;

    /**
     * Configure and initialize buttons.
     * 
     */
    private void initialUISetup() {
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.locations_list );

        Button btn = (Button) findViewById( R.id.accountbtn );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivity( new Intent( LocationsList.this, Balance.class )
                        .addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
            }
        } );

        Button btn1 = (Button) findViewById( R.id.mapbtn );
        btn1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivity( new Intent( LocationsList.this, LocationsMap.class )
                        .addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
            }
        } );

        // The tab for this screen is shown pressed and cannot be clicked; onPause, onResume and
        // each selection set the pressed state again.
        select = (ToggleButton) findViewById( R.id.locationbtn );
        select.setPressed( true );
        select.setClickable( false );

        Button btn2 = (Button) findViewById( R.id.homebtn );
        btn2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivity( new Intent( LocationsList.this, Home.class)
                        .addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
            }
        } );

        Button btn3 = (Button) findViewById(R.id.embeddedbrowserbtn);
        // The bool resource is read as text; new Boolean(String) is true only for "true" ignoring
        // case, and otherwise the button gets no listener and keeps its layout visibility.
        String isBrowser = getString(R.bool.embedded_browser_enabled);
        Boolean isBrowserEnabled = new Boolean(isBrowser);
        if(isBrowserEnabled) {
            btn3.setVisibility(View.VISIBLE);
            btn3.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    URLValidation urlValidator = new URLValidation(LocationsList.this);
                    // The browser opens only when validateUrl returns true.
                    if(urlValidator.validateUrl()) {
                        startActivity( new Intent( LocationsList.this, EmbeddedBrowser.class )
                                .addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
                    }
                }
            } );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Restores the API object stored by onSaveInstanceState when the activity is rebuilt from
        // saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey( IntentExtraKeys.PXCONTEXT_EXTRA ) ) {
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA );
        }
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        initialUISetup();

        // Initialize when we do not have data yet.
        lastLocation = null;

        mAdapter = new SimpleAdapter( this, groupData, R.layout.location_item, new String[] { NAME,
                DISTANCE }, new int[] { R.id.location_name, R.id.location_distance } );
        setListAdapter( mAdapter );

        spinner = (Spinner) findViewById(R.id.distance_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.distance_array,
              R.layout.distance_filter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A Spinner reports its initial selection once it is laid out, so this listener also runs
        // on first display. Once there is a location it clears groupData, including any placeholder
        // row, and starts a lookup; until then the placeholder row stays.
        spinner.setOnItemSelectedListener( new MyOnItemSelectedListener() );

        locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        lastLocation = AppUtil.getBestLocation( this, locationManager );
        gpsLocationListener = createListener();
        // A zero minimum time and distance deliver the next fix at once; the listener removes
        // itself on that first fix.
        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener );

        // A stale fix is dropped, and both GPS and network are asked for a fresh one; whichever
        // answers first removes both listeners.
        if ( AppUtil.locationTooOld( lastLocation ) ) {
            lastLocation = null;
            // Requesting again with the same listener replaces its earlier registration rather
            // than adding a second one.
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0,
                    gpsLocationListener );
            networkLocationListener = createListener();
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0,
                    networkLocationListener );

            // add placeholder
            final Map<String, String> curGroupMap = new HashMap<String, String>();
            groupData.add( curGroupMap );
            curGroupMap.put( NAME, getString( R.string.waiting_for_location_text ) );
            curGroupMap.put( DISTANCE, "" );
            mAdapter.notifyDataSetChanged();
        } else {
            // Runs the lookup on the UI thread; on an exception or an empty result the listeners
            // are removed and the list stays empty. mStores is not set here.
            List<Store> locs = null;
            try {
                locs = AppUtil.sPxAPI.nearbyLocations( this, lastLocation.getLatitude(),
                        lastLocation.getLongitude(), maxDistance, null);
            } catch ( Exception e ) {
                unregisterLocationListeners();
                return;
            }
            unregisterLocationListeners();
            if ( locs == null || locs.size() == 0 ) {
                return;
            }
            fillData( locs );
        }
    }

    /**
     * Appends one row per store without notifying; only an empty or null input notifies, so
     * callers that pass stores call notifyDataSetChanged themselves.
     */
    private void fillData( List<Store> locs ) {
        if ( locs == null || locs.size() == 0 ) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        for ( Store l : locs ) {
            addLocation( l );
        }
    }

    private LocationListener createListener() {
        LocationListener locationListener = new LocationListener() {
            /**
             * Requests list of nearby locations and refreshes the list with them.
             */
            public void onLocationChanged( final Location location ) {
                // Removing both listeners first means only one lookup runs per fix, even if the
                // other provider also answers.
                unregisterLocationListeners();
                lastLocation = location;
                AppUtil.updateMyLocation( getApplicationContext(), lastLocation.getLatitude(),
                        lastLocation.getLongitude() );
                
                List<Store> locs = null;
                try {
                    locs = AppUtil.sPxAPI.nearbyLocations( LocationsList.this, lastLocation.getLatitude(),
                            lastLocation.getLongitude(), maxDistance, null);
                } catch ( Exception e ) {
                    // The listeners are already gone, so on failure the waiting row stays and no
                    // retry happens.
                    return;
                }
                // The stores near the fix replace the rows, the waiting row included.
                	mStores = locs;
                	groupData.clear();
                	fillData( locs );
                	mAdapter.notifyDataSetChanged();
            }

            public void onProviderDisabled( String provider ) {
            }

            public void onProviderEnabled( String provider ) {
            }

            public void onStatusChanged( String provider, int status, Bundle extras ) {
            }
        };
        return locationListener;
    }
    
    
    private void addLocation( Store l ) {
        final Map<String, String> curGroupMap = new HashMap<String, String>();
        groupData.add( curGroupMap );
        curGroupMap.put( NAME, l.getName() );
        // Distance text comes from AppUtil.formatDistance applied to the store's distance.
        curGroupMap.put( DISTANCE, AppUtil.formatDistance( l.getDistance() ) );
    }

    /**
     * Each listener is set to null after removal, so repeated calls, such as onPause after a fix,
     * do nothing more.
     */
    private void unregisterLocationListeners() {
        if ( locationManager != null ) {
            if ( gpsLocationListener != null ) {
                locationManager.removeUpdates( gpsLocationListener );
                gpsLocationListener = null;
            }
            if ( networkLocationListener != null ) {
                locationManager.removeUpdates( networkLocationListener );
                networkLocationListener = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        select.setPressed( true );
        // Nothing in onResume registers the listeners again.
        unregisterLocationListeners();
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {
        if ( mStores == null ) {
            return;
        }
        // Rows and mStores are built from the same list in order, so the row position indexes the
        // store directly.
        final Store store = mStores.get( position );
        // The newest known location is preferred. lastLocation is used only when there is none.
        Location location = AppUtil.getMyLastLocation(this);
        if(location == null) {
         location = lastLocation;
        }
        final Intent intent = new Intent(this, LocationsDetails.class);
        Bundle extras = new Bundle();
        extras.putSerializable( "store", store );
        extras.putDouble( "last_location_long", location.getLongitude());
        extras.putDouble( "last_location_lat", location.getLatitude() );
        intent.putExtras( extras );
        startActivity( intent );	
}

    /**
     * Saves the shared API object so onCreate can put it back into AppUtil.sPxAPI.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable( IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI );
        super.onSaveInstanceState( outState );
    }

    /**
     * 
     * Disables the orientation change.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // Each configuration change asks for portrait orientation again.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }

    @Override
    public void onResume() {
        super.onResume();

        // The saved position is parsed back from its string form; setSelection fires the selection
        // listener when the position changes, which saves it again and reloads the list.
        if((pref.getString( "distance", null )) != null){
        	spinner.setSelection(Integer.valueOf((pref.getString( "distance", null ))));
        }
        select.setPressed( true );
    }
    /*
     * get the nearby location for corresponding distance selected.
     *
     */
    private class GetNearbyLocations extends AsyncTask< Location, Void, Object > {
        /**
         * Written by doInBackground on a worker thread and read by onPostExecute on the UI thread.
         */
        List< Store > mLocations = null;
        private final Location mLocation;

        public GetNearbyLocations( Location location ) {
            mLocation=location;
        }

        @Override
        protected Object doInBackground( Location... params ) {
            try {
                mLocations = AppUtil.sPxAPI.nearbyLocations( LocationsList.this, mLocation.getLatitude(),
                        mLocation.getLongitude(), maxDistance, null );
            }
            catch ( Exception e ) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute( result );
            // On failure or an empty result the rows stay cleared and mStores keeps its previous
            // list.
            if ( ! (result instanceof Exception) && mLocations != null && mLocations.size() != 0 ) {
                mStores = mLocations;
                fillData( mLocations );
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected( AdapterView<?> parent, View view, int pos, long id ) {
            Location l = AppUtil.getMyLastLocation(LocationsList.this);
            mPos = pos;
            // The position is written with commit so onResume can read it back.
            final SharedPreferences.Editor edit = pref.edit();
            edit.putString("distance", String.valueOf(mPos));
            edit.commit();
            select.setPressed( true );
            if( l == null ) {
                l = lastLocation;
            }
            try {
                // Spinner text such as "5" becomes 5.0; text that is not a number leaves
                // maxDistance at its previous value.
                maxDistance = Double.valueOf( parent.getItemAtPosition( pos ).toString() );
            }catch(NumberFormatException e){
            }
            // Without any location the waiting row stays and no lookup is made.
            if ( l == null ) {
                return;
            }
            // Old rows are removed before the async lookup so they do not appear under the new
            // radius; new rows are appended when the task finishes.
            groupData.clear();
            mAdapter.notifyDataSetChanged();
            try {
                new GetNearbyLocations( l ).execute();
            }catch(Exception e){
            }
        }

        public void onNothingSelected( AdapterView<?> parent ) {
        }
    }

   
}
