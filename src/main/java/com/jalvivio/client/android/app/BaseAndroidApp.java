/*
 * Application subclass that logs its start and end and keeps the application context in a static
 * field. At startup it also checks the package's signing certificates to set a global debug flag.
 */
package com.jalvivio.client.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.util.Log;

public class BaseAndroidApp extends Application {

	//! Application-specific constants
	private static final String TAG = "BaseAndroidApp";
	/**
	 * Filled only in onCreate, so getAppContext returns null before the application has been
	 * created.
	 */
	private static Context context;

	public static boolean isDebugBuild = false;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "Starting");

		context = getApplicationContext();

		Log.i(TAG, "My Application onCreate");

		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(),PackageManager.GET_SIGNATURES);
			// Checks every signature, and one match is enough to set the flag. If the package
			// lookup fails, the error is logged and the flag keeps its false default.
			for (int i=0; i<info.signatures.length; i++)
			{
				Signature signature = info.signatures[i];
				Log.d("AppSigHash", "" + signature.hashCode());
				// a known signing certificate marks a debug build
				if (signature.hashCode() == 16176627) { isDebugBuild = true; }
			}
		} catch (NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}

	}

	@Override
	public void onTerminate()
	{
		Log.i(TAG, "Terminating");
	}

	public static Context getAppContext() {
		return BaseAndroidApp.context;
	}
}
