/*
 * Creates the basket's sync adapter once per service instance and returns its binder whenever the
 * sync framework binds, so basket syncs run in BasketSync.
 */
package de.mirorix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the basket's sync adapter to the framework. **/
public class BasketSyncService extends Service {

	private BasketSync basketSync;

	@Override
	public void onCreate() {
		super.onCreate();
		basketSync = new BasketSync(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return basketSync.getSyncAdapterBinder();
	}
}
