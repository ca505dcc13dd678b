/*
 * Runs one tour sync end to end under Robolectric. A local web server is started, and the host is
 * logged in to its url over Wi-Fi. A tour is saved locally, then the tour rows are printed before
 * and after TourSyncService runs, with the sync's result printed between them.
 */
package de.mirorix.sync;

import android.net.ConnectivityManager;
import android.os.Bundle;

import de.mirorix.stubs.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start in the host, which starts the app from its manifest: mvn -B -q test -Dtest=SyncStart **/
@RunWith(RobolectricTestRunner.class)
public class SyncStart {

	@Test
	public void start() throws Exception {
		WebServer server = new WebServer();
		Host.logIn(server.url(), ConnectivityManager.TYPE_WIFI);
		TourSync tourSync = new TourSync(RuntimeEnvironment.getApplication());
		tourSync.setupAuthority();
		tourSync.saveTour("local-1");
		System.out.println("before: " + Host.rows(Host.TOUR_URI, null, Projections.TourProjection.COLUMNS));
		System.out.println(Host.sync(TourSyncService.class, Host.TOURS, new Bundle()));
		System.out.println("after: " + Host.rows(Host.TOUR_URI, null, Projections.TourProjection.COLUMNS));
		server.stop();
	}
}
