/*
 * Controls Android account-based syncing for the five app content provider authorities, all tied
 * to the single account read from AppSettings. enableSync and disableSync act only while logged
 * in: they toggle syncability for each authority and add or remove the account. Sync requests pass
 * through requestSync, which either asks ContentResolver for a manual, expedited sync or records
 * the authority as pending in AppSettings. A forced sync registers one shared status listener that
 * clears the forced flag once no authority is syncing.
 */
package de.mirorix.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.Build;
import android.os.Bundle;

import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.util.AppLog;
import de.mirorix.util.NetworkState;

import java.util.HashSet;
import java.util.Set;

public class SyncManager {

	public enum SyncMode {
		LOCAL_TO_WEB, WEB_TO_LOCAL, ALL
	};

	/**
	 * Handle of the listener registered by watchSyncEnd; non-null means it is registered, so at
	 * most one such listener exists at a time.
	 */
	private static Object statusHandle = null;

	public static void enableSync() {
		if (AppSettings.getInstance().isLoggedIn()) {
			setSyncable("de.mirorix.alpregio.Oberdrautal.basketcontentprovider", true);
			setSyncable("de.mirorix.alpregio.Oberdrautal.mycommentscontentprovider", true);
			setSyncable("de.mirorix.alpregio.Oberdrautal.myconditionscontentprovider", true);
			setSyncable("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider", true);
			setSyncable("de.mirorix.alpregio.Oberdrautal.mypurchasescontentprovider", true);
			addAccount(MyApplication.getAppContext(), getAccount());
		}
	}

	public static void disableSync() {
		if (AppSettings.getInstance().isLoggedIn()) {
			setSyncable("de.mirorix.alpregio.Oberdrautal.basketcontentprovider", false);
			setSyncable("de.mirorix.alpregio.Oberdrautal.mycommentscontentprovider", false);
			setSyncable("de.mirorix.alpregio.Oberdrautal.myconditionscontentprovider", false);
			setSyncable("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider", false);
			setSyncable("de.mirorix.alpregio.Oberdrautal.mypurchasescontentprovider", false);
			removeAccount(MyApplication.getAppContext(), getAccount());
		}
	}

	public static void requestSyncAll() {
		// Skips the whole batch if any of the five authorities is already syncing; the five
		// requests share one extras bundle carrying the same start timestamp.
		if (!isSyncing()) {
			Bundle extras = new Bundle();
			extras.putLong("sync_start_timestamp", System.currentTimeMillis());
			requestSync(SyncMode.ALL, "de.mirorix.alpregio.Oberdrautal.basketcontentprovider", extras);
			requestSync(SyncMode.ALL, "de.mirorix.alpregio.Oberdrautal.mycommentscontentprovider", extras);
			requestSync(SyncMode.ALL, "de.mirorix.alpregio.Oberdrautal.myconditionscontentprovider", extras);
			requestSync(SyncMode.ALL, "de.mirorix.alpregio.Oberdrautal.mytourscontentprovider", extras);
			requestSync(SyncMode.ALL, "de.mirorix.alpregio.Oberdrautal.mypurchasescontentprovider", extras);
		} else {
			AppLog.info(SyncManager.class, "synchronizing still in progress");
		}
	}

	public static boolean isSyncingProvider(String authority) {
		Set<String> authorities = new HashSet<>();
		authorities.add(authority);
		return isSyncingAny(authorities);
	}

	public static boolean isSyncing() {
		Set<String> authorities = new HashSet<>();
		authorities.add("de.mirorix.alpregio.Oberdrautal.basketcontentprovider");
		authorities.add("de.mirorix.alpregio.Oberdrautal.mycommentscontentprovider");
		authorities.add("de.mirorix.alpregio.Oberdrautal.myconditionscontentprovider");
		authorities.add("de.mirorix.alpregio.Oberdrautal.mytourscontentprovider");
		authorities.add("de.mirorix.alpregio.Oberdrautal.mypurchasescontentprovider");
		return isSyncingAny(authorities);
	}

	private static boolean isSyncingAny(Set<String> authorities) {
		Account account = getAccount();
		boolean syncing = false;
		if (account != null) {
			for (String authority : authorities) {
				// With no account the result stays false without querying; otherwise the loop
				// stops at the first active authority, e.g. a set of basket and tours with only
				// tours active gives true.
				syncing = ContentResolver.isSyncActive(account, authority);
				if (syncing) {
					break;
				}
			}
		}
		return syncing;
	}

	/*
	 * Resets the forced-sync flag once no sync is active any more.
	 */
	private static void watchSyncEnd() {
		if (statusHandle == null) {
			statusHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, new SyncStatusObserver() {
					@Override
					public void onStatusChanged(int which) {
						// The observer fires on every active-state change of any sync, but acts
						// only when none of the five authorities is active, then clears the forced
						// flag and unregisters itself so a later forced sync can register anew.
						if (!isSyncing()) {
							AppSettings.getInstance().setSyncForced(false);
							if (statusHandle != null) {
								ContentResolver.removeStatusChangeListener(statusHandle);
								statusHandle = null;
							}
						}
					}
				});
		}
	}

	protected static void requestSync(SyncMode mode, String authority, Bundle extras) {
		// A sync runs only when logged in and online, and then on Wi-Fi, with mobile sync allowed,
		// or when forced; e.g. online on mobile data with mobile sync off and not forced marks the
		// authority pending instead.
		boolean forceSync = AppSettings.getInstance().isSyncForced();
		if (AppSettings.getInstance().isLoggedIn() && NetworkState.isOnline()
			&& (NetworkState.isWifiConnected() || AppSettings.getInstance().isMobileSyncAllowed() || forceSync)) {
			Bundle syncExtras;
			if (extras != null) {
				// Copies the caller's extras so the per-request keys added below don't alter the
				// bundle that requestSyncAll shares across its calls.
				syncExtras = new Bundle(extras);
			} else {
				syncExtras = new Bundle();
			}
			syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			syncExtras.putString("sync_mode", mode.name());
			ContentResolver.requestSync(getAccount(), authority, syncExtras);
			if (forceSync) {
				watchSyncEnd();
			}
		} else {
			AppSettings.getInstance().setSyncPending(authority, true);
		}
	}

	protected static void requestSyncNoExtras(SyncMode mode, String authority) {
		requestSync(mode, authority, null);
	}

	public static void cancelAllSyncs() {
		ContentResolver.cancelSync(getAccount(), null);
	}

	private static void setSyncable(String authority, boolean syncable) {
		Account account = getAccount();
		// Running or queued syncs for the authority are cancelled before it is marked unsyncable.
		if (!syncable) {
			ContentResolver.cancelSync(account, authority);
		}
		ContentResolver.setIsSyncable(account, authority, syncable ? 1 : 0);
	}

	private static Account getAccount() {
		return AppSettings.getInstance().getAccount();
	}

	private static void addAccount(Context context, Account account) {
		AccountManager.get(context).addAccountExplicitly(account, null, null);
	}

	@SuppressLint("NewApi")
	private static void removeAccount(Context context, Account account) {
		AccountManager manager = AccountManager.get(context);
		// Below API 22 only the older three-argument removeAccount exists; from API 22 on, the
		// four-argument form is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			//noinspection deprecation
			manager.removeAccount(account, null, null);
		}
		else {
			manager.removeAccount(account, null, null, null);
		}
	}
}
