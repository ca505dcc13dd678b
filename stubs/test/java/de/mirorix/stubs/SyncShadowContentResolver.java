/*
 * Stand-in for what Robolectric 4.18.1 lacks of the host's sync framework: ContentResolver's sync status
 * listeners, told when requestSync or cancelSync change what is active, and cancelSync for all authorities.
 */
package de.mirorix.stubs;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(ContentResolver.class)
public class SyncShadowContentResolver extends ShadowContentResolver {

	private static final Set<SyncStatusObserver> observers = new LinkedHashSet<>();
	private static final Set<String> authorities = new LinkedHashSet<>();

	/**
	 * The mask is ignored here, so every listener hears each change of active syncs; Android tells
	 * a listener only of the kinds of change its mask selects.
	 */
	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		observers.add(callback);
		return callback;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		observers.remove(handle);
	}

	@Implementation
	protected static void requestSync(Account account, String authority, Bundle extras) {
		boolean active = isSyncActive(account, authority);
		authorities.add(authority);
		ShadowContentResolver.requestSync(account, authority, extras);
		if (!active) {
			activeChanged();
		}
	}

	@Implementation
	protected static void cancelSync(Account account, String authority) {
		for (String name : authority == null ? new ArrayList<>(authorities) : Collections.singletonList(authority)) {
			boolean active = isSyncActive(account, name);
			ShadowContentResolver.cancelSync(account, name);
			if (active) {
				activeChanged();
			}
		}
	}

	private static void activeChanged() {
		for (SyncStatusObserver observer : new ArrayList<>(observers)) {
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
		}
	}
}
