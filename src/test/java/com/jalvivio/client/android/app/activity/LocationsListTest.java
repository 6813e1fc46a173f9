package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Nearby stores by the picked distance, the waiting row, and a tap to the details. */
public class LocationsListTest extends StubServerTestBase {

	/** Gives the GPS provider a fresh last known fix at the seed's user position. */
	static void hereNow(Context context) {
		fixAt(context, 37.7749, -122.4194);
	}

	/** Gives the GPS provider a fresh last known fix there and returns it. */
	static Location fixAt(Context context, double latitude, double longitude) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		return here;
	}

	@Test
	public void listsStoresWithinThePickedDistanceNearestFirst() throws Exception {
		signIn("jane", "secret123");
		// an older saved fix at Lake Merritt loses to the device's newer one
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_location_lat", "37.8020")
				.putString("last_location_long", "-122.2600").putLong("last_location_time", System.currentTimeMillis() - 60000).commit();
		hereNow(context);
		LocationsList screen = Robolectric.buildActivity(LocationsList.class).setup().get();
		idle();
		assertEquals(List.of("Market Street 0.3 mi"), rows(screen));

		((Spinner) screen.findViewById(R.id.distance_list)).setSelection(2); // 10 miles
		idle();
		assertEquals(List.of("Market Street 0.3 mi", "Mission 1.1 mi", "Oakland 8.3 mi"), rows(screen));
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(context).getString("distance", null));

		shadowOf(screen.getListView()).performItemClick(1);
		Intent details = nextStarted(screen);
		assertEquals(LocationsDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("102", ((Store) details.getSerializableExtra("store")).getCode());

		// A new list screen starts at the kept distance.
		LocationsList again = Robolectric.buildActivity(LocationsList.class).setup().get();
		idle();
		assertEquals(3, rows(again).size());
	}

	@Test
	public void showsTheWaitingRowWithoutARecentLocationThenTheStoresNearTheFixThatArrives() throws Exception {
		signIn("jane", "secret123");
		LocationsList screen = Robolectric.buildActivity(LocationsList.class).setup().get();
		idle();
		assertEquals(List.of(context.getString(R.string.waiting_for_location_text)), rows(screen));

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fixAt(context, 37.3352, -121.8811)); // downtown San Jose
		idle();
		assertEquals(List.of("San Jose 0.4 mi"), rows(screen));
		shadowOf(screen.getListView()).performItemClick(0);
		assertEquals("104", ((Store) nextStarted(screen).getSerializableExtra("store")).getCode());
	}

	/** The rows as shown: name and distance. */
	private static List<String> rows(LocationsList screen) {
		ListView list = screen.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(screenText(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
		}
		return rows;
	}
}
