/*
 * Runs LocationsMap against the stub server with jane signed in. It checks the overlays on the map
 * view, the intent a pin tap starts, the location-update listener across pause and resume, and the
 * toast shown when there is no fix. The distance preference is seeded as "2", the value the list
 * screen stores for 10 miles, so the map opens at that range.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** One pin per nearby store, a pin tap to the details, and no location. */
public class LocationsMapTest extends StubServerTestBase {

	@Test
	public void putsOnePinPerNearbyStoreAndATapOpensItsDetails() throws Exception {
		signIn("jane", "secret123");
		LocationsListTest.hereNow(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("distance", "2").commit(); // 10 miles
		ActivityController<LocationsMap> controller = Robolectric.buildActivity(LocationsMap.class).setup();
		LocationsMap map = controller.get();
		idle();
		List<ItemizedOverlay<?>> pins = new ArrayList<ItemizedOverlay<?>>();
		// Picks the ItemizedOverlay instances out of all overlays; the my-location overlay is left
		// out, and every store pin sits in the single itemized overlay.
		for (Overlay overlay : ((MapView) map.findViewById(R.id.map_view)).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				pins.add((ItemizedOverlay<?>) overlay);
			}
		}
		assertEquals(1, pins.size());
		// Three stores are in range, as on the list at the same distance. Tapping index 2 opens
		// Oakland.
		assertEquals(3, pins.get(0).size());

		pins.get(0).tap(2);
		Intent details = nextStarted(map);
		assertEquals(LocationsDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Oakland", ((Store) details.getSerializableExtra("store")).getName());

		// in Sacramento no store is within 5 miles: the old pins go, the my-location overlay stays
		LocationsListTest.fixAt(context, 38.5816, -121.4944);
		((Spinner) map.findViewById(R.id.distance_list)).setSelection(1);
		// After the new fix and the smaller distance, the reload removes the pin overlay entirely
		// rather than leaving it empty.
		idle();
		assertEquals(List.of(MyLocationOverlay.class), ((MapView) map.findViewById(R.id.map_view)).getOverlays()
				.stream().map(Object::getClass).toList());

		// location updates stop while the map is away and start again when it returns
		ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		controller.pause();
		// Pausing removes every location listener; resuming registers the activity itself as the
		// only one.
		assertEquals(0, locations.getLocationUpdateListeners().size());
		controller.resume();
		assertEquals(List.of(map), new ArrayList<Object>(locations.getLocationUpdateListeners()));
	}

	@Test
	public void toastsNoLocationWithoutOne() throws Exception {
		signIn("jane", "secret123");
		Robolectric.buildActivity(LocationsMap.class).setup();
		// No last known location was set, so building the map shows the no_location toast, without
		// any idle.
		assertEquals(context.getString(R.string.no_location), lastToast());
	}
}
