package com.jalvivio.client.android.app;

/**
 * Holds one permission name string used for the app's C2D messaging.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.jalvivio.client.android.app.andysfrozencustard.permission.C2D_MESSAGE";
	}
}
