/*
 * Gives the Robolectric tests their shared setup: the authorities and content URIs of the tour and
 * basket providers, and the account that matches a logged-in user. Its helpers fake a login
 * together with a network, run a sync through a service's binder as the framework would, and
 * flatten query results into strings. Every helper works on the Robolectric application, whose
 * state lasts for one test.
 */
package de.mirorix.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import de.mirorix.application.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the settings that the full app's login screen leaves, and sync runs. **/
class Host {

	static final String TOURS = "de.mirorix.alpregio.Oberdrautal.mytourscontentprovider";
	static final String BASKET = "de.mirorix.alpregio.Oberdrautal.basketcontentprovider";
	static final String TOUR_URI = "content://" + TOURS + "/tour";
	static final String BASKET_URI = "content://" + BASKET + "/basket";
	/**
	 * Its name must equal the user_name that logIn stores, so that AppSettings.getAccount returns
	 * an equal account.
	 */
	static final Account ACCOUNT = new Account("anna", AppSettings.ACCOUNT_TYPE);

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores the user as the full app's login screen would, the web server's address, and the network. **/
	static void logIn(String serverUrl, int networkType) {
		// commit writes synchronously, so the settings are in place before the caller goes on.
		settings().edit().putString("user_name", ACCOUNT.name).putString("server_url", serverUrl).commit();
		// The fake network is connected with the given type, such as TYPE_WIFI or TYPE_MOBILE,
		// which is what NetworkState reads.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs a sync as the framework does: binds the sync service and starts a sync on its adapter. **/
	static SyncResult sync(Class<? extends Service> service, String authority, Bundle extras) throws Exception {
		// Sets the calling uid to the system's, as when the framework itself calls the sync
		// adapter.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		// Capacity 1, since only the single onFinished result is expected.
		BlockingQueue<SyncResult> finished = new ArrayBlockingQueue<>(1);
		// startSync runs onPerformSync on the adapter's own thread, so the result arrives through
		// onFinished rather than as a return value.
		ISyncAdapter.Stub.asInterface(Robolectric.setupService(service).onBind(null)).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				finished.add(result);
			}
		}, authority, ACCOUNT, extras);
		// Waits at most 10 seconds; poll returns null if no result comes in time.
		return finished.poll(10, TimeUnit.SECONDS);
	}

	/** The rows at the URI, each as its columns joined by "|". **/
	static List<String> rows(String uri, String selection, String... columns) {
		List<String> rows = new ArrayList<>();
		// Cells are read by position in the order the columns are given, so title and local_id
		// yield "Alm|" followed by the id.
		try (Cursor cursor = resolver().query(Uri.parse(uri), columns, selection, null, null)) {
			while (cursor.moveToNext()) {
				String[] row = new String[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = cursor.getString(i);
				}
				// String.join writes a null cell as "null", as in "null|new".
				rows.add(String.join("|", row));
			}
		}
		return rows;
	}
}
