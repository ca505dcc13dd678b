/*
 * Answers from the system's active network through the stored application context. Online means
 * connected, and Wi-Fi also requires the type TYPE_WIFI. No active network counts as offline for
 * both checks.
 */
package de.mirorix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.mirorix.application.MyApplication;

public class NetworkState {

	public static boolean isOnline() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) MyApplication.getAppContext().getSystemService(
			Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
