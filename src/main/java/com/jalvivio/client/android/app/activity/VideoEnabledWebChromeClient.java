package com.jalvivio.client.android.app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that plays a page's full-screen video: the normal layout is hidden and the
 * video view is shown in a separate layout until the page, or Back, ends full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	/**
	 * Told when full screen starts (true) and ends (false).
	 */
	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private final View mNonVideoLayout;
	private final ViewGroup mVideoLayout;
	private final View mLoadingView;
	private final WebView mWebView;
	private View mCustomView;
	private CustomViewCallback mCustomViewCallback;
	private ToggledFullscreenCallback mToggledFullscreenCallback;

	/**
	 * @param nonVideoLayout the layout hidden while a video is full screen
	 * @param videoLayout the (initially hidden) layout that receives the video view
	 * @param loadingView shown by the WebView while a video loads; may be null
	 * @param webView the page's WebView; may be null
	 */
	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
		mNonVideoLayout = nonVideoLayout;
		mVideoLayout = videoLayout;
		mLoadingView = loadingView;
		mWebView = webView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		mToggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (mCustomView != null) {
			// Already full screen: refuse the second view.
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		mCustomViewCallback = callback;
		mNonVideoLayout.setVisibility(View.INVISIBLE);
		mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoLayout.setVisibility(View.VISIBLE);
		if (mToggledFullscreenCallback != null) {
			mToggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		if (mCustomView == null) {
			return;
		}
		mVideoLayout.setVisibility(View.GONE);
		mVideoLayout.removeView(mCustomView);
		mNonVideoLayout.setVisibility(View.VISIBLE);
		CustomViewCallback callback = mCustomViewCallback;
		mCustomView = null;
		mCustomViewCallback = null;
		if (callback != null) {
			callback.onCustomViewHidden();
		}
		if (mWebView != null) {
			mWebView.requestFocus();
		}
		if (mToggledFullscreenCallback != null) {
			mToggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
			return mLoadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * Leaves full screen when a video is showing.
	 *
	 * @return true when Back was used to leave full screen, false when there was nothing to do
	 */
	public boolean onBackPressed() {
		if (mCustomView != null) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
