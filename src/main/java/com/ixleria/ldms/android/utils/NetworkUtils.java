/*
 * Reports whether Wi-Fi or mobile data is connected by asking the ConnectivityManager for the
 * network of a given type.
 */
package com.ixleria.ldms.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * Wi-Fi is checked first; mobile data is queried only when Wi-Fi is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return isWiFiAvailable(context) || isMobileDataAvailable(context);
	}

	public static boolean isWiFiAvailable(Context context) {
		return isNetworkAvailable(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileDataAvailable(Context context) {
		return isNetworkAvailable(context, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Check whether preferred network type is connected.
	 * @param context
	 * @param networkType
	 * @return true if network is connected and false otherwise
	 */
	public static boolean isNetworkAvailable(Context context, int networkType) {
		// Stays false when the connectivity service or the info for that type is missing, so an
		// unknown type counts as unavailable.
		boolean isAvailable = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getNetworkInfo(networkType);
			isAvailable = (info != null && info.isConnected());
		}
		return isAvailable;
	}

}
