/*
 * Runs the tour and basket sync adapters against a local WebServer stub. It covers queueing tours
 * for upload and the sync requests that causes, a full two-way tour sync, one-way basket syncs by
 * mode, and a failing sync with the server stopped. The constructor logs in on Wi-Fi with the
 * stub's URL, and the server is stopped after each test.
 */
package de.mirorix.sync;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import de.mirorix.application.AppSettings;
import de.mirorix.stubs.WebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import static de.mirorix.sync.Host.BASKET_URI;
import static de.mirorix.sync.Host.TOUR_URI;
import static de.mirorix.sync.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

	private final WebServer server = new WebServer();

	public SyncAdapterTest() throws Exception {
		// JUnit builds a new instance per test, so every test starts logged in on Wi-Fi.
		Host.logIn(server.url(), ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopWebServer() {
		server.stop();
	}

	private void insert(String uri, String localId, String syncState, String contentIds) {
		ContentValues values = new ContentValues();
		values.put("local_id", localId);
		values.put("sync_state", syncState);
		values.put("content_ids", contentIds);
		Host.resolver().insert(Uri.parse(uri), values);
	}

	private Bundle mode(String mode) {
		Bundle extras = new Bundle();
		extras.putString("sync_mode", mode);
		// The fixed start time 1234 lets the status text be compared with a known date.
		extras.putLong("sync_start_timestamp", 1234);
		return extras;
	}

	@Test
	public void savesToursForUpload() {
		TourSync tourSync = new TourSync(RuntimeEnvironment.getApplication());
		tourSync.setupAuthority();
		insert(TOUR_URI, "41", "synchronized", null);
		// Three saves, each asking for one upload. The existing synchronized row 41 becomes
		// modified. The unknown id 99 gets a row with 99 as its web id, marked modified. The
		// unknown local id local-7 gets a new row.
		tourSync.saveTour("41");
		tourSync.saveTour("99");
		tourSync.saveTour("local-7");
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(Host.ACCOUNT, Host.TOURS);
		assertEquals(3, status.syncRequests);
		// All three requests are one-way uploads.
		assertEquals("LOCAL_TO_WEB", status.syncExtras.getString("sync_mode"));
		assertEquals(List.of("41|null|modified", "99|99|modified", "local-7|null|new"),
			rows(TOUR_URI, null, "local_id", "web_id", "sync_state").stream().sorted().toList());

		// On mobile data without forcing, a further save requests no sync. The authority is marked
		// pending instead, and local-7 stays new.
		Host.logIn(server.url(), ConnectivityManager.TYPE_MOBILE);
		tourSync.saveTour("local-7");
		assertEquals(List.of("new"), rows(TOUR_URI + "/local-7", null, "sync_state"));
		assertEquals(3, status.syncRequests);
		assertTrue(Host.settings().getBoolean("sync_pending_" + Host.TOURS, false));
	}

	@Test
	public void syncsToursUpAndDown() throws Exception {
		insert(TOUR_URI, "local-1", "new", null);
		insert(TOUR_URI, "41", "modified", null);
		// The server already holds item 9, which the download must bring in as a third row.
		server.items("tour").put("9", new JSONObject().put("local_id", "local-other").put("web_id", "9"));
		AppSettings.getInstance().setSyncPending(Host.TOURS, true);

		assertFalse(Host.sync(TourSyncService.class, Host.TOURS, mode("ALL")).hasError());
		// Upload gives the stub's numbers to the local rows, 1 to local-1 and 2 to 41. Download
		// then refills all three rows as synchronized.
		assertEquals(List.of("41|2|synchronized", "local-1|1|synchronized", "local-other|9|synchronized"),
			rows(TOUR_URI, null, "local_id", "web_id", "sync_state").stream().sorted().toList());
		assertEquals(3, server.items("tour").size());
		// The pending flag set above is cleared, so the text shows the last sync time, which is
		// the request's timestamp 1234 and not the clock.
		assertEquals("Zuletzt synchronisiert: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
			.format(new Date(1234)), AppSettings.getInstance().getSyncStatusText(RuntimeEnvironment.getApplication(),
				List.of(Host.TOURS)));
	}

	@Test
	public void syncsTheBasketOneWayByMode() throws Exception {
		insert(BASKET_URI, "local-1", "new", "7,8");
		server.items("basket").put("9", new JSONObject().put("web_id", "9").put("content_ids", "5"));

		// WEB_TO_LOCAL skips the upload: the server keeps its one item, the new local row stays,
		// and item 9 is added as synchronized.
		Host.sync(BasketSyncService.class, Host.BASKET, mode("WEB_TO_LOCAL"));
		assertEquals(1, server.items("basket").size());
		assertEquals(List.of("null|new|7,8", "9|synchronized|5"), rows(BASKET_URI, null, "web_id", "sync_state", "content_ids"));

		// With the server emptied, the LOCAL_TO_WEB run downloads nothing. Row 9 stays, and
		// local-1 is sent with its content ids and gets web id 1.
		server.items("basket").clear();
		Host.sync(BasketSyncService.class, Host.BASKET, mode("LOCAL_TO_WEB"));
		assertEquals(List.of("1|synchronized|7,8", "9|synchronized|5"), rows(BASKET_URI, null, "web_id", "sync_state", "content_ids"));
		assertEquals("7,8", server.items("basket").get("1").getString("content_ids"));
	}

	@Test
	public void countsAnIoErrorWithoutTheWebServer() throws Exception {
		insert(TOUR_URI, "local-1", "new", null);
		server.stop();
		// An empty Bundle means mode ALL, and the refused connection counts one I/O exception.
		assertEquals(1, Host.sync(TourSyncService.class, Host.TOURS, new Bundle()).stats.numIoExceptions);
		assertEquals(List.of("null|new"), rows(TOUR_URI, null, "web_id", "sync_state"));
		// No last sync time is stored, since the failure skips that step.
		assertEquals(0, Host.settings().getLong("last_sync_" + Host.TOURS, 0));
	}
}
