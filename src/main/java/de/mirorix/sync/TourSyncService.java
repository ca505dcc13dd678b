/*
 * Builds the tours' sync adapter when the service is created and calls setupAuthority before any
 * bind, then returns the adapter's binder on every bind.
 */
package de.mirorix.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the tours' sync adapter to the framework. **/
public class TourSyncService extends Service {

	private TourSync tourSync;

	@Override
	public void onCreate() {
		super.onCreate();
		tourSync = new TourSync(getApplicationContext());
		tourSync.setupAuthority();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return tourSync.getSyncAdapterBinder();
	}
}
