/*
 * Exercises Home and the other tabbed screens with Robolectric, pressing buttons and reading the
 * intent each click starts. The pager test compares the page count with the promotional_images
 * array and checks that pages survive a recreate. The boudin test runs under the mcc999
 * configuration. The tab test signs jane in and walks the buttons of Home, EmbeddedBrowser,
 * LocationsList, LocationsMap and LocationsDetails. assertTabs takes alternating button ids and
 * activity classes.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Home's promotional pager, its boudin buttons, and the tab buttons of the tabbed screens. */
public class HomeTest extends StubServerTestBase {

	@Test
	public void showsOnePagePerPromotionalImageWithTheIndicator() {
		// The controller is kept so the same Home can be recreated later.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// There is one page for each entry in the promotional_images array.
		assertEquals(home.getResources().obtainTypedArray(R.array.promotional_images).length(),
				pager.getAdapter().getCount());
		// findViewById on the pager returns the first picture it finds; a non-null drawable means
		// an image was set.
		assertNotNull(((ImageView) pager.findViewById(R.id.promotional_picture)).getDrawable());
		// The indicator is bound to the pager: moving it turns the pages.
		((CirclePageIndicator) home.findViewById(R.id.indicator)).setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());

		// the pages that a recreated Home gets back still show their pictures
		controller.recreate();
		pager = (ViewPager) controller.get().findViewById(R.id.pager);
		// Every page the recreated pager holds must still have its picture.
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertNotNull(((ImageView) pager.getChildAt(i).findViewById(R.id.promotional_picture)).getDrawable());
		}
		assertEquals(3, pager.getChildCount()); // the three pages made before
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void boudinButtonsStartTheirTargets() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.site_button).performClick();
		Intent site = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://m.shop.example/"), site.getData());
		assertTabs(home, R.id.locations_button, LocationsList.class, R.id.order_button, LocationsMap.class,
				R.id.rewards_button, Balance.class);
	}

	@Test
	public void tabButtonsOpenTheirScreens() throws Exception {
		signIn("jane", "secret123");
		assertTabs(Robolectric.buildActivity(Home.class).setup().get(), R.id.accountbtn, Balance.class,
				R.id.locationbtn, LocationsList.class, R.id.embeddedbrowserbtn, EmbeddedBrowser.class);
		assertTabs(Robolectric.buildActivity(EmbeddedBrowser.class).setup().get(), R.id.accountbtn, Balance.class,
				R.id.homebtn, Home.class, R.id.locationbtn, LocationsList.class);
		assertTabs(Robolectric.buildActivity(LocationsList.class).setup().get(), R.id.accountbtn, Balance.class,
				R.id.mapbtn, LocationsMap.class, R.id.homebtn, Home.class, R.id.embeddedbrowserbtn, EmbeddedBrowser.class);
		assertTabs(Robolectric.buildActivity(LocationsMap.class).setup().get(), R.id.accountbtn, Balance.class,
				R.id.locationbtn, LocationsList.class, R.id.homebtn, Home.class,
				R.id.embeddedbrowserbtn, EmbeddedBrowser.class);
		// LocationsDetails is given Market Street, fetched from the stub server, as its store
		// extra.
		Intent details = new Intent(context, LocationsDetails.class)
				.putExtra("store", LocationsDetailsTest.marketStreet(context));
		assertTabs(Robolectric.buildActivity(LocationsDetails.class, details).setup().get(), R.id.accountbtn,
				Balance.class, R.id.locationbtn, LocationsList.class, R.id.homebtn, Home.class,
				R.id.embeddedbrowserbtn, EmbeddedBrowser.class);
	}

	/** Presses each (button id, screen) pair's button and checks that it started that screen. */
	private static void assertTabs(Activity activity, Object... buttonsAndScreens) {
		// Steps by two over (id, class) pairs; an odd-length argument list would fail when reading
		// the class for the last id.
		for (int i = 0; i < buttonsAndScreens.length; i += 2) {
			activity.findViewById((Integer) buttonsAndScreens[i]).performClick();
			Intent next = nextStarted(activity);
			// i / 2 numbers the pair in the failure message, so i of 4 reports button 2.
			assertEquals(activity.getClass().getSimpleName() + " button " + i / 2,
					((Class<?>) buttonsAndScreens[i + 1]).getName(), next.getComponent().getClassName());
		}
	}
}
