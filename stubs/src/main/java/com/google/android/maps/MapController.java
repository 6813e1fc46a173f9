// Stand-in for the device's Maps add-on, written for this project so its screens run without it
// (no tiles, no drawing beyond what a View does).

package com.google.android.maps;

public class MapController {

	private GeoPoint mCenter;
	private int mZoom;
	private int mLatSpanE6;
	private int mLonSpanE6;

	MapController() {
	}

	public void animateTo(GeoPoint point) {
		mCenter = point;
	}

	public void setZoom(int zoomLevel) {
		mZoom = zoomLevel;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mLatSpanE6 = latSpanE6;
		mLonSpanE6 = lonSpanE6;
	}

	public GeoPoint getCenter() {
		return mCenter;
	}

	public int getZoom() {
		return mZoom;
	}

	public int getLatSpanE6() {
		return mLatSpanE6;
	}

	public int getLonSpanE6() {
		return mLonSpanE6;
	}
}
