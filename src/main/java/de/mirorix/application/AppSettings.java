/*
 * Reads and writes the app's sync settings in the default SharedPreferences of the stored
 * application context, through one shared instance. Whether a user is logged in depends only on
 * the "user_name" key, which this class never writes. The sync adapter writes a "sync_pending_"
 * flag and a "last_sync_" time per authority. getSyncStatusText folds these for a set of
 * authorities into one line of text.
 */
package de.mirorix.application;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.mirorix.alpregio.Oberdrautal.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** The app's settings in its default SharedPreferences, where the full app's login screen stores the user. **/
public class AppSettings {

	public static final String ACCOUNT_TYPE = "de.mirorix.alpregio.Oberdrautal";

	private static final AppSettings instance = new AppSettings();

	public static AppSettings getInstance() {
		return instance;
	}

	/**
	 * Looked up on every call through MyApplication.getAppContext, so it depends on
	 * MyApplication.onCreate having stored the context first.
	 */
	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	}

	public boolean isLoggedIn() {
		return preferences().getString("user_name", null) != null;
	}

	/**
	 * The account's name is the stored user name and its type is ACCOUNT_TYPE, so the account
	 * built here equals any other account built from the same pair.
	 */
	public Account getAccount() {
		return isLoggedIn() ? new Account(preferences().getString("user_name", null), ACCOUNT_TYPE) : null;
	}

	public String getServerUrl() {
		return preferences().getString("server_url", null);
	}

	public boolean isMobileSyncAllowed() {
		return preferences().getBoolean("mobile_sync", false);
	}

	public boolean isSyncForced() {
		return preferences().getBoolean("sync_forced", false);
	}

	public void setSyncForced(boolean forced) {
		preferences().edit().putBoolean("sync_forced", forced).apply();
	}

	public void setSyncPending(String authority, boolean pending) {
		preferences().edit().putBoolean("sync_pending_" + authority, pending).apply();
	}

	public void setLastSyncTime(String authority, long time) {
		preferences().edit().putLong("last_sync_" + authority, time).apply();
	}

	/**
	 * Tells that a sync is pending when any of the authorities is marked so, else the time of the oldest
	 * last sync among them, or that one of them was never synchronized.
	 */
	public String getSyncStatusText(Context context, List<String> authorities) {
		// Starts at Long.MAX_VALUE so the first authority's time always replaces it. A missing
		// time reads as 0, so one never-synced authority drives oldest to 0. Example: times 500
		// and 0 give 0 and the NochNichtSynchronisiert text. With an empty list, oldest stays
		// Long.MAX_VALUE and that value is formatted as the date.
		long oldest = Long.MAX_VALUE;
		for (String authority : authorities) {
			// A pending flag on any authority returns at once, before later authorities are read.
			if (preferences().getBoolean("sync_pending_" + authority, false)) {
				return context.getString(R.string.SynchronisierungAusstehend);
			}
			oldest = Math.min(oldest, preferences().getLong("last_sync_" + authority, 0));
		}
		if (oldest == 0) {
			return context.getString(R.string.NochNichtSynchronisiert);
		}
		return context.getString(R.string.ZuletztSynchronisiert,
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(oldest)));
	}
}
