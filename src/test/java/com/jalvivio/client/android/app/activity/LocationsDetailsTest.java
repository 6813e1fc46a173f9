/*
 * Opens LocationsDetails for Market Street, store 101 as the stub server returns it for the
 * position 37.7749, -122.4194. It checks the check-in result dialogs, the address text with its
 * phone link, and the buttons that start directions, a call and web pages. Dialogs are read from
 * ShadowDialog's latest dialog and dismissed after each check, and started intents are taken in
 * order with nextStarted. Other test stores are made by fetching marketStreet again and changing a
 * field such as the code or phone.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StubServerTestBase;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A store's details, check-in and its actions. */
public class LocationsDetailsTest extends StubServerTestBase {

	/** Store 101 as the server lists it. */
	static Store marketStreet(Context context) throws Exception {
		// Builds a fresh API object, asks for locations within 1.0 of the point and takes the
		// first result, which these tests treat as Market Street with code 101.
		return AppUtil.makeJalvivioAPI(context).nearbyLocations(context, 37.7749, -122.4194, 1.0, null).get(0);
	}

	/**
	 * The Store travels as an intent extra under "store", which LocationsListTest reads back with
	 * getSerializableExtra.
	 */
	private LocationsDetails open(Store store) {
		return Robolectric.buildActivity(LocationsDetails.class,
				new Intent(context, LocationsDetails.class).putExtra("store", store)).setup().get();
	}

	@Test
	public void checkInShowsSuccessThenAlreadyCheckedInAndServerErrors() throws Exception {
		signIn("jane", "secret123");
		LocationsDetails screen = open(marketStreet(context));
		screen.findViewById(R.id.location_details_checkin_btn).performClick();
		idle();
		// The short number comes from the check-in the server recorded under card/store, so the
		// expected text does not depend on its value.
		String shortNumber = server.checkIns.get("6001000000000001/101").getString("shortCardNumber");
		assertDialog(context.getString(R.string.success_dialog_title),
				"Your short card number is " + shortNumber + "\u00A0(expires in\u00A029 minutes)");

		// A second check-in at the same store gives the already-checked-in title with the same
		// short number.
		screen.findViewById(R.id.location_details_checkin_btn).performClick();
		idle();
		assertDialog(context.getString(R.string.already_checked_in_title),
				"Your short card number is " + shortNumber + "\u00A0(expires in\u00A029 minutes)");

		Store unknown = marketStreet(context);
		unknown.setCode("999");
		open(unknown).findViewById(R.id.location_details_checkin_btn).performClick();
		idle();
		// Code 999 is unknown to the server, so the error dialog shows the server's not_found
		// detail.
		assertDialog(context.getString(R.string.error_dialog_title), "not_found");

		// a reply that comes after the screen was left shows nothing
		ActivityController<LocationsDetails> left = Robolectric.buildActivity(LocationsDetails.class,
				new Intent(context, LocationsDetails.class).putExtra("store", unknown)).setup();
		// Counts the dialogs shown before the click. The activity is destroyed before idle
		// delivers the reply, so the count must not change.
		int shown = ShadowDialog.getShownDialogs().size();
		left.get().findViewById(R.id.location_details_checkin_btn).performClick();
		left.pause().stop().destroy();
		idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static void assertDialog(String title, String detail) {
		// The dialog is dismissed at the end, so the next check-in's dialog becomes the latest
		// one.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) d.findViewById(R.id.result_title)).getText().toString());
		assertEquals(detail, ((TextView) d.findViewById(R.id.result_detail)).getText().toString());
		d.dismiss();
	}

	@Test
	public void showsAddressWithPhoneLinkAndOpensDirectionsCallAndPages() throws Exception {
		signIn("jane", "secret123");
		LocationsListTest.hereNow(context); // the device's fix, none saved
		Store store = marketStreet(context);
		LocationsDetails screen = open(store);
		TextView description = (TextView) screen.findViewById(R.id.location_description_textview);
		Spanned text = (Spanned) description.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Only the phone number is a link: one ClickableSpan covering exactly the formatted
		// number.
		assertEquals(1, links.length);
		assertEquals("(415) 555-0101", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		links[0].onClick(description);
		// Intents are compared through toUri(0) strings, because Intent does not define value
		// equality.
		assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4155550101")).toUri(0), nextStarted(screen).toUri(0));

		// a phone that does not stand in the formatted address as written still shows the address
		Store abroad = marketStreet(context);
		abroad.getAddress().setPhone("+33 1 23 45 67 89 ");
		// The expected text is whatever formatLocationInformation gives for the store, so this
		// checks the screen shows that text.
		assertEquals(AppUtil.formatLocationInformation(context, abroad, null, true),
				((TextView) open(abroad).findViewById(R.id.location_description_textview)).getText().toString());

		screen.findViewById(R.id.location_details_directions_btn).performClick();
		// saddr is the device fix set by hereNow, and daddr is the store's own coordinates.
		assertEquals("http://maps.google.com/maps?saddr=37.7749,-122.4194&daddr=" + store.getLatitude() + ","
				+ store.getLongitude(), nextStarted(screen).getDataString());

		screen.findViewById(R.id.location_details_call_btn).performClick();
		assertEquals("tel:4155550101", nextStarted(screen).getDataString());
		// With phone type NONE, the call button starts nothing.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		screen.findViewById(R.id.location_details_call_btn).performClick();
		assertNull(nextStarted(screen));

		// pages[i] and urls[i] are paired by index; each button opens its URL string resource in a
		// VIEW intent.
		int[] pages = { R.id.location_details_menu_btn, R.id.location_details_reservation_btn,
				R.id.location_details_order_btn };
		int[] urls = { R.string.menu_url, R.string.reservation_url, R.string.orderonline_url };
		for (int i = 0; i < pages.length; i++) {
			screen.findViewById(pages[i]).performClick();
			Intent page = nextStarted(screen);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(context.getString(urls[i]), page.getDataString());
		}
	}
}
