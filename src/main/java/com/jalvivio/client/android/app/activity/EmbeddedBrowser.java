/*
 * Shows a configured web page in a WebView that can play video full-screen, as one tab of the
 * app's bottom button bar. onCreate restores the shared API object and builds the UI and browser
 * only on HONEYCOMB or later, then starts LoadURL. LoadURL builds the URL on a background thread
 * and, on the UI thread, loads it in the WebView or, below the version gate, opens it in an
 * external browser and finishes. The other lifecycle methods pass pause and resume on to the
 * WebView, save the API object for recreation and tear the WebView down.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

public class EmbeddedBrowser extends Activity {
    private static final String TAG = "EmbeddedBrowser";
    /**
     * This screen's own tab button, set by initialUISetup.
     */
    private ToggleButton select;
    private WebView browser;
    Context mContext;
    ProgressBar pBar;
    private WebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * Version gate: below this level neither the layout nor the WebView is built, and LoadURL
     * opens the page externally instead.
     */
    private static final int MIN_SUPPORTED_VERSION = Build.VERSION_CODES.HONEYCOMB;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts back the API object saved by onSaveInstanceState into the static AppUtil.sPxAPI,
        // which LoadURL later reads for the card number and SSO token.
        if (savedInstanceState != null) {
            // restore state from state bundle
            if(savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            }
        }
        if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION){
            initialUISetup();
            setupBrowser();
        }
        // go get the URL and then use it
        new LoadURL().execute();
    }

    /**
     * Needs initialUISetup to have set the content view first, because every view here is looked
     * up with findViewById.
     */
    private void setupBrowser() {

        pBar = (ProgressBar) findViewById(R.id.progressBar1);

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript is off by default in a WebView, so it is turned on here before any page
        // loads.
        webView.getSettings().setJavaScriptEnabled(true);
        // Shows the progress bar from the start of each page load until it finishes.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                pBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                pBar.setVisibility(View.GONE);
            }
        });


        // The chrome client swaps between the normal layout and the video layout when a video
        // enters or leaves full-screen, showing a new ProgressBar while the video loads.
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
        View loadingView = new ProgressBar(this);
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Hide the status bar and keep the screen on while a video plays full-screen
                if (fullscreen)
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // OR-ing sets the two window flags and AND-ing with the complement in the else
                    // branch clears them, leaving all other flags as they were.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
                else
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

            }
        });
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Leaves full-screen video first; otherwise goes back in the page history, or closes the
     * activity when there is none. Below the version gate there is no browser, so it closes.
     */
    @Override
    public void onBackPressed()
    {
        if (webChromeClient == null || !webChromeClient.onBackPressed())
        {
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    public void initialUISetup(){
        // A window feature can only be requested before setContentView, so this call has to come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.embedded_browser);
        final Button embeddedBrowserButton = (Button) findViewById(R.id.embeddedbrowserbtn);
        embeddedBrowserButton.setVisibility(View.VISIBLE);
        select = (ToggleButton) findViewById(R.id.embeddedbrowserbtn);
        // Pressed and not clickable, the button shows which tab is current and tapping it does
        // nothing.
        select.setPressed(true);
        select.setClickable(false);
        final Button accountButton = (Button) findViewById(R.id.accountbtn);
        accountButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(final View v) {
                startActivity(new Intent(EmbeddedBrowser.this, Balance.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                // Each tab button finishes this activity after starting the other screen, so a
                // later visit builds a new browser.
                finish();

            }
        });
        final Button homeButton = (Button) findViewById(R.id.homebtn);
        homeButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(final View v) {
                startActivity(new Intent(EmbeddedBrowser.this, Home.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();

            }
        });

        final Button locationButton = (Button) findViewById(R.id.locationbtn);
        locationButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(final View v) {
                startActivity(new Intent(EmbeddedBrowser.this, LocationsList.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the shared API object so that onCreate can restore it if the activity is
        // recreated.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }

    /**
     * Lock the application into a single layout.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * On Resume actions.
     */
    @Override
    public void onResume() {
        super.onResume();
        try
        {
            // Forwards the resume to the WebView and then starts a new LoadURL, so the page is
            // rebuilt and loaded again each time the screen returns; any exception is logged.
            webView.onResume();

            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView, (Object[])null);

            // go get the URL and then use it
            new LoadURL().execute();
        } catch (Exception e)
        {
            Log.e("EmbeddedBrowser.onResume", e.getMessage(), e);
        }
    }

    /**
     * On pause actions.
     */
    @Override
    public void onPause() {
        super.onPause();
        try
        {
            webView.onPause();

            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView, (Object[])null);

            // Only when the activity is really closing, not merely paused, is the current page
            // replaced by loading an empty URL.
            if (isFinishing())
            {
                webView.loadUrl("");
            }
        } catch (Exception e)
        {
            Log.e("EmbeddedBrowser.onPause", e.getMessage(), e);
        }
    }
    @Override
    public void onDestroy() {
        if (webView != null)
        {
            // The WebView is taken out of its parent layout before destroy is called on it.
            ViewGroup parent = (ViewGroup)webView.getParent();
            if (parent != null)
            {
                parent.removeView(webView);
            }
            webView.destroy();
        }

        super.onDestroy();
    }
    /**
     * Builds the URL off the UI thread, since the SSO token call runs there, and uses it on the UI
     * thread.
     */
    private class LoadURL extends AsyncTask<Void, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Check for network connectivity before executing
            if (!AppUtil.isConnected(EmbeddedBrowser.this)) {
                AppUtil.notConnectedToast(EmbeddedBrowser.this);
                // Cancelling before the work starts means onPostExecute is not called, so no page
                // is loaded.
                cancel(true);
            }
        }

        @Override
        protected Object doInBackground(final Void... params) {

            String urlString;
            try {
                // get the url from the string resource
                urlString = getString(R.string.embedded_browser_url);
                final String ssoEnabled = getString(R.bool.is_sso_configured);
                // Boolean(String) is true only for the text "true" in any case; any other resource
                // text turns SSO off.
                final Boolean ssoCheck = new Boolean(ssoEnabled);
                Log.d("EmbeddedBrowserLoadURL.doInBackground","url: "+urlString+"\nssoEnabled: "+ssoCheck);
                if(ssoCheck){
                    // fill the $OAUTH and $PCN placeholders with an SSO token and the printed card number
                    final String cardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
                    String accessToken = AppUtil.sPxAPI.ssoAccessToken(EmbeddedBrowser.this
                            , cardNumber
                            , getString(R.string.sso_client_id)
                            , getString(R.string.sso_client_secret));
                    // Example: a template ending ?t=$OAUTH&c=$PCN, with token abc and card 1234,
                    // becomes ?t=abc&c=1234.
                    urlString = urlString.replace("$OAUTH", accessToken)
                            .replace("$PCN", cardNumber);
                }
            } catch (Exception e) {
                Log.e("EmbeddedBrowser.LoadURL.doInBackground", e.getMessage(), e);
                // Any failure while reading resources or fetching the token gives an empty URL,
                // which onPostExecute reports with a toast.
                urlString = "";
            }
            return urlString;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String url = "";
            // doInBackground only returns a String, so this check is the path a failure takes: the
            // toast is shown and the empty URL is still loaded.
            if( result == null || (result instanceof String && ((String)result).isEmpty())){
                Log.e("EmbeddedBrowserLoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");
                Toast.makeText(EmbeddedBrowser.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
            }

            if(result instanceof String){
                url = (String)result;
            }else{
                Log.e("EmbeddedBrowser.LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
                Toast.makeText(EmbeddedBrowser.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
            }
            if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION){


                webView.loadUrl(url);

            }else{

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(browserIntent);

                finish();

            }

        }

    }

}
