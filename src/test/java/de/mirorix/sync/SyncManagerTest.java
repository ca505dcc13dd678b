/*
 * Checks SyncManager's handling of the account and of sync requests. Enabling sync adds the
 * logged-in account and makes all five authorities syncable, and disabling removes both. A full
 * sync on Wi-Fi is requested once per authority however often it is asked for. On mobile data,
 * syncs are only marked pending unless forced.
 */
package de.mirorix.sync;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.os.Bundle;

import de.mirorix.application.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.stream.Stream;

import static de.mirorix.sync.Host.ACCOUNT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

	/**
	 * Builds the five authority names from a shared prefix and the "contentprovider" suffix.
	 */
	private static final String[] AUTHORITIES = Stream.of("basket", "mycomments", "myconditions", "mytours", "mypurchases")
		.map(name -> "de.mirorix.alpregio.Oberdrautal." + name + "contentprovider").toArray(String[]::new);

	@Test
	public void switchesSyncOnAndOffForTheLoggedInAccount() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// With no stored user name, no account is added.
		SyncManager.enableSync();
		assertEquals(0, accounts.getAccounts().length);

		// The server URL is null, since no sync runs against a server here.
		Host.logIn(null, ConnectivityManager.TYPE_WIFI);
		SyncManager.enableSync();
		assertArrayEquals(new Object[] { ACCOUNT }, accounts.getAccounts());
		assertSyncable(1);
		SyncManager.disableSync();
		// The main looper is idled so that the removal posted there takes effect before the
		// checks.
		ShadowLooper.idleMainLooper();
		assertEquals(0, accounts.getAccounts().length);
		assertSyncable(0);
	}

	private void assertSyncable(int syncable) {
		for (String authority : AUTHORITIES) {
			assertEquals(syncable, ContentResolver.getIsSyncable(ACCOUNT, authority));
		}
	}

	@Test
	public void asksForAFullSyncOnWifiOnce() {
		Host.logIn(null, ConnectivityManager.TYPE_WIFI);
		SyncManager.requestSyncAll();
		// Asking twice still counts as one request per authority.
		SyncManager.requestSyncAll();
		// The first authority's timestamp must match every other authority's, so one full sync
		// shares one start time.
		long start = ShadowContentResolver.getStatus(ACCOUNT, AUTHORITIES[0]).syncExtras.getLong("sync_start_timestamp");
		for (String authority : AUTHORITIES) {
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(ACCOUNT, authority);
			Bundle extras = status.syncExtras;
			assertEquals(1, status.syncRequests);
			assertEquals("ALL", extras.getString("sync_mode"));
			// Full syncs are requested as manual and expedited.
			assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
			assertEquals(start, extras.getLong("sync_start_timestamp"));
			assertTrue(SyncManager.isSyncingProvider(authority));
		}
	}

	@Test
	public void marksSyncsPendingOnMobileDataUnlessForced() {
		Host.logIn(null, ConnectivityManager.TYPE_MOBILE);
		// On mobile data without forcing, no sync starts and every authority gets its pending flag
		// instead.
		SyncManager.requestSyncAll();
		assertFalse(SyncManager.isSyncing());
		for (String authority : AUTHORITIES) {
			assertTrue(Host.settings().getBoolean("sync_pending_" + authority, false));
		}
		AppSettings.getInstance().setSyncForced(true);
		// Forcing lets the same request start the syncs on mobile data.
		SyncManager.requestSyncAll();
		assertTrue(SyncManager.isSyncing());
		SyncManager.cancelAllSyncs();
		// cancelAllSyncs stops the syncs and also clears the forced flag.
		assertFalse(SyncManager.isSyncing() || AppSettings.getInstance().isSyncForced());
	}
}
