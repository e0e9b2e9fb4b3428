// Stand-in for the AdX ad-tracking SDK: the device id is ANDROID_ID, the referral is the install referrer kept in the app's preferences.
package com.AdX.tag;

import android.content.Context;
import android.provider.Settings;

public class AdXConnect {

	private static final String PREFS = "AdXConnect";
	private static final String REFERRAL = "referral";

	public static AdXConnect getAdXConnectInstance(Context context, boolean launch, int logLevel) {
		return new AdXConnect();
	}

	public static String getAdXReferral(Context context, int logLevel) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REFERRAL, "");
	}

	public static String getAdXDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
